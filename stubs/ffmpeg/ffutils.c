/*
 * Stand-in for the app's downloaded libffutils.so: the helper libffmpeg.so uses to read the
 * times that ffmpeg reports.
 */
#include <stdio.h>

/* "HH:MM:SS.xx" as milliseconds, or -1 when the text is no time (such as "N/A"). */
long ffutils_time_ms(const char *text) {
    int hours, minutes;
    double seconds;
    if (sscanf(text, "%d:%d:%lf", &hours, &minutes, &seconds) != 3) {
        return -1;
    }
    return (hours * 3600L + minutes * 60L) * 1000L + (long) (seconds * 1000);
}
