/*
 * Builds generic nodes whose shape is set by an integer type code. Each constructor switches on
 * that code or on its argument types, then calls thesimspool.allocArrays with the code to file
 * under and the sizes of refs, weights and values. It then fills those slots with defaults, with
 * M3G objects such as Appearance, Camera, Material or Fog, and with child nodes built recursively
 * through these same constructors. The slot indices a branch writes fit the counts it passes to
 * allocArrays, so allocArrays has to run before any slot is touched. The same number can yield
 * different layouts depending on which constructor receives it. A few branches also write shared
 * static state: thesimspool.background, thesimspool.indexBuffer and thesimspool.cameraNode.
 */
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.VertexBuffer;

/**
 * Holds nothing but constructors and public fields. Each constructor picks a type code, sizes the
 * slot arrays through allocArrays and fills them, so the code passed there, not the Java class,
 * tells one node shape from another.
 */
public final class Entity
{
    /**
     * Code 195: name is copied into refs[1], entries is stored as given in refs[0], and count goes
     * into values[0].
     */
    private Entity(ActorMotion name, Entity[] entries, int count, int code)
    {
        // The code parameter is not consulted: this constructor always files the node under 195,
        // with two refs, no weights and two values. Being private, it is reached here only from
        // case 263 of Entity(int), which builds two such groups.
        thesimspool.allocArrays((short) 195, 2, 0, 2, this);
        refs[0] = null;
        refs[1] = new ActorMotion(name);
        values[0] = count;
        refs[0] = entries;
    }

    /**
     * This builds a code-70 node with three refs and three values through
     * GameScreen.initGroup. new Entity(70) gives a code-218 node instead.
     */
    public Entity(Entity src, int seedSlot, int code)
    {
        thesimspool.allocArrays((short) 70, 3, 0, 3, this);
        // initGroup receives src, seedSlot, false and this node, whose three refs and three values
        // already exist because allocArrays ran first.
        GameScreen.initGroup(src, seedSlot, false, this);
    }

