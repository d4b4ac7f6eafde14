import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: a glyph sheet of characters 32 to 255, 16 to a row, each cell 8 px
 * wide and 15 px high. Lines wrap at spaces and are clipped to (0, 0, clipWidth, clipBottom).
 */
public class TextRenderer {
 public int clipBottom;
 public int clipWidth = 176;
 /** Where the last text drawn ends on the screen: y plus the height of its wrapped lines. */
 public int textHeight;
 private Image font;

 public void load(String name) {
  try { font = Image.createImage(name); } catch (Exception e) { }
 }

 public void drawText(Graphics g, String text, int x, int y, int width) {
  g.setClip(0, 0, clipWidth, clipBottom);
  int lineLength = width / 8;
  int line = 0;
  int start = 0;
  while (start < text.length()) {
   int end = start + lineLength;
   int space = text.lastIndexOf(' ', end);
   if (end >= text.length()) {
    end = text.length();
   } else if (space > start) {
    // Breaks at the last space that fits. A word longer than a line is broken at the line's end.
    end = space;
   }
   for (int i = start; i < end; i++) {
    // A character outside the sheet takes a blank cell.
    int glyph = text.charAt(i) - 32;
    if (glyph >= 0 && glyph < 224) {
     g.drawRegion(font, (glyph % 16) * 8, (glyph / 16) * 15, 8, 15, Sprite.TRANS_NONE,
      x + (i - start) * 8, y + line * 15, Graphics.TOP | Graphics.LEFT);
    }
   }
   line++;
   start = end;
   if (start < text.length() && text.charAt(start) == ' ') { start++; }
  }
  textHeight = y + line * 15;
 }

 public void dispose() {
  font = null;
 }
}
