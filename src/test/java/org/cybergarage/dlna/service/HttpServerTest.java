/*
 * Runs the static HttpServer against a fresh temporary document root for each test. Fixture files
 * are written inside it, with one file placed just outside it. Each test resets the server's
 * static settings, starts it on a free port and stops it afterwards. `request` opens a new socket
 * per call, writes the raw request bytes, half-closes the socket and reads until the server
 * closes. The tests then check status lines, headers and bodies as plain text.
 */
package org.cybergarage.dlna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpServer as a file server over a temporary document root, spoken to in raw HTTP.
 */
public class HttpServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File root;

    @Before
    public void setUp() throws Exception {
        // The root is a subfolder, so `secret.txt`, written one level up, lies outside it. That
        // file is the target of the `../` check.
        root = folder.newFolder("root");
        Files.writeString(new File(root, "a.txt").toPath(), "abcdefghij");
        // A name containing < and > tests both URL-encoding in links and HTML-escaping in the
        // listing text.
        Files.writeString(new File(root, "<b>.txt").toPath(), "x");
        new File(root, "sub").mkdir();
        Files.writeString(new File(folder.getRoot(), "secret.txt").toPath(), "secret");
        // The server's settings are static and outlive a test, so every field is set again before
        // each start.
        HttpServer.uri = null;
        HttpServer.document_root = root.getPath();
        // Port 0 asks for any free port. The tests connect to `HttpServer.port`, relying on
        // `start` to store the port actually bound there.
        HttpServer.port = 0;
        HttpServer.start();
    }

    @After
    public void tearDown() {
        // The static server must be stopped each time so the next `setUp` can start it again.
        HttpServer.stop();
    }

    private static String request(String raw) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", HttpServer.port)) {
            OutputStream out = socket.getOutputStream();
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Half-closing tells the server the request is complete. `readAllBytes` then returns
            // only when the server closes its side.
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFilesWholeHeadAndByRange() throws Exception {
        String get = request("GET /a.txt HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(get.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(get.contains("Content-Type: text/plain\r\n"));
        assertTrue(get.contains("Content-Length: 10\r\n"));
        assertTrue(get.endsWith("\r\n\r\nabcdefghij"));
        String head = request("HEAD /a.txt HTTP/1.1\r\n\r\n");
        assertTrue(head.contains("Content-Length: 10\r\n"));
        assertTrue(head.endsWith("Connection: close\r\n"));
        // Range ends are inclusive: bytes 2-5 of "abcdefghij" are four bytes, "cdef", with total
        // length 10 in `Content-Range`.
        String closed = request("GET /a.txt HTTP/1.1\r\nRange: bytes=2-5\r\n\r\n");
        assertTrue(closed.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(closed.contains("Content-Length: 4\r\nContent-Range: bytes 2-5/10\r\n"));
        assertTrue(closed.endsWith("\r\n\r\ncdef"));
        // An open range runs to the last byte: 7- becomes 7-9, three bytes, "hij".
        String open = request("GET /a.txt HTTP/1.1\r\nRange: bytes=7-\r\n\r\n");
        assertTrue(open.contains("Content-Length: 3\r\nContent-Range: bytes 7-9/10\r\n"));
        assertTrue(open.endsWith("\r\n\r\nhij"));
    }

    @Test
    public void listsFoldersAndRefusesWhatItCannotServe() throws Exception {
        String top = request("GET / HTTP/1.1\r\n\r\n");
        // The link target is percent-encoded (%3C, %3E) while the link text is HTML-escaped.
        assertTrue(top.contains("<a href=\"%3Cb%3E.txt\">&lt;b&gt;.txt</a>"));
        assertTrue(top.contains("<a href=\"sub/\">sub/</a>"));
        // The root listing has no parent link; the subfolder listing has both a parent link and a
        // root link.
        assertTrue(!top.contains("返回上一级"));
        String sub = request("GET /sub/ HTTP/1.1\r\n\r\n");
        assertTrue(sub.contains("<a href=\"../\">返回上一级</a>") && sub.contains("<a href=\"/\">返回根目录</a>"));
        assertTrue(request("GET /missing.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        // A path that climbs above the root is refused with 403, rather than serving `secret.txt`
        // or reporting it missing.
        assertTrue(request("GET /../secret.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 403 Forbidden"));
        // A request line without a method, path and version gives 400.
        assertTrue(request("garbage\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
    }

    @Test
    public void storesPutAndMultipartUploads() throws Exception {
        // A PUT answers 201 when it creates the file and 204 when it replaces one. The second body
        // fully replaces the first.
        assertTrue(request("PUT /new.txt HTTP/1.1\r\nContent-Length: 5\r\n\r\nfirst").startsWith("HTTP/1.1 201 Created"));
        assertTrue(request("PUT /new.txt HTTP/1.1\r\nContent-Length: 6\r\n\r\nsecond").startsWith("HTTP/1.1 204 No Content"));
        assertEquals("second", Files.readString(new File(root, "new.txt").toPath()));
        // Content-Length 10 with only three bytes sent before the half-close gives 500.
        assertTrue(request("PUT /cut.txt HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc").startsWith("HTTP/1.1 500 Internal Server Error"));
        // `body.length()` is used as the byte count, which holds because the body is pure ASCII.
        String body = "--BOUND\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "hello upload\r\n--BOUND--\r\n";
        // The file part is saved in the folder named by the request path, under the part's
        // filename.
        String post = request("POST /sub/ HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=BOUND\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body);
        assertTrue(post.startsWith("HTTP/1.1 200 OK"));
        assertEquals("hello upload", Files.readString(new File(root, "sub/up.txt").toPath()));
    }

    @Test
    public void mimeTypesComeFromTheLastExtensionOfTheName() {
        // The extension is matched regardless of case, and only the last dot of the final path
        // segment counts. So a dot in a folder name, no dot at all, and a leading-dot name all
        // give `application/octet-stream`.
        assertEquals("video/mp4", HttpServer.getMimeType("/Movies/CLIP.MP4"));
        assertEquals("application/octet-stream", HttpServer.getMimeType("/Music/README"));
        assertEquals("application/octet-stream", HttpServer.getMimeType("/v1.0/file"));
        assertEquals("application/octet-stream", HttpServer.getMimeType(".profile"));
        assertEquals("audio/mp3", HttpServer.getMimeType("/a.b.mp3"));
    }
}
