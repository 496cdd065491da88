package app.media;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import com.priretor.yinyuetai.Support;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        long[] last = updates.get(updates.size() - 1);
        assertEquals(out.length(), last[0]);
        assertEquals(out.length(), last[1]);
    }

    @Test
    public void aGzipBodyIsReadAsText() throws Exception {
        HttpRequest request = new HttpRequest(served.backend.url + "/api/detail?source=kg&id=kg001");
        request.enableGzip();
        request.perform();
        assertEquals("gzip", request.getResponseHeader("Content-Encoding"));
        assertEquals(served.backend.url + "/media/kg001.mp4", new JSONObject(request.getText()).getJSONObject("data").getString("url"));
    }

    @Test
    public void anErrorStatusReachesOnError() {
        boolean[] calls = new boolean[2];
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
