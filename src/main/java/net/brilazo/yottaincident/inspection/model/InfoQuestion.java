package net.brilazo.yottaincident.inspection.model;

import java.util.List;

/**
 * Information question tied to an inspection model and an account question, carrying its question
 * type id and the recorded answers as InspectionAnswerModel entries.
 */
public class InfoQuestion {
    public int infoQuestionId;
    public int accountInspectionModelId;
    public int accountQuestionId;
    public String accountQuestionName;
    public int questionTypeId;

    /**
     * Null by default, so readers must check before iterating.
     */
    public List<InspectionAnswerModel> inspectionAnswersModel = null;
}
