import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

  @Test
  public void firstRunShowsTheIntroThenTheNameEntryThenTheMainMenu() throws Exception {
    Phone.start();
    assertEquals(2, GameCanvas.state);
    assertNotNull(HighScoreMidlet.images[71]);
    Phone.waitState(3);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(4);
    assertEquals("PLAY", MenuScreen.items.elementAt(0));
  }
}
