package net.brilazo.yottaincident.inspection.model;

import java.util.List;

/**
 * One recorded answer to an inspection question: the chosen possible-answer id, answer text,
 * notes, weightage, selection state and temperature text, plus any follow-up links as
 * FollowQuestion entries.
 */
public class InspectionAnswerModel {
    public int inspectionAnswerId;
    public int inspectionQuestionId;
    public int accountPossibleAnswerId;
    public String answer;
    public String notes;
    public float weightage;
    public String description;
    public int accountQuestionId;
    public int displayOrder;
    public boolean isHavingFollowUpQuestions;
    public String temperatureAnswer;
    public boolean value;
    /**
     * Null by default; isHavingFollowUpQuestions is a separate field and is not derived from this
     * list here.
     */
    public List<FollowQuestion> followUpQuestions = null;
}
