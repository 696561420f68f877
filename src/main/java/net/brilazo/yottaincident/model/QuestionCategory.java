/*
 * Groups a model's questions under one category description, with a flag for metadata categories.
 */
package net.brilazo.yottaincident.model;

import java.util.List;

public class QuestionCategory {
    public String accountQuestionCategoryId;
    public String accountInspectionModelId;
    public String description;
    public List<Question> accountQuestions;
    public boolean isMetaDataCategory;
}
