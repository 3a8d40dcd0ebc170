/*
 * Stand-in for the vendor's handwriting engine, libpphwrsdk, which can't be had: the natives that
 * com.zenvetia.ime.JNISDK_HWR declares, doing the work with Debian's packages.
 * - Chinese characters: zinnia with tegaki's simplified Chinese model; traditional forms through
 *   OpenCC's s2t conversion.
 * - Letters, digits, symbols and the gestures 0x08, 0x0D, 0x20: templates.s, trained by the
 *   Makefile, so that all of them are scored by one model.
 * - Related characters (HWRFindPhrase): the second characters of Rime's words that begin with the
 *   given character, by the words' weights.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zinnia.h>
#include <opencc/opencc.h>

#define ZINNIA_MODELS "/usr/share/tegaki/models/zinnia/"
#define RIME_DATA "/usr/share/rime-data/"
#define MAX_CANDIDATES 16
#define MAX_RESULTS 256
#define OTHER_MODEL_PENALTY 1.0f

enum { ALPHA_LOWER = 0x1, ALPHA_UPPER = 0x2, NUMERIC = 0x4, SYMBOL = 0x78, GESTURE = 0x80,
       CHINESE = 0x700, SIMPLIFIED_ONLY = 0x1000, TRADITIONAL_ONLY = 0x2000 };
enum { TAIWAN_PHRASE = 1, HONGKONG_PHRASE = 2, MAINLAND_PHRASE = 4 };

static zinnia_recognizer_t *chinese, *templates;
static opencc_t s2t = (opencc_t) -1;
static int candidate_num = MAX_CANDIDATES, type_mask = 0x7FF;
static int box_left, box_top, box_right = 1, box_bottom = 1;

typedef struct { unsigned code; float score; } candidate;

/* Decodes one UTF-8 character of s into *code and returns its length (0 at the end). */
static int utf8_decode(const char *s, unsigned *code)
{
    const unsigned char *u = (const unsigned char *) s;
    if (u[0] < 0x80) { *code = u[0]; return u[0] ? 1 : 0; }
    if ((u[0] & 0xE0) == 0xC0) { *code = ((u[0] & 0x1F) << 6) | (u[1] & 0x3F); return 2; }
    if ((u[0] & 0xF0) == 0xE0) { *code = ((u[0] & 0x0F) << 12) | ((u[1] & 0x3F) << 6) | (u[2] & 0x3F); return 3; }
    *code = ((u[0] & 0x07) << 18) | ((u[1] & 0x3F) << 12) | ((u[2] & 0x3F) << 6) | (u[3] & 0x3F);
    return 4;
}

static int utf8_encode(unsigned code, char *out)
{
    if (code < 0x80) { out[0] = code; return 1; }
    if (code < 0x800) { out[0] = 0xC0 | (code >> 6); out[1] = 0x80 | (code & 0x3F); return 2; }
    out[0] = 0xE0 | (code >> 12); out[1] = 0x80 | ((code >> 6) & 0x3F); out[2] = 0x80 | (code & 0x3F);
    return 3;
}

static zinnia_recognizer_t *open_model(const char *path)
{
    zinnia_recognizer_t *r = zinnia_recognizer_new();
    if (!zinnia_recognizer_open(r, path)) {
        fprintf(stderr, "pphwrsdk: %s\n", zinnia_recognizer_strerror(r));
        zinnia_recognizer_destroy(r);
        return NULL;
    }
    return r;
}

static int is_gesture(unsigned code)
{
    return code == 0x08 || code == 0x0D || code == 0x20;
}

static int wanted_template(unsigned code)
{
    if (is_gesture(code)) return type_mask & GESTURE;
    if (code >= 'a' && code <= 'z') return type_mask & ALPHA_LOWER;
    if (code >= 'A' && code <= 'Z') return type_mask & ALPHA_UPPER;
    if (code >= '0' && code <= '9') return type_mask & NUMERIC;
    return type_mask & SYMBOL;
}

