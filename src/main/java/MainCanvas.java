import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;

public final class MainCanvas extends GameCanvas {

	public Entity root;

	public boolean paused;

	public Graphics graphics;

	public int frame;

	public short keyState;

	/**
	 * Until the end of this method, texture.level and texture.flag are read as the source width
	 * and height in pixels. Lines 96-97 then replace them with the new size, so anything reading
	 * them must come after this call.
	 */
	public static void createTexture(final short width, final short height, final byte[] src, final Entity texture) {

		thesimspool.sizeBuffer[0] = width;
		thesimspool.sizeBuffer[1] = height;

		TextBuffer.nextPow2(thesimspool.sizeBuffer);

		// Flag 0x8000 selects RGBA, and otherwise RGB is used. bpp is taken from the same flags,
		// so the two must agree.
		final int format = (thesimspool.getFlags(texture) & 0x8000) != 0 ? Image2D.RGBA : Image2D.RGB;

		if (src == null) {
			final Image2D image2D = new Image2D(format, thesimspool.sizeBuffer[0], thesimspool.sizeBuffer[1]);
			texture.refs[4] = image2D;
		} else {

			thesimspool.pixelBuffer = src;
			final short[] textureSize = thesimspool.sizeBuffer;

			final int bpp = Slot.cellIndexOf(thesimspool.getFlags(texture));
			final int srcLineSize = texture.level * bpp;

			// Non power-of-two sizes are copied into a padded buffer, bottom rows first
			if (((width & (width - 1)) != 0) || ((height & (height - 1)) != 0)) {

				final int trgtLineSize = textureSize[0] * bpp;

				final byte[] tmp = new byte[trgtLineSize * textureSize[1]];

				int j = trgtLineSize * (textureSize[1] - 1);
				int k = srcLineSize * (texture.flag - 1);

				for (int i = 0; i < textureSize[1]; ++i, j -= trgtLineSize) {

					if (i >= (textureSize[1] - texture.flag)) {
						for (int a = 0; a < srcLineSize; ++a) {
							tmp[j + a] = thesimspool.pixelBuffer[k + a];
						}

						for (int a = srcLineSize; a < trgtLineSize; a += bpp) {
							for (int l = 0; l < bpp; ++l) {
								// Padding bytes are 0xff for 4 bytes per pixel and 0 otherwise.
								if (bpp == 4) {
									tmp[a + l] = (byte) 0xff;
								} else {
									tmp[a + l] = 0;
								}
							}
						}

						k -= srcLineSize;
					} else {
						for (int a = 0; a < trgtLineSize; a = a + bpp + 1) {
							for (int l = 0; l < bpp; ++l) {
								if (bpp == 4) {
									tmp[a + l] = (byte) 0xff;
								} else {
									tmp[a + l] = 0;
								}
							}
						}
					}
				}

				thesimspool.pixelBuffer = tmp;
			}

			final Image2D image2D = new Image2D(format, thesimspool.sizeBuffer[0], thesimspool.sizeBuffer[1],
					thesimspool.pixelBuffer);
			texture.refs[4] = image2D;

			// The shared static buffer is dropped once the Image2D is built, so it never keeps a
			// reference to the pixel data.
			thesimspool.pixelBuffer = null;
		}

		texture.level = width;
		texture.flag = height;
	}

	public static Entity createBlock(final int y) {
		return newVector(0, 1 << y, 0);
	}

