package net.brilazo.yottaincident.projectInspections.model;

import java.util.List;

/**
 * A project that inspections are made for, with the models it allows.
 */
public class ProjectInspection {
    public String projectInspectionId;
    public List<ProjectModel> projectModels;
}
