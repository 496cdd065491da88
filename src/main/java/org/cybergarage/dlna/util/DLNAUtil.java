package org.cybergarage.dlna.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.dlna.service.HttpServer;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

/**
 * Finds DLNA media renderers with one UPnP control point per process, and serves local media to
 * them through HttpServer.
 */
public class DLNAUtil {
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";
    private static ControlPoint controlPoint = null;

    /**
     * Starts the control point and its search on a new thread; a second call while it runs does
     * nothing.
     */
    public static synchronized void startDLNAService(Context context) {
        if (controlPoint != null) {
            return;
        }
        final ControlPoint cp = new ControlPoint();
        controlPoint = cp;
        new Thread(new Runnable() {
            public void run() {
                cp.start("upnp:rootdevice", 1);
            }
        }).start();
    }

    public static synchronized void stopDLNAService(Context context) {
        if (controlPoint == null) {
            return;
        }
        controlPoint.stop();
        controlPoint = null;
    }

    /**
     * The media renderers found so far, root devices and their embedded devices.
     */
    public static synchronized List getDLNADevices() {
        ArrayList<Device> renderers = new ArrayList<Device>();
        if (controlPoint != null) {
            addRenderers(controlPoint.getDeviceList(), renderers);
        }
        return renderers;
    }

    private static void addRenderers(DeviceList devices, List<Device> renderers) {
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.getDevice(i);
            if (device.getDeviceType().startsWith(MEDIA_RENDERER)) {
                renderers.add(device);
            }
            addRenderers(device.getDeviceList(), renderers);
        }
    }

    /**
     * Serves the file's folder and returns the file's URL on this device's address.
     */
    public static String getLocalUrl(Context context, String path) {
        File file = new File(path);
        HttpServer.uri = null;
        HttpServer.document_root = file.getParent();
        return serve(file.getName());
    }

    /**
     * Serves the content URI itself; the name carries the media's extension so that HttpServer
     * sends the right type.
     */
    public static String getContentUrl(Context context, Uri uri) {
        String name = "media";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && index != -1 && cursor.getString(index) != null) {
                String data = cursor.getString(index);
                name += data.substring(Math.max(data.lastIndexOf('.'), data.lastIndexOf('/') + 1));
            }
            cursor.close();
        }
        HttpServer.context = context;
        HttpServer.uri = uri;
        return serve(name);
    }

    private static String serve(String name) {
        if (HttpServer.server == null || HttpServer.server.isClosed()) {
            HttpServer.start();
        }
        try {
            name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
        }
        return "http://" + HostInterface.getIPv4Address() + ":" + HttpServer.port + "/" + name;
    }
}
