/*
 * Holds an error payload as two public text fields, message and messageDetails, with no behavior.
 */
package net.brilazo.yottaincident.model;

public class APIError{

    public String messageDetails;
    public String message;
}
