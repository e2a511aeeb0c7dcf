#include "mdk.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

void throw_io(JNIEnv *env, const char *format, ...) {
    char message[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

char *join(const char *a, const char *b) {
    size_t left = strlen(a), right = strlen(b);
    char *path = malloc(left + right + 2);
    if (left == 0) {
        memcpy(path, b, right + 1);
    } else {
        memcpy(path, a, left);
        path[left] = '/';
        memcpy(path + left + 1, b, right + 1);
    }
    return path;
}

char *utf(JNIEnv *env, jstring string) {
    if (string == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    if (chars == NULL) return NULL;
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

int make_folders(const char *path) {
    char *copy = strdup(path);
    for (char *slash = strchr(copy + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(copy, 0777);
        *slash = '/';
    }
    int failed = mkdir(copy, 0777) != 0 && errno != EEXIST;
    free(copy);
    return failed ? -1 : 0;
}

int kind_of(const char *path) {
    struct stat info;
    if (stat(path, &info) != 0) return PATH_MISSING;
    return S_ISREG(info.st_mode) ? PATH_FILE : S_ISDIR(info.st_mode) ? PATH_FOLDER : PATH_MISSING;
}
