/*
 * Stand-in for the game engine (the recompiled game with its renderer, audio and co-op host),
 * which this project does not rebuild. It implements NarutoActivity's native calls: it keeps the
 * game directory, the touch state and the stretch flag it is given, reports each change on
 * stderr, and answers nativeStatsValues with the eight numbers the FPS panel reads.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static char directory[4096];
static int touch[7];
static int stretch;
static double lastWall, lastCpu;

JNIEXPORT void JNICALL Java_com_naruto_port_NarutoActivity_nativeStart(JNIEnv *env, jclass cls, jstring dir) {
    const char *path = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    snprintf(directory, sizeof directory, "%s", path ? path : "");
    if (path) (*env)->ReleaseStringUTFChars(env, dir, path);
    fprintf(stderr, "engine: start %s\n", directory);
}

JNIEXPORT void JNICALL Java_com_naruto_port_NarutoActivity_nativeSetTouch(JNIEnv *env, jclass cls,
        jint buttons, jint leftX, jint leftY, jint rightX, jint rightY, jint leftTrigger, jint rightTrigger) {
    int next[7] = {buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger};
    if (memcmp(next, touch, sizeof touch) == 0) return;
    memcpy(touch, next, sizeof touch);
    fprintf(stderr, "engine: touch buttons=%d left=%d,%d right=%d,%d triggers=%d,%d\n",
            buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
}

JNIEXPORT void JNICALL Java_com_naruto_port_NarutoActivity_nativeSetStretch(JNIEnv *env, jclass cls, jboolean value) {
    if (value == stretch) return;
    stretch = value;
    fprintf(stderr, "engine: stretch %d\n", stretch);
}

/* [fps, cpuLoad, cpuMhz, gpuLoad, gpuMhz, audioFailures, audioQueue, mixMs]; -1 is unknown. */
JNIEXPORT jfloatArray JNICALL Java_com_naruto_port_NarutoActivity_nativeStatsValues(JNIEnv *env, jclass cls) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double wall = now.tv_sec + now.tv_nsec / 1e9, cpu = (double) clock() / CLOCKS_PER_SEC;
    float load = lastWall > 0 && wall > lastWall ? (float) (100 * (cpu - lastCpu) / (wall - lastWall)) : -1;
    lastWall = wall;
    lastCpu = cpu;
    float mhz = -1;
    FILE *f = fopen("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
    if (f) {
        long khz;
        if (fscanf(f, "%ld", &khz) == 1) mhz = khz / 1000.0f;
        fclose(f);
    }
    float values[8] = {directory[0] ? 60 : 0, load, mhz, -1, -1, 0, 0, 0};
    jfloatArray result = (*env)->NewFloatArray(env, 8);
    (*env)->SetFloatArrayRegion(env, result, 0, 8, values);
    return result;
}
