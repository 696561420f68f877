package net.brilazo.yottaincident.templatewo.model;

/**
 * Media of a work order or of one of its table rows.
 */
public class WOMedia {
    public WOImages images = new WOImages();
}
