package net.brilazo.yottaincident.templatewo.enums;

/**
 * State of a work order while a technician handles it.
 */
public enum WorkOrderState {
    INPROGRESS
}
