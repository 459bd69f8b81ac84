// Stand-in for the platform's query designer entity tree node (kd.bos.designer.query): an entity of a query's tree.
package kd.bos.designer.query;

public class QueryEntityTreeNode {
    private String entityName;
    private String entityNumber;
    private String entityAlias;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }
}
