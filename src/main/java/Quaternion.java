import java.util.Vector;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * A rotation in fixed point (w = 1 << 28 with x, y and z at 0 is the identity), and the holder of
 * many static helpers that work on the game's records.
 */
public class Quaternion {
    public int w;
    public int x;
    public int y;
    public int z;

    // The identity rotation.
    public Quaternion() {
        w = 1 << 28;
    }

    public Quaternion(Quaternion q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    // w and the vector part v, given at 28 fraction bits as they are stored.
    public Quaternion(int w, Entity v) {
        this.w = w;
        x = v.values[0];
        y = v.values[1];
        z = v.values[2];
    }

    // w and the vector part v at shift fraction bits, raised to 28.
    public Quaternion(int w, Entity v, int shift) {
        this.w = w << 28 - shift;
        x = v.values[0] << 28 - shift;
        y = v.values[1] << 28 - shift;
        z = v.values[2] << 28 - shift;
    }

    // A turn by angle (radians) about the unit axis, both at shift fraction bits.
    public Quaternion(Entity axis, int angle, int shift) {
        int half = (angle >> 1) << 28 - shift;
        int s = GameScreen.fixedSin(28, half);
        w = GameScreen.fixedCos(28, half);
        x = (int) ((long) (axis.values[0] << 28 - shift) * s >> 28);
        y = (int) ((long) (axis.values[1] << 28 - shift) * s >> 28);
        z = (int) ((long) (axis.values[2] << 28 - shift) * s >> 28);
    }

    // A zero-terminated byte text holding the characters of s, one byte each.
    public static ActorMotion fromString(String s) {
        byte[] bytes = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        return new ActorMotion(bytes);
    }

    /**
     * Writes value in decimal so that its last digit lands at index 15 of digits, with a leading
     * '-' when negative, and returns the index of the first character. -120 gives start 12.
     */
    public static int formatInt(byte[] digits, int value) {
        int start = 16;
        long rest = value < 0 ? -(long) value : value;
        do {
            digits[--start] = (byte) ('0' + (int) (rest % 10));
            rest /= 10;
        } while (rest != 0);
        if (value < 0) {
            digits[--start] = (byte) '-';
        }
        return start;
    }

    /**
     * The kind of game: 0 against the computer, 1 two players, 2 practice, 3 a challenge. The
     * session (code 212) keeps it in values[0], beside the rules in values[1] (thesimspool.getDepth);
     * any other node stands for the current session, root.refs[9].refs[8], as in getDepth. (The
     * game's own values[0] counts the cue contacts of a shot.)
     */
    public static int getValue(Entity node) {
        if (node.mode == 212) {
            return node.values[0];
        }
        return getValue((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]);
    }

    // A session (code 212) holds the game it runs in refs[0]; any other node ends the chain.
    public static Entity getParent(Entity node) {
        if (node.mode != 212) {
            return null;
        }
        return (Entity) node.refs[0];
    }

    // The character catalog of the current state: entries in refs[0], the current one in refs[2].
    public static Entity getActiveRoot() {
        return (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[21];
    }

    // The first of the four flags in refs[0] that is set, or -1 when none is.
    public static int getActiveIndex(Entity selection) {
        for (int i = 0; i < 4; i++) {
            if (((boolean[]) selection.refs[0])[i]) {
                return i;
            }
        }
        return -1;
    }

    // The last index whose flag in refs[0] is set, or -1 when none is.
    public static int findLastTrue(Entity selection) {
        boolean[] flags = (boolean[]) selection.refs[0];
        for (int i = flags.length - 1; i >= 0; i--) {
            if (flags[i]) {
                return i;
            }
        }
        return -1;
    }

    // Top of the clip rectangle of a render target (slot, index, axisSign, enabled are x, y, w, h).
    public static short getClipY(Entity graphics) {
        return graphics.index;
    }

    // Child index of node: scene groups (kind 115) list their children in refs[1], widgets in a
    // chain, other containers in their own list.
    public static Entity getNodeAt(int index, Entity node) {
        if (isAncestor(node.mode, (short) 115)) {
            return GameScreen.getElementAt(index, (Entity) node.refs[1]);
        }
        // A widget chains its children from refs[3] through refs[0] (append).
        if (node.refs[0] == null || node.refs[0] instanceof Entity) {
            Entity child = (Entity) node.refs[3];
            for (int i = 0; i < index; i++) {
                child = (Entity) child.refs[0];
            }
            return child;
        }
        return GameScreen.getElementAt(index, node);
    }

    /**
     * True when kind is ancestor or derives from it. The transform groups 172, 203, 206 and 249
     * build on 151 (all of them run activate), the mesh 65 builds on 116 (both run
     * GameScreen.initWithChild), 156 on 144 (Blitter.allocateTransform) and the root 136 on 126
     * (initDefaults).
     */
    public static boolean isAncestor(short kind, short ancestor) {
        while (kind != ancestor) {
            switch (kind) {
                case 172:
                case 203:
                case 206:
                case 249:
                    kind = 151;
                    break;
                case 65:
                    kind = 116;
                    break;
                case 156:
                    kind = 144;
                    break;
                case 136:
                    kind = 126;
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    // The widget node is attached to, which setParentLink keeps in refs[1] (the link that
    // Blitter.sumDepth climbs); for a resource handle (42, 188, 232) the view it has loaded.
    public static Entity getTargetChild(Entity node) {
        switch (node.mode) {
            case 42:
            case 188:
            case 232:
                return getView(node);
            default:
                return (Entity) node.refs[1];
        }
    }

    // A pool slot (168) holds the node built for its id in refs[0] until thesimspool.detachParent
    // lets it go.
    public static boolean hasParent(Entity slot) {
        return slot.refs[0] != null;
    }

    /**
     * Hangs child under parent, or takes it off its parent when parent is null. The parent link is
     * refs[1]; a parent's children hang from refs[3] (the last in refs[2]) and are linked through
     * refs[0], as thesimspool.detachNode and GameScreen.appendLinkedChild keep them.
     */
    public static void setParentLink(Entity parent, Entity child) {
        Entity old = (Entity) child.refs[1];
        if (old == parent) {
            return;
        }
        if (old != null) {
            thesimspool.detachNode(child, old);
        }
        child.refs[1] = parent;
        if (parent != null) {
            GameScreen.appendLinkedChild(child, parent);
        }
    }

    /**
     * The first chance at an event, which thesimspool.handleEvent gives each level of its walk: a
     * screen's wrapper (3, 24, 231, built by the mode-259 case of GameScreen.tickEntity) hands it
     * to thesimspool.processEvent with the screen it wraps (refs[4]). The root, which holds the
     * focus while no screen does, has no screen flags (values[4]): it takes the keys (-121 to
     * -119) only. Other levels leave the event to the walk.
     */
    public static boolean handleMessage(Entity host, int code, int action, Entity node) {
        switch (node.mode) {
            case 3:
            case 24:
            case 231:
                return thesimspool.processEvent(host, code, action, (Entity) node.refs[4]);
            case 136:
                if (code >= -121 && code <= -119) {
                    return thesimspool.processEvent(host, code, action, node);
                }
                return false;
            default:
                return false;
        }
    }

    // Both bounds are inclusive.
    public static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

    /**
     * The key kind that input item stands for. Items are kinds already, except that while the
     * shift toggle of the root (weights[2], switched by item 109) is on, the lower-case letters
     * 26..51 give their upper-case kinds 52..77.
     */
    public static int getKind(int item, Entity root) {
        if (root.weights[2] != 0 && item >= 26 && item <= 51) {
            return item + 26;
        }
        return item;
    }

    /**
     * The release counterpart of GameScreen.handleKey: mode 87 (the cue ball in hand) lets go of
     * the direction of keys 1..4 (its arrow is hidden again), and mode 173 clears its key mask and
     * held key (the game's values[4]) and passes the release on to its selected phase. A phase
     * moves on as FIRE (5) or the right soft key (6) is let go: the human's turn (164) to the spin
     * (6, whose presses move the cue's tip), the spin (184) to the strength (8) or back (5), the
     * strength (8), once FIRE stopped it, to the shot (9) or back to the spin. Like the press
     * handler it never consumes the key.
     */
    public static boolean handleKey(int key, Entity ui) {
        int direction = -1;
        // Keys 1..4 map to directions 0, 2, 1 and 3, as for a press.
        if (key == 1) direction = 0;
        else if (key == 2) direction = 2;
        else if (key == 3) direction = 1;
        else if (key == 4) direction = 3;
        switch (ui.mode) {
            case 87:
                // The cue ball in hand: a tap moves it one step (a held key moves it in the tick),
                // and FIRE puts it down where no other ball lies, for the aim.
                if (direction != -1) {
                    setPairState(direction, false, (Entity) ui.refs[1]);
                    if (((Entity) ui.refs[2]).values[5] <= 250) GameScreen.applyOffset(key, 0, ui);
                } else if (key == 5 && GameScreen.isPositionFree(0, (Entity) ((Entity) ui.refs[2]).refs[5])) {
                    Blitter.requestScreen(5, ui);
                }
                break;
            case 8:
                if (key == 5 && ui.dirty != 0) ui.values[0] = 9;
                else if (key == 6) ui.values[0] = 6;
                break;
            case 164:
                if (key == 5) Blitter.requestScreen(6, ui);
                break;
            case 173:
                ((Entity) ui.refs[14]).values[4] = 0;
                handleKey(key, ((Entity[]) ui.refs[10])[ui.values[5]]);
                GameScreen.setMask(key, false, (Entity) ui.refs[13]);
                break;
            case 184:
                if (key == 5) ui.values[0] = 8;
                else if (key == 6) ui.values[0] = 5;
                break;
        }
        return false;
    }

    // Queues a key or lifecycle event for the game thread: the type goes in the high word and
    // the argument in the low word. thesimspool.run drains the queue; a full queue drops the event.
    public static void dispatchEvent(int code, int type, thesimspool midlet) {
        synchronized (midlet.eventQueue) {
            if (midlet.frameCounter < midlet.eventQueue.length) {
                midlet.eventQueue[midlet.frameCounter] = (long) type << 32 | code & 0xFFFFFFFFL;
                midlet.frameCounter++;
            }
        }
    }

    // Takes the window size (width, height, colour depth). The first call builds the screen
    // record the canvas draws through; a resize only changes its size.
    public static void setWindowSize(int[] window) {
        Entity screen = thesimspool.activeEntity;
        if (screen == null) {
            thesimspool.activeEntity = new Entity(window, 107);
            return;
        }
        screen.refs[4] = Blitter.copyOf3(window);
        screen.refs[10] = Blitter.newQuad((short) 0, (short) 0, (short) window[0], (short) window[1]);
        screen.values[1] = window[0];
    }

    // The y counterpart of Blitter.sumDepth: layer plus the parents' totals, less each parent's
    // vertical scroll (weights[0]).
    public static short accumulateOffset(Entity node) {
        Entity parent = (Entity) node.refs[1];
        if (parent != null)
            return (short) (node.layer + accumulateOffset(parent) - parent.weights[0]);
        return node.layer;
    }

    // Length of (dx, dz) in 16.16.
    public static int planarLength(int dx, int dz, Entity context) {
        return GameScreen.fixedSqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
    }

    // Copies a value record into one of the same kind: the values of a vector or matrix; for a
    // pose (code 2) the rotation, the position and the dirty byte; for the pairs 182 and 210 both
    // parts; for a sphere (code 209) its centre (refs[0]) as well as its radius.
    public static void copyState(Entity source, Entity target) {
        switch (source.mode) {
            case 2: {
                Quaternion from = (Quaternion) source.refs[0];
                Quaternion to = (Quaternion) target.refs[0];
                to.w = from.w;
                to.x = from.x;
                to.y = from.y;
                to.z = from.z;
                copyState((Entity) source.refs[1], (Entity) target.refs[1]);
                target.dirty = source.dirty;
                return;
            }
            case 182:
            case 210:
                copyState((Entity) source.refs[0], (Entity) target.refs[0]);
                copyState((Entity) source.refs[1], (Entity) target.refs[1]);
                return;
            case 209:
                copyState((Entity) source.refs[0], (Entity) target.refs[0]);
                System.arraycopy(source.values, 0, target.values, 0, source.values.length);
                return;
            default:
                System.arraycopy(source.values, 0, target.values, 0, source.values.length);
        }
    }

    // Adds every child of the group source (its list in refs[1], as removeAt reads it) to the list.
    public static void copyTo(Entity source, Entity list) {
        Entity children = (Entity) source.refs[1];
        for (int i = 0; i < thesimspool.getCount(children); i++) {
            append(list, GameScreen.getElementAt(i, children));
        }
    }

    // The counterpart of thesimspool.detachNode: child goes to the tail of the list (head in
    // refs[3], tail in refs[2], linked through refs[0]) and takes the list as its parent (refs[1],
    // the link events climb); a mode-115 list keeps its children in the Vector of refs[1] instead.
    public static void append(Entity list, Entity child) {
        if (list.mode != 115) {
            child.refs[1] = list;
            GameScreen.appendLinkedChild(child, list);
        } else {
            ((Vector) ((Entity) list.refs[1]).refs[0]).addElement(child);
            GameScreen.markDirty(true, list);
        }
    }

    // Puts a copy of text into the node's text (refs[3]) and lays a text node out again, in the
    // same steps as thesimspool.attachToParent takes for a new font.
    public static void putText(ActorMotion text, Entity node) {
        ActorMotion.copyTo(text, (ActorMotion) node.refs[3]);
        if (node.mode == 202) {
            ActorMotion.layoutText(node);
            if (node.slot == 0) {
                GameScreen.measureText(true, node);
            }
        }
        GameScreen.releaseNode(node);
    }

    // The sideways counterpart of Blitter.accelerate: values[4] moves by delta, and is capped so
    // that (values[4], values[5]) stays within unit length.
    public static void addVelocity(int delta, Entity cue) {
        cue.values[4] = cue.values[4] + delta;
        int across = cue.values[4];
        int along = cue.values[5];
        if ((int) ((long) across * across >> 16) + (int) ((long) along * along >> 16) > 65536) {
            int limit = GameScreen.fixedSqrt(16, 65536 - (int) ((long) along * along >> 16));
            if (delta > 0) cue.values[4] = limit;
            else cue.values[4] = -limit;
        }
        cue.dirty = 1;
    }

    // A new transform node (151 and the kinds built on it) starts as the identity (layer 1) and
    // due for a rebuild (level 1). Anything else is activated through the action event -111.
    public static void activate(Entity node) {
        switch (node.mode) {
            case 151:
            case 172:
            case 203:
            case 206:
            case 249:
                node.layer = 1;
                node.level = 1;
                return;
            default:
                thesimspool.handleEvent(node, -111, 1, node);
        }
    }

    // Places a following camera: the rotation is the camera's pitch (values[17], about x) applied
    // before the turn of the cue in play in the game it follows (refs[34]: its player in turn's
    // cue motion, whose heading is refs[2], as ActorMotion.invertOffset aims the shot); the
    // position lies values[18] back along the view (the rotation's z axis) from the game's first
    // ball, raised by values[13]. The result goes to position and rotation; the caller applies them.
    public static void applyControl(byte scheme, Entity position, Quaternion rotation, Entity camera) {
        Entity body = (Entity) camera.refs[34];
        Quaternion bodyRotation = (Quaternion) ((Entity) ((Entity) body.refs[3]).refs[0]).refs[2];
        Quaternion pitch = (Quaternion) camera.refs[26];
        thesimspool.fillMatrixFromVertex(thesimspool.unitXVector(16), camera.values[17], 16, pitch);
        ActorMotion.multiply(rotation, pitch, bodyRotation);
        GameScreen.rotateVector(-rotation.z, rotation.y, -rotation.x, rotation.w, (Entity) camera.refs[30], 16, rotation);
        Entity offset = GameScreen.scaleCopy(camera.values[18], 16, (Entity) camera.refs[30]);
        Blitter first = ((Blitter[]) ((Entity) body.refs[5]).refs[0])[0];
        position.values[0] = first.sourceY + offset.values[0];
        position.values[1] = first.timer + offset.values[1] + camera.values[13];
        position.values[2] = first.sourceZ + offset.values[2];
    }

    // The material record (refs[0] holds the Material) goes into refs[2] of the appearance node;
    // null removes it.
    public static void applyMaterial(Entity material, Entity node) {
        node.refs[2] = material;
        ((Appearance) node.refs[5]).setMaterial(material == null ? null : (Material) material.refs[0]);
    }

    // The polygon mode record (refs[0] holds the PolygonMode) goes into refs[3] of the appearance
    // node; null removes it.
    public static void applyPolygonMode(Entity polygonMode, Entity node) {
        node.refs[3] = polygonMode;
        ((Appearance) node.refs[5]).setPolygonMode(polygonMode == null ? null : (PolygonMode) polygonMode.refs[0]);
    }

    // Sets the viewport of a scene to rect (x, y, width, height). The viewport lives in refs[1]
    // as its near corner (refs[1]) and far corner (refs[0]) in 16.16, as ActorMotion reads it for
    // Graphics3D.setViewport. Mode 143 forwards to the scene it wraps.
    public static void applyRect(short[] rect, Entity scene) {
        if (scene.mode == 143) {
            applyRect(rect, (Entity) scene.refs[3]);
            return;
        }
        Entity viewport = (Entity) scene.refs[1];
        Entity near = (Entity) viewport.refs[1];
        Entity far = (Entity) viewport.refs[0];
        near.values[0] = rect[0] << 16;
        near.values[1] = rect[1] << 16;
        far.values[0] = rect[0] + rect[2] << 16;
        far.values[1] = rect[1] + rect[3] << 16;
    }

    // Puts the skinned mesh where the render state stands: position in values[0..2] and scale in
    // refs[2], both 16.16, and the rotation in refs[0].
    public static void applySkin(SkinnedMesh skin, Entity state) {
        Entity scale = (Entity) state.refs[2];
        Entity axis = new Entity(132);
        int angle = ActorMotion.toAxisAngle(axis, 16, (Quaternion) state.refs[0]);
        skin.setTranslation((float) state.values[0] / 65536.0F, (float) state.values[1] / 65536.0F,
                (float) state.values[2] / 65536.0F);
        skin.setOrientation((float) GameScreen.radiansToDegrees(16, angle) / 65536.0F, (float) axis.values[0] / 65536.0F,
                (float) axis.values[1] / 65536.0F, (float) axis.values[2] / 65536.0F);
        skin.setScale((float) scale.values[0] / 65536.0F, (float) scale.values[1] / 65536.0F,
                (float) scale.values[2] / 65536.0F);
    }

    // Has the scene draw the world as a whole: its camera node (refs[36], made on first use) joins
    // the world as the active camera, and slot 1 sends the view transform to that node.
    public static void bindToScene(World world, Entity scene) {
        if (scene.refs[36] == null) {
            scene.refs[36] = new Camera();
        }
        Camera camera = (Camera) scene.refs[36];
        if (camera.getParent() != world) {
            if (camera.getParent() != null) {
                ((Group) camera.getParent()).removeChild(camera);
            }
            world.addChild(camera);
        }
        world.setActiveCamera(camera);
        scene.slot = 1;
    }

    /**
     * A node takes its parts from its package at the package's cursor, in order. A computer player
     * (78) instead takes its accuracy table (refs[2], read by thesimspool.update: a low and a high
     * percentage a level) from entry 0 of its package (9), whose slot it is handed. The game
     * screen's parts: its players' plates (264: the plate refs[0], the four plain and four chosen
     * marks refs[1] and refs[2], thesimspool.updateSlots; the mark the chosen player's picture is
     * put in refs[3] and the shown one refs[4], GameScreen.changeSelection), its banner (177: the
     * clock refs[3] that slides it, the bound refs[4] it shows, refs[5]), its result box (175:
     * the framed picture refs[0], Blitter.applyFrame, the 16 results' texts refs[1], the label
     * refs[2] and the box refs[3], thesimspool.completeAction) and its table view (24: the mark
     * ActorMotion.setStateFlag shows for flag 28 in refs[33], and its 32 other flags, the
     * children of one group, in refs[35]; its balls from entry 68 on, below). Other nodes keep the
     * package itself in refs[0].
     */
    public static void bindLinks(Entity source, Entity node) {
        switch (node.mode) {
            case 78:
                node.refs[2] = (Entity) Blitter.nextOrAt(0, (Entity) source.refs[0]);
                return;
            case 226:
                // A clip of the messages part (196): the group the speaking character's node is
                // put in (refs[0], thesimspool.rebuildNode), its two tracks (refs[3] and refs[4])
                // and the time it ends at (values[0], Blitter.loadFrame).
                node.refs[0] = Blitter.nextOrAt(-1, source);
                node.refs[3] = Blitter.nextOrAt(-1, source);
                node.refs[4] = Blitter.nextOrAt(-1, source);
                node.values[0] = ((Integer) Blitter.nextOrAt(-1, source)).intValue();
                return;
            case 234:
                // A spot the player's character may take a shot from (phase 141's 237, from package
                // 26 after its six pieces): the spot's place (refs[1]), the places at its left and
                // right (refs[2], refs[3]) and the time before the character is there (values[1]).
                for (int i = 1; i < 4; i++) {
                    node.refs[i] = Blitter.nextOrAt(-1, source);
                }
                node.values[1] = ((Integer) Blitter.nextOrAt(-1, source)).intValue();
                return;
            case 264:
                node.refs[0] = Blitter.nextOrAt(-1, source);
                for (int i = 0; i < 8; i++) {
                    ((Entity[]) node.refs[1 + i / 4])[i % 4] = (Entity) Blitter.nextOrAt(-1, source);
                }
                node.refs[3] = Blitter.nextOrAt(-1, source);
                node.refs[4] = Blitter.nextOrAt(-1, source);
                return;
            case 177:
                for (int i = 3; i < 6; i++) {
                    node.refs[i] = Blitter.nextOrAt(-1, source);
                }
                return;
            case 175:
                node.refs[0] = Blitter.nextOrAt(-1, source);
                for (int i = 0; i < 16; i++) {
                    ((ActorMotion[]) node.refs[1])[i] = (ActorMotion) Blitter.nextOrAt(-1, source);
                }
                node.refs[2] = Blitter.nextOrAt(-1, source);
                node.refs[3] = Blitter.nextOrAt(-1, source);
                return;
            case 24:
                node.refs[33] = Blitter.nextOrAt(-1, source);
                Entity flags = (Entity) Blitter.nextOrAt(-1, source);
                for (int i = 0; i < 32; i++) {
                    ((Entity[]) node.refs[35])[i] = getNodeAt(i, flags);
                }
                // The balls, from entry 68 on: the group of those on the table (refs[32]), each
                // ball's place in it (a cell's refs[4], GameScreen.refreshAll) whose node is its
                // turn (refs[3]), and a group of the balls' marks on the overview (refs[2]).
                source.values[3] = 68;
                node.refs[32] = Blitter.nextOrAt(-1, source);
                Entity marks = (Entity) Blitter.nextOrAt(-1, source);
                for (int i = 0; i < 16; i++) {
                    Entity cell = ((Entity[]) node.refs[7])[i];
                    cell.refs[4] = getNodeAt(i, (Entity) node.refs[32]);
                    cell.refs[3] = ((Entity) cell.refs[4]).refs[1];
                    cell.refs[2] = getNodeAt(i, marks);
                }
                // Then its two 3D views (54): the pocketed balls' view (refs[36]), which shows
                // the group after it (GameScreen.refreshAll moves a pocketed ball there), and the
                // table's view (refs[37]), a child of the table view showing the balls' group,
                // whose camera thesimspool.mergeTransform moves; GameScreen.releaseObject 24
                // unlinks it.
                node.refs[36] = Blitter.nextOrAt(-1, source);
                ActorMotion.setParent((Entity) Blitter.nextOrAt(-1, source), (Entity) node.refs[36]);
                node.refs[37] = Blitter.nextOrAt(-1, source);
                ActorMotion.setParent((Entity) node.refs[32], (Entity) node.refs[37]);
                setParentLink(node, (Entity) node.refs[37]);
                // Then the strength meter's marker (refs[13]), which thesimspool.updateLayout2
                // moves along as the strength swings.
                node.refs[13] = Blitter.nextOrAt(-1, source);
                return;
        }
        node.refs[0] = source;
    }

    // The bounds an animation track holds for a widget (x, y, width, height in refs[1][0..3]),
    // with the base values in refs[1][4..7] added when the track is relative (low byte of dirty).
    public static short[] buildBounds(Entity track) {
        int[] data = (int[]) track.refs[1];
        short[] bounds = new short[4];
        for (int i = 0; i < 4; i++) {
            int value = data[i];
            if ((byte) track.dirty != 0) value += data[4 + i];
            bounds[i] = (short) value;
        }
        return bounds;
    }

    // Animation property every node kind has: visibility, from channel 0 (plus the base in
    // refs[1][4] when the track is relative). Reading back stores the current visibility as the
    // base.
    public static void applyAction(int property, boolean apply, Entity track, Entity node) {
        int[] data = (int[]) track.refs[1];
        if (apply) {
            int value = data[0];
            if ((byte) track.dirty != 0) value += data[4];
            GameScreen.setVisible(value != 0, node);
        } else {
            data[4] = thesimspool.isVisible2(node) ? 1 : 0;
        }
    }

    // Image nodes (45 and 95) animate their alpha (weights[1], 0 to 255) from channel 0, plus the
    // base in refs[1][4] when the track is relative. Reading back stores the current alpha.
    public static void applyValue(int property, boolean apply, Entity track, Entity node) {
        int[] data = (int[]) track.refs[1];
        if (apply) {
            int value = data[0];
            if ((byte) track.dirty != 0) value += data[4];
            node.weights[1] = (short) (value & 0xff);
            GameScreen.releaseNode(node);
        } else {
            data[4] = node.weights[1];
        }
    }

    // Clears the dirty state that computeFlags acts on, so it acts once per change.
    public static void clearFlags(Entity node) {
        node.dirty = 0;
        node.flag = 0;
    }

    // Brings a body to rest: its velocities in refs[5] and refs[20] become zero. A player's cue
    // motion (134, as a turn's aim starts) loses its spin, values[4] and values[5].
    public static void clearTransforms(Entity body) {
        if (body.mode == 134) {
            body.values[4] = 0;
            body.values[5] = 0;
            return;
        }
        for (int i = 0; i < 3; i++) {
            ((Entity) body.refs[5]).values[i] = 0;
            ((Entity) body.refs[20]).values[i] = 0;
        }
    }

    // Unlinked slots (see thesimspool.linkChild) lose the flags their link set.
    public static void clear(Entity slot) {
        slot.level = 0;
        slot.flag = 0;
        slot.dirty = 0;
    }

    // Moves the session's progress (values[3]) on by step.
    public static void advance(int step, Entity session) {
        session.values[3] = session.values[3] + step;
    }

    // The tint colour for one layer as (red, green, blue), from a packed 0xRRGGBB value.
    public static short[] channelRamp(int channel, int color, Entity material) {
        short[] rgb = new short[3];
        rgb[0] = (short) (color >> 16 & 0xff);
        rgb[1] = (short) (color >> 8 & 0xff);
        rgb[2] = (short) (color & 0xff);
        return rgb;
    }

    // Recolours a grey image: its pixels (refs[1]) are decoded again from its data (refs[0]) and
    // each grey level scales the colour rgb, alpha kept.
    public static void applyPalette(short[] rgb, Entity image) {
        byte[] data = (byte[]) image.refs[0];
        int format = thesimspool.pixelFormat(image);
        int[] pixels = decodePixels(data, data.length / Blitter.cellIndexOf(format), format);
        for (int i = 0; i < pixels.length; i++) {
            int grey = pixels[i] & 0xff;
            pixels[i] = pixels[i] & 0xff000000 | grey * rgb[0] / 255 << 16 | grey * rgb[1] / 255 << 8 | grey * rgb[2] / 255;
        }
        image.refs[1] = pixels;
    }

    // Decodes count pixels to 0xAARRGGBB. The bytes per pixel follow from the data length: 4 is
    // ARGB, 3 RGB, 2 ARGB with four bits a channel, 1 a grey level; all but 4 are opaque.
    public static int[] decodePixels(byte[] data, int count, int format) {
        int[] pixels = new int[count];
        int size = count == 0 ? 0 : data.length / count;
        for (int i = 0, p = 0; i < count; i++, p += size) {
            switch (size) {
                case 4:
                    pixels[i] = (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
                    break;
                case 3:
                    pixels[i] = 0xff000000 | (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
                    break;
                case 2: {
                    int argb = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
                    // Each 4-bit channel n becomes n * 17, so 0xf gives 0xff.
                    pixels[i] = (argb >> 12 & 0xf) * 17 << 24 | (argb >> 8 & 0xf) * 17 << 16 | (argb >> 4 & 0xf) * 17 << 8 | (argb & 0xf) * 17;
                    break;
                }
                default: {
                    int grey = data[p] & 0xff;
                    pixels[i] = 0xff000000 | grey << 16 | grey << 8 | grey;
                }
            }
        }
        return pixels;
    }

    // A character record (18) takes character variant (0 to 5); another record than the current
    // one is marked changed, as setMode2 does.
    public static void applyVariant(int variant, boolean other, Entity target) {
        setMode2(variant, other, target);
    }

    /**
     * Sets a blitter's id and places it at (x, y, z): both the next position (sourceY, timer,
     * sourceZ) and the current one (group, offset, frame) start there.
     */
    public static void setAll(int id, int x, int y, int z, Blitter b) {
        b.sourceX = id;
        GameScreen.setPosition(x, y, z, b);
    }

    /**
     * A box is w wide (enabled) and h high (flag). An image (mode 117 or 207) also keeps its width
     * in level and gets a new pixel buffer of w * h in refs[1].
     */
    public static void setSize(short w, short h, Entity box) {
        box.enabled = w;
        box.flag = h;
        if (box.mode == 117 || box.mode == 207) {
            box.level = w;
            box.refs[1] = new int[w * h];
        }
    }

    // Sets a box: x and y go to level and layer, the width and height to enabled and flag.
    public static void setBounds(short x, short y, short w, short h, Entity box) {
        Blitter.setOrigin(x, y, box);
        setSize(w, h, box);
    }

    // Copies src's pixels into the image dst, row by row, over the part both cover.
    public static void render(Entity dst, Entity src) {
        int[] from = (int[]) src.refs[1];
        int[] to = (int[]) dst.refs[1];
        int w = Math.min(dst.level, src.level);
        int h = Math.min(dst.flag, src.flag);
        for (int y = 0; y < h; y++) {
            System.arraycopy(from, y * src.level, to, y * dst.level, w);
        }
    }

    // On a blit (mode 82) the alpha is kept in index; 255 is opaque.
    public static void setAlpha(short alpha, Entity blit) {
        blit.index = alpha;
    }

    /**
     * Rotates (x, y, z), given at precision fraction bits, by the 4.28 rotation q, and stores the
     * result at the same precision in out.values[0..2].
     */
    public static void rotateVector(Entity out, int x, int y, int z, int precision, Quaternion q) {
        // With u the vector part of q, the result is v + 2w(u x v) + 2u x (u x v).
        int tx = (int) (((long) q.y * z - (long) q.z * y) >> 27);
        int ty = (int) (((long) q.z * x - (long) q.x * z) >> 27);
        int tz = (int) (((long) q.x * y - (long) q.y * x) >> 27);
        out.values[0] = x + (int) ((long) q.w * tx >> 28) + (int) (((long) q.y * tz - (long) q.z * ty) >> 28);
        out.values[1] = y + (int) ((long) q.w * ty >> 28) + (int) (((long) q.z * tx - (long) q.x * tz) >> 28);
        out.values[2] = z + (int) ((long) q.w * tz >> 28) + (int) (((long) q.x * ty - (long) q.y * tx) >> 28);
    }

    /**
     * Splits the horizontal vector (x, z) along the unit axis (axisX, axisZ), both 16.16: the part
     * along the axis goes to along, the rest to across. ctx is the path record they belong to.
     */
    public static void rotateVector(int x, int z, int axisX, int axisZ, Entity along, Entity across, Entity ctx) {
        int dot = (int) ((long) x * axisX >> 16) + (int) ((long) z * axisZ >> 16);
        along.values[0] = (int) ((long) dot * axisX >> 16);
        along.values[1] = 0;
        along.values[2] = (int) ((long) dot * axisZ >> 16);
        across.values[0] = x - along.values[0];
        across.values[1] = 0;
        across.values[2] = z - along.values[2];
    }

    // Fills the 4x4 matrix m (16.16 at precision bits, translation 0) with the rotation q (4.28).
    public static void setRotationMatrix(Entity m, int precision, Quaternion q) {
        int shift = 28 - precision;
        // Each product is 4.28; doubling it gives the 2xy-style terms of the matrix.
        int xx = (int) ((long) q.x * q.x >> 27), yy = (int) ((long) q.y * q.y >> 27), zz = (int) ((long) q.z * q.z >> 27);
        int xy = (int) ((long) q.x * q.y >> 27), xz = (int) ((long) q.x * q.z >> 27), yz = (int) ((long) q.y * q.z >> 27);
        int wx = (int) ((long) q.w * q.x >> 27), wy = (int) ((long) q.w * q.y >> 27), wz = (int) ((long) q.w * q.z >> 27);
        int one = 1 << 28;
        m.values[0] = one - yy - zz >> shift;
        m.values[1] = xy - wz >> shift;
        m.values[2] = xz + wy >> shift;
        m.values[4] = xy + wz >> shift;
        m.values[5] = one - xx - zz >> shift;
        m.values[6] = yz - wx >> shift;
        m.values[8] = xz - wy >> shift;
        m.values[9] = yz + wx >> shift;
        m.values[10] = one - xx - yy >> shift;
        m.values[3] = 0;
        m.values[7] = 0;
        m.values[11] = 0;
        m.values[12] = 0;
        m.values[13] = 0;
        m.values[14] = 0;
        m.values[15] = 1 << precision;
    }

    // Fills the 4x4 matrix m with a scale by the vector s, both at precision fraction bits.
    public static void setScaleMatrix(Entity s, int precision, Entity m) {
        for (int i = 0; i < 16; i++) {
            m.values[i] = 0;
        }
        m.values[0] = s.values[0];
        m.values[5] = s.values[1];
        m.values[10] = s.values[2];
        m.values[15] = 1 << precision;
    }

    // The motion's heading (refs[2]) becomes a turn by angle (16.16 radians) about the y axis.
    public static void setYaw(int angle, Entity motion) {
        Quaternion yaw = new Quaternion(new Entity(0, 65536, 0, 132), angle, 16);
        Quaternion heading = (Quaternion) motion.refs[2];
        heading.w = yaw.w;
        heading.x = yaw.x;
        heading.y = yaw.y;
        heading.z = yaw.z;
    }

    /**
     * Books the next check of the pair (a, b) at time in the triangular table refs[14] of the
     * physics step: row max(a, b), column min(a, b). Integer.MAX_VALUE means never.
     */
    public static void scheduleContact(int a, int b, int time, Entity ctx) {
        if (a < b) {
            ((int[][]) ctx.refs[14])[b][a] = time;
        } else {
            ((int[][]) ctx.refs[14])[a][b] = time;
        }
    }

    /**
     * The angle at b between the legs to a and to c, in degrees (16.16): 180.0 when b lies on the
     * straight line from a to c, 0 when a and c lie the same way from b. A leg of no length gives 0.
     */
    public static int angleAt(Blitter a, Blitter b, Blitter c, Entity ai) {
        int dx1 = a.sourceY - b.sourceY;
        int dz1 = a.sourceZ - b.sourceZ;
        int dx2 = c.sourceY - b.sourceY;
        int dz2 = c.sourceZ - b.sourceZ;
        int len1 = planarLength(dx1, dz1, ai);
        int len2 = planarLength(dx2, dz2, ai);
        if (len1 == 0 || len2 == 0) {
            return 0;
        }
        long dot = ((long) dx1 * dx2 >> 16) + ((long) dz1 * dz2 >> 16);
        return GameScreen.radiansToDegrees(16, ActorMotion.arcCos((int) (((dot << 16) / len1 << 16) / len2)));
    }

    /**
     * Scores one leg of a planned shot, a ball sent from a over b on to c, in 16.16 (65536 is a
     * sure leg). It falls by an eighth of the distance travelled, so a leg of 8.0 scores nothing;
     * where b is a ball (ball true) it is also scaled by the cosine of the cut at b.
     */
    public static int segmentFactor(Blitter a, Blitter b, Blitter c, boolean ball, Entity ai) {
        int dx1 = b.sourceY - a.sourceY;
        int dz1 = b.sourceZ - a.sourceZ;
        int dx2 = c.sourceY - b.sourceY;
        int dz2 = c.sourceZ - b.sourceZ;
        int len1 = planarLength(dx1, dz1, ai);
        int len2 = planarLength(dx2, dz2, ai);
        int factor = 65536 - (len1 + len2 >> 3);
        if (factor <= 0 || len1 == 0 || len2 == 0) {
            return 0;
        }
        if (ball) {
            long dot = ((long) dx1 * dx2 >> 16) + ((long) dz1 * dz2 >> 16);
            int cos = (int) (((dot << 16) / len1 << 16) / len2);
            if (cos <= 0) {
                return 0;
            }
            factor = (int) ((long) factor * cos >> 16);
        }
        return factor;
    }

    /**
     * One step of dt (16.16 seconds) for a ball rolling or sliding on the cloth. The cloth slows a
     * sliding ball and turns its spin towards rolling (u is the slip of the contact point); a
     * rolling ball only loses speed, and the side spin (span) dies away. The next position moves
     * by the new velocity and the orientation turns by the spin.
     */
    public static void stepBody(int dt, Blitter ball) {
        // 2327 is the ball radius and 642908 is g: sliding friction is 0.2 g (128582), rolling
        // friction 0.01 g (6429), and the side spin loses 10 rad/s^2 (655360). A step changes the
        // slip by 3.5 times the sliding loss, so a smaller slip is taken as rolling.
        int ux = ball.translateX + (int) ((long) ball.anchor * 2327 >> 16);
        int uz = ball.translateZ - (int) ((long) ball.depth * 2327 >> 16);
        int slip = GameScreen.fixedSqrt(16, (int) ((long) ux * ux >> 16) + (int) ((long) uz * uz >> 16));
        int slide = (int) (128582L * dt >> 16);
        if (2 * slip > 7 * slide) {
            int fx = (int) (((long) ux << 16) / slip * slide >> 16);
            int fz = (int) (((long) uz << 16) / slip * slide >> 16);
            ball.translateX -= fx;
            ball.translateZ -= fz;
            // The friction turns the spin by 5/2 of its effect on the velocity, over the radius.
            ball.anchor -= (int) (((long) fx * 5 << 15) / 2327);
            ball.depth += (int) (((long) fz * 5 << 15) / 2327);
        } else {
            int speed = GameScreen.fixedSqrt(16, (int) ((long) ball.translateX * ball.translateX >> 16)
                    + (int) ((long) ball.translateZ * ball.translateZ >> 16));
            int roll = (int) (6429L * dt >> 16);
            if (speed <= roll) {
                // A ball that stops rolling stops turning on the spot as well.
                ball.translateX = 0;
                ball.translateZ = 0;
                ball.span = 0;
            } else {
                ball.translateX -= (int) (((long) ball.translateX << 16) / speed * roll >> 16);
                ball.translateZ -= (int) (((long) ball.translateZ << 16) / speed * roll >> 16);
            }
            ball.anchor = (int) ((-ball.translateX * 1846084L) >> 16);
            ball.depth = (int) ((ball.translateZ * 1846084L) >> 16);
        }
        int spinLoss = (int) (655360L * dt >> 16);
        if (Math.abs(ball.span) <= spinLoss) {
            ball.span = 0;
        } else {
            ball.span -= ball.span > 0 ? spinLoss : -spinLoss;
        }
        ball.translateY = 0;
        ball.sourceY += (int) ((long) ball.translateX * dt >> 16);
        ball.sourceZ += (int) ((long) ball.translateZ * dt >> 16);
        Entity turn = ball.entity;
        turn.values[0] = (int) ((long) ball.depth * dt >> 16);
        turn.values[1] = (int) ((long) ball.span * dt >> 16);
        turn.values[2] = (int) ((long) ball.anchor * dt >> 16);
        int angle = thesimspool.computeLength(turn);
        // Below 10 (about 0.00015 rad) the turn is left out, which also keeps the division safe.
        if (angle >= 10) {
            Entity axis = new Entity((int) (((long) turn.values[0] << 16) / angle), (int) (((long) turn.values[1] << 16) / angle),
                    (int) (((long) turn.values[2] << 16) / angle), 132);
            ActorMotion.multiply(ball.rotation, ball.rotation, new Quaternion(axis, angle, 16));
        }
        // A ball that slides, or only spins on the spot, is flagged 16: its spin can still move
        // it, which the contact search allows for (advancePhysics). At rest the ball goes back to
        // flags 1.
        ball.flags = 2 * slip > 7 * slide || (ball.translateX | ball.translateZ) == 0 ? 16 : 2;
        if ((ball.translateX | ball.translateZ | ball.depth | ball.span | ball.anchor) == 0) {
            GameScreen.resetFlags(ball);
        }
        ball.dirty = false;
    }

    /**
     * Advances a body built by thesimspool.initEntity by ticks milliseconds; its physics step takes
     * seconds in 16.16, so 1000 ticks are 65536.
     */
    public static void updateSteering(int ticks, Entity body) {
        Blitter.updatePhysics((int) (((long) ticks << 16) / 1000), body);
    }

    /**
     * While the computer is seen thinking, its aim follows the candidate it is trying: the aim is
     * shown at the ghost point (refs[5]) that Blitter.placeAwayFrom has just placed for ball.
     */
    public static void updateBody(Blitter ball, Entity ai) {
        Blitter ghost = (Blitter) ai.refs[5];
        Entity balls = (Entity) getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[5];
        Blitter.showAim(0, ghost.sourceY, ghost.sourceZ, false, false, balls);
    }

    /**
     * A screen needs the owner's slots (root.refs[9].refs[0]) ready before it routes only while the
     * owner has a slot chosen; values[0] is -1 when none is.
     */
    public static boolean requiresSlots(Entity screen) {
        return ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0]).values[0] != -1;
    }

    /**
     * A reset (ActorMotion.handleMenuAction -65, the yes of question 62) puts a record the save
     * keeps back as a new one's and saves it at once, in its entry of the players' table as
     * Blitter.applyStance writes it: the settings (4, entry 0) take their first values and forget
     * the language chosen, the statistics (198, entry 1) start from zero, and the players (16,
     * entry 3) lose their names, characters and progress, a character drawn for each as at a
     * first start (thesimspool.update, loading stage 6), and with them the game kept for them
     * (entry 2), emptied and put out of play as flushEntry does a decided game's.
     */
    public static void setReady(Entity record) {
        Entity players = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[4];
        int entry;
        switch (record.mode) {
            case 4:
                renew(record);
                entry = 0;
                break;
            case 198:
                renew(record);
                entry = 1;
                break;
            case 16:
                renew((Entity) record.refs[1]);
                renew((Entity) record.refs[3]);
                record.refs[2] = record.refs[1];
                Blitter.pickVariant((Entity) record.refs[2], 6, record);
                Blitter.pickVariant((Entity) record.refs[3], ((Entity) record.refs[2]).values[0], record);
                ActorMotion.resetEntry(false, Blitter.getFlaggedChild(2, players));
                getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).values[3] = 2;
                entry = 3;
                break;
            default:
                return;
        }
        Blitter.writeObjectState(Blitter.getFlaggedChild(entry, players), record);
        ActorMotion.syncRecords(1, (Entity) players.refs[0]);
    }

    // The record takes every field of a new one of its mode.
    private static void renew(Entity record) {
        Entity fresh = new Entity(record.mode);
        record.values = fresh.values;
        record.refs = fresh.refs;
        record.weights = fresh.weights;
        record.axisSign = fresh.axisSign;
        record.enabled = fresh.enabled;
        record.slot = fresh.slot;
        record.index = fresh.index;
        record.dirty = fresh.dirty;
        record.layer = fresh.layer;
        record.flag = fresh.flag;
        record.level = fresh.level;
    }

    /**
     * Puts a record back to its starting state. Mode 18 clears its four switches (refs[0]) and
     * their counters (refs[4]); mode 50 clears its two running values and recomputes; the bodies
     * built by thesimspool.initEntity (101, 102, 246) start again; a cue motion (134) clears all but
     * the two constants its strength is measured against (values[6] and values[7]); a physics step
     * (110) starts as built, with no time spent, no contact queued and every pair of its contact
     * table (refs[14]) due at once (-1.0); any other record has its values cleared.
     */
    public static void reset(Entity record) {
        switch (record.mode) {
            case 18:
                for (int i = 0; i < 4; i++) {
                    ((boolean[]) record.refs[0])[i] = false;
                    ((int[]) record.refs[4])[i] = 0;
                }
                return;
            case 50:
                record.values[3] = 0;
                record.values[4] = 0;
                update(record);
                return;
            case 101:
            case 102:
            case 246:
                resetEntity(record);
                return;
            case 134:
                for (int i = 0; i < 6; i++) {
                    record.values[i] = 0;
                }
                update(record);
                return;
            case 110:
                record.values[1] = 0;
                record.values[2] = 0;
                record.dirty = 1;
                ((Entity) record.refs[1]).values[0] = 0;
                for (int row = 0; row < ((int[][]) record.refs[14]).length; row++) {
                    for (int col = 0; col <= row; col++) {
                        ((int[][]) record.refs[14])[row][col] = 0xFFFF0000;
                    }
                }
                return;
            default:
                if (record.values != null) {
                    for (int i = 0; i < record.values.length; i++) {
                        record.values[i] = 0;
                    }
                }
        }
    }

    // A body built by thesimspool.initEntity starts again with its own two parameters.
    public static void resetEntity(Entity body) {
        thesimspool.initEntity(body.values[5], body.values[6], body);
    }

    /**
     * The actor forgets its pose (weights[0] -1, as when it is built or released), so the next
     * changePose applies in full; axisSign asks that change to restart the clock in values[14].
     */
    public static void resetPose(Entity actor) {
        actor.weights[0] = -1;
        actor.axisSign = 1;
    }

    // The side has no slot chosen (values[0] -1) until the next selection.
    public static void resetSide(Entity side) {
        side.values[0] = -1;
    }

    // The item's box goes back to no size, so the next recalc measures it afresh.
    public static void resetSize(Entity item) {
        setSize((short) 0, (short) 0, item);
    }

    // A clock (time in values[0], position in values[2]) goes back to its start and runs on the
    // root's tick list until a screen's entry or exit has taken its time (GameScreen.tickEntity,
    // case 259, takes it off with ActorMotion.resetState).
    public static void restart(Entity clock) {
        clock.values[0] = 0;
        clock.values[2] = 0;
        GameScreen.enqueueGlobal(clock);
    }

    /**
     * Shows child index of a container as its current page (GameScreen.selectPage); announce also
     * reports the change to the scene.
     */
    public static void selectFrame(int index, boolean announce, Entity container) {
        GameScreen.selectPage(index, announce, true, false, container);
    }

    // values[0] holds the chosen slot or index; a change the player made also marks the record dirty.
    public static void setMode2(int index, boolean changed, Entity record) {
        record.values[0] = index;
        if (changed) {
            record.dirty = 1;
        }
    }

    // A text page (133) takes its id and package in values[0] and values[1], as
    // Blitter.setPosition gives a question's; the other six go past the fields its life as a
    // screen uses (values[3] its stage, values[4] its flags, values[5] and values[6] its timers),
    // the first two the ids of its title and body texts, which thesimspool.hangPanel shows.
    public static void setAllFields(int id, int packageId, int titleId, int bodyId, int value9, int value10, int value11, int value12, Entity page) {
        page.values[0] = id;
        page.values[1] = packageId;
        page.values[7] = titleId;
        page.values[8] = bodyId;
        page.values[9] = value9;
        page.values[10] = value10;
        page.values[11] = value11;
        page.values[12] = value12;
    }

    // The game screen's table view (code 24, no values) keeps its cue's pose flags in level (its
    // index is the widget's -1): 1 sitting, 2 blocked (as the spin starts), 4 locked.
    public static void setSitting(boolean sitting, Entity view) {
        view.level = (short) GameScreen.applyMask(view.level, sitting, 1);
    }

    public static void setBlocked(boolean blocked, Entity view) {
        view.level = (short) GameScreen.applyMask(view.level, blocked, 2);
    }

    // The list's child at slot becomes its current page without being shown again (no -124), and
    // without the focus moving unless active asks for it.
    public static void setChildActive(int slot, boolean active, Entity list) {
        GameScreen.selectPage(slot, active, false, false, list);
    }

    // Raises the given state bits in values[1]. A saved-data block (204) is opened this way for
    // reading (bit 24) or writing (bit 25), so its cursor (values[0]) goes back to the start.
    public static void setFlag(int bits, Entity record) {
        record.values[1] |= bits;
        if (record.mode == 204) {
            record.values[0] = 0;
        }
    }

    /**
     * Runs count slots of the owner from start forwards (towards their threshold) or backwards
     * (towards 0). The direction is the sign of each slot's rate in values[1].
     */
    public static void setFlag(int start, int count, boolean forward, Entity owner) {
        for (int i = start; i < start + count; i++) {
            Entity slot = ((Entity[]) owner.refs[2])[i];
            int rate = Math.abs(slot.values[1]);
            if (rate == 0) {
                rate = 1;
            }
            slot.values[1] = forward ? rate : -rate;
        }
    }

    /**
     * A fog record (mode 267) takes the mode for its Fog in M3G's order: 0 exponential, 1 linear.
     * Other records keep the argument as state bits in values[1].
     */
    public static void setFogMode(int mode, Entity record) {
        if (record.mode == 267) {
            ((javax.microedition.m3g.Fog) record.refs[0]).setMode(javax.microedition.m3g.Fog.EXPONENTIAL + mode);
            return;
        }
        setFlag(mode, record);
    }

    // Line index of a layout table (int pairs in refs[0]) starts at character pos.
    public static void setIntAt(Entity table, int index, int pos) {
        ((int[]) table.refs[0])[index * 2] = pos;
    }

    // Puts layer in texture slot index of an appearance record (refs[4]) and of its Appearance.
    public static void setLayer(int index, Entity layer, Entity appearance) {
        ((Entity[]) appearance.refs[4])[index] = layer;
        ((Appearance) appearance.refs[5]).setTexture(index, (javax.microedition.m3g.Texture2D) layer.refs[1]);
    }

    // The computer's level, 0 to 3, is values[4] of the settings record.
    public static void setLevel(int level, Entity settings) {
        settings.values[4] = level;
    }

    // The counterpart of Blitter.getOwner: mode 209 keeps its owner in refs[0], the others in refs[3].
    public static void setOwner(Entity owner, Entity record) {
        if (record.mode == 209) {
            record.refs[0] = owner;
        } else {
            record.refs[3] = owner;
        }
    }

    /**
     * The screen stack (104) is cut down to its first count screens.
     */
    public static void setPage(int count, Entity stack) {
        if (count < thesimspool.getCount(stack)) {
            ((java.util.Vector) stack.refs[0]).setSize(count);
        }
    }

    // A held direction key shows its arrow on the game screen's table view: flags 0 to 3, the
    // four that ActorMotion.setAllFlags shows or hides together as a phase starts.
    public static void setPairState(int index, boolean on, Entity view) {
        ActorMotion.setStateFlag((short) index, on, view);
    }

    /**
     * The channel a record is tied to: bits 16 to 23 of values[1], or dirty for mode 229, the way
     * GameScreen.getChannel reads it.
     */
    public static void setChannel(short channel, Entity record) {
        if (record.mode == 229) {
            record.dirty = channel;
        } else {
            record.values[1] = GameScreen.setBits(record.values[1], channel, 16711680, 16);
        }
    }

    // A text's slot field, the one Blitter.getTop reads back.
    public static void setState(short value, Entity text) {
        text.slot = value;
    }

    // Puts a copy of text into the label (refs[3]) and lays it out again.
    public static void setText(ActorMotion text, Entity label) {
        ActorMotion.copyTo(text, (ActorMotion) label.refs[3]);
        ActorMotion.layoutText(label);
        GameScreen.releaseNode(label);
    }

    /**
     * Takes a page (modes 7, 71, 75, 112, 127) off the active list and lets go of the views its
     * load picked out (refs[18] to refs[20]), hidden first; the next load picks them again.
     */
    public static void shutdown(Entity page) {
        ActorMotion.resetState(page);
        for (int i = 18; i <= 20; i++) {
            if (page.refs[i] != null) {
                GameScreen.setVisible(false, (Entity) page.refs[i]);
                page.refs[i] = null;
            }
        }
    }

    // The total size of a resource archive (mode 194), all parts together.
    public static int sizeOf(Entity archive) {
        return archive.values[1];
    }

    // The game screen (ActorMotion.initByKind 173) has each player's character read in: the
    // catalog's character with the player's id (player.values[0]) loads, as a character page's
    // updateSlot has it; the screen waits for them (GameScreen.isAvailable 173).
    public static void swapSlot(Entity player, Entity catalog) {
        ActorMotion.initByKind(ActorMotion.findById(player.values[0], catalog));
        GameScreen.enqueueGlobal(catalog);
    }

    // A banner (mode 177) enters state (values[0]) with its clock (refs[3]) at progress.
    public static void switchState(int state, int progress, Entity banner) {
        Blitter.setSlotValue(state, banner);
        ((Entity) banner.refs[3]).values[2] = progress;
    }

    // Each character goes into two bytes, high byte first, from offset on.
    public static void writeString(String s, byte[] out, int offset) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out[offset++] = (byte) (c >> 8);
            out[offset++] = (byte) c;
        }
    }

    /**
     * Brings a record up to date after its values changed. Wrappers (mode 23) pass it on; the
     * transform nodes 203, 206 and 249 are marked changed (level); any other record is marked
     * dirty, so the next tick rebuilds what depends on it.
     */
    public static void update(Entity record) {
        switch (record.mode) {
            case 23:
                update((Entity) record.refs[0]);
                return;
            case 137:
                // A clock goes on from where it stands (thesimspool.resetState stops it).
                thesimspool.setFlag(false, record);
                return;
            case 203:
            case 206:
            case 249:
                record.level = 1;
                return;
            default:
                record.dirty = 1;
        }
    }

    /**
     * Shows the state a record has just been given: a group (mode 70) passes it on to its
     * children, a wrapper (mode 23) to what it wraps; other records are brought up to date.
     */
    public static void updateState(Entity record) {
        switch (record.mode) {
            case 23:
                updateState((Entity) record.refs[0]);
                return;
            case 70:
                for (int i = 0; i < record.values[2]; i++) {
                    updateState(((Entity[]) record.refs[2])[i]);
                }
                return;
            default:
                update(record);
        }
    }

    // Plays slot index of the owner again from its start.
    public static void updateChild(int index, Entity owner) {
        ((Entity[]) owner.refs[2])[index].values[2] = 0;
        setFlag(index, 1, true, owner);
    }

    // The clip rectangle used for picking (slot, index, axisSign, enabled) follows the box.
    public static void updateHitBox(Entity box) {
        thesimspool.setBounds(GameScreen.getLeft(box), thesimspool.getBoxTop(box), GameScreen.getBoxWidth(box), thesimspool.getHeight(box), box);
    }

    /**
     * Reads from the layer's tree (refs[4].refs[0]) start again at its first entry, and the layer
     * counts as read (isOpen): a character (56, 165) is available once its parts are taken.
     */
    public static void updateIndex(Entity layer) {
        ((Entity) ((Entity) layer.refs[4]).refs[0]).values[3] = 0;
        layer.index = 0;
    }

    /**
     * Binds the page to a slot: the catalog entry (getActiveRoot) with that id loads its character
     * (the catalog's tick reads it in when loaded) and hangs under the page's wrapper (refs[5])
     * once the switcher has made one. The page's own refs[1] to refs[3] hold its package, so the
     * entry never hangs under the page itself. The character selection the page works on
     * (getSide) takes the id, so a choice made on the page (command -31) is kept.
     */
    public static void updateSlot(int slot, Entity page) {
        getSide(page).values[0] = slot;
        Entity entry = ActorMotion.findById(slot, getActiveRoot());
        if (entry != null) {
            ActorMotion.initByKind(entry);
            GameScreen.enqueueGlobal(getActiveRoot());
            Quaternion.setParentLink((Entity) page.refs[5], entry);
        }
    }

    // The first part's group (Blitter.selectItem) shows item alone; the game screen's release
    // empties it again (ActorMotion.drainQueue).
    public static void select(Entity item, Entity group) {
        while (thesimspool.getCount((Entity) group.refs[1]) > 0) {
            removeAt(0, group);
        }
        append(group, item);
    }

    /**
     * After a shot the game record (refs[6]) takes the cue ball's placement for the next shot, as
     * ActorMotion.computeFlags left it in values[10], as the current one (values[9]); this ends the
     * break (2). A game against the computer (kind 0) that the shot decided counts in the
     * statistics (root.refs[9].refs[9]) under its rules (0 to 2): wins in refs[3], losses in
     * refs[2], for the player (index 0). Bit 256 of the shot's verdict is a win for the player in
     * turn, 512 a win for the other (the status message of GameScreen.tickEntity 173). The wins
     * under all rules reaching a threshold of row 0 of Blitter.lookupTable (10, 25, 50) earn that
     * column of row 0 of the awards' table (refs[9]), marked new (1) for the award screen, and
     * refs[8] keeps the column that row reached (markSeen takes it).
     */
    public static void updateStats(Entity table) {
        ((Entity) table.refs[6]).values[9] = ((Entity) table.refs[6]).values[10];
        int verdict = ((Entity) table.refs[6]).values[5];
        if (table.flag != 0 && getValue(table) == 0 && (verdict & 0x300) != 0) {
            boolean won = ((verdict & 256) != 0) == (thesimspool.getValue((Entity) table.refs[3]) == 0);
            Entity stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            ((int[]) stats.refs[won ? 3 : 2])[thesimspool.getDepth(table)]++;
            int[] wins = (int[]) stats.refs[3];
            for (int col = 0; won && col < 3; col++) {
                if (wins[0] + wins[1] + wins[2] == Blitter.lookupTable(0, col)) {
                    ActorMotion.setMatrixValue(0, col, 1, stats);
                    ((int[]) stats.refs[8])[0] = col;
                }
            }
        }
        // A challenge (kind 3, rules 4 to 15) the shot met (bit 0x10000) is marked done in the
        // statistics' challenge row (refs[1]); the first time, the player's challenge level (see
        // GameScreen.isInRange) rises by one, which opens the next ones.
        int[] done = (int[]) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9]).refs[1];
        if (table.flag != 0 && getValue(table) == 3 && (verdict & 0x10000) != 0 && done[thesimspool.getDepth(table) - 4] != 1) {
            done[thesimspool.getDepth(table) - 4] = 1;
            int[] levels = (int[]) ((Entity) getActiveRoot().refs[2]).refs[4];
            levels[3] = Math.min(levels[3] + 1, thesimspool.baseCount - 1);
        }
    }

