// Stand-in for the JSR-184 3D renderer (javax.microedition.m3g), which is not rebuilt here:
// the real one draws; this one keeps state and draws nothing. Only the members the game calls.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Stores in transform the matrix that takes this node's coordinates to target's. Returns
     * false, leaving transform unchanged, when the two nodes are not in one tree.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform from = new Transform();
        Transform to = new Transform();
        if (toRoot(from) != target.toRoot(to)) {
            return false;
        }
        to.invert();
        to.postMultiply(from);
        transform.set(to);
        return true;
    }

    /** Sets t to the product of the composite transforms from the root down to this node; returns the root. */
    private Node toRoot(Transform t) {
        Node n = this;
        Node root = this;
        Transform c = new Transform();
        while (n != null) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
            root = n;
            n = n.parent;
        }
        return root;
    }
}
