/*
 * Empty class with no fields or methods; its instances carry no data.
 */
package net.brilazo.yottaincident.inspection.model;

public class InspectionResult {

}
