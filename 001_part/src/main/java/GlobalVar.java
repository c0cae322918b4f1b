import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

public class GlobalVar {

    /**
     * Initialise the application logger at DEBUG level, writing to logDir.
     */
    public static void initLogger(Path logDir) {
        // The main log and the connection log share one directory.
        AppLogger.setLevel(AppLogger.Level.DEBUG);
        AppLogger.setLogDir(logDir);
        AppLogger.setConnectionLogDir(logDir);
    }

    // ===== Settings store =====
    /** Shared wrapper for the JSON record files. */
    public static final JsonStore store = new JsonStore();

    /** Domain classes lock this before calling AVCodecContext / AVFormatContext. */
    public static final Object FFMPEG_NATIVE_LOCK = new Object();

    public static JFrame frame;      // Main Container

    /**
     * Each heat gets its own folder named heatID_uniqueID under tmpLocation; heatID "A3" with
     * uniqueID 7 gives tmpLocation/A3_7/A3_7.json. While tmpLocation is null the path resolves
     * against the working directory.
     */
    public static File heatJsonFile(String heatID, int uniqueID) {
        return new File(GlobalSettings.tmpLocation,
                heatID + "_" + uniqueID + File.separator + heatID + "_" + uniqueID + ".json");
    }

    /**
     * Static fields initialise in textual order, so previewImageTrans must stay above
     * previewThread, resultImagePanel above resultOverlayPanel and cameraStatus above
     * cameraStatusThread, or those constructors receive null.
     */
    public static FineLineGui fineLineGui                    = new FineLineGui();
    public static PreviewImageTrans previewImageTrans        = new PreviewImageTrans();
    public static QueueManagement queueManagement            = new QueueManagement();
    public static ZoomableImagePanel previewImagePanel       = new ZoomableImagePanel(null);
    public static OverlayPanel previewOverlayPanel           = new OverlayPanel();
    public static ZoomableImagePanel resultImagePanel        = new ZoomableImagePanel(null);
    public static OverlayResultPanel resultOverlayPanel      = new OverlayResultPanel(resultImagePanel);
    public static JLayeredPane previewLayeredPane = new JLayeredPane();
    public static JLayeredPane resultLayeredPane = new JLayeredPane();

    // ===== RECORDING + LIVE =====
    public static final LinkedList<HeatStruct> readyHeatList = new LinkedList<>();
    public static final LinkedList<LiveHeatStruct> liveHeatList =  new LinkedList<>();
    public static final LinkedList<LiveHeatStruct> finishedHeatList =  new LinkedList<>();
    public static volatile boolean threadLiveStatus = false;
    public static volatile boolean recordingStatus = false;
    /**
     * Placeholder so readers never see null before the first real heat is assigned.
     */
    public static volatile HeatStruct currentLiveHeat = new HeatStruct("", "x", 0, 0);

    //CAMERA
    public static Map<String,Map<String,List<Integer>>> cameraCapabilities   = new LinkedHashMap<>();
    public static volatile CameraStruct cameraStruct = new CameraStruct("",0,0,0);
    public static volatile int liveFps = 0;

    //THREADS
    public static Thread recordingThread                     = new Thread(new RecordingManagement());
    public static Thread previewThread                       = new Thread(previewImageTrans);
    public static final CameraStatus cameraStatus            = new CameraStatus();
    public static final Thread cameraStatusThread            = new Thread(cameraStatus);
    public static Thread resultManagerThread                 = null;

    /** All active zip threads. */
    public static final List<Thread> activeZipThreads = new CopyOnWriteArrayList<>();
    public static volatile int cameraStatusID = 0;

    /** Line editing */
    public static volatile PointF draggedPoint = null;

    /** Result navigator queue */
    public static volatile BlockingQueue<Integer> resultCmdQueue = new LinkedBlockingQueue<>();


    /** Live frame management */
    public static volatile int currentFrame                 = 0;
    public static volatile int maxFrame                     = 0;
    private static final AtomicBoolean showFramePending     = new AtomicBoolean(false);

    /**
     * Enqueues a show-frame command only if one is not already waiting,
     * so at most one paint request stays outstanding.
     */
    public static void requestShowFrame() {
        // Only the caller that flips the flag enqueues, so a burst of requests collapses into one
        // queued command. If clearShowFramePending is never called after that command is handled,
        // every later request is dropped.
        if (showFramePending.compareAndSet(false, true)) {
            resultCmdQueue.offer(1);
        }
    }

    /** Called when a pending show-frame command is processed. */
    public static void clearShowFramePending() {
        showFramePending.set(false);
    }

    /** Result management */
    public static volatile long currentOffsetMs             = 0;
    /** Offset to apply when the next result load completes. */
    public static volatile long pendingOffsetMs             = 0;
    public static volatile int bitRate                      = 0;
    public static volatile float resultAspectRatio          = 0f;
    public static volatile int resultPlaybackFps            = 30;

    /** External start manager. */
    public static final ExternalStartManager externalStartManager = new ExternalStartManager();

    /**
     * Result frame pending a snap. -1 = no snap pending.
     */
    public static volatile int pendingSnapResultIndex = -1;

    public static volatile int licenseGraceDaysLeft = 0;

    /** Directory containing the application. */
    public static Path appDir = Path.of(".");

    /** Directory for user config and license files. */
    public static Path userDataDir = Path.of(".");

    /** File path passed on the command line to be opened. */
    public static volatile File pendingOpenFile = null;
}
