package com.lanvodex.printer.print;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.Status.StatusPrintProgress;
import com.lanvodex.Netty.NettyUtil.ToolUtil;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.streams.CameraRecordingStream;
import com.lanvodex.monitor.streams.CameraTimelapseStream;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.tcp.commands.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Scanner;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

//this will store any relative data for the print job
//parser and handler to handle gcode
public class PrintingProgress {

    private static final Logger logger = LogManager.getLogger(PrintingProgress.class);

    //print job
    private PrintJob printJob;

    //camera streams "listening" to this print
    private Map<String, CameraTimelapseStream> timelapseStreamMap;
    private Map<String, CameraRecordingStream> recordingStreamMap;

    //current z pos
    private double zPos;
    //current x pos
    private double xPos;
    //current y pos
    private double yPos;

    //current line that the print job has processed up to (gcode line num)
    private long processedAtLine;
    //total number of lines in gcode
    private long totalLines;

    //more monitor data
    //current layer we're in
    private int currentLayer;

    //just in case the extruder gets reset during printing, need to add the temp total still
    private double cachedFilamentUsed;
    //the amount of filament used incrementally at this point in time
    private double currFilamentUsed;

    //since abs/rel change throughout the course of a long print
    //at this time, are we absolute or relative mode?
    private boolean absPos = true; //start out with absolute axis coords
    private boolean absExt = true; //start out with absolute ext coords

    /**
     * totalLines counts every raw line, blanks and comments included. processedAtLine only counts
     * the non-empty lines run passes to analyzeLine, so it ends below totalLines when the file has
     * blank or comment-only lines.
     */
    public PrintingProgress(PrintJob job) throws FileNotFoundException {
        //assign corresponding print job
        printJob = job;
        //count how many lines this gcode has, set total lines
        try (Scanner scanner = new Scanner(new File(printJob.getGcodeFilePath()))) {
            int numLines = 0;
            while (scanner.hasNextLine()) {
                scanner.nextLine();
                numLines++;
            }
            totalLines = numLines;
        }
        //init rest of fields
        timelapseStreamMap = new ConcurrentHashMap<>();
        recordingStreamMap = new ConcurrentHashMap<>();
    }

    public long getFilamentUsed() {
        // Truncates toward zero. cachedFilamentUsed holds the amount banked at earlier G92 resets:
        // 120.5 cached plus 30.7 current reports 151.
        return (long) (cachedFilamentUsed + currFilamentUsed);
    }

    public long getTotalLines() {
        return totalLines;
    }

    /**
     * Z comes from the job's current Z, which only changes on a detected layer change, while X and
     * Y update on every G0/G1 move.
     */
    public void reportPrintingProgress() throws SQLException {

        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();

        //create the progress data, sent to server as json
        com.lanvodex.Netty.Message.Status.PrintingProgress.PrintingProgress progData =
                new com.lanvodex.Netty.Message.Status.PrintingProgress.PrintingProgress(printJob.getPrintUUID(), printJob.getCurrentZVal(),
                xPos, yPos, getFilamentUsed(), totalLines, ToolUtil.getCurrentUTCTimeStampString(),
                processedAtLine, printJob.getPrintStatus().name(), currentLayer);

        //building protobuf
        StatusPrintProgress statProg = new StatusPrintProgress();
        statProg.setPrintUUID(printJob.getPrintUUID());
        statProg.setPrintProgressJson(com.lanvodex.Netty.Message.Status.PrintingProgress.PrintingProgress.toJson(progData));

        //sending
        String msg = MessageBuilder.buildTCPMessage(deviceUUID, "STATUS_PRINT_PROGRESS",
                MessageBuilder.buildStatusPrintProgress(statProg) );
        ClientOutboundMessageService.sendProtobufString(msg);

    }

