/*
 * Stores printer records in a database table and keeps them in step with live serial connections.
 * init must run first: it creates the shared DAO and the table, then marks every stored printer
 * disconnected with no port, so the table agrees with a fresh, empty set of live connections.
 * connectPrinter checks the port and the printer state, opens a SerialConnection, and only then
 * writes the connected status and port back; disconnectPrinter reverses this. New entries,
 * connects and disconnects are each followed by an INFO_PRINTER message built from the stored
 * record plus a heating sub-status taken from any active print job.
 */
package com.lanvodex.printer;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoPrinter;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.ComPortNotFoundException;
import com.lanvodex.exceptions.ComPortOccupiedException;
import com.lanvodex.exceptions.PrintJobNotActiveException;
import com.lanvodex.exceptions.PrinterAlreadyExistsException;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.tcp.commands.Device;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrinterService {

    /**
     * Shared by all instances and null until init runs; every query and update in this class
     * depends on it.
     */
    private static Dao<Printer,String> printerDao;

    public static void init(ConnectionSource connSrc) throws SQLException {
        printerDao = DaoManager.createDao(connSrc,Printer.class);
        TableUtils.createTableIfNotExists(connSrc,Printer.class);
        //set all printers to disconnected
        UpdateBuilder<Printer,String> updateBuilder = printerDao.updateBuilder();
        // The builder has no where clause, so this update touches every row in the table.
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.disconnected)
                .updateColumnValue("comPort",Printer.NO_COMPORT);
        updateBuilder.update();
    }

    /**
     * Throws PrinterNotFoundException through getPrinter when the UUID is unknown.
     */
    private InfoPrinter getInfoPrinter(String printerUUID) throws SQLException {
        Printer printer = getPrinter(printerUUID);
        return generateInfoPrinter(printer);
    }

    /**
     * Sends one INFO_PRINTER message tagged with this device's UUID; if the printer UUID is
     * unknown, the lookup throws before anything is sent.
     */
    public void reportInfoPrinter(String printerUUID) throws SQLException {
        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
        InfoPrinter infoPrinter = getInfoPrinter(printerUUID);
        String msg = MessageBuilder.buildTCPMessage(
                deviceUUID, "INFO_PRINTER",
                MessageBuilder.buildInfoPrinterMessage(infoPrinter));
        ClientOutboundMessageService.sendProtobufString(msg);
    }

    /**
     * Sends one message per stored printer, whatever its status; an empty table sends nothing.
     */
    public void reportAllInfoPrinter() throws SQLException {
        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
        List<InfoPrinter> allPrinters = getAllInfoPrinter();
        for (InfoPrinter info : allPrinters) {
            String msg = MessageBuilder.buildTCPMessage(
                    deviceUUID, "INFO_PRINTER",
                    MessageBuilder.buildInfoPrinterMessage(info));
            ClientOutboundMessageService.sendProtobufString(msg);
        }
    }

    private List<InfoPrinter> getAllInfoPrinter() throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        List<Printer> printers = queryBuilder.query();
        List<InfoPrinter> infos = new ArrayList<>();
        for (Printer printer : printers) {
            infos.add(generateInfoPrinter(printer));
        }
        return infos;
    }

    private InfoPrinter generateInfoPrinter(Printer printer) {
        InfoPrinter infoPrinter = new InfoPrinter();
        infoPrinter.setPrinterUUID(printer.getPrinterUUID());
        infoPrinter.setPrinterName(printer.getPrinterNickName());
        infoPrinter.setPrinterModel(printer.getPrinterModelName());
        // The status is sent as its enum constant name, so a record with no status would make
        // name() throw here.
        infoPrinter.setPrinterStatus(printer.getPrinterStatus().name());
        infoPrinter.setSubStatus(determineSubStatus(printer));
        // Firmware is always sent as an empty string.
        infoPrinter.setFirmware("");
        return infoPrinter;
    }

    /**
     * Gives "PRINTER_SUBSTATUS_HEATING" only when the printer has an active print job executor
     * that reports heating. When there is no active job (PrintJobNotActiveException) or the job is
     * not heating, the result is an empty string.
     */
    private String determineSubStatus(Printer printer) {
        String subStatus = "";
        try {
            PrintJobExecutor jobExecutor = PrintJobExecutor.getPrintJobExecutor(printer.getPrinterUUID());
            if (jobExecutor.isHeating()) {
                subStatus = "PRINTER_SUBSTATUS_HEATING";
            }
        } catch (PrintJobNotActiveException e) {/*ignore */}
        return subStatus;
    }

    /**
     * Checks three things before inserting: the model name is present, the nickname is unused, and
     * PrinterInfoService knows the model. Any failed check throws and nothing is written. The
     * report is sent only after the row has been created.
     */
    public void createNewEntry(Printer printer) throws SQLException {
        String modelName = printer.getPrinterModelName();
        //check a model name is given
        if (modelName == null || modelName.isEmpty()) {
            throw new PrinterNotFoundException("Printer model name is null or empty");
        }
        //check the printer nickname is not already used
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("printerNickName", printer.getPrinterNickName());
        List<Printer> nicknameRes = queryBuilder.query();
        if (!nicknameRes.isEmpty()) {
            throw new PrinterAlreadyExistsException("Input printer nickname already exists");
        }
        PrinterInfo info = new PrinterInfoService().getPrinterInfo(modelName);
        if(info==null) {
            throw  new PrinterNotFoundException("No printer model with the name: " + modelName);
        }
        printerDao.create(printer);
        reportInfoPrinter(printer.getPrinterUUID());
    }

    /**
     * Changes only the status column and sends no report, unlike connect and disconnect. An
     * unknown UUID updates zero rows without raising an error.
     */
    public void setPrinterStatus(String printerUUID, PrinterStatus status) throws SQLException {
        UpdateBuilder<Printer,String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID",printerUUID);
        updateBuilder.updateColumnValue("printerStatus", status);
        updateBuilder.update();
    }

    public Printer getPrinter(String printerUUID) throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("printerUUID", printerUUID);
        List<Printer> queryRes = queryBuilder.query();
        // An unknown UUID throws instead of returning null; when several rows match, the first one
        // is returned.
        if (queryRes.isEmpty()) {
            throw new PrinterNotFoundException("No printer found with uuid: "+printerUUID);
        }
        return queryRes.get(0);
    }

    public List<Printer> getAllPrinters() throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        return queryBuilder.query();
    }

    public void reportActivePrinters() throws SQLException {
        List<Printer> active = getActivePrinters();
        // Each active printer is reported separately through reportInfoPrinter, which reads the
        // record from the table again.
        if (active!=null && !active.isEmpty()) {
            for (Printer printer : active) {
                reportInfoPrinter(printer.getPrinterUUID());
            }
        }
    }

    private List<Printer> getActivePrinters() throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        // Active means any status other than disconnected.
        queryBuilder.where().not().eq("printerStatus", PrinterStatus.disconnected);
        return queryBuilder.query();
    }

    public List<Printer> getActivePrintersOnComPorts(Collection<String> comPorts) throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().not().eq("printerStatus", PrinterStatus.disconnected)
                .and().in("comPort",comPorts);
        return queryBuilder.query();
    }

    /**
     * Both port checks and the status check run before the serial link is opened, so a failed
     * check leaves both the table and the connection map unchanged.
     */
    public void connectPrinter(String printerUUID, String comPort, int baudRate) throws SerialPortIOException, SQLException, InterruptedException, BaudRateException {
        //check comPort exists on the device
        if (!getAllComPorts().contains(comPort)) {
            throw new ComPortNotFoundException("comPort " + comPort + " was not found");
        }
        //check comPort is vacant
        if (!isComPortVacant(comPort)) {
            throw new ComPortOccupiedException("comPort " + comPort + " is occupied");
        }
        Printer printer = getPrinter(printerUUID);
        // Only a disconnected printer may be connected; any other status throws
        // PrinterBusyException.
        if (!printer.getPrinterStatus().equals(PrinterStatus.disconnected)) {
            throw new PrinterBusyException("Printer "+printerUUID+" is not disconnected");
        }
        // Opening the port, the 3 second pause and the test command all happen inside this call.
        // If it throws, the record keeps its disconnected status and no port.
        SerialConnection.newSerialConnection(printerUUID,comPort, baudRate);
        UpdateBuilder<Printer,String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID",printerUUID);
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.connected);
        updateBuilder.updateColumnValue("comPort", comPort);
        updateBuilder.update();
        new PrinterService().reportInfoPrinter(printerUUID);
    }

    /**
     * Lists the port names reported by the serial library, skipping any name that contains AMA,
     * TTYS or ttyS. connectPrinter accepts only names that appear in this list.
     */
    public List<String> getAllComPorts() {
        SerialPort[] ports = SerialPort.getCommPorts();
        List<String> result = new ArrayList<>();
        for (SerialPort port : ports) {
            String portName = port.getSystemPortName();
            if (portName.contains("AMA") || portName.contains("TTYS") || portName.contains("ttyS")) {
                continue;
            }
            result.add(portName);
        }
        return result;
    }

    /**
     * Starts from the filtered port list and removes each port recorded against a printer.
     * Example: with ports [ttyUSB0, ttyUSB1] and one printer stored on ttyUSB0, the result is
     * [ttyUSB1]. A recorded port that is not in the list is skipped by remove.
     */
    public List<String> getVacantComPorts() throws SQLException {
        List<String> portList = getAllComPorts();
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        // Printer.NO_COMPORT marks a record without a port, as set by init and disconnectPrinter.
        queryBuilder.where().not().eq("comPort",Printer.NO_COMPORT);
        List<Printer> connectedPrinters = queryBuilder.query();
        for (Printer p : connectedPrinters) {
          portList.remove(p.getComPort());
        }
        return portList;
    }

    /**
     * A port counts as vacant when no stored row names it, whatever that row's status is.
     */
    private boolean isComPortVacant(String comPort) throws SQLException {
        QueryBuilder<Printer,String> queryBuilder = printerDao.queryBuilder();
        queryBuilder.where().eq("comPort",comPort);
        List<Printer> queryRes = queryBuilder.query();
        return queryRes.isEmpty();
    }

    /**
     * Clears the status and port in the table, reports the change, then closes the live link.
     * Closing throws PrinterNotFoundException when no connection is held for the UUID, and by then
     * the table has already been updated.
     */
    public void disconnectPrinter(String printerUUID) throws SQLException {
        UpdateBuilder<Printer,String> updateBuilder = printerDao.updateBuilder();
        updateBuilder.where().eq("printerUUID",printerUUID);
        updateBuilder.updateColumnValue("printerStatus", PrinterStatus.disconnected);
        updateBuilder.updateColumnValue("comPort", Printer.NO_COMPORT);
        updateBuilder.update();
        new PrinterService().reportInfoPrinter(printerUUID);
        SerialConnection.closeSerialConnection(printerUUID);
    }

}
