/* Shared helpers of libmain, the native side of io.github.renririx.mdk.game. */
#ifndef MDK_H
#define MDK_H

#include <jni.h>

#define GAME_PACKAGE "io/github/renririx/mdk/game/"

/* Throws java.io.IOException with the formatted message. */
void throw_io(JNIEnv *env, const char *format, ...);
/* A new string "a/b", or b when a is empty; the caller frees it. */
char *join(const char *a, const char *b);
/* A copy of the Java string's UTF-8 text (NULL for null); the caller frees it. */
char *utf(JNIEnv *env, jstring string);
/* Creates the folder and its parents; 0 on success. */
int make_folders(const char *path);
/* DataEntry's kinds. */
enum { ENTRY_FILE, ENTRY_FOLDER };
/* What kind_of finds at a path. */
enum { PATH_MISSING, PATH_FILE, PATH_FOLDER };

/* Whether the path is a regular file, a folder, or neither. */
int kind_of(const char *path);
/* The MdkData of a folder, or NULL when it holds no game files. */
jobject data_at(JNIEnv *env, const char *dir);

#endif
