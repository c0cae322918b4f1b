/*
 * Checks ModbusStartSource against a ModbusSlaveStub on a free loopback port, with a
 * CountingManager that only counts triggers. A coil already high at connect must not trigger. A
 * stop followed at once by a start must leave one poll loop, since two loops would count two
 * triggers for one edge. A slave that goes away and comes back on the same port must be
 * reconnected without restarting the source. The address reaches the source through the static
 * GlobalSettings fields, set before it is created.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** The rules the Modbus start rests on, against the Modbus slave stand-in (no GUI). */
class ModbusStartSourceTest {

    /** Counts triggers instead of starting heats. */
    static class CountingManager extends ExternalStartManager {
        /**
         * Incremented on the poll thread and read on the test thread.
         */
        final AtomicInteger triggers = new AtomicInteger();
        @Override public void onTrigger(String sourceName, long startOffsetMs) { triggers.incrementAndGet(); }
        @Override public void notifyStatusChanged() {}
        @Override public void notifyStabilityChanged() {}
    }

    @Test
    void heldCoilIsNoEdgeRestartLeavesOneLoopAndStoppedSlaveIsReconnected() throws Exception {
        int port;
        // Binds port 0 on loopback and closes at once, keeping only the number the OS picked for
        // the slave.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        GlobalSettings.modbusIp = "127.0.0.1";
        GlobalSettings.modbusPort = port;
        CountingManager manager = new CountingManager();
        ModbusStartSource source = new ModbusStartSource(manager);
        ModbusSlaveStub slave = new ModbusSlaveStub(port);
        try {
            slave.setCoil(ModbusSlaveStub.COIL_REF, true); // already high when the source connects
            source.startMonitoring();
            await(source::isConnected);
            // A pause after connecting, so a trigger caused by the coil that was already high
            // would have been counted by now.
            Thread.sleep(300);
            assertEquals(0, manager.triggers.get(), "a coil high at connect is not a rising edge");

            // Stop and start at once, as the settings dialog does: one poll loop must remain.
            source.stopMonitoring();
            source.startMonitoring();
            // Lets the restarted loop connect and read the coils low before the edge.
            Thread.sleep(500);
            // COIL_REF + COIL_COUNT - 1 is the top address of the polled range, so the edge lands
            // on its upper end.
            slave.setCoil(ModbusSlaveStub.COIL_REF + ModbusSlaveStub.COIL_COUNT - 1, true); // last polled coil
            await(() -> manager.triggers.get() > 0);
            // Waits past the first trigger so a second loop's trigger would still show up in the
            // count.
            Thread.sleep(300);
            assertEquals(1, manager.triggers.get(), "one rising edge, one trigger");

            slave.close();
            await(() -> !source.isConnected());
            // Same port, new slave: reconnection has to come from the running source alone.
            slave = new ModbusSlaveStub(port);
            await(source::isConnected);
        } finally {
            source.stopMonitoring();
            slave.close();
        }
    }

    interface Cond { boolean get(); }

    /**
     * Polls every 50 ms and fails after 10 s.
     */
    static void await(Cond cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !cond.get(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("timed out");
    }
}
