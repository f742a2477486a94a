/*
 * libpdfannots: the natives of com.nordaria.reader.pdf.PdfiumAnnots, over PDFium's public
 * annotation API. The page pointer is the FPDF_PAGE that pdfiumandroid holds for an open page.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#include "fpdf_annot.h"

/* Every PDFium call made here. They are weak, so a PDFium without them still loads and
 * nativeAvailable says false. */
#define PDFIUM_CALLS(X)                                                                        \
  X(FPDFPage_GetAnnotCount) X(FPDFPage_GetAnnot) X(FPDFPage_CloseAnnot) X(FPDFPage_CreateAnnot) \
  X(FPDFPage_RemoveAnnot) X(FPDFAnnot_GetSubtype) X(FPDFAnnot_HasAttachmentPoints)              \
  X(FPDFAnnot_CountAttachmentPoints) X(FPDFAnnot_GetAttachmentPoints)                          \
  X(FPDFAnnot_AppendAttachmentPoints) X(FPDFAnnot_GetRect) X(FPDFAnnot_SetRect)                \
  X(FPDFAnnot_GetColor) X(FPDFAnnot_SetColor) X(FPDFAnnot_HasKey) X(FPDFAnnot_GetStringValue)  \
  X(FPDFAnnot_SetStringValue)

#define PRAGMA(x) _Pragma(#x)
#define WEAK(f) PRAGMA(weak f)
PDFIUM_CALLS(WEAK)

#define PAGE(ptr) ((FPDF_PAGE)(intptr_t)(ptr))
#define JNI(name) Java_com_nordaria_reader_pdf_PdfiumAnnots_##name

/* A Java string as a terminated UTF-16LE string; free() it. */
static FPDF_WCHAR* wide(JNIEnv* env, jstring s) {
  jsize n = s ? (*env)->GetStringLength(env, s) : 0;
  FPDF_WCHAR* out = calloc((size_t)n + 1, sizeof(FPDF_WCHAR));
  if (!out) return NULL;
  if (n) {
    const jchar* chars = (*env)->GetStringChars(env, s, NULL);
    if (!chars) {
      free(out);
      return NULL;
    }
    unsigned char* bytes = (unsigned char*)out;
    for (jsize i = 0; i < n; i++) {
      bytes[2 * i] = chars[i] & 0xff;
      bytes[2 * i + 1] = chars[i] >> 8;
    }
    (*env)->ReleaseStringChars(env, s, chars);
  }
  return out;
}

static FPDF_BOOL set_string(JNIEnv* env, FPDF_ANNOTATION annot, const char* key, jstring value) {
  FPDF_WCHAR* w = wide(env, value);
  if (!w) return 0;
  FPDF_BOOL ok = FPDFAnnot_SetStringValue(annot, key, w);
  free(w);
  return ok;
}

JNIEXPORT jboolean JNICALL JNI(nativeAvailable)(JNIEnv* env, jclass cls) {
#define PRESENT(f) f != NULL &&
  return PDFIUM_CALLS(PRESENT) 1;
}

JNIEXPORT jint JNICALL JNI(nativeCount)(JNIEnv* env, jclass cls, jlong page) {
  return FPDFPage_GetAnnotCount(PAGE(page));
}

JNIEXPORT jint JNICALL JNI(nativeSubtype)(JNIEnv* env, jclass cls, jlong page, jint index) {
  FPDF_ANNOTATION annot = FPDFPage_GetAnnot(PAGE(page), index);
  if (!annot) return FPDF_ANNOT_UNKNOWN;
  jint subtype = FPDFAnnot_GetSubtype(annot);
  FPDFPage_CloseAnnot(annot);
  return subtype;
}

/* Left, top, right, bottom per quad; an annotation without quads (a note) gives its /Rect. */
JNIEXPORT jfloatArray JNICALL JNI(nativeQuads)(JNIEnv* env, jclass cls, jlong page, jint index) {
  FPDF_ANNOTATION annot = FPDFPage_GetAnnot(PAGE(page), index);
  if (!annot) return NULL;
  size_t count = FPDFAnnot_CountAttachmentPoints(annot);
  jfloat* flat = malloc((count ? count : 1) * 4 * sizeof(jfloat));
  size_t n = 0;
  if (flat && count) {
    for (size_t i = 0; i < count; i++) {
      FS_QUADPOINTSF q;
      if (!FPDFAnnot_GetAttachmentPoints(annot, i, &q)) continue;
      flat[n++] = fminf(fminf(q.x1, q.x2), fminf(q.x3, q.x4));
      flat[n++] = fmaxf(fmaxf(q.y1, q.y2), fmaxf(q.y3, q.y4));
      flat[n++] = fmaxf(fmaxf(q.x1, q.x2), fmaxf(q.x3, q.x4));
      flat[n++] = fminf(fminf(q.y1, q.y2), fminf(q.y3, q.y4));
    }
  } else if (flat) {
    FS_RECTF r;
    if (FPDFAnnot_GetRect(annot, &r)) {
      flat[n++] = r.left;
      flat[n++] = r.top;
      flat[n++] = r.right;
      flat[n++] = r.bottom;
    }
  }
  FPDFPage_CloseAnnot(annot);
  jfloatArray out = flat ? (*env)->NewFloatArray(env, (jsize)n) : NULL;
  if (out) (*env)->SetFloatArrayRegion(env, out, 0, (jsize)n, flat);
  free(flat);
  return out;
}

