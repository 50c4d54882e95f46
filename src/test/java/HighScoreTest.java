/*
 * Checks the local high-score table after a fresh start: the list screen built from the ten
 * default scores and its scrolling, then the ranks and upload marks that insertScore gives. The
 * tests run in name order, and the second one changes the table, so the list check comes first.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6, the local high scores, and the rules of the table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToMenu();
  }

  @Test
  public void a_localListShowsTheTenDefaultScoresHighestFirstAndScrolls() throws Exception {
    Phone.choose("HIGH SCORES", 7);
    // Each score makes three items (rank and name, score, blank), so ten scores give 30.
    assertEquals(30, MenuScreen.items.size());
    assertEquals(Arrays.asList("1. PLAYER", "750", ""), MenuScreen.items.subList(0, 3));
    assertEquals(Arrays.asList("10. PLAYER", "75", ""), MenuScreen.items.subList(27, 30));

    Phone.action(Phone.DOWN);
    assertEquals(1, MenuScreen.topIndex);
    for (int i = 0; i < 25; i++) Phone.action(Phone.DOWN);
    // Eleven lines show at once, so the top index stops at 30 - 11 = 19, and one UP gives 18.
    assertEquals("scrolling stops with the last line at the bottom", 30 - 11, MenuScreen.topIndex);
    Phone.action(Phone.UP);
    assertEquals(18, MenuScreen.topIndex);

    Phone.press(Phone.BACK);
    Phone.waitState(4);
  }

  @Test
  public void b_insertScorePlacesScoresAndMarksOnlyANewFirstPlaceForUpload() throws Exception {
    Phone.between(() -> {
      // The defaults run from 750 down to 75 in steps of 75. 1000 takes place 1 and 400 takes
      // place 7, each pushing the lowest out, so 225 becomes the lowest; an equal 225 then takes
      // place 10 and 224 gets 0.
      assertEquals(1, HighScoreMidlet.insertScore(1000));
      assertEquals(7, HighScoreMidlet.insertScore(400));
      assertEquals("equal to the lowest", 10, HighScoreMidlet.insertScore(225));
      assertEquals("below the table", 0, HighScoreMidlet.insertScore(224));

      List<Integer> scores = new ArrayList<>();
      List<Integer> pending = new ArrayList<>();
      HighScoreMidlet.enumerateScores();
      while (HighScoreMidlet.nextScore() != -1) {
        scores.add(HighScoreMidlet.currentScore);
        if (HighScoreMidlet.pendingUpload) pending.add(HighScoreMidlet.currentScore);
      }
      assertEquals(Arrays.asList(1000, 750, 675, 600, 525, 450, 400, 375, 300, 225), scores);
      // Only the new first place is marked pending; 400 and 225 are not.
      assertEquals(Arrays.asList(1000), pending);
    });
  }
}
