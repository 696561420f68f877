/*
 * Links a question, one of its possible answers and the follow-up question it opens, all by
 * integer ids.
 */
package net.brilazo.yottaincident.inspection.model;

public class FollowQuestion {
    public int accountQuestionId;
    public int accountFollowUpQuestionId;
    public int accountPossibleAnswerId;
}
