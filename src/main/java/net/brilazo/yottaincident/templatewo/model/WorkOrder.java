package net.brilazo.yottaincident.templatewo.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A template work order with its assigned technicians and its before and after photos.
 */
public class WorkOrder implements DbEntity<Object> {
    public int templateWorkOrderId;
    public List<Technician> technicians = new ArrayList<>();
    public WOMedia media = new WOMedia();
}