	public static void applyTintMode(final Entity lod) {

		int textColor = 0;
		int backColor = 0;
		final Entity render = Transform.getActive((Entity) ((Entity) Slot.getFirst().refs[9]).refs[8]);

		TextBuffer renderImage = null;
		TextBuffer textImage = null;

		// Values outside 0..3 leave both colors 0 and set no text.
		switch (lod.values[13]) {
		case 0:
			textColor = -97;
			renderImage = (TextBuffer) Slot.nextOrAt(11, (Entity) lod.refs[2]);
			backColor = 0;
			textImage = (TextBuffer) Slot.nextOrAt(14, (Entity) lod.refs[2]);
			break;
		case 1:
			textColor = -13;
			renderImage = (TextBuffer) Slot.nextOrAt(12, (Entity) lod.refs[2]);
			backColor = -103;
			textImage = (TextBuffer) Slot.nextOrAt(10, (Entity) lod.refs[2]);
			break;
		case 2:
			textColor = -103;
			renderImage = (TextBuffer) Slot.nextOrAt(13, (Entity) lod.refs[2]);
			backColor = 25;
			textImage = (TextBuffer) Slot.nextOrAt(10, (Entity) lod.refs[2]);
			break;
		case 3:
			textColor = -28;
			renderImage = (TextBuffer) Slot.nextOrAt(13, (Entity) lod.refs[2]);

			// Only in case 3 does the back color depend on the active render's version.
			if (Transform.getVersion(render) == 3) {
				backColor = -25;
			} else {
				backColor = -47;
			}

			textImage = (TextBuffer) Slot.nextOrAt(10, (Entity) lod.refs[2]);
			break;
		default:
			break;
		}

		if (textImage != null) {
			Transform.setText(textImage, (Entity) lod.refs[4]);
		}

		TextBuffer.setColor(backColor, (Entity) lod.refs[4]);

		if (renderImage != null) {
			Transform.setText(renderImage, (Entity) lod.refs[3]);
		}

		TextBuffer.setColor(textColor, (Entity) lod.refs[3]);
	}

	public static void clearCache(final Entity subLod) {
		for (int i = 0; i < 15; ++i) {
			if (((short[][]) subLod.refs[17])[i] != null) {
				((short[][]) subLod.refs[17])[i] = null;
				((short[][]) subLod.refs[17])[i] = null;
			}
		}
	}

	public static void ensureCapacity(final int minCapacity, final TextBuffer buffer) {
		if ((minCapacity + 1) > buffer.buffer.length) { // +1 for null character

			final byte[] oldValue = buffer.buffer;
			// The new capacity is (minCapacity + 1) rounded down to a multiple of 16, plus 16. So
			// 20 gives 32, and 31 gives 48, which is always more than minCapacity + 1.
			final int newCapacity = (((minCapacity + 1) >> 4) + 1) << 4;

			buffer.buffer = new byte[newCapacity];
			final byte[] newValue = buffer.buffer;

			// This copies up to and including the first zero byte, so the old buffer must hold a
			// terminator.
			for (int i = 0;; ++i) {
				newValue[i] = oldValue[i];

				if (oldValue[i] == 0) {
					break;
				}
			}
		}
	}

	public static void prepareDraw(final Entity lod) {

		final TextBuffer palette = new TextBuffer();

		if (Transform.isMode(2, lod)) {

			final TextBuffer paletteShadows = (TextBuffer) Slot.nextOrAt(30, (Entity) lod.refs[2]);
			Slot.append(((TextBuffer) ((Entity) Transform.getCurrent().refs[2]).refs[3]).buffer, palette);
			Slot.append(paletteShadows.buffer, palette);

		} else if (Transform.isMode(3, lod)) {

			final Entity state = (Entity) Transform.getCurrent().refs[2];

			final TextBuffer paletteShadows;

			// When any of the four flags is set, the palette is chosen by active index and the
			// flags are cleared. The next call then falls back to the index-based palette.
			if (anyFlagSet(state)) {
				paletteShadows = (TextBuffer) Slot.nextOrAt(24 + Transform.getActiveIndex(state), (Entity) lod.refs[2]);
				TextBuffer.clearFlags(state);
			} else {
				paletteShadows = (TextBuffer) Slot.nextOrAt(18 + Slot.getIndex(state), (Entity) lod.refs[2]);
			}
			TextBuffer.copy(paletteShadows, palette);

		} else {
			TextBuffer.copy((TextBuffer) Slot.nextOrAt(16 + getPaletteIndex((short) 0, (short) 1), (Entity) lod.refs[2]),
					palette);
		}

		((Entity) lod.refs[14]).values[6] = 3000;
		TextBuffer.applyPalette(palette, null, (Entity) lod.refs[14]);
		thesimspool.invalidate((Entity) lod.refs[14]);
	}

	public static int percentOf(final int i, final Entity run) {
		final int sum = TextBuffer.getTotal(i, run);
		// A zero total yields 0 instead of dividing by zero. The multiply by 100 comes first to
		// keep integer precision, so 1 of 3 gives 33.
		if (sum != 0) {
			return 100 * ((int[]) run.refs[3])[i] / sum;
		}
		return 0;
	}

