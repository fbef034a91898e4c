package id.weltazo.exambro;

public final class BuildConfig {
    public static final boolean SERVER_ENABLED = true;
    public static final boolean DEMO = true;
    public static final String SERVER_API_URL = "https://exam.example/app-api.php";
    public static final String SERVER_SCHOOL = "demo";
    public static final int DEMO_MINUTES = 10;
    public static final String APPLICATION_ID = "id.weltazo.exambro.qr";
    public static final int VERSION_CODE = 8;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean TANAM_ENABLED = false;
    public static final String APP_SECRET = "";
    public static final String SIGNER_SHA256 = "";
    public static final String ALLOWED_HOSTS = "";
    public static final boolean ALLOW_MANUAL_URL = true;
    public static final String TRUSTED_DOMAINS = "";
    public static final String VERSION_NAME = "3.0";
    public static final String BUILD_TYPE = "debug";
    public static final String[] EXAM_URL_KEY = new String[0];
    public static final String[] EXAM_URL_ENC = new String[0];
    public static final String[] EXAM_URL_SHA256 = new String[0];
    public static final String[] EXAM_LABEL = new String[0];
    public static final String[] EXAM_DESC = new String[0];
}
