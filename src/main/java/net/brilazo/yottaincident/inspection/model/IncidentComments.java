/*
 * Carries an inspection's id and reference number together with free-text notes.
 */
package net.brilazo.yottaincident.inspection.model;

public class IncidentComments {
    public int inspectionId;
    public String referenceNumber;
    public String notes;
}
