/*
 * Holds a single email address field.
 */
package net.brilazo.yottaincident.model;

public class ForgotPasswordModel {
    public String email;
}
