/*
 * Integration tests that start the agent through TestAgent and check it against the central server
 * that TestAgent.start returns. They cover the files the agent writes, its HTTP API, the stored
 * device identity and the messages exchanged over the link, including a reconnect after the
 * central server restarts. Each test calls TestAgent.start before anything else.
 */
import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Client.NettyClientMessageHandler;
import com.lanvodex.Netty.Message.proto.NettyProto;
import com.lanvodex.tcp.TCPMain;
import com.lanvodex.tcp.commands.Device;
import com.lanvodex.tcp.commands.proto.TCPMessage;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent starts from a user config, makes its device identity, links to the central
 * server (handshake, reconnect) and answers info queries.
 */
class AgentStartAndLinkTest {

    @Test
    void startWritesLogMakesDatabaseAndAnswersHttp() throws Exception {
        TestAgent.start();
        assertTrue(Files.size(TestAgent.dir().resolve("log/agent.log")) > 0, "log file written");
        assertTrue(Files.exists(TestAgent.dir().resolve("db/lanvodex.mv.db")), "H2 database made");
        // /api/models serves here only as a route that must answer 200 once the HTTP server
        // listens on Config.port.
        HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + Config.port + "/api/models")
                .toURL().openConnection();
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    @Test
    void deviceIdentityRowIsMadeAndUsedOnTheLink() throws Exception {
        TestAgent.start();
        Device device = Device.getDevicesInfoFromDB();
        assertNotNull(device);
        assertEquals("c3pdevice", device.getDeviceNickName());
        // The UUID must be a prefix, an underscore and a 36-character hex-and-dash UUID.
        // TCPMain.device must hold this same value after startup.
        assertTrue(device.getDeviceUUID().matches(".+_[0-9a-f-]{36}"), device.getDeviceUUID());
        assertEquals(device.getDeviceUUID(), TCPMain.device.getDeviceUUID());
    }

    @Test
    void handshakeAfterReconnectSendsInitThenInfoDevice() throws Exception {
        TestAgent.start();
        CentralServerStub central = TestAgent.restartCentral();
        // the old link is dropped: the shared context is cleared and sends are dropped, not thrown
        for (int i = 0; i < 100 && NettyClientMessageHandler.getCtx() != null; i++) {
            // Up to 100 polls of 50 ms, about 5 s, for the agent to notice that the old link is
            // gone.
            Thread.sleep(50);
        }
        assertNull(NettyClientMessageHandler.getCtx());
        // The test fails if this throws while the context is null.
        ClientOutboundMessageService.sendProtobufString("dropped");

        // CLIENT_INIT must carry the stored device UUID as its content, and INFO_DEVICE must
        // arrive after it.
        CentralServerStub.Received init = central.take("CLIENT_INIT", 15000);
        assertNotNull(init, "no reconnect");
        String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
        assertEquals(deviceUUID, init.content);
        CentralServerStub.Received info = central.take("INFO_DEVICE", 5000);
        assertNotNull(info, "no INFO_DEVICE after the init ack");
        assertEquals(deviceUUID, ((NettyProto.InfoDevice) info.proto).getDeviceUUID());
        // A single connection on the restarted server shows the reconnect did not open duplicate
        // links.
        assertEquals(1, central.connections());
    }

    @Test
    void infoQueryAndCommandAreAnsweredUnreadableLinesDropped() throws Exception {
        CentralServerStub central = TestAgent.start();
        // Two unreadable lines go first. The info query after them must still be answered, which
        // shows bad lines are dropped without breaking the link.
        central.send("RAW not a message");
        central.send("RAW $");
        central.send("QUERY_INFO_DEVICE DEVICE");
        CentralServerStub.Received info = central.take("INFO_DEVICE", 5000);
        assertNotNull(info);
        NettyProto.InfoDevice device = (NettyProto.InfoDevice) info.proto;
        assertEquals(Device.getDevicesInfoFromDB().getDeviceUUID(), device.getDeviceUUID());
        assertEquals(Config.version, device.getDeviceSoftwareVersion());

        // send returns the message UUID it generated, and the reply must echo it so replies can be
        // matched to requests.
        String uuid = central.send("COMMAND deviceStatus");
        CentralServerStub.Received reply = central.take("COMMAND", 5000);
        assertNotNull(reply);
        TCPMessage.tcpMessage command = (TCPMessage.tcpMessage) reply.proto;
        assertEquals(uuid, command.getMessageUUID());
        assertEquals(TCPMain.device.getDeviceUUID(), command.getDeviceUUID());
        // reply.inner holds the decoded payload carried inside the COMMAND message.
        assertEquals("Logged In", ((TCPMessage.DeviceStatus) reply.inner).getDeviceStatus());
    }
}
