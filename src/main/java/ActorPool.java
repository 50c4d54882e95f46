/*
 * Loads one kind's section of /sprites.pak into sprite records and frame lists, then runs up to
 * `capacity` actors of that kind as slots in parallel arrays. reset clears the slots and spawns;
 * update moves each active slot according to its state number and calls changeState for every
 * transition, which sets the animation, position, velocity and the kind's static timer; paint
 * draws each non-zero slot's current frame. Each frame is found as
 * spriteData[frameTable[animIndex][frameIndex]], and bytes 0, 1 and 6 of that record are the x
 * offset, y offset and image index. Timers and the kind-7 launch tables are static, so every pool
 * of the class shares them. Kind-7 slots test overlap against the pools held in GameScreen and
 * push any slot they hit into a new state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class ActorPool {

    byte kind;                  // actor type id
    /**
     * State 0 marks an idle slot: paint skips it, and findOverlap never reports it. Every other
     * value is read per kind by update and changeState.
     */
    byte[] state;               // per-slot state machine value
    int[] posX, posY;           // position in fixed-point (1/1000 pixel)
    int[] velX, velY;
    byte[][] frameTable;        // animation frame lists from sprites.pak
    /**
     * Each entry holds one 8-byte record per frame. Only the first record is read, through
     * desc[0], desc[1] and desc[6].
     */
    byte[][] spriteData;        // raw sprite descriptors
    int[] animIndex;            // which animation is playing
    int[] frameIndex;           // current frame within animation
    boolean[] looping;
    boolean[] finished;
    byte capacity;              // max simultaneous actors

    /**
     * Kinds 0 to 6 update and paint only the slots below this count, which spawnNext raises by one
     * at a time up to capacity. Kind 7 sets it to capacity in reset.
     */
    byte activeCount;

    /**
     * Each kind allocates its own array in the constructor and replaces any array an earlier pool
     * of that kind left there. A waiting slot counts its entry down once per update, and a
     * negative value triggers the next state.
     */
    static int[] timerOne;
    static int[] timerThree;
    static int[] timerFour;
    static int[] timerFive;
    static int[] timerSix;
    /**
     * Index of the next kind-7 slot to launch. It wraps to 0 after capacity - 1, so the eleventh
     * launch reuses slot 0 whatever that slot is doing.
     */
    static byte spawnCursor;
    /**
     * Eleven entries, indexed by the player's current frame. Frame 5 starts at (66000, 143000) and
     * moves at (0, -3960), straight up. Frame 0 moves at (-3960, -3300), up and to the left.
     */
    static int[] startXTable;
    static int[] startYTable;
    static int[] velXTable;
    static int[] velYTable;
    static int[] timerTwo;
    /**
     * Counts kind-2 actors sent to state 3. On the tenth it calls GameScreen.nextWave and starts
     * again from zero.
     */
    static byte hitCount;

    ActorPool(byte kind) {
        this.kind = kind;
        try {
            // Any exception while reading is caught and ignored, which leaves the sprite arrays in
            // whatever state the read reached.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/sprites.pak"));
            // skip the sections of all lower kinds
            for (int skip = kind; skip > 0; skip--) {
                // The int read here is the byte count of the rest of that section, so skipping it
                // lands on the next section's length int. For kind 2, two sections are skipped.
                stream.skipBytes(stream.readInt());
            }
            // size of this section, not needed here
            stream.readInt();
            // Section layout: a sprite count byte; then for each sprite a frame count byte
            // followed by 8 bytes per frame; then a group count byte; then for each group a length
            // byte followed by that many bytes.
            int spriteCount = stream.readUnsignedByte();
            spriteData = new byte[spriteCount][];
            for (int i = 0; i < spriteCount; i++) {
                int frameCount = stream.readUnsignedByte();
                int totalBytes = frameCount * 8;
                spriteData[i] = new byte[totalBytes];
                for (int f = 0; f < frameCount; f++) {
                    // Frame f's record occupies bytes f*8 to f*8+7 of the sprite's array.
                    stream.readFully(spriteData[i], f * 8, 8);
                }
                // Byte 6 of each 8-byte record is an image index, and each one is passed to
                // HighScoreMidlet.requestImage.
                for (int x = 6; x < totalBytes; x += 8) {
                    HighScoreMidlet.requestImage(spriteData[i][x]);
                }
            }
            int groupCount = stream.readUnsignedByte();
            frameTable = new byte[groupCount][];
            for (int g = 0; g < groupCount; g++) {
                // A group's bytes are spriteData indices, one per animation frame, looked up as
                // frameTable[animIndex][frameIndex].
                int length = stream.readUnsignedByte();
                frameTable[g] = new byte[length];
                stream.readFully(frameTable[g], 0, length);
            }
            stream.close();
        } catch (Exception e) {}

        // Sets capacity per kind and allocates that kind's timer array. The kind-7 tables are
        // built only the first time, when still null.
        switch (kind) {
            case 0: capacity = 1; break;
            case 1: capacity = 4; timerOne = new int[capacity]; break;
            case 2: capacity = 4; timerTwo = new int[capacity]; break;
            case 3: capacity = 1; timerThree = new int[capacity]; break;
            case 4: capacity = 3; timerFour = new int[capacity]; break;
            case 5: capacity = 2; timerFive = new int[capacity]; break;
            case 6: capacity = 3; timerSix = new int[capacity]; break;
            case 7:
                capacity = 10;
                if (startXTable == null) {
                    startXTable = new int[] { 52800, 55440, 58080, 60720, 63360, 66000, 68640, 71280, 73920, 76560, 79200 };
                    startYTable = new int[] { 149600, 148280, 146960, 145640, 144320, 143000, 144320, 145640, 146960, 148280, 149600 };
                    velXTable = new int[] { -3960, -3168, -2376, -1584, -792, 0, 792, 1584, 2376, 3168, 3960 };
                    velYTable = new int[] { -3300, -3432, -3564, -3696, -3828, -3960, -3828, -3696, -3564, -3432, -3300 };
                }
                break;
            default: capacity = 1;
        }
        // All per-slot arrays share this length, so a slot index is valid for every one of them.
        state = new byte[capacity];
        posX = new int[capacity];
        posY = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        animIndex = new int[capacity];
        frameIndex = new int[capacity];
        finished = new boolean[capacity];
        looping = new boolean[capacity];
    }

    /**
     * Clears every slot, then restarts the kind. Kind 7 marks all slots active but leaves them in
     * state 0, so update walks them while paint skips them until spawnNext launches one.
     */
    final void reset() {
        activeCount = 0;
        for (int i = 0; i < capacity; i++) {
            state[i] = 0;
            frameIndex[i] = 0;
            animIndex[i] = 0;
            velY[i] = 0;
            velX[i] = 0;
            posX[i] = 0;
            posY[i] = 0;
            looping[i] = false;
            finished[i] = false;
        }
        switch (kind) {
            case 2: spawnNext(); hitCount = 0; break;
            case 7:
                spawnCursor = 0;
                activeCount = capacity;
                break;
            default: spawnNext();
        }
    }

    /**
     * Kind 0 places its single actor at a fixed point on frame 5. Kinds 1 to 6 bring the next
     * unused slot in through state 1 and do nothing once the pool is full. Kind 7 relaunches the
     * slot at the cursor.
     */
    final void spawnNext() {
        switch (kind) {
            case 0:
                state[0] = 1;
                posX[0] = 66000;
                posY[0] = 166760;
                // Frame 5 matters beyond drawing: kind 7 reads the player's frame as its table
                // index, and index 5 launches straight up.
                startAnimFrame(0, 0, 5);
                activeCount = 1;
                break;
            case 1:
                if (activeCount < capacity) {
                    // The post-increment passes the old count as the slot index. With 2 slots
                    // active, slot 2 is set up and the count becomes 3.
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 2:
                if (activeCount < capacity) {
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 3:
                if (activeCount < capacity) {
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 4:
                if (activeCount < capacity) {
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 5:
                if (activeCount < capacity) {
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 6:
                if (activeCount < capacity) {
                    changeState(activeCount++, (byte) 1);
                }
                break;
            case 7:
                // State 1 for kind 7 passes straight on to state 2, so this launches the slot at
                // once.
                changeState(spawnCursor, (byte) 1);
                spawnCursor++;
                if (spawnCursor >= capacity) {
                    spawnCursor = 0;
                }
                break;
        }
    }

    final void update() {
        byte idx;
        switch (kind) {
            case 0: 
                break;
            case 1:
                // State 2 moves right and respawns through state 1 once x passes 132000 minus the
                // offset times 1000; an x offset of 4 gives a limit of 128000. State 3 waits for
                // its one-shot animation to finish.
                for (idx = 0; idx < activeCount; ++idx) {
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        byte[] desc = spriteData[frameTable[animIndex[idx]][frameIndex[idx]]];
                        if (posX[idx] > 132000 - desc[0] * 1000) {
                            changeState(idx, (byte)1); continue;
                        }
                    } else if (state[idx] == 3) {
                        if (finished[idx]) { changeState(idx, (byte)1); continue; }
                    } else { --timerOne[idx]; if (timerOne[idx] < 0) { changeState(idx, (byte)2); } continue; }
                    stepForward(idx);
                }
                break;
            case 2:
                for (idx = 0; idx < activeCount; ++idx) {
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        posY[idx] += velY[idx];
                        // Gravity is added after the move, so each step's position uses the
                        // previous tick's velocity.
                        velY[idx] += 264;
                        // Reaching 152240, about 152 pixels, counts as landing. Each landing
                        // raises GameScreen.landings, and the tenth sets the game state to 3.
                        if (posY[idx] > 152240) {
                            GameScreen.landings++;
                            if (GameScreen.landings > 9) GameScreen.setState((byte)3);
                            changeState(idx, (byte)1);
                        } else {
                            // frame follows the direction of flight
                            int rot = animIndex[idx] == 0 ? velY[idx] - velX[idx] : velY[idx] + velX[idx];
                            if (rot > -6600) {
                                if (rot <= -5280) frameIndex[idx] = 1;
                                else if (rot <= -3960) frameIndex[idx] = 2;
                                else if (rot <= -1320) frameIndex[idx] = 3;
                                else if (rot <= 0) frameIndex[idx] = 4;
                                else if (rot <= 1320) frameIndex[idx] = 5;
                                else if (rot <= 2640) frameIndex[idx] = 6;
                                else frameIndex[idx] = 7;
                            }
                        }
                    } else if (state[idx] == 3) {
                        // State 3 falls under heavier gravity (660) while the frame steps back
                        // toward 0. It returns to state 1 below 152240 without counting a landing.
                        if (frameIndex[idx] > 0) --frameIndex[idx];
                        velY[idx] += 660;
                        posY[idx] += velY[idx];
                        if (posY[idx] > 152240) changeState(idx, (byte)1);
                    } else {
                        // State 0 waits out timerTwo before launching.
                        --timerTwo[idx];
                        if (timerTwo[idx] < 0) changeState(idx, (byte)2);
                    }
                }
                break;
            case 3:
                // Kind 3 moves left while in state 2 and restarts through state 1 once its right
                // edge (x plus offset plus image width, scaled by 1000) is below 0. Any other
                // state, including the hit state 3, counts timerThree down and then resumes moving
                // from where it stopped.
                for (idx = 0; idx < activeCount; ++idx) {
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        byte[] desc = spriteData[frameTable[animIndex[idx]][frameIndex[idx]]];
                        if (posX[idx] + (desc[0] + HighScoreMidlet.images[desc[6]].getWidth()) * 1000 < 0) changeState(idx, (byte)1);
                        else stepForward(idx);
                    } else {
                        --timerThree[idx];
                        if (timerThree[idx] < 0) changeState(idx, (byte)2);
                    }
                }
                break;
            case 4:
                // Kind 4 cycle: state 2 walks left until timerFour expires. State 3 plays anim 1
                // and counts down only after that animation ends. State 4 plays anim 2 once and
                // then returns to state 2 with a fresh timer.
                for (idx = 0; idx < activeCount; ++idx) {
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        --timerFour[idx];
                        if (timerFour[idx] < 0) { changeState(idx, (byte)3); continue; }
                        byte[] desc = spriteData[frameTable[animIndex[idx]][frameIndex[idx]]];
                        if (posX[idx] + (desc[0] + HighScoreMidlet.images[desc[6]].getWidth()) * 1000 < 0) { changeState(idx, (byte)1); continue; }
                    } else if (state[idx] == 3) {
                        if (finished[idx]) --timerFour[idx];
                        if (timerFour[idx] < 0) { changeState(idx, (byte)4); continue; }
                    } else if (state[idx] == 4) {
                        if (finished[idx]) { changeState(idx, (byte)2); continue; }
                    } else if (state[idx] == 6) {
                        // State 6 falls under gravity 440 and respawns once y exceeds 160160.
                        // State 5 only animates.
                        posY[idx] += velY[idx];
                        velY[idx] += 440;
                        if (posY[idx] > 160160) { changeState(idx, (byte)1); continue; }
                    }
                    stepForward(idx);
                }
                break;
            case 5:
                for (idx = 0; idx < activeCount; ++idx) {
                    // Kind 5 moves right at 1650 while in state 2. The hit state 3 stays frozen on
                    // frame 2 (stepForward is not called) until timerFive runs out, then resumes.
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        byte[] desc = spriteData[frameTable[animIndex[idx]][frameIndex[idx]]];
                        if (posX[idx] > 132000 - desc[0] * 1000) changeState(idx, (byte)1);
                        else stepForward(idx);
                    } else {
                        --timerFive[idx];
                        if (timerFive[idx] < 0) changeState(idx, (byte)2);
                    }
                }
                break;
            case 6:
                // Every active kind-6 slot moves each tick, whatever its state. The checks run in
                // order: leaving on the right respawns the slot; above 70400 it switches to state
                // 3, which drifts down; below 110000 it switches to state 2, which rises.
                // Otherwise, when the timer expires, state 2 becomes 3 and any other state,
                // including the hit state 4, becomes 2.
                for (idx = 0; idx < activeCount; ++idx) {
                    posX[idx] += velX[idx];
                    posY[idx] += velY[idx];
                    --timerSix[idx];
                    byte[] desc = spriteData[frameTable[animIndex[idx]][frameIndex[idx]]];
                    if (posX[idx] > 132000 - desc[0] * 1000) changeState(idx, (byte)1);
                    else if (posY[idx] < 70400) changeState(idx, (byte)3);
                    else if (posY[idx] > 110000) changeState(idx, (byte)2);
                    else if (timerSix[idx] < 0) changeState(idx, state[idx] == 2 ? (byte)3 : (byte)2);
                    else stepForward(idx);
                }
                break;
            case 7:
                // Kind 7 walks all slots. A flying slot that leaves x 0 to 132000 or goes above y
                // 44000 is set to 0 directly, with no changeState. Otherwise the pools are tested
                // in this fixed order, and the first overlap wins.
                for (idx = 0; idx < capacity; ++idx) {
                    byte hit;
                    if (state[idx] == 2) {
                        posX[idx] += velX[idx];
                        posY[idx] += velY[idx];
                        if (posX[idx] < 0 || posX[idx] > 132000 || posY[idx] < 44000) state[idx] = 0;
                        else if ((hit = findOverlap(idx, GameScreen.coins)) != -1) { changeState(idx, (byte)3); GameScreen.coins.changeState(hit, (byte)3); continue; }
                        else if ((hit = findOverlap(idx, GameScreen.gems)) != -1) { changeState(idx, (byte)3); GameScreen.gems.changeState(hit, (byte)4); continue; }
                        else if ((hit = findOverlap(idx, GameScreen.walls)) != -1) { changeState(idx, (byte)3); GameScreen.walls.changeState(hit, (byte)3); continue; }
                        else if ((hit = findOverlap(idx, GameScreen.shields)) != -1) {
                            changeState(idx, (byte)3);
                            // A shield in state 2 moves to 5 and one in 5 moves to 6; a shield in
                            // any other state is left as it is, though the shot still stops.
                            if (GameScreen.shields.state[hit] == 2) GameScreen.shields.changeState(hit, (byte)5);
                            else if (GameScreen.shields.state[hit] == 5) GameScreen.shields.changeState(hit, (byte)6);
                            continue;
                        }
                        else if ((hit = findOverlap(idx, GameScreen.rockets)) != -1) { changeState(idx, (byte)3); GameScreen.rockets.changeState(hit, (byte)3); continue; }
                        else if ((hit = findOverlap(idx, GameScreen.ghosts)) != -1) { changeState(idx, (byte)3); GameScreen.ghosts.changeState(hit, (byte)3); continue; }
                    } else if (finished[idx]) {
                        state[idx] = 0;
                    }
                    stepForward(idx);
                }
                break;
        }
    }

    /**
     * Mirror of stepForward. Below frame 0, a looping animation wraps to its last frame, and a
     * one-shot animation stays at 0 and sets finished.
     */
    final void stepBack(byte slot) {
        --frameIndex[slot];
        if (frameIndex[slot] < 0) {
            if (looping[slot]) {
                frameIndex[slot] = frameTable[animIndex[slot]].length - 1;
            } else {
                frameIndex[slot] = 0;
                finished[slot] = true;
            }
        }
    }

    /**
     * Example with a 4-frame list at frame 3: a looping slot goes to 0, and a one-shot slot stays
     * on 3 with finished set.
     */
    final void stepForward(byte slot) {
        ++frameIndex[slot];
        if (frameIndex[slot] == frameTable[animIndex[slot]].length) {
            if (looping[slot]) {
                frameIndex[slot] = 0;
            } else {
                frameIndex[slot] = frameTable[animIndex[slot]].length - 1;
                finished[slot] = true;
            }
        }
    }

    /**
     * Draws slots below activeCount in slot order. An ArrayIndexOutOfBoundsException ends drawing
     * for the remaining slots in this call.
     */
    final void paint(Graphics g) {
        try {
            for (int i = 0; i < activeCount; i++) {
                if (state[i] == 0) continue;
                byte[] desc = spriteData[frameTable[animIndex[i]][frameIndex[i]]];
                byte imgIdx = desc[6];
                byte offX = desc[0];
                byte offY = desc[1];
                // The offsets place the image's top-left corner.
                g.drawImage(HighScoreMidlet.images[imgIdx], HighScoreMidlet.toPixels(posX[i]) + offX,
                        HighScoreMidlet.toPixels(posY[i]) + offY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Restarts at frame 0 and clears finished, so a one-shot animation can run to its end again.
     */
    private void startAnim(int slot, int anim, boolean loop) {
        animIndex[slot] = anim;
        looping[slot] = loop;
        frameIndex[slot] = 0;
        finished[slot] = false;
    }

    /**
     * Holds a chosen frame as a non-looping animation. The hit states of kinds 3 and 5 rely on
     * this, since their update does not step frames.
     */
    private void startAnimFrame(int slot, int anim, int frame) {
        animIndex[slot] = anim;
        frameIndex[slot] = frame;
        looping[slot] = finished[slot] = false;
    }

    /**
     * The kind's new-state setup runs first and newState is stored last. Each state-1 setup calls
     * itself again for state 0 or 2 and returns, so state 1 itself is never stored.
     */
    private void changeState(byte slot, byte newState) {
        switch (kind) {
            case 1:
                switch (newState) {
                    case 1:
                        switch (HighScoreMidlet.randomInt(3)) {
                            case 0: startAnim(slot, 2, true); velX[slot] = 1100; break;
                            case 1: startAnim(slot, 0, true); velX[slot] = 440; break;
                            default: startAnim(slot, 1, true); velX[slot] = 550;
                        }
                        byte[] desc1 = spriteData[frameTable[animIndex[slot]][frameIndex[slot]]];
                        // Places the sprite just off the left: its right edge sits at x 0. An
                        // offset of 0 and a width of 20 give -20000.
                        posX[slot] = 0 - (desc1[0] + HighScoreMidlet.images[desc1[6]].getWidth()) * 1000;
                        posY[slot] = 97460;
                        // Waits 14 to 140 ticks before starting to move.
                        timerOne[slot] = 14 * (1 + HighScoreMidlet.randomInt(10));
                        changeState(slot, (byte)0);
                        return;
                    case 2:
                        if (HighScoreMidlet.randomInt(2) == 0) { startAnim(slot, 0, true); velX[slot] = 550; }
                        else { startAnim(slot, 2, true); velX[slot] = 1100; }
                        break;
                    case 3:
                        GameScreen.showScoreGain(50, posX[slot], posY[slot]);
                        startAnim(slot, 3, false);
                        break;
                }
                break;
            case 2:
                switch (newState) {
                    case 1:
                        // Waits 14, 28 or 42 ticks.
                        timerTwo[slot] = 14 * (1 + HighScoreMidlet.randomInt(3));
                        changeState(slot, (byte)0);
                        return;
                    case 2:
                        if (HighScoreMidlet.randomInt(2) == 0) {
                            startAnim(slot, 0, false);
                            // Launches from the left on anim 0 at 660 to 2639, or from the right
                            // on anim 1 at -660 to -2639. The anim choice sets the sign used in
                            // update's rot formula.
                            posX[slot] = 5280;
                            velX[slot] = 660 + HighScoreMidlet.randomInt(1980);
                        } else {
                            startAnim(slot, 1, false);
                            posX[slot] = 125400;
                            velX[slot] = -660 - HighScoreMidlet.randomInt(1980);
                        }
                        posY[slot] = 140360;
                        // Upward speed of 3828 to 5279.
                        velY[slot] = -3828 - HighScoreMidlet.randomInt(1452);
                        break;
                    case 3:
                        GameScreen.showScoreGain(25, posX[slot], posY[slot]);
                        velX[slot] = 0;
                        hitCount++;
                        if (hitCount > 9) { GameScreen.nextWave(); hitCount = 0; }
                        break;
                }
                break;
            case 3:
                switch (newState) {
                    case 1:
                        startAnim(slot, 0, true);
                        byte[] desc3 = spriteData[frameTable[animIndex[slot]][frameIndex[slot]]];
                        // Starts at the right: x is 132000 minus the x offset times 1000.
                        posX[slot] = 132000 - desc3[0] * 1000;
                        posY[slot] = 96800;
                        changeState(slot, (byte)2);
                        return;
                    case 2:
                        startAnim(slot, 0, true);
                        velX[slot] = -440;
                        break;
                    case 3:
                        GameScreen.showScoreGain(-10, posX[slot], posY[slot]);
                        // The hit costs 10 points and freezes frame 2 for 14 ticks.
                        startAnimFrame(slot, 0, 2);
                        timerThree[slot] = 14;
                        break;
                }
                break;
            case 4:
                switch (newState) {
                    case 1:
                        startAnim(slot, 0, true);
                        byte[] desc4 = spriteData[frameTable[animIndex[slot]][frameIndex[slot]]];
                        posX[slot] = 132000 - desc4[0] * 1000;
                        posY[slot] = 115280;
                        changeState(slot, (byte)2);
                        return;
                    case 2:
                        startAnim(slot, 0, true);
                        velX[slot] = -220;
                        // Walks for 42 to 168 ticks.
                        timerFour[slot] = 14 * (3 + HighScoreMidlet.randomInt(10));
                        break;
                    case 3:
                        startAnim(slot, 1, false);
                        timerFour[slot] = 14 * (3 + HighScoreMidlet.randomInt(10));
                        break;
                    case 4:
                        startAnim(slot, 2, false);
                        break;
                    case 5:
                        GameScreen.showScoreGain(-5, posX[slot], posY[slot]);
                        startAnim(slot, 3, false);
                        break;
                    case 6:
                        GameScreen.showScoreGain(-5, posX[slot], posY[slot]);
                        // Gives an upward kick of 660; update's gravity then pulls the actor down.
                        velY[slot] = -660;
                        break;
                }
                break;
            case 5:
                switch (newState) {
                    case 1:
                        startAnim(slot, 0, true);
                        byte[] desc5 = spriteData[frameTable[animIndex[slot]][frameIndex[slot]]];
                        posX[slot] = 0 - (desc5[0] + HighScoreMidlet.images[desc5[6]].getWidth()) * 1000;
                        posY[slot] = 116600;
                        timerFive[slot] = 14 * (10 + HighScoreMidlet.randomInt(10));
                        changeState(slot, (byte)0);
                        return;
                    case 2:
                        startAnim(slot, 0, true);
                        velX[slot] = 1650;
                        break;
                    case 3:
                        GameScreen.showScoreGain(-10, posX[slot], posY[slot]);
                        startAnimFrame(slot, 0, 2);
                        timerFive[slot] = 14;
                        break;
                }
                break;
            case 6:
                switch (newState) {
                    case 1:
                        startAnim(slot, 1, true);
                        byte[] desc6 = spriteData[frameTable[animIndex[slot]][frameIndex[slot]]];
                        posX[slot] = 0 - (desc6[0] + HighScoreMidlet.images[desc6[6]].getWidth()) * 1000;
                        // y ends up between 57201 and 96800.
                        posY[slot] = 176000 - (79200 + HighScoreMidlet.randomInt(39600));
                        changeState(slot, (byte)2);
                        return;
                    case 2:
                        startAnim(slot, 1, true);
                        velX[slot] = 1056;
                        velY[slot] = -330;
                        // Rises for 28 to 69 ticks; state 3 below descends for 28 to 111.
                        timerSix[slot] = 28 + HighScoreMidlet.randomInt(42);
                        break;
                    case 3:
                        startAnim(slot, 0, true);
                        velX[slot] = 754;
                        velY[slot] = 220;
                        timerSix[slot] = 28 + HighScoreMidlet.randomInt(84);
                        break;
                    case 4:
                        GameScreen.showScoreGain(-5, posX[slot], posY[slot]);
                        startAnim(slot, 1, true);
                        // A hit speeds the actor up for a fixed 28 ticks.
                        velX[slot] = 1760;
                        velY[slot] = -293;
                        timerSix[slot] = 28;
                        break;
                }
                break;
            case 7:
                switch (newState) {
                    case 1: changeState(slot, (byte)2); return;
                    case 2:
                        startAnim(slot, 0, false);
                        // launch direction follows the player's current frame
                        int frame = GameScreen.player.frameIndex[0];
                        posX[slot] = startXTable[frame];
                        posY[slot] = startYTable[frame];
                        velX[slot] = velXTable[frame];
                        velY[slot] = velYTable[frame];
                        break;
                    case 3:
                        // The shot plays its impact animation once in place; update clears the
                        // slot when it finishes.
                        startAnim(slot, 1, false);
                        velX[slot] = 0;
                        velY[slot] = 0;
                        break;
                }
                break;
        }
        state[slot] = newState;
    }

    /**
     * Builds whole-pixel boxes from position / 1000 plus the record's offset, with the image's
     * size. Returns the first slot below other.activeCount whose box overlaps, else -1. Touching
     * edges count: a right edge at 15 meets a left edge at 15. Slots in state 0, and kind-2 slots
     * in state 3, are never hit.
     */
    private byte findOverlap(byte mySlot, ActorPool other) {
        byte[] desc = spriteData[frameTable[animIndex[mySlot]][frameIndex[mySlot]]];
        byte myImg = desc[6];
        byte myOffX = desc[0];
        byte myOffY = desc[1];
        int myLeft = posX[mySlot] / 1000 + myOffX;
        int myTop = posY[mySlot] / 1000 + myOffY;
        int myW = HighScoreMidlet.images[myImg].getWidth();
        int myH = HighScoreMidlet.images[myImg].getHeight();
        for (byte o = 0; o < other.activeCount; o++) {
            if (other.state[o] == 0) continue;
            if (other.kind == 2 && other.state[o] == 3) continue;
            byte[] od = other.spriteData[other.frameTable[other.animIndex[o]][other.frameIndex[o]]];
            byte oImg = od[6];
            byte oOffX = od[0];
            byte oOffY = od[1];
            int oLeft = other.posX[o] / 1000 + oOffX;
            int oTop = other.posY[o] / 1000 + oOffY;
            int oW = HighScoreMidlet.images[oImg].getWidth();
            int oH = HighScoreMidlet.images[oImg].getHeight();
            if (myLeft + myW >= oLeft && myTop + myH >= oTop
                    && myLeft <= oLeft + oW && myTop <= oTop + oH) {
                return o;
            }
        }
        return -1;
    }
}
