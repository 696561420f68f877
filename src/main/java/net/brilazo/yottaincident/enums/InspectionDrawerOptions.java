package net.brilazo.yottaincident.enums;

import net.brilazo.yottaincident.R;

/**
 * Inspection home drawer entries. The index is the ordinal and the item's position in the flat
 * menu activity_inspection_home_drawer_anonymous (titles count), so the three must stay in step.
 */
public enum InspectionDrawerOptions {
    REGULAR_TITLE(R.string.drawer_regular_title),
    ALL(R.string.drawer_all),
    DRAFTS(R.string.drawer_drafts),
    IN_PROGRESS(R.string.drawer_in_progress),
    SUBMITTED(R.string.drawer_submitted),
    PENDING_APPROVAL(R.string.drawer_pending_approval),
    APPROVED(R.string.drawer_approved),
    RE_INSPECTIONS(R.string.drawer_re_inspections),
    ASSIGNMENT(R.string.drawer_assignment),
    ANONYNOUS_TITLE(R.string.drawer_anonymous_title),
    ANONYMOUS_DISPATCHER(R.string.drawer_anonymous_dispatcher),
    ANONYMOUS_PENDING(R.string.drawer_anonymous_pending),
    ANONYMOUS_APPROVED(R.string.drawer_anonymous_approved);

    private final int stringId;

    InspectionDrawerOptions(int stringId) {
        this.stringId = stringId;
    }

    public int getIndex() {
        return ordinal();
    }

    public int getStringId() {
        return stringId;
    }
}
