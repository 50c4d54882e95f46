/*
 * Starts the MIDlet on an empty memory record store and follows the first run from the intro
 * through name entry into options; the tests run in name order, each going on from where the last
 * one stopped. In name entry, UP and DOWN step the character under the cursor through a set that
 * wraps, and LEFT and RIGHT move the cursor.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the start and the name entry, on a new phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start("memory");
  }

  @Test
  public void a_startShowsTheIntroUntilFireThenTheNameEntryOnTheFirstRun() throws Exception {
    // State 2 is the intro: images[71] is already loaded and the default scores are still to be
    // written.
    assertEquals(2, GameCanvas.state);
    assertNotNull(HighScoreMidlet.images[71]);
    assertTrue(HighScoreMidlet.needsDefaultScores);
    Phone.action(Phone.FIRE);
    assertTrue("FIRE ends the intro before its 21 frames", GameCanvas.introTimer > 0);
    Phone.waitState(3);
    // The name buffer is the default PLAYER padded with blanks to eight positions.
    assertEquals("PLAYER  ", MenuScreen.nameBuffer.toString());
  }

  @Test
  public void b_nameEntryKeepsTheTrimmedNameForTheMenuAndForOptions() throws Exception {
    Phone.action(Phone.DOWN);                 // P -> Q
    // Six RIGHTs reach the seventh position, a blank, and DOWN makes it A; the saved name drops
    // the last blank, giving QLAYERA.
    for (int i = 0; i < 6; i++) Phone.action(Phone.RIGHT);
    Phone.action(Phone.DOWN);                 // blank -> A
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(4);
    assertEquals("QLAYERA", HighScoreMidlet.playerName);

    Phone.choose("OPTIONS", 9);
    Phone.choose("NAME", 10);
    assertEquals("QLAYERA ", MenuScreen.nameBuffer.toString());
    Phone.action(Phone.UP);                   // Q -> P
    Phone.action(Phone.FIRE);
    Phone.waitState(9);
    assertEquals("PLAYERA", HighScoreMidlet.playerName);
  }

  @Test
  public void c_nameEntryCursorStopsAtBothEndsAndTheCharacterSetWraps() throws Exception {
    Phone.choose("NAME", 10);
    Phone.action(Phone.LEFT);
    assertEquals(0, MenuScreen.cursorPos);
    // The cursor stops at 0 on the left and at 7, the last of eight positions, after nine RIGHTs.
    for (int i = 0; i < 9; i++) Phone.action(Phone.RIGHT);
    assertEquals(7, MenuScreen.cursorPos);
    Phone.action(Phone.UP);                   // blank, the first character, wraps to the last
    assertEquals("PLAYERA9", MenuScreen.nameBuffer.toString());
    Phone.action(Phone.DOWN);                 // and back from the last to the first
    assertEquals("PLAYERA ", MenuScreen.nameBuffer.toString());
    Phone.action(Phone.LEFT);
    Phone.action(Phone.DOWN);                 // A -> Ä
    Phone.action(Phone.FIRE);
    Phone.waitState(9);
    assertEquals("PLAYER\u00c4", HighScoreMidlet.playerName);
  }
}
