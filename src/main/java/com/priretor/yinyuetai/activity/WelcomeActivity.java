/*
 * Start screen that sends four buttons to the video and audio pages, asks for runtime permissions,
 * and fills the static user agent and device id on MediaActions, which later HTTP requests send as
 * headers. onCreate wires the buttons to onClick, then requests permissions and calls
 * initSystemInfo. initSystemInfo also creates the notification channel that the playback service
 * posts to. The options menu has one entry that checks whether the FFmpeg component is installed
 * and opens a dialog to install or remove it, using the MediaActions instance made in onCreate.
 */
package com.priretor.yinyuetai.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.media.MediaActions;

import com.priretor.yinyuetai.R;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private MediaActions mediaActions;

    /**
     * Runtime requests exist only from API 23, so older versions skip the call entirely. From API
     * 33 the list swaps WRITE_EXTERNAL_STORAGE for POST_NOTIFICATIONS. Both branches use request
     * code 1, the code onRequestPermissionsResult checks.
     */
    public void requestAppPermissions() {

        //动态申请所需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.POST_NOTIFICATIONS,
                }, 1);
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                }, 1);
            }
        }
    }

    public void initSystemInfo() {
        // The parts are joined with semicolons, e.g. release 13 gives "Android 13;" followed by
        // the brand and model strings.
        MediaActions.userAgent = "Android " + Build.VERSION.RELEASE + ";" + Build.BRAND + ";" + Build.MODEL;
        MediaActions.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The id here must match the one AudioService
        // builds its notifications with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_notify_channel", "歌曲播放通知", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> page = null;
        // Each of the four button ids picks a target page; any other id leaves page null and
        // nothing is started.
        switch (v.getId()) {
            case R.id.local_video:
                page = VideoDownloadActivity.class;
                break;
            case R.id.online_mv:
                page = VideoActivity.class;
                break;
            case R.id.local_audio:
                page = AudioDownloadActivity.class;
                break;
            case R.id.collect_mv:
                page = VideoCollectActivity.class;
                break;
        }
        if (page != null) {
            Intent intent = new Intent();
            intent.setClass(this, page);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Created before the menu can be used, since onOptionsItemSelected calls it for the FFmpeg
        // check.
        mediaActions = new MediaActions(this);
        Button onlineVideo = findViewById(R.id.online_mv);
        Button collectVideo = findViewById(R.id.collect_mv);
        Button localAudio = findViewById(R.id.local_audio);
        Button localVideo = findViewById(R.id.local_video);
        localVideo.setOnClickListener(this);
        localAudio.setOnClickListener(this);
        onlineVideo.setOnClickListener(this);
        collectVideo.setOnClickListener(this);
        // Runs after the listeners are set. initSystemInfo follows, filling MediaActions.userAgent
        // and deviceId, which AudioService sends as request headers.
        requestAppPermissions();
        initSystemInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 0, "转码组件");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its title, so this string and the one added in
        // onCreateOptionsMenu must stay identical.
        if (item.getTitle().equals("转码组件")) {
            // If the component is installed, the dialog offers removal; otherwise it offers
            // download. Cancel in either one just closes the dialog.
            if (mediaActions.isFFmpegInstalled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("转码组件检查");
                builder.setMessage("FFmpeg转码组件已安装，点击卸载按钮将删除组件。");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("卸载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mediaActions.uninstallFFmpeg();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("转码组件检查");
                builder.setMessage("FFmpeg转码组件未安装，将无法使用视频转码mp3音频功能，是否安装此组件？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mediaActions.downloadFFmpegLibs();
                    }
                });
                builder.create().show();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //接收权限申请后的操作
        if (requestCode == 1) {
            for (int result : grantResults) {
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
