/*
 * Receives decoded TCP protobuf messages, routes each by its decode-meta name to handler methods
 * marked with @CommandType, and sends a reply tagged with the request's message UUID. invokeMethod
 * looks up the handler whose annotated protoMessageName equals the enum name of the incoming
 * DecodeMeta. Most handlers Base64-decode the content, parse the matching Commands or TCPMessage
 * protobuf, and call the printer, temperature, camera or device layer. They then store a text
 * result in the shared response field and reply. Replies pass through getProtoMessageString, which
 * wraps that text, and then sendMessageResponse, which builds the uplink envelope and hands it to
 * MessageDelegator.
 */
package com.lanvodex.tcp.message;

import com.lanvodex.monitor.Camera;
import com.lanvodex.monitor.CameraController;
import com.lanvodex.printer.PrinterCustom;
import com.lanvodex.printer.PrinterManagerParams;
import com.lanvodex.printer.commands.HeatingElement;
import com.lanvodex.printer.temp.TemperatureTask;
import com.lanvodex.tcp.TCPMain;
import com.lanvodex.tcp.commands.Device;
import com.lanvodex.tcp.commands.proto.CommandType;
import com.lanvodex.tcp.commands.proto.Commands;
import com.lanvodex.tcp.commands.proto.TCPMessage;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MessageInterpretor {

    public static final Logger logger = LogManager.getLogger(MessageInterpretor.class);
    /**
     * Holds the text of the most recent reply; each handler overwrites it just before replying,
     * and it is per instance, so handlers running at once on one instance share it.
     */
    public String response = "";
    public static String cameraMap = "/opt/controlbox/c3p/cameras.json";
    public static File file = new File(cameraMap);

    @CommandType(protoMessageName = "movePrinter")
    public void interpretMovePrinter(String message, String messageUUID) throws InvalidProtocolBufferException {
        try {
            // The content is the Base64 text of a serialized MovePrinter, so it is decoded to
            // bytes before parsing.
            Commands.MovePrinter movePrinter = Commands.MovePrinter.parseFrom(Base64.getDecoder().decode(message));
            PrinterManagerParams.moveAxis(movePrinter.getPrinter().getPrinterUUID(),
                    movePrinter.getX(), movePrinter.getY(), movePrinter.getZ(),
                    movePrinter.getFeedRate(), movePrinter.getRelativePos());
            // Fixed text, set only after moveAxis returns without throwing.
            response = "Move Axis CALLED";
            sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,
                    TCPMessage.DecodeMeta.movePrinter), messageUUID);
        } catch (Throwable e) {
            logger.error("Error during movePrinter - ", e);
        }
    }

    @CommandType(protoMessageName = "movePrinterE")
    public void interpretMovePrinterE(String message, String messageUUID) throws InvalidProtocolBufferException, SerialPortIOException, InterruptedException, TimeoutException {
        Commands.MovePrinterE movePrinter = Commands.MovePrinterE.parseFrom(Base64.getDecoder().decode(message));
        PrinterManagerParams.moveE(movePrinter.getPrinter().getPrinterUUID(), movePrinter.getE());
        response = "Move Axis E CALLED";
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,TCPMessage.DecodeMeta.movePrinterE), messageUUID);
    }

    @CommandType(protoMessageName = "preheatTemp")
    public void interpretPreheatTemp(String message, String messageUUID) throws InvalidProtocolBufferException, SerialPortIOException, InterruptedException, TimeoutException {
        Commands.PreheatTemp preheatTemp = Commands.PreheatTemp.parseFrom(Base64.getDecoder().decode(message));
        // Material presets: PLA gives hotend 200 and bed 60, ABS gives hotend 220 and bed 80.
        int hotendTemp = 0;
        int bedTemp = 0;
        if (preheatTemp.getMaterialName().equals("PLA")) {
            hotendTemp = 200;
            bedTemp = 60;
        } else if (preheatTemp.getMaterialName().equals("ABS")) {
            hotendTemp = 220;
            bedTemp = 80;
        } else {
            // Matching is exact and case-sensitive, so "pla" lands here; the throw comes before
            // either heater is set and no reply is sent.
            throw new IllegalArgumentException("Unknown material: " + preheatTemp.getMaterialName());
        }
        // The hotend (E1) is set before the bed (B); if the first call throws, the bed keeps its
        // old target.
        PrinterManagerParams.setTemperature(preheatTemp.getPrinter().getPrinterUUID(), HeatingElement.E1, hotendTemp);
        PrinterManagerParams.setTemperature(preheatTemp.getPrinter().getPrinterUUID(), HeatingElement.B, bedTemp);
        response = "Bed temp set to " + bedTemp + ", Nozzle temp set to " + hotendTemp;
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,TCPMessage.DecodeMeta.preheatTemp), messageUUID);
    }

    @CommandType(protoMessageName = "setTemp")
    public void interpretSetTemp(String message, String messageUUID) throws InvalidProtocolBufferException, SerialPortIOException, InterruptedException, TimeoutException {
        Commands.SetTemp setTemp = Commands.SetTemp.parseFrom(Base64.getDecoder().decode(message));
        // valueOf needs the exact HeatingElement constant name, for example "B"; any other string
        // throws IllegalArgumentException before a temperature is set.
        PrinterManagerParams.setTemperature(setTemp.getPrinter().getPrinterUUID(), HeatingElement.valueOf(setTemp.getHeatingElement()), setTemp.getTemp());
        response = "Temperature set to " + setTemp.getTemp();
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,TCPMessage.DecodeMeta.setTemp), messageUUID);
    }

    @CommandType(protoMessageName = "setFan")
    public void interpretSetFan(String message, String messageUUID) throws InvalidProtocolBufferException, SerialPortIOException, InterruptedException, TimeoutException {
        Commands.SetFan setFan = Commands.SetFan.parseFrom(Base64.getDecoder().decode(message));
        PrinterManagerParams.setFanSpeed(setFan.getPrinter().getPrinterUUID(), setFan.getFanSpeed());
        response = "Fan speed set to " + setFan.getFanSpeed();
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,TCPMessage.DecodeMeta.setFan), messageUUID);
    }

    @CommandType(protoMessageName = "getTemps")
    public void interpretGetTemps(String message, String messageUUID) throws InvalidProtocolBufferException, SQLException {
        // For getTemps the content is a bare Printer message, not a command wrapper.
        Commands.Printer printer = Commands.Printer.parseFrom(Base64.getDecoder().decode(message));
        // The reply text is the JSON form of the temperature status built for that printer UUID.
        response = TemperatureTask.generateStatusTemperature(printer.getPrinterUUID()).getJsonMessage();
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response,TCPMessage.DecodeMeta.getTemps), messageUUID);
    }

    @CommandType(protoMessageName = "startStream")
    public void startStream(String message, String messageUUID) throws IOException, SQLException {
        Commands.CameraStartStream cameraStartStream = Commands.CameraStartStream.parseFrom(Base64.getDecoder().decode(message));
        // Whatever string startStream returns is logged and sent back verbatim.
        response = CameraController.startStream(cameraStartStream.getCameraInput());
        logger.info("StartStream Res:"+response);
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse,getProtoMessageString(response, TCPMessage.DecodeMeta.startStream), messageUUID);
    }

    @CommandType(protoMessageName = "stopStream")
    public void stopStream(String message, String messageUUID) throws InvalidProtocolBufferException, InterruptedException {
        Commands.CameraStopStream stopStream = Commands.CameraStopStream.parseFrom(Base64.getDecoder().decode(message));
        response = CameraController.stopStream(stopStream.getStreamUUID());
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse, getProtoMessageString(response, TCPMessage.DecodeMeta.stopStream), messageUUID);
    }

    @CommandType(protoMessageName = "updateCameraOnDevice")
    public void updateDeviceCameraInfo(String message, String messageUUID) throws IOException, SQLException {
        Commands.PullAllCameraDevices pullAllCameraDevices = Commands.PullAllCameraDevices.parseFrom(Base64.getDecoder().decode(message));
        // Hands the camera JSON carried in the request to the Camera layer; the reply is fixed
        // text.
        Camera.pullFromServer(pullAllCameraDevices.getCameraJSON());
        response = "camera info updated at Device";
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse, getProtoMessageString(response,TCPMessage.DecodeMeta.updateCameraOnDevice), messageUUID);
    }

    @CommandType(protoMessageName = "updateCustomPrinterOnDevice")
    public void updateCustomPrinter(String message, String messageUUID) throws IOException, SQLException {
        // The content is passed on still Base64-encoded; PrinterCustom parses it, and its return
        // string becomes the reply.
        response = PrinterCustom.updateCustomPrinter(message);
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse, getProtoMessageString(response,TCPMessage.DecodeMeta.updateCustomPrinterOnDevice), messageUUID);
    }

    @CommandType(protoMessageName = "updateDeviceInfoToDevice")
    public void updateDeviceInfo(String message, String messageUUID) throws IOException, SQLException {
        TCPMessage.Device deviceInfo = TCPMessage.Device.parseFrom(Base64.getDecoder().decode(message));
        System.out.println("check info getDeviceUUID="+deviceInfo.getDeviceUUID()+", getC3PModelName="+deviceInfo.getC3PModelName()+
                ", getDeviceNickName="+deviceInfo.getDeviceNickName()+ ", getDeviceSoftwareVersion="+ deviceInfo.getDeviceSoftwareVersion()
                +", getIsOnline"+deviceInfo.getIsOnline());
        // Only the nickname from the request is applied; the other device fields are just printed.
        Device.updateDeviceNickName(deviceInfo.getDeviceNickName());
        System.out.println("device nickname updated! in the proto msg"+ Device.getDevicesInfoFromDB().toString());
        response =  "device info updated at Device";
        sendMessageResponse(TCPMessage.DecodeMeta.messageResponse, getProtoMessageString(response,TCPMessage.DecodeMeta.updateDeviceInfoToDevice), messageUUID);
    }

    @CommandType(protoMessageName = "deviceStatus")
    public void getDeviceStatus(String message, String messageUUID) {
        TCPMessage.DeviceStatus.Builder deviceStatusBuilder = TCPMessage.DeviceStatus.newBuilder();
        deviceStatusBuilder.setDeviceStatus("Logged In");
        sendMessageResponse(TCPMessage.DecodeMeta.deviceStatus, Base64.getEncoder().encodeToString(deviceStatusBuilder.build().toByteArray()),messageUUID);
    }

    /**
     * Wraps reply text and the name of the handled meta in a MessageResponse. For example,
     * ("Temperature set to 210", setTemp) becomes a message with response "Temperature set to 210"
     * and meta "setTemp". It then serializes and Base64-encodes it so it fits the string
     * messageContent field.
     */
    public String getProtoMessageString(String commandRes, TCPMessage.DecodeMeta decodeMeta) {
        Commands.MessageResponse.Builder messageResponseBuilder = Commands.MessageResponse.newBuilder();
        messageResponseBuilder.setResponse(commandRes);
        messageResponseBuilder.setMessageDecodeMeta(decodeMeta.toString());
        return Base64.getEncoder().encodeToString(messageResponseBuilder.build().toByteArray());
    }

    /**
     * Builds the uplink envelope. TCPMain.device must be initialised before any reply, since its
     * UUID is read here.
     */
    public void sendMessageResponse(TCPMessage.DecodeMeta decodeMeta, String messageContent, String messageUUID) {
        TCPMessage.tcpMessage.Builder tcpBuilder = TCPMessage.tcpMessage.newBuilder();
        tcpBuilder.setMessageDecodeMeta(decodeMeta);
        tcpBuilder.setDeviceUUID(TCPMain.device.getDeviceUUID());
        // Echoing the request's UUID lets the other side match this reply to its request.
        tcpBuilder.setMessageUUID(messageUUID);
        tcpBuilder.setMessageType(TCPMessage.messageType.fromClient);
        tcpBuilder.setMessageContent(messageContent);
        MessageDelegator.sendUplinkTCPMessage(tcpBuilder.build());
        logger.info("Message Response sent");
    }

    public void invokeMethod(TCPMessage.tcpMessage tcpMessage) throws InvocationTargetException, IllegalAccessException {
        String messageName = tcpMessage.getMessageDecodeMeta().toString();
        System.out.println("Incoming decode meta: " + messageName);
        // Verbose and messageResponse messages are only logged and get no reply, which keeps a
        // reply from being handled as a new command.
        if(messageName.equals("verbose")){
            logger.info("Verbose Message:"+tcpMessage.getMessageContent());
            return;
        } else if(messageName.equals("messageResponse")){
            logger.info("messageResponse Message:"+tcpMessage.getMessageContent());
            return;
        }
        // getDeclaredMethods includes private methods in no set order. Every method whose
        // annotation matches is invoked, and an unmatched name does nothing.
        Method[] methods = MessageInterpretor.class.getDeclaredMethods();
        for (Method method : methods) {
            method.setAccessible(true); //allows you to access any modifier declared method.
            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof CommandType) {
                    CommandType commandTypeAnno = (CommandType) annotation;
                    if (commandTypeAnno.protoMessageName().equals(messageName)) {
                            // Handlers must take (String content, String messageUUID). A handler
                            // exception arrives here wrapped in InvocationTargetException and ends
                            // the loop.
                            method.invoke(this, tcpMessage.getMessageContent(), tcpMessage.getMessageUUID());
                    }
                }
            }
        }
    }
}