    // Allocates the slot arrays for the given type code, then fills in its defaults.
    public Entity(int code)
    {
        // Several codes here build a smaller layout, filed under another code than the
        // multi-argument constructors use for the same number. 3 and 24 become 231, 75 and 112
        // become 7, 56 and 165 become 19, 70 becomes 218, 194 becomes 252, 101 and 177 become 102,
        // 245 and 257 become 40, and 173 becomes 247. So new Entity(24) and new Entity(source, 24)
        // give different shapes.
        switch (code)
        {
            case 0:
                thesimspool.allocArrays((short) 0, 0, 0, 0, this);
                return;

            case 1:
                thesimspool.allocArrays((short) 1, 0, 0, 0, this);
                return;

            case 2:
                thesimspool.allocArrays((short) 2, 2, 0, 0, this);
                // initNode(16) here matches what new Entity(16, 2) does, so new Entity(2) and new
                // Entity(16, 2) build the same node; case 66 uses the second form.
                ActorMotion.initNode(16, this);
                return;

            case 3:
            case 24:
            case 231:
                // Type 231 has five refs and one weight, filled by resetState2. Entity(source, 3)
                // and Entity(source, 24) are what produce the fuller types 3 and 24, with 31 and
                // 38 refs.
                thesimspool.allocArrays((short) 231, 5, 1, 0, this);
                ActorMotion.resetState2(this);
                return;

            case 4:
                thesimspool.allocArrays((short) 4, 0, 0, 1, this);
                layer = 1;
                enabled = 1;
                flag = 1;
                values[0] = 0;
                return;

            case 6:
                thesimspool.allocArrays((short) 6, 2, 0, 0, this);
                return;

            case 7:
            case 75:
            case 112:
                // This shared shape has 25 refs and nine values filled by initSlots. Types 71 and
                // 127 call the same initializer with 25 and 26 refs. The richer 75 and 112 layouts
                // come from Entity(value, 75) and Entity(active, 112).
                thesimspool.allocArrays((short) 7, 25, 0, 9, this);
                thesimspool.initSlots(this);
                return;

            case 9:
                thesimspool.allocArrays((short) 9, 6, 0, 0, this);
                // The Appearance goes into refs[5] before the four helpers run, since each
                // receives this node together with a null argument. Its layer is set to 0 only
                // after those calls, and refs[4] ends as a two-slot Entity array left empty.
                refs[5] = new Appearance();

                Quaternion.applyMaterial(null, this);
                Quaternion.applyPolygonMode(null, this);
                GameScreen.setFogFor(null, this);
                GameScreen.setCompositing(null, this);
                ((Appearance) refs[5]).setLayer(0);
                refs[4] = new Entity[2];
                return;

            case 10:
                thesimspool.allocArrays((short) 10, 19, 0, 11, this);
                // GameScreen.setMode initializes layouts of 19 to 21 refs. Types 10, 91, 106, 154,
                // 208, 245, 251, 253 and 255 use mode 1, and types 64, 94 and 108 use mode 0; type
                // 10 carries 11 values rather than 9.
                GameScreen.setMode(1, this);
                return;

            case 11:
                thesimspool.allocArrays((short) 11, 0, 0, 1, this);
                // Types 11, 15, 31, 38, 77, 98, 109, 147, 186, 205, 215, 238 and 240 do nothing
                // beyond setting dirty to 1, and 240 keeps three values instead of one. Twelve of
                // them are the children that the case-89 branch of Entity(Entity, int) picks by
                // stage, from type 77 at stage 4 to type 205 at stage 15.
                dirty = 1;
                return;

            case 12:
                thesimspool.allocArrays((short) 12, 6, 2, 5, this);
                ActorMotion.resetState2(this);
                values[3] = 0;
                return;

            case 13:
                thesimspool.allocArrays((short) 13, 0, 0, 0, this);
                return;

            case 14:
                thesimspool.allocArrays((short) 14, 2, 0, 0, this);
                // initVectors prepares the node before flag is set to 1. refs[1] then gets a
                // type-241 child, which holds a null ref and the value 32.
                thesimspool.initVectors(this);
                flag = 1;

                Entity child = new Entity(241);
                refs[1] = child;

                return;

            case 15:
                thesimspool.allocArrays((short) 15, 0, 0, 1, this);
                dirty = 1;
                return;

            case 16:
                thesimspool.allocArrays((short) 16, 6, 0, 0, this);

                // refs[4] has two slots and refs[5] six. refs[0] gets a type-104 child built with
                // createVector(0, 32). After the clearing loops, refs[1], refs[3] and both refs[4]
                // slots each get their own type-18 node. refs[2] and all six refs[5] slots are not
                // filled here.
                refs[4] = new Entity[2];
                refs[5] = new Entity[6];

                child = new Entity(104);
                refs[0] = child;


                for (int i = 0; i < ((Entity[]) refs[4]).length; i++)
                    ((Entity[]) refs[4])[i] = null;

                for (int j = 0; j < ((Entity[]) refs[5]).length; j++)
                    ((Entity[]) refs[5])[j] = null;

                child = new Entity(18);
                refs[1] = child;

                child = new Entity(18);
                refs[3] = child;

                // Each type-18 node builds its own boolean[4], int[4], type-262 child and
                // ActorMotion. Counting refs[1] and refs[3], a type-16 node therefore creates four
                // such subtrees.
                for (int k = 0; k < 2; k++)
                    ((Entity[]) refs[4])[k] = new Entity(18);

                return;

            case 17:
                // Type 17 needs GameScreen.getBuffer() to return a node whose refs[1] is a
                // non-empty Entity array. Its first entry is shared into refs[0] without copying.
                thesimspool.allocArrays((short) 17, 2, 0, 0, this);

                child = new Entity(6);
                refs[1] = child;

                child = ((Entity[]) GameScreen.getBuffer().refs[1])[0];
                refs[0] = child;

                flag = 1;

                // setActive(true) is applied to thesimspool.getCachedNode(), not to this node, so
                // building a type-17 node also switches that cached node on.
                thesimspool.setActive(true, thesimspool.getCachedNode());
                return;

            case 18:
                // Type 18 has five refs and eight values. refs[0] holds four booleans, refs[4]
                // four ints and values[0] 6. refs[2] is a type-262 node with three zero ints and
                // refs[3] a fresh ActorMotion. Quaternion.reset runs last, once those slots exist.
                thesimspool.allocArrays((short) 18, 5, 0, 8, this);

                refs[0] = new boolean[4];
                refs[4] = new int[4];
                values[0] = 6;

                child = new Entity(262);
                refs[2] = child;

                ActorMotion motion = new ActorMotion();
                refs[3] = motion;

                Quaternion.reset(this);
                return;

            case 19:
            case 56:
            case 165:
                // Type 19 has four refs and one weight, set by setReady, after which index is
                // forced to -1. Types 67, 124, 155, 162, 213 and 224 follow the same
                // setReady-then-minus-one pattern. Entity(value, 56) and Entity(value, 165)
                // instead call initLayer on the larger 56 and 165 layouts.
                thesimspool.allocArrays((short) 19, 4, 1, 0, this);
                ActorMotion.setReady(this);
                index = -1;
                return;

            case 21:
                thesimspool.allocArrays((short) 21, 2, 0, 0, this);
                return;

            case 22:
                // Type 22 has 40 refs and three values. initScene runs first. Then type-74 nodes
                // with mask bits 16 go into refs[30] to refs[34], a Camera into refs[35] and the
                // Graphics3D singleton into refs[37].
                thesimspool.allocArrays((short) 22, 40, 0, 3, this);
                thesimspool.initScene(this);

                new Entity(16, 74);

                child = new Entity(16, 74);

                refs[30] = child;

                enabled = 1;

                refs[31] = new Entity(16, 74);

                refs[34] = new Entity(16, 74);

                refs[32] = new Entity(16, 74);

                refs[33] = new Entity(16, 74);

                layer = 1;

                refs[35] = new Camera();

                refs[37] = Graphics3D.getInstance();

                // The Background goes into the static thesimspool.background rather than into a
                // slot. Each type-22 node built therefore replaces the one set before it. Type 143
                // builds one of these, and type 54 builds a 143.
                thesimspool.background = new Background();
                return;

            case 23:
                thesimspool.allocArrays((short) 23, 2, 0, 0, this);
                // Type 23 wraps a type-25 child whose layer is 255. Type 176 builds one of these
                // for each entry of its sounds array.
                child = new Entity(25);
                refs[0] = child;
                return;

            case 25:
                thesimspool.allocArrays((short) 25, 1, 0, 0, this);
                layer = 255;
                return;

            case 26:
                thesimspool.allocArrays((short) 26, 2, 0, 0, this);
                refs[1] = null;
                return;

            case 28:
                // Types 28, 90 and 244 run initAvatar and then set values[4] to 1; for type 90
                // that is the last of its five values. Type 247 runs initAvatar without that
                // write.
                thesimspool.allocArrays((short) 28, 7, 0, 6, this);
                thesimspool.initAvatar(this);
                values[4] = 1;
                return;

            case 29:
                thesimspool.allocArrays((short) 29, 0, 0, 0, this);
                return;

            case 31:
                thesimspool.allocArrays((short) 31, 0, 0, 1, this);
                dirty = 1;
                return;

            case 33:
                thesimspool.allocArrays((short) 33, 3, 0, 1, this);
                // Type 33 holds three arrays: refs[1] with 20 type-44 nodes, each owning a zero
                // type-132 triple, refs[0] with 20 empty slots, and refs[2] with four. It is the
                // child that the case-110 branch of Entity(Entity, int) keeps in refs[1].
                refs[1] = new Entity[20];
                refs[2] = new Entity[4];
                refs[0] = new Entity[20];

                for (int i = 0; i < 20; i++)
                    ((Entity[]) refs[1])[i] = new Entity(44);

                return;

            case 36:
                thesimspool.allocArrays((short) 36, 4, 0, 0, this);
                child = new Entity(125);
                refs[2] = child;
                return;

            case 37:
                thesimspool.allocArrays((short) 37, 19, 0, 7, this);
                // initPages fills types 37, 40, 62, 97, 129, 133, 183, 228 and 250, which have 18
                // to 22 refs. Types 62 and 183 also call setReady and keep 12 values; type 133
                // keeps 13.
                thesimspool.initPages(this);
                return;

            case 38:
                thesimspool.allocArrays((short) 38, 0, 0, 1, this);
                dirty = 1;
                return;

            case 40:
            case 245:
            case 257:
                thesimspool.allocArrays((short) 40, 18, 0, 7, this);
                thesimspool.initPages(this);
                return;

            case 41:
                thesimspool.allocArrays((short) 41, 0, 0, 1, this);
                values[0] = 0;
                return;

            case 42:
                thesimspool.allocArrays((short) 42, 2, 0, 1, this);
                // initChild is shared with types 188 and 232, which overwrite chosen values with
                // their own constants after it returns.
                GameScreen.initChild(this);
                return;

            case 43:
                thesimspool.allocArrays((short) 43, 3, 0, 1, this);
                return;

            case 44:
                // Type 44 holds a zeroed type-132 triple in refs[0], with its one value at 0.
                // Twenty of these fill refs[1] of type 33.
                thesimspool.allocArrays((short) 44, 3, 0, 1, this);
                values[0] = 0;

                child = new Entity(132);
                refs[0] = child;
                return;

            case 45:
                // weights[1] is written after setReady, so 255 is what it holds when the
                // constructor returns. Type 95 does the same and adds a one-int array in refs[4].
                thesimspool.allocArrays((short) 45, 3, 2, 0, this);
                ActorMotion.setReady(this);
                weights[1] = (short) 255;
                return;

            case 46:
                thesimspool.allocArrays((short) 46, 0, 0, 0, this);
                return;

            case 47:
                thesimspool.allocArrays((short) 47, 0, 0, 0, this);
                return;

            case 48:
                thesimspool.allocArrays((short) 48, 1, 0, 0, this);
                return;

            case 49:
                thesimspool.allocArrays((short) 49, 5, 0, 0, this);
                refs[4] = new Entity[10];

                for (int i = 0; i < ((Entity[]) refs[4]).length; i++)
                    ((Entity[]) refs[4])[i] = null;

                return;

            case 50:
                // values[0] gets 76677 squared in 16.16. The product, 5,879,362,329, exceeds int
                // range, so it is formed as a long and then shifted right 16, leaving 89711.
                // Quaternion.update runs after values 0 to 4 are set.
                thesimspool.allocArrays((short) 50, 1, 0, 7, this);
                // 16.16 fixed-point square
                values[0] = (int) (((long) 76677 * 76677) >> 16);
                values[2] = 321;
                values[1] = 792;
                values[3] = 0;
                values[4] = 0;
                Quaternion.update(this);
                return;

            case 51:
                thesimspool.allocArrays((short) 51, 0, 0, 0, this);
                return;

            case 52:
                thesimspool.allocArrays((short) 52, 23, 0, 0, this);
                return;

            case 53:
                // Type 53 pairs its buffers: refs[10] and refs[11] hold 20 ints each, refs[9] and
                // refs[8] hold 50, and refs[13] and refs[12] hold 16. In each of the last two
                // pairs, one array comes from Blitter.zeroedArray. refs[4] has four empty slots
                // and refs[7] a type-50 child.
                thesimspool.allocArrays((short) 53, 14, 0, 10, this);
                refs[4] = new Entity[4];
                refs[10] = new int[20];
                refs[11] = new int[20];

                refs[9] = Blitter.zeroedArray(50);

                refs[8] = new int[50];

                refs[13] = Blitter.zeroedArray(16);

                refs[12] = new int[16];
                // These defaults are in place before resetIndices, the last call: values[9] is -1,
                // values[3] and values[7] are 2, values[6] is 128 and values[4] is 0, with enabled
                // and dirty at 1.
                values[9] = -1;
                values[3] = 2;
                values[7] = 2;
                enabled = 1;
                values[4] = 0;
                values[6] = 128;
                dirty = 1;

                child = new Entity(50);
                refs[7] = child;

                for (int i = 0; i < 4; i++)
                    ((Entity[]) refs[4])[i] = null;

                Blitter.resetIndices(this);
                return;

            case 54:
                // Type 54 has 15 refs, eight weights and four values. refs[10] gets a type-143
                // node, which itself builds a type-22 scene, so each type-54 node also replaces
                // thesimspool.background. refs[4] is a zero type-55 pair, refs[3] a Quaternion,
                // refs[5] a zero triple, and refs[8] and refs[9] two type-148 vector holders.
                thesimspool.allocArrays((short) 54, 15, 8, 4, this);
                ActorMotion.setReady(this);

                child = new Entity(143);
                refs[10] = child;

                values[0] = 0;
                values[1] = 0;

                child = new Entity(55);
                refs[4] = child;

                values[3] = 0;
                values[2] = 0;

                Quaternion orientation = new Quaternion();
                refs[3] = orientation;

                child = new Entity(132);
                refs[5] = child;

                child = new Entity(148);
                refs[8] = child;

                child = new Entity(148);
                refs[9] = child;

                // resetEntity runs only once every child slot above is filled.
                thesimspool.resetEntity(this);
                return;

            case 55:
                // Type 55 is a pair of ints, both 0 here. Entity(a, b, 55) sets them to a and b,
                // and Entity(source, 55) copies them from source.
                thesimspool.allocArrays((short) 55, 0, 0, 2, this);
                values[0] = 0;
                values[1] = 0;
                return;

            case 57:
                thesimspool.allocArrays((short) 57, 0, 0, 1, this);
                values[0] = 0;
                return;

            case 60:
                // Types 60, 84, 161 and 241 all get one null ref and values[0] = 32. This is also
                // what new Entity(0, 32, 60) builds for type 60.
                thesimspool.allocArrays((short) 60, 1, 0, 2, this);
                refs[0] = null;
                values[0] = 32;
                return;

            case 61:
                thesimspool.allocArrays((short) 61, 1, 0, 1, this);
                values[0] = 0;
                return;

            case 62:
                thesimspool.allocArrays((short) 62, 19, 0, 12, this);
                thesimspool.initPages(this);
                ActorMotion.setReady(this);
                return;

            case 63:
                thesimspool.allocArrays((short) 63, 0, 0, 0, this);
                return;

            case 64:
                thesimspool.allocArrays((short) 64, 20, 0, 9, this);
                GameScreen.setMode(0, this);

                // refs[19] is replaced with a 14-slot ActorMotion array after setMode(0) has run,
                // so whatever setMode left there is not kept. Type 108 likewise clears refs[19]
                // after setMode.
                refs[19] = new ActorMotion[14];

                for (int i = 0; i < ((ActorMotion[]) refs[19]).length; i++)
                    ((ActorMotion[]) refs[19])[i] = null;

                return;

            case 65:
                thesimspool.allocArrays((short) 65, 13, 0, 0, this);
                GameScreen.initWithChild(this);
                // slot is reset to 0 after initWithChild. refs[7] then holds a type-132 copy of
                // the three values of the node from Quaternion.newZeroTransform. Types 119, 172
                // and 203 store the same kind of copy in refs[2].
                slot = 0;

                Entity zeroTransform = Quaternion.newZeroTransform();

                child = new Entity(zeroTransform, 132);
                refs[7] = child;

                return;

            case 66:
                thesimspool.allocArrays((short) 66, 2, 0, 0, this);

                // refs[1] is built as Entity(16, 2), which calls initNode(16) exactly as new
                // Entity(2) does. refs[0] is a zero triple.
                child = new Entity(16, 2);
                refs[1] = child;

                child = new Entity(132);
                refs[0] = child;

                return;

            case 67:
                thesimspool.allocArrays((short) 67, 5, 1, 0, this);
                ActorMotion.setReady(this);

                index = -1;
                return;

            case 68:
            case 194:
            case 252:
                // Type 252 is empty, and new Entity(68) lands here. The ActorMotion/byte/int
                // constructor is what files a node under 68, with three refs and four values.
                // Likewise, Entity(name, 194) builds the full type 194.
                thesimspool.allocArrays((short) 252, 0, 0, 0, this);
                return;

            case 69:
                thesimspool.allocArrays((short) 69, 3, 0, 0, this);
                refs[2] = null;
                refs[0] = new byte[2];
                ((byte[]) refs[0])[1] = 0;
                return;

            case 71:
                // Same initializer and sizes as type 7, but filed under 71.
                thesimspool.allocArrays((short) 71, 25, 0, 9, this);
                thesimspool.initSlots(this);

                return;

            case 70:
            case 218:
                // Type 218 has one ref and values[0] = -1, and it is what new Entity(70) produces.
                // Entity(src, seedSlot, code) is the way to get a type-70 node.
                thesimspool.allocArrays((short) 218, 1, 0, 1, this);
                values[0] = -1;
                return;

            case 74:
                // Sixteen values are cleared in the order 0, 4, 8, 12, then 1, 5, 9, 13, and so
                // on, so every slot ends at 0. Entity(value, 74) repeats this and then applies
                // setMaskBits(value).
                thesimspool.allocArrays((short) 74, 0, 0, 16, this);
                values[0] = 0;
                values[4] = 0;
                values[8] = 0;
                values[12] = 0;
                values[1] = 0;
                values[5] = 0;
                values[9] = 0;
                values[13] = 0;
                values[2] = 0;
                values[6] = 0;
                values[10] = 0;
                values[14] = 0;
                values[3] = 0;
                values[7] = 0;
                values[11] = 0;
                values[15] = 0;
                return;

            case 76:
                // Type 76 starts with refs[2], refs[3] and values[4] cleared and a fresh
                // ActorMotion in refs[1].
                thesimspool.allocArrays((short) 76, 4, 0, 5, this);

                refs[2] = null;
                refs[3] = null;
                values[4] = 0;

                refs[1] = new ActorMotion();

                return;

            case 77:
                thesimspool.allocArrays((short) 77, 0, 0, 1, this);
                dirty = 1;
                return;

            case 79:
                thesimspool.allocArrays((short) 79, 0, 0, 0, this);
                return;

            case 80:
                thesimspool.allocArrays((short) 80, 0, 0, 0, this);
                return;

            // A type-82 node carries the shapes the case-96 branch of Entity(Entity, int) reads
            // from source. refs[3] holds four shorts and refs[5] two, and values[2] and values[3]
            // start at 65536, which is 1.0 in 16.16.
            case 82:
                thesimspool.allocArrays((short) 82, 6, 0, 4, this);
                refs[3] = new short[4];
                refs[5] = new short[2];
                // refs[2] and refs[4] hold three shorts each and are not read by the case-96
                // branch. index starts at 255.
                refs[2] = new short[3];
                refs[4] = new short[3];
                values[2] = 65536;
                values[3] = 65536;
                index = 255;
                return;

            case 83:
                thesimspool.allocArrays((short) 83, 0, 0, 0, this);
                return;

            case 84:
                thesimspool.allocArrays((short) 84, 1, 0, 2, this);
                refs[0] = null;
                values[0] = 32;
                return;

            case 86:
                thesimspool.allocArrays((short) 86, 1, 0, 0, this);

                // Type 86 wraps an M3G PolygonMode. Shading and culling go through GameScreen
                // helpers with argument 1. Local camera lighting and perspective correction are
                // switched off directly, and setTwoSided(0) runs last.
                refs[0] = new PolygonMode();

                GameScreen.setShadeMode(1, this);
                GameScreen.setCullMode(1, this);

                ((PolygonMode) refs[0]).setLocalCameraLightingEnable(false);
                ((PolygonMode) refs[0]).setPerspectiveCorrectionEnable(false);

                ActorMotion.setTwoSided(0, this);
                return;

            case 88:
                thesimspool.allocArrays((short) 88, 0, 0, 0, this);
                return;

            case 90:
                thesimspool.allocArrays((short) 90, 7, 0, 5, this);
                thesimspool.initAvatar(this);
                values[4] = 1;
                return;

            case 91:
                thesimspool.allocArrays((short) 91, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 92:
                thesimspool.allocArrays((short) 92, 0, 0, 0, this);
                return;

            case 93:
                thesimspool.allocArrays((short) 93, 0, 0, 1, this);
                values[0] = 2;
                return;

            case 94:
                thesimspool.allocArrays((short) 94, 19, 0, 9, this);
                GameScreen.setMode(0, this);
                return;

            case 95:
                thesimspool.allocArrays((short) 95, 5, 2, 1, this);
                ActorMotion.setReady(this);
                weights[1] = (short) 255;
                refs[4] = new int[1];
                return;

            case 97:
                thesimspool.allocArrays((short) 97, 22, 0, 7, this);
                thesimspool.initPages(this);
                return;

            case 98:
                thesimspool.allocArrays((short) 98, 0, 0, 1, this);
                dirty = 1;
                return;

            case 101:
            case 102:
            case 177:
            case 246:
                // Type 102 is empty, and new Entity(101) and new Entity(177) give this shape.
                // Entity(source, 101) and Entity(source, 177) build the full 45-ref and 6-ref
                // nodes instead. new Entity(246) also differs from the 25-ref type 246 built by
                // the default branch of Entity(int, int, int).
                thesimspool.allocArrays((short) 102, 0, 0, 0, this);
                return;

            case 103:
                thesimspool.allocArrays((short) 103, 2, 0, 5, this);
                refs[1] = null;
                values[0] = 0;

                // Types 103 and 259 each build a type-213 child and point its refs[4] back at this
                // node, so parent and child refer to each other. Type 103 then replaces its null
                // refs[1] with a 13-int array.
                child = new Entity(213);
                refs[0] = child;

                ((Entity) refs[0]).refs[4] = this;

                refs[1] = new int[13];

                return;

            case 104:
                thesimspool.allocArrays((short) 104, 1, 0, 0, this);
                // Types 104, 125, 148 and 201 each keep one ref set by createVector(0, 32).
                // Entity(first, second, code) does the same with caller-chosen arguments, so new
                // Entity(104) equals new Entity(0, 32, 104).
                thesimspool.createVector(0, 32, this);
                return;

            case 105:
                thesimspool.allocArrays((short) 105, 10, 5, 7, this);
                // Same as new Entity(true, 105) in the boolean constructor.
                thesimspool.initState(true, this);
                return;

            case 106:
                thesimspool.allocArrays((short) 106, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 108:
                thesimspool.allocArrays((short) 108, 20, 0, 11, this);
                GameScreen.setMode(0, this);
                refs[19] = null;

                return;

            case 109:
                thesimspool.allocArrays((short) 109, 0, 0, 1, this);
                dirty = 1;
                return;

            case 113:
                thesimspool.allocArrays((short) 113, 1, 0, 0, this);
                return;

            case 114:
                // Types 114, 131, 159, 174, 178, 219 and 269 share this shape: one null ref, three
                // values and values[1] = 17. The default branch at the end builds it too, under
                // 270, so any code without its own case gets this layout.
                thesimspool.allocArrays((short) 114, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;

                return;

            case 115:
                thesimspool.allocArrays((short) 115, 2, 0, 0, this);
                // Same as new Entity(8, 115).
                Blitter.initEntityWithLevel(8, this);
                return;

            case 116:
                thesimspool.allocArrays((short) 116, 7, 0, 0, this);
                GameScreen.initWithChild(this);
                return;

            case 117:
                // Types 117 and 207 each clear their state, replace the shared
                // thesimspool.indexBuffer with Quaternion.pair(0, 0) and call setLowWord with the
                // same number. That number is written 36928 here and 0x9040 in case 207. The two
                // types differ only in having six refs against five, and building either replaces
                // that shared buffer.
                thesimspool.allocArrays((short) 117, 6, 0, 1, this);
                Quaternion.clearState(this);
                thesimspool.indexBuffer = Quaternion.pair((short) 0, (short) 0);
                thesimspool.setLowWord(36928, this);
                return;

            case 118:
                thesimspool.allocArrays((short) 118, 0, 0, 0, this);
                return;

            case 119:
                thesimspool.allocArrays((short) 119, 6, 0, 0, this);

                // Type 119 stores a type-132 copy of a zero transform in refs[2] and a type-74
                // node with mask bits 16 in refs[1].
                zeroTransform = Quaternion.newZeroTransform();

                child = new Entity(zeroTransform, 132);
                refs[2] = child;

                child = new Entity(16, 74);
                refs[1] = child;
                return;

            case 120:
                thesimspool.allocArrays((short) 120, 5, 0, 1, this);

                // java.util.Vector(0, 32) starts with capacity 0 and grows in steps of 32. Type
                // 137 builds its Vector the same way.
                Vector vector = new Vector(0, 32);

                refs[3] = vector;
                return;

            case 121:
                thesimspool.allocArrays((short) 121, 2, 0, 4, this);
                // Types 121 and 217 share sizes, two refs and four values, and both run
                // Quaternion.initState. Type 78 holds 79 type-121 nodes.
                Quaternion.initState(this);
                return;

            case 122:
                thesimspool.allocArrays((short) 122, 0, 0, 0, this);
                return;

            case 123:
                thesimspool.allocArrays((short) 123, 3, 0, 0, this);
                // Type 123 starts with dirty 0. The default branch of the boolean constructor
                // builds the same shape, with dirty taken from its argument.
                dirty = 0;
                return;

            case 124:
                // Type 124 has nine refs, six weights and four values. refs[8] holds 20 ints and
                // refs[5] and refs[6] fresh ActorMotion objects. Quaternion.execute runs once they
                // exist.
                thesimspool.allocArrays((short) 124, 9, 6, 4, this);
                ActorMotion.setReady(this);

                index = -1;
                refs[8] = new int[20];

                refs[6] = new ActorMotion();

                refs[5] = new ActorMotion();

                Quaternion.execute(this);
                return;

            case 125:
                thesimspool.allocArrays((short) 125, 1, 0, 0, this);
                thesimspool.createVector(0, 32, this);
                return;

            case 126:
                thesimspool.allocArrays((short) 126, 9, 10, 2, this);
                Quaternion.initDefaults(this);
                return;

            case 127:
                thesimspool.allocArrays((short) 127, 26, 0, 9, this);
                thesimspool.initSlots(this);
                return;

            case 128:
                thesimspool.allocArrays((short) 128, 1, 0, 0, this);
                // Type 128 has one ref prepared by initVectors, as in type 14, but without the
                // flag or the child.
                thesimspool.initVectors(this);
                return;

            case 129:
                thesimspool.allocArrays((short) 129, 19, 0, 7, this);
                thesimspool.initPages(this);
                return;

            case 130:
                thesimspool.allocArrays((short) 130, 0, 0, 0, this);
                return;

            case 131:
                thesimspool.allocArrays((short) 131, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;

                return;

            case 132:
                // The plain triple: three values, all 0. Entity(value, 132) sets all three to
                // value, Entity(x, y, z, code) sets them to x, y and z, and Entity(source, 132)
                // copies them from source.
                thesimspool.allocArrays((short) 132, 0, 0, 3, this);
                values[0] = 0;
                values[1] = 0;
                values[2] = 0;
                return;

            case 133:
                thesimspool.allocArrays((short) 133, 19, 0, 13, this);
                thesimspool.initPages(this);
                return;

            case 134:
                // values[6] takes Blitter.fixedAcosSeries(16, 0). values[7] is its 16.16
                // reciprocal from a second call with the same arguments: 2^62 / x >> 30 equals
                // 2^32 / x, so x = 65536 gives 2^46 >> 30 = 65536. A zero from fixedAcosSeries
                // would throw ArithmeticException there.
                thesimspool.allocArrays((short) 134, 4, 0, 8, this);
                level = 1;

                int rightAngle = Blitter.fixedAcosSeries(16, 0);

                values[6] = rightAngle;

                // 16.16 fixed-point reciprocal
                values[7] = (int) (4611686018427387904L / Blitter.fixedAcosSeries(16, 0) >> 30);
                values[0] = 0;
                values[3] = 0;

                // Three separate Quaternion objects go into refs[1], refs[2] and refs[0], and
                // refs[3] gets a zero triple. Quaternion.update runs only after values 0 to 5 are
                // set.
                Quaternion rotation = new Quaternion();

                refs[1] = rotation;

                rotation = new Quaternion();

                refs[2] = rotation;

                rotation = new Quaternion();

                refs[0] = rotation;

                child = new Entity(132);
                refs[3] = child;

                values[4] = 0;
                values[5] = 0;
                values[2] = 0;
                values[1] = 0;
                Quaternion.update(this);

                return;

            case 136:
                // Type 136 runs the same initDefaults as type 126, adds a type-52 node in refs[9]
                // and runs Quaternion.execute on that child. Last, it passes itself to
                // GameScreen.enqueueGlobal, so each type-136 node reaches that call during
                // construction.
                thesimspool.allocArrays((short) 136, 10, 10, 2, this);
                Quaternion.initDefaults(this);
                child = new Entity(52);
                refs[9] = child;
                Quaternion.execute((Entity) refs[9]);
                GameScreen.enqueueGlobal(this);
                return;

            case 137:
                // values[1] starts at 65536, which is 1.0 in 16.16, and values[0] at 0. refs[0] is
                // a growable Vector.
                thesimspool.allocArrays((short) 137, 1, 0, 3, this);
                values[1] = 65536;
                values[0] = 0;

                vector = new Vector(0, 32);
                refs[0] = vector;

                return;

            case 138:
                thesimspool.allocArrays((short) 138, 2, 0, 0, this);
                return;

            case 140:
                thesimspool.allocArrays((short) 140, 1, 0, 0, this);
                return;

            case 142:
                thesimspool.allocArrays((short) 142, 1, 0, 0, this);

                // Type 142 builds an M3G Material. M3G's constants are AMBIENT 0x400, DIFFUSE
                // 0x800, EMISSIVE 0x1000 and SPECULAR 0x2000. Diffuse and specular are therefore
                // white, ambient is grey at 50 per channel and emissive is black, each packed from
                // a Blitter triple. Shininess 0 is the bottom of the 0 to 128 range Material
                // accepts.
                Material material = new Material();
                refs[0] = material;

                short[] color = Blitter.newTriple(255, 255, 255);

                ((Material) refs[0]).setColor(0x800, Blitter.packRgb(color));

                color = Blitter.newTriple(50, 50, 50);

                ((Material) refs[0]).setColor(0x400, Blitter.packRgb(color));

                color = Blitter.newTriple(255, 255, 255);

                ((Material) refs[0]).setColor(0x2000, Blitter.packRgb(color));

                color = Blitter.newTriple(0, 0, 0);

                ((Material) refs[0]).setColor(0x1000, Blitter.packRgb(color));

                ((Material) refs[0]).setShininess(0.0f);

                return;

            case 143:
                // In type 143, values 0 to 2 are 0. refs[0] is a Quaternion built from 65536, a
                // zero triple and 16, refs[2] is a triple of 65536, and dirty is 1. refs[3] is a
                // full type-22 scene, which replaces thesimspool.background. refs[4] is a type-209
                // node with its own zero triple, and refs[1] one more zero triple.
                thesimspool.allocArrays((short) 143, 5, 0, 3, this);
                values[0] = 0;
                values[1] = 0;
                values[2] = 0;

                orientation = new Quaternion(65536, new Entity(0, 0, 0, 132), 16);
                refs[0] = orientation;

                child = new Entity(65536, 65536, 65536, 132);
                refs[2] = child;

                dirty = 1;

                child = new Entity(22);
                refs[3] = child;

                child = new Entity(209);
                refs[4] = child;

                new Quaternion();
                child = new Entity(132);
                refs[1] = child;

                return;

            case 144:
                thesimspool.allocArrays((short) 144, 2, 0, 1, this);
                // Types 144 and 156 run allocateTransform. Entity(short[] params) builds type 156
                // and then stores params in refs[2].
                Blitter.allocateTransform(this);
                return;

            case 145:
                thesimspool.allocArrays((short) 145, 2, 0, 0, this);
                return;

            case 146:
                thesimspool.allocArrays((short) 146, 0, 0, 0, this);
                return;

            case 147:
                thesimspool.allocArrays((short) 147, 0, 0, 1, this);
                dirty = 1;
                return;

            case 148:
                thesimspool.allocArrays((short) 148, 1, 0, 0, this);
                thesimspool.createVector(0, 32, this);
                return;

            case 150:
                // Type 150 keeps parallel 81-slot Entity and int arrays in refs[1] and refs[2],
                // with values[0] = -1. refs[0] is a type-233 node named by ActorMotion.duplicate,
                // which combines the buffer of the ActorMotion made from "gamelib" with an empty
                // ActorMotion. That branch copies the name and calls Blitter.ensureChild.
                thesimspool.allocArrays((short) 150, 3, 0, 1, this);

                refs[1] = null;
                refs[2] = null;
                values[0] = -1;

                ActorMotion copy = new ActorMotion();

                ActorMotion libName = Quaternion.fromString("gamelib");

                libName = ActorMotion.duplicate(libName.buffer, copy);

                child = new Entity(libName, 233);
                refs[0] = child;
                refs[1] = new Entity[81];
                refs[2] = new int[81];
                return;

            case 151:
                thesimspool.allocArrays((short) 151, 2, 0, 0, this);
                // Quaternion.activate prepares types 151, 172, 203, 206 and 249. Types 172 and 203
                // add a zero-transform copy in refs[2], type 206 adds a Quaternion built from
                // Blitter.newRenderState, and type 249 adds a triple of 65536.
                Quaternion.activate(this);
                return;

            case 154:
                thesimspool.allocArrays((short) 154, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                // flag is forced to 0 after setMode(1) has run.
                flag = 0;
                return;

            case 155:
                thesimspool.allocArrays((short) 155, 5, 6, 0, this);
                ActorMotion.setReady(this);
                index = -1;
                // weights[5], the last of six, is stored as the short -1.
                weights[5] = (short) (-1);
                return;

            case 156:
                thesimspool.allocArrays((short) 156, 3, 0, 1, this);
                Blitter.allocateTransform(this);
                return;

            case 159:
                thesimspool.allocArrays((short) 159, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;
                return;

            case 160:
                thesimspool.allocArrays((short) 160, 3, 0, 1, this);
                Quaternion.clearState(this);
                return;

            case 161:
                thesimspool.allocArrays((short) 161, 1, 0, 2, this);
                refs[0] = null;
                values[0] = 32;
                return;

            case 162:
                // weights[1] is 1 here after setReady. Type 224 instead ends with weights[1] at 0
                // and weights[4] at 1.
                thesimspool.allocArrays((short) 162, 8, 3, 2, this);
                ActorMotion.setReady(this);
                index = -1;
                weights[1] = (short) 1;
                return;

            case 168:
                thesimspool.allocArrays((short) 168, 1, 0, 2, this);
                values[0] = 81;
                return;

            case 169:
                thesimspool.allocArrays((short) 169, 1, 0, 0, this);
                // Type 169 holds a type-239 child, which has three refs: an empty String in
                // refs[1] and null in refs[0].
                child = new Entity(239);
                refs[0] = child;
                return;

            case 170:
                thesimspool.allocArrays((short) 170, 0, 0, 0, this);
                return;

            case 172:
                thesimspool.allocArrays((short) 172, 3, 0, 0, this);
                Quaternion.activate(this);

                zeroTransform = Quaternion.newZeroTransform();

                child = new Entity(zeroTransform, 132);
                refs[2] = child;
                return;

            case 173:
            case 247:
                // Type 247 is what new Entity(173) yields. Entity(source, 173) builds the 20-ref
                // type 173, with its own initAvatar call and many children.
                thesimspool.allocArrays((short) 247, 7, 0, 5, this);
                thesimspool.initAvatar(this);
                return;

            case 174:
                thesimspool.allocArrays((short) 174, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;

                return;

            case 175:
                // Type 175 holds 16 empty ActorMotion slots in refs[1]. The type-173 branch of
                // Entity(Entity, int) keeps one of these in refs[8].
                thesimspool.allocArrays((short) 175, 4, 0, 0, this);
                refs[1] = new ActorMotion[16];

                for (int i = 0; i < ((ActorMotion[]) refs[1]).length; i++)
                    ((ActorMotion[]) refs[1])[i] = null;

                return;

            case 176:
                thesimspool.allocArrays((short) 176, 2, 0, 0, this);
                refs[1] = null;
                flag = 255;

                child = new Entity(223);
                refs[0] = child;

                // level is derived from flag: 255 * 256 = 65280, and 65280 >> 8 = 255, so level
                // also ends at 255.
                level = (short) (flag * 256 >> 8);

                // The static cameraNode must already exist with at least two refs. This write
                // points its refs[1] at this node, so it holds the most recently built type-176
                // node. Type 235 also writes into cameraNode, to its values[0].
                thesimspool.cameraNode.refs[1] = this;

                // refs[1] is null at first and ends as a one-entry array holding a type-23 node,
                // which in turn wraps a type-25 node with layer 255.
                Entity sounds[] = new Entity[1];


                for (int i = 0; i < 1; i++)
                    sounds[i] = new Entity(23);

                refs[1] = sounds;

                return;

            case 178:
                thesimspool.allocArrays((short) 178, 1, 0, 3, this);
                refs[0] = null;
                values[1] = 17;
                return;

            case 180:
                thesimspool.allocArrays((short) 180, 2, 0, 0, this);
                ActorMotion.setReady(this);
                return;

            case 182:
                // Two zero triples. Entity(first, second, 182) copies the two given triples
                // instead, and Entity(source, 182) copies source's refs[1] and refs[0].
                thesimspool.allocArrays((short) 182, 2, 0, 0, this);

                child = new Entity(132);
                refs[1] = child;

                child = new Entity(132);
                refs[0] = child;

                return;

            case 183:
                thesimspool.allocArrays((short) 183, 19, 0, 12, this);
                thesimspool.initPages(this);
                ActorMotion.setReady(this);
                return;

            case 185:
                thesimspool.allocArrays((short) 185, 0, 0, 0, this);
                return;

            case 186:
                thesimspool.allocArrays((short) 186, 0, 0, 1, this);
                dirty = 1;
                return;

            case 187:
                thesimspool.allocArrays((short) 187, 1, 0, 1, this);
                refs[0] = null;
                values[0] = 0;
                return;

            case 188:
                // values[1] and values[0] are overwritten after initChild with -2 and 2457675.
                // Type 232 does the same, with -1 in values[2] and 2424906 in values[0].
                thesimspool.allocArrays((short) 188, 2, 0, 2, this);
                GameScreen.initChild(this);

                values[1] = -2;
                values[0] = 2457675;
                return;

            case 189:
                thesimspool.allocArrays((short) 189, 0, 0, 0, this);
                return;

            case 190:
                thesimspool.allocArrays((short) 190, 0, 0, 0, this);
                return;

            case 191:
                thesimspool.allocArrays((short) 191, 0, 0, 0, this);
                return;

            case 192:
                thesimspool.allocArrays((short) 192, 3, 0, 0, this);
                ActorMotion.setReady(this);
                refs[2] = new short[3];
                return;

            case 193:
                thesimspool.allocArrays((short) 193, 2, 0, 0, this);
                return;

            case 196:
                // In type 196, refs[1] holds seven type-226 nodes, each with a type-137 child, and
                // values[0] is -1. refs[5] is an eight-slot Entity array filled by the chains
                // below.
                thesimspool.allocArrays((short) 196, 9, 0, 1, this);

                refs[1] = new Entity[7];
                refs[5] = new Entity[8];

                values[0] = -1;

                for (int i = 0; i < ((Entity[]) refs[1]).length; i++)
                    ((Entity[]) refs[1])[i] = null;

                for (int i = 0; i < 7; i++)
                    ((Entity[]) refs[1])[i] = new Entity(226);

                // The slots of refs[5] are filled in the order 0, 1, 2, 5, 6, 3, 4, 7. Every head
                // gets appendInt and then appendIndex, using the pairs (0, 3), (0, 4), (1, 5) or
                // (2, 6). A two-link chain from createNodeChain(2, ...) must have its second link
                // in refs[0], and that link always gets (0, 3).
                Entity link = GameScreen.createNodeChain(1, false, this);
                ((Entity[]) refs[5])[0] = link;
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(3, link);

                link = GameScreen.createNodeChain(2, true, this);
                ((Entity[]) refs[5])[1] = link;
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(3, link);
                link = (Entity) link.refs[0];
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(3, link);

                link = GameScreen.createNodeChain(1, true, this);
                ((Entity[]) refs[5])[2] = link;
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(4, link);

                link = GameScreen.createNodeChain(1, false, this);
                ((Entity[]) refs[5])[5] = link;
                Blitter.appendInt(1, link);
                thesimspool.appendIndex(5, link);

                link = GameScreen.createNodeChain(1, false, this);
                ((Entity[]) refs[5])[6] = link;
                Blitter.appendInt(2, link);
                thesimspool.appendIndex(6, link);

                link = GameScreen.createNodeChain(2, true, this);
                ((Entity[]) refs[5])[3] = link;
                Blitter.appendInt(1, link);
                thesimspool.appendIndex(5, link);
                link = (Entity) link.refs[0];
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(3, link);

                link = GameScreen.createNodeChain(2, true, this);
                ((Entity[]) refs[5])[4] = link;
                Blitter.appendInt(2, link);
                thesimspool.appendIndex(6, link);
                link = (Entity) link.refs[0];
                Blitter.appendInt(0, link);
                thesimspool.appendIndex(3, link);

                link = GameScreen.createNodeChain(1, false, this);
                ((Entity[]) refs[5])[7] = link;
                Blitter.appendInt(1, link);
                thesimspool.appendIndex(5, link);
                return;

            case 198:
                // Type 198 holds seven three-int arrays, refs[0] with 11 ints, refs[1] with 12 and
                // a 3×3 grid in refs[9]. Quaternion.update runs once all ten refs are present.
                thesimspool.allocArrays((short) 198, 10, 0, 4, this);

                refs[3] = new int[3];
                refs[2] = new int[3];
                refs[4] = new int[3];
                refs[6] = new int[3];
                refs[7] = new int[3];
                refs[5] = new int[3];
                refs[0] = new int[11];

                refs[9] = new int[3][3];

                refs[8] = new int[3];
                refs[1] = new int[12];

                Quaternion.update(this);

                return;

            case 199:
                // Both three-int arrays, refs[1] and refs[2], start with every entry at -1.
                // refs[0] is not set here.
                thesimspool.allocArrays((short) 199, 3, 0, 0, this);

                refs[1] = new int[3];
                refs[2] = new int[3];

                for (int i = 0; i < ((int[]) refs[1]).length; i++)
                    ((int[]) refs[1])[i] = -1;

                for (int i = 0; i < ((int[]) refs[2]).length; i++)
                    ((int[]) refs[2])[i] = -1;

                return;

            case 200:
                thesimspool.allocArrays((short) 200, 1, 0, 1, this);
                // Type 200 holds in refs[0] an M3G VertexBuffer made by its no-argument
                // constructor, and values[0] = 4.
                values[0] = 4;

                refs[0] = new VertexBuffer();
                return;

            case 201:
                thesimspool.allocArrays((short) 201, 1, 0, 0, this);
                thesimspool.createVector(0, 32, this);

                return;

            case 202:
                // Type 202 differs from the other setReady layouts: index is 0, weights[0] is 1
                // and weights[1] is 255, with an ActorMotion in refs[3].
                thesimspool.allocArrays((short) 202, 6, 3, 0, this);
                ActorMotion.setReady(this);

                index = 0;

                refs[3] = new ActorMotion();

                weights[0] = 1;
                weights[1] = (short) 255;

                return;

            case 203:
                thesimspool.allocArrays((short) 203, 3, 0, 0, this);
                Quaternion.activate(this);

                zeroTransform = Quaternion.newZeroTransform();

                child = new Entity(zeroTransform, 132);
                refs[2] = child;
                return;

            case 205:
                thesimspool.allocArrays((short) 205, 0, 0, 1, this);
                dirty = 1;
                return;

            case 206:
                thesimspool.allocArrays((short) 206, 3, 0, 0, this);
                Quaternion.activate(this);

                orientation = new Quaternion(Blitter.newRenderState());

                refs[2] = orientation;
                return;

            case 207:
                thesimspool.allocArrays((short) 207, 5, 0, 1, this);
                Quaternion.clearState(this);
                // The same call sequence as type 117 with five refs; 0x9040 equals 36928.
                thesimspool.indexBuffer = Quaternion.pair((short) 0, (short) 0);

                thesimspool.setLowWord(0x9040, this);
                return;

            case 208:
                thesimspool.allocArrays((short) 208, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 209:
                thesimspool.allocArrays((short) 209, 1, 0, 2, this);

                child = new Entity(132);
                refs[0] = child;

                values[0] = 0;
                values[1] = 0;
                return;

            case 210:
                // Two zero type-55 pairs. Entity(first, second, 210) and Entity(source, 210) copy
                // given pairs instead.
                thesimspool.allocArrays((short) 210, 2, 0, 0, this);

                child = new Entity(55);
                refs[1] = child;
                child = new Entity(55);
                refs[0] = child;

                return;

            case 211:
                thesimspool.allocArrays((short) 211, 2, 0, 2, this);

                return;

            case 212:
                // Type 212 has values[0] at 0, values[1] at -1 and a full type-53 child in
                // refs[0].
                thesimspool.allocArrays((short) 212, 1, 0, 2, this);

                values[0] = 0;
                values[1] = -1;

                child = new Entity(53);
                refs[0] = child;
                return;

            case 213:
                thesimspool.allocArrays((short) 213, 5, 1, 0, this);
                ActorMotion.setReady(this);
                index = -1;
                return;

            case 219:
                thesimspool.allocArrays((short) 219, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;
                return;

            case 220:
                // Type 220 runs initScene with 30 refs and stops there. It has none of the child
                // nodes, Camera, Graphics3D or Background that type 22 adds.
                thesimspool.allocArrays((short) 220, 30, 0, 3, this);
                thesimspool.initScene(this);

                return;

            case 214:
                thesimspool.allocArrays((short) 214, 0, 0, 0, this);
                return;

            case 215:
                thesimspool.allocArrays((short) 215, 0, 0, 1, this);
                dirty = 1;
                return;

            case 217:
                thesimspool.allocArrays((short) 217, 2, 0, 4, this);
                Quaternion.initState(this);
                return;

            case 222:
                thesimspool.allocArrays((short) 222, 2, 0, 1, this);
                return;

            case 223:
                // Parallel four-slot arrays: Entity in refs[0] and int in refs[1]. Type 176 keeps
                // one of these in refs[0].
                thesimspool.allocArrays((short) 223, 2, 0, 1, this);
                refs[0] = new Entity[4];
                refs[1] = new int[4];
                return;

            case 224:
                // After setReady, index is -1, values[2] and values[3] are -1 and weights[4] is 1.
                // weights[1] ends at 0 because the second write to it comes last.
                thesimspool.allocArrays((short) 224, 8, 5, 4, this);
                ActorMotion.setReady(this);
                index = -1;
                weights[1] = (short) 1;
                values[2] = -1;
                values[3] = -1;
                weights[4] = (short) 1;
                weights[1] = (short) 0;
                return;

            case 226:
                // Type 226 keeps a type-137 child in refs[1], which holds one growable Vector and
                // values[1] at 65536.
                thesimspool.allocArrays((short) 226, 5, 0, 1, this);
                child = new Entity(137);
                refs[1] = child;
                return;

            case 227:
                thesimspool.allocArrays((short) 227, 0, 0, 0, this);
                return;

            case 228:
                thesimspool.allocArrays((short) 228, 19, 0, 7, this);
                thesimspool.initPages(this);
                return;

            case 229:
                thesimspool.allocArrays((short) 229, 1, 0, 0, this);

                refs[0] = null;
                dirty = 5;

                short[] defaults = new short[5];

                defaults[0] = 4;
                defaults[1] = 5;
                defaults[2] = 6;
                defaults[3] = 8;
                defaults[4] = 9;

                // The five shorts are copied into a new array, so defaults is not shared. dirty was
                // set to 5 above, matching the entry count.
                refs[0] = new short[5];

                for (int i = 0; i < 5; i++)
                    ((short[]) refs[0])[i] = defaults[i];

                return;

            case 230:
                thesimspool.allocArrays((short) 230, 5, 0, 8, this);
                flag = 0;
                values[1] = -1;
                return;

            case 232:
                // refs[2] is set to null and later to a five-int array, so it ends holding that
                // array.
                thesimspool.allocArrays((short) 232, 3, 0, 3, this);
                GameScreen.initChild(this);
                refs[2] = null;
                values[2] = -1;
                values[0] = 2424906;
                refs[2] = new int[5];
                return;

            case 234:
                thesimspool.allocArrays((short) 234, 4, 0, 2, this);
                return;

            case 236:
                // Sixteen type-261 nodes are built with -1. Each slot is then replaced by a node
                // carrying its own number, because the sixteen assignments below cover indices 0
                // to 15 once each. Those numbers form a permutation of 0 to 15: for example, slot
                // 0 ends with 4, slot 8 with 15 and slot 13 with 0.
                thesimspool.allocArrays((short) 236, 1, 0, 0, this);

                Entity entries[] = new Entity[16];

                for (int i = 0; i < 16; i++)
                    entries[i] = new Entity(261);

                refs[0] = entries;

                ((Entity[]) refs[0])[8] = new Entity(15, 261);
                ((Entity[]) refs[0])[15] = new Entity(14, 261);
                ((Entity[]) refs[0])[7] = new Entity(13, 261);
                ((Entity[]) refs[0])[9] = new Entity(12, 261);
                ((Entity[]) refs[0])[14] = new Entity(11, 261);
                ((Entity[]) refs[0])[10] = new Entity(10, 261);
                ((Entity[]) refs[0])[3] = new Entity(9, 261);
                ((Entity[]) refs[0])[6] = new Entity(8, 261);
                ((Entity[]) refs[0])[5] = new Entity(7, 261);
                ((Entity[]) refs[0])[4] = new Entity(6, 261);
                ((Entity[]) refs[0])[1] = new Entity(5, 261);
                ((Entity[]) refs[0])[0] = new Entity(4, 261);
                ((Entity[]) refs[0])[2] = new Entity(3, 261);
                ((Entity[]) refs[0])[12] = new Entity(2, 261);
                ((Entity[]) refs[0])[11] = new Entity(1, 261);
                ((Entity[]) refs[0])[13] = new Entity(0, 261);

                // Quaternion.update runs once all sixteen replacements are in refs[0].
                Quaternion.update(this);

                return;

            case 237:
                // In type 237, dirty is -1, refs[4] holds seven type-234 nodes with four refs and
                // two values each, and refs[1] holds a type-226 node. Entity(..., 141) builds one
                // of these and passes it to thesimspool.handleState.
                thesimspool.allocArrays((short) 237, 11, 0, 0, this);
                refs[4] = new Entity[7];
                dirty = -1;

                for (int i = 0; i < 7; i++)
                    ((Entity[]) refs[4])[i] = new Entity(234);

                child = new Entity(226);
                refs[1] = child;
                return;

            case 244:
                thesimspool.allocArrays((short) 244, 7, 0, 6, this);
                thesimspool.initAvatar(this);
                values[4] = 1;
                return;

            case 238:
                thesimspool.allocArrays((short) 238, 0, 0, 1, this);
                dirty = 1;
                return;

            case 239:
                thesimspool.allocArrays((short) 239, 3, 0, 0, this);

                String text = new String();
                refs[1] = text;
                refs[0] = null;
                return;

            case 240:
                thesimspool.allocArrays((short) 240, 0, 0, 3, this);
                dirty = 1;
                return;

            case 241:
                thesimspool.allocArrays((short) 241, 1, 0, 2, this);
                refs[0] = null;
                values[0] = 32;
                return;

            case 242:
                thesimspool.allocArrays((short) 242, 1, 0, 0, this);

                // Type 242 wraps an M3G CompositingMode. Alpha is set to 0 through Blitter, alpha
                // writes are switched off, and the depth offset is set to 0, 0 through
                // ActorMotion. A blend flag of 0 is set through thesimspool, and color writes,
                // depth test and depth writes are all switched on.
                refs[0] = new CompositingMode();

                Blitter.setAlpha(0, this);
                ((CompositingMode) refs[0]).setAlphaWriteEnable(false);
                ActorMotion.setDepthOffset(0, 0, this);
                thesimspool.setBlendFlag(0, this);

                ((CompositingMode) refs[0]).setColorWriteEnable(true);
                ((CompositingMode) refs[0]).setDepthTestEnable(true);
                ((CompositingMode) refs[0]).setDepthWriteEnable(true);
                return;

            case 249:
                thesimspool.allocArrays((short) 249, 3, 0, 0, this);
                Quaternion.activate(this);

                child = new Entity(65536, 65536, 65536, 132);

                refs[2] = child;
                return;

            case 250:
                thesimspool.allocArrays((short) 250, 19, 0, 7, this);
                thesimspool.initPages(this);
                return;

            case 251:
                thesimspool.allocArrays((short) 251, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 253:
                thesimspool.allocArrays((short) 253, 21, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 254:
                // Type 254 keeps parallel 16-slot arrays, Entity in refs[2] and int in refs[3],
                // both cleared, with values[0] = -1.
                thesimspool.allocArrays((short) 254, 4, 0, 2, this);
                refs[2] = new Entity[16];
                refs[3] = new int[16];

                values[0] = -1;

                for (int i = 0; i < ((Entity[]) refs[2]).length; i++)
                    ((Entity[]) refs[2])[i] = null;

                for (int i = 0; i < ((int[]) refs[3]).length; i++)
                    ((int[]) refs[3])[i] = 0;

                return;

            case 255:
                thesimspool.allocArrays((short) 255, 19, 0, 9, this);
                GameScreen.setMode(1, this);
                return;

            case 256:
                thesimspool.allocArrays((short) 256, 0, 0, 0, this);
                return;

            case 258:
                thesimspool.allocArrays((short) 258, 0, 0, 0, this);
                return;

            case 259:
                thesimspool.allocArrays((short) 259, 5, 0, 0, this);

                child = new Entity(213);
                refs[4] = child;

                ((Entity) refs[4]).refs[4] = this;

                return;

            case 261:
                thesimspool.allocArrays((short) 261, 0, 0, 1, this);
                values[0] = -1;
                return;

            case 262:
                thesimspool.allocArrays((short) 262, 1, 0, 0, this);

                refs[0] = new int[3];
                for (int i = 0; i < ((int[]) refs[0]).length; i++)
                    ((int[]) refs[0])[i] = 0;

                return;

            case 263:
                thesimspool.allocArrays((short) 263, 2, 0, 0, this);


                // Two type-195 groups go into refs[0] and refs[1]. Each name comes from
                // ActorMotion.duplicate, applied to the prefix built on the string "a" and the
                // buffer of new ActorMotion(1) or new ActorMotion(2). Each group also gets a fresh
                // array from createDefaultEntries(this) and a count of 4.
                ActorMotion prefix = new ActorMotion();

                prefix = new ActorMotion(ActorMotion.duplicate(Quaternion.fromString("a").buffer, prefix));
                Entity group = new Entity(ActorMotion.duplicate(new ActorMotion(1).buffer, prefix), ActorMotion.createDefaultEntries(this), 4, 195);

                refs[0] = group;
                group = new Entity(ActorMotion.duplicate(new ActorMotion(2).buffer, prefix), ActorMotion.createDefaultEntries(this), 4, 195);

                refs[1] = group;

                return;

            case 264:
                // Type 264 holds two four-slot Entity arrays, both cleared, and values[0] = -2.
                // Type 173 keeps one of these in refs[12].
                thesimspool.allocArrays((short) 264, 5, 0, 1, this);

                refs[2] = new Entity[4];
                refs[1] = new Entity[4];

                values[0] = -2;

                for (int i = 0; i < ((Entity[]) refs[2]).length; i++)
                    ((Entity[]) refs[2])[i] = null;

                for (int i = 0; i < ((Entity[]) refs[1]).length; i++)
                    ((Entity[]) refs[1])[i] = null;

                return;

            case 265:
                thesimspool.allocArrays((short) 265, 0, 0, 0, this);
                return;

            case 266:
                thesimspool.allocArrays((short) 266, 0, 0, 0, this);
                return;

            case 267:
                thesimspool.allocArrays((short) 267, 1, 0, 0, this);

                // Type 267 wraps an M3G Fog. Its color is set to black through applyColor and its
                // mode through Quaternion.setFogMode(0). Its density is 1/65536, about 0.0000153.
                refs[0] = new Fog();

                thesimspool.applyColor(Blitter.newTriple(0, 0, 0), this);
                Quaternion.setFogMode(0, this);
                ((Fog) refs[0]).setDensity(1.0f / 65536.0f);

                return;

            case 269:
                thesimspool.allocArrays((short) 269, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;
                return;

            default:
                thesimspool.allocArrays((short) 270, 1, 0, 3, this);

                refs[0] = null;
                values[1] = 17;
                return;
        }
    }

    public Entity(int first, int second, int code)
    {
        // Types 104, 125, 148 and 201 pass first and second to createVector, and type 55 stores
        // them as its pair. Type 60 keeps second in values[0] and, when first is nonzero, an int
        // array of length first; a negative first throws NegativeArraySizeException.
        switch (code)
        {
            case 201:
                thesimspool.allocArrays((short) 201, 1, 0, 0, this);
                thesimspool.createVector(first, second, this);
                return;

            case 104:
                thesimspool.allocArrays((short) 104, 1, 0, 0, this);
                thesimspool.createVector(first, second, this);
                return;

            case 60:
                thesimspool.allocArrays((short) 60, 1, 0, 2, this);
                refs[0] = null;
                values[0] = second;

                if (first != 0)
                    refs[0] = new int[first];

                return;

            case 55:
                thesimspool.allocArrays((short) 55, 0, 0, 2, this);
                values[0] = first;
                values[1] = second;
                return;

            case 125:
                thesimspool.allocArrays((short) 125, 1, 0, 0, this);
                thesimspool.createVector(first, second, this);
                return;

            case 148:
                thesimspool.allocArrays((short) 148, 1, 0, 0, this);
                thesimspool.createVector(first, second, this);
                return;

            default:
                // Any other code builds type 246, with 25 refs and 11 values filled by
                // initEntity(first, second). The type-101 branch of Entity(Entity, int) calls
                // initEntity on its own larger layout.
                thesimspool.allocArrays((short) 246, 25, 0, 11, this);
                thesimspool.initEntity(first, second, this);
                return;
        }
    }

    public Entity(int value, int code)
    {
        switch (code)
        {
            case 75:
                // The full type 75, with 33 refs and 14 values; the form without a value gives
                // type 7 instead. After initSlots, refs[29] gets five empty slots, values[13]
                // keeps value, and values[10] and values[11] start at -1.
                thesimspool.allocArrays((short) 75, 33, 0, 14, this);
                thesimspool.initSlots(this);

                refs[29] = new Entity[5];

                values[13] = value;

                values[10] = -1;
                values[11] = -1;
                return;

            case 74:
                thesimspool.allocArrays((short) 74, 0, 0, 16, this);
                values[0] = 0;
                values[4] = 0;
                values[8] = 0;
                values[12] = 0;
                values[1] = 0;
                values[5] = 0;
                values[9] = 0;
                values[13] = 0;
                values[2] = 0;
                values[6] = 0;
                values[10] = 0;
                values[14] = 0;
                values[3] = 0;
                values[7] = 0;
                values[11] = 0;
                values[15] = 0;

                // Same as new Entity(74), plus the mask bits from value.
                thesimspool.setMaskBits(value, this);
                return;

            case 132:
                thesimspool.allocArrays((short) 132, 0, 0, 3, this);
                values[0] = value;
                values[1] = value;
                values[2] = value;
                return;

            case 261:
                thesimspool.allocArrays((short) 261, 0, 0, 1, this);
                values[0] = value;
                return;

            case 204:
                thesimspool.allocArrays((short) 204, 1, 0, 2, this);
                refs[0] = null;
                // value sits in the low bits beside 0x05000000, so value must stay below 2^24 or it
                // spills into the top byte. value = 16 gives 0x05000010. A negative value makes the
                // byte array below throw NegativeArraySizeException.
                values[1] = 0x05000000 | value;
                refs[0] = new byte[value];
                return;

            // Types 35 and 78 both call ActorMotion.initState(value); type 78 goes on to build
            // children.
            case 35:
                thesimspool.allocArrays((short) 35, 2, 0, 2, this);
                ActorMotion.initState(value, this);
                return;

            case 2:
                thesimspool.allocArrays((short) 2, 2, 0, 0, this);
                ActorMotion.initNode(value, this);
                return;

            // Type 56 here has six refs, two weights and two values, filled by initLayer(value).
            // new Entity(56) gives the smaller type 19 instead.
            case 56:
                thesimspool.allocArrays((short) 56, 6, 2, 2, this);
                thesimspool.initLayer(value, this);
                return;

            case 78:
                thesimspool.allocArrays((short) 78, 9, 0, 3, this);
                ActorMotion.initState(value, this);

                // In type 78, refs[4] holds 78 type-121 nodes and refs[3] one more. refs[5] and
                // refs[6] hold two Blitter(18, 2) objects, values[2] is 1, and Quaternion.update
                // runs last.
                Entity entries[] = new Entity[78];

                for (int i = 0; i < 78; i++)
                    entries[i] = new Entity(121);
                refs[4] = entries;

                values[2] = 1;

                Blitter blitter = new Blitter(18, 2);
                refs[5] = blitter;

                blitter = new Blitter(18, 2);
                refs[6] = blitter;

                Entity child = new Entity(121);
                refs[3] = child;

                Quaternion.update(this);
                return;

            case 165:
                // Type 165 runs initLayer(value) on 17 refs, two weights and three values.
                // refs[10] and refs[11] get three empty slots each and refs[16] fifteen null
                // short-array rows. refs[7] gets a node of three zero ints, and values[2] is 0.
                thesimspool.allocArrays((short) 165, 17, 2, 3, this);
                thesimspool.initLayer(value, this);

                refs[10] = new Entity[3];
                refs[11] = new Entity[3];

                refs[16] = new short[15][];
                values[2] = 0;

                refs[7] = new Entity(262);

                for (int i = 0; i < ((Entity[]) refs[10]).length; i++)
                    ((Entity[]) refs[10])[i] = null;
                for (int i = 0; i < ((Entity[]) refs[11]).length; i++)
                    ((Entity[]) refs[11])[i] = null;

                return;

            case 115:
                thesimspool.allocArrays((short) 115, 2, 0, 0, this);
                Blitter.initEntityWithLevel(value, this);
                return;

            // Code 257 here is not the layout new Entity(257) builds. That one is filed under 40
            // with 18 refs and initPages; this one is filed under 257 with 19 refs and
            // GameScreen.setMode(value).
            default:
                thesimspool.allocArrays((short) 257, 19, 0, 9, this);
                GameScreen.setMode(value, this);
                return;
        }
    }

    public Entity(Entity translation, Quaternion rotation, int precision, int code)
    {
        // The code argument is not consulted. This always builds type 2 with two refs: refs[1]
        // holds the translation copy and refs[0] the Quaternion made from rotation.
        thesimspool.allocArrays((short) 2, 2, 0, 0, this);

        // translation is copied through the type-132 branch, which duplicates its three values, so
        // later changes to translation do not reach refs[1].
        refs[1] = new Entity(translation, 132);

        rotation = new Quaternion(rotation);
        refs[0] = rotation;

        // precision is cut to a byte before widening to short, so only -128 to 127 survive; 200
        // stores -56.
        dirty = (byte) precision;
    }

    public Entity(byte particleClass, int spawnX)
    {
        // Type 81 holds spawnX in values[0] and the byte particleClass, sign-extended, in dirty.
        // Its type-207 child in refs[0] replaces thesimspool.indexBuffer when built.
        thesimspool.allocArrays((short) 81, 1, 0, 1, this);

        values[0] = spawnX;

        dirty = particleClass;

        refs[0] = new Entity(207);
    }

    private Entity(int id, byte group, int code)
    {
        // Always type 30, whatever code is. values[0] takes id, refs[0] a type-132 copy of a zero
        // transform, and values[1] is 0. Case 24 of Entity(Entity, int) builds 16 of these with
        // ids 0 to 15, plus one with id 17 for refs[5].
        thesimspool.allocArrays((short) 30, 5, 0, 2, this);

        values[0] = id;

        Entity origin = new Entity(Quaternion.newZeroTransform(), 132);
        refs[0] = origin;

        values[1] = 0;
    }

    public Entity(ActorMotion first, ActorMotion second, int code)
    {
        thesimspool.allocArrays((short) 111, 2, 0, 1, this);

        // The copies land in swapped slots: first in refs[1], second in refs[0].
        refs[1] = new ActorMotion(first);

        refs[0] = new ActorMotion(second);
    }

    public Entity(ActorMotion name, int code)
    {
        switch (code)
        {
            default:
                // Any code other than 194 builds type 233: refs[2] is null, refs[1] a new
                // ActorMotion built from name, and Blitter.ensureChild then runs on this node.
                thesimspool.allocArrays((short) 233, 3, 0, 0, this);
                refs[2] = null;

                ActorMotion nameCopy = new ActorMotion(name);

                refs[1] = nameCopy;
                Blitter.ensureChild(this);

                return;

            case 194:
                // refs[0] is a four-byte array, and refs[1] is the ActorMotion that copyTo fills
                // with the path. The stream opens before isReady is checked. When it is not ready,
                // the values stay as allocArrays left them.
                thesimspool.allocArrays((short) 194, 3, 0, 5, this);
                refs[0] = new byte[4];

                ActorMotion resourcePath = new ActorMotion();

                refs[1] = resourcePath;

                resourcePath = (ActorMotion) refs[1];

                ActorMotion slash = GameScreen.ofChar((byte) 47);

                // Builds the resource path: '/' + name + '.'
                ActorMotion path = ActorMotion.duplicate(name.buffer, slash);

                ActorMotion dot = GameScreen.ofChar((byte) 46);

                ActorMotion.copyTo(ActorMotion.duplicate(dot.buffer, path), resourcePath);

                int size = 0;

                GameScreen.openResourceStream(0, this);

                if (GameScreen.isReady(this))
                {
                    // values[1] and values[4] hold 4096 only while the two ints are read; both are
                    // overwritten below, and values[2] advances by 8.
                    values[1] = 4096;

                    values[4] = values[1];

                    int size1 = GameScreen.readInt(this);
                    int size2 = GameScreen.readInt(this);

                    values[2] = values[2] + 8;

                    // The size is size2 when size1 is 0 and otherwise the smaller of the two. Thus
                    // size1 = 0 and size2 = 500 give 500, 300 and 500 give 300, and 700 and 500
                    // give 500.
                    if (size1 == 0)
                        size = size2;
                    else if (size2 < size1)
                        size = size2;
                    else
                        size = size1;

                    // values[3] and values[4] both end at the chosen size and values[1] at size2;
                    // seekTo(0) runs last.
                    values[4] = size;

                    values[1] = size2;
                    values[3] = size;

                    Blitter.seekTo(0, this);
                }
        }
    }

    public Entity(ActorMotion name, byte openMode, int capacity)
    {
        thesimspool.allocArrays((short) 68, 3, 0, 4, this);
        thesimspool.openBuffer(name, openMode, capacity, true, this);
    }

    public Entity(boolean active, int code)
    {
        switch (code)
        {
            case 105:
                thesimspool.allocArrays((short) 105, 10, 5, 7, this);
                thesimspool.initState(active, this);
                return;

            // Type 97 ignores active and builds exactly what new Entity(97) builds.
            case 97:
                thesimspool.allocArrays((short) 97, 22, 0, 7, this);
                thesimspool.initPages(this);
                return;

            // level holds active as 1 or 0. refs[25] and all six entries of refs[26] get type-262
            // nodes, while refs[27] stays all null.
            case 112:
                thesimspool.allocArrays((short) 112, 28, 0, 9, this);
                thesimspool.initSlots(this);

                refs[26] = new Entity[6];
                refs[27] = new ActorMotion[6];

                level = (short) (active ? 1 : 0);

                Entity child = new Entity(262);

                refs[25] = child;

                for (int i = 0; i < 6; i++)
                    ((Entity[]) refs[26])[i] = new Entity(262);

                return;

            case 245:
                thesimspool.allocArrays((short) 245, 19, 0, 9, this);
                GameScreen.setMode(1, this);

                // flag holds active as 1 or 0 after setMode(1). new Entity(245) builds the 18-ref
                // type 40 instead.
                flag = (short) (active ? 1 : 0);
                return;

            default:
                // Type 123, with dirty 1 for true and 0 for false; new Entity(123) gives the same
                // shape with 0.
                thesimspool.allocArrays((short) 123, 3, 0, 0, this);
                dirty = (short) (active ? 1 : 0);
                return;
        }
    }

    public Entity(int[] window, int code)
    {
        switch (code)
        {
            default:
                // Both layouts pass window to GameScreen.initBuffers. Type 107 has twelve refs
                // against eleven for the default type 5, and each has three weights and four
                // values.
                thesimspool.allocArrays((short) 5, 11, 3, 4, this);
                GameScreen.initBuffers(window, this);

                return;

            case 107:
                thesimspool.allocArrays((short) 107, 12, 3, 4, this);
                GameScreen.initBuffers(window, this);

                return;
        }
    }

    public Entity(short[] params)
    {
        thesimspool.allocArrays((short) 156, 3, 0, 1, this);
        Blitter.allocateTransform(this);

        // params is stored as given, after allocateTransform has run, so the caller's later writes
        // to it show through.
        refs[2] = params;
    }

    public Entity(int unused, Entity game, Entity screen, Entity view, int code)
    {
        // Every listed code files the node under that code, with three refs (four for 141), and
        // hands game, screen and view to Blitter.assignThree. Types 72, 141, 184, 8 and 243 then
        // add one extra step each.
        switch (code)
        {
            case 243:
                thesimspool.allocArrays((short) 243, 3, 0, 3, this);

                Blitter.assignThree(game, screen, view, this);

                values[1] = -1;

                return;

            case 72:
                thesimspool.allocArrays((short) 72, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                // Among these layouts, only type 72 sets dirty, to 1.
                dirty = 1;
                return;

            case 171:
                thesimspool.allocArrays((short) 171, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 225:
                thesimspool.allocArrays((short) 225, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 87:
                thesimspool.allocArrays((short) 87, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 141:
                thesimspool.allocArrays((short) 141, 4, 0, 1, this);

                Blitter.assignThree(game, screen, view, this);

                // Type 141's fourth ref is a type-237 node, which is passed to
                // thesimspool.handleState once stored.
                refs[3] = new Entity(237);

                thesimspool.handleState((Entity) refs[3]);

                return;

            case 184:
                thesimspool.allocArrays((short) 184, 3, 0, 1, this);

                Blitter.assignThree(game, screen, view, this);

                // Types 184 and 8 both end with their one value at -1; type 243 ends with
                // values[1] at -1.
                values[0] = -1;

                return;

            case 32:
                thesimspool.allocArrays((short) 32, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 197:
                thesimspool.allocArrays((short) 197, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 163:
                thesimspool.allocArrays((short) 163, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 268:
                thesimspool.allocArrays((short) 268, 3, 0, 1, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 100:
                thesimspool.allocArrays((short) 100, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 34:
                thesimspool.allocArrays((short) 34, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 158:
                thesimspool.allocArrays((short) 158, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 8:
                thesimspool.allocArrays((short) 8, 3, 0, 1, this);

                Blitter.assignThree(game, screen, view, this);

                values[0] = -1;

                return;

            case 164:
                thesimspool.allocArrays((short) 164, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

            case 166:
                thesimspool.allocArrays((short) 166, 3, 0, 0, this);

                Blitter.assignThree(game, screen, view, this);

                return;

        }
        // Reached only when code matched none of the cases above, since every case returns. The
        // node becomes type 20 with three refs.
        thesimspool.allocArrays((short) 20, 3, 0, 0, this);

        Blitter.assignThree(game, screen, view, this);
    }

    /**
     * owner is kept by reference in refs[0], and the other five triples are copied into type-132
     * entities. The default layout, code 157, has 18 refs and adds a negated shifted vector, a
     * mask and more blank triples. Code 135 has 13 refs and two zero transforms.
     */
    private Entity(Entity owner, Entity offset, Entity maxCorner, Entity minCorner, Entity extent, Entity multiplier, int code)
    {
        switch (code)
        {
            default:
                // The default layout, type 157, has 18 refs, and values[0] is 65536, which is 1.0
                // in 16.16. refs[14] copies Blitter.negatedCopy of getChildBuffer(16), and
                // refs[17] copies thesimspool.unitXVector(16). refs[4], refs[5], refs[8] to
                // refs[11], refs[13], refs[15] and refs[16] are fresh zero triples, and refs[1] is
                // a new Quaternion.
                thesimspool.allocArrays((short) 157, 18, 0, 1, this);

                refs[0] = owner;
                values[0] = 65536;

                refs[6] = new Entity(maxCorner, 132);

                refs[7] = new Entity(minCorner, 132);

                refs[3] = new Entity(offset, 132);

                refs[12] = new Entity(multiplier, 132);

                refs[2] = new Entity(extent, 132);

                refs[14] = new Entity(Blitter.negatedCopy(Blitter.getChildBuffer(16)), 132);

                refs[17] = new Entity(thesimspool.unitXVector(16), 132);

                refs[5] = new Entity(132);

                refs[4] = new Entity(132);

                refs[1] = new Quaternion();

                refs[10] = new Entity(132);

                refs[9] = new Entity(132);

                refs[11] = new Entity(132);

                refs[15] = new Entity(132);

                refs[16] = new Entity(132);

                refs[8] = new Entity(132);

                refs[13] = new Entity(132);

                // scaleToFrustumAlt runs only when the mode field equals 135; otherwise
                // scaleToFrustum runs. Both layouts use the same test.
                if (mode != 135)
                    thesimspool.scaleToFrustum(this);
                else
                    thesimspool.scaleToFrustumAlt(this);

                return;

            case 135:
                // Type 135 has 13 refs: the five copied triples, zero-transform copies in refs[11]
                // and refs[12], zero triples in refs[4], refs[5], refs[9] and refs[10], and a
                // Quaternion in refs[1]. The caller's multiplier goes to refs[8] here but to
                // refs[12] in type 157.
                thesimspool.allocArrays((short) 135, 13, 0, 1, this);

                refs[0] = owner;
                values[0] = 65536;

                refs[6] = new Entity(maxCorner, 132);

                refs[7] = new Entity(minCorner, 132);

                refs[3] = new Entity(offset, 132);

                refs[8] = new Entity(multiplier, 132);

                refs[2] = new Entity(extent, 132);

                refs[11] = new Entity(Quaternion.newZeroTransform(), 132);

                refs[12] = new Entity(Quaternion.newZeroTransform(), 132);

                refs[5] = new Entity(132);

                refs[4] = new Entity(132);

                refs[1] = new Quaternion();

                refs[9] = new Entity(132);

                refs[10] = new Entity(132);

                if (mode != 135)
                    thesimspool.scaleToFrustum(this);
                else
                    thesimspool.scaleToFrustumAlt(this);
        }
    }

    public Entity(int x, int y, int z, int code)
    {
        // Always type 132, whatever code is, holding the three given numbers.
        thesimspool.allocArrays((short) 132, 0, 0, 3, this);
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * This builds exactly what new Entity(source, code) builds.
     */
    public Entity(Entity source, Quaternion[] unused, int code, boolean marker)
    {
        this(source, code);
    }

    public Entity(Entity first, Entity second, int code)
    {
        switch (code)
        {
            case 182:
                thesimspool.allocArrays((short) 182, 2, 0, 0, this);

                // Type 182 copies the triple values out of first and second, so later changes to
                // them do not reach this node. Type 210 copies pairs the same way.
                Entity firstCopy = new Entity(first, 132);
                refs[1] = firstCopy;

                Entity secondCopy = new Entity(second, 132);
                refs[0] = secondCopy;

                return;

            case 210:
                thesimspool.allocArrays((short) 210, 2, 0, 0, this);

                Entity firstPair = new Entity(first, 55);
                refs[1] = firstPair;

                Entity secondPair = new Entity(second, 55);
                refs[0] = secondPair;

                return;

            default:
                // Any other code builds type 58, which keeps first in refs[1] and second in
                // refs[0] by reference. It also holds two 27-int tables from Blitter.zeroedArray
                // in refs[2] and refs[3].
                thesimspool.allocArrays((short) 58, 4, 0, 0, this);

                int[] table1 = Blitter.zeroedArray(27);
                refs[2] = table1;

                int[] table2 = Blitter.zeroedArray(27);
                refs[3] = table2;

                refs[1] = first;
                refs[0] = second;
                return;
        }
    }

    public Entity(ActorMotion first, ActorMotion second, ActorMotion third, ActorMotion fourth, ActorMotion fifth, Entity owner, int code)
    {
        // Type 152 has four refs. owner is kept by reference in refs[0], and new ActorMotion
        // objects made from first, fifth and third go to refs[1], refs[2] and refs[3].
        thesimspool.allocArrays((short) 152, 4, 0, 0, this);

        ActorMotion firstCopy = new ActorMotion(first);
        refs[1] = firstCopy;

        new ActorMotion(second);

        ActorMotion fifthCopy = new ActorMotion(fifth);
        refs[2] = fifthCopy;

        new ActorMotion(fourth);

        ActorMotion thirdCopy = new ActorMotion(third);
        refs[3] = thirdCopy;

        refs[0] = owner;
    }

    /**
     * Codes 55, 132, 182 and 210 copy from source. 3 and 24 hand source to
     * GameScreen.setupContainer, and the rest keep source itself in a ref slot.
     */
    public Entity(Entity source, int code)
    {
        Entity child;

        switch (code)
        {
            case 3:
                // Type 3, with 31 refs and one weight, is set up entirely by setupContainer from
                // source; new Entity(3) gives type 231 instead.
                thesimspool.allocArrays((short) 3, 31, 1, 0, this);
                GameScreen.setupContainer(source, this);
                return;

            case 24:
            {
                // Type 24 has 38 refs and two weights. Once setupContainer has run, refs[35] gets
                // 32 empty slots and weights[1] is set to 1.
                thesimspool.allocArrays((short) 24, 38, 2, 0, this);
                GameScreen.setupContainer(source, this);

                refs[35] = new Entity[32];
                weights[1] = 1;

                // refs[7] must already hold an Entity array of at least 16 entries from
                // GameScreen.setupContainer, or this loop throws. Groups run 0 to 8 for i up to 8, then 1 to
                // 7 for i = 9 to 15. So groups 1 to 7 get two entries each and groups 0 and 8 one.
                for (int i = 0; i < 16; i++)
                {
                    Entity[] slots = (Entity[]) refs[7];
                    byte group;

                    if (i >= 16)
                        group = 10;
                    else if (i < 9)
                        group = (byte) i;
                    else
                        group = (byte) (i - 8);

                    slots[i] = new Entity(i, group, 30);
                }

                // refs[5] gets one more type-30 node, with id 17 and group 10.
                child = new Entity(17, (byte) 10, 30);
                refs[5] = child;
                return;
            }

            case 55:
                thesimspool.allocArrays((short) 55, 0, 0, 2, this);
                values[0] = source.values[0];
                values[1] = source.values[1];
                return;

            case 89:
                // Type 89 has four refs and twelve values. refs[0] holds sixteen booleans cleared
                // to false, refs[2] is source itself and refs[1] a type-167 child built from this
                // node. Values 3, 4, 5, 8, 9 and 10 are set to 0, 18, 0, 1, 4 and 4.
                thesimspool.allocArrays((short) 89, 4, 0, 12, this);

                refs[0] = new boolean[16];
                refs[2] = source;

                values[9] = 4;
                values[10] = 4;
                values[4] = 18;
                values[3] = 0;
                values[5] = 0;
                values[8] = 1;

                // The child is built while this node is still being filled. The values above are
                // already in place when its Quaternion.update runs, but refs[3] is not yet set.
                child = new Entity(this, 167);
                refs[1] = child;

                for (int i = 0; i < 16; i++)
                    ((boolean[]) refs[0])[i] = false;

                // refs[3] is filled only when refs[2] is of kind 3 and the stage is 4 to 15;
                // otherwise it stays as allocArrays left it. Blitter.getCurrent().refs[9] and that
                // node's refs[8] must be non-null here.
                if (Quaternion.getValue((Entity) refs[2]) == 3)
                {
                    // The stage is getDepth of the parent of that refs[8] node. Stage 4 gives a
                    // type-77 child, 5 type 11, 6 type 240, and so on up to 15, which gives type
                    // 205.
                    switch (thesimspool.getDepth(Quaternion.getParent((Entity) ((Entity) Blitter.getCurrent().refs[9]).refs[8])))
                    {
                        case 4:
                            child = new Entity(77);
                            refs[3] = child;
                            return;

                        case 5:
                            child = new Entity(11);
                            refs[3] = child;
                            return;

                        case 6:
                            child = new Entity(240);
                            refs[3] = child;
                            return;

                        case 7:
                            child = new Entity(15);
                            refs[3] = child;
                            return;

                        case 8:
                            child = new Entity(109);
                            refs[3] = child;
                            return;

                        case 9:
                            child = new Entity(31);
                            refs[3] = child;
                            return;

                        case 10:
                            child = new Entity(38);
                            refs[3] = child;
                            return;

                        case 11:
                            child = new Entity(147);
                            refs[3] = child;
                            return;

                        case 12:
                            child = new Entity(186);
                            refs[3] = child;
                            return;

                        case 13:
                            child = new Entity(238);
                            refs[3] = child;
                            return;

                        case 14:
                            child = new Entity(98);
                            refs[3] = child;
                            return;

                        case 15:
                            child = new Entity(205);
                            refs[3] = child;
                            break;

                        default:
                            break;
                    }
                }
                return;

            case 96:
            {
                // Type 96 has one ref, source, and six values. values[2] copies source.slot,
                // values 0 and 1 share the start index, and values 3 and 4 share the end index.
                thesimspool.allocArrays((short) 96, 1, 0, 6, this);

                refs[0] = source;
                values[2] = source.slot;

                // Step direction follows the sign of source's vertical scale.
                int stride;
                if (source.values[3] == 65536)
                    stride = source.axisSign;
                else
                    stride = -source.axisSign;

                values[5] = stride;

                // start = refs[3][0] + refs[3][1] * slot. With refs[3] = {10, 20, 4, 3} and slot
                // 2, start is 10 + 40 = 50.
                int start = ((short[]) source.refs[3])[0] + ((short[]) source.refs[3])[1] * values[2];
                values[1] = start;
                values[0] = start;

                // Each corner coordinate is the origin from refs[5], plus size - 1 from refs[3]
                // when the matching scale in values[2] or values[3] is not 65536. With refs[5] =
                // {5, 7}, values[2] = 65536 and values[3] = -65536, cornerX is 5 and the Y corner
                // is 7 + (3 - 1) = 9. The short casts wrap sums above 32767.
                short originX = ((short[]) source.refs[5])[0];
                int offsetX;
                if (source.values[2] == 65536)
                    offsetX = 0;
                else
                    offsetX = ((short[]) source.refs[3])[2] - 1;

                short cornerX = (short) (originX + (short) offsetX);

                short originY = ((short[]) source.refs[5])[1];
                int offsetY;
                if (source.values[3] == 65536)
                    offsetY = 0;
                else
                    offsetY = ((short[]) source.refs[3])[3] - 1;

                // end = cornerX + cornerY * stride. Continuing the example with axisSign 1,
                // values[3] is not 65536, so stride is -1 and end is 5 + 9 * -1 = -4.
                int end = cornerX + (short) (originY + (short) offsetY) * values[5];
                values[4] = end;
                values[3] = end;
                return;
            }

            case 101:
            {
                // Type 101 has 45 refs, one weight and 19 values. initEntity gets 30 << 16 =
                // 1966080 and 2048 << 7 = 262144. refs[28], refs[32], refs[35], refs[38], refs[43]
                // and refs[44] start null and are filled after values[15] is settled.
                thesimspool.allocArrays((short) 101, 45, 1, 19, this);
                thesimspool.initEntity(30 << 16, 2048 << 7, this);

                refs[32] = null;
                refs[28] = null;
                refs[43] = null;
                refs[44] = null;

                // Four parallel 25-entry tables follow: refs[41] from tanFixed, refs[40] for
                // scales, refs[39] for distances and refs[42] with one int per entry. Only entries
                // 0, 1 and 14 to 24 are set below, so entries 2 to 13 keep what their arrays start
                // with; for refs[42], a new int[25], that is zero.
                int tangents[] = Blitter.zeroedArray(25);

                refs[41] = tangents;

                int scales[] = Blitter.zeroedArray(25);

                refs[40] = scales;

                int distances[] = Blitter.zeroedArray(25);

                refs[39] = distances;

                // refs[31] gets 25 entities and refs[27] 25 quaternions from the pool helpers,
                // matching the table length.
                Entity entities[] = GameScreen.createEntities(25);

                refs[31] = entities;

                Quaternion rotations[] = thesimspool.createQuaternions(25);

                refs[27] = rotations;

                refs[42] = new int[25];

                refs[38] = null;
                refs[35] = null;

                GameScreen.createEntities(6);

                // source is stored in refs[34]. weights[0] is -1, values[11] is 0, and values[13],
                // values[17] and values[18] take fixed numbers, the last being 65536. enabled and
                // axisSign are set to 1 just below.
                refs[34] = source;
                weights[0] = -1;
                values[17] = -41749;
                values[18] = 65536;
                values[13] = 21234;

                values[11] = 0;
                enabled = 1;
                values[15] = -1;

                axisSign = 1;

                child = new Entity(132);
                refs[29] = child;

                child = new Entity(132);
                refs[30] = child;

                Quaternion transform = new Quaternion();

                refs[25] = transform;

                transform = new Quaternion();

                refs[26] = transform;

                // refs[23] is a type-135 node owned by this one. Read in 16.16, its offset triple
                // is 100.0, its max corner 20000.0, its min corner -20000.0, its extent 10.0 and
                // its multiplier 1.0 on each axis.
                child = new Entity(this, new Entity(6553600, 6553600, 6553600, 132),
                        new Entity(1310720000, 1310720000, 1310720000, 132),
                        new Entity(-1310720000, -1310720000, -1310720000, 132),
                        new Entity(655360, 655360, 655360, 132),
                        new Entity(65536, 65536, 65536, 132), 135);

                refs[23] = child;

                // Code 157 reaches the default branch, so refs[22] gets the 18-ref layout. Its
                // offset is 1.0, its corners ±200.0, its extent 12868 (about 0.196) and its
                // multiplier 1.0.
                child = new Entity(this, new Entity(65536, 65536, 65536, 132),
                        new Entity(13107200, 13107200, 13107200, 132),
                        new Entity(-13107200, -13107200, -13107200, 132),
                        new Entity(12868, 12868, 12868, 132),
                        new Entity(65536, 65536, 65536, 132), 157);

                refs[22] = child;

                // values[15] is fixed at 3 here and must be set before these allocations read it,
                // so refs[44], refs[32], refs[28] and refs[43] are each three long. refs[35] and
                // refs[38] become five-slot Entity arrays.
                values[15] = 3;
                refs[44] = new int[values[15]];

                Entity points[] = GameScreen.createEntities(values[15]);
                refs[32] = points;

                rotations = thesimspool.createQuaternions(values[15]);
                refs[28] = rotations;

                int durations[] = Blitter.zeroedArray(values[15]);
                refs[43] = durations;

                refs[38] = new Entity[5];

                // Read as 16.16, the scales are 0.5 (0x8000), 1.0 (0x10000) or about 1.2
                // (0x13333). The distances run from 4.0 (0x40000) to 40.0 (0x280000), and 176 <<
                // 12, 264 << 12 and 184 << 12 give 11.0, 16.5 and 11.5. Entries 16 to 19 store -1
                // in refs[42]; the others store a positive count.
                refs[35] = new Entity[5];

                ((int[]) refs[41])[20] = Blitter.tanFixed(16, 25740);
                ((int[]) refs[40])[20] = 0x8000;
                ((int[]) refs[39])[20] = 0x280000;
                ((int[]) refs[42])[20] = 3500;

                ((int[]) refs[41])[21] = Blitter.tanFixed(16, 25740);
                ((int[]) refs[40])[21] = 0x8000;
                ((int[]) refs[39])[21] = 0x280000;
                ((int[]) refs[42])[21] = 1000;

                ((int[]) refs[41])[22] = Blitter.tanFixed(16, 25740);
                ((int[]) refs[40])[22] = 0x13333;
                ((int[]) refs[39])[22] = 0x180000;
                ((int[]) refs[42])[22] = 12100;

                ((int[]) refs[41])[23] = Blitter.tanFixed(16, 0x5960);
                ((int[]) refs[40])[23] = 0x10000;
                ((int[]) refs[39])[23] = 0x120000;
                ((int[]) refs[42])[23] = 3100;

                ((int[]) refs[41])[24] = Blitter.tanFixed(16, 0x5960);
                ((int[]) refs[40])[24] = 0x10000;
                ((int[]) refs[39])[24] = 0xD0000;
                ((int[]) refs[42])[24] = 3100;

                ((int[]) refs[41])[0] = Blitter.tanFixed(16, 24596);
                ((int[]) refs[40])[0] = 0x8000;
                ((int[]) refs[39])[0] = 0x40000;
                ((int[]) refs[42])[0] = 1000;

                ((int[]) refs[41])[1] = Blitter.tanFixed(16, 25740);
                ((int[]) refs[40])[1] = 0x8000;
                ((int[]) refs[39])[1] = 0x280000;
                ((int[]) refs[42])[1] = 1000;

                ((int[]) refs[41])[14] = Blitter.tanFixed(16, 0x5960);
                ((int[]) refs[40])[14] = 0x8000;
                ((int[]) refs[39])[14] = 0x80000;
                ((int[]) refs[42])[14] = 1500;

                ((int[]) refs[41])[15] = Blitter.tanFixed(16, 20020);
                ((int[]) refs[40])[15] = 0x8000;
                ((int[]) refs[39])[15] = 0x80000;
                ((int[]) refs[42])[15] = 1500;

                ((int[]) refs[41])[16] = Blitter.tanFixed(16, 25740);
                ((int[]) refs[40])[16] = 0x10000;
                ((int[]) refs[39])[16] = 0x140000;
                ((int[]) refs[42])[16] = -1;

                ((int[]) refs[41])[17] = Blitter.tanFixed(16, 28600);
                ((int[]) refs[40])[17] = 0x8000;
                ((int[]) refs[39])[17] = 176 << 12;
                ((int[]) refs[42])[17] = -1;

                ((int[]) refs[41])[18] = Blitter.tanFixed(16, 28600);
                ((int[]) refs[40])[18] = 0x8000;
                ((int[]) refs[39])[18] = 264 << 12;
                ((int[]) refs[42])[18] = -1;

                ((int[]) refs[41])[19] = Blitter.tanFixed(16, 28600);
                ((int[]) refs[40])[19] = 0x8000;
                ((int[]) refs[39])[19] = 184 << 12;
                ((int[]) refs[42])[19] = -1;

                return;
            }

            case 110:
            {
                // Type 110 has 15 refs and three values. refs[0] gets 20 empty Entity slots and
                // refs[1] a type-33 node.
                thesimspool.allocArrays((short) 110, 15, 0, 3, this);

                refs[14] = null;

                refs[0] = new Entity[20];

                int lowRoots[] = Blitter.zeroedArray(256);

                refs[13] = lowRoots;

                int highRoots[] = Blitter.zeroedArray(256);

                refs[12] = highRoots;

                // source must be stored before the table size and the view below are read through
                // refs[10].refs[5]. That child must exist and hold at least eight values.
                refs[10] = source;
                values[1] = 0;

                dirty = 1;

                child = new Entity(33);
                refs[1] = child;

                values[2] = 0;

                // refs[2] and refs[3] are type-74 nodes that are given mask bits 16 below. refs[4]
                // to refs[9] are zero triples.
                child = new Entity(74);
                refs[2] = child;

                child = new Entity(74);
                refs[3] = child;

                child = new Entity(132);
                refs[4] = child;

                child = new Entity(132);
                refs[5] = child;

                child = new Entity(132);
                refs[8] = child;

                child = new Entity(132);
                refs[7] = child;

                child = new Entity(132);
                refs[6] = child;

                child = new Entity(132);
                refs[9] = child;

                thesimspool.setMaskBits(16, (Entity) refs[2]);
                thesimspool.setMaskBits(16, (Entity) refs[3]);

                // The row count is read from values[7] of source.refs[5]. A count of 3 gives
                // refs[14] rows of 1, 2 and 3 entries, six in all. A count of 0 leaves it empty,
                // and a negative count throws NegativeArraySizeException.
                values[0] = ((Entity) ((Entity) refs[10]).refs[5]).values[7];
                refs[14] = new int[values[0]][];

                // Triangular table, every entry -1.0 in 16.16 fixed point.
                for (int row = 0; row < values[0]; row++)
                {
                    ((int[][]) refs[14])[row] = new int[row + 1];
                    for (int col = 0; col < row + 1; col++)
                        ((int[][]) refs[14])[row][col] = 0xFFFF0000;
                }

                int lowInput = 0;
                int highInput = 0;

                // Entry k of refs[13] is GameScreen.fixedSqrt(16, 64k), and entry k of refs[12]
                // is fixedSqrt(16, 256k). The last inputs are 16320 and 65280, so the second
                // table spans four times the range in the same 256 steps.
                for (int step = 0; step < 256; step++)
                {
                    ((int[]) refs[13])[step] =
                            GameScreen.fixedSqrt(16,
                            lowInput);
                    ((int[]) refs[12])[step] =
                            GameScreen.fixedSqrt(16,
                            highInput);
                    lowInput += 0x40;
                    highInput += 0x100;
                }
                // Code 73 falls to the default branch, so refs[11] holds source.refs[5] together
                // with a 220 × 200 int buffer.
                Entity view = new Entity((Entity) ((Entity) refs[10]).refs[5], 73);
                refs[11] = view;
                return;
            }

            case 132:
                thesimspool.allocArrays((short) 132, 0, 0, 3, this);
                values[0] = source.values[0];
                values[1] = source.values[1];
                values[2] = source.values[2];
                return;

            case 167:
                // Type 167 keeps source in refs[0] and 18 ints in refs[1], then runs
                // Quaternion.update. Case 89 builds one of these with itself as source.
                thesimspool.allocArrays((short) 167, 2, 0, 1, this);
                refs[1] = new int[18];
                refs[0] = source;
                Quaternion.update(this);
                return;

            case 173:
                // Type 173 has 20 refs and 11 values. After initAvatar, refs[15] gets 20 empty
                // slots, refs[16] 49 ActorMotion slots and refs[10] 17 slots. Values 5, 6, 7 and
                // 10 are -1 and values[4] is 4, and refs[19] is a type-105 node built with
                // initState(false).
                thesimspool.allocArrays((short) 173, 20, 0, 11, this);
                thesimspool.initAvatar(this);

                refs[15] = new Entity[20];
                refs[16] = new ActorMotion[49];
                refs[10] = new Entity[17];
                refs[14] = source;
                values[6] = -1;

                child = new Entity(false, 105);
                refs[19] = child;

                values[7] = -1;
                values[5] = -1;
                values[10] = -1;

                // refs[14] is read here, so it must be set before this line. The type-101 child
                // receives source and builds its own frustums and pools.
                child = new Entity((Entity) refs[14], 101);
                refs[13] = child;

                child = new Entity(264);
                refs[12] = child;

                for (int i = 0; i < ((Entity[]) refs[15]).length; i++)
                    ((Entity[]) refs[15])[i] = null;

                values[4] = 4;

                // refs[7] is a type-177 node sharing source, and refs[8] is a type-175 node with
                // 16 ActorMotion slots.
                child = new Entity(source, 177);
                refs[7] = child;

                child = new Entity(175);
                refs[8] = child;

                for (int i = 0; i < ((Entity[]) refs[10]).length; i++)
                    ((Entity[]) refs[10])[i] = null;

                return;

            case 177:
                // Type 177 keeps source in refs[2] and two empty two-slot arrays in refs[0] and
                // refs[1], with values[0] at 0.
                thesimspool.allocArrays((short) 177, 6, 0, 1, this);
                refs[0] = new Entity[2];
                refs[1] = new Entity[2];
                refs[2] = source;
                values[0] = 0;

                for (int i = 0; i < ((Entity[]) refs[0]).length; i++)
                    ((Entity[]) refs[0])[i] = null;

                for (int i = 0; i < ((Entity[]) refs[1]).length; i++)
                    ((Entity[]) refs[1])[i] = null;

                return;

            case 182:
            {
                thesimspool.allocArrays((short) 182, 2, 0, 0, this);

                // source must hold triples in refs[1] and refs[0]. Both are copied, so the new
                // node does not share them.
                Entity firstCopy = new Entity((Entity) source.refs[1], 132);

                refs[1] = firstCopy;

                Entity secondCopy = new Entity((Entity) source.refs[0], 132);

                refs[0] = secondCopy;

                return;
            }

            case 210:
            {
                thesimspool.allocArrays((short) 210, 2, 0, 0, this);

                // source needs pairs in refs[1] and refs[0]; each is copied through the type-55
                // branch.
                Entity pair = new Entity((Entity) source.refs[1], 55);

                refs[1] = pair;

                pair = new Entity((Entity) source.refs[0], 55);

                refs[0] = pair;

                return;
            }

            case 235:
            {
                // Type 235 has four refs and nine values. refs[0] holds 16 Blitter(i, 2) objects,
                // refs[1] four edge Blitters, refs[2] six empty Blitter slots and refs[3] source.
                // values[8] and values[2] are set first because they are passed to the second and
                // fourth edges.
                thesimspool.allocArrays((short) 235, 4, 0, 9, this);

                refs[0] = new Blitter[16];

                refs[2] = new Blitter[6];

                refs[1] = new Blitter[4];

                values[8] = 83231;
                values[2] = 166461;

                refs[3] = source;

                new Entity(0, 132);

                values[6] = 0;
                values[4] = 0;
                values[3] = 0;

                values[5] = 0;

                for (int i = 0; i < 16; i++)
                {
                    ((Blitter[]) refs[0])[i] = new Blitter(i, 2);
                }


                // values[7] advances by 16 after the sixteen Blitter(i, 2) objects and by one
                // after each edge. The edges therefore get values[7] + 16 to + 19, counting from
                // its starting value.
                values[7] += 16;

                Blitter edge = new Blitter(values[7],
                        0, 0, 0);

                values[7]++;
                ((Blitter[]) refs[1])[0] = edge;

                edge = new Blitter(values[7],
                        1, values[8], 0);

                values[7]++;
                ((Blitter[]) refs[1])[1] = edge;

                edge = new Blitter(values[7],
                        2, 0, 0);

                values[7]++;
                ((Blitter[]) refs[1])[2] = edge;

                edge = new Blitter(values[7],
                        3, values[2], 0);

                values[7]++;
                ((Blitter[]) refs[1])[3] = edge;

                // values[5] and values[6] add 2327 to the plusY of edges 0 and 2, and values[3]
                // and values[4] subtract 2327 from edges 1 and 3.
                values[6] = ((Blitter[]) refs[1])[2].plusY + 2327;
                values[4] = ((Blitter[]) refs[1])[3].plusY - 2327;
                values[3] = ((Blitter[]) refs[1])[1].plusY - 2327;
                values[5] = ((Blitter[]) refs[1])[0].plusY + 2327;

                // Six segments are built five ids apart from the current values[7]: at +0, +5,
                // +10, +15, +20 and +25. values[7] then advances by 30 to move past them.
                int segment = values[7];
                GameScreen.buildSegment(segment, 0, 5885, 0, 0, 5885, 162422, 146409, 2281, this);

                segment += 5;

                GameScreen.buildSegment(segment, 1, 83231, 5885, 77345, 0, 59478, 43465, 2281, this);

                segment += 5;

                GameScreen.buildSegment(segment, 4, 0, 160576, 5885, 166461, 265365, 249352, 2281, this);

                segment += 5;

                GameScreen.buildSegment(segment, 5, 77345, 166461, 83231, 160576, 368309, 352296, 2281, this);

                segment += 5;

                GameScreen.buildSegment(segment, 2, 0, 78653, 0, 87808, 220757, 191017, 0, this);

                GameScreen.buildSegment(segment + 5, 3, 83231, 87808, 83231, 78653, 14870, 396904, 0, this);

                values[7] += 30;

                // The current time in milliseconds goes into the static cameraNode.values[0]. The
                // int cast keeps only the low 32 bits, so the stored number can be negative.
                int now = (int) System.currentTimeMillis();

                thesimspool.cameraNode.values[0] = now;
                return;
            }

            case 248:
            {
                // Type 248 has seven refs and six values. refs[6] is a 3×4 int grid, refs[0] holds
                // three booleans, refs[4] is a Blitter(17, 2), and refs[1] to refs[3] are zero
                // triples.
                thesimspool.allocArrays((short) 248, 7, 0, 6, this);

                int grid[][] = new int[3][];

                for (int row = 0; row < 3; row++)
                {
                    grid[row] = new int[4];
                    for (int col = 0; col < 4; col++)
                        grid[row][col] = 0;
                }

                refs[6] = grid;
                refs[0] = new boolean[3];

                // source must carry a Blitter array of at least four in refs[1], as type 235
                // builds; its plusY values are read below.
                refs[5] = source;

                Blitter cursor = new Blitter(17, 2);

                refs[4] = cursor;

                values[1] = 0;

                child = new Entity(0, 132);
                refs[3] = child;

                child = new Entity(0, 132);
                refs[1] = child;

                child = new Entity(0, 132);
                refs[2] = child;

                values[2] = 0;
                values[3] = 0;
                values[4] = 0;
                values[5] = 0;

                // Bounds of source
                int minX = ((Blitter[]) source.refs[1])[0].plusY;
                int maxX = ((Blitter[]) source.refs[1])[1].plusY;

                int minY = ((Blitter[]) source.refs[1])[2].plusY;
                int maxY = ((Blitter[]) source.refs[1])[3].plusY;

                // values[2] and values[3] are min + (max >> 1). values[4] and values[5] are half
                // the span once each bound moves 2327 toward the other. With minX 0 and maxX
                // 83231, values[2] is 41615 and values[4] is (83231 - 2327 - 2327) >> 1 = 39288.
                values[2] = minX + (maxX >> 1);
                values[3] = minY + (maxY >> 1);

                values[4] = (maxX
                        - 2327 - (minX + 2327)) >> 1;
                values[5] = (maxY
                        - 2327 - (minY + 2327))
                        >> 1;

                // The grid and flags are cleared again in reverse, from row 2 down to 0, leaving
                // all twelve cells at 0 and all three flags false.
                for (int row = 2; row >= 0; row--)
                {
                    for (int col = 3; col >= 0; col--)
                        ((int[][]) refs[6])[row][col] = 0;
                    ((boolean[]) refs[0])[row] = false;
                }
                return;
            }

            default:
            {
                // Any other code builds type 73: source in refs[0], values[1] and values[2] at -1,
                // and refs[1] an int buffer of 220 × 200 = 44000 entries.
                thesimspool.allocArrays((short) 73, 2, 0, 3, this);

                refs[1] = null;
                refs[0] = source;

                values[1] = -1;
                values[2] = -1;

                int pixelCount = 220 * 200;

                int pixels[] = Blitter.zeroedArray(pixelCount);

                refs[1] = pixels;
                return;
            }
        }
    }

    /**
     * The case-96 branch reads axisSign to pick its step direction; the type-101 branch sets it to
     * 1.
     */
    public short axisSign;
    /**
     * Set to 1 by types 4, 22, 53 and 101.
     */
    public short enabled;
    /**
     * Copied into values[2] by case 96 and reset to 0 by type 65.
     */
    public short slot;
    /**
     * -1 after setReady in several layouts, 0 in type 202 and 255 in type 82.
     */
    public short index;
    /**
     * Int slots whose count is the fourth allocArrays argument. Several layouts store 16.16
     * fixed-point numbers here, with 65536 as 1.0.
     */
    public int[] values;
    /**
     * Set to 1 in many one-value types, to 5 in type 229 to match its five shorts and to -1 in
     * type 237. It also receives the precision or particleClass byte in two constructors.
     */
    public short dirty;
    /**
     * 1 in types 4 and 22, and 255 in type 25.
     */
    public short layer;
    /**
     * 1 in types 4, 14 and 17, 0 in types 154 and 230, 255 in type 176, and the active boolean in
     * type 245.
     */
    public short flag;
    /**
     * Short slots whose count is the third allocArrays argument.
     */
    public short[] weights;
    /**
     * Object slots whose count is the second allocArrays argument. Element types differ by layout,
     * so each read casts to the type its branch stored.
     */
    public Object[] refs;
    /**
     * Read by the seven-argument constructor, which picks scaleToFrustumAlt when mode equals 135.
     */
    public short mode;
    /**
     * 1 in type 134, the active boolean in type 112, and derived from flag in type 176.
     */
    public short level;
}
