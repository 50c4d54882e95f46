import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HighScoreMidlet extends MIDlet implements RecordComparator
{
  //---------------------------------------------
  // globals
  //---------------------------------------------

  // singleton instance
  static HighScoreMidlet instance;

  // high-score management related stuff
  static boolean        needsDefaultScores;
  static RecordStore    highScoreStore;
  static RecordEnumeration recordEnumeration;
  static int            currentScore;
  static String         currentName;
  static boolean        pendingUpload;
  static boolean        hasRecordStore;
  static boolean        uploadEnabled;

  static String         playerName;
  static String         language;

  // text management related stuff
  static String[]       textStrings;
  static boolean[]      textLoaded;

  // graphics management related stuff
  static Image[]        images;
  static boolean[]      imageLoadRequested;
  static boolean[]      imageKeepLoaded;

  // other globals
  static final Random   random = new Random(System.currentTimeMillis());

  static final byte[] charWidths = new byte[] {
    3, 5, 8, 5, 7, 7, 3, 4,
    4, 5, 7, 3, 4, 3, 5, 6,
    4, 5, 5, 5, 5, 6, 5, 5,
    6, 3, 3, 7, 7, 7, 4, 9,
    6, 6, 5, 5, 4, 4, 5, 6,
    3, 4, 5, 4, 6, 5, 6, 5,
    6, 5, 5, 5, 5, 6, 8, 6,
    5, 5, 6, 6, 6, 6, 6, 6,
    6, 5, 4, 4, 4, 4, 3, 3,
    5, 5, 5, 5, 6, 6, 6, 6,
    6, 7, 6, 5, 5, 5, 5, 5
  };
  static final int[]  charOffsets = new int[charWidths.length];
  static int[]                    glyphRowWidths;
  static char[]                   textBuffer = new char[20];
  static int                      textBufferPos;

  static
  {
    // Each glyph's x offset in the font strip is the sum of the widths before it: widths 3, 5, 8
    // give offsets 0, 3, 8, 16.
    int p = 0;

    for (int i = 0; i < charWidths.length; i ++)
    {
      charOffsets[i] = p;

      p += charWidths[i];
    }
  }


  //---------------------------------------------
  // midlet event overrides
  //---------------------------------------------

  public HighScoreMidlet()
  {
    // singleton?
    if (instance != null)
    {
      // A second instance registers nothing and loads nothing; every static keeps pointing at the
      // first one.
      return;
    }

    instance = this;

    // load persistent data
    loadSettings();

    // create main game canvas
    GameCanvas.initDisplay();
  }


  protected final void startApp() throws MIDletStateChangeException
  {
    // resume from pause
    GameCanvas.showCanvas();
  }


  protected final void pauseApp()
  {
    GameCanvas.pause();
  }


  protected final void destroyApp(boolean unconditional)
  throws MIDletStateChangeException
  {
    // clean up
    GameCanvas.pauseRendering();

    // save persistent data
    saveSettings();

    // finished
    notifyDestroyed();
  }


  //---------------------------------------------
  // RecordComparator overrides
  //---------------------------------------------

  public final int compare(byte[] a, byte[] b)
  {
    // A record that cannot be read keeps a score of 0, so it sorts as a zero score instead of
    // stopping the sort.
    DataInputStream da = new DataInputStream(new ByteArrayInputStream(a));
    DataInputStream db = new DataInputStream(new ByteArrayInputStream(b));

    int scoreA = 0, scoreB = 0;

    // get scores
    try
    {
      scoreA = da.readInt();
      scoreB = db.readInt();
    }
    catch (Exception e)
    {
    }

    // compare scores
    if (scoreA > scoreB)
    {
      return RecordComparator.PRECEDES;
    }

    if (scoreA < scoreB)
    {
      return RecordComparator.FOLLOWS;
    }

    // scores are equal
    return RecordComparator.EQUIVALENT;
  }


  //---------------------------------------------
  // misc functions
  //---------------------------------------------

  private static void loadSettings()
  {
    hasRecordStore = false;

    try
    {
      RecordStore recordStore;
      DataInputStream di;

      // create settings store, if necessary
      recordStore = RecordStore.openRecordStore("yetisp9_settings", true);

      // create default settings, if necessary
      if (recordStore.getNumRecords() <= 0)
      {
        // get language
        language = instance.getAppProperty("EWLANGUAGE");

        // get default name
        requestText(25);

        loadRequestedText();

        // Index 25 of the text pack is the default player name; the text is released again right
        // after, because only this one string is needed here.
        playerName = textStrings[25];

        releaseText();

        // create settings
        byte[] recordData;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream      dout;

        dout = new DataOutputStream(bo);
        dout.writeUTF(language);
        dout.writeUTF(playerName);
        dout.writeBoolean(uploadEnabled);

        recordData = bo.toByteArray();

        recordStore.addRecord(recordData, 0, recordData.length);
      }

      // load settings from store, record #1
      di            = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
      language      = di.readUTF();
      playerName    = di.readUTF();
      uploadEnabled = di.readBoolean();

      // success
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // no settings, use defaults
      language      = "EN";
      playerName    = "YETI";
      uploadEnabled = false;
    }

    try
    {
      // create high-scores store, if necessary, and default score records
      highScoreStore = RecordStore.openRecordStore("yetisp9_high", true);
      hasRecordStore = true;

      if (highScoreStore.getNumRecords() <= 0)
      {
        needsDefaultScores = true;

        // Fills ten default entries with scores 75, 150, up to 750, all under the current player
        // name and none marked for upload.
        for (int i = 0; i < 10; i ++)
        {
          saveScore(-1, playerName, 75 * (i + 1), false);
        }
      }
    }
    catch (Exception e)
    {
      // no high-score storage
    }
  }


  private static void saveSettings()
  {
    try
    {
      // overwrite settings, record #1 in store
      RecordStore recordStore;
      byte[]      recordData;
      ByteArrayOutputStream bo;
      DataOutputStream dout;

      // save settings
      recordStore = RecordStore.openRecordStore("yetisp9_settings", false);
      bo          = new ByteArrayOutputStream();
      dout        = new DataOutputStream(bo);

      dout.writeUTF(language);
      dout.writeUTF(playerName);
      dout.writeBoolean(uploadEnabled);

      recordData  = bo.toByteArray();

      // setRecord needs record 1 to exist already; the store is opened without create, so before
      // loadSettings has made it this save fails silently.
      recordStore.setRecord(1, recordData, 0, recordData.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // error saving settings
    }
  }


  static void enumerateScores()
  {
    try
    {
      // Keeps the enumeration sorted by compare, so nextScore returns the records from highest to
      // lowest score.
      recordEnumeration = highScoreStore.enumerateRecords(null, instance, true);
    }
    catch (Exception e)
    {
    }
  }


  static int nextScore()
  {
    try
    {
      if (recordEnumeration.hasNextElement())
      {
        int           recordId = recordEnumeration.nextRecordId();
        // Each record holds the score as an int, then the name as UTF, then the pending upload
        // flag, in the order saveScore writes them.
        DataInputStream di     = new DataInputStream(new ByteArrayInputStream(highScoreStore.getRecord(recordId)));

        currentScore   = di.readInt();
        currentName    = di.readUTF();
        pendingUpload  = di.readBoolean();

        return recordId;
      }
    }
    catch (Exception e)
    {
    }

    // Clearing the enumeration at the end, or on a read error, makes a new enumerateScores call
    // needed before the next walk.
    recordEnumeration = null;

    return -1;
  }


  private static void saveScore(int recordId, String name, int score, boolean upload)
  {
    try
    {
      ByteArrayOutputStream bo;
      DataOutputStream      dout;
      byte[]                recordData;

      // save score
      bo     = new ByteArrayOutputStream();
      dout   = new DataOutputStream(bo);

      dout.writeInt(score);
      dout.writeUTF(name);
      dout.writeBoolean(upload);

      recordData = bo.toByteArray();

      // -1 marks a new record; any other value replaces the record with that id.
      if (recordId != -1)
      {
        // existing spot
        highScoreStore.setRecord(recordId, recordData, 0, recordData.length);
      }
      else
      {
        // new spot
        highScoreStore.addRecord(recordData, 0, recordData.length);
      }
    }
    catch (Exception e)
    {
    }
  }


  static final int insertScore(int score)
  {
    int recordId    = -1;
    int listScore   = 0;
    int place       = 1;
    int nextId;

    // fetch high-score table
    enumerateScores();

    // walk the table; the last record is the lowest score
    while ((nextId = nextScore()) != -1)
    {
      recordId  = nextId;
      listScore = currentScore;

      if (score < listScore)
      {
        place ++;
      }
    }

    // check if score triggers an insert
    if (score >= listScore)
    {
      // insert or overwrite score entry
      saveScore(recordId, playerName, score, place == 1);

      // return place
      return place;
    }

    // no place
    return 0;
  }


  /**
   * Returns false at the first failed upload; that record and the ones after it keep their pending
   * flag for the next call.
   */
  static boolean submitScores()
  {
    // do we have high-score storage?
    if (hasRecordStore && uploadEnabled)
    {
      int recordId;
      StringBuffer sb   = new StringBuffer();

      // fetch high-score table
      enumerateScores();

      // walk score table
      while ((recordId = nextScore()) != -1)
      {
        // does this record need to be uploaded?
        if (pendingUpload)
        {
          // upload
          sb.setLength(0);

          sb.append(instance.getAppProperty("EWGAMEURL"));
          sb.append("/highscore.php?");
          sb.append("ewgameid=");
          sb.append(instance.getAppProperty("EWGAMEID"));
          sb.append("&ewuserid=");
          appendEncoded(sb, currentName);
          sb.append("&ewscore=");
          sb.append(currentScore);
          sb.append("&ewdeviceid=");
          appendEncoded(sb, System.getProperty("microedition.platform"));

          String ret = httpGet(sb.toString());
          // Only the exact text OK between the result tags marks the record as uploaded.
          if ("OK".equals(ret))
          {
            // update record to "uploaded"
            saveScore(recordId, currentName, currentScore, false);
          }
          else
          {
            // upload failed
            return false;
          }
        }
      }

      // done
      return true;
    }
    else
    {
      // no high-score storage - cannot upload
      return true;
    }
  }


  // Appends text to a query string: letters and digits as they are, every other UTF-8 byte as %xx.
  static void appendEncoded(StringBuffer sb, String text)
  {
    try
    {
      byte[] bytes = text.getBytes("UTF-8");

      for (int i = 0; i < bytes.length; i ++)
      {
        int c = bytes[i] & 0xff;

        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
        {
          sb.append((char) c);
        }
        else
        {
          sb.append('%').append(Integer.toHexString(0x100 | c).substring(1));
        }
      }
    }
    catch (Exception e)
    {
    }
  }


  /**
   * Returns null on a response other than 200 or on a connection error. Otherwise it returns the
   * text between <RET> and </RET>; if a tag is missing, substring throws and the whole body is
   * returned.
   */
  static final String httpGet(String url)
  {
    HttpConnection hc   = null;
    InputStream    is   = null;
    StringBuffer   data = new StringBuffer();
    int            ch, s, e;
    String         result = null;

    try
    {
      // connect
      hc = (HttpConnection) Connector.open(url);
      hc.setRequestProperty("Connection", "close");

      // get HTTP response
      if (hc.getResponseCode() == HttpConnection.HTTP_OK)
      {
        is = hc.openInputStream();

        // read data
        while ((ch = is.read()) != -1)
        {
          // Each byte becomes one char, so only single-byte response text comes through unchanged.
          data.append((char) ch);
        }

        // all data read
        result = data.toString();

        // search result tags <RET></RET>
        s = result.indexOf("<RET>") + 5;
        e = result.indexOf("</RET>");

        result = result.substring(s, e);
      }
    }
    catch (Exception exc)
    {
      // communication error
    }
    finally
    {
      // close input stream
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (Exception exc)
      {
      }

      // close connection
      try
      {
        if (hc != null)
        {
          hc.close();
        }
      }
      catch (Exception exc)
      {
      }
    }

    // gc
    System.gc();

    // done
    return result;
  }


  //---------------------------------------------
  // text management
  //---------------------------------------------

  static final void requestText(int id)
  {
    // Image 63 is the font strip drawn by drawText; it is marked to keep so releaseImages leaves
    // it loaded while text is in use.
    requestImage(63);
    setImageKeep(63, true);

    try
    {
      // first request?
      if (textStrings == null)
      {
        // open stream
        DataInputStream text = new DataInputStream(instance.getClass().getResourceAsStream("/text.pak"));
        int numStrings;

        // text version
        text.readByte();

        // get number of strings in group
        numStrings = text.readShort();

        // array
        textStrings = new String[numStrings];

        textLoaded  = new boolean[numStrings];

        text.close();
      }

      // An id outside the string count throws here and is swallowed, so that request is dropped.
      textLoaded[id] = true;
    }
    catch (Exception e)
    {
    }
  }


  static void loadRequestedText()
  {
    DataInputStream dis;

    // check if we actually need to load something
    boolean required = false;

    for (int i = textLoaded.length - 1; i >= 0; i --)
    {
      if (textLoaded[i] && (textStrings[i] == null))
      {
        required = true;

        break;
      }
    }

    if (!required)
    {
      return;
    }

    try
    {
      // open stream
      dis = new DataInputStream(instance.getClass().getResourceAsStream("/text.pak"));

      byte numGroups;
      short numStrings;

      // get number of groups in package
      numGroups = dis.readByte();

      // get number of strings in group
      numStrings = dis.readShort();

      // search for desired language
      for (byte i = 0; i < numGroups; i ++)
      {
        String lang;

        lang = dis.readUTF();

        // If no group matches the language, the requested strings stay null.
        if (lang.equals(language))
        {
          // process group

          // get length of text block, we do not need it
          dis.readInt();

          // get id, we do not need it
          dis.readUTF();

          // store wanted strings for this language
          for (short n = 0; n < numStrings; n ++)
          {
            String str = dis.readUTF();

            if (textLoaded[n])
            {
              textStrings[n] = str;
            }
          }

          // done, wanted language found
          dis.close();

          return;
        }
        else
        {
          // wrong language, skip block
          dis.skipBytes(dis.readInt());
        }
      }

      dis.close();
    }
    catch (Exception e)
    {
    }
  }


  static void releaseText()
  {
    if (textStrings != null && textLoaded != null)
    {
      // free data
      for (int i = textStrings.length - 1; i >= 0; i --)
      {
        textStrings[i] = null;
        textLoaded[i] = false;
      }

      System.gc();
    }
  }


  // size in bytes of the text as written by writeUTF, including the 2-byte length
  static int utfLength(String text)
  {
    int len = text.length();
    int w = 2;

    for (int i = 0; i < len; i ++)
    {
      char code = text.charAt(i);

      if (code >= 0x0001 && code <= 0x007f)
      {
        // one byte
        w ++;
      }
      else if (code == 0x0000 ||
               (code >= 0x0080 && code <= 0x07ff))
      {
        // two bytes in UTF-8 encoding
        w += 2;
      }
      else
      {
        // three bytes in UTF-8 encoding
        w += 3;
      }
    }

    return w;
  }


  //---------------------------------------------
  // graphics management functions
  //---------------------------------------------

  static void requestImage(int id)
  {
    // first request?
    if (images == null)
    {
      // create arrays
      int numImages = 0;

      try
      {
        // get number of images in package
        DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/images.pak"));

        // The count is read only to size the arrays; if the pack cannot be read the arrays are
        // empty and the next line throws for any id.
        numImages = dis.readInt();

        dis.close();
      }
      catch (Exception e)
      {
      }

      images              = new Image[numImages]; // all images are initialized with null
      imageLoadRequested  = new boolean[numImages]; // all images are initialized with false
      imageKeepLoaded     = new boolean[numImages];
    }

    // add to list of images to load
    imageLoadRequested[id] = true;
  }


  static void loadRequestedImages()
  {
    DataInputStream dis;
    byte[] buf;
    int numImages;

    // index should be initialized already
    if (images == null)
    {
      return;
    }

    // check if we actually need to load something
    boolean required = false;

    for (int i = imageLoadRequested.length - 1; i >= 0; i --)
    {
      if (imageLoadRequested[i] && (images[i] == null))
      {
        required = true;

        break;
      }
    }

    if (!required)
    {
      return;
    }

    try
    {
      // open stream
      dis = new DataInputStream(instance.getClass().getResourceAsStream("/images.pak"));

      // get number of images in package
      numImages = dis.readInt();

      // allocate buffer
      buf = new byte[dis.readInt()];

      // process all images
      for (int i = 0; i < numImages; i ++)
      {
        int len;

        // get image length
        len = dis.readInt();

        // Every entry is read or skipped in order, because the stream has no index to seek by.
        if (imageLoadRequested[i] && (images[i] == null))
        {
          // load the image
          dis.readFully(buf, 0, len);

          // create image
          images[i] = Image.createImage(buf, 0, len);

          imageLoadRequested[i] = false;
        }
        else
        {
          // skip
          dis.skip(len);
        }
      }

      // done
      dis.close();

      System.gc();
    }
    catch (Exception e)
    {
    }
  }


  static void setImageKeep(int id, boolean keep)
  {
    // index should be initialized already
    if (images == null)
    {
      return;
    }

    imageKeepLoaded[id] = keep;
  }


  static void releaseImages()
  {
    // index should be initialized already
    if (images == null)
    {
      return;
    }

    // release images
    for (int i = 0; i < imageKeepLoaded.length; i ++)
    {
      // Images marked to keep survive; the rest are set to null and are loaded again on the next
      // request.
      if (!imageKeepLoaded[i])
      {
        images[i] = null;
      }
    }
  }


  //---------------------------------------------
  // more misc functions
  //---------------------------------------------

  static int toPixels(int thousandths)
  {
    return thousandths / 1000;
  }


  static int randomInt(int maxExclusive)
  {
    // Masking clears the sign bit, so the result lies in 0 .. maxExclusive-1; maxExclusive must be
    // above zero.
    return (random.nextInt() & 0x7fffffff) % maxExclusive;
  }


  //---------------------------------------------
  // text mangling functions
  //---------------------------------------------

  static void appendChar(char c)
  {
    // No bounds check: textBuffer holds 20 chars, and the caller resets textBufferPos.
    textBuffer[textBufferPos] = c;
    textBufferPos ++;
  }


  static void appendInt(int i)
  {
    // special case 0
    if (i == 0)
    {
      textBuffer[textBufferPos] = '0';
      textBufferPos ++;

      return;
    }
    // output sign
    else if (i < 0)
    {
      textBuffer[textBufferPos] = '-';
      textBufferPos ++;

      i = -i;
    }

    // The digit count is taken first so the digits can be written right to left. Example: 305
    // fills positions pos+2, pos+1, pos with '5', '0', '3'.
    int temp      = i;
    int numDigits = 0;

    // count digits
    while (temp != 0)
    {
      temp /= 10;

      numDigits ++;
    }

    temp = numDigits - 1;

    // convert into textBuffer
    while (i != 0)
    {
      textBuffer[textBufferPos + temp] = (char) ('0' + (i % 10));
      temp --;
      i /= 10;
    }

    textBufferPos += numDigits;
  }


  static int charToGlyph(int code)
  {
    // default glyph for invalid characters
    int glyph = 30;

    if (code >= 0x0021 && code <= 0x005a)
    {
      // '!' .. 'Z'
      glyph = code - 0x0021;
    }
    else if (code >= 0x00c0 && code <= 0x00dd)
    {
      // ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝ
      glyph = 58 + code - 0x00c0;
    }
    else if (code == 0x0020)
    {
      // space
      glyph = -1;
    }

    return glyph;
  }


  static int measureText(String text)
  {
    int len = text.length();
    int w = 0;

    for (int i = 0; i < len; i ++)
    {
      char code = text.charAt(i);
      int glyph = charToGlyph(code);

      if (glyph >= 0)
      {
        w += charWidths[glyph];
      }
      else
      {
        // missing character in font: use blank
        w += 5;
      }
    }

    return w;
  }


  static void drawText(Graphics g, String text, int x, int y)
  {
    if (glyphRowWidths == null)
    {
      int w = images[63].getWidth();
      int h = images[63].getHeight();
      int curRow = 0;

      // The font image is laid out in rows 8 pixels high. Glyphs fill each row in order until the
      // next one would pass the image width, and this records the used width of each row.
      glyphRowWidths = new int[h / 8];

      for (int i = 0; i < charWidths.length; i ++)
      {
        if (glyphRowWidths[curRow] + charWidths[i] <= w)
        {
          glyphRowWidths[curRow] += charWidths[i];
        }
        else
        {
          curRow ++;
          glyphRowWidths[curRow] += charWidths[i];
        }
      }
    }

    try
    {
      int w = 0;
      // A null text draws the first textBufferPos chars built by appendChar and appendInt.
      int len = text == null ? textBufferPos : text.length();

      for (int i = 0; i < len; i ++)
      {
        char code = text == null ? textBuffer[i] : text.charAt(i);
        int glyph = charToGlyph(code);

        if (glyph >= 0)
        {
          int clipW = charWidths[glyph];
          int o = charOffsets[glyph];
          int row = 0;

          // Turns the flat strip offset into a row and an x inside that row.
          while (o >= glyphRowWidths[row])
          {
            o -= glyphRowWidths[row ++];
          }

          int clipH = 8;
          // The image is shifted so that the glyph's cell lands on x + w, y, and the clip shows
          // only that cell.
          int sx = x + w - o;
          int sy = y - clipH * row;

          g.setClip(x + w, y, clipW, clipH);
          g.drawImage(images[63], sx, sy, Graphics.TOP | Graphics.LEFT);

          w += clipW;
        }
        else
        {
          // missing character in font: use blank
          w += 5;
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
