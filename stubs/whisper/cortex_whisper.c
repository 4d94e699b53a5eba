/*
 * Stand-in for the speech recognizer's native library (cortex_whisper), which can't be had here.
 * It keeps the contract that Whisper.java relies on: it opens the model file at the path it is
 * given and answers NULL when it can't or when there are no samples; it reports progress through
 * Progresso.aoAndar; and it answers UTF-8 JSON computed from the 16 kHz samples and the language:
 * the duration and the stretches of sound (tenths of a second whose peak passes a threshold).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define WINDOW (RATE / 10)
#define THRESHOLD 1024

JNIEXPORT jbyteArray JNICALL Java_br_com_zenderia_cortex_Whisper_transcrever(
        JNIEnv *env, jclass cls, jstring modelPath, jshortArray samples, jstring language, jint threads, jobject progresso) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *model = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (model == NULL) return NULL;
    fclose(model);
    jsize count = (*env)->GetArrayLength(env, samples);
    if (count == 0) return NULL;

    jmethodID aoAndar = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progresso), "aoAndar", "(I)V");
    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
    size_t size = 128 + strlen(lang) + (size_t) (count / WINDOW + 1) * 48;
    char *json = malloc(size);
    int used = snprintf(json, size, "{\"idioma\":\"%s\",\"segundos\":%.2f,\"segmentos\":[", lang, (double) count / RATE);
    (*env)->ReleaseStringUTFChars(env, language, lang);

    long start = -1;
    int segments = 0, reported = -1;
    for (jsize from = 0; from < count; from += WINDOW) {
        jsize to = from + WINDOW < count ? from + WINDOW : count;
        int peak = 0;
        for (jsize i = from; i < to; i++) {
            int value = abs(pcm[i]);
            if (value > peak) peak = value;
        }
        if (peak >= THRESHOLD && start < 0) start = from;
        if ((peak < THRESHOLD || to == count) && start >= 0) {
            long end = peak < THRESHOLD ? from : to;
            used += snprintf(json + used, size - used, "%s{\"inicio\":%.2f,\"fim\":%.2f}",
                    segments++ ? "," : "", (double) start / RATE, (double) end / RATE);
            start = -1;
        }
        int percent = (int) ((long) to * 100 / count);
        if (percent / 10 != reported / 10 || to == count) {
            reported = percent;
            (*env)->CallVoidMethod(env, progresso, aoAndar, percent);
            if ((*env)->ExceptionCheck(env)) break;
        }
    }
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
    snprintf(json + used, size - used, "]}");

    jbyteArray answer = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        answer = (*env)->NewByteArray(env, (jsize) strlen(json));
        (*env)->SetByteArrayRegion(env, answer, 0, (jsize) strlen(json), (const jbyte *) json);
    }
    free(json);
    return answer;
}
