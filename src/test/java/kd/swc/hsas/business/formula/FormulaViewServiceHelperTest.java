/*
 * Checks FormulaViewServiceHelper. setValueToFormulaEdit sends the text to the editor control as a
 * setValue call. isViewStatus decides from the form's status and the record's status fields
 * whether the formula is shown read-only.
 */
package kd.swc.hsas.business.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

public class FormulaViewServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void theTextIsSentToTheEditorControl() {
        CustomControl editor = new CustomControl("formulaeditor");
        FormulaViewServiceHelper.setValueToFormulaEdit(editor, "结果 = 1");
        // The first item sent to the control is a map holding the method name and the value.
        Map<?, ?> data = (Map<?, ?>) editor.sentData.get(0);
        assertEquals("setValue", data.get("method"));
        assertEquals("结果 = 1", data.get("value"));
    }

    @Test
    public void onlyADraftInAnEditFormIsEditable() {
        FormView current = new FormView("hsas_formula");
        current.getFormShowParameter().setStatus(OperationStatus.EDIT);
        // In an edit form, a record with status A is editable and one with status C is read-only.
        current.getModel().setValue("status", "A");
        assertFalse(FormulaViewServiceHelper.isViewStatus(current.getModel(), current));
        current.getModel().setValue("status", "C");
        assertTrue(FormulaViewServiceHelper.isViewStatus(current.getModel(), current));

        FormView history = new FormView("hsas_formulahis");
        history.getFormShowParameter().setStatus(OperationStatus.EDIT);
        // On the history form it is datastatus that is read: -5 in an edit form stays editable,
        // and the same record in a VIEW form is read-only.
        history.getModel().setValue("datastatus", "-5");
        assertFalse(FormulaViewServiceHelper.isViewStatus(history.getModel(), history));
        history.getFormShowParameter().setStatus(OperationStatus.VIEW);
        assertTrue(FormulaViewServiceHelper.isViewStatus(history.getModel(), history));
    }
}
