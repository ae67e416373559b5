/*
 * Runs a MIDlet that plays level files on a physics-driven game loop. The constructor builds three
 * command-driven menus, picks the storages, and loads settings and MIDI players. Choosing a source
 * in sourceList makes PlayGame read the chosen file into lvlData on its own thread and then set
 * levelLoaded. run, on the thread that startApp starts, waits for that flag, calls init to build
 * Level, Geometry and LevelManager in timed stages, then loops: each frame runs physicsLoops
 * steps, reacts to each step's result code and paces repaints by Delay. inMenuStatus, set by
 * gameToMenu and menuToGame, decides whether the level manager's menu is updated.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Micro extends MIDlet implements Runnable, CommandListener {
	/**
	 * Set only by the PlayGame thread once lvlData holds a whole file; run spins on it before
	 * doing anything else.
	 */
	public boolean levelLoaded = false;
	public List menuList = new List("Menu", Choice.IMPLICIT);
	public List sourceList = new List("Source", Choice.IMPLICIT);
	public List manageList = new List("Manage levels", Choice.IMPLICIT);
	public FileSystemBase storage;
	/**
	 * Backs the "Browse archive" source. storage and fileStorage end up as the same store after
	 * construction.
	 */
	public FileSystemBase romStorage;
	public FileSystemBase fileStorage;
	/**
	 * sDownloads mirrors settings.recordOne and sLastFolder mirrors settings.recordTwo, both
	 * copied at construction.
	 */
	public static String sDownloads = "";
	public static String sLastFolder = "";
	public static String sLevelName = "";
	public static WaitCanvas waitCanvas = new WaitCanvas();
	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public static byte[] lvlData;
	public SettingsStore settings;
	public static Display display;
	public MenuIcons GCanvas;
	public Level level;
	public Geometry geometry;
	public LevelManager levelManager;
	private Thread loopThread;
	public boolean destroyed;
	/**
	 * Physics steps per rendered frame, 2 by default. goalLoop uses it too.
	 */
	public int physicsLoops;
	/**
	 * All three use 0 to mean "not set": startTime is filled on the next step, and goalTime and
	 * crashDeadline are checked against 0. restart clears all three.
	 */
	public long startTime;
	public long goalTime;
	public long crashDeadline;
	public boolean initialized;
	public boolean wasPlaying;
	public boolean sound;
	public static boolean running = false;
	public static boolean paused = true;
	public static final int FRAME_LIMIT = 30;
	public static boolean inMenuStatus;
	/**
	 * Counts the loading stages that advanceLoader has run, from 0 up to INIT_STEPS.
	 */
	public static int initStep = 0;
	public static final int INIT_STEPS = 10;
	/**
	 * One-byte buffer that readByte reads into and returns from. It is static, so every caller
	 * shares it.
	 */
	private static byte[] scratchBuffer = new byte[1];
	public Player sndCrash;
	public Player sndWin;
	public Player sndFinish;
	public Player sndBackground;
	public InputStream sndStreamCrash;
	public InputStream sndStreamWin;
	public InputStream sndStreamFinish;
	public InputStream sndStreamBackground;
	public int moto;
	/**
	 * Smallest gap between rendered frames in milliseconds; SetDelay maps an option index onto it.
	 */
	public long Delay;
	public FileChooser fileBrowserInstance;
	public boolean playFromStorage;

	public Micro() {
		Micro.display = Display.getDisplay(this);
		Micro.display.setCurrent(this.menuList);
		Micro.initStep = 0;
		Micro.running = false;
		Micro.paused = true;
		Micro.scratchBuffer = new byte[1];
		this.menuList.append("Manage levels", null);
		this.menuList.append("Manage savegames", null);
		this.menuList.append("Play", null);
		this.menuList.addCommand(this.okCommand);
		this.menuList.addCommand(this.exitCommand);
		this.menuList.setCommandListener(this);
		this.manageList.append("Manage", null);
		this.manageList.append("Download levels", null);
		this.manageList.addCommand(this.okCommand);
		this.manageList.addCommand(this.backCommand);
		this.manageList.setCommandListener(this);
		this.sourceList.append("Browse filesystem", null);
		this.sourceList.append("Browse archive", null);
		this.sourceList.addCommand(this.okCommand);
		this.sourceList.addCommand(this.backCommand);
		this.sourceList.setCommandListener(this);
		this.storage = null;
		this.romStorage = null;
		this.fileStorage = null;
		// When create(false) returns null, a record store takes the place of the file store.
		this.romStorage = FileSystemBase.createAltStore();
		this.fileStorage = FileSystemBase.create(false);
		if (this.fileStorage == null) {
			this.fileStorage = FileSystemBase.createRecordStore();
		}
		this.storage = this.fileStorage;
		this.settings = new SettingsStore();
		this.settings.load();
		// recordOne holds the downloads folder and recordTwo the last folder browsed for play.
		Micro.sDownloads = this.settings.recordOne;
		Micro.sLastFolder = this.settings.recordTwo;
		this.Delay = 30L;
		this.moto = 0;
		this.sound = true;
		this.destroyed = false;
		this.physicsLoops = 2;
		this.loopThread = null;
		this.startTime = 0L;
		this.goalTime = 0L;
		this.crashDeadline = 0L;
		this.initialized = false;
		this.wasPlaying = false;
		// One try covers all eight steps, so a failure leaves the players after it null; every
		// later use checks for null first.
		try {
			this.sndStreamBackground = this.getClass().getResourceAsStream("/snd.mid");
			this.sndStreamCrash = this.getClass().getResourceAsStream("/snd1.mid");
			this.sndStreamWin = this.getClass().getResourceAsStream("/snd2.mid");
			this.sndStreamFinish = this.getClass().getResourceAsStream("/snd3.mid");
			this.sndBackground = Manager.createPlayer(this.sndStreamBackground, "audio/midi");
			this.sndCrash = Manager.createPlayer(this.sndStreamCrash, "audio/midi");
			this.sndWin = Manager.createPlayer(this.sndStreamWin, "audio/midi");
			this.sndFinish = Manager.createPlayer(this.sndStreamFinish, "audio/midi");
		} catch (Exception ex) {}
	}

	/**
	 * Background music belongs to the menu: it starts here and stops again in menuToGame.
	 */
	public void gameToMenu() {
		try {
			if (this.sndBackground != null && this.sound) this.sndBackground.start();
		} catch (Exception ex) {}
		this.GCanvas.removeMenuCommand();
		Micro.inMenuStatus = true;
		this.levelManager.showMenu();
	}

	/**
	 * Reads as many bytes as available() reports and then inverts each one: a stored 0 becomes 255
	 * and 16 becomes 239. On any failure the MIDlet is destroyed and null is returned.
	 */
	public byte[] UnpackImage(final String s) {
		InputStream in = null;
		try {
			in = openResource(s);
			final int available = in.available();
			final byte[] array = new byte[available];
			in.read(array);
			// stored images are byte-inverted
			for (int i = 0; i < available; ++i) {
				array[i] = (byte) (255 - array[i]);
			}
			return array;
		} catch (Exception ex) {
			this.destroyApp(true);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception ex) {}
		}
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command == this.exitCommand) {
			this.notifyDestroyed();
		}
		if (displayable == this.menuList) {
			if (command == List.SELECT_COMMAND || command == this.okCommand) {
				switch (this.menuList.getSelectedIndex()) {
					case 0: {
						Micro.display.setCurrent(this.manageList);
						break;
					}
					case 1: {
						new SavegameManager(this.menuList);
						break;
					}
					case 2: {
						Micro.display.setCurrent(this.sourceList);
						break;
					}
				}
			}
		} else if (displayable == this.sourceList) {
			if (command == this.okCommand || command == List.SELECT_COMMAND) {
				// The wait screen is set and repainted before PlayGame starts its chooser thread,
				// so it shows while the chooser builds.
				Micro.display.setCurrent(Micro.waitCanvas);
				Micro.waitCanvas.repaint();
				switch (this.sourceList.getSelectedIndex()) {
					case 0: {
						this.PlayGame(true);
						break;
					}
					case 1: {
						this.PlayGame(false);
						break;
					}
				}
			} else {
				if (command == this.backCommand) {
					Micro.display.setCurrent(this.menuList);
					return;
				}
				return;
			}
		} else {
			if (displayable != this.manageList) {
				return;
			}
			if (command == List.SELECT_COMMAND || command == this.okCommand) {
				switch (this.manageList.getSelectedIndex()) {
					case 0: {
						// Browsing runs on its own thread, so the event thread returns at once;
						// the thread then yields until the chooser reports finished.
						new Thread() {
							public final void run() {
								Micro.this.fileBrowserInstance = new FileChooser(Micro.this.manageList, Micro.this.storage);
								try {
									// An empty downloads folder means none was chosen: browsing starts at the roots.
									if (Micro.this.settings.recordOne.length() > 0) Micro.this.fileBrowserInstance.setPath(Micro.this.settings.recordOne);
								} catch (Exception ex) {
									System.out.println("can't set folder");
								}
								Micro.this.fileBrowserInstance.show();
								while (!Micro.this.fileBrowserInstance.finished) {
									Thread.yield();
								}
							}
						}.start();
						break;
					}
					case 1: {
						new Thread() {
							public final void run() {
								try {
									final LevelBrowser levelBrowser = new LevelBrowser(Micro.this.storage, Micro.this.manageList);
									// With no downloads folder stored, a folder chooser opens
									// behind an Info alert. An empty selection abandons the
									// download; otherwise the folder is saved to settings before
									// the list is refreshed.
									if (Micro.sDownloads.length() < 1) {
										final FileChooser folderChooser = new FileChooser(levelBrowser.levelList, Micro.this.storage, FileChooser.MODE_FOLDER);
										Micro.display.setCurrent(new Alert("Info", "Downloads folder not selected.", null, null), folderChooser.entryList);
										while (!folderChooser.finished) {
											Thread.yield();
										}
										if (folderChooser.selectedPath.length() < 1) {
											return;
										}
										Micro.sDownloads = folderChooser.selectedPath;
										Micro.this.settings.recordOne = Micro.sDownloads;
										Micro.this.settings.save();
										levelBrowser.refresh();
									} else {
										levelBrowser.refresh();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}.start();
						break;
					}
				}
			} else {
				if (command == this.backCommand) {
					Micro.display.setCurrent(this.menuList);
					return;
				}
				return;
			}
		}
	}

	public void menuToGame() {
		try {
			if (this.sndBackground != null && this.sound) this.sndBackground.stop();
		} catch (Exception ex) {}
		this.levelManager.hideMenu();
		Micro.inMenuStatus = false;
		this.GCanvas.addMenuCommand();
	}

	// performs the next loading stage and returns how long it took
	private long advanceLoader() {
		// initStep rises before the switch, so the first call runs case 1 and each later call runs
		// the next stage.
		++Micro.initStep;
		this.GCanvas.repaint();
		final long currentTimeMillis = System.currentTimeMillis();
		switch (Micro.initStep) {
			case 1: {
				this.level = new Level();
				break;
			}
			case 2: {
				this.GCanvas.setScene(this.geometry = new Geometry(this.level));
				break;
			}
			case 3: {
				this.levelManager = new LevelManager(this);
				// Cases 3 to 9 pass 1 through 7 to load, one value per call, which spreads the
				// loading over seven calls.
				this.levelManager.load(1);
				break;
			}
			case 4: {
				this.levelManager.load(2);
				break;
			}
			case 5: {
				this.levelManager.load(3);
				break;
			}
			case 6: {
				this.levelManager.load(4);
				break;
			}
			case 7: {
				this.levelManager.load(5);
				break;
			}
			case 8: {
				this.levelManager.load(6);
				break;
			}
			case 9: {
				this.levelManager.load(7);
				break;
			}
			case 10: {
				// The last stage hands the menu to the canvas, sets the camera offset and sets
				// mode 1, so initStep reaches 10 only when everything is built.
				this.GCanvas.menu = this.levelManager;
				this.GCanvas.setCameraOffset(-50, 150);
				this.setMode(1);
				break;
			}
			// Past stage 10 the increment is undone and the call sleeps 100 ms, so extra calls
			// only use up time; the timed loops in init depend on this.
			default: {
				--Micro.initStep;
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ex) {}
				break;
			}
		}
		return System.currentTimeMillis() - currentTimeMillis;
	}

	/**
	 * Keeps loading while the canvas shows screen states 1, 2 and 3 for at least 500, 500 and 1000
	 * ms. Each loop subtracts the measured time of each call. Once loading is done, each call
	 * costs about 100 ms, so state 3 alone then takes about ten calls.
	 */
	public void init() {
		Thread.yield();
		this.GCanvas = new MenuIcons(this);
		Display.getDisplay(this).setCurrent(this.GCanvas);
		this.GCanvas.setScreenState(1);
		// Stages run while the canvas is not yet shown, so loading is not held up waiting for the
		// display.
		while (!this.GCanvas.isShown()) {
			this.advanceLoader();
		}
		long l = 500L;
		while (l > 0L) {
			l -= this.advanceLoader();
		}
		this.GCanvas.setScreenState(2);
		for (l = 500L; l > 0L; l -= this.advanceLoader()) {}
		this.GCanvas.setScreenState(3);
		for (l = 1000L; l > 0L; l -= this.advanceLoader()) {}
		// Finishes any stages the timed loops did not reach, so init never returns with initStep
		// below 10.
		while (Micro.initStep < 10) {
			this.advanceLoader();
		}
		this.GCanvas.setScreenState(0);
		this.initialized = true;
	}

	/**
	 * Returns a buffer of exactly length bytes, filled by a single read; bytes the read does not
	 * fill stay zero, as does the whole buffer after an IOException.
	 */
	public byte[] readResource(final String name, final int length) {
		byte[] b = null;
		InputStream in = null;
		try {
			b = new byte[length];
			(in = this.getClass().getResourceAsStream("/" + name)).read(b, 0, length);
		} catch (IOException ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {}
		}
		return b;
	}

	/**
	 * The buffer is not cleared first, so after an IOException or end of stream the previous byte
	 * is returned again.
	 */
	public static byte readByte(final InputStream inputStream) {
		try {
			inputStream.read(Micro.scratchBuffer, 0, 1);
		} catch (IOException ex) {}
		return Micro.scratchBuffer[0];
	}

	/**
	 * Takes names with or without a leading slash: "snd.mid" and "/snd.mid" both open "/snd.mid",
	 * an absolute path from the root of the jar.
	 */
	public static InputStream openResource(final String name) {
		if (name.charAt(0) == '/') {
			return name.getClass().getResourceAsStream(name);
		}
		return name.getClass().getResourceAsStream("/" + name);
	}

	/**
	 * Clearing crashDeadline lets the next crash start a new 3000 ms countdown. Clearing startTime
	 * makes the next physics step restart the timing.
	 */
	public void restart(final boolean showLabel) {
		this.geometry.resetLevel();
		this.startTime = 0L;
		this.goalTime = 0L;
		this.crashDeadline = 0L;
		if (showLabel) {
			// The label is built from the current league and level index and stays up for 3000 ms.
			this.GCanvas.showMessage(this.level.getLabel(this.levelManager.getLeague(), this.levelManager.getLevelIndex()), 3000);
		}
		this.GCanvas.reset();
	}

	public void destroyApp(final boolean unconditional) {
		Micro.running = false;
		// The empty block waits until any thread holding the canvas lock releases it. Teardown
		// begins only after that. Before a pack is played there is no canvas or level manager.
		if (this.GCanvas != null) synchronized (this.GCanvas) {}
		this.destroyed = true;
		if (this.levelManager != null) this.levelManager.shutdown();
		try {
			// The players are stopped only when all four exist and sound is on.
			if (this.sndFinish != null && this.sndBackground != null && this.sndWin != null && this.sndCrash != null && this.sound) {
				this.sndCrash.stop();
				this.sndWin.stop();
				this.sndFinish.stop();
				this.sndBackground.stop();
			}
		} catch (Exception ex) {}
		this.notifyDestroyed();
	}

	public void startApp() {
		// One statement sets running to true and paused to its negation, false.
		Micro.paused = (!(Micro.running = true));
		// The screen set before the MIDlet was started is shown again, so the host paints it.
		Micro.display.setCurrent(Micro.display.getCurrent());
		// The game loop thread is created only once; later startApp calls leave the existing
		// thread running.
		if (this.loopThread == null) {
			(this.loopThread = new Thread(this)).start();
		}
	}

	public void pauseApp() {
		Micro.paused = true;
		// Before a pack is played there is no game to take to its menu.
		if (!Micro.inMenuStatus && this.initialized) {
			this.gameToMenu();
		}
		System.gc();
	}

	public void run() {
		// run does nothing until PlayGame has loaded a level; init is called only if it has not
		// already finished.
		while (!this.levelLoaded) {
			Thread.yield();
		}
		if (!this.initialized) {
			this.init();
		}
		this.GCanvas.setCommandListener(this.GCanvas);
		// The level is first reset without a label; update(0) may then ask for a restart, which is
		// done with the label.
		this.restart(false);
		this.levelManager.update(0);
		if (this.levelManager.isRestartRequested()) {
			this.restart(true);
		}
		long frameStart = 0L;
		mainLoop:
		while (Micro.running) {
			// When the geometry holds a different part count than the level manager needs, the
			// canvas loads them and both record the count it returns.
			if (this.geometry.getLoadedParts() != this.levelManager.getRequiredParts()) {
				final int loadParts = this.GCanvas.loadParts(this.levelManager.getRequiredParts());
				this.geometry.setLoadedParts(loadParts);
				this.levelManager.setLoadedParts(loadParts);
			}
			if (Micro.inMenuStatus) {
				this.levelManager.update(1);
				if (this.levelManager.isRestartRequested()) {
					this.restart(true);
				}
			}
			// several physics steps are run per rendered frame
			int steps = this.physicsLoops;
			int result = 0;
			while (true) {
				if (steps > 0) {
					if (this.wasPlaying) {
						// A step that follows a playing step adds 20 to goalTime, so with
						// physicsLoops at 2 a frame adds up to 40.
						this.goalTime += 2L * 10L;
					}
					if (this.startTime == 0L) {
						this.startTime = System.currentTimeMillis();
					}
					result = this.geometry.physicsStep();
					// A result of 3 starts a single crash countdown, because a non-zero
					// crashDeadline blocks a second start; the level restarts once the 3000 ms
					// pass.
					if (result == 3 && this.crashDeadline == 0L) {
						this.crashDeadline = System.currentTimeMillis() + 3000L;
						this.GCanvas.showMessage("Crashed", 3000);
						try {
							if (this.sndCrash != null && this.sound) {
								this.sndCrash.start();
							}
						} catch (Exception ex) {}
						this.GCanvas.repaint();
						this.GCanvas.serviceRepaints();
					}
					if (this.crashDeadline != 0L && this.crashDeadline < System.currentTimeMillis()) {
						this.restart(true);
					}
					// A result of 5 shows the crash at once and sleeps up to 1000 ms, or less if a
					// countdown ends sooner: a deadline 400 ms away sleeps 400 ms. The level is
					// then restarted.
					if (result == 5) {
						this.GCanvas.showMessage("Crashed", 3000);
						try {
							if (this.sndCrash != null && this.sound) {
								this.sndCrash.start();
							}
						} catch (Exception ex2) {}
						this.GCanvas.repaint();
						this.GCanvas.serviceRepaints();
						try {
							long pause = 1000L;
							if (this.crashDeadline > 0L) {
								pause = Math.min(this.crashDeadline - System.currentTimeMillis(), 1000L);
							}
							if (pause > 0L) {
								Thread.sleep(pause);
							}
						} catch (InterruptedException ex5) {}
						this.restart(true);
						this.wasPlaying = (result != 4);
						--steps;
						continue;
					}
					// A result of 4 clears the timing, and wasPlaying becomes false, so the next
					// step adds nothing to goalTime.
					if (result == 4) {
						this.startTime = 0L;
						this.goalTime = 0L;
						this.wasPlaying = (result != 4);
						--steps;
						continue;
					}
					// Any result other than 1 or 2 just uses up the step.
					if (result != 1 && result != 2) {
						this.wasPlaying = (result != 4);
						--steps;
						continue;
					}
					if (result == 2) {
						// A result of 2 takes back 10. finishTime below is goalTime / 10: 100
						// playing steps give 2000, so 200, or 199 after this subtraction.
						this.goalTime -= 2L * 5;
					}
					this.goalLoop();
					this.levelManager.finishTime = this.goalTime / (2L * 5);
					this.levelManager.update(2);
					if (this.levelManager.isRestartRequested()) {
						this.restart(true);
					}
					// If running went false during goalLoop or update, the step loop stops at
					// once.
					if (Micro.running) {
						this.wasPlaying = (result != 4);
						--steps;
						continue;
					}
				}
				if (!Micro.running) {
					break;
				}
				try {
					this.geometry.advanceFrame();
					final long now;
					// Keeps frames at least Delay ms apart: with Delay 30 and 12 ms since the last
					// frame, it waits 18 ms. The floor of 1 avoids wait(0), which waits until
					// notified.
					if ((now = System.currentTimeMillis()) - frameStart < this.Delay) {
						try {
							synchronized (this) {
								this.wait(Math.max(this.Delay - (now - frameStart), 1L));
							}
						} catch (InterruptedException ex3) {}
						frameStart = System.currentTimeMillis();
					} else {
						frameStart = now;
					}
					this.GCanvas.repaint();
					continue mainLoop;
				} catch (Exception ex4) {
					continue mainLoop;
				}
			}
			// Reached only through the break above, once running has gone false.
			break;
		}
		this.destroyApp(true);
	}

	/**
	 * Plays the win or finish sound and message, then keeps stepping and drawing for about 1000 ms
	 * so the ending is seen. It returns early when the menu opens, or when a step returns 5, after
	 * sleeping out the rest of the second.
	 */
	public void goalLoop() {
		long frameStart = 0L;
		// finishReached picks the message: false shows "Wheelie!", true shows "Finished".
		if (!this.geometry.finishReached) {
			try {
				if (this.sndWin != null && this.sound) {
					this.sndWin.start();
				}
			} catch (Exception ex) {}
			this.GCanvas.showMessage("Wheelie!", 1000);
		} else {
			try {
				if (this.sndFinish != null && this.sound) {
					this.sndFinish.start();
				}
			} catch (Exception ex2) {}
			this.GCanvas.showMessage("Finished", 1000);
		}
		final long end = System.currentTimeMillis() + 1000L;
		while (end > System.currentTimeMillis()) {
			if (Micro.inMenuStatus) {
				this.GCanvas.repaint();
				return;
			}
			for (int i = this.physicsLoops; i > 0; --i) {
				if (this.geometry.physicsStep() == 5) {
					try {
						final long left = end - System.currentTimeMillis();
						if (left > 0L) Thread.sleep(left);
					} catch (InterruptedException ex3) {}
					return;
				}
			}
			this.geometry.advanceFrame();
			final long now;
			if ((now = System.currentTimeMillis()) - frameStart < this.Delay) {
				try {
					synchronized (this) {
						this.wait(Math.max(this.Delay - (now - frameStart), 1L));
					}
				} catch (InterruptedException ex4) {}
				frameStart = System.currentTimeMillis();
			} else {
				frameStart = now;
			}
			this.GCanvas.repaint();
		}
	}

	public void setNumPhysicsLoops(final int physicsLoops) {
		this.physicsLoops = physicsLoops;
	}

	public void setMode(final int mode) {
		this.geometry.setMode(mode);
	}

	/**
	 * Takes effect at once: the background player is stopped when sound is turned off and started
	 * when it is turned on.
	 */
	public void SetSound(final boolean sound) {
		this.sound = sound;
		if (this.sndBackground != null && !this.sound) {
			try {
				this.sndBackground.stop();
			} catch (Exception ex) {}
		}
		if (this.sndBackground != null && this.sound) {
			try {
				this.sndBackground.start();
			} catch (Exception ex2) {}
		}
	}

	public void SetSkin(final int variant) {
		this.GCanvas.variant = variant;
	}

	public void SetDelay(final int n) {
		// Maps an option index to the frame gap: 0 gives 10 ms, 10 gives 30 ms and 20 gives 50 ms.
		this.Delay = 10 + 2 * n;
	}

	public void SetColorR(final int r) {
		// Index 13 maps to full intensity 255 and every other index to 20 per step, so 12 gives
		// 240 and 0 gives 0.
		if (r == 13) {
			this.level.shape.colorR = 255;
		} else {
			this.level.shape.colorR = 20 * r;
		}
	}

	public void SetColorG(final int g) {
		if (g == 13) {
			this.level.shape.colorG = 255;
		} else {
			this.level.shape.colorG = 20 * g;
		}
	}

	public void SetColorB(final int i) {
		if (i == 13) {
			this.level.shape.colorB = 255;
		} else {
			this.level.shape.colorB = 20 * i;
		}
	}

	/**
	 * The marker channels use the same scale as the shape colour: 13 gives 255, otherwise 20 per
	 * step.
	 */
	public void SetColorR1(final int j) {
		if (j == 13) {
			this.level.shape.markerR = 255;
		} else {
			this.level.shape.markerR = 20 * j;
		}
	}

	public void SetColorG1(final int k) {
		if (k == 13) {
			this.level.shape.markerG = 255;
		} else {
			this.level.shape.markerG = 20 * k;
		}
	}

	public void SetColorB1(final int l) {
		if (l == 13) {
			this.level.shape.markerB = 255;
		} else {
			this.level.shape.markerB = 20 * l;
		}
	}

	/**
	 * The canvas background channels use the same scale: 13 gives 255, otherwise 20 per step.
	 */
	public void SetBackColorR(final int bgRed) {
		if (bgRed == 13) {
			this.GCanvas.bgRed = 255;
		} else {
			this.GCanvas.bgRed = 20 * bgRed;
		}
	}

	public void SetBackColorG(final int bgGreen) {
		if (bgGreen == 13) {
			this.GCanvas.bgGreen = 255;
		} else {
			this.GCanvas.bgGreen = 20 * bgGreen;
		}
	}

	public void SetBackColorB(final int bgBlue) {
		if (bgBlue == 13) {
			this.GCanvas.bgBlue = 255;
		} else {
			this.GCanvas.bgBlue = 20 * bgBlue;
		}
	}

	public void SetCameraX(final int n) {
		// Index 10 gives offset 0 and each step moves 10: 0 gives -100 and 15 gives 50. SetCameraY
		// uses the same mapping.
		this.GCanvas.offsetX = 10 * (n - 10);
	}

	public void SetCameraY(final int n) {
		this.GCanvas.offsetY = 10 * (n - 10);
	}

	/**
	 * Chooses and reads the level on its own thread. playFromStorage selects fileStorage or
	 * romStorage, and lvlData and levelLoaded pass the result to run.
	 */
	public void PlayGame(final boolean playFromStorage) {
		this.playFromStorage = playFromStorage;
		new Thread() {
			public final void run() {
				try {
					FileChooser fileChooser;
					if (Micro.this.playFromStorage) fileChooser = new FileChooser(Micro.this.menuList, Micro.this.fileStorage, FileChooser.MODE_FILE);
					else fileChooser = new FileChooser(Micro.this.menuList, Micro.this.romStorage, FileChooser.MODE_FILE);
					fileChooser.show();
					// The saved last folder is reapplied only for filesystem browsing, and not
					// when it begins with "/res".
					if (Micro.this.settings.recordTwo.length() > 0 && !Micro.this.settings.recordTwo.startsWith("/res") && Micro.this.playFromStorage) {
						fileChooser.setPath(Micro.this.settings.recordTwo);
					}
					while (!fileChooser.finished) {
						Thread.yield();
					}
					// An empty selectedPath means nothing was chosen, so no level is loaded and
					// levelLoaded stays false.
					if (fileChooser.selectedPath.length() < 1) {
						return;
					}
					Micro.display.setCurrent(Micro.waitCanvas);
					// currentPath, the folder being browsed, becomes the saved last folder.
					// sLevelName keeps what follows the last slash: "/card/a.dat" gives "a.dat".
					Micro.this.settings.recordTwo = fileChooser.currentPath;
					Micro.this.settings.save();
					Micro.sLevelName = fileChooser.selectedPath.substring(1 + fileChooser.selectedPath.lastIndexOf('/'));
					int open;
					if (Micro.this.playFromStorage) {
						// Mode 1 opens for reading, and the whole file is read into lvlData sized
						// by getSize. The finally block releases the handle even when the read
						// fails.
						open = Micro.this.fileStorage.open(fileChooser.selectedPath, 1);
						try {
							Micro.lvlData = new byte[Micro.this.fileStorage.getSize(open)];
							Micro.this.fileStorage.read(open, Micro.lvlData, 0, Micro.lvlData.length);
						} finally {
							Micro.this.fileStorage.close(open);
						}
					} else {
						open = Micro.this.romStorage.open(fileChooser.selectedPath, 1);
						try {
							Micro.lvlData = new byte[Micro.this.romStorage.getSize(open)];
							Micro.this.romStorage.read(open, Micro.lvlData, 0, Micro.lvlData.length);
						} finally {
							Micro.this.romStorage.close(open);
						}
					}
					Micro.this.levelLoaded = true;
				} catch (Exception ex) {
					// Any failure returns to the main menu behind an Error alert, and levelLoaded
					// is left unchanged.
					Micro.display.setCurrent(new Alert("Error", ex.toString() + ": " + ex.getMessage(), null, null), Micro.this.menuList);
					ex.printStackTrace();
				}
			}
		}.start();
	}
}
