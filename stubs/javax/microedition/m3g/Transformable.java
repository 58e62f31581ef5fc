// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

/** Keeps translation T, orientation R (angle-axis), scale S and an extra matrix M; composite = T R S M. */
public abstract class Transformable {
    float tx, ty, tz;
    float angle, ax, ay, az;
    float sx = 1f, sy = 1f, sz = 1f;
    final Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /** angle in degrees about the axis (ax, ay, az). */
    public void setOrientation(float angle, float ax, float ay, float az) {
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** Copies t into M; null makes M the identity. */
    public void setTransform(Transform t) {
        if (t == null) {
            matrix.setIdentity();
        } else {
            matrix.set(t);
        }
    }

    /** Copies M into t. */
    public void getTransform(Transform t) {
        t.set(matrix);
    }

    void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(tx, ty, tz);
        t.postRotate(angle, ax, ay, az);
        t.postScale(sx, sy, sz);
        t.postMultiply(matrix);
    }
}
