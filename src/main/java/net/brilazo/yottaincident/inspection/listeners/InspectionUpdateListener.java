/*
 * Declares the callbacks a host offers inspection screens: changes to follow-up questions driven
 * by a chosen answer, tag lookup, UI refresh, clearing the signature or a question's media, and
 * saving.
 */
package net.brilazo.yottaincident.inspection.listeners;

import java.util.ArrayList;

import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.model.Question;

/**
 * Listener for inspection update activities
 */
public interface InspectionUpdateListener
{
    boolean updateFollowupQuestions(PossibleAnswer answer);

    boolean clearFollowupQuestions(PossibleAnswer answer);

    ArrayList<InspectionTags> getInspectionTags();

    void refreshInspectionUI();

    void clearSignature();

    void clearMediaForQuestion(Question question);

    void saveInspection();

    int getInspectionTagsLevel();
}
