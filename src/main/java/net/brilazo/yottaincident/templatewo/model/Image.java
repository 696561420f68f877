package net.brilazo.yottaincident.templatewo.model;

/**
 * A work order photo; coordinates of 0 mean the photo has no location.
 */
public class Image {
    public String attachmentName;
    public double latitude;
    public double longitude;
}
