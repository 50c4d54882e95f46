import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import org.junit.Test;

/** Job 12: exit saves the name, language and upload setting, and the next start reads them. */
public class ExitTest {

  @Test
  public void exitSavesTheSettingsAndTheNextStartBringsThemBack() throws Exception {
    File home = Files.createTempDirectory("phone").toFile();
    System.setProperty("user.home", home.getPath());
    Phone.start("file");
    Phone.waitState(3);
    Phone.action(Phone.DOWN);                 // P -> Q
    Phone.action(Phone.FIRE);
    Phone.waitState(4);
    Phone.choose("OPTIONS", 9);
    Phone.choose("UPLOAD", 9);
    Phone.choose("LANGUAGE", 11);
    Phone.choose("DEUTSCH", 9);
    Phone.choose("ZUR\u00dcCK", 4);
    Phone.choose("ENDE");
    Phone.waitFor(() -> GameCanvas.state == 16);

    Process next = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
        "-Djava.awt.headless=true", "-Djad=" + System.getProperty("jad"), "ExitTest")
        .redirectErrorStream(true).start();
    String out = new Scanner(next.getInputStream()).useDelimiter("\\A").next();
    assertEquals(out, 0, next.waitFor());
    assertTrue(out, out.contains("QLAYER DE true 14 4 16"));
  }

  /** The next start, in a new JVM on the same record store; it leaves with the left soft key. */
  public static void main(String[] args) throws Exception {
    Phone.start("file");
    Phone.waitFor(() -> GameCanvas.state == 14);
    Phone.waitState(4);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(() -> GameCanvas.state == 16);
    System.out.println(HighScoreMidlet.playerName + " " + HighScoreMidlet.language + " "
        + HighScoreMidlet.uploadEnabled + " 14 4 16");
    System.exit(0);
  }
}
