import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Static helpers draw and update trees of Entity objects. Each entity's mode field selects how its
 * generic fields are read.
 */
public final class GameScreen extends GameCanvas {
    public Graphics graphics;
    public short keyState;
    public short originX;
    public Entity root;
    public boolean paused;
    public int frame;
    public short pendingMode;

    /**
     * Mode 33 counts as unset when values[0] is 0, mode 241 when values[1] is 0, and every other
     * mode when values[0] is -1.
     */
    public static boolean isUnset(Entity entity) {
        short mode = entity.mode;
        if (mode != (short) 33) {
            if (mode != (short) 241) {
                return entity.values[0] == -1;
            }
            return entity.values[1] == 0;
        }
        return entity.values[0] == 0;
    }

    /**
     * Every mode appends entity to the Vector in entity2.refs[0], so that slot must hold a Vector.
     * Vector.addElement does not check for duplicates, so appending twice lists the child twice.
     */
    public static void appendChild(Entity entity, Entity entity2) {
        if (entity2.mode == (short) 104) {
            ((Vector) entity2.refs[0]).addElement(entity);
        } else if (entity2.mode != (short) 125) {
            ((Vector) entity2.refs[0]).addElement(entity);
        } else {
            ((Vector) entity2.refs[0]).addElement(entity);
        }
    }

