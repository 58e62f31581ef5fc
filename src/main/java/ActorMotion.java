import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class ActorMotion
{
    public byte[] buffer;

    public ActorMotion()
    {
        // The empty buffer is a single zero byte; the other constructor copies only up to the
        // terminator.
        thesimspool.copyBytes(new byte[] { 0 }, 0, 0, this);
    }

    public ActorMotion(byte[] data)
    {
        thesimspool.copyBytes(data, 0, nullTermLength(data), this);
    }

    public static int toFixedPoint(Blitter value)
    {
        if (value.depth2 != 0)
        {
            return ((int) (value).counter);
        }
        else
        {
            int result = 0;

            // Counter 0 maps to +65536 and 1 to -65536; any other counter gives 0.
            if ((value.counter) == 0)
                result = 65536;
            else if ((value.counter) == 1)
                result = -65536;

            return result;
        }
    }

    public static void reset(int count, int len, Blitter sprite)
    {
        GameScreen.setBounds(count, 2327, len, sprite);
        Quaternion sram1 = ((Quaternion) (sprite).owner);
        (((Quaternion) (sram1)).w) = 1 << 28;
        (((Quaternion) (sram1)).x) = 0;
        (((Quaternion) (sram1)).y) = 0;
        (((Quaternion) (sram1)).z) = 0;
        (sprite.flagBits) = 1;
        (sprite.parentNode) = null;
        (sprite.depth) = -1;
    }

    public static void setEnabled(boolean str, Entity me)
    {
        (me.enabled) = (short) (str ? 1 : 0);
    }


    public static void setActive(boolean str, Entity quat)
    {
        (quat.layer) = (short) (str ? 1 : 0);
    }

    /**
     * Mode 23 only forwards to the entity in refs[0]; the busy count is raised by acquireLock and
     * lowered by decrementBusy around the change.
     */
    public static void setLoop(boolean visitId, Entity me)
    {
        if ((me).mode == 23)
            setLoop(visitId, (Entity) ((me)).refs[0]);
        else
        {
            GameScreen.acquireLock();
            (me.dirty) = (short) (visitId ? 1 : 0);

            if (((Entity) ((me)).refs[0]) != null)
                ((Player) ((Entity) ((me)).refs[0]).refs[2])
                        .setLoopCount(visitId ? (-1) : 1);

            thesimspool.decrementBusy();
        }
    }

    /**
     * The target array needs room for _this bytes from values[1]; values[2] and values[3] track
     * the highest position written.
     */
    public static int writeBytes(byte[] connEntry, int _this, Entity me)
    {
        System.arraycopy(connEntry, 0, ((byte[]) ((me)).refs[0]),
                         ((me)).values[1], _this);
        me.values[1] += _this;

        if (((me)).values[1] > me.values[2])
        {
            me.values[2] = (me).values[1];
            me.values[3] = (me).values[1];
        }

        return _this;
    }

    public static void updateState(boolean value, boolean half, boolean inverted, Entity objTree)
    {
        if (objTree.weights[1] != 0)
        {
            if ((value ? 1 : 0)
                    != objTree.weights[3])
            {

                objTree.weights[3] = (short) (value ? 1 : 0);
                // Event -127 fires only when the stored state in weights[3] changes.
                thesimspool.handleEvent((Entity) objTree, -127, (value ? 1 : 0) != 0 ? 1 : 0, (Entity) objTree);
            }

            // Event -124 fires on every call where value and half are both true, changed or not.
            if (value && half)
                thesimspool.handleEvent((Entity) objTree, -124, inverted ? 1 : 0, (Entity) objTree);
        }
    }

    public static void processStep(int depth, Blitter obj, Blitter visit, Blitter v, Entity r, Entity ac)
    {
        Quaternion.initSprite(depth, obj, visit, v, r, ac);
        Blitter.steerTowardTarget((Blitter) visit, v, ((Blitter) (((r)).refs[1])), ac);
        GameScreen.computeDelta(obj, ((Blitter) (((r)).refs[1])), ((Entity) (((r)).refs[0])));
        (((r)).dirty) = 1;
    }

    public static boolean hasFlag(int port, Entity me)
    {
        // True only when every bit of port is set, so a port of 0 always matches.
        return (me.values[5] & port) == port;
    }

    public static void resetState2(Entity me)
    {
        setReady(me);
        me.index = -1;
    }

    public static void applyFlag(Entity orig, Entity me)
    {
        if ((me).mode != 236)
        {
            // Outside mode 236 bit 1024 is only set, never cleared.
            if (((orig).layer) == 0)
                (me.values[5]) |= 1024;
        }
        else
            ((Entity[]) ((me)).refs[0])[13].dirty = (short) (hasFlag(1024, orig) ? 1 : 0);
    }

    public final boolean equals(Object theother)
    {
        return (theother instanceof ActorMotion) && Blitter.sameBytes(
                (ActorMotion) theother, (this));
    }


    public static Entity getElement(int path, Entity me)
    {
        Entity quat = Quaternion.getActiveRoot();

        if (1
                == Quaternion.getValue((Entity) ((Entity) ((me)).refs[14])))
            return ((Entity[]) ((Entity) quat).refs[4])[path];

        if (path == 0)
            return (Entity) (((Entity) quat).refs[2]);
        else
            return (Entity) (((Entity) quat).refs[3]);
    }


    public static short readShort(Entity _this)
    {
        // The two readByte calls run left to right, so the first byte is the high one; bytes 0x12,
        // 0x34 give 0x1234, and 0xFF, 0xFE give -2.
        return (short) ((GameScreen.readByte(
                _this) << 8 & 0xFF00) | GameScreen.readByte(_this) & 255);
    }

    public static void advance(Entity me)
    {
        me.values[1] += me.values[2];
        me.values[4] += me.values[5];
        // The copies take the already advanced values.
        me.values[0] = (me).values[1];
        me.values[3] = (me).values[4];
    }

    public static int getSize()
    {
        return 4;
    }

    public static void setPlaying(boolean index, Entity me)
    {
        if ((me.index) == (index ? 1 : 0))
            return;

        (me.index) = (short) (index ? 1 : 0);

        if (((Entity) ((me)).refs[7]) == null)
            return;

        if ((me.weights[2]) != 0)
            (me.weights[1]) = 1;

        if (index)
            GameScreen.updateOverlay(me);
        else
            ((me)).refs[2] = null;
    }


    public static boolean isReady(Entity me)
    {
        if ((me).mode != 137)
        {
            GameScreen.acquireLock();
            short objPtr = (me.level);
            thesimspool.decrementBusy();
            return (objPtr != 0);
        }
        else
            return (((me)).flag != 0) || (((me)).values[1] == 0);
    }

    public static void attach(ActorMotion raf, ActorMotion _this, Entity me)
    {
        if ((me).mode != 173)
        {
            (me.weights[2]) = (short) ((ActorMotion) (_this)
                    == (null) ? 0 : 1);
            ((me)).refs[7] = _this;
            thesimspool.resetState(me);
            setAppProperty(raf, me);
            Quaternion.update(me);
        }
        else
        {
            attach(raf, _this, (Entity) ((me)).refs[19]);
            Quaternion.updateState((Entity) ((me)).refs[19]);
        }
    }

    public static Entity findPlayable(Entity me)
    {
        Entity[] objId = (Entity[]) ((me)).refs[4];

        // The scan runs from the last entry back; values[1] must be at least 1 or the fallback
        // index is -1.
        for (int i = ((me)).values[1] - 1; i >= 0; --i)
        {
            if (thesimspool.isVisible2((Entity) (objId[i])))
            {
                Entity protoId = (Entity) ((me)).refs[7];
                if (Blitter.isInChain(
                        Quaternion.getTargetChild((Entity) (objId[i])),
                        protoId))
                    return objId[i];
            }
        }

        return ((Entity[]) ((me)).refs[4])[((me)).values[1] - 1];
    }

    private static void ensureCapacity(Entity me, int i)
    {
        int oldzip = getArrayLength(me);

        // The order at least doubles the requested count; length 10 with i 8 gives 16, while
        // length 20 stays 20.
        if (oldzip <= 2 * i)
            oldzip = 2 * i;

        setOrder(oldzip, me);
    }

    public static void incrementCount(Entity me)
    {
        ++(me).values[0];

        if (((Entity) ((me)).refs[0]).values[2] == 65536)
            (me.values[3])++;
        else
            (me.values[3])--;
    }

    public static boolean isOdd(Entity me)
    {
        return ((byte) (me.level) & 0x01) != 0;
    }

    /**
     * A non-zero activeSlot is a cached result, so the property lookup runs only until a locale
     * resolves.
     */
    public static short getLocale()
    {
        if (thesimspool.activeSlot != 0)
            return thesimspool.activeSlot;

        ActorMotion pf = new ActorMotion(fromAppProperty(
                Quaternion.fromString("Force-Locale")));

        thesimspool.activeSlot = GameScreen.parseLocaleCode(pf);

        if (thesimspool.activeSlot == 2)
        {
            thesimspool.activeSlot = 2;
            return thesimspool.activeSlot;
        }

        // A result of 1 counts as no match; then the device's microedition.locale is used, or
        // "NULL" when it is absent or the lookup throws.
        if (thesimspool.activeSlot == 1)
        {
            String locale;

            try
            {
                locale = System.getProperty(
                        "microedition.locale");
            }
            catch (Exception ex)
            {
                locale = "NULL";
            }

            if (locale == null)
                locale = "NULL";

            thesimspool.activeSlot = GameScreen
                    .parseLocaleCode(Quaternion.fromString(locale));
        }

        thesimspool.activeSlot = findTableEntry(thesimspool.activeSlot);

        // A Force-Locale of the form "auto-" plus a code retries with the text after the
        // five-character prefix.
        if (thesimspool.activeSlot == 1)
        {
            // Another check, see if we are "auto-"
            ActorMotion prefix = GameScreen.subBuffer(0, 5, pf);

            if (Blitter.sameBytes(Quaternion.fromString("auto-"), prefix))
                thesimspool.activeSlot = findTableEntry(
                        GameScreen.parseLocaleCode(
                                GameScreen.subBuffer(5, -1, pf)));
        }

        // Any lookup still unresolved falls back to 2.
        if (thesimspool.activeSlot == 1)
        {
            thesimspool.activeSlot = 2;
        }

        return thesimspool.activeSlot;
    }

    public static void processWith(byte data, Entity _snd,
                                   Quaternion _this2, Entity _this)
    {
        // Flags and fade are saved here and restored after interpolate, so initState and
        // interpolate cannot change values[17] or values[18].
        int saveFlags = _this.values[18];
        int saveFade = _this.values[17];
        initState(data, _this);
        Quaternion.interpolate(data, _snd, _this2, _this);
        _this.values[18] = saveFlags;
        _this.values[17] = saveFade;
    }

    public static boolean launchBrowser(String address,
                                        boolean relative,
                                        thesimspool midlet)
    {
        ActorMotion prop = fromAppProperty(
                Quaternion.fromString(address));
        String uri = decodeString(prop);
        boolean quadChildCount = false;

        // First test if browser can be launched at all.
        prop = fromAppProperty(
                Quaternion.fromString("Browser-Launch-Enabled"));
        String browserLaunchEnable = decodeString(prop);

        // Nothing launches unless Browser-Launch-Enabled is exactly "1".
        if ((browserLaunchEnable == null)
                || !browserLaunchEnable.equals("1"))
            return quadChildCount;

        // If present, launch the URI
        if (uri != null)
        {
            try
            {
                // A relative launch stores the URI and exits, so the request happens on exit
                // rather than here.
                if (relative)
                {
                    // Store the URI for launching on exit
                    (midlet.loaded) = true;
                    midlet.label = uri;
                    GameScreen.exitApp(midlet);
                }
                else
                {
                    // Launch the URI from this MIDlet
                    if (((MIDlet) (midlet)).platformRequest(uri))
                        GameScreen.exitApp(midlet);
                }

                // True is returned whenever nothing threw, even if platformRequest returned false;
                // any Throwable leaves false.
                quadChildCount = true;
            }
            catch (Throwable t)
            {
            }
        }

        return quadChildCount;
    } // launchBrowser()

    public static void setDefaultRange(Entity _this)
    {
        if (!(Quaternion.matchesId(2, _this)))
        {
            Quaternion.setSlot(
                    ((Entity) (((_this)).refs[5])), 1001,
                    ((Entity) (((_this)).refs[27])));
            Quaternion.updateState(((Entity) (((_this)).refs[27])));
        }

        Quaternion.updateState(
                ((Entity) (((_this)).refs[14])));
        (((_this)).values[10]) = 1000;
        (((_this)).values[11]) = 1003;
    }

    public static void applyTo(Entity target, int id, Entity tmpl)
    {
        Quaternion.copyState(tmpl, target);
        normalizeVector(id, target);
    }

    public static short getFlagB(Entity _this)
    {
        return ((_this).enabled);
    }

}
