import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that also implements Runnable. running is volatile so a change made on one thread is seen
 * by the thread that reads it.
 */
public class thesimspool extends MIDlet implements Runnable {

    public static GameScreen renderer;

    public static float[] ambientColor;

    public static short activeSlot;

    public static boolean enabled;

    public volatile boolean running;

    public static int savedState;

    public boolean dirtyChunk;

    public static int animationTick;

    /**
     * Handles one event for Object. Returns true only for codes -125 and -121 to -119, and only
     * when a step consumed it. Codes -127, -126, -128, -125 and -122 first pass through the widget
     * block when Object is of kind 0x9B.
     */
    public static boolean processEvent(Node Object, int code, int action, Node time) {

        boolean hLoaded;
        hLoaded = false;

        if (code == -127
            || code == -126
            || code == -128
            || code == -125
            || code == -122) {
            Node dayTag =
                (Node) ((Node) Blitter.getCurrent().refs[9]).refs[22];

            if (Object instanceof Node &&
                    Quaternion.isKind(((Node) Object).mode, (short) 0x9B)) {
                // The low byte of index, sign-extended, selects the widget type.
                int typeTag = (byte) Object.index;

                if (code == -127) {
                    if (typeTag == 1) {
                        Quaternion.dispatch(
                            Object, action, dayTag);
                    } else if (typeTag == 7) {
                        Node e1 = Quaternion.childAt(1, Object);
                        // Dispatches to every item of child 1, from the last (values[1] - 1) down
                        // to 0.
                        for (int let = e1.values[1] - 1; let >= 0; let--) {
                            Quaternion.dispatch(
                                Quaternion.itemAt(let, e1),
                                action,
                                dayTag);
                        }
                    }
                    if (action == 1) {
                        if (typeTag == 8 ||
                                typeTag == 7 ||
                                typeTag == 11) {
                            Blitter.processCommand(24, time);
                        }

                        if ((typeTag == 3 ||
                                typeTag == 7 ||
                                typeTag == 11) &&
                                time.mode == 0x5e) {

                            Node e1;
                            int[] aint;

                            int let = ((Node) time.refs[18]).values[2];
                            e1 = (Node) ((Node) Blitter.getCurrent().refs[9]).refs[9];
                            aint = new int[6];

                            aint[0] = ActorMotion.totalAt(let, e1);
                            aint[1] = ((int[]) e1.refs[3])[let];
                            aint[2] = GameScreen.percentOf(let, e1);
                            aint[3] = ((int[]) e1.refs[7])[let];
                            aint[4] = ((int[]) e1.refs[4])[let];
                            aint[5] = ((int[]) e1.refs[5])[let];

                            ((Node) time.refs[2]).values[3] = 4 + let * 6;

                            // Adds the six figures in the same order as aint: total, refs[3],
                            // percent, refs[7], refs[4], refs[5].
                            for (int i3 = 0; i3 < 6; i3++) {
                                Node entry = (Node) Blitter.entryAt(-1, (Node) time.refs[2]);
                                Quaternion.addValue(new ActorMotion(aint[i3]), entry);
                            }
                        }
                    }
                }

                if (typeTag == 14 || typeTag == 5) {

                    Node avatarTag =
                        Quaternion.childAt(0, Object);

                    if (code == -127 &&
                            typeTag == 5) {

                        Node e1 = (Node) avatarTag.refs[3];

                        Node friend = (Node) ((Node) Blitter.getCurrent().refs[9]).refs[7];
                        Node e2 = lookup(0x020004, friend);

                        Node hero = (Node) e2.refs[0];
                        Node worker = (Node) Blitter.entryAt(3, hero);
                        Node visitor = (Node) Blitter.entryAt(2, hero);
                        Node elder = (Node) Blitter.entryAt(5, hero);
                        Node youth = (Node) Blitter.entryAt(4, hero);

                        // A nonzero weights[3] moves entry 3 to 5 and entry 2 to 4. Zero moves
                        // them back. Anything else is left attached as it was.
                        if (Object.weights[3] != 0) {
                            if (e1 == worker) {
                                ActorMotion.attachTo(elder, avatarTag);
                            } else if (e1 == visitor) {
                                ActorMotion.attachTo(youth, avatarTag);
                            }
                        } else {
                            if (e1 == elder) {
                                ActorMotion.attachTo(worker, avatarTag);
                            } else if (e1 == youth) {
                                ActorMotion.attachTo(visitor, avatarTag);
                            }
                        }

                        // Runs after the swap, so it sees the new attachment.
                        updateTimers(e2, friend);
                    } else if (typeTag == 14) {
                        // Type 14 animates child 1 instead of child 0.
                        avatarTag = Quaternion.childAt(1, Object);
                    }

                    if (Object.weights[1] != 0) {
                        if (code == -125) {
                            if (isSelectable(Object)) {
                                // On -125 the frame is 1 when action is 1, otherwise 0.
                                Blitter.applyFrame(
                                        (action == 1) ? 1 : 0,
                                        avatarTag
                                );
                            }
                        }
                    }

                    if (code == -126) {
                        // On -126 the frame is 0 when action is 1, otherwise 2.
                        Blitter.applyFrame(
                                (action == 1) ? 0 : 2,
                                avatarTag
                        );
                    }

                }
            }

            // Layout only runs on a -127 event with action 1, and only for nodes with flag 2.
            if (GameScreen.hasFlag(2, time) && code == -127 &&
                    action == 1) {

                Node containerTag =
                    (Node) time.refs[7];

                if (containerTag != null) {
                    if (Object instanceof Node &&
                            Quaternion.isKind(((Node) Object).mode, (short) 0x9B)) {

                        int typeTag = (byte) Object.index;

                        if (typeTag == 1 || typeTag == 7 || typeTag == 8 || typeTag == 11) {

                            // First use: lay out the container's panes once
                            if (containerTag.flag == 0) {
                                Node e4 = Quaternion.childAt(0, Object);

                                Node LAnchor = Quaternion.childAt(0,
                                        (Node) containerTag.refs[2]);
                                Node mainMenu = Quaternion.childAt(2,
                                        (Node) containerTag.refs[2]);
                                Node scrollArea = Quaternion.childAt(1,
                                        (Node) containerTag.refs[2]);

                                Node upHero = Quaternion.childAt(0, scrollArea);
                                Node LAnchor2 = Quaternion.childAt(1, scrollArea);
                                Node LWorkerDraw = Quaternion.childAt(2, scrollArea);

                                short s5 = GameScreen.getFlagsShort(scrollArea);

                                // flag is Object's first index minus 10. let2 is the rest of the
                                // container's value past flag. With index 100 and 240, flag is 90
                                // and let2 is 150.
                                short flag = (short) (GameScreen.getIndices(e4)[0] - 10);
                                short let2 = (short) (GameScreen.getFlagsShort(
                                                (Node) containerTag.refs[2]) - flag);

                                // The height stays 24 unless the container is dirty. In that case
                                // it is taken from Object.
                                short let3 = 24;
                                if (containerTag.dirty != 0) {
                                    let3 = getHeight(Object);
                                }

                                short upHeight = getHeight(upHero);
                                // The middle pane gets whatever the top and bottom panes leave.
                                // For 24 with 8 and 8 it is 8.
                                short middleHeight = (short) (let3 - upHeight - getHeight(LWorkerDraw));
                                short menuX = (short) (GameScreen.getIndices(e4)[0] - 12);

                                Quaternion.setSize(s5, let3, scrollArea);
                                // scrollArea ends at x = flag, which is where LAnchor starts.
                                Blitter.setPosition((short) (flag - s5), (short) 0, scrollArea);
                                Quaternion.setSize(s5, middleHeight, LAnchor2);
                                // The bottom pane sits directly under the top pane plus the middle
                                // pane.
                                Blitter.setPosition((short) 0, (short) (middleHeight + upHeight), LWorkerDraw);
                                Quaternion.setSize(let2, let3, LAnchor);
                                Blitter.setPosition(flag, (short) 0, LAnchor);
                                Blitter.setPosition(menuX,
                                        Quaternion.measure(
                                                GameScreen.getBuffer(mainMenu),
                                                getWidth(mainMenu))[1],
                                        mainMenu);

                                Node container = (Node) containerTag.refs[2];
                                // The container is one unit taller than its panes.
                                Quaternion.setSize(GameScreen.getFlagsShort((Node) containerTag.refs[2]),
                                        (short) (let3 + 1), container);
                            }

                            short s = (short) (GameScreen.getIndices(Object)[1] - 0);
                            Node upHero2 = (Node) containerTag.refs[2];
                            Node listNode = (Node) containerTag.refs[2];
                            Blitter.setPosition(
                                    Quaternion.measure(
                                            GameScreen.getBuffer(listNode),
                                            getWidth(listNode))[0],
                                    s, upHero2);

                            // Visibility follows weights[3] on every press, not only on first use.
                            GameScreen.setVisible(Object.weights[3] != 0, (Node) containerTag.refs[2]);

                            // flag is set only after both first-use blocks have run. Later presses
                            // skip the layout and the registration.
                            if (containerTag.flag == 0) {
                                GameScreen.registerNode((Node) containerTag.refs[1]);
                                Quaternion.updateState((Node) containerTag.refs[1]);
                                containerTag.flag = 1;
                            }
                        }
                    }
                }
            }
        }

        switch (code) {

            case -125:
                hLoaded = false;
                if (action == 0 &&
                        Object.weights[1] != 0) {
                    // On -125 the command id is the low byte of weights[4]. It only runs when
                    // action is 0 and weights[1] is set.
                    hLoaded = Blitter.processCommand((byte) Object.weights[4],
                                time);
                }
                break;

            case -121:
            case -120:
            case -119: {
                // flag is true only for -121. Code -119 skips the input buffer and gets no key
                // handler.
                boolean flag = code == -121;
                hLoaded = false;

                if (code != -119) {
                    Node dmv = (Node) ((Node) Blitter.getCurrent().refs[9]).refs[2];
                    hLoaded = false;

                    if (!flag) {
                        // Digit input is only collected while dmv is dirty. Every event on this
                        // path counts as handled.
                        if (dmv.dirty != 0) {
                            dmv.values[2] = 0;
                            int resetBuffer = 1;

                            // Digit keys (7..16) are appended to the input buffer and
                            // compared with the registered key codes
                            scan: {
                                if (action >= 7 && action <= 16) {

                                    int[] family = (int[]) dmv.refs[1];
                                    int sex = dmv.values[3];

                                    // values[3] is the number of digits typed. The new digit is
                                    // stored at the old count.
                                    dmv.values[3]++;
                                    family[sex] = action;

                                    Node[] possible = (Node[]) ((Node) Blitter.getCurrent().refs[9]).refs[3];
                                    // All 17 slots are checked and empty ones are skipped.
                                    for (int t0 = 0; t0 < 17; t0++) {
                                        Node significant = possible[t0];
                                        if (significant != null) {
                                            int[] target = (int[]) dmv.refs[1];
                                            int wildCard = dmv.values[3];
                                            int[] rootWord = (int[]) significant.refs[0];
                                            int rootLength = significant.values[0];
                                            int wcLength = significant.values[2];

                                            int searchLength = rootLength;

                                            // Only as many digits as have been typed are compared,
                                            // so a partial entry can still match as a prefix.
                                            if (wildCard < rootLength) {
                                                searchLength = wildCard;
                                            }

                                            int result = 1;

                                            for (int start = 0; start < searchLength; start++) {
                                                if (target[start] != rootWord[start]) {
                                                    result = 0;
                                                    break;
                                                }
                                            }

                                            // result 1 means the typed digits are a prefix of the
                                            // code. Result 2 means the code and all wcLength
                                            // argument digits have been typed.
                                            if (result == 1 &&
                                                    wildCard == rootLength + wcLength) {
                                                result = 2;
                                            }

                                            if (result == 2) {
                                                // A code that has already fired only completes
                                                // again.
                                                if (significant.dirty != 0) {
                                                    Quaternion.complete(significant);
                                                } else {
                                                    int[] path = (int[]) dmv.refs[1];
                                                    int place = dmv.values[3];
                                                    int bb = significant.values[2];

                                                    // Trailing digits after the code form its argument
                                                    int lengh = 0;

                                                    // Reads the last bb digits, the most significant
                                                    // first. Keys 9 and 10 with bb = 2 give 23.
                                                    for (int i = bb - 1; i >= 0; i--) {
                                                        int am = path[(place - 1 - i)];
                                                        int mine = -1;

                                                        if (am >= 7 && am <= 16) {
                                                            mine = am - 7;
                                                        }

                                                        lengh = (lengh * 10) + mine;
                                                    }

                                                    switch (significant.mode) {
                                                        case 131: {
                                                            significant.dirty = 1;
                                                            Node e8 = (Node) ((Node) Blitter.getCurrent().refs[9]).refs[8];
                                                            ((Node) Quaternion.resolve(e8).refs[1]).flag = 1;
                                                            break;
                                                        }
                                                        case 114:
                                                            significant.dirty = 1;
                                                            break;
                                                        case 219: {
                                                            significant.dirty = 1;

                                                            Node e6 = (Node) ((Node) Blitter.getCurrent().refs[9]).refs[9];

                                                            // Resets entries 10 to 0, sets entries 2 to 0 to 2,
                                                            // and sets int slots 11 to 0 to 1.
                                                            for (int wakeup = 10; wakeup >= 0; wakeup--) {
                                                                GameScreen.resetAt(wakeup, e6);
                                                            }

                                                            for (int wakeup = 2; wakeup >= 0; wakeup--) {
                                                                Quaternion.setEntry(wakeup, 2, e6);
                                                            }

                                                            for (int wakeup = 11; wakeup >= 0; wakeup--) {
                                                                ((int[]) e6.refs[1])[wakeup] = 1;
                                                            }

                                                            Node e10 = (Node) Quaternion.getRoot().refs[2];

                                                            // The root's int slot 3 gets the tick before the
                                                            // current one.
                                                            Blitter.setIntAt(3, animationTick - 1, e10);

                                                            Quaternion.complete(significant);
                                                            break;
                                                        }
                                                        case 178: {
                                                            significant.dirty = 1;

                                                            Node anim = Blitter.getCurrent();

                                                            if (Quaternion.getState(Quaternion.resolve(
                                                                    (Node) ((Node) anim.refs[9]).refs[8])) != 2) {

                                                                // flag records whether a nonzero argument was given.
                                                                significant.flag = (short) ((lengh != 0) ? 1 : 0);

                                                                ActorMotion.postCommand(22,
                                                                    (Node) ((Node) anim.refs[9]).refs[6]);
                                                            } else {
                                                                Quaternion.complete(significant);
                                                            }
                                                            break;
                                                        }
                                                        case 269:
                                                            significant.dirty = 1;
                                                            ActorMotion.setEnabled(true, significant);
                                                            break;
                                                        case 159: {
                                                            significant.dirty = 1;

                                                            Node e16 = (Node) Quaternion.getRoot().refs[2];
                                                            // The target is the current values[3] plus the
                                                            // argument.
                                                            int end = e16.values[3] + lengh;
                                                            int last = -1;
                                                            // Advance until the target is reached or no progress is made
                                                            while (e16.values[3] < end && e16.values[3] != last) {
                                                                last = e16.values[3];
                                                                Quaternion.advance(2, e16);
                                                            }
                                                            Quaternion.complete(significant);
                                                            break;
                                                        }
                                                        case 174: {
                                                            int e13 = getValue(significant);

                                                            Node anim = Blitter.getCurrent();

                                                            Node e14 = (Node) ((Node) anim.refs[9]).refs[15];

                                                            // getValue picks the setting. 14 accepts 0 to 3 and
                                                            // only changes the level when it differs. 15 and 16
                                                            // accept 0 to 2. Other values change nothing, but
                                                            // -103 is still posted.
                                                            if (e13 == 14) {
                                                                if ((lengh == 0 ||
                                                                        lengh == 1 ||
                                                                        lengh == 2 ||
                                                                        lengh == 3)
                                                                        &&
                                                                        e14.values[4] != lengh) {
                                                                    Quaternion.setLevel(lengh, e14);
                                                                }
                                                            } else if (e13 == 15) {
                                                                if (lengh == 0 ||
                                                                    lengh == 1 ||
                                                                    lengh == 2) {
                                                                    e14.values[0] = lengh;
                                                                }
                                                            } else if (e13 == 16) {
                                                                if (lengh == 0 ||
                                                                    lengh == 1 ||
                                                                    lengh == 2) {
                                                                    e14.values[1] = lengh;
                                                                }
                                                            }
                                                            ActorMotion.postEvent(-103,
                                                                (Node) ((Node) anim.refs[9]).refs[6]);

                                                            break;
                                                        }
                                                        default: {
                                                            Node anim = Blitter.getCurrent();
                                                            // Arguments 0 to 4 index the short table. Larger
                                                            // ones do nothing.
                                                            if (lengh < 5) {
                                                                ActorMotion.setActive(((short[]) ((Node) ((Node) anim.refs[9]).refs[12]).refs[0])[lengh]);
                                                                ActorMotion.postEvent(-102,
                                                                    (Node) ((Node) anim.refs[9]).refs[6]);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                // A full match clears the buffer and stops scanning
                                                // the remaining slots.
                                                ActorMotion.reset(dmv);
                                                break scan;
                                            }
                                            // A prefix match keeps the typed digits so the next
                                            // key can complete the code.
                                            if (result == 1) {
                                                resetBuffer = 0;
                                            }
                                        }
                                    }
                                }

                                // Reached with no match, or with a non-digit key, so the buffer
                                // starts over.
                                if (resetBuffer != 0) {
                                    ActorMotion.reset(dmv);
                                }
                            }
                            hLoaded = true;
                        } else if (action == 7 &&
                                dmv.values[0] == 0) {
                            // Outside digit mode, key 7 starts an entry only when none is in
                            // progress.
                            dmv.values[0] = action;
                            dmv.values[1] = 0;
                            GameScreen.registerNode((Node) dmv.refs[0]);
                        }
                    } else {
                        // -121 always clears values[0].
                        dmv.values[0] = 0;
                    }
                }

                // Unhandled keys go to Quaternion for -121 and to GameScreen for -120. -119 stays
                // unhandled.
                if (hLoaded == false) {
                    if (flag) {
                        hLoaded = Quaternion.handleKey(action, time);
                    } else if (code == -119) {
                        hLoaded = false;
                    } else {
                        hLoaded = GameScreen.handleKey(action, time);
                    }
                }

                if (hLoaded == false) {
                    // Keys 6 and 5 move the selection in refs[3] and refs[4]. The direction flag
                    // is set for -120 and -119 and cleared for -121.
                    if (action == 6) {
                        Node e5 = (Node) time.refs[3];
                        ActorMotion.moveSelection(!flag, e5);
                        hLoaded = true;

                    } else if (action == 5) {
                        ActorMotion.moveSelection(!flag, (Node) time.refs[4]);
                        hLoaded = true;
                    }
                }
                break;
            }
            default:
                break;
        }

        return hLoaded;
    }

    // Nodes that are not of type 212 hand the value on to the shared settings node
    public static void setValue(int index, Node amount) {

        // Only a node of mode 0xD4 (212) keeps the index. Any other node hands it on to the
        // settings node.
        if (amount.mode != 0xd4) {
            setValue(index, (Node) ((Node) Blitter.getCurrent().refs[9]).refs[8]);
            return;
        }

        amount.values[0] = index;
    }

    /**
     * The slot is reset before it is selected. Both refs 5 and 6 then get the same kind, narrowed
     * to a byte.
     */
    public static void initSlot(Node store_area, int slotIdx, int slotType) {
        Blitter.reset(store_area);
        Quaternion.select(slotIdx, false, store_area);
        Blitter.setKind((byte) slotType, (Node) store_area.refs[5]);
        Blitter.setKind((byte) slotType, (Node) store_area.refs[6]);
    }

}
