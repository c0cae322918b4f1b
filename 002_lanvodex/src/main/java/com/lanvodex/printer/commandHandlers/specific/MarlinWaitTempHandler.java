package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.communications.PrintJobExecutor;

import java.sql.SQLException;

/**
 * Used for M109 and M190 lines, which keep the printer busy until the target temperature is
 * reached. The executor is flagged as heating for the whole wait.
 */
public class MarlinWaitTempHandler extends MarlinDefaultHandler{

    private PrintJobExecutor jobExecutor;

    public MarlinWaitTempHandler(String gcodeLine, PrintJobExecutor executor) {
        super(gcodeLine);
        this.jobExecutor = executor;
    }

    /**
     * Blocks the sending thread until loadResponseAndNotify sees an ok, so the executor sends no
     * further line while heating.
     */
    @Override
    public void waitForResponse() throws InterruptedException, SQLException {
        //first update the printer status to heating, and report the change
        jobExecutor.setHeating(true);
        PrinterService printerService = new PrinterService();
        printerService.reportInfoPrinter(jobExecutor.getPrintJob().getPrinterUUID());
        //then wait for it to finish heating
        latch.await();
    }

    @Override
    public void loadResponseAndNotify(String response) throws SQLException {
        //countdown (release lock) only when we've finished heating
        if (responseLine == null && response.contains("ok")) {
            // Only the first response containing ok releases the wait. Lines without ok that
            // arrive meanwhile are ignored, and once responseLine is set, later responses are
            // ignored too.
            responseLine = response;
            //update the printer status again to printing
            jobExecutor.setHeating(false);
            PrinterService printerService = new PrinterService();
            printerService.reportInfoPrinter(jobExecutor.getPrintJob().getPrinterUUID());
            // Counts down last, after the heating flag is cleared and reported, so the waiting
            // thread resumes with the status already back to printing.
            latch.countDown();
        }
    }
}
