/*
 * Sends messages from the server to handlers. processMessage parses the raw text into a TcpMessage
 * and looks up the handler the constructor registered for its type. Query handlers ask the device,
 * printer, print-job and camera services to send their reports. Control handlers start, stop,
 * pause or resume print jobs and camera streams, and COMMAND carries a Base64 protobuf command for
 * a separate interpreter. processMessage itself never throws: handlers log their own failures with
 * the message UUID, and parse failures and unknown types are logged by processMessage.
 */
package com.lanvodex.Netty.Client;

import com.lanvodex.Netty.Message.ControlCommand.ControlCamera;
import com.lanvodex.Netty.Message.ControlCommand.ControlPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageParser;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.TcpMessage;
import com.lanvodex.device.DeviceService;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.monitor.FeedType;
import com.lanvodex.monitor.Monitor;
import com.lanvodex.monitor.StreamType;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.communications.ConsoleBuffer;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.temp.TemperatureTask;
import com.lanvodex.tcp.commands.Device;
import com.lanvodex.tcp.commands.proto.TCPMessage;

import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Read incoming TCP message and take actions
 */
public class ClientInboundMessageService {
    private static Logger logger = LogManager.getLogger(ClientInboundMessageService.class);
    //Pair message type with executors:
    private MessageInterpretor messageInterpretor = new MessageInterpretor();

    /**
     * Registering the same type twice would replace the earlier handler, since the map is keyed by
     * type string.
     */
    public ClientInboundMessageService() {
        //Link each message to their respective action executors:
        messageInterpretor.addExecutor("QUERY_INFO_DEVICE", this::sendInfoDevice);
        messageInterpretor.addExecutor("QUERY_INFO_PRINTER", this::sendInfoPrinter);
        messageInterpretor.addExecutor("QUERY_INFO_PRINT_JOB", this::sendInfoPrintJob);
        messageInterpretor.addExecutor("QUERY_INFO_CAMERA", this::sendInfoCamera);
        messageInterpretor.addExecutor("QUERY_STATUS_TEMPERATURE", this::sendTemperatureSnapshot);
        messageInterpretor.addExecutor("QUERY_STATUS_PRINT_PROGRESS", this::sendPrintProgress);
        messageInterpretor.addExecutor("QUERY_STATUS_CONSOLE", this::sendConsoleData);
        messageInterpretor.addExecutor("CONTROL_PRINT_JOB", this::controlPrintJob);
        messageInterpretor.addExecutor("CONTROL_CAMERA", this::controlCamera);
        messageInterpretor.addExecutor("COMMAND", this::processCommand);
        //Add more executors here
    }