    // The root's weights[5] records that its pause state is shown (see Blitter.setEnabled).
    public static boolean isFlagged(Entity root) {
        return root.weights[5] != 0;
    }

    public static boolean isIdle(Entity game) {
        return game.flag != 0;
    }

    // Mode 78 is the computer player (ActorMotion.initSlots builds it for game type 0).
    public static boolean isKind78(Entity player) {
        return player.mode == 78;
    }

    public static boolean isLocked(Entity view) {
        return (view.level & 4) != 0;
    }

    // True when the text in node 0 of refs[5] is wider than the window refs[9], so it has to scroll.
    public static boolean isLongerThanTarget(Entity ticker) {
        return GameScreen.getBoxWidth(getNodeAt(0, (Entity) ticker.refs[5])) > GameScreen.getBoxWidth((Entity) ticker.refs[9]);
    }

    // The mode GameScreen.setMode stores in values[8].
    public static boolean isMode(int mode, Entity entity) {
        return entity.values[8] == mode;
    }

    // A layer is open once a page is chosen; initLayer starts index at -1.
    public static boolean isOpen(Entity layer) {
        return layer.index != -1;
    }

    /**
     * A screen change is under way while an incoming screen (refs[1]) or a leaving one (refs[3]) is
     * held; see the mode-259 case of GameScreen.tickEntity.
     */
    public static boolean isRunning(Entity switcher) {
        return switcher.refs[1] != null || switcher.refs[3] != null;
    }

