/*
 * An email recipient with a user name, an address, an optional user id and a selection flag,
 * storable as a DbEntity.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class Email implements DbEntity<Object> {
    public Long userId;
    public String userName;
    public String email;
    public boolean isSelected;

    /**
     * After this constructor, userId stays null and isSelected is false.
     */
    public Email(String userName, String email) {
        this.userName = userName;
        this.email = email;
    }
}
