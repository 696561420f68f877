/*
 * Follow-up reference read by Inspection, which looks up accountQuestionId to show or hide that
 * question.
 */
package net.brilazo.yottaincident.inspection.model;

public class FollowUpQuestionDetails {
    public int accountQuestionId;
    public String accountFollowUpQuestionId;
    public String accountPossibleAnswerId;
}
