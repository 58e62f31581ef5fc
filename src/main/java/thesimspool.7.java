import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
    public static GameScreen renderer;

    public String label;

    public static float[] ambientColor;
    public static Transform cameraTransform;

    public static boolean paused;

    public static Entity[] actors;

    public static Transform worldTransform;

    public static Entity[] entities;
    public static byte[] buffer;

    public static int lastIndex = -1;

    /**
     * Dispatches eventId from host, starting at state and moving outward through its parents.
     * Quaternion.handleMessage gets the first chance at each level. Any branch that sets done
     * stops the walk.
     */
    public static void handleEvent(Entity host, int eventId, int extra, Entity state) {
        // Walk up the parent chain until a handler consumes the event
        while (true) {
            if (Quaternion.handleMessage(host, eventId, extra, state)) {
                return;
            }
            Entity source = state;
            boolean done = false;
            switch (source.type) {
                case 67:
                    switch (eventId) {
                        case -118:
                            Quaternion.setParent(null, host);
                            done = true;
                            break;
                        case -117: {
                            Entity node = source;
                            Entity root = Blitter.root();
                            Entity candidate;
                            // The mode is read as a byte from props[9]. Mode 1 takes the candidate
                            // from root.refs[5]. Mode 2 detaches the target. Any other value only
                            // uses source.refs[4] and leaves the target attached.
                            byte modeVal = (byte) root.props[9];
                            if (modeVal == 1) {
                                candidate = (Entity) root.refs[5];
                            } else {
                                candidate = (Entity) source.refs[4];
                            }
                            Entity target = candidate;
                            Entity save = null;
                            if (target != null) {
                                // The target's parent is captured only when node has none. Node is
                                // then attached in the target's place after the target is handled.
                                if (Quaternion.parentOf(node) == null) {
                                    save = Quaternion.parentOf(target);
                                }

                                if (modeVal == 1) {
                                    handleEvent(target, -116, -1, node);
                                    root.refs[5] = node;
                                } else if (modeVal == 2) {
                                    Quaternion.setParent(null, target);
                                }
                                if (save != null) {
                                    Quaternion.setParent(save, node);
                                }
                            }

                            // Mode and counter are reset on every -117, even when there is no
                            // target. A later -117 therefore uses the source.refs[4] path unless
                            // mode 1 is set again first, as happens further down.
                            root.vars[1] = 0;
                            relinkChildren(node, Blitter.root());
                            root.props[9] = 0;
                            done = true;
                            break;
                        }
                        case -116: {
                            Entity current = host;
                            // host must reach source by following refs[4]. If the chain hits null
                            // before source, current becomes null and the next refs access throws
                            // NullPointerException. Each link is cut before its -118 is sent.
                            while (current != source) {
                                Entity child = (Entity) current.refs[4];
                                current.refs[4] = null;
                                handleEvent(current, -118, -1, child);
                                current = child;
                            }
                            done = true;
                            break;
                        }
                        case -115:
                            // The event moves down the refs[4] chain, detaching each link, until
                            // it reaches a node whose refs[4] is null. Only that last node goes on
                            // to the else branch.
                            if ((Entity) source.refs[4] != null) {
                                Quaternion.setParent(null, source);
                                handleEvent(host, eventId, extra, (Entity) source.refs[4]);
                            } else {
                                Entity holderRoot = Blitter.root();
                                // The previous holder in refs[5] is unwound down to source with
                                // -116 before source replaces it as the holder.
                                handleEvent((Entity) holderRoot.refs[5], -116, -1, source);
                                holderRoot.refs[5] = source;
                                holderRoot.props[9] = 0;
                                Entity sparkRoot = Blitter.root();
                                // refs[5] is read back here after being set above, so linkHolder
                                // is the node that was just stored.
                                Entity linkHolder = (Entity) sparkRoot.refs[5];
                                Entity linked = (Entity) linkHolder.refs[4];
                                if (linked != null) {
                                    Entity relinkRoot = Blitter.root();
                                    // Mode 1 is set before the -117 below so that handler takes
                                    // its target from root.refs[5] rather than from
                                    // linked.refs[4].
                                    relinkRoot.props[9] = 1;
                                    relinkChildren(relinkRoot, Blitter.root());
                                    handleEvent((Entity) relinkRoot.refs[5], -117, -3, linked);
                                } else {
                                    relinkChildren(sparkRoot, Blitter.root());
                                    // With nothing linked, the holder slot is emptied and the
                                    // holder is detached.
                                    sparkRoot.refs[5] = null;
                                    Quaternion.setParent(null, linkHolder);
                                }
                            }
                            done = true;
                            break;
                        default:
                            // Keys 110 and 111 fail the range check above. Because of that, the
                            // case below that handles them is never reached from here.
                            done = false;
                            break;
                    }
                    break;
                case 124: {
                    Entity input = source;
                    if (eventId == -128) {
                        // Only extra == 1 opens. Any other value closes. Nothing changes when the
                        // state already matches, but the event is consumed either way.
                        int opened = (extra == 1) ? 1 : 0;
                        if (opened != input.props[4]) {
                            input.props[4] = (short) opened;
                            input.vars[2] = 0;
                            // On each open or close change, the cursor vars[1] is reset to the end
                            // of the text and vars[2] is cleared.
                            int textLen = ActorMotion.nullTermLength(((ActorMotion) input.refs[6]).text);
                            input.vars[1] = textLen;
                            GameScreen.moveCursor(0, input);
                            Entity handle = (Entity) input.refs[4];
                            if (handle != null) {
                                input.vars[0] = 800;
                                GameScreen.setActive((opened != 0), handle);
                            }
                            if (input.props[4] != 0) {
                                relinkChildren(input, Blitter.root());
                                GameScreen.showInput(input);
                            } else {
                                ActorMotion.hideInput(input);
                            }
                        }
                        done = true;
                    } else if ((eventId < -121) || (eventId > -119)) {
                        done = false;
                    } else {
                        int cVal = extra;
                        boolean validKey = false;
                        // Keys accepted here are 6, 23, 25, 7 through 18 and 26 through 107. Any
                        // other key leaves done false, so the event walks on up to the parent.
                        if (((cVal < 7) || (cVal > 18)) && ((cVal <= 25) || (cVal >= 108))) {
                            validKey = (cVal == 25) || (cVal == 23) || (cVal == 6);
                        } else {
                            validKey = true;
                        }
                        if (!validKey) {
                            done = false;
                        } else {
                            // Keys 6 or 23 on empty text are not consumed (done stays false), so a
                            // parent still gets the chance to act on them. A pending cursor state
                            // in vars[2] is settled first.
                            if (!(((cVal != 6) && (cVal != 23)) || (ActorMotion.nullTermLength(((ActorMotion) input.refs[6]).text) != 0))) {
                                if (input.vars[2] > 0) {
                                    input.vars[2] = -1;
                                    GameScreen.moveCursor(1, input);
                                }
                                done = false;
                            } else if (eventId != -121) {
                                done = true;
                            } else {
                                switch (cVal) {
                                    case 6:
                                    case 23: {
                                        if (input.vars[2] > 0) {
                                            input.vars[2] = -1;
                                            GameScreen.moveCursor(1, input);
                                        }
                                        if (input.vars[1] > 0) {
                                            // The text is shifted at the byte just before the
                                            // cursor, then the cursor moves back one. This only
                                            // happens when vars[1] is above zero, so the position
                                            // never becomes negative.
                                            ActorMotion.shiftBytes((input.vars[1] - 1), 1, (ActorMotion) input.refs[6]);
                                            Quaternion.refreshText(input);
                                            GameScreen.moveCursor(-1, input);
                                            handleEvent(input, -110, 0, input);
                                        }
                                        done = true;
                                        break;
                                    }
                                    case 110:
                                    case 111: {
                                        if (input.vars[2] > 0) {
                                            input.vars[2] = -1;
                                            GameScreen.moveCursor(1, input);
                                        }
                                        // Here props[1] becomes 1 when it was zero or when
                                        // props[2] is nonzero. Otherwise it becomes 0.
                                        int shiftEnabled = (input.props[1] == 0) ? 1 : 0;
                                        if ((input.props[2] != 0) || (shiftEnabled != 0)) {
                                            shiftEnabled = 1;
                                        } else {
                                            shiftEnabled = 0;
                                        }
                                        input.props[1] = (short) shiftEnabled;
                                        done = true;
                                        break;
                                    }
                                    default: {
                                        // In numeric mode (props[3] nonzero), only keys 7 to 16
                                        // can insert. Other accepted keys are consumed with no
                                        // change.
                                        if ((input.props[3] != 0) && ((cVal < 7) || (cVal > 16))) {
                                            done = true;
                                        } else {
                                            // Insertion requires the text to be shorter than
                                            // props[5]. When it is full, the key is still marked
                                            // done and nothing is inserted.
                                            if (ActorMotion.nullTermLength(((ActorMotion) input.refs[6]).text) < input.props[5]) {
                                                if (input.vars[2] > 0) {
                                                    input.vars[2] = -1;
                                                    GameScreen.moveCursor(1, input);
                                                }
                                                input.vars[3] = cVal;
                                                // Map the key code to an ASCII character
                                                byte mapped = 0;
                                                if (input.props[3] != 0) {
                                                    // Key 7 gives 48 and key 16 gives 57. Keys outside 7
                                                    // to 16 never get here, because of the numeric-mode
                                                    // check above.
                                                    mapped = (byte) (48 + (input.vars[3] - 7));
                                                } else if (input.props[1] != 0) {
                                                    // props[1] chooses between two tables. They differ
                                                    // only for keys 26 to 51, where this one gives 65 to
                                                    // 90 and the other gives 97 to 122. Keys not listed,
                                                    // including 25, map to 48.
                                                    switch (input.vars[3]) {
                                                        case 17: mapped = 42; break;
                                                        case 18: mapped = 35; break;
                                                        case 26: mapped = 65; break;
                                                        case 27: mapped = 66; break;
                                                        case 28: mapped = 67; break;
                                                        case 29: mapped = 68; break;
                                                        case 30: mapped = 69; break;
                                                        case 31: mapped = 70; break;
                                                        case 32: mapped = 71; break;
                                                        case 33: mapped = 72; break;
                                                        case 34: mapped = 73; break;
                                                        case 35: mapped = 74; break;
                                                        case 36: mapped = 75; break;
                                                        case 37: mapped = 76; break;
                                                        case 38: mapped = 77; break;
                                                        case 39: mapped = 78; break;
                                                        case 40: mapped = 79; break;
                                                        case 41: mapped = 80; break;
                                                        case 42: mapped = 81; break;
                                                        case 43: mapped = 82; break;
                                                        case 44: mapped = 83; break;
                                                        case 45: mapped = 84; break;
                                                        case 46: mapped = 85; break;
                                                        case 47: mapped = 86; break;
                                                        case 48: mapped = 87; break;
                                                        case 49: mapped = 88; break;
                                                        case 50: mapped = 89; break;
                                                        case 51: mapped = 90; break;
                                                        case 7: mapped = 48; break;
                                                        case 8: mapped = 49; break;
                                                        case 9: mapped = 50; break;
                                                        case 10: mapped = 51; break;
                                                        case 11: mapped = 52; break;
                                                        case 12: mapped = 53; break;
                                                        case 13: mapped = 54; break;
                                                        case 14: mapped = 55; break;
                                                        case 15: mapped = 56; break;
                                                        case 16: mapped = 57; break;
                                                        case 52: mapped = 65; break;
                                                        case 53: mapped = 66; break;
                                                        case 54: mapped = 67; break;
                                                        case 55: mapped = 68; break;
                                                        case 56: mapped = 69; break;
                                                        case 57: mapped = 70; break;
                                                        case 58: mapped = 71; break;
                                                        case 59: mapped = 72; break;
                                                        case 60: mapped = 73; break;
                                                        case 61: mapped = 74; break;
                                                        case 62: mapped = 75; break;
                                                        case 63: mapped = 76; break;
                                                        case 64: mapped = 77; break;
                                                        case 65: mapped = 78; break;
                                                        case 66: mapped = 79; break;
                                                        case 67: mapped = 80; break;
                                                        case 68: mapped = 81; break;
                                                        case 69: mapped = 82; break;
                                                        case 70: mapped = 83; break;
                                                        case 71: mapped = 84; break;
                                                        case 72: mapped = 85; break;
                                                        case 73: mapped = 86; break;
                                                        case 74: mapped = 87; break;
                                                        case 75: mapped = 88; break;
                                                        case 76: mapped = 89; break;
                                                        case 77: mapped = 90; break;
                                                        case 78: mapped = 32; break;
                                                        case 79: mapped = 33; break;
                                                        case 80: mapped = 34; break;
                                                        case 81: mapped = 36; break;
                                                        case 82: mapped = 37; break;
                                                        case 83: mapped = 38; break;
                                                        case 84: mapped = 39; break;
                                                        case 85: mapped = 40; break;
                                                        case 86: mapped = 41; break;
                                                        case 87: mapped = 43; break;
                                                        case 88: mapped = 44; break;
                                                        case 89: mapped = 45; break;
                                                        case 90: mapped = 46; break;
                                                        case 91: mapped = 47; break;
                                                        case 92: mapped = 58; break;
                                                        case 93: mapped = 59; break;
                                                        case 94: mapped = 60; break;
                                                        case 95: mapped = 61; break;
                                                        case 96: mapped = 62; break;
                                                        case 97: mapped = 63; break;
                                                        case 98: mapped = 64; break;
                                                        case 99: mapped = 91; break;
                                                        case 100: mapped = 92; break;
                                                        case 101: mapped = 93; break;
                                                        case 102: mapped = 94; break;
                                                        case 103: mapped = 95; break;
                                                        case 104: mapped = 123; break;
                                                        case 105: mapped = 124; break;
                                                        case 106: mapped = 125; break;
                                                        case 107: mapped = 126; break;
                                                        default: mapped = 48; break;
                                                    }
                                                } else {
                                                    switch (input.vars[3]) {
                                                        case 17: mapped = 42; break;
                                                        case 18: mapped = 35; break;
                                                        case 26: mapped = 97; break;
                                                        case 27: mapped = 98; break;
                                                        case 28: mapped = 99; break;
                                                        case 29: mapped = 100; break;
                                                        case 30: mapped = 101; break;
                                                        case 31: mapped = 102; break;
                                                        case 32: mapped = 103; break;
                                                        case 33: mapped = 104; break;
                                                        case 34: mapped = 105; break;
                                                        case 35: mapped = 106; break;
                                                        case 36: mapped = 107; break;
                                                        case 37: mapped = 108; break;
                                                        case 38: mapped = 109; break;
                                                        case 39: mapped = 110; break;
                                                        case 40: mapped = 111; break;
                                                        case 41: mapped = 112; break;
                                                        case 42: mapped = 113; break;
                                                        case 43: mapped = 114; break;
                                                        case 44: mapped = 115; break;
                                                        case 45: mapped = 116; break;
                                                        case 46: mapped = 117; break;
                                                        case 47: mapped = 118; break;
                                                        case 48: mapped = 119; break;
                                                        case 49: mapped = 120; break;
                                                        case 50: mapped = 121; break;
                                                        case 51: mapped = 122; break;
                                                        case 7: mapped = 48; break;
                                                        case 8: mapped = 49; break;
                                                        case 9: mapped = 50; break;
                                                        case 10: mapped = 51; break;
                                                        case 11: mapped = 52; break;
                                                        case 12: mapped = 53; break;
                                                        case 13: mapped = 54; break;
                                                        case 14: mapped = 55; break;
                                                        case 15: mapped = 56; break;
                                                        case 16: mapped = 57; break;
                                                        case 52: mapped = 65; break;
                                                        case 53: mapped = 66; break;
                                                        case 54: mapped = 67; break;
                                                        case 55: mapped = 68; break;
                                                        case 56: mapped = 69; break;
                                                        case 57: mapped = 70; break;
                                                        case 58: mapped = 71; break;
                                                        case 59: mapped = 72; break;
                                                        case 60: mapped = 73; break;
                                                        case 61: mapped = 74; break;
                                                        case 62: mapped = 75; break;
                                                        case 63: mapped = 76; break;
                                                        case 64: mapped = 77; break;
                                                        case 65: mapped = 78; break;
                                                        case 66: mapped = 79; break;
                                                        case 67: mapped = 80; break;
                                                        case 68: mapped = 81; break;
                                                        case 69: mapped = 82; break;
                                                        case 70: mapped = 83; break;
                                                        case 71: mapped = 84; break;
                                                        case 72: mapped = 85; break;
                                                        case 73: mapped = 86; break;
                                                        case 74: mapped = 87; break;
                                                        case 75: mapped = 88; break;
                                                        case 76: mapped = 89; break;
                                                        case 77: mapped = 90; break;
                                                        case 78: mapped = 32; break;
                                                        case 79: mapped = 33; break;
                                                        case 80: mapped = 34; break;
                                                        case 81: mapped = 36; break;
                                                        case 82: mapped = 37; break;
                                                        case 83: mapped = 38; break;
                                                        case 84: mapped = 39; break;
                                                        case 85: mapped = 40; break;
                                                        case 86: mapped = 41; break;
                                                        case 87: mapped = 43; break;
                                                        case 88: mapped = 44; break;
                                                        case 89: mapped = 45; break;
                                                        case 90: mapped = 46; break;
                                                        case 91: mapped = 47; break;
                                                        case 92: mapped = 58; break;
                                                        case 93: mapped = 59; break;
                                                        case 94: mapped = 60; break;
                                                        case 95: mapped = 61; break;
                                                        case 96: mapped = 62; break;
                                                        case 97: mapped = 63; break;
                                                        case 98: mapped = 64; break;
                                                        case 99: mapped = 91; break;
                                                        case 100: mapped = 92; break;
                                                        case 101: mapped = 93; break;
                                                        case 102: mapped = 94; break;
                                                        case 103: mapped = 95; break;
                                                        case 104: mapped = 123; break;
                                                        case 105: mapped = 124; break;
                                                        case 106: mapped = 125; break;
                                                        case 107: mapped = 126; break;
                                                        default: mapped = 48; break;
                                                    }
                                                }
                                                byte inputChar = mapped;
                                                // Allowed characters are looked up in lower case
                                                byte lookupChar = mapped;
                                                // Mapped values 65 through 91 are moved up by 32
                                                // before the lookup. For example, 66 gives
                                                // shiftIndex 1 and becomes 98. The byte that gets
                                                // inserted is still the unshifted inputChar.
                                                int shiftIndex = (lookupChar - 65);
                                                if ((shiftIndex >= 0) && (shiftIndex <= 26)) {
                                                    lookupChar = (byte) (97 + shiftIndex);
                                                }
                                                // A character missing from the allowed set in
                                                // refs[5] is dropped silently. The key is still
                                                // marked done, and break leaves only the inner
                                                // switch.
                                                if (ActorMotion.indexOfByte(lookupChar, 0, (ActorMotion) input.refs[5]) == -1) {
                                                    done = true;
                                                    break;
                                                }
                                                // The byte goes in at the cursor position vars[1],
                                                // and then the cursor moves forward one. The -110
                                                // notice with extra 1 marks an insert. The deletion
                                                // path sends extra 0.
                                                GameScreen.insertByte(input.vars[1], inputChar, (ActorMotion) input.refs[6]);
                                                Quaternion.refreshText(input);
                                                GameScreen.moveCursor(1, input);
                                                handleEvent(input, -110, 1, input);
                                            }
                                            done = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 155: {
                    Entity toggle = source;
                    if ((eventId < -121) || (eventId > -119)) {
                        done = false;
                    } else {
                        if ((extra == 5)) {
                            // Only key 5 changes the toggle. -121 passes false, while -120 and
                            // -119 pass true. Other keys in this range are not consumed.
                            ActorMotion.setToggle((eventId != -121), toggle);
                            done = true;
                        }
                    }
                    break;
                }
                case 162:
                    done = Blitter.dispatchEvent(host, eventId, extra, source);
                    break;
                case 224: {
                    Entity list = source;
                    if (-124 == eventId) {
                        // Only the first child matching host is deactivated. Setting slot to
                        // vars[1] ends the scan. dispatchEvent still runs afterwards for every
                        // event, -124 included.
                        for (int slot = 0; slot < list.vars[1]; slot++) {
                            Entity child = Quaternion.childAt(slot, list);
                            if (Blitter.matches(host, child)) {
                                Quaternion.setChildActive(slot, false, list);
                                handleEvent(list, -111, extra, list);
                                slot = list.vars[1];
                            }
                        }
                    }
                    done = Blitter.dispatchEvent(host, eventId, extra, list);
                    break;
                }
                default:
                    done = false;
                    break;
            }

            if (done) {
                return;
            }
            // An event nobody consumes is offered to each ancestor of state in turn, with host
            // unchanged, until the parent chain ends at null.
            state = Quaternion.parentOf(state);
            if (state != null) {
                continue;
            }
            return;
        }
    }

    public static void forwardEvent(int arg, Entity target) {
        postEvent(arg, target);
    }

    /**
     * vars[5] holds the current index into the screen array refs[10], and vars[7] holds a pending
     * index, with -1 meaning none. The recursion at the end keeps applying pending states until
     * vars[7] is -1 again.
     */
    public static void advanceState2(Entity menu) {
        if (GameScreen.isSwitching(menu)) {
            Blitter.deactivate(((Entity[]) menu.refs[10])[menu.vars[5]]);
        }
        if (menu.vars[7] != -1) {
            Entity m;
            Entity m2;
            int gameState = menu.vars[5];
            int newState = menu.vars[7];
            // Both indices are cleared before the per-screen work. This way a new pending state
            // set during the leave handling or processCommand is picked up by the recursive call
            // rather than lost.
            menu.vars[5] = -1;
            menu.vars[7] = -1;
            Entity screen = ((Entity[]) menu.refs[10])[gameState];
            switch (screen.type) {
                case 8:
                    if (newState == 6) {
                        Blitter.release((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]);
                    }
                    GameScreen.setShown(true, (Entity) screen.refs[1]);
                    screen.step = 0;
                    break;
                case 20:
                    if (Quaternion.isReady(screen)) {
                        ActorMotion.reset((Entity) ((Entity) Blitter.root().refs[9]).refs[5]);
                        setBusy(false);
                        m2 = (Entity) Blitter.root().refs[9];
                        m = (Entity) m2.refs[0];
                        if (m.vars[0] != -1) {
                            ActorMotion.clearSlot(m.vars[0], m);
                            ActorMotion.clearSlot(Blitter.currentSlot(), m);
                        }
                    }
                    m = (Entity) screen.refs[1];
                    ActorMotion.setOption((short) 31, true, m);
                    ActorMotion.setOption((short) 30, false, m);
                    GameScreen.setShown(true, (Entity) screen.refs[1]);
                    break;
                case 32:
                    setHighlight(true, (Entity) screen.refs[1]);
                    ActorMotion.setOption((short) 29, false, (Entity) screen.refs[1]);
                    setBusy(false);
                    m = (Entity) screen.refs[1];
                    ActorMotion.setOption((short) 31, true, m);
                    ActorMotion.setOption((short) 30, false, m);
                    break;
                case 87:
                    m = (Entity) ((Entity) screen.refs[2]).refs[3];
                    GameScreen.refresh((Entity) screen.refs[1]);
                    if (!Quaternion.isBusy(m)) {
                        GameScreen.setEnabled(false, (Entity) screen.refs[1]);
                    }
                    break;
                case 100:
                    GameScreen.setActive(false, (Entity) ((Entity) Blitter.root().refs[9]).refs[10]);
                    break;
                case 141: {
                    // Fixed-point value scaled by ten
                    int level = ((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]).vars[3] * 10 >> 16;
                    if (!Quaternion.isBusy((Entity) ((Entity) screen.refs[2]).refs[3]) && level > 7) {
                        Blitter.pulse(500);
                    }
                    m = ((Entity[]) ((Entity) ((Entity) Blitter.root().refs[9]).refs[0]).refs[2])[0];
                    int baseLength = getBaseLength((Entity) screen.refs[3]);
                    // The length is only ever raised to baseLength here, never lowered.
                    if (m.vars[2] < baseLength) {
                        Blitter.raiseTo(baseLength, m);
                    }
                    m2 = (Entity) screen.refs[1];
                    ActorMotion.setOption((short) 31, true, m2);
                    ActorMotion.setOption((short) 30, false, m2);
                    break;
                }
                case 164:
                    GameScreen.setShown(true, (Entity) screen.refs[1]);
                    break;
                case 184:
                    GameScreen.setShown(true, (Entity) screen.refs[1]);
                    if (newState == 5) {
                        Quaternion.finish((Entity) ((Entity) ((Entity) screen.refs[2]).refs[3]).refs[0]);
                    }
                    screen.vars[0] = -1;
                    break;
                case 243:
                    Blitter.setStage(0, (Entity) ((Entity) screen.refs[2]).refs[2]);
                    GameScreen.setActive(false, (Entity) ((Entity) ((Entity) screen.refs[0]).refs[8]).refs[3]);
                    screen.vars[1] = -1;
                    ActorMotion.clearSlot(3, (Entity) ((Entity) Blitter.root().refs[9]).refs[0]);
                    ActorMotion.clearSlot(14, (Entity) ((Entity) Blitter.root().refs[9]).refs[0]);
                    if (((Entity) screen.refs[2]).mode == 0) {
                        m = (Entity) screen.refs[1];
                        ActorMotion.setOption((short) 31, true, m);
                        ActorMotion.setOption((short) 30, false, m);
                    }
                    refreshPanel((Entity) ((Entity) screen.refs[0]).refs[19]);
                    break;
                case 268:
                    m = (Entity) screen.refs[2];
                    m2 = (Entity) m.refs[6];
                    // Either of the bits 4 and 8 in the flags of refs[6] sets the flag on refs[2].
                    if ((ActorMotion.flagsOf(m2) & 12) != 0) {
                        setFlag(true, m);
                    }
                    Quaternion.prepare(m);
                    setCounter(m2.vars[5], m);
                    Quaternion.setSelection(0, (Entity) ((Entity) Blitter.root().refs[9]).refs[0]);
                    screen.step = 0;
                    break;
            }
            Blitter.setIndex(newState, (Entity) menu.refs[14]);
            menu.vars[5] = newState;
            // A remembered index in vars[10] is cleared once it becomes the current state.
            if (menu.vars[10] == menu.vars[5]) {
                menu.vars[10] = -1;
            }
            // processCommand gets the old state index and the newly current screen.
            processCommand(gameState, ((Entity[]) menu.refs[10])[menu.vars[5]]);
            advanceState2(menu);
        }
    }

    /**
     * Returns vars[1] of a type-212 node. Any other node is replaced by root.refs[9].refs[8]. If
     * that entity is not type 212, the recursion never ends and the stack overflows.
     */
    public static int getDepth(Entity node) {
        if (node.type == 212) {
            return node.vars[1];
        }
        return getDepth((Entity) ((Entity) Blitter.root().refs[9]).refs[8]);
    }

}
