/*
 * Answers AVTransport and RenderingControl actions from plain fields under one lock, so that a
 * test can read back the last URI and what Play fetched. The description and service XML files
 * must exist in the renderer data folder before construction.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;

/**
 * Stand-in for a DLNA TV: a MediaRenderer (AVTransport and RenderingControl, described in
 * stubs/data/renderer) on the UPnP library the app uses. It keeps the state the calls set, and on
 * Play fetches the start of its URI as a renderer would, keeping what it was served.
 */
public class Renderer implements ActionListener {
    private static final File DIR = new File(Backend.DATA, "renderer");
    public final Device device;
    /** The URI that the last SetAVTransportURI gave. */
    public volatile String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    private String position = "00:00:00";
    private int volume = 20;
    private boolean mute = false;
    /** What the last Play fetched: status, Content-Type, Content-Length and up to 64 KiB of body. */
    public volatile int fetchedStatus;
    public volatile String fetchedType;
    public volatile long fetchedLength;
    public volatile byte[] fetched;

    public Renderer(String name, int port) throws Exception {
        device = new Device();
        try (InputStream in = new FileInputStream(new File(DIR, "description.xml"))) {
            device.loadDescription(in);
        }
        for (String service : new String[]{"AVTransport", "RenderingControl"}) {
            try (InputStream in = new FileInputStream(new File(DIR, service + ".xml"))) {
                device.getService("urn:schemas-upnp-org:service:" + service + ":1").loadSCPD(in);
            }
        }
        device.setFriendlyName(name);
        device.setActionListener(this);
        device.setHTTPPort(port);
        device.start();
    }

    public void stop() {
        device.stop();
    }

    private boolean fail(Action action, int code, String text) {
        action.setStatus(code, text);
        return false;
    }

    @Override
    public synchronized boolean actionControlReceived(Action a) {
        switch (a.getName()) {
            case "SetAVTransportURI":
                uri = a.getArgumentValue("CurrentURI");
                state = "STOPPED";
                position = "00:00:00";
                return true;
            case "Play":
                if (uri.isEmpty()) {
                    return fail(a, 701, "Transition not available");
                }
                if (!state.equals("PAUSED_PLAYBACK")) {
                    fetch();
                }
                state = "PLAYING";
                return true;
            case "Pause":
                state = "PAUSED_PLAYBACK";
                return true;
            case "Stop":
                state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                position = "00:00:00";
                return true;
            case "Seek":
                if (!a.getArgumentValue("Unit").equals("REL_TIME") || !a.getArgumentValue("Target").matches("\\d+:\\d\\d:\\d\\d")) {
                    return fail(a, 711, "Illegal seek target");
                }
                position = a.getArgumentValue("Target");
                return true;
            case "GetMediaInfo":
                a.setArgumentValue("MediaDuration", "NOT_IMPLEMENTED");
                a.setArgumentValue("CurrentURI", uri);
                return true;
            case "GetPositionInfo":
                // Position changes only by Seek, Stop or a new URI and never while PLAYING, unlike
                // a real renderer, whose RelTime advances as it plays.
                a.setArgumentValue("RelTime", position);
                return true;
            case "GetTransportInfo":
                a.setArgumentValue("CurrentTransportState", state);
                a.setArgumentValue("CurrentTransportStatus", "OK");
                a.setArgumentValue("CurrentSpeed", "1");
                return true;
            case "GetVolume":
                a.setArgumentValue("CurrentVolume", volume);
                return true;
            case "SetVolume":
                int desired = a.getArgumentIntegerValue("DesiredVolume");
                if (desired < 0 || desired > 100) {
                    return fail(a, 601, "Argument Value Out of Range");
                }
                volume = desired;
                return true;
            case "GetMute":
                a.setArgumentValue("CurrentMute", mute ? "1" : "0");
                return true;
            case "SetMute":
                String m = a.getArgumentValue("DesiredMute");
                mute = m.equals("1") || m.equalsIgnoreCase("true");
                return true;
            default:
                return fail(a, 401, "Invalid Action");
        }
    }

    /** Fetches the start of the URI, as a renderer begins to play it. */
    private void fetch() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            fetchedStatus = c.getResponseCode();
            fetchedType = c.getContentType();
            fetchedLength = c.getContentLengthLong();
            try (InputStream in = c.getInputStream()) {
                fetched = in.readNBytes(64 * 1024);
            }
        } catch (Exception e) {
            fetchedStatus = -1;
        }
    }
}
