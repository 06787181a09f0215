/*
 * STAND-IN FOR THE ECLERK-M LOGGER DEVICE, NOT THE REAL HIDAPI.
 *
 * Built as libhidapi.so and found first through -Djna.library.path, it replaces the hidapi
 * that hid4java 0.8.0 loads and emulates Eclerk-M loggers (VID 0x04D8, PID 0x0204) in memory;
 * nothing here touches USB. The pom builds it into target/standin for the tests and for
 * `mvn -Pstandin compile exec:exec`.
 *
 * ECLERK_STANDIN lists the loggers, entries separated by commas:
 *     TYPE[:SERIAL][:OPTION]...      e.g. ECLERK_STANDIN=RHT:1001:latch,2PT:1002
 *   TYPE    T, 2PT, RHT, K, P or WS.
 *   SERIAL  1..65535, the number the program shows (default 1000 + position).
 *   OPTION  on | wait   status at start (default OFF);
 *           hazard | nohazard   hazard support (default: T, 2PT and RHT have it);
 *           latch       the last recorded session runs 15 degrees above the upper hazard
 *                       level (T, 2PT, RHT, WS), so the upper latch bit is set;
 *           ext         extended range flag;
 *           empty       no recorded sessions at start.
 * Unset or empty: one hazard-capable RHT logger, serial 1001.
 *
 * Each logger has its own path (standin-N), clock, config, adjust payload, session table (MFT)
 * and data area, in the formats the device model classes document. Three recorded sessions
 * exist at start, their values computed from time. While ON the logger records a sample per
 * config period into a new session that OFF closes; RESET_DEVICE applies the config (start
 * IMMEDIATE: ON, else WAIT; WAIT with a TIME start goes ON at timeAlarm).
 */
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <wchar.h>

/* hidapi's public types, field for field as hid4java's HidDeviceInfoStructure maps them. */
struct hid_device_info {
    char *path;
    unsigned short vendor_id, product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string, *product_string;
    unsigned short usage_page, usage;
    int interface_number;
    struct hid_device_info *next;
};

#define MAXLOG 8
#define REPORT 64
#define QMAX 16

typedef struct {
    int type, serial, status, hazard, ext;
    char path[32];
    long long clock_shift;      /* device clock = host clock in device epoch + clock_shift */
    uint8_t cfg[256], adj[256], mft[256];
    uint8_t *data;              /* data area: records of channels u16 LE */
    uint32_t wr, meas_num;      /* next write address; measurements since power-up */
    long long rec_next;         /* device time of the next record while ON */
    long long bump_from, bump_to; /* a +15 degree excursion (the latch option's session) */
    unsigned lo_run, hi_run;
    int by_alarm;
    uint16_t last[4];           /* last measurement, raw */
} Logger;

typedef struct {
    Logger *lg;
    int nonblock, qn;
    uint8_t q[QMAX][REPORT];
} Dev;

static Logger loggers[MAXLOG];
static int nloggers = -1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static wchar_t err_buf[256];  /* hid4java reads 512 bytes behind hid_error's pointer */

static void put32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = (uint8_t)(v >> (8 * i)); }
static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void put16(uint8_t *p, unsigned v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }
static unsigned get16(const uint8_t *p) { return p[0] | p[1] << 8; }

/* ---- the logger model (formats: config blob, adjust payload, MFT, data area, codes) ---- */

#define DEV_EPOCH 946684800LL    /* device clock: seconds since 2000-01-01T00:00:00Z */
#define AREA 1048560u            /* data area bytes */
enum { OFF = 1, ON = 2, WAIT = 3 };
static const char *type_names[] = {"", "T", "2PT", "RHT", "K", "P", "WS"};
static const int adj_sizes[] = {0, 16, 38, 0, 30, 79, 0};