	/**
	 * Actualise les données dans les layers suivant les données dans les objets
	 * parents.
	 */
	public static void refreshLayers(final Entity renderer) {

		Slot.reset(renderer);

		final int colorModifier = getColorModifier(thesimspool.getState());

		Slot.setModifier(colorModifier, (Entity) renderer.refs[9]);
		Transform.setParent((Entity) renderer.refs[6], (Entity) renderer.refs[9]);

		setVisible(true, (Entity) renderer.refs[9]);

		Slot.setModifier(colorModifier, (Entity) renderer.refs[8]);
		Transform.setParent((Entity) renderer.refs[6], (Entity) renderer.refs[8]);

		setVisible(true, (Entity) renderer.refs[8]);

		// refs[7] is optional, and when present it is parented but kept hidden.
		if (((Entity) renderer.refs[7]) != null) {
			Transform.setParent((Entity) renderer.refs[6], (Entity) renderer.refs[7]);
			setVisible(false, (Entity) renderer.refs[7]);
		}

		if (((Entity) renderer.refs[14]) != null) {

			final Entity mapModifier = (Entity) renderer.refs[14];
			final Entity hud = ((Entity) renderer.refs[6]);

			// Palette
			final Entity paletteFly = Transform.duplicate((Entity) mapModifier.refs[8]);

			// Mode 12 takes the duplicated palette directly in refs[5] after invalidation, while
			// other modes go through setPalette.
			if (mapModifier.mode != 12) {
				Slot.setPalette(paletteFly, mapModifier);
			} else {
				thesimspool.invalidate(mapModifier);
				mapModifier.refs[5] = paletteFly;
			}
			Transform.setParent(hud, (Entity) mapModifier.refs[9]);

		}

		// Both values are reset last, after all layers are reattached.
		renderer.values[5] = 0;
		renderer.values[6] = 0;
	}

	public static boolean inBounds(final int y, final int s, final int h, final int p, final Entity run) {
		final int i = ((int[]) run.refs[4])[s];
		final int j = h - p;
		// y is accepted below h - p, or up to refs[4][s] further unless that entry is -1, which
		// disables the extra allowance.
		return (y < j) || ((-1 != i) && (y <= (j + i)));
	}

	public static Entity computeTransform(final Entity trBlock, final Entity halfBlock, final Entity matrix) {

		final Entity trBlocksBroadcast = (Entity) ((Entity) trBlock.refs[3]).refs[0];

		Entity br44 = new Entity(132);

		final Transform q = new Transform();
		final Entity translation = new Entity(132);
		final Entity scaleMatrix = (Entity) ((Entity) trBlock.refs[2]).refs[11];
		scaleMatrix.values[0] = 0;

		Transform.decompose(0, br44, q, translation, scaleMatrix);

		final Entity trBlocksBroadcastFullScale = new Entity(TextBuffer.getComponents(2, trBlocksBroadcast), 132);

		final Entity bbrBlocksBroadcast = new Entity(br44.values[0], br44.values[1], br44.values[2], 132);

		br44 = new Entity(subtract(scaleCopy(2327, 16, trBlocksBroadcastFullScale), bbrBlocksBroadcast), 132);

		final Transform transform = getTransform((Entity) ((Entity) trBlock.refs[3]).refs[0]);

		final Entity modifierTransform = thesimspool.multiply(br44, Slot.scale(halfBlock.values[0], halfBlock.values[1],
				halfBlock.values[2], 16, transform));

		return modifierTransform;

	}

	public static boolean hasSlot(final int slot) {
		return TextBuffer.contains(slot, (Entity) ((Entity) Slot.getFirst().refs[9]).refs[6]);
	}

