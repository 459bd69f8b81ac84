/*
 * Checks that FileSidebarService lists a salary file's records as panel entries and then opens a
 * page for each in a form view. createFlexpanelAp runs first with a filter, an entity and a key
 * prefix, and showEntryHisPage for the same entity and prefix then shows what that call selected.
 * The second test shows that what is remembered between the two calls is kept apart by the
 * RequestContext user id.
 */
package kd.swc.hsas.business.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class FileSidebarServiceTest {

    /**
     * Salary structure history entity, used as both entity arguments in the history tests.
     */
    private static final String HIS = "hsas_salarystruhis";

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // File 5 gets two records dated 2023 and 2024, and file 6 gets one.
        save(obj(HIS, 301L, "salaryfile", 5L, "bsed", Date.valueOf("2023-01-01")));
        save(obj(HIS, 302L, "salaryfile", 5L, "bsed", Date.valueOf("2024-01-01")));
        save(obj(HIS, 303L, "salaryfile", 6L, "bsed", Date.valueOf("2024-06-01")));
    }

    @Test
    public void theHistoryPanelShowsTheFilesRecordsNewestFirst() {
        // Only file 5's two records match, giving items keyed with the prefix plus an index,
        // hisflex0 and hisflex1.
        FlexPanelAp panel = FileSidebarService.createFlexpanelAp(filter(5L), HIS, HIS, "hisflex");
        assertEquals(2, panel.getItems().size());
        assertEquals("hisflex1", panel.getItems().get(1).getKey());

        FormView card = new FormView("hsas_addpersonfile");
        Map<String, Object> variables = new HashMap<>();
        variables.put("salaryfileid", "5");
        card.getFormShowParameter().setCustomParam("customvariables", variables);
        // The salary file id reaches the shown pages through the card's customvariables parameter.
        FileSidebarService.showEntryHisPage(card, HIS, "hisflex");

        assertEquals(2, card.shownForms.size());
        BaseShowParameter newest = (BaseShowParameter) card.shownForms.get(0);
        // The newest record, 302 dated 2024, opens first in view status in hisflex0, and 301
        // follows.
        assertEquals("302", String.valueOf(newest.getPkId()));
        assertEquals("hisflex0", newest.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.VIEW, newest.getStatus());
        assertEquals("5", newest.getCustomParam("salaryfileid"));
        assertEquals("301", String.valueOf(((BaseShowParameter) card.shownForms.get(1)).getPkId()));
        assertEquals(Boolean.TRUE, card.visible.get("hisflex"));

        // 没有记录时展示空页面
        FileSidebarService.createFlexpanelAp(filter(7L), HIS, HIS, "hisflex");
        // This card has no customvariables and filter 7 matched nothing.
        FormView other = new FormView("hsas_addpersonfile");
        FileSidebarService.showEntryHisPage(other, HIS, "hisflex");
        // With no records, one empty page goes to the prefix plus "empty" and the panel is hidden.
        assertEquals("hsas_emptypage", other.shownForms.get(0).getFormId());
        assertEquals("hisflexempty", other.shownForms.get(0).getOpenStyle().getTargetKey());
        assertEquals(Boolean.FALSE, other.visible.get("hisflex"));
    }

    @Test
    public void anotherUsersListDoesNotReplaceTheOneShown() {
        FileSidebarService.createFlexpanelAp(filter(5L), HIS, HIS, "hisflex");
        // User 2 builds a list for file 6 in between; user 1 then still sees file 5's two records,
        // not one.
        RequestContext.getOrCreate().setUserId("2");
        FileSidebarService.createFlexpanelAp(filter(6L), HIS, HIS, "hisflex");
        RequestContext.getOrCreate().setUserId("1");
        FormView card = new FormView("hsas_addpersonfile");
        card.getFormShowParameter().setCustomParam("customvariables", new HashMap<>());
        FileSidebarService.showEntryHisPage(card, HIS, "hisflex");

        assertEquals(2, card.shownForms.size());
    }

    @Test
    public void regularItemsShowAsAListOfTheParentsFile() {
        FormView parent = new FormView("hsas_addpersonfile");
        // The regular-item panel takes its salary file from the parent view's model, so the parent
        // is linked before showing.
        parent.getModel().setValue("salaryfile", save(obj("hsas_salaryfile", 5L)));
        FormView panel = new FormView("hsas_regularitempanel");
        panel.setParentView(parent);

        // Regular items give no panel entries; a list page is shown in their place.
        assertTrue(FileSidebarService.createFlexpanelAp(filter(5L), "hsas_regularitem", "hsas_regularitem", "ri")
            .getItems().isEmpty());
        FileSidebarService.showEntryHisPage(panel, "hsas_regularitem", "ri");

        ListShowParameter list = (ListShowParameter) panel.shownForms.get(0);
        assertEquals("hsas_regularitemlayout", list.getBillFormId());
        assertEquals("hsbp_noline_list", list.getFormId());
        assertEquals("ri", list.getOpenStyle().getTargetKey());
        // The list filter accepts a regular item whose salaryfile is 5, the parent's file.
        assertTrue(list.getListFilterParameter().getFilter().test(obj("hsas_regularitem", 1L, "salaryfile", 5L), null));
        FormShowParameter shown = panel.shownForms.get(0);
        assertEquals(panel.getPageId(), shown.getParentPageId());
    }

    private static QFilter[] filter(long salaryFileId) {
        return new QFilter[] {new QFilter("salaryfile", "=", salaryFileId)};
    }

    /**
     * Creates an object with the given id; the rest of the arguments are field name and value
     * pairs.
     */
    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
