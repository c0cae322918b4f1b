/*
 * Wraps one serial port per connected printer, and holds these in a static map keyed by printer
 * UUID. The constructor opens the port, waits 3 seconds and proves the link with a dwell test
 * command. Commands are written one at a time under writerLock, and the sending thread waits in
 * the handler until the data listener feeds it response lines. Every response line is also passed
 * to the temperature tracker. When the readings are more than 60 seconds old, a temperature query
 * is sent after the command, before the lock is released.
 */
package com.lanvodex.printer;

import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.printer.commandHandlers.SerialCommandHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinDwellHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.lanvodex.printer.temp.TemperatureTracker;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortIOException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A serial connection to a printer
 */
public class SerialConnection {

    private static final Logger logger = LogManager.getLogger(SerialConnection.class);

    private SerialPort serialPort;
    /**
     * Receives incoming lines; it is set under writerLock just before each write so the listener
     * routes responses to the command just sent.
     */
    private SerialCommandHandler currCommandHandler;
    private TemperatureTracker temperatureTracker;
    /**
     * A fair lock serves blocking senders in arrival order, while tryLock still takes the lock at
     * once if it is free, which is what tryToSendCommand relies on.
     */
    private final Lock writerLock = new ReentrantLock(true);

    private SerialConnection(String comPort, int baudRate) throws SerialPortIOException, InterruptedException, BaudRateException {
        temperatureTracker = new TemperatureTracker();
        serialPort = SerialPort.getCommPort(comPort);
        serialPort.setBaudRate(baudRate);
        // The listener is attached before the port is opened and the test command is sent.
        serialPort.addDataListener(new SerialPortListener());
        attemptConnection();
    }


    /**
     * If the port cannot be opened, or the test command fails, the constructor throws. When the
     * test fails the port is closed first, and newSerialConnection then never stores the
     * connection.
     */
    private void attemptConnection() throws SerialPortIOException, InterruptedException, BaudRateException {
        if (!serialPort.openPort()) {
            throw new SerialPortIOException("Could not open serial port " + serialPort.getSystemPortName());
        }
        Thread.sleep(3000);
        //send a test command to check the connection works
        boolean connected = waitToSendCommand(new MarlinDwellHandler(100,5000));
        if (!connected) {
            closeConnection();
            throw new BaudRateException("Test command failed, check baud rate is correct");
        }
    }

    public TemperatureTracker getTemperatureTracker() {
        return temperatureTracker;
    }

    /**
     * This command will hold and block the thread till the lock can
     * be taken and the command sent. Good for executing a command
     * when you really want it to execute.
     * @param commandHandler
     * @return true if successful
     * @throws SerialPortIOException
     */
    public boolean waitToSendCommand(SerialCommandHandler commandHandler) throws SerialPortIOException {
        return sendCommandAndLoadResponse(commandHandler,false);
    }

    /**
     * This command will attempt to send the command if the printer
     * serial writer is not busy with a previous command, returns
     * false instantly if busy.
     * @param commandHandler
     * @return true if successful
     * @throws SerialPortIOException
     */
    public boolean tryToSendCommand(SerialCommandHandler commandHandler) throws SerialPortIOException {
        return sendCommandAndLoadResponse(commandHandler,true);
    }


