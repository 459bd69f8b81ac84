/*
 * Writes the three header rows of an import template into a streaming sheet so exported data
 * matches the import layout. It walks the entities of an ImportEntityRel in map order, main entity
 * first, and gives each listed field one column, with the entity name on the second row and a
 * field caption plus entity.field key on the third. Captions come from entity metadata, with a
 * fallback name when the base entity lacks the import property.
 */
package kd.swc.hsas.business.dataport;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataConvert2DyObj;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 引出辅助类：按引入模板的格式写出表头
 */
public class ExportHelper {

    // 引入模板表头行数
    private static final int HEADER_ROWS = 3;

    // 列宽
    private static final int COLUMN_WIDTH = 20 * 256;

    private ExportHelper() {
    }

    /**
     * 写出引入模板表头：
     * 第0行为“主实体名称 # 主实体标识”，第1行为各列所属实体的名称，
     * 第2行为“[*]字段名称 # 实体标识.字段[.引入属性]”，必录字段以*开头
     *
     * @return 表头行数，即数据的起始行
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ImportEntityRel entityRel) {
        String mainEntityId = entityRel.getMainEntity().getEntityId();
        // The main entity's display name goes only in the first cell; nothing else is written on
        // that row.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        sheet.createRow(0).createCell(0).setCellValue(mainEntityType.getDisplayName() + " # " + mainEntityId);
        SXSSFRow entityRow = sheet.createRow(1);
        SXSSFRow fieldRow = sheet.createRow(2);
        // The column index runs across all entities, so with two entities of 2 and 3 fields the
        // columns are 0 to 1 and then 2 to 4.
        int column = 0;
        for (Map.Entry<String, ImportEntity> entity : entityRel.getAllEntity().entrySet()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getKey());
            for (String fieldKey : entity.getValue().getFieldKey()) {
                // The entity name is repeated in every column of that entity rather than merged,
                // and String.valueOf turns a null display name into the text null.
                entityRow.createCell(column).setCellValue(String.valueOf(entityType.getDisplayName()));
                fieldRow.createCell(column).setCellValue(
                    getColumnName(entityType, fieldKey) + " # " + entity.getKey() + "." + fieldKey);
                // Width is 20 characters, since POI measures column width in 1/256 of a character.
                sheet.setColumnWidth(column, COLUMN_WIDTH);
                column++;
            }
        }
        // Returns the constant 3, the first data row, however many fields were written.
        return HEADER_ROWS;
    }

    /**
     * 列名：字段名称，基础资料字段再加上引入属性的名称，如“计薪人员.工号”
     */
    private static String getColumnName(MainEntityType entityType, String fieldKey) {
        // Only the first two dot-separated parts are read: for a key a.b, a names the field on
        // this entity and b the property on its base entity.
        String[] fields = fieldKey.split("\\.");
        DynamicProperty property = entityType.getProperty(fields[0]);
        // The asterisk marks a must-input field; with no second part or a non-basedata field, the
        // caption is just this prefix and the display name.
        StringBuilder name = new StringBuilder(property.isMustInput() ? "*" : "");
        name.append(property.getDisplayName());
        if (fields.length > 1 && property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            // When the base entity has no such property or it has no display name, the name comes
            // from the salary file import converter instead.
            DynamicProperty importProp = EntityMetadataCache.getDataEntityType(baseEntityId).getProperty(fields[1]);
            name.append('.').append(importProp != null && importProp.getDisplayName() != null
                ? importProp.getDisplayName().toString()
                : SalaryFileImportDataConvert2DyObj.getImportPropDisName(fields[1]));
        }
        return name.toString();
    }
}
