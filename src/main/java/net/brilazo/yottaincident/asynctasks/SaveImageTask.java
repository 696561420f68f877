/*
 * Background job that decodes an image from an input byte array, optionally draws text lines and a
 * timestamp over it, and writes it as a JPEG at quality 100 to a given path, replacing any
 * existing file. The constructor reads the image bytes, the target path and the watermark lines
 * from the worker input data under fixed keys. After the write attempt, doWork posts
 * ImageSavedEvent on the default EventBus and reports success even when saving threw and was only
 * logged.
 */
package net.brilazo.yottaincident.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.brilazo.yottaincident.events.ImageSavedEvent;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

import org.greenrobot.eventbus.EventBus;

public class SaveImageTask extends Worker {

    private byte[] source;
    private String imagePath;
    private String[] waterMarks;

    public SaveImageTask(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The enqueuing code must supply IMAGE_SOURCE, since doWork reads its length; a missing
        // path or watermark array is handled later.
        Data data = workerParams.getInputData();
        source = data.getByteArray("IMAGE_SOURCE");
        imagePath = data.getString("IMAGE_FILE");
        waterMarks = data.getStringArray("IMAGE_WATERMARKS");
    }

    @NonNull
    @Override
    public Result doWork() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        saveMarkedImage(imagePath, bitmap, waterMarks);
        EventBus.getDefault().post(new ImageSavedEvent());
        return Result.success();
    }

    private static void saveMarkedImage(String filePath, Bitmap bitmap, String[] markings) {
        try {
            // A null or empty path skips decoding output entirely, so nothing is written, yet
            // doWork still posts the event.
            if (filePath != null && filePath.length() > 0) {
                File imageFile = new File(filePath);
                if (markings != null) {
                    bitmap = markWaterMark(bitmap, markings); // save markings on the image
                }

                if(imageFile.exists()) {
                    imageFile.delete();
                }

                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                // Recycled only after compress has finished reading the pixels; the bitmap must
                // not be used afterwards.
                bitmap.recycle();
            }
        } catch (Exception e) {
            YLog.e("Utils.java", e.getMessage() + "");
        }
    }

    /**
     * Copies the bitmap into a new one of the same size and config and draws the text onto the
     * copy, leaving the input bitmap unchanged.
     */
    private static Bitmap markWaterMark(Bitmap bitmap, String[] markings) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap bmOverlay = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(0xFF1976D2);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // Text starts 200 pixels above the bottom edge, and each line moves the baseline down by
        // ascent plus descent. For example, a 1000-pixel-high image puts the first baseline at
        // 800, and with a 60-pixel line height the next is at 860.
        int i = height - 200;
        for (String marking : markings) {
            canvas.drawText(marking, 20, i, paint);
            i += (-paint.ascent() + paint.descent());
        }

        // The timestamp is always drawn last, one line below the given markings.
        canvas.drawText(Utils.getCurrentTimeAMFM(), 20, i, paint);

        return bmOverlay;
    }
}
