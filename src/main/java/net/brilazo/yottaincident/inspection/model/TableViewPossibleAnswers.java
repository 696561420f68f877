/*
 * One selectable answer for a table-view column, linked by the column id and carrying a
 * displayOrder and new or delete flags.
 */
package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model table view questions possible answers.
 */

public class TableViewPossibleAnswers {

    public int accountInspectionModelTableViewPossibleAnswerId,
            accountInspectionModelTableViewColumnId, displayOrder;
    public boolean isNew;
    public boolean isDelete;
    public String description;

    /**
     * Returns the description, which is null if unset.
     */
    @Override
    public String toString() {
        return description;
    }
}
