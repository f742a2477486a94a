/*
 * Stand-in for PDFium's libpdfium.so: only the annotation functions that libpdfannots calls
 * (fpdf_annot.h). An FPDF_PAGE is the PdfiumAndroid replacement's page handle; each function
 * hands on through JNI to io.legere.pdfiumandroid.FpdfAnnotBridge, which works on that page's
 * PDFBox annotations. An FPDF_ANNOTATION is a JNI global reference to a PDFBox PDAnnotation.
 * libpdfannots loads it as its dependency (DT_NEEDED, found beside it by its $ORIGIN runpath).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "fpdf_annot.h"

#define ANNOT "Lorg/apache/pdfbox/pdmodel/interactive/annotation/PDAnnotation;"
#define STR "Ljava/lang/String;"

enum {
  COUNT, GET, CREATE, REMOVE, SUBTYPE, QUADS, APPEND_QUAD, RECT, SET_RECT, COLOR, SET_COLOR,
  HAS_KEY, STRING, SET_STRING, METHODS
};
static const char* const kMethods[METHODS][2] = {
    {"count", "(J)I"}, {"get", "(JI)" ANNOT}, {"create", "(JI)" ANNOT}, {"remove", "(JI)Z"},
    {"subtype", "(" ANNOT ")I"}, {"quads", "(" ANNOT ")[F"}, {"appendQuad", "(" ANNOT "[F)Z"},
    {"rect", "(" ANNOT ")[F"}, {"setRect", "(" ANNOT "FFFF)V"}, {"color", "(" ANNOT ")[I"},
    {"setColor", "(" ANNOT "IIII)V"}, {"hasKey", "(" ANNOT STR ")Z"},
    {"string", "(" ANNOT STR ")" STR}, {"setString", "(" ANNOT STR STR ")V"},
};

/* The calling thread's JNIEnv, or null when no Java VM runs this thread. */
static JNIEnv* jni(void) {
  JavaVM* vm;
  jsize vms = 0;
  JNIEnv* env = NULL;
  if (JNI_GetCreatedJavaVMs(&vm, 1, &vms) != JNI_OK || vms < 1) return NULL;
  if ((*vm)->GetEnv(vm, (void**)&env, JNI_VERSION_1_6) != JNI_OK) return NULL;
  return env;
}

/* PDFium reports failures by its results, so an exception from the bridge is printed and cleared. */
static int threw(JNIEnv* env) {
  if (!(*env)->ExceptionCheck(env)) return 0;
  (*env)->ExceptionDescribe(env);
  return 1;
}

/*
 * One call into the bridge. The class is found on each call from within libpdfannots' native
 * method, so through that method's class loader (Robolectric's sandbox loader in tests), never
 * the system one.
 */
typedef struct {
  JNIEnv* env;
  jclass cls;
  jmethodID id;
} Call;

static int begin(Call* c, int method) {
  c->env = jni();
  if (!c->env) return 0;
  c->cls = (*c->env)->FindClass(c->env, "io/legere/pdfiumandroid/FpdfAnnotBridge");
  if (threw(c->env) || !c->cls) return 0;
  c->id = (*c->env)->GetStaticMethodID(c->env, c->cls, kMethods[method][0], kMethods[method][1]);
  if (!threw(c->env) && c->id) return 1;
  (*c->env)->DeleteLocalRef(c->env, c->cls);
  return 0;
}

/* Whether the call went through without an exception. */
static int end(Call* c) {
  (*c->env)->DeleteLocalRef(c->env, c->cls);
  return !threw(c->env);
}

#define PAGE_HANDLE(page) ((jlong)(intptr_t)(page))
#define OBJ(annot) ((jobject)(annot))

static FPDF_ANNOTATION keep(Call* c, jobject local) {
  if (!end(c) || !local) return NULL;
  jobject global = (*c->env)->NewGlobalRef(c->env, local);
  (*c->env)->DeleteLocalRef(c->env, local);
  return (FPDF_ANNOTATION)global;
}

FPDF_EXPORT int FPDF_CALLCONV FPDFPage_GetAnnotCount(FPDF_PAGE page) {
  Call c;
  if (!begin(&c, COUNT)) return 0;
  jint n = (*c.env)->CallStaticIntMethod(c.env, c.cls, c.id, PAGE_HANDLE(page));
  return end(&c) ? n : 0;
}

FPDF_EXPORT FPDF_ANNOTATION FPDF_CALLCONV FPDFPage_GetAnnot(FPDF_PAGE page, int index) {
  Call c;
  if (!begin(&c, GET)) return NULL;
  return keep(&c, (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, PAGE_HANDLE(page), index));
}

FPDF_EXPORT FPDF_ANNOTATION FPDF_CALLCONV
FPDFPage_CreateAnnot(FPDF_PAGE page, FPDF_ANNOTATION_SUBTYPE subtype) {
  Call c;
  if (!begin(&c, CREATE)) return NULL;
  return keep(&c, (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, PAGE_HANDLE(page), subtype));
}

