/*
 * Walks the options, language, help and about screens by choosing menu items, and calls the text
 * helpers of HighScoreMidlet and MenuScreen directly through Phone.between. The tests run in name
 * order from one start to the main menu, and each ends back at the menu or restores what it
 * changed (language, menu items, state 4), because the next test starts from there.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 10 and 11: options, language, help and about; and the text rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToMenu();
  }

  @Test
  public void a_optionsOfferNameUploadToggleLanguageAndBack() throws Exception {
    // UPLOAD toggles in place: its label and uploadEnabled flip and the cursor stays on it, so
    // FIRE flips it back to OFF.
    Phone.choose("OPTIONS", 9);
    assertEquals(Arrays.asList("NAME", "UPLOAD OFF", "LANGUAGE", "BACK"), MenuScreen.items);
    Phone.choose("UPLOAD", 9);
    assertEquals("UPLOAD ON", Phone.item(1));
    assertEquals("the cursor stays on the toggle", 1, MenuScreen.selected);
    assertTrue(HighScoreMidlet.uploadEnabled);
    Phone.action(Phone.FIRE);
    Phone.waitState(9);
    assertEquals("UPLOAD OFF", Phone.item(1));
    assertFalse(HighScoreMidlet.uploadEnabled);

    // Name entry is left with the right soft key and the language list with the left, each
    // returning to options in state 9.
    Phone.choose("NAME", 10);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(9);
    Phone.choose("LANGUAGE", 11);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(9);

    Phone.between(() -> {
      // setState(9) rebuilds the options list, so with hasRecordStore false the UPLOAD toggle is
      // left out; the second setState brings the full list back.
      HighScoreMidlet.hasRecordStore = false;
      GameCanvas.setState((byte) 9);
      assertEquals("no high-score store, no toggle", Arrays.asList("NAME", "LANGUAGE", "BACK"), MenuScreen.items);
      HighScoreMidlet.hasRecordStore = true;
      GameCanvas.setState((byte) 9);
    });
    Phone.choose("BACK", 4);
  }

  @Test
  public void b_choosingALanguageReloadsEveryText() throws Exception {
    Phone.choose("OPTIONS", 9);
    Phone.choose("LANGUAGE", 11);
    assertEquals(Arrays.asList("ENGLISH", "DEUTSCH"), MenuScreen.items);
    // DEUTSCH sets language DE and reloads every string: the options list and textStrings ids 10
    // and 34 turn German, and no entry is left null.
    Phone.choose("DEUTSCH", 9);
    assertEquals("DE", HighScoreMidlet.language);
    assertEquals(Arrays.asList("NAME", "SENDEN AUS", "SPRACHE", "ZUR\u00dcCK"), MenuScreen.items);
    assertEquals("HAUPTMEN\u00dc", HighScoreMidlet.textStrings[10]);
    assertEquals("ENDE", HighScoreMidlet.textStrings[34]);
    assertFalse(Arrays.asList(HighScoreMidlet.textStrings).contains(null));

    // The items are German now, so the language entry is chosen by its shown label, SPRACHE.
    Phone.choose("SPRACHE", 11);
    Phone.choose("ENGLISH", 9);
    assertEquals("EXIT", HighScoreMidlet.textStrings[34]);
    Phone.choose("BACK", 4);
  }

  @Test
  public void c_helpAndAboutShowTheirWrappedTextsAndTheVersion() throws Exception {
    Phone.choose("HELP", 12);
    assertEquals("LEFT AND RIGHT AIM, FIRE", Phone.item(0));
    // The wrapped help text runs to more than the eleven lines that fit on screen.
    assertTrue(MenuScreen.items.size() > 11);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(4);

    Phone.choose("ABOUT", 13);
    assertEquals("A SMALL SHOOTING GAME FOR", Phone.item(0));
    assertEquals("VERSION: 1.0.0", MenuScreen.items.lastElement());
    Phone.action(Phone.FIRE);
    Phone.waitState(4);
  }

  @Test
  public void d_loadRequestedTextReadsOnlyTheRequestedStringsOfTheLanguage() throws Exception {
    Phone.between(() -> {
      try {
        // releaseText clears the strings, requestText marks id 25, and loadRequestedText reads
        // only the marked ids for the current language: 25 becomes SPIELER and 24 stays null.
        HighScoreMidlet.language = "DE";
        HighScoreMidlet.releaseText();
        HighScoreMidlet.requestText(25);
        HighScoreMidlet.loadRequestedText();
        assertEquals("SPIELER", HighScoreMidlet.textStrings[25]);
        assertNull(HighScoreMidlet.textStrings[24]);

        // A language id that is not in text.pak loads nothing, so the requested id stays null.
        HighScoreMidlet.language = "XX";
        HighScoreMidlet.releaseText();
        HighScoreMidlet.requestText(25);
        HighScoreMidlet.loadRequestedText();
        assertNull("an unknown language leaves the strings empty", HighScoreMidlet.textStrings[25]);
      } finally {
        // The finally block restores English and re-enters state 4, so the menu is rebuilt in
        // English even if an assertion failed.
        HighScoreMidlet.language = "EN";
        GameCanvas.setState((byte) 4);
      }
    });
    assertEquals("PLAY", Phone.item(0));
  }

  @Test
  public void e_utfLengthCountsTheUtfBytesWithTheLength() {
    // The result is the two length bytes plus the UTF-8 byte count: 1 for A, 2 for Ä, 3 for the
    // euro sign, and 6 for all three.
    assertEquals(2 + 1, HighScoreMidlet.utfLength("A"));
    assertEquals(2 + 2, HighScoreMidlet.utfLength("\u00c4"));
    assertEquals(2 + 3, HighScoreMidlet.utfLength("\u20ac"));
    assertEquals(2 + 6, HighScoreMidlet.utfLength("A\u00c4\u20ac"));
  }

  @Test
  public void f_wrappedTextBreaksAtBarDollarAndTheWidth() throws Exception {
    Phone.between(() -> {
      // wrapped() sets MenuScreen.items to null before each call, so the finally block puts the
      // menu's own list back.
      Vector menu = MenuScreen.items;
      try {
        // Each | ends a line, so the trailing || gives one empty line; $ also breaks, and plain
        // text breaks at spaces when the width is reached.
        assertEquals(Arrays.asList("1. BOB", "500", ""), wrapped("1. BOB|500||"));
        assertEquals(Arrays.asList("AB", "CD"), wrapped("AB$CD"));
        assertEquals(Arrays.asList("THE QUICK BROWN FOX JUMPS", "OVER THE LAZY DOG"), wrapped("THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG"));
        String w = "WWWWWWWWWWWWWWWWWWWWWWWW";
        // A cannot share a line with the 24-W word, which is then cut where the width runs out: 16
        // W, then the last 8.
        assertEquals(Arrays.asList("A", w.substring(8), w.substring(16)), wrapped("A " + w));
      } finally {
        MenuScreen.items = menu;
      }
    });
  }

  static Vector wrapped(String text) {
    MenuScreen.items = null;
    MenuScreen.addWrappedItems(text);
    return MenuScreen.items;
  }

  @Test
  public void g_appendIntWritesZeroNegativesAndSeveralDigits() throws Exception {
    Phone.between(() -> {
      // appendInt writes decimal digits, with a minus sign for negatives, at textBufferPos and
      // advances it, so the three calls join into one string.
      HighScoreMidlet.textBufferPos = 0;
      HighScoreMidlet.appendInt(0);
      HighScoreMidlet.appendInt(-305);
      HighScoreMidlet.appendInt(12345);
      assertEquals("0-30512345", new String(HighScoreMidlet.textBuffer, 0, HighScoreMidlet.textBufferPos));
    });
  }
}
