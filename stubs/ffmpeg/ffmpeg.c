/*
 * Stand-in for the app's downloaded libffmpeg.so: FFmpegUtil's natives, handing the command line
 * on to the machine's ffmpeg program. exec runs it and returns its exit status; while it runs,
 * getDuration and getProgress give the input's duration and the time reached, in milliseconds,
 * from what ffmpeg reports on stderr ("Duration: ..." and "time=..."), read with the helper that
 * libffutils.so, beside this library, holds.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

static volatile int duration_ms = 0;
static volatile int progress_ms = 0;

typedef long (*time_ms_fn)(const char *);

/* Finds ffutils_time_ms in libffutils.so, in the folder this library was loaded from. */
static time_ms_fn load_helper(void) {
    Dl_info info;
    char path[4096];
    if (!dladdr((void *) load_helper, &info) || strlen(info.dli_fname) >= sizeof(path) - 16) {
        return NULL;
    }
    strcpy(path, info.dli_fname);
    char *slash = strrchr(path, '/');
    strcpy(slash ? slash + 1 : path, "libffutils.so");
    void *lib = dlopen(path, RTLD_NOW);
    return lib ? (time_ms_fn) dlsym(lib, "ffutils_time_ms") : NULL;
}

static void report(char *line, time_ms_fn time_ms) {
    char *at;
    long ms;
    if ((at = strstr(line, "Duration: ")) && (ms = time_ms(at + 10)) >= 0) {
        duration_ms = (int) ms;
    }
    if ((at = strstr(line, "time=")) && (ms = time_ms(at + 5)) >= 0) {
        progress_ms = (int) ms;
    }
}

JNIEXPORT jint JNICALL Java_com_priretor_ffmpeg_FFmpegUtil_exec(JNIEnv *env, jclass cls, jint count, jobjectArray command) {
    time_ms_fn time_ms = load_helper();
    if (!time_ms || count < 1) {
        return -1;
    }
    char **argv = calloc(count + 1, sizeof(char *));
    for (int i = 0; i < count; i++) {
        jstring word = (jstring) (*env)->GetObjectArrayElement(env, command, i);
        const char *text = (*env)->GetStringUTFChars(env, word, NULL);
        argv[i] = strdup(text);
        (*env)->ReleaseStringUTFChars(env, word, text);
    }
    duration_ms = progress_ms = 0;
    int err[2];
    pid_t pid = -1;
    if (pipe(err) == 0 && (pid = fork()) == 0) {
        dup2(err[1], 2);
        close(err[0]);
        close(err[1]);
        execvp(argv[0], argv);
        _exit(127);
    }
    int status = -1;
    if (pid > 0) {
        close(err[1]);
        FILE *in = fdopen(err[0], "r");
        char line[4096];
        size_t n = 0;
        for (int c = fgetc(in); c != EOF; c = fgetc(in)) {
            if (c == '\r' || c == '\n' || n == sizeof(line) - 1) {
                line[n] = 0;
                report(line, time_ms);
                n = 0;
            } else {
                line[n++] = (char) c;
            }
        }
        fclose(in);
        waitpid(pid, &status, 0);
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    for (int i = 0; i < count; i++) {
        free(argv[i]);
    }
    free(argv);
    return status;
}

JNIEXPORT jint JNICALL Java_com_priretor_ffmpeg_FFmpegUtil_getProgress(JNIEnv *env, jclass cls) {
    return progress_ms;
}

JNIEXPORT jint JNICALL Java_com_priretor_ffmpeg_FFmpegUtil_getDuration(JNIEnv *env, jclass cls) {
    return duration_ms;
}
