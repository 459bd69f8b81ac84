// Stand-in for the platform's query entity type (kd.bos.entity): the fields a query entity offers.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }
}
