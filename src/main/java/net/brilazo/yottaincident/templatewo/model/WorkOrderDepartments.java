package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A work order department; DepartmentsController looks rows up by departmentId as a String.
 */
public class WorkOrderDepartments implements DbEntity<Object> {
    public String departmentId;
    public String departmentName;
}
