/*
 * Public-field data holder describing an inspection model: ids for assignment, weightage, site and
 * tagging, date and time-in texts, comment and signature switches, tag lists, workflow steps and
 * question categories. toString returns only the description, so an unset description gives null.
 */
package net.brilazo.yottaincident.inspection.model;

import java.util.List;

import net.brilazo.yottaincident.model.QuestionCategory;

/**
 * This class model the details of the model(Group) for inspection.
 *
 */

public class InspectionModel {

    public int assignmentLevelId, weightageTypeId, siteId, inspectionId, taggingLevelId, inspectionModelTypeId, defaultSite;

    public String modelWorkFlowStepId, modelType, description, dateOfInspection, timeIn, inspectionTypeId,
            accountInspectionModelId, accountId;

    /**
     * inspectionTags and modelTags hold the same element type, and neither list is created here,
     * so both are null until assigned.
     */
    public List<InspectionTags> inspectionTags;

    public boolean showSubmitterComments, showApproverComments, requiredSubmitterComments, requiredApproverComments;

    public boolean isSignatureRequired;

    public boolean enableGroupAssignment;

    public List<InspectionTags> modelTags;

    public List<ModelNextStep> modelWorkFlowSteps;

    public List<QuestionCategory> accountQuestionCategories;

    public boolean isGenericForm, assignmentProcessRequired;

    public boolean isAnonymousModel;

    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
