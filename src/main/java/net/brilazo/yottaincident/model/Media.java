/*
 * Abstract base for attachable media, holding location, local and remote paths, name, state, a
 * delete flag, a numeric kind code and attachment ids. Subclass constructors set type, state, or
 * both.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.enums.MediaState;

public abstract class Media implements IMedia {
    public double latitude;
    public double longitude;
    public String id;
    public String localPath;
    public String attachmentName;
    public MediaState state;
    public boolean isdeleted;
    public int type;    // 1 image, 2 audio, 3 video, 5 document
    public String inspectionTableViewAttachmentId;
    public String inspectionAttachmentId;
    public int inspectionAttachmentTypeId;
    public String awsPath;
    public String inspectionTableViewRowId;
}
