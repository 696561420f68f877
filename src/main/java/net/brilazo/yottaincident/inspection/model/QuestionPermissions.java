package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model Permissions as of list in general question in model.
 *
 */

public class QuestionPermissions {

    public int accountQuestionPermissionId, accountQuestionId;
    /**
     * Every flag defaults to allowed except approveEdit, which starts false until granted.
     */
    public boolean submitEdit = true, submitDisplay = true, approveEdit, approveDisplay = true;

}
