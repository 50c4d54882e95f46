/*
 * Lays out, draws and drives the list-style screens of GameCanvas through shared static fields.
 * GameCanvas.loadState calls setScreen to choose a layout mode and title, fills items through
 * addItem or addWrappedItems, and sets soft keys with applyCommands. Each frame GameCanvas calls
 * handleKeys, which moves the selection or name cursor and switches GameCanvas states according to
 * the chosen item; paint calls paintScreen. Modes 0 and 1 draw button lists, 2 scrolling text, 3
 * an eight-slot name entry and 4 a centred text block. Most menu items are matched by reference
 * against textStrings entries, so they must be added as those same String objects.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MenuScreen {

    /**
     * Layout mode, 0 to 4, chosen by setScreen. titleIndex is the textStrings index drawn in the
     * title button.
     */
    static byte screen;
    static byte titleIndex;
    /**
     * Rows of the current screen, created by the first addItem call. clearScreen(true) sets it
     * back to null, so a screen in modes 0, 1, 2 or 4 must add a row before handleKeys or
     * paintScreen reads it.
     */
    static Vector items;
    /**
     * First visible row. In modes 0 and 1 selected is the highlighted row; in mode 2 it moves in
     * step with topIndex as a scroll counter.
     */
    static byte topIndex;
    static byte selected;
    static byte cursorPos;
    static byte charIndex;
    static StringBuffer nameBuffer;
    static String charset;

    /**
     * Modes 0 to 2 start scrolled to the top. Mode 3 creates a fresh name buffer and character
     * set, and mode 4 keeps topIndex as it was. Every mode requests the six frame and arrow
     * images, sets their keep flags, sets every textLoaded flag and reloads text.
     */
    static void setScreen(byte titleId, byte mode) {
        screen = mode;
        titleIndex = titleId;

        switch (mode) {
            case 0:
            case 1:
            case 2:
                topIndex = 0;
                selected = 0;
                break;

            case 3:
                nameBuffer = new StringBuffer(8);
                // Characters cycled through during name entry. Index 0 is a space, matching the
                // padding from setEntryText that currentItem trims. Loops index this string with
                // byte counters, so it must stay shorter than 128 characters.
                charset = " A\u00c4\u00c0\u00c1\u00c2\u00c3\u00c5\u00c6BC\u00c7DE\u00c8\u00c9\u00ca\u00cbFGHI\u00cc\u00cd\u00ce\u00cfJKLMN\u00d1O\u00d6\u00d2\u00d3\u00d4\u00d5PQRSTU\u00dc\u00d9\u00da\u00dbVWXY\u00ddZ0123456789";
                cursorPos = 0;
                break;
        }

        HighScoreMidlet.requestImage(66);
        HighScoreMidlet.requestImage(65);
        HighScoreMidlet.requestImage(64);
        HighScoreMidlet.requestImage(63);
        HighScoreMidlet.requestImage(68);
        HighScoreMidlet.requestImage(67);
        HighScoreMidlet.setImageKeep(66, true);
        HighScoreMidlet.setImageKeep(65, true);
        HighScoreMidlet.setImageKeep(64, true);
        HighScoreMidlet.setImageKeep(63, true);
        HighScoreMidlet.setImageKeep(68, true);
        HighScoreMidlet.setImageKeep(67, true);

        for (int index = 0; index < HighScoreMidlet.textLoaded.length; ++index) {
            HighScoreMidlet.textLoaded[index] = true;
        }

        HighScoreMidlet.loadRequestedText();
    }

    /**
     * Priority 2 fills the right slot and 1 the left. Mode 0 puts textStrings[0] on the right and
     * textStrings[34] on the left, mode 1 uses textStrings[0] and textStrings[1], mode 2 has only
     * a left key and mode 3 only a right one. Mode 4 sets none, since GameCanvas.loadState sets
     * those keys itself.
     */
    static void applyCommands() {
        switch (screen) {
            case 0:
                GameCanvas.setCommand(HighScoreMidlet.textStrings[0], 2);
                GameCanvas.setCommand(HighScoreMidlet.textStrings[34], 1);
                break;

            case 1:
                GameCanvas.setCommand(HighScoreMidlet.textStrings[0], 2);
                GameCanvas.setCommand(HighScoreMidlet.textStrings[1], 1);
                break;

            case 2:
                GameCanvas.setCommand(HighScoreMidlet.textStrings[1], 1);
                break;

            case 3:
                GameCanvas.setCommand(HighScoreMidlet.textStrings[0], 2);
                break;
        }

    }

    /**
     * Empties the rows and the name buffer but keeps the objects for the next screen. With release
     * true it also drops them, clears image keep flags and releases text; GameCanvas does this
     * only when entering state 5.
     */
    static void clearScreen(boolean release) {
        GameCanvas.clearCommands();

        if (items != null) {
            items.setSize(0);
        }

        if (nameBuffer != null) {
            nameBuffer.setLength(0);
        }

        if (release) {
            charset = null;
            nameBuffer = null;
            items = null;
            HighScoreMidlet.setImageKeep(66, false);
            HighScoreMidlet.setImageKeep(65, false);
            HighScoreMidlet.setImageKeep(64, false);
            HighScoreMidlet.setImageKeep(68, false);
            HighScoreMidlet.setImageKeep(67, false);
            HighScoreMidlet.releaseText();
        }
    }

    // Processes input for the current menu screen and dispatches the selected action.
    static void handleKeys() {

        // The back key acts as the left soft key on every menu screen.
        if (GameCanvas.backPressed) {
            GameCanvas.softAction = 1;
        }

        switch (screen) {
            case 0:
            case 1:
                // 64 is 1 << Canvas.DOWN and 2 is 1 << Canvas.UP. Five rows are visible from
                // topIndex, and moving past the last visible row scrolls by one: with topIndex 0
                // and selected 4, moving down gives selected 5 and topIndex 1.
                if ((GameCanvas.keysPressed & 64) != 0) {
                    if (selected < items.size() - 1) {
                        ++selected;

                        if (selected > topIndex + 5 - 1) {
                            ++topIndex;
                        }
                    }
                } else if ((GameCanvas.keysPressed & 2) != 0) {
                    // Moving up stops at row 0, and the view scrolls up when the selection leaves
                    // the top of the window.
                    if (selected > 0) {
                        --selected;
                    }

                    if (selected < topIndex) {
                        --topIndex;
                    }
                } else if ((GameCanvas.softAction & 1) != 0) {
                    if (screen == 0) {
                        GameCanvas.setState((byte) 16);
                    } else {
                        switch (GameCanvas.state) {
                            case 6:
                            case 9:
                                GameCanvas.setState((byte) 4);
                                break;

                            case 11:
                                GameCanvas.setState((byte) 9);
                                break;
                        }
                    }
                } else if ((GameCanvas.softAction & 2) != 0 || (GameCanvas.keysPressed & 256) != 0) {
                    String item = currentItem();
                    switch (GameCanvas.state) {
                        case 4:
                            // Items are compared by reference. These entries were added as the
                            // textStrings entries themselves, and currentItem returns the stored
                            // String as is, since String.toString returns itself. An equal string
                            // built separately would match none of the branches.
                            if (item == HighScoreMidlet.textStrings[15]) {
                                GameCanvas.changeState((byte) 5, (byte) 11);
                            } else if (item == HighScoreMidlet.textStrings[19]) {
                                // With a record store and uploading enabled, state 6 offers a
                                // choice between state 7's list and state 8's downloaded text.
                                // Otherwise state 7 opens directly.
                                if (HighScoreMidlet.hasRecordStore & HighScoreMidlet.uploadEnabled) {
                                    GameCanvas.setState((byte) 6);
                                } else {
                                    GameCanvas.changeState((byte) 7, (byte) 11);
                                }
                            } else if (item == HighScoreMidlet.textStrings[23]) {
                                GameCanvas.setState((byte) 9);
                            } else if (item == HighScoreMidlet.textStrings[30]) {
                                GameCanvas.setState((byte) 12);
                            } else if (item == HighScoreMidlet.textStrings[32]) {
                                GameCanvas.setState((byte) 13);
                            } else if (item == HighScoreMidlet.textStrings[34]) {
                                GameCanvas.setState((byte) 16);
                            }
                            break;

                        case 6:
                            if (item == HighScoreMidlet.textStrings[20]) {
                                GameCanvas.changeState((byte) 7, (byte) 11);
                            } else if (item == HighScoreMidlet.textStrings[21]) {
                                GameCanvas.changeState((byte) 8, (byte) 11);
                            } else if (item == HighScoreMidlet.textStrings[1]) {
                                GameCanvas.setState((byte) 4);
                            }
                            break;

                        case 9:
                            if (item == HighScoreMidlet.textStrings[24]) {
                                GameCanvas.setState((byte) 10);
                            } else if (HighScoreMidlet.textStrings[27] != null && item.startsWith(HighScoreMidlet.textStrings[27])) {
                                HighScoreMidlet.uploadEnabled = !HighScoreMidlet.uploadEnabled;
                                GameCanvas.setState((byte) 9);
                                selected = 1;
                            } else if (item == HighScoreMidlet.textStrings[1]) {
                                GameCanvas.setState((byte) 4);
                            } else if (item == HighScoreMidlet.textStrings[26]) {
                                GameCanvas.setState((byte) 11);
                            }
                            break;

                        case 11:
                            try {
                                // Pack layout: an entry count byte and a skipped short. Each entry
                                // is then a UTF id, an int size, a UTF name, and size minus
                                // utfLength(name) further bytes. The loop stops at the first
                                // name equal to the chosen item, so an unknown name leaves the
                                // language unchanged.
                                DataInputStream stream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/text.pak"));

                                byte count = stream.readByte();
                                stream.readShort();

                                for (byte index = 0; index < count; ++index) {
                                    String languageId = stream.readUTF();
                                    int size = stream.readInt();
                                    String name = stream.readUTF();

                                    if (item.equals(name)) {
                                        HighScoreMidlet.language = languageId;
                                        break;
                                    }

                                    stream.skipBytes(size - HighScoreMidlet.utfLength(name));
                                }

                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Text is released and state 9 is rebuilt whether a name matched, none
                            // did, or reading failed.
                            HighScoreMidlet.releaseText();
                            GameCanvas.setState((byte) 9);
                    }
                }
                break;

            case 2:
                // Scrolling moves topIndex and selected together, up to the row count minus the
                // visible rows. With 15 lines topIndex runs from 0 to 4, and 11 or fewer lines do
                // not scroll.
                if ((GameCanvas.keysPressed & 64) != 0) {
                    int visible = Math.min(items.size(), 11);

                    if (selected < items.size() - visible) {
                        ++topIndex;
                        ++selected;
                    }
                } else if ((GameCanvas.keysPressed & 2) != 0) {
                    if (selected > 0) {
                        --topIndex;
                        --selected;
                    }
                } else if ((GameCanvas.softAction & 1) != 0 || (GameCanvas.keysPressed & 256) != 0) {
                    switch (GameCanvas.state) {
                        case 7:
                            if (HighScoreMidlet.hasRecordStore & HighScoreMidlet.uploadEnabled) {
                                GameCanvas.setState((byte) 6);
                            } else {
                                GameCanvas.setState((byte) 4);
                            }
                            break;

                        case 8:
                            GameCanvas.setState((byte) 6);
                            break;

                        case 12:
                        case 13:
                            GameCanvas.setState((byte) 4);
                    }
                }
                break;

            case 3:
                // 4 is 1 << Canvas.LEFT and 32 is 1 << Canvas.RIGHT, and the cursor stays within
                // slots 0 to 7. After a move, charIndex becomes the charset position of the
                // character now under the cursor, or keeps its old value if that character is not
                // in charset.
                if ((GameCanvas.keysPressed & 4) != 0 && cursorPos > 0) {
                    --cursorPos;

                    for (byte index = 0; index < charset.length(); ++index) {
                        if (nameBuffer.charAt(cursorPos) == charset.charAt(index)) {
                            charIndex = index;
                        }
                    }
                } else if ((GameCanvas.keysPressed & 32) != 0 && cursorPos < 7) {
                    ++cursorPos;

                    for (byte index = 0; index < charset.length(); ++index) {
                        if (nameBuffer.charAt(cursorPos) == charset.charAt(index)) {
                            charIndex = index;
                        }
                    }
                } else if ((GameCanvas.keysPressed & 2) != 0) {
                    // Up and down step through charset and write the new character into the
                    // current slot, wrapping at both ends: from index 0, up gives the last
                    // character.
                    --charIndex;

                    if (charIndex < 0) {
                        charIndex = (byte) (charset.length() - 1);
                    }

                    nameBuffer.setCharAt(cursorPos, charset.charAt(charIndex));
                } else if ((GameCanvas.keysPressed & 64) != 0) {
                    ++charIndex;

                    if (charIndex >= charset.length()) {
                        charIndex = 0;
                    }

                    nameBuffer.setCharAt(cursorPos, charset.charAt(charIndex));
                } else if ((GameCanvas.softAction & 2) != 0 || (GameCanvas.keysPressed & 256) != 0) {
                    HighScoreMidlet.playerName = currentItem();
                    if (GameCanvas.state == 3) {
                        GameCanvas.setState((byte) 4);
                    } else {
                        GameCanvas.setState((byte) 9);
                    }
                }
        }

    }

    /**
     * Style 0 sizes the body to its text, while other styles use a fixed 123 pixel body. 6 pixels
     * of padding go inside each end, with a 6 pixel cap beyond that. For a 40 pixel title at
     * centerX 88, x is 88 - 20 - 6 = 62, the body is 52 wide and ends at 114, and the text starts
     * centred at 68. Fixed-width rows start their text at 27, left-aligned.
     */
    private static void drawButton(Graphics g, int centerX, int y, String text, int style) {
        g.setClip(0, 0, 176, 220);
        int width = 123;

        if (style == 0) {
            width = HighScoreMidlet.measureText(text);
        }

        int x = centerX - width / 2 - 6;
        width += 12;
        int top = y + 3;

        if (style == 0) {
            g.setColor(4213592);
        } else {
            if (style == 1) {
                g.setColor(11587058);
            } else {
                g.setColor(16771632);
            }
        }

        g.fillRect(x, top, width, 18);

        // Style 2 draws its caps in their own colour; the other styles share one cap colour.
        if (style == 2) {
            g.setColor(5458432);
        } else {
            g.setColor(4213592);
        }

        g.fillRect(x - 6, top, 6, 18);
        g.fillRect(x + width, top, 6, 18);
        g.setColor(0);
        g.drawRect(x - 6 - 1, top - 1, width + 12 + 1, 19);
        HighScoreMidlet.drawText(g, text, x + 6, top + 3);
    }

    static void paintScreen(Graphics g) {
        g.drawImage(HighScoreMidlet.images[66], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The title is always a style 0 button at y 25, so its width follows the title text.
        drawButton(g, 88, 25, HighScoreMidlet.textStrings[titleIndex], 0);
        int visible = 0;

        switch (screen) {
            case 0:
            case 1:
                // Up to five buttons, 24 pixels apart and centred on y 130. With three rows, top
                // is 130 - 36 = 94, giving rows at 94, 118 and 142; the selected row uses style 2.
                visible = Math.min(items.size(), 5);

                int top = 130 - visible * 24 / 2;

                for (int row = 0; row < visible; ++row) {
                    drawButton(g, 88, top + row * 24, items.elementAt(topIndex + row).toString(), topIndex + row == selected ? 2 : 1);
                }
                break;

            case 2:
                // Up to 11 text lines, 12 pixels apart from y 62, each centred on x 88.
                visible = Math.min(items.size(), 11);

                for (int row = 0; row < visible; ++row) {
                    int y = 62 + row * 12;
                    String line = items.elementAt(topIndex + row).toString();
                    HighScoreMidlet.drawText(g, line, 88 - HighScoreMidlet.measureText(line) / 2, y);
                }
                break;

            case 3:
                // Eight slots 15 pixels apart from x 28, so the last ends at 145. Characters whose
                // charToGlyph index is negative are not drawn.
                for (int slot = 0; slot < 8; ++slot) {
                    int slotX = 28 + slot * 15;
                    g.setClip(0, 0, 176, 220);
                    g.setColor(cursorPos == slot ? 16771632 : 11587058);
                    g.fillRect(slotX, 103, 12, 14);
                    g.setColor(cursorPos == slot ? 5458432 : 4213592);
                    g.drawRect(slotX, 103, 11, 13);

                    if (cursorPos == slot) {
                        g.drawImage(HighScoreMidlet.images[68], slotX + 6, 102, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawImage(HighScoreMidlet.images[67], slotX + 6, 118, Graphics.HCENTER | Graphics.TOP);
                    }

                    if (slot < nameBuffer.length()) {
                        char ch = nameBuffer.charAt(slot);
                        int glyph = HighScoreMidlet.charToGlyph(ch);

                        if (glyph >= 0) {
                            HighScoreMidlet.drawText(g, String.valueOf(ch), slotX + 6 - HighScoreMidlet.charWidths[glyph] / 2, 104);
                        }
                    }
                }
                break;

            case 4:
                // Draws every row with no window limit, as a block centred on y 130; four rows
                // start at 130 - 24 = 106.
                for (int row = 0; row < items.size(); ++row) {
                    int y = 130 - items.size() * 12 / 2 + row * 12;
                    String line = items.elementAt(topIndex + row).toString();
                    HighScoreMidlet.drawText(g, line, 88 - HighScoreMidlet.measureText(line) / 2, y);
                }
                break;
        }

        g.setClip(0, 0, 176, 220);

        switch (screen) {
            case 0:
            case 1:
            case 2:
                // Arrow images appear only when rows are hidden above or below. visible comes from
                // the first switch, so these checks use the same window size the rows were drawn
                // with.
                if (topIndex > 0) {
                    g.drawImage(HighScoreMidlet.images[65], 94, 217, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (topIndex < items.size() - visible) {
                    g.drawImage(HighScoreMidlet.images[64], 82, 217, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
        }
    }

    /**
     * Requires mode 3 from setScreen, since it uses nameBuffer and charset. Pads the text with
     * spaces to eight slots, so AB becomes AB followed by six spaces, which keeps charAt valid at
     * every cursor position. charIndex starts at the first character's position.
     */
    static void setEntryText(String text) {
        switch (screen) {
            case 3:
                nameBuffer.setLength(0);
                nameBuffer.append(text);

                for (byte index = 0; index < 8 - text.length(); ++index) {
                    nameBuffer.append(' ');
                }

                for (byte index = 0; index < charset.length(); ++index) {
                    if (nameBuffer.charAt(0) == charset.charAt(index)) {
                        charIndex = index;
                    }
                }
        }

    }

    /**
     * Mode 3 returns the entry with its padding trimmed. Other modes return the selected row as
     * stored, which handleKeys compares by reference.
     */
    private static String currentItem() {
        switch (screen) {
            case 3:
                return nameBuffer.toString().trim();

            default:
                return items.elementAt(selected).toString();
        }
    }

    /**
     * Creates the Vector on first use, so items stays null until a screen adds its first row.
     */
    static void addItem(String item) {
        if (items == null) {
            items = new Vector();
        }

        items.addElement(item);
    }

    /**
     * Breaks the text into lines at most 140 pixels wide and adds each as its own row, so one long
     * string can fill several rows of a text screen.
     */
    static void addWrappedItems(String text) {
        Vector lines = wrapText(text, 140);

        for (int index = 0; index < lines.size(); ++index) {
            addItem(lines.elementAt(index).toString());
        }

        System.gc();
    }

    // Splits text into lines no wider than maxWidth; '$' and '|' force a line break.
    private static Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector(32);
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();

        int length = text.length();
        int lineWidth = 0;
        int wordWidth = 0;

        for (int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            int glyph = HighScoreMidlet.charToGlyph(ch);
            // A positive glyph index takes its width from charWidths; any other character
            // counts as 5 pixels.
            byte charWidth = glyph > 0 ? HighScoreMidlet.charWidths[glyph] : 5;

            if (ch != '$' && ch != '|') {
                // A space ends the pending word and starts the next word with itself. The space
                // thus travels with the following word and is trimmed off if that word begins a
                // new line.
                if (ch == ' ') {
                    line.append(word);
                    lineWidth += wordWidth;
                    word.setLength(0);
                    word.append(ch);
                    wordWidth = charWidth;
                } else if (ch == ',' || ch == '-') {
                    word.append(ch);
                    line.append(word);
                    lineWidth += wordWidth + charWidth;
                    word.setLength(0);
                    wordWidth = 0;
                } else {
                    // Checked before each character is added. On overflow, the finished line is
                    // emitted and the pending word moves to the next line. With 5 pixel glyphs,
                    // 140 pixels hold at most 28 characters per line.
                    if (lineWidth + wordWidth + charWidth > maxWidth) {
                        lines.addElement(line.toString().trim());
                        line.setLength(0);
                        line.append(word);
                        lineWidth = wordWidth;
                        word.setLength(0);
                        wordWidth = 0;
                    }

                    word.append(ch);
                    wordWidth += charWidth;
                }
            } else {
                // A '$' or '|' flushes the line even when it is empty, so two in a row add an
                // empty row.
                line.append(word);
                lines.addElement(line.toString().trim());
                line.setLength(0);
                word.setLength(0);
                lineWidth = 0;
                wordWidth = 0;
            }
        }

        // Trailing text without a closing break is added only if it is non-empty, so a final '|'
        // adds no extra row.
        if (line.length() + word.length() > 0) {
            line.append(word);
            lines.addElement(line.toString().trim());
        }

        return lines;
    }
}
