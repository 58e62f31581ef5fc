import java.util.Vector;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable
{
	public static Logic logic;
	public String label;
	public static float[] floatBuffer;
	public static float[] auxFloatBuffer;
	public static Transform transform;
	public static short stateCode;
	public static boolean flagged;
	public static int counter;
	public static Node[] nodes;
	public static Transform auxTransform;
	public boolean busy;
	public boolean eventsBlocked;
	public static short[] shortBuffer;
	public boolean ready;
	public static int frameCount;
	public static Node[] entities;
	public static int animationTick;
	public static int[] busyCounts;
	public static int nextIndex;
	public boolean paused;
	public static int screenState;
	public boolean suspended;
	public Thread gameThread;
	public volatile boolean running;
	public static thesimspool appInstance;
	public static thesimspool instance;
	public static byte[] buffer;
	public int lastKey;
	public int keyState;
	public int pauseStartMillis = -1;
	public static int pendingIndex = -1;
	public static int pendingCount;

	public static boolean isVisible(Node node) {
		// Mode 150 is always visible.
		if(node.mode != 150) {
			return node.weights[1] == 0 && Logic.isActive(node);
		} else {
			return true;
		}
	}

	public static boolean setSelected(int item, boolean deselect, Node node) {
		// Item 0 means nothing is selected, so it is never a valid argument and returns false.
		if(item == 0) {
			return false;
		} else {
			int kind = Core.getKind(item, node);
			int current = node.values[1];
			Node target = (Node) node.refs[4];
			if(deselect) {
				if(current == item) {
					node.values[1] = 0;
					sendEvent(target, -121, kind, target);
				} else if(node.weights[7] != 0) {
					setSelected(current, true, node);
				}
			} else if(current != 0) {
				// The current item is dropped first unless one of these weight flags keeps it.
				if((node.weights[2] == 0 || Core.getKind(current, node) != 109) && (node.weights[8] == 0 || Core.getKind(current, node) == 111)) {
					setSelected(current, true, node);
				}

				// When weights[7] is nonzero the new item is not selected here, so only the
				// current one is released.
				if(node.weights[7] == 0) {
					setSelected(item, false, node);
				}
			} else {
				node.values[1] = item;
				// The new selection starts values[0] at Integer.MAX_VALUE.
				node.values[0] = 2147483647;
				sendEvent(target, -120, kind, target);
				// The first event's handler may replace refs[4]; the second event goes out only if
				// the target is unchanged.
				if((Node) node.refs[4] == target) {
					sendEvent(target, -119, kind, target);
				}
			}

			return true;
		}
	}

	public static int getExtent(Node node) {
		return node.mode != 89 ? node.values[6] : node.values[11];
	}

	public static void refreshLinks(Node node) {
		Node settings = (Node) ((Node) Element.getRoot().refs[9]).refs[9];
		((Node) node.refs[2]).values[3] = 4;

		for(int index = 0; index < 12; ++index) {
			Node slot = (Node) Element.getElement(-1, (Node) node.refs[2]);
			int state;
			// A setting of 1 forces state 2; otherwise state is 1 when the session reports the
			// slot, else 0.
			if(((int[]) settings.refs[1])[index] == 1) {
				state = 2;
			} else {
				Node session = (Node) Core.getSession().refs[2];
				if(Logic.checkSlot(index, 3, 12, animationTick, session)) {
					state = 1;
				} else {
					state = 0;
				}
			}

			Element.setState(state, slot);
		}

	}

	public static void setBounds(short option, short code, short attribute, short enabled, Node node) {
		node.option = option;
		node.code = code;
		node.attribute = attribute;
		node.enabled = enabled;
	}

	public static void layoutChildren(Node node, int spacing, short margin) {
		Node header = Core.getPart(0, node);
		Node content = Core.getPart(1, node);
		Node firstPart = Core.getPart(0, header);
		Node secondPart = Core.getPart(1, header);
		short width = Logic.getWidth(node);
		int available = getHeight(node) - margin;
		short contentWidth = Logic.getWidth(content);
		if(contentWidth == 0) {
			contentWidth = width;
		}

		int contentHeight = available - getY(content);
		short headerHeight = getHeight(header);
		node.refs[5] = firstPart;
		node.refs[6] = secondPart;
		node.refs[7] = content;
		int itemCount = node.values[1];
		short itemHeight = getHeight(Core.getItem(0, node));
		int step = itemHeight + spacing;
		// When the items do not fit, the content height is cut to whole item steps
		if(step * itemCount - spacing > contentHeight - 11) {
			// Worked example: available content 200, header 25 and step 30 give 175 / 30 * 30 =
			// 150, so five whole items show.
			contentHeight = (contentHeight - headerHeight) / step * step;
			Element.setPosition(Logic.getX(header), (short) (available - headerHeight), header);
		}

		Core.setSize(contentWidth, (short) contentHeight, content);
		int offset = 0;

		for(int index = 0; index < itemCount; ++index) {
			Node item = Core.getItem(index, node);
			Element.setPosition((short) 0, (short) offset, item);
			Core.append(content, item);
			// Hidden items are positioned but do not advance the offset, so shown items stay
			// contiguous.
			if(isShown(item)) {
				offset += step;
			}
		}

		Element.updateLayout(node);
	}

	public static void linkChild(Node parent, int index, Node child) {
		child.refs[0] = parent;
		child.values[0] = index;
		child.level = 0;
		child.flag = 0;
	}

	public static void allocArrays(short mode, int refCount, int weightCount, int valueCount, Node node) {
		node.mode = mode;
		// A zero count leaves the existing array in place rather than replacing it.
		if(refCount != 0) {
			node.refs = new Object[refCount];
		}

		if(weightCount != 0) {
			node.weights = new short[weightCount];
		}

		if(valueCount != 0) {
			node.values = new int[valueCount];
		}

	}

	public static void destroyNode(Node node) {
		// The three parts in refs[19] to refs[21] are unlinked and cleared before the node itself
		// is destroyed; mode 75 is destroyed through Data.
		Node primary = (Node) node.refs[20];
		primary.refs[0] = null;
		primary.values[0] = -1;
		Core.clear((Node) node.refs[20]);
		Data.setIndex(0, (Node) node.refs[20]);
		Node secondary = (Node) node.refs[19];
		secondary.refs[0] = null;
		secondary.values[0] = -1;
		Core.clear((Node) node.refs[19]);
		Data.setIndex(0, (Node) node.refs[19]);
		Node tertiary = (Node) node.refs[21];
		tertiary.refs[0] = null;
		tertiary.values[0] = -1;
		Core.clear((Node) node.refs[21]);
		Data.setIndex(0, (Node) node.refs[21]);
		if(node.mode != 75) {
			Element.destroy(node);
		} else {
			Data.destroy(node);
		}

	}

	public static void attachChild(Node source, Node position, int flags, Node target) {
		handleEvent(source, position.values[0], position.values[1], position.values[2], flags, target);
	}

	public static void updateState(boolean useSelection, Node node) {
		if((Node) node.refs[7] != null) {
			Logic.setVisible(false, (Node) node.refs[7]);
			Logic.setHighlight(false, false, Core.getItem(((Node) node.refs[18]).values[2], (Node) node.refs[18]));
		}

		boolean hasExtra;
		if((Node) node.refs[13] != null) {
			hasExtra = true;
		} else {
			hasExtra = false;
		}

		boolean extra = hasExtra;
		int extent;
		// The selection in refs[18] is measured only while the node is dirty and the caller asks
		// for it.
		if(node.dirty != 0 && useSelection) {
			extent = Element.measure(false, hasExtra, (Node) node.refs[18], node);
			node.values[6] = extent;
		} else {
			extent = Element.measure(false, extra, (Node) null, node);
			node.values[6] = extent;
		}

		Core.refresh((Node) node.refs[16]);
	}

	public static void flushTransform(Node node) {
		// enabled acts as a pending flag and is cleared first, so the matrices are recomputed once
		// per change.
		if(node.enabled != 0) {
			node.enabled = 0;
			Node result = (Node) node.refs[30];
			Core.copyMatrix((Node) Logic.getMatrices((Node) node.refs[0]).refs[0], 16, result);
			Node second = (Node) Logic.getMatrices((Node) node.refs[0]).refs[1];
			Core.multiply((Node) node.refs[34], (Node) node.refs[32], (Node) node.refs[33], second);
			Data.transform((Node) node.refs[32], (Node) node.refs[30], 16, (Node) node.refs[34]);
			Core.merge((Node) node.refs[32], (Node) node.refs[30]);
		}

	}

	public static void moveChild(Node child, Node list) {
		// Head and tail differ only when the list holds more than one node, so a single node is
		// never reordered.
		if((Node) list.refs[2] != (Node) list.refs[3]) {
			detachNode(child, list);
			Logic.insertNode(child, list);
		}

	}

	public static boolean isWithinLimit(int x, int y, int limit, Element element) {
		return Data.distance(x, y, element) <= limit;
	}

	public static boolean isSlotActive(int slot) {
		return (((Element[]) ((Node) Core.getCurrent((Node) ((Node) Element.getRoot().refs[9]).refs[8]).refs[5]).refs[0])[slot].flags & 31) != 0 && isTypeMatch(slot, (Node) Core.getCurrent((Node) ((Node) Element.getRoot().refs[9]).refs[8]).refs[6]);
	}

	public static void appendIndex(int value, Node node) {
		((int[]) node.refs[2])[node.flag++] = value;
	}

	public static void refreshSlotsAlt(Node node) {
		Node settings = (Node) ((Node) Element.getRoot().refs[9]).refs[9];

		for(int index = 0; index < 12; ++index) {
			Node slot = Core.getPart(2, Core.getItem(index, (Node) node.refs[18]));
			int state;
			if(((int[]) settings.refs[1])[index] == 1) {
				state = 2;
			} else {
				Node session = (Node) Core.getSession().refs[2];
				if(Logic.checkSlot(index, 3, 12, animationTick, session)) {
					state = 1;
				} else {
					state = 0;
				}
			}

			Element.setState(state, slot);
		}

	}

	public static void clearPageTable(Node node) {
		for(int index = 0; index < ((short[][]) node.refs[5]).length; ++index) {
			((short[][]) node.refs[5])[index] = null;
		}

	}

	public static void setBlendFlag(int flag, Node node) {
		if(node.mode != 242) {
			// These are the Texture2D blend functions; flag 0 selects FUNC_REPLACE.
			switch(flag) {
				case 0:
					((Texture2D) node.refs[1]).setBlending(228);
					break;
				case 1:
					((Texture2D) node.refs[1]).setBlending(227);
					break;
				case 2:
					((Texture2D) node.refs[1]).setBlending(226);
					break;
				case 3:
					((Texture2D) node.refs[1]).setBlending(225);
					break;
				case 4:
					((Texture2D) node.refs[1]).setBlending(224);
					break;
				default:
					(new Exception("Unrecognized flag !")).printStackTrace();
			}
		} else {
			// Mode 242 holds a CompositingMode in refs[0]; flag 0 selects REPLACE here as well. An
			// unknown flag only prints a trace and leaves blending unchanged.
			switch(flag) {
				case 0:
					((CompositingMode) node.refs[0]).setBlending(68);
					break;
				case 1:
					((CompositingMode) node.refs[0]).setBlending(64);
					break;
				case 2:
					((CompositingMode) node.refs[0]).setBlending(65);
					break;
				case 3:
					((CompositingMode) node.refs[0]).setBlending(66);
					break;
				case 4:
					((CompositingMode) node.refs[0]).setBlending(67);
					break;
				default:
					(new Exception("Unrecognized flag !")).printStackTrace();
			}
		}

	}

	public static void initPages(Node node) {
		initBase(node);
		node.refs[17] = new short[15][];
		node.refs[10] = new Node[15];
		node.values[4] = 2;
	}

	public static boolean canActivate(Node node) {
		return node.dirty == 0 && ((int[]) node.refs[1])[0] == 0 && ((int[]) node.refs[1])[1] != 18 && ((int[]) node.refs[1])[1] != 0 && ((int[]) node.refs[1])[2] != 18 && ((int[]) node.refs[1])[2] != 0 && !((boolean[]) ((Node) node.refs[0]).refs[0])[0] && ((Node) node.refs[0]).layer != 0 && Data.canUse(node.values[0], node);
	}

	public static boolean isTypeMatch(int slot, Node node) {
		// Mode 2 matches every slot regardless of stage.
		if(Core.getMode((Node) node.refs[2]) == 2) {
			return true;
		} else {
			int stage = getStage((Node) node.refs[2]);
			// In stages 0 and 1 slot 8 is special: it matches only when level is set, and a group
			// of -1 accepts any slot except 8.
			if(stage == 0 || stage == 1) {
				int group = ((Node) Core.getCurrent((Node) ((Node) Element.getRoot().refs[9]).refs[8]).refs[3]).values[0];
				if(node.level != 0) {
					return slot == 8;
				} else {
					return group == -1 ? slot != 8 : group == getGroup(slot);
				}
			} else if(stage == 2) {
				return slot == node.values[8];
			} else {
				return true;
			}
		}
	}

	public static void copyBytes(byte[] source, int offset, int length, Data data) {
		data.bytes = null;
		// One extra byte is allocated so the copy always ends in a zero terminator.
		data.bytes = new byte[length + 1];
		Data.copy(data.bytes, source, 0, offset, length);
		data.bytes[data.bytes.length - 1] = 0;
	}

	public static void setActive(boolean active, Node node) {
		if(node.mode != 122) {
			node.dirty = (short) (active ? 1 : 0);
			Node view = Core.getView(node);
			if(view != null) {
				Logic.setVisible(active, view);
				if(active) {
					switch(node.mode) {
						case 188:
							node.values[1] = -2;
							Logic.applyState(0, 0, node);
							break;
						case 232:
							node.values[2] = -1;
							Logic.applyState(0, 0, node);
					}

					Node currentView = Core.getView(node);
					if(currentView != null) {
						// The view is moved in the root list each time the node is activated.
						moveChild(currentView, Element.getRoot());
					}

					Logic.activate((Node) node.refs[0]);
				} else {
					Data.deactivate((Node) node.refs[0]);
				}
			}
		} else if(node.dirty != (active ? 1 : 0)) {
			node.dirty = (short) (active ? 1 : 0);
			if(!active) {
				resetState(node);
			}
		}

	}

	public static int getTotalSize(Node node) {
		int[] sizes = (int[]) node.refs[1];
		// Only the low byte of dirty is tested; when set, the offsets in sizes[4] onward are
		// added.
		return (byte) node.dirty != 0 ? sizes[0] + sizes[4] : sizes[0];
	}

	public static void removeChild(Node owner, Node node) {
		if(node.mode != 56) {
			unregister((Node) owner.refs[2], node);
			// refs[12] is cleared after release so the pooled entry is never released twice.
			if((Node) node.refs[12] != null) {
				Node pool = (Node) ((Node) Element.getRoot().refs[9]).refs[7];
				releaseToPool((Node) node.refs[12], pool);
				node.refs[12] = null;
			}

		} else {
			unregister((Node) owner.refs[2], node);
		}
	}

	public static void detachNode(Node child, Node list) {
		if(list.mode != 115) {
			Node next = (Node) child.refs[0];
			Node previous = null;
			Node head = (Node) list.refs[3];

			// The list is singly linked through refs[0], with refs[3] as head and refs[2] as tail;
			// this walk finds the node before child.
			for(Node current = head; current != null && child != current; current = (Node) current.refs[0]) {
				previous = current;
			}

			Node before = previous;
			// A child with no successor was the tail, so its predecessor becomes the new tail.
			if(next == null) {
				list.refs[2] = previous;
			}

			if(before != null) {
				before.refs[0] = next;
			} else {
				list.refs[3] = next;
			}

			child.refs[0] = null;
			Logic.onDetached(child);
		} else {
			((Vector) ((Node) list.refs[1]).refs[0]).removeElement(child);
			Logic.invalidate(true, list);
		}
	}

	public static void initVectors(Node node) {
		Vector first = new Vector();
		node.refs[0] = first;
		Vector second = new Vector(0, 1);
		node.refs[0] = second;
	}

	public static void resetState(Node node) {
		switch(node.mode) {
			case 23:
				resetState((Node) node.refs[0]);
				break;
			case 25:
				if((Node) node.refs[0] == null) {
					return;
				}

				// Both branches below call decrementBusy, so the count is balanced on every path
				// after this point. The null check above returns before beginBusy, so nothing is
				// decremented there.
				Logic.beginBusy();
				if(!Data.hasChanges(node) && !Data.isDirty(node)) {
					decrementBusy();
				} else {
					Core.flush(node);
					decrementBusy();
				}

				return;
			case 70:
				Data.setIndex(-1, node);
				break;
			case 122:
				Data.reset(0, node);
				break;
			case 137:
				node.values[2] = 0;
				node.flag = 1;
				break;
			default:
				if(node.values[3] != 0) {
					node.values[3] = 0;
					Data.deactivate(node);
				}
		}

	}

	public static int packBits(int first, int second, int mask, int scale, int bits) {
		int limit = mask >> bits;
		// Each channel is pulled out with mask and bits and inverted against limit; the two
		// inverses are multiplied, scaled down by scale, inverted back and shifted into place.
		// With mask 0xFF00, bits 8 and scale 8: limit is 255, channels 128 and 64 give
		// (255-64)*(255-128) = 24257, >> 8 = 94, 255-94 = 161, << 8 = 41216.
		return limit - ((limit - ((second & mask) >> bits)) * (limit - ((first & mask) >> bits)) >> scale) << bits;
	}

	public static void initLinks(Node node) {
		Node container = (Node) node.refs[2];
		container.values[3] = 0;
		Node first = (Node) Element.getElement(-1, container);
		node.refs[6] = first;
		Node second = (Node) Element.getElement(-1, container);
		((Node) node.refs[4]).refs[0] = second;
		Node third = (Node) Element.getElement(-1, container);
		((Node) node.refs[3]).refs[0] = third;
	}

	public static void initSlots(Node node) {
		Logic.init(1, node);
		Node[] slots = Logic.newNodeArray(2);
		node.refs[22] = slots;
		Core[] cores = newCoreArray(2);
		node.refs[21] = cores;
	}

	public static boolean canCollect(Node node) {
		boolean linkReady;
		if((Node) node.refs[7] != null && !Logic.isActive((Node) node.refs[7])) {
			linkReady = false;
		} else {
			linkReady = true;
		}

		if(!isUnlocked(node) || getPhase(node) != 4 && getPhase(node) != 5 && getPhase(node) != 6 && !Logic.isEnabled((Node) ((Node) ((Node) Element.getRoot().refs[9]).refs[13]).refs[1]) || linkReady == false) {
			return false;
		} else {
			return (Node) node.refs[12] != null && Logic.isActive((Node) node.refs[12]);
		}
	}

	// Takes a pooled node while any are left, otherwise allocates a new one
	public static Node obtain(int value) {
		if(nextIndex >= 0) {
			// nextIndex is the top of the entities stack and -1 means it is empty; the
			// post-decrement pops the node before reinit reuses it.
			Node node = entities[nextIndex--];
			reinit(value, node);
			return node;
		} else {
			return new Node(value, 74);
		}
	}

	public static boolean hasPendingWork() {
		return ((Node) Core.getCurrent((Node) ((Node) Element.getRoot().refs[9]).refs[8]).refs[6]).values[9] == 2 || ((Node) ((Node) Element.getRoot().refs[9]).refs[9]).dirty == 0;
	}

	public static short getFirstValue(Node node) {
		return getY(Core.getPart(0, (Node) node.refs[5]));
	}

	public static void updateRefs(Node item, Node node) {
		switch(node.mode) {
			case 30:
				updateRefs(item, (Node) node.refs[4]);
				break;
			case 203:
				Core.merge(item, (Node) node.refs[2]);
				Node target = (Node) node.refs[2];
				node.layer = (short) (Element.contains(Core.getFocus(), target) ? 1 : 0);
				node.level = 1;
				break;
			default:
				if(!Element.contains((Node) node.refs[12], item)) {
					Core.merge(item, (Node) node.refs[12]);
					node.values[1] |= 1;
				}
		}

	}

	public static void setSize(short dx, short dy, short dz, short dw, Node node) {
		int[] sizes = (int[]) node.refs[1];
		sizes[4] = dx;
		sizes[5] = dy;
		sizes[6] = dz;
		sizes[7] = dw;
	}

	public static void updateLayout2(Node node) {
		// Worked example: values[3] of 65536 gives 65536 * 164 >> 16 = 164, plus 15 is 179.
		short x = (short) ((((Node) ((Node) ((Node) node.refs[12]).refs[3]).refs[0]).values[3] * 164 >> 16) + 15);
		Node label = (Node) node.refs[13];
		Element.setPosition(x, getY((Node) node.refs[13]), label);
	}

	public static int getCount(Node node) {
		// Modes 84, 161 and 241 keep their count in values[1]; every other mode counts the Vector
		// in refs[0].
		switch(node.mode) {
			case 84:
				return node.values[1];
			case 104:
				return ((Vector) node.refs[0]).size();
			case 125:
				return ((Vector) node.refs[0]).size();
			case 161:
				return node.values[1];
			case 201:
				return ((Vector) node.refs[0]).size();
			case 241:
				return node.values[1];
			default:
				return ((Vector) node.refs[0]).size();
		}
	}

	public static int computeLength(Node node) {
		long x = (long) node.values[0];
		long y = (long) node.values[1];
		long z = (long) node.values[2];
		// The squares are taken in long because an int product overflows once a component passes
		// 46340.
		long squared = x * x + y * y + z * z;
		long mask = -2305843009213693952L;

		// Scales the squared length down before taking the square root
		int shift;
		// The mask is negative, so >>= fills it with ones and each pass tests two more high bits;
		// shift therefore stays even and never exceeds 28.
		for(shift = 0; (squared & mask) == 0L && shift < 28; mask >>= 2) {
			shift += 2;
		}

		int bits = 32 - shift;
		int reduced = (int) (squared >> bits);
		// The direction of the final shift depends on whether bits reaches 16, since a Java shift
		// by a negative count would not reverse direction.
		return bits >= 16 ? Logic.sqrt(shift, reduced) << bits - 16 : Logic.sqrt(shift, reduced) >> 16 - bits;
	}

	public static boolean isNotTwo(Node node) {
		return 2 != node.values[3];
	}

	public static Node rebuildNode(Node source, Node holder) {
		Node result = (Node) holder.refs[1];
		Node target = (Node) holder.refs[1];
		// The previous child in refs[2] is disposed before a new one is created from source.
		if((Node) holder.refs[2] != null) {
			Logic.applyState(0, 0, target);
			Core.dispose(target);
			holder.refs[2] = null;
		}

		Node created = Core.create(source, (Node) holder.refs[0]);
		holder.refs[2] = created;
		Logic.attach((Node) holder.refs[2], result);
		Logic.attach((Node) holder.refs[3], result);
		Logic.attach((Node) holder.refs[4], result);
		return result;
	}

	public static boolean checkRange(short x, short y, short width, short height, Node node) {
		return Element.intersects(x, y, width, height, Element.getBoundsX(node), Core.getBoundsY(node), node);
	}

	public static void copyFields(Node source, Node target) {
		Core.readBase(source, target);
		target.attribute = Core.readShort(source);
		short first = Core.readShort(source);
		target.weights[0] = first;
		target.option = (short) (Core.readBoolean(source) ? 1 : 0);
		target.code = Logic.readByte(source);
		short count = Core.readShort(source);

		for(int index = 0; index < count; ++index) {
			Node child = (Node) Element.readObject((byte) -47, true, false, source);
			Core.append(target, child);
		}

	}

	public static int max(int first, int second) {
		return first > second ? first : second;
	}

	public static void applyTexture(int slot, int index, Node node) {
		Node target;
		if(slot == 5) {
			target = (Node) node.refs[4];
		} else {
			target = (Node) node.refs[3];
		}

		Node pool = (Node) ((Node) Element.getRoot().refs[9]).refs[7];
		Node entry = acquireFromPool(-2144796594, pool);
		Core.apply((Data) Element.getElement(index, (Node) entry.refs[0]), target);
		// The pooled entry is borrowed only for this call and always returned.
		releaseToPool(entry, pool);
	}

	public static void decrementBusy() {
		int[] counts = busyCounts;
		int index;
		// Index 1 counts the game thread and index 0 every other thread.
		if(Thread.currentThread() == instance.gameThread) {
			index = 1;
		} else {
			index = 0;
		}

		--counts[index];
	}

	public static boolean hasOtherFlags(int id, Node node) {
		Node list = (Node) ((Node) node.refs[10]).refs[5];

		for(int index = list.values[1] - 1; index >= 0; --index) {
			Element element = ((Element[]) list.refs[0])[index];
			if(element.id != id && (element.flags & 350) != 0) {
				return true;
			}
		}

		return false;
	}

	public static Node getSlot(int index, Node node) {
		return ((Node[]) node.refs[1])[Element.clamp(index, 32767, 0)];
	}

	/**
	 * Selection 0 or 1 shows that slot's selected image, 2 selects both and also entry 3, and -1
	 * hides the container.
	 */
	public static void updateSlots(int selection, Node node) {
		for(int index = 0; index < 2; ++index) {
			boolean selected;
			if(selection != index && selection != 2) {
				selected = false;
			} else {
				selected = true;
			}

			Logic.setVisible(selected, ((Node[]) node.refs[2])[index]);
			Node normal = ((Node[]) node.refs[1])[index];
			boolean unselected;
			if(!selected) {
				unselected = true;
			} else {
				unselected = false;
			}

			Logic.setVisible(unselected, normal);
		}

		boolean bothSelected;
		if(selection == 2) {
			bothSelected = true;
		} else {
			bothSelected = false;
		}

		Logic.setVisible(bothSelected, ((Node[]) node.refs[2])[3]);
		Node normalBoth = ((Node[]) node.refs[1])[3];
		boolean notBoth;
		if(!bothSelected) {
			notBoth = true;
		} else {
			notBoth = false;
		}

		Logic.setVisible(notBoth, normalBoth);
		Node container = (Node) node.refs[0];
		boolean hasSelection;
		if(selection != -1) {
			hasSelection = true;
		} else {
			hasSelection = false;
		}

		Logic.setVisible(hasSelection, container);
	}

	public static boolean isSlotReady(int index, Node node) {
		Node slot = ((Node[]) node.refs[2])[index];
		boolean reversed;
		if(Data.getDirection(slot) < 0) {
			reversed = true;
		} else {
			reversed = false;
		}

		// A reversed slot is ready once values[2] drops to 0 or below; otherwise it must reach its
		// threshold in refs[3].
		return (reversed ? (slot.values[2] > 0 ? false : true) : slot.values[2] >= ((int[]) node.refs[3])[index]) ? true : false;
	}

	public static void setFlag2(boolean enabled, Node node) {
		if(enabled) {
			Element.setMode((byte) 1, node);
		} else {
			Element.setMode((byte) 0, node);
		}

	}

	public static void copyData(Node source, Node destination, Node target) {
		if(target.dirty != 0) {
			Core.decompress(Element.getFormat(source), Core.getSize(source), (byte[]) source.refs[0], (byte[]) destination.refs[0], target);
		} else {
			Data.store((byte[]) source.refs[0], (byte[]) destination.refs[0], target);
		}

		// The source buffer reference in target is dropped once the data has been copied or
		// decompressed.
		target.refs[0] = null;
	}

	public static short getEndIndex(Node node) {
		// layer is the first index and flag the count, so 5 and 3 give 7; a count of 0 gives one
		// below the start.
		return (short) (node.layer + node.flag - 1);
	}

	public static void prepareFrame(Node node) {
		Data.prepare(node);
		Data.bind((Node) node.refs[23], (Node) node.refs[20]);
		Logic.setVisible(true, (Node) ((Node) ((Node) Element.getRoot().refs[9]).refs[5]).refs[3]);
		Element.setFrame((byte) 0, node);
		Core.setEnabled(false, (Node) node.refs[20]);
	}

	public static void readHeader(Node source, short[] header) {
		// Masking with 255 reads each byte as unsigned, 0 to 255.
		header[0] = (short) (Logic.readByte(source) & 255);
		header[1] = (short) (Logic.readByte(source) & 255);
		header[2] = (short) (Logic.readByte(source) & 255);
	}

	public static Node newBounds(Node node) {
		int[] sizes = (int[]) node.refs[1];
		return (byte) node.dirty != 0 ? new Node(sizes[0] + sizes[4], sizes[1] + sizes[5], sizes[2] + sizes[6], 132) : new Node(sizes[0], sizes[1], sizes[2], 132);
	}

	public static void pushToQueue(Node item, Node queue) {
		// values[2] counts how many times this item has been pushed.
		item.values[2] = item.values[2] + 1;
		if((Node) queue.refs[0] == null) {
			queue.refs[0] = item;
			queue.refs[1] = item;
		} else {
			// Each pushed item links back to the previous tail through refs[0]; refs[0] of the
			// queue is the oldest item, refs[1] the newest and values[0] the count.
			item.refs[0] = (Node) queue.refs[1];
			queue.refs[1] = item;
		}

		queue.values[0] = queue.values[0] + 1;
	}
}
