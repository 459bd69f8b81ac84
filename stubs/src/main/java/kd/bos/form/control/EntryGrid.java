// Stand-in for the platform's entry grid control (kd.bos.form.control): the selected rows, kept in the view's client
// entry state (IClientViewProxy) when the control is on a view.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class EntryGrid extends Control {
    private final IClientViewProxy.EntryState ownState = new IClientViewProxy.EntryState();

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    private IClientViewProxy.EntryState state() {
        IClientViewProxy proxy = getView() == null ? null : getView().getService(IClientViewProxy.class);
        return proxy == null ? ownState : proxy.getEntryState(getKey());
    }

    public int[] getSelectRows() {
        return state().getSelectedRows();
    }

    /** Selects one row (and focuses it). */
    public void selectRows(int row, boolean focus) {
        state().setSelectedRows(new int[] {row});
        if (focus) {
            state().setFocusRow(row);
        }
    }
}
