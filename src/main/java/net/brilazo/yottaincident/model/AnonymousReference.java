/*
 * Record that links a reference number to an inspection id and name, all as text, and can be
 * stored as a DbEntity.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class AnonymousReference implements DbEntity {
    public String accountId;
    public String referenceNumber;
    public String inspectionId;
    public String inspectionName;
}
