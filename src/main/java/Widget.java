import javax.microedition.lcdui.Graphics;

public interface Widget {	
	public void paint(Graphics g, int x, int y);
	public boolean isFinished();
	public void handleKey(int keyCode);
}
