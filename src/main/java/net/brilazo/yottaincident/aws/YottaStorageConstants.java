/*
 * String.format templates for stored media. Each *_NAME template builds an object key from the
 * account key, the service type, a folder and a file name. Each *_END_URL template puts a base URL
 * and a bucket in front of that same path.
 */
package net.brilazo.yottaincident.aws;

public class YottaStorageConstants {


    /*
    USER ID/SERVICE TYPE/photos/file.png
    USER ID/SERVICE TYPE/audio/file.m4a
    USER ID/SERVICE TYPE/video/file.mp4
    USER ID/SERVICE TYPE/files/file.type
    SERVICE TYPE -
        YOTTA INSPECTION -  Inspection
        YOTTA WORKORDER  -  workorders
    USER ID - "Account key"
     */
    public static final String USER_PROFILE_PHOTO_NAME = "%s/profile/%s.png"; //UserID/profile/name.png

    public static final String SERVICE_INSPECTION = "Inspection";
    public static final String SERVICE_WORK_ORDER = "workorders";

    public static final String USER_PHOTOS_NAME = "%s/%s/photos/%s.png";
    public static final String USER_FILE_NAME = "%s/%s/files/%s.%s";
    public static final String INSPECTION_SIGNATURE_NAME = "%s/%s/signature/%s.png";
    public static final String USER_AUDIO_NAME="%s/%s/audio/%s.m4a";
    public static final String USER_VIDEO_NAME="%s/%s/video/%s.mp4";
    public static final String USER_SIGNATURE_PHOTO_NAME = "%s/profile/%s.png";

    public static final String USER_PHOTOS_END_URL = "%s%s/%s/%s/photos/%s.png";
    public static final String USER_FILE_END_URL = "%s%s/%s/%s/files/%s.%s";
    public static final String INSPECTION_SIGNATURE_END_URL = "%s%s/%s/%s/signature/%s.png";
    public static final String USER_AUDIO_END_URL = "%s%s/%s/%s/audio/%s.m4a";
    public static final String USER_VIDEO_END_URL = "%s%s/%s/%s/video/%s.mp4";
    /**
     * These two take the base, the bucket and a complete object key, so the key must be built
     * first from a *_NAME template.
     */
    public static final String USER_PROFILE_END_URL ="%s%s/%s";
    public static final String USER_SIGNATURE_END_URL = "%s%s/%s";

}
