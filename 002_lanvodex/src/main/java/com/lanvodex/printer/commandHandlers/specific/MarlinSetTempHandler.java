package com.lanvodex.printer.commandHandlers.specific;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commands.HeatingElement;

/**
 * Builds a command that sets a temperature and returns at once. The bed (B) uses M140; every other
 * element uses M104 with its tool index before S. A null element throws on the equals call.
 */
public class MarlinSetTempHandler extends MarlinDefaultHandler{

    //M104/M140 Set Nozzle and Bed Temperature
    //For setting the nozzle / bed temp, we just send the corresponding codes
    //M104 S[nozzle temperature]
    //M140 S[bed temperature]
    //This sets the temperature without waiting for it to heat up

    public MarlinSetTempHandler(HeatingElement element, int temp) {
        //the bed is handled differently than the nozzle
        if (element.equals(HeatingElement.B))
            command = "M140 S" + temp + "\n";
        else
            command = "M104 " + element.getToolIndex() + " S" + temp + "\n";
    }
}