static int chans(const Logger *l) { return l->type == 6 ? 3 : l->type == 1 ? 1 : 2; }
static int cfg_size(const Logger *l) { return l->hazard ? 64 : 48; }
static unsigned period(const Logger *l) { unsigned p = get16(l->cfg + 20); return p ? p : 1; }
static long long dev_now(const Logger *l) { return (long long)time(NULL) - DEV_EPOCH + l->clock_shift; }

static unsigned fletcher16(const uint8_t *d, int n) {
    unsigned s1 = 0, s2 = 0;
    for (int i = 0; i < n; i++) { s1 = (s1 + d[i]) % 255; s2 = (s2 + s1) % 255; }
    return s2 << 8 | s1;
}
static void seal(uint8_t *b, int n) { put16(b + n - 2, fletcher16(b, n - 2)); }

/* Smooth values from time; raw codecs S100 (i16 /100), S10, K100 (u16 /100 - 273.15), H100, P10. */
static void sample(Logger *l, long long t, uint16_t *v) {
    double d = 6.283185307179586 * (double)t, temp = 21 + 4 * sin(d / 86400) + 0.8 * sin(d / 1700);
    double rh = 50 + 12 * sin(d / 86400 + 1) + 3 * sin(d / 2300), p = 1013 + 8 * sin(d / 43200);
    if (t >= l->bump_from && t < l->bump_to) temp += 15;
    uint16_t ts = (uint16_t)(int16_t)lround(temp * 100), hr = (uint16_t)lround(rh * 100);
    uint16_t pr = (uint16_t)lround(p * 10);
    switch (l->type) {
    case 2: v[0] = (uint16_t)lround((temp + 273.15) * 100);
            v[1] = (uint16_t)lround((temp - 3 + sin(d / 900) + 273.15) * 100); break;
    case 3: v[0] = ts; v[1] = hr; break;
    case 4: v[0] = (uint16_t)(int16_t)lround((150 + 50 * sin(d / 7200) + temp - 21) * 10); v[1] = ts; break;
    case 5: v[0] = pr; v[1] = ts; break;
    case 6: v[0] = ts; v[1] = hr; v[2] = pr; break;
    default: v[0] = ts;
    }
}

/* Compares channel-0 raw values as its codec orders them (K100 and P10 unsigned, else signed). */
static int below(const Logger *l, unsigned v, unsigned lvl) {
    return l->type == 2 || l->type == 5 ? v < lvl : (int16_t)v < (int16_t)lvl;
}

/* Hazard latch (config 48..61): bit 2 lower, bit 3 upper, after max(1, ticks) records in a row. */
static void hazard_check(Logger *l, const uint16_t *v) {
    uint8_t *c = l->cfg;
    if (!l->hazard || !(get16(c + 48) & 1)) return;
    unsigned off = l->type == 3 ? 0x8000 : (l->type == 2 || l->type == 5) ? 0 : 7024;
    unsigned lo = get16(c + 50), hi = get16(c + 52), lo2 = get16(c + 54), hi2 = get16(c + 56);
    int is_lo = lo != off && below(l, v[0], lo), is_hi = hi != off && below(l, hi, v[0]);
    if (l->type == 3) {
        is_lo |= lo2 != off && v[1] < lo2;
        is_hi |= hi2 != off && v[1] > hi2;
    }
    l->lo_run = is_lo ? l->lo_run + 1 : 0;
    l->hi_run = is_hi ? l->hi_run + 1 : 0;
    unsigned tl = get16(c + 58), th = get16(c + 60), f = get16(c + 48);
    if (is_lo && l->lo_run >= (tl ? tl : 1)) f |= 4;
    if (is_hi && l->hi_run >= (th ? th : 1)) f |= 8;
    put16(c + 48, f);
}

static void mft_check(Logger *l) {
    if (l->mft[0] != 0xFC || l->mft[1] > 21) { memset(l->mft, 0, 256); l->mft[0] = 0xFC; seal(l->mft, 256); }
}

