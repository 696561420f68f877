package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model details of failed questions in g help information.
 */

public class PossibleInspectedAnswer {

    public boolean value;
    public String description,answer,temperatureAnswer;
    public int accountPossibleAnswerId,weightage,inspectionAnswerId,inspectionQuestionId,displayOrder;

    /**
     * Shows the description alone, so two answers with equal text look the same.
     */
    @Override
    public String toString() {
        return description;
    }
}
