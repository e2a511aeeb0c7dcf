/* StorageChoice: the folder the user chose to play from, kept in the user folder. */
#include "mdk.h"

#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CHOICE_FILE "folder.txt"
#define WRITE_CHECK ".mdk-write-check"
/* FolderAccess and StorageKind ordinals. */
enum { GRANTED, ASKABLE, UNAVAILABLE };
enum { IN_PLACE, COPIED, LOST, ASK_ACCESS, COPY_FLOW };

/* The chosen folder (the caller frees it), or NULL without a choice. */
static char *chosen(const char *app_folder) {
    char *path = join(app_folder, CHOICE_FILE);
    FILE *in = fopen(path, "r");
    free(path);
    if (in == NULL) return NULL;
    char *line = NULL;
    size_t size = 0;
    if (getline(&line, &size, in) < 0) {
        free(line);
        line = strdup("");
    }
    fclose(in);
    line[strcspn(line, "\r\n")] = '\0';
    return line;
}

/* Copies one local file over another; 0 on success. */
static int copy_local(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) return -1;
    FILE *out = fopen(to, "wb");
    int failed = out == NULL;
    char buffer[65536];
    size_t count;
    while (!failed && (count = fread(buffer, 1, sizeof buffer, in)) > 0)
        failed = fwrite(buffer, 1, count, out) != count;
    failed |= ferror(in);
    if (out != NULL) failed |= fclose(out) != 0;
    fclose(in);
    return failed ? -1 : 0;
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_StorageChoice_folder(JNIEnv *env, jclass type, jstring appFolder) {
    char *app = utf(env, appFolder), *folder = chosen(app);
    jstring result = folder != NULL ? (*env)->NewStringUTF(env, folder) : NULL;
    free(folder);
    free(app);
    return result;
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_StorageChoice_choose(JNIEnv *env, jclass type, jstring appFolder, jstring folder) {
    char *app = utf(env, appFolder), *choice = utf(env, folder), *path = join(app, CHOICE_FILE);
    FILE *out = fopen(path, "w");
    if (out == NULL || fprintf(out, "%s\n", choice) < 0 || fclose(out) != 0)
        throw_io(env, "Can't write %s", path);
    free(path);
    free(choice);
    free(app);
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_StorageChoice_forget(JNIEnv *env, jclass type, jstring appFolder) {
    char *app = utf(env, appFolder), *path = join(app, CHOICE_FILE);
    remove(path);
    free(path);
    free(app);
}

JNIEXPORT jobject JNICALL Java_io_github_renririx_mdk_game_StorageChoice_plan(JNIEnv *env, jclass type,
        jstring appFolder, jint access, jobject data) {
    char *app = utf(env, appFolder), *folder = chosen(app);
    jint kind;
    if (folder != NULL) {
        data = access == GRANTED ? data_at(env, folder) : NULL;
        kind = data != NULL ? IN_PLACE : LOST;
    } else {
        kind = data != NULL ? COPIED : access == UNAVAILABLE ? COPY_FLOW : ASK_ACCESS;
    }
    free(folder);
    free(app);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass plan = (*env)->FindClass(env, GAME_PACKAGE "StoragePlan");
    jmethodID create = (*env)->GetMethodID(env, plan, "<init>", "(IL" GAME_PACKAGE "MdkData;)V");
    return (*env)->NewObject(env, plan, create, kind, data);
}

JNIEXPORT jboolean JNICALL Java_io_github_renririx_mdk_game_StorageChoice_isWritable(JNIEnv *env, jclass type, jstring folder) {
    char *dir = utf(env, folder), *path = join(dir, WRITE_CHECK);
    int file = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (file >= 0) {
        close(file);
        unlink(path);
    }
    free(path);
    free(dir);
    return file >= 0;
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_StorageChoice_copyUserFiles(JNIEnv *env, jclass type, jstring from, jstring to) {
    char *source = utf(env, from), *target = utf(env, to);
    DIR *folder = opendir(source);
    if (folder == NULL) throw_io(env, "Can't read %s", source);
    for (struct dirent *item; folder != NULL && (item = readdir(folder)) != NULL;) {
        if (strcmp(item->d_name, CHOICE_FILE) == 0) continue;
        char *path = join(source, item->d_name), *copy = join(target, item->d_name);
        int failed = kind_of(path) == PATH_FILE && copy_local(path, copy) != 0;
        if (failed) throw_io(env, "Can't copy %s to %s", path, copy);
        free(path);
        free(copy);
        if (failed) break;
    }
    if (folder != NULL) closedir(folder);
    free(source);
    free(target);
}
