/*
 * Stand-in for libmetagertranslate.so, the app's native translation core, which cannot be had.
 * It has the core's one JNI function, TranslateEngine.nativeTranslateOneShot. It reads the manifest
 * that encoding.PairEncoder writes (one line "part<TAB>path" a model file), throws when a listed
 * file cannot be opened, and otherwise answers with the source text itself, cut to at most
 * maxOutputBytes bytes of UTF-8. It translates nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
    return NULL;
}

/* NULL when each listed file opens, else the first line whose file does not (owned by lines). */
static const char *missing_file(char *lines) {
    char *save = NULL;
    for (char *line = strtok_r(lines, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        char *path = strchr(line, '\t');
        FILE *file = path == NULL ? NULL : fopen(path + 1, "rb");
        if (file == NULL) {
            return line;
        }
        fclose(file);
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_de_minelio_metagerapp_translate_TranslateEngine_nativeTranslateOneShot(
        JNIEnv *env, jobject self, jstring manifest, jstring source, jint maxOutputBytes) {
    const char *text = (*env)->GetStringUTFChars(env, manifest, NULL);
    if (text == NULL) {
        return NULL;
    }
    char *lines = strdup(text);
    (*env)->ReleaseStringUTFChars(env, manifest, text);
    if (lines == NULL) {
        return fail(env, "out of memory");
    }
    const char *missing = missing_file(lines);
    if (missing != NULL) {
        char message[4096];
        snprintf(message, sizeof message, "model file missing: %s", missing);
        free(lines);
        return fail(env, message);
    }
    free(lines);

    jsize length = (*env)->GetStringLength(env, source);
    jchar *chars = malloc(sizeof(jchar) * (length + 1));
    if (chars == NULL) {
        return fail(env, "out of memory");
    }
    (*env)->GetStringRegion(env, source, 0, length, chars);
    /* Whole characters only, counted as UTF-8 bytes (a surrogate pair is 4). */
    jsize kept = 0;
    long bytes = 0;
    while (kept < length) {
        jchar c = chars[kept];
        int pair = c >= 0xD800 && c <= 0xDBFF && kept + 1 < length;
        int size = pair ? 4 : c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        if (bytes + size > maxOutputBytes) {
            break;
        }
        bytes += size;
        kept += pair ? 2 : 1;
    }
    jstring answer = (*env)->NewString(env, chars, kept);
    free(chars);
    return answer;
}