FPDF_EXPORT void FPDF_CALLCONV FPDFPage_CloseAnnot(FPDF_ANNOTATION annot) {
  JNIEnv* env = jni();
  if (env && annot) (*env)->DeleteGlobalRef(env, OBJ(annot));
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFPage_RemoveAnnot(FPDF_PAGE page, int index) {
  Call c;
  if (!begin(&c, REMOVE)) return 0;
  jboolean ok = (*c.env)->CallStaticBooleanMethod(c.env, c.cls, c.id, PAGE_HANDLE(page), index);
  return end(&c) && ok;
}

FPDF_EXPORT FPDF_ANNOTATION_SUBTYPE FPDF_CALLCONV FPDFAnnot_GetSubtype(FPDF_ANNOTATION annot) {
  Call c;
  if (!annot || !begin(&c, SUBTYPE)) return FPDF_ANNOT_UNKNOWN;
  jint subtype = (*c.env)->CallStaticIntMethod(c.env, c.cls, c.id, OBJ(annot));
  return end(&c) ? subtype : FPDF_ANNOT_UNKNOWN;
}

/* As in PDFium: links and the four text-markup subtypes carry /QuadPoints. */
FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_HasAttachmentPoints(FPDF_ANNOTATION annot) {
  FPDF_ANNOTATION_SUBTYPE subtype = FPDFAnnot_GetSubtype(annot);
  return subtype == FPDF_ANNOT_LINK ||
         (subtype >= FPDF_ANNOT_HIGHLIGHT && subtype <= FPDF_ANNOT_STRIKEOUT);
}

/* The annotation's /QuadPoints (eight floats a quad) in a fresh malloc'd array. */
static float* quad_points(FPDF_ANNOTATION annot, size_t* count) {
  Call c;
  *count = 0;
  if (!FPDFAnnot_HasAttachmentPoints(annot) || !begin(&c, QUADS)) return NULL;
  jfloatArray array = (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, OBJ(annot));
  if (!end(&c) || !array) return NULL;
  jsize n = (*c.env)->GetArrayLength(c.env, array);
  float* out = malloc((n ? n : 1) * sizeof(float));
  if (out) {
    (*c.env)->GetFloatArrayRegion(c.env, array, 0, n, out);
    *count = (size_t)n / 8;
  }
  (*c.env)->DeleteLocalRef(c.env, array);
  return out;
}

FPDF_EXPORT size_t FPDF_CALLCONV FPDFAnnot_CountAttachmentPoints(FPDF_ANNOTATION annot) {
  size_t count;
  free(quad_points(annot, &count));
  return count;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV
FPDFAnnot_GetAttachmentPoints(FPDF_ANNOTATION annot, size_t quad_index, FS_QUADPOINTSF* quad_points_out) {
  if (!quad_points_out) return 0;
  size_t count;
  float* p = quad_points(annot, &count);
  FPDF_BOOL ok = p && quad_index < count;
  if (ok) {
    const float* q = p + quad_index * 8;
    *quad_points_out = (FS_QUADPOINTSF){q[0], q[1], q[2], q[3], q[4], q[5], q[6], q[7]};
  }
  free(p);
  return ok;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV
FPDFAnnot_AppendAttachmentPoints(FPDF_ANNOTATION annot, const FS_QUADPOINTSF* quad_points_in) {
  Call c;
  if (!quad_points_in || !FPDFAnnot_HasAttachmentPoints(annot) || !begin(&c, APPEND_QUAD)) return 0;
  const FS_QUADPOINTSF* q = quad_points_in;
  const jfloat points[8] = {q->x1, q->y1, q->x2, q->y2, q->x3, q->y3, q->x4, q->y4};
  jfloatArray array = (*c.env)->NewFloatArray(c.env, 8);
  jboolean ok = JNI_FALSE;
  if (array) {
    (*c.env)->SetFloatArrayRegion(c.env, array, 0, 8, points);
    ok = (*c.env)->CallStaticBooleanMethod(c.env, c.cls, c.id, OBJ(annot), array);
    (*c.env)->DeleteLocalRef(c.env, array);
  }
  return end(&c) && ok;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_GetRect(FPDF_ANNOTATION annot, FS_RECTF* rect) {
  Call c;
  if (!annot || !rect || !begin(&c, RECT)) return 0;
  jfloatArray array = (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, OBJ(annot));
  if (!end(&c) || !array) return 0;
  jfloat r[4];
  (*c.env)->GetFloatArrayRegion(c.env, array, 0, 4, r);
  (*c.env)->DeleteLocalRef(c.env, array);
  if (threw(c.env)) return 0;
  *rect = (FS_RECTF){r[0], r[1], r[2], r[3]};
  return 1;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_SetRect(FPDF_ANNOTATION annot, const FS_RECTF* rect) {
  Call c;
  if (!annot || !rect || !begin(&c, SET_RECT)) return 0;
  (*c.env)->CallStaticVoidMethod(c.env, c.cls, c.id, OBJ(annot), rect->left, rect->top, rect->right,
                                 rect->bottom);
  return end(&c);
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_GetColor(FPDF_ANNOTATION annot,
    FPDFANNOT_COLORTYPE type, unsigned int* R, unsigned int* G, unsigned int* B, unsigned int* A) {
  Call c;
  if (!annot || !R || !G || !B || !A || type != FPDFANNOT_COLORTYPE_Color || !begin(&c, COLOR))
    return 0;
  jintArray array = (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, OBJ(annot));
  if (!end(&c) || !array) return 0;
  jint rgba[4];
  (*c.env)->GetIntArrayRegion(c.env, array, 0, 4, rgba);
  (*c.env)->DeleteLocalRef(c.env, array);
  if (threw(c.env)) return 0;
  *R = rgba[0], *G = rgba[1], *B = rgba[2], *A = rgba[3];
  return 1;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_SetColor(FPDF_ANNOTATION annot,
    FPDFANNOT_COLORTYPE type, unsigned int R, unsigned int G, unsigned int B, unsigned int A) {
  Call c;
  if (!annot || type != FPDFANNOT_COLORTYPE_Color || R > 255 || G > 255 || B > 255 || A > 255 ||
      !begin(&c, SET_COLOR))
    return 0;
  (*c.env)->CallStaticVoidMethod(c.env, c.cls, c.id, OBJ(annot), (jint)R, (jint)G, (jint)B, (jint)A);
  return end(&c);
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_HasKey(FPDF_ANNOTATION annot, FPDF_BYTESTRING key) {
  Call c;
  if (!annot || !key || !begin(&c, HAS_KEY)) return 0;
  jstring k = (*c.env)->NewStringUTF(c.env, key);
  jboolean has = k && (*c.env)->CallStaticBooleanMethod(c.env, c.cls, c.id, OBJ(annot), k);
  if (k) (*c.env)->DeleteLocalRef(c.env, k);
  return end(&c) && has;
}

/* A missing value reads as the empty string: 2 bytes, the terminator alone. */
FPDF_EXPORT unsigned long FPDF_CALLCONV FPDFAnnot_GetStringValue(FPDF_ANNOTATION annot,
    FPDF_BYTESTRING key, FPDF_WCHAR* buffer, unsigned long buflen) {
  Call c;
  if (!annot || !key || !begin(&c, STRING)) return 0;
  jstring k = (*c.env)->NewStringUTF(c.env, key);
  jstring value = k ? (*c.env)->CallStaticObjectMethod(c.env, c.cls, c.id, OBJ(annot), k) : NULL;
  if (k) (*c.env)->DeleteLocalRef(c.env, k);
  if (!end(&c) || !k) return 0;
  JNIEnv* env = c.env;
  jsize n = value ? (*env)->GetStringLength(env, value) : 0;
  unsigned long size = ((unsigned long)n + 1) * 2;
  if (buffer && buflen >= size) {
    const jchar* chars = n ? (*env)->GetStringChars(env, value, NULL) : NULL;
    unsigned char* bytes = (unsigned char*)buffer;
    for (jsize i = 0; i < n && chars; i++) {
      bytes[2 * i] = chars[i] & 0xff;
      bytes[2 * i + 1] = chars[i] >> 8;
    }
    bytes[2 * n] = bytes[2 * n + 1] = 0;
    if (chars) (*env)->ReleaseStringChars(env, value, chars);
  }
  if (value) (*env)->DeleteLocalRef(env, value);
  return size;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV
FPDFAnnot_SetStringValue(FPDF_ANNOTATION annot, FPDF_BYTESTRING key, FPDF_WIDESTRING value) {
  Call c;
  if (!annot || !key || !value || !begin(&c, SET_STRING)) return 0;
  const unsigned char* bytes = (const unsigned char*)value;
  jsize n = 0;
  while (bytes[2 * n] || bytes[2 * n + 1]) n++;
  jchar* chars = malloc(((size_t)n + 1) * sizeof(jchar));
  jstring v = NULL;
  if (chars) {
    for (jsize i = 0; i < n; i++) chars[i] = (jchar)(bytes[2 * i] | bytes[2 * i + 1] << 8);
    v = (*c.env)->NewString(c.env, chars, n);
    free(chars);
  }
  jstring k = v ? (*c.env)->NewStringUTF(c.env, key) : NULL;
  if (k) (*c.env)->CallStaticVoidMethod(c.env, c.cls, c.id, OBJ(annot), k, v);
  if (v) (*c.env)->DeleteLocalRef(c.env, v);
  if (k) (*c.env)->DeleteLocalRef(c.env, k);
  return end(&c) && k;
}
