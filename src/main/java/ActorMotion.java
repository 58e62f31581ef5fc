/*
 * Stores text as zero-terminated bytes in buffer, and in static helpers works on the game's shared
 * Entity, Blitter and Quaternion records: a fixed-point physics step with wall and pair contact
 * scheduling and impulse resolution, quaternion and matrix math in 16.16 and 4.28, M3G camera
 * set-up and bucket rendering, text layout and tiled sprite drawing, locale and
 * application-property lookups, record-store saves, and menu command routing. Most helpers read
 * and write fields of the Entity passed in, and many reach shared state through
 * Blitter.getCurrent().refs[9]. advancePhysics spends a time budget, queues contacts through
 * Blitter.insertPair and Quaternion.scheduleContact, and packs each finished step into the ring
 * that packSpriteTable fills and needsUpdate measures. executeCommand, handleMenuAction and
 * handleCommand pass the codes they do not handle on to one another.
 */
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import java.util.Vector;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.PolygonMode;

/**
 * Instances hold a byte array that the helpers below treat as a zero-terminated string: every
 * constructor fills it through thesimspool.copyBytes, and cStringLength, decodeString, indexOfByte
 * and decodeBytes stop at the first 0 byte.
 */
public final class ActorMotion
{
    /**
     * Readers expect a 0 byte somewhere in the array, because cStringLength scans until it finds
     * one and throws ArrayIndexOutOfBoundsException when there is none.
     */
    public byte[] buffer;

    /**
     * Asks copyBytes for a length of 0 from a one-byte array holding 0.
     */
    public ActorMotion()
    {
        thesimspool.copyBytes(new byte[] { 0 }, 0, 0, this);
    }

    /**
     * data must hold a 0 byte; only the bytes before it are passed on, so a trailing part after
     * the first terminator is dropped.
     */
    public ActorMotion(byte[] data)
    {
        thesimspool.copyBytes(data, 0, cStringLength(data), this);
    }

    /**
     * Turns a wall sprite into the x part of its normal: with layer set plusX is returned as it
     * is, otherwise plusX 0 gives 65536 (1.0), plusX 1 gives -65536 and any other value 0.
     * advancePhysics and scheduleWallContact use it with thesimspool.blitterOffset for the z part.
     */
    public static int toFixedPoint(Blitter value)
    {
        if (value.layer != 0)
        {
            return value.plusX;
        }
        else
        {
            int result = 0;

            if (value.plusX == 0)
                result = 65536;
            else if (value.plusX == 1)
                result = -65536;

            return result;
        }
    }

    /**
     * Puts the ball at (x, 2327, z) through GameScreen.setPosition and resets its state; the
     * position call comes first so the later field writes are not touched by it.
     */
    public static void reset(int x, int z, Blitter ball)
    {
        GameScreen.setPosition(x, 2327, z, ball);
        Quaternion rotation = ball.rotation;
        // 1 << 28 is 1.0 in the 4.28 format the quaternion code uses, so with x, y and z at 0 the
        // rotation is the identity.
        rotation.w = 1 << 28;
        rotation.x = 0;
        rotation.y = 0;
        rotation.z = 0;
        // flags 1 lies outside the 350 mask that advancePhysics integrates, so the ball stays
        // still there, is never paired with another flag-1 part, and keeps its position at the end
        // of a step.
        ball.flags = 1;
        ball.parent = null;
        // detailLevel -1 makes advancePhysics skip this part's cue when it records a contact
        // unless the other part has one.
        ball.detailLevel = -1;
    }

    /**
     * enabled holds 1 or 0 for the flag.
     */
    public static void setEnabled(boolean enabled, Entity entity)
    {
        entity.enabled = (short) (enabled ? 1 : 0);
    }


    /**
     * layer holds 1 or 0 for the flag.
     */
    public static void setActive(boolean active, Entity entity)
    {
        entity.layer = (short) (active ? 1 : 0);
    }

    /**
     * A mode-23 node forwards to the node in refs[0]; the others store the loop flag in dirty and,
     * when a player node is attached, set the MMAPI loop count to -1 (repeat without end) or 1.
     */
    public static void setLoop(boolean loop, Entity entity)
    {
        if (entity.mode == 23)
            setLoop(loop, (Entity) entity.refs[0]);
        else
        {
            // GameScreen.acquireLock is paired with thesimspool.decrementBusy at the end, the same
            // bracket isReady, loadPlayer and isPlayerReady put around player state.
            GameScreen.acquireLock();
            entity.dirty = (short) (loop ? 1 : 0);

            if (((Entity) entity.refs[0]) != null)
                ((Player) ((Entity) entity.refs[0]).refs[2])
                        .setLoopCount(loop ? (-1) : 1);

            thesimspool.decrementBusy();
        }
    }

    /**
     * The target array needs room for length bytes from values[1]; values[2] and values[3] track
     * the highest position written.
     */
    public static int writeBytes(byte[] source, int length, Entity entity)
    {
        // values[1] is the write cursor and moves by length; values[2] only grows, so a write that
        // ends at or below the highest position leaves values[2] and values[3] alone. Cursor 4 and
        // length 3 give a cursor of 7; with a highest position of 5, both values[2] and values[3]
        // become 7.
        System.arraycopy(source, 0, ((byte[]) entity.refs[0]),
                         entity.values[1], length);
        entity.values[1] += length;

        if (entity.values[1] > entity.values[2])
        {
            entity.values[2] = entity.values[1];
            entity.values[3] = entity.values[1];
        }

        return length;
    }

    /**
     * Nothing happens unless weights[1] is set, the mark setWidgetEnabled keeps. A change of value
     * is stored in weights[3] and announced with event -127; a true value with half set fires
     * event -124 with the inverted flag on every call, changed or not.
     */
    public static void updateState(boolean value, boolean half, boolean inverted, Entity node)
    {
        if (node.weights[1] != 0)
        {
            if ((value ? 1 : 0)
                    != node.weights[3])
            {

                node.weights[3] = (short) (value ? 1 : 0);
                // The nested condition reduces to 1 for a true value and 0 otherwise.
                thesimspool.handleEvent(node, -127, (value ? 1 : 0) != 0 ? 1 : 0, node);
            }

            if (value && half)
                thesimspool.handleEvent(node, -124, inverted ? 1 : 0, node);
        }
    }

    /**
     * The order matters: placeAwayFrom writes the point in record.refs[1] that computeDelta reads
     * next, after startShot has set up the shot; dirty 1 marks the record as filled.
     */
    public static void processStep(int score, Blitter cue, Blitter target, Blitter pocket, Entity record, Entity context)
    {
        Quaternion.startShot(score, cue, target, pocket, record, context);
        Blitter.placeAwayFrom(target, pocket, ((Blitter) record.refs[1]), context);
        GameScreen.computeDelta(cue, ((Blitter) record.refs[1]), ((Entity) record.refs[0]));
        record.dirty = 1;
    }

    /**
     * Tests bits of values[5], the set that computeFlags and applyFlag OR bits into.
     */
    public static boolean hasFlag(int mask, Entity entity)
    {
        // True only when every bit of mask is set, so a mask of 0 always matches.
        return (entity.values[5] & mask) == mask;
    }

    /**
     * dirty becomes 1 through setReady and index becomes -1.
     */
    public static void resetState2(Entity entity)
    {
        setReady(entity);
        entity.index = -1;
    }

    /**
     * For every mode but 236, a source with layer 0 sets bit 1024 in entity.values[5], and nothing
     * here clears it again. A mode-236 entity instead mirrors bit 1024 of the source into the
     * dirty field of entry 13 of its refs[0] array.
     */
    public static void applyFlag(Entity source, Entity entity)
    {
        if (entity.mode != 236)
        {
            if (source.layer == 0)
                entity.values[5] |= 1024;
        }
        else
            ((Entity[]) entity.refs[0])[13].dirty = (short) (hasFlag(1024, source) ? 1 : 0);
    }

    /**
     * Two instances are equal when Blitter.sameValue accepts their contents; any other type is
     * never equal.
     */
    public final boolean equals(Object other)
    {
        return (other instanceof ActorMotion) && Blitter.sameValue(
                (ActorMotion) other, this);
    }


    /**
     * When the state in refs[14] has value 1 the index selects from the active root's refs[4]
     * array; otherwise index 0 gives root.refs[2] and any other index root.refs[3].
     */
    public static Entity getElement(int index, Entity entity)
    {
        Entity root = Quaternion.getActiveRoot();

        if (1
                == Quaternion.getValue((Entity) entity.refs[14]))
            return ((Entity[]) root.refs[4])[index];

        if (index == 0)
            return (Entity) root.refs[2];
        else
            return (Entity) root.refs[3];
    }


    /**
     * Reads two bytes, the first as the high byte; Java evaluates the left read first, so 0x12
     * then 0x34 give 0x1234, and 0xFF then 0xFE give -2 after the cast to short.
     */
    public static short readShort(Entity reader)
    {
        return (short) ((GameScreen.readByte(
                reader) << 8 & 0xFF00) | GameScreen.readByte(reader) & 255);
    }

    /**
     * Adds the steps values[2] and values[5] to values[1] and values[4], then copies the new
     * totals into values[0] and values[3]: totals 10 and 20 with steps 3 and -5 end as 13 and 15
     * in both places.
     */
    public static void advance(Entity entity)
    {
        entity.values[1] += entity.values[2];
        entity.values[4] += entity.values[5];
        entity.values[0] = entity.values[1];
        entity.values[3] = entity.values[4];
    }

    /**
     * The size is always 4.
     */
    public static int getSize()
    {
        return 4;
    }

    /**
     * A call with the state already in index does nothing. Without the content in refs[7] (set by
     * attach) only index changes; with it, weights[1] is set when attach recorded content in
     * weights[2], starting refreshes the overlay and stopping drops refs[2].
     */
    public static void setPlaying(boolean playing, Entity entity)
    {
        if (entity.index == (playing ? 1 : 0))
            return;

        entity.index = (short) (playing ? 1 : 0);

        if (((Entity) entity.refs[7]) == null)
            return;

        if (entity.weights[2] != 0)
            entity.weights[1] = 1;

        if (playing)
            GameScreen.updateOverlay(entity);
        else
            entity.refs[2] = null;
    }


    /**
     * Outside mode 137 the level is read under the lock and a nonzero level means ready; mode 137
     * is ready when its flag is set or values[1] is 0.
     */
    public static boolean isReady(Entity entity)
    {
        if (entity.mode != 137)
        {
            GameScreen.acquireLock();
            short level = entity.level;
            thesimspool.decrementBusy();
            return (level != 0);
        }
        else
            return (entity.flag != 0) || (entity.values[1] == 0);
    }

    /**
     * A mode-173 node hands the call to its inner node in refs[19] and then updates that node's
     * state.
     */
    public static void attach(ActorMotion labelText, ActorMotion content, Entity entity)
    {
        if (entity.mode != 173)
        {
            // weights[2] records whether content was given; setPlaying reads it before marking
            // weights[1].
            entity.weights[2] = (short) (content
                    == null ? 0 : 1);
            entity.refs[7] = content;
            // resetState runs before the label text is set and before Quaternion.update, so the
            // node is rebuilt from the new label and content.
            thesimspool.resetState(entity);
            setAppProperty(labelText, entity);
            Quaternion.update(entity);
        }
        else
        {
            attach(labelText, content, (Entity) entity.refs[19]);
            Quaternion.updateState((Entity) entity.refs[19]);
        }
    }

    /**
     * Looks from the newest entry (values[1] - 1) down to entry 0 for one that is visible and
     * whose target child lies in the chain of refs[7]; when none matches the newest entry is
     * returned. values[1] must be above 0, or the final index is -1 and throws.
     */
    public static Entity findPlayable(Entity entity)
    {
        Entity[] entries = (Entity[]) entity.refs[4];

        for (int i = entity.values[1] - 1; i >= 0; --i)
        {
            if (thesimspool.isVisible2(entries[i]))
            {
                Entity target = (Entity) entity.refs[7];
                if (Blitter.isInChain(
                        Quaternion.getTargetChild(entries[i]),
                        target))
                    return entries[i];
            }
        }

        return ((Entity[]) entity.refs[4])[entity.values[1] - 1];
    }

    /**
     * Grows the table to at least 2 * i slots, enough for i pairs, and always calls setOrder,
     * which also records the new size in values[1]. A length of 4 with i 3 becomes 6; a length of
     * 10 with i 3 stays 10.
     */
    private static void ensureCapacity(Entity entity, int i)
    {
        int capacity = getArrayLength(entity);

        if (capacity <= 2 * i)
            capacity = 2 * i;

        setOrder(capacity, entity);
    }

    /**
     * values[0] counts calls; values[3] goes up when the owner's values[2] is exactly 65536 (1.0)
     * and down otherwise.
     */
    public static void incrementCount(Entity entity)
    {
        ++entity.values[0];

        if (((Entity) entity.refs[0]).values[2] == 65536)
            entity.values[3]++;
        else
            entity.values[3]--;
    }

    /**
     * Only the low bit of level is tested, so level 3 is odd and level 4 is not.
     */
    public static boolean isOdd(Entity entity)
    {
        return ((byte) entity.level & 0x01) != 0;
    }

    /**
     * A non-zero phase is a cached result, so the property lookup runs only until a locale
     * resolves.
     */
    public static short getLocale()
    {
        // thesimspool.phase is shared by every caller and is only ever set to a resolved value
        // below, so after the first call the lookups are skipped.
        if (thesimspool.phase != 0)
            return thesimspool.phase;

        // fromAppProperty gives the text NULL when the property is missing, so parseLocaleCode
        // always gets a string.
        ActorMotion forcedLocale = new ActorMotion(fromAppProperty(
                Quaternion.fromString("Force-Locale")));

        thesimspool.phase = GameScreen.parseLocaleCode(forcedLocale);

        // A forced code of 2 is returned at once without passing through findTableEntry;
        // executeCommand treats 2 as the case where the language screen is offered.
        if (thesimspool.phase == 2)
        {
            thesimspool.phase = 2;
            return thesimspool.phase;
        }

        // Code 1 means the forced property gave nothing usable, so the device's
        // microedition.locale property is tried; an exception or a missing value becomes the text
        // NULL.
        if (thesimspool.phase == 1)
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

            thesimspool.phase = GameScreen
                    .parseLocaleCode(Quaternion.fromString(locale));
        }

        // findTableEntry keeps an exact table match, else the last entry with the same low 12
        // bits, else 1.
        thesimspool.phase = findTableEntry(thesimspool.phase);

        if (thesimspool.phase == 1)
        {
            // Another check, see if we are "auto-"
            ActorMotion prefix = GameScreen.subBuffer(0, 5, forcedLocale);

            // A forced value that begins with auto- is parsed again from its sixth byte, so the
            // code after the prefix is looked up in the table.
            if (Blitter.sameValue(Quaternion.fromString("auto-"), prefix))
                thesimspool.phase = findTableEntry(
                        GameScreen.parseLocaleCode(
                                GameScreen.subBuffer(5, -1, forcedLocale)));
        }

        // Anything still unresolved ends as 2.
        if (thesimspool.phase == 1)
        {
            thesimspool.phase = 2;
        }

