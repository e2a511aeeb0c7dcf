#include "mdk.h"

#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_Log_capture(JNIEnv *env, jclass type) {
    setvbuf(stdout, NULL, _IOLBF, BUFSIZ);
    setvbuf(stderr, NULL, _IOLBF, BUFSIZ);
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_Log_error(JNIEnv *env, jclass type, jstring line) {
    char *text = utf(env, line);
    fprintf(stderr, "E/MDK: %s\n", text != NULL ? text : "null");
    free(text);
}
