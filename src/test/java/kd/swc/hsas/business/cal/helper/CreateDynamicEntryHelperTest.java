/*
 * Checks the metadata pieces CreateDynamicEntryHelper builds for a pay-node grid: a hidden
 * base-data column for the calculation period, a locked centred date-range column, and a combo
 * property.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.standin.Host;

public class CreateDynamicEntryHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void buildsThePeriodColumnsOfAPayNodeGrid() {
        // The period field belongs to hsas_paynodedyent, references a fixed base entity id, and
        // loads name, number, startdate and enddate in that order.
        EntryFieldAp period = CreateDynamicEntryHelper.createBaseDataFieldAp(new LocaleString("核算期间"), "calperiod");
        BasedataField field = (BasedataField) period.getField();
        assertEquals("calperiod", field.getKey());
        assertEquals("14EIY79V71EI", field.getBaseEntityId());
        assertEquals("hsas_paynodedyent", field.getEntityMetadata().getKey());
        List<String> refProps = new ArrayList<>();
        for (RefProp refProp : field.getRefProps()) {
            refProps.add(refProp.getName());
        }
        assertEquals(Arrays.asList("name", "number", "startdate", "enddate"), refProps);
        assertTrue(period.isHidden());
        // createControl is called twice, and each call is expected to yield the 225px width and
        // the localized name.
        assertEquals("225px", period.createControl().get("width"));
        assertEquals("核算期间", period.createControl().get("name"));

        EntryFieldAp range = CreateDynamicEntryHelper.createDateRangeField(new LocaleString("期间"), "daterange");
        DateRangeField rangeField = (DateRangeField) range.getField();
        // The start and end keys are fixed names, not the 'daterange' key passed in.
        assertEquals("calperiodstartdate", rangeField.getStartDateFieldKey());
        assertEquals("calperiodenddate", rangeField.getEndDateFieldKey());
        assertEquals(CreateDynamicEntryHelper.LOCK_STRING, range.getLock());
        assertEquals("center", range.getTextAlign());

        // The combo is flagged to be ignored by the database layer and uses show style 1.
        ComboProp combo = CreateDynamicEntryHelper.createComboProp("paystate", new LocaleString("发放状态"));
        assertEquals("paystate", combo.getName());
        assertTrue(combo.isDbIgnore());
        assertEquals(1, combo.getShowStyle());
    }
}