/* Adds the candidates of one model that the type mask asks for. */
static int classify(zinnia_recognizer_t *r, zinnia_character_t *c, candidate *out, int n)
{
    if (r == NULL) return n;
    zinnia_result_t *result = zinnia_recognizer_classify(r, c, 50);
    if (result == NULL) return n;
    for (size_t i = 0; i < zinnia_result_size(result) && n < MAX_RESULTS; i++) {
        char *value = (char *) zinnia_result_value(result, i);
        float score = zinnia_result_score(result, i);
        /* A template's value may name several codes that share its shape: each right after the
         * one before it. */
        for (; value != NULL && n < MAX_RESULTS; score -= 1e-4f) {
            unsigned code;
            if (r == templates) {
                code = (unsigned) strtoul(value, &value, 16);
                value = *value == ',' ? value + 1 : NULL;
                if (!wanted_template(code)) continue;
            } else {
                utf8_decode(value, &code);
                value = NULL;
                if (code < 0x2E80 || code > 0xFFFF) continue;
            }
            out[n].code = code;
            out[n].score = score;
            /* Beside Chinese characters, the gestures keep their score; the other templates score
             * higher than the Chinese model does for the same fit. */
            if (r != chinese && (type_mask & CHINESE) && !is_gesture(code))
                out[n].score -= OTHER_MODEL_PENALTY;
            n++;
        }
    }
    zinnia_result_destroy(result);
    return n;
}

static unsigned to_traditional(unsigned code)
{
    char in[8] = {0};
    unsigned result = code;
    if (s2t == (opencc_t) -1) return code;
    utf8_encode(code, in);
    char *converted = opencc_convert_utf8(s2t, in, strlen(in));
    if (converted != NULL) {
        utf8_decode(converted, &result);
        opencc_convert_utf8_free(converted);
    }
    return result;
}

