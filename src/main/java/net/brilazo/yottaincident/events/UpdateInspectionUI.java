/*
 * Empty class; ImagePreviewFragment posts a new instance on the default EventBus after it deletes
 * an image.
 */
package net.brilazo.yottaincident.events;

public class UpdateInspectionUI {
}
