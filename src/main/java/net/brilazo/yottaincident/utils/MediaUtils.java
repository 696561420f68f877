/*
 * Creates empty, uniquely named media and document files in the app-specific external storage
 * directories, for the caller to write a capture or a download into. createFile maps a numeric
 * type to one of the private creators, and createDocument forwards to the document creator. Each
 * creator builds a prefix from a tag and the current local time. File.createTempFile then adds a
 * random part and the extension, so two files made in the same second still get different names.
 * On an I/O failure the stack trace is printed and null is returned, so callers must check the
 * result.
 */
package net.brilazo.yottaincident.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();
    /**
     * Pattern for the time stamp in file names; it always renders 15 characters, year down to
     * seconds, so every prefix passed to createTempFile is well over its three-character minimum.
     */
    private static final String FILE_NAME_FORMAT_DATE_PREFIX = "yyyyMMdd_HHmmss";

    public static final String PUBLIC_DIR = "YottaIncident";
    public static final String IMAGE_DIR = "Images";
    public static final String SIGN_DIR = "Signature";
    public static final String VIDEO_DIR = "Video";
    public static final String VOICE_DIR = "Voice";
    public static final String FILES_DIR = "File";


    /**
     * Negative or unlisted values, including 1, reach the default branch and produce a .jpg image
     * file rather than an error.
     */
    public static File createFile(Context context, int type) {
        // 2 = voice, 3 = video, 4 = signature, anything else = image
        switch (type) {
            case 2: {
                return createVoiceFile(context, ".m4a");
            }
            case 3: {
                return createVideoFile(context);
            }
            case 4: {
                return createSignFile(context);
            }
            default:
                return createImageFile(context);
        }
    }

    public static File createDocument(Context context, String extension) {
        return createDocumentFile(context, extension);
    }

    /**
     * Documents go to the "Files" subdirectory of the external files dir with the caller's
     * extension, so ".pdf" gives DOC_<stamp>_<random>.pdf; a null extension makes createTempFile
     * use ".tmp".
     */
    private static File createDocumentFile(Context context, String extension) {
        String dateString = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String fileName = "DOC_" + dateString + "_";
        File storageDir = context.getExternalFilesDir("Files");
        File image = null;
        try {
            image = File.createTempFile(fileName, extension, storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    private static File createImageFile(Context context) {
        // Create an image file name
        String dateString = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String fileName = "IMG_" + dateString + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        YLog.d("File Path", "" + storageDir.getAbsoluteFile());
        File image = null;
        try {
            // createTempFile creates the empty file on disk before returning, so the returned File
            // already exists.
            image = File.createTempFile(fileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Signature captures use the same IMG_ prefix, .jpg suffix and Pictures directory as images,
     * so a signature cannot be told apart from a photo by its name.
     */
    private static File createSignFile(Context context) {
        // Create an image file name
        String dateString = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String fileName = "IMG_" + dateString + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        YLog.d("File Path", "" + storageDir.getAbsoluteFile());
        File image = null;
        try {
            image = File.createTempFile(fileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Videos are also placed under the Pictures directory, named VID_<stamp>_<random>.mp4.
     */
    private static File createVideoFile(Context context) {
        // Create a video file name
        String dateString = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String fileName = "VID_" + dateString + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        YLog.d("File Path", "" + storageDir.getAbsoluteFile());
        File image = null;
        try {
            image = File.createTempFile(fileName, ".mp4", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Only the voice creator takes its extension as a parameter, and createFile passes ".m4a".
     * Files land in the Pictures directory with an AUD_ prefix.
     */
    private static File createVoiceFile(Context context, String extension) {
        // Create an audio file name
        String dateString = new SimpleDateFormat(FILE_NAME_FORMAT_DATE_PREFIX, Locale.getDefault()).format(new Date());
        String fileName = "AUD_" + dateString + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        YLog.d("File Path", "" + storageDir.getAbsoluteFile());
        File image = null;
        try {
            image = File.createTempFile(fileName, extension, storageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

}
