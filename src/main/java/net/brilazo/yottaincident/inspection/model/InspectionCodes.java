/*
 * Plain data holder for an inspection code; the constructor fills only the id, reference code and
 * description.
 */
package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model codes used for inspection.
 *
 */

public class InspectionCodes {

    /**
     * The four question and review ids stay null, and value stays false, until assigned directly.
     */
    public String inspectionQuestionId, accountQuestionId, id, description, referenceCode, accountQuestionCodeReviewId, inspectionCodeReviewId;

    public boolean value;

    public InspectionCodes(String id, String referenceCode, String description) {

        this.id = id;
        this.referenceCode = referenceCode;
        this.description = description;

    }
}
