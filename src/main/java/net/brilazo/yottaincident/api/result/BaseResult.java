/*
 * Common response shape of a numeric status code, a success flag and a message, extended by the
 * typed results.
 */
package net.brilazo.yottaincident.api.result;

public class BaseResult {
    public int statusCode;
    public boolean successful;
    public String message;
}
