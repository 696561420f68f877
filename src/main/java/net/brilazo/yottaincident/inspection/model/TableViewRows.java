/*
 * One row of table-view answers for an inspection question, with its answers list, attachments and
 * a selection flag.
 */
package net.brilazo.yottaincident.inspection.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.utils.Utils;

/**
 * This class Model table view answers of particular inspection.
 */

public class TableViewRows {

    public int inspectionTableViewRowId, inspectionQuestionId, id;
    /**
     * Both the answers list and the attachments are created at construction, so a new row does not
     * hold null there.
     */
    public List<TableViewAnswers> tableViewAnswers = new ArrayList<>();
    public Attachments attachments = new Attachments();
    public boolean  isRowSelected;

    /**
     * Copies the whole row through Utils.deepCopy and casts the result back; how deep the copy
     * goes depends on that helper.
     */
    public TableViewRows cloneRow() {
        return (TableViewRows) Utils.deepCopy(this, TableViewRows.class);
    }

}
