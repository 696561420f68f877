package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A work order department; DepartmentsController looks rows up by departmentId.
 */
public class WorkOrderDepartments implements DbEntity<Object> {
    public int departmentId;
    public String departmentName;

    @Override
    public String toString() {
        return departmentName;
    }
}
