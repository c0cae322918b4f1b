/*
 * Tests two parsing rules: a printer reply refreshes the temperature timestamp only when it
 * carries readings, and under relative positioning Z moves advance the layer count and add up to
 * the Z value.
 */
package com.lanvodex.printer;

import com.lanvodex.printer.print.PrintingProgress;
import com.lanvodex.printer.temp.TemperatureTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules the print and temperature jobs rest on.
 */
class PrinterRulesTest {

    @Test
    void onlyTemperatureLinesCountAsTemperatureUpdates() throws Exception {
        TemperatureTracker tracker = new TemperatureTracker();
        tracker.parseResponse("ok T:21.5 /200.0 B:20.3 /60.0 @:0 B@:0");
        Instant stamped = tracker.getLastUpdate();
        assertEquals(2, tracker.getTemperatureElements().size());
        // The pause lets a wrongly refreshed timestamp differ from the stamped one.
        Thread.sleep(5);
        tracker.parseResponse("ok");
        assertEquals(stamped, tracker.getLastUpdate(), "a bare ok must not refresh the temperatures' age");
    }

    @Test
    void relativeMovesCountOnlyZRisesAsLayers(@TempDir Path dir) throws Exception {
        // G91 makes moves relative, and the two Z0.2 lines are the only Z moves.
        Path gcode = Files.writeString(dir.resolve("rel.gcode"), "G91\nG1 Z0.2\nG1 X10 E1\nG1 Y5\nG1 Z0.2\n");
        PrintJob job = new PrintJob(gcode.toString(), "print-rel", "printer-rel");
        PrintingProgress progress = new PrintingProgress(job);
        for (String line : Files.readAllLines(gcode)) {
            progress.analyzeLine(line);
        }
        // Two Z steps of 0.2 give layer 2 and Z 0.2 + 0.2 = 0.4, with the 1e-9 tolerance absorbing
        // floating-point error.
        assertEquals(2, job.getCurrentLayer());
        assertEquals(0.4, job.getCurrentZVal(), 1e-9);
    }
}
