/*
 * Keeps the most recent console lines of a print job, such as the "Send:" and "Recv:" lines the
 * executor records, and ships them to the server as a console status message. Each report empties
 * the buffer.
 */
package com.lanvodex.printer.communications;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.Status.StatusConsole;
import com.lanvodex.tcp.commands.Device;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConsoleBuffer {

    private final int BUFFER_CAP = 20;
    private Queue<String> buffer;

    public ConsoleBuffer(){
        // The queue is bounded, so add throws once it is full. This is why addLine evicts before
        // adding.
        buffer = new LinkedBlockingQueue<>(BUFFER_CAP);
    }

    public int capacity(){
        return BUFFER_CAP;
    }

    public int size(){
        return buffer.size();
    }

    public void addLine(String line){
        // Drops the oldest lines until there is room. With 20 lines held, one is removed and the
        // new line brings the count back to 20.
        while (buffer.size() >= BUFFER_CAP){
            buffer.remove();
        }
        buffer.add(line);
    }

    public void reportConsoleData(String printerUUID) throws SQLException {

        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();

        StatusConsole statConsole = new StatusConsole();
        statConsole.setPrinterUUID(printerUUID);
        statConsole.setTerminalData(generateStringAndClear());

        //sending
        String msg = MessageBuilder.buildTCPMessage(deviceUUID, "STATUS_CONSOLE", MessageBuilder.buildStatusConsole(statConsole) );
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    private String generateStringAndClear(){
        // Snapshot, then clear, so lines already sent are not sent again in the next report.
        List<String> bufferCopy = new LinkedList<>(buffer);
        buffer.clear();
        StringBuilder sb = new StringBuilder();
        for (String line : bufferCopy){
            // Each line ends with a newline. An empty buffer yields an empty string.
            sb.append(line).append("\n");
        }
        return sb.toString();
    }
}
