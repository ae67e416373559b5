/*
 * Shows the names that storage lists under "sav/" in an implicit list and deletes the selected one
 * on the Delete command, refilling the list afterwards; Back returns to the screen given to the
 * constructor. The constructor wires the commands and listener and fills the list before making it
 * current, so the list appears already populated.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the saved best-time records ("sav/<pack>/<key>" in the record store file system) and
 * deletes the chosen one.
 */
public final class SavegameManager implements CommandListener {
    public FileSystemBase storage = FileSystemBase.createRecordStore();
    public Displayable returnScreen;
    public List entryList = new List("Savegames", List.IMPLICIT);
    public Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);

    public SavegameManager(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        entryList.addCommand(deleteCommand);
        entryList.addCommand(backCommand);
        entryList.setCommandListener(this);
        reload();
        Micro.display.setCurrent(entryList);
    }

    public final void reload() {
        entryList.deleteAll();
        // Listed names come back without the folder, which is why the delete puts "sav/" in front
        // of the chosen name again.
        String[] names = storage.list("sav/");
        for (int i = 0; i < names.length; i++) {
            entryList.append(names[i], null);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Micro.display.setCurrent(returnScreen);
        } else if (c == deleteCommand && entryList.getSelectedIndex() >= 0) {
            try {
                storage.delete("sav/" + entryList.getString(entryList.getSelectedIndex()));
                reload();
            } catch (Exception e) {
                // After a failed delete the alert returns to the list, which still holds its old
                // entries because reload is never reached.
                Micro.display.setCurrent(new Alert("Error", e.toString(), null, null), entryList);
            }
        }
    }
}
