import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Asynchronous diagnostic logger.
 *
 * <p>All writes are posted to a {@link java.util.concurrent.LinkedBlockingQueue} and
 * processed by a single virtual thread, so callers are not blocked by I/O. Entries go to
 * stdout and, once a directory is set, to daily rotating files
 * {@code fineline-YYYY-MM-DD.log} and {@code connections-YYYY-MM-DD.log}.
 *
 * <p>File logging is disabled until {@link #setLogDir} / {@link #setConnectionLogDir}
 * are called. Call {@link #shutdown()} on app exit.
 */
public final class AppLogger
{
    // ── Level ─────────────────────────────────────────────────────────────────

    /** Log severity levels, ordered from most to least verbose. */
    public enum Level { DEBUG, INFO, WARN, ERROR }

    // ── Destination ───────────────────────────────────────────────────────────

    /** Controls which log file(s) an entry is written to. */
    private enum Dest { MAIN, CONN, BOTH }

    // ── Internal entry type ───────────────────────────────────────────────────

    private record LogEntry(Level level, String message, Throwable cause, Dest dest) {}

    // ── State ─────────────────────────────────────────────────────────────────

    private static final AppLogger INSTANCE = new AppLogger();

    /** Sentinel object used to signal the logger thread to stop. */
    private static final LogEntry POISON = new LogEntry(Level.INFO, "__SHUTDOWN__", null, Dest.MAIN);

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance is enough.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    /**
     * Unbounded queue, so offer() never blocks or fails. If the consumer stalls, pending entries
     * just pile up in memory.
     */
    private final BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();
    private final Thread loggerThread;

    /** Minimum level to write. Entries below this are silently dropped. */
    private volatile Level minLevel  = Level.INFO;

    /** Directory for the main log; {@code null} means main file logging is disabled. */
    private volatile Path logDir     = null;

    /** Directory for the connection log; {@code null} means connection file logging is disabled. */
    private volatile Path connLogDir = null;

    // ── Constructor ───────────────────────────────────────────────────────────

    private AppLogger()
    {
        // Started when the class initialises through INSTANCE, so the consumer is running before
        // the first log call.
        loggerThread = Thread.ofVirtual().name("app-logger").start(this::processLoop);
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    /**
     * Sets the minimum log level. Entries below this level are dropped before being queued.
     * Safe to call from any thread.
     *
     * @param level minimum level to record
     */
    public static void setLevel(Level level) { INSTANCE.minLevel = level; }

    /**
     * Sets the directory for the main {@code fineline-*.log} file.
     * Takes effect the next time the log files are opened.
     * Safe to call from any thread.
     *
     * @param dir directory to write log files into; {@code null} disables the main log file
     */
    public static void setLogDir(Path dir) { INSTANCE.logDir = dir; }

    /**
     * Sets the directory for the {@code connections-*.log} file.
     * Takes effect the next time the log files are opened.
     * Safe to call from any thread.
     *
     * @param dir directory to write connection log files into; {@code null} disables the connection log file
     */
    public static void setConnectionLogDir(Path dir) { INSTANCE.connLogDir = dir; }

    // ── Logging methods ───────────────────────────────────────────────────────

    /** Logs a {@link Level#DEBUG} message. */
    public static void debug(String msg)             { enqueue(Level.DEBUG, msg, null,  Dest.MAIN); }
    /** Logs an {@link Level#INFO} message. */
    public static void info(String msg)              { enqueue(Level.INFO,  msg, null,  Dest.MAIN); }
    /** Logs a {@link Level#WARN} message. */
    public static void warn(String msg)              { enqueue(Level.WARN,  msg, null,  Dest.MAIN); }
    /** Logs an {@link Level#ERROR} message. */
    public static void error(String msg)             { enqueue(Level.ERROR, msg, null,  Dest.MAIN); }

    /**
     * Logs an {@link Level#ERROR} message with an attached throwable stack trace.
     *
     * @param msg   description of the error
     * @param cause the throwable to attach; may be {@code null}
     */
    public static void error(String msg, Throwable cause) { enqueue(Level.ERROR, msg, cause, Dest.MAIN); }

    /**
     * Logs an {@link Level#INFO} message written to <em>both</em> the main log and the
     * connection log.
     *
     * @param msg connection event description
     */
    public static void connection(String msg)        { enqueue(Level.INFO,  msg, null,  Dest.BOTH); }

    /**
     * Logs an {@link Level#INFO} message written to the connection log <em>only</em>,
     * keeping high-volume connection chatter out of the main log.
     *
     * @param msg connection-only event description
     */
    public static void connectionOnly(String msg)    { enqueue(Level.INFO,  msg, null,  Dest.CONN); }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    /**
     * Signals the background thread to stop after the queued entries and waits up to
     * 5 seconds for it; the thread closes the file handles on exit.
     */
    public static void shutdown()
    {
        // Entries queued before the sentinel are still written. Entries logged after it are queued
        // but never processed.
        INSTANCE.queue.offer(POISON);
        try
        {
            // If the thread doesn't finish within 5 s, shutdown returns anyway and the remaining
            // entries may be lost.
            INSTANCE.loggerThread.join(5_000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Wraps the entry and offers it to the queue. Entries below {@link #minLevel} are dropped.
     *
     * @param level   severity level
     * @param message log message
     * @param cause   optional throwable; may be {@code null}
     * @param dest    which log file(s) to write to
     */
    private static void enqueue(Level level, String message, Throwable cause, Dest dest)
    {
        // Relies on the declaration order DEBUG < INFO < WARN < ERROR, so reordering the enum
        // changes what gets filtered. Entries already queued are not re-checked when the level
        // changes.
        if (level.ordinal() < INSTANCE.minLevel.ordinal())
        {
            return;
        }
        INSTANCE.queue.offer(new LogEntry(level, message, cause, dest));
    }

    /**
     * Main consumer loop — runs on the virtual thread, blocking on the queue until a
     * work item (or shutdown sentinel) arrives.
     *
     * <p>Rotation is checked on every entry: if the calendar date or a log dir has changed, both
     * the main and connection {@link BufferedWriter}s are closed and their respective log dirs
     * are reopened for the date.
     */
    private void processLoop()
    {
        LocalDate      currentDate = null;
        BufferedWriter writer      = null;
        BufferedWriter connWriter  = null;
        Path           dir         = null;
        Path           connDir     = null;
        try
        {
            while (true)
            {
                LogEntry entry = queue.take();

                // Checked by identity, so a caller's own "__SHUTDOWN__" message is a different
                // object and gets logged normally.
                if (entry == POISON) break;

                // Daily rotation check
                LocalDate today = LocalDate.now();
                // currentDate starts as null, so the first entry opens the files. A directory set
                // after that reopens them at the next entry.
                if (!today.equals(currentDate) || dir != logDir || connDir != connLogDir)
                {
                    if (writer     != null) try { writer.close();     } catch (IOException ignored) {}
                    if (connWriter != null) try { connWriter.close(); } catch (IOException ignored) {}
                    // openWriter may return null, either because no directory is set or because
                    // the open failed. writeEntry then skips that file until the next date change
                    // or directory change.
                    writer     = openWriter(today, "fineline-",    dir     = logDir);
                    connWriter = openWriter(today, "connections-", connDir = connLogDir);
                    currentDate = today;
                }

                // The timestamp is taken when the entry is processed, not when it was logged, so a
                // backlog shifts times later.
                String line = format(entry);

                // Always to stdout
                System.out.println(line);
                if (entry.cause() != null)
                {
                    entry.cause().printStackTrace(System.out);
                }

                if (entry.dest() != Dest.CONN) writeEntry(writer,     line, entry.cause());  // main log
                // CONN entries skip the main log and MAIN entries skip the connection log; BOTH
                // goes to both. The connection log never gets stack traces.
                if (entry.dest() != Dest.MAIN) writeEntry(connWriter, line, null);           // connection log
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (writer     != null) try { writer.close();     } catch (IOException ignored) {}
            if (connWriter != null) try { connWriter.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Writes a single formatted line (and optional stack trace) to {@code w}.
     * No-op if {@code w} is {@code null}.
     */
    private static void writeEntry(BufferedWriter w, String line, Throwable cause)
    {
        if (w == null) return;
        try
        {
            w.write(line + System.lineSeparator());
            if (cause != null)
            {
                StringWriter sw = new StringWriter();
                cause.printStackTrace(new PrintWriter(sw));
                w.write(sw.toString());
            }
            // Flushed after every entry, so the file holds each line written so far even if the
            // process dies without shutdown().
            w.flush();
        }
        catch (IOException e)
        {
            // A failed write drops only this entry for this file; the writer stays open for later
            // entries.
            System.err.println("[AppLogger] Write error: " + e.getMessage());
        }
    }

    /**
     * Opens (or creates) a log file at {@code prefix + date + ".log"} inside {@code dir}.
     * Returns {@code null} if {@code dir} is {@code null} or the file cannot be opened.
     */
    private static BufferedWriter openWriter(LocalDate date, String prefix, Path dir)
    {
        if (dir == null) return null;
        try
        {
            Files.createDirectories(dir);
            Path file = dir.resolve(prefix + date.format(DATE_FMT) + ".log");
            // CREATE plus APPEND means a restart on the same day continues the existing file
            // instead of truncating it.
            return Files.newBufferedWriter(
                    file,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            System.err.println("[AppLogger] Cannot open " + prefix + " log for " + date + ": " + e.getMessage());
            return null;
        }
    }

    /** Formats a log entry as {@code [HH:mm:ss.SSS] [LEVEL] message}. */
    private static String format(LogEntry e)
    {
        // Example: "[14:03:07.250] [WARN] disk low".
        return "[%s] [%s] %s".formatted(
                LocalDateTime.now().format(TIME_FMT), e.level(), e.message());
    }
}
