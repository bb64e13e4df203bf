/*
 * Stand-in for the native "blurinfo" library (libblurinfo.so) that
 * com.dranetra.receipt.detection.nativemath.QualityAssessment loads with
 * System.loadLibrary("blurinfo") and calls through
 *     private native double nGetImageQuality(String fileName);
 *
 * It opens the image (a plain path, or a file:// URI as ImageContentTransformer passes),
 * decodes it as JPEG to grey with libjpeg, and returns the variance of the Laplacian
 * (4-neighbour kernel) of the grey image, the grey values taken as 0..1. A sharp photo has
 * strong edges and scores high; a blurred one scores low. QualityAssessment.assess counts a
 * score at or below 0.0035 as blurry. Large photos are decoded at 1/2, 1/4 or 1/8 size
 * (libjpeg's DCT scaling) so that the longer side stays at 1024 pixels or more; the score
 * then depends little on the camera's resolution.
 * An image that cannot be opened or decoded scores -1 (so it counts as blurry); the reason
 * is printed on stderr.
 *
 * Built by build/native.sh (run by the pom) into target/native/libblurinfo.so.
 */
#include <jni.h>
#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct blur_error {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void blur_error_exit(j_common_ptr cinfo) {
    struct blur_error *err = (struct blur_error *) cinfo->err;
    char message[JMSG_LENGTH_MAX];
    (*cinfo->err->format_message)(cinfo, message);
    fprintf(stderr, "blurinfo: %s\n", message);
    longjmp(err->jump, 1);
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* "file:///a/b%20c.jpg" -> "/a/b c.jpg"; a plain path is copied as it is. */
static char *to_path(const char *name) {
    char *path;
    size_t i, j;
    if (strncmp(name, "file://", 7) == 0) {
        name += 7;
    } else if (strncmp(name, "file:", 5) == 0) {
        name += 5;
    } else {
        return strdup(name);
    }
    path = malloc(strlen(name) + 1);
    if (path == NULL) return NULL;
    for (i = 0, j = 0; name[i] != '\0'; i++) {
        if (name[i] == '%' && hex_value(name[i + 1]) >= 0 && hex_value(name[i + 2]) >= 0) {
            path[j++] = (char) (hex_value(name[i + 1]) * 16 + hex_value(name[i + 2]));
            i += 2;
        } else {
            path[j++] = name[i];
        }
    }
    path[j] = '\0';
    return path;
}

/* Decodes the JPEG file to grey; returns the pixels (caller frees) or NULL. */
static unsigned char *read_grey(FILE *file, int *width, int *height) {
    struct jpeg_decompress_struct cinfo;
    struct blur_error err;
    unsigned char *volatile pixels = NULL;
    unsigned int longer;

    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = blur_error_exit;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, file);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_GRAYSCALE;
    longer = cinfo.image_width > cinfo.image_height ? cinfo.image_width : cinfo.image_height;
    cinfo.scale_num = 1;
    cinfo.scale_denom = 1;
    while (cinfo.scale_denom < 8 && longer / (cinfo.scale_denom * 2) >= 1024) {
        cinfo.scale_denom *= 2;
    }
    jpeg_start_decompress(&cinfo);
    *width = (int) cinfo.output_width;
    *height = (int) cinfo.output_height;
    pixels = malloc((size_t) *width * (size_t) *height);
    if (pixels == NULL) {
        fprintf(stderr, "blurinfo: out of memory\n");
        jpeg_destroy_decompress(&cinfo);
        return NULL;
    }
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * (size_t) *width;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    return pixels;
}

/* Variance of the 4-neighbour Laplacian over the inner pixels, grey taken as 0..1. */
static double laplacian_variance(const unsigned char *grey, int width, int height) {
    double sum = 0.0, squares = 0.0, count, mean;
    int x, y;
    if (width < 3 || height < 3) return 0.0;
    for (y = 1; y < height - 1; y++) {
        const unsigned char *row = grey + (size_t) y * (size_t) width;
        for (x = 1; x < width - 1; x++) {
            double lap = ((double) row[x - 1] + row[x + 1] + row[x - width] + row[x + width]
                          - 4.0 * row[x]) / 255.0;
            sum += lap;
            squares += lap * lap;
        }
    }
    count = (double) (width - 2) * (double) (height - 2);
    mean = sum / count;
    return squares / count - mean * mean;
}

double blurinfo_image_quality(const char *name) {
    char *path = to_path(name);
    FILE *file;
    unsigned char *grey;
    int width = 0, height = 0;
    double score;

    if (path == NULL) return -1.0;
    file = fopen(path, "rb");
    if (file == NULL) {
        fprintf(stderr, "blurinfo: cannot open %s\n", path);
        free(path);
        return -1.0;
    }
    grey = read_grey(file, &width, &height);
    fclose(file);
    if (grey == NULL) {
        fprintf(stderr, "blurinfo: cannot decode %s\n", path);
        free(path);
        return -1.0;
    }
    score = laplacian_variance(grey, width, height);
    free(grey);
    free(path);
    return score;
}

JNIEXPORT jdouble JNICALL
Java_com_dranetra_receipt_detection_nativemath_QualityAssessment_nGetImageQuality(
        JNIEnv *env, jobject self, jstring fileName) {
    const char *name;
    double score;
    (void) self;
    if (fileName == NULL) return -1.0;
    name = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (name == NULL) return -1.0;
    score = blurinfo_image_quality(name);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return (jdouble) score;
}
