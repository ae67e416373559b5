import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Menu entry that shows its label with ">" and, when chosen, opens its target menu. As a timer
 * task, run clears the canvas message whose id is messageId.
 */
public final class LabelTask extends TimerTask implements Widget
{

	private String          label;
	private Menu            target;
	private MenuListener    controller;
	public  Micro           game;
	public  int             messageId;
	public  int             timer;
	public  int             frameCount;
	public int velocity;
	public  int             posX;
	public  int             posY;
	public  int             velocityX;
	public  int             velocityY;
	public int score;
	public int lives;

	public final void run()
	{
		game.GCanvas.clearMessage(messageId);
	}

	/**
	 * The other constructors skip reset; their numeric fields keep Java's default 0.
	 */
	public LabelTask()
	{
		reset();
	}

	public final void reset()
	{
		velocity = 0;
		posY = 0;
		posX = 0;
		timer = 0;
		velocityY = 0;
		velocityX = 0;
		score = 0;
		lives = 0;
		frameCount = 0;
	}

	public LabelTask( String label, Menu target, MenuListener controller )
	{
		this.label      = label + ">";
		this.target     = target;
		this.controller = controller;
	}

        public LabelTask( int messageId, Micro game ) {
            this.game = game;
            this.messageId = messageId;
        }

	public final boolean isSelectable()
	{
		return true;
	}

	/**
	 * Needs the label constructor, since the others leave controller and target null. The parent
	 * is set before the switch, so the target menu can return to the menu it was opened from.
	 */
	public final void handleKey(int action)
	{
		switch(action)
		{
		case 1:
		case 2:
			controller.onItemSelected(this);
			target.parent = controller.getCurrentMenu();
			controller.onMenuChanged(target, false);
			break;
		default:
			return;
		}
	}

	public final void paint(Graphics g, int y, int x)
	{
		// Note that y comes before x.
		g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
