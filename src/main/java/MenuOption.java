/*
 * Menu row widget with two forms. A leaf is a plain label whose fire key reports it to its owner.
 * Otherwise it shows the label and the current value, steps through options with left and right,
 * or flips between On and Off in toggle mode, notifying the owner on each change. A non-toggle row
 * also builds a sub-menu of leaf rows owned by itself; when one fires, onItemSelected adopts its
 * index, asks the owner to show parentMenu and then reports itself upward. Fire on a non-toggle
 * row sets a flag that consumeActionPending returns once.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuOption implements Widget, MenuListener {

    /**
     * Built by rebuildChildren, so it stays null for leaves and toggle rows; setOptions replaces
     * it whole.
     */
    public Menu subMenu = null;
    public Menu parentMenu = null;

    public String label;
    /**
     * For toggle rows 0 means On and 1 means Off.
     */
    public int selectedIndex;
    public String[] options;
    private String valueText;
    private MenuListener owner;
    private Micro game = null;
    private boolean toggleMode;
    private boolean actionPending = false;
    private MenuOption[] children = null;
    private boolean leaf;
    private boolean arrowUp;
    private boolean showArrow;
    /**
     * Options above this index are marked with icon 8, both in this row's value and as arrows on
     * sub-menu children.
     */
    public int maxIndex;

    public MenuOption(String Label, int SelectedIndex, MenuListener Owner,
            String[] Options, boolean isToggle, Micro game, Menu parentMenu, boolean isLeaf) {
        this.game = game;

        // Leaves keep options, children and subMenu null; only label, owner and arrow state matter
        // for them.
        if (isLeaf) {
            leaf = true;
            label = Label;
            owner = Owner;
            arrowUp = true;
            showArrow = false;
            return;
        }

        leaf = false;
        // The colon is appended here, as setLabel does.
        label = Label + ":";
        selectedIndex = SelectedIndex;
        owner = Owner;
        options = Options;
        if (options == null) {
            // A null option list becomes one empty entry so index 0 is valid.
            options = new String[]{""};
        }
        // With maxIndex at the last option, no option starts marked.
        maxIndex = options.length - 1;
        toggleMode = isToggle;

        // Wraps an out-of-range index and sets valueText, which toggle rows then overwrite with On
        // or Off.
        setSelectedIndex(SelectedIndex);
        if (isToggle) {
            if (SelectedIndex == 1) {
                valueText = "Off";
            } else {
                valueText = "On";
            }
        } else {
            // Stored only for non-toggle rows, as the menu to return to after a child is picked.
            this.parentMenu = parentMenu;
            updateValueText();
            rebuildChildren();
        }
    }

    private void setArrow(boolean doshow, boolean isUp) {
        showArrow = doshow;
        arrowUp = isUp;
    }

    public final void setOptions(String[] options) {
        // Clamps the selection and maxIndex to the new list, then rebuilds the sub-menu, so a
        // previously obtained subMenu no longer reflects the options.
        this.options = options;
        if (selectedIndex > this.options.length - 1) {
            selectedIndex = this.options.length - 1;
        }
        if (maxIndex > this.options.length - 1) {
            maxIndex = this.options.length - 1;
        }
        updateValueText();
        rebuildChildren();
    }

    public final void rebuildChildren() {
        // The sub-menu title is the label at this moment, colon included; a later setLabel does
        // not change it. Children past maxIndex show an up arrow.
        subMenu = new Menu(label, game, parentMenu, null);
        children = new MenuOption[options.length];
        for (int i = 0; i < children.length; i++) {
            if (i > maxIndex) {
                children[i] = new MenuOption(options[i], 0, this, null, false, game, parentMenu, true);
                children[i].setArrow(true, true);
            } else {
                children[i] = new MenuOption(options[i], 0, this, null, false, game, parentMenu, true);
            }
            subMenu.addItem(children[i]);
        }
    }

    public final void setLabel(String label) {
        if (leaf) {
            this.label = label;
        } else {
            this.label = label + ":";
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void handleKey(int keyStates) {
        // A leaf only reacts to fire, reporting itself to its owner, which is the parent
        // MenuOption for sub-menu children.
        if (leaf) {
            if (keyStates == 1) {
                owner.onItemSelected(this);
            }
            return;
        }

        switch (keyStates) {
            case 3: // left
                if (toggleMode) {
                    // Left only turns On into Off, and the owner hears of it only when the value
                    // changes.
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                        valueText = "Off";
                        owner.onItemSelected(this);
                    }
                } else {
                    // Stops at the first option without notifying; any real step updates the text
                    // and notifies.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else {
                        updateValueText();
                        owner.onItemSelected(this);
                    }
                    updateValueText();
                }
                break;
            case 1: // fire
                if (toggleMode) {
                    // Fire flips a toggle between 0 and 1; on a list row it only raises
                    // actionPending before notifying, so the owner can tell fire from a value
                    // step.
                    selectedIndex++;
                    if (selectedIndex > 1) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex == 1) {
                        valueText = "Off";
                    } else {
                        valueText = "On";
                    }
                    owner.onItemSelected(this);
                } else {
                    actionPending = true;
                    owner.onItemSelected(this);
                }
                break;
            case 2: // right
                if (toggleMode) {
                    // Right only turns Off into On.
                    if (selectedIndex == 1) {
                        selectedIndex = 0;
                        valueText = "On";
                        owner.onItemSelected(this);
                    }
                } else {
                    // Stops at the last option, ignoring maxIndex, and notifies only when the
                    // index moved.
                    selectedIndex++;
                    if (selectedIndex > options.length - 1) {
                        selectedIndex = options.length - 1;
                    } else {
                        owner.onItemSelected(this);
                    }
                    updateValueText();
                }
                break;
        }
    }

    private void updateValueText() {
        valueText = options[selectedIndex];
    }

    public final void paint(Graphics g, int y, int x) {
        if (leaf) {
            int iconoffset = 0;
            if (!showArrow) {
                g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                // With an arrow the label shifts right by icon 8's width plus 3; the arrow is
                // centred on the text line, e.g. icon height 8 and font height 12 put it at y + 2.
                iconoffset = MenuIcons.spriteWidth[8] + 3;
                g.drawString(label, x + iconoffset, y, Graphics.LEFT | Graphics.TOP);
                if (arrowUp) {
                    int arrowY = y - (MenuIcons.spriteHeight[8] / 2) + (g.getFont().getHeight() / 2);
                    MenuIcons.drawSprite(g, 8, x, arrowY);
                } else {
                    int arrowY = y - (MenuIcons.spriteHeight[9] / 2) + (g.getFont().getHeight() / 2);
                    MenuIcons.drawSprite(g, 9, x, arrowY);
                }
            }
            return;
        }

        int widthUsed = x;
        g.drawString(label, widthUsed, y, Graphics.LEFT | Graphics.TOP);
        widthUsed += g.getFont().stringWidth(label);

        // A selected option beyond maxIndex gets icon 8 between label and value.
        if (selectedIndex > maxIndex && !toggleMode) {
            MenuIcons.drawSprite(g, 8, widthUsed + 1,
                    y - (MenuIcons.spriteHeight[8] / 2)
                    + (g.getFont().getHeight() / 2));
            widthUsed += MenuIcons.spriteWidth[9] + 1;
        }
        widthUsed += 2; //add a space between label and value
        g.drawString(valueText, widthUsed, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void setVisibleLimit(int maxIndex) {
        // Clamps the limit to the last option and refreshes every child's arrow: shown above the
        // limit, hidden otherwise.
        this.maxIndex = maxIndex;
        if (this.maxIndex > options.length - 1) {
            this.maxIndex = options.length - 1;
        }

        if (subMenu != null) {
            for (int i = 0; i < children.length; i++) {
                if (i > maxIndex) {
                    children[i].setArrow(true, true);
                } else {
                    children[i].setArrow(false, false);
                }
            }
        }
    }

    public final int getMaxIndex() {
        // Returns the last option index, not the maxIndex limit.
        return options.length - 1;
    }

    public final void setSelectedIndex(int index) {
        // Wraps rather than clamps: with five options, 5 becomes 0 and -1 becomes 4.
        this.selectedIndex = index;
        if (selectedIndex > options.length - 1) {
            selectedIndex = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = options.length - 1;
        }
        updateValueText();
    }

    public final Menu getCurrentMenu() {
        return subMenu;
    }

    public final void onMenuChanged(Menu current, boolean show) {
    }

    public final void onItemSelected(Widget item) {
        // Children are matched by identity; the owner is told to show parentMenu before it learns
        // of the new value.
        for (int i = 0; i < children.length; i++) {
            if (item == children[i]) {
                selectedIndex = i;
                updateValueText();
                break;
            }
        }
        owner.onMenuChanged(parentMenu, true);
        owner.onItemSelected(this);
    }

    public final boolean consumeActionPending() {
        // Returns true once per fire; the final return is always false.
        if (actionPending) {
            actionPending = false;
            return true;
        }
        return actionPending;
    }
}
