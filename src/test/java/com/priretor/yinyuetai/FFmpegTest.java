/*
 * Drives installing and removing the FFmpeg native libraries from the home menu, and turning
 * videos into mp3 or mp4 files through the dialogs that MediaActions opens. Each test starts work
 * from a menu item or dialog button under Robolectric, then polls with Support.waitFor until a
 * toast text reports the outcome, and checks the files left under external storage. The Served
 * rule starts a fresh stubs.Backend per test and points the static MediaActions.baseUrl at it,
 * which the first test repoints by hand. The mp3 checks run the host's ffmpeg and ffprobe, so both
 * must be on the PATH.
 */
package com.priretor.yinyuetai;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priretor.yinyuetai.activity.VideoActivity;
import com.priretor.yinyuetai.activity.VideoDownloadActivity;
import com.priretor.yinyuetai.activity.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import app.media.MediaActions;
import stubs.MediaLibrary;

/**
 * The FFmpeg component from the backend stand-in, and conversions through its stand-in libraries
 * and the machine's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    @Rule
    public final Support.Served served = new Support.Served();
    /**
     * The shared Music and Movies folders under Robolectric's external storage; outputs are looked
     * up there by "singer-song" plus extension.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    private final File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);

    /**
     * Only meaningful right after the step that opened a dialog, since any later dialog becomes
     * the latest one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }


    /**
     * Blocks until the success toast so later steps find the libraries installed; waitFor fails
     * after 20 seconds otherwise.
     */
    private static void install(Activity activity) {
        new MediaActions(activity).downloadFFmpegLibs();
        waitFor(() -> "FFmpeg组件下载并安装成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A null volume leaves that field untouched, as the mp4 download test needs; every call ends
     * by pressing download, so each validation case really submits.
     */
    private static void fill(AlertDialog dialog, String singer, String song, String volume) {
        ((TextView) dialog.findViewById(R.id.singger)).setText(singer);
        ((TextView) dialog.findViewById(R.id.song)).setText(song);
        if (volume != null) {
            ((TextView) dialog.findViewById(R.id.volume)).setText(volume);
        }
        dialog.findViewById(R.id.download).performClick();
    }

    /** title and artist as ffprobe reads them from the file. */
    private static String tags(File file) throws Exception {
        // Error-only logging and nw=1 (no section wrappers) make each tag a bare "TAG:key=value"
        // line; stderr is merged, so any error text shows up in the result and fails the contains
        // checks.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format_tags=title,artist", "-of", "default=nw=1", file.getPath())
                .redirectErrorStream(true).start();
        // The whole output is read before waitFor so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    @Test
    public void theHomeMenuInstallsAndUninstallsTheComponent() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        File libs = activity.getDir("libs", Context.MODE_PRIVATE);
        // First failure: a path the backend does not serve, so the install must report the
        // download failure toast.
        MediaActions.baseUrl = served.backend.url + "/gone";
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(1));
        Support.confirm();
        waitFor(() -> "FFmpeg组件下载失败，请尝试重新安装".equals(ShadowToast.getTextOfLatestToast()));
        // Clears toasts so the next wait cannot pass on the identical earlier failure message.
        ShadowToast.reset();
        // Second failure: cutShort(2) answers with a 200 whose chunked body announces 0x400 = 1024
        // bytes but sends only four, so the download breaks mid-stream; the check below requires
        // no partial libffmpeg.so to remain.
        MediaActions.baseUrl = Support.cutShort(2);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(1));
        Support.confirm();
        waitFor(() -> "FFmpeg组件下载失败，请尝试重新安装".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(libs, "libffmpeg.so").exists());

        MediaActions.baseUrl = served.backend.url;
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(1));
        // While nothing is installed the confirm button reads "安装" (install); the same menu item
        // later shows "卸载" (uninstall).
        assertEquals("安装", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Support.confirm();
        waitFor(() -> "FFmpeg组件下载并安装成功".equals(ShadowToast.getTextOfLatestToast()));
        // The installed library must have the same length as target/native/libffmpeg.so, and its
        // companion libffutils.so must exist too.
        assertEquals(new File("target/native/libffmpeg.so").length(), new File(libs, "libffmpeg.so").length());
        assertTrue(new File(libs, "libffutils.so").exists());

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(1));
        assertEquals("卸载", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Support.confirm();
        // Uninstall is checked without waitFor, so the toast and the file removal happen during
        // the click itself.
        assertEquals("FFmpeg组件已卸载", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(libs, "libffmpeg.so").exists());
    }

    @Test
    public void convertsALocalVideoToMp3() throws Exception {
        movies.mkdirs();
        File video = new File(movies, "Beyond-海阔天空.mp4");
        // Builds a real 3-second mp4: a 330 Hz sine audio track and a 64x48 colour video track,
        // with -shortest ending at the shorter input.
        Process make = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=330:duration=3",
                "-f", "lavfi", "-i", "color=size=64x48:duration=3", "-shortest", video.getPath()).start();
        assertEquals(0, make.waitFor());
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        // Registered with an empty artist and 3000 ms, so the singer must come from the file name
        // split at the dash: "Beyond".
        MediaLibrary.add(RuntimeEnvironment.getApplication(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "", 3000);
        VideoDownloadActivity activity = Robolectric.setupActivity(VideoDownloadActivity.class);
        // Uninstalling first makes convert (context item 3) show the "转码提示" prompt, whose confirm
        // downloads the component before converting is possible.
        new MediaActions(activity).uninstallFFmpeg();
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("转码提示", Support.title(dialog()));
        Support.confirm();
        waitFor(() -> "FFmpeg组件下载并安装成功".equals(ShadowToast.getTextOfLatestToast()));

        activity.onContextItemSelected(new RoboMenuItem(3));
        AlertDialog dialog = dialog();
        assertEquals("转码音乐", Support.title(dialog));
        assertEquals("Beyond", ((TextView) dialog.findViewById(R.id.singger)).getText().toString());
        // A singer of a single space counts as missing, so input is trimmed; empty song and empty
        // volume each get their own toast and start nothing.
        fill(dialog, " ", "海阔天空", "1.5");
        assertEquals("请输入歌手名", ShadowToast.getTextOfLatestToast());
        fill(dialog, "Beyond", "", "1.5");
        assertEquals("请输入歌曲名", ShadowToast.getTextOfLatestToast());
        fill(dialog, "Beyond", "海阔天空", "");
        assertEquals("请输入音量", ShadowToast.getTextOfLatestToast());
        fill(dialog, "Beyond", "海阔天空", "1.5");
        // Asking to convert again while the first conversion runs is refused with a toast, so only
        // one conversion runs at a time.
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("正在进行转码操作，请稍后重试", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        File mp3 = new File(music, "Beyond-海阔天空.mp3");
        // Both tags must be written into the mp3; the trailing newline makes each match cover the
        // whole value.
        assertTrue(tags(mp3).contains("TAG:title=海阔天空\n") && tags(mp3).contains("TAG:artist=Beyond\n"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp3.getPath()));
        ProgressBar progress = dialog.findViewById(R.id.progress);
        // On success the bar ends full, the file is handed to the media scanner, and the dialog
        // closes on its own.
        assertEquals(progress.getMax(), progress.getProgress());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void downloadsAnOnlineVideoAsMp3() throws Exception {
        VideoActivity activity = VideoActivityTest.open();
        // mp3 output needs FFmpeg, so it is installed before context item 5 opens the "下载音乐"
        // dialog.
        install(activity);
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(5));
        assertEquals("下载音乐", Support.title(dialog()));
        fill(dialog(), "周杰伦", "晴天", "0.8");
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        String tags = tags(new File(music, "周杰伦-晴天.mp3"));
        // The ffprobe output is the assertion message, so a failure shows what tags were actually
        // read.
        assertTrue(tags, tags.contains("TAG:title=晴天\n") && tags.contains("TAG:artist=周杰伦\n"));
    }

    @Test
    public void downloadsAnOnlineVideoAsMp4() throws Exception {
        VideoActivity activity = VideoActivityTest.open();
        // The mp4 download (context item 4 on row 1) needs no FFmpeg and works without install.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 1, 1);
        activity.onContextItemSelected(new RoboMenuItem(4));
        AlertDialog dialog = dialog();
        assertEquals("下载视频", Support.title(dialog));
        fill(dialog, "", "稻香", null);
        assertEquals("请输入歌手名", ShadowToast.getTextOfLatestToast());
        // The song "稻 香" is saved as 周杰伦-稻香.mp4, so spaces inside the name are dropped; the
        // download button stays unclickable while the transfer runs.
        fill(dialog, "周杰伦", "稻 香", null);
        assertFalse(((Button) dialog.findViewById(R.id.download)).isClickable());
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        File mp4 = new File(movies, "周杰伦-稻香.mp4");
        byte[] media;
        // The saved file must equal the backend's /media/qq002.mp4 byte for byte, and the progress
        // bar's max and final value both equal that byte count, so progress is counted in bytes.
        try (InputStream in = new URL(served.backend.url + "/media/qq002.mp4").openStream()) {
            media = in.readAllBytes();
        }
        assertArrayEquals(media, Files.readAllBytes(mp4.toPath()));
        ProgressBar progress = dialog.findViewById(R.id.progress);
        assertEquals(media.length, progress.getMax());
        assertEquals(media.length, progress.getProgress());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        waitFor(() -> !dialog.isShowing());
    }
}
