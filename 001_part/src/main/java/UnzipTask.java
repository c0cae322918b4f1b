/*
 * Extracts every entry of a zip file into an output folder as a Runnable, logging rather than
 * throwing on failure. Each entry's path is resolved and checked to stay inside the folder before
 * anything is written, and an entry that leaves it stops the whole extraction. The source zip is
 * deleted only when asked and only after the stream has been read to its end without error.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask implements Runnable {

    private final File zipFile;
    private final File outputFolder;
    private final boolean deleteSource;

    public UnzipTask(File zipFile, File outputFolder, boolean deleteSource) {
        this.zipFile = zipFile;
        this.outputFolder = outputFolder;
        this.deleteSource = deleteSource;
    }

    @Override
    public void run() {
        // Ensure destination exists
        outputFolder.mkdirs();

        // The trailing separator makes the prefix test below reject sibling paths such as "out2"
        // when the folder is "out".
        final String canonicalBase;
        try {
            canonicalBase = outputFolder.getCanonicalPath() + File.separator;
        } catch (IOException e) {
            // Without a canonical base no entry can be checked, so nothing is extracted.
            AppLogger.error("UnzipTask: cannot resolve canonical path for " + outputFolder.getAbsolutePath(), e);
            return;
        }

        // Set only after the last entry, so any exception leaves it false and keeps the zip.
        boolean fullyExtracted = false;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {

                String entryName = entry.getName();
                // Blank-named entries are skipped rather than failing the run.
                if (entryName == null || entryName.isBlank()) {
                    AppLogger.warn("UnzipTask: skipping entry with null/blank name");
                    zis.closeEntry();
                    continue;
                }
                File outFile = new File(outputFolder, entryName);

                // GUARD: Prevent path traversal attacks
                if (!outFile.getCanonicalPath().startsWith(canonicalBase)) {
                    AppLogger.error("UnzipTask: zip-slip attempt blocked — entry '"
                            + entry.getName() + "' would extract outside target directory");
                    throw new IOException("Zip-slip detected: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Create parent directories if they don't exist
                    outFile.getParentFile().mkdirs();

                    // An existing file with the same name is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // Reads stop at the end of the current entry, not the end of the zip.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
            fullyExtracted = true;

        } catch (IOException e) {
            AppLogger.error("UnzipTask: failed to unzip " + zipFile.getAbsolutePath(), e);
        }

        // Delete source zip only if every entry was successfully extracted
        if (this.deleteSource && fullyExtracted) {
            try {
                // Files.delete reports failure as an exception, which is logged here without
                // affecting the extracted files.
                Files.delete(zipFile.toPath());
            } catch (IOException e) {
                AppLogger.warn("UnzipTask: could not delete source zip: " + zipFile.getAbsolutePath());
            }
        } else if (this.deleteSource) {
            AppLogger.warn("UnzipTask: source zip kept due to extraction errors: " + zipFile.getAbsolutePath());
        }
    }
}
