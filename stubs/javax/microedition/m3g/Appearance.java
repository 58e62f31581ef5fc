// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public class Appearance {
    int layer;
    CompositingMode compositingMode;
    Fog fog;
    Material material;
    PolygonMode polygonMode;
    Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
