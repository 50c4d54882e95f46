/*
 * Writes the three resource packs that HighScoreMidlet and ActorPool read: text.pak, images.pak and
 * sprites.pak, each laid out as the code reads it (see the comments below). The art is a blank
 * placeholder: plain rectangles, except the font strip (image 63), whose glyphs are drawn from a
 * JDK font.
 *
 * Run from the project root:  java tools/MakePacks.java src/main/resources
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

public class MakePacks {

  // text ids 0..34, in the order the code uses them (GameCanvas, MenuScreen, GameScreen)
  static final String[] EN = {
    "OK", "BACK", "MODE", "RETRY", "MENU", "PAUSE", "PAUSED", "CONTINUE", "MENU", "AGAIN",
    "MAIN MENU", "LOADING...", "CONNECTING...", "UPLOAD FAILED",
    "THE SCORES COULD NOT BE SENT. TRY AGAIN LATER.",
    "PLAY", "GAME OVER", "SCORE:", "RANK", "HIGH SCORES", "LOCAL", "ONLINE",
    "NO CONNECTION TO THE HIGH-SCORE SERVER.",
    "OPTIONS", "NAME", "PLAYER", "LANGUAGE", "UPLOAD", "ON", "OFF", "HELP",
    "LEFT AND RIGHT AIM, FIRE SHOOTS. THE LEFT SOFT KEY CHANGES THE FIRE MODE: SINGLE, BURST "
      + "OR STEADY.||HITS SCORE +50, +25, -10 OR -5. EVERY TENTH HIT ON A THROWN TARGET BRINGS "
      + "THE NEXT WAVE. WHEN TEN THROWN TARGETS HAVE LANDED, THE ROUND IS OVER.||THE RIGHT SOFT "
      + "KEY PAUSES.",
    "ABOUT",
    "A SMALL SHOOTING GAME FOR MIDP 2.0 PHONES. HIGH SCORES ARE KEPT ON THE PHONE AND CAN BE "
      + "SENT ONLINE.",
    "EXIT"
  };

  static final String[] DE = {
    "OK", "ZURÜCK", "MODUS", "NOCHMAL", "MENÜ", "PAUSE", "PAUSE", "WEITER", "MENÜ", "NEU",
    "HAUPTMENÜ", "LADEN...", "VERBINDEN...", "SENDEN FEHLGESCHLAGEN",
    "DIE PUNKTE KONNTEN NICHT GESENDET WERDEN. BITTE SPÄTER NOCH EINMAL VERSUCHEN.",
    "SPIELEN", "SPIELENDE", "PUNKTE:", "PLATZ", "BESTENLISTE", "LOKAL", "ONLINE",
    "KEINE VERBINDUNG ZUM PUNKTE-SERVER.",
    "OPTIONEN", "NAME", "SPIELER", "SPRACHE", "SENDEN", "AN", "AUS", "HILFE",
    "LINKS UND RECHTS ZIELEN, FEUER SCHIESST. DIE LINKE SOFTTASTE WECHSELT DEN FEUERMODUS: "
      + "EINZELN, SALVE ODER DAUERFEUER.||TREFFER ZÄHLEN +50, +25, -10 ODER -5. JEDER ZEHNTE "
      + "TREFFER AUF EIN GEWORFENES ZIEL BRINGT DIE NÄCHSTE WELLE. SIND ZEHN GEWORFENE ZIELE "
      + "GELANDET, IST DIE RUNDE VORBEI.||DIE RECHTE SOFTTASTE HÄLT AN.",
    "ÜBER",
    "EIN KLEINES SCHIESS-SPIEL FÜR MIDP-2.0-TELEFONE. DIE BESTENLISTE BLEIBT AUF DEM TELEFON "
      + "UND KANN ONLINE GESENDET WERDEN.",
    "ENDE"
  };

  // the glyph widths of HighScoreMidlet.charWidths: '!'..'Z', then À..Ý
  static final int[] CHAR_WIDTHS = {
    3, 5, 8, 5, 7, 7, 3, 4, 4, 5, 7, 3, 4, 3, 5, 6, 4, 5, 5, 5, 5, 6, 5, 5, 6, 3, 3, 7, 7, 7, 4, 9,
    6, 6, 5, 5, 4, 4, 5, 6, 3, 4, 5, 4, 6, 5, 6, 5, 6, 5, 5, 5, 5, 6, 8, 6, 5, 5, 6, 6, 6, 6, 6, 6,
    6, 5, 4, 4, 4, 4, 3, 3, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 6, 5, 5, 5, 5, 5
  };

  public static void main(String[] args) throws Exception {
    File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    write(new File(dir, "text.pak"), textPak());
    write(new File(dir, "images.pak"), imagesPak());
    write(new File(dir, "sprites.pak"), spritesPak());
  }

  static void write(File f, byte[] data) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(data);
    }
  }

  // byte groups, short strings per group; per group: UTF id, int length, UTF name, the strings
  static byte[] textPak() throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bo);
    out.writeByte(2);
    out.writeShort(EN.length);
    group(out, "EN", "ENGLISH", EN);
    group(out, "DE", "DEUTSCH", DE);
    return bo.toByteArray();
  }

  static void group(DataOutputStream out, String id, String name, String[] strings) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream block = new DataOutputStream(bo);
    block.writeUTF(name);
    for (String s : strings) {
      block.writeUTF(s);
    }
    out.writeUTF(id);
    out.writeInt(bo.size());
    bo.writeTo(out);
  }

  // int count, int largest size; per image: int length, PNG bytes
  static byte[] imagesPak() throws Exception {
    byte[][] png = new byte[72][];
    for (int i = 0; i < png.length; i++) {
      png[i] = rect(1, 1, 0x000000);
    }
    png[0] = rect(16, 8, 0x2E7D32);   // kind 0, the player
    png[1] = rect(10, 10, 0xF9A825);  // kind 1
    png[2] = rect(10, 10, 0xFFFFFF);  // kind 1, hit
    png[3] = rect(8, 8, 0xC62828);    // kind 2, thrown
    png[4] = rect(12, 12, 0x616161);  // kind 3
    png[5] = rect(10, 12, 0x1565C0);  // kind 4
    png[6] = rect(10, 12, 0x90CAF9);  // kind 4, hit once
    png[7] = rect(14, 6, 0xEF6C00);   // kind 5
    png[8] = rect(10, 8, 0x6A1B9A);   // kind 6
    png[9] = rect(3, 3, 0x000000);    // kind 7, the shot
    png[10] = rect(5, 5, 0xFFFFFF);   // kind 7, hit
    png[62] = rect(176, 220, 0x87A96B);
    png[63] = font();
    png[64] = rect(7, 4, 0x000000);
    png[65] = rect(7, 4, 0x000000);
    png[66] = rect(176, 220, 0x5B7FA6);
    png[67] = rect(6, 4, 0x000000);
    png[68] = rect(6, 4, 0x000000);
    png[69] = rect(8, 8, 0xC62828);
    png[70] = rect(6, 6, 0x000000);
    png[71] = rect(176, 220, 0x2F4F6F);

    int largest = 0;
    for (byte[] p : png) {
      largest = Math.max(largest, p.length);
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bo);
    out.writeInt(png.length);
    out.writeInt(largest);
    for (byte[] p : png) {
      out.writeInt(p.length);
      out.write(p);
    }
    return bo.toByteArray();
  }

  static byte[] rect(int w, int h, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, w, h);
    return png(img);
  }

  static byte[] png(BufferedImage img) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bo);
    return bo.toByteArray();
  }

  /*
   * Rows 8 pixels high, each glyph CHAR_WIDTHS[i] wide, a row filled until the next glyph would pass
   * the width, as HighScoreMidlet.drawText reads it. Each glyph is drawn large, scaled down to its
   * cell (capitals 5 pixels high on row 6, accents above) and given a dark shadow.
   */
  static byte[] font() throws Exception {
    final int width = 176, scale = 8;
    int rows = 1, x = 0;
    for (int w : CHAR_WIDTHS) {
      if (x + w > width) {
        rows++;
        x = 0;
      }
      x += w;
    }
    BufferedImage img = new BufferedImage(width, rows * 8, BufferedImage.TYPE_INT_ARGB);
    Font font = new Font(Font.SANS_SERIF, Font.BOLD, 7 * scale);
    int row = 0;
    x = 0;
    for (int i = 0; i < CHAR_WIDTHS.length; i++) {
      int w = CHAR_WIDTHS[i];
      if (x + w > width) {
        row++;
        x = 0;
      }
      char c = (char) (i < 58 ? 0x21 + i : 0xC0 + i - 58);
      // the glyph drawn large, its cap height filling 5 of the 8 rows
      BufferedImage big = new BufferedImage((w - 1) * scale, 8 * scale, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = big.createGraphics();
      g.setFont(font);
      float capHeight = (float) font.createGlyphVector(g.getFontRenderContext(), "H").getVisualBounds().getHeight();
      java.awt.geom.Rectangle2D bounds = font.createGlyphVector(g.getFontRenderContext(), String.valueOf(c)).getVisualBounds();
      float sy = 5f * scale / capHeight;
      float sx = Math.min(sy, (float) (big.getWidth() / bounds.getWidth()));
      g.scale(sx, sy);
      g.setColor(Color.WHITE);
      g.drawString(String.valueOf(c), (float) (-bounds.getX() + (big.getWidth() / sx - bounds.getWidth()) / 2), 7f * scale / sy);
      g.dispose();
      // scaled down: a pixel is set where the glyph covers a third of its square (a fifth in the
      // two rows of accents, above the capitals)
      boolean[][] on = new boolean[w][8];
      for (int px = 0; px < w - 1; px++) {
        for (int py = 0; py < 8; py++) {
          int covered = 0;
          for (int bx = 0; bx < scale; bx++) {
            for (int by = 0; by < scale; by++) {
              covered += (big.getRGB(px * scale + bx, py * scale + by) >>> 24) > 127 ? 1 : 0;
            }
          }
          on[px][py] = covered * (py < 2 ? 5 : 3) >= scale * scale;
        }
      }
      for (int px = 0; px < w; px++) {
        for (int py = 0; py < 8; py++) {
          if (on[px][py]) {
            img.setRGB(x + px, row * 8 + py, 0xFFFFFFFF);
          } else if (px > 0 && py > 0 && on[px - 1][py - 1]) {
            img.setRGB(x + px, row * 8 + py, 0xFF202020);
          }
        }
      }
      x += w;
    }
    return png(img);
  }

  /*
   * One section per actor kind 0..7: int length of the rest, byte sprite count, per sprite a byte
   * frame count and 8 bytes per frame (x offset, y offset, ..., image id at 6), then byte
   * animation count, per animation a byte frame count and the sprite indices.
   */
  static byte[] spritesPak() throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bo);
    // kind 0, the player: one animation of 11 frames, its frame index is the aim
    section(out, new int[][] { { -8, -4, 0 } }, new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } });
    // kind 1: three moving animations and a hit
    section(out, new int[][] { { -5, -5, 1 }, { -5, -5, 2 } },
        new int[][] { { 0 }, { 0 }, { 0 }, { 1, 1, 1, 1, 1, 1 } });
    // kind 2: thrown from the left (0) or the right (1), frames 1..7 follow the flight
    section(out, new int[][] { { -4, -4, 3 } },
        new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 } });
    // kind 3: frame 2 is held after a hit
    section(out, new int[][] { { -6, -6, 4 } }, new int[][] { { 0, 0, 0 } });
    // kind 4: walk, stop, start again, and hit once
    section(out, new int[][] { { -5, -6, 5 }, { -5, -6, 6 } },
        new int[][] { { 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 1 } });
    // kind 5: frame 2 is held after a hit
    section(out, new int[][] { { -7, -3, 7 } }, new int[][] { { 0, 0, 0 } });
    // kind 6: diving (0) and rising (1)
    section(out, new int[][] { { -5, -4, 8 } }, new int[][] { { 0 }, { 0 } });
    // kind 7, the shot: flight and hit
    section(out, new int[][] { { -1, -1, 9 }, { -2, -2, 10 } }, new int[][] { { 0 }, { 1, 1, 1 } });
    return bo.toByteArray();
  }

  // sprites: {x offset, y offset, image id}, one frame each; animations: sprite indices
  static void section(DataOutputStream out, int[][] sprites, int[][] anims) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream s = new DataOutputStream(bo);
    s.writeByte(sprites.length);
    for (int[] sp : sprites) {
      s.writeByte(1);
      s.write(new byte[] { (byte) sp[0], (byte) sp[1], 0, 0, 0, 0, (byte) sp[2], 0 });
    }
    s.writeByte(anims.length);
    for (int[] a : anims) {
      s.writeByte(a.length);
      for (int f : a) {
        s.writeByte(f);
      }
    }
    out.writeInt(bo.size());
    bo.writeTo(out);
  }
}