/* Opens a session at device time t after the last one in the MFT (the oldest goes when full). */
static void open_session(Logger *l, long long t) {
    mft_check(l);
    uint8_t *m = l->mft;
    int n = m[1], rb = 2 * chans(l);
    uint32_t a = n ? get32(m + 2 + 12 * (n - 1) + 4) + 1 : 0;
    if (a % rb || a + rb > AREA) a = 0;
    if (n == 21) { memmove(m + 2, m + 14, 240); n = 20; }
    uint8_t *e = m + 2 + 12 * n;
    put32(e, a); put32(e + 4, a - 1); put32(e + 8, (uint32_t)t);
    m[1] = (uint8_t)(n + 1);
    seal(m, 256);
    l->wr = a;
    l->lo_run = l->hi_run = 0;
}

static void measure(Logger *l, long long t) {
    sample(l, t, l->last);
    l->meas_num++;
}

/* One periodic record: appended to the data area (wrapping to 0), the open session's end updated. */
static void record(Logger *l, long long t) {
    int rb = 2 * chans(l);
    measure(l, t);
    if (l->wr + rb > AREA) l->wr = 0;
    for (int i = 0; i < chans(l); i++) put16(l->data + l->wr + 2 * i, l->last[i]);
    l->wr += rb;
    uint8_t *m = l->mft;
    if (m[1]) { put32(m + 2 + 12 * (m[1] - 1) + 4, l->wr - 1); seal(m, 256); }
    hazard_check(l, l->last);
}

static void set_status(Logger *l, int s, long long now) {
    if (s < OFF || s > WAIT) return;
    if (s == ON && l->status != ON) {
        open_session(l, now);
        record(l, now);
        l->rec_next = now + period(l);
        l->by_alarm = 0;
    }
    l->status = s;
}

/* Catches up with the clock: periodic records while ON, TIME start/stop from WAIT. */
static void tick(Logger *l) {
    long long now = dev_now(l);
    uint32_t alarm = get32(l->cfg + 28), stop = get32(l->cfg + 32);
    if (l->status == WAIT && l->cfg[25] == 2 && alarm && now >= alarm) { set_status(l, ON, now); l->by_alarm = 1; }
    if (l->status != ON) return;
    unsigned p = period(l);
    if (now - l->rec_next > 200000LL * p) l->rec_next = now - (now - l->rec_next) % p;
    for (; l->rec_next <= now; l->rec_next += p) record(l, l->rec_next);
    if (l->by_alarm && stop && now >= stop) set_status(l, OFF, now);
}

static int has(const char *opts, const char *opt) {
    char key[32];
    snprintf(key, sizeof key, ":%s:", opt);
    return strstr(opts, key) != NULL;
}

static void init_logger(Logger *l, int idx, int type, int serial, const char *opts) {
    long long now;
    uint8_t *area = l->data ? l->data : malloc(AREA);
    memset(l, 0, sizeof *l);
    l->type = type;
    l->serial = serial > 0 && serial <= 0xFFFF ? serial : 1000 + idx;
    l->status = has(opts, "on") ? ON : has(opts, "wait") ? WAIT : OFF;
    l->hazard = !has(opts, "nohazard") && (has(opts, "hazard") || type <= 3);
    l->ext = has(opts, "ext");
    snprintf(l->path, sizeof l->path, "standin-%d", idx);
    l->data = area;
    memset(area, 0xFF, AREA);
    now = dev_now(l);
    uint8_t *c = l->cfg;
    snprintf((char *)c, 20, "%s %d", type_names[type], l->serial);
    put32(c + 20, 10);                        /* period 10 s, immediate start, no flags */
    put32(c + 44, 762566400);                 /* made 2024-03-01 */
    if (l->hazard) {                          /* latch on; channel 0 between 10 and 30 units, RH 20..85 % */
        unsigned lo = 1000, hi = 3000;
        if (type == 2) { lo = 28315; hi = 30315; }
        if (type == 4) { lo = 100; hi = 3000; }
        if (type == 5) { lo = 9000; hi = 11000; }
        put16(c + 48, 1); put16(c + 50, lo); put16(c + 52, hi);
        put16(c + 54, type == 3 ? 2000 : 0); put16(c + 56, type == 3 ? 8500 : 0);
    }
    int an = adj_sizes[type];
    if (an) {
        float one = 1;
        l->adj[0] = (uint8_t)an;
        if (type == 2) { memcpy(l->adj + 6, &one, 4); memcpy(l->adj + 14, &one, 4); }
        if (type == 4) memcpy(l->adj + 22, &one, 4);
        seal(l->adj, an);
    }
    mft_check(l);
    if (!has(opts, "empty"))              /* three sessions of 1, 2 and 3 hours, one per day */
        for (int s = 0; s < 3; s++) {
            long long t0 = now - (3 - s) * 86400LL, n = 360 * (s + 1);
            if (s == 2 && has(opts, "latch")) { l->bump_from = t0 + 600; l->bump_to = t0 + 1800; }
            open_session(l, t0);
            for (long long k = 0; k < n; k++) record(l, t0 + k * 10);
        }
    l->bump_from = l->bump_to = 0;
    sample(l, now, l->last);
    l->meas_num = 0;
    if (l->status == ON) { l->status = OFF; set_status(l, ON, now); }
}

