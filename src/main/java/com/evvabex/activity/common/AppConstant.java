/*
 * Holds the app-wide values: list item view types, payment channels, permission sets, MIME types,
 * OCR size limits, file-translation status codes, login request codes, interpreter mode, state and
 * error codes with messages, language and locale codes, and web script keys. The values from the
 * interpreter section onward, except the TRANS_TYPE strings, are declared without final. They can
 * therefore be reassigned at runtime and are not compile-time constants, so they cannot serve as
 * switch case labels.
 */
package com.evvabex.activity.common;

import android.Manifest;

public class AppConstant {

    /**
     * View type ids; 2 and 10 are not used in this set, and each id must stay unique.
     */
    public static final int ITEM_XIAOYI = 0;
    public static final int ITEM_TRANSLATE = 1;
    public static final int ITEM_IMAGE_TEXT = 3;
    public static final int ITEM_TEXT = 4;
    public static final int ITEM_WEB = 5;
    public static final int ITEM_BROWSE = 6;
    public static final int ITEM_DICTIONARY = 7;
    public static final int ITEM_NOUN = 8;
    public static final int ITEM_LODING = 9;
    public static final int ITEM_File = 11;
    public static final int ITEM_OCR = 12;
    public static final int ITEM_FILE_URL = 13;
    public static final int ITEM_GUIDE = 14;

    public static final String STRIPEPAY = "stripe";
    public static final String WEIXINPAY = "weixinpay";
    public static final String ALIPAY = "alipay";
    public static final String XIAOYIPAY = "xiaoyipay";

    public static final String APP_NAME = "xiaoyi";

    //阿里2
    public static final int ALIPAY_SIGN_TYPE = 2;
    /**
     * The same read/write storage pair is repeated in PERMISSION_RECORD_AUDIO and PERMISSION_FILE.
     */
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final int ACTIVITY_RESULT_MYGLOSSARY = 3002;
    public static final String[] PERMISSION_ONLY_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
    /**
     * This adds the storage pair to audio recording, while PERMISSION_ONLY_RECORD_AUDIO requests
     * the microphone alone.
     */
    public static final String[] PERMISSION_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

    public static final String[] PERMISSION_FILE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * MIME type strings for the document kinds the app names, including Word, PowerPoint, Excel,
     * EPUB, subtitle and text.
     */
    public static final String FILE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String FILE_DOC = "application/msword";
    public static final String FILE_PPT = "application/vnd.ms-powerpoint";
    public static final String FILE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String FILE_XLS = "application/vnd.ms-excel";
    public static final String FILE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String FILE_EPUB = "application/epub+zip";
    public static final String FILE_SRT = "application/x-subrip";
    public static final String FILE_TXT = "text/plain";
    public static final String FILE_XML = "text/xml";


    /**
     * 20971520 is 20 × 1048576 bytes and 4194304 is 4 × 1048576, so five items at the single-item
     * limit reach the total.
     */
    public static final int OCR_TOTAL_MAX_SIZE = 20971520;//20M
    public static final int OCR_ITEM_MAX_SIZE = 4194304;//4M

    /**
     * These statuses are strings and are compared as text, unlike the int codes below, so "2" and
     * 0x02 are separate values.
     */
    public static final String FILE_TRAN_COMPLETED = "2";
    public static final String FILE_TRAN_FAIL = "-1";
    public static final String FILE_TRAN_TURN_DOCX = "11";
    public static final String FILE_TRAN_FAIL_PREVIEW = "10";
    /**
     * Hex int codes: 0x00, 0x02, 0x06, 0x07, 0x09 and 0x0c are 0, 2, 6, 7, 9 and 12.
     */
    public static final int FILE_TRAN_UPLOADING = 0x00;
    public static final int FILE_TRAN_SUSPEND = 0x02;
    public static final int FILE_TRAN_DOWNLOAD_SUCCESS = 0x06;
    public static final int FILE_TRAN_PREVIEW = 0x09;
    public static final int FILE_URL_DOWNLOAD_FAIL = 0x0c;
    public static final int FILE_TRAN_DOWNLOAD_FAIL = 0x07;

