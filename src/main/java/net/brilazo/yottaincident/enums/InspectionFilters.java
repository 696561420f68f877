/*
 * Each constant pairs a fixed index with its label string. The index is set explicitly instead of
 * taken from the ordinal, so reordering the constants does not change which flag a filter selects.
 */
package net.brilazo.yottaincident.enums;

import net.brilazo.yottaincident.R;

/**
 * List filters; the index is the Inspection.flag kept, and 0 shows all.
 */
public enum InspectionFilters {
    ALL(0, R.string.filter_all),
    SUBMITTED(1, R.string.filter_submitted),
    PENDING(2, R.string.filter_pending),
    REINSPECTION(3, R.string.filter_reinspection),
    APPROVED(4, R.string.filter_approved),
    IN_PROGRESS(5, R.string.filter_in_progress);

    private final int index;
    private final int stringId;

    InspectionFilters(int index, int stringId) {
        this.index = index;
        this.stringId = stringId;
    }

    public int getIndex() {
        return index;
    }

    public int getStringId() {
        return stringId;
    }
}