    public static boolean isVisibleFlag(Entity settings) {
        return settings.flag != 0;
    }

    public static Entity keyOf(Entity item) {
        return (Entity) item.refs[0];
    }

    // The glyph of a character, looked up as GameScreen.lookupOffset does; 255 means none.
    public static int lookupTableValue(byte ch, Entity font) {
        return indexOf(Blitter.slotFor(ch, font), font);
    }

    public static int[] makeTriple(int width, int height, int depth) {
        int[] triple = new int[3];
        triple[0] = width;
        triple[1] = height;
        triple[2] = depth;
        return triple;
    }

    /**
     * Turns a MIDP key code into the game's action code: 1 to 4 are up, down, left and right, 5 is
     * fire (also the left soft key), 6 the right soft key, 7 to 16 the digits 0 to 9, 17 star and 18
     * pound, 23 backspace (also the clear key, -8) and 26 to 51 the letters a to z. The shift key of
     * a full keyboard (-50) gives 111. Any other key gives 0, which selects nothing.
     */
    public static int mapKeyToAction(int keyCode, GameScreen screen) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 41;
        }
        if (keyCode >= 97 && keyCode <= 122) {
            return keyCode - 71;
        }
        if (keyCode >= 65 && keyCode <= 90) {
            return keyCode - 39;
        }
        switch (keyCode) {
            case 42:
                return 17;
            case 35:
                return 18;
            case 8:
            case -8:
                return 23;
            case -6:
                return 5;
            case -7:
                return 6;
            case -50:
                return 111;
        }
        int gameAction = 0;
        try {
            gameAction = screen.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (gameAction) {
            case javax.microedition.lcdui.Canvas.UP:
                return 1;
            case javax.microedition.lcdui.Canvas.DOWN:
                return 2;
            case javax.microedition.lcdui.Canvas.LEFT:
                return 3;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return 4;
            case javax.microedition.lcdui.Canvas.FIRE:
                return 5;
        }
        return 0;
    }

    // The award in column col of the row, new (1, which Blitter.findRow looks for), is seen (2).
    public static void markSeen(int row, int col, Entity rows) {
        ActorMotion.setMatrixValue(row, col, 2, rows);
    }

    // Compares the game type of the game in refs[14] (see ActorMotion.getElement).
    public static boolean matchesId(int type, Entity entity) {
        return getValue((Entity) entity.refs[14]) == type;
    }

    /**
     * out = the matrix of the pose (code 2: rotation in refs[0], position in refs[1], fraction bits
     * in dirty), the rotation applied first and the translation after it, as ActorMotion.renderScene
     * builds the camera's. rotation and translation are scratch matrices.
     */
    public static void multiply(Entity out, Entity rotation, Entity translation, Entity pose) {
        byte bits = (byte) pose.dirty;
        setRotationMatrix(rotation, bits, (Quaternion) pose.refs[0]);
        thesimspool.setMaskBits(bits, translation);
        Blitter.storeTranslation((Entity) pose.refs[1], bits, translation);
        ActorMotion.multiplyMatrix(out, rotation, bits, translation);
    }

    // A changed model (level set) asks for one rebuild of its scene node; the mark is taken here.
    public static boolean needsReload(Entity model) {
        boolean changed = model.level != 0;
        model.level = 0;
        return changed;
    }

    /**
     * A key track for ActorMotion.shiftAndStore: eight header shorts (0 key count, 2 samples per key,
     * 3 bytes per sample, 4 the shift), the key times, then the samples.
     */
    public static short[] newShortBuffer(short keys, byte samples, byte shift, byte stride) {
        short[] track = new short[8 + keys + (keys * samples * stride + 1) / 2];
        track[0] = keys;
        track[2] = samples;
        track[3] = stride;
        track[4] = shift;
        return track;
    }

    public static Entity newZeroTransform() {
        return new Entity(0, 0, 0, 132);
    }

    // axis becomes the unit vector (16.16) along source.
    public static void normalizeInto(Entity source, Entity axis) {
        copyState(source, axis);
        ActorMotion.normalizeVector(16, axis);
    }

    // Stamps event slot index of the session's int table with the current tick (thesimspool.baseCount).
    public static void notify(int index, Entity session) {
        Blitter.setIntAt(index, thesimspool.baseCount, session);
    }

    // After a contact the ball's velocity has changed: it moves on for the rest of the step (a ball
    // in a pocket, flags 64, as well), and its rest state and impact level are worked out again.
    public static void notifyContact(Blitter ball) {
        ball.dirty = true;
        ball.visible = true;
        Blitter.translateBy(0, 0, 0, ball);
    }

    /**
     * Queues a dirty rectangle on the root's column lists (refs[7] x, refs[8] y, refs[9] width,
     * refs[6] height, refs[3] area, values[3] count). When the lists are full the last entry grows
     * to the bounding box of itself and the new rectangle.
     */
    public static void packRect(short x, short y, short width, short height, Entity root) {
        short[] xs = (short[]) root.refs[7];
        short[] ys = (short[]) root.refs[8];
        short[] ws = (short[]) root.refs[9];
        short[] hs = (short[]) root.refs[6];
        int n = root.values[3];
        if (n == xs.length) {
            n--;
            int right = xs[n] + ws[n];
            int bottom = ys[n] + hs[n];
            if (x + width > right) {
                right = x + width;
            }
            if (y + height > bottom) {
                bottom = y + height;
            }
            if (xs[n] < x) {
                x = xs[n];
            }
            if (ys[n] < y) {
                y = ys[n];
            }
            width = (short) (right - x);
            height = (short) (bottom - y);
        } else {
            root.values[3] = n + 1;
        }
        xs[n] = x;
        ys[n] = y;
        ws[n] = width;
        hs[n] = height;
        ((int[]) root.refs[3])[n] = width * height;
    }

    public static short[] pair(short first, short second) {
        short[] pair = new short[2];
        pair[0] = first;
        pair[1] = second;
        return pair;
    }

    // Adds model and every node below it to the list's vector, walking the same tree as
    // GameScreen.releaseResources.
    public static void populate(Entity list, Entity model) {
        ((java.util.Vector) list.refs[0]).addElement(model);
        if (model.mode == 115 || model.mode == 14) {
            for (int n = 0; n < thesimspool.getCount((Entity) model.refs[1]); n++) {
                Entity child = GameScreen.getElementAt(n, (Entity) model.refs[1]);
                populate(list, model.mode == 14 ? (Entity) child.refs[0] : child);
            }
        } else if (model.refs[1] != null) {
            populate(list, (Entity) model.refs[1]);
        }
    }

    // Looks up a node's children before it is shown; a game (mode 53) has its figures brought up to date.
    public static void prepare(Entity node) {
        if (node.mode == 53) {
            updateStats(node);
            return;
        }
        thesimspool.handleState(node);
    }

    // A mode-143 view hands the window on to the view it wraps; other views keep it in refs[1].
    public static void propagateToNext(Entity window, Entity view) {
        if (view.mode == 143) {
            propagateToNext(window, (Entity) view.refs[3]);
            return;
        }
        view.refs[1] = window;
    }

    // Reads the four shorts of a widget box: x, y, width and height (level, layer, enabled, flag).
    public static void readBase(Entity source, Entity target) {
        target.level = ActorMotion.readShort(source);
        target.layer = ActorMotion.readShort(source);
        target.enabled = ActorMotion.readShort(source);
        target.flag = ActorMotion.readShort(source);
    }

    public static boolean readBoolean(Entity source) {
        return GameScreen.readByte(source) != 0;
    }

    /**
     * Reads the next token of the reader's text (refs[1], position values[0]): separators, the bytes
     * thesimspool.containsByte finds in the reader's set, are skipped before it, and it ends at the
     * next separator or the terminator.
     */
    public static String readInstructions(Entity reader) {
        byte[] text = ((ActorMotion) reader.refs[1]).buffer;
        int pos = reader.values[0];
        while (text[pos] != 0 && thesimspool.containsByte(text[pos], reader)) {
            pos++;
        }
        StringBuffer token = new StringBuffer();
        while (text[pos] != 0 && !thesimspool.containsByte(text[pos], reader)) {
            token.append((char) (text[pos] & 255));
            pos++;
        }
        reader.values[0] = pos;
        return token.toString();
    }

    /**
     * Fills a record that Blitter.readValue has just made from the stream. Lists read their own
     * layout, transforms their numbers, pictures and sprite sheets their images and frames, and
     * every other record the widget fields of thesimspool.copyFields.
     */
    public static void readRecord(Entity loader, Entity record) {
        switch (record.mode) {
            case 21:
                // A sprite sheet: its picture, then its frame table, eight shorts a frame
                // (ActorMotion.transformNode).
                record.refs[0] = Blitter.readValue((byte) 4, true, false, loader);
                record.refs[1] = Blitter.readValue((byte) 3, true, false, loader);
                return;
            case 9:
                // An appearance: the one its code builds (default material, polygon and
                // compositing modes, layer 0); nothing more is read.
                return;
            case 200: {
                // A vertex buffer (refs[0], an M3G VertexBuffer): a short n, n vertices of three
                // shorts, the scale M3G applies to them (an int in 16.16) and the one colour every
                // vertex takes (an int, 0xAARRGGBB).
                int count = ActorMotion.readShort(loader);
                VertexArray positions = new VertexArray(count, 3, 2);
                positions.set(0, count, GameScreen.readShortArray(count * 3, loader));
                ((VertexBuffer) record.refs[0]).setPositions(positions, GameScreen.readInt(loader) / 65536f, null);
                ((VertexBuffer) record.refs[0]).setDefaultColor(GameScreen.readInt(loader));
                return;
            }
            case 140: {
                // Triangle strips over the vertices in turn (refs[0], an M3G TriangleStripArray):
                // a short n, then each strip's length.
                int[] lengths = new int[ActorMotion.readShort(loader)];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = ActorMotion.readShort(loader);
                }
                record.refs[0] = new TriangleStripArray(0, lengths);
                return;
            }
            case 95:
                // A sprite widget: the widget fields, then the sprite sheet it draws (refs[3]).
                thesimspool.copyFields(loader, record);
                record.refs[3] = Blitter.readValue((byte) 2, true, false, loader);
                return;
            case 207: {
                // A picture: its palette, then an int n and n bytes of an indexed PNG without its
                // PLTE chunk. The chunk goes back in after the 33 bytes of signature and IHDR,
                // filled from the palette, whose bytes are the chunk's entries and CRC.
                byte[] palette = (byte[]) ((Entity) Blitter.readValue((byte) 5, true, false, loader)).refs[0];
                int size = GameScreen.readInt(loader);
                byte[] png = new byte[size + 8 + palette.length];
                GameScreen.readFully(png, 0, 33, (Entity) loader.refs[1]);
                GameScreen.readFully(png, 41 + palette.length, size - 33, (Entity) loader.refs[1]);
                ActorMotion.buildImage(png, palette, record);
                return;
            }
            case 138:
                // A font as texts draw it (Blitter.drawGlyphRun, ActorMotion.layoutText): its
                // metrics (69: character map, line height and spacing), then the sprite sheet whose
                // frames are its glyphs.
                record.refs[0] = Blitter.readValue((byte) 15, true, false, loader);
                record.refs[1] = Blitter.readValue((byte) 2, true, false, loader);
                return;
            case 202:
                // A text: the widget fields, then its font (refs[2]) and its string (refs[3]), set
                // the way the program sets them, so the text is laid out and measured at once.
                thesimspool.copyFields(loader, record);
                thesimspool.attachToParent((Entity) Blitter.readValue((byte) 42, true, false, loader), record);
                putText((ActorMotion) Blitter.readValue((byte) 11, true, false, loader), record);
                return;
            case 124:
                // A text input: the widget fields, then the text that shows what is typed (refs[7],
                // Quaternion.refreshText), the most characters it takes (weights[5]) and the
                // characters it takes, in lower case (refs[5]; thesimspool.handleEvent drops others).
                thesimspool.copyFields(loader, record);
                record.refs[7] = Blitter.readValue((byte) 12, true, false, loader);
                record.weights[5] = ActorMotion.readShort(loader);
                record.refs[5] = Blitter.readValue((byte) 11, true, false, loader);
                return;
            case 162:
            case 224:
                Blitter.initFromResources(loader, record);
                return;
            case 60:
                // A list of ints: an int n, then n ints (the row transitions of Blitter.layoutRows).
                ActorMotion.setOrder(GameScreen.readInt(loader), record);
                for (int i = 0; i < record.values[1]; i++) ((int[]) record.refs[0])[i] = GameScreen.readInt(loader);
                return;
            case 203:
            case 249: {
                // A translation (203) or a scale (249): three ints, then the node it moves (refs[1],
                // the child thesimspool.buildNode and GameScreen.renderNode go on to).
                Entity vector = (Entity) record.refs[2];
                vector.values[0] = GameScreen.readInt(loader);
                vector.values[1] = GameScreen.readInt(loader);
                vector.values[2] = GameScreen.readInt(loader);
                record.refs[1] = Blitter.readValue((byte) 29, true, false, loader);
                record.level = 1;
                return;
            }
            case 155:
                // An option: the widget fields, then the command it sends when chosen (weights[4],
                // which thesimspool.processEvent sends as a byte on -125) and whether it is enabled
                // (weights[1]; a disabled option sends nothing), then the widget that takes the
                // focus in its place (refs[4], Blitter.resolveTarget), most often none.
                thesimspool.copyFields(loader, record);
                record.weights[4] = GameScreen.readByte(loader);
                record.weights[1] = (short) (readBoolean(loader) ? 1 : 0);
                record.refs[4] = Blitter.readValue((byte) -47, true, false, loader);
                return;
            case 169: {
                // A sound: an int n and n bytes of its data, then its MIME type (a text), which
                // ActorMotion.loadPlayer hands to Manager.createPlayer.
                Entity source = (Entity) record.refs[0];
                source.refs[0] = Blitter.readBytes(GameScreen.readInt(loader), loader);
                source.refs[1] = ActorMotion.decodeString((ActorMotion) Blitter.readValue((byte) 11, true, false, loader));
                return;
            }
            case 137:
                // A clock (the parts screen 75 plays, thesimspool.handleState): nothing of its own
                // to read; it starts at normal speed with no tracks.
                return;
            case 192:
                // A colour rectangle: its box, then red, green and blue as unsigned bytes.
                readBase(loader, record);
                thesimspool.readHeader(loader, (short[]) record.refs[2]);
                return;
            case 115: {
                // A group of 3D nodes (thesimspool.buildNode makes an M3G Group of them): a short
                // n, then n nodes, appended in turn.
                int count = ActorMotion.readShort(loader);
                for (int i = 0; i < count; i++) {
                    append(record, (Entity) Blitter.readValue((byte) 29, true, false, loader));
                }
                return;
            }
            case 116: {
                // A mesh: its translation (refs[3], the place Blitter.getOwner gives), its bounding
                // sphere (refs[5]: centre and radius, ActorMotion.classifyBox), then its appearance
                // (refs[1]), vertex buffer (refs[6]) and triangle strips (refs[4]), which
                // thesimspool.buildNode hands to an M3G Mesh. A place with no mesh leaves the last
                // three null.
                Entity translation = (Entity) record.refs[3];
                translation.values[0] = GameScreen.readInt(loader);
                translation.values[1] = GameScreen.readInt(loader);
                translation.values[2] = GameScreen.readInt(loader);
                Entity sphere = new Entity(209);
                Entity centre = (Entity) sphere.refs[0];
                centre.values[0] = GameScreen.readInt(loader);
                centre.values[1] = GameScreen.readInt(loader);
                centre.values[2] = GameScreen.readInt(loader);
                Blitter.setScale(GameScreen.readInt(loader), sphere);
                record.refs[5] = sphere;
                record.refs[1] = Blitter.readValue((byte) 30, true, false, loader);
                record.refs[6] = Blitter.readValue((byte) 23, true, false, loader);
                record.refs[4] = Blitter.readValue((byte) 24, true, false, loader);
                return;
            }
            case 206: {
                // A rotation: four ints (w, x, y, z), then the node it turns (refs[1]).
                Quaternion rotation = (Quaternion) record.refs[2];
                rotation.w = GameScreen.readInt(loader);
                rotation.x = GameScreen.readInt(loader);
                rotation.y = GameScreen.readInt(loader);
                rotation.z = GameScreen.readInt(loader);
                record.refs[1] = Blitter.readValue((byte) 29, true, false, loader);
                record.level = 1;
                return;
            }
            default:
                thesimspool.copyFields(loader, record);
        }
    }

    /**
     * Reads back what ActorMotion.writeState wrote, field for field in the same order: a game (53)
     * with its players, table and rules, the table (235), a rules record (89), a mode-134 record,
     * and otherwise values[0], dirty and refs[0].
     */
    public static void readState(Entity input, Entity node) {
        if (node.mode == 235) {
            node.values[1] = GameScreen.readInt(input);
            for (int i = 0; i < 16; i++) {
                Blitter ball = ((Blitter[]) node.refs[0])[i];
                ball.flags = GameScreen.readInt(input);
                ball.sourceY = GameScreen.readInt(input);
                ball.timer = GameScreen.readInt(input);
                ball.sourceZ = GameScreen.readInt(input);
                ball.rotation.w = GameScreen.readInt(input);
                ball.rotation.x = GameScreen.readInt(input);
                ball.rotation.y = GameScreen.readInt(input);
                ball.rotation.z = GameScreen.readInt(input);
                ball.plusY = GameScreen.readInt(input);
            }
            node.values[0] = GameScreen.readInt(input);
        } else if (node.mode == 134) {
            node.values[3] = GameScreen.readInt(input);
            node.level = (short) (readBoolean(input) ? 1 : 0);
            node.flag = (short) (readBoolean(input) ? 1 : 0);
            Quaternion[] rotations = { (Quaternion) node.refs[1], (Quaternion) node.refs[2], (Quaternion) node.refs[0] };
            for (int i = 0; i < 3; i++) {
                rotations[i].w = GameScreen.readInt(input);
                rotations[i].x = GameScreen.readInt(input);
                rotations[i].y = GameScreen.readInt(input);
                rotations[i].z = GameScreen.readInt(input);
            }
            Entity vector = (Entity) node.refs[3];
            vector.values[0] = GameScreen.readInt(input);
            vector.values[1] = GameScreen.readInt(input);
            vector.values[2] = GameScreen.readInt(input);
            node.values[4] = GameScreen.readInt(input);
            node.values[5] = GameScreen.readInt(input);
            node.values[2] = GameScreen.readInt(input);
            node.values[1] = GameScreen.readInt(input);
        } else if (node.mode == 89) {
            node.values[9] = GameScreen.readByte(input);
            node.values[10] = GameScreen.readByte(input);
            node.values[3] = GameScreen.readInt(input);
            node.enabled = (short) (readBoolean(input) ? 1 : 0);
            node.level = (short) (readBoolean(input) ? 1 : 0);
            node.values[6] = GameScreen.readInt(input);
            node.slot = (short) (readBoolean(input) ? 1 : 0);
            node.values[8] = GameScreen.readByte(input);
            node.values[7] = GameScreen.readInt(input);
        } else if (node.mode == 53) {
            node.values[6] = GameScreen.readInt(input);
            node.values[9] = GameScreen.readInt(input);
            node.flag = (short) (readBoolean(input) ? 1 : 0);
            // The player to move is stored by its value; refs[3] is pointed at the matching player.
            int current = GameScreen.readInt(input);
            for (int i = 0; i < node.values[7]; i++) {
                Entity player = ((Entity[]) node.refs[4])[i];
                if (thesimspool.getValue(player) == current) {
                    node.refs[3] = player;
                }
                readState(input, player);
            }
            readState(input, (Entity) node.refs[5]);
            readState(input, (Entity) node.refs[6]);
        } else {
            node.values[0] = GameScreen.readByte(input);
            node.dirty = (short) (readBoolean(input) ? 1 : 0);
            readState(input, (Entity) node.refs[0]);
        }
    }

    // Registers node for ticking again if it has dropped off the update list; the game screen's
    // widgets, its table view (24, which the screen ticks) and its message box (105, which ticks
    // once started), are only drawn again.
    public static void refresh(Entity node) {
        if (node.mode == 24 || node.mode == 105) {
            GameScreen.releaseNode(node);
        } else if (!Blitter.isRegistered(node)) {
            GameScreen.enqueueGlobal(node);
        }
    }

    // A page screen drops its cached rows and starts reading its child table (refs[2]) from entry 0.
    public static void refreshCachedNodes(Entity screen) {
        GameScreen.clearCache(screen);
        ((Entity) screen.refs[2]).values[3] = 0;
    }

    // The edited text (refs[6]) goes into the field's label (refs[7]), which is laid out and redrawn.
    public static void refreshText(Entity field) {
        setText((ActorMotion) field.refs[6], (Entity) field.refs[7]);
    }

    // Applies the timeline at its current time, without a step, after its speed has changed.
    public static void refreshTransform(Entity timeline) {
        GameScreen.tickEntity(timeline.values[2], 0, timeline);
    }

    // A sound source gives up its Player and its place in the sound pool; anything else is stopped.
    public static void release(Entity node) {
        if (node.refs != null && node.refs.length > 2 && node.refs[2] instanceof javax.microedition.media.Player) {
            GameScreen.acquireLock();
            GameScreen.removeFromSlots(node, (Entity) GameScreen.getBuffer().refs[0]);
            try {
                ((javax.microedition.media.Player) node.refs[2]).close();
            } catch (Throwable e) {
            }
            node.refs[2] = null;
            thesimspool.decrementBusy();
            return;
        }
        release2(node);
    }

    // Releases node; with an owner given it is taken out of the owner's registry instead.
    public static void release(Entity owner, Entity node) {
        if (owner != null) {
            thesimspool.removeChild(owner, node);
            return;
        }
        GameScreen.releaseObject(node);
    }

    // Stops an animation or timer and takes it off the update list.
    public static void release2(Entity node) {
        thesimspool.resetState(node);
        ActorMotion.resetState(node);
    }

    // Closes every player of the sound pool (refs[0].refs[0]) and empties it.
    public static void releaseAll(Entity sounds) {
        GameScreen.acquireLock();
        Entity[] pool = (Entity[]) ((Entity) sounds.refs[0]).refs[0];
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                try {
                    ((javax.microedition.media.Player) pool[i].refs[2]).close();
                } catch (Throwable e) {
                }
                pool[i].refs[2] = null;
                pool[i] = null;
            }
        }
        thesimspool.decrementBusy();
    }

    /**
     * A screen without an exit timer leaves the update list and hands the resource tree it took
     * (refs[1], see GameScreen.loadButtonTree) back to the pool.
     */
    public static void releaseResources(Entity screen) {
        ActorMotion.resetState(screen);
        thesimspool.releaseButtonTree(screen);
    }

    /**
     * Takes item index out of the list's container in refs[1]: a vector, or an array with its count
     * in values[1] (modes 84, 161 and 241, as in GameScreen.getElementAt). A mode-115 list goes
     * through thesimspool.detachNode.
     */
    public static void removeAt(int index, Entity list) {
        Entity items = (Entity) list.refs[1];
        if (list.mode == 115) {
            thesimspool.detachNode(GameScreen.getElementAt(index, items), list);
            return;
        }
        if (items.mode == 84 || items.mode == 161 || items.mode == 241) {
            Entity[] array = (Entity[]) items.refs[0];
            for (int i = index + 1; i < items.values[1]; i++) {
                array[i - 1] = array[i];
            }
            items.values[1]--;
            return;
        }
        ((java.util.Vector) items.refs[0]).removeElementAt(index);
    }

    /**
     * The slot is nulled rather than removed, since a tick may be walking the list; dirty asks the
     * next tick to compact it (see the mode-137 case of GameScreen.tickEntity).
     */
    public static void removeFromList(Entity node, Entity list) {
        java.util.Vector items = (java.util.Vector) list.refs[0];
        int at = items.indexOf(node);
        if (at != -1) {
            items.setElementAt(null, at);
            list.dirty = 1;
        }
    }

    /**
     * Undoes Blitter.updateSubtree: the low 16 bits of each entry in resources.refs[2] count the
     * users of a resource, and id and the resources it maps to each lose one.
     */
    public static void removeRecursive(int id, Entity resources) {
        int index = Blitter.maskShift(id, 32767, 0);
        int entry = ((int[]) resources.refs[2])[index];
        if (Blitter.maskShift(entry, 65535, 0) > 0) {
            ((int[]) resources.refs[2])[index] = Blitter.addToField(entry, -1, 0xFFFF, 0);
        }
        int[] parts = new int[21];
        int count = GameScreen.mapFormats(id, parts, resources);
        for (int k = 0; k < count; k++) {
            removeRecursive(parts[k], resources);
        }
    }

    // In the human's turn (164) a held left or right key (the game's values[4], held for values[5]
    // ms) turns the player's cue about the vertical: its heading (refs[2]), from which the aim
    // guide and the strike take its direction (ActorMotion.invertOffset).
    public static void turnCue(int key, int held, int elapsed, Entity player) {
        Entity cue = (Entity) player.refs[0];
        // 10 a ms in 16.16 radians, four times that once the key is held past a second.
        int angle = elapsed * (held > 1000 ? 40 : 10);
        if (key == 4) {
            angle = -angle;
        } else if (key != 3) {
            return;
        }
        Quaternion heading = (Quaternion) cue.refs[2];
        ActorMotion.multiply(heading, heading, new Quaternion(new Entity(0, 65536, 0, 132), angle, 16));
        cue.dirty = 1;
    }

    // Readies a scene to draw its model's world: layer 1 has the next render move the scene's
    // lights into the world.
    public static void applyState(Entity scene, Entity model) {
        scene.layer = 1;
    }

    // Links the overlay image to the target that scrolls its text (refs[7]) through it, and has
    // the target drawn again.
    public static void attachOverlay(Entity overlay, Entity target) {
        target.refs[2] = overlay;
        GameScreen.releaseNode(target);
    }

    // The target takes its parts from the record, read from the record's cursor (values[3]).
    public static void bind(Entity record, Entity target) {
        target.refs[0] = Blitter.nextOrAt(-1, record);
    }

    // The part shows the item at the position: the item goes into refs[0] and a copy of the
    // position into refs[1].
    public static void bind(Entity item, Entity position, Entity part) {
        part.refs[0] = item;
        part.refs[1] = new Entity(position, 132);
        GameScreen.releaseNode(part);
    }

    // An image record starts empty: no data, no pixels, no size or format.
    public static void clearState(Entity image) {
        image.refs[0] = null;
        image.refs[1] = null;
        image.values[0] = 0;
        image.level = 0;
        image.flag = 0;
        image.dirty = 0;
    }

    // Ends a record opened by new Entity(name, mode, capacity): in a write mode (1 or 2) the
    // checksum of everything after the header goes into the header, as openBuffer checks it, and
    // the data up to its end (values[2]) is saved to the record store. The buffer is then dropped.
    public static void closeRecord(Entity record) {
        byte mode = (byte) record.flag;
        if ((mode == 1 || mode == 2) && record.dirty != 0) {
            int header = ActorMotion.getSize();
            int end = record.values[2];
            int sum = (int) GameScreen.crc32((byte[]) record.refs[0], header, end - header);
            record.values[1] = 0;
            thesimspool.writeInt(sum, record);
            ActorMotion.readWriteRecord((ActorMotion) record.refs[2], (byte[]) record.refs[0], end, true);
        }
        record.refs[0] = null;
        record.dirty = 0;
    }

    // A cheat code has taken effect: it counts as fired (dirty), and code entry (root.refs[9]
    // .refs[2]) ends and is drawn again.
    public static void complete(Entity code) {
        code.dirty = 1;
        Entity entry = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[2];
        entry.dirty = 0;
        entry.values[0] = 0;
        GameScreen.enqueueGlobal((Entity) entry.refs[0]);
    }

    public static void copyPlane(BufferHolder source, BufferHolder target) {
        copyState(source.normal, target.normal);
        target.offset = source.offset;
    }

    // The links configuration (76) takes its fields from its record (refs[0].refs[0]), read from
    // entry 0 on: the key suffix text into refs[1], then the buy link state (values[0]), the
    // catalog link state (values[1]) and the level (values[4]). It then joins the update list,
    // which is what Blitter.isRegistered asks.
    public static void finishLoad(Entity config) {
        Entity record = (Entity) ((Entity) config.refs[0]).refs[0];
        record.values[3] = 0;
        ActorMotion.copyTo((ActorMotion) Blitter.nextOrAt(-1, record), (ActorMotion) config.refs[1]);
        config.values[0] = ((Integer) Blitter.nextOrAt(-1, record)).intValue();
        config.values[1] = ((Integer) Blitter.nextOrAt(-1, record)).intValue();
        config.values[4] = ((Integer) Blitter.nextOrAt(-1, record)).intValue();
        GameScreen.enqueueGlobal(config);
    }

    // The data is taken as stored: the size bytes of source are copied into destination.
    public static void decompress(int format, int size, byte[] source, byte[] destination, Entity target) {
        System.arraycopy(source, 0, destination, 0, size);
    }

    // Passes the new state of a toggle (value 1 on, 0 off) on to the receiver as event -127,
    // with the toggle as the source.
    public static void dispatch(Entity toggle, int value, Entity receiver) {
        thesimspool.handleEvent(receiver, -127, value, toggle);
    }

    // A copy of the record: the same code and fields, its own values, weights and refs arrays,
    // holding the same referenced objects.
    public static Entity duplicate(Entity source) {
        Entity copy = new Entity(0);
        copy.mode = source.mode;
        copy.axisSign = source.axisSign;
        copy.enabled = source.enabled;
        copy.slot = source.slot;
        copy.index = source.index;
        copy.dirty = source.dirty;
        copy.layer = source.layer;
        copy.flag = source.flag;
        copy.level = source.level;
        if (source.values != null) {
            copy.values = new int[source.values.length];
            System.arraycopy(source.values, 0, copy.values, 0, source.values.length);
        }
        if (source.weights != null) {
            copy.weights = new short[source.weights.length];
            System.arraycopy(source.weights, 0, copy.weights, 0, source.weights.length);
        }
        if (source.refs != null) {
            copy.refs = new Object[source.refs.length];
            System.arraycopy(source.refs, 0, copy.refs, 0, source.refs.length);
        }
        return copy;
    }

    // A scene makes its directional light (refs[39]) on first use; layer 1 has the next render
    // move it into the world.
    public static void ensureLight(Entity scene) {
        if (scene.refs[39] == null) {
            scene.refs[39] = new Light();
            scene.layer = 1;
        }
    }

    // The next free element (code 119) of the render queue's bucket for an appearance layer; the
    // buckets (refs[0]) are drawn in order up to the highest one used (values[2]). Negative layers
    // share bucket 0.
    public static Entity acquireSlot(byte layer, Entity queue) {
        int index = layer < 0 ? 0 : layer;
        Entity bucket = ((Entity[]) queue.refs[0])[index];
        int count = bucket.values[1];
        thesimspool.ensureArrayCapacity(count + 1, bucket);
        bucket.values[1] = count + 1;
        if (queue.values[2] < index) {
            queue.values[2] = index;
        }
        return ((Entity[]) bucket.refs[0])[count];
    }

    /**
     * The pocket (0..5 in refs[2] of a table, code 235) whose mouth holds the point (x, z), or 7
     * when none does. A mouth is the circle through the pocket's two jaw ends (top and left)
     * around its midpoint (group, frame), so a point on the cushion line counts exactly when it
     * lies between the jaws.
     */
    public static int findCell(int x, int z, Entity table) {
        Blitter[] pockets = (Blitter[]) table.refs[2];
        for (int i = 0; i < 6; i++) {
            Blitter pocket = pockets[i];
            long jawX = pocket.top.sourceY - pocket.left.sourceY;
            long jawZ = pocket.top.sourceZ - pocket.left.sourceZ;
            long dx = x - pocket.group;
            long dz = z - pocket.frame;
            if (4 * (dx * dx + dz * dz) <= jawX * jawX + jawZ * jawZ) {
                return i;
            }
        }
        return 7;
    }

    // The top screen of the stack (104), or null when it is empty.
    public static Entity getSelection(Entity stack) {
        int count = thesimspool.getCount(stack);
        if (count == 0) {
            return null;
        }
        return GameScreen.getElementAt(count - 1, stack);
    }

    /**
     * Stops the Player of a sound channel's source (refs[0]) and rewinds it. A player that fails
     * is left as it is.
     */
    public static void flush(Entity channel) {
        javax.microedition.media.Player player = (javax.microedition.media.Player) ((Entity) channel.refs[0]).refs[2];
        if (player != null) {
            try {
                player.stop();
                player.setMediaTime(0);
            } catch (Throwable ignored) {
            }
        }
    }

    // The M3G Appearance a material node keeps in refs[5].
    public static javax.microedition.m3g.Appearance getAppearance(Entity material) {
        return (javax.microedition.m3g.Appearance) material.refs[5];
    }

    // The Image an image node keeps in refs[3] (ActorMotion.buildImage puts it there).
    public static javax.microedition.lcdui.Image getImage(Entity image) {
        return (javax.microedition.lcdui.Image) image.refs[3];
    }

    /**
     * Line height of a font: byte 0 of the font data of a mode-69 font, whose byte 1 is the line
     * spacing (thesimspool.getByteValue). Other modes forward to refs[0].
     */
    public static int getLineHeight(Entity font) {
        return font.mode != 69 ? getLineHeight((Entity) font.refs[0]) : ((byte[]) font.refs[0])[0];
    }

    /**
     * Glyph index of a character slot in the map of a mode-69 font (refs[1], one short per slot,
     * as GameScreen.readTrack reads it), or 255 when the font has no glyph there. Other modes
     * forward to refs[0].
     */
    public static int indexOf(int slot, Entity font) {
        if (font.mode != 69) {
            return indexOf(slot, (Entity) font.refs[0]);
        }
        short[] map = (short[]) font.refs[1];
        if (map == null || slot < 0 || slot >= map.length) {
            return 255;
        }
        return map[slot] & 0xFF;
    }

    // Position of key among the codes of a key table (short[] in refs[0]); 0, the first and
    // default entry, when it is not there.
    public static int indexOfKey(short key, Entity table) {
        short[] keys = (short[]) table.refs[0];
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Bytes a save of the record table takes after the store header: the check value and the
     * version (4 bytes each), then per entry the flag int that Blitter.writeObjectState writes and
     * the entry's bytes.
     */
    public static int getCapacity(Entity table) {
        int size = 8;
        for (int n = 0; n < table.values[0]; n++) {
            size += 4 + ActorMotion.getArrayLength(((Entity[]) table.refs[0])[n]);
        }
        return size;
    }

    // The view a resource handle (42, 188, 232) has loaded: entry 0 of its pool node in refs[1],
    // or null while nothing is loaded.
    public static Entity getView(Entity handle) {
        if ((Entity) handle.refs[1] == null) {
            return null;
        }
        return (Entity) ((Entity) handle.refs[1]).refs[0];
    }

    // The first entry of a list, or null when the list is empty.
    public static Entity firstChildOf(Entity list) {
        if (thesimspool.getCount(list) == 0) {
            return null;
        }
        return GameScreen.getElementAt(0, list);
    }

    // The number of entries of a packed data record, which GameScreen's loader keeps in flag.
    public static int getSize(Entity data) {
        return data.flag;
    }

    /**
     * Shortest line an aim guide (code 248) draws after a bounce: one ball diameter, twice the
     * inset by which its table (refs[5], code 235) keeps ball centres off the first edge.
     */
    public static int getLimit(Entity aim) {
        Entity table = (Entity) aim.refs[5];
        return (table.values[5] - ((Blitter[]) table.refs[1])[0].plusY) * 2;
    }

    // The new head of a queue (refs[1]) once Blitter.popHead has taken the old one, or null.
    public static Entity getSubject(Entity queue) {
        return (Entity) queue.refs[1];
    }

    // The topmost widget above node, following the parent links of getTargetChild.
    public static Entity getRoot(Entity node) {
        Entity parent = getTargetChild(node);
        while (parent != null) {
            node = parent;
            parent = getTargetChild(node);
        }
        return node;
    }

    // The character selection a page works on: the current one of the catalog (its refs[2]); the
    // computer's character page (71) works on the opponent's (refs[3]), which ActorMotion.initByKind
    // keeps apart from the current one.
    public static Entity getSide(Entity page) {
        return (Entity) getActiveRoot().refs[page.mode == 71 ? 3 : 2];
    }

    // A shot record (121, 217) starts empty: no shot stored (dirty 0), a zero direction in
    // refs[0] and an aim body in refs[1].
    public static void initState(Entity shot) {
        shot.refs[0] = new Entity(132);
        shot.refs[1] = new Blitter(18, 2);
        shot.dirty = 0;
    }

    /**
     * Defaults of a root (126, 136): the tick group in refs[6] that GameScreen.tickEntity walks
     * each frame and enqueueUnique feeds, the three-short colour slot in refs[8] that
     * Blitter.setEnabled fills, and no held action (values[1]) with its repeat timer (values[0])
     * at 0.
     */
    public static void initDefaults(Entity root) {
        // The root becomes the current one (Blitter.getCurrent) before its children are built.
        thesimspool.cameraNode.refs[0] = root;
        // Keys go to the focus in refs[4] (thesimspool.setSelected); until a screen takes it, the
        // focus is the root itself, which thesimspool.releaseIfCurrent also falls back to. Like a
        // screen's (thesimspool.initAvatar), its right soft key holder (refs[3]) starts empty.
        root.refs[4] = root;
        root.refs[3] = new Entity(113);
        root.refs[6] = new Entity(137);
        root.refs[8] = new short[3];
        root.values[0] = 0;
        root.values[1] = 0;
        // The root covers the whole screen record (GameScreen.getData) and is shown, as a panel
        // is (ActorMotion.setReady): screens are drawn through it.
        int[] window = GameScreen.getData(thesimspool.activeEntity);
        setBounds((short) 0, (short) 0, (short) window[0], (short) window[1], root);
        ActorMotion.setReady(root);
    }

    /**
     * Starts a shot record: the point played at (the object ball's x and z) goes into values[0] and
     * values[1], the power into values[2], the score into values[3] (what ActorMotion.isBetter
     * compares), the object ball's number into level and the pocket's index into flag, the fields
     * ActorMotion.copyState carries from one record to another. The power is a quarter plus a
     * quarter per metre the two balls travel (cue to object ball, object ball on), at most full.
     */
    public static void startShot(int score, Blitter cue, Blitter target, Blitter pocket, Entity record, Entity context) {
        int power = 16384 + (planarLength(target.sourceY - cue.sourceY, target.sourceZ - cue.sourceZ, context)
                + planarLength(pocket.sourceY - target.sourceY, pocket.sourceZ - target.sourceZ, context) >> 2);
        record.values[0] = target.sourceY;
        record.values[1] = target.sourceZ;
        record.values[2] = power > 65536 ? 65536 : power;
        record.values[3] = score;
        record.level = (short) target.sourceX;
        record.flag = (short) pocket.plusX;
    }

    /**
     * Reads ball i of the table that a replay buffer holds in refs[0] (code 235): its current
     * position into position, its orientation into rotation and its next position into next.
     * Returns its flags.
     */
    public static int readBallState(int i, Entity position, Quaternion rotation, Entity next, Entity buffer) {
        Blitter ball = ((Blitter[]) ((Entity) buffer.refs[0]).refs[0])[i];
        position.values[0] = ball.group;
        position.values[1] = ball.offset;
        position.values[2] = ball.frame;
        rotation.w = ball.rotation.w;
        rotation.x = ball.rotation.x;
        rotation.y = ball.rotation.y;
        rotation.z = ball.rotation.z;
        next.values[0] = ball.sourceY;
        next.values[1] = ball.timer;
        next.values[2] = ball.sourceZ;
        return ball.flags;
    }

    /**
     * The goal of a challenge objective (89's refs[3]): how many balls it wants pocketed, each in
     * the pocket GameScreen.evaluateCondition names for it (which counts them in values[0]); an
     * objective that names no balls wants every ball of its rack but the cue ball.
     */
    public static int getGoalCount(Entity objective) {
        switch (objective.mode) {
            case 77: case 147: case 240: return 1;
            case 11: case 38: case 186: return 2;
            case 15: case 109: return 3;
            case 31: return 6;
            default: return thesimspool.tableSizes[thesimspool.getState()] - 1;
        }
    }

    // A widget brought up by Blitter.setEnabled announces the change (-111) to its handlers.
    public static void handleEvent(Entity widget) {
        thesimspool.handleEvent(widget, -111, widget.values[1], widget);
    }

    // A saved game can be taken up again while it is undecided (its flag, see isIdle); a loaded
    // one is in play (status 0, thesimspool.resetState), one left in this run out of play (2).
    public static boolean isComplete(Entity game) {
        return game.flag == 0;
    }

    /**
     * The session goes into save entry 2 of the players' table (root.refs[9].refs[4]); its bit
     * 0x8000000 (ActorMotion.setFlagBits) has the kinds of game screen offer it again
     * (ActorMotion.handleMenuAction -112). A decided game (flag) empties the entry instead. The
     * game is then out of play (status 2), so the exit (Blitter.applyStance) neither forfeits nor
     * writes it again. Only a game against the computer (kind 0) is kept: the entry is offered
     * under "against the computer" alone (-40), so other games leave it and stay in play.
     */
    public static void flushEntry(Entity session) {
        Entity game = getParent(session);
        if (getValue(game) != 0) {
            return;
        }
        Entity entry = Blitter.getFlaggedChild(2, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[4]);
        if (isIdle(game)) {
            ActorMotion.resetEntry(false, entry);
        } else {
            Blitter.writeObjectState(entry, session);
        }
        game.values[3] = 2;
    }

    // A request queue defers new requests while one is running (refs[1]).
    public static boolean isDeferred(Entity queue) {
        return (Entity) queue.refs[1] != null;
    }

    // A layer node (165) is set up once ActorMotion.initByKind has flagged it in weights[1].
    public static boolean isEnabled(Entity layer) {
        return layer.weights[1] != 0;
    }

    /**
     * Starts an object by its mode: a resource handle (42, 188, 232) loads its resource through
     * ActorMotion.initByKind, and a text input (124) starts closed with its cursor at the end of
     * its text (refs[6]). The global state of a root (52) gets its records: refs[1] is the
     * loading sequence, refs[7] the archive's resource registry; the cheat codes (refs[3]) and
     * the tunes (refs[14]) come from the archive into their arrays.
     */
    public static void execute(Entity record) {
        switch (record.mode) {
            case 52:
                record.refs[0] = new Entity(254);
                record.refs[1] = new Entity(41);
                record.refs[2] = new Entity(103);
                // The cheat codes: code 1 wins or loses the game in play (178, asked by every
                // judgement, ActorMotion.computeFlags); it holds no digits, so typing never fires it.
                record.refs[3] = new Entity[17];
                ((Entity[]) record.refs[3])[1] = new Entity(178);
                record.refs[4] = new Entity(263);
                record.refs[5] = new Entity(49);
                // The command router (145): refs[0] the screen stack (104, bottom first), refs[1]
                // the screen switcher (259).
                Entity router = new Entity(145);
                router.refs[0] = new Entity(104);
                router.refs[1] = new Entity(259);
                record.refs[6] = router;
                record.refs[7] = new Entity(150);
                record.refs[8] = new Entity(212);
                record.refs[9] = new Entity(198);
                record.refs[10] = new Entity(43);
                record.refs[11] = new Entity(57);
                record.refs[12] = new Entity(229);
                record.refs[13] = new Entity(17);
                record.refs[14] = new Entity[7];
                record.refs[15] = new Entity(76);
                record.refs[16] = new Entity(196);
                record.refs[19] = new Entity(4);
                record.refs[20] = new Entity(57);
                record.refs[21] = new Entity(16);
                break;
            case 42:
            case 188:
            case 232:
                ActorMotion.initByKind(record);
                break;
            case 124:
                record.weights[4] = 0;
                record.values[2] = 0;
                record.values[1] = ActorMotion.cStringLength(((ActorMotion) record.refs[6]).buffer);
                break;
        }
    }

    // Shows the views a page has just picked up: its panel in refs[18], the view in refs[20] and
    // the list in refs[19], all three of which its last release (shutdown) hid.
    public static void initSubViews(Entity page) {
        // The page's panel is the first entry of its package, hung under the wrapper with the soft
        // keys that follow it, as for any page (the default case of thesimspool.handleState).
        refreshCachedNodes(page);
        page.refs[18] = Blitter.nextOrAt(-1, (Entity) page.refs[2]);
        thesimspool.hangPanel((Entity) page.refs[18], page);
        GameScreen.setVisible(true, (Entity) page.refs[18]);
        if ((Entity) page.refs[20] != null) {
            GameScreen.setVisible(true, (Entity) page.refs[20]);
        }
        if ((Entity) page.refs[19] != null) {
            GameScreen.setVisible(true, (Entity) page.refs[19]);
        }
    }

    // The messages part (196, global refs[16]; both callers pass it) has the character that
    // speaks (refs[0]) say message id: the message's chain of links (refs[5][id], see Entity 196)
    // starts at its first link (refs[4]), whose clip Blitter.loadFrame loads into the registry's
    // slot 14; the part's tick (GameScreen tickEntity 196) moves on along the chain as each clip
    // ends. It is no widget, so nothing is laid out again.
    public static void setFrame(Entity item, int id, Entity part) {
        part.refs[0] = item;
        part.refs[4] = ((Entity[]) part.refs[5])[id];
        Blitter.loadFrame((Entity) part.refs[4], part);
    }

    /**
     * Entry index of the root's key table (refs[7], one short per action code up to 51, made on
     * first use) says which action that key stands for; 0 leaves the key as it is.
     */
    public static void setShortAt(int index, int action, Entity root) {
        if (root.refs[7] == null) {
            root.refs[7] = new short[52];
        }
        ((short[]) root.refs[7])[index] = (short) action;
    }

    // The table an item is looked up in, next to its key (keyOf, refs[0]): refs[1].
    public static Entity tableOf(Entity item) {
        return (Entity) item.refs[1];
    }

    // The short row that the table holds for key: its entries pair a key (refs[0]) with a row
    // (refs[1]); null when key has none.
    public static short[] rowOf(Entity key, Entity table) {
        for (int i = 0; i < thesimspool.getCount(table); i++) {
            Entity entry = GameScreen.getElementAt(i, table);
            if (entry.refs[0] == key) {
                return (short[]) entry.refs[1];
            }
        }
        return null;
    }
}
