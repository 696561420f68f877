/*
 * Records a user id together with a last login date stored as a long.
 */
package net.brilazo.yottaincident.model;

public class Login {

    public long lastLoginDate;
    public String userId;


}
