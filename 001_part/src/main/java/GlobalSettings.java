import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalSettings {
    public static final String appName = "FineLine v1.13";
    public static Font defaultFont = null;
    public static boolean isQuickSettings = true; // false = Expert
    public static boolean isDark = true;
    public static boolean isAutoTheme = true;
    public static boolean buttonAreIcons = false;
    public static String heatNamespace = "";
    /**
     * Stays null until set; GlobalVar.heatJsonFile builds every heat path under it.
     */
    public static File tmpLocation = null;
    public static String tmpFolderOverride = "";

    /** Persisted folder paths */
    public static volatile String mainFolderPath   = "";
    public static volatile String exportFolderPath = "";

    /** Line + labels seed values */
    public static volatile PointF lineA = new PointF(0.1f, 0.1f);
    public static volatile PointF lineB = new PointF(0.1f, 0.2f);
    /**
     * volatile covers only replacing the list reference; the ArrayList itself is unsynchronized,
     * so adding to it from several threads needs outside coordination.
     */
    public static volatile List<PointF> labelPoints = new ArrayList<>();

    /** Input features */
    public static volatile int  firstLane       = 0;
    public static volatile boolean isLineShown     = true;
    public static volatile boolean areLanesFlipped = false;
    public static volatile int  helperSize      = 12;
    public static volatile int  laneLineLength  = 10;
    public static volatile boolean isCropEnabled = false;
    /**
     * Only 0, 90, 180 and 270 have an effect in FrameTransform; any other value leaves frames and
     * points unrotated.
     */
    public static volatile int  rotation = 0;          // 0, 90, 180, 270
    public static volatile float previewAspectRatio = 0f; // 0 = use actual frame AR
    public static volatile boolean previewArFlipped = false;


    /** Encoder settings */
    public static volatile String  videoCodec = "mjpeg"; // "mjpeg" or "h264"
    public static volatile String  h264Preset = "ultrafast";
    public static volatile int     h264Crf    = 23;   // 0–51, lower = better quality
    public static volatile String  rtbufSize         = "100M"; // DirectShow input buffer (e.g. "100M", "200M", "500M")
    public static volatile String  videoEncoderPreference = "auto";
    /** Camera input format: "dshow" addresses a camera as "video=<name>", others use the camera value as is. */
    public static volatile String  cameraFormat = "dshow";


    /** Result feature */
    public static volatile boolean isResultLineShown    = true;
    public static volatile boolean isResultHelpersShown = true;
    public static volatile boolean confirmResultOverwrite = true;



    /**
     * These heat fields and the modbus fields below are not volatile, so a write on one thread is
     * not guaranteed to be seen by another without other synchronization.
     */
    public static boolean isAutoHeat = false;
    public static int     autoHeatMax = 3;
    /**
     * LinkedHashMap keeps rules in insertion order, so iteration follows the order they were
     * added.
     */
    public static Map<String, String> heatSequenceRules = new LinkedHashMap<>();
    public static Map<String, String> heatExportRules   = new LinkedHashMap<>();
    public static int finishedHeatMax = 3;

    /** External start — enabled flag governs all external trigger sources. */
    public static volatile boolean externalStartEnabled = true;
    public static volatile boolean modbusSourceEnabled   = true;
    public static String  modbusIp        = "10.10.0.27";
    public static int     modbusPort      = 502;
    public static int     modbusUnitId    = 0;
    public static int     modbusCoilRef = 16;
    public static int     modbusCoilCount = 4;

    /**
     * FineStart serial source.
     * fineStartPort is empty until the user selects one.
     */
    public static volatile boolean  fineStartSourceEnabled = true;

    public static volatile String   fineStartPort = "";
    public static volatile int      fineStartBaud = 115200;

    public static String manualStartSound   = "none";
    /** Sound played when a heat start arrives via external signal. */
    public static String externalStartSound = "none";
    /** Sound played when recording is started. */
    public static String recordStartSound   = "none";
    /** Sound played when an ignored start triggers. */
    public static String ignoredStartSound  = "none";
}
