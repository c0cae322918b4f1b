package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;

/**
 * Sends M105 through the default handler, with no response handling of its own.
 */
public class MarlinGetTempHandler extends MarlinDefaultHandler{

    public MarlinGetTempHandler() {
        //Printer will respond with the temperatures of the nozzle and heatbed
        command = "M105\n";
    }
}