    public void analyzeLine(String gcodeLine) {
        //the line number that we are at when we are processing
        processedAtLine++;

        //get the gcode command at this line
        String command = gcodeLine.split("\\s+")[0];

        //when the printer is told to switch to ABS (G90) or REL (G91) coordinates, expect the user to switch to ABS ext (M82) or
        //REL (M83) for extruder consistency sake
        //also for reset (G92), reset cached ext and current ext amt
        if (command.equals("G90") || command.equals("M82")) {
            // G90 makes both axes and extruder absolute. M82 changes only the extruder and leaves
            // absPos as it was.
            if (command.equals("G90")) {
                absPos = true;
            }
            //this applies regardless of whether it was M82 or G90
            absExt = true;
        } else if (command.equals("G91") || command.equals("M83")) {
            if (command.equals("G91")) {
                absPos = false;
            }
            //this applies regardless of whether it was M83 or G91
            absExt = false;
        } else if (command.equals("G92")) {
            // Any G92 is treated as an extruder reset, whatever its arguments. The current amount
            // is banked, so the total keeps growing: after E250 then G92 E0, cached is 250, and a
            // later E10 in absolute mode reports 260.
            cachedFilamentUsed += currFilamentUsed;
            currFilamentUsed = 0;
        }

        //if we are moving the head, either 0 (rapid) or 1 (extrude) are considered for head moving
        //so parse the contents
        else if (command.equals("G1") || command.equals("G0")) {
            //X, Y and Z axis movement
            if (absPos) {
                // In absolute mode a present axis replaces the stored value, and an absent axis
                // keeps it. "G1 X10.5 E0.4" sets X to 10.5 and leaves Y and Z.
                xPos = gcodeLine.contains("X") ? extractValue(gcodeLine, "X") : xPos;
                yPos = gcodeLine.contains("Y") ? extractValue(gcodeLine, "Y") : yPos;
                zPos = gcodeLine.contains("Z") ? extractValue(gcodeLine, "Z") : zPos;
            } else {
                // In relative mode each present axis value is added, so "G1 Z0.2" raises zPos by
                // 0.2.
                xPos += gcodeLine.contains("X") ? extractValue(gcodeLine, "X") : 0;
                yPos += gcodeLine.contains("Y") ? extractValue(gcodeLine, "Y") : 0;
                zPos += gcodeLine.contains("Z") ? extractValue(gcodeLine, "Z") : 0;
            }

            //if the gcode is telling us to ext, then we need to account for ext (this includes rapid moves too)
            if (gcodeLine.contains("E")) {
                // E is counted on G0 moves as well as G1.
                double extValue = extractValue(gcodeLine, "E");
                //in abs ext mode the value replaces the current amount, otherwise it is added
                if (absExt) {
                    currFilamentUsed = extValue;
                } else {
                    currFilamentUsed += extValue;
                }
            }

            //if we are in a different layer, but still within the same print object, elevate our layer by 1
            if (absPos) {
                // In absolute mode any Z that differs from the job's current Z counts as a new
                // layer and triggers a timelapse frame. That includes moving down.
                if (zPos != printJob.getCurrentZVal()) {
                    currentLayer ++;
                    printJob.setCurrentLayer(currentLayer);
                    printJob.setCurrentZVal(zPos);
                    //new layer, notify timelapse streams
                    signalTimelapse();
                }
            } else {
                // This line's own Z delta, since zPos keeps the sum of every earlier move.
                double zDelta = gcodeLine.contains("Z") ? extractValue(gcodeLine, "Z") : 0;
                if (zDelta > 0) {
                    currentLayer++;
                    printJob.setCurrentLayer(currentLayer);
                    printJob.setCurrentZVal(printJob.getCurrentZVal() + zDelta);
                    //new layer, notify timelapse streams
                    signalTimelapse();
                }
            }

        }
    }

    //extracts a double value from the gcode line, given how the keyStr looks in that line
    private double extractValue(String line, String key) {
        // Splits on single spaces and takes the first part containing the key, then strips
        // everything but digits, dots and minus signs. For key X, "G1 F300" gives -1.5. No
        // matching part, or a bare "X" that leaves an empty string, returns 0.
        String[] parts = line.split(" ");
        for (String part : parts) {
            if (part.contains(key)) {
                try {
                    return Double.parseDouble(part.replaceAll("[^\\d.-]", ""));
                } catch (NumberFormatException e) {
                    logger.warn("Exception while extracting value in line " + processedAtLine);
                    return 0;
                }
            }
        }
        return 0;
    }

    //=================================
    //                |    STREAM CONTROL    |
    //=================================

    //takes in a recording stream to be signaled by all signalRecordStream calls
    public void linkRecordingStream(CameraRecordingStream stream) throws TooManyListenersException {
        // Allows one recording stream per camera UUID. A second link from the same camera throws
        // instead of replacing the first.
        CameraRecordingStream existingStream = recordingStreamMap.get(stream.getCameraUUID());
        //only allow one video polling thread per camera
        if (existingStream == null)
            recordingStreamMap.put(stream.getCameraUUID(), stream);
        else throw new TooManyListenersException("A recording stream from camera " + stream.getCameraUUID() + " is already listening to this print " +
                printJob.getPrintUUID() + " on printer " + printJob.getPrinterUUID());
    }

    public void unlinkRecordingStream(CameraRecordingStream stream) {
        recordingStreamMap.remove(stream.getCameraUUID());
    }

    //take in a reference to the stream to be signaled when new layers happen
    public void linkTimelapseStream(CameraTimelapseStream stream) throws TooManyListenersException {
        // Allows one timelapse stream per camera UUID, with the same throw-on-duplicate rule as
        // recording streams.
        CameraTimelapseStream existingStream = timelapseStreamMap.get(stream.getCameraUUID());
        //only allow one timelapse polling thread per camera
        if (existingStream == null)
            timelapseStreamMap.put(stream.getCameraUUID(), stream);
        else throw new TooManyListenersException("A timelapse stream from camera " + stream.getCameraUUID() + " is already listening to this print " +
                printJob.getPrintUUID() + " on printer " + printJob.getPrinterUUID());
    }

    public void unlinkTimelapseStream(CameraTimelapseStream stream) {
        timelapseStreamMap.remove(stream.getCameraUUID());
    }

    //tell the threads that poll the camera to continue polling
    private void signalTimelapse() {
        //tell all timelapse streams to signal the streams to grab frames and save to videos
        for (CameraTimelapseStream stream : timelapseStreamMap.values()) {
            // Runs on the print thread once per detected layer change, before the next gcode line
            // is sent.
            stream.signalRecordFrame();
        }
    }

    //==============================================

    //end all the streams, to be executed after print job has finished
    public void endStreams() {
        // Finishes and reports every linked stream, but leaves them in the maps.
        CameraService cameraService = new CameraService();

        //end all recording streams
        for (CameraRecordingStream stream : recordingStreamMap.values()) {
            stream.finishStream();
            //report camera data
            cameraService.reportInfoCameraWithoutException(stream.getCameraUUID(), false);
        }

        //end all timelapse streams
        for (CameraTimelapseStream stream : timelapseStreamMap.values()) {
            stream.finishStream();
            //report camera data
            cameraService.reportInfoCameraWithoutException(stream.getCameraUUID(), false);
        }
    }
}