    /**
     * When unfair is true, a held lock makes the method return false at once; otherwise it blocks
     * until the lock is free. It also returns false when writing or waiting throws, after logging
     * the error. The finally block releases the lock in every case.
     */
    private boolean sendCommandAndLoadResponse(SerialCommandHandler commandHandler, boolean unfair) throws SerialPortIOException {
        if (!serialPort.isOpen()) {
            throw new SerialPortIOException("Cannot send " + commandHandler.getCommandString() + " to serial port " +
                    serialPort.getSystemPortName() + " - Port is not open");
        }
        if (unfair) {
            if (!writerLock.tryLock()) {
                return false;
            }
        }else {
            writerLock.lock();
        }

        try {
            currCommandHandler = commandHandler;
            byte[] commandBytes = currCommandHandler.getCommandString().getBytes();
            serialPort.writeBytes(commandBytes,commandBytes.length);
            commandHandler.waitForResponse();

            // Example: a last update 75 seconds ago gives 75 > 60, so a MarlinGetTempHandler is
            // sent under the same lock; at exactly 60 seconds no query is sent.
            long timeSinceTempUpdate = Duration.between(temperatureTracker.getLastUpdate(), Instant.now()).toSeconds();
            //if temps haven't updated in a while, send a temp get command
            if (timeSinceTempUpdate > 60) {
                // Replacing currCommandHandler routes the next lines to the temperature handler
                // rather than the original command.
                currCommandHandler = new MarlinGetTempHandler();
                commandBytes = currCommandHandler.getCommandString().getBytes();
                serialPort.writeBytes(commandBytes,commandBytes.length);
                currCommandHandler.waitForResponse();
            }

        }catch (Throwable e) {
            logger.error("Error sending command to comport: "+serialPort.getSystemPortName(),e);
            return false;
        }
        finally {
            writerLock.unlock();
        }
        return true;
    }


    private void closeConnection() {
        logger.info("Closing connection to: "+serialPort.getSystemPortName());
        serialPort.closePort();
    }

    private class SerialPortListener implements SerialPortDataListener {

        /**
         * Lines are split on the printer's newline "\n", whatever the host's line separator.
         */
        private final String delimeter = "\n";
        /**
         * Keeps a partial line between events, because one read can end in the middle of a line.
         */
        private String outputBuffer = "";

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
        }

        @Override
        public void serialEvent(SerialPortEvent event)
        {
            try {
                if (currCommandHandler != null) {
                    String output = new String(event.getReceivedData());
                    String responseLine;
                    outputBuffer += output;
                    // Example: the buffer "ok\nT:20" yields the line "ok" and leaves "T:20"
                    // waiting for the next event.
                    while (outputBuffer.contains(delimeter)) {
                        int delimiterInd = outputBuffer.indexOf(delimeter);
                        responseLine = outputBuffer.substring(0, delimiterInd);
                        String remaining;
                        // When the delimiter is the last character, nothing is left over and the
                        // buffer becomes empty.
                        if ((delimiterInd + delimeter.length()) < outputBuffer.length()) {
                            remaining = outputBuffer.substring(delimiterInd + delimeter.length());
                        } else {
                            remaining = "";
                        }

                        System.out.println("Response from comPort " + serialPort.getSystemPortName() + ": " + responseLine);
                        temperatureTracker.parseResponse(responseLine);
                        currCommandHandler.loadResponseAndNotify(responseLine);
                        outputBuffer = remaining;
                    }

                }else {
                    // Until a command handler has been set, received data is discarded rather than
                    // buffered.
                    outputBuffer = "";
                }
            }catch (Throwable e) {
                // Errors are logged and not rethrown, so one bad event does not end the listener.
                logger.error("Error reading from comPort: "+serialPort.getSystemPortName()+" - ",e);
            }

        }
    }


    private static final Map<String,SerialConnection> serialConnectionMap = new ConcurrentHashMap<>();

    public static void newSerialConnection(String printerUUID,String comPort, int baudRate) throws SerialPortIOException, InterruptedException, BaudRateException {
        // The constructor runs the test command before the put, so a connection that fails its
        // test is never stored.
        serialConnectionMap.put(printerUUID,new SerialConnection(comPort,baudRate));

    }

    public static SerialConnection getSerialConnection(String printerUUID) {
        SerialConnection conn = serialConnectionMap.get(printerUUID);
        if (conn == null) {
            // Throws instead of returning null, so callers never see a missing connection as null.
            throw new PrinterNotFoundException("No connected printer with uuid: "+printerUUID);
        }
        return conn;
    }

    public static List<String> getConnectedPrinterUUIDs() {
        // Returns a copy, so later connects and disconnects do not change a list already returned.
        return new ArrayList<>(serialConnectionMap.keySet());
    }

    public static void closeSerialConnection(String printerUUID) {
        // An unknown UUID throws here before anything is removed; otherwise the entry is removed
        // and then the port is closed.
        SerialConnection conn = getSerialConnection(printerUUID);
        serialConnectionMap.remove(printerUUID);
        conn.closeConnection();
    }



}
