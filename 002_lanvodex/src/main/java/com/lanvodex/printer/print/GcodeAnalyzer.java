package com.lanvodex.printer.print;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Summary of a gcode file, stored as JSON with its print job: the number of lines, the number of
 * layers (rises of Z on G0/G1 moves) and the highest Z. Only plain fields, so Gson can write it.
 */
public class GcodeAnalyzer {

    private static final Logger logger = LogManager.getLogger(GcodeAnalyzer.class);

    private long lines;
    private int layers;
    private double maxZ;

    public GcodeAnalyzer(String path, boolean absPos) {
        double z = 0;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.ISO_8859_1)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines++;
                String code = line.split(";", 2)[0].trim();
                String[] words = code.split("\\s+");
                if (words[0].equals("G90")) {
                    absPos = true;
                } else if (words[0].equals("G91")) {
                    absPos = false;
                } else if (words[0].equals("G0") || words[0].equals("G1")) {
                    for (String word : words) {
                        if (word.startsWith("Z") && word.length() > 1) {
                            double value = Double.parseDouble(word.substring(1));
                            z = absPos ? value : z + value;
                            if (z > maxZ) {
                                maxZ = z;
                                layers++;
                            }
                        }
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            logger.warn("Unable to analyze gcode file " + path + " - " + e);
        }
    }
}
