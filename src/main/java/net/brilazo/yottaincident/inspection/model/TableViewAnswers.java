package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model Answers particular involved in tableview type of the question.
 */

public class TableViewAnswers {

    public int inspectionTableViewAnswerId, accountInspectionModelTableViewColumnId, id, accountInspectionModelTableViewPossibleAnswerId, inspectionTableViewRowId;
    public String answer, notes, signatureLocalUrl, itemId,itemName;
    public String  temperatureAnswer;

    public TableViewAnswers() {

    }

    /**
     * Copies only the column id, so answer text and row ids stay unset; a null column throws
     * NullPointerException.
     */
    public TableViewAnswers(TableViewColoumns coloumns) {
        this.accountInspectionModelTableViewColumnId = coloumns.accountInspectionModelTableViewColumnId;
    }
}
