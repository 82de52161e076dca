/*
 * Lays out and draws strings with system fonts through shared static state. setLanguage picks the
 * font face, setMode the colour and default style, and graphics must hold the target before any
 * draw. draw splits the text into lines at '|' and each line into runs at '~', places the block by
 * MIDP anchor bits and draws each run, with an optional shadow. wrap uses the same width rule,
 * which ignores '~', to break text into lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with MIDP's system fonts. A style holds a font id (0 small, 1 medium, 2 large) in
 * its low bits and effect flags above: 32 bold, 64 a dark shadow. '~' toggles the highlight
 * colour and '|' breaks a line.
 */
public final class Text {
   static Graphics graphics;
   /**
    * Indexed by style & 3: MIDP's SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE values.
    */
   private static final int[] sizes = new int[]{8, 0, 16};
   /**
    * Indexed by the setMode scheme.
    */
   private static final int[] colours = new int[]{16777215, 17014};
   private static final int highlightColour = 16765440;
   private static int face = 0;
   private static int colour = 16777215;
   private static int modeStyle = 0;

   /**
    * The language's /li code is the font face its texts are drawn with.
    */
   static void setLanguage(byte code) {
      face = code;
   }

   /**
    * Sets the colour scheme (0 light, 1 dark) and the style that the four-argument draw uses.
    */
   static void setMode(int scheme, int style) {
      colour = colours[scheme];
      modeStyle = style;
   }

   private static Font font(int style) {
      // Flag 32 selects STYLE_BOLD (1), otherwise STYLE_PLAIN (0).
      return Font.getFont(face, (style & 32) != 0 ? 1 : 0, sizes[style & 3]);
   }

   static int height(int font) {
      return font(font).getHeight();
   }

   static int lineHeight(int font) {
      // The extra pixel is the gap between lines, used as the pitch by draw and by item heights.
      return font(font).getHeight() + 1;
   }

   static int width(int style, String text) {
      return width(font(style), text);
   }

   private static int width(Font font, String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         // '~' is a marker, not drawn, so it adds no width.
         if (text.charAt(i) != '~') {
            width += font.charWidth(text.charAt(i));
         }
      }

      return width;
   }

   static void draw(String text, int x, int y, int anchor) {
      draw(modeStyle, text, x, y, anchor);
   }

   static void draw(int style, String text, int x, int y, int anchor) {
      Font font = font(style);
      String[] lines = split(text, '|');
      int pitch = lineHeight(style);
      int top = y;
      // Anchor bits as in Graphics: 2 VCENTER, 32 BOTTOM, 1 HCENTER, 8 RIGHT. Three lines of pitch
      // 13 centred on y = 100 start at 100 - (39-1)/2 = 81.
      if ((anchor & 2) != 0) {
         top = y - (lines.length * pitch - 1) / 2;
      } else if ((anchor & 32) != 0) {
         top = y - lines.length * pitch + 1;
      }

      graphics.setFont(font);
      // Declared outside the line loop, so a highlight opened by '~' carries across a '|' break.
      boolean highlight = false;

      for(int line = 0; line < lines.length; ++line) {
         int left = x;
         int width = width(font, lines[line]);
         if ((anchor & 1) != 0) {
            left = x - width / 2;
         } else if ((anchor & 8) != 0) {
            left = x - width;
         }

         String[] parts = split(lines[line], '~');

         for(int i = 0; i < parts.length; ++i) {
            // Each '~' flips the colour: "a~b~c" draws a plain, b highlighted, c plain.
            if (i > 0) {
               highlight = !highlight;
            }

            // The black shadow goes one pixel down-right first so the text covers it.
            if ((style & 64) != 0) {
               graphics.setColor(0);
               graphics.drawString(parts[i], left + 1, top + 1, 20);
            }

            graphics.setColor(highlight ? highlightColour : colour);
            graphics.drawString(parts[i], left, top, 20);
            left += font.stringWidth(parts[i]);
         }

         top += pitch;
      }

   }

   /**
    * Breaks the text at '|' and between words into lines no wider than width.
    */
   static String[] wrap(String text, int width, int fontId) {
      Font font = font(fontId);
      Vector result = new Vector();
      String[] paragraphs = split(text, '|');

      for(int i = 0; i < paragraphs.length; ++i) {
         String[] words = split(paragraphs[i], ' ');
         String line = "";

         for(int j = 0; j < words.length; ++j) {
            String candidate = line.length() == 0 ? words[j] : line + " " + words[j];
            // The first word of a line is always taken, so a word wider than width sits alone on
            // an overlong line instead of blocking the loop.
            if (line.length() > 0 && width(font, candidate) > width) {
               result.addElement(line);
               line = words[j];
            } else {
               line = candidate;
            }
         }

         // Each paragraph yields at least one line, possibly empty.
         result.addElement(line);
      }

      String[] lines = new String[result.size()];
      result.copyInto(lines);
      return lines;
   }

   /**
    * Always returns at least one part; separators at the ends or side by side give empty parts:
    * "a||b" gives a, "", b.
    */
   private static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int end;

      while((end = text.indexOf(separator, start)) >= 0) {
         parts.addElement(text.substring(start, end));
         start = end + 1;
      }

      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
