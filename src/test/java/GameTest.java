/*
 * Drives one running game through the Phone helper: a class-wide start to the main menu and into a
 * round, then tests run in name order, because several end by returning to a round that the next
 * one picks up. Keys are pressed between frames, and GameScreen and ActorPool statics are changed
 * inside Phone.between on the display's event thread, so no frame runs while they are set. The
 * helpers place an actor at the shot's start point, report shots in flight and force one kind-2
 * landing.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4 and 5: a round, pause and game over; and the rules of the round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.startToMenu();
    Phone.choose("PLAY", 5);
  }

  /** Puts an actor of the pool, in flight, where the next shot starts. */
  static void inFrontOfTheGun(ActorPool pool) {
    // The start tables are indexed by the player's current frame, which follows the aim, so the
    // actor sits where a shot fired now begins; state 2 and zero velocity keep it there until the
    // shot arrives.
    int frame = GameScreen.player.frameIndex[0];
    pool.state[0] = 2;
    pool.velX[0] = 0;
    pool.velY[0] = 0;
    pool.posX[0] = ActorPool.startXTable[frame];
    pool.posY[0] = ActorPool.startYTable[frame];
  }

  static boolean shotsInFlight() {
    // A nonzero state in any bullet slot counts as a shot alive, so test a waits until every slot
    // is back to 0.
    for (byte s : GameScreen.bullets.state) if (s != 0) return true;
    return false;
  }

  /** Lets one kind-2 actor land in the next update. */
  static void land() {
    // Test f relies on each call adding exactly one to GameScreen.landings.
    GameScreen.ghosts.state[0] = 2;
    GameScreen.ghosts.posY[0] = 152241;
    GameScreen.ghosts.velY[0] = 0;
    GameScreen.ghosts.update();
  }

  @Test
  public void a_roundAimsShootsScoresAndCyclesTheFireMode() throws Exception {
    // After PLAY the round runs in state 1 with MODE on the left soft key; walls moving left over
    // three frames shows the frame loop is running.
    assertEquals(1, GameScreen.state);
    assertEquals("MODE", GameCanvas.leftCommand.getLabel());
    int wallX = GameScreen.walls.posX[0];
    Phone.frames(3);
    assertTrue("actors move", GameScreen.walls.posX[0] < wallX);

    // The aim starts at frame 5; the checks only need RIGHT to raise it and LEFT to lower it, not
    // an exact step per frame.
    assertEquals(5, GameScreen.player.frameIndex[0]);
    Phone.hold(GameCanvas.instance.getKeyCode(Phone.RIGHT), 3);
    int aimed = GameScreen.player.frameIndex[0];
    assertTrue(aimed > 5);
    Phone.hold(GameCanvas.instance.getKeyCode(Phone.LEFT), 2);
    assertTrue(GameScreen.player.frameIndex[0] < aimed);

    // All shots must end before the coin check, so the score change measured there comes from the
    // coin alone.
    Phone.action(Phone.FIRE);
    assertTrue("FIRE shoots", shotsInFlight());
    Phone.waitFor(() -> !shotsInFlight());

    int[] before = new int[1];
    // Placing the coin and reading the score in one event-thread step keeps a frame from changing
    // either before FIRE.
    Phone.between(() -> {
      inFrontOfTheGun(GameScreen.coins);
      before[0] = GameScreen.score;
    });
    Phone.action(Phone.FIRE);
    // A coin hit adds 50: a score of s becomes s + 50, and scoreChange holds the 50 that the popup
    // shows.
    assertEquals(before[0] + 50, GameScreen.score);
    assertEquals(50, GameScreen.scoreChange);
    int popupY = GameScreen.popupY;
    Phone.frames(2);
    assertTrue("the popup rises", GameScreen.popupY < popupY);

    // LEFT_SOFT cycles fireMode 0 -> 1 -> 2 -> 0, so three presses leave mode 0 for the later
    // tests.
    for (int mode : new int[] { 1, 2, 0 }) {
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(mode, GameScreen.fireMode);
    }
  }

  @Test
  public void b_pauseStopsTheActorsUntilResumedAndLeavesForTheMenu() throws Exception {
    // RIGHT_SOFT pauses into state 2, where walls stay put; FIRE resumes, BACK pauses again and
    // RIGHT_SOFT (shown as CONTINUE) resumes.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, GameScreen.state);
    assertEquals("CONTINUE", GameCanvas.rightCommand.getLabel());
    int wallX = GameScreen.walls.posX[0];
    Phone.frames(3);
    assertEquals("paused actors stay", wallX, GameScreen.walls.posX[0]);
    Phone.action(Phone.FIRE);
    assertEquals(1, GameScreen.state);
    Phone.press(Phone.BACK);
    assertEquals(2, GameScreen.state);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, GameScreen.state);
    Phone.frames(2);
    assertTrue(GameScreen.walls.posX[0] != wallX);

    // pauseApp forces the pause state, and startApp does not resume it: two frames later the round
    // is still in state 2.
    HighScoreMidlet.instance.pauseApp();
    assertEquals(2, GameScreen.state);
    HighScoreMidlet.instance.startApp();
    Phone.frames(2);
    assertEquals(2, GameScreen.state);

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(4);
    Phone.choose("PLAY", 5);
  }

  @Test
  public void c_gameOverShowsTheRankThenPlaysAgainOrLeaves() throws Exception {
    // With nine landings one more ends the round in state 3, and 800 is above the default top
    // score of 750, so it takes place 1.
    Phone.between(() -> {
      GameScreen.score = 800;
      GameScreen.landings = 9;
      land();
    });
    assertEquals(3, GameScreen.state);
    assertEquals(1, GameScreen.scorePlace);
    HighScoreMidlet.enumerateScores();
    HighScoreMidlet.nextScore();
    assertEquals(800, HighScoreMidlet.currentScore);
    assertEquals("PLAYER", HighScoreMidlet.currentName);
    assertEquals("AGAIN", GameCanvas.rightCommand.getLabel());

    // FIRE on the game-over dialog (AGAIN) starts a new round with score and landings back to 0.
    Phone.action(Phone.FIRE);
    assertEquals(1, GameScreen.state);
    assertEquals(0, GameScreen.score);
    assertEquals(0, GameScreen.landings);

    Phone.between(() -> {
      GameScreen.landings = 9;
      land();
    });
    assertEquals(3, GameScreen.state);
    // A final score of 0 is below every score in the table, so it gets no place.
    assertEquals("a score of 0 makes no place", 0, GameScreen.scorePlace);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(4);
    Phone.choose("PLAY", 5);
  }

  @Test
  public void d_fireModesSingleBurstAndSteady() throws Exception {
    Phone.between(() -> {
      // In mode 0 nothing fires with keysPressed 0; with keysPressed 256 shots come on ticks 0, 1
      // and 2. Mode 1 fires three shots 3 ticks apart and then waits until tick 17; mode 2 fires
      // every 5 ticks.
      assertEquals(Arrays.asList(), shotTicks(0));
      GameCanvas.keysPressed = 256;
      assertEquals(Arrays.asList(0, 1, 2), shotTicks(0).subList(0, 3));
      GameCanvas.keysPressed = 0;
      assertEquals(Arrays.asList(0, 3, 6, 17), shotTicks(1));
      assertEquals(Arrays.asList(0, 5, 10, 15), shotTicks(2));
      // Mode 0 and an empty bullet pool are restored, so no leftover shots reach the later tests.
      GameScreen.fireMode = 0;
      GameScreen.bullets.reset();
    });
  }

  /** The ticks, of 20, in which GameScreen.update fires in the given mode. */
  static List<Integer> shotTicks(int mode) {
    // waitTimer and phase are zeroed so every mode starts from the same timing; a tick counts as a
    // shot when the static ActorPool.spawnCursor changes during it.
    GameScreen.fireMode = (byte) mode;
    GameScreen.waitTimer = 0;
    GameScreen.phase = 0;
    List<Integer> ticks = new ArrayList<>();
    for (int tick = 0; tick < 20; tick++) {
      byte cursor = ActorPool.spawnCursor;
      GameScreen.update();
      if (ActorPool.spawnCursor != cursor) ticks.add(tick);
    }
    return ticks;
  }

  @Test
  public void e_scoreStopsAtZeroButThePopupShowsTheLoss() throws Exception {
    Phone.between(() -> {
      // A wall hit costs 10: from 3 the score would be -7 but stops at 0, while scoreChange still
      // shows -10.
      GameScreen.score = 3;
      inFrontOfTheGun(GameScreen.walls);
      // spawnNext and update fire and resolve one shot without a frame, so the hit happens inside
      // this step.
      GameScreen.bullets.spawnNext();
      GameScreen.bullets.update();
      assertEquals(0, GameScreen.score);
      assertEquals(-10, GameScreen.scoreChange);
    });
  }

  @Test
  public void f_theTenthLandingEndsTheRound() throws Exception {
    Phone.between(() -> {
      GameScreen.landings = 0;
      for (int landing = 1; landing <= 10; landing++) {
        assertEquals(1, GameScreen.state);
        land();
        assertEquals(landing, GameScreen.landings);
      }
      assertEquals(3, GameScreen.state);
    });
    // FIRE on game over starts a new round, so test g runs in state 1.
    Phone.action(Phone.FIRE);
    assertEquals(1, GameScreen.state);
  }

  @Test
  public void g_everyTenthHitOfKind2BringsTheNextWaveUpTo11() throws Exception {
    Phone.between(() -> {
      // The aim is fixed at 5 and the wave at 9. Over 30 hits the wave stays 9 for hits 1 to 9, is
      // 10 from hit 10, is 11 from hit 20, and stays 11 at hit 30.
      GameScreen.player.frameIndex[0] = 5;
      GameScreen.wave = 9;
      ActorPool.hitCount = 0;
      for (int hit = 1; hit <= 30; hit++) {
        inFrontOfTheGun(GameScreen.ghosts);
        GameScreen.bullets.spawnNext();
        GameScreen.bullets.update();
        assertEquals(3, GameScreen.ghosts.state[0]);
        assertEquals(hit < 10 ? 9 : hit < 20 ? 10 : 11, GameScreen.wave);
      }
    });
  }
}
