/*
 * Description of one selectable report column: the query field, display name, type, dimension
 * flag, width, alignment, alias and name resource key. All fields are set once by the constructor
 * and there are no setters. newDim is the shortcut that fixes the dimension flag to "1".
 */
package kd.swc.hsas.business.salaryrpt.entity;

/**
 * 报表显示方案可选字段的属性
 */
public class QueryColumnEntity {
    // 查询字段
    private String selectField;

    // 字段名称
    private String name;

    // 字段类型
    private String fieldType;

    // 是否维度：1 是，0 否
    private String isDimension;

    // 列宽
    private int columnWidth;

    // 对齐方式
    private String alignment;

    // 字段别名
    private String fieldAlias;

    // 字段名称的多语言资源标识
    private String nameResourceKey;

    /**
     * isDimension is the string "1" or "0", not a boolean. The constructor passes every value
     * through unchecked, so null or any other text is stored as given.
     */
    public QueryColumnEntity(String selectField, String name, String fieldType, String isDimension, int columnWidth,
        String alignment, String fieldAlias, String nameResourceKey) {
        this.selectField = selectField;
        this.name = name;
        this.fieldType = fieldType;
        this.isDimension = isDimension;
        this.columnWidth = columnWidth;
        this.alignment = alignment;
        this.fieldAlias = fieldAlias;
        this.nameResourceKey = nameResourceKey;
    }

    /**
     * 维度字段
     */
    public static QueryColumnEntity newDim(String selectField, String name, String fieldType, int columnWidth,
        String alignment, String fieldAlias, String nameResourceKey) {
        // Only dimension columns have a factory. A non-dimension column has to go through the
        // constructor with "0".
        return new QueryColumnEntity(selectField, name, fieldType, "1", columnWidth, alignment, fieldAlias,
            nameResourceKey);
    }

    public String getSelectField() {
        return selectField;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getIsDimension() {
        return isDimension;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public String getAlignment() {
        return alignment;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }
}
