/*
 * Stand-in for the Modbus TCP start box that ModbusStartSource polls: a Modbus TCP slave (j2mod)
 * on 127.0.0.1 answering Read Coils (0x01) for unit 0, coils 16..19 (all off at start). Raising a
 * coil is the box's start signal; lower it again before the next start.
 * Start: java -cp <001_part classpath> stubs/001/ModbusSlaveStub.java <port>
 * then type on stdin: "up [coil]" / "down [coil]" (coil 16..19, default 16), "quit".
 * The program's config.properties needs modbusIp=127.0.0.1 and modbusPort=<port>.
 */

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class ModbusSlaveStub implements AutoCloseable {

    public static final int UNIT_ID = 0;
    public static final int COIL_REF = 16;
    public static final int COIL_COUNT = 4;

    private final ModbusSlave slave;
    private final SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);

    /** Starts the slave on 127.0.0.1:port. */
    public ModbusSlaveStub(int port) throws Exception {
        // Coil addresses are the list positions, so 0..COIL_REF-1 are padding.
        for (int i = 0; i < COIL_REF + COIL_COUNT; i++) image.addDigitalOut(new SimpleDigitalOut(false));
        slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        slave.addProcessImage(UNIT_ID, image);
        slave.open();
    }

    /** Raises (true) or lowers (false) one coil, COIL_REF..COIL_REF+COIL_COUNT-1. */
    public void setCoil(int coil, boolean on) {
        image.getDigitalOut(coil).set(on);
    }

    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
        try (ModbusSlaveStub stub = new ModbusSlaveStub(port)) {
            System.out.println("Modbus slave on 127.0.0.1:" + port + ", unit " + UNIT_ID + ", coils "
                    + COIL_REF + ".." + (COIL_REF + COIL_COUNT - 1) + " — commands: up [coil], down [coil], quit");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("quit")) break;
                if (!w[0].equals("up") && !w[0].equals("down")) {
                    System.out.println("? up [coil] | down [coil] | quit");
                    continue;
                }
                int coil = w.length > 1 ? Integer.parseInt(w[1]) : COIL_REF;
                stub.setCoil(coil, w[0].equals("up"));
                System.out.println("coil " + coil + (w[0].equals("up") ? " up" : " down"));
            }
        } catch (ModbusException e) {
            System.err.println("Cannot start the slave: " + e.getMessage());
            System.exit(1);
        }
    }
}
