/*
 * Stand-in for PDFium's libpdfium.so: only the annotation functions that libpdfannots calls
 * (fpdf_annot.h). An FPDF_PAGE is the PdfiumAndroid replacement's page handle; each function
 * hands on through JNI to io.legere.pdfiumandroid.FpdfAnnotBridge, which works on that page's
 * PDFBox annotations. An FPDF_ANNOTATION is a JNI global reference to a PDFBox PDAnnotation.
 * Loaded by the replacement's PdfiumCore with System.loadLibrary("pdfium"), as PdfiumAndroid
 * loads PDFium; JNI_OnLoad keeps the bridge class of that class loader.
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

static JavaVM* vm;
static jclass bridge;
static jmethodID ids[METHODS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* jvm, void* reserved) {
  JNIEnv* env;
  if (bridge) return JNI_VERSION_1_6;
  if ((*jvm)->GetEnv(jvm, (void**)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
  jclass found = (*env)->FindClass(env, "io/legere/pdfiumandroid/FpdfAnnotBridge");
  if (!found) return JNI_ERR;
  for (int i = 0; i < METHODS; i++) {
    ids[i] = (*env)->GetStaticMethodID(env, found, kMethods[i][0], kMethods[i][1]);
    if (!ids[i]) return JNI_ERR;
  }
  bridge = (*env)->NewGlobalRef(env, found);
  vm = jvm;
  return JNI_VERSION_1_6;
}

/* The calling thread's JNIEnv, or null before the library was loaded from Java. */
static JNIEnv* jni(void) {
  JNIEnv* env = NULL;
  if (!vm || (*vm)->GetEnv(vm, (void**)&env, JNI_VERSION_1_6) != JNI_OK) return NULL;
  return env;
}

/* PDFium reports failures by its results, so an exception from the bridge is printed and cleared. */
static int threw(JNIEnv* env) {
  if (!(*env)->ExceptionCheck(env)) return 0;
  (*env)->ExceptionDescribe(env);
  return 1;
}

#define PAGE_HANDLE(page) ((jlong)(intptr_t)(page))
#define OBJ(annot) ((jobject)(annot))

static FPDF_ANNOTATION keep(JNIEnv* env, jobject local) {
  if (threw(env) || !local) return NULL;
  jobject global = (*env)->NewGlobalRef(env, local);
  (*env)->DeleteLocalRef(env, local);
  return (FPDF_ANNOTATION)global;
}

FPDF_EXPORT int FPDF_CALLCONV FPDFPage_GetAnnotCount(FPDF_PAGE page) {
  JNIEnv* env = jni();
  if (!env) return 0;
  jint n = (*env)->CallStaticIntMethod(env, bridge, ids[COUNT], PAGE_HANDLE(page));
  return threw(env) ? 0 : n;
}

FPDF_EXPORT FPDF_ANNOTATION FPDF_CALLCONV FPDFPage_GetAnnot(FPDF_PAGE page, int index) {
  JNIEnv* env = jni();
  if (!env) return NULL;
  return keep(env, (*env)->CallStaticObjectMethod(env, bridge, ids[GET], PAGE_HANDLE(page), index));
}

FPDF_EXPORT FPDF_ANNOTATION FPDF_CALLCONV
FPDFPage_CreateAnnot(FPDF_PAGE page, FPDF_ANNOTATION_SUBTYPE subtype) {
  JNIEnv* env = jni();
  if (!env) return NULL;
  return keep(env,
              (*env)->CallStaticObjectMethod(env, bridge, ids[CREATE], PAGE_HANDLE(page), subtype));
}

