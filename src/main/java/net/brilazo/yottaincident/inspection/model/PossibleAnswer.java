/*
 * One answer choice for an inspection question, holding ids, weightage, the recorded answer text
 * and notes, plus follow-up questions and an autoTags list.
 */
package net.brilazo.yottaincident.inspection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * This class Models possible answers described by user in particular inspection.
 */

public class PossibleAnswer {

    public String description, answer, notes, signatureLocalUrl, temperatureAnswer, lastUpdatedByName, lastUpdatedDate;
    public int accountPossibleAnswerId, weightage, inspectionAnswerId, accountQuestionId, inspectionQuestionId;
    public boolean isNew, value;

    /**
     * Neither list is created here, so both stay null until assigned.
     */
    public List<FollowUpQuestionDetails> followUpQuestions;

    public ArrayList<InspectionTags> autoTags;

    /**
     * The text form is the description alone, which is null if none was set.
     */
    @Override
    public String toString() {
        return description;
    }
}
