/*
 * Builds the menus in stages, turns menu choices into a pending action that update(1) carries out,
 * and keeps settings and track progress in the record store. load must run with stages 1 to 7 in
 * order: stage 1 reads the store before the items are built, so the options and the play choices
 * start from the stored values, and stage 7 applies every setting and shows the main menu.
 * update(0) and update(2) move from the ride to a menu, and update(2) also unlocks tracks, builds
 * the finish screen and saves. Record 1 holds one byte per option; each other record holds a pack
 * name followed by its progress bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's menus: choosing league, track and bike class, the options, best times, help, the
 * in-game and finish menus. Keys arrive on the UI thread and are carried out by update(1) on the
 * game thread. Settings and each pack's progress are kept in the record store "GDTRStates".
 */
public final class LevelManager implements MenuListener {
    /**
     * The last finish time in hundredths of a second, as formatTime reads it; it is shown on the
     * finish screen and entered into the best times.
     */
    public long finishTime;
    /**
     * When set, the next showMenu opens the game menu instead of a pending or main menu, and
     * clears this flag.
     */
    public boolean menuRequested;

    private static final String STORE = "GDTRStates";
    private static final String[] LEAGUES = { "Easy", "Medium", "Hard" };
    private static final String[] BIKES = { "100cc", "175cc", "220cc", "325cc" };
    private static final String[] TOGGLE = { "On", "Off" };
    private static final String[] OPTION_NAMES = { "Sound", "Skin", "Speed", "Steps", "Track red",
            "Track green", "Track blue", "Second red", "Second green", "Second blue", "Back red",
            "Back green", "Back blue", "Camera x", "Camera y", "Perspective", "Shadows",
            "Shaded track", "Back image", "Timer", "Touch pad", "Key layout", "Bike sprites",
            "Rider sprites" };
    // Values per option, 0 for an On/Off toggle (On is 0), and the defaults; steps count from 1.
    private static final int[] OPTION_SIZES = { 0, 4, 21, 4, 14, 14, 14, 14, 14, 14, 14, 14, 14,
            21, 21, 0, 0, 0, 0, 0, 0, 3, 0, 0 };
    /**
     * Indexed like OPTION_NAMES: Speed starts at 10 of its 21 values, and Steps starts at 1, which
     * is shown as "2" and applied as two physics loops.
     */
    private static final int[] DEFAULTS = { 0, 0, 10, 1, 0, 8, 0, 0, 8, 0, 13, 13, 13, 10, 10, 0,
            0, 1, 1, 0, 0, 2, 0, 0 };
    /**
     * Positions of the two sprite options in settings; the value 0 (On) asks for that sprite
     * group.
     */
    private static final int BIKE_SPRITES = 22;
    private static final int RIDER_SPRITES = 23;
    /**
     * Codes for action; 0 means nothing is pending.
     */
    private static final int START = 1, RESTART = 2, NEXT = 3, CONTINUE = 4, EXIT = 5;
    private static final String HELP = "Up: throttle. Down: brake. Left: lean back. Right: lean forward. "
            + "Digit keys by key layout: 0) 2 throttle, 8 brake, 4 and 6 lean, 1 3 7 9 both; "
            + "1) 1 throttle, 4 brake, 5 and 6 lean; 2) 3 throttle, 6 brake, 4 and 5 lean. "
            + "Menu soft key: the game menu. Reach the finish flag, do not touch the track with your head.";

    private Micro game;
    private BestTimes bestTimes = new BestTimes();
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * current is the menu that is drawn and gets the keys; nextMenu is shown once by the next
     * showMenu and then cleared.
     */
    private Menu current, mainMenu, playMenu, optionsMenu, helpMenu, timesMenu, gameMenu, finishMenu, nameMenu, nextMenu;
    private MenuOption leagueItem, trackItem, bikeItem;
    private MenuOption startItem, continueItem, restartItem, nextItem, mainItem, exitItem, clearItem, backItem;
    private LabelTask timesItem;
    /**
     * Both arrays are indexed like OPTION_NAMES; settings holds each option's selected index, and
     * each is stored as one byte.
     */
    private MenuOption[] optionItems = new MenuOption[OPTION_NAMES.length];
    private int[] settings = new int[OPTION_NAMES.length];
    /**
     * Number of playable tracks in each league, at least 1; a track index must be below its
     * league's count.
     */
    private int[] unlocked = { 1, 1, 1 };
    private int league, track, bike;
    private int action;
    private boolean restartRequested;
    /**
     * The three letters edited in the name menu for a new best time.
     */
    private byte[] name = { 'A', 'A', 'A' };