/* ECLERK_STANDIN: TYPE[:SERIAL][:OPTION]... entries separated by commas (see the top). */
static void setup(void) {
    if (nloggers >= 0) return;
    const char *env = getenv("ECLERK_STANDIN");
    char buf[512], *save = NULL;
    snprintf(buf, sizeof buf, "%s", env && *env ? env : "RHT:1001");
    nloggers = 0;
    for (char *e = strtok_r(buf, ",", &save); e && nloggers < MAXLOG; e = strtok_r(NULL, ",", &save)) {
        char *colon = strchr(e, ':'), opts[256];
        snprintf(opts, sizeof opts, "%s:", colon ? colon : "");
        if (colon) *colon = 0;
        for (int t = 1; t <= 6; t++)
            if (!strcasecmp(e, type_names[t])) {
                init_logger(&loggers[nloggers], nloggers + 1, t, colon ? atoi(colon + 1) : 0, opts);
                nloggers++;
            }
    }
}

/* Paged reply [C, 0, len, bytes off..] of a block of size n. */
static void paged(uint8_t *rep, const uint8_t *blk, int n, int off, int cnt) {
    int len = off >= n ? 0 : cnt < n - off ? cnt : n - off;
    if (len > REPORT - 3) len = REPORT - 3;
    rep[2] = (uint8_t)len;
    if (len > 0) memcpy(rep + 3, blk + off, (size_t)len);
}

static void store(uint8_t *blk, int n, const uint8_t *req, int len) {
    int off = req[1], cnt = req[2];
    if (cnt > len - 3) cnt = len - 3;
    for (int i = 0; i < cnt && off + i < n; i++) blk[off + i] = req[3 + i];
}

