/*
 * Holds a lock flag, the input text and an insertion-ordered set of selected numeric ids, and
 * decides whether submission is allowed.
 */
package app.translate;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SelectionState {
    private boolean locked;
    private String inputText = "";
    /**
     * Raw-typed set that getSelectedIds returns as is, so callers add and remove ids on it
     * directly.
     */
    private final Set selectedIds = new LinkedHashSet();

    /**
     * Needs at least one selected id and an unlocked state.
     */
    public final boolean canSubmit() {
        return !this.selectedIds.isEmpty() && !this.locked;
    }

    public final String getInputText() {
        return this.inputText;
    }

    public final Set getSelectedIds() {
        return this.selectedIds;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * True when any id is 2, 3, 4 or 5: {1, 4} gives true, while {0, 6} and an empty set give
     * false.
     */
    public final boolean hasMidRangeSelection() {
        Set set = this.selectedIds;
        if ((set instanceof Collection) && set.isEmpty()) {
            return false;
        }
        Iterator it = set.iterator();
        while (it.hasNext()) {
            int value = ((Number) it.next()).intValue();
            if (2 <= value && value < 6) {
                return true;
            }
        }
        return false;
    }
}