    /**
     * The first parameter is the render target, not a Graphics. Its refs[11] holds the Graphics,
     * weights[0] and weights[1] the drawing origin, and slot, index, axisSign and enabled the clip
     * rectangle as x, y, width and height. The mode of the second entity selects how its other
     * fields are read.
     */
    public static void drawEntity(Entity graphics, Entity entity) {
        switch (entity.mode) {
            case (short) 192: {
                // solid colour rectangle, clipped against the target's clip area
                short x = entity.level;
                short y = entity.layer;
                short width = entity.enabled;
                short height = entity.flag;
                short colorRed = ((short[]) entity.refs[2])[0];
                short colorGreen = ((short[]) entity.refs[2])[1];
                short colorBlue = ((short[]) entity.refs[2])[2];
                // This case draws only onto a target of mode 107. Any other target returns before
                // the colour is changed.
                if (graphics.mode != (short) 107) {
                    return;
                }
                ((Graphics) graphics.refs[11]).setColor(colorRed, colorGreen, colorBlue);
                short screenX = (short) (x + graphics.weights[0]);
                short screenY = (short) (y + graphics.weights[1]);
                short left = screenX;
                short top = screenY;
                int clipRight = graphics.slot + graphics.axisSign;
                int right = screenX + width;
                int clipBottom = graphics.index + graphics.enabled;
                int bottom = screenY + height;
                if (graphics.slot > screenX) {
                    left = graphics.slot;
                }
                if (graphics.index > screenY) {
                    top = graphics.index;
                }
                if (clipRight < right) {
                    right = clipRight;
                }
                if (clipBottom < bottom) {
                    bottom = clipBottom;
                }
                // Example: x 10 with origin 5 gives screenX 15, and width 100 ends at 115. A clip
                // from 0 with width 80 trims right to 80, so fillWidth is 65. A rectangle outside
                // the clip yields a width or height of zero or less, which fillRect draws as
                // nothing. The short casts wrap above 32767.
                short fillWidth = (short) (right - left);
                short fillHeight = (short) (bottom - top);
                setClipRect(left, top, fillWidth, fillHeight, graphics);
                ((Graphics) graphics.refs[11]).fillRect(left, top, fillWidth, fillHeight);
                return;
            }
            case (short) 54: {
                if (entity.refs[2] != null && entity.index != (short) 0) {
                    short left = (short) (getBoundsX(entity) + thesimspool.getScrollX(graphics));
                    short top = (short) (thesimspool.getBoundsY(entity) + getScrollY(graphics));
                    short width = getBoundsWidth(entity);
                    short height = thesimspool.getBoundsHeight(entity);
                    // With slot 0 the image is trimmed to the target's clip area; otherwise the
                    // full bounds are passed.
                    if (entity.slot == (short) 0) {
                        short clipX = Blitter.getClipX(graphics);
                        short clipY = Quaternion.getClipY(graphics);
                        int clipRight = clipX + graphics.axisSign;
                        int right = left + width;
                        int clipBottom = clipY + Text.getClipHeight(graphics);
                        int bottom = top + height;
                        if (clipX > left) {
                            left = clipX;
                        }
                        if (clipY > top) {
                            top = clipY;
                        }
                        if (clipRight < right) {
                            right = clipRight;
                        }
                        if (clipBottom < bottom) {
                            bottom = clipBottom;
                        }
                        width = (short) (right - left);
                        height = (short) (bottom - top);
                    }
                    // The source offset is the clamped position minus the scroll. Trimming the
                    // left or top edge by the clip therefore shifts the source region by the same
                    // amount, and the visible part stays in place.
                    Blitter.drawImageRegion((Entity) entity.refs[2], left, top,
                            (short) (left - thesimspool.getScrollX(graphics)), (short) (top - getScrollY(graphics)),
                            width, height, (byte) 0, (short) 255, graphics);
                }
                if (entity.refs[6] == null) {
                    return;
                }
                prepareView(graphics, (Entity) entity.refs[10]);
                boolean visible;
                // With slot set the view is tested against its own bounds, otherwise against the
                // target's clip area.
                if (entity.slot != (short) 0) {
                    visible = thesimspool.intersects((short) (getBoundsX(entity) + thesimspool.getScrollX(graphics)),
                            (short) (thesimspool.getBoundsY(entity) + getScrollY(graphics)), getBoundsWidth(entity),
                            thesimspool.getBoundsHeight(entity), entity);
                } else {
                    visible = thesimspool.intersects(Blitter.getClipX(graphics), Quaternion.getClipY(graphics),
                            graphics.axisSign, Text.getClipHeight(graphics), entity);
                }
                // An invisible view still releases its frame buffer, which prepareView set up just
                // above.
                if (!visible) {
                    Blitter.releaseFrameBuffer((Entity) entity.refs[10]);
                    return;
                }
                // refs[7] goes into the view ahead of refs[6] only when no background image was
                // drawn (index 0).
                if (entity.index == (short) 0 && entity.refs[7] != null && entity.weights[2] == (short) 0) {
                    addToView((Entity) entity.refs[10], (Entity) entity.refs[7]);
                }
                if (entity.weights[2] == (short) 0) {
                    addToView((Entity) entity.refs[10], (Entity) entity.refs[6]);
                } else {
                    Quaternion.update(entity);
                    Quaternion.updateHitBox(entity);
                    // A rebuild happens when weights[0] is set or the model reports needsReload.
                    // weights[0] is cleared afterwards, so one request rebuilds once. The old node
                    // leaves the World before the new one is created, and a null node is never
                    // added.
                    if ((entity.weights[0] != (short) 0
                            || entity.refs[6] != null && Quaternion.needsReload((Entity) entity.refs[6]))
                            && entity.refs[6] != null) {
                        // rebuild the scene node of the model
                        unload((Entity) entity.refs[6]);
                        ((World) entity.refs[14]).removeChild((Node) entity.refs[12]);
                        Node node = thesimspool.createNode((Entity) entity.refs[6]);
                        entity.refs[12] = node;
                        if (entity.refs[12] != null) {
                            ((World) entity.refs[14]).addChild((Node) entity.refs[12]);
                        }
                        entity.weights[0] = (short) 0;
                        // Cleared first so that populate starts from an empty list.
                        clearList((Entity) entity.refs[8]);
                        Quaternion.populate((Entity) entity.refs[8], (Entity) entity.refs[6]);
                    }
                    if (entity.refs[6] != null) {
                        Quaternion.applyState((Entity) entity.refs[10], (Entity) entity.refs[6]);
                        for (int i = 0; i < thesimspool.getCount((Entity) entity.refs[8]); i++) {
                            Entity item = getItem(i, (Entity) entity.refs[8]);
                            Blitter.attach((Entity) entity.refs[10], item);
                        }
                    }
                    Quaternion.bindToScene((World) entity.refs[14], (Entity) entity.refs[10]);
                }
                // A negative values[2] on the target stops once the scene is prepared, without
                // binding, rendering or releasing the frame buffer.
                if (graphics.values[2] < 0) {
                    return;
                }
                Blitter.bindFrameBuffer((Entity) entity.refs[10]);
                if (graphics.refs[2] != null) {
                    Text.reset((Entity) graphics.refs[2]);
                }
                Text.render(graphics);
                // look for an enclosing 3D view that still holds a model
                Entity entity3 = entity;
                boolean found;
                // Walks the refs[1] chain, starting at this entity. The frame buffer stays bound
                // only if some refs[0] on the way is a kind-54 entity whose refs[6] holds a model.
                // A non-null refs[0] of another kind ends the search as not found, while a null
                // refs[0] just moves on.
                while (true) {
                    if (entity3 == null) {
                        found = false;
                        break;
                    }
                    if (entity3.refs[0] != null) {
                        Object parent = entity3.refs[0];
                        if (!(parent instanceof Entity) || !Quaternion.isKindOf(((Entity) parent).mode, (short) 54)) {
                            found = false;
                            break;
                        }
                        if (((Entity) entity3.refs[0]).refs[6] != null) {
                            found = true;
                            break;
                        }
                    }
                    entity3 = (Entity) entity3.refs[1];
                }
                if (!found) {
                    Blitter.releaseFrameBuffer((Entity) entity.refs[10]);
                }
                return;
            }
            case (short) 45: {
                Entity entity2 = (Entity) entity.refs[2];
                if (entity2 != null) {
                    // A weights[1] of zero draws nothing.
                    if (entity.weights[1] == (short) 0) {
                        return;
                    }
                    // The scaled path is taken when axisSign or weights[0] is set, and the whole
                    // image is stretched into the level, layer, enabled, flag rectangle. Otherwise
                    // the image is drawn at the entity's bounds, with slot and index passed as two
                    // boolean flags.
                    if (entity.axisSign != (short) 0 || entity.weights[0] != (short) 0) {
                        short imageWidth = Text.getImageWidth(entity2);
                        short imageHeight = entity2.flag;
                        Text.drawScaled(entity2, Text.getImageWidth(entity2), entity2.flag, (short) 0, (short) 0,
                                (short) 0, (short) 0, imageWidth, imageHeight, entity.level, entity.layer,
                                entity.enabled, entity.flag, entity.weights[1], graphics);
                        return;
                    }
                    Blitter.drawImage(entity2, getBoundsX(entity), thesimspool.getBoundsY(entity), (short) 0,
                            (short) 0, getBoundsWidth(entity), thesimspool.getBoundsHeight(entity),
                            entity.slot != (short) 0, entity.index != (short) 0, entity.weights[1], graphics);
                }
                return;
            }
            case (short) 202: {
                Text text = (Text) entity.refs[3];
                Entity font = (Entity) entity.refs[2];
                boolean empty = text.chars[0] == 0;
                if (!empty) {
                    if (font == null) {
                        return;
                    }
                    // The multi-line path needs slot set and more than one line. Otherwise the
                    // whole text is drawn as one line offset by lineOffsets[0].
                    if (entity.slot != (short) 0 && entity.weights[0] > 1) {
                        // multi-line text: draw only the lines inside the clip area
                        short[] lineStarts = (short[]) entity.refs[4];
                        short lineCount = entity.weights[0];
                        short x = entity.level;
                        short y = entity.layer;
                        short width = entity.enabled;
                        short height = entity.flag;
                        short firstLine = entity.axisSign;
                        byte align = (byte) entity.index;
                        short[] lineOffsets = (short[]) entity.refs[5];
                        short color = entity.weights[1];
                        if (font == null) {
                            return;
                        }
                        int lineHeight = Quaternion.getLineHeight(font);
                        int firstStep = lineHeight;
                        int lineStep = lineHeight + thesimspool.getLineSpacing(font);
                        short screenX = (short) (x + graphics.weights[0]);
                        short originY = graphics.weights[1];
                        short screenY = (short) (y + originY);
                        boolean fitsHorizontally = screenX >= graphics.slot
                                && (short) (screenX + width - 1) <= (short) (graphics.slot + graphics.axisSign - 1);
                        short clipTop = graphics.index;
                        short clipBottom = (short) (graphics.index + graphics.enabled - 1);
                        short bottom = (short) (screenY + height - 1);
                        int hidden = clipTop - screenY;
                        int line = firstLine;
                        int visibleTop = screenY;
                        if (hidden > 0) {
                            visibleTop = screenY + hidden;
                            if (hidden > lineHeight) {
                                // The first line takes lineHeight and every later one takes
                                // lineStep. Example: lineHeight 10, spacing 2 and hidden 30 give
                                // line = firstLine + 1 + 20 / 12 = firstLine + 2, the first line
                                // not wholly above the clip top. A hidden of lineHeight or less
                                // keeps firstLine.
                                line = firstLine + 1 + (hidden - lineHeight) / lineStep;
                                firstStep = lineStep;
                            }
                        }
                        // Nothing is drawn when the clip top lies below the last line.
                        if (line > lineCount - 1) {
                            return;
                        }
                        short visibleBottom = bottom;
                        if (bottom > clipBottom) {
                            visibleBottom = clipBottom;
                        }
                        int skipped = (line - firstLine) * lineStep;
                        // drawY equals y + skipped, because text positions are passed relative to
                        // the origin, as x is.
                        short drawY = (short) (screenY - graphics.weights[1] + skipped);
                        int topLimit = visibleTop - originY;
                        int bottomLimit = visibleBottom - originY;
                        int current = line;
                        int lineTop = y + skipped;
                        int lineBottom = lineTop + firstStep;
                        do {
                            // flag is 1 only for a line lying wholly inside the clip on both axes.
                            // It is reset to 0 after the loop so later draws do not inherit it.
                            boolean unclipped = fitsHorizontally && lineTop >= topLimit && lineBottom - 1 <= bottomLimit;
                            graphics.flag = (short) (unclipped ? 1 : 0);
                            // lineStarts must hold lineCount + 1 entries, since each length reads
                            // the start of the following line.
                            int length = lineStarts[current + 1] - lineStarts[current];
                            Blitter.drawText(graphics, text,
                                    (short) (x + thesimspool.alignX(align, width, lineOffsets[current])), drawY,
                                    lineStarts[current], length, color, font);
                            drawY += lineStep;
                            current++;
                            lineTop = lineBottom;
                            lineBottom += lineStep;
                        } while (current < lineCount && lineTop <= bottomLimit);
                        graphics.flag = (short) 0;
                        return;
                    }
                    short x = entity.level;
                    short y = entity.layer;
                    short width = entity.enabled;
                    short height = entity.flag;
                    byte align = (byte) entity.index;
                    int length = Text.length(((Text) entity.refs[3]).chars);
                    short lineOffset = ((short[]) entity.refs[5])[0];
                    short color = entity.weights[1];
                    if (text.chars[0] == 0) {
                        return;
                    }
                    short screenX = (short) (x + graphics.weights[0]);
                    short screenY = (short) (y + graphics.weights[1]);
                    short clipX = graphics.slot;
                    short clipY = graphics.index;
                    short clipWidth = graphics.axisSign;
                    short clipHeight = graphics.enabled;
                    // A text box wholly inside the clip is drawn with flag 1, and a partial
                    // overlap is drawn with flag 0. With no overlap the method returns. Touching
                    // edges count as overlapping because of the >= tests.
                    if (screenX >= clipX && screenY >= clipY
                            && (short) (screenX + width - 1) <= (short) (clipX + clipWidth - 1)
                            && (short) (screenY + height - 1) <= (short) (clipY + clipHeight - 1)) {
                        graphics.flag = (short) 1;
                    } else {
                        boolean overlaps = screenX + width >= clipX && screenY + height >= clipY
                                && clipX + clipWidth >= screenX && clipY + clipHeight >= screenY;
                        if (!overlaps) {
                            return;
                        }
                    }
                    Blitter.drawText(graphics, text, (short) (x + thesimspool.alignX(align, width, lineOffset)), y, 0,
                            length, color, font);
                    graphics.flag = (short) 0;
                }
                return;
            }
            case (short) 95:
                if (entity.refs[3] == null) {
                    return;
                }
                Text.drawSprite(entity.values[0], graphics, entity.level, entity.layer, entity.enabled, entity.flag,
                        entity.slot != (short) 0, entity.index != (short) 0, entity.weights[1],
                        entity.axisSign != (short) 0, entity.weights[0] != (short) 0, (Entity) entity.refs[3]);
                return;
            default: {
                // axisSign and weights[0] act as a content offset: level 20 with axisSign 5
                // translates by 15. The translation is undone at the end, so both calls must stay
                // paired on every path.
                short left = (short) (entity.level - entity.axisSign);
                short top = (short) (entity.layer - entity.weights[0]);
                Blitter.translate(left, top, graphics);
                if (entity.slot != (short) 0) {
                    // clip the children against the intersection of both areas
                    short clipX = (short) (Blitter.getClipX(graphics) - thesimspool.getScrollX(graphics));
                    short clipY = (short) (Quaternion.getClipY(graphics) - getScrollY(graphics));
                    short clipWidth = graphics.axisSign;
                    short clipHeight = Text.getClipHeight(graphics);
                    short childLeft = entity.axisSign;
                    short childTop = entity.weights[0];
                    int clipRight = clipX + clipWidth;
                    int right = entity.axisSign + entity.enabled;
                    int clipBottom = clipY + clipHeight;
                    int bottom = entity.weights[0] + entity.flag;
                    if (clipX > entity.axisSign) {
                        childLeft = clipX;
                    }
                    if (clipY > entity.weights[0]) {
                        childTop = clipY;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short width = (short) (right - childLeft);
                    short height = (short) (bottom - childTop);
                    // Children are skipped when the intersection is empty. Afterwards the clip
                    // goes back to the area read before.
                    if (width > 0 && height > 0) {
                        Blitter.setClip(childLeft, childTop, width, height, graphics);
                        Blitter.drawChild(graphics, entity);
                        Blitter.setClip(clipX, clipY, clipWidth, clipHeight, graphics);
                    }
                } else {
                    Blitter.drawChild(graphics, entity);
                }
                Blitter.translate((short) (-left), (short) (-top), graphics);
                return;
            }
        }
    }

    private static void randomizeRotation(Quaternion quat, Entity entity) {
        Entity entity1 = new Entity(Quaternion.checkResult(), 132);
        // Resets quat to the identity, 1.0 in 28 fractional bits, before it is multiplied by the
        // random rotation.
        quat.w = 0x10000000;
        quat.x = 0;
        quat.y = 0;
        quat.z = 0;
        entity1.values[0] = 6 * randomShort((short) 0, (short) Short.MAX_VALUE);
        entity1.values[1] = 6 * randomShort((short) 0, (short) Short.MAX_VALUE);
        entity1.values[2] = 6 * randomShort((short) 0, (short) Short.MAX_VALUE);
        int computeLength = thesimspool.computeLength(entity1);
        int value0;
        int val;
        int val2;
        int val3;
        // Rotation vectors shorter than 10 multiply by the identity, leaving quat unchanged apart
        // from normalisation.
        if (computeLength < 10) {
            value0 = 0x10000000;
            val = 0;
            val2 = 0;
            val3 = 0;
        } else {
            int n2 = computeLength >> 1;
            int fixedCos = fixedCos(16, n2);
            int fixedSin = fixedSin(16, n2);
            // fixedSin and fixedCos are asked for 16 fractional bits, and the shift left by 12
            // moves them to the 28-bit format of the quaternion. Each axis term is normalised as
            // (v << 16) / length, scaled by fixedCos in 16.16, then moved to 28 bits the same way.
            value0 = (fixedSin << 12);
            val = (int) ((long) (int) (((long) entity1.values[0] << 16) / computeLength) * fixedCos >> 16) << 12;
            val2 = (int) ((long) (int) (((long) entity1.values[1] << 16) / computeLength) * fixedCos >> 16) << 12;
            val3 = (int) ((long) (int) (((long) entity1.values[2] << 16) / computeLength) * fixedCos >> 16) << 12;
        }
        // fixed-point (28 fractional bits) quaternion product
        int w = (int) ((long) quat.w * value0 >> 28) - ((int) ((long) quat.x * val >> 28) + (int) ((long) quat.y * val2 >> 28) + (int) ((long) quat.z * val3 >> 28));
        int x = (int) ((long) quat.x * value0 >> 28) + (int) ((long) quat.w * val >> 28) + (int) ((long) quat.z * val2 >> 28) - (int) ((long) quat.y * val3 >> 28);
        int y = (int) ((long) quat.y * value0 >> 28) + (int) ((long) quat.w * val2 >> 28) - (int) ((long) quat.z * val >> 28) + (int) ((long) quat.x * val3 >> 28);
        int z = (int) ((long) quat.z * value0 >> 28) + (int) ((long) quat.w * val3 >> 28) + (int) ((long) quat.y * val >> 28) - (int) ((long) quat.x * val2 >> 28);
        // Results are written back only after all four are computed, since each formula reads the
        // old w, x, y and z.
        quat.w = w;
        quat.x = x;
        quat.y = y;
        quat.z = z;
        int val4 = quat.x;
        int val5 = quat.y;
        int val6 = quat.z;
        int val7 = quat.w;
        // normalize by the inverse of the length
        int scale = (int) (4611686018427387904L / integerSqrt(28, (int) ((val4 * (long) val4) >> 28) + (int) ((val5 * (long) val5) >> 28) + (int) ((val6 * (long) val6) >> 28) + (int) ((val7 * (long) val7) >> 28)) >> 6);
        quat.w = (int) ((long) quat.w * scale >> 28);
        quat.x = (int) ((long) quat.x * scale >> 28);
        quat.y = (int) ((long) quat.y * scale >> 28);
        quat.z = (int) ((long) quat.z * scale >> 28);
    }

    public static void ensureResource(Entity entity) {
        // Filled lazily. A null lookup result leaves refs[1] null, so the lookup runs again on the
        // next call.
        if (entity.refs[1] == null) {
            Entity resource = thesimspool.findResource(196614, (Entity) ((Entity) Blitter.getRoot().refs[9]).refs[7]);
            entity.refs[1] = resource;
        }
    }

    public static void updateTransform(Entity entity, Entity entity2) {
        // A zero dirty field yields the zero vector without reading the other fields.
        if (entity2.dirty == 0) {
            entity.values[0] = 0;
            entity.values[1] = 0;
            entity.values[2] = 0;
            return;
        }
        Entity entity4 = getResult((Entity) entity2.refs[0]);
        Entity entity5 = pushString((Entity) entity2.refs[0]);
        Quaternion quaternion = getRemainedSize((Entity) entity2.refs[0]);
        // Runs before the two rotations, which read the quaternion in refs[1].
        thesimspool.applyMerge((Quaternion) entity2.refs[1], quaternion);

        Entity ent = forAdd(entity4, (Entity) entity2.refs[11]);
        Quaternion.rotate((Entity) entity2.refs[9], ent.values[0], ent.values[1], ent.values[2], 16, (Quaternion) entity2.refs[1]);

        Entity ent2 = forAdd(entity5, (Entity) entity2.refs[12]);
        Quaternion.rotate((Entity) entity2.refs[10], ent2.values[0], ent2.values[1], ent2.values[2], 16, (Quaternion) entity2.refs[1]);

        // Each component is a sum of two 16.16 products: refs[5] times refs[9] plus refs[4] times
        // refs[10].
        entity.values[0] = (int) (((long) ((Entity) entity2.refs[5]).values[0] * ((Entity) entity2.refs[9]).values[0]) >> 16) + ((int) (((long) ((Entity) entity2.refs[4]).values[0] * ((Entity) entity2.refs[10]).values[0]) >> 16));
        entity.values[1] = (int) (((long) ((Entity) entity2.refs[5]).values[1] * ((Entity) entity2.refs[9]).values[1]) >> 16) + ((int) (((long) ((Entity) entity2.refs[4]).values[1] * ((Entity) entity2.refs[10]).values[1]) >> 16));
        entity.values[2] = (int) (((long) ((Entity) entity2.refs[5]).values[2] * ((Entity) entity2.refs[9]).values[2]) >> 16) + ((int) (((long) ((Entity) entity2.refs[4]).values[2] * ((Entity) entity2.refs[10]).values[2]) >> 16));
        // Each component is capped from above by refs[6] and then from below by refs[7], both
        // scaled by values[0]. If a lower bound exceeds the upper one, the lower wins. Example:
        // values[0] 0x8000 (0.5) and refs[6].values[0] 0x40000 (4.0) cap x at 0x20000 (2.0).
        if (entity.values[0] > ((int) (((long) ((Entity) entity2.refs[6]).values[0] * entity2.values[0]) >> 16))) {
            entity.values[0] = (int) (((long) ((Entity) entity2.refs[6]).values[0] * entity2.values[0]) >> 16);
        }
        if (entity.values[1] > ((int) (((long) ((Entity) entity2.refs[6]).values[1] * entity2.values[0]) >> 16))) {
            entity.values[1] = (int) (((long) ((Entity) entity2.refs[6]).values[1] * entity2.values[0]) >> 16);
        }
        if (entity.values[2] > ((int) (((long) ((Entity) entity2.refs[6]).values[2] * entity2.values[0]) >> 16))) {
            entity.values[2] = (int) (((long) ((Entity) entity2.refs[6]).values[2] * entity2.values[0]) >> 16);
        }
        if (entity.values[0] < ((int) (((long) ((Entity) entity2.refs[7]).values[0] * entity2.values[0]) >> 16))) {
            entity.values[0] = (int) (((long) ((Entity) entity2.refs[7]).values[0] * entity2.values[0]) >> 16);
        }
        if (entity.values[1] < ((int) (((long) ((Entity) entity2.refs[7]).values[1] * entity2.values[0]) >> 16))) {
            entity.values[1] = (int) (((long) ((Entity) entity2.refs[7]).values[1] * entity2.values[0]) >> 16);
        }
        if (entity.values[2] < ((int) (((long) ((Entity) entity2.refs[7]).values[2] * entity2.values[0]) >> 16))) {
            entity.values[2] = (int) (((long) ((Entity) entity2.refs[7]).values[2] * entity2.values[0]) >> 16);
        }
        // The clamped vector is rotated by the quaternion from getRemainedSize.
        Quaternion.rotate(entity, entity.values[0], entity.values[1], entity.values[2], 16, quaternion);
    }

    public static int getSize2(Entity entity) {
        return readInt(entity);
    }

    public static void waitFor(int timeout, Entity entity) {
        // Milliseconds are truncated to int. The int subtraction below still gives the elapsed
        // time when the low 32 bits wrap.
        int n = (int) System.currentTimeMillis();
        // Steps at least once, then stops when dirty becomes nonzero, refs[11] reports finished,
        // or timeout milliseconds pass. A timeout of zero or less means exactly one step.
        do {
            Text.step(100, entity);
        } while (entity.dirty == 0 && !Text.isFinished((Entity) entity.refs[11])
                && (int) System.currentTimeMillis() - n < timeout);
    }

}
