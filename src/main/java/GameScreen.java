import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

public final class GameScreen
   extends GameCanvas
{
   public Graphics graphics;
   public short dirtyFlag;
   public short keyState;
   public Entity root;
   public boolean active;
   public short mode;
   public int frame;
   public short counter;

   // Type 143 forwards to its wrapped entity; types 220 and 22 store the value directly.
   public static void setState(int p0, Entity p1)
   {
      short type = p1.type;
      if (type != 143)
      {
         if (type != 220 && type != 22)
         {
            int same;
            // The value and bit 4 are written only when the value changes, so repeated calls with
            // the same value leave the flag alone.
            if (p0 == p1.values[3])
            {
               same = 1;
            }
            else
            {
               same = 0;
            }
            if (same == 0)
            {
               p1.values[3] = p0;
               p1.values[1] = p1.values[1] | 4;
            }
            return;
         }
         p1.values[1] = p0;
         return;
      }
      setState(p0, (Entity) p1.refs[3]);
   }

   public GameScreen()
   {
      super(false);
      setFullScreenMode(true);
      graphics = getGraphics();
      root = thesimspool.mainEntity;
      // Other code draws through this Graphics, which belongs to the canvas's off-screen buffer.
      root.refs[11] = graphics;
   }

   public static void applyLights(Entity p0)
   {
      ((Graphics3D) p0.refs[37]).resetLights();
      if (p0.refs[39] != null)
      {
         Transform transform = new Transform();
         ((Light) p0.refs[39]).getTransform(transform);
         ((Graphics3D) p0.refs[37]).addLight((Light) p0.refs[39], transform);
      }
      if (p0.refs[38] != null)
      {
         ((Graphics3D) p0.refs[37]).addLight((Light) p0.refs[38], null);
      }
   }

   public static void clearBuffers(Entity p0)
   {
      p0.values[0] = 0;
      // refs[8] and refs[9] need at least 50 elements, and refs[12] and refs[13] need at least 16.
      // Shorter arrays throw.
      for (int i = 49; i >= 0; i--)
      {
         ((int[]) p0.refs[9])[i] = 0;
         ((int[]) p0.refs[8])[i] = -1;
      }
      for (int i = 15; i >= 0; i--)
      {
         ((int[]) p0.refs[13])[i] = 0;
         ((int[]) p0.refs[12])[i] = -1;
      }
   }

   public static int evaluate(Node p0, Node p1, Node p2, Entity p3)
   {
      return Engine.evaluate(p0, p1, p2, true, p3);
   }

   // Builds a zero-terminated one-character string.
   public static ByteString ofChar(byte p0)
   {
      byte[] bytes = new byte[2];
      bytes[0] = p0;
      bytes[1] = 0;
      return new ByteString(bytes);
   }

   public static void setupContainer(Entity p0, Entity p1)
   {
      ByteString.init(p1);
      p1.refs[7] = new Entity[16];
      p1.refs[12] = p0;
      Entity first = new Entity(137);
      p1.refs[20] = first;
      Entity second = new Entity(137);
      p1.refs[19] = second;
      for (int i = 0; i < 16; i++)
      {
         ((Entity[]) p1.refs[7])[i] = null;
      }
      initChild((Entity) p1.refs[19]);
      initChild((Entity) p1.refs[20]);
   }

   // Sets both the current and the previous position.
   public static void setPosition(int p0, int p1, int p2, Node p3)
   {
      p3.x = p0;
      p3.y = p1;
      p3.z = p2;
      p3.lastX = p0;
      p3.lastY = p1;
      p3.lastZ = p2;
   }

   public static void measureText(boolean p0, Entity p1)
   {
      Entity font = (Entity) p1.refs[2];
      ByteString text = (ByteString) p1.refs[3];
      if (text != null && font != null && (p1.mode == 0 || (short[]) p1.refs[4] != null))
      {
         // weights[0] must be at least 1. Only the first width is filled in. Nothing is stored if
         // the text or font is missing, or if mode is nonzero and refs[4] is null.
         short[] widths = new short[p1.weights[0]];
         widths[0] = (short) ByteString.measure(text, 0, ByteString.length(text.data), p0, font);
         p1.refs[5] = widths;
         return;
      }
   }

   public static void syncVisibility(Entity p0)
   {
      Entity target = (Entity) p0.refs[0];
      int value;
      // Only the low 8 bits count, so a weight of 256 also gives -1.
      if ((byte) ((Entity) ((Entity) p0.refs[0]).refs[13]).weights[0] == 0)
      {
         value = -1;
      }
      else
      {
         value = 0;
      }
      target.values[6] = value;
      target.changed = 1;
   }

   public static boolean hasFlag(int p0, Entity p1)
   {
      if ((p1.values[4] & p0) != 0)
      {
         return true;
      }
      return false;
   }

   // 16.16 fixed-point ratio.
   public static int ratioFixed(int p0, int p1, int p2)
   {
      // The shift is done in long so that values of 32768 or more do not overflow. For example,
      // p0=0, p1=10, p2=-5 gives (5<<16)/10 = 32768, which is 0.5. If p1 equals p0, this throws
      // ArithmeticException.
      return (int) (((long) (-p0 - p2) << 16) / (p1 - p0));
   }

   public static short[] lookupTable(Entity p0)
   {
      return Engine.buildTable(Node.keyOf(p0), Engine.tableOf(p0));
   }

   public static void setHighlight(boolean p0, Entity p1)
   {
      if (p0)
      {
         propagate(0, (Entity) p1.refs[9], (Entity) p1.refs[6]);
         p1.values[2] = 1;
         return;
      }
      // Clearing the highlight only sends events when it is currently set.
      if (p1.values[2] != 0)
      {
         propagate(0, (Entity) p1.refs[8], (Entity) p1.refs[6]);
         p1.values[2] = 0;
      }
   }

   public static void setMode(int p0, Entity p1)
   {
      thesimspool.reset(p1);
      p1.values[8] = p0;
      p1.changed = 1;
      // Mode 1 sets bit 0x20 and any other mode sets 0x40. Neither bit is cleared here.
      if (p1.values[8] == 1)
      {
         p1.values[4] = p1.values[4] | 0x20;
         return;
      }
      p1.values[4] = p1.values[4] | 0x40;
   }

   public static Engine engineOf(Entity p0)
   {
      return (Engine) p0.refs[2];
   }

   public static void unlock(int p0, Entity p1)
   {
      // The event for index p0 is 3 + p0, and it is sent only on the first unlock.
      if (((int[]) p1.refs[0])[p0] == 0)
      {
         ((int[]) p1.refs[0])[p0] = 1;
         Engine.notify(3 + p0, (Entity) Engine.current().refs[2]);
      }
   }

   public static int[] getData(Entity p0)
   {
      return (int[]) p0.refs[4];
   }

   public static boolean isIdleState(Entity p0)
   {
      int state = ((Entity) Engine.owner((Entity) ((Entity) Node.root().refs[9]).refs[8]).refs[6]).values[9];
      if (state != 2 && state != 1 && state != 0)
      {
         return false;
      }
      return true;
   }

   // Walks both chains up by their parents until they meet, sending events on the way.
   public static void propagate(Entity p0, Entity p1, int p2)
   {
      if (p0 == p1)
      {
         return;
      }
      int depth = p2;
      Entity pending = null;
      if (p2 <= 0)
      {
         Entity current = p0;
         thesimspool.sendEvent(current, -128, 0, current);
         p0 = Engine.parent(p0);
         depth = p2 + 1;
      }
      if (p2 >= 0)
      {
         pending = p1;
         p1 = Engine.parent(p1);
         depth--;
      }
      // p0's side gets its event (0) before the recursion, so it runs from the bottom up. p1's
      // side gets its event (1) afterwards, so it runs from the meeting point down.
      propagate(p0, p1, depth);
      if (pending != null)
      {
         thesimspool.sendEvent(pending, -128, 1, pending);
      }
   }

   public static int keyToDirection(short p0)
   {
      if (p0 == 8)
      {
         return 1;
      }
      if (p0 == 6)
      {
         return 2;
      }
      if (p0 == 4)
      {
         return 3;
      }
      if (p0 == 9)
      {
         return 4;
      }
      return 0;
   }

   // Character class flags: whitespace, line break, digit, letter or other.
   public static int characterClass(byte p0)
   {
      // code is the unsigned value, so bytes 128 to 255 reach the upper ranges. Bytes 192 to 255
      // get the same result as A to Z and a to z.
      int code = p0 & 0xff;
      int result;
      if (p0 == 0)
      {
         result = 14;
      }
      else if (p0 != 32 && p0 != 29 && p0 != 9)
      {
         if (p0 != 13 && p0 != 10 && p0 != 13)
         {
            if (p0 == 31)
            {
               result = 32;
            }
            else if (p0 == 13)
            {
               result = 30;
            }
            else if (code <= 47)
            {
               result = 2180;
            }
            else if (code <= 57)
            {
               result = 1156;
            }
            else if (code <= 64)
            {
               result = 2180;
            }
            else if (code <= 90)
            {
               result = 644;
            }
            else if (code <= 96)
            {
               result = 2180;
            }
            else if (code <= 122)
            {
               result = 644;
            }
            else if (code <= 191)
            {
               result = 2180;
            }
            else if (code <= 255)
            {
               result = 644;
            }
            else
            {
               result = 2180;
            }
         }
         else
         {
            result = 30;
         }
      }
      else
      {
         result = 14;
      }
      return result;
   }

   public static void prepareEntity(Entity p0)
   {
      Node.prepare(p0);
      Engine.setSlot(Engine.linked(p0).values[0], p0);
      Entity found = thesimspool.findById(1146915, (Entity) ((Entity) Node.root().refs[9]).refs[7]);
      p0.refs[24] = found;
   }

   public static Entity[] createEntities(int p0)
   {
      Entity[] entities = new Entity[p0];
      for (int i = 0; i < p0; i++)
      {
         entities[i] = new Entity(132);
      }
      return entities;
   }

   public static void setChild(Entity p0, Entity p1)
   {
      if (p1.type != 143)
      {
         if (p0 != null)
         {
            // The child gets a back reference to p1. A null p0 keeps the current child.
            p1.refs[3] = p0;
            ((Entity) p1.refs[3]).refs[2] = p1;
         }
         return;
      }
      setChild(p0, (Entity) p1.refs[3]);
   }

   public static boolean isMarked(Entity p0)
   {
      if (((byte) p0.flags & 4) != 0)
      {
         return true;
      }
      return false;
   }

   public static short getSecondWeight(Entity p0)
   {
      return p0.weights[1];
   }

   public static int childKind(int p0, Entity p1)
   {
      Entity child = (Entity) Node.childAt(p0, (Entity) p1.refs[2]);
      return (byte) Engine.find(child.values[2], child).weights[4];
   }

   // Replaces the bits of mask p2 in p0 with p1 shifted left by p3.
   public static int setBits(int p0, int p1, int p2, int p3)
   {
      // & binds tighter than |, so the masked bits are cleared first. For example, 0xFF with p1=3,
      // p2=0x0F, p3=0 gives 0xF3. p1<<p3 is not masked, so it must fit inside p2.
      return p0 & ~p2 | p1 << p3;
   }

   public static int getChanged(Entity p0)
   {
      return p0.changed;
   }

   public static void setEnabled(boolean p0, Entity p1)
   {
      Entity target = (Entity) ((Entity) Node.root().refs[9]).refs[13];
      target.enabled = (short) (p0 ? 1 : 0);
      if (!p0)
      {
         thesimspool.release((Entity) target.refs[0]);
      }
   }

   public static void setCompositing(Entity p0, Entity p1)
   {
      p1.refs[0] = p0;
      Appearance appearance = (Appearance) p1.refs[5];
      CompositingMode compositingMode;
      // A null p0 removes the compositing mode.
      if ((Entity) p1.refs[0] == null)
      {
         compositingMode = null;
      }
      else
      {
         compositingMode = (CompositingMode) ((Entity) p1.refs[0]).refs[0];
      }
      appearance.setCompositingMode(compositingMode);
      ByteString.refreshAppearance(p1);
   }

   public static short getId(Entity p0)
   {
      return p0.id;
   }
}
