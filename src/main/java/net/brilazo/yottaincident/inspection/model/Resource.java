/*
 * Data holder for a person tied to inspections: names, address, phones, email, guardian details,
 * ids and an inspection count, all as public fields.
 */
package net.brilazo.yottaincident.inspection.model;

/**
 * This class Model responsible(Employee Details) details involved in particular Inspection.
 *
 */

public class Resource {

    public String resourceId, fullName, active, inactiveDate, stateId, state, zipCode;
    public String city, postalCode, homeroom, homeroomTeacher, grade;
    public String streetAddress, streetAddress2, apartment, workPhone, workPhoneExt,ssn;
    public String homePhone, email, guardianFirstName, guardianMiddleName, guardianLastName, firstName,
            middleName, lastName, birthDate, race, gender, language, guardianSSN;
    public int inspectionCount;
    public int accountId, resourceInformationId, siteId;

    @Override
    public String toString() {
        // Joins first and last name with one space; String.format prints a null part as the text
        // null, so a missing lastName gives the first name followed by " null".
        return String.format("%s %s", this.firstName, this.lastName);
    }


}
