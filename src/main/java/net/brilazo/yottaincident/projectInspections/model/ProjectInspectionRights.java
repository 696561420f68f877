package net.brilazo.yottaincident.projectInspections.model;

/**
 * Rights for project inspections, int flags like InspectionRights; unset rights read 0.
 */
public class ProjectInspectionRights {
    public int submit, pending, updateSite;
}
