/*
 * Groups per-account application settings: storage credentials and bucket name, application id and
 * name, and a nested Build with version data.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class ApplicationEssentials implements DbEntity<Object> {
    public int accountId;
    public int applicationEssentialId;
    public String awsAccessKey;
    public String awsSecretKey;
    public String bucketName;
    public int applicationId;
    public String applicationName;
    public Build build;
}