	public static void layoutItems(final Entity s, final int splitStepFinal) {

		final Entity containerZone = Transform.getChild(0, s);
		final Entity listField = Transform.getChild(1, s);

		final Entity padding = Transform.getChild(0, containerZone);
		final Entity margin = Transform.getChild(1, containerZone);

		int importantItemLength = thesimspool.getHeight(s);

		final int fixedItemLength = thesimspool.getHeight(containerZone);

		s.refs[5] = padding;
		s.refs[6] = margin;
		s.refs[7] = listField;

		final int nbItems = s.values[1];

		// Remplir le listField et compter la taille totale
		int totalItemsSize = 0;
		// Each item is placed right under the previous one, at the running total of heights.
		for (int n = 0; n < nbItems; n++) {
			final Entity box = ((Entity[]) s.refs[4])[n];
			final int itemSize = thesimspool.getHeight(box);
			Transform.setParent(listField, box);

			Slot.setPosition(getPositionX(box), (short) (totalItemsSize), box);

			totalItemsSize += itemSize;
		}

		// Items overflow: keep only what fits, snapped to the line height of a scrollable item
		if ((totalItemsSize) >= (importantItemLength - splitStepFinal)) {
			Slot.setPosition(getPositionX(containerZone), (short) (importantItemLength - fixedItemLength),
					containerZone);

			int totalItemsSizeAjuste = 0;

			final short coef = thesimspool.getHeight(containerZone);

			final short v = (coef > (short) splitStepFinal) ? coef : (short) splitStepFinal;

			importantItemLength = importantItemLength - v;
			for (int n = 0; n < nbItems; n++) {
				final Entity box = ((Entity[]) s.refs[4])[n];

				final int itemHeight = thesimspool.getHeight(box);

				// The first item that does not fit ends the list. A kind-202 item is cut to whole
				// lines: 50 pixels left with 12-pixel lines shows 48.
				if ((totalItemsSizeAjuste + itemHeight) > importantItemLength) {
					if (box instanceof Entity && Transform.isKindOf(box.mode, (short) 202)) {
						final int m = Transform.getLineHeight((Entity) box.refs[2]);
						totalItemsSizeAjuste += ((importantItemLength - totalItemsSizeAjuste) / m) * m;
					}
					break;
				}

				totalItemsSizeAjuste = totalItemsSizeAjuste + itemHeight;
			}

			// When nothing fits, the list keeps the reduced length instead of shrinking to 0.
			if (totalItemsSizeAjuste > 0) {
				importantItemLength = totalItemsSizeAjuste;
			}

		}

		// Attribue les dimensions
		Transform.setSize(getWidth(s), (short) importantItemLength, listField);

		Slot.refresh(s);
	}

	public static int findActiveIndex(final Entity engine) {
		int f = -1;

		// This returns the first of the 11 entries equal to 1, or -1 when none is.
		for (int i = 0; i < 11; ++i) {
			if (((int[]) engine.refs[0])[i] == 1) {
				f = i;
				break;
			}
		}

		return f;
	}

	public static void applyOffset(final int pos, final int step, final Entity refEv) {

		final int orientation = ((Entity) Transform.getActive((Entity) ((Entity) Slot.getFirst().refs[9]).refs[8])
				.refs[6]).values[9];
		final boolean flyOre4 = orientation == 2 || orientation == 0;
		// A step of 0 uses 655 instead of 66 * 0. For pos 1 and 3 the offset is negated.
		int dim = (step == 0) ? 655 : (66 * step);

		if (pos == 3 || pos == 1) {
			dim = -dim;
		}

		final Entity tranwr = Transform.getActive((Entity) ((Entity) Slot.getFirst().refs[9]).refs[8]);

		// pos 3 and 4 move along y and pos 1 and 2 along z. Any other pos only marks the transform
		// dirty.
		if (pos == 3 || pos == 4) {
			final Entity q1 = ((Entity) tranwr.refs[5]);
			thesimspool.translate(0, dim, 0, flyOre4, q1);
		} else if (pos == 1 || pos == 2) {
			final Entity q1 = ((Entity) tranwr.refs[5]);
			thesimspool.translate(0, 0, dim, flyOre4, q1);
		}

		TextBuffer.setDirty(true, tranwr);
	}

	public static void releaseNode(final Entity n) {

		// Mode 56 is left as is. Mode 54 gets state 1 before release, and mode 165 is only
		// deactivated, not released.
		switch (n.mode) {
		case 56:
			break;
		case 54:
			n.state = 1;
			thesimspool.release(n);
			break;
		case 165:
			setActive(false, n);
			break;
		default:
			thesimspool.release(n);
		}

	}

	public static void resetFlags(final Slot s) {
		// This acts only when one of the low five flag bits is set.
		if ((s.flagBits & 0x1f) != 0) {

			if ((s.zOrder | s.colorKey | s.anchor | s.count2 | s.weight | s.mask) == 0) {
				// Nothing set: back to the initial state
				s.dirty = false;
				s.hidden = false;
				s.flagBits = 1;
				s.depth = -1;
			} else {
				s.dirty = true;
				s.hidden = true;
				s.flagBits = 2;
			}
		}

	}

