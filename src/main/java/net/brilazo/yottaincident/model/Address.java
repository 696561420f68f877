/*
 * Plain holder for a postal address as five public text fields.
 */
package net.brilazo.yottaincident.model;

public class Address {
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String state;
    public String zip;
}
