import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys, as a person. */
final class Phone {

  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BACK = -11;
  static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

  /** rms: memory, or file (kept under user.home) */
  static void start(String rms) throws Exception {
    org.microemu.app.Headless.main(new String[] {
      "--rms", rms, "--appclassloader", "system",
      "--propertiesjad", System.getProperty("jad"), "HighScoreMidlet" });
    waitFor(() -> GameCanvas.lastFrameTime != 0);
  }

  /** A new phone: the first run's name entry, kept as it is, then the main menu. */
  static void startToMenu() throws Exception {
    start("memory");
    waitState(3);
    press(RIGHT_SOFT);
    waitState(4);
  }

  /** A game action key (UP, FIRE...) pressed for one frame. */
  static void action(int gameAction) throws Exception {
    hold(GameCanvas.instance.getKeyCode(gameAction), 1);
  }

  static void press(int keyCode) throws Exception {
    hold(keyCode, 1);
  }

  /** Presses a key between two frames, on the display's event thread, and lets go n frames later. */
  static void hold(int keyCode, int frames) throws Exception {
    frames(() -> GameCanvas.instance.keyPressed(keyCode), frames + 1, frame -> {
      if (frame == frames) GameCanvas.instance.keyReleased(keyCode);
    });
  }

  /** Moves through a menu to the first item that starts with the text, and chooses it with FIRE. */
  static void choose(String text) throws Exception {
    waitFor(() -> MenuScreen.items != null && MenuScreen.items.size() > 0);
    int target = 0;
    while (!item(target).startsWith(text)) {
      if (++target == MenuScreen.items.size()) throw new AssertionError(text + " is not in " + MenuScreen.items);
    }
    while (MenuScreen.selected != target) action(MenuScreen.selected < target ? DOWN : UP);
    action(FIRE);
  }

  /** Chooses a menu item and waits for the state it leads to. */
  static void choose(String text, int state) throws Exception {
    choose(text);
    waitState(state);
  }

  static String item(int index) {
    return (String) MenuScreen.items.elementAt(index);
  }

  /** Waits for n frames to begin and end; none come while the MIDlet is paused or has exited. */
  static void frames(int n) throws Exception {
    frames(() -> { }, n, frame -> { });
  }

  /**
   * Runs a step on the display's event thread between two frames, then waits for n frames after
   * it, and hands the number of each, from 1, to each there as soon as it has ended.
   */
  static void frames(Runnable step, int n, java.util.function.IntConsumer each) throws Exception {
    long[] frame = new long[1];
    int[] done = { 0 };
    waitFor(() -> {
      step.run();
      frame[0] = GameCanvas.lastFrameTime;
    }, () -> {
      if (GameCanvas.lastFrameTime != frame[0]) {
        frame[0] = GameCanvas.lastFrameTime;
        each.accept(++done[0]);
      }
      return done[0] >= n || GameCanvas.suspended;
    });
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
    waitFor(() -> { }, condition);
  }

  /**
   * Runs a step on the display's event thread between two frames, then checks the condition there
   * after each event, so never while a frame runs, until it holds. Once the MIDlet is paused or has
   * exited no event comes, and the condition is read here.
   */
  static void waitFor(Runnable step, java.util.function.BooleanSupplier condition) throws Exception {
    CountDownLatch held = new CountDownLatch(1);
    GameCanvas.display.callSerially(new Runnable() {
      Runnable first = step;

      public void run() {
        first.run();
        first = () -> { };
        if (condition.getAsBoolean()) {
          held.countDown();
        } else if (!GameCanvas.suspended) {
          GameCanvas.display.callSerially(this);
        }
      }
    });
    long end = System.currentTimeMillis() + 10000;
    while (held.getCount() > 0 && !(GameCanvas.suspended && condition.getAsBoolean())) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out in state " + GameCanvas.state);
      }
      Thread.sleep(2);
    }
  }

  /** Waits for a GameCanvas state and for the frame after it was entered. */
  static void waitState(int state) throws Exception {
    waitFor(() -> GameCanvas.state == state);
    frames(1);
  }

  interface Step {
    void run() throws Exception;
  }

  /** Runs a step on the display's event thread, between two frames, and waits for it. */
  static void between(Step step) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] failure = new Throwable[1];
    GameCanvas.display.callSerially(() -> {
      try {
        step.run();
      } catch (Throwable t) {
        failure[0] = t;
      }
      done.countDown();
    });
    if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread did not run");
    if (failure[0] instanceof Error) throw (Error) failure[0];
    if (failure[0] != null) throw new AssertionError(failure[0]);
  }
}
