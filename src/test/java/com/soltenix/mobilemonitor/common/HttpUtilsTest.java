/*
 * Tests the retry and timeout behaviour of HttpUtils against a local TLS server that sends
 * scripted replies over successive connections. One reply declares ten body bytes but sends three,
 * then either leaves the connection open or resets it; the tests check that a stall ends in
 * failure and that a reset body is fetched again in full.
 */
package com.soltenix.mobilemonitor.common;

import com.soltenix.backendstub.BackendStub;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.applet.utils.DownloadProgressHandler;
import com.soltenix.mobilemonitor.tasks.ConnectionTask;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;

public class HttpUtilsTest extends AppTestBase {

    /**
     * Declares ten body bytes, the length of BODY, so a reply with fewer bytes is cut short.
     */
    private static final String STATUS_200 = "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n";
    private static final String BODY = "0123456789";

    /**
     * A TLS server on this machine, with the backend stand-in's certificate, that answers the n-th
     * connection with the n-th reply. A reply with the whole body is closed; one that is cut
     * short stalls, or with reset the connection is reset as a network failure would.
     */
    private static int serve(final boolean reset, final String... replies) throws Exception {
        final SSLSocketFactory tls = BackendStub.sslContext(BackendStub.STATE.resolve("localhost.jks")).getSocketFactory();
        // Port 0 takes any free port, and the server listens on the loopback address only.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Keeps the accepted sockets referenced, so a stalled connection stays open while the
            // thread sleeps.
            List<Socket> open = new ArrayList<Socket>();
            try {
                for (String reply : replies) {
                    Socket raw = server.accept();
                    open.add(raw);
                    // Runs TLS over the accepted socket as the server side, with the certificate
                    // loaded above.
                    SSLSocket socket = (SSLSocket) tls.createSocket(raw, null, raw.getPort(), false);
                    socket.setUseClientMode(false);
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines up to the blank line that ends a request; a connection
                    // closed first makes readLine return null, and the thread ends in the catch.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    socket.getOutputStream().write(reply.getBytes());
                    socket.getOutputStream().flush();
                    if (reply.endsWith(BODY)) {
                        socket.close();
                    } else if (reset) {
                        // A linger time of zero makes close reset the connection instead of ending
                        // it normally.
                        raw.setSoLinger(true, 0);
                        raw.close();
                    }
                }
                // Holds the stalled connections open for longer than any test waits; as a daemon,
                // the thread does not keep the JVM alive.
                Thread.sleep(120000);
                open.clear();
            } catch (Exception e) {
                // the test is over
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    public void aStalledDownloadEndsInFailure() throws Exception {
        // One try and no pause, so the stall alone decides the outcome.
        host.putSettings("RETRYCOUNTER=1;RETRYINTERVAL=0");
        final int port = serve(false, STATUS_200 + "012");
        // Runs on another thread with a 40-second bound, so a download that never gives up fails
        // the test instead of hanging it.
        FutureTask<HttpUtils.HttpResponse> download = new FutureTask<HttpUtils.HttpResponse>(
                () -> HttpUtils.get("https://localhost:" + port + "/getappleturl", new DownloadProgressHandler() {
                    @Override
                    public void setProgress(int percentage) {
                    }

                    @Override
                    public void downloadFinished() {
                    }
                }, app));
        new Thread(download).start();

        assertEquals(ConnectionTask.ConnectionResult.FAILED, download.get(40, TimeUnit.SECONDS).getResult());
    }

    @Test
    public void aBodyCutOffAfterStatus200IsFetchedAgain() throws Exception {
        // Two tries: the first connection is reset mid-body and the second gets the whole body.
        host.putSettings("RETRYCOUNTER=2;RETRYINTERVAL=0");
        int port = serve(true, STATUS_200 + "012", STATUS_200 + BODY);

        HttpUtils.HttpResponse response = HttpUtils.get("https://localhost:" + port + "/urlconfigdownload", app);
        // Only the second reply's body comes back.
        assertEquals(BODY, new String(response.getContent()));
    }
}
