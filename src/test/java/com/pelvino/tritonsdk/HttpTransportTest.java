package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A response body that breaks off while it is read does not count as a success. */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {

    @Test
    public void aBodyCutOffMidStreamLeavesNoSuccessStatus() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getInputStream().read(new byte[1024]);
                    OutputStream out = client.getOutputStream();
                    // one chunk of a longer body, then the connection closes
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            answer.start();
            HttpTransport transport = new HttpTransport();
            HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.getLocalPort() + "/contacts",
                    RequestType.GET_ALL_CONTACTS, HttpConstants.HttpMethod.GET, null);
            transport.isValid(request);
            answer.join();
            assertEquals(-1, transport.getStatusCode());
        }
    }
}
