package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A work order category of one department; CategoryController looks rows up by
 * workOrderCategoryId as a String and by departmentId as an int.
 */
public class WorkOrderCategories implements DbEntity<Object> {
    public String workOrderCategoryId;
    public int departmentId;
    public String categoryName;
}
