package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server (MediaActions.baseUrl): a small HTTP server on loopback
 * that answers the app's API from stubs/data (catalogue.tsv and lrc/*.lrc), serves thumbnails,
 * media that ffmpeg makes on first request, an HLS master playlist for "hls" items, and the FFmpeg
 * stand-in libraries built into target/native.
 */
public class Backend {
    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
    public static final File LIBS = new File("target/native");

    public final String url;
    /** The request headers of the last request served. */
    public volatile Map<String, String> lastHeaders;
    private final ServerSocket server;
    private final List<String[]> catalogue = new ArrayList<>();
    private final File mediaDir;

    public Backend() throws IOException {
        for (String line : Files.readAllLines(new File(DATA, "catalogue.tsv").toPath())) {
            if (!line.startsWith("#") && !line.isBlank()) {
                catalogue.add(line.split("\t"));
            }
        }
        mediaDir = Files.createTempDirectory("backend-media").toFile();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        url = "http://127.0.0.1:" + server.getLocalPort();
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One request and its response on a connection; header names are sent as written here. */
    private static class Exchange {
        String path;
        String query;
        final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        OutputStream out;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            Exchange ex = new Exchange();
            String[] line = readLine(in).split(" ");
            URI uri = new URI(line.length > 1 ? line[1] : "/");
            ex.path = uri.getPath();
            ex.query = uri.getRawQuery();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    ex.requestHeaders.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
            }
            ex.out = socket.getOutputStream();
            handle(ex);
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void handle(Exchange ex) throws IOException {
        lastHeaders = ex.requestHeaders;
        String path = ex.path;
        Map<String, String> q = query(ex.query);
        try {
            if (path.equals("/api/list") || path.equals("/api/search")) {
                json(ex, list(q, path.endsWith("search")));
            } else if (path.equals("/api/detail")) {
                json(ex, detail(q));
            } else if (path.equals("/api/lrc/search")) {
                json(ex, lrcSearch(q));
            } else if (path.equals("/api/lrc/detail")) {
                json(ex, lrcDetail(q));
            } else if (path.startsWith("/libs/") && path.split("/").length == 4) {
                file(ex, new File(LIBS, path.split("/")[3]), "application/octet-stream");
            } else if (path.startsWith("/thumb/") && item(path.substring(7).replace(".png", "")) != null) {
                send(ex, 200, "image/png", thumb(path.substring(7)));
            } else if (path.startsWith("/media/") && item(path.substring(7).replace(".mp4", "")) != null) {
                file(ex, media(path.substring(7).replace(".mp4", "")), "video/mp4");
            } else if (path.startsWith("/hls/")) {
                hls(ex, path.split("/"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("status", 0).put("msg", msg);
    }

    private String[] item(String id) {
        for (String[] row : catalogue) {
            if (row[1].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private JSONObject list(Map<String, String> q, boolean search) throws Exception {
        int page, size;
        try {
            page = Integer.parseInt(q.get("page"));
            size = Integer.parseInt(q.get("size"));
        } catch (Exception e) {
            return fail("参数错误");
        }
        String keyword = q.getOrDefault("keyword", "");
        if (page < 1 || size < 1 || (search && keyword.isEmpty())) {
            return fail("参数错误");
        }
        String source = q.getOrDefault("source", "");
        List<String[]> found = new ArrayList<>();
        for (String[] row : catalogue) {
            if ((source.isEmpty() || row[0].equals(source)) && (!search || row[2].contains(keyword) || row[3].contains(keyword))) {
                found.add(row);
            }
        }
        if (search && found.isEmpty()) {
            return fail("未找到相关视频");
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            String[] row = found.get(i);
            String thumb = row[7].equals("no") ? "" : url + "/thumb/" + row[1] + (row[7].equals("broken") ? ".jpg" : ".png");
            items.put(new JSONObject().put("id", row[1]).put("source", row[0]).put("title", row[2]).put("artists", row[3])
                    .put("duration", row[4]).put("date", row[5]).put("definition", row[6]).put("thumb", thumb));
        }
        return ok(new JSONObject().put("pages", (found.size() + size - 1) / size).put("list", items));
    }

    private JSONObject detail(Map<String, String> q) throws Exception {
        String[] row = item(q.getOrDefault("id", ""));
        if (row == null || !row[0].equals(q.get("source"))) {
            return fail("视频不存在");
        }
        String media = row[8].equals("hls") ? "/hls/" + row[1] + "/index.m3u8" : "/media/" + row[1] + ".mp4";
        return ok(new JSONObject().put("url", url + media));
    }

    private JSONObject lrcSearch(Map<String, String> q) throws Exception {
        String keyword = q.getOrDefault("keyword", "").trim();
        if (keyword.isEmpty()) {
            return fail("请输入关键字");
        }
        JSONArray found = new JSONArray();
        File[] files = new File(DATA, "lrc").listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            String lrc = Files.readString(f.toPath());
            String title = tag(lrc, "ti"), artists = tag(lrc, "ar");
            for (String word : keyword.split("\\s+")) {
                if (title.contains(word) || artists.contains(word)) {
                    found.put(new JSONObject().put("id", f.getName().replace(".lrc", "")).put("artists", artists).put("duration", lastTime(lrc)));
                    break;
                }
            }
        }
        return found.length() == 0 ? fail("未找到相关歌词") : ok(new JSONObject().put("list", found));
    }

    private JSONObject lrcDetail(Map<String, String> q) throws Exception {
        File f = new File(new File(DATA, "lrc"), q.getOrDefault("id", "") + ".lrc");
        if (q.getOrDefault("id", "").contains("/") || !f.isFile()) {
            return fail("歌词不存在");
        }
        return ok(new JSONObject().put("lrc", Files.readString(f.toPath())));
    }

    private static String tag(String lrc, String name) {
        Matcher m = Pattern.compile("\\[" + name + ":(.*?)\\]").matcher(lrc);
        return m.find() ? m.group(1) : "";
    }

    /** The latest time tag of a lyric, as "mm:ss". */
    private static String lastTime(String lrc) {
        Matcher m = Pattern.compile("\\[(\\d+):(\\d+)").matcher(lrc);
        int last = 0;
        while (m.find()) {
            last = Math.max(last, Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)));
        }
        return String.format("%02d:%02d", last / 60, last % 60);
    }

    private static byte[] thumb(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A two-second test video with a tone, made by ffmpeg on first request. */
    private synchronized File media(String id) throws Exception {
        File f = new File(mediaDir, id + ".mp4");
        if (!f.exists()) {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", "-movflags", "+faststart", f.getPath())
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg: " + log);
            }
        }
        return f;
    }

    /** index.m3u8 redirects to master.m3u8, which lists two variants; each variant lists the item's media. */
    private void hls(Exchange ex, String[] parts) throws Exception {
        String[] row = parts.length >= 4 ? item(parts[2]) : null;
        String id = row == null ? "" : row[1];
        if (row == null || !row[8].equals("hls")) {
            send(ex, 404, "text/plain", "not found".getBytes());
        } else if (parts.length == 4 && parts[3].equals("index.m3u8")) {
            ex.responseHeaders.put("Location", url + "/hls/" + id + "/master.m3u8");
            send(ex, 302, "text/plain", new byte[0]);
        } else if (parts.length == 4 && parts[3].equals("master.m3u8")) {
            String master = "#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=500000,BANDWIDTH=640000,RESOLUTION=640x360\nlow/index.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720\n/hls/" + id + "/high/index.m3u8\n";
            send(ex, 200, "application/vnd.apple.mpegurl", master.getBytes());
        } else if (parts.length == 5 && parts[4].equals("index.m3u8")) {
            String variant = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n" + url + "/media/" + id + ".mp4\n#EXT-X-ENDLIST\n";
            send(ex, 200, "application/vnd.apple.mpegurl", variant.getBytes());
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private void json(Exchange ex, JSONObject body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        String accept = ex.requestHeaders.get("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            data = out.toByteArray();
            ex.responseHeaders.put("Content-Encoding", "gzip");
        }
        send(ex, 200, "application/json; charset=utf-8", data);
    }

    private static void file(Exchange ex, File f, String type) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes());
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static void send(Exchange ex, int code, String type, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code < 300 ? " OK" : code < 400 ? " Found" : " Error") + "\r\n");
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
        for (Map.Entry<String, String> h : ex.responseHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        ex.out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
        ex.out.write(body);
        ex.out.flush();
    }
}
