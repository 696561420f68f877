/*
 * Simple ordered module entry; the constructor fills in fixed sample values: id 1, description
 * test and order 1.
 */
package net.brilazo.yottaincident.model;

public class Module {
    public String moudleId;
    public int displayOrder;
    public String description;

    public Module(){
        moudleId = "1";
        description = "test";
        displayOrder = 1;
    }
}