        return thesimspool.phase;
    }

    public static void processWith(byte pose, Entity position,
                                   Quaternion rotation, Entity actor)
    {
        // The distance (values[18]) and pitch (values[17]) are saved here and restored after
        // changePose, so initState and changePose cannot change them.
        int savedDistance = actor.values[18];
        int savedPitch = actor.values[17];
        // initState replaces values[0], values[1], dirty and the refs[0] and refs[1] records, and
        // changePose may change more, which is why the two saved values are written back only
        // after both calls.
        initState(pose, actor);
        thesimspool.changePose(pose, position, rotation, actor);
        actor.values[18] = savedDistance;
        actor.values[17] = savedPitch;
    }

    /**
     * The address argument is a property name whose value is the URI. Nothing is launched unless
     * the Browser-Launch-Enabled property is exactly 1. A relative launch stores the URI on the
     * MIDlet (loaded and label) and exits; otherwise platformRequest is called and the application
     * exits only when it returns true, which in MIDP means the request waits for the MIDlet to
     * end.
     */
    public static boolean launchBrowser(String address,
                                        boolean relative,
                                        thesimspool midlet)
    {
        // A missing property comes back from fromAppProperty as the text NULL rather than as null.
        ActorMotion prop = fromAppProperty(
                Quaternion.fromString(address));
        String uri = decodeString(prop);
        boolean launched = false;

        // First test if browser can be launched at all.
        prop = fromAppProperty(
                Quaternion.fromString("Browser-Launch-Enabled"));
        String browserLaunchEnable = decodeString(prop);

        if ((browserLaunchEnable == null)
                || !browserLaunchEnable.equals("1"))
            return launched;

        // If present, launch the URI
        if (uri != null)
        {
            try
            {
                if (relative)
                {
                    // Store the URI for launching on exit
                    midlet.loaded = true;
                    // label keeps the URI and loaded marks it, for the exit code to use once the
                    // application is closing.
                    midlet.label = uri;
                    GameScreen.exitApp(midlet);
                }
                else
                {
                    // Launch the URI from this MIDlet
                    if (((MIDlet) midlet).platformRequest(uri))
                        GameScreen.exitApp(midlet);
                }

                // launched is set even when platformRequest returned false and the application
                // stays open; only a thrown exception leaves it false.
                launched = true;
            }
            catch (Throwable t)
            {
            }
        }

        return launched;
    } // launchBrowser()

    /**
     * Unless the node matches id 2, the node in refs[27] is linked under refs[5] with code 1001
     * and updated; refs[14] is always updated and the range is set to 1000 to 1003 in values[10]
     * and values[11].
     */
    public static void setDefaultRange(Entity node)
    {
        if (!(Quaternion.matchesId(2, node)))
        {
            thesimspool.linkChild(
                    ((Entity) node.refs[5]), 1001,
                    ((Entity) node.refs[27]));
            Quaternion.updateState(((Entity) node.refs[27]));
        }

        Quaternion.updateState(
                ((Entity) node.refs[14]));
        node.values[10] = 1000;
        node.values[11] = 1003;
    }

    /**
     * The target takes the source's state first and is then scaled to unit length with the given
     * fraction bits, so the source's length must not be 0.
     */
    public static void applyTo(Entity target, int shift, Entity source)
    {
        Quaternion.copyState(source, target);
        normalizeVector(shift, target);
    }

    /**
     * Returns the enabled field of the entity as the value.
     */
    public static short getClipHeight(Entity entity)
    {
        return entity.enabled;
    }


    /**
     * Runs physics steps over the parts in ctx.refs[10].refs[5] until the budget is used. Each
     * pass of the outer loop integrates the flagged parts, queues wall and pair contacts, moves
     * time to the first contact or to the end of the step, resolves the contacts found at that
     * time, and, once no more than 66 of the step is left, makes the next positions current and
     * packs a frame into the ring in ctx.refs[11]. ctx.values[1] is the time left in the step and
     * ctx.values[2] the time elapsed, both 16.16.
     */
    public static void advancePhysics(final int budget, final Entity ctx) {
        // startMs and startCount belong to this call only: the break test compares wall-clock time
        // and the frames packed since entry against them.
        var startMs = (int) System.currentTimeMillis();
        var queue = (Entity) ctx.refs[11];
        var startCount = queue.values[1] - queue.values[2];
        // countLimit is one frame per 32 of budget plus one, so a budget of 320 allows 11 new
        // frames.
        var countLimit = budget / 32 + 1;

        // The loop goes on while ctx.dirty is 0 and needsUpdate finds the queue not full; for a
        // mode-73 queue that means fewer than 250 frames between values[2] and values[1], the size
        // of packSpriteTable's ring.
        while (0 == ctx.dirty && !needsUpdate((Entity) ctx.refs[11])) {
            queue = (Entity) ctx.refs[11];
            var count = queue.values[1] - queue.values[2];
            // Once at least 10 frames are pending the call returns after 25 ms or after countLimit
            // new frames, whichever comes first; with fewer than 10 pending it keeps going
            // whatever the time.
            if (10 <= count
                && (25 <= (int) System.currentTimeMillis() - startMs
                    || countLimit <= count - startCount)) {
                break;
            }

            // In this method ctx.dirty goes back to 0 only after a part is integrated in the loop
            // below, so when no part qualifies in a pass it stays 1 and the outer loop ends.
            ctx.dirty = 1;
            // A new step starts when 66 or less of the old one is left: the time left is refilled
            // to 2097, about 0.032 in 16.16.
            if (66 >= ctx.values[1]) {
                ctx.values[1] = 2097;
            }

            var spriteList = (Entity) ((Entity) ctx.refs[10]).refs[5];
            // Parts are visited from last to first; the list holds values[1] Blitters in refs[0].
            for (var i = spriteList.values[1] - 1; 0 <= i; i--) {
                var part = ((Blitter[]) spriteList.refs[0])[i];

                // Parts already integrated this step (dirty false) and parts with none of flags 2,
                // 4, 8, 16, 64 and 256 (together 350) are skipped.
                if (false == part.dirty || 0 == (part.flags & 350)) {
                    continue;
                }

                // Flags 1 to 16 go to Quaternion.stepBody, flag 64 to the free-flight branch and
                // flag 256 to the rolling branch; when several are set the first test that matches
                // wins.
                if (0 != (part.flags & 31)) {
                    Quaternion.stepBody(ctx.values[1], part);
                } else if (0 != (part.flags & 64)) {
                    var world = (Entity) ctx.refs[10];
                    var slot = part.sourceX;

                    // world.refs[12] keeps a class per part index; -1 means not yet set, and once
                    // set it is never recomputed here. The larger absolute horizontal speed
                    // decides: both at most 43690 (about 0.667) gives 0, both at most 87381 (about
                    // 1.333) gives 1, otherwise 2, so speeds 50000 and 10000 give 1.
                    if (-1 == ((int[]) world.refs[12])[slot]) {
                        var speedX = part.translateX;
                        if (0 > speedX) {
                            speedX = -speedX;
                        }

                        var speedZ = part.translateZ;
                        if (0 > speedZ) {
                            speedZ = -speedZ;
                        }

                        var layer = 0;
                        if (87381 >= speedX && 87381 >= speedZ) {
                            if (43690 >= speedX && 43690 >= speedZ) {
                                layer = 0;
                            } else {
                                layer = 1;
                            }
                        } else {
                            layer = 2;
                        }

                        ((int[]) world.refs[12])[slot] = layer;
                    }

                    // vx, vy and vz are the velocity and ox, oy and oz the next position (sourceY,
                    // timer, sourceZ); group, offset and frame hold the current position, which
                    // takes the next one at the end of a step.
                    var dt = ctx.values[1];
                    var vx = part.translateX;
                    var vy = part.translateY;
                    var vz = part.translateZ;
                    var ox = part.sourceY;
                    var oy = part.timer;
                    var oz = part.sourceZ;
                    var cell = part.parent;
                    // This branch reads cell = part.parent, so a part must have a parent by the
                    // time its timer drops below -11632.
                    if (-11632 > oy) {
                        // Fell below the floor: aim back from the anchor towards a fixed point.
                        oy = -11632;
                        part.depth = 0;
                        part.span = 0;
                        part.anchor = 0;

                        ox = cell.sourceY;
                        oz = cell.sourceZ;
                        var ddx = 41615 - ox;
                        var ddz = 83230 - oz;
                        // 2^62 / length >> 30 equals 2^32 / length, the 16.16 reciprocal: a length
                        // of 131072 (2.0) gives 32768 (0.5), so rx and rz form a unit vector.
                        var invLen =
                            (int) (4611686018427387904L
                                   / GameScreen.fixedSqrt(
                                       16,
                                       (int) ((ddx * (long) ddx) >> 16)
                                           + (int) ((ddz * (long) ddz) >> 16))
                                   >> 30);
                        var rx = (int) ((ddx * (long) invLen) >> 16);
                        var ry = (int) ((0L * invLen) >> 16);
                        var rz = (int) ((ddz * (long) invLen) >> 16);

                        // 13107 is 0.2, so the new velocity has speed 0.2 along the XZ direction
                        // found above; ry is always 0.
                        vx = (int) ((rx * 13107L) >> 16);
                        vy = (int) ((ry * 13107L) >> 16);
                        vz = (int) ((rz * 13107L) >> 16);
                        // Flag 256 sends the part through the rolling branch on later passes.
                        part.flags = 256;
                    } else {
                        // Gravity step in 16.16: with dt = 2097, -642908 * 2097 >> 16 is about
                        // -20572 added to translateY.
                        vy += (int) ((-642908L * dt) >> 16);
                    }

                    part.translateX = vx;
                    part.translateY = vy;
                    part.translateZ = vz;
                    // Each next coordinate advances by velocity times dt in 16.16: vx 65536 (1.0)
                    // with dt 2097 adds 2097.
                    part.sourceY = (int) ((vx * (long) dt) >> 16) + ox;
                    part.timer = (int) ((vy * (long) dt) >> 16) + oy;
                    part.sourceZ = (int) ((vz * (long) dt) >> 16) + oz;

                    // The spin rates depth, span and anchor, times dt, become this pass's rotation
                    // vector in part.entity (x, y, z in that order); its length is the angle
                    // turned in the step.
                    part.entity.values[0] = (int) ((part.depth * (long) dt) >> 16);
                    part.entity.values[1] = (int) ((part.span * (long) dt) >> 16);
                    part.entity.values[2] = (int) ((part.anchor * (long) dt) >> 16);

                    // Integrate the spin step into the orientation quaternion.
                    var rot = part.rotation;
                    var spin = part.entity;
                    var mag = thesimspool.computeLength(spin);

                    var dw = 268435456;
                    var dx = 0;
                    var dy = 0;
                    var dz = 0;
                    // Below a length of 10 the step quaternion stays the identity (w = 1 << 28),
                    // which also keeps the divisions by mag on the next lines from running with a
                    // zero or tiny divisor.
                    if (10 > mag) {
                        dw = 268435456;
                        dx = 0;
                        dy = 0;
                        dz = 0;
                    } else {
                        // The step quaternion is (cos a/2, axis times sin a/2) for angle a, the
                        // vector's length; the 16.16 sine and cosine are shifted left by 12 into
                        // 4.28.
                        var halfAngle = mag >> 1;
                        var halfSin = GameScreen.fixedSin(16, halfAngle);
                        var halfCos = GameScreen.fixedCos(16, halfAngle);

                        dw = halfCos << 12;
                        dx = (int) (((int) (((long) spin.values[0] << 16) / mag) * (long) halfSin) >> 16) << 12;
                        dy = (int) (((int) (((long) spin.values[1] << 16) / mag) * (long) halfSin) >> 16) << 12;
                        dz = (int) (((int) (((long) spin.values[2] << 16) / mag) * (long) halfSin) >> 16) << 12;
                    }

                    // The new orientation is the step quaternion times rot, the same order
                    // multiply(out, rot, step) gives, so the step is applied on the left.
                    var rw = (int) ((rot.w * (long) dw) >> 28)
                        - ((int) ((rot.x * (long) dx) >> 28)
                           + (int) ((rot.y * (long) dy) >> 28)
                           + (int) ((rot.z * (long) dz) >> 28));
                    var rx
                        = (int) ((rot.x * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dx) >> 28)
                        + (int) ((rot.z * (long) dy) >> 28)
                        - (int) ((rot.y * (long) dz) >> 28);
                    var ry
                        = (int) ((rot.y * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dy) >> 28)
                        - (int) ((rot.z * (long) dx) >> 28)
                        + (int) ((rot.x * (long) dz) >> 28);
                    var rz
                        = (int) ((rot.z * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dz) >> 28)
                        + (int) ((rot.y * (long) dx) >> 28)
                        - (int) ((rot.x * (long) dy) >> 28);

                    rot.w = rw;
                    rot.x = rx;
                    rot.y = ry;
                    rot.z = rz;
                    {
                        var qx = rot.x;
                        var qy = rot.y;
                        var qz = rot.z;
                        var qw = rot.w;
                        var mag2 = (int) ((qx * (long) qx) >> 28)
                            + (int) ((qy * (long) qy) >> 28)
                            + (int) ((qz * (long) qz) >> 28)
                            + (int) ((qw * (long) qw) >> 28);

                        // 2^62 / root >> 6 equals 2^56 / root, the 4.28 reciprocal of the root; if
                        // fixedSqrt returns 1 << 28 for a unit quaternion, invMag is 1 << 28 and
                        // the orientation is left unchanged.
                        var invMag = (int) (4611686018427387904L
                                            / GameScreen.fixedSqrt(28, mag2)
                                            >> 6);
                        rot.w = (int) ((rot.w * (long) invMag) >> 28);
                        rot.x = (int) ((rot.x * (long) invMag) >> 28);
                        rot.y = (int) ((rot.y * (long) invMag) >> 28);
                        rot.z = (int) ((rot.z * (long) invMag) >> 28);
                    }

                    // Cleared so this part is integrated only once until the end of the step
                    // re-arms it for the next step.
                    part.dirty = false;
                    // This reads the flags after the floor check may have set them to 256, so a
                    // part that fell below the floor skips the bounds and stack updates below and
                    // is only counted as airborne on steps where it stayed in the 64 state.
                    var airborne = 0 != (part.flags & 64);

                    // This block runs when flag 64 is no longer set, which happens on the pass
                    // where the floor check changed the flags to 256: the elapsed time goes into
                    // room.refs[13] for the part's index, room.refs[6] is evaluated when present,
                    // and a stack entry of kind 2 is pushed.
                    if (false == airborne) {
                        var room = (Entity) ctx.refs[10];
                        var deadline = ctx.values[2];

                        if (null != room.refs[6]) {
                            GameScreen.evaluateCondition(part, (Entity) room.refs[6]);
                        }

                        ((int[]) room.refs[13])[part.sourceX] = deadline;
                        GameScreen.pushStackEntry(2, part.sourceX, 16, room);
                    }
                } else if (0 != (part.flags & 256)) {
                    // Rolling parts move only in x and z; their next height in timer is left as it
                    // is.
                    var dt = ctx.values[1];
                    part.sourceY += (int) ((part.translateX * (long) dt) >> 16);
                    part.sourceZ += (int) ((part.translateZ * (long) dt) >> 16);
                    // Spin is tied directly to horizontal velocity by a factor of about 28.17
                    // (1846084 / 65536): Z spin follows -translateX and X spin follows translateZ.
                    part.anchor = (int) ((-part.translateX * 1846084L) >> 16);
                    part.depth = (int) ((part.translateZ * 1846084L) >> 16);

                    part.entity.values[0] = (int) ((part.depth * (long) dt) >> 16);
                    part.entity.values[1] = (int) ((part.span * (long) dt) >> 16);
                    part.entity.values[2] = (int) ((part.anchor * (long) dt) >> 16);

                    // The orientation is integrated from the spin exactly as in the flag-64 branch
                    // above.
                    var rot = part.rotation;
                    var spin = part.entity;
                    var mag = thesimspool.computeLength(spin);

                    var dw = 268435456;
                    var dx = 0;
                    var dy = 0;
                    var dz = 0;
                    if (10 > mag) {
                        dw = 268435456;
                        dx = 0;
                        dy = 0;
                        dz = 0;
                    } else {
                        var halfAngle = mag >> 1;
                        var halfSin = GameScreen.fixedSin(16, halfAngle);
                        var halfCos = GameScreen.fixedCos(16, halfAngle);

                        dw = halfCos << 12;
                        dx = (int) (((int) (((long) spin.values[0] << 16) / mag) * (long) halfSin) >> 16) << 12;
                        dy = (int) (((int) (((long) spin.values[1] << 16) / mag) * (long) halfSin) >> 16) << 12;
                        dz = (int) (((int) (((long) spin.values[2] << 16) / mag) * (long) halfSin) >> 16) << 12;
                    }

                    var rw = (int) ((rot.w * (long) dw) >> 28)
                        - ((int) ((rot.x * (long) dx) >> 28)
                           + (int) ((rot.y * (long) dy) >> 28)
                           + (int) ((rot.z * (long) dz) >> 28));
                    var rx
                        = (int) ((rot.x * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dx) >> 28)
                        + (int) ((rot.z * (long) dy) >> 28)
                        - (int) ((rot.y * (long) dz) >> 28);
                    var ry
                        = (int) ((rot.y * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dy) >> 28)
                        - (int) ((rot.z * (long) dx) >> 28)
                        + (int) ((rot.x * (long) dz) >> 28);
                    var rz
                        = (int) ((rot.z * (long) dw) >> 28)
                        + (int) ((rot.w * (long) dz) >> 28)
                        + (int) ((rot.y * (long) dx) >> 28)
                        - (int) ((rot.x * (long) dy) >> 28);

                    rot.w = rw;
                    rot.x = rx;
                    rot.y = ry;
                    rot.z = rz;
                    {
                        var qx = rot.x;
                        var qy = rot.y;
                        var qz = rot.z;
                        var qw = rot.w;
                        var mag2 = (int) ((qx * (long) qx) >> 28)
                            + (int) ((qy * (long) qy) >> 28)
                            + (int) ((qz * (long) qz) >> 28)
                            + (int) ((qw * (long) qw) >> 28);

                        var invMag = (int) (4611686018427387904L
                                            / GameScreen.fixedSqrt(28, mag2)
                                            >> 6);
                        rot.w = (int) ((rot.w * (long) invMag) >> 28);
                        rot.x = (int) ((rot.x * (long) invMag) >> 28);
                        rot.y = (int) ((rot.y * (long) invMag) >> 28);
                        rot.z = (int) ((rot.z * (long) invMag) >> 28);
                    }

                    // When the next position fails thesimspool.isWithinLimit with 7657 around the
                    // parent, the part either respawns with flag 512 or is parked with flag 2048;
                    // blocked and spawn below choose.
                    if (false
                        == thesimspool.isWithinLimit(
                            part.sourceY, part.sourceZ, 7657, part.parent)) {
                        // blocked is false only for part 8 at depth 0 or 1, or part 9 at depth 2,
                        // when hasOtherFlags accepts it and the room value is not 2; such a part
                        // is parked with 2048 without a respawn check.
                        var blocked = false;
                        if (2 == Quaternion.getValue((Entity) ctx.refs[10])) {
                            blocked = true;
                        } else if ((0 == thesimspool.getDepth((Entity) ctx.refs[10])
                                    || 1 == thesimspool.getDepth((Entity) ctx.refs[10]))
                            && 8 == part.sourceX
                            && thesimspool.hasOtherFlags(8, ctx)) {
                            blocked = false;
                        } else if (2 == thesimspool.getDepth((Entity) ctx.refs[10])
                                   && 9 == part.sourceX
                                   && thesimspool.hasOtherFlags(9, ctx)) {
                            blocked = false;
                        } else {
                            blocked = true;
                        }

                        if (blocked) {
                            // Part 0 never respawns; with room value 2 every other part does; part
                            // 9 at depth 2 needs entry.layer set and the first flag of
                            // entry.refs[0] clear; part 8 at depth 0 or 1 stays parked when
                            // entry.values[9] is 2; every other blocked part respawns.
                            var spawn = false;
                            if (0 == part.sourceX) {
                                spawn = false;
                            } else if (2 == Quaternion.getValue((Entity) ctx.refs[10])) {
                                spawn = true;
                            } else if (2 == thesimspool.getDepth((Entity) ctx.refs[10])
                                && 9 == part.sourceX) {
                                var entry = (Entity) ((Entity) ctx.refs[10]).refs[6];
                                spawn = 0 != entry.layer && !((boolean[]) entry.refs[0])[0];
                            } else if ((0 == thesimspool.getDepth((Entity) ctx.refs[10])
                                        || 1 == thesimspool.getDepth((Entity) ctx.refs[10]))
                                && 8 == part.sourceX
                                && 2 == ((Entity) ((Entity) ctx.refs[10]).refs[6]).values[9]) {
                                spawn = false;
                            } else {
                                spawn = true;
                            }

                            if (spawn) {
                                // spawned is read before the increment below, so the first respawn
                                // uses spawned as it stood before this part was added.
                                var spawned = spriteList.values[0];
                                var alive = 0;
                                var cap = ((Entity) ((Entity) spriteList.refs[3]).refs[6]).values[6];
                                // alive counts parts with flag 512 among the first cap entries,
                                // and the new x lies beyond them: alive 1 with a random 1000 gives
                                // -(1000 + 4653 * 3) = -14959.
                                for (var k = 0; cap > k; k++) {
                                    if (0 != (((Blitter[]) spriteList.refs[0])[k].flags & 512)) {
                                        alive += 1;
                                    }
                                }

                                var randX = GameScreen.randomRange((short) 0, (short) 4653);
                                var spawnX = -(randX + 4653 * (alive * 2 + 1));

                                spriteList.values[0] += 1;
                                part.sourceY = spawnX;
                                part.timer = -13959;
                                part.sourceZ = 0;
                                // The respawned part starts with x velocity 6554 (0.1), no other
                                // motion, and an anchor spin matched to that velocity the way the
                                // rolling branch ties them.
                                part.translateX = 6554;
                                part.translateY = 0;
                                part.translateZ = 0;
                                part.depth = 0;
                                part.span = 0;
                                part.anchor = (int) ((-part.translateX * 1846084L) >> 16);
                                // plane steps down by 4653 for each earlier respawn: spawned 0 gives
                                // 150671, spawned 1 gives 146018.
                                part.plusY = 150671 - 4653 * spawned;
                                // Flags 512 and 2048 are outside the 350 and 94 masks and inside
                                // the 3904 pair mask, so such a part is no longer integrated,
                                // wall-checked or paired.
                                part.flags = 512;
                            } else {
                                part.flags = 2048;
                            }
                        } else {
                            part.flags = 2048;
                        }
                    }
                }

                ctx.dirty = 0;
            }

            // deadline is the end of the current step, elapsed plus time left; the contact checks
            // below look ahead to it.
            var deadline = ctx.values[2] + ctx.values[1];
            var list = (Entity) ((Entity) ctx.refs[10]).refs[5];
            // The second pass runs forward over the same list and queues contacts: wall checks for
            // awake parts with any of flags 2, 4, 8, 16 or 64 (94), then pair checks.
            for (var i = 0; list.values[1] > i; i++) {
                var part = ((Blitter[]) list.refs[0])[i];
                var partIndex = part.sourceX;
                var awake = part.visible;
                // A part with a parent is steered by Blitter.steerNode instead of being tested
                // against the four walls in list.refs[1].
                if (awake && 0 != (part.flags & 94)) {
                    if (null != part.parent) {
                        Blitter.steerNode(part, ctx);
                    } else {
                        // Check against the four walls.
                        for (var j = 3; 0 <= j; j--) {
                            var wall = ((Blitter[]) list.refs[1])[j];
                            // Only wall and part pairs that GameScreen.isBelowLimit passes for the
                            // end-of-step time are examined.
                            if (GameScreen.isBelowLimit(partIndex, wall.sourceX, deadline, ctx)) {
                                var best = Integer.MAX_VALUE;

                                var pad = 2327;
                                // ax and ay are the current x and z (group and frame); pad 2327 is
                                // taken off or added on the side that faces the wall before the
                                // time to reach wall.plusY is worked out.
                                var ax = part.group;
                                var ay = part.frame;
                                var vx = part.translateX;
                                var vz = part.translateZ;
                                var normalX = toFixedPoint(wall);
                                var normalZ = thesimspool.blitterOffset(wall);
                                var face = wall.plusX;
                                // Time to reach the wall is taken only when the velocity points
                                // towards that side; otherwise best stays Integer.MAX_VALUE, as it
                                // does for a time past the int range (a crawl along the wall).
                                // Example: a gap of -65536 at a velocity of -131072 gives 32768,
                                // which is 0.5 in 16.16.
                                if (2 == face && 0 > vz) {
                                    best = (int) Math.min(Integer.MAX_VALUE, ((long) (wall.plusY - (ay - pad)) << 16) / vz);
                                } else if (3 == face && 0 < vz) {
                                    best = (int) Math.min(Integer.MAX_VALUE, ((long) (wall.plusY - (ay + pad)) << 16) / vz);
                                } else if (0 == face && 0 > vx) {
                                    best = (int) Math.min(Integer.MAX_VALUE, ((long) (wall.plusY - (ax - pad)) << 16) / vx);
                                } else if (1 == face && 0 < vx) {
                                    best = (int) Math.min(Integer.MAX_VALUE, ((long) (wall.plusY - (ax + pad)) << 16) / vx);
                                }

                                // A wall reached within the time left is handled now; a later one
                                // is only scheduled in the else branch.
                                if (best < ctx.values[1]) {
                                    var world = (Entity) ((Entity) ctx.refs[10]).refs[5];
                                    var side = wall.plusX;
                                    var px = part.group;
                                    var py = part.frame;
                                    var ox = part.sourceY;
                                    var oz = part.sourceZ;
                                    // cx and cy move the current position by pad against the
                                    // wall's normal (toFixedPoint and blitterOffset); the path
                                    // through that point meets the wall line at the hit point.
                                    var cx = px - (int) ((toFixedPoint(wall) * (long) pad) >> 16);
                                    var cy = py - (int) ((thesimspool.blitterOffset(wall) * (long) pad) >> 16);
                                    var dx = ox - px;
                                    int cellX;
                                    int cellZ;
                                    int hitZ;
                                    // With no x motion over the step (next x equals current x) the
                                    // path runs straight along z, so the crossing keeps x and
                                    // takes the wall's z, offset by pad towards the side the part
                                    // comes from.
                                    if (0 == dx) {
                                        cellZ = wall.plusY;
                                        cellX = ox;
                                        if (2 == side) {
                                            hitZ = cellZ - pad;
                                        } else {
                                            hitZ = cellZ + pad;
                                        }
                                    } else {
                                        // slope is the path's slope in 16.16; the crossing with
                                        // the wall line is solved on that line shifted by pad
                                        // along the wall's direction.
                                        var slope = (int) (((long) (oz - py) << 16) / dx);
                                        var bx = py - (int) ((slope * (long) px) >> 16);
                                        var by = cy - (int) ((slope * (long) cx) >> 16);
                                        // Sides 2 and 3 are walls at a fixed z (wall.plusY), as
                                        // the face tests above use vz for them; sides 0 and 1 fix
                                        // x.
                                        if (0 != side && 1 != side) {
                                            cellZ = wall.plusY;
                                            var cross = (int) (((long) (cellZ - by) << 16) / slope);
                                            cellX = cross;
                                            ox = cross;
                                            hitZ = (int) ((slope * (long) cross) >> 16) + bx;
                                        } else {
                                            cellX = wall.plusY;
                                            var cross = (int) ((cellX * (long) slope) >> 16) + by;
                                            cellZ = cross;
                                            hitZ = cross;
                                            // With a zero slope the path runs along x, so ox is
                                            // put pad off the wall instead of being found by a
                                            // division.
                                            if (0 == slope) {
                                                if (0 == side) {
                                                    ox = cellX + pad;
                                                } else {
                                                    ox = cellX - pad;
                                                }
                                            } else {
                                                ox = (int) (((long) (cross - bx) << 16) / slope);
                                            }
                                        }
                                    }

                                    // findCell returns 7 when the crossing lies in no cell; cell
                                    // then stays null and the wall contact is queued.
                                    var cellIndex = Quaternion.findCell(cellX, cellZ, world);
                                    Blitter cell;
                                    if (7 == cellIndex) {
                                        cell = null;
                                    } else {
                                        cell = ((Blitter[]) world.refs[2])[cellIndex];
                                    }

                                    // The part is handed to the cell as its new parent and steered
                                    // when the hit point is at least pad from both of the cell's
                                    // edge sprites top and left; otherwise the wall contact is
                                    // queued at time best and scheduled with time 0.
                                    var skipCollide = null != cell
                                        && computeDepth(ox, hitZ, true, cell.top) >= pad
                                        && computeDepth(ox, hitZ, true, cell.left) >= pad;

                                    if (skipCollide) {
                                        part.parent = cell;
                                    }

                                    if (skipCollide) {
                                        Blitter.steerNode(part, ctx);
                                    } else {
                                        Blitter.insertPair(
                                            best,
                                            wall,
                                            part,
                                            normalX,
                                            0,
                                            normalZ,
                                            (Entity) ctx.refs[1]);
                                        Quaternion.scheduleContact(
                                            part.sourceX, wall.sourceX, 0, ctx);
                                    }
                                } else {
                                    // Flag 16 parts are rechecked at the end of the step; others
                                    // at elapsed + best only if best is finite and either flag 4
                                    // is clear or tag covers best; otherwise never.
                                    var recheckAt = Integer.MAX_VALUE;
                                    if (0 != (part.flags & 16)) {
                                        recheckAt = ctx.values[2] + ctx.values[1];
                                    } else if (Integer.MAX_VALUE != best
                                               && (0 == (part.flags & 4) || part.tag >= best)) {
                                        recheckAt = ctx.values[2] + best;
                                    } else {
                                        recheckAt = Integer.MAX_VALUE;
                                    }

                                    Quaternion.scheduleContact(
                                        part.sourceX, wall.sourceX, recheckAt, ctx);
                                }
                            }
                        }
                    }
                }

                // Pairs are tested only between parts without flags 64, 256, 512, 1024 or 2048
                // (3904), each pair once with j above i, and only when at least one of the two is
                // awake.
                if (0 == (part.flags & 3904)) {
                    pairs:
                    for (var j = list.values[1] - 1; j > i; j--) {
                        var other = ((Blitter[]) list.refs[0])[j];
                        var otherIndex = other.sourceX;
                        if (0 == (other.flags & 3904)
                            && (awake || other.visible)
                            && GameScreen.isBelowLimit(partIndex, otherIndex, deadline, ctx)) {
                            // Two parts that both carry flag 1 are never paired.
                            if (0 != (part.flags & 1) && 0 != (other.flags & 1)) {
                                continue;
                            }

                            var ax = part.group;
                            var ay = part.frame;
                            var bx = other.group;
                            var by = other.frame;
                            var gapX = 0;
                            var gapY = 0;
                            if (bx > ax) {
                                gapX = bx - ax;
                            } else {
                                gapX = ax - bx;
                            }

                            if (by > ay) {
                                gapY = by - ay;
                            } else {
                                gapY = ay - by;
                            }

                            // dist is the squared centre gap in 16.16; 743 matches a distance of
                            // about 6978, and 330 is 4653 squared (330.36) cut down to an int, the
                            // contact distance used below.
                            var dist =
                                (int) ((gapX * (long) gapX) >> 16)
                                + (int) ((gapY * (long) gapY) >> 16);
                            // Far pairs first get a cheap bound: when even the summed speeds
                            // cannot close the gap within the step, the pair is only scheduled.
                            if (743 < dist) {
                                // Far apart: estimate when they could meet at all.
                                var speedAx = 0 > part.translateX ? -part.translateX : part.translateX;
                                var speedAz = 0 > part.translateZ ? -part.translateZ : part.translateZ;
                                var speedBx = 0 > other.translateX ? -other.translateX : other.translateX;
                                var speedBz = 0 > other.translateZ ? -other.translateZ : other.translateZ;
                                // For a flag-16 part the spin times 2327 also counts as speed:
                                // depth can raise the z speed and anchor the x speed, whichever is
                                // larger.
                                if (0 != (part.flags & 16)) {
                                    var spinX = 0 > part.depth ? -part.depth : part.depth;
                                    var proj = (int) ((spinX * 2327L) >> 16);
                                    if (proj > speedAz) {
                                        speedAz = proj;
                                    }

                                    var spinZ = 0 > part.anchor ? -part.anchor : part.anchor;
                                    proj = (int) ((spinZ * 2327L) >> 16);
                                    if (proj > speedAx) {
                                        speedAx = proj;
                                    }
                                }

                                var sumX = speedAx + speedBx;
                                var sumZ = speedAz + speedBz;
                                var speed2 = (int) ((sumX * (long) sumX) >> 16)
                                    + (int) ((sumZ * (long) sumZ) >> 16);
                                // A squared speed of 50 or less is replaced by the larger summed
                                // axis speed, so a nearly still pair divides by a linear speed
                                // instead.
                                if (50 >= speed2) {
                                    speed2 = thesimspool.max(sumX, sumZ);
                                }

                                // diff is the largest axis gap beyond 4653; ratio is diff squared
                                // over speed squared in 16.16. Two parts that both stand still
                                // cannot meet, so their ratio counts as 1.0.
                                var diff = thesimspool.max(gapX, gapY) - 4653;
                                var ratio = 0 == speed2 ? 65536 : (int) (((long) (int) ((diff * (long) diff) >> 16) << 16) / speed2);
                                // A ratio of 1.0 or more is scheduled 65536 (1.0) after the
                                // elapsed time.
                                if (65536 <= ratio) {
                                    Quaternion.scheduleContact(
                                        part.sourceX,
                                        other.sourceX,
                                        ctx.values[2] + 65536,
                                        ctx);
                                    continue;
                                }

                                // squareRoot of the ratio is the estimated time to close diff; a
                                // time past the rest of the step is scheduled at elapsed plus that
                                // time.
                                var cap = squareRoot(ratio, ctx);
                                if (cap > ctx.values[1]) {
                                    Quaternion.scheduleContact(
                                        part.sourceX, other.sourceX, ctx.values[2] + cap, ctx);
                                    continue;
                                }
                            }

                            var vax = part.translateX;
                            var vay = part.translateZ;
                            var vbx = other.translateX;
                            var vby = other.translateZ;
                            // sax and say are the relative velocity along the gap, signed so that
                            // a negative value means the two are closing on that axis.
                            var sax = bx > ax ? vbx - vax : vax - vbx;
                            var say = by > ay ? vby - vay : vay - vby;

                            // Not approaching on an axis where they are already clear of each other.
                            var separating = 0 <= sax && 0 <= say
                                || 0 <= sax && 0 > say && 4653 < gapX
                                || 0 > sax && 0 <= say && 4653 < gapY;

                            if (!separating) {
                                // Overlapping pairs, closer than 4653, get a push at once: the
                                // gaps scaled by 923042 (about 14.08) form the push, signed from
                                // part towards other, and a pair is queued at time 0 when the two
                                // are closing along the gap; otherwise the pair waits for the end
                                // of the step.
                                if (330 > dist) {
                                    var scaledGapY = (int) ((gapY * 923042L) >> 16);
                                    var pushZ = scaledGapY;
                                    var pushX = (int) ((gapX * 923042L) >> 16);
                                    if ((int) ((pushX * (long) sax) >> 16)
                                        + (int) ((say * (long) scaledGapY) >> 16) < 0) {
                                        if (ax > bx) {
                                            pushX = (int) (((bx - ax) * 923042L) >> 16);
                                        }

                                        if (ay > by) {
                                            pushZ = (int) (((by - ay) * 923042L) >> 16);
                                        }

                                        Blitter.insertPair(0, part, other, pushX, 0, pushZ, (Entity) ctx.refs[1]);
                                        continue;
                                    }

                                    Quaternion.scheduleContact(
                                        part.sourceX, other.sourceX, ctx.values[2] + ctx.values[1], ctx);
                                    continue;
                                }

                                // hit is the time until the gap on the closing axis shrinks to
                                // 4653; with both axes closing the later time is used. A gap of
                                // 9306 closing at -65536 gives (4653 << 16) / 65536 = 4653.
                                var limit = ctx.values[1];
                                int hit;
                                if (0 > sax && 0 <= say) {
                                    hit = (int) (((long) (gapX - 4653) << 16) / -sax);
                                } else if (0 > say && 0 <= sax) {
                                    hit = (int) (((long) (gapY - 4653) << 16) / -say);
                                } else {
                                    hit = thesimspool.max(
                                        (int) (((long) (gapX - 4653) << 16) / -sax),
                                        (int) (((long) (gapY - 4653) << 16) / -say));
                                }

                                // A hit more than 132 past the time left is scheduled for the end
                                // of the step; one within 132 is clamped to the time left, and
                                // every hit is at least 66.
                                if (hit > limit) {
                                    if (hit > limit + 132) {
                                        Quaternion.scheduleContact(
                                            part.sourceX, other.sourceX, ctx.values[2] + limit, ctx);
                                        continue;
                                    }

                                    hit = limit;
                                }

                                if (66 > hit) {
                                    hit = 66;
                                }

                                // Step the contact time until the pair just touches.
                                var state = 0;
                                var probeStep = 66;
                                var prevAx = ax;
                                var prevAy = ay;
                                var prevBx = bx;
                                var prevBy = by;
                                while (true) {
                                    var posAx = ax + (int) ((vax * (long) hit) >> 16);
                                    var posAy = ay + (int) ((vay * (long) hit) >> 16);
                                    var posBx = bx + (int) ((vbx * (long) hit) >> 16);
                                    var posBy = by + (int) ((vby * (long) hit) >> 16);
                                    var pdx = posBx - posAx;
                                    var pdy = posBy - posAy;
                                    var pdist = (int) ((pdx * (long) pdx) >> 16)
                                        + (int) ((pdy * (long) pdy) >> 16);

                                    // In state 0 a value under 329 means the first probe already
                                    // overlaps; exactly 329 queues the contact at once, and
                                    // anything more starts the forward walk.
                                    if (0 == state) {
                                        if (329 > pdist) {
                                            state = -1;
                                            hit -= probeStep;
                                            if (0 > hit) {
                                                hit = 0;
                                            }
                                        } else {
                                            if (329 >= pdist) {
                                                var ddx = posBx - posAx;
                                                var ddy = posBy - posAy;
                                                // squareRoot gives the length for a squared
                                                // distance, so 2^62 / length >> 30 is its 16.16
                                                // reciprocal and the queued normal has unit length.
                                                var inv = (int) (4611686018427387904L
                                                                 / squareRoot(
                                                                     (int) ((ddx * (long) ddx) >> 16)
                                                                         + (int) ((ddy * (long) ddy) >> 16),
                                                                     ctx)
                                                                 >> 30);
                                                Blitter.insertPair(
                                                    hit,
                                                    part,
                                                    other,
                                                    (int) ((inv * (long) ddx) >> 16),
                                                    0,
                                                    (int) ((inv * (long) ddy) >> 16),
                                                    (Entity) ctx.refs[1]);
                                                continue pairs;
                                            }

                                            state = 1;
                                            hit += probeStep;
                                            if (hit > limit) {
                                                hit = limit;
                                            }
                                        }
                                    } else if (1 == state) {
                                        if (329 >= pdist) {
                                            var ddx = prevBx - prevAx;
                                            var ddy = prevBy - prevAy;
                                            var inv = (int) (4611686018427387904L
                                                             / squareRoot(
                                                                 (int) ((ddx * (long) ddx) >> 16)
                                                                     + (int) ((ddy * (long) ddy) >> 16),
                                                                 ctx)
                                                             >> 30);
                                            Blitter.insertPair(
                                                hit - probeStep,
                                                part,
                                                other,
                                                (int) ((inv * (long) ddx) >> 16),
                                                0,
                                                (int) ((inv * (long) ddy) >> 16),
                                                (Entity) ctx.refs[1]);
                                            continue pairs;
                                        }

                                        // A forward walk that reaches the time left without
                                        // touching schedules the pair for the end of the step.
                                        if (hit >= limit) {
                                            Quaternion.scheduleContact(
                                                part.sourceX,
                                                other.sourceX,
                                                ctx.values[2] + ctx.values[1],
                                                ctx);
                                            continue pairs;
                                        }

                                        hit += probeStep;
                                        if (hit > limit) {
                                            hit = limit;
                                        }
                                    } else {
                                        if (329 <= pdist || 0 == hit) {
                                            var ddx = posBx - posAx;
                                            var ddy = posBy - posAy;
                                            var inv = (int) (4611686018427387904L
                                                             / squareRoot(
                                                                 (int) ((ddx * (long) ddx) >> 16)
                                                                     + (int) ((ddy * (long) ddy) >> 16),
                                                                 ctx)
                                                             >> 30);
                                            Blitter.insertPair(
                                                hit,
                                                part,
                                                other,
                                                (int) ((inv * (long) ddx) >> 16),
                                                0,
                                                (int) ((inv * (long) ddy) >> 16),
                                                (Entity) ctx.refs[1]);
                                            continue pairs;
                                        }

                                        hit -= probeStep;
                                        if (0 > hit) {
                                            hit = 0;
                                        }
                                    }

                                    prevAx = posAx;
                                    prevAy = posAy;
                                    prevBx = posBx;
                                    prevBy = posBy;
                                }
                            }

                            // Only separating pairs get here: they are never rechecked
                            // (Integer.MAX_VALUE) when both rest with flag 4, or one has flag 4
                            // and the other flag 1; all others are rechecked at the end of the
                            // step.
                            var resting = 0 != (part.flags & 4)
                                    && (0 != (other.flags & 4) || 0 != (other.flags & 1))
                                || 0 != (other.flags & 4) && 0 != (part.flags & 1);
                            if (!resting) {
                                Quaternion.scheduleContact(
                                    part.sourceX, other.sourceX, ctx.values[2] + ctx.values[1], ctx);
                                continue;
                            }

                            Quaternion.scheduleContact(part.sourceX, other.sourceX, Integer.MAX_VALUE, ctx);
                        }
                    }

                    // A part goes to sleep after its pairs are tested; the end of the step wakes it
                    // for the next step.
                    part.visible = false;
                }
            }

            // With contacts queued, time moves only to the first one: every part with a flag in
            // 350 has its current position moved by velocity times that contact's time dt.
            if (!GameScreen.isEmptyList((Entity) ctx.refs[1])) {
                var dt = ((Entity[]) ((Entity) ctx.refs[1]).refs[1])[0].values[0];
                // A dt of 0 or less moves nothing here, and the clock and queued times are then
                // left as they are further down.
                if (0 < dt) {
                    for (var i = 0; ((Entity) ((Entity) ctx.refs[10]).refs[5]).values[1] > i; i++) {
                        var part = ((Blitter[]) ((Entity) ((Entity) ctx.refs[10]).refs[5]).refs[0])[i];
                        if (0 != (part.flags & 350)) {
                            part.group = (int) ((part.translateX * (long) dt) >> 16) + part.group;
                            part.offset += (int) ((part.translateY * (long) dt) >> 16);
                            part.frame += (int) ((part.translateZ * (long) dt) >> 16);
                        }
                    }
                }

                // Gather the contacts that happen at nearly the same time as the first one.
                var contacts = (Entity) ctx.refs[1];
                var chain = (Entity[]) ctx.refs[0];
                var firstTime = ((Entity[]) contacts.refs[1])[0].values[0];
                var chainLen = 1;
                chain[0] = ((Entity[]) contacts.refs[1])[0];
                // Entries are taken in queue order, and the scan stops at the first one that is 66
                // or more from the first time.
                for (var i = 1; contacts.values[0] > i; i++) {
                    var delta = ((Entity[]) contacts.refs[1])[i].values[0] - firstTime;
                    if (0 > delta) {
                        delta = -delta;
                    }

                    if (66 <= delta) {
                        break;
                    }

                    chain[i] = ((Entity[]) contacts.refs[1])[i];
                    chainLen++;
                }

                // Resolve approaching contacts until none is left.
                var moved = 1;
                while (0 != moved) {
                    moved = 0;

                    for (var ri = 0; chainLen > ri; ri++) {
                        var link = ((Entity[]) ctx.refs[0])[ri];
                        var start = (Blitter) link.refs[2];
                        var end = (Blitter) link.refs[1];
                        // dot is the end part's velocity minus the start part's, along the normal
                        // in link.refs[0]; 0 or more means the two are not approaching and the
                        // contact is skipped.
                        var dot =
                            (int) (((end.translateX - start.translateX) * (long) ((Entity) link.refs[0]).values[0]) >> 16)
                            + (int) (((end.translateY - start.translateY) * (long) ((Entity) link.refs[0]).values[1]) >> 16)
                            + (int) (((end.translateZ - start.translateZ) * (long) ((Entity) link.refs[0]).values[2]) >> 16);
                        if (0 <= dot) {
                            continue;
                        }

                        var contact = ((Entity[]) ctx.refs[0])[ri];
                        var nx = ((Entity) contact.refs[0]).values[0];
                        var ny = ((Entity) contact.refs[0]).values[1];
                        var nz = ((Entity) contact.refs[0]).values[2];
                        var startPart = (Blitter) contact.refs[2];
                        // Only a start part that GameScreen.isCompleted accepts takes part of the
                        // impulse; otherwise alpha and alpha2 stay 0 and only the end part
                        // changes.
                        var movableStart = GameScreen.isCompleted(startPart) ? startPart : null;
                        var endPart = (Blitter) contact.refs[1];
                        var startMovable = null != movableStart;
                        thesimspool.setMaskBits(16, (Entity) ctx.refs[2]);

                        var stx = startPart.group;
                        var sty = startPart.offset;
                        var stz = startPart.frame;
                        var etx = endPart.group;
                        var ety = endPart.offset;
                        var etz = endPart.frame;
                        // sn is the normal scaled by 2327; the contact point o lies that far from
                        // the start part along the normal, or that far back from the end part when
                        // the start part is not movable, and cd and ed are the lever arms from
                        // each part to it.
                        var snx = (int) ((nx * 2327L) >> 16);
                        var sny = (int) ((ny * 2327L) >> 16);
                        var snz = (int) ((nz * 2327L) >> 16);

                        var ox = stx;
                        var oy = sty;
                        var oz = stz;
                        if (startMovable) {
                            ox = stx + snx;
                            oy = sty + sny;
                            oz = stz + snz;
                        } else {
                            ox = etx - snx;
                            oy = ety - sny;
                            oz = etz - snz;
                        }

                        var cdx = ox - stx;
                        var cdy = oy - sty;
                        var cdz = oz - stz;
                        var edx = ox - etx;
                        var edy = oy - ety;
                        var edz = oz - etz;
                        ((Entity) ctx.refs[2]).values[8] = ((Entity) contact.refs[0]).values[0];
                        ((Entity) ctx.refs[2]).values[9] = ((Entity) contact.refs[0]).values[1];
                        ((Entity) ctx.refs[2]).values[10] = ((Entity) contact.refs[0]).values[2];

                        // Relative velocity at the contact point, split into normal and tangent parts.
                        var relX = startPart.translateX
                            + ((int) ((startPart.span * (long) cdz) >> 16) - (int) ((startPart.anchor * (long) cdy) >> 16))
                            - (endPart.translateX
                               + ((int) ((endPart.span * (long) edz) >> 16) - (int) ((endPart.anchor * (long) edy) >> 16)));
                        // normalVel uses linear velocities only, and is positive for an
                        // approaching pair because it is the negated dot computed above.
                        var normalVel = (int) (((startPart.translateX - endPart.translateX) * (long) nx) >> 16)
                            + (int) (((startPart.translateY - endPart.translateY) * (long) ny) >> 16)
                            + (int) (((startPart.translateZ - endPart.translateZ) * (long) nz) >> 16);
                        // tanX, tanY and tanZ are the sliding velocity at the contact: the
                        // relative velocity including spin times lever arm, less its part along
                        // the normal.
                        var tanX = relX - (int) ((nx * (long) normalVel) >> 16);
                        var tanY = startPart.translateY
                            + ((int) ((startPart.anchor * (long) cdx) >> 16) - (int) ((startPart.depth * (long) cdz) >> 16))
                            - (endPart.translateY
                               + ((int) ((endPart.anchor * (long) edx) >> 16) - (int) ((endPart.depth * (long) edz) >> 16)))
                            - (int) ((ny * (long) normalVel) >> 16);
                        var tanZ = startPart.translateZ
                            + ((int) ((startPart.depth * (long) cdy) >> 16) - (int) ((startPart.span * (long) cdx) >> 16))
                            - (endPart.translateZ
                               + ((int) ((endPart.depth * (long) edy) >> 16) - (int) ((endPart.span * (long) edx) >> 16)))
                            - (int) ((nz * (long) normalVel) >> 16);
                        var mag = GameScreen.fixedSqrt(
                            16,
                            (int) ((tanX * (long) tanX) >> 16)
                                + (int) ((tanY * (long) tanY) >> 16)
                                + (int) ((tanZ * (long) tanZ) >> 16));
                        // A sliding speed under 10 has no usable direction, so the tangent is a
                        // unit vector perpendicular to the normal in XZ from setPerpendicular.
                        if (10 > mag) {
                            var normal = new Entity(132);
                            normal.values[0] = nx;
                            normal.values[1] = ny;
                            normal.values[2] = nz;
                            setPerpendicular((Entity) ctx.refs[9], 16, normal);

                            ((Entity) ctx.refs[2]).values[0] = ((Entity) ctx.refs[9]).values[0];
                            ((Entity) ctx.refs[2]).values[1] = ((Entity) ctx.refs[9]).values[1];
                            ((Entity) ctx.refs[2]).values[2] = ((Entity) ctx.refs[9]).values[2];
                        } else {
                            ((Entity) ctx.refs[2]).values[0] = (int) (((long) tanX << 16) / mag);
                            ((Entity) ctx.refs[2]).values[1] = (int) (((long) tanY << 16) / mag);
                            ((Entity) ctx.refs[2]).values[2] = (int) (((long) tanZ << 16) / mag);
                        }

                        ((Entity) ctx.refs[2]).values[4]
                            = (int) ((((Entity) ctx.refs[2]).values[2] * (long) ny) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[1] * (long) nz) >> 16);
                        ((Entity) ctx.refs[2]).values[5]
                            = (int) ((((Entity) ctx.refs[2]).values[0] * (long) nz) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[2] * (long) nx) >> 16);
                        ((Entity) ctx.refs[2]).values[6]
                            = (int) ((((Entity) ctx.refs[2]).values[1] * (long) nx) >> 16)
                            - (int) ((((Entity) ctx.refs[2]).values[0] * (long) ny) >> 16);

                        // The two lever arms go through transformPoint with the basis into
                        // ctx.refs[4] and ctx.refs[5]; the impulse denominators below read their
                        // components as a0 to a2 and b0 to b2.
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[4],
                            cdx,
                            cdy,
                            cdz,
                            16,
                            (Entity) ctx.refs[2]);
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[5],
                            edx,
                            edy,
                            edz,
                            16,
                            (Entity) ctx.refs[2]);

                        // scale multiplies the approach speed: 52429 (0.8) by default, 64225
                        // (about 0.98) for a completed start part, 55706 (0.85) when the end part
                        // has flag 64.
                        var scale = 52429;
                        if (GameScreen.isCompleted((Blitter) contact.refs[2])) {
                            scale = 64225;
                        } else if (0 != (end.flags & 64)) {
                            scale = 55706;
                        }

                        // bias turns the normal impulse into the tangent one: 13107 (0.2), or 655
                        // (about 0.01) for a completed start part.
                        var bias = 13107;
                        if (GameScreen.isCompleted((Blitter) contact.refs[2])) {
                            bias = 655;
                        }

                        // alpha (385286, about 5.88) and alpha2 (764304768) weight the start
                        // part's linear and turning terms; both are 0 when the start part is not
                        // movable, so its terms drop out of dnum and dden.
                        var alpha = 0;
                        if (null != movableStart) {
                            alpha = 385286;
                        }

                        var alpha2 = 0;
                        if (null != movableStart) {
                            alpha2 = 764304768;
                        }

                        var a0 = ((Entity) ctx.refs[4]).values[0];
                        var a1 = ((Entity) ctx.refs[4]).values[1];
                        var a1sq = (int) ((a1 * (long) a1) >> 16);
                        var b0 = ((Entity) ctx.refs[5]).values[0];
                        var b1 = ((Entity) ctx.refs[5]).values[1];
                        var b1sq = (int) ((b1 * (long) b1) >> 16);
                        // dnum and dden are the impulse denominators along the normal and along
                        // the tangent: the fixed linear weight of the end part plus alpha, and the
                        // lever-arm terms of both parts.
                        var dnum = (int) ((((int) ((a0 * (long) a0) >> 16) + a1sq) * (long) alpha2) >> 16)
                            + (alpha + 385286)
                            + (int) ((((int) ((b0 * (long) b0) >> 16) + b1sq) * 764304768L) >> 16);
                        var a2 = ((Entity) ctx.refs[4]).values[2];
                        var b2 = ((Entity) ctx.refs[5]).values[2];
                        var dden = alpha + 385286
                            + (int) (((a1sq + (int) ((a2 * (long) a2) >> 16)) * (long) alpha2) >> 16)
                            + (int) (((b1sq + (int) ((b2 * (long) b2) >> 16)) * 764304768L) >> 16);

                        // qv is -scale times normalVel, capped at -1966 (about -0.03): with
                        // normalVel 65536 and scale 52429 it is -52429.
                        var qv = (int) ((-scale * (long) normalVel) >> 16);
                        if (-1966 < qv) {
                            qv = -1966;
                        }

                        // lambda is the normal impulse; mu, the tangent one, is bias times lambda
                        // but never below -mag / dden.
                        var lambda = (int) (((long) (qv - normalVel) << 16) / dnum);
                        var mu = (int) ((lambda * (long) bias) >> 16);
                        var slipLimit = (int) (((long) -mag << 16) / dden);
                        if (mu < slipLimit) {
                            mu = slipLimit;
                        }

                        var negMu = -mu;
                        var negLambda = -lambda;

                        {
                            // ctx.refs[3] gets the transpose of the basis, which turns (mu, 0,
                            // lambda) from contact axes back into world axes in ctx.refs[8].
                            var basis = (Entity) ctx.refs[2];
                            var transposed = (Entity) ctx.refs[3];
                            transposed.values[0] = basis.values[0];
                            transposed.values[1] = basis.values[4];
                            transposed.values[2] = basis.values[8];
                            transposed.values[4] = basis.values[1];
                            transposed.values[5] = basis.values[5];
                            transposed.values[6] = basis.values[9];
                            transposed.values[8] = basis.values[2];
                            transposed.values[9] = basis.values[6];
                            transposed.values[10] = basis.values[10];
                        }
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[8],
                            mu,
                            0,
                            lambda,
                            16,
                            (Entity) ctx.refs[3]);
                        // The start part's change is written into ctx.refs[7] (impulse times
                        // alpha) and ctx.refs[6] (turning) and applied by applyCameraOffset before
                        // both records are reused for the end part below.
                        if (null != movableStart) {
                            ((Entity) ctx.refs[7]).values[0]
                                = (int) ((((Entity) ctx.refs[8]).values[0] * (long) alpha) >> 16);
                            ((Entity) ctx.refs[7]).values[1]
                                = (int) ((((Entity) ctx.refs[8]).values[1] * (long) alpha) >> 16);
                            ((Entity) ctx.refs[7]).values[2]
                                = (int) ((((Entity) ctx.refs[8]).values[2] * (long) alpha) >> 16);
                            thesimspool.transformPoint(
                                (Entity) ctx.refs[6],
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[1] * (long) lambda) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[2] * 0L) >> 16))
                                        * (long) alpha2) >> 16),
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[2] * (long) mu) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[0] * (long) lambda) >> 16))
                                        * (long) alpha2) >> 16),
                                (int) ((((int) ((((Entity) ctx.refs[4]).values[0] * 0L) >> 16)
                                         - (int) ((((Entity) ctx.refs[4]).values[1] * (long) mu) >> 16))
                                        * (long) alpha2) >> 16),
                                16,
                                (Entity) ctx.refs[3]);
                            thesimspool.applyCameraOffset(movableStart, ctx);
                        }

                        ((Entity) ctx.refs[7]).values[0]
                            = (int) ((-((Entity) ctx.refs[8]).values[0] * 385286L) >> 16);
                        ((Entity) ctx.refs[7]).values[1]
                            = (int) ((-((Entity) ctx.refs[8]).values[1] * 385286L) >> 16);
                        ((Entity) ctx.refs[7]).values[2]
                            = (int) ((-((Entity) ctx.refs[8]).values[2] * 385286L) >> 16);

                        // The end part gets the opposite: negLambda and negMu are the negated
                        // impulse parts, and its linear change uses -385286.
                        thesimspool.transformPoint(
                            (Entity) ctx.refs[6],
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[1] * (long) negLambda) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[2] * 0L) >> 16))
                                    * 764304768L) >> 16),
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[2] * (long) negMu) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[0] * (long) negLambda) >> 16))
                                    * 764304768L) >> 16),
                            (int) ((((int) ((((Entity) ctx.refs[5]).values[0] * 0L) >> 16)
                                     - (int) ((((Entity) ctx.refs[5]).values[1] * (long) negMu) >> 16))
                                    * 764304768L) >> 16),
                            16,
                            (Entity) ctx.refs[3]);
                        thesimspool.applyCameraOffset(endPart, ctx);
                        // After one contact is resolved the scan starts again from the first, so
                        // the loop ends only on a pass where every contact in the chain has dot 0
                        // or more.
                        moved = 1;
                        break;
                    }
                }

                // Rotate the handled contacts to the end of the queue.
                var ring = (Entity) ctx.refs[1];
                for (var ri = 0; chainLen > ri; ri++) {
                    var first = ((Entity[]) ring.refs[1])[0];
                    ring.values[0] -= 1;
                    for (var mi = 0; ring.values[0] > mi; mi++) {
                        ((Entity[]) ring.refs[1])[mi] = ((Entity[]) ring.refs[1])[mi + 1];
                    }

                    ((Entity[]) ring.refs[1])[ring.values[0]] = first;
                }

                // The clock moves by dt: elapsed grows, the time left shrinks, and every queued
                // contact time is made relative to the new moment.
                if (0 < dt) {
                    ctx.values[2] += dt;
                    ctx.values[1] -= dt;
                    var pending = (Entity) ctx.refs[1];
                    for (var ri = 0; pending.values[0] > ri; ri++) {
                        var entry = ((Entity[]) pending.refs[1])[ri];
                        entry.values[0] -= dt;
                    }
                }

                for (var ri = 0; chainLen > ri; ri++) {
                    var contact = ((Entity[]) ctx.refs[0])[ri];
                    var startPart = (Blitter) contact.refs[2];
                    var endPart = (Blitter) contact.refs[1];
                    // The end part's next position is reset to where it is now, so making next
                    // positions current at the end of the step does not move it past the contact.
                    endPart.sourceY = endPart.group;
                    endPart.timer = endPart.offset;
                    endPart.sourceZ = endPart.frame;

                    // With a completed start part both parts stop at the contact and the hit is
                    // counted in the records below; otherwise only the end part's records change.
                    if (GameScreen.isCompleted(startPart)) {
                        startPart.sourceY = startPart.group;
                        startPart.timer = startPart.offset;
                        startPart.sourceZ = startPart.frame;

                        var elapsed = ctx.values[2];
                        // beyondLine tells whether the end part's z has reached 124846.
                        var beyondLine = endPart.sourceZ >= 124846;
                        var world = (Entity) ctx.refs[10];
                        var startIndex = startPart.sourceX;
                        var endIndex = endPart.sourceX;

                        if (null != world.refs[6]) {
                            var record = (Entity) world.refs[6];
                            var hitChain = (Entity) record.refs[1];
                            // hitChain.values[0] is the index of the last written slot
                            // (pre-increment). The first record must start with index 0 and an end
                            // that isTypeMatch accepts; later contacts extend it only when one side
                            // equals the last index.
                            if (0 == hitChain.dirty) {
                                if (GameScreen.isEmptyList(hitChain)) {
                                    if (0 == startIndex
                                        && thesimspool.isTypeMatch(endIndex, (Entity) hitChain.refs[0])) {
                                        ((int[]) hitChain.refs[1])[++hitChain.values[0]] = startIndex;
                                        ((int[]) hitChain.refs[1])[++hitChain.values[0]] = endIndex;
                                    } else {
                                        hitChain.dirty = 1;
                                    }
                                } else if (false == needsUpdate(hitChain)) {
                                    if (((int[]) hitChain.refs[1])[hitChain.values[0]] == startIndex) {
                                        ((int[]) hitChain.refs[1])[++hitChain.values[0]] = endIndex;
                                    } else if (((int[]) hitChain.refs[1])[hitChain.values[0]] == endIndex) {
                                        ((int[]) hitChain.refs[1])[++hitChain.values[0]] = startIndex;
                                    }
                                } else {
                                    hitChain.dirty = 1;
                                }
                            }

                            // record.values[0] counts these contacts; on the first one values[4]
                            // keeps whichever index is not 0 (the start index unless it is 0) and
                            // layer records whether Blitter.qualifies accepts the record.
                            record.values[0] += 1;
                            if (1 == record.values[0]) {
                                if (0 == startIndex) {
                                    record.values[4] = endIndex;
                                } else {
                                    record.values[4] = startIndex;
                                }

                                record.layer = (short) (Blitter.qualifies(record) ? 1 : 0);
                            }

                            // The layer mark is dropped when the depth is 0 to 2, values[9] and
                            // dirty are both 0, and the end part is beyond the line.
                            if (0 != record.layer) {
                                var keepLayer = true;
                                var depth = thesimspool.getDepth((Entity) record.refs[2]);
                                if ((0 == depth || 1 == depth || 2 == depth)
                                    && 0 == record.values[9] && 0 == record.dirty
                                    && beyondLine) {
                                    keepLayer = false;
                                }

                                record.layer = (short) (keepLayer ? 1 : 0);
                            }

                            // Each mode of record.refs[3] keeps its dirty mark only while every
                            // contact meets its rule, since the new value ANDs with the old: mode
                            // 11 needs a side outside 1 to 2, mode 77 needs part 0 and part 4
                            // together, mode 15 needs part 0, and mode 240 needs both sides in 0
                            // to 1 and also counts contacts in values[1].
                            if (null != record.refs[3]) {
                                var comp = (Entity) record.refs[3];
                                var mode = comp.mode;
                                if (11 == mode) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (false == Quaternion.inRange(startIndex, 1, 2)
                                                              || false == Quaternion.inRange(endIndex, 1, 2))
                                                          ? 1
                                                          : 0);
                                } else if (77 == mode) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (0 == startIndex || 0 == endIndex)
                                                          && (4 == startIndex || 4 == endIndex)
                                                          ? 1
                                                          : 0);
                                } else if (15 == mode) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && (0 == startIndex || 0 == endIndex)
                                                          ? 1
                                                          : 0);
                                } else if (240 == mode) {
                                    comp.dirty = (short) (0 != comp.dirty
                                                          && Quaternion.inRange(startIndex, 0, 1)
                                                          && Quaternion.inRange(endIndex, 0, 1)
                                                          ? 1
                                                          : 0);
                                    comp.values[1] += 1;
                                }
                            }
                        }

                        // world.refs[9] and refs[8] hold contact times and cues, world.values[0]
                        // of them; a new entry is added only when the list is empty or more than
                        // 1311 (about 0.02) has passed since the last, and only when a part's
                        // detailLevel is not -1, the larger one winning.
                        if (0 == world.values[0]
                            || elapsed - ((int[]) world.refs[9])[world.values[0] - 1] > 1311) {
                            var startCue = startPart.detailLevel;
                            var endCue = endPart.detailLevel;
                            var cue = startCue > endCue ? startCue : endCue;
                            if (-1 != cue) {
                                ((int[]) world.refs[9])[world.values[0]] = elapsed;
                                ((int[]) world.refs[8])[world.values[0]] = cue;
                                world.values[0] += 1;
                            }
                        }

                        GameScreen.pushStackEntry(0, startIndex, endIndex, world);
                        // While world.refs[3] is not idle, bit 1 of the map's values[5] is set and
                        // the first end part hit is kept with its x and z.
                        if (false == Quaternion.isIdle((Entity) world.refs[3])) {
                            var map = (Entity) world.refs[7];
                            map.values[5] |= 1;
                            if (null == map.refs[0]) {
                                map.refs[0] = endPart;
                                map.values[3] = endPart.group;
                                map.values[4] = endPart.frame;
                            }
                        }

                        var stats = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
                        stats.dirty = 1;
                        Quaternion.notifyContact(startPart);
                        Quaternion.notifyContact(endPart);
                        // clearMatrixRow resets the pair entries of the start part here and those
                        // of the end part after the branch.
                        clearMatrixRow(startPart.sourceX, ctx);
                    } else {
                        var beyondLine = endPart.sourceZ >= 124846;
                        var world = (Entity) ctx.refs[10];
                        var endIndex = endPart.sourceX;

                        if (null != world.refs[6]) {
                            var record = (Entity) world.refs[6];
                            // An end part 0 that is not beyond the line sets record.dirty; mode
                            // 240 counts contacts of part 0 in values[2]; record.values[1] counts
                            // every contact of this kind.
                            if (!beyondLine && 0 == endIndex) {
                                record.dirty = 1;
                            }

                            if (null != record.refs[3]) {
                                var comp = (Entity) record.refs[3];
                                if (240 == comp.mode && 0 == endIndex) {
                                    comp.values[2] += 1;
                                }
                            }

                            record.values[1] += 1;
                        }

                        if (false == Quaternion.isIdle((Entity) world.refs[3])) {
                            var pair = (Entity) world.refs[7];
                            var comp = (Entity) world.refs[5];
                            var done = hasFlag(2, pair);
                            if (false == done) {
                                pair.values[5] |= 2;

                                // Bit 4 is set only when no part is held in refs[0], or when the
                                // held part is this end part, has a bit from 31 set and
                                // isNearAnchor is false.
                                done = null == pair.refs[0]
                                    || ((Blitter) pair.refs[0]).sourceX == endIndex
                                        && 0 != (((Blitter) pair.refs[0]).flags & 31)
                                        && !GameScreen.isNearAnchor(
                                            (Blitter) pair.refs[0],
                                            pair.values[1],
                                            comp);
                                if (done) {
                                    pair.values[5] |= 4;
                                }
                            }
                        }

                        Quaternion.notifyContact(endPart);
                    }

                    clearMatrixRow(endPart.sourceX, ctx);
                }
            } else {
                // No contact queued: the rest of the step passes at once.
                ctx.values[2] += ctx.values[1];
                ctx.values[1] = 0;
            }

            // At the end of a step each part without flag 1 takes its next position as current and
            // is re-armed (dirty and visible true), then the frame is packed into the ring.
            if (66 >= ctx.values[1]) {
                list = (Entity) ((Entity) ctx.refs[10]).refs[5];
                for (var i = 0; list.values[1] > i; i++) {
                    var part = ((Blitter[]) list.refs[0])[i];
                    if (0 == (part.flags & 1)) {
                        part.group = part.sourceY;
                        part.offset = part.timer;
                        part.frame = part.sourceZ;
                        part.dirty = true;
                        part.visible = true;
                    }
                }

                packSpriteTable((Entity) ctx.refs[11]);
            }
        }
    }


    /**
     * A slot is valid when the clock in refs[2] has its index values[2] from 0 up to but not
     * including the slot's count in refs[3], and that clock is not paused.
     */
    public static boolean isSlotValid(int slot, Entity entity) {
        int index = ((Entity[])entity.refs[2])[slot].values[2];
        if (index >= 0 && index < ((int[])entity.refs[3])[slot] && !isPaused(((Entity[])entity.refs[2])[slot])) {
            return true;
        }
        return false;
    }

    public static short levelOf(Entity entity) {
        return entity.level;
    }

    // Tests the box against the six planes: -1 when hidden or outside a plane, 1 when fully inside, 0 when crossing.
    public static byte classifyBox(Entity entity, Entity box) {
        byte result;

        if (box.layer == 0) return -1;

        // The entity's position, rotation and scale record are copied into the owner's last child
        // when they differ, and a mode-22 owner then gets enabled set to 1.
        Entity owner = (Entity)entity.refs[3];
        int x = entity.values[0];
        int y = entity.values[1];
        int z = entity.values[2];
        Quaternion quat = (Quaternion)entity.refs[0];
        Entity lookup = (Entity)entity.refs[2];
        Entity cached = (Entity)((Entity)GameScreen.lastChild((Entity)owner.refs[0]).refs[1]).refs[1];

        if (cached.values[0] != x || cached.values[1] != y || cached.values[2] != z) {
            cached.values[0] = x;
            cached.values[1] = y;
            cached.values[2] = z;
            if (owner.mode == 22) owner.enabled = 1;
        }

        Quaternion ownerQuat = (Quaternion)((Entity)GameScreen.lastChild((Entity)owner.refs[0]).refs[1]).refs[0];
        if (!(
            ownerQuat.w == quat.w
         && ownerQuat.x == quat.x
         && ownerQuat.y == quat.y
         && ownerQuat.z == quat.z
        )) {
            Quaternion target = (Quaternion)((Entity)GameScreen.lastChild((Entity)owner.refs[0]).refs[1]).refs[0];
            target.w = quat.w;
            target.x = quat.x;
            target.y = quat.y;
            target.z = quat.z;
            if (owner.mode == 22) owner.enabled = 1;
        }

        if (!Blitter.sameValue(lookup, (Entity)GameScreen.lastChild((Entity)owner.refs[0]).refs[0])) {
            Quaternion.copyState(lookup, (Entity)GameScreen.lastChild((Entity)owner.refs[0]).refs[0]);
            if (owner.mode == 22) owner.enabled = 1;
        }

        // GameScreen.buildTransform supplies the six planes, each with a normal and an offset, for
        // both tests below.
        Bounds bounds = GameScreen.buildTransform(entity);
        int maxScale;

    classify:
        if (box.level == 0) {
            Entity source;
            Entity center = (Entity)entity.refs[4];

            // Mode 65 first builds the sphere from refs[5]'s scale into refs[9], centred on
            // refs[7] less refs[5]'s owner, plus the target child's owner when that child is of
            // kind 203.
            if (box.mode != 65) source = (Entity)box.refs[5];
            else {
                Blitter.setScale(((Entity)box.refs[5]).values[0], (Entity)box.refs[9]);
                Entity owned = Blitter.getOwner((Entity)box.refs[5]);
                Entity scratch = new Entity(GameScreen.subtract((Entity)box.refs[7], owned), 132);
                Entity link = Quaternion.getTargetChild((Entity)box.refs[8]);

                if (link instanceof Entity) {
                    if (Quaternion.isAncestor(link.mode, (short)203)) {
                        Blitter.addVectors(Blitter.getOwner(Quaternion.getTargetChild((Entity)box.refs[8])), scratch);
                    }
                }
                Quaternion.copyState(scratch, (Entity)((Entity)box.refs[9]).refs[0]);
                source = (Entity)box.refs[9];
            }

            Quaternion.copyState(source, center);

            Entity origin = (Entity)entity.refs[1];
            source = Blitter.getOwner(center);

            Entity pos = (Entity)entity.refs[2];
            maxScale = thesimspool.max(thesimspool.max(pos.values[0], pos.values[1]), pos.values[2]);

            // A radius of 65536 with a largest scale of 131072 (2.0) becomes 131072.
            Blitter.setScale((int)((long)maxScale * (long)center.values[0] >> 16), center);
            Quaternion.copyState(GameScreen.scaleCopy(maxScale, 16, Blitter.getOwner(center)), (Entity)center.refs[0]);
            Quaternion.rotateVector(origin, source.values[0], source.values[1], source.values[2], 16, (Quaternion)entity.refs[0]);

            origin.values[0] += entity.values[0];
            origin.values[1] += entity.values[1];
            origin.values[2] += entity.values[2];

            Quaternion.copyState(origin, (Entity)center.refs[0]);

            byte mask = 0;
            int bit = 1;

            for (int plane = 0; plane < 6; plane++) {
                byte value;

                if ((0x3F & bit) != 0) {
                    BufferHolder holder = bounds.planes[plane];
                    Entity centerPoint = Blitter.getOwner(center);
                    int dot = Blitter.dotProductShift(holder.normal, 16, centerPoint) - holder.offset;

                    // A centre farther than the radius on the positive side is outside and ends
                    // the test with 0x40; at or past -radius it is inside that plane; in between
                    // it crosses, and the plane's bit goes into mask.
                    if (dot > center.values[0]) value = -1;
                    else if (dot <= -center.values[0]) value = 1;
                    else value = 0;

                    if (value != 0) {
                        if (value == -1) {
                            // 0x40 cannot come from the six plane bits (0x3F at most), so it marks
                            // the outside case.
                            result = 0x40;
                            break classify;
                        }
                    }
                    else mask |= bit;
                }
                bit <<= 1;
            }
            result = mask;
        }
        else {
            // Otherwise a box is tested: its two corners come from box.refs[2], both moved by the
            // entity's position.
            Entity corners = new Entity((Entity)box.refs[2], 182);
            Entity point = new Entity(entity.values[0], entity.values[1], entity.values[2], 132);

            Blitter.addVectors(point, (Entity)corners.refs[1]);
            Blitter.addVectors(point, (Entity)corners.refs[0]);

            byte mask = 0;
            int bit = 1;

            for (int plane = 0; plane < 6; plane++) {
                byte value;

                if ((0x3F & bit) != 0) {
                    BufferHolder holder = bounds.planes[plane];
                    boolean positiveX;
                    boolean positiveY;
                    boolean positiveZ;

                    if (holder.normal.values[0] >= 0) positiveX = true;
                    else positiveX = false;

                    if (holder.normal.values[1] >= 0) positiveY = true;
                    else positiveY = false;

                    if (holder.normal.values[2] >= 0) positiveZ = true;
                    else positiveZ = false;

                    // For each plane the corner chosen by the signs of the normal is tested first;
                    // when it is within the plane (dot at most the offset) the opposite corner
                    // decides between inside (1) and crossing (0), and when it is not the box is
                    // outside.
                    int cornerX = positiveX ? ((Entity)corners.refs[1]).values[0] : ((Entity)corners.refs[0]).values[0];
                    int cornerY = positiveY ? ((Entity)corners.refs[1]).values[1] : ((Entity)corners.refs[0]).values[1];
                    int cornerZ = positiveZ ? ((Entity)corners.refs[1]).values[2] : ((Entity)corners.refs[0]).values[2];

                    boolean positiveX2;
                    boolean inside = isWithinLimit(new Entity(cornerX, cornerY, cornerZ, 132), holder);
                    if (inside) {
                        if (holder.normal.values[0] >= 0) positiveX2 = true;
                        else positiveX2 = false;

                        boolean positiveY2;
                        if (holder.normal.values[1] >= 0) positiveY2 = true;
                        else positiveY2 = false;

                        boolean positiveZ2;
                        if (holder.normal.values[2] >= 0) positiveZ2 = true;
                        else positiveZ2 = false;

                        int oppositeX = positiveX2 ? ((Entity)corners.refs[0]).values[0] : ((Entity)corners.refs[1]).values[0];
                        int oppositeY = positiveY2 ? ((Entity)corners.refs[0]).values[1] : ((Entity)corners.refs[1]).values[1];
                        int oppositeZ = positiveZ2 ? ((Entity)corners.refs[0]).values[2] : ((Entity)corners.refs[1]).values[2];
                        inside = isWithinLimit(new Entity(oppositeX, oppositeY, oppositeZ, 132), holder);
                        if (inside) value = 1;
                        else value = 0;
                    }
                    else value = -1;

                    if (value != 0) {
                        if (value == -1) {
                            result = 0x40;
                            break classify;
                        }
                    }
                    else mask |= bit;
                }
                bit <<= 1;
            }
            result = mask;
        }

        if (result == 0x40) {
            return -1;
        }
        if (result == 0) return 1;
        else return 0;
    }

    /**
     * Takes the last set flag in refs[0], adds 1 to its counter in refs[4] through setIntAt and
     * clears the flag, so repeated calls work through the set flags one at a time.
     */
    public static void refreshSlotState(Entity entity) {
        int last = Quaternion.findLastTrue(entity);
        Blitter.setIntAt(last, ((int[])entity.refs[4])[last] + 1, entity);
        ((boolean[])entity.refs[0])[last] = false;
    }

    /**
     * Values 5 to 8 pick target slots 1 to 4, and any other value slot 6, of the current state's
     * refs[9].refs[14] array; an empty slot is ignored.
     */
    public static void updateTargetActive(boolean active, Entity entity) {
        int slot = 6;
        switch (thesimspool.getValue(entity)) {
            case 5: slot = 1; break;
            case 6: slot = 2; break;
            case 7: slot = 3; break;
            case 8: slot = 4; break;
            default: slot = 6; break;
        }
        Entity target = ((Entity[])((Entity)Blitter.getCurrent().refs[9]).refs[14])[slot];
        if (target != null) {
            thesimspool.setActive(active, target);
        }
    }

    /**
     * Fills values[3], which is returned, and values[5] by the first case that applies: a pending
     * sibling decision, root value 2, then depth 0, 1, 2 or any other. Bits are only ORed in, so
     * bits already set stay. When neither 4 nor 8 ends up set, values[10] is derived: 1 for bit
     * 0x100, 0 for 0x200, 3 otherwise.
     */
    public static int computeFlags(Entity entity) {
        Entity current = Blitter.getCurrent();
        Entity root = Quaternion.getParent((Entity)((Entity)current.refs[9]).refs[8]);
        int depth = thesimspool.getDepth((Entity)entity.refs[2]);
        Entity sibling = ((Entity[])((Entity)Blitter.getCurrent().refs[9]).refs[3])[1];

        // A dirty sibling (entry 1 of refs[3]) decides: flag 0 gives 8 in values[3] and 4
        // otherwise; values[5] gets 512 or 256, or 0x20000 or 0x10000 when the root value is 3,
        // and the sibling's flags are cleared after.
        if (sibling.dirty != 0) {
            short flag = sibling.flag;

            if (Quaternion.getValue(Quaternion.getParent((Entity)(((Entity)Blitter.getCurrent().refs[9]).refs[8]))) == 3) {
                entity.values[5] |= (flag == 0 ? 0x20000 : 0x10000);
            } else {
                entity.values[5] |= (flag == 0 ? 512 : 256);
            }

            entity.values[3] |= (flag == 0 ? 8 : 4);
            Quaternion.clearFlags(sibling);
        }
        else if (Quaternion.getValue(root) == 2) {
            if (((boolean[])entity.refs[0])[0]) {
                Entity rootParent = Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]);
                int rootDepth = thesimspool.getDepth(rootParent);
                if (entity.values[9] == 2 || rootDepth == 1) entity.values[3] |= 0x200;
                else entity.values[3] |= 0x100;
            }

            Entity child = (Entity)((Entity)entity.refs[2]).refs[5];
            // hasUnshot stays true only when no part from index 1 up to values[6] - 1 has any of
            // flags 1 to 16; then bits 4 and 8 are both set.
            boolean hasUnshot = true;
            int i = 1;
            while (i < entity.values[6]) {
                if ((((Blitter[])child.refs[0])[i].flags & 0x1F) != 0) {
                    hasUnshot = false;
                    break;
                }
                i++;
            }
            if (hasUnshot) entity.values[3] |= 0xC;
        }
        else if (depth == 0) {
            int value = ((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0];

            // values[1] of 0 with values[4] of 18 sets 0x20 in values[5], and 0x200 or 0x100 in
            // values[3] by whether values[9] is 2.
            if (entity.values[1] == 0 && entity.values[4] == 18) {
                entity.values[5] |= 0x20;
                if (entity.values[9] == 2) entity.values[3] |= 0x200;
                else entity.values[3] |= 0x100;
            }

            if (((boolean[])entity.refs[0])[0]) {
                if (entity.values[9] == 2) {
                    entity.values[5] |= 1;
                    entity.values[3] |= 0x200;
                } else {
                    entity.values[5] |= 0x10;
                    entity.values[3] |= 0x100;
                }
            }

            if (entity.values[9] == 2) {
                if (((boolean[])entity.refs[0])[8]) {
                    entity.values[5] |= 2;
                    entity.values[3] |= 0x400;
                }

                if (entity.values[0] > 0 && !((boolean[])entity.refs[0])[0]) {
                    if (entity.values[2] > 0 && !((boolean[])entity.refs[0])[8]) entity.values[3] |= 1;
                    else entity.values[3] |= 2;
                } else {
                    entity.values[3] |= 2;
                    entity.values[3] |= 0x200;
                }
            }
            else if (((boolean[])entity.refs[0])[8] && Quaternion.getValue(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) != 2) {
                // eligible needs layer and level set and the first flag of refs[0] clear; it picks
                // 4 and 256, otherwise 8 and 512.
                boolean eligible = entity.layer != 0 && entity.level != 0 && !((boolean[])entity.refs[0])[0];
                entity.values[3] |= (eligible ? 4 : 8);
                entity.values[5] |= (eligible ? 256 : 512);
            }
            else {
                entity.values[3] |= (entity.layer != 0 && entity.enabled != 0 && !((boolean[])entity.refs[0])[0] ? 1 : 2);
                // A value of -1 is replaced by Blitter.flaggedGroup; 0 then sets 0x20, 1 sets 0x10
                // and anything else 0x40.
                if (value == -1) value = Blitter.flaggedGroup(entity);
                if (value == 0) entity.values[3] |= 0x20;
                else if (value == 1) entity.values[3] |= 0x10;
                else entity.values[3] |= 0x40;
                if (entity.layer == 0) entity.values[3] |= 0x100;
            }
        }
        else if (depth == 1) {
            int value = ((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]).values[0];

            if (entity.values[1] == 0 && entity.values[4] == 18) {
                entity.values[5] |= 0x20;
                entity.values[3] |= 0x200;
            }

            if (((boolean[])entity.refs[0])[0]) {
                if (entity.values[9] == 2) entity.values[5] |= 1;
                else entity.values[5] |= 0x10;
                entity.values[3] |= 0x200;
            }

            if (entity.values[9] == 2) {
                if (((boolean[])entity.refs[0])[8]) {
                    entity.values[5] |= 2;
                    entity.values[3] |= 0x400;
                }

                if (entity.values[0] > 0 && !((boolean[])entity.refs[0])[0]) {
                    if (entity.values[2] > 0 && !((boolean[])entity.refs[0])[8]) entity.values[3] |= 1;
                    else entity.values[3] |= 2;
                } else {
                    entity.values[3] |= 2;
                    entity.values[3] |= 0x200;
                }
            }
            else if (((boolean[])entity.refs[0])[8] && Quaternion.getValue(Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8])) != 2) {
                boolean eligible = entity.layer != 0 && entity.level != 0 && !((boolean[])entity.refs[0])[0];
                entity.values[3] |= (eligible ? 4 : 8);
                entity.values[5] |= (eligible ? 256 : 512);
            }
            else {
                boolean eligible;
                // At depth 1 a slot mark of 0 with layer or enabled clear, or the first flag set,
                // makes the entity not eligible (2); a set slot mark always leaves it eligible
                // (1).
                if (entity.slot == 0 && (entity.layer == 0 || entity.enabled == 0 || ((boolean[])entity.refs[0])[0])) eligible = false;
                else eligible = true;

                entity.values[3] |= (eligible ? 1 : 2);
                if (value == -1) value = Blitter.flaggedGroup(entity);
                if (value == 0) entity.values[3] |= 0x20;
                else if (value == 1) entity.values[3] |= 0x10;
                else entity.values[3] |= 0x40;
                if (entity.layer == 0) entity.values[3] |= 0x200;
            }

            // slot becomes 1 only when 0x200 is set while slot and level were both 0; every other
            // case clears it.
            entity.slot = (short)((entity.values[3] & 0x200) != 0 && entity.slot == 0 && entity.level == 0 ? 1 : 0);
        }
        else if (depth == 2) {
            if (((boolean[])entity.refs[0])[0]) entity.values[5] |= 0x10;

            if (((boolean[])entity.refs[0])[9]) {
                if (entity.layer != 0 && !((boolean[])entity.refs[0])[0]) {
                    entity.values[3] |= 0x4;
                    entity.values[5] |= 0x100;
                } else {
                    entity.values[3] |= 0x902;
                    entity.values[5] |= 0x400;
                }
            }
            else if (entity.layer != 0 && !((boolean[])entity.refs[0])[0]) {
                entity.values[3] |= (entity.enabled != 0 ? 1 : 2);
            } else {
                entity.values[3] |= 0x102;
                if (entity.values[1] == 0 && entity.values[4] == 18) entity.values[5] |= 0x20;
            }

            // A two-bit count sits in entity.values[7] at the field the tracker's value selects
            // (see getSlotBits): each call with layer 0 adds one and from 3 on sets 8 and 0x200,
            // while a call with layer set puts it back to 0.
            Entity tracker = (Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3];
            if (entity.layer == 0) {
                GameScreen.setSlot(tracker, getSlotBits(tracker, entity) + 1, entity);
                if (getSlotBits(tracker, entity) >= 3) {
                    entity.values[3] |= 8;
                    entity.values[5] |= 0x200;
                }
            } else {
                GameScreen.setSlot(tracker, 0, entity);
            }
        }
        else {
            Entity target = (Entity)entity.refs[3];
            boolean valid;

            // The last case looks at refs[3]: valid needs dirty set and values[0] equal to its
            // goal count, and mode 0xF0 also needs values[2] of at least 2 and values[1] of 2, the
            // counts advancePhysics adds up for mode 240.
            if (target.mode != 0xF0) {
                valid = target.dirty != 0 && target.values[0] == Quaternion.getGoalCount(target);
            } else {
                valid = target.dirty != 0 && target.values[0] == Quaternion.getGoalCount(target) && target.values[2] >= 2 && target.values[1] == 2;
            }

            if (valid) {
                entity.values[3] |= 4;
                entity.values[5] |= 0x10000;
            } else {
                entity.values[3] |= 8;
                entity.values[5] |= 0x20000;
            }
        }

        if (entity.values[5] != 0) {
            if (GameScreen.isMarked((Entity)root.refs[3])) entity.values[5] |= 0x40000;
        }

        if (entity.flag != 0) entity.values[5] |= 0x8000;

        // When neither 4 nor 8 is set, a set flag is consumed and rewrites values[0] of the row
        // entries in an alternating pattern, and values[10] is chosen from bits 0x100 and 0x200.
        if ((entity.values[3] & 0xC) == 0) {
            if (entity.flag != 0) {
                entity.flag = 0;
                boolean flip = false;
                boolean value = true;

                if ((entity.values[3] & 0x10) != 0) {
                    flip = true;
                    value = false;
                }

                int rowParity = thesimspool.getValue((Entity)Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]).refs[3]) % 2;
                Entity row = Quaternion.getParent((Entity)((Entity)Blitter.getCurrent().refs[9]).refs[8]);
                int slot = 0;

                // Entries whose alternating slot equals rowParity get flip, the others value: with
                // 0x10 clear and rowParity 1, three entries get 1, 0 and 1.
                for (int i = 0; i < row.values[7]; i++) {
                    ((Entity[])row.refs[4])[i].values[0] = (slot == rowParity ? (flip ? 1 : 0) : (value ? 1 : 0));
                    slot = (slot == 0) ? 1 : 0;
                }
            }

            if ((entity.values[3] & 0x100) != 0) {
                entity.values[10] = 1;
            }
            else if ((entity.values[3] & 0x200) != 0) {
                entity.values[10] = 0;
            }
            else {
                entity.values[10] = 3;
            }
        }

        return entity.values[3];
    }

    /**
     * Takes the text at index refs[18].values[2] of the table in refs[19] and attaches it as the
     * label of refs[14], with no content.
     */
    public static void attachFromTable(Entity entity) {
        attach(new ActorMotion(((ActorMotion[])entity.refs[19])[((Entity)entity.refs[18]).values[2]]), null, (Entity)entity.refs[14]);
    }

    // Fixed-point product of two affine 4x4 matrices with q fraction bits.
    public static void multiplyMatrix(Entity result, Entity a, int q, Entity b) {
        // The result is b times a, so a's transform applies first, and its translation is a's
        // translation turned by b plus b's own. result must be a different Entity from a and b,
        // since it is written while both are still read. With q 16 an identity a leaves b's values
        // unchanged.
        result.values[0] = (int)((long)b.values[0] * (long)a.values[0] >> q) + (int)((long)b.values[1] * (long)a.values[4] >> q) + (int)((long)b.values[2] * (long)a.values[8] >> q);
        result.values[4] = (int)((long)b.values[4] * (long)a.values[0] >> q) + (int)((long)b.values[5] * (long)a.values[4] >> q) + (int)((long)b.values[6] * (long)a.values[8] >> q);
        result.values[8] = (int)((long)b.values[8] * (long)a.values[0] >> q) + (int)((long)b.values[9] * (long)a.values[4] >> q) + (int)((long)b.values[10] * (long)a.values[8] >> q);
        result.values[1] = (int)((long)b.values[0] * (long)a.values[1] >> q) + (int)((long)b.values[1] * (long)a.values[5] >> q) + (int)((long)b.values[2] * (long)a.values[9] >> q);
        result.values[5] = (int)((long)b.values[4] * (long)a.values[1] >> q) + (int)((long)b.values[5] * (long)a.values[5] >> q) + (int)((long)b.values[6] * (long)a.values[9] >> q);
        result.values[9] = (int)((long)b.values[8] * (long)a.values[1] >> q) + (int)((long)b.values[9] * (long)a.values[5] >> q) + (int)((long)b.values[10] * (long)a.values[9] >> q);
        result.values[2] = (int)((long)b.values[0] * (long)a.values[2] >> q) + (int)((long)b.values[1] * (long)a.values[6] >> q) + (int)((long)b.values[2] * (long)a.values[10] >> q);
        result.values[6] = (int)((long)b.values[4] * (long)a.values[2] >> q) + (int)((long)b.values[5] * (long)a.values[6] >> q) + (int)((long)b.values[6] * (long)a.values[10] >> q);
        result.values[10] = (int)((long)b.values[8] * (long)a.values[2] >> q) + (int)((long)b.values[9] * (long)a.values[6] >> q) + (int)((long)b.values[10] * (long)a.values[10] >> q);
        result.values[3] = (int)((long)b.values[0] * (long)a.values[3] >> q) + (int)((long)b.values[1] * (long)a.values[7] >> q) + (int)((long)b.values[2] * (long)a.values[11] >> q) + b.values[3];
        result.values[7] = (int)((long)b.values[4] * (long)a.values[3] >> q) + (int)((long)b.values[5] * (long)a.values[7] >> q) + (int)((long)b.values[6] * (long)a.values[11] >> q) + b.values[7];
        result.values[11] = (int)((long)b.values[8] * (long)a.values[3] >> q) + (int)((long)b.values[9] * (long)a.values[7] >> q) + (int)((long)b.values[10] * (long)a.values[11] >> q) + b.values[11];
        result.values[12] = 0;
        result.values[13] = 0;
        result.values[14] = 0;
        result.values[15] = 1 << q;
    }

    /**
     * Takes the source's text up to its first 0 byte through thesimspool.copyBytes.
     */
    public ActorMotion(ActorMotion source) {
        thesimspool.copyBytes(source.buffer, 0, cStringLength(source.buffer), this);
    }

    /**
     * Takes length bytes from offset; no terminator is looked for here.
     */
    public ActorMotion(ActorMotion source, int offset, int length) {
        thesimspool.copyBytes(source.buffer, offset, length, this);
    }

    /**
     * Quaternion.formatInt writes the number into a 16-byte buffer and returns the index where the
     * text starts; the text runs from there to the end of the buffer.
     */
    public ActorMotion(byte b) {
        byte[] buffer = new byte[16];
        int n = Quaternion.formatInt(buffer, b);
        thesimspool.copyBytes(buffer, n, 16 - n, this);
    }

    public ActorMotion(short s) {
        byte[] buffer = new byte[16];
        int n = Quaternion.formatInt(buffer, s);
        thesimspool.copyBytes(buffer, n, 16 - n, this);
    }


    public static void renderScene(Entity entity) {
        // values[2] is the index of the last filled bucket; -1 means nothing is queued, and the
        // method sets it back to -1 after drawing and clearing every bucket.
        int head = entity.values[2];
        if (head < 0) {
            return;
        }
        if ((Entity) entity.refs[2] != null) {
            Entity camera = (Entity) entity.refs[2];
            // A mode-22 camera gets its view transform from the pose in refs[25]: the rotation
            // matrix combined with the pivot translation by multiplyMatrix, converted from 16.16
            // to floats for an M3G Transform, which reads the 16 values row by row.
            if (camera.mode == 22) {
                Entity pose = (Entity) camera.refs[25];
                int pivotBits = (byte) pose.dirty;
                Entity pivot = new Entity(pivotBits, 74);
                Blitter.storeTranslation((Entity) pose.refs[1], (byte) pose.dirty, pivot);
                Quaternion rotation = (Quaternion) pose.refs[0];
                byte rotationBits = (byte) pose.dirty;
                // A pooled Entity comes from thesimspool.actors while lastIndex is 0 or more,
                // moving lastIndex down; a new one is made only when the pool is used up.
                Entity rotationMatrix = thesimspool.lastIndex >= 0 ? thesimspool.actors[thesimspool.lastIndex--] : new Entity(74);
                Quaternion.setRotationMatrix(rotationMatrix, rotationBits, rotation);
                byte matrixBits = (byte) pose.dirty;
                Entity matrix = thesimspool.obtain(matrixBits);
                multiplyMatrix(matrix, rotationMatrix, matrixBits, pivot);
                double m00 = (double) matrix.values[0] / 65536;
                double m01 = (double) matrix.values[1] / 65536;
                double m02 = (double) matrix.values[2] / 65536;
                double m03 = (double) matrix.values[3] / 65536;
                double m10 = (double) matrix.values[4] / 65536;
                double m11 = (double) matrix.values[5] / 65536;
                double m12 = (double) matrix.values[6] / 65536;
                double m13 = (double) matrix.values[7] / 65536;
                double m20 = (double) matrix.values[8] / 65536;
                double m21 = (double) matrix.values[9] / 65536;
                double m22 = (double) matrix.values[10] / 65536;
                double m23 = (double) matrix.values[11] / 65536;
                double m30 = (double) matrix.values[12] / 65536;
                double m31 = (double) matrix.values[13] / 65536;
                double m32 = (double) matrix.values[14] / 65536;
                float[] entries = new float[16];
                entries[0] = (float) m00;
                entries[1] = (float) m01;
                entries[2] = (float) m02;
                entries[3] = (float) m03;
                entries[4] = (float) m10;
                entries[5] = (float) m11;
                entries[6] = (float) m12;
                entries[7] = (float) m13;
                entries[8] = (float) m20;
                entries[9] = (float) m21;
                entries[10] = (float) m22;
                entries[11] = (float) m23;
                entries[12] = (float) m30;
                entries[13] = (float) m31;
                entries[14] = (float) m32;
                entries[15] = (float) (((double) matrix.values[15]) / ((double) 65536L));
                Transform transform = new Transform();
                transform.set(entries);
                // With slot set the camera node in refs[36] is moved; otherwise the transform goes
                // to Graphics3D.setCamera with the camera in refs[35].
                if (camera.slot != 0) {
                    ((Camera) camera.refs[36]).setTransform(transform);
                } else {
                    ((Graphics3D) camera.refs[37]).setCamera((Camera) camera.refs[35], transform);
                }
            }
            camera = (Entity) entity.refs[2];
            if (camera.mode == 22) {
                updateCamera(camera);
            }
        }
        Entity[] buckets = (Entity[]) entity.refs[0];
        for (int i = 0; i <= head; i++) {
            Entity bucket = buckets[i];
            for (int count = thesimspool.getCount(bucket), j = 0; j < count; j++) {
                Entity element = GameScreen.getElementAt(j, bucket);
                Entity camera = (Entity) entity.refs[2];
                if (camera.mode == 22) {
                    // In the slot mode each element holds a World rendered whole; on the first
                    // element after layer was set to 1 the two lights in refs[38] and refs[39] are
                    // moved from their old parent into it, and layer goes back to 0.
                    if (camera.slot != 0) {
                        World world = (World) ((Node) element.refs[5]);
                        int layer = camera.layer;
                        if (layer == 1) {
                            if ((Light) camera.refs[38] != null) {
                                Group parent = (Group) ((Light) camera.refs[38]).getParent();
                                if (parent != null) {
                                    parent.removeChild((Light) camera.refs[38]);
                                }
                                ((Group) world).addChild((Light) camera.refs[38]);
                            }
                            if ((Light) camera.refs[39] != null) {
                                Group parent = (Group) ((Light) camera.refs[39]).getParent();
                                if (parent != null) {
                                    parent.removeChild((Light) camera.refs[39]);
                                }
                                ((Group) world).addChild((Light) camera.refs[39]);
                            }
                            camera.layer = 0;
                        }
                        ((Graphics3D) camera.refs[37]).render(world);
                    } else {
                        // Copies the element's 16.16 matrix into the shared float buffer. For
                        // example, 65536 becomes 1.0 and 98304 becomes 1.5. The buffer and
                        // worldTransform are reused for every element, so their contents are
                        // valid only until the next element.
                        thesimspool.scratch[0] = (float) ((Entity) element.refs[1]).values[0] / 65536;
                        thesimspool.scratch[1] = (float) ((Entity) element.refs[1]).values[1] / 65536;
                        thesimspool.scratch[2] = (float) ((Entity) element.refs[1]).values[2] / 65536;
                        thesimspool.scratch[3] = (float) ((Entity) element.refs[1]).values[3] / 65536;
                        thesimspool.scratch[4] = (float) ((Entity) element.refs[1]).values[4] / 65536;
                        thesimspool.scratch[5] = (float) ((Entity) element.refs[1]).values[5] / 65536;
                        thesimspool.scratch[6] = (float) ((Entity) element.refs[1]).values[6] / 65536;
                        thesimspool.scratch[7] = (float) ((Entity) element.refs[1]).values[7] / 65536;
                        thesimspool.scratch[8] = (float) ((Entity) element.refs[1]).values[8] / 65536;
                        thesimspool.scratch[9] = (float) ((Entity) element.refs[1]).values[9] / 65536;
                        thesimspool.scratch[10] = (float) ((Entity) element.refs[1]).values[10] / 65536;
                        thesimspool.scratch[11] = (float) ((Entity) element.refs[1]).values[11] / 65536;
                        thesimspool.scratch[12] = (float) ((Entity) element.refs[1]).values[12] / 65536;
                        thesimspool.scratch[13] = (float) ((Entity) element.refs[1]).values[13] / 65536;
                        thesimspool.scratch[14] = (float) ((Entity) element.refs[1]).values[14] / 65536;
                        thesimspool.scratch[15] = (float) ((Entity) element.refs[1]).values[15] / 65536;
                        thesimspool.worldTransform.set(thesimspool.scratch);
                        if ((Node) element.refs[5] != null) {
                            ((Graphics3D) camera.refs[37]).render((Node) element.refs[5], thesimspool.worldTransform);
                        } else {
                            Graphics3D g3d = (Graphics3D) camera.refs[37];
                            VertexBuffer vb = (VertexBuffer) ((Entity) element.refs[4]).refs[0];
                            TriangleStripArray tsa = (TriangleStripArray) ((Entity) element.refs[3]).refs[0];
                            Appearance appearance = Quaternion.getAppearance((Entity) element.refs[0]);
                            Transform transform = thesimspool.worldTransform;
                            int n = 1;
                            // The last render argument is the M3G scope mask: 1, or 2 when
                            // element.dirty is set.
                            if (element.dirty != 0) {
                                n = 2;
                            }
                            g3d.render(vb, tsa, appearance, transform, n);
                        }
                    }
                }
                // Each element, and then each bucket, is cleared as soon as it has been drawn.
                GameScreen.clearContents(element);
            }
            GameScreen.clearContents(bucket);
        }
        entity.values[2] = -1;
    }

    public static void updateCamera(Entity camera) {
        int scale;
        // The projection is built only while level is 0, and level becomes 1 after, so later calls
        // only refresh the viewport; project also waits for level 1. near and far are the negated
        // values[1] and values[0].
        if (camera.level == 0) {
            scale = -camera.values[1];
   
            // The four edges are the corners of the box in camera.refs[2] scaled by near
            // (-values[1]); they give the frustum's width, height and any off-centre shift.
            int xMaxFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[1]).values[0]) >> 16);
            int xMinFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[0]).values[0]) >> 16);
            
            int ymaxFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[0]).values[1]) >> 16);
          
            int yminFP = (int) (((long) scale * (long) ((Entity) ((Entity) camera.refs[2]).refs[1]).values[1]) >> 16);
           
            
            Entity c = (Entity) camera.refs[31];

            int near = -camera.values[1];
            int far  = -camera.values[0];

            Entity projection = thesimspool.obtain(16);

            // Frustum projection matrix in 16.16 fixed point
            projection.values[0] = (int) ((((long) (near << 1)) << 16) / (xMinFP - xMaxFP));
            projection.values[5] = (int) ((((long) (near << 1)) << 16) / (ymaxFP - yminFP));
            projection.values[10] = -(int) ((((long) (far + near)) << 16) / (far - near));
            projection.values[11] = -(int) ((((long) ((int) (((long) far * (long) (near << 1)) >> 16))) << 16) / (far - near));
            projection.values[2] = (int) ((((long) (xMaxFP + xMinFP)) << 16) / (xMinFP - xMaxFP));
            projection.values[6] = (int) ((((long) (ymaxFP + yminFP)) << 16) / (ymaxFP - yminFP));
            projection.values[14] = -65536;
            projection.values[15] = 0;
            
            Quaternion.copyState(projection, c);

            camera.level = 1;

            c = (Entity) camera.refs[31];

            thesimspool.scratch[0]  = (float) c.values[0]  / 65536;
            thesimspool.scratch[1]  = (float) c.values[1]  / 65536;
            thesimspool.scratch[2]  = (float) c.values[2]  / 65536;
            thesimspool.scratch[3]  = (float) c.values[3]  / 65536;
            thesimspool.scratch[4]  = (float) c.values[4]  / 65536;
            thesimspool.scratch[5]  = (float) c.values[5]  / 65536;
            thesimspool.scratch[6]  = (float) c.values[6]  / 65536;
            thesimspool.scratch[7]  = (float) c.values[7]  / 65536;
            thesimspool.scratch[8]  = (float) c.values[8]  / 65536;
            thesimspool.scratch[9]  = (float) c.values[9]  / 65536;
            thesimspool.scratch[10] = (float) c.values[10] / 65536;
            thesimspool.scratch[11] = (float) c.values[11] / 65536;
            thesimspool.scratch[12] = (float) c.values[12] / 65536;
            thesimspool.scratch[13] = (float) c.values[13] / 65536;
            thesimspool.scratch[14] = (float) c.values[14] / 65536;
            thesimspool.scratch[15] = (float) c.values[15] / 65536;

            Transform t = new Transform();
            t.set(thesimspool.scratch);
            // setGeneric replaces the camera's projection with this matrix, on the camera in
            // refs[36] in the slot mode and in refs[35] otherwise.
            if (camera.slot != 0) {
			    ((Camera) camera.refs[36]).setGeneric(t);
		    } else {
			    ((Camera) camera.refs[35]).setGeneric(t);
		    }
        }

        // With refs[3] set the viewport comes from the box in refs[1]: the integer part of its
        // first corner gives x and y, the difference of the corners the width and height.
        if ((Entity) camera.refs[3] != null) {
            int x = ((Entity) ((Entity) camera.refs[1]).refs[1]).values[0] >> 16;
            int y = ((Entity) ((Entity) camera.refs[1]).refs[1]).values[1] >> 16;

            Entity viewport = (Entity) camera.refs[1];
            int w = GameScreen.subtract((Entity) viewport.refs[1], (Entity) viewport.refs[0]).values[0] >> 16;
            viewport = (Entity) camera.refs[1];
            int h = GameScreen.subtract((Entity) viewport.refs[1], (Entity) viewport.refs[0]).values[1] >> 16;

           ((Graphics3D) camera.refs[37]).setViewport(x, y, w, h);
        }
    }

    /**
     * Works out when a part moving towards a wall reaches it, then either queues the contact
     * within the step or schedules a recheck through Quaternion.scheduleContact.
     */
    public static void scheduleWallContact(Blitter wall, Blitter part, Entity ctx) {
        int bestDepth = Integer.MAX_VALUE;
    
        int vx = part.translateX;
        int vz = part.translateZ; 
    
        int normalX = toFixedPoint(wall);
        int normalZ = thesimspool.blitterOffset(wall);
    
        // Only a velocity with a negative part along the wall normal, towards the wall, gets a
        // depth; otherwise bestDepth stays Integer.MAX_VALUE.
        if ((int) (((long) vx * (long) normalX) >> 16) + (int) (((long) vz * (long) normalZ) >> 16) < 0) {
            int x = part.group;
            int negNormalX = -normalX;
            int negNormalZ = -normalZ;
    
            // distance is measured from the point 2327 behind the part along the normal, made
            // positive by computeDepth.
            int distance = computeDepth(x + (int) (((long) negNormalX * 2327) >> 16),
                    part.frame + (int) (((long) negNormalZ * 2327) >> 16), true, wall);
    
            int len = GameScreen.fixedSqrt(16, (int) (((long) vx * (long) vx) >> 16) + (int) (((long) vz * (long) vz) >> 16));
    
            int offset;
            if (!(len == 0)) {
                // PI/2 in 16.16 fixed point minus the angle term
                int theta = (205887 >> 1) - arcCos((int) (((long) (int) (((long) vx << 16) / len) * negNormalX) >> 16)
                        + (int) (((long) negNormalZ * (int) (((long) vz << 16) / len)) >> 16));
                // theta is the angle between the path and the wall line: a head-on path has cosine
                // 1 against the reversed normal, an arc cosine of 0 and theta of pi/2, so offset
                // equals distance; a glancing path divides distance by a smaller sine and is
                // longer.
                if (theta == 0) {
                    offset = distance;
                } else {
                    offset = (int) (((long) distance << 16) / GameScreen.fixedSin(16, theta));
                }
            } else {
                offset = distance;
            }
    
            if (offset < 0) {
            	
                bestDepth = 0;
            
            } else {
                       
            	int len2 = GameScreen.fixedSqrt(16, (int) (((long) vx * (long) vx) >> 16) + (int) (((long) vz * (long) vz) >> 16));

                if (!(len2 == 0)) {
                	
                	// The time to the wall is the path length over the speed: an offset of 32768
                	// (0.5) at a speed of 65536 (1.0) gives 32768.
                	bestDepth = (int) (((long) offset << 16) / len2);
                    
                }
            }
        }
    
        int z;
        // The order matters. A depth below ctx.values[1] inserts a pair and gives z 0. Flag 16
        // then forces values[2] + values[1]. A found depth adds to values[2] only if flag 4 is
        // clear or tag reaches that depth. Anything else gives z Integer.MAX_VALUE.
        if (bestDepth < ctx.values[1]) {
            Blitter.insertPair(bestDepth, wall, part, normalX, 0, normalZ, (Entity) ctx.refs[1]);
            z = 0;
        } else if ((part.flags & 16) != 0) {
            z = ctx.values[2] + ctx.values[1];
        } else if (!(bestDepth == Integer.MAX_VALUE) && (((part.flags & 4) == 0) || (part.tag >= bestDepth))) {
            z = ctx.values[2] + bestDepth;
        } else {
            z = Integer.MAX_VALUE;
        }
    
        Quaternion.scheduleContact(part.sourceX, wall.sourceX, z, ctx);
    }

    /**
     * Prepares a node by its mode: many kinds build a model tree with thesimspool.buildChildTree
     * from the pool in the current state's refs[9].refs[7] and store it in a fixed ref, others set
     * up a scene, a button tree or a panel, and unknown modes go to Blitter.initPanel.
     */
    public static void initByKind(Entity target) {
        switch (target.mode) {
            case 7:
            case 127:
                {
                    GameScreen.setupScene(target);
                }
                break;
    
            case 28:
                {
                    GameScreen.loadButtonTree(target);
                    GameScreen.ensureResource((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            case 56:
                {
                    // Mode 56 marks weights[1] and builds the model for character slot values[1]
                    // through slotCode into refs[4].
                    target.weights[1] = 1;
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    Entity modelNode = thesimspool.buildChildTree(slotCode(target.values[1]), pool);
                    target.refs[4] = modelNode;
                }
                break;
    
            case 165:
                {
                    // Mode 165 builds the slot model only while Quaternion.isEnabled is false, and
                    // the model from Blitter.colorForIndex into refs[12] only while
                    // thesimspool.isReady is false; weights[1] is set in every case.
                    if (!Quaternion.isEnabled(target)) {
                        target.weights[1] = 1;
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(slotCode(target.values[1]), pool);
                        target.refs[4] = modelNode;
                    }
    
                    if (!thesimspool.isReady(target)) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(Blitter.colorForIndex(target.values[1]), pool);
                        target.refs[12] = modelNode;
                    }
    
                    target.weights[1] = 1;
                }
                break;
    
            case 49:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                   
                    Entity modelNode = thesimspool.buildChildTree(688149, pool);
                    target.refs[1] = modelNode;
                }
                break;
    
            case 43:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(0, pool);
                    target.refs[1] = modelNode;
                }
                break;
    
            case 71:
                {
                    int current = ((Entity) Quaternion.getActiveRoot().refs[2]).values[0];
                    int side = Quaternion.getSide(target).values[0];
                    // When the side equals the current one, the first index from 0 to 5 that
                    // differs is set: 0, or 1 when the current one is 0; otherwise the side's own
                    // index is set again.
                    if (side == current) {
                        // switch to the first slot other than the current one
                        for (int i = 0; i < 6; i++) {
                            if (!(i == current)) {
                                Quaternion.resetSide(Quaternion.getSide(target));
                                Quaternion.setMode2(i, true, Quaternion.getSide(target));
                                break;
                            }
                        }
                    } else {
                        Quaternion.resetSide(Quaternion.getSide(target));
                        Quaternion.setMode2(side, true, Quaternion.getSide(target));
                    }
                    GameScreen.setupScene(target);
                }
                break;
    
            case 75:
                {
                    GameScreen.setupScene(target);
                    GameScreen.ensureResource((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            case 173:
                {
                    GameScreen.loadButtonTree(target);
    
                    Entity resourceSet = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13];
                    Entity sharedNode = (Entity) resourceSet.refs[1];
    
                    // The shared left tree in the resource set is built only once, while the right
                    // tree is built for every mode-173 node.
                    if (((Entity) sharedNode.refs[0]) == null) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity left = thesimspool.buildChildTree(229383, pool);
                        sharedNode.refs[0] = left;
                    }
    
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity right = thesimspool.buildChildTree(360459, pool);
                    target.refs[11] = right;
                    
                    // Each of refs[14].values[7] elements is swapped into the active root's slots
                    // in turn.
                    for (int i = 0; i < ((Entity) target.refs[14]).values[7]; i++) {
                    	Entity root = Quaternion.getActiveRoot();
                    	Quaternion.swapSlot(getElement(i, target), root);
                    }
                }
                break;
    
            case 76:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(65538, pool);
                    target.refs[0] = modelNode;
                }
                break;
    
            case 90:
            case 244:
            case 247:
                {
                    GameScreen.loadButtonTree(target);
                }
                break;
    
            case 123:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                    
                    Entity modelNode = thesimspool.buildChildTree(32769, pool);
                    target.refs[0] = modelNode;
                }
                break;
    
            case 208:
            case 250:
                {
                    Blitter.initPanel(target);
                    GameScreen.ensureResource((Entity) ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[13]).refs[1]);
                }
                break;
    
            // Modes 42, 188 and 232 build their model from values[0] only while refs[1] is empty.
            case 42:
            case 188:
            case 232:
                {
                    Entity model = (Entity) target.refs[1];
                    if (model == null) {
                        Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                        Entity modelNode = thesimspool.buildChildTree(target.values[0], pool);
                        target.refs[1] = modelNode;
                    }
                }
                break;
    
            case 196:
                {
                    Entity pool = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7];
                   
                    Entity modelNode = thesimspool.buildChildTree(1114146, pool);
                    target.refs[3] = modelNode;
                }
                break;
    
            case 112:
                {
                    // Mode 112 copies three ints from the side's refs[2] into the entry of
                    // refs[26] for the side's index before the scene is set up.
                    Entity src = (Entity) Quaternion.getSide(target).refs[2];
    
                    for (int i = 0; i < 3; i++) {
                        ((int[]) ((Entity[]) target.refs[26])[Quaternion.getSide(target).values[0]].refs[0])[i] = ((int[]) src.refs[0])[i];
                    }
    
                    GameScreen.setupScene(target);
                }
                break;
    
            case 253:
                {
                    Blitter.initPanel(target);
                    int idx = Quaternion.getSide(target).values[0];
                    Quaternion.updateSlot(idx, target);
                }
                break;
    
            default:
                {
                    Blitter.initPanel(target);
                }
                break;
        }
    }
    /**
     * Nodes that are not mode 212 pass the index to the session node (refs[9].refs[8]), so it
     * lands in that node's values[1], the field selectOption also writes.
     */
    private static void setSpoolIndex(int index, Entity target) {
        if (target.mode != 212) {
            Entity session = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
            setSpoolIndex(index, session);
            return;
        }
        target.values[1] = index;
    }

    /**
     * Writes b times a into out and scales it back to unit length in 4.28. a is read into locals
     * first, so out may be a, but not b, which is still read while out is written.
     */
    public static void multiply(Quaternion out, Quaternion a, Quaternion b) {
        int aw = a.w;
        int ax = a.x;
        int ay = a.y;
        int az = a.z;

        out.w = (int) (((long) b.w * (long) aw) >> 28) - (((int) (((long) b.x * (long) ax) >> 28)) + ((int) (((long) b.y * (long) ay) >> 28)) + ((int) (((long) b.z * (long) az) >> 28)));
        out.x = (int) (((long) b.w * (long) ax) >> 28) + ((int) (((long) b.x * (long) aw) >> 28)) + ((int) (((long) b.y * (long) az) >> 28)) - ((int) (((long) b.z * (long) ay) >> 28));
        out.y = (int) (((long) b.w * (long) ay) >> 28) + ((int) (((long) b.y * (long) aw) >> 28)) - ((int) (((long) b.x * (long) az) >> 28)) + ((int) (((long) b.z * (long) ax) >> 28));
        out.z = (int) (((long) b.w * (long) az) >> 28) + ((int) (((long) b.z * (long) aw) >> 28)) + ((int) (((long) b.x * (long) ay) >> 28)) - ((int) (((long) b.y * (long) ax) >> 28));
        int ox = out.x;
        int oy = out.y;
        int oz = out.z;
        int ow = out.w;
        // normalize in 4.28 fixed point
        int inv = (int) (4611686018427387904L / GameScreen.fixedSqrt(28, ((int) (((long) ox * (long) ox) >> 28)) + ((int) (((long) oy * (long) oy) >> 28)) + ((int) (((long) oz * (long) oz) >> 28)) + ((int) (((long) ow * (long) ow) >> 28))) >> 6);
        out.w = (int) (((long) out.w * (long) inv) >> 28);
        out.x = (int) (((long) out.x * (long) inv) >> 28);
        out.y = (int) (((long) out.y * (long) inv) >> 28);
        out.z = (int) (((long) out.z * (long) inv) >> 28);
    }

    public static boolean isReady2(Entity page) {
        // The null check on refs[2] comes before isAvailable, so a missing reference returns false
        // without being passed on.
        if (!(thesimspool.canCollect(page) && ((Entity) page.refs[2]) != null && GameScreen.isAvailable((Entity) page.refs[2]))) {
            return false;
        }

        // After the page checks, the child whose id is the page's side value must also be
        // available.
        Entity root = Quaternion.getActiveRoot();
        int id = Quaternion.getSide(page).values[0];
        Entity selected = findById(id, root);
        return GameScreen.isAvailable(selected);
    }

    /**
     * Mode 73 tests the pending count from values[2] to values[1], the frames packSpriteTable
     * adds; 250 fills its ring. Other modes test values[0] against 17.
     */
    public static boolean needsUpdate(Entity entity) {
        if (entity.mode != 73) {
            if (entity.values[0] >= 17) {
                return true;
            } else {
                return false;
            }
        } else if (entity.values[1] - entity.values[2] >= 250) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Stores a new array of length count holding the first count entries of source. source must
     * hold at least count entries, and a negative count throws NegativeArraySizeException. Later
     * changes to source do not reach the entity.
     */
    public static void initVertexData(int n0, int[] source, int count, int n2, Entity entity) {
    	
    	entity.values[1] = n0;
    	entity.refs[0]   = new int[count];
    	entity.values[0] = count;
    	entity.values[2] = n2;
    
    	for (int i = 0; i < count; i++) {
    		((int[]) entity.refs[0])[i] = source[i];
    	}
    }


    /**
     * Writes the node by its mode: 235 writes values[1], 16 parts of nine ints each (flags, next
     * position, rotation, plusY) and values[0]; 134 and 89 write their fields; 53 first settles
     * values[9] (4 becomes 2, 3 or 5; 10 to 12 polls with waitFor(500) until refs[2].dirty is set,
     * works out flags and stats and becomes 13), writes its fields and recurses into its values[7]
     * children, refs[5] and refs[6]; other modes write values[0], dirty and then refs[0].
     */
    public static void writeState(Entity ctx, Entity node) { if (node.mode == 235) { thesimspool.writeInt(node.values[1], ctx); for (int i = 0; i < 16; i++) { Blitter part = ((Blitter[]) node.refs[0])[i]; thesimspool.writeInt(part.flags, ctx); thesimspool.writeInt(part.sourceY, ctx); thesimspool.writeInt(part.timer, ctx); thesimspool.writeInt(part.sourceZ, ctx); thesimspool.writeInt(part.rotation.w, ctx); thesimspool.writeInt(part.rotation.x, ctx); thesimspool.writeInt(part.rotation.y, ctx); thesimspool.writeInt(part.rotation.z, ctx); thesimspool.writeInt(part.plusY, ctx); } thesimspool.writeInt(node.values[0], ctx); } else if (node.mode == 134) { thesimspool.forwardEvent(node.values[3], ctx); thesimspool.setFlag2(node.level != 0, ctx); thesimspool.setFlag2(node.flag != 0, ctx); Quaternion[] quats = { (Quaternion) node.refs[1], (Quaternion) node.refs[2], (Quaternion) node.refs[0] }; for (int i = 0; i < 3; i++) { thesimspool.writeInt(quats[i].w, ctx); thesimspool.writeInt(quats[i].x, ctx); thesimspool.writeInt(quats[i].y, ctx); thesimspool.writeInt(quats[i].z, ctx); } Entity vec = (Entity) node.refs[3]; thesimspool.forwardEvent(vec.values[0], ctx); thesimspool.forwardEvent(vec.values[1], ctx); thesimspool.forwardEvent(vec.values[2], ctx); thesimspool.forwardEvent(node.values[4], ctx); thesimspool.forwardEvent(node.values[5], ctx); thesimspool.forwardEvent(node.values[2], ctx); thesimspool.forwardEvent(node.values[1], ctx); } else if (node.mode == 89) { Blitter.writeByte((byte) node.values[9], ctx); Blitter.writeByte((byte) node.values[10], ctx); thesimspool.writeInt(node.values[3], ctx); thesimspool.setFlag2(node.enabled != 0, ctx); thesimspool.setFlag2(node.level != 0, ctx); thesimspool.writeInt(node.values[6], ctx); thesimspool.setFlag2(node.slot != 0, ctx); Blitter.writeByte((byte) node.values[8], ctx); thesimspool.writeInt(node.values[7], ctx); } else if (node.mode == 53) { if (node.values[9] == 4) { if (Quaternion.isKind78((Entity) node.refs[3])) node.values[9] = 2; else if (GameScreen.isValid((Entity) node.refs[3])) node.values[9] = 3; else node.values[9] = 5; } else if (node.values[9] >= 10 && node.values[9] <= 12) { Entity sub = (Entity) ((Entity) node.refs[2]).refs[11]; while (((Entity) node.refs[2]).dirty == 0) { GameScreen.waitFor(500, (Entity) node.refs[2]); sub.values[2] = sub.values[1]; } setReady(sub); Entity target = (Entity) node.refs[6]; if ((computeFlags(target) & 0xc) != 0) thesimspool.setFlag(true, node); Quaternion.updateStats(node); thesimspool.setCounter(target.values[5], node); Blitter.animateChildren(0, (Entity) node.refs[2]); node.values[9] = 13; } else if (node.values[9] == 13) { Blitter.animateChildren(0, (Entity) node.refs[2]); } thesimspool.writeInt(node.values[6], ctx); thesimspool.writeInt(node.values[9], ctx); thesimspool.setFlag2(node.flag != 0, ctx); thesimspool.writeInt(thesimspool.getValue((Entity) node.refs[3]), ctx); for (int i = 0; i < node.values[7]; i++) writeState(ctx, ((Entity[]) node.refs[4])[i]); writeState(ctx, (Entity) node.refs[5]); writeState(ctx, (Entity) node.refs[6]); } else { Blitter.writeByte((byte) node.values[0], ctx); thesimspool.setFlag2(node.dirty != 0, ctx); writeState(ctx, (Entity) node.refs[0]); } }

    /**
     * Finishes the node, updates the slot for its side, queues refs[5] and hides refs[19] when
     * present.
     */
    public static void refreshSide(Entity ctx) { thesimspool.finalizeNode(ctx); Quaternion.updateSlot(Quaternion.getSide(ctx).values[0], ctx); GameScreen.enqueueGlobal((Entity) ctx.refs[5]); if ((Entity) ctx.refs[19] != null) GameScreen.setVisible(false, (Entity) ctx.refs[19]); }

    /**
     * Builds an MMAPI Player from the bytes in refs[0] with the content type in refs[1] and
     * realizes it under the lock; a failing createPlayer leaves refs[2] as it was, and a failing
     * realize leaves the new player there unrealized.
     */
    public static void loadPlayer(Entity ctx) {
        GameScreen.acquireLock();
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) ctx.refs[0]), (String) ctx.refs[1]);
            ctx.refs[2] = player;
            ((Player) ctx.refs[2]).realize();
        } catch (Throwable ex) {
            // sound is optional; the player simply stays unrealized
        }
        thesimspool.decrementBusy();
    }

    /**
     * Nothing runs while layer is 0; otherwise the ticks are fed to updateSteering in pieces of at
     * most values[7]: 25 ticks with a limit of 10 give 10, 10 and 5, and 20 give 10 and 10.
     */
    public static void advanceSteering(int ticks, Entity ctx) { if ((byte) ctx.layer == 0) return; while (ticks > ctx.values[7]) { Quaternion.updateSteering(ctx.values[7], ctx); ticks -= ctx.values[7]; } Quaternion.updateSteering(ticks, ctx); }

    /**
     * Sets dirty to 1; resetState2 goes through it.
     */
    public static void setReady(Entity entity) { entity.dirty = 1; }
    // The computer has chosen its shot: the game's layer, which the computer's turn (100) waits for.
    public static void setReady(boolean ready, Entity game) { game.layer = (short) (ready ? 1 : 0); }

    // Fixed-point arctangent with the given number of fraction bits; large arguments use atan(x) = +-pi/2 - atan(1/x).
    public static int fixedAtan(int bits, int value) {
        int magnitude;
        if (value < 0) magnitude = -value; else magnitude = value;
        // For a magnitude above 1.0 the reciprocal is used: 2^62 / value >> (62 - 2 bits) is 1 /
        // value in the same format, so 131072 (2.0) at 16 bits becomes 32768 (0.5).
        if (magnitude > 1 << bits) {
            int pi;
            // pi is 205887 at 16 bits, shifted to the requested bits.
            if (bits == 16) pi = 205887; else if (bits < 16) pi = 205887 >> 16 - bits; else pi = 205887 << bits - 16;
            if (value >= 0) return (pi >> 1) - fixedAtan(bits, (int) ((1L << 62) / value >> 62 - 2 * bits));
            return -(pi >> 1) - fixedAtan(bits, (int) ((1L << 62) / value >> 62 - 2 * bits));
        }
        // Inside the range an odd polynomial is evaluated by Horner's rule on value squared, with
        // coefficients of about 0.0208, 0.0851, 0.1801, 0.3303 and 0.9999 in 16.16, scaled to the
        // bits.
        int square = (int) ((long) value * value >> bits);
        int coeff;
        if (bits == 16) coeff = 1365; else if (bits < 16) coeff = 1365 >> 16 - bits; else coeff = 1365 << bits - 16;
        int result = (int) ((long) coeff * square >> bits);
        if (bits == 16) coeff = 5579; else if (bits < 16) coeff = 5579 >> 16 - bits; else coeff = 5579 << bits - 16;
        result = (int) ((long) (result - coeff) * square >> bits);
        if (bits == 16) coeff = 11805; else if (bits < 16) coeff = 11805 >> 16 - bits; else coeff = 11805 << bits - 16;
        result = (int) ((long) (result + coeff) * square >> bits);
        if (bits == 16) coeff = 21646; else if (bits < 16) coeff = 21646 >> 16 - bits; else coeff = 21646 << bits - 16;
        result = (int) ((long) (result - coeff) * square >> bits);
        if (bits == 16) coeff = 65527; else if (bits < 16) coeff = 65527 >> 16 - bits; else coeff = 65527 << bits - 16;
        // For value 65536 (1.0) the steps run 1365, -4214, 7591, -14055 and end at 51472, which is
        // pi/4 in 16.16.
        return (int) ((long) (result + coeff) * value >> bits);
    }

    /**
     * The sequence with id node.values[0] is released only when it is available and the
     * ctx.refs[5] slot for that id still holds this node; the slot is then emptied.
     */
    public static void releaseSequence(Entity node, Entity ctx) { int idx = node.values[0]; Entity seq = findById(idx, ctx); if (GameScreen.isAvailable(seq) && node == ((Entity[]) ctx.refs[5])[idx]) { GameScreen.releaseObject(seq); ((Entity[]) ctx.refs[5])[idx] = null; } }

    public static boolean applyStep(Entity point, Entity screen, Entity view) {
        // Mode 143 forwards to the view in refs[3]; mode 54 refreshes its box from its own bounds
        // first and forwards to refs[10].
        if (view.mode == 143) return applyStep(point, screen, (Entity) view.refs[3]);
        if (view.mode == 54) { thesimspool.updateView(Blitter.getLeft(view), thesimspool.getBoxTop(view), GameScreen.getBoxWidth(view), thesimspool.getHeight(view), view); return applyStep(point, screen, (Entity) view.refs[10]); }
        // While dirty is 0 the cached view matrix is rebuilt from the inverse pose: the inverse
        // rotation, and the negated position turned by it; dirty 1 then keeps the cache until
        // something clears it.
        if (view.dirty == 0) {
            Entity pose = (Entity) view.refs[25], frame = (Entity) view.refs[4], rotationMatrix = (Entity) view.refs[7], translation = (Entity) view.refs[8], inversePose = (Entity) view.refs[26];
            Quaternion inverseRotation = (Quaternion) view.refs[9];
            thesimspool.copyInverseRotation(inverseRotation, (Quaternion) pose.refs[0]);
            Entity origin = Blitter.createTransformed(Blitter.negatedCopy((Entity) pose.refs[1]).values[0], Blitter.negatedCopy((Entity) pose.refs[1]).values[1], Blitter.negatedCopy((Entity) pose.refs[1]).values[2], (byte) pose.dirty, inverseRotation);
            byte bits = (byte) pose.dirty;
            Quaternion.copyState(origin, (Entity) inversePose.refs[1]);
            Quaternion rotation = ((Quaternion) inversePose.refs[0]); rotation.w = inverseRotation.w; rotation.x = inverseRotation.x; rotation.y = inverseRotation.y; rotation.z = inverseRotation.z;
            inversePose.dirty = bits;
            Quaternion.multiply(frame, rotationMatrix, translation, inversePose);
            view.dirty = 1;
        }
        Entity viewTransform = (Entity) view.refs[6];
        Entity local = new Entity(Blitter.cloneAt(Blitter.cloneAt(point, 16, (Entity) view.refs[4]), 16, viewTransform), 132);
        boolean behind = false;
        // A zero depth cannot be projected. screen is then left untouched and the method returns
        // false.
        if (local.values[2] != 0) {
            // scale is minus the focal value (refs[10].values[0]) over the depth; x is scaled and
            // shifted by the centre in refs[12], and y is also multiplied by values[2]. The result
            // is true when the local z is negative.
            int scale = -(int) (((long) ((Entity) view.refs[10]).values[0] << 16) / local.values[2]);
            screen.values[0] = (int) ((long) scale * local.values[0] >> 16) + ((Entity) view.refs[12]).values[0];
            screen.values[1] = (int) ((long) (int) ((long) scale * local.values[1] >> 16) * view.values[2] >> 16) + ((Entity) view.refs[12]).values[1];
            behind = local.values[2] < 0;
        }
        return behind;
    }

    /**
     * A pending step source in refs[18] leaves its values[2] in values[7] and is dropped; the
     * button tree is then loaded in either case.
     */
    public static void releaseStepSource(Entity ctx) { if ((Entity) ctx.refs[18] != null) { ctx.values[7] = ((Entity) ctx.refs[18]).values[2]; ctx.refs[18] = null; } GameScreen.loadButtonTree(ctx); }

    // Length of a zero-terminated byte string.
    public static int cStringLength(byte[] bytes) { int i; for (i = 0; bytes[i] != 0; i++) {} return i; }

    // Splits the quaternion into a unit axis (stored in axis) and its rotation angle.
    public static int toAxisAngle(Entity axis, int bits, Quaternion q) { int shift = 28 - bits; int cx = q.x >> shift, cy = q.y >> shift, cz = q.z >> shift; int angleResult; if (q.w >= 0) { int half = thesimspool.fixedAcos(28, q.w); angleResult = half << 1; int c = GameScreen.fixedSin(28, half) >> shift; if (c <= 10) { axis.values[0] = 0; axis.values[1] = 0; axis.values[2] = 0; return 0; } axis.values[0] = (int)(((long)cx << bits) / c); axis.values[1] = (int)(((long)cy << bits) / c); axis.values[2] = (int)(((long)cz << bits) / c); } else { int half = thesimspool.fixedAcos(28, -q.w); angleResult = half << 1; int c = GameScreen.fixedSin(28, half) >> shift; if (c <= 10) { axis.values[0] = 0; axis.values[1] = 0; axis.values[2] = 0; return 0; } axis.values[0] = (int)(((long)cx << bits) / -c); axis.values[1] = (int)(((long)cy << bits) / -c); axis.values[2] = (int)(((long)cz << bits) / -c); } return angleResult >> shift; }

    /**
     * Bytes 33-36 hold a big-endian length of pixelData.length - 4, so 52 bytes give 00 00 00 30.
     * All of pixelData is copied from offset 41. The whole headerBuf is decoded, so bytes 0-32 must
     * hold the PNG signature and IHDR, and the chunks after PLTE must follow at 41 + pixelData.length.
     */
    public static void buildImage(byte[] headerBuf, byte[] pixelData, Entity ctx) { int imgLen = pixelData.length - 4; headerBuf[33] = 0; headerBuf[34] = 0; headerBuf[35] = (byte)(imgLen >>> 8); headerBuf[36] = (byte)(imgLen & 0xff); Quaternion.writeString("\u504c\u5445", headerBuf, 37); System.arraycopy(pixelData, 0, headerBuf, 41, pixelData.length); Image img = Image.createImage(headerBuf, 0, headerBuf.length); ctx.level = (short)img.getWidth(); ctx.flag = (short)img.getHeight(); ctx.refs[3] = img; }

    // Breaks the text into lines that fit the box width and stores line starts and widths.
    public static void layoutText(Entity ctx) {
        short width = GameScreen.getBoxWidth(ctx);
        Entity font = (Entity) ctx.refs[2];
        if (width != 0 && font != null) {
            // A slot mark of 0 keeps the text on one line: only the line count (weights[0]) is set
            // and no table is built.
            if (ctx.slot == 0) {
                ctx.weights[0] = 1;
                return;
            }
            // The table holds pairs of ints: the even slot is a line's first byte and the odd slot
            // its width, as read back at the end.
            Entity table = new Entity(128, 128, 60);
            ActorMotion text = (ActorMotion) ctx.refs[3];
            Entity fontRef = (Entity) ctx.refs[2];
            short lineIdx = 1;
            short altBreak = -1;
            int altBreakWidth = 0;
            short breakPos = -1;
            int lineWidth = 0;
            int breakWidth = 0;
            ensureCapacity(table, 2);
            Quaternion.setIntAt(table, 0, 0);
            short pos = 0;
            byte next = text.buffer[0];
            int nextClass = GameScreen.characterClass(next);
            while (next != 0) {
                byte cur = next;
                int curClass = nextClass;
                byte following = text.buffer[pos + 1];
                next = following;
                nextClass = GameScreen.characterClass(following);
                // A CR directly followed by LF is passed over, so the pair counts as one line
                // break.
                if (cur != 13 || following != 10) {
                    boolean isSpace = false;
                    // Class bit 8 marks a break after a space; bit 4 allows one only before a
                    // class-2 byte that is not the terminator; bit 0x20 marks a fallback break
                    // used when no space was seen.
                    if ((curClass & 8) != 0) isSpace = true;
                    else if ((curClass & 4) != 0) isSpace = (nextClass & 2) != 0 && following != 0;
                    if (isSpace) { breakPos = pos; breakWidth = lineWidth; }
                    if ((curClass & 0x20) != 0) { altBreak = pos; altBreakWidth = lineWidth; }
                    boolean canBreak = false;
                    // Class bit 0x10 forces a break; otherwise a break is needed when this byte,
                    // plus the next when they stay together, goes past the width, or reaches it
                    // exactly unless the next byte is a space.
                    if ((curClass & 0x10) != 0) canBreak = true;
                    else {
                        boolean withNext = isSpace || (nextClass & 2) == 0;
                        int fitW = lineWidth + GameScreen.lookupOffset((Entity) fontRef.refs[1], cur, lineWidth == 0, !withNext, true, (Entity) fontRef.refs[0]);
                        if (withNext) fitW += GameScreen.lookupOffset((Entity) fontRef.refs[1], following, false, true, true, (Entity) fontRef.refs[0]);
                        if (fitW > width) canBreak = true;
                        else if (fitW == width) canBreak = (nextClass & 8) == 0;
                    }
                    if (!canBreak) {
                        lineWidth += GameScreen.lookupOffset((Entity) fontRef.refs[1], cur, lineWidth == 0, (nextClass & 0x10) != 0, true, (Entity) fontRef.refs[0]);
                    } else {
                        if (breakPos != -1) {
                            byte breakChar = text.buffer[breakPos];
                            if ((GameScreen.characterClass(breakChar) & 8) == 0) breakWidth += GameScreen.lookupOffset((Entity) fontRef.refs[1], breakChar, false, false, true, (Entity) fontRef.refs[0]);
                        }
                        byte lastChar = 0;
                        // The break is taken at the last space, else at the fallback mark, else
                        // just before the current byte; breakWidth then gets the closing width of
                        // the line's last byte in place of its open width.
                        if (breakPos == -1 && altBreak != -1) { breakPos = altBreak; breakWidth = altBreakWidth; }
                        if (breakPos == -1) {
                            breakPos = (short) (pos - 1);
                            breakWidth = lineWidth;
                            lastChar = text.buffer[breakPos];
                        } else if (breakPos > 0) {
                            byte breakChar = text.buffer[breakPos];
                            if ((GameScreen.characterClass(breakChar) & 8) != 0) lastChar = text.buffer[breakPos - 1];
                            else lastChar = breakChar;
                        }
                        altBreak = -1;
                        altBreakWidth = 0;
                        int openWidth = GameScreen.lookupOffset((Entity) fontRef.refs[1], lastChar, breakWidth == 0, false, true, (Entity) fontRef.refs[0]);
                        breakWidth += GameScreen.lookupOffset((Entity) fontRef.refs[1], lastChar, breakWidth == 0, true, true, (Entity) fontRef.refs[0]) - openWidth;
                        ensureCapacity(table, lineIdx + 1);
                        setPairValue(table, lineIdx - 1, breakWidth);
                        Quaternion.setIntAt(table, lineIdx, breakPos + 1);
                        lineIdx++;
                        // pos goes back to the break and is increased below, so the next line
                        // starts right after it and the bytes after the break are measured again.
                        pos = breakPos;
                        next = text.buffer[breakPos + 1];
                        nextClass = GameScreen.characterClass(next);
                        breakPos = -1;
                        lineWidth = 0;
                    }
                }
                pos++;
            }
            // The last line's final byte is measured as closing, in place of the open width it was
            // counted with.
            if (pos > 0) {
                byte last = text.buffer[pos - 1];
                int closedWidth = GameScreen.lookupOffset((Entity) fontRef.refs[1], last, lineWidth == 0, true, true, (Entity) fontRef.refs[0]);
                lineWidth += closedWidth - GameScreen.lookupOffset((Entity) fontRef.refs[1], last, lineWidth == 0, false, true, (Entity) fontRef.refs[0]);
            }
            ensureCapacity(table, lineIdx + 1);
            setPairValue(table, lineIdx - 1, lineWidth);
            Quaternion.setIntAt(table, lineIdx, pos);
            short lineCnt = lineIdx;
            short[] indices = new short[lineIdx + 1];
            for (int i = 0; i <= lineCnt; i++) indices[i] = (short) ((int[]) table.refs[0])[i * 2 + 0];
            short[] widths = new short[lineCnt];
            for (int i = 0; i < lineCnt; i++) widths[i] = (short) ((int[]) table.refs[0])[i * 2 + 1];
            ctx.refs[4] = indices;
            ctx.refs[5] = widths;
            ctx.weights[2] = width;
            ctx.weights[0] = (short) lineCnt;
            short glyphH = (short) Quaternion.getLineHeight(font);
            short gap = (short) thesimspool.getByteValue(font);
            // The height is lines times (glyph height plus gap), less one gap: height 12, gap 2
            // and three lines give 40.
            Quaternion.setSize(width, (short) ((glyphH + gap) * ctx.weights[0] - gap), ctx);
        }
    }

    /**
     * Returns the first element whose value equals id, or null when none does.
     */
    public static Entity findById(int id, Entity ctx) {
        int count = thesimspool.getCount((Entity) ctx.refs[0]);
        for (int i = 0; i < count; i++) {
            Entity e = GameScreen.getElementAt(i, (Entity) ctx.refs[0]);
            if (thesimspool.getValue(e) == id) return e;
        }
        return null;
    }

    public static boolean handleMenuAction(int action, Entity ctx) {
        // Mode 193 skips the menu's own codes and goes straight to handleCommand; other modes try
        // their codes here first and fall back to handleCommand for the rest.
        if (ctx.mode != 193) {
            boolean handled = true;
            Entity current = Blitter.getCurrent();
            Entity owner = (Entity) ((Entity) current.refs[9]).refs[8];
            Entity state = Quaternion.getParent(owner);
            Entity inventory = (Entity) ((Entity) current.refs[9]).refs[4];
            Entity panel = (Entity) ((Entity) current.refs[9]).refs[19];
            Entity list = (Entity) ((Entity) current.refs[9]).refs[21];
            switch (action) {
                case -112: {
                    int next = 127;
                    // Save entry 2 is used when it has bit 27 (0x8000000), the enable bit
                    // setFlagBits keeps; it is loaded unless the state is already assigned, and a
                    // finished state goes to -101 instead of starting its action. Without it the
                    // code stays 127.
                    if ((childAt(2, inventory).values[1] & 0x8000000) != 0) {
                        if (!thesimspool.isAssigned(state)) {
                            GameScreen.loadRecord(childAt(2, inventory), owner);
                        }
                        if (Quaternion.isComplete(state)) {
                            next = -101;
                        } else {
                            thesimspool.beginAction(owner);
                        }
                    }
                    executeCommand(next, ctx);
                    break;
                }
                case -65: {
                    Quaternion.setReady(panel);
                    Quaternion.setReady((Entity) ((Entity) current.refs[9]).refs[9]);
                    Quaternion.setReady(list);
                    executeCommand(-100, ctx);
                    break;
                }
                case -49: {
                    int next;
                    // State value 3 goes to command 27, any other to -99.
                    if (Quaternion.getValue(state) == 3) {
                        next = 27;
                    } else {
                        next = -99;
                    }
                    executeCommand(next, ctx);
                    break;
                }
                case -48: {
                    Entity selection = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
                    // With no active and no highlighted row in the selection, command -45 runs;
                    // otherwise -46.
                    if (-1 == GameScreen.findActiveIndex(selection) && -1 == GameScreen.highlightedIndex(selection)) {
                        executeCommand(-45, ctx);
                        break;
                    }
                    executeCommand(-46, ctx);
                    break;
                }
                case -41: {
                    thesimspool.setStage(1, state);
                    executeCommand(127, ctx);
                    break;
                }
                case -40: {
                    thesimspool.setStage(0, state);
                    executeCommand(-112, ctx);
                    break;
                }
                case -30: {
                    executeCommand(-103, ctx);
                    break;
                }
                case 1: {
                    thesimspool.setStage(2, state);
                    executeCommand(127, ctx);
                    break;
                }
                case 2: {
                    thesimspool.setStage(3, state);
                    executeCommand(-53, ctx);
                    break;
                }
                case 3: {
                    // Actions 3 to 5 pick options 0 to 2 and go on to 23.
                    selectOption(0, state);
                    executeCommand(23, ctx);
                    break;
                }
                case 4: {
                    selectOption(1, state);
                    executeCommand(23, ctx);
                    break;
                }
                case 5: {
                    selectOption(2, state);
                    executeCommand(23, ctx);
                    break;
                }
                case 6: {
                    // Actions 6 to 17 pick options 4 to 15, each going on to command 2.
                    selectOption(4, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 7: {
                    selectOption(5, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 8: {
                    selectOption(6, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 9: {
                    selectOption(7, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 10: {
                    selectOption(8, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 11: {
                    selectOption(9, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 12: {
                    selectOption(10, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 13: {
                    selectOption(11, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 14: {
                    selectOption(12, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 15: {
                    selectOption(13, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 16: {
                    selectOption(14, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 17: {
                    selectOption(15, state);
                    executeCommand(2, ctx);
                    break;
                }
                case 21:
                    Blitter.openDialog(3, Quaternion.getRoot((Entity) ctx.refs[0]));
                    break;
                case 22:
                    Blitter.openDialog(12, Quaternion.getRoot((Entity) ctx.refs[0]));
                    break;
                case 23: {
                    // Mode 0 goes to -54. Mode 1 first draws the characters of the two players
                    // (catalog entries 0 and 1, the second unlike the first) and then joins the
                    // other modes at -53.
                    if (Quaternion.getValue(state) != 0) {
                        if (1 == Quaternion.getValue(state)) {
                            Blitter.pickVariant(((Entity[]) list.refs[4])[0], 6, list);
                            Blitter.pickVariant(((Entity[]) list.refs[4])[1], ((Entity[]) list.refs[4])[0].values[0], list);
                        }
                        executeCommand(-53, ctx);
                        break;
                    }
                    executeCommand(-54, ctx);
                    break;
                }
                case 25: {
                    thesimspool.setStage(0, state);
                    selectOption(0, state);
                    executeCommand(26, ctx);
                    break;
                }
                case 26: {
                    Blitter.pickVariant((Entity) list.refs[3], ((Entity) list.refs[2]).values[0], list);
                    executeCommand(-78, ctx);
                    break;
                }
                case 27: {
                    thesimspool.confirm(owner);
                    executeCommand(-104, ctx);
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            // Codes not listed here go to handleCommand, whose answer is returned.
            if (!handled) {
                handled = handleCommand(action, ctx);
            }
            return handled;
        }
        return handleCommand(action, ctx);
    }


    /**
     * Builds or reuses the node for nodeId and, recursively, the nodes of the up to 21 children
     * mapFormats lists, and returns the slot record that holds it in scene.refs[1]. A cached slot
     * is reused only when its node already has a parent.
     */
    public static Entity buildTree(int nodeId, short flags, int depth, Entity scene) {
        int[] childIds = new int[21];
        int childCount = GameScreen.mapFormats(nodeId, childIds, scene);
        Entity cached = thesimspool.getSlot(nodeId, scene);
        int update = 0;
        int added = 0;
        if (cached == null || !Quaternion.hasParent(cached)) {
            update = 0;
        } else {
            update = 1;
        }
        Entity node;
        if (update == 0) {
            Entity archive = (Entity) scene.refs[0];
            // A new node's level is the id's masked field, plus the key's index in the channel
            // table when the id's top bit is set; its children array has one place per child.
            int base = Blitter.maskShift(nodeId, 1073709056, 15);
            short level = (short) (base + (((nodeId & 1 << 31) != 0) ? (Quaternion.indexOfKey(flags, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12])) : 0));
            node = new Entity(230);
            node.refs[0] = archive;
            node.level = level;
            node.values[7] = childCount;
            node.refs[2] = new Entity[node.values[7]];
        } else {
            node = (Entity) cached.refs[0];
        }
        for (int i = 0; i < childCount; i++) {
            Entity child = buildTree(childIds[i], flags, depth, scene);
            if (update == 0) {
                ((Entity[]) node.refs[2])[i] = (Entity) child.refs[0];
            }
            // Bit 14 of a child slot's values[1] marks top-bit ids, and added counts the children
            // that carry it so the mark can pass to this slot too.
            if ((child.values[1] & 1 << 14) != 0) {
                added++;
            }
        }
        if (!GameScreen.isAvailable(node) && !GameScreen.isDisplayed(node)) {
            // deferred is 1 when scene.dirty is 0. The node then gets dirty 0 and is pushed on the
            // camera stack; otherwise it gets dirty 1 and goes through loadStream. Both paths set
            // flag 1.
            int deferred = (scene.dirty == 0) ? 1 : 0;
            Blitter.setPivot(scene.values[0], node);
            boolean isPaused = thesimspool.paused;
            if (isPaused) {
                // A garbage collection runs first while the game is paused.
                Runtime.getRuntime().gc();
            }
            node.dirty = (short) ((deferred == 0) ? 1 : 0);
            boolean queued = deferred != 0;
            if (queued) {
                Vector stack = (Vector) thesimspool.cameraNode.refs[3];
                node.flag = 1;
                stack.addElement(node);
            } else {
                node.flag = 1;
                Blitter.loadStream(node);
            }
        }
        if (update == 0) {
            // The slot index is the id's low 15 bits; a missing slot record is created there.
            int slotIndex = Blitter.maskShift(nodeId, 32767, 0);
            Entity[] slots = (Entity[]) scene.refs[1];
            Entity slot = slots[slotIndex];
            if (slot == null) {
                slot = new Entity(168);
                ((Entity[]) scene.refs[1])[slotIndex] = slot;
            }
            slot.refs[0] = node;
            slot.values[0] = nodeId;
            Quaternion.setChannel(flags, slot);
            if ((nodeId & 1 << 31) != 0) {
                slot.values[1] = slot.values[1] | 1 << 14;
            }
            cached = slot;
        }
        // Each call adds 1 in the field that Blitter.addToField selects with mask 16383 of
        // values[1], for new and reused slots alike.
        cached.values[1] = Blitter.addToField(cached.values[1], 1, 16383, 0);
        if (added > 0) {
            cached.values[1] = cached.values[1] | 1 << 14;
        }
        return cached;
    }

    /**
     * Sums entry i of the two count arrays in refs[3] and refs[2].
     */
    public static int totalAt(int i, Entity state) {
        int[] counts = (int[]) state.refs[3];
        int[] otherCounts = (int[]) state.refs[2];
        return counts[i] + otherCounts[i];
    }

    public static void applyPurchase(int i, Entity state) {
        Entity item = ((Entity[]) state.refs[19])[i];
        Entity inv = (Entity) state.refs[2];
        // The package's entries sit at fixed places: 8 and 9 are the two chips, 4 the grid and 5
        // and 6 its two cards, the entries 4 to 6 that Blitter.processCommand 108 also reads.
        Entity chip1 = (Entity) Blitter.nextOrAt(8, inv);
        Quaternion.putText(new ActorMotion((ActorMotion) item.refs[3]), chip1);
        Entity chip2 = (Entity) Blitter.nextOrAt(9, inv);
        Quaternion.putText(new ActorMotion((ActorMotion) item.refs[2]), chip2);
        Entity grid = (Entity) Blitter.nextOrAt(4, inv);
        Entity buyCard = (Entity) Blitter.nextOrAt(5, inv);
        Entity catalogCard = (Entity) Blitter.nextOrAt(6, inv);

        Entity shop = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[15];

        // removeItemAt(grid, 0) runs once for each card already ready, before the cards are
        // inserted again below.
        if (thesimspool.isSlotReady(buyCard)) {
            Blitter.removeItemAt(grid, 0);
        }
        if (thesimspool.isSlotReady(catalogCard)) {
            Blitter.removeItemAt(grid, 0);
        }

        ActorMotion buyId = (ActorMotion) item.refs[1];
        int slot = 0;
        // buyCard gets slot -20 only when the shop is registered and in state, the buy key is
        // usable, and shop.values[0] is not 2. Otherwise it stays 0 and the card is not inserted.
        if (Blitter.isRegistered(shop) && Blitter.isInState(shop)) {
            ActorMotion key = Quaternion.fromString("MG_BUYURI_");
            // Blitter.appendBytes adds the item id to the MG_BUYURI_ text, as duplicate uses it,
            // so the key tested is that prefix followed by the id.
            boolean buyURI = Blitter.isUsable(new ActorMotion(Blitter.appendBytes(buyId.buffer, key)));
            if (shop.values[0] == 2) {
                buyURI = false;
            }
            if (buyURI) {
                slot = -20;
            }
        }
        Blitter.setFlagByte((byte) slot, buyCard);
        // idx counts the buy card, so a catalog card goes after it when both are inserted.
        int idx = 0;
        if (slot != 0) {
            idx = 1;
            insertAt(grid, buyCard, 0);
        }

        ActorMotion catalogId = (ActorMotion) item.refs[1];
        int catalogSlot = 0;
        // The catalog card gets -21 when the catalog key for the id is usable and shop.values[1]
        // is not 2; otherwise a registered shop gives -16 unless shop.values[4] is 2, and an
        // unregistered one leaves 0.
        catalog: {
            if (Blitter.isRegistered(shop)) {
                if (Blitter.isInState(shop)) {
                    ActorMotion key = Quaternion.fromString("MG_CATURI_");
                    boolean catURI = Blitter.isUsable(new ActorMotion(Blitter.appendBytes(catalogId.buffer, key)));
                    if (shop.values[1] == 2) {
                        catURI = false;
                    }
                    if (catURI) {
                        catalogSlot = -21;
                        break catalog;
                    }
                }
                if (shop.values[4] == 2) {
                    catalogSlot = 0;
                } else {
                    catalogSlot = -16;
                }
            }
        }
        Blitter.setFlagByte((byte) catalogSlot, catalogCard);
        if (catalogSlot != 0) {
            insertAt(grid, catalogCard, idx);
        }
        // The first grid item gets updateState true and the second false. The panels are shown
        // only when values[1] is above 0.
        if (grid.values[1] > 0) {
            Quaternion.selectFrame(0, false, grid);
            ActorMotion.updateState(true, false, false, GameScreen.getChildAt(0, grid));
            if (grid.values[1] > 1) {
                ActorMotion.updateState(false, false, false, GameScreen.getChildAt(1, grid));
            }
            GameScreen.setVisible(true, (Entity) state.refs[7]);
            setWidgetEnabled(true, (Entity) state.refs[4]);
        } else {
            GameScreen.setVisible(false, (Entity) state.refs[7]);
            setWidgetEnabled(false, (Entity) state.refs[4]);
        }
    }

    /**
     * Removes the head until the queue is empty.
     */
    public static void drainQueue(Entity engine) {
        while (thesimspool.getCount((Entity) ((Entity) engine.refs[0]).refs[1]) > 0) {
            Quaternion.removeAt(0, (Entity) engine.refs[0]);
        }
    }

    // Fixed-point square root: table lookup for small values, Newton iterations otherwise.
    private static int squareRoot(int value, Entity state) {
        int root;
        // Both tables are indexed 0..255: below 16384 the index is value >> 6, and below 65536 it
        // is value >> 8, so each table needs 256 entries. A negative value lands here with a
        // negative index and throws.
        if (value < 16384) {
            root = ((int[]) state.refs[13])[value << 10 >> 16];
        } else if (value < 65536) {
            root = ((int[]) state.refs[12])[value << 8 >> 16];
        } else {
            // Newton steps in 16.16: each averages the guess with (value << 16) / guess, starting
            // from 65536 (1.0). The long cast keeps value << 16 from overflowing. For 262144 (4.0)
            // the guesses run 163840, 134348, about 131112, then close to 131072 (2.0). The count
            // is fixed at six, with no convergence test.
            int r1 = 65536 + (int) (((long) value << 16) / 65536) >> 1;
            int r2 = r1 + (int) (((long) value << 16) / r1) >> 1;
            int r3 = r2 + (int) (((long) value << 16) / r2) >> 1;
            int r4 = r3 + (int) (((long) value << 16) / r3) >> 1;
            int r5 = r4 + (int) (((long) value << 16) / r4) >> 1;
            root = r5 + (int) (((long) value << 16) / r5) >> 1;
        }
        return root;
    }

    /**
     * Raises each size to the next power of two, leaving one that already is: 100 and 33 become
     * 128 and 64, and 0 or less becomes 1.
     */
    public static void roundUpPow2(short[] dims) {
        int w = 1;
        while (dims[0] > w) {
            w <<= 1;
        }
        int h = 1;
        while (dims[1] > h) {
            h <<= 1;
        }
        dims[0] = (short) w;
        dims[1] = (short) h;
    }

    public static void updateFlags(Entity card, Entity slot) {
        if (slot.mode != 236) {
            // Bit 7 of values[5] marks a card that canActivate accepts.
            boolean canActivate = thesimspool.canActivate((Entity) card.refs[1]);
            if (canActivate) {
                slot.values[5] = slot.values[5] | 1 << 7;
            }
            Entity view = (Entity) card.refs[1];
            // Bit 9 needs the view still unsettled (dirty 0), entry 0 of its list 0, entries 1 to
            // 3 neither 0 nor 18, the first flag of its owner clear, the owner's layer set and
            // entry 3 visible.
            if (view.dirty == 0 && ((int[]) view.refs[1])[0] == 0 && ((int[]) view.refs[1])[1] != 18 && ((int[]) view.refs[1])[1] != 0 && ((int[]) view.refs[1])[2] != 18 && ((int[]) view.refs[1])[2] != 0 && ((int[]) view.refs[1])[3] != 18 && ((int[]) view.refs[1])[3] != 0 && !((boolean[]) ((Entity) view.refs[0]).refs[0])[0] && ((Entity) view.refs[0]).layer != 0 && isVisible(3, view)) {
                slot.values[5] = slot.values[5] | 1 << 9;
            }
            view = (Entity) card.refs[1];
            // Bit 8 needs entries 0, 1 and 2 to be 0, 1 and 9, the first owner flag clear, layer
            // set and owner flag 9 set.
            if (view.dirty == 0 && ((int[]) view.refs[1])[0] == 0 && ((int[]) view.refs[1])[1] == 1 && ((int[]) view.refs[1])[2] == 9 && !((boolean[]) ((Entity) view.refs[0]).refs[0])[0] && ((Entity) view.refs[0]).layer != 0 && ((boolean[]) ((Entity) view.refs[0]).refs[0])[9]) {
                slot.values[5] = slot.values[5] | 1 << 8;
            }
            return;
        }
        ((Entity[]) slot.refs[0])[0].dirty = (short) (hasFlag(128, card) ? 1 : 0);
    }

    /**
     * With a parent, the path is clear only if that parent is target and from to node is
     * unblocked. Without one and with via, the steered point in state.refs[5] must lie inside the
     * plane bounds, give angleAt at least 6553600 (100.0 in 16.16), and be reachable from
     * from. Without via, angleAt must stay below 5898240 (90.0). In both cases node to
     * target must also be unblocked.
     */
    public static boolean isPathClear(Blitter from, Blitter node, Blitter target, boolean via, Entity state) {
        boolean clear = true;
        Blitter parent = node.parent;
        if (parent != null) {
            if (parent == target && !isBlocked(from, node, state)) {
            } else {
                clear = false;
            }
        } else {
            if (via) {
                // placeAwayFrom writes the steered point into state.refs[5]; the plane's values[5]
                // and values[3] bound its x and values[6] and values[4] its z.
                Blitter.placeAwayFrom(node, target, (Blitter) state.refs[5], state);
                Entity plane = (Entity) Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[5];
                boolean tooLeft = ((Blitter) state.refs[5]).sourceY < plane.values[5];
                if (!tooLeft) {
                    boolean tooRight = ((Blitter) state.refs[5]).sourceY > plane.values[3];
                    if (!tooRight) {
                        boolean tooFar = ((Blitter) state.refs[5]).sourceZ < plane.values[6];
                        if (!tooFar) {
                            boolean tooNear = ((Blitter) state.refs[5]).sourceZ > plane.values[4];
                            if (!tooNear) {
                                boolean nearPoint = Quaternion.angleAt(from, (Blitter) state.refs[5], node, state) < 6553600;
                                if (!nearPoint && !isBlocked(from, (Blitter) state.refs[5], state)) {
                                } else {
                                    clear = false;
                                }
                            } else {
                                clear = false;
                            }
                        } else {
                            clear = false;
                        }
                    } else {
                        clear = false;
                    }
                } else {
                    clear = false;
                }
            } else {
                boolean farEdge = Quaternion.angleAt(from, node, target, state) >= 5898240;
                if (!farEdge && !isBlocked(from, node, state)) {
                } else {
                    clear = false;
                }
            }
            if (clear && isBlocked(node, target, state)) {
                clear = false;
            }
        }
        return clear;
    }

    public static boolean isReady() {
        Entity cached = thesimspool.getCachedNode();
        return Blitter.isRegistered(cached);
    }

    public static boolean isBlocked(Blitter from, Blitter node, Entity state) {
        Entity base = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8];
        base = (Entity) Quaternion.getParent(base).refs[5];
        // The segment ends use group and frame, while wall endpoints below use sourceY and sourceZ.
        int x1 = from.group;
        int y1 = from.frame;
        int x2 = node.group;
        int y2 = node.frame;
        // Index 0 is never tested. The indices held in from.sourceX and node.sourceX are skipped, and
        // a ball counts only if any of its low five flag bits is set.
        for (int i = 15; i > 0; i--) {
            if (from.sourceX != i && node.sourceX != i) {
                Blitter ball = ((Blitter[]) base.refs[0])[i];
                // Other parts block the path with 312 around their centre; the two end sprites of
                // each of the six walls block it with 82, and the first hit ends the search.
                if ((ball.flags & 31) != 0 && thesimspool.circleHitsSegment(x1, y1, x2, y2, ball.group, ball.frame, 312, state)) {
                    return true;
                }
            }
        }
        for (int j = 5; j >= 0; j--) {
            Blitter wall = ((Blitter[]) base.refs[2])[j];
            Blitter a = wall.top;
            Blitter b = wall.left;
            int bx = b.sourceY;
            int by = b.sourceZ;
            boolean hitA = thesimspool.circleHitsSegment(x1, y1, x2, y2, a.sourceY, a.sourceZ, 82, state);
            if (hitA) {
                return true;
            }
            boolean hitB = thesimspool.circleHitsSegment(x1, y1, x2, y2, bx, by, 82, state);
            if (hitB) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modes 177 and 41 keep the length in values[0]; every other mode in values[9].
     */
    public static int getLength(Entity entity) {
        switch (entity.mode) {
            case 177: {
                return entity.values[0];
            }
            case 41: {
                return entity.values[0];
            }
            default: {
                return entity.values[9];
            }
        }
    }

    /**
     * Handles board and panel codes that neither executeCommand nor handleMenuAction took, and
     * returns false for any other.
     */
    private static boolean handleCommand(int command, Entity menu) {
        Entity state = Blitter.getCurrent();
        Entity board = (Entity) ((Entity) state.refs[9]).refs[8];
        Entity panel = (Entity) ((Entity) state.refs[9]).refs[19];
        boolean handled = true;
        switch (command) {
            case -29: {
                Quaternion.flushEntry(board);
                executeCommand(-96, menu);
                break;
            }
            case -101: {
                // The game taken up again is in play (status 0, as GameScreen.animateBoard leaves a
                // new one), so leaving it or the exit saves or forfeits it again.
                Quaternion.getParent(board).values[3] = 0;
                executeCommand(-104, menu);
                break;
            }
            // A restart first goes back to screen -104, then rebuilds the board: slots cleared and
            // set up again, children set up, board animated and old objects disposed.
            case -99: {
                executeCommand(-104, menu);
                thesimspool.clearSlots(board);
                initSlots((Entity) board.refs[0]);
                GameScreen.initChildren((Entity) board.refs[0]);
                GameScreen.animateBoard((Entity) board.refs[0]);
                Blitter.disposeAll((Entity) board.refs[0]);
                Entity rootState = Quaternion.getActiveRoot();
                // When the root's current and first entries are the same and the board value is 0,
                // values[3] is copied into values[4].
                if ((Entity) rootState.refs[2] == (Entity) rootState.refs[1] && Quaternion.getValue((Entity) board.refs[0]) == 0) {
                    ((Entity) rootState.refs[2]).values[4] = ((Entity) rootState.refs[2]).values[3];
                }
                break;
            }
            case -28: {
                updateTree(board);
                executeCommand(-103, menu);
                break;
            }
            case -27: {
                // Status 1 is stored before moving to screen -97.
                Quaternion.getParent(board).values[3] = 1;
                executeCommand(-97, menu);
                break;
            }
            case -94: {
                Blitter.applyFlag(false);
                break;
            }
            case -93: {
                Blitter.applyFlag(true);
                break;
            }
            case -96: {
                // The state is reset and the cache dropped before the application exits.
                Blitter.initEntity(state);
                Blitter.resetCache();
                GameScreen.exitApp(thesimspool.instance);
                break;
            }
            case -63: {
                // Codes -63 to -56 set single panel fields directly: level, enabled through
                // setEnabled, flag, and the enabled field itself.
                panel.level = 0;
                break;
            }
            case -62: {
                panel.level = 1;
                break;
            }
            case -84: {
                GameScreen.setEnabled(false, panel);
                break;
            }
            case -83: {
                GameScreen.setEnabled(true, panel);
                break;
            }
            case -60: {
                panel.flag = 0;
                break;
            }
            case -59: {
                panel.flag = 1;
                break;
            }
            case -57: {
                panel.enabled = 0;
                break;
            }
            case -56: {
                panel.enabled = 1;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    public static short[] copyRect(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }

    /**
     * Mode 143 unwraps to refs[3]; other nodes return the position record of their pose
     * (refs[25].refs[1]).
     */
    public static Entity resolveTarget(Entity node) {
        if (node.mode != 143) {
            return (Entity) ((Entity) node.refs[25]).refs[1];
        }
        return resolveTarget((Entity) node.refs[3]);
    }

    public static void setupView(byte mode, Entity camera) {
        if (mode == 0) {
            // The arc-cosine argument is 19661 (0.3) over the square root of 36.0 (393216 squared)
            // plus 5898, about 0.05; distance values[18] becomes 0.3 and pitch values[17] the
            // negated angle.
            int angle = Blitter.fixedAcosSeries(16, (int) (((long) 19661 << 16) / GameScreen.fixedSqrt(16, (int) ((long) 393216 * 393216 >> 16) + 5898)));
            camera.values[18] = 19661;
            camera.values[17] = -angle;
            Entity eye = new Entity(Blitter.getOwner((Entity) camera.refs[37]), 132);
            Entity target = new Entity(Blitter.getOwner((Entity) camera.refs[36]), 132);
            Quaternion.copyState(eye, (Entity) camera.refs[10]);
            Quaternion.copyState(target, (Entity) camera.refs[9]);
            camera.dirty = 1;
            Blitter.applyMode((byte) 0, camera);
            camera.enabled = 1;
            return;
        }
        if (mode == 1) {
            // Mode 1 uses a fixed pitch of -41749 and distance 1.0, with the eye at (-6, 0, -6)
            // and target at (6, 9, 6) in 16.16; any other mode changes nothing.
            camera.values[17] = -41749;
            camera.values[18] = 65536;
            Entity eye = new Entity(-393216, 0, -393216, 132);
            Entity target = new Entity(393216, 589824, 393216, 132);
            Quaternion.copyState(eye, (Entity) camera.refs[10]);
            Quaternion.copyState(target, (Entity) camera.refs[9]);
            camera.dirty = 1;
            Blitter.applyMode((byte) 0, camera);
        }
    }

    /**
     * Mode 82 keeps it in index; every other mode in weights[1].
     */
    public static short getIndex(Entity entity) {
        switch (entity.mode) {
            case 82: {
                return entity.index;
            }
            case 202: {
                return entity.weights[1];
            }
            default: {
                return entity.weights[1];
            }
        }
    }

    /**
     * -98 is handled first. Other codes go through the switch, and anything still unhandled falls
     * to handleMenuAction, whose result is returned.
     */
    public static boolean executeCommand(int command, Entity menu) {
        boolean handled = true;
        Entity owner = (Entity) menu.refs[0];
        if (command == -98) {
            Entity selection = Quaternion.getSelection(owner);
            if (selection != null) {
                Quaternion.activate(selection);
            }
        } else {
            handled = false;
        }
        boolean result = handled;
        if (!handled) {
            boolean found = true;
            switch (command) {
                case -106: {
                    closeScreen(menu);
                    break;
                }
                case -105: {
                    // The list of screen types ends at the 0 entry; each type found is added once
                    // to the stack through enqueueUnique.
                    int[] ids = {-7, -44, -39, -6, -26, -5, -3, -1, -2, 0};
                    for (int n = 0; ids[n] != 0; n++) {
                        Entity entry = thesimspool.createInstanceForType(ids[n], menu);
                        // The language screen (type 6) is attached only when the locale leaves the
                        // choice to the user (2) and none has been made yet: the settings' dirty
                        // mark, which a choice sets (Blitter.processCommand case 154) and the save
                        // keeps. Other entries that are found are always attached.
                        if (entry != null && (thesimspool.getValue(entry) != 6
                                || getLocale() == 2 && !thesimspool.hasFlag((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]))) {
                            GameScreen.enqueueUnique(entry, (Entity) menu.refs[0]);
                        }
                    }
                    GameScreen.showSelection(Quaternion.getSelection((Entity) menu.refs[0]), (Entity) menu.refs[1]);
                    break;
                }
                case -104: {
                    // Codes -104, -103 and -100 go back to page 0 and open the screens of types
                    // -8, -7 and -39.
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.createInstanceForType(-8, menu), menu);
                    break;
                }
                case -103: {
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.createInstanceForType(-7, menu), menu);
                    break;
                }
                case -102: {
                    Entity selection = Quaternion.getSelection((Entity) menu.refs[0]);
                    if (selection != null) {
                        GameScreen.showSelection(selection, (Entity) menu.refs[1]);
                    }
                    break;
                }
                case -100: {
                    Quaternion.setPage(0, owner);
                    GameScreen.openScreen(thesimspool.createInstanceForType(-39, menu), menu);
                    break;
                }
                case -97: {
                    closeScreen(menu);
                    break;
                }
                case -81: {
                    Quaternion.setPage(0, owner);
                    break;
                }
                default: {
                    // Any other code opens a screen of that type when one exists; when none does,
                    // the code goes on to handleMenuAction.
                    Entity target = thesimspool.createInstanceForType(command, menu);
                    if (target != null) {
                        GameScreen.openScreen(target, menu);
                        break;
                    }
                    found = false;
                    break;
                }
            }
            result = found;
        }
        if (!result) {
            result = handleMenuAction(command, menu);
        }
        return result;
    }

    /**
     * The sums are cut to short, so 32767 plus 1 wraps to -32768.
     */
    public static void offset(int dx, int dy, short[] point) {
        point[0] = (short) (point[0] + dx);
        point[1] = (short) (point[1] + dy);
    }

    // Stores in out the unit vector perpendicular to dir in the XZ plane (fixed point with the given shift).
    public static void setPerpendicular(Entity out, int shift, Entity dir) {
        int x = dir.values[0];
        int z = dir.values[2];
        int length = GameScreen.fixedSqrt(shift, (int) ((long) x * x >> shift) + (int) ((long) z * z >> shift));
        if (length < 10) {
            out.values[0] = 1 << shift;
            out.values[1] = 0;
            out.values[2] = 0;
            return;
        }
        int[] outValues = out.values;
        // inverse is 2^(2 shift) / length, the reciprocal in the same format, and the result is
        // (z, 0, -x) over the length: dir (65536, 0, 0) gives (0, 0, -65536).
        int inverse = (int) (4611686018427387904L / length >> 62 - 2 * shift);
        int nx = (int) ((long) inverse * dir.values[2] >> shift);
        out.values[0] = nx;
        out.values[1] = 0;
        outValues[2] = -(int) ((long) inverse * dir.values[0] >> shift);
    }

    /**
     * Walks down refs[0] until a mode-195 node, then returns its entry i after setting flag
     * 16777216 (bit 24) on it.
     */
    public static Entity childAt(int i, Entity node) {
        if (node.mode != 195) {
            return childAt(i, (Entity) node.refs[0]);
        }
        Entity child = ((Entity[]) node.refs[0])[i];
        Quaternion.setFlag(16777216, child);
        return child;
    }

    public static void resetSlots(Entity panel) {
        GameScreen.setVisible(false, (Entity) panel.refs[31]);
        Entity first = (Entity) panel.refs[26];
        first.refs[0] = null;
        first.values[0] = -1;
        Quaternion.clear((Entity) panel.refs[26]);
        clearSlot(0, (Entity) panel.refs[26]);
        Entity second = (Entity) panel.refs[27];
        second.refs[0] = null;
        second.values[0] = -1;
        Quaternion.clear((Entity) panel.refs[27]);
        clearSlot(0, (Entity) panel.refs[27]);
        Entity header = (Entity) panel.refs[25];
        header.refs[0] = null;
        header.values[0] = -1;
        clearSlot(0, (Entity) panel.refs[25]);
        Entity list = (Entity) panel.refs[30];
        short count = 0;
        // The list's items are counted by following refs[0] from refs[3], and each is then hidden
        // by index.
        for (Entity item = (Entity) list.refs[3]; item != null; item = (Entity) item.refs[0]) {
            count++;
        }
        short total = count;
        for (int i = 0; i < total; i++) {
            GameScreen.setVisible(false, Quaternion.getNodeAt(i, (Entity) panel.refs[30]));
        }
        panel.values[9] = 0;
        for (int i = 0; i < 5; i++) {
            Entity entry = ((Entity[]) panel.refs[29])[i];
            entry.refs[0] = null;
            entry.values[0] = -1;
            clearSlot(0, ((Entity[]) panel.refs[29])[i]);
        }
        Entity footer = (Entity) panel.refs[28];
        footer.refs[0] = null;
        footer.values[0] = -1;
        clearSlot(0, (Entity) panel.refs[28]);
        resetNode((Entity) panel.refs[14]);
        GameScreen.clearNode(panel);
        // Mode 75 is torn down with releaseObject, and every other mode with releaseSlot.
        if (panel.mode != 75) {
            Blitter.releaseSlot(panel);
            return;
        }
        GameScreen.releaseObject(panel);
    }

    /**
     * Level 0 needs 1 and level 12 needs 2000; a level outside 0 to 12 gives 0.
     */
    public static int levelThreshold(int level) {
        int threshold = 0;
        switch (level) {
            case 0:
                threshold = 1;
                break;
            case 1:
                threshold = 50;
                break;
            case 2:
                threshold = 100;
                break;
            case 3:
                threshold = 150;
                break;
            case 4:
                threshold = 200;
                break;
            case 5:
                threshold = 300;
                break;
            case 6:
                threshold = 500;
                break;
            case 7:
                threshold = 700;
                break;
            case 8:
                threshold = 900;
                break;
            case 9:
                threshold = 1200;
                break;
            case 10:
                threshold = 1500;
                break;
            case 11:
                threshold = 1700;
                break;
            case 12:
                threshold = 2000;
                break;
            default:
                break;
        }
        return threshold;
    }

    // Nonzero mode writes changed entries to the record store, zero reads them back if the store exists.
    public static boolean syncRecords(int mode, Entity table) {
        if (mode != 0) {
            boolean changed = false;
            for (int n = 0; n < table.values[0]; n++) {
                // The store is written only when some entry has bit 26 (0x4000000), the change
                // mark setFlagBits sets.
                if ((((Entity[]) table.refs[0])[n].values[1] & 0x4000000) != 0) {
                    changed = true;
                    break;
                }
            }
            if (changed) {
                // The record starts with the marker 806483894 and a version one higher than the
                // last, which is also kept in table.values[1].
                Entity record = new Entity((ActorMotion) table.refs[1], (byte) 1, Quaternion.getCapacity(table));
                thesimspool.writeInt(806483894, record);
                int[] tableValues = table.values;
                int version = table.values[1] + 1;
                tableValues[1] = version;
                thesimspool.writeInt(version, record);
                for (int n = 0; n < table.values[0]; n++) {
                    Blitter.writeObjectState(record, ((Entity[]) table.refs[0])[n]);
                }
                Quaternion.closeRecord(record);
            }
            return true;
        }
        ActorMotion name = (ActorMotion) table.refs[1];
        RecordStore store = null;
        boolean exists = true;
        // Opening without create throws when the store is missing, so exists records whether it
        // can be read.
        try {
            store = RecordStore.openRecordStore(decodeString(name), false);
        } catch (Throwable t) {
            exists = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            exists = false;
        }
        if (exists) {
            Entity record = new Entity((ActorMotion) table.refs[1], (byte) 0, Quaternion.getCapacity(table));
            for (int n = 0; n < table.values[0]; n++) {
                // Every entry is cleared and disabled before loading, so entries the record does
                // not fill stay zero.
                resetEntry(false, ((Entity[]) table.refs[0])[n]);
            }
            table.values[1] = 0;
            // Entries are loaded only after the same 806483894 marker is found; the version after
            // it goes into values[1].
            if (Blitter.hasPending(record) && GameScreen.readInt(record) == 806483894) {
                int version = GameScreen.readInt(record);
                table.values[1] = version;
                for (int n = 0; n < table.values[0]; n++) {
                    GameScreen.loadRecord(record, ((Entity[]) table.refs[0])[n]);
                }
            }
            Quaternion.closeRecord(record);
        }
        return true;
    }

    /**
     * Both arguments are 16.16 and become floats, so 65536 gives 1.0.
     */
    public static void setDepthOffset(int factor, int units, Entity compositing) {
        ((CompositingMode) compositing.refs[0]).setDepthOffset((float) factor / 65536, (float) units / 65536);
    }


    // Appends the state of the 16 sprites, 11 ints each, as a new frame in a ring of 250 frames.
    public static void packSpriteTable(Entity table) {
        table.values[1] = table.values[1] + 1;
        // Each frame takes 176 ints (16 sprites × 11), and 44000 / 176 is 250 frames, so frame n
        // lands at n mod 250: frame 251 starts at 176.
        int base = 176 * table.values[1] % 44000;
        for (int i = 0; i < 16; i++) {
            int offset = base + i * 11;
            Blitter sprite = ((Blitter[]) ((Entity) table.refs[0]).refs[0])[i];
            ((int[]) table.refs[1])[offset + 0] = sprite.sourceY;
            ((int[]) table.refs[1])[offset + 1] = sprite.timer;
            ((int[]) table.refs[1])[offset + 2] = sprite.sourceZ;
            ((int[]) table.refs[1])[offset + 3] = sprite.translateX;
            ((int[]) table.refs[1])[offset + 4] = sprite.translateY;
            ((int[]) table.refs[1])[offset + 5] = sprite.translateZ;
            Quaternion rotation = sprite.rotation;
            ((int[]) table.refs[1])[offset + 6] = rotation.w;
            ((int[]) table.refs[1])[offset + 7] = rotation.x;
            ((int[]) table.refs[1])[offset + 8] = rotation.y;
            ((int[]) table.refs[1])[offset + 9] = rotation.z;
            ((int[]) table.refs[1])[offset + 10] = sprite.flags;
        }
    }

    /**
     * Each byte is masked to 0–255 before widening, so 0xE9 becomes U+00E9 rather than a negative
     * char. The length comes from cStringLength on the same buffer, so no character at or past
     * the end of that length is copied.
     */
    public static String decodeString(ActorMotion text) {
        char[] chars = new char[cStringLength(text.buffer)];
        for (int i = 0; i < cStringLength(text.buffer); i++) {
            chars[i] = (char) (text.buffer[i] & 0xFF);
        }
        return new String(chars);
    }

    // Clips the area to the clip rectangle, then draws the tile cell repeatedly across it.
    public static void drawTiledRegion(Entity target, short tileW, short tileH, short insetX, short insetY, short srcX,
            short srcY, short cellW, short cellH, short originX, short originY, short areaW, short areaH,
            short drawFlags, Entity clip) {
        short translateX = clip.weights[0];
        short translateY = clip.weights[1];
        short left = (short) (originX + translateX);
        short top = (short) (originY + translateY);
        // The clip rectangle is slot and index for x and y, axisSign and enabled for width and
        // height, and weights hold the translation added to the origin.
        int clipRight = clip.slot + clip.axisSign;
        int right = left + areaW;
        int clipBottom = clip.index + clip.enabled;
        int bottom = top + areaH;
        if (clip.slot > left) {
            left = clip.slot;
        }
        if (clip.index > top) {
            top = clip.index;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleW = (short) (right - left);
        short visibleH = (short) (bottom - top);
        if (visibleW > 0) {
            if (visibleH <= 0) {
                return;
            }
            // startX and startY are at least originX and originY, so the phases below are never
            // negative.
            int startX = left - translateX;
            int endX = startX + visibleW;
            int y = top - translateY;
            int endY = y + visibleH;
            int stepY;
            for (; y < endY; y += stepY) {
                // phase is the offset inside the tile; span reaches the tile's end or the area's
                // end, and step moves to the next tile edge: tileH 16 with a phase of 4 gives a
                // step of 12 when the area goes on.
                int phaseY = (y - originY) % tileH;
                int spanY;
                if (tileH < (spanY = endY - y + phaseY)) {
                    spanY = tileH;
                }
                stepY = spanY - phaseY;
                int offsetY;
                // The cell sits insetY into each tile and is cellH high: offset moves the target
                // down to the inset when the tile starts above it, skip moves the source down when
                // the tile starts below it.
                if ((offsetY = insetY - phaseY) < 0) {
                    offsetY = 0;
                }
                int skipY;
                if ((skipY = phaseY - insetY) < 0) {
                    skipY = 0;
                }
                int limitY;
                if (cellH < (limitY = spanY - insetY)) {
                    limitY = cellH;
                }
                int drawH;
                if ((drawH = limitY - skipY) < 0) {
                    drawH = 0;
                }
                int stepX;
                for (int x = startX; x < endX; x += stepX) {
                    int phaseX = (x - originX) % tileW;
                    int spanX;
                    if (tileW < (spanX = endX - x + phaseX)) {
                        spanX = tileW;
                    }
                    stepX = spanX - phaseX;
                    int offsetX;
                    if ((offsetX = insetX - phaseX) < 0) {
                        offsetX = 0;
                    }
                    int skipX;
                    if ((skipX = phaseX - insetX) < 0) {
                        skipX = 0;
                    }
                    int limitX;
                    if (cellW < (limitX = spanX - insetX)) {
                        limitX = cellW;
                    }
                    int drawW;
                    if ((drawW = limitX - skipX) < 0) {
                        drawW = 0;
                    }
                    // flag is 1 while the pieces are drawn and goes back to 0 after the last one.
                    clip.flag = 1;
                    Blitter.clipAndDraw(target, (short) (x + offsetX), (short) (y + offsetY), (short) (srcX + skipX),
                            (short) (srcY + skipY), (short) drawW, (short) drawH, false, false, drawFlags, clip);
                }
            }
            clip.flag = 0;
        }
    }

    /**
     * Stores the pose, restarts its hold time from the actor's table through setHoldTime and sets
     * axisSign to 1.
     */
    public static void setPose(byte pose, Entity entity) {
        entity.weights[0] = pose;
        setHoldTime((byte) entity.weights[0], entity);
        entity.axisSign = 1;
    }

    /**
     * The new text starts from the source's bytes and the suffix is appended to it, leaving source
     * as it was.
     */
    public static ActorMotion duplicate(byte[] suffix, ActorMotion source) {
        ActorMotion copy = new ActorMotion(source.buffer);
        Blitter.appendBytes(suffix, copy);
        return copy;
    }

    public static void applyTransform(Entity node, Group group, Entity owner) {
        // Only the first kind that matches is applied: 203 sets the translation, 206 the
        // orientation from toAxisAngle turned into degrees (the unit M3G setOrientation takes),
        // 249 the scale, all from 16.16.
        if (node instanceof Entity && Quaternion.isAncestor(node.mode, (short) 203)) {
            Entity translation = new Entity(Blitter.getOwner(node), 132);
            ((Transformable) group).setTranslation((float) translation.values[0] / 65536.0F,
                    (float) translation.values[1] / 65536.0F, (float) translation.values[2] / 65536.0F);
            return;
        }
        if (node instanceof Entity && Quaternion.isAncestor(node.mode, (short) 206)) {
            Quaternion rotation = new Quaternion(GameScreen.getRotation(node));
            Entity axis = new Entity(132);
            ((Transformable) group).setOrientation(
                    (float) GameScreen.radiansToDegrees(16, ActorMotion.toAxisAngle(axis, 16, rotation)) / 65536.0F,
                    (float) axis.values[0] / 65536.0F, (float) axis.values[1] / 65536.0F,
                    (float) axis.values[2] / 65536.0F);
            return;
        }
        if (node instanceof Entity && Quaternion.isAncestor(node.mode, (short) 249)) {
            Entity scale = new Entity((Entity) node.refs[2], 132);
            ((Transformable) group).setScale((float) scale.values[0] / 65536.0F, (float) scale.values[1] / 65536.0F,
                    (float) scale.values[2] / 65536.0F);
        }
    }

    /**
     * True when the last index of the first child of refs[5] is at most refs[5]'s box width.
     */
    public static boolean isWithinLimit(Entity entity) {
        if (Blitter.getLastIndex(Quaternion.getNodeAt(0, (Entity) entity.refs[5])) <= GameScreen
                .getBoxWidth((Entity) entity.refs[5])) {
            return true;
        }
        return false;
    }

    public static Entity invertOffset(int mode, Entity entity) {
        Quaternion rotation = (Quaternion) entity.refs[2];
        GameScreen.rotateVector(-rotation.z, rotation.y, -rotation.x, rotation.w, (Entity) entity.refs[3], 16,
                rotation);
        // For a mode other than 2, resetFrame runs first, so refs[1] is the identity when the
        // offset is transformed by it; in every mode the offset in refs[3] is negated and
        // returned.
        if (mode != 2) {
            resetFrame(entity);
            Entity offset = (Entity) entity.refs[3];
            Entity point = (Entity) entity.refs[3];
            Quaternion.copyState(Blitter.createTransformed(point.values[0], point.values[1], point.values[2], 16,
                    (Quaternion) entity.refs[1]), offset);
        }
        ((Entity) entity.refs[3]).values[0] = -((Entity) entity.refs[3]).values[0];
        ((Entity) entity.refs[3]).values[1] = -((Entity) entity.refs[3]).values[1];
        ((Entity) entity.refs[3]).values[2] = -((Entity) entity.refs[3]).values[2];
        return (Entity) entity.refs[3];
    }

    public static boolean isPlayerReady(Entity entity) {
        GameScreen.acquireLock();
        boolean ready = false;
        // Ready means a player node is present and its state is Player.STARTED.
        if ((Entity) entity.refs[0] != null && GameScreen.getPlayerState((Entity) entity.refs[0]) == Player.STARTED) {
            ready = true;
        }
        thesimspool.decrementBusy();
        return ready;
    }

    public static void handleVibrate(int amount, Entity entity) {
        switch (entity.mode) {
            // Mode 122 vibrates the display for amount milliseconds while dirty is set.
            case 122:
                int duration = amount / 1;
                if (entity.dirty != 0) {
                    Display.getDisplay((thesimspool) thesimspool.cameraNode.refs[4]).vibrate(duration);
                    System.currentTimeMillis();
                }
                return;
            case 70:
                // Mode 70 queues refs[1] and gives each child with values[2] of 0 the start value:
                // amount itself, or for -1 values[1] when the first child's flags are negative and
                // 0 otherwise; a set flag then clears dirty.
                int start = amount;
                GameScreen.enqueueGlobal((Entity) entity.refs[1]);
                if (-1 == amount) {
                    boolean negative = getFlags(((Entity[]) entity.refs[2])[0]) < 0;
                    start = negative ? entity.values[1] : 0;
                }
                for (int i = 0; i < entity.values[2]; i++) {
                    if (((Entity[]) entity.refs[2])[i].values[2] == 0) {
                        ((Entity[]) entity.refs[2])[i].values[2] = start;
                    }
                    Quaternion.updateState(((Entity[]) entity.refs[2])[i]);
                    GameScreen.tickEntity(0, 0, ((Entity[]) entity.refs[2])[i]);
                }
                if (entity.flag != 0) {
                    entity.dirty = 0;
                }
                return;
            default:
                // Any other mode stores 1 and amount in values[3] and values[4] and is queued;
                // values[5] is cleared except in mode 12.
                entity.values[3] = 1;
                entity.values[4] = amount;
                GameScreen.enqueueGlobal(entity);
                if (entity.mode != 12) {
                    entity.values[5] = 0;
                }
        }
    }

    public static void linkQuadrants(Entity entity) {
        // Four points lie 6980 from entry 4 to the north, west, south and east in z and x, and
        // each is given to two of entries 20 to 27.
        Entity center = new Entity(Blitter.getOwner(((Entity[]) entity.refs[35])[4]), 132);
        int x = center.values[0];
        int y = center.values[1];
        int z = center.values[2];
        Entity north = new Entity(x, y, z - 6980, 132);
        Entity west = new Entity(x - 6980, y, z, 132);
        Entity south = new Entity(x, y, z + 6980, 132);
        Entity east = new Entity(x + 6980, y, z, 132);
        thesimspool.updateRefs(north, ((Entity[]) entity.refs[35])[20]);
        thesimspool.updateRefs(north, ((Entity[]) entity.refs[35])[24]);
        thesimspool.updateRefs(west, ((Entity[]) entity.refs[35])[21]);
        thesimspool.updateRefs(west, ((Entity[]) entity.refs[35])[25]);
        thesimspool.updateRefs(south, ((Entity[]) entity.refs[35])[22]);
        thesimspool.updateRefs(south, ((Entity[]) entity.refs[35])[26]);
        thesimspool.updateRefs(east, ((Entity[]) entity.refs[35])[23]);
        thesimspool.updateRefs(east, ((Entity[]) entity.refs[35])[27]);
    }

    // Writing replaces the whole store with one record; reading returns its last record.
    public static byte[] readWriteRecord(ActorMotion storeName, byte[] data, int length, boolean write) {
        String name = decodeString(storeName);
        RecordStore store = null;
        // A write deletes the old store first, so only the new record is left in it.
        if (write) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Throwable ignored) {
            }
        }
        try {
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                // A length of -1 writes the whole array.
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // A read takes the record with id getNextRecordID() - 1; any failure leaves data
                // as it was passed in, and that is what is returned.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable ignored) {
        }
        return data;
    }

    /**
     * False only when dirty is set and time is at or before values[3].
     */
    public static boolean isBeforeTime(int time, Entity entity) {
        if (entity.dirty != 0 && time <= entity.values[3]) {
            return false;
        }
        return true;
    }

    public static void copyState(Entity source, Entity target) {
        target.dirty = source.dirty;
        target.values[3] = source.values[3];
        target.values[2] = source.values[2];
        // level and flag pass through a byte cast, so values outside -128 to 127 wrap: 300 becomes
        // 44.
        target.level = (byte) source.level;
        target.flag = (byte) source.flag;
        target.values[0] = source.values[0];
        target.values[1] = source.values[1];
        ((Blitter) target.refs[1]).sourceX = ((Blitter) source.refs[1]).sourceX;
        GameScreen.setPosition(((Blitter) source.refs[1]).group, ((Blitter) source.refs[1]).offset,
                ((Blitter) source.refs[1]).frame, (Blitter) target.refs[1]);
        Quaternion.copyState((Entity) source.refs[0], (Entity) target.refs[0]);
    }

    public static void applyOption(short option) {
        Quaternion.setChannel(option, (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[12]);
    }

    public static void updateTree(Entity entity) {
        // A node other than mode 212 is only flagged.
        if (entity.mode != 212) {
            thesimspool.setFlag(true, entity);
            return;
        }
        // Only child values 0 and 3 trigger the update; each loop below ends when its search finds
        // nothing more, since every call clears what was found.
        if (Quaternion.getValue((Entity) entity.refs[0]) == 0 || 3 == Quaternion.getValue((Entity) entity.refs[0])) {
            updateTree((Entity) entity.refs[0]);
            Entity rows = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            // This loop ends only when findRow returns -1; the slot loop and the pending
            // loop below depend on the same kind of progress.
            while (true) {
                int row = Blitter.findRow(rows);
                if (-1 == row) {
                    break;
                }
                Quaternion.markSeen(row, ((int[]) rows.refs[8])[row], rows);
            }
            Entity slots = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[9];
            while (true) {
                int slot = GameScreen.findActiveIndex(slots);
                if (-1 == slot) {
                    break;
                }
                GameScreen.markSlot(slot, slots);
            }
            // refreshSlotState clears one flag per call, so this loop ends when anyFlagSet finds
            // none.
            Entity pending = (Entity) Quaternion.getActiveRoot().refs[2];
            while (GameScreen.anyFlagSet(pending)) {
                refreshSlotState(pending);
            }
            if (thesimspool.isNotTwo((Entity) entity.refs[0])) {
                Quaternion.flushEntry(entity);
            }
        }
    }

    // Sets the second value of the pair at the given index.
    private static void setPairValue(Entity entity, int index, int value) {
        ((int[]) entity.refs[0])[index * 2 + 1] = value;
    }

    public static void registerObject(boolean register, Entity entity) {
        switch (entity.mode) {
            // Mode 54 keeps the registry list in activeEntity.refs[1] with its size in weights[2]:
            // registering adds the node once, at the end, and unregistering removes it and shifts
            // later entries down.
            case 54: {
                Entity registry = thesimspool.activeEntity;
                if (register) {
                    int i = 0;
                    while (true) {
                        if (i >= registry.weights[2]) {
                            ((Entity[]) registry.refs[1])[registry.weights[2]++] = entity;
                            break;
                        }
                        if (((Entity[]) registry.refs[1])[i] == entity) {
                            break;
                        }
                        i++;
                    }
                } else {
                    boolean found = false;
                    for (int i = 0; i < registry.weights[2]; i++) {
                        if (found) {
                            ((Entity[]) registry.refs[1])[i - 1] = ((Entity[]) registry.refs[1])[i];
                        } else if (((Entity[]) registry.refs[1])[i] == entity) {
                            found = true;
                        }
                    }
                    if (found) {
                        ((Entity[]) registry.refs[1])[--registry.weights[2]] = null;
                    }
                }
                thesimspool.releaseIfCurrent(register, entity);
                return;
            }
            case 180:
            case 45:
            case 192:
            case 202:
            case 95:
                thesimspool.releaseIfCurrent(register, entity);
                return;
            // Other modes release themselves, pass the call to every child along refs[3] and
            // refs[0], and then get event -122 with 1 or 0.
            default:
                thesimspool.releaseIfCurrent(register, entity);
                for (Entity child = (Entity) entity.refs[3]; child != null; child = (Entity) child.refs[0]) {
                    registerObject(register, child);
                }
                thesimspool.handleEvent(entity, -122, register ? 1 : 0, entity);
        }
    }

    /**
     * Both branches grow the array to order entries and record order in values[1].
     */
    public static void setOrder(int order, Entity entity) {
        if (entity.mode != 60) {
            thesimspool.ensureArrayCapacity(order, entity);
            entity.values[1] = order;
            return;
        }
        thesimspool.ensureArrayCapacity(order, entity);
        entity.values[1] = order;
    }

    /**
     * Mode 176 asks its inner node; any other mode answers with whether the shared buffer's dirty
     * field is set.
     */
    public static boolean hasFlag(Entity entity) {
        if (entity.mode != 176) {
            if (GameScreen.getBuffer().dirty != 0) {
                return true;
            }
            return false;
        }
        return hasFlag((Entity) entity.refs[0]);
    }

    public static void applyCompositing(Entity entity) {
        Entity layer = (Entity) entity.refs[0];
        Entity child = GameScreen.getChildAt(0, entity);
        if (child != null) {
            Entity texture = getChild(child);
            // A texture needing blending (bit 0x20000 of values[0], or pixel format bit 0x8000)
            // gets CompositingMode.ALPHA (64): the first with alpha threshold 255/256, the second
            // with 0. A new mode is made and attached to the Appearance when the layer has none.
            boolean invisible = (texture.values[0] & 0x20000) != 0;
            if (!invisible && (thesimspool.pixelFormat(texture) & 0x8000) == 0) {
                if (layer != null) {
                    Quaternion.copyState(layer, layer);
                }
                return;
            }
            CompositingMode mode;
            if (layer != null && layer.refs[0] != null) {
                mode = (CompositingMode) layer.refs[0];
            } else {
                mode = new CompositingMode();
                ((Appearance) entity.refs[5]).setCompositingMode(mode);
            }
            if ((texture.values[0] & 0x20000) != 0) {
                mode.setBlending(64);
                mode.setAlphaThreshold(0.99609375f);
                return;
            }
            if ((thesimspool.pixelFormat(texture) & 0x8000) != 0) {
                mode.setBlending(64);
                mode.setAlphaThreshold(0.0f);
                return;
            }
        } else if (layer != null) {
            Quaternion.copyState(layer, layer);
        }
    }

    /**
     * Gives the node a fresh position record and rotation, and stores state in dirty.
     */
    public static void initNode(int state, Entity entity) {
        Entity position = new Entity(132);
        entity.refs[1] = position;
        Quaternion rotation = new Quaternion();
        entity.refs[0] = rotation;
        entity.dirty = (byte) state;
    }

    /**
     * The cell is placed at 4653 plus radiusOffset from the sprite's next position, with x moved
     * by the sine and z by the cosine of angle.
     */
    public static void addOffsetSample(int cell, int index, int angle, int radiusOffset, boolean firstFlag,
            boolean secondFlag, Entity grid) {
        Blitter sprite = ((Blitter[]) grid.refs[0])[index];
        int posX = sprite.sourceY;
        long sin = GameScreen.fixedSin(16, angle);
        int radius = 4653 + radiusOffset;
        Blitter.placeCell(cell, posX + (int) (sin * radius >> 16),
                sprite.sourceZ + (int) ((long) GameScreen.fixedCos(16, angle) * radius >> 16), firstFlag, secondFlag,
                grid);
    }

    /**
     * Every mode keeps the child in refs[0].
     */
    public static Entity getChild(Entity entity) {
        if (entity.mode != 152) {
            return (Entity) entity.refs[0];
        }
        return (Entity) entity.refs[0];
    }

    public static void moveAxis(int direction, int amount, int mode, Entity entity) {
        // Mode 0 uses a fixed step of 6554 (0.1); other modes scale amount by 64 and then by 5308
        // / 65536, so 100 gives 518. Directions 1 and 2 accelerate backwards and forwards, 3 and 4
        // add velocity; any other direction does nothing.
        int step = mode == 0 ? 6554 : (int) ((long) (amount << 16 >> 10) * 5308 >> 16);
        switch (direction) {
            case 1: {
                Blitter.accelerate(-step, (Entity) entity.refs[0]);
                return;
            }
            case 2: {
                Blitter.accelerate(step, (Entity) entity.refs[0]);
                return;
            }
            case 3: {
                Quaternion.addVelocity(-step, (Entity) entity.refs[0]);
                return;
            }
            case 4: {
                Quaternion.addVelocity(step, (Entity) entity.refs[0]);
                return;
            }
        }
    }

    /**
     * A link of -1 means none and is skipped.
     */
    public static void notifyIfValid(int link, boolean flag, Entity entity) {
        if (link != -1) {
            thesimspool.refreshLink(link, flag, entity);
        }
    }

    public static void clearSlot(int slot, Entity entity) {
        // Outside mode 70 the child at slot is updated and reset when present.
        if (entity.mode != 70) {
            if (((Entity[]) entity.refs[2])[slot] != null) {
                updateTree(((Entity[]) entity.refs[2])[slot]);
                resetState(((Entity[]) entity.refs[2])[slot]);
            }
            return;
        }
        int value = slot;
        // For mode 70, -1 picks 0 when the first child's flags are negative and values[1]
        // otherwise; every child gets that value, a tick and a reset, and refs[1] is reset on each
        // pass.
        if (-1 == slot) {
            boolean negative = getFlags(((Entity[]) entity.refs[2])[0]) < 0;
            value = negative ? 0 : entity.values[1];
        }
        for (int i = 0; i < entity.values[2]; ++i) {
            ((Entity[]) entity.refs[2])[i].values[2] = value;
            GameScreen.tickEntity(0, 0, ((Entity[]) entity.refs[2])[i]);
            thesimspool.resetState(((Entity[]) entity.refs[2])[i]);
            resetState((Entity) entity.refs[1]);
        }
    }

    // Copies the zero-terminated bytes from start + distance down to start.
    public static void shiftBytes(int start, int distance, ActorMotion text) {
        // The terminator is copied too, so "abcd" with start 1 and distance 2 becomes "ad".
        do {
            text.buffer[start] = text.buffer[start + distance];
        } while (text.buffer[start++] != 0);
    }

    /**
     * Bit 2 of the owner's values[3] hides every index; with root value 2 the owner's flag at the
     * listed index decides alone, otherwise the index must also match the owner's type.
     */
    public static boolean isVisible(int index, Entity entity) {
        if ((((Entity) entity.refs[0]).values[3] & 2) != 0) {
            return false;
        }
        if (Quaternion.getValue(Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8])) == 2) {
            return ((boolean[]) ((Entity) entity.refs[0]).refs[0])[((int[]) entity.refs[1])[index]];
        }
        if (thesimspool.isTypeMatch(((int[]) entity.refs[1])[index], (Entity) entity.refs[0])
                && ((boolean[]) ((Entity) entity.refs[0]).refs[0])[((int[]) entity.refs[1])[index]]) {
            return true;
        }
        return false;
    }

    /**
     * Flags are set in the order 3, 0, 1, 2.
     */
    public static void setAllFlags(boolean flag, Entity entity) {
        setStateFlag((short) 3, flag, entity);
        setStateFlag((short) 0, flag, entity);
        setStateFlag((short) 1, flag, entity);
        setStateFlag((short) 2, flag, entity);
    }

    public static void setWidgetEnabled(boolean enabled, Entity entity) {
        // A mode-113 holder passes the call to its inner widget and shows or hides it; otherwise
        // nothing happens unless the state changes.
        if (entity.mode != 113) {
            if ((enabled ? 1 : 0) != entity.weights[1]) {
                // Disabling first clears weights[2] with event -125 and value 2 and clears the
                // highlight through updateState; event -126 then reports the new state, and a
                // disabled widget that is in the current focus chain has its children relinked.
                if (!enabled) {
                    if (entity.weights[2] != 0) {
                        entity.weights[2] = 0;
                        thesimspool.handleEvent(entity, -125, 2, entity);
                    }
                    ActorMotion.updateState(false, false, false, entity);
                }
                entity.weights[1] = (short) (enabled ? 1 : 0);
                thesimspool.handleEvent(entity, -126, enabled ? 1 : 0, entity);
                if (entity.weights[1] == 0 && Blitter.isInChain((Entity) Blitter.getCurrent().refs[4], entity)) {
                    thesimspool.relinkChildren(entity, Blitter.getCurrent());
                }
            }
            return;
        }
        setWidgetEnabled(enabled, (Entity) entity.refs[0]);
        GameScreen.setVisible(enabled, (Entity) entity.refs[0]);
    }

    // list[0] is the item count; list[6] set makes out-of-range indexes wrap around.
    public static int wrapIndex(int index, short[] list) {
        // With count 5, index 7 becomes 0 when wrapping and 4 otherwise, and -1 becomes 4 or 0.
        short count = list[0];
        if (index < 0) {
            index = list[6] != 0 ? count - 1 : 0;
        } else if (index >= count) {
            index = list[6] != 0 ? 0 : count - 1;
        }
        return index;
    }

    /**
     * An exact match in the five faceIndices entries is returned at once; otherwise the last entry
     * with the same low 12 bits wins, and 1 means no match: key 0x1409 matches an entry 0x0409.
     */
    private static short findTableEntry(short key) {
        short match = 1;
        for (int i = 0; i < 5; ++i) {
            if (key == thesimspool.faceIndices[i]) {
                return thesimspool.faceIndices[i];
            }
            if ((key & 4095) == (thesimspool.faceIndices[i] & 4095)) {
                match = thesimspool.faceIndices[i];
            }
        }
        return match;
    }

    /**
     * Mode 243 returns 5 for values[1] up to 9 and 6 above; mode 75 with id 3 returns 3 or 4 by
     * bit 4096 of the session's refs[7]; otherwise values 13 and 14 give 2 and anything else 1.
     */
    public static int classifyKind(Entity entity) {
        int result;
        switch (entity.mode) {
            case 243: {
                result = entity.values[1] <= 9 ? 5 : 6;
                break;
            }
            case 75: {
                if (Quaternion.matchesId(3, entity)) {
                    result = hasFlag(4096, (Entity) Quaternion
                            .getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).refs[7]) ? 3 : 4;
                } else if (thesimspool.getValue(entity) != 14 && thesimspool.getValue(entity) != 13) {
                    result = 1;
                } else {
                    result = 2;
                }
                break;
            }
            default: {
                if (thesimspool.getValue(entity) != 14 && thesimspool.getValue(entity) != 13) {
                    result = 1;
                } else {
                    result = 2;
                }
            }
        }
        return result;
    }

    /**
     * True when the transformed point gets clip code 0 from Blitter.computeClipCode.
     */
    public static boolean hasNoContact(Entity node, Entity target, Entity view) {
        if (Blitter.computeClipCode(node,
                new Entity(GameScreen.computeTransform(node, Blitter.getOwner(target), view), 132), view) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Every mode answers with whether dirty is set.
     */
    public static boolean hasFlagSet(Entity entity) {
        if (entity.mode != 135) {
            if (entity.dirty != 0) {
                return true;
            }
            return false;
        }
        if (entity.dirty != 0) {
            return true;
        }
        return false;
    }

    public static int computeDepth(int x, int y, boolean absolute, Blitter sprite) {
        // This is the dot product, in 16.16 fixed point, of the offset from (x, y) with the vector
        // (plusX, plusY).
        int depth = (int) ((long) (sprite.sourceY - x) * sprite.plusX >> 16)
                + (int) ((long) sprite.plusY * (sprite.sourceZ - y) >> 16);
        // Example: the sprite at (2.0, 0) with (plusX, plusY) = (1.0, 0) and the point (3.0, 5.0)
        // give -1.0, or 1.0 when absolute.
        if (absolute) {
            if (depth < 0) {
                depth = -depth;
            }
            return depth;
        }
        return depth;
    }

    /**
     * The list array must have room for one more item; entries from position up move one place and
     * each is put at its index times the inserted item's height.
     */
    private static void insertAt(Entity list, Entity item, int position) {
        GameScreen.setVisible(true, item);
        int last = list.values[1];
        list.values[1] = last + 1;
        short height = thesimspool.getHeight(item);
        for (int i = last; i > position; i--) {
            ((Entity[]) list.refs[4])[i] = ((Entity[]) list.refs[4])[i - 1];
            Blitter.setOrigin((short) 0, (short) (i * height), ((Entity[]) list.refs[4])[i]);
        }
        ((Entity[]) list.refs[4])[position] = item;
        Blitter.setOrigin((short) 0, (short) (position * height), item);
        GameScreen.updateCollisionFlags(list);
        thesimspool.updateBounds(list);
    }

    public static Entity obtainCopy(int shift, Entity source) {
        Entity copy;
        if (thesimspool.selectedIndex >= 0) {
            // Copies are taken from the top of the entities pool while selectedIndex is 0 or more. A
            // fresh Entity is allocated only once the pool is used up.
            copy = thesimspool.entities[thesimspool.selectedIndex--];
            Quaternion.copyState(source, copy);
        } else {
            copy = new Entity(source, 132);
        }
        normalizeVector(shift, copy);
        return copy;
    }

    /**
     * scale is 2^(2 shift) / length, so the vector must not have zero length; a vector of length
     * 2.0 at shift 16 is halved.
     */
    public static void normalizeVector(int shift, Entity vector) {
        int scale = (int) (0x4000000000000000L / vectorLength(shift, vector) >> 62 - 2 * shift);
        vector.values[0] = (int) ((long) vector.values[0] * scale >> shift);
        vector.values[1] = (int) ((long) vector.values[1] * scale >> shift);
        vector.values[2] = (int) ((long) vector.values[2] * scale >> shift);
    }

    /**
     * Index 28 is the separate node in refs[33]; every other index picks from the refs[35] array.
     */
    public static void setStateFlag(short index, boolean flag, Entity entity) {
        if (index == 28) {
            GameScreen.setVisible(flag, (Entity) entity.refs[33]);
            return;
        }
        GameScreen.setVisible(flag, ((Entity[]) entity.refs[35])[index]);
    }

    /**
     * The sum of squares is formed with shift fraction bits before the root, so each square must
     * fit in an int after the shift.
     */
    public static int vectorLength(int shift, Entity vector) {
        int x = vector.values[0];
        int y = vector.values[1];
        int z = vector.values[2];
        return GameScreen.fixedSqrt(shift,
                (int) ((long) x * x >> shift) + (int) ((long) y * y >> shift) + (int) ((long) z * z >> shift));
    }

    public static void setY(int value, Entity entity) {
        entity.values[1] = value;
    }


    public static void transformNode(int frame, Entity target, short x, short y, short width, short height, boolean flipX, boolean flipY, short transform, boolean stretchX, boolean stretchY, Entity sprite) {
        // each frame holds eight values: source x, y, width, height, offset x, y, full width, height
        int offset = frame << 3;
        short[] frames = (short[]) sprite.refs[1];
        short drawX;
        // A flipped frame mirrors its offset inside the full frame: full width 32, offset 4 and
        // width 20 give drawX at x + 8.
        if (flipX) {
            drawX = (short) (x + frames[offset + 6] - frames[offset + 4] - frames[offset + 2]);
        } else {
            drawX = (short) (x + frames[offset + 4]);
        }
        short drawY;
        if (flipY) {
            drawY = (short) (y + frames[offset + 7] - frames[offset + 5] - frames[offset + 3]);
        } else {
            drawY = (short) (y + frames[offset + 5]);
        }
        // Without stretching the frame is drawn once; with it the area is tiled with the full
        // frame size as the tile and the offset as the inset.
        if (!stretchX && !stretchY) {
            Blitter.clipAndDraw((Entity) sprite.refs[0], drawX, drawY, frames[offset + 0], frames[offset + 1], frames[offset + 2], frames[offset + 3], flipX, flipY, transform, target);
            return;
        }
        drawTiledRegion((Entity) sprite.refs[0], frames[offset + 6], frames[offset + 7], (short) (drawX - x), (short) (drawY - y), frames[offset + 0], frames[offset + 1], frames[offset + 2],
                frames[offset + 3], x, y, width, height, transform, target);
    }

    /**
     * A point is within the plane when its dot product with the normal is at most the offset.
     */
    private static boolean isWithinLimit(Entity table, BufferHolder holder) {
        if (Blitter.dotProductShift(holder.normal, 16, table) <= holder.offset) {
            return true;
        }
        return false;
    }

    /**
     * Kind 115 lists children: dirty ones recurse with the next group index and others are
     * rendered into pending; kind 151 applies its transform to the group at index and goes on to
     * its one child. The last index used is returned.
     */
    public static int traverseGroup(Entity node, int index, Entity pending, Entity scene) {
        Group group = ((Group[]) scene.refs[10])[index];
        if (node instanceof Entity && Quaternion.isAncestor(node.mode, (short) 115)) {
            int count = thesimspool.getCount((Entity) node.refs[1]);
            for (int n = 0; n < count; n++) {
                Entity child = Quaternion.getNodeAt(n, node);
                if (child.dirty != 0) {
                    index = traverseGroup(child, index + 1, pending, scene);
                } else {
                    GameScreen.renderNode(pending, child);
                }
            }
        } else if (node instanceof Entity && Quaternion.isAncestor(node.mode, (short) 151)) {
            applyTransform(node, group, scene);
            Entity child = (Entity) node.refs[1];
            if (child.dirty != 0) {
                index = traverseGroup(child, index, pending, scene);
            } else {
                GameScreen.renderNode(pending, child);
            }
        }
        return index;
    }

    /**
     * Both squares are taken in 16.16 before summing, so a point 2.0 away in x gives 4.0.
     */
    public static int distanceSquared(int x, int y, Blitter origin) {
        int dx = x - origin.sourceY;
        int dy = y - origin.sourceZ;
        return (int) ((((long) dx) * ((long) dx)) >> 16) + (int) ((((long) dy) * ((long) dy)) >> 16);
    }

    /**
     * The flags are values[1].
     */
    public static int getFlags(Entity node) {
        return node.values[1] << 0;
    }

    /**
     * Reads values[2] from the second node under child 3 of refs[18] and stores it as entry 1 of
     * both the root target's table and this node's slot record for the current slot.
     */
    public static void updateSharedValue(Entity node) {
        Entity state = (Entity) Quaternion.getActiveRoot().refs[2];
        Entity target = (Entity) state.refs[2];
        short value = (short) Quaternion.getNodeAt(1, GameScreen.getChildAt(3, (Entity) node.refs[18])).values[2];
        ((int[]) target.refs[0])[1] = value;
        int slot = state.values[0];
        ((int[]) ((Entity[]) node.refs[26])[slot].refs[0])[1] = value;
    }

    /**
     * Mode 0 turns two-sided lighting off and 1 turns it on; any other mode changes nothing.
     */
    public static void setTwoSided(int mode, Entity node) {
        if (mode == 0) {
            ((PolygonMode) node.refs[0]).setTwoSidedLightingEnable(false);
            return;
        }
        if (mode == 1) {
            ((PolygonMode) node.refs[0]).setTwoSidedLightingEnable(true);
        }
    }

    /**
     * As updateSharedValue, but from child 2 into entry 0.
     */
    public static void updateLowValue(Entity node) {
        Entity state = (Entity) Quaternion.getActiveRoot().refs[2];
        Entity target = (Entity) state.refs[2];
        short value = (short) Quaternion.getNodeAt(1, GameScreen.getChildAt(2, (Entity) node.refs[18])).values[2];
        ((int[]) target.refs[0])[0] = value;
        int slot = state.values[0];
        ((int[]) ((Entity[]) node.refs[26])[slot].refs[0])[0] = value;
    }

    public static ActorMotion getChild(int index, Entity node) {
        return (ActorMotion) getElement(index, node).refs[3];
    }

    /**
     * Mode 204 keeps its length in the low 24 bits of values[1]; mode 60 has an int array and
     * other modes an Entity array in refs[0], and a missing array counts as 0.
     */
    public static int getArrayLength(Entity node) {
        short mode = node.mode;
        if (mode != 161) {
            if (mode != 60) {
                if (mode != 204) {
                    if (mode != 84) {
                        return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
                    }
                    return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
                }
                return Blitter.maskShift(node.values[1], 16777215, 0);
            }
            return ((int[]) node.refs[0]) == null ? 0 : ((int[]) node.refs[0]).length;
        }
        return ((Entity[]) node.refs[0]) == null ? 0 : ((Entity[]) node.refs[0]).length;
    }

    /**
     * The property is read from the MIDlet in cameraNode.refs[4]; a NullPointerException or a
     * missing property becomes the text NULL.
     */
    public static ActorMotion fromAppProperty(ActorMotion key) {
        String value = "NULL";
        try {
            value = ((thesimspool) thesimspool.cameraNode.refs[4]).getAppProperty(decodeString(key));
        } catch (NullPointerException ignored) {
        }
        if (value == null) {
            value = "NULL";
        }
        return Quaternion.fromString(value);
    }

    public static int decodeBytes(ActorMotion text, int start, int length, boolean measure, Entity font) {
        Entity charMap = (Entity) font.refs[0];
        Entity glyphs = (Entity) font.refs[1];
        int remaining = length;
        int width = 0;
        int pos = start;
        // A negative length means the rest of the text up to its terminator.
        if (length < 0) {
            remaining = cStringLength(text.buffer) - start;
        }
        if (remaining > 0) {
            boolean firstToken = true;
            byte token;
            // skip trailing terminators, line breaks and unmapped bytes
            do {
                token = text.buffer[start + remaining - 1];
            } while ((token == -1 || token == 10 || Quaternion.lookupTableValue(token, charMap) == 255) && --remaining > 0);
            while (remaining-- > 0) {
                byte character = text.buffer[pos++];
                boolean lastToken = remaining <= 0;
                width = width + GameScreen.lookupOffset(glyphs, character, firstToken, lastToken, measure, charMap);
                firstToken = false;
            }
        }
        return width;
    }

    /**
     * For each link a visible call takes colour set set * 5 + n from the active root's table and
     * shows the link only when that entry exists; a hidden call hides every link.
     */
    public static void applyToLinks(int group, int set, boolean visible, Entity node) {
        Entity links = Quaternion.getNodeAt(1, GameScreen.getChildAt(group, (Entity) node.refs[18]));
        for (int n = 0; n < links.values[1]; n++) {
            Entity target = Quaternion.getNodeAt(0, Quaternion.getNodeAt(0, GameScreen.getChildAt(n, links)));
            if (visible) {
                short[] colors = ((short[][]) GameScreen.getNodeAt(Quaternion.getActiveRoot()).refs[5])[(set * 5) + n];
                if (colors != null) {
                    thesimspool.applyColor(colors, target);
                    GameScreen.setVisible(true, target);
                }
            } else {
                GameScreen.setVisible(false, target);
            }
        }
    }

    /**
     * Formatted the same way as the byte and short constructors.
     */
    public ActorMotion(int value) {
        byte[] digits = new byte[16];
        int start = Quaternion.formatInt(digits, value);
        thesimspool.copyBytes(digits, start, 16 - start, this);
    }

    /**
     * weights[0] set to 1 marks that refs[6] holds a parent.
     */
    public static void setParent(Entity parent, Entity node) {
        node.refs[6] = parent;
        node.weights[0] = 1;
    }

    public static void resetFrame(Entity node) {
        Quaternion rotation = (Quaternion) node.refs[1];
        rotation.w = 268435456;
        rotation.x = 0;
        rotation.y = 0;
        rotation.z = 0;
    }

    /**
     * Stops after copying the first 0 byte, or after count bytes when none comes earlier.
     */
    public static void copyBytes(byte[] target, byte[] source, int targetStart, int sourceStart, int count) {
        for (int n = 0; n < count; n++) {
            target[targetStart + n] = source[sourceStart + n];
            if (source[sourceStart + n] == 0) {
                return;
            }
        }
    }

    /**
     * Slots 3 and 4 map to index 0, 0 and 5 to 1, 1 and 6 to 2, and 2 to 3; slots 0 to 3 read from
     * refs[1].refs[0] and slots 4 to 6 from refs[0].refs[0], while other slots return null.
     */
    public static Entity getSlotNode(int slot, Entity node) {
        int index;
        Entity entry = null;
        switch (slot) {
            case 3:
            case 4:
                index = 0;
                break;
            case 0:
            case 5:
                index = 1;
                break;
            case 1:
            case 6:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            default:
                index = -1;
                break;
        }
        if (index >= 0) {
            Entity list = null;
            if (slot >= 0 && slot < 4) {
                list = (Entity) ((Entity) node.refs[1]).refs[0];
            } else if (slot >= 4 && slot < 21) {
                list = (Entity) ((Entity) node.refs[0]).refs[0];
            }
            entry = (Entity) Blitter.nextOrAt(index, list);
        }
        return entry;
    }

    /**
     * Both branches set dirty to 1.
     */
    public static void markFinished(Entity node) {
        if (node.mode != 135) {
            node.dirty = 1;
        } else {
            node.dirty = 1;
        }
    }

    public static void setAppProperty(ActorMotion text, Entity node) {
        Entity label = (Entity) node.refs[8];
        GameScreen.setVisible(text != null, label);
        if (text != null) {
            Entity font = (Entity) ((Entity) node.refs[8]).refs[2];
            int width = ActorMotion.decodeBytes(text, 0, cStringLength(text.buffer), true, font);
            Quaternion.putText(text, (Entity) node.refs[8]);
            Entity target = (Entity) node.refs[8];
            Quaternion.setSize((short) width, thesimspool.getHeight((Entity) node.refs[8]), target);
            // putText has the label drawn again at its old size; its new size is drawn too, or
            // a text longer than the one before (after an empty one: all of it) is never drawn.
            GameScreen.releaseNode(target);
        }
    }

    /**
     * Returns null for a count of 0 or less; otherwise the array may end with null entries when
     * the text runs out first.
     */
    public static ActorMotion[] readRecords(Entity reader, int count, Entity context) {
        ActorMotion[] records = null;
        if (count > 0) {
            records = new ActorMotion[count];
            int next = 0;
            // Reading stops after count records, whatever the text holds beyond them.
            while (next < count) {
                int found = 0;
                // A record is present when, from the reader's position, a byte not in the
                // delimiter set comes before the terminator.
                if (((ActorMotion) reader.refs[1]).buffer[reader.values[0]] != 0) {
                    int pos = reader.values[0];
                    while (true) {
                        if (((ActorMotion) reader.refs[1]).buffer[pos] == 0) {
                            break;
                        } else if (!thesimspool.containsByte(((ActorMotion) reader.refs[1]).buffer[pos], reader)) {
                            found = 1;
                            break;
                        } else {
                            pos++;
                        }
                    }
                } else {
                    found = 0;
                }
                if (found != 0) {
                    records[next] = new ActorMotion(Quaternion.fromString(Quaternion.readInstructions(reader)));
                    next++;
                } else {
                    break;
                }
            }
        }
        return records;
    }

    public static void attachTo(Entity target, Entity node) {
        node.refs[3] = target;
        setIndexState(node.values[0], node);
    }

    /**
     * A negative value uses acos(x) = pi - acos(-x), with 205887 as pi in 16.16; the input is
     * clamped to the unit range first.
     */
    public static int arcCos(int value) {
        int clamped = Blitter.clampUnit(value);
        if (clamped < 0) {
            return -(thesimspool.fixedAcos(16, -clamped) - 205887);
        }
        return thesimspool.fixedAcos(16, clamped);
    }

    /**
     * A mode-113 holder passes the call on only when its inner widget is enabled; other nodes
     * change weights[2] and fire event -125 only when enabled (weights[1]) and the state differs.
     */
    public static void setEnabledFlag(boolean enabled, Entity node) {
        if (node.mode != 113) {
            if (node.weights[1] != 0 && (enabled ? 1 : 0) != node.weights[2]) {
                node.weights[2] = (short) (enabled ? 1 : 0);
                thesimspool.handleEvent(node, -125, enabled ? 1 : 0, node);
            }
        } else if (((Entity) node.refs[0]) != null && ((Entity) node.refs[0]).weights[1] != 0) {
            setEnabledFlag(enabled, (Entity) node.refs[0]);
        }
    }

    /**
     * Nonzero state enables the widget; the state's low byte goes to refs[0].
     */
    public static void setIndexState(int state, Entity node) {
        setWidgetEnabled(state != 0, node);
        Blitter.setFlagByte((byte) state, (Entity) node.refs[0]);
    }

    /**
     * Reads pairs from the source from its start (values[3] reset to 0): each step takes an entry,
     * or for positions at or past split the entry's refs[3], and then an Integer for the count
     * array.
     */
    public static void copyEntries(Entity source, int start, int split, int end, Entity target) {
        source.values[3] = 0;
        while (start < end) {
            Entity entry = start >= split ? (Entity) ((Entity) Blitter.nextOrAt(-1, source)).refs[3] : (Entity) Blitter.nextOrAt(-1, source);
            ((Entity[]) target.refs[2])[start] = entry;
            ((int[]) target.refs[3])[start] = (Integer) Blitter.nextOrAt(-1, source);
            start++;
        }
    }

    public static short getPoolValue(Entity node) {
        return GameScreen.getLeft(Quaternion.getNodeAt(0, (Entity) node.refs[5]));
    }

    /**
     * Returns -1 when the byte is absent or start is at or past the text's length.
     */
    public static int indexOfByte(byte value, int start, ActorMotion text) {
        int length = cStringLength(text.buffer);
        while (start < length) {
            if (text.buffer[start] == value) {
                return start;
            }
            start++;
        }
        return -1;
    }

    /**
     * Releases refs[6], empties the owner and index, takes the node off the running list, and
     * hands its timers back to the pool before dropping refs[2].
     */
    public static void releaseResources(Entity node) {
        if (((Entity) node.refs[6]) != null) {
            Quaternion.release((Entity) node.refs[6]);
        }
        node.refs[4] = null;
        node.values[0] = -1;
        resetState(node);
        node.refs[0] = null;
        if (((Entity) node.refs[2]) != null) {
            thesimspool.updateTimers((Entity) node.refs[2], (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[7]);
            node.refs[2] = null;
        }
    }

    /**
     * values[7] is raised to at least refs[18].values[2]; with values[3] of 3 the child at that
     * index is relinked to the current state.
     */
    public static void updateCount(Entity node) {
        node.flag = 0;
        int current = node.values[7];
        int minimum = ((Entity) node.refs[18]).values[2];
        if (current <= minimum) {
            current = minimum;
        }
        node.values[7] = current;
        if (node.values[3] == 3) {
            thesimspool.relinkChildren(GameScreen.getChildAt(node.values[7], (Entity) node.refs[18]), Blitter.getCurrent());
        }
    }

    // The model package of character slot (0 to 5): the one GameScreen.mapFormats joins to the
    // character's look, Blitter.colorForIndex.
    private static int slotCode(int slot) {
        int code = 425997;
        switch (slot) {
            case 0:
                code = 425997;
                break;
            case 1:
                code = 491535;
                break;
            case 2:
                code = 557073;
                break;
            case 3:
                code = 458766;
                break;
            case 4:
                code = 524304;
                break;
            case 5:
                code = 589842;
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Every call makes four new entries of mode 204 with codes 21, 233, 784 and 116.
     */
    public static Entity[] createDefaultEntries(Entity node) {
        Entity[] entries = new Entity[4];
        entries[0] = new Entity(21, 204);
        entries[1] = new Entity(233, 204);
        entries[2] = new Entity(784, 204);
        entries[3] = new Entity(116, 204);
        return entries;
    }

    /**
     * Value 0 gives two slots of modes 35 and 78, value 1 two of mode 35, and values 2 and 3 one;
     * any other value keeps the count and the first slot already there, and refs[3] always points
     * at the first.
     */
    public static void initSlots(Entity node) {
        switch (Quaternion.getValue(node)) {
            case 0:
                node.values[7] = 2;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                ((Entity[]) node.refs[4])[1] = new Entity(1, 78);
                break;
            case 1:
                node.values[7] = 2;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                ((Entity[]) node.refs[4])[1] = new Entity(1, 35);
                break;
            case 2:
            case 3:
                node.values[7] = 1;
                ((Entity[]) node.refs[4])[0] = new Entity(0, 35);
                break;
        }
        node.refs[3] = ((Entity[]) node.refs[4])[0];
    }

    /**
     * Takes the node off the running list in the current state's refs[6].
     */
    public static void resetState(Entity node) {
        Quaternion.removeFromList(node, (Entity) Blitter.getCurrent().refs[6]);
    }

    /**
     * Mode 143 unwraps to refs[3]; modes 220 and 22 store the index; others store it and set bit 4
     * of values[1] only when it changed.
     */
    public static void setRootIndex(int index, Entity node) {
        short mode = node.mode;
        if (mode == 143) {
            setRootIndex(index, (Entity) node.refs[3]);
        } else if (mode == 220 || mode == 22) {
            node.values[0] = index;
        } else {
            int unchanged = index == node.values[0] ? 1 : 0;
            if (unchanged == 0) {
                node.values[0] = index;
                node.values[1] = node.values[1] | 4;
            }
        }
    }

    /**
     * A dirty node swaps its timer state only while the timer's values[0] is 0, then is cleared;
     * values[0] and the child's list entry are reset in every case.
     */
    public static void resetNode(Entity node) {
        if (node.dirty != 0) {
            Entity timer = (Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[11];
            if (timer.values[0] == 0) {
                int replaced = GameScreen.replaceStateAndInit(node.values[4], timer);
                node.values[4] = replaced;
            }
            node.dirty = 0;
        }
        node.values[0] = 0;
        resetState((Entity) node.refs[0]);
    }

    /**
     * The plane takes the given normal, and its offset is the normal's dot product with the point,
     * so the point lies on the plane.
     */
    public static void updateFromTable(Entity table, Entity source, BufferHolder holder) {
        Quaternion.copyState(source, holder.normal);
        holder.offset = Blitter.dotProductShift(holder.normal, 16, table);
    }

    /**
     * Bit 26 (67108864) is a sticky change mark: it is set when bit 27 (134217728) is about to
     * change and stays set once set; bit 27 then takes enabled. Enabling a clear entry sets both.
     */
    public static void setFlagBits(boolean enabled, Entity node) {
        boolean changed = ((node.values[1] & 134217728) != 0) != enabled || (node.values[1] & 67108864) != 0;
        node.values[1] = GameScreen.applyMask(node.values[1], changed, 67108864);
        node.values[1] = GameScreen.applyMask(node.values[1], enabled, 134217728);
    }

    public static int minimum(int first, int second) {
        return first < second ? first : second;
    }

    /**
     * The triangular matrix in refs[14] keeps each pair at [larger][smaller]; every entry of this
     * row before the diagonal and of this column below it becomes -65536 (-1.0): row 2 of size 4
     * clears [2][0], [2][1] and [3][2].
     */
    private static void clearMatrixRow(int row, Entity node) {
        for (int col = 0; col < row; col++) {
            ((int[][]) node.refs[14])[row][col] = -65536;
        }
        int next = row + 1;
        while (true) {
            int other = next;
            if (other < node.values[0]) {
                ((int[][]) node.refs[14])[other][row] = -65536;
                next = other + 1;
            } else {
                return;
            }
        }
    }

    /**
     * data[0] is the offset past the eight header shorts, data[2] the samples per entry, data[3]
     * the bytes per sample and data[4] a negative shift applied to every sample first.
     */
    public static void shiftAndStore(int index, short value, int[] samples, short[] data) {
        data[8 + index] = value;
        for (int n = 0; n < data[2]; n++) {
            samples[n] = samples[n] >> (-data[4]);
        }
        int base = 8 + data[0];
        int stride = data[3];
        // For 2 or 4 bytes per sample pos counts shorts: index 1 with 3 samples of 2 bytes starts
        // at base + 3.
        int pos = index * (data[2] * stride);
        if (stride > 1) {
            pos = (pos >> 1) + base;
        }
        for (int n = 0; n < data[2]; n++) {
            int sample = samples[n];
            if (stride == 4) {
                data[pos++] = (short) (sample >> 16);
                data[pos] = (short) sample;
            } else if (stride == 2) {
                data[pos] = (short) sample;
            } else {
                // one byte per sample, two samples packed into each short
                int cell = base + (pos >> 1);
                data[cell] = (short) ((data[cell] & (255 << ((pos & 1) << 3))) | ((sample & 255) << ((~pos & 1) << 3)));
            }
            pos++;
        }
    }

    /**
     * The owner keeps two bits per item in values[7]; item value 1 with values[7] of 0b1000 gives
     * 2.
     */
    private static int getSlotBits(Entity item, Entity owner) {
        int slot = thesimspool.getValue(item);
        return (owner.values[7] & (3 << (slot * 2))) >> (slot * 2);
    }

    /**
     * Only the depth buffer is cleared; the colour clear is turned off on the shared background
     * first.
     */
    public static void clearDepthBuffer(Entity node) {
        thesimspool.background.setColorClearEnable(false);
        thesimspool.background.setDepthClearEnable(true);
        ((Graphics3D) node.refs[37]).clear(thesimspool.background);
    }

    /**
     * Moves values[1] forward past every entry of refs[10] whose time has passed, stopping at
     * values[2] - 1.
     */
    public static void advanceIndex(Entity node) {
        int time = ((Entity) ((Entity) node.refs[2]).refs[11]).values[0];
        while (node.values[1] + 1 < node.values[2] && time > ((int[]) node.refs[10])[node.values[1] + 1]) {
            node.values[1] = node.values[1] + 1;
        }
    }

    public static void setMatrixValue(int row, int col, int value, Entity node) {
        ((int[][]) node.refs[9])[row][col] = value;
    }

    public static void resetPendingNodes(Entity node) {
        for (int n = 0; n < ((Vector) node.refs[0]).size(); n++) {
            Entity child = (Entity) ((Vector) node.refs[0]).elementAt(n);
            if (child != null) {
                if (child instanceof Entity && Quaternion.isAncestor(child.mode, (short) 144)) {
                    child.flag = 0;
                } else if (child instanceof Entity && Quaternion.isAncestor(child.mode, (short) 137)) {
                    resetPendingNodes(child);
                }
            }
        }
    }

    /**
     * Rows are counted from 1 here, so row 1 reads the first array.
     */
    public static int getMatrixValue(int row, int col, Entity node) {
        return ((int[][]) node.refs[6])[row - 1][col];
    }

    /**
     * dirty copies the settings' visible flag; the two new records replace whatever refs[0] and
     * refs[1] held.
     */
    public static void initState(int value, Entity node) {
        node.values[1] = value;
        node.values[0] = -1;
        node.dirty = (short) (Quaternion.isVisibleFlag((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[19]) ? 1 : 0);
        node.refs[1] = new Entity(0, 132);
        node.refs[0] = new Entity(134);
    }

    public static ActorMotion copyTo(ActorMotion source, ActorMotion target) {
        thesimspool.copyBytes(source.buffer, 0, cStringLength(source.buffer), target);
        return target;
    }

    /**
     * delta is inverse(from) times to, in the b-times-a order multiply uses, and result is from
     * times the scaled delta: amount 0 gives from, and 1.0 gives to.
     */
    public static Quaternion interpolate(Quaternion from, Quaternion to, int amount, int shift) {
        Entity axis = new Entity(132);
        Quaternion inverse = thesimspool.obtainQuaternion();
        thesimspool.invert(inverse, from);
        Quaternion delta = thesimspool.obtainQuaternion();
        multiply(delta, to, inverse);
        // scale the rotation angle of the difference by the amount
        Quaternion partial = new Quaternion(axis, (int) ((long) toAxisAngle(axis, shift, new Quaternion(delta)) * amount >> shift), shift);
        Quaternion result = thesimspool.obtainQuaternion();
        multiply(result, partial, from);
        return result;
    }

    /**
     * level 1 marks that a scale has been set.
     */
    public static void setScale(Entity scale, Entity node) {
        Quaternion.copyState(scale, (Entity) node.refs[2]);
        Entity current = (Entity) node.refs[2];
        // layer is set only when all three axes equal 65536 (1 << 16).
        node.layer = (short) (Blitter.sameValue(new Entity(65536, 65536, 65536, 132), current) ? 1 : 0);
        node.level = 1;
    }

    /**
     * Pops the head, skips subjects of value 13 while the active root's state is dirty by popping
     * again, and submits the first other subject; an empty queue ends the chain.
     */
    private static void propagateUpdate(Entity node) {
        Entity queue = (Entity) node.refs[0];
        Blitter.popHead(queue);
        Entity subject = Quaternion.getSubject(queue);
        if (subject != null) {
            if (thesimspool.getValue(subject) == 13 && ((Entity) Quaternion.getActiveRoot().refs[2]).dirty != 0) {
                propagateUpdate(node);
                return;
            }
            GameScreen.submitRequest(subject, (Entity) node.refs[1]);
        }
    }

    // The choice an action of mode 243 picked from its target's scores, kept in values[1].
    public static int actionId(Entity action) {
        return action.values[1];
    }

    // A follower starts tracking target: the target's position goes to the follower's tracked
    // point (refs[9]) and dirty 0 marks it as not yet settled.
    public static void bind(Entity follower, Entity target) {
        Entity point = (Entity) follower.refs[9];
        point.values[0] = target.values[0];
        point.values[1] = target.values[1];
        point.values[2] = target.values[2];
        follower.dirty = 0;
    }

    // Registry slots first to last are taken from the loaded content's entries, from index start
    // on.
    public static void bind(Entity content, int first, int last, int start, Entity registry) {
        for (int i = first; i <= last; i++) {
            ((Entity[]) registry.refs[2])[i] = (Entity) Blitter.nextOrAt(start + i - first, content);
        }
    }

    // Clears the four pending flags (refs[0]) that anyFlagSet tests.
    public static void clearFlags(Entity state) {
        for (int i = 0; i < 4; i++) {
            ((boolean[]) state.refs[0])[i] = false;
        }
    }

    // Takes the highlight off every item of the list (refs[4]: the first part 49's ten items).
    public static void clearList(Entity list) {
        for (int i = 0; i < ((Entity[]) list.refs[4]).length; i++) {
            Entity item = ((Entity[]) list.refs[4])[i];
            if (item != null) {
                updateState(false, false, false, item);
            }
        }
    }

    // The top screen comes off the router's stack (refs[0]) and the one below it is shown.
    public static void closeScreen(Entity menu) {
        Entity stack = (Entity) menu.refs[0];
        int count = thesimspool.getCount(stack);
        if (count > 0) {
            Quaternion.setPage(count - 1, stack);
        }
        Entity top = Quaternion.getSelection(stack);
        if (top != null) {
            GameScreen.showSelection(top, (Entity) menu.refs[1]);
        }
    }

    // The composed rotation is about to be rebuilt, so the pending change mark is consumed.
    public static void consumeChange(Entity node) {
        node.dirty = 0;
    }

    // The unit axis (0 x, 1 y, 2 z) of the body's rotation, in 16.16.
    public static Entity getComponents(int axis, Entity body) {
        return Blitter.createTransformed(axis == 0 ? 65536 : 0, axis == 1 ? 65536 : 0, axis == 2 ? 65536 : 0, 16,
                GameScreen.getRotation(body));
    }

    // The last item of the list (refs[4], values[1] items); values[1] must be above 0.
    public static Entity getEndPoint(Entity list) {
        return ((Entity[]) list.refs[4])[list.values[1] - 1];
    }

    // A registry slot is on while its clock runs forward (a positive rate in values[1], set going
    // in the running list) and has not reached its end (thesimspool.isSlotReady): phase 32 waits
    // for slot 6 to go off.
    public static boolean hasStatus(int slot, Entity registry) {
        Entity clock = ((Entity[]) registry.refs[2])[slot];
        // A missing clock counts as off.
        return clock != null && clock.values[1] > 0 && !thesimspool.isSlotReady(slot, registry)
                && Blitter.containsEntity(clock, (Entity) Blitter.getCurrent().refs[6]);
    }

    // A closed input hides its caret (refs[4]) and stops the blink countdown.
    public static void hideInput(Entity input) {
        input.values[0] = 0;
        if ((Entity) input.refs[4] != null) {
            GameScreen.setVisible(false, (Entity) input.refs[4]);
        }
    }

    // A button screen can be used once it is ready and its side's button is on screen.
    public static boolean isAllowed(Entity screen) {
        if (!GameScreen.isReady(screen)) {
            return false;
        }
        return thesimspool.isVisible(findById(Quaternion.getSide(screen).values[0], Quaternion.getActiveRoot()));
    }

    // A score beats the stored shot when no shot is stored yet (dirty 0) or it is higher.
    public static boolean isBetter(int score, Entity shot) {
        return shot.dirty == 0 || score > shot.values[3];
    }

    // A stopped clock (flag set by resetState) passes no time to its children.
    public static boolean isPaused(Entity clock) {
        return clock.flag != 0;
    }


    /**
     * Projects the world point into screen pixels in 16.16 through the camera (code 22): its
     * position and rotation (refs[25]), its projection matrix (refs[31], built once level is 1)
     * and its viewport (refs[1]). A point behind the near plane does not project.
     */
    public static boolean project(Entity point, Entity out, Entity camera) {
        // level 0 means updateCamera has not built the projection yet, so nothing projects.
        if (camera.level == 0) {
            return false;
        }
        Entity transform = (Entity) camera.refs[25];
        Entity eye = (Entity) transform.refs[1];
        Quaternion rotation = (Quaternion) transform.refs[0];
        // The conjugate of the unit rotation is its inverse, turning the offset from the eye into
        // camera space.
        Quaternion inverse = new Quaternion(rotation);
        inverse.x = -rotation.x;
        inverse.y = -rotation.y;
        inverse.z = -rotation.z;
        Entity local = new Entity(132);
        Quaternion.rotateVector(local, point.values[0] - eye.values[0], point.values[1] - eye.values[1],
                point.values[2] - eye.values[2], 16, inverse);
        // The camera looks down -z, so the depth is -z and must lie beyond the near distance.
        int depth = -local.values[2];
        if (depth < -camera.values[1]) {
            return false;
        }
        Entity matrix = (Entity) camera.refs[31];
        // Only the x and y rows of the projection are used, then divided by depth in 16.16.
        int clipX = (int) ((long) matrix.values[0] * local.values[0] >> 16) + (int) ((long) matrix.values[2] * local.values[2] >> 16);
        int clipY = (int) ((long) matrix.values[5] * local.values[1] >> 16) + (int) ((long) matrix.values[6] * local.values[2] >> 16);
        // An ndcX of 0 lands at near.values[0] + width / 2, the viewport's centre.
        int ndcX = (int) (((long) clipX << 16) / depth);
        int ndcY = (int) (((long) clipY << 16) / depth);
        Entity viewport = (Entity) camera.refs[1];
        Entity near = (Entity) viewport.refs[0];
        Entity far = (Entity) viewport.refs[1];
        int width = far.values[0] - near.values[0];
        int height = far.values[1] - near.values[1];
        // -1..1 maps across the viewport, with y growing downwards on the screen.
        out.values[0] = near.values[0] + (int) ((long) (ndcX + 65536) * width >> 17);
        out.values[1] = near.values[1] + (int) ((long) (65536 - ndcY) * height >> 17);
        return true;
    }

    // A detached node gets event -128 with 1 for a set flag and 0 otherwise, the way
    // GameScreen.propagate tells nodes that they enter or leave.
    public static void propagate(boolean flag, Entity node) {
        thesimspool.handleEvent(node, -128, flag ? 1 : 0, node);
    }

    // Drops the digits typed so far (values[3] counts them).
    public static void reset(Entity buffer) {
        buffer.values[3] = 0;
    }

    // A released screen reads its child table (refs[2]) from entry 0 again when it is set up
    // the next time.
    public static void resetCounter(Entity screen) {
        // Screens without a child table at refs[2] are left alone.
        if (screen.refs.length > 2 && screen.refs[2] instanceof Entity) {
            ((Entity) screen.refs[2]).values[3] = 0;
        }
    }

    // A save entry goes back to all zero bytes; enabled sets bit 27 (see setFlagBits).
    public static void resetEntry(boolean enabled, Entity entry) {
        byte[] data = (byte[]) entry.refs[0];
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        setFlagBits(enabled, entry);
    }

    // The game screen's table view (code 24) stops waiting (slot) and drops its pose flags (index).
    public static void resetIdle(Entity view) {
        view.slot = 0;
        view.index = 0;
    }

    // The source's current output (values[0], 16.16) brought to shift fraction bits.
    public static int sample(int shift, Entity source) {
        // Shift 8 turns 65536 into 256; shift 20 turns it into 1048576.
        if (shift >= 16) {
            return source.values[0] << shift - 16;
        }
        return source.values[0] >> 16 - shift;
    }

    // Scrolls target at speed for this tick, but never for longer than the time left.
    public static void scroll(int speed, int timeLeft, int delta, Entity target) {
        // With 30 left and a tick of 50, the scroll runs for 30.
        int step = delta < timeLeft ? delta : timeLeft;
        GameScreen.stepScroll(speed, step, target);
    }

    // Runs one registry slot forwards.
    public static void sendCommand(int slot, Entity registry) {
        Quaternion.setFlag(slot, 1, true, registry);
    }

    // The command a softkey label sends when it is pressed (weights[4], see event -125); a soft key
    // holder (113) hands it to the label it holds, as setEnabled does.
    public static void setCommand(int command, Entity label) {
        if (label.mode == 113) {
            setCommand(command, (Entity) label.refs[0]);
            return;
        }
        label.weights[4] = (short) command;
    }

    public static void setDirty(boolean dirty, Entity node) {
        node.dirty = (short) (dirty ? 1 : 0);
    }

    // A camera's follow distance scale (values[6], 4.0 at first) from its per-pose table refs[39].
    public static void setLoopMode(int scale, Entity camera) {
        camera.values[6] = scale;
        camera.dirty = 1;
    }

    // Slot record index of the owner (refs[26]).
    public static Entity slotAt(int index, Entity owner) {
        return ((Entity[]) owner.refs[26])[index];
    }

    // State value index of a shot record.
    public static int stateOf(int index, Entity motion) {
        return motion.values[index];
    }

    // Uncompressed data is copied as it is, as far as both buffers reach.
    public static void store(byte[] source, byte[] destination, Entity target) {
        // Only the shorter length is copied; the rest of destination keeps its bytes.
        int count = source.length < destination.length ? source.length : destination.length;
        System.arraycopy(source, 0, destination, 0, count);
    }

    // A new pose restarts the hold time of the pose (refs[42], -1 holds for ever) in values[12].
    public static void setHoldTime(byte pose, Entity actor) {
        actor.values[12] = ((int[]) actor.refs[42])[pose];
    }

    // The option picked within the game type (see thesimspool.setStage) on the setup screens is
    // kept by the session (root.refs[9].refs[8]) in values[1], where thesimspool.getDepth reads it.
    public static void selectOption(int option, Entity game) {
        ((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8]).values[1] = option;
    }
}
