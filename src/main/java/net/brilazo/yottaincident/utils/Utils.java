package net.brilazo.yottaincident.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.inspection.model.AnonymousRights;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionRights;

/**
 * Static helpers shared by screens, services and models.
 */
public class Utils {

    private static final String TAG = "Utils.java";

    /**
     * The Authorization header value: "bearer " plus the stored TOKEN.
     */
    public static String getTokenString(Context context) {
        return String.format("bearer %s", PrefManager.getString(context, "TOKEN", ""));
    }

    /**
     * The stored SERVICE_IN_USE index (see YottaServicesAvailable), 0 when none is stored.
     */
    public static int getServiceInUse(Context context) {
        return PrefManager.getInt(context, "SERVICE_IN_USE", 0);
    }

    /**
     * True when the user holds any inspection right that opens a list; false for null rights.
     */
    public static boolean inspectionsEnabled(InspectionRights rights) {
        return rights != null && (rights.submit == 1 || rights.approved == 1 || rights.pending == 1
                || rights.dispatcher == 1 || rights.admin == 1);
    }

    /**
     * True when the user holds any anonymous incident right that opens a list; false for null.
     */
    public static boolean anonymousIncidentsEnabled(AnonymousRights rights) {
        return rights != null && (rights.dispatcher == 1 || rights.pending == 1 || rights.approved == 1
                || rights.admin == 1);
    }

    /**
     * Whether the stored login's tokenExpires (YottaConstants.LOGIN_DATEFORMAT) has passed. No
     * login, or an expiry that cannot be read, counts as expired.
     */
    public static boolean hasUserTokenExpired(LoginResult loginResult) {
        if (loginResult == null || TextUtils.isEmpty(loginResult.tokenExpires)) {
            return true;
        }
        try {
            Date expires = new SimpleDateFormat(YottaConstants.LOGIN_DATEFORMAT, Locale.ENGLISH).parse(loginResult.tokenExpires);
            return expires == null || !expires.after(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Now in YottaConstants.ALL_DATEFORMAT, e.g. "2024-03-15T14:30:00".
     */
    public static String getCurrentTime() {
        return getCurrentTime(YottaConstants.ALL_DATEFORMAT);
    }

    public static String getCurrentTime(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    /**
     * Now as "MM/dd/yyyy hh:mm aa", the time stamped on photos.
     */
    public static String getCurrentTimeAMFM() {
        return getCurrentTime("MM/dd/yyyy hh:mm aa");
    }

    public static String geFormattedDateFromMillis(long millis, String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * Parses date in format; an empty or unreadable date gives now.
     */
    public static Date getDateFromString(String date, String format) {
        if (!TextUtils.isEmpty(date)) {
            try {
                return new SimpleDateFormat(format, Locale.ENGLISH).parse(date);
            } catch (ParseException e) {
                YLog.w(TAG, e.getMessage());
            }
        }
        return new Date();
    }

    /**
     * Rewrites date from inputFormat to outputFormat; null gives "" and unreadable text is
     * returned unchanged.
     */
    public static String getFormatedDate(String date, String outputFormat, String inputFormat) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(inputFormat, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(outputFormat, Locale.ENGLISH).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * A stored date answer ("MM/dd/yyyy HH:mm") as a list shows it: with time, with year only,
     * or as "MM/dd".
     */
    public static String getDateStringForList(String answer, boolean includeYear, boolean includeTime) {
        String outputFormat = includeTime ? "MM/dd/yyyy HH:mm" : (includeYear ? "MM/dd/yyyy" : "MM/dd");
        return getFormatedDate(answer, outputFormat, "MM/dd/yyyy HH:mm");
    }

    /**
     * A stored "HH:mm" time in the column's format: 1 gives "hh:mm aa", others "HH : mm".
     */
    public static String setTimeUsingFormat(int timeFormat, String time) {
        return getFormatedDate(time, timeFormat == 1 ? "hh:mm aa" : "HH : mm", "HH:mm");
    }

    public static String twoDigitString(int number) {
        return String.format(Locale.ENGLISH, "%02d", number);
    }

    /**
     * Maker, model and Android version of this device.
     */
    public static String getDeviceDetails() {
        return String.format(Locale.ENGLISH, "%s %s, Android %s (API %d)", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Deletes the file at path; a null, empty or missing path is ignored.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                YLog.w(TAG, "could not delete " + path);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream in = new FileInputStream(source)) {
            copy(in, new FileOutputStream(destination));
        }
    }

    public static void copyExternalFile(FileDescriptor source, File destination) throws IOException {
        copy(new FileInputStream(source), new FileOutputStream(destination));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * A copy of object with no shared parts, made through JSON.
     */
    public static <T> T deepCopy(T object, Class<T> type) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(object), type);
    }

    /**
     * Writes the inspection as JSON to fileName in the app's "Dumps" folder, for checking what
     * was sent. Failures are only logged.
     */
    public static void dumpInspection(Context context, Inspection inspection, String fileName) {
        File dir = context.getExternalFilesDir("Dumps");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Dumps");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(dir, fileName))) {
            writer.write(new Gson().toJson(inspection));
        } catch (IOException e) {
            YLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Decodes the image at path scaled down by a power of two to fit about width x height; null
     * when it cannot be decoded.
     */
    public static Bitmap decodeScaledDownBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes bitmap as JPEG to filePath, with the markings and the current time drawn at the
     * bottom left when markings is not null. recycle frees bitmap afterwards.
     */
    public static void saveMarkedImage(String filePath, Bitmap bitmap, boolean recycle, String[] markings) {
        if (TextUtils.isEmpty(filePath) || bitmap == null) {
            return;
        }
        Bitmap output = markings != null ? markWaterMark(bitmap, markings) : bitmap;
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
            output.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            YLog.e(TAG, e.getMessage());
        }
        if (output != bitmap) {
            output.recycle();
        }
        if (recycle) {
            bitmap.recycle();
        }
    }

    private static Bitmap markWaterMark(Bitmap bitmap, String[] markings) {
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(0xFF1976D2);
        paint.setTextSize(YottaConstants.WATER_MARK_TEXT_SIZE);
        paint.setAntiAlias(true);
        float lineHeight = -paint.ascent() + paint.descent();
        float y = bitmap.getHeight() - lineHeight * (markings.length + 1);
        for (String marking : markings) {
            if (marking != null) {
                canvas.drawText(marking, 20, y, paint);
            }
            y += lineHeight;
        }
        canvas.drawText(getCurrentTimeAMFM(), 20, y, paint);
        return overlay;
    }
}
