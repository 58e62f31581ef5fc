import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Blitter {
    public int state;
    public int count;
    public int current;
    public int colorKey;
    public int pending;
    public Blitter parent;
    public int height;
    public Blitter child;
    public int timer;
    public Blitter childA;
    public Blitter childB;
    public boolean hidden;
    public int flagBits;
    public byte layer;
    public Blitter childC;
    public int counter;
    public int posY;
    public Blitter parentNode;
    public Quaternion owner;
    public Entity entity;
    public boolean dirty;
    public int zOrder;
    public int dirY;
    public int bottom;
    public int anchor;
    public int clipDistance;

    public static void centerOnSlot(Entity ent) {
        Entity ref = (Entity) ((Entity) ((Entity) ent.refs[12]).refs[3]).refs[0];

        // Values are 16.16 fixed point, so >> 16 converts back to whole pixels.
        short centerX = (short) (((ref.values[4] * 8) >> 16) + 19);
        short centerY = (short) (19 + ((ref.values[5] * 8) >> 16));

        Entity primaryRect = (Entity) ent.refs[10];
        ((int[]) primaryRect.refs[1])[4] = centerX;
        ((int[]) primaryRect.refs[1])[5] = centerY;

        setOrigin(centerX, centerY, (Entity) ent.refs[15]);
        GameScreen.releaseNode((Entity) ent.refs[22]);
    }

    public static void drawGlyphRun(Entity resources, ActorMotion motion, short startX, short y, int startIdx, int maxChars, short flag, Entity out) {
        Entity font = (Entity)out.refs[0];
        Entity atlas = (Entity)out.refs[1];

        short cursorX = startX;
        int i = maxChars;
        if (maxChars == 0) {
            return;
        }

        // A negative count means "up to the end of the text".
        if (maxChars < 0) {
            // With startIdx at the end, this count becomes 0.
            i = ActorMotion.nullTermLength(motion.buffer) - startIdx;
        }

        boolean firstChar = true;
        do {
            byte ch = motion.buffer[startIdx++];
            byte mapped = sanitizeChar(ch, font);
            if (mapped != 0) {
                int glyphIndex = Quaternion.lookupTableValue(mapped, font);
                // 255 marks a character with no glyph. It is skipped without moving the cursor.
                if (glyphIndex != 255) {
                    short drawX = cursorX;
                    short[] atlasData = (short[])atlas.refs[1];
                    // Each glyph has 8 entries in the atlas; the first glyph is shifted back by its left bearing.
                    if (firstChar) {
                        // The bearing correction applies to the first glyph actually drawn, even
                        // when earlier characters were skipped.
                        drawX = (short)(startX - atlasData[glyphIndex*8+4]);
                    }
                    ActorMotion.transformNode(glyphIndex, resources, drawX, y, atlasData[glyphIndex*8+6], atlasData[glyphIndex*8+7], false, false, flag, false, false, atlas);
                    // The advance is the glyph width (entry 6) plus its bearing (entry 4).
                    cursorX = (short)(drawX + atlasData[glyphIndex*8+6] + atlasData[glyphIndex*8+4]);
                    firstChar = false;
                }
            }
        } while(--i != 0);
    }

    public static void bindRenderTarget(Entity source) {
        // Mode 0x008f forwards to the entity in refs[3].
        if(source.mode == 0x008f) {
            bindRenderTarget((Entity)source.refs[3]);
            return;
        }
        // The flag stops a second bindTarget. Graphics3D rejects binding when a target is already
        // bound, so the flag must be cleared wherever the target is released.
        if(!thesimspool.debugMode) {
            Graphics3D gm3d = Graphics3D.getInstance();
            Graphics g = thesimspool.renderer.graphics;
            Entity resolvedTarget = (Entity)(((Entity)source.refs[1]).refs[1]);
            Entity resolvedSource = (Entity)source.refs[1];
            Entity p = (Entity)resolvedSource.refs[0];
            Entity r = GameScreen.subtract(((Entity)resolvedSource.refs[1]), p);
            // The clip is the target origin, with a size equal to refs[1] minus refs[0], converted
            // from 16.16 to pixels.
            g.setClip((short)(resolvedTarget.values[0]>>16), (short)(resolvedTarget.values[1]>>16), (short)(r.values[0]>>16), (short)(r.values[1]>>16));
            // Depth buffering is requested only when refs[3].dirty is nonzero.
            gm3d.bindTarget(g, ((Entity)source.refs[3]).dirty!=0, 0);
            thesimspool.debugMode = true;
        }
    }

    public static void setCellState(int zOrder, int colorKey, int anchor, Blitter targetEntity) {
        targetEntity.zOrder = zOrder;
        targetEntity.colorKey = colorKey;
        targetEntity.anchor = anchor;
        GameScreen.resetFlags(targetEntity);
    }

    public static void removeItemAt(Entity wrapper, int index) {
        GameScreen.setVisible(false, ((Entity[])wrapper.refs[4])[index]);
        int itemCount = wrapper.values[1];
        short itemHeight = thesimspool.getHeight(((Entity[])wrapper.refs[4])[index]);
        // Later items move up one slot and are repositioned at index * itemHeight, using the
        // removed item's height for every row. index must be below the count.
        while(index<itemCount-1) {
            ((Entity[])wrapper.refs[4])[index] = ((Entity[])wrapper.refs[4])[index+1];
            setOrigin((short)0, (short)(index*itemHeight), ((Entity[])wrapper.refs[4])[index]);
            index++;
        }
        // The last array slot keeps its old reference. Only the count marks it as unused.
        wrapper.values[1] = itemCount - 1;
        GameScreen.updateCollisionFlags(wrapper);
        thesimspool.updateBounds(wrapper);
    }

    public static void computeClipOffset(short[] result, Entity parent, boolean horizontal, Entity scrollOffset) {
        int offsetX = 0;
        int offsetY = 0;
        int adjustX = 0;
        int adjustY = 0;
        Entity cur;
        // Accumulate the offsets of every ancestor up to the scrolling container.
        for(cur = Quaternion.getTargetChild(parent); cur != null && cur != scrollOffset; cur = Quaternion.getTargetChild(cur)) {
            adjustX += GameScreen.getCursor(cur) - cur.axisSign;
            adjustY += thesimspool.getWidth(cur) - cur.weights[0];
        }
        if(cur == null) {
            result[0] = 0;
            result[1] = 0;
            return;
        }
        int rectX = GameScreen.getCursor(parent);
        int rectY = thesimspool.getWidth(parent);
        adjustX += rectX - scrollOffset.axisSign;
        adjustY += rectY - scrollOffset.weights[0];
        int farX = adjustX + GameScreen.getFlagsShort(parent) - scrollOffset.enabled;
        int farY = adjustY + thesimspool.getHeight(parent) - scrollOffset.flag;
        // When the item is larger than the container on an axis, horizontal chooses whether to
        // align its far edge or its near edge.
        boolean horizAnchorScroll = GameScreen.getFlagsShort(parent) > scrollOffset.enabled;
        boolean vertAnchorScroll = thesimspool.getHeight(parent) > scrollOffset.flag;
        if(horizAnchorScroll) {
            offsetX = horizontal?farX:adjustX;
        } else {
            // When the item fits, it scrolls only by the amount it sticks out. For example, with a
            // container width of 100, an item at 120 of width 30 gives farX 50.
            if(adjustX < 0) offsetX = adjustX;
            if(farX>0) offsetX = farX;
        }
        if(vertAnchorScroll) {
            offsetY = horizontal?farY:adjustY;
        } else {
            if(adjustY<0) offsetY = adjustY;
            if(farY>0) offsetY = farY;
        }
        result[0] = (short)offsetX;
        result[1] = (short)offsetY;
    }

    // Returns a bit mask of the edges of the area that the reference position touches or exceeds.
    public static int computeClipCode(Entity context, Entity reference, Entity phase) {
        Entity anim = (Entity)context.refs[5];
        int code = 0;
        // Touching an edge counts as crossing it. Bits 1 and 16 are the x limits (0 and
        // anim.values[8]), and 0x1000 and 256 are the values[2] limits.
        if(reference.values[0]<=0) code |= 1;
        if(reference.values[0]>=anim.values[8]) code |= 16;
        if(reference.values[2]<=0) code |= 0x1000;
        if(reference.values[2]>=anim.values[2]) code |= 256;
        return code;
    }

    public static void spawnParticle(byte particleClass, int spawnX, Entity shared) {
        Entity container = (Entity)shared.refs[9];
        Entity entry = new Entity(particleClass, spawnX);
        thesimspool.changeState(particleClass, null, null, (Entity)shared.refs[13]);
        thesimspool.mergeTransform((Entity)shared.refs[13], container);
        Entity source = (Entity)shared.refs[12];
        Entity mapped = thesimspool.getParentNode(entry);
        thesimspool.setLowWord(0xc00, mapped);
        Quaternion.setSize(GameScreen.getFlagsShort((Entity)source.refs[4]), thesimspool.getHeight((Entity)source.refs[4]), mapped);
        thesimspool.updateSlots(spawnX, source);
        Quaternion.render(mapped, (Entity)source.refs[4]);
        Entity[] entries = (Entity[])shared.refs[15];
        int slot = shared.values[9];
        shared.values[9] = slot + 1;
        // The count grows before the store, and the capacity of refs[15] limits how many entries
        // can be added.
        entries[slot] = entry;
        Runtime.getRuntime().gc();
    }

    public static void setParentLink(Entity parent, Entity child) {
        // Effects from the previous parent are undone with the values saved in weights[3] and
        // weights[4] before the link changes.
        if((Entity)child.refs[5]!=null) {
            thesimspool.applyEffect(child.weights[3], child);
            thesimspool.applyAttribute(child.weights[4], child);
        }

        // State is reset only when there is an old parent or a new one, so unlinking an already
        // free child does nothing.
        if((Entity)child.refs[5]!=null || parent!=null) {
            thesimspool.resetState(child);
            child.refs[5] = parent;
        }

        if(parent==null)
            return;

        // These saved values are what a later relink uses for the undo above.
        child.weights[3] = ActorMotion.getPoolValue(child);
        child.weights[4] = thesimspool.getFirstValue(child);
        child.values[2] = 0x19;
        child.values[0] = -1;
        child.values[1] = 0;
        if(!ActorMotion.isWithinLimit(child)) {
            ActorMotion.handleVibrate(1000, child);
        }
    }

    // Clips the destination rectangle against the clip entity and draws the matching, optionally mirrored, source region.
    public static void clipAndDraw(Entity gfx, short x, short y, short srcX, short srcY, short width, short height, boolean horizFlip, boolean vertFlip, short alpha, Entity clip) {
        short ox = (short)(x + clip.weights[0]);
        short oy = (short)(y + clip.weights[1]);
        short l = ox;
        short t = oy;
        short w = width;
        short h = height;
        // Clipping applies only when clip.flag is 0; any other value draws the full rectangle at
        // the offset position.
        if(clip.flag==0) {
            short cL = clip.slot;
            short cT = clip.index;
            int cR = cL + clip.axisSign;
            int r = ox + width;
            int cB = cT + clip.enabled;
            int b = oy + height;
            if(cL>ox) l = cL;
            if(cT>oy) t = cT;
            if(cR<r) r = cR;
            if(cB<b) b = cB;
            w = (short)(r - l);
            h = (short)(b - t);
        }
        // A rectangle clipped to nothing, or a non-positive size, draws nothing.
        if(w<=0 || h<=0) return;
        int transf = 0;
        int sx;
        // 2 and 1 are the MIDP Sprite mirror and vertical-flip transforms; setting both gives 3, a
        // 180 degree rotation.
        if(horizFlip) {
            transf = 2;
            // When mirrored, the columns cut from the left of the screen rectangle come from the
            // right of the source. For example, with width 10 and a clip left edge 3 past ox, l -
            // ox is 3 and w is 7, so the unflipped source starts at srcX + 3, but the flipped one
            // starts at srcX + 0.
            sx = srcX + (ox + width - (l + w));
        } else {
            sx = srcX + (l - ox);
        }
        int sy;
        if(vertFlip) {
            transf |= 1;
            sy = srcY + (oy + height - (t + h));
        } else {
            sy = srcY + (t - oy);
        }
        drawImageRegion(gfx, l, t, sx, sy, w, h, (byte)transf, alpha, clip);
    }

    public static void measureDepth(Entity owner, Entity animState) {
        // With no nodes there is no position to measure, so visibility is left unchanged.
        if (((Vector) animState.refs[0]).size() <= 0) {
            return;
        }
        // The transform is allocated lazily on first use and then reused.
        if(thesimspool.worldTransform==null) {
            thesimspool.worldTransform = new Transform();
            thesimspool.scratch = new float[16];
        }

        Camera camera = thesimspool.getCamera(owner);
        ((Node) ((Vector) animState.refs[0]).elementAt(0)).getTransformTo(camera, thesimspool.worldTransform);
        thesimspool.scratch = new float[16];
        thesimspool.worldTransform.get(thesimspool.scratch);
        // Squared distance to the camera, in 16.16 fixed point.
        int sceneScale = (int)((thesimspool.scratch[3]*thesimspool.scratch[3]+thesimspool.scratch[7]*thesimspool.scratch[7]+thesimspool.scratch[11]*thesimspool.scratch[11])*65536);
        boolean found = false;
        // Only the first level whose threshold exceeds the distance is shown.
        for (int i2 = 0; i2 < thesimspool.numElements((Entity)animState.refs[1]); i2++) {
            boolean cur = false;
            Entity curState = GameScreen.getElementAt(i2, (Entity)animState.refs[1]);
            // Thresholds are compared in the same squared 16.16 units. If no threshold exceeds the
            // distance, every level is hidden.
            if (!found && curState.values[0] > sceneScale) {
                found = true;
                cur = true;
            }
            GameScreen.setVisible(cur,(Entity)curState.refs[0]);
        }
    }

    // Fixed-point dot product.
    public static int dotProductShift(Entity normal, int shift, Entity posA) {
        // Each product is widened to long and shifted before the sum, so a shift of 16 keeps 16.16
        // values from overflowing per term. The sum itself can still overflow.
        int dot = 
            ((int) (((long) posA.values[0] * normal.values[0]) >> shift)) +
            ((int) (((long) posA.values[1] * normal.values[1]) >> shift)) +
            ((int) (((long) posA.values[2] * normal.values[2]) >> shift));
        return dot;
    }

    public static void updateSubtree(int i, Entity resources) {
        int vIdx = maskShift(i, Short.MAX_VALUE, 0);
        int v1 = ((int[])resources.refs[2])[vIdx];
        int cmp = thesimspool.getCurrentValue();

        // This test uses the value read before the children are updated.
        boolean notBroken = false;
        if (canTravel(i, resources)) {
            int effCurr = GameScreen.setBits(0, cmp, 0x00FF0000, 16);
            int effect = GameScreen.setBits(effCurr, 0, 0xFF000000, 24);
            notBroken = (effect != (v1 & 0xFFFF0000));
        }
        // mapFormats fills up to 21 child entries. Children are updated depth-first before this
        // node is written.
        int[] parts = new int[21];
        int tot = GameScreen.mapFormats(i, parts, resources);
        for(int k=0;k< tot;k++) {
            updateSubtree(parts[k], resources);
        }
        if(notBroken) {
            tot = GameScreen.mapFormats(i, parts, resources);
            for(int k=0;k< tot;k++) {
                Quaternion.removeRecursive(parts[k],resources);
            }
        }
        int effRound = interpolate(v1, 1, 0xFFFF, 0);
        int cmpBits = GameScreen.setBits(effRound, cmp, 0x00FF0000, 16);
        int nVal =  GameScreen.setBits(cmpBits, 0, 0xFF000000, 24);
        ((int[]) resources.refs[2])[vIdx] = nVal;
    }

    public static void applyStance(int i, Entity level) {
        Entity resources = (Entity) level.refs[0];
        Entity uiState = getCurrent();
        Entity camAnimState = (Entity) ((Entity) uiState.refs[9]).refs[19];
        Entity wlkAnmState = (Entity) ((Entity) uiState.refs[9]).refs[9];
        // Stance 0 only reloads the walk and camera records.
        if(i ==0) {
            GameScreen.loadRecord( ActorMotion.getChildAt(1, resources), wlkAnmState);
            GameScreen.loadRecord(ActorMotion.getChildAt(0, resources), camAnimState);
            return;
        }
        Entity animTarget =  (Entity)((Entity) uiState.refs[9]).refs[8];
        Entity animParent = Quaternion.getParent(animTarget);

        if(thesimspool.isNotTwo(animParent)  && !Quaternion.isIdle(animParent)) {
            ActorMotion.updateTree(animTarget);
        } else if(Quaternion.canTarget(animParent)) {
            Quaternion.flushEntry(animTarget);
        }

        Entity pos = getEntityAt(1, resources);
        writeObjectState(pos, wlkAnmState);
        writeObjectState(getEntityAt(0, resources), camAnimState);
        writeObjectState( getEntityAt(3, resources), Quaternion.getActiveRoot());
    }

    // Seeks the chunked resource stream to the given absolute position, reopening the stream when the chunk changes.
    public static void seekTo(int i, Entity resources) {
        // Other resource kinds just record the position in values[0].
        if(resources.mode != 194) {
            resources.values[0] = i;
            return;
        }
        int size = Quaternion.sizeOf(resources);
        int chunkSize = resources.values[3];
        int chunk;
        int offset;
        if(i>=size) {
            // A position at or past the end clamps to the end of the last chunk. For example, size
            // 1000 and chunkSize 256 give chunk 3 and offset 232. chunkSize must be positive.
            chunk = (size-1) / chunkSize;
            offset = size - chunk * chunkSize;
        } else {
            chunk = i / chunkSize;
            offset = i % chunkSize;
        }
        // values[2] is the read position inside the open chunk, so a forward seek in the same
        // chunk only skips the difference. A backward seek, or a different chunk, reopens the
        // stream.
        if ((resources.values[0]==chunk) && offset >= resources.values[2]) {
            offset -= resources.values[2];
        } else {
            resources.values[0] = chunk;
            closeStream(resources);
            GameScreen.openResourceStream(resources.values[0], resources);
        }
        int skipped = 0;
        int step = -1;
        try {
            // skip may return 0 before reaching the target, and stopping then keeps the loop from
            // spinning.
            while (skipped < offset && step != 0) {
                step = (int)(((InputStream)resources.refs[2]).skip(offset-skipped));
                skipped += step;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the bytes actually skipped are added, even when an exception cut the loop short.
        resources.values[2] = resources.values[2] + skipped;
    }

    private static int lookupShade(Entity field) {
        int[] ref = ((int[][])field.refs[6])[0];
        return thesimspool.max(55487-Quaternion.acquireSlot(ref[0]-ref[2],ref[1]-ref[3],field), Quaternion.getLimit(field));
    }

    public static void attachSocket(int relation, Blitter origin, Blitter anim, Blitter entity, Blitter genesis, boolean topEq, Entity rot, Entity bsQ ) {
        Quaternion.initSprite(relation, origin, anim,entity, rot, bsQ );

        // When topEq is set, the bounds are copied from genesis. Otherwise the socket is steered
        // toward it.
        if (topEq) {
            GameScreen.setBounds(genesis.bottom, genesis.clipDistance , genesis.pending, (Blitter) rot.refs[1]);
        } else {
            steerTowardTarget(anim, genesis, (Blitter) rot.refs[1], bsQ);
        }

        GameScreen.computeDelta(origin, (Blitter) rot.refs[1], (Entity) rot.refs[0]);
        // The rotation is marked dirty after the delta is recomputed.
        rot.dirty =1;
    }

    public static void initSlots(Entity source, Entity target) {
        int first;
        int second;
        // Kind 17 uses fixed ids and leaves refs[1] and refs[2] untouched.
        if(target.values[0]==17) {
            first = 99;
            second = 100;
        } else {
            // Other kinds index 16-id banks. For example, kind 3 gives 115, 131, 147 and 163.
            // Kinds of 16 or more would reach the next bank.
            first = 112 + target.values[0];
            second = 128 + target.values[0];
            Entity extraA = (Entity) loadResource(160 + target.values[0], source);
            target.refs[2] = extraA;
            Entity extraB = (Entity) loadResource(144 + target.values[0], source);
            target.refs[1] = extraB;
        }
        Entity slotA = (Entity) loadResource(first, source);
        target.refs[4] = slotA;
        Entity slotB = (Entity) loadResource(second, source);
        target.refs[3] = slotB;
    }

    public static int countRuns(Entity entry) {
        int count = 0;
        // The loop runs up to the terminating 0, so text that ends in a non-delimiter still closes
        // its last run.
        for(int i=1;i<ActorMotion.nullTermLength(((ActorMotion)entry.refs[1]).buffer)+1;i++) {
            // A run ends where a delimiter or the terminator follows a non-delimiter. For example,
            // "ab cd" with a space delimiter counts 2.
            if(((thesimspool.containsByte(((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i], entry)) || (((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i] == 0) ) && !thesimspool.containsByte(((ActorMotion)entry.refs[1]).buffer[entry.values[0]+i-1], entry)) {
                count += 1;
            }
        }
        return count;
    }

    public static void applyFrame(int frame, Entity resources) {
        Entity anim = (Entity)resources.refs[3];
        if(anim!=null) {
            // Each frame takes 8 entries in the frame table.
            int f = frame % (((short[])anim.refs[1]).length>>3);
            resources.values[0] = f;

            short w =  (((short[])anim.refs[1])[f*8 + 6]);
            short h =  (((short[])anim.refs[1])[f*8 + 7]);
            // A nonzero axisSign or weights[0] keeps the current width or height instead of the
            // frame's size.
            if ((resources.axisSign) != 0) {
                w = GameScreen.getFlagsShort(resources);
            }
            if ((resources.weights[0]) != 0) {
                h = thesimspool.getHeight(resources);
            }
            Quaternion.setSize(w, h, resources);
        }
    }

    public static Entity addVectors(Entity from, Entity to) {
        to.values[0]+=from.values[0];
        to.values[1]+=from.values[1];
        to.values[2]+=from.values[2];
        return to;
    }

    public static void drawImageRegion(Entity source, int x, int y, int srcX, int srcY, int width, int height, byte transform, short alpha, Entity target) {
        if (target.mode != 107) {
            return;
        }
        if (alpha == 255) {
            Image image = Quaternion.getImage(source);
            GameScreen.setClip(x, y, width, height, target);
            if (transform != 0) {
                ((Graphics) target.refs[11]).drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
                return;
            }
            ((Graphics) target.refs[11]).drawImage(image, x - srcX, y - srcY, 20);
            return;
        }
        // Any alpha other than 255 draws nothing.
        new RuntimeException("Not implemented //#").printStackTrace();
    }

    // Clamps a 16.16 value to [-1, 1].
    public static int clampUnit(int value) {
        // 65536 is 1.0 in 16.16.
        if (value > 65536) {
            return 65536;
        }
        if (value < -65536) {
            return -65536;
        }
        return value;
    }

    public Blitter(int kind, int layerValue) {
        layer = (byte) layerValue;
        Quaternion.setup(kind, 0, 0, 0, this);
        flagBits = 2048;
        owner = new Quaternion(allocate());
        count = 0;
        state = 0;
        current = -1;
        height = 0;
        timer = 0;
        entity = new Entity(132);
    }

    public static Entity resolveTarget(Entity node) {
        short mode = node.mode;
        if (mode != 224) {
            if (mode != 155) {
                return node;
            }
            // Mode 155 redirects only when weights[1] is set and refs[4] is present.
            if (node.weights[1] != 0 && (Entity) node.refs[4] != null) {
                node = (Entity) node.refs[4];
            }
            return node;
        }
        // -1 means no selected child. Otherwise resolution follows the selected child recursively.
        if (node.values[2] != -1) {
            node = resolveTarget(((Entity[]) node.refs[4])[node.values[2]]);
        }
        return node;
    }

    public static void queueEvent(Entity event, Quaternion state, Entity target) {
        short mode = target.mode;
        if (mode == 143) {
            queueEvent(event, state, (Entity) target.refs[3]);
            return;
        }
        if (mode == 54) {
            queueEvent(event, state, (Entity) target.refs[10]);
            return;
        }
        Quaternion.enqueue(new Entity(event, state, 16, 2), (Entity) target.refs[25]);
        if (target.mode == 22) {
            target.enabled = 1;
        }
        // Both flags are cleared after every queued event. Mode 22 targets are also re-enabled.
        target.dirty = 0;
        target.flag = 0;
    }

    public static void refreshContent(Entity node) {
        short mode = node.mode;
        if (mode == 100 || mode == 141) {
            thesimspool.refreshNode((Entity) node.refs[1]);
            return;
        }
        if (mode == 184) {
            centerOnSlot((Entity) node.refs[1]);
            return;
        }
        if (mode == 164) {
            Quaternion.rebuild((Entity) node.refs[1]);
            thesimspool.refreshNode((Entity) node.refs[1]);
            return;
        }
        if (mode == 8) {
            thesimspool.prepareNode((Entity) node.refs[1]);
            thesimspool.refreshNode((Entity) node.refs[1]);
        }
    }

    public static void setAttachment(Entity attachment, Entity target) {
        // Other modes store the attachment in refs[7] without setting its owner.
        if (target.mode != 124) {
            target.refs[7] = attachment;
            return;
        }
        // The old attachment's owner is cleared first, so it no longer points at this target.
        if ((Entity) target.refs[4] != null) {
            Quaternion.setOwner(null, (Entity) target.refs[4]);
            target.refs[4] = null;
        }
        target.refs[4] = attachment;
        if ((Entity) target.refs[4] != null) {
            Quaternion.setOwner(target, (Entity) target.refs[4]);
            GameScreen.setVisible(target.weights[4] != 0, (Entity) target.refs[4]);
            GameScreen.markDirty(0, target);
        }
    }

    public static void selectItem(Entity source, int index, Entity list) {
        ActorMotion.clearList(list);
        Entity item = ((Entity[]) list.refs[4])[index];
        Entity label = (Entity) list.refs[3];
        thesimspool.setLabel(GameScreen.getLabel(item), label);
        Entity valueField = (Entity) list.refs[2];
        applyValue(GameScreen.getValue((Entity) item.refs[1]), valueField);
        Quaternion.select(source, (Entity) list.refs[0]);
    }

    public static void setVolume(short volume, Entity sound) {
        if (sound.mode == 23) {
            setVolume(volume, (Entity) sound.refs[0]);
            return;
        }
        try {
            GameScreen.prepareSound();
            sound.volume = volume;
            if ((Entity) sound.refs[0] != null) {
                VolumeControl control = (VolumeControl) ((Player) ((Entity) sound.refs[0]).refs[2]).getControl("VolumeControl");
                if (control != null) {
                    // Both the sound volume and the master volume range up to 255.
                    control.setLevel(volume * 100 * GameScreen.getSettings().volumeLevel / 65025);
                }
            }
            thesimspool.applySettings();
        } catch (Exception e) {
            return;
        }
    }

    public static void popHead(Entity list) {
        Entity head = (Entity) list.refs[1];
        if (head != null) {
            // A list with one element has the same node as head (refs[1]) and tail (refs[0]), so
            // both are cleared. An empty list is left unchanged.
            if (head == (Entity) list.refs[0]) {
                list.refs[1] = null;
                list.refs[0] = null;
            } else {
                list.refs[1] = (Entity) head.refs[0];
                head.refs[0] = null;
            }
            // Both the removed node's counter and the list count drop by one.
            head.values[2] = head.values[2] - 1;
            list.values[0] = list.values[0] - 1;
        }
    }

    public static void positionItem(int index, int direction, boolean reset, int offset, Entity list) {
        Entity item = ((Entity[]) list.refs[2])[index];
        int pos;
        if (direction == 1) {
            pos = offset;
        } else {
            // Other directions measure back from the item's stored position.
            pos = ((int[]) list.refs[3])[index] - offset;
        }
        item.values[2] = pos;
        // The direction is shifted to 16.16 fixed point.
        ActorMotion.setOffset(direction << 16, item);
        GameScreen.updateNode(item);
        if (reset) {
            ActorMotion.resetLinks(item);
            thesimspool.recalc(item);
            Quaternion.resetSize(item);
        }
        // Recalculation runs again after a reset, so it sees the reset size.
        thesimspool.recalc(item);
        GameScreen.tickEntity(0, pos, item);
    }

    public static void updateFlags(Entity source, Entity target) {
        if (target.mode != 236) {
            if (!ActorMotion.hasFlag(1, target) && !((boolean[]) source.refs[0])[0]) {
                target.values[5] = target.values[5] | 0x10;
            }
            return;
        }
        ((Entity[]) target.refs[0])[11].dirty = (short) (ActorMotion.hasFlag(16, source) ? 1 : 0);
    }

    public static void moveBy(short dx, short dy, Entity node) {
        short mode = node.mode;
        // Modes 5 and 107 keep their offset in weights[0..1] and do not invalidate bounds.
        if (mode != 5 && mode != 107) {
            node.axisSign += dx;
            node.weights[0] = (short) (node.weights[0] + dy);
            thesimspool.invalidateBounds(node);
            return;
        }
        node.weights[0] = (short) (node.weights[0] + dx);
        node.weights[1] = (short) (node.weights[1] + dy);
    }

    public static boolean hasSpecialFlag(Entity animAccess) {
        Entity renderer = (Entity)((Entity)animAccess.refs[10]).refs[5];
        // Index 0 is never tested.
        for(int j=renderer.values[1]-1; j>0; j--) {
            if((((Blitter[])renderer.refs[0])[j].flagBits&0x200)!=0) {
                return true;
            }
        }
        return false;
    }
}
