/*
 * Tag record, marked as a DbEntity, tying an inspection, an account tag and a question together by
 * String ids, with a selection flag.
 */
package net.brilazo.yottaincident.inspection.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * This class Model Inspection tags.
 *
 */

public class InspectionTags implements DbEntity {

    public String inspectionTagId,inspectionId,accountTagId,description,inspectionQuestionId;
    public boolean isSelected;
}
