/*
 * Uploads bitmaps and local files to S3 and returns the URL each object was stored under, and also
 * makes short-lived presigned URLs for reading them. The constructor picks the service type from
 * preferences and loads ApplicationEssentials, which supply the credentials and the bucket.
 * getAccountKey supplies the first key segment. Every upload and presign call rebuilds the shared
 * static client through initializeS3 before using it. Keys and URLs both come from
 * YottaStorageConstants, so a returned URL is the base URL, then the bucket, then the same key
 * that was uploaded.
 */
package net.brilazo.yottaincident.aws;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Date;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.utils.PrefManager;

public class YottaStorageService {

   /**
    * Shared by every instance and rebuilt on each initializeS3 call with that instance's
    * credentials.
    */
   private static AmazonS3Client s3Client;
   /**
    * Set by setEssentials. When non-null, it overrides the ACCOUNT_KEY preference in
    * getAccountKey.
    */
   private String localAccountKey;
   private String serviceType;
   private Context mContext;
   /**
    * Read once, at construction. When null, initializeS3 uses the resource credentials and
    * getAWSBucket falls back to "yottaincident".
    */
   private ApplicationEssentials essentials;

   private static final String BASE_URL = "https://s3.amazonaws.com/";

   /**
    * The system property yotta.backend.url, when set, replaces the S3 host, with path-style
    * access: "<url>/<bucket>/<key>".
    */
   private static String getBaseUrl() {
      String backend = System.getProperty("yotta.backend.url");
      return backend == null ? BASE_URL : backend + "/";
   }

   public YottaStorageService(Context context) {
      mContext = context;
      essentials = new ProfileController(mContext).getEssentials();
      // SERVICE_IN_USE defaults to the inspection index when unset. Only the template work order
      // index selects "workorders"; any other value gives "Inspection".
      if (PrefManager.getInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) ==
          YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
         serviceType = YottaStorageConstants.SERVICE_INSPECTION;
      else if (PrefManager.getInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) ==
              YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
         serviceType = YottaStorageConstants.SERVICE_WORK_ORDER;
      else
         serviceType = YottaStorageConstants.SERVICE_INSPECTION;
   }

   public void setEssentials(String key) {
      localAccountKey = key;
   }

