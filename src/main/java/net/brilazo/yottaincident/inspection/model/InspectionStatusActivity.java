package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model Status of particular inspection
 *
 */

public class InspectionStatusActivity {

    public String inspectionActivityId, recordedDate,notes, recordedBy,
            workFlowStepName, workFlowStatusName, recordedByName, inspectionId;
    public int workFlowStatusId;
    /**
     * currentModelWorkFlowStepId is an int while modelWorkFlowStepId is a string, so compare them
     * only after converting one.
     */
    public int currentModelWorkFlowStepId;
    public boolean isFinalStep;
    public String modelWorkFlowStepId;
    public int flag;//0-normal, 1-Re-Inspect, 2-Placeholder
}