    /**
     * Login request codes; each is distinct so a result can be matched to the feature that asked
     * for login.
     */
    public static final int LOGIN_OFFLINE = 4006;
    public static final int LOGIN_HISTORY = 4005;
    public static final int LOGIN_FILE_HISTORY = 3222;
    public static final int LOGIN_STYLE = 3223;
    public static final int LOGIN_COLLECTION = 4004;
    /**
     * Event point names sent for app open and share page.
     */
    public static final String OPEN = "POINT_OPEN_APP";
    public static final String SHARE = "POINT_SHARE_PAGE";

    public static final String FIRST_LAUNCH = "4";

    public static final String OS_TYPE = "android";


    public static final String USER_TYPE_REGISTERED = "registered";//无会员
    public static final String USER_TYPE_MEMBER = "member";//自然或者是体验版会员

    //answer type
    public static int INTERPRETER_SIMULTANEOUS = 0;
    public static int INTERPRETER_ALTERNATE = 1;
    public static int INTERPRETER_STOP = 2;
    /**
     * Recognition kinds run from -1 (cancel) to 2 (single).
     */
    public static int CANCEL_RECOGNITION = -1;
    public static int NULL_RECOGNITION = 0;
    public static int CONTINUOUS_RECOGNITION = 1;
    public static int SINGLE_RECOGNITION = 2;

    /**
     * Speech turn states numbered from -1 (initial) up to 6.
     */
    public static int STATUS_INIT_STATUS = -1;
    public static int STATUS_WAITING_SPEECH = 0;
    public static int STATUS_SPEECH_START = 1;
    public static int STATUS_SPEECH_END = 2;//语音结束
    public static int STATUS_TRANSLATED = 3;//翻译完成
    public static int STATUS_IS_WAITING_SPEAKING = 4;//正在等待朗读
    public static int STATUS_SPEAK_END = 5;
    public static int STATUS_FIRST_RESULT = 6;
    public static int REPLAY_START = 0;
    public static int REPLAY_END = 1;

    public static int RECOGNIZER_RUNNING = 0;
    public static int RECOGNIZER_STOP = 1;
    /**
     * These are the values HeadsetReceiver stores in headsetState and reports to the interpreter
     * listener.
     */
    public static int HEADSET_OUT = 0;
    public static int HEADSET_PLUGIN = 1;
    public static int BLUETOOTH_HEADSET_PLUGIN = 2;//蓝牙耳机接入
    public static int BLUETOOTH_HEADSET_ERROR = -1;//蓝牙耳机接入后sco连接失败

    /**
     * 110 and 111 continue the 100–109 error code range below.
     */
    public static int UNSPPORTED_MODE_LLM = 110;
    public static int LLM_REMOTE_CONTENT_ERROR = 111;

    /**
     * Error codes run from 100 to 109 in steps of one.
     */
    public static int NETWORK_DISABLED = 100;
    public static int RECORD_AUDIO_PERMISSION_UNGRANTAED = 101;
    public static int ASR_RECOGNIZER_START_FAILED = 102;
    public static int ASR_RECOGNIZER_CONNECT_SERVER_ERROR = 103;
    public static int TRANSLATION_SERVICE_FAILED = 104;
    public static int QUERY_DICT_SERVICE_FAILED = 105;
    public static int FILE_NOT_EXIST = 106;
    public static int FILE_FORMAT_INVALIDE = 107;
    public static int FILE_UPLOAD_FAIL = 108;
    public static int LARGER_THAN_FILE_MAX_SIZE = 109;

    /**
     * File translation states; 6 and 7 are not used here.
     */
    public static int FILE_NO_TRANSLATE = 0;
    public static int FILE_TRANSLATING = 1;
    public static int FILE_TRANSLATED = 2;
    public static int FILE_PDF_TO_WORD_FAILED = 3;
    public static int FILE_WORD_TO_PDF_FAILED = 4;
    public static int FILE_PARSE_FAILED = 5;
    public static int FILE_URL_DOWNLOAD_FAILED = 8;
    public static int FILE_URL_DOWNLOAD_COMPLETE = 9;

