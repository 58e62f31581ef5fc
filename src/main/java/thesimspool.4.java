import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
	public String label;
	public static float[] matrixValues;
	public static Node currentNode;
	public static float[] tempValues;
	public static Transform transform;
	public static boolean started;
	public volatile boolean running;
	public static int counter;
	public static Transform cameraTransform;
	public static Object lock;
	public static Node rootNode;
	public static Node[] nodes;
	public boolean paused;

	// Releases the node, walking down the chain of linked nodes (mode 212) first.
	public static void dispose(Node node) {
		if (node.mode != 212) {
			Calc.clear(node);
			Body.release(node);
			node.dirty = 0;
			return;
		}
		// A mode-212 node is not itself cleared or released. Only the first non-212 node down the
		// chain is. Each link is detached and unlinked before the recursion.
		Logic.detach((Node)node.refs[0]);
		Calc.unlink((Node)node.refs[0]);
		dispose((Node)node.refs[0]);
	}

	// Balls 1-7 form group 0, balls 9-15 group 1; anything else has no group.
	public static int groupOf(int number) {
		if (1 <= number && number <= 7) {
			return 0;
		}
		if (9 <= number && number <= 15) {
			return 1;
		}
		return -1;
	}

	public static void update(Node node) {
		short mode = node.mode;
		if (mode != 41) {
			if (mode != 78) {
				return;
			}
			// Choose the best shot: direct pots first, then combinations, then bank shots.
			int first = 1;
			int last = 15;
			Node table = Logic.current((Node)((Node)Body.root().refs[9]).refs[8]);
			Node layout = (Node)table.refs[5];
			int group = node.values[0];
			Node progress = (Node)table.refs[6];
			int level = getDepth(table);
			// Depths 0 and 1 limit the range to the player's group, or to the 8 alone once that
			// group is cleared. Depth 2 tries balls 1 to 9, and every other depth tries 1 to 15.
			if (level != 0 && level != 1) {
				if (getDepth(table) == 2) {
					last = 9;
				}
			} else {
				boolean solidsCleared = Body.isGroupCleared(0, progress);
				boolean stripesCleared = Body.isGroupCleared(1, progress);
				boolean cleared;
				if (group == 0) {
					cleared = solidsCleared;
					last = 7;
				} else {
					cleared = stripesCleared;
					if (group == 1) {
						first = 9;
					}
				}
				if (cleared || group == -1 && solidsCleared && stripesCleared) {
					first = 8;
					last = 8;
				}
			}
			Body cue = ((Body[])layout.refs[0])[0];
			Node best = (Node)node.refs[3];
			int end = last;
			// A dirty flag of 0 means no shot is stored yet. After the combination search, this
			// flag decides whether bank shots are tried.
			best.dirty = 0;
			Node balls = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
			for (int number = first; number <= end; number++) {
				if (cue.flag != number && isOnTable(number)) {
					Body target = ((Body[])balls.refs[0])[number];
					for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
						Body pocket = ((Body[])balls.refs[2])[pocketIndex];
						if (!isAutoShot() && Calc.isShowing(node)) {
							Body.computeAim(target, pocket, (Body)node.refs[5], node);
							Logic.updateBody(target, node);
						}
						if (Logic.isClearPath(cue, target, pocket, node)) {
							int score = Calc.scoreShot(cue, target, pocket, node);
							if (Data.isBetter(score, best)) {
								Data.store(score, cue, target, pocket, best, node);
							}
						}
					}
					// At depth 2 only the first eligible ball on the table is tried.
					if (getDepth(Logic.current((Node)((Node)Body.root().refs[9]).refs[8])) == 2) {
						break;
					}
				}
			}
			Node combo = new Node(121);
			// When the range holds a single ball, no combination is possible, so the search is
			// skipped.
			if (first != last) {
				int from = first;
				int to = last;
				Node comboBalls = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
				Body cueBall = ((Body[])comboBalls.refs[0])[0];
				// The bound is strict, so the last ball in the range never carries a combination.
				for (int number = first; number < to; number++) {
					if (isOnTable(number)) {
						Body carrier = ((Body[])comboBalls.refs[0])[number];
						Node[] candidates = (Node[])node.refs[4];
						int count = 0;
						Node innerBalls = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
						for (int other = from; other <= to; other++) {
							// Here first never equals last, so this only excludes ball 8 as the
							// second ball.
							if (from == to || other != 8) {
								Body otherBall = ((Body[])innerBalls.refs[0])[other];
								int present;
								if ((otherBall.flagBits & 0x1f) != 0) {
									present = 1;
								} else {
									present = 0;
								}
								if (present != 0 && carrier.flag != other) {
									for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
										Body pocket = ((Body[])innerBalls.refs[2])[pocketIndex];
										if (Logic.isClearPath(carrier, otherBall, pocket, node)) {
											// Each clear pass/pocket pair takes the next candidate
											// slot. The candidate array must hold one entry per
											// such pair.
											Data.store(Calc.scoreShot(carrier, otherBall, pocket, node), carrier, otherBall, pocket, candidates[count], node);
											count++;
										}
									}
								}
							}
						}
						int total = count;
						for (int index = 0; index < total; index++) {
							Node candidate = ((Node[])node.refs[4])[index];
							Body hitBall = ((Body[])comboBalls.refs[0])[number];
							// The candidate's level, read as a byte, is used as a ball index.
							Body nextBall = ((Body[])comboBalls.refs[0])[(byte)candidate.level];
							if (!isAutoShot() && Calc.isShowing(node)) {
								Body.computeAim(hitBall, (Body)candidate.refs[1], (Body)node.refs[5], node);
								Logic.updateBody(hitBall, node);
							}
							if (Logic.isClearPath(cueBall, hitBall, nextBall, node)) {
								// The score is scaled by the candidate's 16.16 factor, so a factor
								// of 32768 halves it.
								int score = (int)((long)Calc.scoreShot(cueBall, hitBall, nextBall, node) * candidate.values[3] >> 16);
								int aiLevel = getDepth(Logic.current((Node)((Node)Body.root().refs[9]).refs[8]));
								// At depth 2 a combination whose next ball is 9 wins outright the
								// first time. After that, only a better ball-9 combination
								// replaces it.
								if (aiLevel == 2 && (byte)combo.level == 9) {
									if (nextBall.flag == 9 && Data.isBetter(score, combo)) {
										Data.store(score, cueBall, hitBall, (Body)candidate.refs[1], combo, node);
									}
								} else if (aiLevel == 2 && nextBall.flag == 9) {
									Data.store(score, cueBall, hitBall, (Body)candidate.refs[1], combo, node);
								} else if (Data.isBetter(score, combo)) {
									Data.store(score, cueBall, hitBall, (Body)candidate.refs[1], combo, node);
								}
							}
						}
						if (getDepth(Logic.current((Node)((Node)Body.root().refs[9]).refs[8])) == 2) {
							break;
						}
					}
				}
				// The combination also replaces the best shot at depth 2 when it involves ball 9
				// and scores above 45875 (about 0.70 in 16.16).
				if (combo.dirty != 0 && (Data.isBetter(combo.values[3], (Node)node.refs[3]) || getDepth(table) == 2 && (byte)combo.flag == 9 && combo.values[3] > 45875)) {
					Data.copyShot(combo, (Node)node.refs[3]);
				}
			}
			if (((Node)node.refs[3]).dirty == 0) {
				Node bank = new Node(217);
				int bankEnd = last;
				bank.dirty = 0;
				Node bankBalls = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
				for (int number = first; number <= bankEnd; number++) {
					if (cue.flag != number && isOnTable(number)) {
						Body target = ((Body[])bankBalls.refs[0])[number];
						for (int pocketIndex = 0; pocketIndex < 6; pocketIndex++) {
							Body pocket = ((Body[])bankBalls.refs[2])[pocketIndex];
							if (!isAutoShot() && Calc.isShowing(node)) {
								Body.computeAim(target, pocket, (Body)node.refs[5], node);
								Logic.updateBody(target, node);
							}
							// Each cushion is tried twice: first with the object ball banking,
							// then with the cue ball banking first.
							for (int side = 0; side < 4; side++) {
								Body bounce = (Body)node.refs[6];
								Body cushion = ((Body[])bankBalls.refs[1])[side];
								Calc.reflect(target.x, target.y, pocket.x2, pocket.y2, cushion, bounce, node);
								Node cells = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
								int valid;
								if (Logic.cellAt(bounce.x, bounce.y, cells) != 7) {
									valid = 0;
								} else {
									Body.computeAim(target, bounce, (Body)node.refs[5], node);
									if (Data.canPass(cue, target, bounce, true, node) && Data.canPass(target, bounce, pocket, false, node)) {
										valid = 1;
									} else {
										valid = 0;
									}
								}
								if (valid != 0) {
									int score = Calc.scoreBankShot(cue, bounce, target, pocket, false, node);
									if (Data.isBetter(score, bank)) {
										Body.recordBankShot(score, cue, target, pocket, bounce, false, bank, node);
									}
								} else if (bank.dirty == 0 && !Data.isBlocked(cue, target, node) && Logic.cellAt(bounce.x2, bounce.y2, bankBalls) == 7) {
									Body.recordBankShot(0, cue, target, pocket, bounce, false, bank, node);
									bank.values[2] = 49152;
								}
								Body.computeAim(target, pocket, (Body)node.refs[5], node);
								Calc.reflect(cue.x, cue.y, ((Body)node.refs[5]).x, ((Body)node.refs[5]).y, cushion, bounce, node);
								Node cueCells = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
								if (Logic.cellAt(bounce.x, bounce.y, cueCells) == 7 && Data.canPass(cue, bounce, target, false, node)
										&& Data.canPass(bounce, target, pocket, true, node)) {
									int score = Calc.scoreBankShot(cue, bounce, target, pocket, true, node);
									if (Data.isBetter(score, bank)) {
										Body.recordBankShot(score, cue, target, pocket, bounce, true, bank, node);
									}
								} else if (bank.dirty == 0 && Logic.cellAt(bounce.x2, bounce.y2, bankBalls) == 7) {
									Body.recordBankShot(0, cue, target, pocket, bounce, true, bank, node);
									bank.values[2] = 49152;
								}
							}
						}
						if (getDepth(Logic.current((Node)((Node)Body.root().refs[9]).refs[8])) == 2) {
							break;
						}
					}
				}
				// This is copied even when no bank shot was found.
				Data.copyShot(bank, (Node)node.refs[3]);
			}
			Node shotBalls = (Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5];
			Node shotNode = (Node)node.refs[0];
			shotNode.values[4] = 0;
			shotNode.dirty = 1;
			Node spinNode = (Node)node.refs[0];
			spinNode.values[5] = 0;
			spinNode.dirty = 1;
			boolean autoShot = isAutoShot();
			if (autoShot) {
				Calc.aimDirect(node);
			} else if (Calc.isShowing(node)) {
				Body.showAim(0, ((Node)node.refs[3]).values[0], ((Node)node.refs[3]).values[1], false, false, shotBalls);
			}
			// Auto shots use power 65536 (1.0). Other shots take the power from the stored shot.
			if (autoShot) {
				((Node)node.refs[0]).values[3] = 65536;
			} else {
				((Node)node.refs[0]).values[3] = ((Node)node.refs[3]).values[2];
				// Roll against the accuracy range to decide whether the shot goes astray.
				short roll = Calc.random((short)0, (short)100);
				// The table holds a low/high pair per level, at indices level*2 and level*2+1.
				// Each is shifted into 16.16 before use.
				int high = ((int[])((Node)node.refs[2]).refs[0])[node.values[2] * 2 + 1] << 16;
				int low = ((int[])((Node)node.refs[2]).refs[0])[node.values[2] * 2] << 16;
				// The hit threshold is low + (high - low) * accuracy, with accuracy in 16.16 and
				// the result shifted back to a whole percent. Adding happens before the final
				// shift. With low 60, high 90 and accuracy 32768 (0.5), the threshold is 75, so
				// any roll above 75 misses.
				if (roll > (int)((long)((high - low) / 100) * (((Node)node.refs[3]).values[3] * 100) >> 16) + low >> 16) {
					// A missed shot gets a random angle and a small push of 1311 and 1966 (about
					// 0.02 and 0.03) on the direction.
					short angle = Calc.random((short)0, (short)31457);
					Node missNode = (Node)node.refs[0];
					missNode.values[2] = 16384;
					missNode.values[1] = angle;
					((Node)((Node)node.refs[3]).refs[0]).values[0] = ((Node)((Node)node.refs[3]).refs[0]).values[0] + 1311;
					((Node)((Node)node.refs[3]).refs[0]).values[2] = ((Node)((Node)node.refs[3]).refs[0]).values[2] + 1966;
				} else {
					Node exactNode = (Node)node.refs[0];
					exactNode.values[2] = 0;
					exactNode.values[1] = 0;
				}
				int length = Data.magnitude(16, (Node)((Node)node.refs[3]).refs[0]);
				// A zero-length direction would divide by zero below, so the direction is rebuilt
				// from the target ball and the aim body instead.
				if (length == 0) {
					Body targetBall = ((Body[])((Node)Logic.current((Node)((Node)Body.root().refs[9]).refs[8]).refs[5]).refs[0])[(byte)((Node)node.refs[3]).level];
					int targetX = targetBall.x2;
					int targetY = targetBall.y2;
					Body aimBody = (Body)((Node)node.refs[3]).refs[1];
					int dx = targetX - aimBody.x2;
					int dy = targetY - aimBody.y2;
					// Fixed-point normalisation of (dx, dy).
					int inverse = (int)(4611686018427387904L
							/ Calc.sqrt(16, (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16)) >> 30);
					int unitX = (int)((long)inverse * dx >> 16);
					int unitY = (int)((long)inverse * dy >> 16);
					((Node)((Node)node.refs[3]).refs[0]).values[0] = unitX;
					((Node)((Node)node.refs[3]).refs[0]).values[1] = 0;
					((Node)((Node)node.refs[3]).refs[0]).values[2] = unitY;
					((Node)((Node)node.refs[3]).refs[0]).values[1] = 0;
					applyVector((Node)((Node)node.refs[3]).refs[0], (Node)node.refs[0]);
				} else {
					Node shotTarget = (Node)node.refs[0];
					Node direction = (Node)((Node)node.refs[3]).refs[0];
					// Each component is shifted left 16 before dividing, so the quotient stays in
					// 16.16.
					applyVector(Calc.vector((int)(((long)direction.values[0] << 16) / length), (int)(((long)direction.values[1] << 16) / length),
							(int)(((long)direction.values[2] << 16) / length)), shotTarget);
				}
			}
			Data.setReady(true, Logic.current((Node)((Node)Body.root().refs[9]).refs[8]));
			return;
		}
		// Loading sequence, advanced stage by stage; the reached stage is stored back in the node.
		Node root = Body.root();
		Node loader = (Node)((Node)root.refs[9]).refs[10];
		int stage;
		int initial = stage = node.values[0];
		Node assets = (Node)((Node)root.refs[9]).refs[15];
		if (initial == 0 && isReady((Node)((Node)root.refs[9]).refs[7])) {
			Data.load(loader);
			stage = 1;
		}
		// Stage 1 jumps to 3, and the else-if means stage 3 only runs on a later call. Stages from
		// 4 on can run in the same call they are reached.
		if (stage == 1) {
			if (Calc.isLoaded(loader)) {
				Calc.setEnabled(true, loader);
				stage = 3;
			}
		} else if (stage == 3) {
			Node players = (Node)((Node)root.refs[9]).refs[4];
			Data.evaluate(0, (Node)players.refs[0]);
			Data.evaluate(0, (Node)players.refs[1]);
			// Slot 0 ends up with the player whose values[1] is larger, and stays as it is on a
			// tie. Slot 1 is always cleared.
			if (((Node)players.refs[1]).values[1] > ((Node)players.refs[0]).values[1]) {
				Data.copy((Data)((Node)players.refs[0]).refs[1], (Data)((Node)players.refs[1]).refs[1]);
				players.refs[0] = null;
				players.refs[0] = (Node)players.refs[1];
				players.refs[1] = null;
			} else {
				Data.copy((Data)((Node)players.refs[1]).refs[1], (Data)((Node)players.refs[0]).refs[1]);
				players.refs[1] = null;
			}
			Body.setActive(0, players);
			stage = 4;
		}
		if (stage == 4) {
			Node settings = (Node)((Node)root.refs[9]).refs[19];
			Object pending = null;
			short track = Data.playingTrack();
			if (!isSoundOff(settings) && track != 2 && track != 1 && track != menuTrack()) {
				Data.play(track);
			}
			Data.load(assets);
			stage = 5;
		}
		if (stage == 5 && Calc.isLoaded(assets)) {
			Logic.finishLoad(assets);
			stage = 6;
		}
		if (stage == 6) {
			Node created = Logic.createNode();
			Node child = Data.child(3, (Node)((Node)root.refs[9]).refs[4]);
			prepare(created);
			Calc.attach(child, created);
			stage = 7;
		}
		if (stage == 7) {
			int ready = 1;
			Node scene = (Node)((Node)root.refs[9]).refs[0];
			int sceneLoaded;
			// The scene reference is null-checked before asking whether it is loaded.
			if ((Node)scene.refs[0] != null && Calc.isLoaded((Node)scene.refs[0])) {
				sceneLoaded = 1;
			} else {
				sceneLoaded = 0;
			}
			if (sceneLoaded == 0) {
				ready = 0;
				Node resource = loadResource(2097216, (Node)((Node)Body.root().refs[9]).refs[7]);
				scene.refs[0] = resource;
			}
			Node firstPart = (Node)((Node)root.refs[9]).refs[5];
			if (!Calc.isLoaded(firstPart)) {
				ready = 0;
				Data.load(firstPart);
			}
			Node secondPart = (Node)((Node)root.refs[9]).refs[16];
			if (!Calc.isLoaded(secondPart)) {
				ready = 0;
				Data.load(secondPart);
			}
			// Nothing is activated until the scene and both parts are loaded. Until then, loads
			// are issued again on each call.
			if (ready != 0) {
				activate(firstPart);
				activate(secondPart);
			}
			if (ready != 0) {
				scene.refs[1] = (Node)((Node)scene.refs[0]).refs[0];
				Data.bind((Node)scene.refs[1], 14, 15, 15, scene);
				stage = 8;
			}
		}
		if (stage == 8) {
			Node unlocks = (Node)((Node)root.refs[9]).refs[20];
			// Registration runs only once, marked by bit 0.
			if ((unlocks.values[0] & 1) == 0) {
				Node state = Body.root();
				Node registry = (Node)((Node)state.refs[9]).refs[7];
				Body.registerId(-2144796594, registry);
				Body.registerId(2523213, registry);
				Node[] entries = (Node[])((Node)state.refs[9]).refs[14];
				// The entries array must have at least 6 elements. Null entries are skipped.
				for (int index = 0; index < 6; index++) {
					if (entries[index] != null) {
						Node entry = entries[index];
						Node target = (Node)((Node)Body.root().refs[9]).refs[7];
						Body.registerId(entry.values[0], target);
					}
				}
				unlocks.values[0] = unlocks.values[0] | 1;
			}
			Data.signal(-105, (Node)((Node)root.refs[9]).refs[6]);
			stage = 9;
		}
		node.values[0] = stage;
	}

	public static void setAll(boolean enabled, Node node) {
		int count = ((Node)((Node)node.refs[12]).refs[6]).values[6];
		// Items are numbered from 4. A count of 0 or less sets nothing.
		for (int index = 0; index < count; index++) {
			Data.setItem((short)(4 + index), enabled, node);
		}
	}
}