FPDF_EXPORT void FPDF_CALLCONV FPDFPage_CloseAnnot(FPDF_ANNOTATION annot) {
  JNIEnv* env = jni();
  if (env && annot) (*env)->DeleteGlobalRef(env, OBJ(annot));
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFPage_RemoveAnnot(FPDF_PAGE page, int index) {
  JNIEnv* env = jni();
  if (!env) return 0;
  jboolean ok = (*env)->CallStaticBooleanMethod(env, bridge, ids[REMOVE], PAGE_HANDLE(page), index);
  return !threw(env) && ok;
}

FPDF_EXPORT FPDF_ANNOTATION_SUBTYPE FPDF_CALLCONV FPDFAnnot_GetSubtype(FPDF_ANNOTATION annot) {
  JNIEnv* env = jni();
  if (!env || !annot) return FPDF_ANNOT_UNKNOWN;
  jint subtype = (*env)->CallStaticIntMethod(env, bridge, ids[SUBTYPE], OBJ(annot));
  return threw(env) ? FPDF_ANNOT_UNKNOWN : subtype;
}

/* As in PDFium: links and the four text-markup subtypes carry /QuadPoints. */
FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_HasAttachmentPoints(FPDF_ANNOTATION annot) {
  FPDF_ANNOTATION_SUBTYPE subtype = FPDFAnnot_GetSubtype(annot);
  return subtype == FPDF_ANNOT_LINK ||
         (subtype >= FPDF_ANNOT_HIGHLIGHT && subtype <= FPDF_ANNOT_STRIKEOUT);
}

/* The annotation's /QuadPoints (eight floats a quad) into a fresh malloc'd array. */
static float* quad_points(JNIEnv* env, FPDF_ANNOTATION annot, size_t* count) {
  *count = 0;
  jfloatArray array = (*env)->CallStaticObjectMethod(env, bridge, ids[QUADS], OBJ(annot));
  if (threw(env) || !array) return NULL;
  jsize n = (*env)->GetArrayLength(env, array);
  float* out = malloc((n ? n : 1) * sizeof(float));
  if (out) {
    (*env)->GetFloatArrayRegion(env, array, 0, n, out);
    *count = (size_t)n / 8;
  }
  (*env)->DeleteLocalRef(env, array);
  return out;
}

FPDF_EXPORT size_t FPDF_CALLCONV FPDFAnnot_CountAttachmentPoints(FPDF_ANNOTATION annot) {
  JNIEnv* env = jni();
  if (!env || !FPDFAnnot_HasAttachmentPoints(annot)) return 0;
  size_t count;
  free(quad_points(env, annot, &count));
  return count;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV
FPDFAnnot_GetAttachmentPoints(FPDF_ANNOTATION annot, size_t quad_index, FS_QUADPOINTSF* quad_points_out) {
  JNIEnv* env = jni();
  if (!env || !quad_points_out || !FPDFAnnot_HasAttachmentPoints(annot)) return 0;
  size_t count;
  float* p = quad_points(env, annot, &count);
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
  JNIEnv* env = jni();
  if (!env || !quad_points_in || !FPDFAnnot_HasAttachmentPoints(annot)) return 0;
  const FS_QUADPOINTSF* q = quad_points_in;
  const jfloat points[8] = {q->x1, q->y1, q->x2, q->y2, q->x3, q->y3, q->x4, q->y4};
  jfloatArray array = (*env)->NewFloatArray(env, 8);
  if (!array) return 0;
  (*env)->SetFloatArrayRegion(env, array, 0, 8, points);
  jboolean ok = (*env)->CallStaticBooleanMethod(env, bridge, ids[APPEND_QUAD], OBJ(annot), array);
  (*env)->DeleteLocalRef(env, array);
  return !threw(env) && ok;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_GetRect(FPDF_ANNOTATION annot, FS_RECTF* rect) {
  JNIEnv* env = jni();
  if (!env || !annot || !rect) return 0;
  jfloatArray array = (*env)->CallStaticObjectMethod(env, bridge, ids[RECT], OBJ(annot));
  if (threw(env) || !array) return 0;
  jfloat r[4];
  (*env)->GetFloatArrayRegion(env, array, 0, 4, r);
  (*env)->DeleteLocalRef(env, array);
  if (threw(env)) return 0;
  *rect = (FS_RECTF){r[0], r[1], r[2], r[3]};
  return 1;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_SetRect(FPDF_ANNOTATION annot, const FS_RECTF* rect) {
  JNIEnv* env = jni();
  if (!env || !annot || !rect) return 0;
  (*env)->CallStaticVoidMethod(env, bridge, ids[SET_RECT], OBJ(annot), rect->left, rect->top,
                               rect->right, rect->bottom);
  return !threw(env);
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_GetColor(FPDF_ANNOTATION annot,
    FPDFANNOT_COLORTYPE type, unsigned int* R, unsigned int* G, unsigned int* B, unsigned int* A) {
  JNIEnv* env = jni();
  if (!env || !annot || !R || !G || !B || !A || type != FPDFANNOT_COLORTYPE_Color) return 0;
  jintArray array = (*env)->CallStaticObjectMethod(env, bridge, ids[COLOR], OBJ(annot));
  if (threw(env) || !array) return 0;
  jint c[4];
  (*env)->GetIntArrayRegion(env, array, 0, 4, c);
  (*env)->DeleteLocalRef(env, array);
  if (threw(env)) return 0;
  *R = c[0], *G = c[1], *B = c[2], *A = c[3];
  return 1;
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_SetColor(FPDF_ANNOTATION annot,
    FPDFANNOT_COLORTYPE type, unsigned int R, unsigned int G, unsigned int B, unsigned int A) {
  JNIEnv* env = jni();
  if (!env || !annot || type != FPDFANNOT_COLORTYPE_Color || R > 255 || G > 255 || B > 255 || A > 255)
    return 0;
  (*env)->CallStaticVoidMethod(env, bridge, ids[SET_COLOR], OBJ(annot), (jint)R, (jint)G, (jint)B,
                               (jint)A);
  return !threw(env);
}

FPDF_EXPORT FPDF_BOOL FPDF_CALLCONV FPDFAnnot_HasKey(FPDF_ANNOTATION annot, FPDF_BYTESTRING key) {
  JNIEnv* env = jni();
  if (!env || !annot || !key) return 0;
  jstring k = (*env)->NewStringUTF(env, key);
  if (!k) return 0;
  jboolean has = (*env)->CallStaticBooleanMethod(env, bridge, ids[HAS_KEY], OBJ(annot), k);
  (*env)->DeleteLocalRef(env, k);
  return !threw(env) && has;
}

/* A missing value reads as the empty string: 2 bytes, the terminator alone. */
FPDF_EXPORT unsigned long FPDF_CALLCONV FPDFAnnot_GetStringValue(FPDF_ANNOTATION annot,
    FPDF_BYTESTRING key, FPDF_WCHAR* buffer, unsigned long buflen) {
  JNIEnv* env = jni();
  if (!env || !annot || !key) return 0;
  jstring k = (*env)->NewStringUTF(env, key);
  if (!k) return 0;
  jstring value = (*env)->CallStaticObjectMethod(env, bridge, ids[STRING], OBJ(annot), k);
  (*env)->DeleteLocalRef(env, k);
  if (threw(env)) return 0;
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
  JNIEnv* env = jni();
  if (!env || !annot || !key || !value) return 0;
  const unsigned char* bytes = (const unsigned char*)value;
  jsize n = 0;
  while (bytes[2 * n] || bytes[2 * n + 1]) n++;
  jchar* chars = malloc(((size_t)n + 1) * sizeof(jchar));
  if (!chars) return 0;
  for (jsize i = 0; i < n; i++) chars[i] = (jchar)(bytes[2 * i] | bytes[2 * i + 1] << 8);
  jstring v = (*env)->NewString(env, chars, n);
  free(chars);
  jstring k = (*env)->NewStringUTF(env, key);
  if (v && k) (*env)->CallStaticVoidMethod(env, bridge, ids[SET_STRING], OBJ(annot), k, v);
  if (v) (*env)->DeleteLocalRef(env, v);
  if (k) (*env)->DeleteLocalRef(env, k);
  return !threw(env) && v && k;
}
