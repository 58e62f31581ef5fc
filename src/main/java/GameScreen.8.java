import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
	public int frame;
	
	public Graphics graphics;
	
	public short keyState;
	public boolean paused;
	public Entity root;

	public static void setActive(boolean newStatus, Entity currentEntity) {
		// These modes keep their flag regardless of newStatus.
		switch(currentEntity.mode) {
			case 14:
			case 65:
			case 116:
			case 128:
			break;
			
			default:
				currentEntity.flag = (short) (newStatus ? 1 : 0 );			
			break;			
		}
	}
	public static void bindChildren(Entity targetEntity, Entity sourceEntity) {
		thesimspool.setRowParent(targetEntity, (Entity)sourceEntity.refs[0]);
		bindSlot(targetEntity, (Entity)sourceEntity.refs[1]);
	}
	/****************************************************
	* Signals all cells to refresh their content on the
	* following movie tick.
	****************************************************/
	public static void refreshAll(Entity matrix) {
		// Process each cell
		int len = ((Entity)((Entity)matrix.refs[12]).refs[6]).values[6];
		for (int i=0 ; i < len ; i++) {
			int iState = i;
			// Retrieve the cell's current data
			Entity oldRow = new Entity(132);
			Quaternion rot = new Quaternion();
			Entity oldSlot = new Entity(132);
			Entity slot = (Entity)matrix.refs[12];
			int ref = Quaternion.getCellRowStateSlot(i, oldRow, rot, oldSlot, (Entity)((Entity)slot.refs[2]).refs[11]);
			// Initialize a pointer to the cell's current visual representation
			Entity uiCell = ((Entity[])matrix.refs[7])[i];
			// Cell 0 is never offset. For other cells with either bit of 0x600 set, the row is
			// zeroed in values[1..2] and values[0] is moved back by 80861 + 2327 = 83188.
			if ((ref & 0x600) != 0 && iState != 0) {
				if (uiCell.values[1] == 0) {
					Blitter.setSlotValue(1, uiCell);
					thesimspool.detachNode((Entity)uiCell.refs[4], (Entity)matrix.refs[32]);
					Quaternion.countItems2((Entity)uiCell.refs[4], (Entity)((Entity)matrix.refs[36]).refs[6]);
				}
				
				oldRow.values[1] = 0;
				oldRow.values[2] = 0;
				oldRow.values[0] = oldRow.values[0] - 80861 - 2327;
			}
			
			// Show the highlight box around this cell if it is the currently selected one
			boolean state;
			// The highlight only ever shows on cell 0, when the length is 3 and its position is
			// taken.
			if (ActorMotion.getLength(slot) == 3 && !isPositionFree(iState, (Entity)slot.refs[5]) && iState == 0) {
				state = true;
			} else {
				state = false;
			}
			
			Entity uiDyad = (Entity)uiCell.refs[1];
			if (uiDyad != null) {
				setVisible(state, uiDyad);
			}
			
			// Update cell's refs in its wrapper
			thesimspool.updateRefs(oldRow, uiCell);
			Blitter.syncBounds(rot, uiCell);
			Quaternion.setCellFlags(oldSlot, (Entity)uiCell.refs[0]);
		}
		// Released once, after every cell has been updated.
		releaseNode(matrix);
	}
	/****************************************************
	* Stores a two-bit slot value in 'reference', at the
	* position given by the group's index.
	****************************************************/
	public static void setSlot(Entity group, int slot, Entity reference) {
		int offset = thesimspool.getValue(group);
		int mask = 3;
		// Each slot is a 2-bit field in values[7]. For offset 2 the mask is 3 << 4 = 0x30; those
		// bits are cleared, then slot << 4 is ORed in. slot is not masked, so a value above 3
		// spills into the next field.
		int resetField = ~(mask << (2 * offset)) & reference.values[7];
		reference.values[7] = resetField;
		reference.values[7] |= slot << 2*offset;
	}
	/****************************************************
	* This is the main routine used by client code to
	* notify the UI module that a key has been pressed,
	* or released.
	****************************************************/
	public static boolean handleKey(int eventData, Entity ui) {
		switch(ui.mode) {
			case 8:
				if (eventData == 5) {
					if (!Quaternion.isNearby((Entity)ui.refs[1]) && ActorMotion.getLength((Entity)((Entity)ui.refs[0]).refs[7]) == 0)
						ui.dirty = 1;
				}
			break;
			case 87:
				// Keys 1..4 map to directions 0, 2, 1 and 3.
				if (eventData == 1)
					Quaternion.setPairState(0, true, (Entity)ui.refs[1]);
				else if (eventData == 2)
					Quaternion.setPairState(2, true, (Entity)ui.refs[1]);
				else if (eventData == 3)
					Quaternion.setPairState(1, true, (Entity)ui.refs[1]);
				else if (eventData == 4)
					Quaternion.setPairState(3, true, (Entity)ui.refs[1]);
			break;
			case 173:
				Entity stackEntry = (Entity)ui.refs[14];
				stackEntry.values[4] = eventData;
				stackEntry.values[5] = 0;
				// The key is forwarded to the currently selected child, values[5], after being
				// recorded in the stack entry.
				handleKey(eventData, ((Entity[])ui.refs[10])[ui.values[5]]);
				setMask(eventData, true, (Entity)ui.refs[13]);
			break;
			case 184:
				// Handle keyboard user input, but only if the cursor is not moving
				if (ui.values[0] == -1 &&
				   !Blitter.isIdle((Entity)ui.refs[1]) &&
				   ActorMotion.getLength((Entity)((Entity)ui.refs[0]).refs[7]) == 0
				   ) {
					// Notify the cursor that a key has been pressed.
					if (eventData == 1)
						dispatchAction(0, true, (Entity)ui.refs[1]);
					else if (eventData == 2)
						dispatchAction(2, true, (Entity)ui.refs[1]);
					else if (eventData == 3)
						dispatchAction(1, true, (Entity)ui.refs[1]);
					else if (eventData == 4)
						dispatchAction(3, true, (Entity)ui.refs[1]);
					
					// Runs for any key once the cursor is idle, not only for keys 1..4.
					ActorMotion.moveAxis(eventData, 0, 0, (Entity)((Entity)ui.refs[2]).refs[3]);
				}
			break;
		}
		// Always returns false, whatever the mode did with the key.
		return false;
	}
	
	public static void startPlayer(Entity player) {
		if (player.mode != 23) {
			// If the player has been loaded, claim a slot in the pool for it
			if (getPlayerState((Entity)player.refs[0]) == 200) {
				Entity playerEntity = (Entity)player.refs[0];
				if ((Player)playerEntity.refs[2] == null)	{
					ActorMotion.createPlayer(playerEntity);				
				}
				
				Entity soundPlayerMan = getBuffer();
				int useEmptySlots = 1;
				int done = 0;
				// Each pass tries to claim one of the 4 pool slots. A pass that prefetches
				// successfully leaves done at 0, so the next pass sees the player in state 300 and
				// ends the loop. A pass that throws retries with empty slots disallowed, so an
				// occupied slot gets evicted instead.
				while (done == 0) {
					acquireLock();
					claim: {
						try {
							if (((Player)playerEntity.refs[2]).getState() != 300) {
								Entity poolShell = (Entity)soundPlayerMan.refs[0];
								String soundName = (String)playerEntity.refs[1];
								int allowEmpty = useEmptySlots;
								int bestDiff = Integer.MAX_VALUE;
								int bestIndex = -1;
								Entity[] pool = (Entity[])poolShell.refs[0];
								// Every acquireLock on the paths below is matched by exactly one
								// releaseLock. The two releases after an eviction balance this
								// call and the one inside the eviction, and the outer lock is
								// released after the claim block.
								acquireLock();
								int i = 0;
								while (true) {
									int result;
									search: {
										if (i < 4) {
											if (pool[i] != null) {
												// Prefer the oldest slot, and a slot which is already playing this sound
												int diff = ((int[])poolShell.refs[1])[i];
												int diff2;
												if ((String)pool[i].refs[1] == soundName) {
													diff2 = 0;
												} else {
													diff2 = 1879048192;
												}
												int total = diff + diff2;
												if (total < bestDiff) {
													bestDiff = total;
													bestIndex = i;
												}
												i++;
												continue;
											}
											// With empty slots disallowed, free slots are skipped
											// and only occupied ones can be chosen.
											if (allowEmpty == 0) {
												i++;
												continue;
											}
											thesimspool.releaseLock();
											result = i;
										} else if (bestIndex != -1) {
											// No free slot: release the chosen one
											Entity itemZero = pool[bestIndex];
											// Only the buffer's first entry is checked. If it
											// points at the evicted player, the player is unlinked
											// and deallocated here; otherwise Quaternion.release
											// handles it.
											for (int item=0 ; item < 1 ; item++) {
												if ((Entity)((Entity)((Entity[])getBuffer().refs[1])[item].refs[1]).refs[0] == itemZero) {
													acquireLock();
													try {
														removeChild(itemZero, (Entity)getBuffer().refs[0]);
														((Player)itemZero.refs[2]).deallocate();
													}
													catch(Throwable e) { }
													thesimspool.releaseLock();
													thesimspool.releaseLock();
													result = bestIndex;
													break search;
												}
											}
											Quaternion.release(itemZero);
											thesimspool.releaseLock();
											result = bestIndex;
										} else {
											thesimspool.releaseLock();
											result = bestIndex;
										}
									}
									// -1 means no slot was free or occupied, so nothing is
									// prefetched and the loop ends.
									if (result == -1) {
										break;
									}
									
									((Player)playerEntity.refs[2]).prefetch();
									
									// Mark this slot as being used by this player 
									Entity buffer = (Entity)soundPlayerMan.refs[0];
									acquireLock();
									((Entity[])buffer.refs[0])[result] = playerEntity;
									// Ages come from a counter that only grows, so a lower age
									// means the slot was claimed earlier.
									int[] ages = (int[])buffer.refs[1];
									int age = buffer.values[0];
									buffer.values[0] = age + 1;
									ages[result] = age;
									thesimspool.releaseLock();
									break claim;
								}
							}
							done = 1;
						} catch(Throwable t) {
							useEmptySlots = 0;
						}
					}
					thesimspool.releaseLock();
				}
			}
			
			// If the player has been prefetched, start the actual sound. 
			acquireLock();
			try {
				// The sound starts only when the player is prefetched (300), the flag is clear and
				// the shared buffer is not busy. Any failure here is swallowed so the lock is
				// still released.
				if (
					getPlayerState((Entity)player.refs[0]) == 300  
					&& player.flag == 0 
					&& !ActorMotion.isBusy(getBuffer())
					) {
					((Player)((Entity)player.refs[0]).refs[2]).start();
				}
			}
			catch(Throwable e) { }
			
			thesimspool.releaseLock();
			return;
		}
		// Mode 23 wraps another player entity; the call is repeated on the wrapped one.
		startPlayer((Entity)player.refs[0]);
	}
	/****************************************************
	* Appends 'e_parent' to the end of the child list
	* of 'c'.
	****************************************************/
	public static void appendChild2(Entity e_parent, Entity c)
	{
		Entity latestChild = (Entity)c.refs[2];
		// The next link is cleared so the new tail ends the list. On an empty list (no tail) it
		// also becomes the head in refs[3].
		e_parent.refs[0] = null;
		if (latestChild != null) {		
			latestChild.refs[0] = e_parent;		
		} else {		
			c.refs[3] = e_parent;		
		}
		c.refs[2] = e_parent;
		releaseNode(e_parent);
	}
	public static void setVisible(boolean status, Entity e)
	{
		switch(e.mode) {
			case 14:
				e.flag = (short) (status ? 1 : 0);
			break;
			case 43:
				if ((Entity)e.refs[0] == null) {
					// The instance is created lazily on the first visibility change and reused
					// after that.
					e.refs[0] = (Entity)Blitter.instantiate(0, (Entity)((Entity)e.refs[1]).refs[0]);
				}
				Blitter.setIndex(0, (Entity)e.refs[0]);
				if (status)
				{
					Entity targetEntity;
					if ((targetEntity = (Entity)e.refs[2]) == null)
						targetEntity = Blitter.getCurrent();
					
					Quaternion.setParentLink(targetEntity, (Entity)e.refs[0]);
					
					// Center the battery within its parent
					Entity battery = (Entity)e.refs[0];
					Entity playerList = Quaternion.getTargetChild(battery);
					
					short batteryWidth = getFlagsShort(battery);
					short batteryHeight = thesimspool.getHeight(battery);
					
					short availableWidth = getFlagsShort(playerList);
					short availableHeight = thesimspool.getHeight(playerList);
								
					// Both halves use integer division before subtracting. Example: available
					// width 240 and battery width 40 give 120 - 20 = 100; odd sizes round each
					// half down.
					short posx = (short) ((availableWidth / 2) -  (batteryWidth / 2));
					short posy = (short) ((availableHeight / 2) -  (batteryHeight / 2));
					
					Blitter.setOrigin(posx, posy, battery);
					
					registerNode(e);
				} else
				{
					ActorMotion.resetState(e);
					Quaternion.setParentLink(null, (Entity)e.refs[0]);
				}
				e.dirty = (short) (status ? 1 : 0);
			break;
			case 65:
			case 116:
				e.layer = (short) (status ? 1 : 0); 
				for (int i = 0; i < ((Vector)e.refs[0]).size(); i++) {
					((Node)((Vector)e.refs[0]).elementAt(i)).setRenderingEnable(status);
				}
			break;
			case 115:
				e.level = (short) (status ? 1 : 0);
				for (int i = 0; i < ((Vector)e.refs[0]).size(); i++) {
					((Node)((Vector)e.refs[0]).elementAt(i)).setRenderingEnable(status);
				}
			break;
			case 123:
				if ((Entity)e.refs[2] != null) {
					setVisible(status, (Entity)e.refs[2]);
				}
			break;
			case 134:
				e.flag = (short) (status ? 1 : 0);
				e.dirty = 1;
			break;
			case 151:
			case 172:
			case 203:
			case 206:
			case 249:
				if ((Entity)e.refs[1] != null) {
					setVisible(status, (Entity)e.refs[1]);
				}
			break;
			default:
				// Only acts on a real change. A linked mode-202 entity with a nonzero slot is
				// released twice.
				if (e.dirty != (status ? 1 : 0)) {
					e.dirty = (short) (status ? 1 : 0);
					
					if (e.mode == 202 && (thesimspool.isLinked(e)) && e.slot != 0)
						releaseNode(e);
					releaseNode(e);
				}
			break;
		}
	}
	public static void setCullMode(int flag, Entity to)
	{
		switch(flag)
		{
			case 0:
				((PolygonMode)to.refs[0]).setCulling(PolygonMode.CULL_NONE);
				break;
			case 1:
				((PolygonMode)to.refs[0]).setCulling(PolygonMode.CULL_BACK);				
				break;
			case 2:
				((PolygonMode)to.refs[0]).setCulling(PolygonMode.CULL_FRONT);
				break;
			// Any other flag prints a stack trace and leaves culling unchanged.
			default:
				try {
					throw new Exception("Unrecognized flag !");
				} catch(Exception e) { e.printStackTrace(); }
				break;
		}
	}
	public static void pushStackEntry(int i, int A, int B, Entity wrapper) {
		// Don't add duplicate key press
		int last  =  (((int[])wrapper.refs[11])[wrapper.values[2]-1]);
		// 18 is the fallback when no earlier value applies.
		int newLast = 18;
		boolean doPush = false;
		switch(i) {
			case 0:
				if (((Entity)wrapper.refs[6]).values[9] == 2) {										
					if (last == 0) {								
						doPush = true;
					}
				} else if (A == last && B != 0) {
					doPush = true;
					newLast = B;
				} else if (B == last && A != 0) {
					doPush = true;
					newLast = A; 
				}			
				break;
			case 2:
				if (A == (((int[])wrapper.refs[11])[wrapper.values[2]-1])) {
					doPush = true;
					// The walk starts at the entry below the top, or at the top when only one
					// entry exists.
					int sz = (wrapper.values[2] > 1 ? (wrapper.values[2] - 2) : (wrapper.values[2] - 1));	
					
					// Walk back to the latest cell that is set and not marked
					while (sz >= 0) {
						Blitter b = (((Blitter[])((Entity)wrapper.refs[5]).refs[0])[sz]);
						if ((b.flagBits & 0x1f) != 0 && (b.flagBits & 1) == 0) break;
						sz--;
					}
					
					// If no earlier cell qualifies, the fallback of 18 is used.
					if (sz == -1) newLast = 18;
					else		 newLast = (((int[])wrapper.refs[11])[sz]);
				}
				break;
		}
		if (doPush) {
			// If the top entry was pushed at a value not below the current one, it is overwritten
			// instead of a new entry being added.
			if (
					(((int[])wrapper.refs[10])[wrapper.values[2]-1]) 
					>= ((Entity)((Entity)wrapper.refs[2]).refs[11]).values[1]															
			)
				wrapper.values[2]--;
			
			((int[])wrapper.refs[11])[wrapper.values[2]]                = newLast;
			((int[])wrapper.refs[10])[wrapper.values[2]] = ((Entity)((Entity)wrapper.refs[2]).refs[11]).values[1];
			wrapper.values[2]++;
		}
	}
	public static Quaternion getControl(Entity c)
	{
		// Mode 143 entities delegate to refs[3] until another mode is reached.
		if (c.mode != 143)
			return (Quaternion)((Entity)c.refs[25]).refs[0];
		return getControl((Entity)c.refs[3]);			
	}
	/****************************************************
	* Clips a list item to its own position and size and
	* hides the pedestal's background.
	****************************************************/
	public static void layoutItem(Entity listCell, Entity pedestal)
	{
		// Retrieve the current cursor's position & size
		short x  = getCursor(listCell);
		short clipX = thesimspool.getWidth(listCell);
		short y  = getFlagsShort(listCell);
		short clipY = thesimspool.getHeight(listCell);
		hasFlag(thesimspool.activeEntity, (Entity)listCell.refs[10]);
		
		Blitter.clipToRect(x, clipX, y, clipY, (short)0, (short)0, listCell);
		// Turn the background off
		Entity listBackground = ((Entity)pedestal.refs[37]);
		
		Quaternion.setActive(false, listBackground);
	}
	
	
	private static void handleAction(int mask, int increment, Entity e)
	{
		// Ignore this event if the action hadn't been triggered
		if (e.flag == 0) return;
		
		Entity side = Quaternion.getRoot();
		// Ignore this event if the button is off screen
		if (!thesimspool.isVisible(ActorMotion.findById(Quaternion.getSide(e).values[0], side)))
			return;
		
		switch (e.mode) {
			case 253:
				ActorMotion.updateCount(e);
			break;
			case 112:
				int index = thesimspool.getValue(getNodeAt(Quaternion.getRoot()));
				
				refreshTarget(e);
				
				Entity targetEntity = Quaternion.getNode(1, Quaternion.getChildAt(2, (Entity)e.refs[18]));
				// The three flags come from the row chosen by the node's value and go to children
				// 2, 3 and 4 in turn.
				Quaternion.setFlagAt((short)(((int[])((Entity[])e.refs[26])[index].refs[0])[0]), false, targetEntity);
				
				targetEntity = Quaternion.getNode(1, Quaternion.getChildAt(3, (Entity)e.refs[18]));
				Quaternion.setFlagAt((short)(((int[])((Entity[])e.refs[26])[index].refs[0])[1]), false, targetEntity);
				
				ActorMotion.applyToLinks(2, 0, true, e);
				ActorMotion.applyToLinks(3, 1, true, e);
				
				targetEntity = Quaternion.getNode(1, Quaternion.getChildAt(4, (Entity)e.refs[18]));
				Quaternion.setFlagAt((short)(((int[])((Entity[])e.refs[26])[index].refs[0])[2]), false, targetEntity);
				ActorMotion.applyToLinks(4, 2, true, e);
			break;
			case 75:
				// Execute the control-event
				refreshTarget(e);
				Entity sba = (Entity)((Entity)Blitter.getCurrent().refs[9]).refs[5];
				side = Quaternion.getRoot();
				Blitter.sendEvent((Entity)ActorMotion.findById(Quaternion.getSide(e).values[0], side).refs[15], 9, sba);
			break;
			default:
				refreshTarget(e);
		}		
	}
	/****************************************************
	* Returns the shared player pool, creating it on
	* first use.
	****************************************************/
	public static Entity	getBuffer() {
		// Created as a mode-176 entity on first use and shared after that.
		if (((Entity)thesimspool.cameraNode.refs[1]) == null) {
			Entity node = thesimspool.cameraNode;
			node.refs[1] = new Entity(176);
		}
		
		return (Entity)thesimspool.cameraNode.refs[1];
	}
	
	
	
	public static boolean isPositionFree(int container, Entity matrix) {
		Blitter cell = ((Blitter[])matrix.refs[0])[container];
		int x = cell.posX;
		int y = cell.posY;
		
		// A position outside 0..values[8] on x or 0..values[2] on y is never free.
		if (x < 0 || x > matrix.values[8])
			return false;
		if (((y < 0) || y > matrix.values[2]) )
			return false;
		
		for (int i=0 ; i < matrix.values[1] ; i++) {
			if (i == container) continue;
			Blitter other = ((Blitter[])matrix.refs[0])[i];
			// Only other cells with any of the low 5 flag bits set count as occupied; the cell
			// itself is skipped.
			if ((other.flagBits & 0x1f) != 0) {
				int dx = x - other.posX;
				int dy = y - other.posY;
				// Squares are taken in 64-bit and shifted back by 16, so positions are treated as
				// 16.16 fixed point without int overflow. Example: dx = dy = 4096 gives 256 + 256
				// = 512, which is not below 329, so this cell does not block.
				int len = (int)(((long)dx*dx) >> 16) + (int)(((long)dy*dy) >> 16);
				if (len < 329) return false;
			}
		}
		
		return true;
	}
	
	
	
	public static Entity readTrack(Entity buffer, Entity source) {
		if (source.mode != 187) {
			source.refs[1] = (short[])Blitter.readArray((byte)(3), false, false, buffer);
			// refs[0] must already be a byte array of length 2 or more. The short array is sized
			// from the next int in the stream.
			source.refs[2] = new short[readInt(buffer)];
			((byte[])source.refs[0])[0] = readByte(buffer);
			((byte[])source.refs[0])[1] = readByte(buffer);
			return source;
		} else {		
			source.dirty = (short)(Quaternion.isFlagged2(buffer) ? 1 : 0);
			source.flag = Quaternion.getFlags(buffer);
			if (source.dirty != 0) {
				source.values[0] = (0xffff & Quaternion.getFlags(buffer));
				// This branch is followed by a trailing int that is read and discarded.
				int len = source.flag * (source.dirty != 0 ? Blitter.cellIndexOf((thesimspool.readCountField(source))) : 3 );
				source.refs[0] = Blitter.readBytes((source.dirty != 0 ? (len) : ((byte[])source.refs[0]).length), buffer);
				readInt(buffer);
			} else {
				// dirty is 0 in this branch, so len is flag * 3 + 4; for example, flag 10 reads 34
				// bytes.
				int len = source.flag * (source.dirty != 0 ? Blitter.cellIndexOf((thesimspool.readCountField(source))) : 3 ) + 4;				
				source.refs[0] = Blitter.readBytes(len, buffer);	
			}
			return source;
		}
	}	
	/*****************************************************
	* Retrieves the node whose id is stored in refs[2]
	*****************************************************/
	public static Entity getNodeAt(Entity unode) {
		return ActorMotion.findById(((Entity)unode.refs[2]).values[0], unode);
	}
	
	
	public static Entity obtain(int p0, int p1, int type) {
		
		if (thesimspool.currentState >= 0) {
			// Reuses pooled actors while any remain, popping from the top. Only values[0..2] are
			// reset; other fields keep what the last user left.
			Entity e = thesimspool.actors[thesimspool.currentState--];
			e.values[0] = p0;
			e.values[1] = p1;
			e.values[2] = type;
			return e;
		} else {
			return new Entity(p0, p1, type, 132);
		}
	}
	/**
	 * The caller's array must hold at least 15 entries. Unknown values return 0 and write nothing.
	 */
	public static int mapFormats(int i, int[] outFormats, Entity resMgr) {
		int outLen = 0;
		switch (i) {
			case -2144632753:
			case -2144468912:
				outFormats[0] = -2144796594;
				outLen = 1;
				break;
			case 32769:
				outFormats[0] = 131076;
				outLen = 1;
				break;
			case 98307:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 360459:
				outFormats[0] = 393228;
				outFormats[1] = 1572912;
				outFormats[2] = 622611;
				outFormats[3] = 753687;
				outFormats[4] = 2523213;
				outLen = 5;
				break;
			case 393228:
				outFormats[0] = -2144468912;
				outFormats[1] = 2523213;
				outLen = 2;
				break;
			case 425997:
				// These groups fall through on purpose: the first case writes two entries, then
				// the shared case appends a third at index 2. For example, 425997 returns 3, while
				// 1179684 alone returns 1.
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1179684:
				outFormats[outLen++] = 1212453;
				break;
			case 458766:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1376298:
				outFormats[outLen++] = 1409067;
				break;
			case 491535:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1245222:
				outFormats[outLen++] = 1277991;
				break;
			case 524304:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1441836:
				outFormats[outLen++] = 1474605;
				break;
			case 557073:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1310760:
				outFormats[outLen++] = 1343529;
				break;
			case 589842:
				outFormats[0] = 786456;
				outLen = 2;
				outFormats[1] = 720918;
			case 1507374:
				outFormats[outLen++] = 1540143;
				break;
			case 688149:
				outFormats[0] = 655380;
				outFormats[1] = 753687;
				outLen = 2;		
				break;
			case 720918:
				outFormats[0] = 753687;
				outLen = 1;
				break;
			case 786456:
				outFormats[0] = 720918;
				outLen = 1;
				break;
			case 819225:
				outFormats[0] = 2523213;
				outFormats[1] = 163845;
				outFormats[2] = 294921;
				outFormats[3] = 98307;
				outFormats[4] = 622611;
				outFormats[5] = 753687;
				outFormats[6] = 655380;
				outFormats[7] = 851994;
				outFormats[8] = 1114146;
				outLen = 9;
				break;
			case 851994:
				outFormats[0] = 655380;
				outFormats[1] = 720918;
				outFormats[2] = 622611;
				outLen = 3;
				break;
			case 884763:
			case 917532:
			case 950301:
			case 983070:
			case 1015839:
			case 1048608:
			case 1081377:
				outFormats[0] = 720918;
				outLen = 1;
				break;
			case 1114146:
				outFormats[0] = 655380;
				outFormats[1] = 720918;
				outLen = 2;
				break;
			case 1146915:
				outFormats[0] = 655380;
				outLen = 1;
				break;
			case 1572912:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 1605681:
			case 1671219:
			case 1703988:
			case 1736757:
			case 1769526:
			case 1802295:
			case 1835064:
			case 1867833:
			case 1933371:
			case 1966140:
			case 1998909:
			case 2129985:
			case 2162754:
			case 2195523:
			case 2261061:
			case 2293830:
			case 2326599:
			case 2359368:
			case 2392137:
			case 2490444:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outLen = 6;
				break;
			case 1900602:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outLen = 6;
				break;
			case 2031678:
			case 2228292:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144632753;
				outFormats[4] = 131076;
				outFormats[5] = 98307;
				outFormats[6] = 327690;
				outLen = 7;
				break;
			case 2064447:
				outFormats[0] = 2523213;
				outFormats[1] = -2144796594;
				outFormats[2] = 163845;
				outFormats[3] = -2144468912;
				outFormats[4] = 294921;
				outFormats[5] = 98307;
				outFormats[6] = 360459;
				outFormats[7] = 393228;                                
				outFormats[8] = 1572912;                                
				outFormats[9] = 622611;
				outFormats[10] = 753687;
				outFormats[11] = 655380;
				outFormats[12] = 819225;
				outFormats[13] = 851994;
				outFormats[14] = 1114146;
				outLen = 15;
				break;
			case 2424906:
			case 2457675:
				outFormats[0] = 2523213;
				outLen = 1;
				break;
			case 2523213:
				outFormats[0] = 262152;
				outLen = 1;
				break;
			default:
				break;
		}
		return outLen;
	}
	public static boolean isReady(Entity player) {
		// Mode 194 counts as ready once its stream is present; other modes need values[0] == 2.
		if (player.mode != 194) {
			return player.values[0] ==  2;
		} else {
			return ((InputStream)player.refs[2]) !=  null;
		}
	}
}
