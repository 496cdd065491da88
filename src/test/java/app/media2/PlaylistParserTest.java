/*
 * JUnit tests of PlaylistParser: URL resolution against the master playlist's address, and reading
 * variant streams from HLS masters fetched over HTTP from a server on loopback. Each parse call
 * starts its own server, so tests share no state.
 */
package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class PlaylistParserTest {
    /** Serves one body at /dir/master.m3u8 on loopback, with /show/index.m3u8 redirecting there, and parses it from path. */
    private static ArrayList parse(String path, String body) throws Exception {
        // Port 0 picks a free port; the server is stopped with no delay in the finally block once
        // parsing returns.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/show/index.m3u8", ex -> {
            ex.getResponseHeaders().add("Location", "/dir/master.m3u8");
            // A 302 with no body sends the client on to the master, which exercises resolution
            // against the final URL.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/dir/master.m3u8", ex -> {
            byte[] data = body.getBytes();
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        try {
            return new PlaylistParser("http://127.0.0.1:" + server.getAddress().getPort() + path, null).parseVariants();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resolvesAbsoluteDomainRelativeAndRelativeUrls() {
        PlaylistParser parser = new PlaylistParser("http://host.test:8080/a/b/master.m3u8", null);
        assertEquals("https://cdn.test/x.m3u8", parser.resolveUrl("https://cdn.test/x.m3u8"));
        assertEquals("http://host.test:8080/v/hi.m3u8", parser.resolveUrl("/v/hi.m3u8"));
        // Surrounding whitespace and the carriage return are trimmed and the backslash becomes a
        // slash, then the path resolves against /a/b/.
        assertEquals("http://host.test:8080/a/b/lo/index.m3u8", parser.resolveUrl(" lo\\index.m3u8\r"));
        // A base with no path resolves relative names against the root.
        assertEquals("http://host.test/v.m3u8", new PlaylistParser("http://host.test", null).resolveUrl("v.m3u8"));
    }

    @Test
    public void readsBandwidthAndResolutionWhereverTheyStand() throws Exception {
        // The attributes appear in different orders; AVERAGE-BANDWIDTH must not be taken for
        // BANDWIDTH, and a row without RESOLUTION still yields a variant.
        ArrayList variants = parse("/dir/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=900000,BANDWIDTH=2560000,RESOLUTION=1280x720\nhigh.m3u8\n"
                + "#EXT-X-STREAM-INF:CODECS=\"mp4a.40.2\",BANDWIDTH=64000\naudio.m3u8\n");
        assertEquals(3, variants.size());
        // Bandwidth is bits per second divided by 1000: 1280000 gives 1280kbps.
        assertEquals("1280kbps", ((Map) variants.get(0)).get("bandwidth"));
        assertEquals("640x360", ((Map) variants.get(0)).get("resolution"));
        assertEquals("2560kbps", ((Map) variants.get(1)).get("bandwidth"));
        assertEquals("1280x720", ((Map) variants.get(1)).get("resolution"));
        assertEquals("64kbps", ((Map) variants.get(2)).get("bandwidth"));
        // A missing resolution is an empty string, not null.
        assertEquals("", ((Map) variants.get(2)).get("resolution"));
        assertTrue(((String) ((Map) variants.get(2)).get("url")).endsWith("/dir/audio.m3u8"));
    }

    @Test
    public void crlfRowsGiveTheLastAttributeWithoutTheCarriageReturn() throws Exception {
        // Each row ends with a different attribute, so a carriage return left on the value would
        // spoil the bandwidth in the first row and the resolution in the second.
        ArrayList variants = parse("/dir/master.m3u8", "#EXTM3U\r\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360,BANDWIDTH=1280000\r\nlow.m3u8\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720\r\nhigh.m3u8\r\n");
        assertEquals("1280kbps", ((Map) variants.get(0)).get("bandwidth"));
        assertEquals("1280x720", ((Map) variants.get(1)).get("resolution"));
    }

    @Test
    public void relativeVariantsResolveAgainstTheRedirectedMaster() throws Exception {
        ArrayList variants = parse("/show/index.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=640000\nmid/index.m3u8\n");
        // mid/index.m3u8 resolves under /dir/, the redirect target, not under /show/.
        assertTrue(((String) ((Map) variants.get(0)).get("url")).endsWith("/dir/mid/index.m3u8"));
    }

    @Test
    public void aBodyThatIsNoPlaylistOrAFailedDownloadGivesNoVariants() throws Exception {
        assertEquals(0, parse("/dir/master.m3u8", "<html>not a playlist</html>").size());
        // The connection to port 1 on loopback is expected to be refused, so the download fails
        // and the list comes back empty with no exception.
        assertEquals(0, new PlaylistParser("http://127.0.0.1:1/master.m3u8", null).parseVariants().size());
    }
}
