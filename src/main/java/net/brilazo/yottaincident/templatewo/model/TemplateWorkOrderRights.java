package net.brilazo.yottaincident.templatewo.model;

/**
 * Template work order rights of the user profile. Nothing in the app reads a right of it, so it
 * declares none; the profile keeps only the object.
 */
public class TemplateWorkOrderRights {
}
