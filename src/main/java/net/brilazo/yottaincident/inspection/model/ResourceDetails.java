package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model resource details that is used in particular Inspection.
 *
 */

public class ResourceDetails {

    /**
     * resourceInformationId is a string here but an int in Resource, so convert it before
     * matching.
     */
    public String fullName, resourceId, resourceInformationId, lastName,
            firstName, middleName, grade;
    public int resourceDetailId, inspectionQuestionId, displayOrder, inspectionCount;

    @Override
    public String toString() {
        return fullName;
    }
}
