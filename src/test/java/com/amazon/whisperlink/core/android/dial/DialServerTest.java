/*
 * Tests the core's DIAL server over real sockets and holds helpers that the other DIAL tests
 * reuse. startCoreAndDialServer fixes a free port in a system property before starting, and appUrl
 * builds the apps URL from the local inet IPv4 route and that port. search multicasts an SSDP
 * M-SEARCH on loopback and fetches the description behind a matching answer. http, status and
 * header form a small HTTP/1.1 client and parser. The test takes Echo through discovery, status,
 * launch, dial_data, stop, relaunch and refused requests.
 */
package com.amazon.whisperlink.core.android.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.WhisperlinkConfig;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DialServerTest {
    /**
     * The SSDP search target for DIAL; answers must echo it in their ST header.
     */
    static final String DIAL_SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";

    @Test
    public void theCoreAnswersDialSearchesAndLaunchesAndStopsTheInstalledApp() throws Exception {
        CoreTestSupport.installTestApp();
        assertNotNull("the core starts its DIAL host service", startCoreAndDialServer());
        String appUrl = appUrl();

        String[] found = search(DIAL_SEARCH_TARGET, appUrl, 5000);
        assertNotNull("a DIAL search is answered with the device's LOCATION", found);
        // found[1] is the device description fetched from LOCATION, which must declare the DIAL
        // device type.
        assertTrue(found[1].contains("<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"));

        String state = http("GET", appUrl + "Echo", null, null);
        assertEquals(200, status(state));
        assertTrue(state, state.contains("<name>Echo</name>") && state.contains("<state>stopped</state>"));

        String launched = http("POST", appUrl + "Echo", "text/plain; charset=\"utf-8\"", "v=1");
        // A launch answers 201 with a LOCATION naming the run resource as a path relative to the
        // server.
        assertEquals(201, status(launched));
        assertEquals("/apps/Echo/run", header(launched, "LOCATION"));
        Intent launch = shadowOf(CoreTestSupport.context()).getNextStartedActivity();
        assertEquals(CoreTestSupport.TEST_APP_ACTIVITY, launch.getComponent().getClassName());
        assertEquals("v=1", launch.getStringExtra(WhisperlinkConfig.LAUNCH_INTENT_EXTRA_PARAMETER));

        // The body is split on '&' and '=' and percent-decoded: k becomes "a b", n becomes "1",
        // and flag, with no '=', becomes an empty element.
        assertEquals(200, status(http("POST", appUrl + "Echo/dial_data", "text/plain", "k=a%20b&n=1&flag")));
        CoreTestSupport.runInForeground(CoreTestSupport.TEST_APP);
        state = http("GET", appUrl + "Echo", null, null);
        assertTrue(state, state.contains("<state>running</state>")
                && state.contains("<link rel=\"run\" href=\"" + appUrl + "Echo/run\"/>")
                && state.contains("<k>a b</k>") && state.contains("<n>1</n>") && state.contains("<flag></flag>"));

        assertEquals(200, status(http("DELETE", appUrl + "Echo/run", null, null)));
        assertTrue(shadowOf(CoreTestSupport.context()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // With no app in the foreground, Echo reads as stopped again and can be relaunched with
        // new parameters.
        CoreTestSupport.runInForeground(null);
        state = http("GET", appUrl + "Echo", null, null);
        assertEquals(200, status(state));
        assertTrue(state, state.contains("<state>stopped</state>"));
        assertEquals(201, status(http("POST", appUrl + "Echo", "text/plain; charset=\"utf-8\"", "v=2")));
        assertEquals("v=2", shadowOf(CoreTestSupport.context()).getNextStartedActivity()
                .getStringExtra(WhisperlinkConfig.LAUNCH_INTENT_EXTRA_PARAMETER));
        // The body may arrive after the request's head.
        assertEquals(201, status(http("POST", appUrl + "Echo", "text/plain", "v=3", 300)));
        assertEquals("v=3", shadowOf(CoreTestSupport.context()).getNextStartedActivity()
                .getStringExtra(WhisperlinkConfig.LAUNCH_INTENT_EXTRA_PARAMETER));

        assertEquals(404, status(http("GET", appUrl + "Unknown", null, null)));
        assertEquals(404, status(http("POST", appUrl + "Unknown", "text/plain", "v=1")));
        // Launch bodies are refused with 400 unless they are text/plain in UTF-8: JSON fails, and
        // so does a latin1 charset.
        assertEquals(400, status(http("POST", appUrl + "Echo", "application/json", "{}")));
        assertEquals(400, status(http("POST", appUrl + "Echo", "text/plain; charset=latin1", "v=1")));
    }

    /**
     * Starts the core with its DIAL server on a free port.
     */
    static DialUpnpManager startCoreAndDialServer() throws Exception {
        // The port goes into the system property before the core starts, so the DIAL server and
        // appUrl() use the same value.
        System.setProperty(DialUpnpManager.DIAL_PORT_PROPERTY, String.valueOf(CoreTestSupport.freePort()));
        CoreTestSupport.startCore();
        return CoreTestSupport.startDialServer();
    }

    static String appUrl() {
        // The result is http, then the local device's inet IPv4, a colon, the DIAL port, and
        // "/apps/".
        return "http://" + WhisperLinkUtil.getLocalDevice(true).getRoutes().get("inet").getIpv4() + ":"
                + System.getProperty(DialUpnpManager.DIAL_PORT_PROPERTY) + "/apps/";
    }

    /**
     * Multicasts an M-SEARCH on lo; of the answers, the LOCATION and description of the device
     * whose description carries the Application-URL, or null when none answers in time.
     */
    static String[] search(String target, String appUrl, int millis) throws Exception {
        InetAddress group = InetAddress.getByName("239.255.255.250");
        // The socket is bound to an ephemeral loopback port and sends on the loopback interface,
        // so the search reaches the stacks running on this machine.
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            // MX: 1 asks responders to answer within one second of receiving the search.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: " + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(search, search.length, group, 1900));
            long end = System.currentTimeMillis() + millis;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < end) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                // The timeout is what remains of the overall wait, at least 1 ms because
                // setSoTimeout treats 0 as wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the wait is used up, so the loop ends and null is returned.
                    break;
                }
                String response = new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8);
                String location = header(response, "LOCATION");
                // Only a 200 answer for this same target that has a LOCATION is followed, so
                // answers to other searches on the group are skipped.
                if (status(response) == 200 && target.equals(header(response, "ST")) && location != null) {
                    String description = http("GET", location, null, null);
                    // Several stacks may answer; the one whose description's Application-URL
                    // header equals appUrl is the core's DIAL server.
                    if (appUrl.equals(header(description, "Application-URL"))) {
                        return new String[] { location, description };
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the request in one write and returns the whole answer.
     */
    static String http(String method, String url, String contentType, String body) throws Exception {
        return http(method, url, contentType, body, 0);
    }

    /**
     * Sends the request, its body that many milliseconds after its head (0: in one write), and
     * returns the whole answer.
     */
    static String http(String method, String url, String contentType, String body, int pause) throws Exception {
        URL u = new URL(url);
        // A null body is sent as zero bytes with Content-Length 0.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Connection: close makes the server end the connection after its answer, which is what
        // ends the read loop below.
        StringBuilder request = new StringBuilder(method + " " + u.getFile() + " HTTP/1.1\r\nHost: "
                + u.getHost() + "\r\nConnection: close\r\nContent-Length: " + content.length + "\r\n");
        if (contentType != null) {
            request.append("Content-Type: ").append(contentType).append("\r\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        // With no pause the body goes out in the same write as the head.
        if (pause == 0) {
            out.write(content);
        }
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            socket.setSoTimeout(10000);
            OutputStream os = socket.getOutputStream();
            os.write(out.toByteArray());
            if (pause > 0) {
                // The head is flushed before the sleep, so the server receives it alone and has to
                // wait for the body.
                os.flush();
                Thread.sleep(pause);
                os.write(content);
            }
            os.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, so the loop reads until the server closes; the
            // 10000 ms socket timeout bounds a server that never does.
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            return answer.toString("UTF-8");
        }
    }

    static int status(String answer) {
        // The status line splits as "HTTP/1.1", "200", "OK", so the second part is the code; this
        // reads SSDP answers as well as HTTP ones.
        return Integer.parseInt(answer.split(" ", 3)[1]);
    }

    static String header(String answer, String name) {
        // Only the head is searched, up to the first blank line. Names are compared
        // case-insensitively, so "Location: x" matches "LOCATION" and yields "x" trimmed. The
        // first match wins, and null means the header is absent.
        for (String line : answer.split("\r\n\r\n", 2)[0].split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
