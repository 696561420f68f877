/*
 * Gathers the app's shared constant values in one class that has no state or behavior: preference
 * file and key names, intent extra and action strings, integer codes for service modes,
 * submissions, API requests, menu items, notifications and permission requests, plus date patterns
 * and input limits. Callers read the fields directly. Values inside one integer group must stay
 * distinct from each other. Groups read by different code may reuse a number, as 101 to 103 do for
 * both notification IDs and permission codes.
 */
package net.brilazo.yottaincident.utils;

/**
 * Each static final field here with a constant initializer is a compile-time constant, so its
 * value is copied into every class that reads it, and changing one means rebuilding those classes
 * as well.
 */
public class YottaConstants {
    public final static String DEV_ACCOUNT = "15";
    public final static String PROD_ACCOUNT = "33";
    public final static boolean DEBUG_MODE = false;


    public final static String ACCOUNT_KEY = "ACCOUNT_KEY";

    /**
     * Renaming any of these key strings makes values stored under the old string unreachable
     * through the new constant.
     */
    public final static String PREFS_FILE_NAME = "YOTTA_TENNENT_PREFERENCES";
    public final static String IS_LOGGED_IN = "IS_LOGGED_IN";
    public final static String IS_FIRST_TIME = "IS_FIRST_TIME";
    public final static String TOKEN = "TOKEN";
    public final static String APP_UPDATED = "APP_UPDATED";
    public final static String VERSION_CODE = "VERSION_CODE";
    public final static String SERVICE_IN_USE = "SERVICE_IN_USE";

    public final static String WORK_ORDER_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";
    public final static String INSPECTION_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";

    public final static String INSPECTION_MEDIA_MODE = "INSPECTION_MEDIA_MODE";
    /**
     * Picture, video and voice are numbered 0, 1 and 2, and the work-order modes below use the
     * same three numbers in the same order, so a mode value alone does not say which flow it came
     * from.
     */
    public static final int INSPECTION_MEDIA_MODE_PICTURE = 0;
    public static final int INSPECTION_MEDIA_MODE_VIDEO = 1;
    public static final int INSPECTION_MEDIA_MODE_VOICE = 2;

    public final static String WORK_ORDER_MEDIA_MODE = "WORK_ORDER_MEDIA_MODE";
    public static final int WORK_ORDER_MEDIA_MODE_PICTURE = 0;
    public static final int WORK_ORDER_MEDIA_MODE_VIDEO = 1;
    public static final int WORK_ORDER_MEDIA_MODE_VOICE = 2;

    /**
     * Work-order submission kinds run from 10001 to 10007 and inspection ones from 11001 to 11006,
     * so a value from either group also identifies its group.
     */
    public static final int WORK_ORDER_NEW_SUBMIT = 10001;
    public static final int WORK_ORDER_INPROGRESS_SUBMIT = 10002;
    public static final int WORK_ORDER_RE_SUBMIT = 10003;
    public static final int WORK_ORDER_APPROVAL_SUBMIT = 10004;
    public static final int WORK_ORDER_REASSIGNED_SUBMIT = 10005;
    public static final int WORK_ORDER_REVIEWER_SUBMIT = 10006;
    public static final int WORK_ORDER_UPDATE_IN_PROGRESS = 10007;

    public static final String WORK_ORDER_STOPPED = "WORK_ORDER_FORCE_STOPPED";


    //intent parameters
    public static final String WORKORDER_LOCAL_UPDATE = "UPDATE_WO_LOCAL_DATA";
    public static final String INSPECTION_LOCAL_UPDATE = "UPDATE_LOCAL_DATA";
    public static final String SELECTED_RESOURCE_ID = "selected_resource";

