import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The wait screen: a waiting line with the status and progress texts given while work runs.
 */
public final class WaitCanvas extends Canvas {
    private String status = "";
    private String progress = "";

    /**
     * Must not be null, because paint draws it directly.
     */
    public final void setStatus(String status) {
        this.status = status;
        repaint();
    }

    public final void setProgress(String progress) {
        this.progress = progress;
        repaint();
    }

    // Clears both texts, so the next wait starts blank.
    public final void stop() {
        status = "";
        progress = "";
        repaint();
    }

    protected final void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        // Three lines start one font height above the centre. For a height of 200 and a 16-pixel
        // font they sit at 84, 100 and 116.
        int y = getHeight() / 2 - font.getHeight();
        g.setColor(255, 255, 255);
        // A full white fill erases the previous texts before they are redrawn.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.setFont(font);
        g.drawString("Please wait...", getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(status, getWidth() / 2, y + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.drawString(progress, getWidth() / 2, y + 2 * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }
}