/* req = [cmd, args...] (report id already dropped); rep = the 64-byte reply, [0] = cmd. */
static void handle(Logger *l, const uint8_t *req, int len, uint8_t *rep) {
    static const char hex[] = "0123456789ABCDEF";
    long long now;
    tick(l);
    now = dev_now(l);
    rep[0] = req[0];
    switch (req[0]) {
    case 0x10: rep[1] = 4; rep[2] = (uint8_t)l->type; rep[3] = (uint8_t)l->ext; rep[4] = (uint8_t)(l->hazard | 2); break;
    case 0x11: rep[1] = 8; for (int i = 0; i < 4; i++) rep[2 + 2 * i] = (uint8_t)hex[(l->serial >> (12 - 4 * i)) & 15]; break;
    case 0x12: rep[1] = 4; memcpy(rep + 2, "1203", 4); break;
    case 0x13: rep[1] = 1; rep[2] = (uint8_t)l->status; break;
    case 0x14: if (len >= 3) set_status(l, req[1] == 3 ? req[2] : req[1], now); break;
    case 0x15: paged(rep, l->adj, adj_sizes[l->type], req[1], req[2]); break;
    case 0x16: store(l->adj, adj_sizes[l->type], req, len); break;
    case 0x17: paged(rep, l->cfg, cfg_size(l), req[1], req[2]); break;
    case 0x18: store(l->cfg, cfg_size(l), req, len); break;
    case 0x19: paged(rep, l->mft, 256, req[1], req[2]); break;
    case 0x1A: store(l->mft, 256, req, len); break;
    case 0x1B: {
        uint32_t a = get32(req + 1);
        int cnt = req[5] > REPORT - 3 ? REPORT - 3 : req[5];
        rep[2] = (uint8_t)cnt;
        for (int i = 0; i < cnt; i++) rep[3 + i] = (uint64_t)a + i < AREA ? l->data[a + i] : 0xFF;
        break;
    }
    case 0x1C: memset(l->data, 0xFF, AREA); l->wr = 0; break;
    case 0x1D: set_status(l, OFF, now); set_status(l, l->cfg[25] == 0 ? ON : WAIT, now); break;
    case 0x1E: rep[1] = 4; put32(rep + 2, (uint32_t)now); break;
    case 0x1F:
        if (len >= 5) l->clock_shift += (long long)get32(req + 1) - now;
        l->rec_next = dev_now(l) + period(l);
        break;
    case 0x20: measure(l, now); break;
    case 0x21:
        rep[1] = (uint8_t)chans(l);
        put32(rep + 2, l->meas_num);
        for (int i = 0; i < chans(l); i++) put16(rep + 6 + 2 * i, l->last[i]);
        break;
    }
}

/* ---- hidapi entry points ---- */

int hid_init(void) { pthread_mutex_lock(&mu); setup(); pthread_mutex_unlock(&mu); return 0; }
/* Unplugs the loggers: the next call starts fresh ones from ECLERK_STANDIN. */
int hid_exit(void) { pthread_mutex_lock(&mu); nloggers = -1; pthread_mutex_unlock(&mu); return 0; }

static wchar_t *wdup(const char *s) {
    size_t n = strlen(s);
    wchar_t *w = calloc(n + 1, sizeof(wchar_t));
    for (size_t i = 0; i < n; i++) w[i] = (wchar_t)(unsigned char)s[i];
    return w;
}

struct hid_device_info *hid_enumerate(unsigned short vid, unsigned short pid) {
    struct hid_device_info *head = NULL, **tail = &head;
    char sn[16];
    pthread_mutex_lock(&mu);
    setup();
    for (int i = 0; i < nloggers; i++) {
        if ((vid && vid != 0x04D8) || (pid && pid != 0x0204)) break;
        struct hid_device_info *d = calloc(1, sizeof *d);
        d->path = strdup(loggers[i].path);
        d->vendor_id = 0x04D8;
        d->product_id = 0x0204;
        snprintf(sn, sizeof sn, "%d", loggers[i].serial);
        d->serial_number = wdup(sn);
        d->release_number = 0x0100;
        d->manufacturer_string = wdup("Eclerk stand-in");
        d->product_string = wdup("Eclerk-M");
        d->usage_page = 0xFF00;
        d->usage = 1;
        *tail = d;
        tail = &d->next;
    }
    pthread_mutex_unlock(&mu);
    return head;
}

void hid_free_enumeration(struct hid_device_info *d) {
    while (d) {
        struct hid_device_info *n = d->next;
        free(d->path); free(d->serial_number); free(d->manufacturer_string); free(d->product_string);
        free(d);
        d = n;
    }
}

Dev *hid_open_path(const char *path) {
    Dev *d = NULL;
    pthread_mutex_lock(&mu);
    setup();
    for (int i = 0; i < nloggers; i++)
        if (path && !strcmp(path, loggers[i].path)) { d = calloc(1, sizeof *d); d->lg = &loggers[i]; }
    pthread_mutex_unlock(&mu);
    return d;
}

