package com.priretor.yinyuetai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app does on its own threads, running the main looper meanwhile.
 */
public final class Support {
    private Support() {
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the latest dialog's positive button. */
    public static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The phone's external storage and the app's uid, which Robolectric's host lacks until told. */
    public static void phoneStorage() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // FileProvider keeps the roots that it first read, and each test has a storage folder of its own.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user has not given the app access to all files. */
    public static void denyAllFilesAccess() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
    }

    /** A loopback server whose next few answers are a 200 with a body that breaks off; its base URL. */
    public static String cutShort(int answers) throws java.io.IOException {
        java.net.ServerSocket server = new java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (server) {
                for (int i = 0; i < answers; i++) {
                    try (java.net.Socket socket = server.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\npart".getBytes());
                    }
                }
            } catch (java.io.IOException e) {
                // the test has ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** The backend stand-in for one test, with MediaActions.baseUrl pointed at it. */
    public static class Served extends org.junit.rules.ExternalResource {
        public stubs.Backend backend;

        @Override
        protected void before() throws Throwable {
            backend = new stubs.Backend();
            app.media.MediaActions.baseUrl = backend.url;
        }

        @Override
        protected void after() {
            backend.stop();
        }
    }
}