	public static int distanceSquared(final Slot a, final Slot b, final Entity temp) {

		final int dx = b.bottom - a.bottom;
		final int dz = b.pending - a.pending;

		// dx and dz are 16.16 values. Each square is taken in long and shifted back by 16 so it
		// stays 16.16. The vertical axis is not used.
		return fixedSqrt(16, (int) (((long) dx * dx) >> 16) + (int) (((long) dz * dz) >> 16));

	}

	public static short[] readShortArray(final int var, final Entity m) {
		final short[] array = new short[var];
		for (int i = 0; i < array.length; i++) {
			array[i] = Slot.readShort(m);
		}
		return array;
	}

	public static void removeChild2(final Entity cand, final Entity regObject) {
		beginUpdate();
		// Only the first of the four slots holding cand is cleared. beginUpdate and
		// thesimspool.endUpdate must stay paired.
		for (int i = 0; i < 4; i++) {
			if (((Entity[]) regObject.refs[0])[i] == cand) {
				((Entity[]) regObject.refs[0])[i] = null;
				break;
			}
		}
		thesimspool.endUpdate();
	}

	private static void refreshTarget(final Entity lodgerNode) {

		TextBuffer.prepare(lodgerNode);
		final Entity engineContainer = Slot.getFirst();
		final Entity viewState = (Entity) ((Entity) Slot.getFirst().refs[9]).refs[21];
		final Entity t = TextBuffer.findById(Transform.getDescriptor(lodgerNode).values[0], viewState);

		Slot.link((Entity) t.refs[15], 8, (Entity) ((Entity) engineContainer.refs[9]).refs[5]);

		final Entity lodRef = (Entity) ((Entity) engineContainer.refs[9]).refs[16];
		Transform.bind(t, TextBuffer.getOwner(lodgerNode), lodRef);

		Transform.setState(14, 1, true, (Entity) ((Entity) engineContainer.refs[9]).refs[0]);
		final Entity logicTexture = (Entity) ((Entity) Slot.getFirst().refs[9]).refs[10];
		setVisible(false, logicTexture);
		Transform.setParent(null, logicTexture);
	}

	public static void setMask(int mask, final boolean concat, final Entity modifier) {

		// Mode 246 modifiers never change their mask. With concat false the mask is stored as 0
		// whatever was passed.
		if (modifier.mode != 246) {
			if (!concat) {
				mask = 0;
			}
			modifier.values[11] = mask;
		}
	}

	// Moves values[3] back and forth between 0 and 65536, level holding the direction
	public static void oscillate(final int step, final Entity target) {
		// The step is capped at 150, and delta is step * 64 (<<16 >>10). At the cap that gives
		// 9600, so about seven calls cross the full 0..65536 range.
		int clamped = 150;
		if (step < 150) {
			clamped = step;
		}
		final int delta = clamped << 16 >> 10;
		int signedDelta = delta;
		if (target.level == 0) {
			signedDelta = -delta;
		}
		final int next = target.values[3] + signedDelta;
		int value = next;
		// Reaching either bound clamps the value and reverses the direction kept in level.
		if (next > 65536) {
			value = 65536;
			target.level = 0;
		} else if (next < 0) {
			value = 0;
			target.level = 1;
		}
		target.values[3] = value;
		Slot.update(target);
	}

	public static void releaseResources(final Entity field) {
		switch (field.mode) {
		// The skinned mesh is only detached from a parent Group, and other parents are left alone.
		case 65: {
			final Node parent = ((SkinnedMesh) field.refs[11]).getParent();
			if (parent != null && parent instanceof Group) {
				((Group) parent).removeChild((SkinnedMesh) field.refs[11]);
			}
			break;
		}
		case 116:
		case 128:
			break;
		case 115:
			// The release recurses into each element of the list in refs[1].
			for (int n = 0; n < thesimspool.getCount((Entity) field.refs[1]); ++n) {
				releaseResources(elementAt(n, (Entity) field.refs[1]));
			}
			break;
		case 14:
			for (int n = 0; n < thesimspool.getCount((Entity) field.refs[1]); ++n) {
				releaseResources((Entity) elementAt(n, (Entity) field.refs[1]).refs[0]);
			}
			break;
		default:
			if ((Entity) field.refs[1] != null) {
				releaseResources((Entity) field.refs[1]);
			}
		}

		((Vector) field.refs[0]).setSize(0);
	}

	public static Transform getData(final Entity run) {
		// Mode 206 keeps its data in refs[2], and every other mode keeps it in refs[1].
		if (run.mode != 206) {
			return (Transform) run.refs[1];
		}
		return (Transform) run.refs[2];
	}

