package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A work order template of the account. templateType is the query value the templates were
 * downloaded with: 0 for maintenance work orders, 1 for projects.
 */
public class WorkOrderTemplate implements DbEntity<Object> {
    public int accountTemplateId;
    public String templateName;
    public int templateType;
}