    public void processMessage(String message) {
        try {
            TcpMessage tcpmessage = MessageParser.parseMessage(message);
            // A null parse result is dropped without logging or reply.
            if (tcpmessage != null) {
                // getExecutor throws NoSuchElementException for a null or unregistered type, which
                // the catch below logs with the raw message.
                logger.info("Inbound message UUID: " + tcpmessage.getMessageUUID() + ", Type: " + tcpmessage.getMessageType());
                //Would throw if not found
                messageInterpretor.getExecutor(tcpmessage.getMessageType()).accept(tcpmessage);
            }
        } catch (Throwable e) {
            // Catching Throwable stops any failure from reaching the network handler that called
            // this. That includes controlCamera's parsing, which runs outside its own try.
            logger.error("Error processing TCP message: " + message + " - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendInfoDevice(TcpMessage tcpMessage) {
        try {
            String queryFor = tcpMessage.getMessageContent();
            // The content names what to report: DEVICE, or one of three list names that lead to
            // the all-items reporters. A null content fails on equals and is logged below.
            if (queryFor.equals("DEVICE")) {
                (new DeviceService()).reportInfoDevice();
            } else if (queryFor.equals("PRINTER_LIST")) {
                // Each list helper catches its own errors, so a failing list report is logged
                // there and does not reach this catch.
                this.sendAllInfoPrinter(tcpMessage);
            } else if (queryFor.equals("CAMERA_LIST")) {
                this.sendAllInfoCamera(tcpMessage);
            } else if (queryFor.equals("PRINT_JOB_LIST")) {
                this.sendAllInfoPrintJob(tcpMessage);
            } else {
                logger.warn("Unknown detail requested: " + queryFor);
            }
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendInfoPrinter(TcpMessage tcpMessage) {
        // The whole message content is handed to the service as is, with no parsing here.
        try {
            (new PrinterService()).reportInfoPrinter(tcpMessage.getMessageContent());
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendAllInfoPrinter(TcpMessage tcpMessage) {
        try {
            (new PrinterService()).reportAllInfoPrinter();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendInfoPrintJob(TcpMessage tcpMessage) {
        try {
            (new PrintJobService()).reportInfoPrintJob(tcpMessage.getMessageContent());
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendAllInfoPrintJob(TcpMessage tcpMessage) {
        try {
            (new PrintJobService()).reportAllInfoPrintJob();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendInfoCamera(TcpMessage tcpMessage) {
        try {
            (new CameraService()).reportInfoCamera(tcpMessage.getMessageContent());
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendAllInfoCamera(TcpMessage tcpMessage) {
        try {
            (new CameraService()).reportAllInfoCamera();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendTemperatureSnapshot(TcpMessage tcpMessage) {
        try {
            // The device UUID is read from the database on every request, and the content is taken
            // as the printer UUID whose temperatures are sampled.
            String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
            String printerUUID = tcpMessage.getMessageContent();
            StatusTemperature statTemp = TemperatureTask.generateStatusTemperature(printerUUID);
            // Wraps the temperature status as the payload of a STATUS_TEMPERATURE message sent
            // from this device.
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, "STATUS_TEMPERATURE", 
                    MessageBuilder.buildStatusTemperature(statTemp));
            ClientOutboundMessageService.sendProtobufString(msg);
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendPrintProgress(TcpMessage tcpMessage) {
        try {
            // The content is the printer UUID used to find that printer's job executor; its
            // progress object sends the report.
            PrintJobExecutor
                    .getPrintJobExecutor(tcpMessage.getMessageContent())
                    .getPrintProgress()
                    .reportPrintingProgress();
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void sendConsoleData(TcpMessage tcpMessage) {
        try {
            String printerUUID = tcpMessage.getMessageContent();
            // Looks up the printer's executor the same way as sendPrintProgress and hands the
            // printer UUID to its console buffer to report.
            ConsoleBuffer buffer = PrintJobExecutor
                    .getPrintJobExecutor(printerUUID)
                    .getConsoleBuffer();
            buffer.reportConsoleData(printerUUID);
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void controlPrintJob(TcpMessage tcpMessage) {
        try {
            // The content is a nested control message whose action picks one of four operations;
            // only START also uses the G-code key, print UUID and link.
            ControlPrintJob ctrlMsg = MessageParser.parseControlPrintJobMessage(tcpMessage.getMessageContent());
            String action = ctrlMsg.getAction();
            PrintJobService printJobService = new PrintJobService();
            logger.info("CONTROL_PRINT_JOB action is: " + action);
            
            if (action.equals("CONTROL_PRINT_JOB_START")) {
                printJobService.startPrintJob(ctrlMsg.getPrinterUUID(),
                		ctrlMsg.getGcodeFileKey(),
                		ctrlMsg.getPrintUUID(),
                		ctrlMsg.getGcodeLink());
            } else if (action.equals("CONTROL_PRINT_JOB_STOP")) {
                printJobService.stopPrintJob(ctrlMsg.getPrinterUUID());
            } else if (action.equals("CONTROL_PRINT_JOB_PAUSE")) {
                printJobService.pausePrintJob(ctrlMsg.getPrinterUUID());
            } else if (action.equals("CONTROL_PRINT_JOB_UNPAUSE")) {
                printJobService.resumePrintJob(ctrlMsg.getPrinterUUID());
            } else {
                // Thrown so an unknown action is logged by the catch below like any other failure.
                throw new IllegalArgumentException("Unknown ControlPrintJob action: " + action);
            }
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    /**
     * @param tcpMessage message for which to process sub type
     */
    private void controlCamera(TcpMessage tcpMessage) {
        // Parsed before the try because the catch needs ctrlMsg's camera UUID; a parse failure
        // therefore goes to processMessage's catch instead.
        ControlCamera ctrlMsg = MessageParser.parseControlCameraMessage(tcpMessage.getMessageContent());
        CameraService cameraService = new CameraService();
        try {
            String action = ctrlMsg.getAction();
            logger.info("CONTROL_CAMERA action is: " + action);

            if (isStartStreamAction(action)) {
                // Start actions reuse the camera's running feed or start one. A null feed means
                // none could be started, which is reported with the true flag, and no stream is
                // started.
                CameraFeed feed = findOrStartFeedFromTCP(ctrlMsg.getCameraUUID(), action);

                //No feed could be started for this camera
                if (feed == null) {
                    cameraService.reportInfoCameraWithoutException(ctrlMsg.getCameraUUID(), true);
                    return;
                }

                // isStartStreamAction admits only four actions, so the final else is reached only
                // by CONTROL_CAMERA_START_TIMELAPSE.
                if (action.equals("CONTROL_CAMERA_SNAPSHOT")) {
                    cameraService.startStream(feed, StreamType.SNAPSHOT, ctrlMsg.getToken());
                } else if (action.equals("CONTROL_CAMERA_START_STREAM")) {
                    cameraService.startStream(feed, StreamType.LIVE, ctrlMsg.getToken());
                } else if (action.equals("CONTROL_CAMERA_START_RECORD")) {
                    cameraService.startStream(feed, StreamType.RECORDING, ctrlMsg.getToken());
                } else {
                    cameraService.startStream(feed, StreamType.TIMELAPSE, ctrlMsg.getToken());
                }
            } else if (isStopStreamAction(action)) {
                // Stop actions only look up an existing feed and never start one; with none found,
                // the throw below leads to the failure report in the catch.
                CameraFeed feed = findFeedFromTCP(ctrlMsg.getCameraUUID(), action);

                if (feed == null) {
                    throw new IllegalArgumentException("No existing feed found for camera " + ctrlMsg.getCameraUUID());
                }

                // isStopStreamAction admits three actions, so the final else here is reached only
                // by CONTROL_CAMERA_STOP_TIMELAPSE.
                if (action.equals("CONTROL_CAMERA_STOP_STREAM")) {
                    cameraService.stopStream(feed, StreamType.LIVE);
                } else if (action.equals("CONTROL_CAMERA_STOP_RECORD")) {
                    cameraService.stopStream(feed, StreamType.RECORDING);
                } else {
                    cameraService.stopStream(feed, StreamType.TIMELAPSE);
                }
            } else {
                throw new IllegalArgumentException("Unknown ControlCamera action: " + action);
            }
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
            // Any failure after parsing also sends the camera's info, this time with the false
            // flag.
            cameraService.reportInfoCameraWithoutException(ctrlMsg.getCameraUUID(), false);
        }
    }

    /**
     * @param tcpMessage COMMAND message: its content is a Base64 TCPMessage.tcpMessage, run by the
     *                   command interpreter, which sends the reply
     */
    private void processCommand(TcpMessage tcpMessage) {
        try {
            // The content is Base64 of a serialized protobuf tcpMessage. Bad Base64 raises
            // IllegalArgumentException and bad bytes a protobuf parse exception, and both are
            // logged below.
            TCPMessage.tcpMessage command = TCPMessage.tcpMessage.parseFrom(Base64.getDecoder().decode(tcpMessage.getMessageContent()));
            // A new interpreter from the tcp.message package runs the command; it is a different
            // class from the private MessageInterpretor here.
            new com.lanvodex.tcp.message.MessageInterpretor().invokeMethod(command);
        } catch (Throwable e) {
            logger.error("Error replying to message (UUID: " + tcpMessage.getMessageUUID() + ") - ", e);
        }
    }

    //Find correct feed for TCP message
    private CameraFeed findOrStartFeedFromTCP(String cameraUUID, String action) throws SQLException, InterruptedException, TimeoutException {
        CameraService cameraService = new CameraService();
        Monitor camera = cameraService.getCameraByUUID(cameraUUID);

        // Feed type follows camera type. An "ip" camera uses IPLIVE for live streaming and IPMEDIA
        // for snapshot, recording and timelapse, and any other type uses WEBCAM. For example, an
        // ip camera asked for CONTROL_CAMERA_START_RECORD gets an IPMEDIA feed.
        if (camera.getCameraType().equals("ip")) {
            if (action.equals("CONTROL_CAMERA_START_STREAM") || action.equals("CONTROL_CAMERA_STOP_STREAM")) {
                return cameraService.startOrRetrieveFeed(cameraUUID, FeedType.IPLIVE);
            } else {
                return cameraService.startOrRetrieveFeed(cameraUUID, FeedType.IPMEDIA);
            }
        } else {
            return cameraService.startOrRetrieveFeed(cameraUUID, FeedType.WEBCAM);
        }
    }

    //Find correct feed for TCP message
    private CameraFeed findFeedFromTCP(String cameraUUID, String action) throws SQLException {
        CameraService cameraService = new CameraService();
        Monitor camera = cameraService.getCameraByUUID(cameraUUID);

        // Uses the same mapping as findOrStartFeedFromTCP, so a stop looks for the feed a start
        // created. STOP_STREAM on an ip camera looks for IPLIVE, as START_STREAM made; STOP_RECORD
        // looks for IPMEDIA.
        if (camera.getCameraType().equals("ip")) {
            if (action.equals("CONTROL_CAMERA_START_STREAM") || action.equals("CONTROL_CAMERA_STOP_STREAM")) {
                return cameraService.retrieveFeed(cameraUUID, FeedType.IPLIVE);
            } else {
                return cameraService.retrieveFeed(cameraUUID, FeedType.IPMEDIA);
            }
        } else {
            return cameraService.retrieveFeed(cameraUUID, FeedType.WEBCAM);
        }
    }

    /**
     * Together with isStopStreamAction this decides controlCamera's branch; an action matching
     * neither is rejected there.
     */
    private boolean isStartStreamAction(String action) {
        return action.equals("CONTROL_CAMERA_SNAPSHOT")
                || action.equals("CONTROL_CAMERA_START_STREAM")
                || action.equals("CONTROL_CAMERA_START_RECORD")
                || action.equals("CONTROL_CAMERA_START_TIMELAPSE");
    }

    private boolean isStopStreamAction(String action) {
        return action.equals("CONTROL_CAMERA_STOP_STREAM")
                || action.equals("CONTROL_CAMERA_STOP_RECORD")
                || action.equals("CONTROL_CAMERA_STOP_TIMELAPSE");
    }

    /**
     * Maps message type strings to handlers, filled only by the outer constructor.
     */
    private class MessageInterpretor {
        private final Map<String, Consumer<TcpMessage>> executors = new HashMap<>();

        public Consumer<TcpMessage> getExecutor(String messageType) {
            // Rejecting null and unregistered types here gives a NoSuchElementException carrying
            // the type name, instead of returning a null handler.
            if (messageType == null || !executors.containsKey(messageType)) {
                throw new NoSuchElementException(messageType);
            }
            return executors.get(messageType);
        }

        public Consumer<TcpMessage> addExecutor(String messageType, Consumer<TcpMessage> executor) {
            // Returns the handler previously registered under that type, or null if there was
            // none, as HashMap.put does.
            return executors.put(messageType, executor);
        }
    }
}
