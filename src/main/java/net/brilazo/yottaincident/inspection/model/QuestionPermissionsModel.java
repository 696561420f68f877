package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model Permissions as of list in particular list of questions in model.
 */

public class QuestionPermissionsModel {
    public int accountQuestionWorkFlowPermissionId, accountQuestionId, workFlowProcessTypeId;
    /**
     * The step is held both as an int id and as a separate string.
     */
    public int modelWorkFlowStepId;
    public String modelWorkFlowStep;
    public boolean questionEdit, questionView;
}
