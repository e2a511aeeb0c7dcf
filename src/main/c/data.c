/* MdkData: the game files in a folder, found and copied from a DataTree. */
#include "mdk.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define GAME_FILE "TRAVERSE/TRAVSPRT.BNI"
/* Written into the destination once importFrom has finished. */
#define IMPORTED_MARKER ".mdk-imported"
#define BUFFER_SIZE 65536

static const char *const GAME_FOLDERS[] = {"TRAVERSE", "MISC", "FALL3D", "STREAM"};

/* The native record behind an MdkData handle. */
struct data {
    char *dir;
};

/* A file to copy: its tree path, its target path and its size in the tree. */
struct file {
    char *source, *target;
    jlong size;
};

struct files {
    struct file *items;
    int count, capacity;
};

jobject data_at(JNIEnv *env, const char *dir) {
    char *game_file = join(dir, GAME_FILE);
    int found = kind_of(game_file) == PATH_FILE;
    free(game_file);
    if (!found) return NULL;
    jclass type = (*env)->FindClass(env, GAME_PACKAGE "MdkData");
    jmethodID create = (*env)->GetMethodID(env, type, "<init>", "(JLjava/lang/String;)V");
    jstring path = (*env)->NewStringUTF(env, dir);
    if (path == NULL) return NULL;
    struct data *data = malloc(sizeof *data);
    data->dir = strdup(dir);
    jobject object = (*env)->NewObject(env, type, create, (jlong)(intptr_t)data, path);
    if (object == NULL) {
        free(data->dir);
        free(data);
    }
    return object;
}

/* The tree's entries under the path, or NULL with an exception pending. */
static jobjectArray list(JNIEnv *env, jobject tree, const char *path) {
    jclass type = (*env)->FindClass(env, GAME_PACKAGE "DataTree");
    jmethodID method = (*env)->GetMethodID(env, type, "list",
            "(Ljava/lang/String;)[L" GAME_PACKAGE "DataEntry;");
    jstring relative = (*env)->NewStringUTF(env, path);
    if (relative == NULL) return NULL;
    jobjectArray entries = (*env)->CallObjectMethod(env, tree, method, relative);
    (*env)->DeleteLocalRef(env, relative);
    (*env)->DeleteLocalRef(env, type);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return entries != NULL ? entries : (*env)->NewObjectArray(env, 0,
            (*env)->FindClass(env, GAME_PACKAGE "DataEntry"), NULL);
}

/* The entry's name (the caller frees it), kind and size. */
static char *entry(JNIEnv *env, jobjectArray entries, jsize index, jint *kind, jlong *size) {
    jobject item = (*env)->GetObjectArrayElement(env, entries, index);
    jclass type = (*env)->GetObjectClass(env, item);
    jstring name = (*env)->GetObjectField(env, item,
            (*env)->GetFieldID(env, type, "name", "Ljava/lang/String;"));
    *kind = (*env)->GetIntField(env, item, (*env)->GetFieldID(env, type, "kind", "I"));
    *size = (*env)->GetLongField(env, item, (*env)->GetFieldID(env, type, "size", "J"));
    char *text = utf(env, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, type);
    (*env)->DeleteLocalRef(env, item);
    return text;
}

/* Whether the entries hold one with that name and kind. */
static int holds(JNIEnv *env, jobjectArray entries, const char *name, jint kind) {
    jsize count = (*env)->GetArrayLength(env, entries);
    for (jsize i = 0; i < count; i++) {
        jint entry_kind;
        jlong size;
        char *entry_name = entry(env, entries, i, &entry_kind, &size);
        int same = entry_kind == kind && strcmp(entry_name, name) == 0;
        free(entry_name);
        if (same) return 1;
    }
    return 0;
}

/* Whether the folder at path, whose entries are given, holds the game files; -1 on an exception. */
static int has_game_files(JNIEnv *env, jobject tree, const char *path, jobjectArray entries) {
    if (!holds(env, entries, "TRAVERSE", ENTRY_FOLDER)) return 0;
    char *traverse = join(path, "TRAVERSE");
    jobjectArray inner = list(env, tree, traverse);
    free(traverse);
    if (inner == NULL) return -1;
    int found = holds(env, inner, "TRAVSPRT.BNI", ENTRY_FILE);
    (*env)->DeleteLocalRef(env, inner);
    return found;
}

