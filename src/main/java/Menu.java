/*
 * Holds a scrolling list of Widget rows on the game canvas, with a selected index and an inclusive
 * window firstVisible..lastVisible whose size, visibleRows, is recomputed from font and icon
 * heights on every addItem. moveUp and moveDown step the selection and slide the window together,
 * keyPressed forwards keys to the selected widget, and paint draws the title, the visible rows, an
 * animated marker and scroll icons. Passing editChars turns the menu into a three-letter name
 * entry, where the same methods cycle letters and move a cursor instead, and fire on the last
 * letter hands control back through game.levelManager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {

    /**
     * -1 means no selection, and keyPressed then ignores keys; clear sets it and
     * selectFirstSelectable replaces it.
     */
    public int selectedIndex;
    public String title;
    private Font smallFont;
    public Font titleFont;
    public Font itemFont;
    public int topMargin;
    public int leftX;
    /**
     * Non-null turns on edit mode; paint and the cursor, held within 0..2, use indices 0 to 2, so
     * at least three bytes are needed.
     */
    public byte[] editChars = null;
    public Menu parent;
    private int valueX;
    private Vector items;
    /**
     * Inclusive item indices of the first and last rows that paint draws.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * Rows that fit on screen, at most 13 after the constructor or addItem.
     */
    private int visibleRows;
    private int canvasWidth;
    private int canvasHeight;
    public Micro game;
    public int lineGap;
    /**
     * Counts 0 to 30 and picks the marker frame from a sheet with six cells per row: column
     * animFrame % 6, row animFrame / 6, so frame 8 is column 2, row 1.
     */
    private int animFrame;
    private boolean editMode;
    private int editCursor;

    public Menu(String Title, Micro game, Menu parentMenu, byte[] editChars) {
        title = Title;
        selectedIndex = -1;
        items = new Vector();
        this.game = game;
        parent = parentMenu;
        canvasWidth = game.GCanvas.getWidth();
        canvasHeight = game.GCanvas.getHeight();
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Item font is bold medium on screens at least 128 wide and the small font otherwise.
        if (canvasWidth >= 128) {
            itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            itemFont = smallFont;
        }
        // Each new Menu hands its small font and canvas size to ScreenLayout, whose baseline sets
        // the height of rows that cannot be selected.
        ScreenLayout.setDefaultFont(smallFont);
        ScreenLayout.setMaxWidth(canvasWidth, canvasHeight);
        topMargin = 1;
        if (canvasWidth <= 100) {
            leftX = 6;
        } else {
            leftX = 9;
        }
        // On screens 100 or less high the title is dropped, so layout and paint skip the title
        // line.
        if (canvasHeight <= 100) {
            title = "";
        }

        valueX = leftX + 7;
        lineGap = 2;
        animFrame = 0;

        if (!title.equals("")) {
            // Estimate only, replaced by addItem: for height 160, title baseline 20 and item
            // baseline 14 it is (160 - 2 - 10 - 20) / 16 = 8 rows.
            visibleRows = (canvasHeight - (topMargin << 1) - 10 - titleFont.getBaselinePosition()) / (itemFont.getBaselinePosition() + lineGap);
        } else {
            visibleRows = (canvasHeight - (topMargin << 1) - 10) / (itemFont.getBaselinePosition() + lineGap);
        }
        if (editChars != null) {
            editMode = true;
            editCursor = 0;
            // Edit mode uses its own left edge of 8; valueX was already derived from the earlier
            // leftX.
            leftX = 8;
            this.editChars = editChars;
        } else {
            editMode = false;
        }
        if (visibleRows > 13)
        {
            visibleRows = 13;
        }
    }

    public final void selectFirstSelectable() {
        // Selects the first selectable item among the first visibleRows items, or index 0 if there
        // is none, and resets the window to the top; with no items lastVisible becomes -1. In edit
        // mode it only returns the cursor to the first letter.
        if (editMode) {
            editCursor = 0;
            return;
        }

        if (items != null) {
            // validate that it is a selectable item
            selectedIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                if (i >= visibleRows) {
                    break;
                }
                if (((Widget) items.elementAt(i)).isSelectable()) {
                    selectedIndex = i;
                    break;
                }
            }
            firstVisible = 0;
            lastVisible = items.size() - 1;
            if (lastVisible > visibleRows - 1) {
                lastVisible = visibleRows - 1;
            }
        }
    }

    private void selectLastSelectable() {
        // Mirror of selectFirstSelectable for the bottom: picks the last selectable item, or the
        // last index, and anchors the window to the list end, e.g. 20 items and 8 rows give
        // firstVisible 12 and lastVisible 19.
        selectedIndex = items.size() - 1;
        // validate that it is a selectable item
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Widget) items.elementAt(i)).isSelectable()) {
                selectedIndex = i;
                break;
            }
        }
        firstVisible = items.size() - visibleRows;
        if (firstVisible < 0) {
            firstVisible = 0;
        }
        lastVisible = items.size() - 1;
        if (lastVisible > selectedIndex + visibleRows) {
            lastVisible = selectedIndex + visibleRows;
        }
    }

    public final void addItem(Widget item) {
        int y = topMargin;
        // Rebuilds visibleRows from scratch after appending: starting at 1, it adds the height of
        // each earlier item to y and counts one row per item until y passes the usable height.
        visibleRows = 1; //absolute min. = 1

        items.addElement(item);

        if (!title.equals("")) {
            y = titleFont.getBaselinePosition() + 2;
        }

        if (canvasHeight < 100) {
            y += 1;
        } else {
            y += 4;
        }

        // Row heights here match the amounts paint advances y by, so the counted rows are the ones
        // that get drawn.
        for (int i = 0; i < items.size() - 1; i++) {
            if (((Widget) items.elementAt(i)).isSelectable()) {
                y += itemFont.getBaselinePosition() + lineGap;
            } else {
                // Widgets that cannot be selected take the taller of the text line and icon 5.
                y += (ScreenLayout.getBaseline() >= MenuIcons.spriteHeight[5] ? ScreenLayout.getBaseline() : MenuIcons.spriteHeight[5]) + lineGap;
            }
            if (y > (canvasHeight - (topMargin << 1) - 10)) {
                break;
            }
            visibleRows++;
        }
        if (visibleRows > 13)
        {
            visibleRows = 13;
        }
        // Each add resets the selection and scroll position to the top.
        selectFirstSelectable();
    }

    public final void moveDown() {
        if (editMode) {
            // Down cycles the letter backwards: space becomes 'Z', and stepping below 'A' gives
            // space, so the order is Z..A then space.
            if (editChars[editCursor] == ' ') {
                editChars[editCursor] = 'Z';
            } else {
                editChars[editCursor]--;
                if (editChars[editCursor] < 'A') {
                    editChars[editCursor] = ' ';
                }
            }
            return;
        }

        if (items.size() == 0) {
            return;
        }

        Widget selectedItem = (Widget) items.elementAt(selectedIndex);

        // validate that it is a selectable item
        if (selectedItem.isSelectable() == false) {
            //scroll down always
            lastVisible++;
            // Reached when selectFirstSelectable found nothing selectable and left index 0; the
            // window slides one row and the new bottom row is selected.
            selectedIndex = lastVisible;
            firstVisible++;
        } else {
            // Search for next visible
            selectedIndex++;

            // Past the last item the selection wraps to the top.
            if (selectedIndex > items.size() - 1) {
                selectFirstSelectable();
                return;
            }

            boolean found = false;
            int i = 0;
            // Search for next visible item (or lastvisible + 1)
            for (i = selectedIndex; i <= lastVisible + 1 && i < items.size(); i++) {
                if (((Widget) items.elementAt(i)).isSelectable() == true) {
                    found = true;
                    break;
                }
            }
            // If there is a visible valid item, select it, else use next item and scroll
            if (found) {
                selectedIndex = i;
            } else if (lastVisible < items.size() - 1) //enough space to scroll down
            {
                lastVisible++;
                firstVisible++;
            } else {
                // At the end of the list with nothing selectable ahead, the step is undone.
                selectedIndex--;
            }

            // not visible
            if (selectedIndex > lastVisible) {
                // E.g. with rows 0..7 shown and item 7 selected, selectable item 8 is found, the
                // window becomes 1..8 and 8 stays selected.
                firstVisible++;
                lastVisible++;
                if (lastVisible > items.size() - 1) {
                    lastVisible = items.size() - 1;
                }
                selectedIndex = lastVisible;
            }
        }
    }

    public final void moveUp() {
        if (editMode) {
            // Up cycles forwards: space becomes 'A', and stepping past 'Z' gives space.
            if (editChars[editCursor] == ' ') {
                editChars[editCursor] = 'A';
            } else {
                editChars[editCursor]++;
                if (editChars[editCursor] > 'Z') {
                    editChars[editCursor] = ' ';
                }
            }
            return;
        }

        if (items.size() == 0) {
            return;
        }

        items.elementAt(selectedIndex);

        selectedIndex--;

        // Stepping above item 0 wraps to the bottom.
        if (selectedIndex < 0) {
            selectLastSelectable();
            return;
        }

        boolean found = false;
        int i = 0;
        // Search for previous visible  (or firstvisible - 1)
        for (i = selectedIndex; i >= firstVisible; i--) {
            if (((Widget) items.elementAt(i)).isSelectable() == true) {
                found = true;
                break;
            }
        }
        // If there is a visible valid, select it, else use the previous and scroll
        if (found) {
            selectedIndex = i;

            // not visible
            if (selectedIndex < firstVisible) {
                firstVisible--;
                if (firstVisible < 0) {
                    selectedIndex = 0;
                    firstVisible = 0;
                }
                if (items.size() > visibleRows - 1) {
                    lastVisible--;
                }
            }
        } else if (firstVisible > 0) //time to scroll up!
        {
            // With nothing selectable left inside the window, it slides up one row and
            // selectedIndex keeps its decremented value; e.g. with rows 3..10 and item 3 selected,
            // the selection and the top both become 2.
            firstVisible--;
            if (items.size() > visibleRows - 1) {
                lastVisible--;
            }
        } else {
            // Search from bottom
            selectLastSelectable();
        }

    }

    public final void keyPressed(int keyState) {
        if (editMode) {
            switch (keyState) {
                case 3: // left
                    editCursor--;
                    // The cursor is clamped to the three letter positions rather than wrapping.
                    if (editCursor < 0) {
                        editCursor = 0;
                    }
                    break;
                case 2: // right
                    editCursor++;
                    if (editCursor > 2) {
                        editCursor = 2;
                    }
                    break;
                case 1: // fire
                    // Fire advances the cursor; on the last letter it tells game.levelManager to
                    // return to the parent menu with show set to false.
                    if (editCursor == 2) {
                        game.levelManager.onMenuChanged(parent, false);
                    } else {
                        editCursor++;
                    }
                    break;
            }
        } else {
            if (this.selectedIndex != -1) {
                int count = this.selectedIndex;
                // Keys go to the selected item, or the next selectable item after it if the
                // selected one is not.
                while (count < items.size()) {
                    Widget item = (Widget) items.elementAt(count);
                    // Null entries are skipped like non-selectable ones.
                    if (item != null) {
                        if (item.isSelectable()) {
                            item.handleKey(keyState);
                            break;
                        }
                    }
                    count++;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (editMode) {
            g.setColor(0, 0, 20);
            g.setFont(titleFont);
            g.drawString("Enter Name", leftX, 1, Graphics.LEFT | Graphics.TOP);

            // Letter i is centred at leftX + i * width('W') + 1, so with leftX 8 and a 'W' 10 wide
            // the centres are 9, 19 and 29; the caret goes one font height lower under editCursor.
            int y = 1 + titleFont.getHeight() + (lineGap << 2);
            g.setFont(itemFont);
            for (int i = 0; i < 3; i++) {
                g.drawChar((char) editChars[i], leftX + (i * itemFont.charWidth('W') + 1), y, Graphics.HCENTER | Graphics.TOP);
                if (i == editCursor) {
                    g.drawChar('^', leftX + (i * itemFont.charWidth('W') + 1), y + itemFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
            }
            return;
        }
        g.setColor(0, 0, 0);
        int y = topMargin;
        if (!title.equals("")) {
            g.setFont(titleFont);
            g.drawString(title, leftX, y, Graphics.LEFT | Graphics.TOP);
            y = y + titleFont.getBaselinePosition() + 2;
        }
        // Icon 2 is drawn when rows above the window are hidden.
        if (firstVisible > 0) {
            MenuIcons.drawSprite(g, 2, leftX - 3, y);
        }
        if (canvasHeight < 100) {
            y = y + 1;
        } else {
            y = y + 4;
        }

        g.setFont(itemFont);
        // Draws rows firstVisible to lastVisible inclusive.
        for (int i = firstVisible; i < lastVisible + 1; i++) {

            Widget item = (Widget) items.elementAt(i);
            g.setColor(0, 0, 0);
            item.paint(g, y, valueX);
            if (i == selectedIndex && item.isSelectable()) {
                int tmpx = leftX - game.GCanvas.cellWidth / 2;
                int tmpy = y + itemFont.getBaselinePosition() / 2 - game.GCanvas.cellHeight / 2;
                // The clip exposes one cell of the sheet and the image is shifted left and up by
                // that cell's column and row so it lands at tmpx, tmpy; the clip is then restored
                // to the whole canvas.
                g.setClip(tmpx, tmpy, game.GCanvas.cellWidth, game.GCanvas.cellHeight);
                g.drawImage(game.GCanvas.partImages[0][5], tmpx - (game.GCanvas.cellWidth * (animFrame % 6)), tmpy - (game.GCanvas.cellHeight * (animFrame / 6)), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // The frame advances once per paint while a selected row is shown, wrapping after
                // 30.
                animFrame++;
                if (animFrame > 30) {
                    animFrame = 0;
                }
            }
            if (item.isSelectable()) {
                y += itemFont.getBaselinePosition() + lineGap;
            } else {
                y += (ScreenLayout.getBaseline() >= MenuIcons.spriteHeight[5] ? ScreenLayout.getBaseline() : MenuIcons.spriteHeight[5]) + lineGap;
            }
        }
        // Icon 3 is drawn when rows below the window are hidden, just under the last row or pinned
        // to the bottom edge if it would not fit.
        if (items.size() > lastVisible && lastVisible != items.size() - 1) {
            if (MenuIcons.spriteHeight[3] + y > canvasHeight) {
                MenuIcons.drawSprite(g, 3, leftX - 3, canvasHeight - MenuIcons.spriteHeight[3]);
            } else {
                MenuIcons.drawSprite(g, 3, leftX - 3, y - 2);
            }
        }
    }

    public final void clear() {
        // Empties the list; selectedIndex -1 keeps keyPressed idle until addItem selects again.
        items.setSize(0);
        firstVisible = 0;
        lastVisible = 0;
        selectedIndex = -1;
    }

    public final void scrollToIndex(int intIndex) {
        // Resets to the top, then steps selectedIndex up to intIndex without checking
        // selectability, sliding the window each time it passes the bottom; with 8 rows and
        // intIndex 10 starting from 0, the window ends at 3..10.
        selectFirstSelectable();

        while (selectedIndex < intIndex) {
            selectedIndex++;
            if (selectedIndex > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
    }
}
