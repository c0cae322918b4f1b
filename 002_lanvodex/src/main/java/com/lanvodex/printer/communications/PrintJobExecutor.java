package com.lanvodex.printer.communications;

import com.lanvodex.exceptions.PrintJobNotActiveException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinSetTempHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinWaitTempHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.print.PrintingProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

//One Printjob Executor per Print Job. Keep track of amount of lines processed and processing lines
public class PrintJobExecutor implements Runnable {

    private static final Logger logger = LogManager.getLogger(PrintJobExecutor.class);

    //for preventing more than one thread processing at a time
    private final Lock lock;

    //printjob to process
    private final PrintJob printJob;

    //to monitor printing progress
    private final PrintingProgress progress;

    //console buffer
    private final ConsoleBuffer consoleBuffer;

    //tracks if this print job's printer is heating or not
    private boolean isHeating = false;

    /**
     * Creating an executor marks the printer as printing, reports the printer and the job, then
     * starts its own run thread.
     */
    public PrintJobExecutor(PrintJob job) throws FileNotFoundException, SQLException {
        //init new lock, print job and new thread
        lock = new ReentrantLock();
        //allocate printjob
        printJob = job;
        //init a new console buffer
        consoleBuffer = new ConsoleBuffer();
        //init new print progress
        progress = new PrintingProgress(printJob);
        //update the printer status to printing, and report it
        PrinterService printerService = new PrinterService();
        printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.printing);
        printerService.reportInfoPrinter(printJob.getPrinterUUID());
        //report the print job to server
        PrintJobService printJobService = new PrintJobService();
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
        //execute on a new thread
        new Thread(this).start();
    }

    /**
     * Resumes from linesProcessed on a new thread. If the previous run thread still holds the
     * lock, the new one only logs "Already running" and exits.
     */
    public void continueJob() throws SQLException {
        //reset print status to printing and start thread again
        printJob.setPrintStatus(PrintStatus.printing);
        //update data in database (status printing)
        new PrintJobService().savePrintJobStatus(printJob);
        //report the status to server
        PrintJobService printJobService = new PrintJobService();
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
        //request for a new thread to run
        new Thread(this).start();
    }

    /**
     * Does nothing while the run thread holds the lock. A running job instead stops when its
     * status becomes stopped, which run checks after each sent line.
     */
    public void tryStopJob() throws SQLException {
        //only stop here if the execution thread isn't holding the lock
        if (lock.tryLock()) {
            try {
                stopJob();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void run() {
        //obtain lock first before doing any processing
        if (lock.tryLock()){
            //continue on thread
            try(Scanner scanner = new Scanner(new File(printJob.getGcodeFilePath()))) {
                //decide execution type based on line number and print status

                SerialConnection conn = SerialConnection.getSerialConnection(printJob.getPrinterUUID());

                //since there's possibility of halting and continuing print jobs
                //restore state based off what we have stored in database
                //also load corresponding commands and handle it
                MarlinDefaultHandler wrapperHandler;
                // lineNum counts every file line, blank and comment-only lines included, so it
                // lines up with linesProcessed from an earlier run. With linesProcessed at 10,
                // lines 1 to 10 are read and skipped, and sending resumes at line 11.
                int lineNum = 0;
                while (scanner.hasNextLine()){
                    //load next line in gcode
                    //this takes out all the comments and whitespace data before and after the code section
                    String line = stripComments(scanner.nextLine());

                    lineNum ++;
                    //if the line has already been processed, continue we don't have to process for continuing executions
                    if (printJob.getLinesProcessed() >= lineNum) continue;
                    //for this lineNum, do not process empty contents
                    if (line.isEmpty()) continue;

                    //each command sent to the printer is terminated by a new line
                    String gcode = line + "\n";

                    //based on the print commands, choose the correct handler and send it
                    if (gcode.contains("M109") || gcode.contains("M190")) {
                        // Matches M109 or M190 anywhere in the stripped line. Those lines get the
                        // handler that flags heating and waits for ok.
                        wrapperHandler = new MarlinWaitTempHandler(gcode, this);
                    }
                    else wrapperHandler = new MarlinDefaultHandler(gcode);


                    System.out.println("Print job " + printJob.getPrintUUID() + " sending : " + line);
                    // Blocks until the handler's wait returns, so lines go out one at a time in
                    // file order.
                    conn.waitToSendCommand(wrapperHandler);
                    //keep the line sent and its answer for the console report
                    consoleBuffer.addLine("Send: " + line);
                    if (wrapperHandler.getResponseLine() != null) consoleBuffer.addLine("Recv: " + wrapperHandler.getResponseLine());
                    //record the lines processed so a continued job can skip them
                    printJob.setLinesProcessed(lineNum);
                    //monitor printing progress
                    progress.analyzeLine(line);

                    //if while processing status has been changed, we can stop it as fast as possible
                    if (printJob.getPrintStatus() == PrintStatus.paused){
                        // Pause leaves the executor in activeJobs and saves linesProcessed. The
                        // lock is still released in finally, so continueJob can pick up from the
                        // next line.
                        pauseJob();
                        return;
                    }
                    // Status is checked only after a line is sent, so a stop takes effect once the
                    // current command has been answered.
                    if (printJob.getPrintStatus() == PrintStatus.stopped){
                        stopJob();
                        return;
                    }
                }

                //now out of the loop, unless stopped/paused in the middle, we have finished this gcode
                printJob.setPrintStatus(PrintStatus.finished);
                //update data (in database and report) and close streams
                stopJob();

            } catch (Throwable e) {
                // Any failure, including a missing file or a lost connection, ends the job as
                // stopped. Failures during that cleanup are only logged.
                logger.error("", e);
                try {
                    printJob.setPrintStatus(PrintStatus.stopped);
                    stopJob();
                }catch (Throwable f) {
                    logger.error("", f);
                }
            } finally {
                // Released on every exit path, pause included, so a later continueJob thread can
                // take the lock.
                lock.unlock();
                logger.info("Print job " + printJob.getPrintUUID() + " - Execution thread has released lock");
            }
        }
        //if we couldn't grab the lock, do nothing, since the thread is already running
        else logger.error("Print job " + printJob.getPrintUUID() + " - Already running!");
    }

    /**
     * Removes the executor from activeJobs first, so the printer no longer has an active job even
     * if saving or reporting below throws.
     */
    private void stopJob() throws SQLException {
        //remove from list of pooled print jobs print job executors
        removePrintJob(printJob.getPrinterUUID());
        //update data about this printer and print job to db, stop streams, and report the data to server
        PrinterService printerService = new PrinterService();
        PrintJobService printJobService = new PrintJobService();

        //data saving to db
        printJobService.savePrintJobData(printJob);
        try {
            // Only a PrinterNotFoundException from this lookup marks the printer disconnected.
            // Errors while cooling are caught inside and leave it connected. Only the bed and E1
            // are set to 0.
            SerialConnection conn = SerialConnection.getSerialConnection(printJob.getPrinterUUID());
            //set temp back to 0
            try {
                conn.waitToSendCommand(new MarlinSetTempHandler(HeatingElement.B, 0));
                conn.waitToSendCommand(new MarlinSetTempHandler(HeatingElement.E1, 0));
            }catch (Exception e){
                logger.error("Error cooling down printer " + printJob.getPrinterUUID() + " when the print job " +
                        printJob.getPrintUUID() + " has stopped/finished: ", e);
            }
            //if the printer is still connected (still in pool of existing connections),
            printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.connected);
        } catch (PrinterNotFoundException e) {
            //otherwise the printer has become disconnected,
            //so update the status of the printer as disconnected
            printerService.setPrinterStatus(printJob.getPrinterUUID(), PrinterStatus.disconnected);
        }

        //report new status to server
        printerService.reportInfoPrinter(printJob.getPrinterUUID());
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());

        //end camera streams being saved for this print job
        progress.endStreams();
    }

    private void pauseJob() throws SQLException {
        PrintJobService printJobService = new PrintJobService();
        //update data in database
        printJobService.savePrintJobData(printJob);
        //reporting
        printJobService.reportInfoPrintJob(printJob.getPrintUUID());
    }

    //strip off comments
    public String stripComments(String line) {
        // Keeps the text before the first semicolon, trimmed. Blank and comment-only lines become
        // empty, and run skips them.
        return line.split(";", 2)[0].trim();
    }

    //getters
    public PrintJob getPrintJob() {
        return printJob;
    }

    public PrintingProgress getPrintProgress() {
        return progress;
    }

    public ConsoleBuffer getConsoleBuffer(){
        return consoleBuffer;
    }

    public boolean isHeating() {
        return isHeating;
    }

    public void setHeating(boolean heating) {
        isHeating = heating;
    }

    //EXECUTOR MAP
    //=========================================
    //print job executor map
    private static final Map<String, PrintJobExecutor> activeJobs = new ConcurrentHashMap<>();

    public static void startPrintJob(Printer printer, PrintJob job) throws FileNotFoundException, SQLException {
        PrintJobExecutor executor = new PrintJobExecutor(job);
        // Keyed by printer UUID, so a second job on the same printer replaces the earlier executor
        // in the map without stopping it. The executor's thread is already running before this
        // put.
        activeJobs.put(printer.getPrinterUUID(), executor);
    }

    public static PrintJobExecutor getPrintJobExecutor(String printerUUID) {
        PrintJobExecutor executor = activeJobs.get(printerUUID);
        // Throws rather than returning null when the printer has no job in the map.
        if (executor == null) throw new PrintJobNotActiveException("No active print job for printer with UUID: " + printerUUID);
        return executor;
    }

    public static List<PrintJobExecutor> getAllExecutors() {
        // Returns a copy, so callers can iterate while jobs are added or removed.
        return new ArrayList<>(activeJobs.values());
    }

    private static void removePrintJob(String printerUUID) {
        activeJobs.remove(printerUUID);
    }
}
