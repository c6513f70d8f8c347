// Projector: cameras from /cameras.bin, the 16.16 view/projection transform and clipped line/polygon drawing.
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Projection shares one static transform: buildViewMatrix and buildProjection fill matrices,
 * combine multiplies them into transform and records the eye and forward axis in view, and
 * setViewport must be set before projectPoint, fillPolygon or drawPolygon map points to the
 * screen.
 */
public final class Projector
{
    /**
     * Per camera: rows 0-2 are the axes, row 3 is the eye.
     */
    public static int[][][] cameraSets;
    public static int[] cameraScales;
    public static int nearPlane;
    public static final Projector view = new Projector();

    /**
     * Projection times view, written only by combine.
     */
    private static final int[][] transform = new int[4][4];
    /**
     * Scratch slots reused by both polygon methods, so neither may be reentered.
     */
    private static final int[][] polyPts = new int[3][3];
    private static final int[] tmp = new int[3];
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;

    private final int[] eye = new int[3];
    private final int[] forward = new int[3];

    // Reads count, then per camera left[3], up[3], forward[3], eye[3], lens k; eye is scaled and lifted by zOffset.
    public static final int loadCameras(String path, int zOffset, int scale) {
        int count = 0;
        try {
            // Any read failure, including a missing resource, is printed and gives 0; arrays
            // assigned before the failure stay assigned.
            DataInputStream in = new DataInputStream(Projector.class.getResourceAsStream(path));
            int n = in.readInt();
            cameraSets = new int[n][4][3];
            cameraScales = new int[n];
            for (int i = 0; i < n; i++) {
                for (int axis = 0; axis < 4; axis++) {
                    for (int c = 0; c < 3; c++) {
                        cameraSets[i][axis][c] = in.readInt();
                    }
                }
                cameraScales[i] = in.readInt();
                for (int c = 0; c < 3; c++) {
                    // Only the eye row is scaled; the axis rows stay as read.
                    cameraSets[i][3][c] = MathUtil.mul(cameraSets[i][3][c], scale);
                }
                cameraSets[i][3][2] += zOffset;
            }
            in.close();
            // The count is set only after the whole file has been read.
            count = n;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return count;
    }

    public static final void copyCamera(int[][] dst, int[][] src) {
        for (int i = 0; i < 4; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, 3);
        }
    }

    // Rows 0-2 are the camera axes, the last column moves the eye to the origin.
    public static final void buildViewMatrix(int[][] m, int[] eye, int[] ax0, int[] ax1, int[] ax2) {
        int[][] axes = {ax0, ax1, ax2};
        for (int r = 0; r < 3; r++) {
            int[] a = axes[r];
            m[r][0] = a[0];
            m[r][1] = a[1];
            m[r][2] = a[2];
            // The translation is minus the axis dotted with the eye, so the eye maps to the
            // origin; the sum is kept in long to avoid overflow.
            m[r][3] = -(int) (((long) a[0] * eye[0] + (long) a[1] * eye[1] + (long) a[2] * eye[2]) >> 16);
        }
        m[3][0] = 0;
        m[3][1] = 0;
        m[3][2] = 0;
        m[3][3] = 65536;
    }

