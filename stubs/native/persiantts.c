/*
 * Stand-in for the app's native Persian speech engine libPersianTTS (no source of it exists
 * here). It implements the native methods of com.quadatix.gatatts.CPersianTTS that the app
 * calls, and hands speech on to libespeak-ng (voice "fa"):
 *  - GSpeak returns a 44-byte RIFF/WAVE header + 16-bit mono LE PCM at 22050 Hz;
 *  - speed, pitch, volume and speaker (four espeak "fa" variants) shape that output;
 *  - GetPhonetic gives espeak's phonemes; words of <dataPath>UserDic.txt (word;phonetic;type) are
 *    spoken as [[phonetic]];
 *  - GetDeviceID / GetDeviceProperty describe the host;
 *  - GEncode/GDecodeStrWithPattern are plain Base64 of the UTF-8 bytes;
 *  - GCheckLockExist always answers 0: no licence is ever reported.
 * One mutex serialises all engine use.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/utsname.h>
#include <espeak-ng/speak_lib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sampleRate;               /* 0 until espeak is initialised */
static char dataPath[4096];
static int speed, pitch, volume, speaker;

typedef struct { char *word; size_t len; char *phon; } Entry;
static Entry *dic;
static int dicCount;

/* speaker ids 0..3: higher female, male, lower female, male through the Klatt synthesiser */
static const char *VOICES[] = { "fa+f3", "fa", "fa+f1", "fa+klatt" };

/* ---- strings: Java UTF-16 <-> standard UTF-8 (JNI's own UTF is modified UTF-8) ---- */

static char *toUtf8(JNIEnv *env, jstring s, size_t *outLen) {
    if (s == NULL) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *out = malloc((size_t) n * 3 + 1);
    size_t o = 0;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        } else if (cp >= 0xD800 && cp < 0xE000) {
            cp = 0xFFFD;
        }
        if (cp < 0x80) out[o++] = (char) cp;
        else if (cp < 0x800) { out[o++] = 0xC0 | (cp >> 6); out[o++] = 0x80 | (cp & 0x3F); }
        else if (cp < 0x10000) {
            out[o++] = 0xE0 | (cp >> 12); out[o++] = 0x80 | ((cp >> 6) & 0x3F);
            out[o++] = 0x80 | (cp & 0x3F);
        } else {
            out[o++] = 0xF0 | (cp >> 18); out[o++] = 0x80 | ((cp >> 12) & 0x3F);
            out[o++] = 0x80 | ((cp >> 6) & 0x3F); out[o++] = 0x80 | (cp & 0x3F);
        }
    }
    out[o] = 0;
    (*env)->ReleaseStringChars(env, s, c);
    if (outLen) *outLen = o;
    return out;
}

/* Decodes one UTF-8 character at p (n bytes left); returns its length, *cp = U+FFFD if invalid. */
static int utf8Next(const unsigned char *p, size_t n, uint32_t *cp) {
    int len = p[0] < 0x80 ? 1 : (p[0] & 0xE0) == 0xC0 ? 2 : (p[0] & 0xF0) == 0xE0 ? 3
            : (p[0] & 0xF8) == 0xF0 ? 4 : 0;
    if (len == 0 || (size_t) len > n) { *cp = 0xFFFD; return 1; }
    uint32_t v = len == 1 ? p[0] : p[0] & (0x3F >> (len - 1));
    for (int k = 1; k < len; k++) {
        if ((p[k] & 0xC0) != 0x80) { *cp = 0xFFFD; return 1; }
        v = (v << 6) | (p[k] & 0x3F);
    }
    static const uint32_t MIN[] = { 0, 0, 0x80, 0x800, 0x10000 };
    *cp = (v < MIN[len] || v > 0x10FFFF || (v >= 0xD800 && v < 0xE000)) ? 0xFFFD : v;
    return len;
}

static jstring fromUtf8(JNIEnv *env, const char *s, size_t n) {
    jchar *u = malloc((n + 1) * sizeof(jchar));
    jsize o = 0;
    for (size_t i = 0; i < n;) {
        uint32_t cp;
        i += utf8Next((const unsigned char *) s + i, n - i, &cp);
        if (cp >= 0x10000) {
            u[o++] = 0xD800 + ((cp - 0x10000) >> 10);
            u[o++] = 0xDC00 + ((cp - 0x10000) & 0x3FF);
        } else u[o++] = (jchar) cp;
    }
    jstring r = (*env)->NewString(env, u, o);
    free(u);
    return r;
}