    public static final String SERVICE_MODE = "SERVICE_MODE";
    /**
     * Service modes fall in the 1801 to 1808 range but are not declared in numeric order. A new
     * mode needs a value not already taken.
     */
    public static final int WORKORDER_MODE = 1802;
    /**
     * Inspection modes take 1801, 1804 and 1806 and work-order modes take 1802, 1805 and 1807, so
     * table and map variants pair up across the two groups as 1804/1805 and 1806/1807.
     */
    public static final int MEDIA_EDITMODE = 1803;
    public static final int WORKORDER_TABLE_MODE = 1805;
    public static final int WORKORDER_TABLE_MAP = 1807;
    public static final int INSPECTION_MODE = 1801;
    public static final int INSPECTION_TABLE_MODE = 1804;
    public static final int INSPECTION_TABLE_MAP = 1806;
    /** MapsActivity: markers for the current inspection's own images (an anonymous report's). */
    public static final int ANONYMOUS_MEDIA_MAP = 1808;
    public final static int INSPECTION_SUBMIT = 11001;
    public final static int INSPECTION_UPDATE = 11002;
    public final static int INSPECTION_APPROVE = 11003;
    public final static int INSPECTION_APPORVE_UPDATE = 11004;
    public final static int INSPECTION_SUBMIT_CLOSE = 11005;
    public final static int INSPECTION_ASSIGN = 11006;
    public static final String DATA_SYNC_ID = "USER_DATA_SYNC";
    public static final String ESSENTIALS_SYNC = "SYNC_ESSENTIALS";
    public static final String UPDATE_JOB_SCHEDULE = "JOB_SCHEDULED";
    /**
     * The package-qualified form keeps this string distinct from action names defined outside the
     * app's package.
     */
    public static final String CLEANUP_TEXT = "net.brilazo.yottaincident.USER_LOGOUT";

    //API request params
    public static final String ACCESS_CODE = "access_code";
    public static final String GCM_TOKEN = "gcm_token";
    /**
     * Holds a value rather than a key name, unlike ACCESS_CODE and GCM_TOKEN above.
     */
    public static final String DEVICE_TYPE = "ANDROID";
    public static final int GCM_PLATFORM_TYPE = 1;
    /**
     * Request identifiers skip 1002, and PROFILE_SIGNATURE uses 12009, which sits next to the
     * 12005 to 12008 menu-item codes rather than in this 1001 range.
     */
    public static final int LOAD_PROFILE = 1001;
    public static final int WORK_ORDER_TEMPLATES = 1003;
    public static final int WORK_ORDER_ESSENTIALS = 1004;
    public static final int WORK_ORDER_SITES = 1005;
    public static final int INSPECTION_ESSENTIALS = 1006;
    public static final int INSPECTION_MODELS = 1007;
    public static final int PROFILE_SIGNATURE = 12009;

    public static final String WORK_ORDER_COMMENTS = "WORK_ORDER_COMMENTS";

    //locations params
    public static final String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    public static final String LOCATION_LONGITUDE = "LOCATION_LONGITUDE";

    //image params
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String IMAGE_FILE = "IMAGE_FILE";
    public static final String VIDEO_PATH = "VIDEO_PATH";
    public static final String VOICE_PATH = "VOICE_PATH";

    public static final String IMAGE_WATERMARKS = "IMAGE_WATERMARKS";

    public static final String IMAGE_WARTER_MARK_DETAILS = "IMAGE_WARTER_MARK_DETAILS";

    public static final String IMAGE_PREVIEW_LIST = "IMAGE_PREVIEW_LIST";

    public static final String IMAGE_POSITION = "PREVIEW_PAGE";

    public static final String WORK_ORDER_ID = "WORK_ORDER_ID";
    public static final String VOICE_OPERATION_MODE = "VOICE_OPERATION_MODE";

    public static final String INSEPCTION_ID = "INSPECTION_ID";

    public static final String INSPECTION_SUBMISSION_TYPE = "INSPECTION_SUBMISSION";
    public static final String WORK_ORDER_SUBMISSION_TYPE = "WORK_ORDER_SUBMISSION";

    public static final String MEDIA_NAME = "MEDIA_NAME";

    public static final String SIGN_PATH = "sign_path";


    public static final String IMAGE_SOURCE = "IMAGE_SOURCE";

    //notification params
    public static final String USER_NAME = "USER_NAME";
    //timestamps
    public static final String MEDIA_BEFORE = "MEDIA_BEFORE";
    public static final String MEDIA_AFTER = "MEDIA_AFTER";

