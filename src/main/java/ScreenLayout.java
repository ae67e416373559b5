import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text drawn as a widget. The font and the wrap width are static, so they apply to
 * every instance.
 */
public final class ScreenLayout implements Widget {
   public String text;
   private static Font defaultFont;
   public Font overrideFont;
   public int textOffset;
   private static int maxWidth;
   private boolean highlighted;
   private int markerPos;
   private Micro app;

   public ScreenLayout(String text, Micro app) {
      this.textOffset = 0;
      this.text = text;
      this.app = app;
      this.highlighted = false;
      this.markerPos = 0;
      this.overrideFont = null;
   }

   public static int getBaseline() {
      return defaultFont.getBaselinePosition();
   }

   public static void setDefaultFont(Font font) {
      defaultFont = font;
   }

   public static void setMaxWidth(int maxWidth, int maxHeight) {
      ScreenLayout.maxWidth = maxWidth;
   }

   public final boolean isSelectable() {
      return false;
   }

   public final void handleKey(int key) {
   }

   public final void paint(Graphics g, int yOfs, int xOfs) {
      Font origFont = g.getFont();
      g.setFont(defaultFont);
      if (this.overrideFont != null)
         g.setFont(this.overrideFont);

      // yOfs is the top edge of the text.
      g.drawString(this.text, xOfs + this.textOffset, yOfs, Graphics.TOP | Graphics.LEFT);
      if (this.highlighted)
         MenuIcons.drawSprite(g, this.markerPos, xOfs, yOfs);

      // Restore the caller's font so the override does not carry into later drawing.
      g.setFont(origFont);
   }

   /**
    * Splits at spaces so each line measures under maxWidth - 25 pixels in defaultFont; a word
    * wider than that stands on a line of its own. setDefaultFont must be called first. Empty
    * text gives an empty array, and lines keep their trailing space.
    */
   public static ScreenLayout[] wrapText(String text, Micro app) {
      int lineStart = 0;
      int lineEnd = 0;
      Vector lines = new Vector();

      while(lineEnd < text.length()) {
         int spacePos;
         if ((spacePos = text.indexOf(" ", lineStart)) == -1)
            lineEnd = spacePos = text.length();

         // Extend the line word by word while it still fits; its first word is taken even when it
         // does not fit alone.
         while(lineEnd < text.length() && (lineEnd <= lineStart + 1 || defaultFont.substringWidth(text, lineStart, spacePos - lineStart) < maxWidth - 25)) {
            lineEnd = spacePos + 1;
            if ((spacePos = text.indexOf(" ", spacePos + 1)) != -1)
               continue;

            // No spaces remain. The rest joins this line only if it fits; otherwise the line ends
            // after the last space taken.
            if (defaultFont.substringWidth(text, lineStart, text.length() - lineStart) <= maxWidth - 25)
               lineEnd = text.length();
            break;
         }

         lines.addElement(new ScreenLayout(text.substring(lineStart, lineEnd), app));
         // The next line starts where this one ended.
         ++lineEnd;
         lineStart = lineEnd - 1;
      }

      ScreenLayout[] result = new ScreenLayout[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public final void setMarker(boolean visible, int markerPos) {
      this.highlighted = visible;
      this.markerPos = markerPos;
   }

   static {
      maxWidth = 100;
   }
}
