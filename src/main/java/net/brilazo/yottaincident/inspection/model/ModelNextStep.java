package net.brilazo.yottaincident.inspection.model;

/**
 * This class Models steps followed in particular step of model.
 */

public class ModelNextStep {

    public String roleName, description;
    public int roleId, modelWorkFlowStepId, accountInspectionModelId;
    public int workFlowProcessTypeId, displayOrder;
    /**
     * Every flag starts false and every int starts 0 until filled in.
     */
    public boolean isDelete, isFinalStep,isNew, stepExists;
    public boolean approvalRightRequired;
}