JNIEXPORT jstring JNICALL JNI(nativeString)(JNIEnv* env, jclass cls, jlong page, jint index,
                                            jstring key) {
  const char* k = (*env)->GetStringUTFChars(env, key, NULL);
  if (!k) return NULL;
  jstring out = NULL;
  FPDF_ANNOTATION annot = FPDFPage_GetAnnot(PAGE(page), index);
  if (annot && FPDFAnnot_HasKey(annot, k)) {
    /* Asked once for the byte length, then again to fill a buffer of that size. */
    unsigned long size = FPDFAnnot_GetStringValue(annot, k, NULL, 0);
    FPDF_WCHAR* buffer = size >= 2 ? malloc(size) : NULL;
    if (buffer && FPDFAnnot_GetStringValue(annot, k, buffer, size) == size) {
      jsize n = (jsize)(size / 2 - 1);
      jchar* chars = malloc(((size_t)n + 1) * sizeof(jchar));
      const unsigned char* bytes = (const unsigned char*)buffer;
      if (chars) {
        for (jsize i = 0; i < n; i++) chars[i] = (jchar)(bytes[2 * i] | bytes[2 * i + 1] << 8);
        out = (*env)->NewString(env, chars, n);
        free(chars);
      }
    }
    free(buffer);
  }
  if (annot) FPDFPage_CloseAnnot(annot);
  (*env)->ReleaseStringUTFChars(env, key, k);
  return out;
}

/* A null value is written as the empty string. */
JNIEXPORT jboolean JNICALL JNI(nativeSetString)(JNIEnv* env, jclass cls, jlong page, jint index,
                                                jstring key, jstring value) {
  const char* k = (*env)->GetStringUTFChars(env, key, NULL);
  if (!k) return JNI_FALSE;
  FPDF_ANNOTATION annot = FPDFPage_GetAnnot(PAGE(page), index);
  FPDF_BOOL ok = annot && set_string(env, annot, k, value);
  if (annot) FPDFPage_CloseAnnot(annot);
  (*env)->ReleaseStringUTFChars(env, key, k);
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* ARGB, with alpha from the annotation's opacity; 0 when it has no colour. */
JNIEXPORT jint JNICALL JNI(nativeColor)(JNIEnv* env, jclass cls, jlong page, jint index) {
  FPDF_ANNOTATION annot = FPDFPage_GetAnnot(PAGE(page), index);
  if (!annot) return 0;
  unsigned int r, g, b, a;
  jint argb = 0;
  if (FPDFAnnot_GetColor(annot, FPDFANNOT_COLORTYPE_Color, &r, &g, &b, &a))
    argb = (jint)((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff));
  FPDFPage_CloseAnnot(annot);
  return argb;
}

/* The new annotation is the page's last; one that could not be completed is removed again. */
JNIEXPORT jboolean JNICALL JNI(nativeAdd)(JNIEnv* env, jclass cls, jlong page, jint subtype,
                                         jfloatArray quads, jint argb, jstring name,
                                         jstring contents, jstring author, jstring modified) {
  jsize count = (*env)->GetArrayLength(env, quads) / 4;
  if (count == 0) return JNI_FALSE;
  jfloat* q = (*env)->GetFloatArrayElements(env, quads, NULL);
  if (!q) return JNI_FALSE;
  FPDF_ANNOTATION annot = FPDFPage_CreateAnnot(PAGE(page), subtype);
  if (!annot) {
    (*env)->ReleaseFloatArrayElements(env, quads, q, JNI_ABORT);
    return JNI_FALSE;
  }
  FPDF_BOOL ok = 1;
  FPDF_BOOL marks = FPDFAnnot_HasAttachmentPoints(annot);
  FS_RECTF box = {q[0], q[1], q[2], q[3]};
  for (jsize i = 0; i < count; i++) {
    float l = q[4 * i], t = q[4 * i + 1], r = q[4 * i + 2], b = q[4 * i + 3];
    FS_QUADPOINTSF points = {l, t, r, t, l, b, r, b};
    if (marks) ok = ok && FPDFAnnot_AppendAttachmentPoints(annot, &points);
    box.left = fminf(box.left, l);
    box.top = fmaxf(box.top, t);
    box.right = fmaxf(box.right, r);
    box.bottom = fminf(box.bottom, b);
  }
  (*env)->ReleaseFloatArrayElements(env, quads, q, JNI_ABORT);
  unsigned int c = (unsigned int)argb;
  ok = ok && FPDFAnnot_SetRect(annot, &box) &&
       FPDFAnnot_SetColor(annot, FPDFANNOT_COLORTYPE_Color, c >> 16 & 0xff, c >> 8 & 0xff,
                          c & 0xff, c >> 24) &&
       set_string(env, annot, "NM", name) && set_string(env, annot, "T", author) &&
       set_string(env, annot, "M", modified) &&
       (!contents || set_string(env, annot, "Contents", contents));
  FPDFPage_CloseAnnot(annot);
  if (!ok) FPDFPage_RemoveAnnot(PAGE(page), FPDFPage_GetAnnotCount(PAGE(page)) - 1);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nativeRemoveAt)(JNIEnv* env, jclass cls, jlong page, jint index) {
  return FPDFPage_RemoveAnnot(PAGE(page), index) ? JNI_TRUE : JNI_FALSE;
}