   /**
    * Builds a new client on each call, so each request uses this instance's credentials and the
    * current yotta.backend.url property.
    */
   private void initializeS3() {
      ClientConfiguration c = new ClientConfiguration();
      // ClientConfiguration takes milliseconds, so both timeouts are 501000 ms, about 8.4 minutes.
      int NOTIFICATION_TIMEOUT = 501000;
      c.setMaxErrorRetry(3);
      c.setConnectionTimeout(NOTIFICATION_TIMEOUT);
      c.setSocketTimeout(NOTIFICATION_TIMEOUT);
      BasicAWSCredentials credentials;
      if (essentials != null)
         credentials = new BasicAWSCredentials(essentials.awsAccessKey, essentials.awsSecretKey);
      else
         credentials = new BasicAWSCredentials(mContext.getString(R.string.key), mContext.getString(R.string.secret));
      // The retry and timeout settings apply to each client built here.
      // It is set up fully before it is shared, as other threads may be uploading.
      AmazonS3Client client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1), c);
      if (System.getProperty("yotta.backend.url") != null) {
         client.setEndpoint(System.getProperty("yotta.backend.url"));
         client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
      }
      s3Client = client;
   }

   /**
    * Example: with no setEssentials call and no stored ACCOUNT_KEY, every key starts with
    * "TEST_ACCOUNT/".
    */
   private String getAccountKey() {
      String key = "";
      if (localAccountKey != null)
         return localAccountKey;
      else {
         key = PrefManager.getString(mContext, "ACCOUNT_KEY", "TEST_ACCOUNT");
      }
      return key;
   }

   /**
    * Upload exceptions are printed and rethrown; the URL is returned only when the object
    * was stored.
    */
   public String uploadImageFile(Bitmap image, String photoName) {
      // The key is formatted here, before uploadFile rebuilds the client. getPhotosUrl then
      // rebuilds the same path to form the URL.
      String filename = String.format(YottaStorageConstants.USER_PHOTOS_NAME, getAccountKey(), serviceType, photoName);
      try {
         uploadFile(image, filename);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      return getPhotosUrl(photoName);
   }

   public String uploadAudioFile(String path, String photoName) {
      return uploadAudioVideo(path, photoName, MediaType.VOICE);
   }

   public String uploadVideoFile(String path, String photoName) {
      return uploadAudioVideo(path, photoName, MediaType.VIDEO);
   }

   private enum MediaType {
      IMAGE, VIDEO, VOICE
   }

   /**
    * The public callers pass only VOICE or VIDEO. IMAGE matches neither branch, so the key
    * template would stay empty.
    */
   private String uploadAudioVideo(String path, String photoName, MediaType mType) {
      String fileName = "", url = "";
      if (mType == MediaType.VIDEO)
         fileName = YottaStorageConstants.USER_VIDEO_NAME;
      else if (mType == MediaType.VOICE)
         fileName = YottaStorageConstants.USER_AUDIO_NAME;

      initializeS3();

      String name = String.format(fileName, getAccountKey(), serviceType, photoName);
      File file2 = new File(path);
      try {
         // Exceptions are printed and rethrown, so no URL is returned after a failed
         // upload.
         PutObjectRequest por = new PutObjectRequest(getAWSBucket(), name, file2);
         s3Client.putObject(por);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      // The URL is built from photoName, not from the key, and repeats the same account, service
      // and name segments.
      if (mType == MediaType.VOICE)
         url = getAudioUrl(photoName);
      else if (mType == MediaType.VIDEO)
         url = getVideoUrl(photoName);
      return url;

   }

   /**
    * Stores the file at "<account>/<service>/files/<name>.<type>", so type must have no leading
    * dot. For example, name "r1" and type "pdf" give ".../files/r1.pdf".
    */
   public String uploadFile(String path, String name, String type) {
      initializeS3();
      String filename = String.format(YottaStorageConstants.USER_FILE_NAME, getAccountKey(), serviceType, name, type);
      File file2 = new File(path);
      try {
         PutObjectRequest por = new PutObjectRequest(getAWSBucket(), filename, file2);
         s3Client.putObject(por);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
      return getFileUrl(name, type);
   }

   /**
    * Uses the bucket from essentials when they were loaded, otherwise the fixed name
    * "yottaincident". getPreSignedUrl also uses it to find the key inside a URL.
    */
   private String getAWSBucket() {
      return essentials != null ? essentials.bucketName : "yottaincident";
   }

   private String getPhotosUrl(String photosName) {
      return String.format(YottaStorageConstants.USER_PHOTOS_END_URL, getBaseUrl(),
              getAWSBucket(), getAccountKey(), serviceType, photosName);
   }

   private String getAudioUrl(String photosName) {
      return String.format(YottaStorageConstants.USER_AUDIO_END_URL, getBaseUrl(),
              getAWSBucket(), getAccountKey(), serviceType, photosName);
   }

   private String getFileUrl(String filename, String type) {
      return String.format(YottaStorageConstants.USER_FILE_END_URL, getBaseUrl(),
              getAWSBucket(), getAccountKey(), serviceType, filename, type);
   }

   private String getVideoUrl(String videoName) {
      return String.format(YottaStorageConstants.USER_VIDEO_END_URL, getBaseUrl(),
              getAWSBucket(), getAccountKey(), serviceType, videoName);
   }

   /**
    * Unlike the other URL builders, this takes the full object key rather than just the file name,
    * because profile keys have no service segment.
    */
   private String getProfileUrl(String photosName) {
      return String.format(YottaStorageConstants.USER_PROFILE_END_URL, getBaseUrl(),
              getAWSBucket(), photosName);
   }

   private String getSignatureUrl(String signName) {
      return String.format(YottaStorageConstants.INSPECTION_SIGNATURE_END_URL, getBaseUrl(),
              getAWSBucket(), getAccountKey(), serviceType, signName);
   }

   /**
    * Compresses the image to JPEG at quality 50 in memory, so the exact byte count can be set as
    * the content length before the stream is sent.
    */
   private void uploadFile(Bitmap image, String filename) {
      initializeS3();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      image.compress(Bitmap.CompressFormat.JPEG, 50, bos);
      byte[] data = bos.toByteArray();
      ObjectMetadata objectMetadata = new ObjectMetadata();
      objectMetadata.setContentLength(data.length);
      objectMetadata.setContentType("image/jpeg");
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      PutObjectRequest por = new PutObjectRequest(getAWSBucket(), filename, bis, objectMetadata);
      s3Client.putObject(por);
   }

   /**
    * Profile images and signature-profile images share the "<account>/profile/<name>.png" layout,
    * so both methods write the same key for the same fileName.
    */
   public String uploadProfileFile(Bitmap image, String fileName) {
      String filename = String.format(YottaStorageConstants.USER_PROFILE_PHOTO_NAME, getAccountKey(), fileName);
      uploadFile(image, filename);
      // Example: account "A1" and fileName "me" give the key "A1/profile/me.png" and the URL
      // "<base><bucket>/A1/profile/me.png".
      return getProfileUrl(filename);
   }

   public String uploadProfileSign(Bitmap image, String fileName) {
      String filename = String.format(YottaStorageConstants.USER_SIGNATURE_PHOTO_NAME, getAccountKey(), fileName);
      uploadFile(image, filename);
      return getProfileUrl(filename);
   }

   /**
    * Signature keys include the service type, unlike the keys from uploadProfileSign.
    */
   public String uploadSignature(Bitmap image, String fileName) {
      String filename = String.format(YottaStorageConstants.INSPECTION_SIGNATURE_NAME, getAccountKey(), serviceType, fileName);
      uploadFile(image, filename);
      return getSignatureUrl(fileName);
   }

   // Returns the object key: everything after "<bucket>/" in the url.
   private String getUrlTrail(String url, String bucket) {
      String trail = "";
      // Uses the first occurrence of the bucket name and skips it plus the slash after it. For
      // ".../yottaincident/A1/Inspection/photos/p1.png" this gives "A1/Inspection/photos/p1.png".
      int start = url.indexOf(bucket) + bucket.length() + 1;
      trail = url.substring(start);
      return trail;
   }

   /**
    * Takes a URL returned by the upload methods and signs a GET request for its key with a freshly
    * built client.
    */
   public URL getPreSignedUrl(String photoUrl) {
      initializeS3();
      String name = getUrlTrail(photoUrl, getAWSBucket());
      GeneratePresignedUrlRequest gp = new GeneratePresignedUrlRequest(getAWSBucket(), name);
      // 180000 ms, so the link expires three minutes after it is generated.
      gp.setExpiration(new Date(System.currentTimeMillis() + 180000));
      return s3Client.generatePresignedUrl(gp);
   }
}
