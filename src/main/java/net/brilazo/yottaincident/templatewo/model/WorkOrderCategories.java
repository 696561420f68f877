package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A work order category of one department; CategoryController looks rows up by
 * workOrderCategoryId and by departmentId.
 */
public class WorkOrderCategories implements DbEntity<Object> {
    public int workOrderCategoryId;
    public int departmentId;
    public String categoryName;

    @Override
    public String toString() {
        return categoryName;
    }
}
