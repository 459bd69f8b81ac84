// Working replacement of the salary base module's formula expression (kd.swc.hsbp.business.formula.entity.expression):
// an item (SL, BC, BS or SD) with its dictionary entry.
package kd.swc.hsbp.business.formula.entity.expression;

import java.util.Map;

import kd.swc.hsbp.business.formula.entity.OriginalNode;

public class ItemExpression extends Expression {
    private final OriginalNode item;
    private Map<String, Object> itemInfoMap;
    private String itemType;

    public ItemExpression(OriginalNode item) {
        this.item = item;
    }

    public OriginalNode getItem() {
        return item;
    }

    public Map<String, Object> getItemInfoMap() {
        return itemInfoMap;
    }

    public void setItemInfoMap(Map<String, Object> itemInfoMap) {
        this.itemInfoMap = itemInfoMap;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
