/*
 * Runs the application as a numbered state machine on one full-screen canvas. Key events and
 * soft-key commands set static flags on the event thread. Each frame, run consumes those flags in
 * handleInput, advances timers or work in updateState, then repaints. paint queues the next run
 * through callSerially, so frames continue only while paint keeps being reached. Every transition
 * goes leaveState, then loadState, then assigns state, and a transition may first pass through
 * state 1, which stays until its message box has been painted once. Menu-type states hand drawing
 * and input to MenuScreen, and state 5 hands them to GameScreen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * One shared canvas, used both as the displayed screen and as the Runnable that callSerially
     * queues.
     */
    static final GameCanvas instance = new GameCanvas();
    static Display display;
    static boolean suspended;
    /**
     * Game actions pressed since the last frame, one bit per action as 1 << getGameAction. For
     * FIRE (8) the bit is 256, which is what the state 2 and menu checks test. handleInput clears
     * it at the end of each frame.
     */
    static int keysPressed;
    /**
     * Actions currently held. Bits are set on press and cleared only at the start of handleInput,
     * for actions whose release was recorded in keysUp.
     */
    static int keysDown;
    static int keysUp;
    /**
     * 1 for the left soft key or command and 2 for the right. Consumers test it as a bit mask, and
     * handleInput resets it to 0 every frame.
     */
    static int softAction;
    static boolean backPressed;
    static Command leftCommand;
    static Command rightCommand;
    /**
     * Current state number. stateArg is the textStrings index shown while in state 1, and
     * pendingState is the state entered after that message has been painted.
     */
    static byte state;
    static byte stateArg;
    static byte pendingState;
    /**
     * Set by paint in state 1. updateState waits for it so the message is on screen before the
     * next state is loaded.
     */
    static boolean textShown;
    static int introTimer;
    /**
     * Start time of the previous frame, used by run to space frames.
     */
    static long lastFrameTime;

    /**
     * Must run before showCanvas or any paint, since both use display. The first state set here is
     * 2, which shows image 71.
     */
    static void initDisplay() {
        display = Display.getDisplay(HighScoreMidlet.instance);
        instance.setFullScreenMode(true);
        setState((byte)2);
    }

    static void showCanvas() {
        suspended = false;
        display.setCurrent(instance);
    }

    /**
     * Only state 5 is told about the pause. Other states simply stop updating, because run skips
     * updateState and repaint while suspended.
     */
    static void pause() {
        suspended = true;
        switch (state) {
            case 5:
                GameScreen.pause();
                return;
            default:
                return;
        }
    }

    static void pauseRendering() {
        suspended = true;
    }

    /**
     * Key code -11 sets backPressed and still falls through to the game-action mapping. Codes -6
     * and -7 set softAction to 1 and 2 and return without touching the action bits. Flags are
     * ORed, so presses between frames accumulate until handleInput clears them.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            backPressed = true;
        }

        if (keyCode == -6) {
            softAction = 1;
            return;
        }

        if (keyCode == -7) {
            softAction = 2;
            return;
        }

        int gameAction = this.getGameAction(keyCode);
        keysPressed |= 1 << gameAction;
        keysDown |= 1 << gameAction;
    }

    /**
     * A release is only recorded here. handleInput removes these bits from keysDown at the start
     * of the next frame.
     */
    protected final void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        keysUp |= 1 << gameAction;
    }

    /**
     * Commands map to the same softAction values as the raw soft keys, so input code does not
     * depend on which path produced them.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            softAction = 1;
        } else if (command == rightCommand) {
            softAction = 2;
        }

    }

    /**
     * Yields until at least 71 ms have passed since the last frame start; if the previous frame
     * began 30 ms ago, it yields for about another 41 ms. Input is consumed on every run, but
     * while suspended no repaint follows, so no paint queues a further run until the canvas is
     * painted again.
     */
    public final void run() {
        for (long elapsed = System.currentTimeMillis() - lastFrameTime; elapsed < 71L; elapsed = System.currentTimeMillis() - lastFrameTime) {
            Thread.yield();
        }

        lastFrameTime = System.currentTimeMillis();
        handleInput();
        if (!suspended) {
            updateState();
            repaint();
        }

    }

    /**
     * Priority 1 fills the left slot and any other value fills the right. paint draws these labels
     * at the bottom of the screen, and commandAction maps the commands back to softAction.
     */
    static void setCommand(String label, int priority) {
        Command command = new Command(label, Command.SCREEN, priority);
        if (priority == 1) {
            leftCommand = command;
        } else {
            rightCommand = command;
        }

    }

    /**
     * Called from leaveState, so every transition starts with no soft-key labels.
     */
    static void clearCommands() {
        leftCommand = null;
        rightCommand = null;
    }

    // loadState: builds the screen content for the given state
    private static void loadState(byte newState) {
        // The first pass picks the layout and requests images. loadRequestedImages then loads them
        // all at once, before the second pass adds the items and commands that depend on the
        // loaded text.
        switch (newState) {
            case 2:
                introTimer = 21;
                HighScoreMidlet.requestImage(71);
                HighScoreMidlet.requestText(11);
                HighScoreMidlet.requestText(12);
                HighScoreMidlet.loadRequestedText();
                break;
            case 3:
            case 10:
                MenuScreen.setScreen((byte)24, (byte)3);
                MenuScreen.setEntryText(HighScoreMidlet.playerName);
                break;
            case 4:
                MenuScreen.setScreen((byte)10, (byte)0);
                break;
            case 5:
                GameScreen.init();
                break;
            case 6:
                MenuScreen.setScreen((byte)19, (byte)1);
                break;
            case 7:
                MenuScreen.setScreen((byte)20, (byte)2);
                // Ranks count from 1 in the order nextScore yields entries, and nextScore returns
                // -1 when none remain. An entry text such as "1. AB|100||" wraps into three items:
                // "1. AB", "100" and an empty line, because each '|' forces a break.
                int rank = 1;
                HighScoreMidlet.enumerateScores();

                while (HighScoreMidlet.nextScore() != -1) {
                    MenuScreen.addWrappedItems(rank + ". " + HighScoreMidlet.currentName + "|" + HighScoreMidlet.currentScore + "||");
                    ++rank;
                }
                break;
            case 8:
                MenuScreen.setScreen((byte)21, (byte)2);
                break;
            case 9:
                MenuScreen.setScreen((byte)23, (byte)1);
                break;
            case 11:
                MenuScreen.setScreen((byte)26, (byte)1);
                break;
            case 12:
                MenuScreen.setScreen((byte)30, (byte)2);
                break;
            case 13:
                MenuScreen.setScreen((byte)32, (byte)2);
                break;
            case 15:
                MenuScreen.setScreen((byte)13, (byte)4);
                break;
            case 16:
                try {
                    HighScoreMidlet.instance.destroyApp(true);
                } catch (Exception e) {
                }
                // Returns before loadRequestedImages and the second switch, since nothing else is
                // set up for exit.
                return;
        }

        HighScoreMidlet.loadRequestedImages();
        System.gc();
        switch (newState) {
            case 3:
            case 10:
                MenuScreen.applyCommands();
                break;
            case 4:
                MenuScreen.applyCommands();
                // MenuScreen.handleKeys compares these with ==, so the textStrings entries
                // themselves must be added.
                MenuScreen.addItem(HighScoreMidlet.textStrings[15]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[19]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[23]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[30]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[32]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[34]);
                break;
            case 5:
                GameScreen.startGame();
                break;
            case 6:
                MenuScreen.applyCommands();
                MenuScreen.addItem(HighScoreMidlet.textStrings[20]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[21]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[1]);
                break;
            case 7:
                MenuScreen.applyCommands();
                break;
            case 8:
                MenuScreen.applyCommands();
                // The address is the EWGAMEURL application property followed by /loadscore.php. A
                // non-null response is shown upper-cased and wrapped, while null shows
                // textStrings[22] instead.
                StringBuffer url = new StringBuffer();
                url.append(HighScoreMidlet.instance.getAppProperty("EWGAMEURL"));
                url.append("/loadscore.php");
                String response;
                if ((response = HighScoreMidlet.httpGet(url.toString())) != null) {
                    MenuScreen.addWrappedItems(response.toUpperCase());
                } else {
                    MenuScreen.addWrappedItems(HighScoreMidlet.textStrings[22]);
                }
                break;
            case 9:
                MenuScreen.applyCommands();
                MenuScreen.addItem(HighScoreMidlet.textStrings[24]);
                // The upload toggle item exists only when there is a record store. It is a newly
                // concatenated string, which is why MenuScreen matches it with startsWith rather
                // than by reference.
                if (HighScoreMidlet.hasRecordStore) {
                    MenuScreen.addItem(HighScoreMidlet.textStrings[27] + ' ' + (HighScoreMidlet.uploadEnabled ? HighScoreMidlet.textStrings[28] : HighScoreMidlet.textStrings[29]));
                }

                MenuScreen.addItem(HighScoreMidlet.textStrings[26]);
                MenuScreen.addItem(HighScoreMidlet.textStrings[1]);
                break;
            case 11:
                MenuScreen.applyCommands();

                try {
                    // Lists each entry name of the pack in file order, skipping the rest of each
                    // entry by its size. A read failure is swallowed, leaving whatever names were
                    // already added.
                    DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/text.pak"));
                    byte count = stream.readByte();
                    stream.readShort();

                    for (int index = 0; index < count; ++index) {
                        stream.readUTF();
                        int size = stream.readInt();
                        String name = stream.readUTF();
                        MenuScreen.addItem(name);
                        stream.skipBytes(size - HighScoreMidlet.utfLength(name));
                    }

                    stream.close();
                } catch (Exception e) {
                }
                break;
            case 12:
                MenuScreen.applyCommands();
                MenuScreen.addWrappedItems(HighScoreMidlet.textStrings[31]);
                break;
            case 13:
                MenuScreen.applyCommands();
                MenuScreen.addWrappedItems(HighScoreMidlet.textStrings[33]);
                // The leading '|' flushes an empty line first, so a blank row separates the
                // version from the text above it.
                MenuScreen.addWrappedItems("|VERSION: " + HighScoreMidlet.instance.getAppProperty("MIDlet-Version"));
                break;
            // This screen sets its own commands rather than calling applyCommands. Per
            // handleInput, the left key (textStrings[4]) goes to state 4 and the right key
            // (textStrings[3]) goes to state 14 again.
            case 15:
                MenuScreen.addWrappedItems(HighScoreMidlet.textStrings[14]);
                setCommand(HighScoreMidlet.textStrings[4], 1);
                setCommand(HighScoreMidlet.textStrings[3], 2);
                break;
        }

    }

    // setState: immediate state transition
    static void setState(byte newState) {
        changeState(newState, (byte)-1);
    }

    // changeState: switches to newState; unless messageId is -1, the loading message is shown first
    static void changeState(byte newState, byte messageId) {
        // When a message is given, the real target is only stored and state 1 is entered instead.
        // updateState moves to pendingState on the frame after paint has drawn the message, so a
        // slow load begins with the message already visible.
        if (messageId != -1) {
            stateArg = messageId;
            pendingState = newState;
            leaveState((byte)1);
            loadState((byte)1);
            state = 1;
            textShown = false;
        } else {
            leaveState(newState);
            loadState(newState);
            state = newState;
        }
    }

    // leaveState: teardown of the current state; entering state 5 also releases the menu resources
    private static void leaveState(byte nextState) {
        // Runs while state still holds the old value, because changeState assigns state only after
        // loadState. Commands and images are released here before loadState requests new ones;
        // reversing the order would discard the new screen's labels and images.
        switch (state) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                MenuScreen.clearScreen(false);
                break;
            case 5:
                GameScreen.releaseResources();
                break;
        }

        if (nextState == 5) {
            MenuScreen.clearScreen(true);
        }

        clearCommands();
        HighScoreMidlet.releaseImages();
        System.gc();
    }

    private static void handleInput() {
        // Drops actions released since the last frame from the held set before any state reads
        // input.
        keysDown &= ~keysUp;

        switch (state) {
            case 2:
                // FIRE skips the intro timer and makes the same three-way choice that updateState
                // makes when introTimer runs out.
                if ((keysPressed & 256) != 0) {
                    if (HighScoreMidlet.needsDefaultScores) {
                        changeState((byte)3, (byte)11);
                    } else if (HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled) {
                        changeState((byte)14, (byte)12);
                    } else {
                        changeState((byte)4, (byte)11);
                    }
                }
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                MenuScreen.handleKeys();
                break;
            case 5:
                GameScreen.update();
                break;
            case 15:
                if ((softAction & 1) != 0) {
                    setState((byte)4);
                } else if ((softAction & 2) != 0) {
                    changeState((byte)14, (byte)12);
                }
                break;
        }

        // Per-frame event flags are reset after dispatch, so each press or soft key is acted on in
        // one frame only. keysDown is kept.
        softAction = 0;
        keysUp = 0;
        keysPressed = 0;
        backPressed = false;
    }

    private static void updateState() {
        switch (state) {
            case 1:
                // paint sets textShown, so the pending state is entered on the frame after the
                // message has been drawn.
                if (textShown) {
                    setState(pendingState);
                }
                return;
            case 2:
                // introTimer starts at 21 in loadState, so the 21st update brings it to 0 and
                // leaves the intro. At the 71 ms minimum frame spacing that takes about 1.5
                // seconds.
                --introTimer;
                if (introTimer > 0) {
                    return;
                }

                if (HighScoreMidlet.needsDefaultScores) {
                    changeState((byte)3, (byte)11);
                } else if (HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled) {
                    changeState((byte)14, (byte)12);
                } else {
                    changeState((byte)4, (byte)11);
                }
                return;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                return;
            case 5:
                GameScreen.animate();
                return;
            case 14:
                // The upload runs inside the frame loop. Failure leads to state 15 and success to
                // state 4, both behind message 11.
                if (!HighScoreMidlet.submitScores()) {
                    changeState((byte)15, (byte)11);
                } else {
                    changeState((byte)4, (byte)11);
                }
                return;
        }
    }

    public final void paint(Graphics g) {
        int textWidth;
        int boxX;
        switch (state) {
            case 1:
                // The box is centred on x 88. For a text width of 60, boxX is 88 - 30 - 6 = 52,
                // the box is 72 pixels wide and ends at 124, and the text starts 6 pixels in, at
                // 58.
                textWidth = HighScoreMidlet.measureText(HighScoreMidlet.textStrings[stateArg]);
                boxX = 88 - textWidth / 2 - 6;
                g.setColor(4213592);
                g.fillRect(boxX, 104, textWidth + 12, 24);
                g.setColor(11587058);
                g.drawRect(boxX + 1, 105, textWidth + 12 - 3, 21);
                HighScoreMidlet.drawText(g, HighScoreMidlet.textStrings[stateArg], boxX + 6, 110);
                textShown = true;
                break;
            case 2:
                g.drawImage(HighScoreMidlet.images[71], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                MenuScreen.paintScreen(g);
                break;
            case 5:
                GameScreen.paint(g);
                break;
        }

        // Soft-key labels are drawn in every state, over the screen content. The left label starts
        // at x 1; the right one is right-aligned, so a 30 pixel label starts at 176 - 30 - 1 =
        // 145.
        if (leftCommand != null) {
            HighScoreMidlet.drawText(g, leftCommand.getLabel(), 1, 207);
        }

        if (rightCommand != null) {
            HighScoreMidlet.drawText(g, rightCommand.getLabel(), 176 - HighScoreMidlet.measureText(rightCommand.getLabel()) - 1, 207);
        }

        // Queues run after every paint, which is what keeps frames coming.
        display.callSerially(instance);
    }
}
