/*
 * Plain holder of integer values for anonymous-report rights, one value per public field.
 */
package net.brilazo.yottaincident.inspection.model;

public class AnonymousRights {
    public int updateSite;
    public int deleteHistory;

    public int dispatcher;
    public int approved;
    public int pending;
    public int admin;
}
