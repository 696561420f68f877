package net.brilazo.yottaincident.templatewo.model;

/**
 * One row of a work order table question with its own before and after photos.
 */
public class TableViewRows {
    public WOMedia attachments = new WOMedia();
}
