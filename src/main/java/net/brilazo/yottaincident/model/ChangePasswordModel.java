/*
 * Carries the current password plus the new one entered twice, all as plain text fields.
 */
package net.brilazo.yottaincident.model;

public class ChangePasswordModel {
    public String currentPassword;
    public String newPassword;
    public String confirmNewPassword;
}
