// Stand-in for the platform's client view proxy (kd.bos.form): the client's state of entries (selected rows) and the
// properties set on fields and grid cells, as plain values.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IClientViewProxy {
    private final Map<String, EntryState> entryStates = new HashMap<>();
    private final List<Object[]> actions = new ArrayList<>();

    public EntryState getEntryState(String entryKey) {
        return entryStates.computeIfAbsent(entryKey, k -> new EntryState());
    }

    /** Records a property set on a field (or a grid cell) of the client. */
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(new Object[] {key, property, value});
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        actions.add(new Object[] {key, method, args});
    }

    public void addAction(String action, Object param) {
        actions.add(new Object[] {action, param});
    }

    /** What was sent to the client, in order. */
    public List<Object[]> getActions() {
        return actions;
    }

    public static class EntryState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
