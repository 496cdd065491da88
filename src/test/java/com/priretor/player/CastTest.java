/*
 * Robolectric tests of casting from PlayerActivity to a Renderer on loopback: discovery through
 * DLNAUtil, the cast dialog, serving streams, local files and content URIs through HttpServer, and
 * MultiPointController's actions against the renderer. Each test builds its Renderer on its own
 * port, and setUp and tearDown stop the process-wide control point so each test's search starts
 * afresh.
 */
package com.priretor.player;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.priretor.yinyuetai.R;

import org.cybergarage.dlna.engine.MultiPointController;
import org.cybergarage.dlna.service.HttpServer;
import org.cybergarage.dlna.util.DLNAUtil;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.MediaLibrary;
import stubs.Renderer;

/**
 * Casting from the player to the renderer stand-in, over loopback inside the test's network
 * namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private Renderer renderer;
    private PlayerActivity activity;

    @Before
    public void setUp() {
        // DLNAUtil keeps one static control point per process and startDLNAService returns early
        // while it exists, so one left from an earlier test is stopped first.
        DLNAUtil.stopDLNAService(null);
        // Pins the interface to loopback so the URLs DLNAUtil hands out point at 127.0.0.1.
        HostInterface.setInterface("127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.finish();
            // Stops the control point so the next test's startDLNAService does not return early.
            DLNAUtil.stopDLNAService(activity);
        }
        if (renderer != null) {
            renderer.stop();
        }
    }

    /**
     * Opens the player, prepares it, optionally waits until at least one renderer has been found,
     * then taps the cast button and returns the dialog it shows.
     */
    private AlertDialog castDialog(Intent intent, String uri, boolean wait) throws Exception {
        activity = PlayerActivityTest.open(intent);
        PlayerActivityTest.prepare(activity, uri);
        if (wait) {
            waitFor(() -> DLNAUtil.getDLNADevices().size() > 0);
        }
        activity.findViewById(R.id.castButton).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Picks the first renderer, which must be listed under the name its Renderer was built with,
     * waits until the renderer has fetched data, and checks that local playback has stopped.
     */
    private void castTo(AlertDialog dialog) {
        assertEquals("客厅电视", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog.getListView()).performItemClick(0);
        waitFor(() -> renderer.fetched != null);
        assertFalse(((VideoView) activity.findViewById(R.id.videoView)).isPlaying());
    }

    private static byte[] media(File file) throws Exception {
        file.getParentFile().mkdirs();
        // 100000 bytes of the pattern (byte) (i * 31), e.g. byte 9 is 279 cut to 23, so a wrong
        // offset or a truncation shows up in the comparison.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), data);
        return data;
    }

    @Test
    public void withoutRenderersTheButtonExplains() throws Exception {
        // wait is false and no Renderer exists, so the dialog shows the no-device title and a
        // message that mentions DLNA.
        AlertDialog dialog = castDialog(PlayerActivityTest.view("http://127.0.0.1:9/v.mp4"), "http://127.0.0.1:9/v.mp4", false);
        assertEquals("未发现投屏播放设备", com.priretor.yinyuetai.Support.title(dialog));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("DLNA"));
    }

    @Test
    public void castsAStreamAsItIsAndALocalFileThroughTheFileServer() throws Exception {
        renderer = new Renderer("客厅电视", 39520);
        stubs.Backend backend = new stubs.Backend();
        try {
            String stream = backend.url + "/media/qq001.mp4";
            castTo(castDialog(PlayerActivityTest.view(stream), stream, true));
            assertEquals("video/mp4", renderer.fetchedType);
            // Stopping the service between the two casts makes the second activity search again
            // instead of reusing the first control point.
            DLNAUtil.stopDLNAService(activity);

            renderer.fetched = null;
            // The space and non-ASCII characters in the name test URL encoding: serve encodes the
            // name as UTF-8 and turns each + into %20.
            File file = new File(Environment.getExternalStorageDirectory(), "Movies/我的 视频.mp4");
            byte[] data = media(file);
            castTo(castDialog(PlayerActivityTest.view(Uri.fromFile(file).toString()), Uri.fromFile(file).toString(), true));
            assertEquals(200, renderer.fetchedStatus);
            assertEquals("video/mp4", renderer.fetchedType);
            // The renderer's fetched bytes must equal the first 65536 bytes of the file.
            assertArrayEquals(Arrays.copyOf(data, 65536), renderer.fetched);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void castsSharedContentInContentModeWithItsSize() throws Exception {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        com.priretor.yinyuetai.Support.phoneStorage();
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/shared.mp4");
        byte[] data = media(file);
        // The file is registered in MediaLibrary, giving a content URI that the player receives
        // through ACTION_SEND.
        Uri uri = MediaLibrary.add(RuntimeEnvironment.getApplication(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "", 1000);
        renderer = new Renderer("客厅电视", 39521);
        castTo(castDialog(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri), uri.toString(), true));
        // getContentUrl builds the served name from media plus the DISPLAY_NAME's extension, hence
        // the .mp4 ending.
        assertTrue(renderer.uri.endsWith(".mp4"));
        // The full length of 100000 is reported even though only the first 65536 bytes are
        // compared.
        assertEquals(100000, renderer.fetchedLength);
        assertEquals("video/mp4", renderer.fetchedType);
        assertArrayEquals(Arrays.copyOf(data, 65536), renderer.fetched);
        DLNAUtil.stopDLNAService(activity);

        renderer.fetched = null;
        Uri shared = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.priretor.yinyuetai.file_provider", file);
        castTo(castDialog(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "video/mp4"), shared.toString(), true));
        // A FileProvider URI is served from the same HttpServer port on loopback, also named with
        // its extension.
        assertTrue(renderer.uri.startsWith("http://127.0.0.1:" + HttpServer.port + "/") && renderer.uri.endsWith(".mp4"));
        assertArrayEquals(Arrays.copyOf(data, 65536), renderer.fetched);
    }

    @Test
    public void theControllerDrivesTheRenderer() throws Exception {
        renderer = new Renderer("客厅电视", 39522);
        activity = PlayerActivityTest.open(PlayerActivityTest.view("http://127.0.0.1:9/v.mp4"));
        DLNAUtil.startDLNAService(activity);
        waitFor(() -> DLNAUtil.getDLNADevices().size() > 0);
        Device tv = (Device) DLNAUtil.getDLNADevices().get(0);
        MultiPointController c = new MultiPointController();
        // 0 and 100 come from the Volume variable's allowed range in the renderer's description.
        assertEquals(0, c.getMinVolumeValue(tv));
        assertEquals(100, c.getMaxVolumeValue(tv));
        assertTrue(c.setVoice(tv, 35));
        // 101 is out of range, so the renderer rejects SetVolume and the stored volume stays 35.
        assertFalse(c.setVoice(tv, 101));
        assertEquals(35, c.getVoice(tv));
        assertTrue(c.setMute(tv, "1"));
        assertEquals("1", c.getMute(tv));
        // Play before any SetAVTransportURI is rejected.
        assertFalse(c.goon(tv, "1"));
        assertTrue(c.play(tv, "http://127.0.0.1:9/v.mp4"));
        assertEquals("PLAYING", c.getTransportState(tv));
        assertTrue(c.pause(tv));
        assertEquals("PAUSED_PLAYBACK", c.getTransportState(tv));
        assertTrue(c.goon(tv, "1"));
        assertTrue(c.seek(tv, "00:01:30"));
        assertEquals("00:01:30", c.getPositionInfo(tv));
        assertFalse(c.seek(tv, "later"));
        assertEquals("NOT_IMPLEMENTED", c.getMediaDuration(tv));
        assertTrue(c.stop(tv));
        assertEquals("STOPPED", c.getTransportState(tv));
    }
}
