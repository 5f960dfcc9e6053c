package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameUtils
{
  /**
   * Parses every token of the first record only; each value is cut to 16 bits. Returns null when
   * the record is missing or cannot be split.
   */
  public static short[] readShortArray(DataInputStream paramDataInputStream)
  {
    Object[] arrayOfObject;
    if ((arrayOfObject = readSplitRecord(paramDataInputStream)) != null)
    {
      String[] arrayOfString = (String[])arrayOfObject[0];
      short[] arrayOfShort = new short[arrayOfString.length];
      for (int i = 0; i < arrayOfString.length; i++)
        arrayOfShort[i] = (short)Integer.parseInt(arrayOfString[i]);
      return arrayOfShort;
    }
    return null;
  }

  /**
   * Wraps all records of the next string in a RingBuffer. Returns null for a missing or empty
   * string.
   */
  public static RingBuffer readRecordObject(DataInputStream paramDataInputStream)
  {
    String str;
    Object[] arrayOfObject;
    if (((str = readUtf(paramDataInputStream)) != null) && (str.length() > 0))
      return new RingBuffer((arrayOfObject = splitFields(str, ';', ' ')));
    return null;
  }

  /**
   * Returns one String[] of tokens per ';'-terminated record, or null for a missing or empty
   * string.
   */
  public static Object[] readSplitRecord(DataInputStream paramDataInputStream)
  {
    String str;
    if (((str = readUtf(paramDataInputStream)) != null) && (str.length() > 0))
      return splitFields(str, ';', ' ');
    return null;
  }

  /**
   * The length prefix is one unsigned byte. 0 means no string (null), and 255 means the real
   * length follows in two bytes, low byte first. A short read or a decoding error also returns
   * null.
   */
  public static String readUtf(DataInputStream paramDataInputStream)
  {
    try
    {
      int i;
      if ((i = paramDataInputStream.readUnsignedByte()) <= 0)
        return null;
      if (i == 255)
      {
        i = paramDataInputStream.readUnsignedShort();
        // readUnsignedShort reads high byte first, so the bytes are swapped: 0x2C 0x01 reads as
        // 0x2C01 and becomes 0x012C = 300.
        i = (i & 255) << 8 | i >> 8;
      }
      byte[] arrayOfByte;
      paramDataInputStream.readFully((arrayOfByte = new byte[i]), 0, i);
      return new String(arrayOfByte, 0, i, "UTF-8");
    }
    catch (Exception localException)
    {
      return null;
    }
  }

  public static DataInputStream resourceStream;
  /**
   * Shared scratch lists, so splitting is not reentrant. Tokens need their own list because
   * fieldBounds is still being read while each field is split.
   */
  private static IndexList fieldBounds = new IndexList(200);
  private static IndexList tokenBounds = new IndexList(200);

  /**
   * Only segments closed by ';' count, so text after the last ';' is dropped. "a b;c;" gives
   * {"a","b"}, {"c"}. Any exception returns null.
   */
  public static Object[] splitFields(String paramString, char paramChar1, char paramChar2)
  {
    try
    {
      Object[] arrayOfObject = new Object[splitIndices(paramString, paramChar1, 0, paramString.length(), fieldBounds) - 1];
      for (int i = 0; i < arrayOfObject.length; i++)
      {
        String[] arrayOfString = new String[splitIndices(paramString, paramChar2, fieldBounds.get(i) + 1, fieldBounds.get(i + 1), tokenBounds)];
        for (int j = 0; j < arrayOfString.length; j++)
        {
          // One surrounding double quote is stripped from each end of a token.
          int k = tokenBounds.get(j) + 1;
          if (paramString.charAt(k) == '"')
            k++;
          int m = tokenBounds.get(j + 1);
          if (paramString.charAt(m - 1) == '"')
            m--;
          arrayOfString[j] = paramString.substring(k, m);
        }
        arrayOfObject[i] = arrayOfString;
      }
      return arrayOfObject;
    }
    catch (Exception localException)
    {
      return null;
    }
  }

  /**
   * The list holds start-1, each separator index, then end, so it yields size-1 segments. Only the
   * space split honours quotes: spaces inside "..." do not split, and a quote preceded by a
   * backslash does not toggle.
   */
  private static int splitIndices(String paramString, char paramChar, int paramInt1, int paramInt2, IndexList paramIndexList)
  {
    int i = 1;
    paramIndexList.clear();
    paramIndexList.add(paramInt1 - 1);
    for (int j = paramInt1; j < paramInt2; j++)
    {
      char c;
      if (((c = paramString.charAt(j)) == '"') && (paramChar == ' ') && (paramString.charAt(j - 1) != '\\'))
        i = i != 0 ? 0 : 1;
      if ((i != 0) && (c == paramChar))
        paramIndexList.add(j);
    }
    paramIndexList.add(paramInt2);
    return paramIndexList.size - 1;
  }

  public static void openResource(String path)
  {
    openResourceAt(path, -1);
  }

  public static void openResourceAt(String path, int index)
  {
    resourceStream = null;
    Object localObject = null;
    if (index > -1)
      localObject = buildResourcePath(path, index);
    else
      localObject = path;
    // The new stream replaces the shared resourceStream that the readers above consume.
    resourceStream = new DataInputStream(path.getClass().getResourceAsStream((String)localObject));
  }

  public static String findPngPath(String name, int index)
  {
    String str = null;
    if ((str = buildResourcePath(name, index)).indexOf(".png") >= 0)
      return str;
    return null;
  }

  /**
   * The directory is the name up to the first '_', the file is the index, and the extension comes
   * from the whole name. "mapdata_x", 3 gives "/mapdata/3.map"; "system_10", 2 gives
   * "/system/2.png".
   */
  private static String buildResourcePath(String name, int index)
  {
    StringBuffer path = new StringBuffer(79);
    int i;
    if ((i = name.indexOf("_")) == -1)
      i = name.length();
    if (name.charAt(0) != '/')
      path.append('/');
    path.append(name.substring(0, i)).append('/').append(index);
    if (name.indexOf("mapdata") > -1)
      path.append(".map");
    else if (name.indexOf("scene") > -1)
      path.append(".sce");
    else
      path.append(".png");
    return path.toString();
  }

  /**
   * Reads [start, end) with an optional leading '-' and no digit check or overflow check. "x-42",
   * 1, 4 gives -42.
   */
  public static int parseInt(String text, int start, int end)
  {
    int i = 1;
    if (text.charAt(start) == '-')
    {
      i = -1;
      start++;
    }
    int j = 0;
    for (int k = 1; end-- > start; k *= 10)
      j += (text.charAt(end) - '0') * k;
    return j * i;
  }

  public static int charWidthOf(char paramChar)
  {
    if ((paramChar == ' ') || (paramChar == '　'))
      return 8;
    if (paramChar == 'x')
      return 7;
    if ((paramChar >= '0') && (paramChar <= '9'))
      return 8;
    if (paramChar == '\uff0f')
      return 12;
    if (paramChar > '\u0100')
      return 16;
    return GameCanvas.font.charWidth(paramChar);
  }

  /**
   * A backslash escapes the next char: "\d" adds 14 px, "\n" starts a new line, any other escaped
   * char adds no width. Returns the widest line, so "12\n345" gives 24.
   */
  public static int measureText(String paramString)
  {
    if (paramString == null)
      paramString = "";
    int i = 0;
    int j = 0;
    for (int k = 0; k < paramString.length(); k++)
      if (paramString.charAt(k) == '\\')
      {
        k++;
        if (paramString.charAt(k) == 'd')
          j += 14;
        else if (paramString.charAt(k) == 'n')
        {
          if (i < j)
            i = j;
          j = 0;
        }
      }
      else
      {
        j += charWidthOf(paramString.charAt(k));
      }
    if (i < j)
      i = j;
    return i;
  }

  private static byte[] digitBuffer = new byte[9];

  /**
   * Digits are stored least significant first and drawn in reverse. With a sign, frame 10 marks a
   * positive value and frame 11 zero or negative, and the run is centred on x. Without a sign it
   * is right-aligned at x. The last flag draws it left-aligned from x. Example: -305 with sign,
   * advance 8, centred: 4 frames, x -= 16.
   */
  public static void drawNumber(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = 0;
    int j = paramInt3 > 0 ? 1 : 0;
    int k;
    if ((k = Math.abs(paramInt3)) == 0)
      digitBuffer[(i++)] = 0;
    else
      do
      {
        digitBuffer[(i++)] = ((byte)(k % 10));
      }
      while ((k /= 10) > 0);
    Sprite localObject2;
    int m = (localObject2 = Assets.getSprite(paramString)).getAdvance();
    if (paramBoolean1)
    {
      digitBuffer[(i++)] = ((byte)(j != 0 ? 10 : 11));
      if (!paramBoolean2)
        paramInt1 -= m * i / 2;
    }
    else if (!paramBoolean2)
    {
      paramInt1 -= m * i;
    }
    for (int n = i - 1; n >= 0; n--)
    {
      localObject2.draw(paramGraphics, digitBuffer[n], paramInt1, paramInt2);
      paramInt1 += m;
    }
    // Leaves the clip at the 240x299 play area regardless of the previous clip.
    paramGraphics.setClip(0, 0, 240, 299);
  }

  /**
   * When target pages are given, stops at the shorter of labels and pages. A non-null description
   * array must be at least as long as the labels.
   */
  public static void fillMenuItems(Vector paramVector, String[] paramArrayOfString1, String[] paramArrayOfString2, int[] paramArrayOfInt)
  {
    for (int i = 0; i < paramArrayOfString1.length; i++)
    {
      if ((paramArrayOfInt != null) && (i >= paramArrayOfInt.length))
        break;
      Item localObject;
      (localObject = new Item(0, (byte)0, paramArrayOfString1[i], paramArrayOfString2 == null ? "" : paramArrayOfString2[i], 0, null, null)).targetPage = ((byte)(paramArrayOfInt == null ? 0 : paramArrayOfInt[i]));
      paramVector.addElement(localObject);
    }
  }

  public static int signOf(int value)
  {
    if (value > 0)
      return 1;
    if (value < 0)
      return -1;
    return 0;
  }

  public static int stageLevel = 3;
  public static int fleeChance = 0;
  public static int pendingFlag = 0;
  public static byte textRows = 0;
  public static int escapeChance = 7;
  public static String decodedTitle;
  public static String decodedBody;
  public static String[] equipmentNames = { "武器", "头盔", "铠甲", "手部", "饰品" };
  public static int[][] cellOffsets = { { 0, 0 }, { 6, 2 }, { 5, 3 }, { 4, 4 } };
  public static int magicCooldown = 100;
  public static int colorTitle = 15132390;
  public static int colorYellow = 16776960;
  public static int[] borderColors = { 0, 9449290, 16777215 };
  public static int colorBlue = 7954236;
  public static String magicName = "魔法";
  public static int playerX = 0;
  public static int encounterSteps = 15;
  public static int encounterEvent = 5;
  public static int cellSize = 48;
  public static int panelWidth = 85;
  public static int itemSize = 50;
  public static int panelHeight = 92;
  public static int lineSpacing = 17;
  public static int rowHeight = 28;
  public static byte frameDelay = 24;
  public static boolean soundOn = false;
  public static byte mapIndex = 3;
  public static Sprite fontLarge = null;
  public static byte subIndex = 6;
  public static Sprite fontSmall = null;
  public static byte lineHeightPx = 10;
  public static int[] slotCounts = { 0, 0, 0, 0, 0 };
  public static int textColor = 0;
  public static int[] tileFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  public static int arrowColor = 0;
  public static int trackColor = 0;
  public static int thumbColor = 0;
  public static int fontPadding = 16;
  public static int defaultPadding = fontPadding;
  public static int selectedIndex = 0;
  public static Vector messageQueue = new Vector();
  public static byte turnPhase = 0;
  public static String[] pendingLines = null;
  public static int menuRows = 5;
  public static int menuCursor = 0;
  public static int menuCols = 5;
  public static int blockSize = 14;
  public static int selectedSlot = -1;
  public static int hoverSlot = -1;
  public static int lastSlot = -1;
  public static int hitCount = 0;
  public static int missCount = 0;
  public static int comboCount = 0;
  public static int streakCount = 0;
  public static boolean paused = false;
  public static int[] statBuffer = new int[3];
  public static int coinCount = 0;
  public static int keyCount = 0;
  public static int gemCount = 0;
  public static boolean debugOutline = false;
  private static Random rng = new Random(System.currentTimeMillis());
  public static byte[] saveBuffer = new byte[50];
  public static int soundLevel = 5;
  public static int musicLevel = 5;
  private static int[] layoutCache = { 0, 0, 0 };
  private static byte[] decodeBuffer = null;
  private static int decodeLength = 0;
  public static String gridSpec = "4*2*4";
  private static Image blurImage = null;
  private static int[] blurPixels = null;

  public static int clamp(int value, int max)
  {
    return value < 0 ? 0 : value > max ? max : value;
  }

  public static int randomBelow(int bound)
  {
    return Math.abs(rng.nextInt()) % bound;
  }

  public static int randomSigned(int bound)
  {
    // For a positive bound the result lies strictly between -bound and bound.
    return rng.nextInt() % bound;
  }

  public static int blueOf(int color)
  {
    return color & 0xFF;
  }

  public static int greenOf(int color)
  {
    return (color & 0xFF00) >> 8;
  }

  public static int redOf(int color)
  {
    return (color & 0xFF0000) >> 16;
  }

  public static int computeScore(Label paramLabel)
  {
    // Stat 3 with second stat 10 gives (3*2+2)*7-10 = 46.
    return (paramLabel.getStat(0, 0) * (paramLabel.getStat(0, 0) - 1) + 2) * 7 - paramLabel.getStat(1, 0);
  }

  /**
   * Colours: [0] outer outline, [2] inner outline, [1] fill. drawRect covers width+1 pixels, hence
   * the -2 and -3 insets. Errors are swallowed.
   */
  public static void drawFramedBox(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
  {
    try
    {
      paramGraphics.setColor(paramArrayOfInt[0]);
      paramGraphics.drawRect(paramInt1, paramInt2, paramInt3, paramInt4);
      paramGraphics.setColor(paramArrayOfInt[2]);
      paramGraphics.drawRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 2);
      paramGraphics.setColor(paramArrayOfInt[1]);
      paramGraphics.fillRect(paramInt1 + 2, paramInt2 + 2, paramInt3 - 3, paramInt4 - 3);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Returns the shared layoutCache array {x, y-1, icon width 12 or 0}; the next call overwrites
   * it, so callers must read it first.
   */
  public static int[] drawItemLabel(Graphics paramGraphics, int paramInt1, int paramInt2, Item paramItem)
  {
    int i = 0;
    int j = paramInt1;
    int k = paramInt2;
    if (paramItem.iconIds != null)
    {
      j++;
      k += 2;
      Object localObject;
      if (((localObject = Assets.getSprite("system_10")) != null) && (paramItem != null))
        ((Sprite)localObject).draw(paramGraphics, paramItem.iconIds[0], j, k + 1);
      paramGraphics.setClip(0, 0, 240, 299);
      i = 12;
    }
    layoutCache[0] = j;
    layoutCache[1] = (k - 1);
    layoutCache[2] = i;
    return layoutCache;
  }

  private static final void drawCharShadowed(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2)
  {
    if (debugOutline)
    {
      int i = paramGraphics.getColor();
      paramGraphics.setColor(0);
      Screen.drawChar(paramGraphics, paramChar, paramInt1 + 1, paramInt2 + 1);
      paramGraphics.setColor(i);
    }
    Screen.drawChar(paramGraphics, paramChar, paramInt1, paramInt2);
  }

  /**
   * Returns the advance. Spaces only advance, and digits are drawn as sprite frames only when the
   * flag is set. Passing false keeps the shadow pass from painting digits offset.
   */
  public static int drawCharAt(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    int i = 0;
    if ((paramChar == ' ') || (paramChar == '　'))
      i = charWidthOf(paramChar);
    else if (paramChar == '/')
    {
      i = charWidthOf(paramChar);
      drawCharShadowed(paramGraphics, paramChar, paramInt1, paramInt2);
    }
    else if (paramChar == 'x')
    {
      Assets.getSprite("system_11").draw(paramGraphics, 10, paramInt1 + 1, paramInt2 + Math.abs(6) / 2);
      i = charWidthOf(paramChar);
    }
    else if ((paramChar >= '0') && (paramChar <= '9'))
    {
      i = 8;
      if (paramBoolean)
        drawNumber(paramGraphics, "system_11", paramInt1 + 7, paramInt2 + 3, paramChar - '0', false, false);
    }
    else
    {
      drawCharShadowed(paramGraphics, paramChar, paramInt1, paramInt2);
      i = charWidthOf(paramChar);
    }
    return i;
  }

  private static void drawStringInternal(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    int i = paramString.length();
    for (int j = 0; j < i; j++)
      paramInt1 += drawCharAt(paramGraphics, paramString.charAt(j), paramInt1, paramInt2, paramBoolean);
  }

  /**
   * The shadow pass goes first so the main pass lands on top; the caller's colour is restored
   * between them.
   */
  public static void drawShadowedString(Graphics g, String text, int x, int y)
  {
    if (debugOutline)
    {
      int i = g.getColor();
      g.setColor(0);
      drawStringInternal(g, text, x + 1, y + 1, false);
      g.setColor(i);
    }
    drawStringInternal(g, text, x, y, true);
  }

  public static void drawTriangle(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = 1;
    int j = 0;
    int k = 0;
    if (paramInt5 == 2)
      i = -1;
    // each row is two pixels wider and starts one pixel further left; direction 2 grows upward
    for (; (j <= paramInt3) && (k <= paramInt4); k++)
    {
      paramGraphics.drawLine(paramInt1, paramInt2, paramInt1 + j, paramInt2);
      paramInt1--;
      j += 2;
      paramInt2 += i;
    }
  }

  /**
   * An empty store is detected by next record ID 1. Deleting and recreating keeps the data as
   * record 1. When forced or empty, saveBuffer is written, zeroed first if empty; otherwise record
   * 1 is loaded into it. Failures leave saveBuffer as is.
   */
  public static final void syncMessageStore(boolean paramBoolean)
  {
    try
    {
      Object localObject1 = null;
      RecordStore localRecordStore = RecordStore.openRecordStore("message", true);
      int i = localRecordStore.getNextRecordID() - 1;
      if ((paramBoolean) || (i == 0))
      {
        localRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore("message");
        localRecordStore = RecordStore.openRecordStore("message", true);
        if (i == 0)
        {
          for (int j = 0; j < saveBuffer.length; j++)
            saveBuffer[j] = 0;
        }
        localRecordStore.addRecord(saveBuffer, 0, saveBuffer.length);
        localRecordStore.closeRecordStore();
      }
      else
      {
        localRecordStore.getRecord(1, saveBuffer, 0);
        localRecordStore.closeRecordStore();
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Record layout is [0] flag, [1] level, and only 2 bytes are stored. Index -1, or an empty
   * store, means defaults 1 and 5. The finally block applies the bytes even if storage failed:
   * flag 1 disables sound and keeps the level, anything else enables it with level 0.
   */
  public static final void syncSettingStore(boolean paramBoolean, GameCanvas paramGameCanvas, int paramInt)
  {
    byte[] localObject1 = { 0, 0, 0 };
    if (paramInt == -1)
    {
      localObject1[0] = 1;
      localObject1[1] = 5;
    }
    else
    {
      localObject1[0] = ((byte)paramInt);
      localObject1[1] = ((byte)soundLevel);
    }
    RecordStore localRecordStore;
    try
    {
      Object localObject2 = null;
      int i = (localRecordStore = RecordStore.openRecordStore("setting", true)).getNextRecordID() - 1;
      if ((!paramBoolean) && (i != 0))
      {
        localRecordStore.getRecord(1, localObject1, 0);
        localRecordStore.closeRecordStore();
      }
      else
      {
        localRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore("setting");
        localRecordStore = RecordStore.openRecordStore("setting", true);
        if (i == 0)
        {
          localObject1[0] = 1;
          localObject1[1] = 5;
        }
        localRecordStore.addRecord(localObject1, 0, 2);
        localRecordStore.closeRecordStore();
      }
    }
    catch (Exception localException)
    {
    }
    finally
    {
      if (localObject1[0] == 1)
      {
        paramGameCanvas.sound.setEnabled(false);
        soundLevel = localObject1[1];
      }
      else
      {
        paramGameCanvas.sound.setEnabled(true);
        soundLevel = 0;
        localObject1[1] = 0;
      }
    }
  }

  public static void drawTitleBar(Graphics g, String title)
  {
    drawFramedBox(g, 0, 273, 239, 25, borderColors);
    g.setColor(colorTitle);
    drawShadowedString(g, title, 4, 277);
  }

  public static Image loadImage(String path)
  {
    try
    {
      return Assets.getImage(path);
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  public static void drawSoundMenu(Graphics g)
  {
    g.setClip(0, 0, 240, 299);
    drawFramedBox(g, 65, 126, 110, 46, borderColors);
    g.setColor(textColor);
    g.drawString("声音设置", 120, 131, 17);
    g.drawString("小", 70, 150, 20);
    g.drawString("大", 170, 150, 24);
    g.setColor(redOf(trackColor), greenOf(trackColor), blueOf(trackColor));
    g.fillRect(89, 157, 62, 2);
    g.setColor(redOf(thumbColor), greenOf(thumbColor), blueOf(thumbColor));
    // Level 0..9 spans the 62 px track: level 5 puts the 4 px thumb at x 121, level 9 at 149.
    g.fillRect(89 + soundLevel * 62 / 9 - 2, 156, 4, 4);
  }

  /**
   * After decoding, byte 0 is the title length and XOR seed. The title follows one byte per char,
   * then the body as little-endian UTF-16 pairs. At most two '=' are accepted.
   */
  public static boolean decodeBase64Pair(String paramString)
  {
    decodedTitle = "";
    decodedBody = "";
    char[] arrayOfChar = paramString.toCharArray();
    int i = 0;
    int j;
    for (j = arrayOfChar.length - 1; (j > 0) && (arrayOfChar[j] == '='); j--)
      i++;
    if (i > 2)
      return false;
    // walks over the payload without rejecting any character
    int m;
    for (m = 0; m <= j; m++)
      ;
    if (m < j)
      return false;
    decodeBase64(arrayOfChar, arrayOfChar.length);
    unscrambleBuffer();
    j = decodeBuffer[0];
    StringBuffer localStringBuffer = new StringBuffer();
    Object localObject = new StringBuffer();
    int k;
    for (k = 0; k < j; k++)
      localStringBuffer.append((char)decodeBuffer[(k + 1)]);
    for (k = 1 + j; k < decodeLength; k += 2)
      ((StringBuffer)localObject).append((char)(decodeBuffer[(k + 1)] << 8 & 0xFF00 | decodeBuffer[k] & 0xFF));
    decodedTitle = localStringBuffer.toString();
    decodedBody = ((StringBuffer)localObject).toString();
    return true;
  }

  // rolling XOR keyed by the first byte
  private static void unscrambleBuffer()
  {
    int i = decodeBuffer[0] & 0xFF;
    for (int j = 1; j < decodeLength; j++)
    {
      decodeBuffer[j] = ((byte)((decodeBuffer[j] & 0xFF) ^ i));
      // The key is rotated right one bit within 8 bits, then XORed with the byte just produced.
      // Byte 0 is never changed.
      i = ((i >>> 1 | i << 7) & 0xFF ^ decodeBuffer[j] & 0xFF) & 0xFF;
    }
  }

  // alphabet order is digits, upper case, lower case, '+', '/'; groups are read last character first
  private static void decodeBase64(char[] paramArrayOfChar, int paramInt)
  {
    int i = 0;
    // The length is rounded down to a multiple of 4. Unknown characters count as 0. Each 24-bit
    // group is written low byte first.
    int j = paramInt & 0xFFFC;
    if (paramArrayOfChar[(j - 2)] == '=')
      i = 2;
    else if (paramArrayOfChar[(j - 1)] == '=')
      i = 1;
    int k = j / 4 * 3 + 1;
    byte[] arrayOfByte1 = new byte[k + 1];
    for (int m = 0; m <= i; m++)
      arrayOfByte1[(k - m + 0)] = 0;
    int m = k - i;
    decodeBuffer = arrayOfByte1;
    // Payload length is 3 per group minus padding: 8 chars with one '=' gives 5.
    decodeLength = (m - 1);
    int n = 0;
    for (int i1 = 0; i1 < j; i1 += 4)
    {
      int i2 = 0;
      for (int i3 = i1 + 3; i3 >= i1; i3--)
      {
        byte byte2 = 0;
        if (paramArrayOfChar[i3] == '/')
          byte2 = 63;
        else if (paramArrayOfChar[i3] == '+')
          byte2 = 62;
        else if ((paramArrayOfChar[i3] >= '0') && (paramArrayOfChar[i3] <= '9'))
          byte2 = (byte)(paramArrayOfChar[i3] - '0');
        else if ((paramArrayOfChar[i3] >= 'A') && (paramArrayOfChar[i3] <= 'Z'))
          byte2 = (byte)(paramArrayOfChar[i3] - 'A' + 10);
        else if ((paramArrayOfChar[i3] >= 'a') && (paramArrayOfChar[i3] <= 'z'))
          byte2 = (byte)(paramArrayOfChar[i3] - 'a' + 36);
        i2 = i2 << 6 | byte2 & 0xFF;
      }
      arrayOfByte1[(n + 0)] = ((byte)(i2 & 0xFF));
      arrayOfByte1[(n + 1)] = ((byte)(i2 >>> 8 & 0xFF));
      arrayOfByte1[(n + 2)] = ((byte)(i2 >>> 16 & 0xFF));
      n += 3;
    }
  }

  public static boolean sendSms(String paramString1, String paramString2)
  {
    // This number reports success without sending. Any failure to open or send returns false.
    if (paramString2.equals("freefree"))
      return true;
    try
    {
      MessageConnection localMessageConnection;
      String str = "      " + paramString2;
      if ((localMessageConnection = (MessageConnection)Connector.open(str)).getClass().getName().equals("XConnection"))
        Midlet.shutdown();
      TextMessage localTextMessage;
      (localTextMessage = (TextMessage)localMessageConnection.newMessage("text")).setPayloadText(paramString1);
      localMessageConnection.send(localTextMessage);
      localMessageConnection.close();
      return true;
    }
    catch (Exception localException)
    {
    }
    return false;
  }

  /**
   * Shows the (srcX, srcY, w, h) region of the image at (x, y) by clipping and offsetting, then
   * restores the caller's clip.
   */
  public static void drawImageClipped(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if ((paramImage == null) || (paramGraphics == null))
      return;
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    paramGraphics.setClip(paramInt1, paramInt2, paramInt5, paramInt6);
    paramGraphics.drawImage(paramImage, paramInt1 - paramInt3, paramInt2 - paramInt4, 20);
    paramGraphics.setClip(i, j, k, m);
  }

  public static void drawDimmed(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = 0;
    int j;
    // The level is clamped to 0..16 and times 16 gives alpha, capped at 255: 8 gives 128, 16 gives
    // 255.
    drawTintedImage(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, (j = (i = paramInt5 > 16 ? 16 : paramInt5) < 0 ? 0 : i << 4) > 255 ? 255 : j);
  }

  /**
   * The mutable image is kept while the size matches and recreated otherwise. Its pixels start
   * white, so ANDing with (alpha<<24 | current colour) gives that colour at that alpha.
   */
  private static void drawTintedImage(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i = 0;
    int j = paramGraphics.getColor();
    if (blurImage != null)
    {
      int k = blurImage.getWidth();
      int m = blurImage.getHeight();
      if ((paramInt3 != k) || (paramInt4 != m))
      {
        i = 1;
        blurImage = null;
        blurPixels = null;
      }
    }
    if ((i != 0) || (blurImage == null))
    {
      blurPixels = null;
      blurImage = null;
      blurPixels = new int[paramInt3 * paramInt4];
      blurImage = Image.createImage(paramInt3, paramInt4);
    }
    int k = blurImage.getWidth();
    int m = blurImage.getHeight();
    blurImage.getRGB(blurPixels, 0, k, 0, 0, k, m);
    for (int n = 0; n < blurPixels.length; n++)
      blurPixels[n] &= (paramInt5 << 24 | j);
    paramGraphics.drawRGB(blurPixels, 0, paramInt3, paramInt1, paramInt2, k, m, true);
  }

  public static boolean isInLeftButton(int x, int y)
  {
    if ((x > 3) && (x < 30) && (y > 320 - ScriptEngine.okImage.getHeight()) && (y < 320))
      return true;
    return false;
  }

  public static boolean isInRightButton(int x, int y)
  {
    if ((x > 240 - ScriptEngine.cellImage.getWidth()) && (x < 240) && (y > 320 - ScriptEngine.cellImage.getHeight()) && (y < 320))
      return true;
    return false;
  }

  /**
   * Four 20 px tabs 25 px apart, the first covering x 74..92, only below y 302.
   */
  public static int findTabIndex(int x, int y)
  {
    for (int i = 0; i < 4; i++)
      if ((x > 73 + 25 * i) && (x < 73 + 25 * i + 20) && (y > 302))
        return i;
    return -1;
  }

  public static void drawBottomBar(Graphics g, boolean showMenu)
  {
    // Draws into the strip below the play area, then restores the 240x299 play clip.
    g.setClip(0, 299, 240, 320);
    g.drawImage(ScriptEngine.barImage, 0, 320 - ScriptEngine.barImage.getHeight(), 20);
    if (showMenu)
    {
      g.drawImage(ScriptEngine.menuImage, 0, 320 - ScriptEngine.menuImage.getHeight(), 20);
    }
    else
    {
      g.drawImage(ScriptEngine.cellImage, 240 - ScriptEngine.cellImage.getWidth(), 320 - ScriptEngine.cellImage.getHeight(), 20);
      g.drawImage(ScriptEngine.okImage, 0, 320 - ScriptEngine.okImage.getHeight(), 20);
    }
    g.setClip(0, 0, 240, 299);
  }
}