    public LevelManager(Micro game) {
        this.game = game;
        // Defaults are copied first, so a stored settings record that is shorter than settings
        // leaves the remaining options at their defaults.
        System.arraycopy(DEFAULTS, 0, settings, 0, settings.length);
    }

    private MenuOption leaf(String label) {
        // Items built here act only through onItemSelected, which matches them by identity.
        return new MenuOption(label, 0, this, null, false, game, null, true);
    }

    /**
     * Toggles use TOGGLE, so index 0 means On, which matches apply's test v == 0. Other options
     * are labelled 0 to n-1, except Steps (i == 3), which is labelled 1 to 4.
     */
    private void addOptions(int from, int to) {
        for (int i = from; i < to; i++) {
            String[] values = TOGGLE;
            if (OPTION_SIZES[i] > 0) {
                values = new String[OPTION_SIZES[i]];
                for (int v = 0; v < values.length; v++) {
                    values[v] = "" + (i == 3 ? v + 1 : v);
                }
            }
            optionItems[i] = new MenuOption(OPTION_NAMES[i], settings[i], this, values, OPTION_SIZES[i] == 0, game, optionsMenu, false);
            optionsMenu.addItem(optionItems[i]);
        }
    }

    /**
     * Stage 2 must come before stage 3 because the play items belong to playMenu. exitItem is made
     * in stage 2 and reused in the game menu in stage 6.
     */
    public final void load(int stage) {
        switch (stage) {
            case 1:
                loadStates();
                break;
            case 2:
                mainMenu = new Menu("Menu", game, null, null);
                playMenu = new Menu("Play", game, mainMenu, null);
                optionsMenu = new Menu("Options", game, mainMenu, null);
                helpMenu = new Menu("Help", game, mainMenu, null);
                timesMenu = new Menu("Best times", game, playMenu, null);
                backItem = leaf("Back");
                mainMenu.addItem(new LabelTask("Play", playMenu, this));
                mainMenu.addItem(new LabelTask("Options", optionsMenu, this));
                mainMenu.addItem(new LabelTask("Help", helpMenu, this));
                mainMenu.addItem(exitItem = leaf("Exit"));
                break;
            case 3:
                leagueItem = new MenuOption("League", league, this, LEAGUES, false, game, playMenu, false);
                trackItem = new MenuOption("Track", track, this, game.level.labels[league], false, game, playMenu, false);
                // Caps the track list at the last unlocked index: with 3 unlocked, index 2.
                trackItem.setVisibleLimit(unlocked[league] - 1);
                bikeItem = new MenuOption("Bike", bike, this, BIKES, false, game, playMenu, false);
                playMenu.addItem(leagueItem);
                playMenu.addItem(trackItem);
                playMenu.addItem(bikeItem);
                playMenu.addItem(timesItem = new LabelTask("Best times", timesMenu, this));
                playMenu.addItem(startItem = leaf("Start"));
                break;
            case 4:
                addOptions(0, 12);
                break;
            case 5:
                addOptions(12, OPTION_NAMES.length);
                optionsMenu.addItem(clearItem = leaf("Clear records"));
                break;
            case 6:
                ScreenLayout[] lines = ScreenLayout.wrapText(HELP, game);
                for (int i = 0; i < lines.length; i++) {
                    helpMenu.addItem(lines[i]);
                }
                helpMenu.addItem(backItem);
                gameMenu = new Menu("Game", game, null, null);
                gameMenu.addItem(continueItem = leaf("Continue"));
                gameMenu.addItem(restartItem = leaf("Restart"));
                gameMenu.addItem(mainItem = leaf("Main menu"));
                gameMenu.addItem(new LabelTask("Options", optionsMenu, this));
                gameMenu.addItem(exitItem);
                finishMenu = new Menu("Finished", game, null, null);
                // Added to the finish menu only by fillFinish, and only when the next track is
                // already unlocked.
                nextItem = leaf("Next track");
                break;
            case 7:
                // Options 22 and 23 fall through apply's switch; getRequiredParts reads them
                // instead.
                for (int i = 0; i < settings.length; i++) {
                    apply(i, settings[i]);
                }
                current = mainMenu;
                break;
        }
    }