/* ---- engine ---- */

static unsigned char *pcm;
static size_t pcmLen, pcmCap;

static int collect(short *wav, int numsamples, espeak_EVENT *events) {
    (void) events;
    if (wav == NULL || numsamples <= 0) return 0;
    size_t bytes = (size_t) numsamples * 2;
    if (pcmLen + bytes > pcmCap) {
        pcmCap = (pcmLen + bytes) * 2;
        pcm = realloc(pcm, pcmCap);
    }
    for (int i = 0; i < numsamples; i++) {   /* little-endian whatever the host */
        pcm[pcmLen++] = (unsigned char) (wav[i] & 0xFF);
        pcm[pcmLen++] = (unsigned char) ((wav[i] >> 8) & 0xFF);
    }
    return 0;
}

/* Call with lock held. */
static int engine(void) {
    if (sampleRate <= 0) {
        sampleRate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
        if (sampleRate <= 0) return 0;
        espeak_SetSynthCallback(collect);
    }
    return 1;
}

/* Call with lock held, after engine(). */
static void applyVoice(void) {
    espeak_SetVoiceByName(VOICES[speaker]);
    int wpm = speed >= 0 ? 175 + speed * 15 : 175 + speed * 9;     /* -10..10 -> 85..325 */
    espeak_SetParameter(espeakRATE, wpm, 0);
    espeak_SetParameter(espeakPITCH, 50 - pitch * 5, 0);            /* negative = higher voice */
    espeak_SetParameter(espeakVOLUME, volume, 0);
}

