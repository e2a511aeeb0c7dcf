/* .NET's System.Random(seed): Knuth's subtractive generator, in 32-bit wrapping arithmetic. */
#include "mdk.h"

#include <stdint.h>
#include <stdlib.h>

#define BIG 2147483647
#define SEED 161803398

struct random {
    int32_t seeds[56];
    int next, nextp;
};

static int32_t wrap(int64_t value) {
    return (int32_t)(uint32_t)value;
}

static int32_t sample_int(struct random *random) {
    if (++random->next >= 56) random->next = 1;
    if (++random->nextp >= 56) random->nextp = 1;
    int32_t value = wrap((int64_t)random->seeds[random->next] - random->seeds[random->nextp]);
    if (value == BIG) value--;
    if (value < 0) value = wrap((int64_t)value + BIG);
    random->seeds[random->next] = value;
    return value;
}

static double sample(struct random *random) {
    return sample_int(random) * (1.0 / BIG);
}

JNIEXPORT jlong JNICALL Java_io_github_renririx_mdk_game_DotNetRandom_create(JNIEnv *env, jclass type, jint seed) {
    struct random *random = calloc(1, sizeof *random);
    int32_t subtraction = seed == INT32_MIN ? INT32_MAX : abs(seed);
    int32_t mj = SEED - subtraction, mk = 1;
    random->seeds[55] = mj;
    for (int i = 1; i < 55; i++) {
        int ii = (21 * i) % 55;
        random->seeds[ii] = mk;
        mk = wrap((int64_t)mj - mk);
        if (mk < 0) mk = wrap((int64_t)mk + BIG);
        mj = random->seeds[ii];
    }
    for (int k = 1; k < 5; k++) {
        for (int i = 1; i < 56; i++) {
            int32_t value = wrap((int64_t)random->seeds[i] - random->seeds[1 + (i + 30) % 55]);
            if (value < 0) value = wrap((int64_t)value + BIG);
            random->seeds[i] = value;
        }
    }
    random->next = 0;
    random->nextp = 21;
    return (jlong)(intptr_t)random;
}

JNIEXPORT jint JNICALL Java_io_github_renririx_mdk_game_DotNetRandom_next(JNIEnv *env, jclass type, jlong handle, jint bound) {
    return (jint)(sample((struct random *)(intptr_t)handle) * bound);
}

JNIEXPORT jfloat JNICALL Java_io_github_renririx_mdk_game_DotNetRandom_nextSingle(JNIEnv *env, jclass type, jlong handle) {
    struct random *random = (struct random *)(intptr_t)handle;
    float value;
    do value = (float)sample(random); while (value >= 1.0f);
    return value;
}

JNIEXPORT void JNICALL Java_io_github_renririx_mdk_game_DotNetRandom_release(JNIEnv *env, jclass type, jlong handle) {
    free((void *)(intptr_t)handle);
}
