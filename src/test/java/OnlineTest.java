/*
 * Runs the online high-score list and the upload against a ScoreServer on the loopback port the
 * JAD names, with upload switched on in the options at the start. The tests share the server's
 * kept scores and stop and restart it, so they run in name order. kept() turns the kept scores
 * into text for comparing, and playAndLeave ends a round at a chosen score through the same forced
 * landing as GameTest.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8, the online list and the upload, against the stand-in server; their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

  static final int PORT = 8642;   // the port of EWGAMEURL in the JAD
  static ScoreServer server;

  @BeforeClass
  public static void start() throws Exception {
    // The server listens before any request; upload starts OFF, so one choice of UPLOAD turns it
    // on.
    server = new ScoreServer(PORT);
    Phone.startToMenu();
    Phone.choose("OPTIONS", 9);
    Phone.choose("UPLOAD", 9);
    Phone.choose("BACK", 4);
  }

  static String kept() {
    StringBuilder sb = new StringBuilder();
    // score[0] is the name and score[1] the points, as ScoreServer.keep stores them, so one score
    // reads as "ANN 900;".
    for (Object[] score : server.scores) sb.append(score[0]).append(' ').append(score[1]).append(';');
    return sb.toString();
  }

  /** Plays a round that ends with the score, and leaves its game-over dialog with the left soft key. */
  static void playAndLeave(int score) throws Exception {
    Phone.choose("PLAY", 5);
    Phone.between(() -> {
      GameScreen.score = score;
      GameScreen.landings = 9;
      GameTest.land();
    });
    assertEquals(3, GameScreen.state);
    Phone.press(Phone.LEFT_SOFT);
  }

  @Test
  public void a_onlineListShowsTheServersScoresOrNoConnection() throws Exception {
    server.scores.add(new Object[] { "ANN", 900 });
    // With upload on, HIGH SCORES leads first to a LOCAL or ONLINE choice in state 6.
    Phone.choose("HIGH SCORES", 6);
    assertEquals(Arrays.asList("LOCAL", "ONLINE", "BACK"), MenuScreen.items);
    Phone.choose("ONLINE", 8);
    assertEquals(Arrays.asList("1. ANN", "900", ""), MenuScreen.items);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(6);

    // With the server stopped, ONLINE shows the wrapped no-connection text; a new server on the
    // same port is running before the screen is left.
    server.stop();
    Phone.choose("ONLINE", 8);
    assertEquals(Arrays.asList("NO CONNECTION TO THE HIGH-", "SCORE SERVER."), MenuScreen.items);
    server = new ScoreServer(PORT);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(6);
    Phone.choose("BACK", 4);
  }

  @Test
  public void b_newFirstPlaceIsUploadedOrRetriedAfterAFailure() throws Exception {
    server.scores.clear();
    // 2000 is a new first place, so leaving game over uploads it and returns to the menu; with the
    // server stopped, 3000 fails and state 15 offers MENU and RETRY.
    playAndLeave(2000);
    Phone.waitState(4);
    assertEquals("PLAYER 2000;", kept());

    server.stop();
    playAndLeave(3000);
    Phone.waitState(15);
    assertEquals("MENU", GameCanvas.leftCommand.getLabel());
    assertEquals("RETRY", GameCanvas.rightCommand.getLabel());
    // RETRY: state 14 lasts a frame, so it is watched from the frame where the key is pressed.
    Phone.waitFor(() -> GameCanvas.instance.keyPressed(Phone.RIGHT_SOFT), () -> GameCanvas.state == 14);
    // The retry still fails while the server is down and returns to state 15.
    Phone.waitState(15);
    server = new ScoreServer(PORT);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(4);
    // The new server starts with an empty list, so only the retried 3000 is kept.
    assertEquals("PLAYER 3000;", kept());
  }

  @Test
  public void c_submitScoresStopsAtTheFirstRefusalAndKeepsTheRestPending() throws Exception {
    server.scores.clear();
    Phone.between(() -> {
      HighScoreMidlet.playerName = "CAT";
      // Each insert is a new first place and so pending. submitScores sends BOB 6000, which is
      // kept, then stops at the nameless 5000 and returns false, leaving 5000 and 4000 pending.
      HighScoreMidlet.insertScore(4000);
      HighScoreMidlet.playerName = "";          // the server refuses a record without a name
      HighScoreMidlet.insertScore(5000);
      HighScoreMidlet.playerName = "BOB";
      HighScoreMidlet.insertScore(6000);
      assertFalse(HighScoreMidlet.submitScores());
      StringBuilder pending = new StringBuilder();
      HighScoreMidlet.enumerateScores();
      while (HighScoreMidlet.nextScore() != -1) {
        if (HighScoreMidlet.pendingUpload) pending.append(HighScoreMidlet.currentScore).append(' ');
      }
      assertEquals("5000 4000 ", pending.toString());
    });
    assertEquals("BOB 6000;", kept());
  }

  @Test
  public void d_httpGetReturnsTheTextBetweenTheTagsTheWholeBodyOrNull() throws Exception {
    String url = "http://127.0.0.1:" + PORT;
    // This context answers 200 with a body that has <RET> but no end tag.
    server.server.createContext("/untagged", ex -> {
      byte[] body = "<RET>NO END TAG".getBytes();
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.scores.clear();
    server.scores.add(new Object[] { "ANN", 1 });
    // For the one kept score ANN 1 the server answers <RET>1. ANN|1||</RET>, and httpGet returns
    // only the inner text.
    assertEquals("1. ANN|1||", HighScoreMidlet.httpGet(url + "/loadscore.php"));
    assertEquals("<RET>NO END TAG", HighScoreMidlet.httpGet(url + "/untagged"));
    assertNull("404", HighScoreMidlet.httpGet(url + "/nothing.php"));
  }
}