/* Adds every file under the tree's folder to files, targets under the target folder; -1 on an
 * exception. */
static int collect(JNIEnv *env, jobject tree, const char *folder, const char *target, struct files *files) {
    jobjectArray entries = list(env, tree, folder);
    if (entries == NULL) return -1;
    int result = 0;
    jsize count = (*env)->GetArrayLength(env, entries);
    for (jsize i = 0; i < count && result == 0; i++) {
        jint kind;
        jlong size;
        char *name = entry(env, entries, i, &kind, &size);
        char *source = join(folder, name), *destination = join(target, name);
        free(name);
        if (kind == ENTRY_FOLDER) {
            result = collect(env, tree, source, destination, files);
            free(source);
            free(destination);
            continue;
        }
        if (files->count == files->capacity) {
            files->capacity = files->capacity ? files->capacity * 2 : 64;
            files->items = realloc(files->items, files->capacity * sizeof *files->items);
        }
        files->items[files->count++] = (struct file){source, destination, size};
    }
    (*env)->DeleteLocalRef(env, entries);
    return result;
}

static void free_files(struct files *files) {
    for (int i = 0; i < files->count; i++) {
        free(files->items[i].source);
        free(files->items[i].target);
    }
    free(files->items);
}

/* Rethrows the pending exception after closing the stream. */
static void close_stream(JNIEnv *env, jobject stream) {
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending != NULL) (*env)->ExceptionClear(env);
    jclass type = (*env)->GetObjectClass(env, stream);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, type, "close", "()V"));
    (*env)->DeleteLocalRef(env, type);
    if (pending != NULL) {
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->Throw(env, pending);
    }
}

/* Copies one file unless its copy has the same size already: 1 when copied, 0 when skipped, -1 on
 * an exception. */
static int copy_file(JNIEnv *env, jobject tree, const struct file *file) {
    struct stat info;
    if (stat(file->target, &info) == 0 && S_ISREG(info.st_mode) && info.st_size == file->size) return 0;
    char *parent = strdup(file->target);
    *strrchr(parent, '/') = '\0';
    int no_folder = make_folders(parent);
    free(parent);
    if (no_folder) {
        throw_io(env, "Can't write %s", file->target);
        return -1;
    }
    jclass tree_type = (*env)->FindClass(env, GAME_PACKAGE "DataTree");
    jmethodID open = (*env)->GetMethodID(env, tree_type, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    (*env)->DeleteLocalRef(env, tree_type);
    jstring source = (*env)->NewStringUTF(env, file->source);
    if (source == NULL) return -1;
    jobject stream = (*env)->CallObjectMethod(env, tree, open, source);
    (*env)->DeleteLocalRef(env, source);
    if ((*env)->ExceptionCheck(env)) return -1;
    FILE *out = fopen(file->target, "wb");
    if (out == NULL) {
        throw_io(env, "Can't write %s", file->target);
        close_stream(env, stream);
        return -1;
    }
    jclass stream_type = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, stream_type, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, BUFFER_SIZE);
    jbyte bytes[BUFFER_SIZE];
    int result = 1;
    while (buffer != NULL) {
        jint count = (*env)->CallIntMethod(env, stream, read, buffer);
        if ((*env)->ExceptionCheck(env)) {
            result = -1;
            break;
        }
        if (count < 0) break;
        (*env)->GetByteArrayRegion(env, buffer, 0, count, bytes);
        if (fwrite(bytes, 1, count, out) != (size_t)count) {
            throw_io(env, "Can't write %s", file->target);
            result = -1;
            break;
        }
    }
    if (buffer == NULL) result = -1;
    if (fclose(out) != 0 && result == 1) {
        throw_io(env, "Can't write %s", file->target);
        result = -1;
    }
    close_stream(env, stream);
    if ((*env)->ExceptionCheck(env)) result = -1;
    (*env)->DeleteLocalRef(env, buffer);
    (*env)->DeleteLocalRef(env, stream_type);
    (*env)->DeleteLocalRef(env, stream);
    return result;
}

