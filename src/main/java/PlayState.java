/**
 * Holds game counters and six LabelTask slots; the constructor fills every slot, then reset zeroes
 * phase, timer and level and resets each slot.
 */
public final class PlayState {
    public int level;    
    public int moves;
    public int timer;
    public int phase;

    public LabelTask[] slots = new LabelTask[6];

    public PlayState() {
	for (int i = 0; i < 6; i++)
	    slots[i] = new LabelTask();
	reset();
     }

    public final void reset() {
        phase = 0;
	timer = 0;
	level = 0;
        for (int i = 0; i < 6; i++)
	    slots[i].reset();
    }
}
