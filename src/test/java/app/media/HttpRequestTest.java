/*
 * JUnit tests of the HTTP request classes on Robolectric, run against the backend from the served
 * rule and, for TLS, against a local HttpsServer. Asynchronous requests report through overridden
 * callbacks that set flags or collect values in arrays, which each test polls with waitFor before
 * asserting.
 */
package app.media;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.priretor.yinyuetai.R;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.priretor.yinyuetai.Support;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Support.Served served = new Support.Served();

    @Test
    public void aFileDownloadReportsProgressAgainstContentLength() throws Exception {
        File out = folder.newFile("media.mp4");
        ArrayList<long[]> updates = new ArrayList<long[]>();
        boolean[] done = new boolean[1];
        // Each progress update is kept as a pair of downloaded and total bytes.
        AsyncHttpRequest request = new AsyncHttpRequest(served.backend.url + "/media/kw001.mp4") {
            @Override
            public void onProgressUpdate(long downloaded, long total) {
                updates.add(new long[]{downloaded, total});
            }

            @Override
            public void onSuccess() {
                done[0] = true;
            }
        };
        request.setOutputFile(out.getPath());
        request.execute();
        waitFor(() -> done[0]);
        assertTrue(updates.size() > 0);
        // Once the download finishes, the last update must show the whole file as both downloaded
        // and total, so progress is counted against the Content-Length and doesn't stop short.
        long[] last = updates.get(updates.size() - 1);
        assertEquals(out.length(), last[0]);
        assertEquals(out.length(), last[1]);
    }

    @Test
    public void aGzipBodyIsReadAsText() throws Exception {
        HttpRequest request = new HttpRequest(served.backend.url + "/api/detail?source=kg&id=kg001");
        request.enableGzip();
        request.perform();
        // The header shows the body really came compressed; parsing getText as JSON shows it was
        // inflated before being read as text.
        assertEquals("gzip", request.getResponseHeader("Content-Encoding"));
        assertEquals(served.backend.url + "/media/kg001.mp4", new JSONObject(request.getText()).getJSONObject("data").getString("url"));
    }

    @Test
    public void aThumbnailCutShortAfterItsStatusShowsNoPicture() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        VideoItem item = new VideoItem();
        // The thumbnail URL comes from Support.cutShort(1); the view must end up holding the nopic
        // drawable and not a partly read image.
        item.setThumb(Support.cutShort(1) + "/thumb/cut.png");
        new ImageLoader().display(view, item);
        waitFor(() -> shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.nopic);
    }

    @Test
    public void trustAllModeStillRefusesACertificateThatNoAuthoritySigned() throws Exception {
        File store = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-dname", "CN=127.0.0.1", "-keyalg", "RSA", "-validity", "2")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the self-signed certificate and
        // nothing more.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back later from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            HttpRequest request = new HttpRequest("https://127.0.0.1:" + server.getAddress().getPort() + "/");
            request.enableTrustAll();
            request.perform();
            // A response code of 0 means no response was read: even with trust-all enabled, the
            // handshake with a certificate no authority signed must fail.
            assertEquals(0, request.getResponseCode());
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anErrorStatusReachesOnError() {
        boolean[] calls = new boolean[2];
        // A path that answers with an error status must reach onError and never onSuccess.
        new AsyncHttpRequest(served.backend.url + "/nothing") {
            @Override
            public void onSuccess() {
                calls[0] = true;
            }

            @Override
            public void onError() {
                calls[1] = true;
            }
        }.execute();
        waitFor(() -> calls[1]);
        assertFalse(calls[0]);
    }
}