    /**
     * Written in lower camel case, unlike the upper-case keys elsewhere, and the exact text must
     * match wherever the flag is written and read.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";


    //map params
    public static final String MAP_SELECTION_MODE = "MAP_SELECTION_MODE";
    public static final String MULTI_MAP_SELECTION = "MAP_MULTI_LOCATIONS";

    public static final String IS_EDIT_MODE = "IS_EDIT_MODE";

    public static final String MEDIA_MODE = "MEDIA_MODE";

    //resource codes
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    public static final int RECORD_VOICE = 500;
    public static final int PLAY_VOICE = 600;
    public static final int MEDIA_VOICE_RECORDING_INTERRUPTED = 2000;
    public final static int UPDATE_INSPECTION_DATA = 1991;
    public final static int CLEANUP_REQUESTCODE = 1901;
    public final static int CHANGE_REQUESTCODE = 1902;
    //menu items
    public static final int INSPECTION_TABLE_LOCATION = 12007;
    public static final int INSPECTION_TABLE_SIGNATURE = 12005;
    public static final int WORKORDER_TABLE_LOCATION = 12008;
    public static final int WORKORDER_TABLE_SIGNATURE = 12006;

    //notification messages
    public static final String INSPECTION_PUSHMESSAGE_CHANNEL = "message_inspection";

    //submission channel
    public static final String INSPECTION_SUBMISSION_CHANNEL = "submit_inspection";
    public static final String INSPECTION_RECEIVER = "SUBMIT_RECEIVER";


    /**
     * Not final, unlike the other notification IDs, so its value can be reassigned at run time and
     * is read from the field rather than inlined.
     */
    public static int PUSH_NOTIFICATION_ID = 105;
    /**
     * On Android, posting a notification with an ID already in use replaces the one shown, so each
     * kind keeps its own number.
     */
    public final static int WORK_ORDER_TIMER_NOTIFICATION_ID = 101;
    public final static int WORK_ORDER_SUBMIT_NOTIFICATION_ID = 102;
    public final static int INSPECTION_SUBMIT_NOTIFICATION_ID = 103;
    public final static int CLEANUP_NOTIFICATION_ID = 104;


    public static final String SEND_MAIL = "SEND_EMAIL";

    public static final int SEND_EMAIL_TYPE = 1;

    public static final int SEND_FAILED_TYPE = 2;

    /**
     * 401 is the HTTP Unauthorized status code.
     */
    public static final int AUTHORIZATION_FAILED_CODE = 401;

    //permission codes
    public static final int PERMISSION_READ_STORAGE = 101;
    public static final int PERMISSION_WRITE_STORAGE = 102;
    public static final int PERMISSION_RECORD_AUDIO = 103;


    /**
     * The quoted 'T' is a literal letter between date and time, HH is the 24-hour hour, and the
     * pattern has no time zone field.
     */
    public static final String ALL_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";


    /**
     * E is the abbreviated day name and Z a numeric zone offset such as +0000, and both the day
     * and month names follow the formatter's locale.
     */
    public static final String LOGIN_DATEFORMAT = "E, dd MMM yyyy HH:mm:ss Z";
    /**
     * Month comes first here; MM is the month and mm would be minutes.
     */
    public static final String LOG_DATEFORMAT = "MM-dd-yyyy HH:mm:ss";

    public static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;//in sec
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, well within int range.
     */
    public static final int VIDEO_CAPTURE_FILE_SIZE = 50 * 1024 * 1024;//in bytes

    public static final int WATER_MARK_TEXT_SIZE = 50;

    //validation rules

    public static final int USER_PASS_MAX = 100;
    public static final int USER_PASS_MIN = 6;

    public static final int PROFILE_NAME_MAX = 50;
    /**
     * A minimum of 0 sets no lower bound on the profile name, unlike the minimum of 6 for
     * passwords.
     */
    public static final int PROFILE_NAME_MIN = 0;

    //update schedule

    public static final String UPDATE_TIME_SLOTS = "UPDATE_TIME";
    public static final String UPDATE_WORKORDER_STATUS = "UPDATE_STATUS";

    //media before/after
    public static final int VOICE_BEFORE = 9;
    public static final int VOICE_AFTER = 10;


    public static final String STOP_TIMER = "STOP_TIMER";


}
