/*
 * One Robolectric test gives the system a known ANDROID_ID and starts WelcomeActivity. It then
 * clicks each of four buttons, checking that each starts its own screen. Finally it checks that
 * startup filled `MediaActions.userAgent` and `deviceId` and created the audio notification
 * channel.
 */
package com.priretor.yinyuetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.priretor.yinyuetai.activity.AudioDownloadActivity;
import com.priretor.yinyuetai.activity.VideoActivity;
import com.priretor.yinyuetai.activity.VideoCollectActivity;
import com.priretor.yinyuetai.activity.VideoDownloadActivity;
import com.priretor.yinyuetai.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaActions;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Test
    public void buttonsStartTheirScreensAndStartupSetsSystemInfo() {
        // This must be written before `setupActivity`, since startup copies ANDROID_ID into
        // `MediaActions.deviceId`, asserted as "a1b2c3" below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        int[] buttons = {R.id.online_mv, R.id.collect_mv, R.id.local_audio, R.id.local_video};
        // Parallel to `buttons`: the button at index i must start `screens[i]`.
        Class<?>[] screens = {VideoActivity.class, VideoCollectActivity.class, AudioDownloadActivity.class, VideoDownloadActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each call removes the intent it reads, so each check sees only the start caused by
            // that click.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(MediaActions.userAgent.startsWith("Android "));
        assertEquals("a1b2c3", MediaActions.deviceId);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_notify_channel"));
    }
}
