/*
 * Runs one game screen with three states: playing (1), a paused dialog (2) and an end dialog (3).
 * All data is held in static fields shared by every method. init must run first, because it
 * creates the sprites and loads the images and texts that the other methods read. startGame then
 * resets a round. Each tick, update reads the keys and fires bullets according to the fire mode in
 * fireMode, and animate moves the sprites. paint draws the field, the score, a rising score popup and
 * the dialog for the current state. setState is the single place where state changes; it also
 * swaps the soft commands and, on entering state 3, computes scorePlace.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen {
  /**
   * Is 0 until setState is first called; update and animate then do nothing, and paint draws only
   * the field and the score.
   */
  static byte state;
  static ActorPool player;
  static ActorPool coins;
  static ActorPool walls;
  static ActorPool shields;
  static ActorPool rockets;
  static ActorPool gems;
  static ActorPool bullets;
  static ActorPool ghosts;
  static int scorePlace;
  static StringBuffer textBuffer;
  static boolean newTopScore;
  static int score;
  static int scoreChange;
  static int popupTimer;
  /**
   * paint divides popupX and popupY by 1000, so callers of showScoreGain pass coordinates scaled
   * by 1000.
   */
  static int popupX;
  static int popupY;
  /**
   * Fire mode, cycled 0, 1, 2, 0 by soft action 1 during play. resetLevel does not clear it, so
   * the mode carries over when a round restarts.
   */
  static byte fireMode;
  static byte phase;
  static byte waitTimer;
  static byte wave;
  static byte landings;
  static int landingsX;

  static void init() {
    player = new ActorPool((byte)0);
    coins = new ActorPool((byte)1);
    walls = new ActorPool((byte)3);
    shields = new ActorPool((byte)4);
    rockets = new ActorPool((byte)5);
    gems = new ActorPool((byte)6);
    bullets = new ActorPool((byte)7);
    ghosts = new ActorPool((byte)2);

    HighScoreMidlet.requestImage(62);
    HighScoreMidlet.requestImage(70);
    HighScoreMidlet.requestImage(69);
    HighScoreMidlet.requestText(16);
    HighScoreMidlet.requestText(17);
    HighScoreMidlet.requestText(18);
    HighScoreMidlet.requestText(1);
    HighScoreMidlet.requestText(2);
    HighScoreMidlet.requestText(11);
    HighScoreMidlet.requestText(12);
    HighScoreMidlet.requestText(5);
    HighScoreMidlet.requestText(6);
    HighScoreMidlet.requestText(7);
    HighScoreMidlet.requestText(8);
    HighScoreMidlet.requestText(9);
    HighScoreMidlet.loadRequestedText();

    textBuffer = new StringBuffer();
    // newTopScore is cleared only here, so once state 3 sets it, it stays set across later rounds.
    newTopScore = false;
    fireMode = 0;
  }

  static void startGame() {
    // The landing count is drawn starting at landingsX, so subtracting the width of "10" from 174
    // leaves room for two digits at the right edge.
    landingsX = 174 - HighScoreMidlet.measureText("10");
    resetLevel();
  }

  static void pause() {
    // Only a running round is paused; a screen already paused or ended keeps its state.
    if(state == 1) setState((byte)2);
  }

  /**
   * state is left unchanged, and setState and paint read the texts cleared here, so init must run
   * again before the screen is reused.
   */
  static void releaseResources() {
    GameCanvas.clearCommands();
    textBuffer = null;
    HighScoreMidlet.textStrings[16] = null;
    HighScoreMidlet.textStrings[17] = null;
    HighScoreMidlet.textStrings[18] = null;
    HighScoreMidlet.textStrings[1] = null;
    HighScoreMidlet.textStrings[2] = null;
    HighScoreMidlet.textStrings[5] = null;
    HighScoreMidlet.textStrings[6] = null;
    HighScoreMidlet.textStrings[7] = null;
    HighScoreMidlet.textStrings[8] = null;
    HighScoreMidlet.textStrings[9] = null;
  }

  /**
   * Ends in setState(1), which re-enters play and installs the playing commands.
   */
  private static void resetLevel() {
    player.reset();
    coins.reset();
    walls.reset();
    shields.reset();
    rockets.reset();
    gems.reset();
    bullets.reset();
    ghosts.reset();

    score = 0;
    scorePlace = 0;
    waitTimer = 0;
    phase = 0;
    popupTimer = 0;
    wave = 0;
    landings = 0;
    setState((byte)1);
  }

  static void update() {
    switch(state) {
      case 1:
        // Right takes priority when both direction bits are held.
        if((GameCanvas.keysDown & 32) != 0) player.stepForward((byte)0);
        else if((GameCanvas.keysDown & 4) != 0) player.stepBack((byte)0);

        switch(fireMode) {
          case 0:
            if((GameCanvas.keysPressed & 256) != 0) bullets.spawnNext();
            break;
          case 1:
            // Burst mode. With waitTimer at 0 it fires and sets phase to 1 and waitTimer to 2, so
            // shots come every third tick. On the third shot phase reaches 3, and waitTimer
            // becomes 10 and phase 0. The result is three shots, then eleven ticks until the next
            // burst.
            if(waitTimer > 0) waitTimer--;
            else {
              bullets.spawnNext();
              phase++;
              if(phase < 3) {
                waitTimer = 2;
              } else {
                waitTimer = 10;
                phase = 0;
              }
            }
            break;
          default:
            // Steady mode: four countdown ticks, then a shot, so one bullet every fifth tick.
            if(waitTimer > 0) waitTimer--;
            else {
              bullets.spawnNext();
              waitTimer = 4;
            }
            break;
        }

        // Only one soft action is handled per tick; cycling the fire mode comes before pausing.
        if((GameCanvas.softAction & 1) != 0) {
          fireMode++;
          if(fireMode > 2) fireMode = 0;
        } else if((GameCanvas.softAction & 2) != 0) {
          setState((byte)2);
        } else if(GameCanvas.backPressed) {
          setState((byte)2);
        }
        break;
      case 2:
        // Fire or soft action 2 resumes play. Soft action 1 or back leaves the screen, and the
        // target depends on hasRecordStore, uploadEnabled and newTopScore together.
        if((GameCanvas.keysPressed & 256) != 0 ||
           (GameCanvas.softAction & 2) != 0) {
          setState((byte)1);
        } else if((GameCanvas.softAction & 1) != 0) {
          if(HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && newTopScore)
            GameCanvas.changeState((byte)14, (byte)12);
          else GameCanvas.changeState((byte)4, (byte)11);
        } else if(GameCanvas.backPressed) {
          if(HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && newTopScore)
            GameCanvas.changeState((byte)14, (byte)12);
          else GameCanvas.changeState((byte)4, (byte)11);
        }
        break;
      case 3:
        // Same key handling as the pause dialog, except that resuming is replaced by resetLevel,
        // which starts a new round.
        if((GameCanvas.keysPressed & 256) != 0 ||
           (GameCanvas.softAction & 2) != 0) {
          resetLevel();
        } else if((GameCanvas.softAction & 1) != 0) {
          if(HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && newTopScore)
            GameCanvas.changeState((byte)14, (byte)12);
          else GameCanvas.changeState((byte)4, (byte)11);
        } else if(GameCanvas.backPressed) {
          if(HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && newTopScore)
            GameCanvas.changeState((byte)14, (byte)12);
          else GameCanvas.changeState((byte)4, (byte)11);
        }
        break;
    }
  }

  /**
   * Sprites move only during play, so the dialogs freeze the field. The player is not updated
   * here; it moves only in update.
   */
  static void animate() {
    switch(state) {
      case 1:
        coins.update();
        walls.update();
        shields.update();
        rockets.update();
        gems.update();
        ghosts.update();
        bullets.update();
        break;
    }
  }

  /**
   * The popup always shows the raw pts even when the score is clamped. For example, score 3 and
   * pts -5 give a score of 0 but a popup of -5.
   */
  static void showScoreGain(int pts, int x, int y) {
    scoreChange = pts;
    popupX = x;
    popupY = y;
    popupTimer = 21;
    score += pts;
    if(score < 0) score = 0;
  }

  static void nextWave() {
    // Each call starts the next wave, up to 11. Waves 8 and 10 spawn nothing, and resetLevel sets
    // wave back to 0.
    if(wave >= 11) return;
    wave++;
    switch(wave) {
      case 1:
        coins.spawnNext();
        gems.spawnNext();
        break;
      case 2:
        coins.spawnNext();
        shields.spawnNext();
        break;
      case 3:
        ghosts.spawnNext();
        break;
      case 4:
        coins.spawnNext();
        break;
      case 5:
        rockets.spawnNext();
        break;
      case 6:
        shields.spawnNext();
        break;
      case 7:
        ghosts.spawnNext();
        break;
      case 9:
        gems.spawnNext();
        break;
      case 11:
        ghosts.spawnNext();
        break;
    }
  }

  static void paint(Graphics g) {
    g.drawImage(HighScoreMidlet.images[62], 0, 0, Graphics.TOP | Graphics.LEFT);

    HighScoreMidlet.textBufferPos = 0;
    HighScoreMidlet.appendInt(landings);
    HighScoreMidlet.drawText(g, null, landingsX, 2);

    g.setClip(0, 0, 176, 220);
    // The image ends 2 pixels left of the landing count.
    g.drawImage(HighScoreMidlet.images[69], landingsX - 2, 2, Graphics.TOP | Graphics.RIGHT);

    coins.paint(g);
    walls.paint(g);
    shields.paint(g);
    rockets.paint(g);
    gems.paint(g);
    ghosts.paint(g);
    bullets.paint(g);
    player.paint(g);

    HighScoreMidlet.textBufferPos = 0;
    HighScoreMidlet.appendInt(score);
    HighScoreMidlet.drawText(g, null, 2, 2);

    // The popup counts down per painted frame, not per update tick. Over its 21 frames it rises 21
    // × 704 = 14784 thousandths, about 15 pixels.
    if(popupTimer > 0) {
      popupTimer--;
      // popup position is kept in thousandths of a pixel; it drifts upwards
      popupY -= 704;
      HighScoreMidlet.textBufferPos = 0;
      // A zero change is drawn with no sign.
      if(scoreChange > 0) HighScoreMidlet.appendChar('+');
      HighScoreMidlet.appendInt(scoreChange);
      HighScoreMidlet.drawText(g, null, popupX / 1000, popupY / 1000 - 6);
    }

    {
    int lx;
    int iw;
    int dialogW;
    int dialogX;
    String scoreText;
    int dialogX2;

    g.setClip(0, 0, 176, 220);
    switch(state) {
      case 1:
        iw = HighScoreMidlet.images[70].getWidth();
        // Draws fireMode + 1 icons along the bottom, each spaced by the icon width plus 2 pixels.
        for(lx = 0; lx <= fireMode; lx++)
          g.drawImage(HighScoreMidlet.images[70], 2 + (iw + 2) * lx, 206, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        String myText = HighScoreMidlet.textStrings[6];
        iw = HighScoreMidlet.measureText(myText);

        // The box is the text width plus 6 pixels of padding on each side, centred on x = 88. A
        // 6-pixel cap is added outside each end, and the outline encloses both caps. For example,
        // iw = 60 gives dialogX = 52 and dialogW = 72, caps at 46 and 124, and an outline from x =
        // 45 with width 85.
        dialogX = 88 - iw / 2 - 6;
        dialogW = iw + 12;

        g.setClip(0, 0, 176, 220);
        g.setColor(0x404B58);
        g.fillRect(dialogX, 65, dialogW, 18);
        g.setColor(0x404B58);
        g.fillRect(dialogX - 6, 65, 6, 18);
        g.fillRect(dialogX + dialogW, 65, 6, 18);
        g.setColor(0x000000);
        g.drawRect(dialogX - 6 - 1, 64, dialogW + 12 + 1, 19);
        HighScoreMidlet.drawText(g, myText, dialogX + 6, 68);
        break;
      case 3:
        myText = HighScoreMidlet.textStrings[16];
        iw = HighScoreMidlet.measureText(myText);

        dialogX = 88 - iw / 2 - 6;
        dialogW = iw + 12;

        g.setClip(0, 0, 176, 220);
        g.setColor(0x404B58);
        g.fillRect(dialogX, 65, dialogW, 18);
        g.setColor(0x404B58);
        g.fillRect(dialogX - 6, 65, 6, 18);
        g.fillRect(dialogX + dialogW, 65, 6, 18);
        g.setColor(0x000000);
        g.drawRect(dialogX - 6 - 1, 64, dialogW + 12 + 1, 19);
        HighScoreMidlet.drawText(g, myText, dialogX + 6, 68);

        // The shared buffer is emptied before each string is built. releaseResources sets it to
        // null, so this branch needs init to have run again.
        textBuffer.setLength(0);
        textBuffer.append(HighScoreMidlet.textStrings[17]);
        textBuffer.append(' ');
        textBuffer.append(score);
        scoreText = textBuffer.toString();
        iw = HighScoreMidlet.measureText(scoreText);

        dialogX2 = 88 - iw / 2 - 6;
        dialogW = iw + 12;

        g.setClip(0, 0, 176, 220);
        g.setColor(0xB0CDF2);
        g.fillRect(dialogX2, 101, dialogW, 18);
        g.setColor(0x404B58);
        g.fillRect(dialogX2 - 6, 101, 6, 18);
        g.fillRect(dialogX2 + dialogW, 101, 6, 18);
        g.setColor(0x000000);
        g.drawRect(dialogX2 - 6 - 1, 100, dialogW + 12 + 1, 19);
        HighScoreMidlet.drawText(g, scoreText, dialogX2 + 6, 104);

        g.setClip(0, 0, 176, 220);
        // These icons are centred on points along the score box.
        g.drawImage(HighScoreMidlet.images[70], dialogX2 + 3, 101, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(HighScoreMidlet.images[70], dialogX2 + dialogW - 6, 101, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(HighScoreMidlet.images[70], dialogX2 + 12, 101 + 18, Graphics.HCENTER | Graphics.VCENTER);

        // The rank box is shown only when insertScore returned a place (above 0) on entering state 3.
        if(scorePlace > 0) {
          textBuffer.setLength(0);
          textBuffer.append(HighScoreMidlet.textStrings[18]);
          textBuffer.append(' ');
          textBuffer.append('(');
          // Builds text of the form "label (n.)".
          textBuffer.append(scorePlace);
          textBuffer.append('.');
          textBuffer.append(')');
          myText = textBuffer.toString();
          iw = HighScoreMidlet.measureText(myText);

          dialogX = 88 - iw / 2 - 6;
          dialogW = iw + 12;

          g.setClip(0, 0, 176, 220);
          g.setColor(0xFFEA30);
          g.fillRect(dialogX, 125, dialogW, 18);
          g.setColor(0x534A00);
          g.fillRect(dialogX - 6, 125, 6, 18);
          g.fillRect(dialogX + dialogW, 125, 6, 18);
          g.setColor(0x000000);
          g.drawRect(dialogX - 6 - 1, 124, dialogW + 12 + 1, 19);
          HighScoreMidlet.drawText(g, myText, dialogX + 6, 128);

          g.setClip(0, 0, 176, 220);
          g.drawImage(HighScoreMidlet.images[70], dialogX, 134, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(HighScoreMidlet.images[70], dialogX + 24, 134 + 9, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(HighScoreMidlet.images[70], dialogX + dialogW / 2 + 12, 128, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(HighScoreMidlet.images[70], dialogX + dialogW - 6, 140, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
    }
    }
  }

  /**
   * Every value is stored in state, but only 1, 2 and 3 change the commands. Entering state 3 also
   * stops any running popup.
   */
  static void setState(byte newState) {
    switch(newState) {
      case 1:
        GameCanvas.clearCommands();
        GameCanvas.setCommand(HighScoreMidlet.textStrings[2], 1);
        GameCanvas.setCommand(HighScoreMidlet.textStrings[5], 2);
        break;
      case 2:
        GameCanvas.clearCommands();
        GameCanvas.setCommand(HighScoreMidlet.textStrings[8], 1);
        GameCanvas.setCommand(HighScoreMidlet.textStrings[7], 2);
        break;
      case 3:
        GameCanvas.clearCommands();
        GameCanvas.setCommand(HighScoreMidlet.textStrings[8], 1);
        GameCanvas.setCommand(HighScoreMidlet.textStrings[9], 2);
        popupTimer = 0;
        scorePlace = HighScoreMidlet.insertScore(score);
        // scorePlace equal to exactly 1 is the only value that sets newTopScore.
        if(scorePlace == 1) newTopScore = true;
        break;
    }
    state = newState;
  }
}
