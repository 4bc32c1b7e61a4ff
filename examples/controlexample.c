/*
 * The native app's part of RemoteManagerControl: its two callbacks, which print what they are told
 * and keep a count the example's main thread polls (ControlExample's two natives).
 */
#include <jni.h>
#include <stdio.h>

static volatile int updates = 0;
static volatile int testResult = -1;

JNIEXPORT void JNICALL Java_com_galnelor_air_video_common_control_RemoteManagerControl_update(JNIEnv *env, jclass cls)
{
    printf("app: update\n");
    fflush(stdout);
    updates++;
}

JNIEXPORT void JNICALL Java_com_galnelor_air_video_common_control_RemoteManagerControl_connectionTestEnded(
        JNIEnv *env, jclass cls, jboolean serverAccessible)
{
    printf("app: connectionTestEnded(%s)\n", serverAccessible ? "true" : "false");
    fflush(stdout);
    testResult = serverAccessible ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ControlExample_updates(JNIEnv *env, jclass cls)
{
    return updates;
}

JNIEXPORT jint JNICALL Java_ControlExample_connectionTestResult(JNIEnv *env, jclass cls)
{
    return testResult;
}
