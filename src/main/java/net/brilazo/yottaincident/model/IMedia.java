/*
 * Empty marker interface; Media implements it, so each Media subclass is an IMedia.
 */
package net.brilazo.yottaincident.model;

public interface IMedia {

}
