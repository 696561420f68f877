package net.brilazo.yottaincident.inspection.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * This class Model severity is involved in particular Inspection.
 */

public class Severity implements DbEntity {

    public int severityId,displayOrder;
    public String description;

    /**
     * The text form is the description, or null when it was never set.
     */
    @Override
    public String toString() {
        return description;
    }
}
