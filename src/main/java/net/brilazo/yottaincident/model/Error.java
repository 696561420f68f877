/*
 * Holds an error response as three text fields: error, error_description and message.
 */
package net.brilazo.yottaincident.model;

public class Error {

    public String error;
    public String error_description;
    public String message;
}
