package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model rights as submission approvel
 *
 */

public class InspectionRights {
    /**
     * Each right is an int, not a boolean; unset rights read 0.
     */
    public int submit, approved, dispatcher, admin;
    // pending = get the pending inspections for dispatcher
    public int pending, reopenApproved;
    public int reAssign, reInspection,
            updateSite;
}
