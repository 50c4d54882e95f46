import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys, as a person. */
final class Phone {

  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BACK = -11;

  static void start() throws Exception {
    org.microemu.app.Headless.main(new String[] {
      "--rms", "memory", "--appclassloader", "system",
      "--propertiesjad", System.getProperty("jad"), "HighScoreMidlet" });
    waitFor(() -> GameCanvas.lastFrameTime != 0);
  }

  static int key(int gameAction) {
    return GameCanvas.instance.getKeyCode(gameAction);
  }

  /** Presses a key in the display's event queue, between two frames, and lets go a frame later. */
  static void press(int keyCode) throws Exception {
    hold(keyCode, 1);
  }

  static void hold(int keyCode, int frames) throws Exception {
    GameCanvas.display.callSerially(() -> GameCanvas.instance.keyPressed(keyCode));
    frames(frames);
    GameCanvas.display.callSerially(() -> GameCanvas.instance.keyReleased(keyCode));
    frames(1);
  }

  static void frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      long frame = GameCanvas.lastFrameTime;
      waitFor(() -> GameCanvas.lastFrameTime != frame);
    }
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out in state " + GameCanvas.state);
      }
      Thread.sleep(5);
    }
  }

  static void waitState(int state) throws Exception {
    waitFor(() -> GameCanvas.state == state);
    frames(1);
  }

  static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
