import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
	public static GameScreen renderer;
	public static float[] ambientColor;
	public static Transform cameraTransform;

	public static int frameCount;
	public boolean paused3;
	public static int pendingCount;

	/**
	 * Performs mode-specific initialization of the given entity, looking up
	 * its child nodes and storing them in its reference slots.
	 *
	 * @param currentState the entity to initialize, handled by its mode
	 */
	public static void handleState(Entity currentState) {
		Entity child;
		Entity[] children;
		Entity parent;

		switch (currentState.mode) {
		case 7:
			Quaternion.initSubViews(currentState);
			break;

		case 28:
		case 90:
		case 244:
		case 247:
			thesimspool.initLinks(currentState);
			break;

		case 37:
		case 129:
		case 133:
		case 228:
			Quaternion.refreshCachedNodes(currentState);
			child = (Entity) Blitter.nextOrAt(-1, (Entity) currentState.refs[2]);
			currentState.refs[18] = child;
			break;

		case 40:
		case 250:
			Quaternion.refreshCachedNodes(currentState);
			break;

		case 49:
			Entity containerA = (Entity) currentState.refs[1];
			parent = (Entity) containerA.refs[0];

			// Zeroed before the run of nextOrAt(-1, parent) calls. Those results are stored in
			// sequence, so statement order decides which goes to refs[3], refs[2], refs[0] and
			// children[0..9]. children needs at least 10 slots.
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[3] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[2] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[0] = child;

			children = (Entity[]) currentState.refs[4];
			for (int i = 0; i < 10; i++) {
				child = (Entity) Blitter.nextOrAt(-1, parent);
				children[i] = child;
			}
			break;

		case 56:
			Quaternion.updateIndex(currentState);
			break;

		case 71:
			child = (Entity) Blitter.nextOrAt(5, (Entity) currentState.refs[2]);
			currentState.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(6, (Entity) currentState.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			currentState.refs[20] = child;

			Quaternion.initSubViews(currentState);
			break;

		case 75:
			child = (Entity) Blitter.nextOrAt(32, (Entity) currentState.refs[2]);
			currentState.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(33, (Entity) currentState.refs[2]);
			child = new Entity(child, 485, 70);
			currentState.refs[27] = child;

			child = (Entity) Blitter.nextOrAt(8, (Entity) currentState.refs[2]);
			currentState.refs[30] = child;

			if (Quaternion.matchesId(2, currentState))
				currentState.values[12] = 5;
			else {
				int i = Quaternion.getSide(currentState);
				i = Blitter.classifyFrame(i);
				currentState.values[12] = i;
			}
			// level is 1 only when the count is positive.
			currentState.level = (short) (currentState.values[12] > 0 ? 1 : 0);

			// A count of 0 skips the loop, so 2000 / values[12] never divides by zero. With a
			// count of 5, each of ref29[0..4] gets 400. ref29 needs at least values[12] slots.
			for (int i = 0; i < currentState.values[12]; i++) {
				Entity entityA = (Entity) currentState.refs[2];
				entityA = (Entity) Blitter.nextOrAt(35 + i, entityA);

				Entity[] ref29 = (Entity[]) currentState.refs[29];
				ref29[i] = new Entity(entityA, 2000 / currentState.values[12], 70);
			}
			currentState.values[9] = 0;

			child = (Entity) Blitter.nextOrAt(40, (Entity) currentState.refs[2]);
			child = new Entity(child, 750, 70);
			currentState.refs[28] = child;

			child = (Entity) Blitter.nextOrAt(6, (Entity) currentState.refs[2]);
			currentState.refs[31] = child;

			// refs[31] is hidden as soon as it is looked up.
			GameScreen.setVisible(false, (Entity) currentState.refs[31]);

			child = (Entity) Blitter.nextOrAt(34, (Entity) currentState.refs[2]);
			child = new Entity(child, 3000, 70);
			currentState.refs[25] = child;

			Quaternion.initSubViews(currentState);
			break;

		case 97:
			Quaternion.refreshCachedNodes(currentState);

			child = (Entity) Blitter.nextOrAt(6, (Entity) currentState.refs[2]);
			child = new Entity(child, 2800, 70);
			currentState.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(7, (Entity) currentState.refs[2]);
			child = new Entity(child, 2800, 70);
			currentState.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(8, (Entity) currentState.refs[2]);
			child = new Entity(child, 2800, 70);
			currentState.refs[21] = child;

			child = (Entity) Blitter.nextOrAt(3, (Entity) currentState.refs[2]);
			currentState.refs[18] = child;
			break;

		case 101:
			child = (Entity) Blitter.getCurrent().refs[9];
			child = (Entity) child.refs[7];
			child = thesimspool.buildChildTree(622611, child);
			currentState.refs[33] = child;

			child = (Entity) currentState.refs[33];
			parent = (Entity) child.refs[0];

			Entity slot;
			Quaternion dest;
			Quaternion source;

			child = (Entity) Blitter.nextOrAt(36, parent);
			slot = ((Entity[]) currentState.refs[31])[14];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(37, parent);
			dest = ((Quaternion[]) currentState.refs[27])[14];
			source = GameScreen.selectChild(child);
			// The Quaternion held in refs[27] is overwritten field by field, not replaced, so any
			// holder of that object sees the new values. The same pair pattern fills slots 15, 0,
			// 16, 17, 18 and 19, with each pair of ids feeding one slot index.
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(34, parent);
			slot = ((Entity[]) currentState.refs[31])[15];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(35, parent);
			dest = ((Quaternion[]) currentState.refs[27])[15];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(38, parent);
			slot = ((Entity[]) currentState.refs[31])[0];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(39, parent);
			dest = ((Quaternion[]) currentState.refs[27])[0];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(40, parent);
			slot = ((Entity[]) currentState.refs[31])[16];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(41, parent);
			dest = ((Quaternion[]) currentState.refs[27])[16];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(42, parent);
			slot = ((Entity[]) currentState.refs[31])[17];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(43, parent);
			dest = ((Quaternion[]) currentState.refs[27])[17];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(44, parent);
			slot = ((Entity[]) currentState.refs[31])[18];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(45, parent);
			dest = ((Quaternion[]) currentState.refs[27])[18];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			child = (Entity) Blitter.nextOrAt(46, parent);
			slot = ((Entity[]) currentState.refs[31])[19];
			Quaternion.copyState(GameScreen.getOwner(child), slot);
			child = (Entity) Blitter.nextOrAt(47, parent);
			dest = ((Quaternion[]) currentState.refs[27])[19];
			source = GameScreen.selectChild(child);
			dest.w = source.w;
			dest.x = source.x;
			dest.y = source.y;
			dest.z = source.z;

			// Ids 56 to 65 alternate between refs[38] and refs[35], filling index 0 to 4 of each.
			child = (Entity) Blitter.nextOrAt(56, parent);
			((Entity[]) currentState.refs[38])[0] = child;

			child = (Entity) Blitter.nextOrAt(57, parent);
			((Entity[]) currentState.refs[35])[0] = child;

			child = (Entity) Blitter.nextOrAt(58, parent);
			((Entity[]) currentState.refs[38])[1] = child;

			child = (Entity) Blitter.nextOrAt(59, parent);
			((Entity[]) currentState.refs[35])[1] = child;

			child = (Entity) Blitter.nextOrAt(60, parent);
			((Entity[]) currentState.refs[38])[2] = child;

			child = (Entity) Blitter.nextOrAt(61, parent);
			((Entity[]) currentState.refs[35])[2] = child;

			child = (Entity) Blitter.nextOrAt(62, parent);
			((Entity[]) currentState.refs[38])[3] = child;

			child = (Entity) Blitter.nextOrAt(63, parent);
			((Entity[]) currentState.refs[35])[3] = child;

			child = (Entity) Blitter.nextOrAt(64, parent);
			((Entity[]) currentState.refs[38])[4] = child;

			child = (Entity) Blitter.nextOrAt(65, parent);
			((Entity[]) currentState.refs[35])[4] = child;

			child = (Entity) Blitter.nextOrAt(54, parent);
			currentState.refs[36] = child;

			child = (Entity) Blitter.nextOrAt(55, parent);
			currentState.refs[37] = child;
			break;

		case 112:
			child = (Entity) Blitter.nextOrAt(14, (Entity) currentState.refs[2]);
			currentState.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(15, (Entity) currentState.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			currentState.refs[20] = child;

			for (int i = 0; i < 6; i++) {
				((ActorMotion[]) currentState.refs[27])[i] = (ActorMotion) Blitter.nextOrAt(22 + i,
						(Entity) currentState.refs[2]);
			}
			Quaternion.initSubViews(currentState);
			break;

		case 123:
			child = (Entity) currentState.refs[0];
			// Both lookups start from refs[0].refs[0]. Id 0 goes to refs[2] and id 1 to refs[1].
			child = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(0, child);
			currentState.refs[2] = child;

			child = (Entity) currentState.refs[0];
			child = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(1, child);
			currentState.refs[1] = child;
			break;

		case 127:
			child = (Entity) Blitter.nextOrAt(6, (Entity) currentState.refs[2]);
			currentState.refs[19] = child;

			child = (Entity) Blitter.nextOrAt(7, (Entity) currentState.refs[2]);
			child = Quaternion.getNodeAt(0, child);
			currentState.refs[20] = child;

			child = (Entity) Blitter.nextOrAt(5, (Entity) currentState.refs[2]);
			currentState.refs[25] = child;

			Quaternion.initSubViews(currentState);
			break;

		case 165:
			Quaternion.updateIndex(currentState);

			child = (Entity) currentState.refs[4];
			parent = (Entity) child.refs[0];

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[14] = child;

			((Entity) currentState.refs[14]).enabled = 1;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[15] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[13] = child;

			// i * 5 + j runs 0 to 14, so refs[5] and refs[16] each need 15 entries. The two passes
			// take 30 consecutive results from parent in this order.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					short[] rows = (short[]) Blitter.nextOrAt(-1, parent);
					((short[][]) currentState.refs[5])[i * 5 + j] = rows;
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					short[] rows = (short[]) Blitter.nextOrAt(-1, parent);
					((short[][]) currentState.refs[16])[i * 5 + j] = rows;
				}
			}
			Entity nodeF = (Entity) currentState.refs[12];
			parent = (Entity) nodeF.refs[0];

			// Zeroed before the -1 lookups from this second parent. refs[10] and refs[11] are then
			// filled interleaved, three entries each.
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[6] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[8] = child;

			for (int i = 0; i < 3; i++) {
				((Entity[]) currentState.refs[10])[i] = (Entity) Blitter.nextOrAt(-1, parent);
				((Entity[]) currentState.refs[11])[i] = (Entity) Blitter.nextOrAt(-1, parent);
			}
			// refs[9] is built only when absent, so running this mode again keeps the existing
			// object and its frame.
			if (currentState.refs[9] == null) {
				child = new Entity(207);
				currentState.refs[9] = child;

				thesimspool.configureState(3072, (Entity) currentState.refs[9]);

				parent = (Entity) currentState.refs[9];

				Quaternion.setFrame(ActorMotion.getRows((Entity) currentState.refs[8]),
						((Entity) currentState.refs[8]).flag, parent);
			}
			break;

		case 173:
			thesimspool.initLinks(currentState);
			Entity nodeF1 = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];

			// Recurses using the mode of refs[13], which must be non-null here.
			thesimspool.handleState((Entity) currentState.refs[13]);
			Quaternion.bindLinks((Entity) currentState.refs[2], (Entity) currentState.refs[12]);

			// The loop bound is refs[14].values[7], so refs[14].refs[4] must hold at least that
			// many entries.
			for (int i = 0; i < ((Entity) currentState.refs[14]).values[7]; i++) {
				Entity nodeF4 = ((Entity[]) ((Entity) currentState.refs[14]).refs[4])[i];

				if (Quaternion.isKind78(nodeF4)) {
					Quaternion.bindLinks(thesimspool.buildChildTree(294921, nodeF1), nodeF4);
				}
			}
			// refs[16] needs 49 slots, filled from ids 19 to 67.
			for (int i = 0; i < 49; i++) {
				((ActorMotion[]) currentState.refs[16])[i] = (ActorMotion) Blitter.nextOrAt(19 + i,
						(Entity) currentState.refs[2]);
			}
			GameScreen.initSpriteRefs((Entity) currentState.refs[19]);

			Quaternion.bindLinks((Entity) currentState.refs[2], (Entity) currentState.refs[7]);

			Entity entityC = thesimspool.buildChildTree(393228, nodeF1);
			Quaternion.bindLinks((Entity) entityC.refs[0], (Entity) currentState.refs[8]);
			thesimspool.handleState2(entityC, nodeF1);

			Quaternion.bindLinks((Entity) currentState.refs[2], (Entity) currentState.refs[9]);

			parent = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[0];
			ActorMotion.copyEntry((Entity) ((Entity) currentState.refs[11]).refs[0], 0, 4, 11, parent);

			Entity rootNode = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
			// Values 4 and 5 put id 179 in refs[17] and id 180 in refs[18]. Values 6, 8 and 9 swap
			// them. Any other value leaves both untouched, so attachLoader then gets whatever
			// refs[18] already held.
			switch (thesimspool.getCurrentValue()) {
			case 4:
			case 5:
				child = (Entity) Blitter.nextOrAt(179, (Entity) currentState.refs[2]);
				currentState.refs[17] = child;

				child = (Entity) Blitter.nextOrAt(180, (Entity) currentState.refs[2]);
				currentState.refs[18] = child;
				break;

			case 6:
			case 8:
			case 9:
				child = (Entity) Blitter.nextOrAt(179, (Entity) currentState.refs[2]);
				currentState.refs[18] = child;

				child = (Entity) Blitter.nextOrAt(180, (Entity) currentState.refs[2]);
				currentState.refs[17] = child;
				break;
			}
			Entity tree = thesimspool.buildChildTree(-2144468912, rootNode);
			// loader is read from tree before handleState2 runs on tree.
			ActorMotion loader = (ActorMotion) Blitter.nextOrAt(2, (Entity) tree.refs[0]);
			thesimspool.handleState2(tree, rootNode);

			Quaternion.attachLoader(loader, (Entity) currentState.refs[18]);
			break;

		case 196:
			Entity containerB = (Entity) currentState.refs[3];
			parent = (Entity) containerB.refs[0];

			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[7] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[8] = child;

			for (int i = 0; i < 7; i++) {
				Quaternion.bindLinks(parent, ((Entity[]) currentState.refs[1])[i]);
			}
			break;

		case 237:
			Entity treeRoot = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
			Entity treeNode = thesimspool.buildChildTree(851994, treeRoot);

			parent = (Entity) treeNode.refs[0];
			parent.values[3] = 0;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[6] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[2] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[7] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[9] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[8] = child;

			child = (Entity) Blitter.nextOrAt(-1, parent);
			currentState.refs[10] = child;

			for (int i = 0; i < 7; i++) {
				Quaternion.bindLinks(parent, ((Entity[]) currentState.refs[4])[i]);
			}
			thesimspool.handleState2(treeNode, treeRoot);
			break;

		// 253 takes the same path as any unlisted mode.
		case 253:
		default:
			Quaternion.refreshCachedNodes(currentState);

			child = (Entity) Blitter.nextOrAt(-1, (Entity) currentState.refs[2]);
			currentState.refs[18] = child;
			break;
		}
	}

	/**
	 * Each call replaces refs[4] with a new Entity(189), dropping any earlier list. weights[1]
	 * stores active as 1 or 0.
	 */
	public static void initState(boolean active, Entity entity) {
		ActorMotion.resetState2(entity);

		entity.values[3] = 0;
		entity.values[6] = 1000;

		Entity list = new Entity(189);
		entity.refs[4] = list;

		entity.weights[1] = (short) (active ? 1 : 0);
	}

	/**
	 * Computes a clamped, rotated vector into the first entity from the
	 * rotations and vectors held by the second one; zeroes it when the
	 * second one's dirty flag is 0.
	 *
	 * @param color  the entity whose first three values receive the result
	 * @param params the entity holding the rotations, vectors and limits
	 */
	public static void applyLighting(Entity color, Entity params) {
		// A dirty flag of 0 zeroes the output and returns before params.refs[1] is rewritten, so
		// that slot keeps its earlier value.
		if (params.dirty == 0) {
			color.values[0] = 0;
			color.values[1] = 0;
			color.values[2] = 0;
			return;
		}

		Quaternion rotation = GameScreen.selectChild((Entity) params.refs[0]);

		Quaternion target = (Quaternion) params.refs[1];
		Quaternion inverse = obtainRect();

		int x = rotation.x;
		int y = rotation.y;
		int z = rotation.z;
		int w = rotation.w;
		// Builds the reciprocal of the squared norm in 28-bit fixed point. Each square is shifted
		// back by 28, and 2^62 / sum >> 6 equals 2^56 / sum. For a unit rotation the sum is 2^28
		// and scale is 2^28 (1.0), so the inverse below equals the conjugate. A zero rotation
		// makes the divisor 0 and throws ArithmeticException.
		int scale = (int) (4611686018427387904L / ((int) ((long) x * x >> 28) + (int) ((long) y * y >> 28)
				+ (int) ((long) z * z >> 28) + (int) ((long) w * w >> 28)) >> 6);

		// Conjugate times scale gives the inverse of rotation. It is written into params.refs[1],
		// which the later rotateVector calls read, so this must stay ahead of them.
		inverse.w = (int) ((long) rotation.w * scale >> 28);
		inverse.x = (int) ((long) -scale * rotation.x >> 28);
		inverse.y = (int) ((long) -scale * rotation.y >> 28);
		inverse.z = (int) ((long) -scale * rotation.z >> 28);

		target.w = inverse.w;
		target.x = inverse.x;
		target.y = inverse.y;
		target.z = inverse.z;

		Entity dest = (Entity) params.refs[10];

		Entity source = (Entity) params.refs[0];
		source = (Entity) source.refs[5];
		Quaternion.rotateVector(dest, source.values[0], source
				.values[1], source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[9];
		source = (Entity) params.refs[14];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, rotation);

		dest = (Entity) params.refs[11];
		source = (Entity) params.refs[17];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, rotation);

		dest = (Entity) params.refs[15];
		source = (Entity) params.refs[14];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[16];
		source = (Entity) params.refs[17];
		Quaternion.rotateVector(dest, source.values[0], source.values[1],
				source.values[2], 16, (Quaternion) params.refs[1]);

		dest = (Entity) params.refs[8];
		// refs[8] is filled from refs[15] and refs[16] here, and the factorZ and factorX lines
		// below read it.
		Quaternion.copyState(Blitter.normalizeCrossProduct((Entity) params.refs[15], 16, (Entity) params.refs[16]),
				dest);

		// 205887 is pi in 16.16 fixed point
		dest = (Entity) params.refs[8];
		// factorZ is pi/2 minus the returned value, with 205887 >> 1 = 102943. Its sine scales
		// both factorX and factorY below, so this line must come first.
		int factorZ = -(Blitter.isClear(16,
				Blitter.disposeAll(Blitter.dotProductShift(thesimspool.createMask(16), 16, dest))) - (205887 >> 1));
		dest = (Entity) params.refs[8];
		int factorX = (int) ((long) (Blitter.isClear(16,
				Blitter.disposeAll(Blitter.dotProductShift(Blitter.shiftedVector(16), 16, dest))) - (205887 >> 1))
				* GameScreen.fixedSin(16, factorZ) >> 16);

		// This copies refs[15] with y set to 0 before normalizing, so factorY depends only on the
		// x and z parts. The sign of the normalized x then sets the sign of factorY.
		dest = (Entity) params.refs[13];
		source = (Entity) params.refs[15];
		dest.values[0] = source.values[0];
		dest.values[1] = 0;
		dest.values[2] = source.values[2];

		ActorMotion.normalizeVector(16, dest);
		dest = (Entity) params.refs[13];
		int factorY = Blitter.isClear(16, Blitter.disposeAll(
				Blitter.dotProductShift(Blitter.negatedCopy(Blitter.shiftedVector(16)), 16, dest)));
		factorY = (int) ((long) factorY * GameScreen.fixedSin(16, factorZ) >> 16);
		factorY = (int) ((long) factorY * GameScreen.fixedSin(16, factorX) >> 16);
		if (((Entity) params.refs[13]).values[0] < 0)
			factorY = -factorY;

		int[] result = color.values;

		// Output is an offset plus a base. The offset is refs[5] scaled by the three factors. The
		// base is refs[4] scaled per component by refs[10]. Each product is shifted back by 16.
		int offsetX = (int) ((long) ((Entity) params.refs[5]).values[0] * factorX >> 16);
		int offsetY = (int) ((long) ((Entity) params.refs[5]).values[1] * factorY >> 16);
		int offsetZ = (int) ((long) ((Entity) params.refs[5]).values[2] * factorZ >> 16);
		int baseX = (int) ((long) ((Entity) params.refs[4]).values[0]
				* ((Entity) params.refs[10]).values[0] >> 16);
		int baseY = (int) ((long) ((Entity) params.refs[4]).values[1]
				* ((Entity) params.refs[10]).values[1] >> 16);
		int baseZ = (int) ((long) ((Entity) params.refs[4]).values[2]
				* ((Entity) params.refs[10]).values[2] >> 16);
		result[0] = (offsetX + baseX);
		result[1] = (offsetY + baseY);
		result[2] = (offsetZ + baseZ);

		// Each component is capped by refs[6] and then floored by refs[7], both scaled by
		// params.values[0] in 16.16. For example, a cap of 65536 with values[0] = 32768 limits the
		// component to 32768. The floor runs last, so it wins where it exceeds the cap.
		if (color.values[0] > (int) ((long) ((Entity) params.refs[6]).values[0] * params.values[0] >> 16))
			color.values[0] = (int) ((long) ((Entity) params.refs[6]).values[0] * params.values[0] >> 16);
		if (color.values[1] > (int) ((long) ((Entity) params.refs[6]).values[1] * params.values[0] >> 16))
			color.values[1] = (int) ((long) ((Entity) params.refs[6]).values[1] * params.values[0] >> 16);
		if (color.values[2] > (int) ((long) ((Entity) params.refs[6]).values[2] * params.values[0] >> 16))
			color.values[2] = (int) ((long) ((Entity) params.refs[6]).values[2] * params.values[0] >> 16);
		if (color.values[0] < (int) ((long) ((Entity) params.refs[7]).values[0] * params.values[0] >> 16))
			color.values[0] = (int) ((long) ((Entity) params.refs[7]).values[0] * params.values[0] >> 16);
		if (color.values[1] < (int) ((long) ((Entity) params.refs[7]).values[1] * params.values[0] >> 16))
			color.values[1] = (int) ((long) ((Entity) params.refs[7]).values[1] * params.values[0] >> 16);
		if (color.values[2] < (int) ((long) ((Entity) params.refs[7]).values[2] * params.values[0] >> 16)) {
			color.values[2] = (int) ((long) ((Entity) params.refs[7]).values[2] * params.values[0] >> 16);
		}
		// The clamp applies before rotation. The result is then rotated by rotation and negated in
		// place, so the stored vector has the opposite signs of the rotated, clamped one.
		Quaternion.rotateVector(color, color.values[0], color.values[1], color.values[2], 16, rotation);

		Quaternion.copyState(Blitter.negatedCopy(color), color);
	}

	/**
	 * Writes the conjugate. dest may be the same object as source, because each field is read
	 * before it is written. It equals the inverse only for a unit rotation; applyLighting divides
	 * by the squared norm instead.
	 */
	public static void copyInverseRotation(Quaternion dest, Quaternion source) {
		dest.w = source.w;
		dest.x = (-source.x);
		dest.y = (-source.y);
		dest.z = (-source.z);
	}
}
