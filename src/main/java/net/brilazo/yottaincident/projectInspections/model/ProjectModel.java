package net.brilazo.yottaincident.projectInspections.model;

/**
 * An inspection model allowed in a project, by its account inspection model id.
 */
public class ProjectModel {
    public String accountInspectionModelId;
}
