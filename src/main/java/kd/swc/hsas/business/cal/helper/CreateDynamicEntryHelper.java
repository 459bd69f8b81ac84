/*
 * Static builders that create form-layout and entity-property metadata for a dynamically built
 * entry grid. createEntryAp builds the grid control and createEntryFieldGroupAp a merged, centred
 * column header group. The column builders all start from createEntryFieldAp, which sets the
 * shared id, key, name, update-event and centring settings. Each then attaches a specific field
 * type (date range, text, date-time, base data or combo) and may add a lock or width. A separate
 * group of builders creates combo, text and date-time properties flagged to be ignored by the
 * database, with an empty alias.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

public class CreateDynamicEntryHelper {
    // 字段默认宽度
    public static final String DEFAULT_WIDTH = "200px";

    public static final String TEXT_ALIGN_left = "left";

    public static final String TEXT_ALIGN_CENTER = "center";

    public static final String TEXT_ALIGN_right = "right";

    /**
     * This comma-separated state list is passed to setLock by the date-range, text and combo
     * column builders. The date-time and base-data builders do not apply it.
     */
    public static final String LOCK_STRING = "new,edit,view,submit,audit";

    /**
     * The grid shows a sequence column and selection checkboxes, allows multiple selection, and
     * uses 40px rows.
     */
    public static EntryAp createEntryAp(String key){
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setRowHeight("40px");
        return entryAp;
    }

    /**
     * The key doubles as the group's display name, wrapped in a LocaleString.
     */
    public static EntryFieldGroupAp createEntryFieldGroupAp(String key) {
        EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
        entryFieldGroupAp.setName(new LocaleString(key));
        entryFieldGroupAp.setMerge(true);
        entryFieldGroupAp.setKey(key);
        entryFieldGroupAp.setTextAlign(TEXT_ALIGN_CENTER);
        return entryFieldGroupAp;
    }

    /**
     * The start and end keys are fixed as calperiodstartdate and calperiodenddate. Every range
     * built here therefore binds that same pair of fields, whatever key is passed. The column is
     * locked and 230px wide.
     */
    public static EntryFieldAp createDateRangeField(LocaleString name, String key) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, key);
        DateRangeField dateRangeField = new DateRangeField();
        dateRangeField.setId(key);
        dateRangeField.setKey(key);
        dateRangeField.setStartDateFieldKey("calperiodstartdate");
        dateRangeField.setStartDateFieldName("calperiodstartdate");
        dateRangeField.setEndDateFieldKey("calperiodenddate");
        dateRangeField.setEndDateFieldName("calperiodenddate");
        fieldAp.setField(dateRangeField);
        fieldAp.setLock(LOCK_STRING);
        fieldAp.setWidth(new LocaleString(230 + "px"));
        return fieldAp;
    }

    /**
     * The text column has no default value and is locked with LOCK_STRING.
     */
    public static EntryFieldAp createTextFieldAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, key);
        TextField textField = new TextField();
        textField.setId(key);
        textField.setKey(key);
        textField.setDefValue(null);
        fieldAp.setField(textField);
        fieldAp.setLock(LOCK_STRING);
        return fieldAp;
    }

    /**
     * The field name is taken from name's locale value. The column is mandatory, uses region
     * settings, and is not locked.
     */
    public static EntryFieldAp createDateTimeAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, key);
        DateTimeField dateTimeField = new DateTimeField();
        dateTimeField.setId(key);
        dateTimeField.setKey(key);
        dateTimeField.setFieldName(name.getLocaleValue());
        dateTimeField.setMustInput(true);
        dateTimeField.setUseRegion(true);
        fieldAp.setField(dateTimeField);
        return fieldAp;
    }

    /**
     * id and key are both set to key. With setFireUpdEvt(true), value changes raise update events.
     * Both header and cell text are centred.
     */
    public static EntryFieldAp createEntryFieldAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setFieldTextAlign(TEXT_ALIGN_CENTER);
        fieldAp.setTextAlign(TEXT_ALIGN_CENTER);
        return fieldAp;
    }

    /**
     * Runtime metadata for hsas_paynodedyent is read through its id, and the base-data field gets
     * the fixed key "calperiod". The column's own id and key still come from the key argument. The
     * column is hidden and 225px wide.
     */
    public static EntryFieldAp createBaseDataFieldAp(LocaleString name, String key) {
        EntryFieldAp baseDataFieldAp = createEntryFieldAp(name, key);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_paynodedyent", MetaCategory.Entity), MetaCategory.Entity);
        BasedataField basedataField = createBaseDataField(entityMetadata, "14EIY79V71EI", "calperiod");

        // name, number, startdate and enddate are registered as reference properties of the
        // referenced data.
        basedataField.getRefProps().addAll(setRefProps("name", "number", "startdate", "enddate"));
        baseDataFieldAp.setHidden(true);
        baseDataFieldAp.setField(basedataField);
        baseDataFieldAp.setWidth(new LocaleString(225 + "px"));
        return baseDataFieldAp;
    }

    /**
     * id and key are both set from key, and the field is tied to the given entity metadata and
     * base entity id.
     */
    public static BasedataField createBaseDataField(EntityMetadata entityMetadata, String baseEntityId, String key) {
        BasedataField basedataField = new BasedataField();
        basedataField.setBaseEntityId(baseEntityId);
        basedataField.setEntityMetadata(entityMetadata);
        basedataField.setKey(key);
        basedataField.setId(key);
        return basedataField;
    }

    /**
     * Creates one RefProp per name, in argument order. With no arguments it returns an empty list.
     */
    public static List<RefProp> setRefProps(String... fields) {
        List<RefProp> refProps = new ArrayList<>(fields.length);
        for (String field : fields) {
            RefProp refProp = new RefProp(field);
            refProps.add(refProp);
        }
        return refProps;
    }

    /**
     * The key comes before the name here, the reverse of the other column builders. Show style 1
     * matches the one set in createComboProp.
     */
    public static EntryFieldAp createComFieldAp(String comboFieldKey, LocaleString name) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, comboFieldKey);
        fieldAp.setComboShowStyle(1);
        fieldAp.setLock(LOCK_STRING);
        return fieldAp;
    }

    /**
     * setDbIgnore(true) marks the property as not stored in the database. The alias is empty and
     * the show style is 1.
     */
    public static ComboProp createComboProp(String comboField, LocaleString name) {
        ComboProp comboProp = new ComboProp();
        comboProp.setName(comboField);
        comboProp.setDisplayName(name);
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        comboProp.setShowStyle(1);
        return comboProp;
    }

    /**
     * Built the same way as the combo property: ignored by the database, empty alias, with a name
     * and display name.
     */
    public static TextProp createTextProp(String name, LocaleString displayName) {
        TextProp textProp = new TextProp();
        textProp.setDisplayName(displayName);
        textProp.setName(name);
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * The date-time property follows the same pattern: ignored by the database, with an empty
     * alias.
     */
    public static DateTimeProp createDateTimeProp(String name, LocaleString displayName) {
        DateTimeProp startDateTimeProp = new DateTimeProp();
        startDateTimeProp.setDisplayName(displayName);
        startDateTimeProp.setName(name);
        startDateTimeProp.setDbIgnore(true);
        startDateTimeProp.setAlias("");
        return startDateTimeProp;
    }
}
