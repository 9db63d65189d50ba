// Stand-in for VTM's native library (libvtm-jni, no JVM build): GLMatrix in pure Java under Robolectric.
package org.welvirel.tnd.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Pure-Java stand-in for the native half of org.oscim.renderer.GLMatrix (libvtm-jni), which has
 * no Linux/x86-64 build on Maven Central. 4x4 float matrices, column-major (OpenGL layout).
 * Registered through src/test/resources/robolectric.properties: shadows=...ShadowGLMatrix
 */
@Implements(className = "org.oscim.renderer.GLMatrix", isInAndroidSdk = false)
public class ShadowGLMatrix {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final ConcurrentHashMap<Long, ByteBuffer> MATS = new ConcurrentHashMap<>();

    private static FloatBuffer m(long p) {
        return MATS.get(p).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static float[] read(long p) {
        float[] a = new float[16];
        m(p).get(a);
        return a;
    }

    private static void write(long p, float[] a) {
        FloatBuffer f = m(p);
        f.put(a, 0, 16);
    }

    private static float[] identityArray() {
        float[] a = new float[16];
        a[0] = a[5] = a[10] = a[15] = 1f;
        return a;
    }

    /** r = lhs * rhs, all column-major */
    private static float[] mul(float[] lhs, float[] rhs) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += lhs[k * 4 + row] * rhs[col * 4 + k];
                r[col * 4 + row] = s;
            }
        }
        return r;
    }

    @Implementation protected static long alloc() {
        // Handles here are sequential ids from 1 that key the MATS map, not memory addresses as
        // the native library returns, so a handle is valid only while its entry is present and
        // delete simply drops that entry.
        long p = NEXT.getAndIncrement();
        MATS.put(p, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        return p;
    }

    @Implementation protected static ByteBuffer getBuffer(long p) { return MATS.get(p); }

    @Implementation protected static void delete(long p) { MATS.remove(p); }

    @Implementation protected static void set(long p, float[] mat) { write(p, mat); }

    @Implementation protected static void get(long p, float[] mat) { m(p).get(mat, 0, 16); }

    @Implementation protected static void copy(long dst, long src) { write(dst, read(src)); }

    @Implementation protected static void identity(long p) { write(p, identityArray()); }

    @Implementation protected static void mul(long a, long b) { write(a, mul(read(a), read(b))); }

    @Implementation protected static void smul(long r, long a, long b) { write(r, mul(read(a), read(b))); }

    @Implementation protected static void smulrhs(long r, long rhs) { write(r, mul(read(r), read(rhs))); }

    @Implementation protected static void smullhs(long r, long lhs) { write(r, mul(read(lhs), read(r))); }

    @Implementation protected static void strans(long r, long a) {
        float[] s = read(a), t = new float[16];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) t[i * 4 + j] = s[j * 4 + i];
        write(r, t);
    }

    private static void project3(float[] m, float[] v, int o) {
        float w = 1f / (v[o] * m[3] + v[o + 1] * m[7] + v[o + 2] * m[11] + m[15]);
        float x = (v[o] * m[0] + v[o + 1] * m[4] + v[o + 2] * m[8] + m[12]) * w;
        float y = (v[o] * m[1] + v[o + 1] * m[5] + v[o + 2] * m[9] + m[13]) * w;
        float z = (v[o] * m[2] + v[o + 1] * m[6] + v[o + 2] * m[10] + m[14]) * w;
        v[o] = x; v[o + 1] = y; v[o + 2] = z;
    }

    private static void project2(float[] m, float[] src, int so, float[] dst, int dOff) {
        float w = 1f / (src[so] * m[3] + src[so + 1] * m[7] + m[15]);
        float x = (src[so] * m[0] + src[so + 1] * m[4] + m[12]) * w;
        float y = (src[so] * m[1] + src[so + 1] * m[5] + m[13]) * w;
        dst[dOff] = x; dst[dOff + 1] = y;
    }

    @Implementation protected static void prj(long p, float[] vec) { project3(read(p), vec, 0); }

    @Implementation protected static void prj3D(long p, float[] vec, int offset, int cnt) {
        float[] m = read(p);
        for (int i = offset * 3; i < cnt * 3; i += 3) project3(m, vec, i);
    }

    @Implementation protected static void prj2D(long p, float[] vec, int offset, int cnt) {
        float[] m = read(p);
        for (int i = offset * 2, end = i + cnt * 2; i < end; i += 2) project2(m, vec, i, vec, i);
    }

    @Implementation protected static void prj2D2(long p, float[] src, int so, float[] dst, int dOff, int cnt) {
        float[] m = read(p);
        for (int i = 0; i < cnt; i++) project2(m, src, (so + i) * 2, dst, (dOff + i) * 2);
    }

    @Implementation protected static void setRotation(long p, float angleDeg, float x, float y, float z) {
        float[] r = identityArray();
        double a = Math.toRadians(angleDeg);
        float s = (float) Math.sin(a), c = (float) Math.cos(a);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1f && len != 0f) { x /= len; y /= len; z /= len; }
        float nc = 1f - c;
        r[0] = x * x * nc + c;     r[4] = x * y * nc - z * s; r[8] = z * x * nc + y * s;
        r[1] = x * y * nc + z * s; r[5] = y * y * nc + c;     r[9] = y * z * nc - x * s;
        r[2] = z * x * nc - y * s; r[6] = y * z * nc + x * s; r[10] = z * z * nc + c;
        write(p, r);
    }

    @Implementation protected static void setScale(long p, float sx, float sy, float sz) {
        float[] r = identityArray();
        r[0] = sx; r[5] = sy; r[10] = sz;
        write(p, r);
    }

    @Implementation protected static void setTranslation(long p, float x, float y, float z) {
        float[] r = identityArray();
        r[12] = x; r[13] = y; r[14] = z;
        write(p, r);
    }

    @Implementation protected static void setTransScale(long p, float tx, float ty, float scale) {
        float[] r = identityArray();
        r[0] = scale; r[5] = scale; r[12] = tx; r[13] = ty;
        write(p, r);
    }

    @Implementation protected static void setValueAt(long p, int pos, float value) {
        if (pos >= 0 && pos < 16) m(p).put(pos, value);
    }

    @Implementation protected static void addDepthOffset(long p, int delta) {
        FloatBuffer f = m(p);
        f.put(10, f.get(10) * (1f + delta / 2048f));
    }
}
