/*
 * Pairs a reference number with a mail address, both as text.
 */
package net.brilazo.yottaincident.model;

public class SendReference {
    public String referenceNumber;
    public String mail;
}