static int by_score(const void *a, const void *b)
{
    float d = ((const candidate *) b)->score - ((const candidate *) a)->score;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRConnect(JNIEnv *env, jclass cls)
{
    if (chinese == NULL) chinese = open_model(ZINNIA_MODELS "handwriting-zh_CN.model");
    if (templates == NULL) templates = open_model(TEMPLATE_MODEL);
    if (s2t == (opencc_t) -1) s2t = opencc_open(OPENCC_DEFAULT_CONFIG_SIMP_TO_TRAD);
    return chinese != NULL && templates != NULL && s2t != (opencc_t) -1 ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRDisconnect(JNIEnv *env, jclass cls)
{
    zinnia_recognizer_t **models[] = { &chinese, &templates };
    for (int i = 0; i < 2; i++) {
        if (*models[i] != NULL) zinnia_recognizer_destroy(*models[i]);
        *models[i] = NULL;
    }
    if (s2t != (opencc_t) -1) opencc_close(s2t);
    s2t = (opencc_t) -1;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRSetCandidateNum(JNIEnv *env, jclass cls, jshort num)
{
    candidate_num = num < 1 ? 1 : num > MAX_CANDIDATES ? MAX_CANDIDATES : num;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRSetType(JNIEnv *env, jclass cls, jint type)
{
    type_mask = type;
    return 0;
}

/* The callers pass the writing box as left, top, right, bottom. */
JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRSetBox(JNIEnv *env, jclass cls,
        jint left, jint top, jint right, jint bottom)
{
    box_left = left;
    box_top = top;
    box_right = right > left ? right : left + 1;
    box_bottom = bottom > top ? bottom : top + 1;
    return 0;
}

/* Strokes are (x, y) pairs; (-1, -1) ends a stroke and (-1, 0) ends the input. */
JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRRecognize(JNIEnv *env, jclass cls,
        jshortArray strokes, jcharArray charlist)
{
    jsize len = (*env)->GetArrayLength(env, strokes);
    jshort *points = (*env)->GetShortArrayElements(env, strokes, NULL);
    zinnia_character_t *c = zinnia_character_new();
    zinnia_character_set_width(c, box_right - box_left);
    zinnia_character_set_height(c, box_bottom - box_top);
    int stroke = 0, in_stroke = 0;
    for (jsize i = 0; i + 1 < len; i += 2) {
        if (points[i] == -1) {
            if (in_stroke) stroke++;
            in_stroke = 0;
            if (points[i + 1] != -1) break;
        } else {
            zinnia_character_add(c, stroke, points[i] - box_left, points[i + 1] - box_top);
            in_stroke = 1;
        }
    }
    (*env)->ReleaseShortArrayElements(env, strokes, points, JNI_ABORT);

    candidate found[MAX_RESULTS];
    int n = 0;
    if (stroke > 0 || in_stroke) {
        if (type_mask & CHINESE) {
            int first = n;
            n = classify(chinese, c, found, n);
            if (type_mask & TRADITIONAL_ONLY) {
                for (int i = first; i < n; i++) found[i].code = to_traditional(found[i].code);
            } else if (!(type_mask & SIMPLIFIED_ONLY)) {
                /* Both scripts: each character's traditional form right after it. */
                for (int i = first, end = n; i < end && n < MAX_RESULTS; i++) {
                    unsigned t = to_traditional(found[i].code);
                    if (t != found[i].code) {
                        found[n].code = t;
                        found[n].score = found[i].score - 1e-4f;
                        n++;
                    }
                }
            }
        }
        if (type_mask & (ALPHA_LOWER | ALPHA_UPPER | NUMERIC | SYMBOL | GESTURE)) n = classify(templates, c, found, n);
    }
    zinnia_character_destroy(c);
    qsort(found, n, sizeof(candidate), by_score);

    jsize room = (*env)->GetArrayLength(env, charlist);
    jchar out[MAX_CANDIDATES];
    int count = 0;
    for (int i = 0; i < n && count < candidate_num && count < room; i++) {
        int seen = 0;
        for (int k = 0; k < count; k++) seen |= out[k] == found[i].code;
        if (!seen && found[i].code <= 0xFFFF) out[count++] = (jchar) found[i].code;
    }
    (*env)->SetCharArrayRegion(env, charlist, 0, count, out);
    return count;
}

/* Fills candidate with up to nCount characters that follow word in Rime's words, by weight. */
JNIEXPORT jint JNICALL Java_com_zenvetia_ime_JNISDK_1HWR_HWRFindPhrase(JNIEnv *env, jclass cls,
        jchar word, jint nCount, jcharArray candidate, jbyte langtype)
{
    const char *dict = langtype == MAINLAND_PHRASE ? RIME_DATA "pinyin_simp.dict.yaml"
            : langtype == TAIWAN_PHRASE || langtype == HONGKONG_PHRASE ? RIME_DATA "luna_pinyin.dict.yaml" : NULL;
    FILE *f = dict ? fopen(dict, "r") : NULL;
    if (f == NULL) return 0;
    char prefix[8] = {0}, line[1024];
    int prefix_len = utf8_encode(word, prefix), body = 0, count = 0;
    jsize room = (*env)->GetArrayLength(env, candidate);
    if (nCount > room) nCount = room;
    jchar *chars = malloc(sizeof(jchar) * (nCount > 0 ? nCount : 1));
    long *weights = malloc(sizeof(long) * (nCount > 0 ? nCount : 1));
    while (fgets(line, sizeof line, f)) {
        if (!body) { body = strcmp(line, "...\n") == 0; continue; }
        unsigned next;
        if (strncmp(line, prefix, prefix_len) != 0) continue;
        int len = utf8_decode(line + prefix_len, &next);
        if (len == 0 || next == '\t' || next > 0xFFFF) continue;
        char *tab = strchr(line, '\t');
        tab = tab ? strchr(tab + 1, '\t') : NULL;
        long weight = tab ? atol(tab + 1) : 0;
        int k = 0;
        while (k < count && chars[k] != next) k++;
        if (k < count) {
            if (weight > weights[k]) weights[k] = weight;
            continue;
        }
        /* Keeps the nCount heaviest: a new character replaces the lightest one when full. */
        if (count < nCount) k = count++;
        else {
            int lightest = -1;
            for (int j = 0; j < count; j++) if (weights[j] < weight && (lightest < 0 || weights[j] < weights[lightest])) lightest = j;
            if (lightest < 0) continue;
            k = lightest;
        }
        chars[k] = (jchar) next;
        weights[k] = weight;
    }
    fclose(f);
    for (int i = 1; i < count; i++)  /* insertion sort by weight, heaviest first, stable */
        for (int j = i; j > 0 && weights[j] > weights[j - 1]; j--) {
            long w = weights[j]; weights[j] = weights[j - 1]; weights[j - 1] = w;
            jchar ch = chars[j]; chars[j] = chars[j - 1]; chars[j - 1] = ch;
        }
    (*env)->SetCharArrayRegion(env, candidate, 0, count, chars);
    free(chars);
    free(weights);
    return count;
}