/* Copies the files, reporting progress after each: the number copied, or -1 on an exception. */
static int copy_files(JNIEnv *env, jobject tree, struct files *files, jobject progress) {
    jclass type = (*env)->FindClass(env, GAME_PACKAGE "Progress");
    jmethodID update = (*env)->GetMethodID(env, type, "update", "(II)V");
    int copied = 0;
    for (int i = 0; i < files->count; i++) {
        int result = copy_file(env, tree, &files->items[i]);
        if (result < 0) return -1;
        copied += result;
        (*env)->CallVoidMethod(env, progress, update, i + 1, files->count);
        if ((*env)->ExceptionCheck(env)) return -1;
    }
    return copied;
}

JNIEXPORT jobject JNICALL Java_io_github_renririx_mdk_game_MdkData_at(JNIEnv *env, jclass type, jstring dir) {
    char *path = utf(env, dir);
    jobject data = data_at(env, path);
    free(path);
    return data;
}

JNIEXPORT jobject JNICALL Java_io_github_renririx_mdk_game_MdkData_imported(JNIEnv *env, jclass type, jstring dir) {
    char *path = utf(env, dir), *marker = join(path, IMPORTED_MARKER);
    jobject data = kind_of(marker) == PATH_FILE ? data_at(env, path) : NULL;
    free(marker);
    free(path);
    return data;
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_MdkData_release(JNIEnv *env, jclass type, jlong handle) {
    struct data *data = (struct data *)(intptr_t)handle;
    if (data == NULL) return;
    free(data->dir);
    free(data);
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_MdkData_findIn(JNIEnv *env, jclass type, jobject tree) {
    jobjectArray entries = list(env, tree, "");
    if (entries == NULL) return NULL;
    int found = has_game_files(env, tree, "", entries);
    if (found != 0) return found > 0 ? (*env)->NewStringUTF(env, "") : NULL;
    jsize count = (*env)->GetArrayLength(env, entries);
    for (jsize i = 0; i < count; i++) {
        jint kind;
        jlong size;
        char *name = entry(env, entries, i, &kind, &size);
        if (kind == ENTRY_FOLDER) {
            jobjectArray inner = list(env, tree, name);
            found = inner == NULL ? -1 : has_game_files(env, tree, name, inner);
            if (inner != NULL) (*env)->DeleteLocalRef(env, inner);
            if (found != 0) {
                jstring result = found > 0 ? (*env)->NewStringUTF(env, name) : NULL;
                free(name);
                return result;
            }
        }
        free(name);
    }
    return NULL;
}

JNIEXPORT jobject JNICALL Java_io_github_renririx_mdk_game_MdkData_importFrom(JNIEnv *env, jclass type,
        jobject tree, jstring folder, jstring destination, jobject progress) {
    char *from = utf(env, folder), *to = utf(env, destination);
    struct files files = {0};
    jobject data = NULL;
    jobjectArray entries = list(env, tree, from);
    int result = entries == NULL ? -1 : 0;
    for (size_t i = 0; result == 0 && i < sizeof GAME_FOLDERS / sizeof *GAME_FOLDERS; i++) {
        if (!holds(env, entries, GAME_FOLDERS[i], ENTRY_FOLDER)) continue;
        char *source = join(from, GAME_FOLDERS[i]), *target = join(to, GAME_FOLDERS[i]);
        result = collect(env, tree, source, target, &files);
        free(source);
        free(target);
    }
    if (result == 0 && copy_files(env, tree, &files, progress) >= 0) {
        char *marker = join(to, IMPORTED_MARKER);
        FILE *out = fopen(marker, "w");
        if (out == NULL || fclose(out) != 0)
            throw_io(env, "Can't write %s", marker);
        else
            data = data_at(env, to);
        free(marker);
    }
    free_files(&files);
    free(from);
    free(to);
    return data;
}

JNIEXPORT jint JNICALL Java_io_github_renririx_mdk_game_MdkData_copyFolder(JNIEnv *env, jclass type,
        jobject tree, jstring folder, jstring name, jstring to, jobject progress) {
    char *parent = utf(env, folder), *child = utf(env, name), *target = utf(env, to);
    struct files files = {0};
    int copied = 0;
    jobjectArray entries = list(env, tree, parent);
    if (entries != NULL && holds(env, entries, child, ENTRY_FOLDER)) {
        char *source = join(parent, child);
        if (collect(env, tree, source, target, &files) == 0)
            copied = copy_files(env, tree, &files, progress);
        free(source);
    }
    free_files(&files);
    free(parent);
    free(child);
    free(target);
    return copied < 0 ? 0 : copied;
}