    // ndcX = -(k/aspect)*l/d, ndcY = k*u/d, ndcZ = (2nr/d - (n+r))/(r-n); w = d.
    public static final void buildProjection(int[][] m, int n, int r, int k, int aspect) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                m[i][j] = 0;
            }
        }
        // The negated term flips x, since row 0 is the left axis.
        m[0][0] = -MathUtil.div(k, aspect);
        m[1][1] = k;
        m[2][2] = -MathUtil.div(n + r, r - n);
        // n * r carries 32 fraction bits, and dividing by the 16.16 value r - n leaves 16.16.
        m[2][3] = (int) (2L * n * r / (r - n));
        m[3][2] = 65536;
        nearPlane = n;
    }

    public static final void combine(int[][] viewMatrix, int[][] proj, int[] eye) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += (long) proj[i][k] * viewMatrix[k][j];
                }
                // Each 16.16 product carries 32 fraction bits; the shift returns the sum to 16.16.
                transform[i][j] = (int) (sum >> 16);
            }
        }
        for (int c = 0; c < 3; c++) {
            view.eye[c] = eye[c];
            // Row 2 of the view matrix is the forward axis that depthOf projects onto.
            view.forward[c] = viewMatrix[2][c];
        }
    }

    public static final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    // out[0], out[1]: screen x, y in 16.16 pixels; out[2]: ndcZ (+1 near, -1 far). |ndc| is held to 64 so nothing overflows.
    public static final void projectPoint(int[] out, int[] in) {
        int[][] m = transform;
        long w = (((long) m[3][0] * in[0] + (long) m[3][1] * in[1] + (long) m[3][2] * in[2]) >> 16) + m[3][3];
        // A point in the eye plane gives w = 0, which is replaced by 1 so the divide cannot fail.
        if (w == 0) {
            w = 1;
        }
        for (int i = 0; i < 3; i++) {
            long c = (((long) m[i][0] * in[0] + (long) m[i][1] * in[1] + (long) m[i][2] * in[2]) >> 16) + m[i][3];
            c = (c << 16) / w;
            // 4194304 is 64.0 in 16.16.
            out[i] = (int) (c < -4194304 ? -4194304 : (c > 4194304 ? 4194304 : c));
        }
        // NDC -1..1 maps across the viewport: ndcX 0 with viewW 176 gives 65536 * 176 / 2 = 88 <<
        // 16, the centre; y is flipped so +1 is the top.
        out[0] = (int) (((long) viewX << 16) + (65536L + out[0]) * viewW / 2);
        out[1] = (int) (((long) viewY << 16) + (65536L - out[1]) * viewH / 2);
    }

    // Distance of p in front of the eye along the view direction.
    public final int depthOf(int[] p) {
        VectorMath.subtract3D(tmp, p, eye);
        return (int) (((long) tmp[0] * forward[0] + (long) tmp[1] * forward[1] + (long) tmp[2] * forward[2]) >> 16);
    }

    // Integer screen coordinates; the segment is clipped to the screen first (Cohen-Sutherland).
    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        int right = Screen.width - 1;
        int bottom = Screen.height - 1;
        while (true) {
            // Outcode bits: 1 left, 2 right, 4 top, 8 bottom of the screen.
            int code1 = (x1 < 0 ? 1 : 0) | (x1 > right ? 2 : 0) | (y1 < 0 ? 4 : 0) | (y1 > bottom ? 8 : 0);
            int code2 = (x2 < 0 ? 1 : 0) | (x2 > right ? 2 : 0) | (y2 < 0 ? 4 : 0) | (y2 > bottom ? 8 : 0);
            if ((code1 | code2) == 0) {
                g.drawLine(x1, y1, x2, y2);
                return;
            }
            // Both ends beyond the same edge: nothing is visible.
            if ((code1 & code2) != 0) {
                return;
            }
            int code = code1 != 0 ? code1 : code2;
            int x;
            int y;
            if ((code & 1) != 0) {
                x = 0;
                // The divisor is never zero: only one end is left of the screen here, so x1 and x2
                // differ.
                y = y1 + (int) ((long) (y2 - y1) * (x - x1) / (x2 - x1));
            } else if ((code & 2) != 0) {
                x = right;
                y = y1 + (int) ((long) (y2 - y1) * (x - x1) / (x2 - x1));
            } else if ((code & 4) != 0) {
                y = 0;
                x = x1 + (int) ((long) (x2 - x1) * (y - y1) / (y2 - y1));
            } else {
                y = bottom;
                x = x1 + (int) ((long) (x2 - x1) * (y - y1) / (y2 - y1));
            }
            // The clipped end replaces whichever endpoint was outside, and the loop recomputes
            // both codes.
            if (code == code1) {
                x1 = x;
                y1 = y;
            } else {
                x2 = x;
                y2 = y;
            }
        }
    }

    // Convex polygon in index order, filled as a fan of triangles in the current colour.
    public static final void fillPolygon(Graphics g, int[][] pts, short[] idx) {
        int[] first = polyPts[0];
        projectPoint(first, pts[idx[0]]);
        projectPoint(polyPts[1], pts[idx[1]]);
        for (int i = 2; i < idx.length; i++) {
            // Slots 1 and 2 alternate roles so the last vertex is never copied: i = 2 uses prev 1
            // and cur 2, i = 3 uses prev 2 and cur 1.
            int[] prev = polyPts[1 + (i & 1)];
            int[] cur = polyPts[2 - (i & 1)];
            projectPoint(cur, pts[idx[i]]);
            g.fillTriangle(first[0] >> 16, first[1] >> 16, prev[0] >> 16, prev[1] >> 16, cur[0] >> 16, cur[1] >> 16);
        }
    }

    // Closed outline through the indexed points.
    public static final void drawPolygon(Graphics g, int[][] pts, short[] idx) {
        projectPoint(polyPts[0], pts[idx[0]]);
        // Running to idx.length, with i % idx.length wrapping back to idx[0], closes the outline.
        for (int i = 1; i <= idx.length; i++) {
            int[] prev = polyPts[(i - 1) & 1];
            int[] cur = polyPts[i & 1];
            projectPoint(cur, pts[idx[i % idx.length]]);
            drawLine(g, prev[0] >> 16, prev[1] >> 16, cur[0] >> 16, cur[1] >> 16);
        }
    }

    // Rotates v in place about world z (angle: 1<<24 per turn).
    public static final void rotateAboutZ(int[] v, int angle) {
        int s = MathUtil.sin(angle);
        // Cosine is the sine a quarter turn (0x400000 of 1 << 24) later.
        int c = MathUtil.sin(angle + 0x400000);
        int x = v[0];
        int y = v[1];
        v[0] = (int) (((long) x * c - (long) y * s) >> 16);
        v[1] = (int) (((long) x * s + (long) y * c) >> 16);
    }

    // Rotates v in place about the unit axis (Rodrigues) and renormalises it.
    public static final void rotateAxis(int[] v, int[] axis, int angle) {
        int s = MathUtil.sin(angle);
        int c = MathUtil.sin(angle + 0x400000);
        // The axis component of v scaled by 1 - cos, the third term of Rodrigues' formula.
        int along = MathUtil.mul((int) (((long) axis[0] * v[0] + (long) axis[1] * v[1] + (long) axis[2] * v[2]) >> 16), 65536 - c);
        VectorMath.cross(tmp, axis, v);
        for (int i = 0; i < 3; i++) {
            v[i] = MathUtil.mul(v[i], c) + MathUtil.mul(tmp[i], s) + MathUtil.mul(axis[i], along);
        }
        // Renormalising stops the length drifting through repeated rounded rotations.
        VectorMath.normalize3D(v, v);
    }
}
