import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/**
 * Global uncaught-exception handler for FineLine.
 *
 * On any unhandled Throwable it:
 *   1. Logs the full stack trace.
 *   2. Saves the current settings (Main.saveProps()).
 *   3. Shows a Swing dialog with the error type, message, and the first
 *      20 lines of the stack trace.
 *   4. Exits the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Path logDir;

    private CrashHandler(Path logDir) {
        this.logDir = logDir;
    }

    /**
     * Installs this handler as the JVM-wide default uncaught exception handler.
     * logDir is the directory shown in the dialog so the user knows where the
     * full log was saved.
     */
    public static void install(Path logDir) {
        // Replaces any earlier default handler; it applies to threads that have no handler of
        // their own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(logDir));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // ① Log full stack trace
        AppLogger.error("CRASH — uncaught " + ex.getClass().getName()
                + " on thread [" + thread.getName() + "]", ex);
        // The log is shut down right after the crash entry so that entry is written before
        // System.exit below.
        AppLogger.shutdown();

        // ② Save settings — in its own try so a failure here cannot block the dialog
        try { Main.saveProps(); } catch (Throwable ignored) {}

        // ③ Build a readable short trace for the dialog (top 20 lines)
        String errorLine = ex.getClass().getSimpleName()
                + (ex.getMessage() != null ? ": " + ex.getMessage() : "");

        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        // Trimming drops the final line break so split does not count an extra empty line.
        String stackTrace = sw.toString().trim();
        String[] lines    = stackTrace.split("\n");
        StringBuilder sb  = new StringBuilder();
        // A 35-line trace shows 20 lines plus "... (15 more lines in log)".
        int shown         = Math.min(lines.length, 20);
        for (int i = 0; i < shown; i++) sb.append(lines[i]).append("\n");
        if (lines.length > shown)
            sb.append("... (").append(lines.length - shown).append(" more lines in log)");

        // ④ Show dialog
        String body = "<html>"
                + "<b>FineLine crashed unexpectedly.</b><br><br>"
                + "<b>Thread:</b> "   + escHtml(thread.getName())       + "<br>"
                + "<b>Error:</b> "    + escHtml(errorLine)               + "<br><br>"
                + "Settings have been saved automatically.<br>"
                + "Full crash log: <tt>" + escHtml(logDir.toString())  + "</tt><br><br>"
                + "<b>Stack trace (first 20 lines):</b><br>"
                + "<tt>" + escHtml(sb.toString()).replace("\n", "<br>") + "</tt>"
                + "</html>";

        // The dialog can throw (for example with no display); catching here means the process
        // still reaches exit.
        try {
            JOptionPane.showMessageDialog(
                    null, body,
                    "FineLine — Unexpected Crash",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {}

        // Status 1 marks an abnormal end; this stops the JVM even while other non-daemon threads
        // are running.
        System.exit(1);
    }

    /** Minimal HTML escaping for use inside a JOptionPane HTML label. */
    private static String escHtml(String s) {
        if (s == null) return "";
        // '&' must be replaced first, or the '&' in "&lt;" and "&gt;" would be escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
