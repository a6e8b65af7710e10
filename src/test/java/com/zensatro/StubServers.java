/*
 * Manages a separate JVM running stubs.Servers and sends it control requests over HTTPS. start
 * launches the process only when nothing accepts connections on port 8443, then polls until
 * something does. Every other method is a thin wrapper around call, which sends a request to a
 * path under the control prefix and turns any answer other than 200 into an exception. The
 * servers' state lives in that process, so a change made through state, application, reply or
 * valvadorStatus affects every later request until reset reloads the seeds.
 */
package com.zensatro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in servers (stubs.Servers: business API on 8443, Valvador on 443) in a JVM of
 * their own, once for all tests and Robolectric sandboxes, and drives their control endpoints.
 */
public final class StubServers {

    /**
     * Every control path is appended to this base, so all control calls go to the business
     * server's port.
     */
    private static final String CONTROL = "https://localhost:8443/_stub/";

    private StubServers() {}

    /**
     * synchronized so that two callers in this JVM cannot both see the port closed and launch two
     * processes; a server already answering on 8443 is reused as it is.
     */
    public static synchronized void start() {
        if (answers()) {
            return;
        }
        try {
            File log = new File("target/stubs.log");
            log.getParentFile().mkdirs();
            // The child gets the same java binary and class path as the test JVM, so stubs.Servers
            // loads from the test classes; its stdout and stderr both append to target/stubs.log.
            final Process process = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Dstubs.dir=" + new File("stubs").getAbsolutePath(),
                    "-Dstubs.keystore=" + new File("target/stub-certs/server.jks").getAbsolutePath(),
                    "stubs.Servers")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                    .start();
            // Destroys the child when this JVM exits; without the hook the servers would keep
            // holding their ports after the tests end.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls every 100 ms for up to 300 tries, about 30 seconds, and checks whether the
            // process is still alive on each try, so a crash is reported at once rather than after
            // the timeout.
            for (int i = 0; i < 300 && !answers(); i++) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("stub servers exited, see " + log);
                }
                Thread.sleep(100);
            }
            if (!answers()) {
                throw new IllegalStateException("stub servers did not start, see " + log);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so code further up the stack still sees
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Reloads both seeds. */
    public static void reset() {
        call("POST", "reset", "");
    }

    /** Approves the PayPal payment of that invoice; the app's completion call then marks it paid. */
    public static void approve(int invoiceId) {
        call("POST", "approve?invoice=" + invoiceId, "");
    }

    /** Merges the top-level keys of a JSON object into the application description. */
    public static void application(String json) {
        call("POST", "application", json);
    }

    /** The business server's whole in-memory state as JSON. */
    public static String state() {
        return call("GET", "state", null);
    }

    /** Merges the top-level keys of a JSON object into the business server's state. */
    public static void state(String json) {
        call("POST", "state", json);
    }

    /** The business server answers the next such request with that status and body. */
    public static void reply(String method, String path, int status, String body) {
        // The query values are concatenated as given, so method and path must not contain
        // characters such as & or spaces.
        call("POST", "reply?method=" + method + "&path=" + path + "&status=" + status, body);
    }

    /** The Valvador server answers the next such request with that HTTP status. */
    public static void valvadorStatus(String method, String path, int status) {
        call("POST", "valvador_status?method=" + method + "&path=" + path + "&status=" + status, "");
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String call(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            connection.setRequestMethod(method);
            // A null body sends no request body at all, as the state() GET does; an empty string
            // still opens the output stream and sends zero bytes, which the POST wrappers rely on.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For a status of 400 and above the body comes from the error stream, where
            // getInputStream would throw. Reading the body before checking the status puts the
            // server's message into the exception.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Anything but exactly 200, including other 2xx codes, counts as a failure.
                if (status != 200) {
                    throw new IllegalStateException(method + " " + path + " answered " + status + ": " + text);
                }
                return text;
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so the wrappers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
