package net.brilazo.yottaincident.enums;

/**
 * Ordinals follow Inspection.flag: 0 new (draft), 1 submitted, 2 pending, 3 rejected,
 * 4 approved, 5 in progress. Keep the order.
 */
public enum InspectionState {
    NEW,
    SUBMITTED,
    PENDING,
    REJECTED,
    APPROVED,
    IN_PROGRESS
}