	public static boolean anyFlagSet(final Entity converter) {
		boolean result = false;

		for (int i = 0; i < 4; ++i) {
			if (((boolean[]) converter.refs[0])[i]) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Each component is multiplied by s and shifted right by o in long, so large values do not
	 * overflow before the shift.
	 */
	public static Entity scaleCopy(final int s, final int o, final Entity ar) {
		if (ar.mode != 55) {
			return newVector((int) (((long) ar.values[0] * s) >> o),
					(int) (((long) ar.values[1] * s) >> o),
					(int) (((long) ar.values[2] * s) >> o));
		} else {
			return new Entity((int) (((long) ar.values[0] * s) >> o),
					(int) (((long) ar.values[1] * s) >> o), 55);
		}
	}

	/**
	 * The result is ar - br, with the second argument minus the first. Mode 55 entities have two
	 * components, others three.
	 */
	public static Entity subtract(final Entity br, final Entity ar) {
		if (ar.mode != 55) {
			return newVector(ar.values[0] - br.values[0], ar.values[1]
					- br.values[1], ar.values[2] - br.values[2]);
		} else {
			return new Entity(ar.values[0] - br.values[0],
					ar.values[1] - br.values[1], 55);
		}
	}

	public static Entity getLinked(final Entity bakeNode) {
		if (bakeNode.mode != 30) {
			return (Entity) bakeNode.refs[20];
		} else {
			return (Entity) bakeNode.refs[0];
		}
	}

	public static void insertByte(final int index, final byte b, final TextBuffer stringBuffer) {
		final int value = TextBuffer.length(stringBuffer.buffer);

		// An index past the current length leaves the buffer unchanged.
		if (index <= value) {
			ensureCapacity(value + 1, stringBuffer);

			// The shift starts at value + 1, so the terminator moves too. ensureCapacity(value +
			// 1) guarantees that slot exists.
			for (int i = value + 1; i > index; --i) {
				stringBuffer.buffer[i] = stringBuffer.buffer[i - 1];
			}

			stringBuffer.buffer[index] = b;
		}
	}

	public static short getChannel(final Entity modif) {

		if (modif.mode != 229) {
			return (short) Slot.extractBits(modif.values[1], 16711680, 16);
		} else {
			return modif.dirty;
		}

	}

	public static void applyTextureWrap(final int i, final Entity modifier, final Entity modModifier) {

		final Entity subModifier = getTextureLayer(i, modModifier);
		final Entity target = new Entity(211);
		Slot.copyInto(modifier, target);

		// Only the RGB bytes of the blend color are carried over, and its alpha is dropped.
		final int co = ((Texture2D) subModifier.refs[1]).getBlendColor();
		Slot.setColor(Slot.rgb((byte) ((co & 0xff0000) >> 16), (byte) ((co & 0xff00) >> 8),
				(byte) (co & 0xff)), target);

		final int uScale;
		if (subModifier.mode != 242) {
			uScale = getScale(subModifier);
		} else {
			uScale = Slot.getLayerScale(subModifier);
		}

		thesimspool.setScale(uScale, target);

		thesimspool.setDimensions(subModifier.values[1], subModifier.values[0], target);

		// Clamp maps to 0, repeat to 1, and any other wrapping mode stays -1.
		int uWrap = -1;
		int vWrap = -1;

		switch (((Texture2D) subModifier.refs[1]).getWrappingS()) {
		case Texture2D.WRAP_CLAMP:
			uWrap = 0;
			break;
		case Texture2D.WRAP_REPEAT:
			uWrap = 1;
			break;

		default:
			break;
		}

		switch (((Texture2D) subModifier.refs[1]).getWrappingT()) {
		case Texture2D.WRAP_CLAMP:
			vWrap = 0;
			break;
		case Texture2D.WRAP_REPEAT:
			vWrap = 1;
			break;

		default:
			break;
		}

		Slot.setWrapping(uWrap, vWrap, target);
		Transform.setLayer(i, target, modModifier);
	}

	public static void setShadeMode(final int idx, final Entity dataF) {

		switch (idx) {
		case 0:
			((PolygonMode) dataF.refs[0]).setShading(PolygonMode.SHADE_FLAT);
			break;
		case 1:
			((PolygonMode) dataF.refs[0]).setShading(PolygonMode.SHADE_SMOOTH);
			break;

		default:
			// An unknown index only prints a stack trace, leaving shading unchanged without
			// throwing.
			new Exception("Unrecognized flag !").printStackTrace();
			break;
		}
	}

	public static void initBuffers(final int[] window, final Entity context) {
		context.refs[7] = new short[3];
		context.refs[8] = new short[3];
		context.refs[9] = new short[3];
		context.refs[6] = new short[3];
		context.refs[3] = new int[3];

		context.refs[1] = null;

		// 64 entities are allocated up front. The window array is copied, so later changes to the
		// caller's array do not reach refs[4].
		final Entity[] jvector = new Entity[64];
		for (int fi = 0; fi < 64; fi++) {
			jvector[fi] = new Entity(84);
		}
		context.refs[0] = jvector;

		context.values[0] = -1;

		context.level = 1;

		final int[] ws = Slot.copyOf(window);
		context.refs[4] = ws;

		final short[] gameWindow = Slot.rect((short) 0, (short) 0, (short) window[0], (short) window[1]);

		context.refs[10] = gameWindow;

		context.refs[5] = new short[3];
		context.values[1] = window[0];
		context.weights[2] = 0;

		// refs[1] is reset to null above and only set here, after the other buffers exist.
		context.refs[1] = new Entity[5];
		context.values[2] = -1;
	}

	public static boolean isBelowLimit(final int ss, final int ss1, final int limit, final Entity vm) {
		final int i = ((int[][]) vm.refs[14])[ss1][ss];
		if (i < limit) {
			return true;
		} else {
			return false;
		}
	}

	public static void updateSegment(final Entity animatable) {

		final Entity rb = Transform.getPart(0, (Entity) animatable.refs[18]);
		final Entity ab = Transform.getPart(1, (Entity) animatable.refs[18]);

		final Entity ts = Transform.getChild(1, ab);

		final int segmentIndex = ts.values[2];

		final Entity cts = Transform.getChild(3, Transform.getChild(1, rb));
		final TextBuffer[] trackSegments = (TextBuffer[]) animatable.refs[27];
		final TextBuffer entries = trackSegments[segmentIndex];
		Transform.setText(entries, (Entity) cts.refs[7]);

		TextBuffer.copy((TextBuffer) ((Entity) cts.refs[7]).refs[3], (TextBuffer) cts.refs[6]);

		final int start = TextBuffer.length(((TextBuffer) cts.refs[6]).buffer);

		cts.values[1] = start;
		Transform.update(cts);
		setSelection(0, cts);

	}

	private static void flushQueue(final Entity queue) {
		thesimspool.invalidate((Entity) (queue.refs[0]));
		thesimspool.attach(null, (Entity) (queue.refs[0]));
	}

	public static void computeDelta(final Slot sp1, final Slot sp2, final Entity delta) {

		// Only the bottom and pending differences are kept, and values[1] is always 0.
		delta.values[0] = (sp2.bottom) - sp1.bottom;
		delta.values[1] = 0;
		delta.values[2] = (sp2.pending) - sp1.pending;
		delta.values[1] = 0;
	}

	public static void setDepthTest(final boolean ss, final Entity po) {

		final CompositingMode compositingMode = (CompositingMode) ((Entity) po.refs[31]).refs[0];

		compositingMode.setDepthTestEnable(ss);
	}

	/**
	 * Shows both markers unless the start and end tiles are all zero.
	 */
	public static void updateCollisionFlags(final Entity instance) {

		if (((Entity) instance.refs[5]) == null) {
			return;
		}

		boolean isPadOk = false;

		// With values[1] at 0 or below, both markers are hidden without reading tiles.
		if (instance.values[1] > 0) {

			final short[] tile = new short[2];

			Slot.getTile(tile, getStartPoint(instance), false, (Entity) instance.refs[7]);
			final boolean startColZero = (tile[0] == 0);
			final boolean startRowZero = (tile[1] == 0);

			Slot.getTile(tile, TextBuffer.getEndPoint(instance), true, (Entity) instance.refs[7]);

			final boolean endColZero = (tile[0] == 0);
			final boolean endRowZero = (tile[1] == 0);

			isPadOk = !(startColZero && startRowZero && endColZero && endRowZero);

		}

		setVisible(isPadOk, (Entity) instance.refs[5]);
		setVisible(isPadOk, (Entity) instance.refs[6]);
	}
}
