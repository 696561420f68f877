package net.brilazo.yottaincident.inspection.model;

/**
 * This class Models labels used for multitxt box data type in inspection.
 *
 */

public class InspectionMultiTextBox  {

    public String value, labelName;
    public boolean isEditable, isRequired, isAnswered, isAnswerValid;
    /**
     * These ids are ints, so unset ones read 0 rather than null.
     */
    public int inspectionQuestionId,accountQuestionId,accountQuestionMultiTextboxId,
            inspectionQuestionMultiTextboxId, dataValidationId;

}
