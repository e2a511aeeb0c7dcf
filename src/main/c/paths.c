/* TreePaths, ModCatalog and HdGenerator: folder names and paths. */
#include "mdk.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EXTERNAL_STORAGE "com.android.externalstorage.documents"
#define PRIMARY "primary"
#define MODS "mods"
#define OLD_HD "hd"

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_TreePaths_primaryRoot(JNIEnv *env, jclass type, jstring folderPath) {
    char *path = utf(env, folderPath);
    char *android = strstr(path, "/Android/");
    jstring root = NULL;
    if (android != NULL) {
        *android = '\0';
        root = (*env)->NewStringUTF(env, path);
    }
    free(path);
    return root;
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_TreePaths_resolve(JNIEnv *env, jclass type,
        jstring authority, jstring documentId, jstring primaryRoot) {
    char *provider = utf(env, authority), *id = utf(env, documentId), *primary = utf(env, primaryRoot);
    char *colon = strchr(id, ':');
    jstring path = NULL;
    if (strcmp(provider, EXTERNAL_STORAGE) == 0 && colon != NULL) {
        *colon = '\0';
        char *volume = strcmp(id, PRIMARY) == 0 ? strdup(primary) : join("/storage", id);
        char *resolved = *(colon + 1) != '\0' ? join(volume, colon + 1) : strdup(volume);
        path = (*env)->NewStringUTF(env, resolved);
        free(resolved);
        free(volume);
    }
    free(primary);
    free(id);
    free(provider);
    return path;
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_ModCatalog_folderName(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, MODS);
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_ModCatalog_folderIn(JNIEnv *env, jclass type, jstring gameFolder) {
    char *folder = utf(env, gameFolder), *mods = join(folder, MODS);
    jstring result = (*env)->NewStringUTF(env, mods);
    free(mods);
    free(folder);
    return result;
}

JNIEXPORT jstring JNICALL Java_io_github_renririx_mdk_game_HdGenerator_oldFolder(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, OLD_HD);
}

/* Moves every file under from into to, keeping relative paths, and removes the emptied folders;
 * returns how many files moved. */
static int move_files(const char *from, const char *to) {
    DIR *folder = opendir(from);
    if (folder == NULL) return 0;
    int moved = 0;
    for (struct dirent *item; (item = readdir(folder)) != NULL;) {
        if (strcmp(item->d_name, ".") == 0 || strcmp(item->d_name, "..") == 0) continue;
        char *source = join(from, item->d_name), *target = join(to, item->d_name);
        int kind = kind_of(source);
        if (kind == PATH_FOLDER) {
            moved += move_files(source, target);
        } else if (kind == PATH_FILE && make_folders(to) == 0 && rename(source, target) == 0) {
            moved++;
        }
        free(source);
        free(target);
    }
    closedir(folder);
    rmdir(from);
    return moved;
}

JNIEXPORT jint JNICALL Java_io_github_renririx_mdk_game_HdGenerator_migrate(JNIEnv *env, jclass type, jstring folder) {
    char *dir = utf(env, folder), *old = join(dir, OLD_HD), *mods = join(dir, MODS);
    char *target = join(mods, OLD_HD);
    int moved = move_files(old, target);
    free(target);
    free(mods);
    free(old);
    free(dir);
    return moved;
}
