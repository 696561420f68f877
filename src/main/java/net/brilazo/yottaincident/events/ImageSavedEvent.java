/*
 * Empty class with no fields or methods, so only its type carries any meaning.
 */
package net.brilazo.yottaincident.events;

public class ImageSavedEvent {
}
