// Stand-in for the platform's filter grid control (kd.bos.form.control): holds the filter condition the user built.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid() {
    }

    public FilterGrid(String key) {
        super(key);
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
