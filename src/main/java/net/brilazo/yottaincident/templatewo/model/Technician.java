package net.brilazo.yottaincident.templatewo.model;

/**
 * A user assigned to work on a template work order.
 */
public class Technician {
    public int assignedTo;
    public String assignedToName;
    public int templateWorkOrderId;
}
