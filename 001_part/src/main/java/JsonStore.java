import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Shared Jackson wrapper for the JSON record files.
 *
 * <p>Provides:
 * <ul>
 *   <li>Safe reads via {@code path().asX()} — never throws on missing or null nodes.</li>
 *   <li>Writes go to a {@code .tmp} file which {@link Files#move} then moves
 *       onto the target.</li>
 *   <li>Mutations run in order on a single-threaded executor; async variants
 *       return a Future, sync variants block with a timeout.</li>
 * </ul>
 *
 * <p>Usage examples:
 * <pre>
 *   // Async append to an array
 *   GlobalVar.store.appendToArray(cameraJson, "cameraRecords", entry);
 *
 *   // Async update single field
 *   GlobalVar.store.set(heatJson, "heatRecord", "liveFps", 1800);
 *
 *   // Mutate an existing section object
 *   GlobalVar.store.setInSection(infoJson, "infoRecords",
 *       node -&gt; node.put("introPage", 0));
 *
 *   // Sync read
 *   long uid = GlobalVar.store.readLong(heatJson, "heatRecord", "uniqueID");
 * </pre>
 */
public class JsonStore {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * A single writer thread runs every mutation in submission order, so concurrent
     * read-modify-write calls in this process cannot overwrite each other's changes.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = Thread.ofVirtual().unstarted(r);
        t.setName("json-store-writer");
        t.setDaemon(true);
        return t;
    });

    // ── Sync reads ───────────────────────────────────────────────────────────

    /**
     * Reads and parses a JSON file.  Returns an empty ObjectNode if the file
     * does not exist or is malformed — never returns null.
     */
    public ObjectNode read(File f) {
        // Reads bypass the writer queue, so a read right after an async set may still see the
        // previous contents. A root that is not a JSON object counts as malformed and also yields
        // an empty node.
        if (!f.exists()) return MAPPER.createObjectNode();
        try {
            return (ObjectNode) MAPPER.readTree(f);
        } catch (Exception e) {
            AppLogger.error("JsonStore.read: failed to parse " + f.getAbsolutePath(), e);
            return MAPPER.createObjectNode();
        }
    }

    public long readLong(File f, String section, String field) {
        // A missing field and a stored 0 both return 0 and cannot be told apart; the same holds
        // for "" and false below. Each call parses the whole file again.
        return read(f).path(section).path(field).asLong(0L);
    }

    public int readInt(File f, String section, String field) {
        return read(f).path(section).path(field).asInt(0);
    }

    public String readString(File f, String section, String field) {
        return read(f).path(section).path(field).asText("");
    }

    public boolean readBoolean(File f, String section, String field) {
        return read(f).path(section).path(field).asBoolean(false);
    }

    /**
     * Returns a deep copy of {@code section} as an {@link ArrayNode}.
     * Empty array on any error or if section is absent.
     */
    public ArrayNode readArray(File f, String section) {
        JsonNode node = read(f).path(section);
        if (node.isArray()) return node.deepCopy();
        return MAPPER.createArrayNode();
    }

    public int arraySize(File f, String section) {
        return readArray(f, section).size();
    }

    // ── Async mutations ──────────────────────────────────────────────────────

    /**
     * Reads the file (or starts empty), applies the mutator,
     * writes to a {@code .tmp} file, and moves it onto the target.
     * Returns a Future that resolves to {@code true} on success, {@code false} on error.
     */
    public Future<Boolean> mutate(File f, Consumer<ObjectNode> mutator) {
        return writer.submit(() -> {
            ObjectNode doc;
            // An existing but unreadable file aborts the write, because starting from an empty
            // document would replace the file with only the mutator's fields.
            if (f.exists()) {
                try {
                    doc = (ObjectNode) MAPPER.readTree(f);
                } catch (Exception e) {
                    AppLogger.error("JsonStore.mutate: cannot read " + f.getAbsolutePath()
                            + " — aborting write", e);
                    return false;
                }
            } else {
                doc = MAPPER.createObjectNode();
            }

            // The mutator runs on the writer thread; if it throws, the Future completes
            // exceptionally rather than returning false.
            mutator.accept(doc);
            f.getParentFile().mkdirs();
            // The temp file sits beside the target, so a failed write leaves the target unchanged
            // and the move stays within one file system.
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            try {
                MAPPER.writeValue(tmp, doc);
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                AppLogger.error("JsonStore.mutate: failed to persist " + f.getAbsolutePath(), e);
                tmp.delete();
                return false;
            }
        });
    }

    /** Blocks until the mutation completes or the timeout elapses. Returns true on success. */
    public boolean mutateSync(File f, Consumer<ObjectNode> mutator) {
        try {
            // On timeout the mutation stays queued and may still run after this has returned
            // false.
            return Boolean.TRUE.equals(mutate(f, mutator).get(5, TimeUnit.SECONDS));
        } catch (TimeoutException e) {
            AppLogger.error("JsonStore.mutateSync: timed out for " + f.getName());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            AppLogger.error("JsonStore.mutateSync: interrupted for " + f.getName());
        } catch (ExecutionException e) {
            AppLogger.error("JsonStore.mutateSync: execution error for " + f.getName(), e.getCause());
        }
        return false;
    }

    // ── Convenience mutations ─────────────────────────────────────────────────

    /** Async: sets a String field inside {@code section}. */
    public Future<Boolean> set(File f, String section, String field, String value) {
        return mutate(f, doc -> sectionOf(doc, section).put(field, value));
    }

    /** Async: sets a long field inside {@code section}. */
    public Future<Boolean> set(File f, String section, String field, long value) {
        return mutate(f, doc -> sectionOf(doc, section).put(field, value));
    }

    /** Async: sets an int field inside {@code section}. */
    public Future<Boolean> set(File f, String section, String field, int value) {
        return mutate(f, doc -> sectionOf(doc, section).put(field, value));
    }

    /** Async: sets a boolean field inside {@code section}. */
    public Future<Boolean> set(File f, String section, String field, boolean value) {
        return mutate(f, doc -> sectionOf(doc, section).put(field, value));
    }

    /** Async: sets a float field inside {@code section}. */
    public Future<Boolean> set(File f, String section, String field, float value) {
        return mutate(f, doc -> sectionOf(doc, section).put(field, value));
    }

    /**
     * Async: applies an arbitrary mutation inside {@code section}.
     * Use when multiple fields need to be updated in one write.
     */
    public Future<Boolean> setInSection(File f, String section, Consumer<ObjectNode> sectionMutator) {
        return mutate(f, doc -> sectionMutator.accept(sectionOf(doc, section)));
    }

    /**
     * Async: appends {@code entry} to the {@link ArrayNode} at {@code section}.
     * Creates the array if it does not yet exist.
     */
    public Future<Boolean> appendToArray(File f, String section, ObjectNode entry) {
        // entry is added by reference when the writer runs, so changing it before then alters what
        // is written.
        return mutate(f, doc -> arrayOf(doc, section).add(entry));
    }

    /** Sync append — blocks until the write completes or times out. */
    public boolean appendToArraySync(File f, String section, ObjectNode entry) {
        return mutateSync(f, doc -> arrayOf(doc, section).add(entry));
    }

    /**
     * Async: replaces everything at {@code section} with a deep copy of
     * {@code replacement}.  Pass {@code MAPPER.createArrayNode()} to clear.
     */
    public Future<Boolean> replaceArray(File f, String section, ArrayNode replacement) {
        // Copied at call time so later changes by the caller cannot reach the queued write.
        ArrayNode copy = replacement.deepCopy();
        return mutate(f, doc -> doc.set(section, copy));
    }

    /** Async: removes all elements from the array at {@code section}. */
    public Future<Boolean> clearArray(File f, String section) {
        // Still rewrites the file when the array is absent, and creates it as an empty object if
        // it did not exist.
        return mutate(f, doc -> {
            if (doc.has(section) && doc.get(section).isArray()) {
                ((ArrayNode) doc.get(section)).removeAll();
            }
        });
    }

    // ── Node factory helpers (avoids callers needing their own ObjectMapper) ─

    public ObjectNode newNode() { return MAPPER.createObjectNode(); }
    public ArrayNode newArray()  { return MAPPER.createArrayNode();  }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns the ObjectNode at {@code section}, creating it if absent. */
    public static ObjectNode sectionOf(ObjectNode doc, String section) {
        // A non-object value already stored at section is replaced by an empty object and lost.
        if (!doc.has(section) || !doc.get(section).isObject()) {
            doc.set(section, doc.objectNode());
        }
        return (ObjectNode) doc.get(section);
    }

    /** Returns the ArrayNode at {@code key}, creating it if absent. */
    public static ArrayNode arrayOf(ObjectNode doc, String key) {
        // A non-array value already stored at key is replaced by an empty array and lost.
        if (!doc.has(key) || !doc.get(key).isArray()) {
            doc.set(key, MAPPER.createArrayNode());
        }
        return (ArrayNode) doc.get(key);
    }

    /** Drains the write queue and waits up to 10 s for completion. */
    public void shutdown() {
        // Mutations already queued still run; any submission after this is rejected with
        // RejectedExecutionException.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS))
                AppLogger.warn("JsonStore.shutdown: writer did not finish within 10 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
