// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Material {
    int ambientColor, diffuseColor, emissiveColor, specularColor;
    float shininess;

    /** target is an OR of 0x400 (ambient), 0x800 (diffuse), 0x1000 (emissive) and 0x2000 (specular). */
    public void setColor(int target, int argb) {
        if ((target & 0x400) != 0) {
            ambientColor = argb;
        }
        if ((target & 0x800) != 0) {
            diffuseColor = argb;
        }
        if ((target & 0x1000) != 0) {
            emissiveColor = argb;
        }
        if ((target & 0x2000) != 0) {
            specularColor = argb;
        }
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
