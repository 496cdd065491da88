/*
 * Hands an ffmpeg argument array and its length to native exec and returns its int result;
 * progress and duration come from native getters.
 */
package com.priretor.ffmpeg;

/**
 * ffmpeg调用类
 */
public abstract class FFmpegUtil {

    private native static int exec(int src_length, String[] ffmpeg_command);

    public static native int getProgress();
    public static native int getDuration();

    public static int runCommand(String[] ffmpeg_command) {
        return exec(ffmpeg_command.length, ffmpeg_command);
    }

    public static void showLog(String str) {
        System.out.println(str);
    }

}