static int isBoundary(uint32_t cp) {
    if (cp < 0x80) return !((cp >= '0' && cp <= '9') || (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z'));
    return cp == 0x060C || cp == 0x061B || cp == 0x061F || cp == 0x066B || cp == 0x066C
        || cp == 0x06D4 || cp == 0x00AB || cp == 0x00BB || cp == 0x00A0
        || (cp >= 0x2000 && cp <= 0x200B) || (cp >= 0x2010 && cp <= 0x206F);
}

/* Replaces each whole dictionary word in text by [[phonetic]]; returns NULL if none matched. */
static char *applyDic(const char *text, size_t n) {
    if (dicCount == 0) return NULL;
    size_t cap = n + 64, o = 0;
    char *out = malloc(cap);
    int changed = 0, atStart = 1;
    for (size_t i = 0; i < n;) {
        Entry *hit = NULL;
        if (atStart) {
            for (int k = 0; k < dicCount; k++) {
                Entry *e = &dic[k];
                if (e->len <= n - i && memcmp(text + i, e->word, e->len) == 0
                        && (!hit || e->len > hit->len)) {
                    uint32_t next = ' ';
                    if (i + e->len < n) utf8Next((const unsigned char *) text + i + e->len, n - i - e->len, &next);
                    if (isBoundary(next)) hit = e;
                }
            }
        }
        size_t add = hit ? strlen(hit->phon) + 4 : 4;
        if (o + add + 1 > cap) { cap = (o + add + 1) * 2; out = realloc(out, cap); }
        if (hit) {
            o += sprintf(out + o, "[[%s]]", hit->phon);
            i += hit->len;
            changed = 1;
            atStart = 0;
        } else {
            uint32_t cp;
            int len = utf8Next((const unsigned char *) text + i, n - i, &cp);
            memcpy(out + o, text + i, len);
            o += len;
            i += len;
            atStart = isBoundary(cp);
        }
    }
    out[o] = 0;
    if (!changed) { free(out); return NULL; }
    return out;
}

static void freeDic(void) {
    for (int k = 0; k < dicCount; k++) { free(dic[k].word); free(dic[k].phon); }
    free(dic);
    dic = NULL;
    dicCount = 0;
}

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
    return s;
}

/* Call with lock held. Returns the entry count, or -1 if the file cannot be read. */
static int loadDic(void) {
    freeDic();
    char path[4200];
    snprintf(path, sizeof path, "%sUserDic.txt", dataPath);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    char line[4096];
    int cap = 0, first = 1;
    while (fgets(line, sizeof line, f)) {
        char *p = line;
        if (first && (unsigned char) p[0] == 0xEF && (unsigned char) p[1] == 0xBB && (unsigned char) p[2] == 0xBF) p += 3;
        first = 0;
        char *semi1 = strchr(p, ';');
        if (semi1 == NULL) continue;
        *semi1 = 0;
        char *phon = semi1 + 1, *semi2 = strchr(phon, ';');
        if (semi2) *semi2 = 0;
        char *word = trim(p);
        phon = trim(phon);
        if (*word == 0 || *phon == 0) continue;
        if (dicCount == cap) { cap = cap ? cap * 2 : 64; dic = realloc(dic, cap * sizeof(Entry)); }
        dic[dicCount].word = strdup(word);
        dic[dicCount].len = strlen(word);
        dic[dicCount].phon = strdup(phon);
        dicCount++;
    }
    fclose(f);
    return dicCount;
}

/* ---- JNI ---- */

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_GINIT(JNIEnv *env, jclass cls, jobject context,
        jstring path, jstring packageName, jstring a, jstring b, jint n, jstring c) {
    (void) cls; (void) context; (void) packageName; (void) a; (void) b; (void) n; (void) c;
    char *p = toUtf8(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (p) snprintf(dataPath, sizeof dataPath, "%s", p);
    engine();
    loadDic();
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT jbyteArray JNICALL Java_com_quadatix_gatatts_CPersianTTS_GSpeak(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    size_t n;
    char *t = toUtf8(env, text, &n);
    if (t == NULL) return NULL;
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    if (n > 0 && engine()) {
        char *withDic = applyDic(t, n);
        applyVoice();
        pcmLen = 0;
        const char *s = withDic ? withDic : t;
        espeak_Synth(s, strlen(s) + 1, 0, POS_CHARACTER, 0,
                espeakCHARS_UTF8 | (withDic ? espeakPHONEMES : 0), NULL, NULL);
        free(withDic);
        if (pcmLen > 0) {
            unsigned char h[44];
            uint32_t rate = sampleRate, data = pcmLen;
            uint32_t v[] = { 36 + data, 16, 1 | (1 << 16), rate, rate * 2, 2 | (16 << 16), data };
            int at[] = { 4, 16, 20, 24, 28, 32, 40 };
            memcpy(h, "RIFF....WAVEfmt ....................data....", 44);
            for (int k = 0; k < 7; k++)
                for (int j = 0; j < 4; j++) h[at[k] + j] = (unsigned char) (v[k] >> (8 * j));
            result = (*env)->NewByteArray(env, 44 + pcmLen);
            if (result) {
                (*env)->SetByteArrayRegion(env, result, 0, 44, (const jbyte *) h);
                (*env)->SetByteArrayRegion(env, result, 44, pcmLen, (const jbyte *) pcm);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    free(t);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quadatix_gatatts_CPersianTTS_GCheckLockExist(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 0;   /* never reports a licence */
}

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_GUpdateLicense(JNIEnv *env, jclass cls, jlong date) {
    (void) env; (void) cls; (void) date;   /* the lock answer stays 0 */
}

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_GSetSpeed(JNIEnv *env, jclass cls, jint v) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    speed = v < -10 ? -10 : v > 10 ? 10 : v;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_GSetPitch(JNIEnv *env, jclass cls, jint v) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    pitch = v < -10 ? -10 : v > 10 ? 10 : v;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_GSetVolume(JNIEnv *env, jclass cls, jdouble v) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    volume = v <= 0 ? 0 : v >= 100 ? 200 : (int) (v * 2 + 0.5);   /* 50 -> espeak's normal 100 */
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quadatix_gatatts_CPersianTTS_SetSpeakerVoice(JNIEnv *env, jclass cls, jint v) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    speaker = v >= 0 && v < 4 ? v : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_quadatix_gatatts_CPersianTTS_GetPhonetic(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    char *t = toUtf8(env, text, NULL);
    size_t cap = 256, o = 0;
    char *out = calloc(cap, 1);
    pthread_mutex_lock(&lock);
    if (t && engine()) {
        espeak_SetVoiceByName(VOICES[speaker]);
        const void *p = t;
        while (p != NULL && *(const char *) p) {
            const char *ph = espeak_TextToPhonemes(&p, espeakCHARS_UTF8, 0);
            if (ph == NULL) break;
            while (*ph == ' ') ph++;
            size_t len = strlen(ph);
            if (len == 0) continue;
            if (o + len + 2 > cap) { cap = (o + len + 2) * 2; out = realloc(out, cap); }
            if (o > 0) out[o++] = ' ';
            memcpy(out + o, ph, len);
            o += len;
            out[o] = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    while (o > 0 && out[o - 1] == ' ') out[--o] = 0;
    jstring r = fromUtf8(env, out, o);
    free(out);
    free(t);
    return r;
}

JNIEXPORT jint JNICALL Java_com_quadatix_gatatts_CPersianTTS_ReCreateUserDic(JNIEnv *env, jclass cls,
        jstring inpLines, jstring outputLocation, jint mode) {
    (void) env; (void) cls; (void) inpLines; (void) outputLocation; (void) mode;
    pthread_mutex_lock(&lock);
    int n = loadDic();
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jstring JNICALL Java_com_quadatix_gatatts_CPersianTTS_GetDeviceID(JNIEnv *env, jclass cls) {
    (void) cls;
    char buf[256] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (f) {
        if (!fgets(buf, sizeof buf, f)) buf[0] = 0;
        fclose(f);
    }
    char *s = trim(buf);
    if (*s == 0) {
        gethostname(buf, sizeof buf - 1);
        buf[sizeof buf - 1] = 0;
        s = trim(buf);
    }
    uint64_t h = 0xcbf29ce484222325ULL;   /* FNV-1a */
    for (const char *p = s; *p; p++) { h ^= (unsigned char) *p; h *= 0x100000001b3ULL; }
    char id[17];
    snprintf(id, sizeof id, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_quadatix_gatatts_CPersianTTS_GetDeviceProperty(JNIEnv *env, jclass cls) {
    (void) cls;
    struct utsname u;
    char buf[1400] = "unknown host";
    if (uname(&u) == 0)
        snprintf(buf, sizeof buf, "%s %s %s %s %s", u.sysname, u.nodename, u.release, u.version, u.machine);
    return fromUtf8(env, buf, strlen(buf));
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jstring JNICALL Java_com_quadatix_gatatts_CPersianTTS_GEncodeStrWithPattern(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    size_t n;
    unsigned char *s = (unsigned char *) toUtf8(env, text, &n);
    if (s == NULL) return (*env)->NewStringUTF(env, "");
    char *out = malloc((n + 2) / 3 * 4 + 1);
    size_t o = 0;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        out[o++] = B64[v >> 18];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    free(s);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_quadatix_gatatts_CPersianTTS_GDecodeStrWithPattern(JNIEnv *env, jclass cls, jstring text) {
    (void) cls;
    size_t n;
    char *s = toUtf8(env, text, &n);
    if (s == NULL || n % 4 != 0) { free(s); return (*env)->NewStringUTF(env, ""); }
    unsigned char *out = malloc(n / 4 * 3 + 1);
    size_t o = 0;
    int ok = 1;
    for (size_t i = 0; i < n && ok; i += 4) {
        uint32_t v = 0;
        int pad = 0;
        for (int k = 0; k < 4; k++) {
            char c = s[i + k];
            const char *at = c ? strchr(B64, c) : NULL;
            if (c == '=' && i + 4 == n && k >= 2 && (k == 3 || s[i + 3] == '=')) { pad++; v <<= 6; }
            else if (at && pad == 0) v = v << 6 | (uint32_t) (at - B64);
            else ok = 0;
        }
        out[o++] = v >> 16;
        if (pad < 2) out[o++] = (v >> 8) & 0xFF;
        if (pad < 1) out[o++] = v & 0xFF;
    }
    jstring r = ok ? fromUtf8(env, (char *) out, o) : (*env)->NewStringUTF(env, "");
    free(out);
    free(s);
    return r;
}
