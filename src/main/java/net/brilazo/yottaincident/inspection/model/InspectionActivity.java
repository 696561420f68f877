/*
 * Pairs an inspection id and a workflow step id with notes and a flag value.
 */
package net.brilazo.yottaincident.inspection.model;

public class InspectionActivity {

    public int inspectionId;
    public String notes;
    public int flag;
    public int modelWorkFlowStepId;
}