    private void apply(int option, int v) {
        // true for index 0, which is On in every toggle.
        boolean on = v == 0;
        switch (option) {
            case 0: game.SetSound(on); break;
            case 1: game.SetSkin(v); break;
            case 2: game.SetDelay(v); break;
            case 3: game.setNumPhysicsLoops(v + 1); break;
            case 4: game.SetColorR(v); break;
            case 5: game.SetColorG(v); break;
            case 6: game.SetColorB(v); break;
            case 7: game.SetColorR1(v); break;
            case 8: game.SetColorG1(v); break;
            case 9: game.SetColorB1(v); break;
            case 10: game.SetBackColorR(v); break;
            case 11: game.SetBackColorG(v); break;
            case 12: game.SetBackColorB(v); break;
            case 13: game.SetCameraX(v); break;
            case 14: game.SetCameraY(v); break;
            case 15: Level.flipY = on; break;
            case 16: Level.clipToBounds = on; break;
            case 17: Track.shaded = on; break;
            case 18: MenuIcons.showBackground = on; break;
            case 19: game.GCanvas.showLapTime = on; break;
            case 20: game.GCanvas.setShowHud(on); break;
            case 21: game.GCanvas.layout = v; break;
        }
    }

    // The id of this pack's progress record, or -1.
    private static int findProgress(RecordStore rs) throws Exception {
        // Record 1 holds the settings, so it is skipped; every other record starts with the UTF
        // pack name that is compared.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            int id = e.nextRecordId();
            if (id != 1 && new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF().equals(Micro.sLevelName)) {
                return id;
            }
        }
        return -1;
    }

    private void loadStates() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // An empty store leaves the defaults and the starting progress in place.
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                // Extra stored bytes are ignored; the bytes are read back as signed values.
                for (int i = 0; i < data.length && i < settings.length; i++) {
                    settings[i] = data[i];
                }
                int id = findProgress(rs);
                // findProgress returns -1 or an id other than 1, so this holds only when a
                // progress record exists.
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                    in.readUTF();
                    league = in.readByte() % 3;
                    track = in.readByte();
                    bike = in.readByte() % 4;
                    for (int i = 0; i < 3; i++) {
                        // Each count is clamped to between 1 and the number of tracks in that
                        // league: a stored 0 becomes 1, and a stored 9 with five tracks becomes 5.
                        unlocked[i] = Math.min(Math.max(in.readByte(), 1), game.level.labels[i].length);
                    }
                    // Pulls the saved track back to an unlocked one.
                    track = Math.min(track, unlocked[league] - 1);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveStates() {
        try {
            // One byte per option is enough, since the largest list has 21 values.
            byte[] data = new byte[settings.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) settings[i];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same layout as loadStates reads: name, league, track, bike, then the three unlocked
            // counts.
            out.writeUTF(Micro.sLevelName);
            out.writeByte(league);
            out.writeByte(track);
            out.writeByte(bike);
            for (int i = 0; i < 3; i++) {
                out.writeByte(unlocked[i]);
            }
            byte[] progress = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // In a new store the first added record gets id 1, the id that loadStates and
            // findProgress treat as settings.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            // Each pack keeps its own record, found by name, or appended when none exists.
            int id = findProgress(rs);
            if (id < 0) {
                rs.addRecord(progress, 0, progress.length);
            } else {
                rs.setRecord(id, progress, 0, progress.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 12345 gives s = 123 and d = 45, which formats as "2:03.45".
     */
    private static String formatTime(long hundredths) {
        long s = hundredths / 100;
        long d = hundredths % 100;
        return "" + s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60 + "." + (d < 10 ? "0" : "") + d;
    }

    // The best times of a track for one bike class, each row with its place's marker.
    private void fillTimes(Menu menu, int l, int t, int b) {
        // Closed before opening, so that the table switches to league l and track t.
        bestTimes.close();
        bestTimes.open(l, t);
        String[] rows = bestTimes.formatTimes(b);
        menu.addItem(new ScreenLayout(game.level.getLabel(l, t) + ", " + BIKES[b], game));
        // Three places; an empty place shows "---", and the text starts 3 pixels past the width of
        // sprite 5.
        for (int k = 0; k < 3; k++) {
            ScreenLayout row = new ScreenLayout(rows[k] == null ? "---" : rows[k], game);
            row.setMarker(true, 5 + k);
            row.textOffset = MenuIcons.spriteWidth[5] + 3;
            menu.addItem(row);
        }
    }

    private void fillFinish() {
        // Rebuilt on each finish and after a name is entered, so it shows the current times.
        finishMenu.clear();
        finishMenu.addItem(new ScreenLayout("Time " + formatTime(finishTime), game));
        fillTimes(finishMenu, league, track, bike);
        // update(2) unlocks before calling this, so finishing any track but the last of a league
        // offers Next.
        if (track + 1 < unlocked[league]) {
            finishMenu.addItem(nextItem);
        }
        finishMenu.addItem(restartItem);
        finishMenu.addItem(mainItem);
    }

    /**
     * setLevel's return value is kept as the track, since it may differ from t; restartRequested
     * makes the ride start over.
     */
    private void startTrack(int l, int t, int b) {
        league = l;
        track = game.level.setLevel(l, t);
        bike = b;
        game.setMode(b);
        restartRequested = true;
        game.menuToGame();
    }

    /**
     * Event 0 returns to the menus for the current track, event 1 carries out the pending action,
     * and event 2 handles a finish.
     */
    public final void update(int event) {
        if (event == 0) {
            track = game.level.setLevel(league, track);
            game.setMode(bike);
            restartRequested = true;
            game.gameToMenu();
        } else if (event == 1) {
            // Read and then cleared, so each chosen action runs once.
            int chosen = action;
            action = 0;
            if (chosen == START) {
                startTrack(leagueItem.selectedIndex, trackItem.selectedIndex, bikeItem.selectedIndex);
            } else if (chosen == NEXT) {
                startTrack(league, track + 1, bike);
            } else if (chosen == RESTART) {
                restartRequested = true;
                game.menuToGame();
            } else if (chosen == CONTINUE) {
                game.menuToGame();
            } else if (chosen == EXIT) {
                Micro.running = false;
            }
        } else if (event == 2) {
            // Finishing a track unlocks the next one of its league.
            if (unlocked[league] < track + 2 && track + 1 < game.level.labels[league].length) {
                unlocked[league] = track + 2;
                // The shown track list is refreshed only when the play menu shows the same league.
                if (leagueItem.selectedIndex == league) {
                    trackItem.setVisibleLimit(unlocked[league] - 1);
                }
            }
            fillFinish();
            nextMenu = finishMenu;
            // A slot below 3 means the time earns a place, so the name menu opens first with the
            // finish menu as its parent; the time is entered in onMenuChanged.
            if (bestTimes.findSlot(bike, finishTime) < 3) {
                nextMenu = nameMenu = new Menu("Name", game, finishMenu, name);
            }
            saveStates();
            restartRequested = true;
            game.gameToMenu();
        }
    }

    /**
     * A one-shot flag: true once per request.
     */
    public final boolean isRestartRequested() {
        boolean requested = restartRequested;
        restartRequested = false;
        return requested;
    }

    /**
     * Order of choice: a game-menu request, then a pending nextMenu, then the main menu.
     */
    public final void showMenu() {
        game.GCanvas.addCommand(backCommand);
        if (menuRequested) {
            menuRequested = false;
            current = gameMenu;
        } else if (nextMenu != null) {
            current = nextMenu;
            nextMenu = null;
        } else {
            current = mainMenu;
        }
    }

    public final void hideMenu() {
        game.GCanvas.removeCommand(backCommand);
    }

    public final void onKeyPress(int keyCode) {
        // The soft keys of the full-screen canvas come as key codes: Back.
        if (keyCode == -6 || keyCode == -7) {
            onCommand(backCommand);
            return;
        }
        int gameAction;
        try {
            gameAction = game.GCanvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (gameAction) {
            case Canvas.UP: current.moveUp(); break;
            case Canvas.DOWN: current.moveDown(); break;
            case Canvas.FIRE: current.keyPressed(1); break;
            case Canvas.RIGHT: current.keyPressed(2); break;
            case Canvas.LEFT: current.keyPressed(3); break;
        }
    }

    /**
     * Held keys repeat the press, so a list keeps scrolling.
     */
    public final void onKeyRepeat(int keyCode) {
        onKeyPress(keyCode);
    }

    public final void onCommand(Command command) {
        // Only Back acts here, and not in the name menu.
        if (command != backCommand || current == nameMenu) {
            return;
        }
        // Back goes to the parent menu; in the top game menu it continues the ride, and in the
        // main menu it does nothing.
        if (current.parent != null) {
            current = current.parent;
        } else if (current == gameMenu) {
            action = CONTINUE;
        }
    }

    public final void paintMenu(Graphics g) {
        // The game frame is drawn first, with the menu over it.
        game.GCanvas.renderFrame(g);
        current.paint(g);
    }

    public final Menu getCurrentMenu() {
        return current;
    }

    /**
     * nameMenu is cleared before the insert, so a later change of menu cannot enter the same time
     * twice; the finish list is then rebuilt to show the new row.
     */
    public final void onMenuChanged(Menu menu, boolean show) {
        // Leaving the name editor enters the time under that name.
        if (current == nameMenu && nameMenu != null) {
            nameMenu = null;
            bestTimes.insertTime(bike, name, finishTime);
            bestTimes.save();
            fillFinish();
        }
        // A null menu keeps the current one.
        if (menu != null) {
            current = menu;
        }
    }

    public final void onItemSelected(Widget item) {
        if (item == startItem) {
            // A locked track cannot be started.
            if (trackItem.selectedIndex <= trackItem.maxIndex) {
                action = START;
            }
        } else if (item == nextItem) {
            action = NEXT;
        } else if (item == restartItem) {
            action = RESTART;
        } else if (item == continueItem) {
            action = CONTINUE;
        } else if (item == exitItem) {
            action = EXIT;
        } else if (item == mainItem) {
            // The main menu has no parent, so Back there does nothing.
            mainMenu.parent = null;
            current = mainMenu;
        } else if (item == backItem) {
            onCommand(backCommand);
        } else if (item == clearItem) {
            bestTimes.close();
            // Every stored table is deleted; the open table is closed first.
            bestTimes.deleteAllStores();
            game.GCanvas.showMessage("Records cleared", 1500);
        } else if (item == timesItem) {
            // Rebuilt each time for the league, track and bike chosen at that moment.
            timesMenu.clear();
            fillTimes(timesMenu, leagueItem.selectedIndex, trackItem.selectedIndex, bikeItem.selectedIndex);
            timesMenu.addItem(backItem);
        } else if (item instanceof MenuOption) {
            MenuOption option = (MenuOption) item;
            if (option.consumeActionPending()) {
                current = option.subMenu;
            } else if (option == leagueItem) {
                int l = leagueItem.selectedIndex;
                trackItem.setOptions(game.level.labels[l]);
                trackItem.setVisibleLimit(unlocked[l] - 1);
                trackItem.setSelectedIndex(Math.min(trackItem.selectedIndex, unlocked[l] - 1));
            } else {
                // Only option items save here; league, track and bike are saved on a finish or at
                // shutdown.
                for (int i = 0; i < optionItems.length; i++) {
                    if (option == optionItems[i]) {
                        settings[i] = option.selectedIndex;
                        apply(i, settings[i]);
                        // Kept at once: the host may end without destroying the MIDlet.
                        saveStates();
                    }
                }
            }
        }
    }

    /**
     * Bit 1 asks for the bike sprites and bit 2 for the rider sprites; both On gives 3.
     */
    public final int getRequiredParts() {
        return (settings[BIKE_SPRITES] == 0 ? 1 : 0) | (settings[RIDER_SPRITES] == 0 ? 2 : 0);
    }

    /** A sprite group that failed to load has its option turned off. */
    public final void setLoadedParts(int flags) {
        // Groups that were asked for but are not in flags; each one gets the key code 3 that LEFT
        // sends to its option.
        int missing = getRequiredParts() & ~flags;
        if ((missing & 1) != 0) {
            optionItems[BIKE_SPRITES].handleKey(3);
        }
        if ((missing & 2) != 0) {
            optionItems[RIDER_SPRITES].handleKey(3);
        }
    }

    public final int getLeague() {
        return league;
    }

    public final int getLevelIndex() {
        return track;
    }

    /**
     * Saves the settings and progress, then closes the best-times table.
     */
    public final void shutdown() {
        saveStates();
        bestTimes.close();
    }
}