Dev *hid_open(unsigned short vid, unsigned short pid, const wchar_t *serial) {
    char sn[16];
    pthread_mutex_lock(&mu);
    setup();
    const char *path = NULL;
    for (int i = 0; i < nloggers && !path; i++) {
        snprintf(sn, sizeof sn, "%d", loggers[i].serial);
        wchar_t *w = wdup(sn);
        if (vid == 0x04D8 && pid == 0x0204 && (!serial || !wcscmp(serial, w))) path = loggers[i].path;
        free(w);
    }
    pthread_mutex_unlock(&mu);
    return path ? hid_open_path(path) : NULL;
}

void hid_close(Dev *d) { free(d); }

/* data[0] is the report id that hid4java puts in front of the report: it is dropped. */
int hid_write(Dev *d, const unsigned char *data, size_t len) {
    if (!d || !data || len < 2) return -1;
    uint8_t req[REPORT] = {0}, rep[REPORT] = {0};
    size_t n = len - 1 > REPORT ? REPORT : len - 1;
    memcpy(req, data + 1, n);
    pthread_mutex_lock(&mu);
    handle(d->lg, req, (int)n, rep);
    if (d->qn < QMAX) memcpy(d->q[d->qn++], rep, REPORT);
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return (int)len;
}

int hid_read_timeout(Dev *d, unsigned char *data, size_t len, int ms) {
    if (!d || !data) return -1;
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += ms / 1000;
    t.tv_nsec += (long)(ms % 1000) * 1000000L;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&mu);
    while (!d->qn && ms != 0)
        if (ms > 0 ? pthread_cond_timedwait(&cv, &mu, &t) : pthread_cond_wait(&cv, &mu)) break;
    int n = 0;
    if (d->qn) {
        n = len < REPORT ? (int)len : REPORT;
        memcpy(data, d->q[0], n);
        memmove(d->q[0], d->q[1], (size_t)--d->qn * REPORT);
    }
    pthread_mutex_unlock(&mu);
    return n;
}

int hid_read(Dev *d, unsigned char *data, size_t len) { return hid_read_timeout(d, data, len, d && d->nonblock ? 0 : -1); }
int hid_set_nonblocking(Dev *d, int nonblock) { if (!d) return -1; d->nonblock = nonblock; return 0; }
int hid_send_feature_report(Dev *d, const unsigned char *data, size_t len) { (void)d; (void)data; (void)len; return -1; }
int hid_get_feature_report(Dev *d, unsigned char *data, size_t len) { (void)d; (void)data; (void)len; return -1; }
int hid_get_report_descriptor(Dev *d, unsigned char *buf, size_t len) { (void)d; (void)buf; (void)len; return -1; }

static int wput(wchar_t *s, size_t max, const char *v) {
    if (!s || !max) return -1;
    size_t i = 0;
    for (; v[i] && i + 1 < max; i++) s[i] = (wchar_t)(unsigned char)v[i];
    s[i] = 0;
    return 0;
}
int hid_get_manufacturer_string(Dev *d, wchar_t *s, size_t max) { (void)d; return wput(s, max, "Eclerk stand-in"); }
int hid_get_product_string(Dev *d, wchar_t *s, size_t max) { (void)d; return wput(s, max, "Eclerk-M"); }
int hid_get_serial_number_string(Dev *d, wchar_t *s, size_t max) {
    char sn[16];
    snprintf(sn, sizeof sn, "%d", d ? d->lg->serial : 0);
    return wput(s, max, sn);
}
int hid_get_indexed_string(Dev *d, int i, wchar_t *s, size_t max) { (void)d; (void)i; return wput(s, max, ""); }
const wchar_t *hid_error(Dev *d) { (void)d; return err_buf; }

struct hid_api_version { int major, minor, patch; };
static const struct hid_api_version version = {0, 14, 0};
const struct hid_api_version *hid_version(void) { return &version; }
const char *hid_version_str(void) { return "0.14.0-eclerk-standin"; }
