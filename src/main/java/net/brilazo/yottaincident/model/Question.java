/*
 * Models one inspection question, including its type, order, help text, follow-up links, answer
 * state, attachments, length and data-validation settings, scale bounds, table columns and rows,
 * code reviews and per-step permissions. Answer and notes start as empty text, attachments start
 * empty and isAnswerValid starts true, so a new question reads as unanswered but valid. Two reset
 * helpers clear tags and uncheck codes. Two lookups pick a permission entry by workflow step or by
 * process type.
 */
package net.brilazo.yottaincident.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.inspection.model.InspectionCodes;
import net.brilazo.yottaincident.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.QuestionPermissionsModel;
import net.brilazo.yottaincident.inspection.model.ResourceDetails;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewRows;

public class Question {

    public int inspectionQuestionId;
    public int questionTypeId;
    public int displayOrder;
    public int accountInspectionModelId;
    public String description;
    public String helpText;
    public String categoryName;
    public boolean isRequired;
    public boolean isFollowUpQuestion;
    public int followUpQuestionId;
    public int followUpPossibleAnswerId;
    public boolean isFailedQuestion;
    public int selectedAnswerPositon;
    public int weightage;
    public ArrayList<InspectionTags> questionTags;


    /**
     * Starts as an empty list, unlike accountPossibleAnswers and the table lists, which stay null
     * until set.
     */
    public List<InspectionMultiTextBox> multiTextBoxes = new ArrayList<>();
    public List<PossibleAnswer> accountPossibleAnswers;
    /**
     * Starts as an empty string, not null, so text handling can begin without a null check.
     */
    public String answer = "";
    public String notes = "";
    public Attachments attachments = new Attachments();
    public boolean isAnswerValid = true;
    public ResourceDetails resourceDetails;
    public boolean isQuestionVisible;
    public boolean isIncludeDuration;
    public boolean isMetaDataQuestion;

    public boolean isLengthRequired;
    public int maxLength;
    public int minLength;
    public List<TableViewColoumns> tableViewColumns;
    public List<TableViewRows> tableViewRows;
    public List<InspectionCodes> accountQuestionCodeReviews;
    public List<QuestionPermissionsModel> questionPermissions;
    public boolean isTableAnswersInValid;
    public boolean isSignatureNameRequired;
    public int accountQuestionId;

    /**
     * The time, year and answered flags all start false.
     */
    public boolean isIncludeTime = false;
    public boolean isIncludeYear = false;
    public boolean isAnswered = false;
    public boolean isDataValidationRequired;
    public int dataValidationId;
    public int paragraphTextValidationId;
    public int regularExpressionValidationId;
    public int dateValidationId;
    public int numberValidationId;
    public int textValidationId;
    public int validationNumber;
    public int timeFormat;
    public boolean allowDefaultDateTime;
    public boolean enableTimeRange;
    public boolean uploadFile;
    public boolean uploadMedia;
    public int paragraphValidationNumber;
    public String customErrorText;
    public String validationText;
    public String validationPattern;
    public int scaleFromValue;
    public String scaleFromText;
    public int scaleToValue;
    public String scaleToText;
    public int validationNumberTo;
    /**
     * Location starts out editable.
     */
    public boolean isLocationEditable = true;

    /**
     * Empties questionTags in place; a null or already empty list is left alone.
     */
    public void clearTagsForQuestion() {
        if (questionTags != null && questionTags.size() > 0) {
            questionTags.clear();
        }
    }

    /**
     * Unchecks every code review by setting value to false while keeping the list and its entries.
     * A null list is skipped.
     */
    public void clearQuestionCodes() {
        if (accountQuestionCodeReviews != null && accountQuestionCodeReviews.size() > 0) {
            for (InspectionCodes questionCodeReviews : accountQuestionCodeReviews) {
                questionCodeReviews.value = false;
            }
        }
    }

    public boolean displayTitle;

    /**
     * Scans every entry and keeps the last one whose modelWorkFlowStepId equals wfStepId, so with
     * duplicates the later entry wins. Returns null when none match. questionPermissions must be
     * non-null, because the loop dereferences it.
     */
    public QuestionPermissionsModel getPermissionModel(int wfStepId) {
        QuestionPermissionsModel questionPermissionsModel = null;
        for (QuestionPermissionsModel permissionModels : questionPermissions) {
            if (permissionModels.modelWorkFlowStepId == wfStepId) {
                questionPermissionsModel = permissionModels;
            }
        }
        return questionPermissionsModel;
    }
    /**
     * Same scan, keyed on workFlowProcessTypeId. For example, with entries whose ids are 2, 5 and
     * 5 and processTypeid 5, the third entry is returned.
     */
    public QuestionPermissionsModel getPermissionModelUsingProcess(int processTypeid) {
        QuestionPermissionsModel questionPermissionsModel = null;
        for (QuestionPermissionsModel permissionModels : questionPermissions) {
            if (permissionModels.workFlowProcessTypeId == processTypeid) {
                questionPermissionsModel = permissionModels;
            }
        }
        return questionPermissionsModel;
    }

}
