import com.lanvodex.Config;
import com.lanvodex.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the agent the way a user does (Main with a user config JSON) once per test JVM, linked to
 * the central-server stand-in on Config.tcpPort (test config.properties). Main starts the H2
 * server and the TCP client for the life of the JVM, so every test class shares this one agent.
 * Its folders live in one temp directory, deleted when the JVM ends. In the default package, like
 * the stand-ins, which named packages cannot import.
 */
public final class TestAgent {
    private static Path dir;
    private static CentralServerStub central;
    private static Exception failure;

    private TestAgent() {
    }

    /**
     * Starts the agent (first call only) and returns the stand-in once the agent has linked and
     * its handshake (CLIENT_INIT, INFO_DEVICE) was received and taken.
     */
    public static synchronized CentralServerStub start() throws Exception {
        if (failure != null) {
            throw new IllegalStateException("The agent did not start", failure);
        }
        if (central == null) {
            try {
                dir = Files.createTempDirectory("lanvodex-test");
                Runtime.getRuntime().addShutdownHook(new Thread(TestAgent::deleteDir));
                for (String sub : new String[] {"dist", "gcode", "streams"}) {
                    Files.createDirectories(dir.resolve(sub));
                }
                Path user = Files.writeString(dir.resolve("user.json"), "{\"logFilePath\": \"" + dir.resolve("log/agent.log")
                        + "\", \"distFolderPath\": \"" + dir.resolve("dist") + "\", \"downloadedGcodePath\": \""
                        + dir.resolve("gcode") + "/\", \"streamFolderSavePath\": \"" + dir.resolve("streams")
                        + "\", \"dbFolderPath\": \"" + dir.resolve("db") + "\"}");
                new Config(user.toString());
                central = CentralServerStub.start(Integer.parseInt(Config.tcpPort));
                Main.main(new String[] {user.toString()});
                awaitHandshake(central);
            } catch (Exception e) {
                failure = e;
                throw e;
            }
        }
        return central;
    }

    /** Stops the stand-in and starts a new one on the same port (the agent reconnects within 5 s). */
    public static synchronized CentralServerStub restartCentral() throws Exception {
        central.close();
        central = CentralServerStub.start(Integer.parseInt(Config.tcpPort));
        return central;
    }

    /** The folder holding the agent's log, db, dist, gcode and streams folders. */
    public static Path dir() {
        return dir;
    }

    static CentralServerStub.Received awaitHandshake(CentralServerStub stub) throws Exception {
        if (stub.take("CLIENT_INIT", 20000) == null) {
            throw new IllegalStateException("The agent sent no CLIENT_INIT");
        }
        CentralServerStub.Received info = stub.take("INFO_DEVICE", 10000);
        if (info == null) {
            throw new IllegalStateException("The agent sent no INFO_DEVICE after the init ack");
        }
        return info;
    }

    private static void deleteDir() {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // best effort at JVM exit
        }
    }
}
