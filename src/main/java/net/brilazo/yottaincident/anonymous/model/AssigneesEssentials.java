/*
 * Holds account, site and model identifiers as public string fields.
 */
package net.brilazo.yottaincident.anonymous.model;

public class AssigneesEssentials {
    public String accountId;
    public String siteId;
    public String modelId;
}