    /**
     * The message strings below are named after the matching error codes above.
     */
    public static String NETWORK_DIABLED_MSG = "network is disabled";
    public static String RECORD_AUDIO_PERMISSION_UNGRANTED_MSG = "record audio permission ungranted";
    public static String ASR_RECOGNIZER_START_FAILED_MSG = "asr recognizer run failed";
    public static String ASR_RECOGNIZER_CONNECT_SERVER_ERROR_MSG = "asr recognizer connect server error";
    public static String TRANSLATION_SERVICE_FAILED_MSG = "translation service broken";
    public static String QUERY_DIC_SERVICE_FAILED_MSG = "query dict service broken";
    public static String FILE_NOT_EXIST_MSG = "file not exist";
    public static String FILE_FORMAT_INVALIDE_MSG = "file format invalide";
    public static String FILE_TRANSLATION_FAILED_MSG = "file upload failed";
    public static String LARGER_MAX_SIZE_MSG = "larger than file max size";

    /**
     * A connection result is 1 for success and 0 for failure.
     */
    public static int CONNECTING_TRANS_SERVICE_SUCCESS = 1;
    public static int CONNECTING_TRANS_SERVICE_FAILURE = 0;

    //feedback
    public static int FEEDBACK_MODE_ON = 2;
    public static int FEEDBACK_MODE_OFF = 3;
    public static int FEEDBACK_TRANSLATION = 0;
    public static int FEEDBACK_ASR_SOURCE = 1;

    //language code
    public static String LANG_AUTO = "";//自动检测
    public static String LANG_ZH = "zh";//中文
    public static String LANG_EN = "en";//英文
    public static String LANG_JP = "ja";//日文
    public static String LANG_KO = "ko";//韩文
    /**
     * The combined simultaneous-pair codes use an uppercase "A&B" format, unlike the lowercase
     * single-language codes.
     */
    public static String LANG_ZH_JP = "ZH&JP";//中日同传
    public static String LANG_ZH_EN = "ZH&EN";//中英同传
    public static String LANG_ZH_KO = "ZH&KO";//中韩同传

    //fragment
    public static final String TRANS_TYPE_ZH_AUTO = "zh2auto";
    public static final String TRANS_TYPE_ZH_EN = "zh2en";
    public static final String TRANS_TYPE_KO_ZH = "ko2zh";
    public static final String TRANS_TYPE_EN_ZH = "en2zh";
    public static final String TRANS_TYPE_ZH_KO = "zh2ko";
    public static final String TRANS_TYPE_JP_ZH = "ja2zh";
    public static final String TRANS_TYPE_ZH_JP = "zh2ja";

    //my browse
    public static String LIKE = "like";
    public static String UNLIKE = "unlike";
    public static String READ = "read";

    //mainactivity
    public static String CHINA_NET = "0";
    public static String WORLD_NET = "1";

    public static String MEDIA_TEXT = "text";
    public static String MEDIA_VOICE = "voice";

    /**
     * Locale tags for English variants in language-REGION form.
     */
    public static String EN_US = "en-US";
    public static String EN_GB = "en-GB";
    public static String EN_AU = "en-AU";
    public static String EN_CA = "en-CA";
    public static String EN_IN = "en-IN";


    public static String JA_JP = "ja-JP";
    public static String KO_KR = "ko-KR";
    /**
     * The Chinese variants are plain identifiers, not locale tags.
     */
    public static String ZH_PUTONGHUA = "mandarin";
    public static String ZH_SICHUAN = "lmz";
    public static String ZH_YUEYU = "cantonese";
    public static String ZH_HENAN = "henanese";
    //noun tag
    public static String WORD_TAG_NOUN = "noun";
    public static String WORD_TAG_PER = "per";
    public static String WORD_TAG_LOC = "loc";


    //llm
    public static String AI_MODE_XIAOYI = "";
    /**
     * AI mode names.
     */
    public static String AI_MODE_GPT = "llm";
    public static String ACADEMIC_MODE_GPT = "academic";


    public static String SIGN_KEY = "YOUR_SIGN_KEY";
    public static String SIGN_KEY_DEV = "YOUR_SIGN_KEY_DEV";


    //web key
    public static String KEY_TRANSLATE_JS = "translate_js";
    public static String KEY_PRESMART_JS = "presmart_js";
}
