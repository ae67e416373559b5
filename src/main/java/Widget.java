/*
 * Contract for items painted at y then x, optionally selectable, receiving key codes.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {	
	public void paint(Graphics g, int y, int x);
	public boolean isSelectable();
	public void handleKey(int keyCode);
}
