import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTask implements Runnable {

    private static final int  RENAME_RETRIES    = 5;
    private static final long RENAME_RETRY_BASE_MS = 150;

    private final File    sourceFolder;
    private final File    outputFile;
    private final boolean deleteSource;
    private boolean success = false;

    /**
     * @param sourceFolder the folder to compress
     * @param outputFile   the full target path (e.g. new File(renamedFile, "ZIP/mydir.zip"))
     * @param deleteSource if true, delete sourceFolder after successful zip, all but its hidden files
     */
    public ZipTask(File sourceFolder, File outputFile, boolean deleteSource) {
        this.sourceFolder = sourceFolder;
        this.outputFile   = outputFile;
        this.deleteSource = deleteSource;
    }

    public boolean wasSuccessful() {
        return success;
    }

    @Override
    public void run() {
        success = false;

        // Ensure parent directory exists (handles nested ZIP/ path)
        File parent = outputFile.getParentFile();
        if (parent != null) parent.mkdirs();

        // Write to a sibling tmp file first, then rename into place
        File tmp = new File(parent, outputFile.getName() + ".tmp");

        // Phase 1 – write all bytes into the tmp file
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 ZipOutputStream zos  = new ZipOutputStream(fos)) {
                zipRecursive(sourceFolder, "", zos);
            }
        } catch (IOException e) {
            AppLogger.error("ZipTask: failed to write archive " + outputFile.getAbsolutePath(), e);
            tmp.delete();
            return;
        }

        // Phase 2 – rename tmp → final outputFile (REPLACE_EXISTING overwrites old partial if any)
        boolean renamed = false;
        for (int attempt = 1; attempt <= RENAME_RETRIES && !renamed; attempt++) {
            try {
                Files.move(tmp.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                renamed = true;
            } catch (IOException e) {
                if (attempt < RENAME_RETRIES) {
                    AppLogger.warn("ZipTask: rename attempt " + attempt + "/" + RENAME_RETRIES
                            + " failed for " + outputFile.getAbsolutePath()
                            + " — " + e.getMessage() + " — retrying");
                    try { Thread.sleep(RENAME_RETRY_BASE_MS * attempt); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                } else {
                    AppLogger.error("ZipTask: failed to rename tmp → " + outputFile.getAbsolutePath()
                            + " after " + RENAME_RETRIES + " attempts", e);
                }
            }
        }

        if (!renamed) {
            tmp.delete();
            return;
        }

        success = true;
        if (deleteSource) deleteRecursive(sourceFolder);
    }

    // ── Zip helpers ───────────────────────────────────────────────────────────

    private void zipRecursive(File fileToZip, String entryName, ZipOutputStream zos)
            throws IOException {
        // Skip hidden files and directories (e.g. .DS_Store, .gitignore, .cache/)
        if (fileToZip.isHidden()) return;

        if (fileToZip.isDirectory()) {
            // Add trailing slash for folder entries; the root (empty name) adds none, so entry
            // names stay relative
            if (!entryName.isEmpty() && !entryName.endsWith("/")) entryName = entryName + "/";
            File[] children = fileToZip.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipRecursive(child, entryName + child.getName(), zos);
                }
            }
        } else {
            byte[] fileBytes = Files.readAllBytes(fileToZip.toPath());
            CRC32  crc       = new CRC32();
            crc.update(fileBytes);

            ZipEntry entry = new ZipEntry(entryName);
            entry.setMethod(ZipEntry.STORED);          // no compression
            entry.setSize(fileBytes.length);
            entry.setCompressedSize(fileBytes.length);
            entry.setCrc(crc.getValue());
            zos.putNextEntry(entry);
            zos.write(fileBytes);
            zos.closeEntry();
        }
    }

    private void deleteRecursive(File file) {
        // Hidden files were left out of the archive, so they are kept here too
        if (file.isHidden()) return;
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File f : contents) deleteRecursive(f);
            }
        }
        file.delete();
    }
}
