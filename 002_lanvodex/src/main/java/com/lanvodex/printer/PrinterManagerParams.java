package com.lanvodex.printer;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commandHandlers.SerialCommandHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinSetTempHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.fazecast.jSerialComm.SerialPortIOException;

import java.util.concurrent.TimeoutException;

/**
 * Manual printer control from server commands: each call sends G-code to a connected printer and
 * waits for its ok. Throws PrinterNotFoundException when the printer is not connected.
 */
public class PrinterManagerParams {

    /**
     * Moves the axes by (relative) or to (absolute) the given position, then returns to absolute
     * positioning.
     */
    public static void moveAxis(String printerUUID, double x, double y, double z, double feedRate, boolean relativePos)
            throws SerialPortIOException, InterruptedException, TimeoutException {
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);
        send(conn, new MarlinDefaultHandler(relativePos ? "G91\n" : "G90\n"));
        send(conn, new MarlinDefaultHandler("G1 X" + x + " Y" + y + " Z" + z + " F" + feedRate + "\n"));
        send(conn, new MarlinDefaultHandler("G90\n"));
    }

    /**
     * Extrudes (or retracts, when negative) e millimetres of filament.
     */
    public static void moveE(String printerUUID, double e) throws SerialPortIOException, InterruptedException, TimeoutException {
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);
        send(conn, new MarlinDefaultHandler("M83\n"));
        send(conn, new MarlinDefaultHandler("G1 E" + e + "\n"));
    }

    public static void setTemperature(String printerUUID, HeatingElement element, int temp)
            throws SerialPortIOException, InterruptedException, TimeoutException {
        send(SerialConnection.getSerialConnection(printerUUID), new MarlinSetTempHandler(element, temp));
    }

    /**
     * @param speed 0 (off) to 255 (full)
     */
    public static void setFanSpeed(String printerUUID, int speed) throws SerialPortIOException, InterruptedException, TimeoutException {
        send(SerialConnection.getSerialConnection(printerUUID), new MarlinDefaultHandler("M106 S" + speed + "\n"));
    }

    private static void send(SerialConnection conn, SerialCommandHandler handler) throws SerialPortIOException {
        if (!conn.waitToSendCommand(handler)) {
            throw new SerialPortIOException("Printer did not accept " + handler.getCommandString().trim());
        }
    }
}
