// Stand-in for the platform's field metadata base (kd.bos.metadata.entity.commonfield).
package kd.bos.metadata.entity.commonfield;

public class Field {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
