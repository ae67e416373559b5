/*
 * Shows a directory browser in an LCDUI List backed by a FileSystemBase, and reports the choice
 * through the public fields selectedPath and finished rather than a callback. reload fills the
 * list for currentPath on a new thread. commandAction moves between folders or picks an entry, and
 * shows the caller's screen again when finished becomes true. Folder entries and currentPath end
 * in "/", which the navigation uses to tell folders from files and to build paths by plain
 * concatenation.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileChooser implements CommandListener {
    public FileSystemBase provider;
    public List          entryList;
    public String        currentPath;
    public Displayable   returnScreen;

    /**
     * Empty until a file or folder is picked; Back leaves it unchanged.
     */
    public String        selectedPath  = "";

    /**
     * Set true whenever the chooser hands control back, by a pick or by Back, so callers can poll
     * it.
     */
    public boolean  finished;
    public static int  MODE_FOLDER   = 1;
    public static int  MODE_FILE     = 2;
    /**
     * 0 when built by the two-argument constructor, which offers Delete instead of This folder or
     * This file.
     */
    public int         mode         = 0;

    public Command backCommand   = new Command("Back",       Command.BACK,   1);
    public Command okCommand     = new Command("OK",       Command.OK,   1);
    public Command deleteCommand = new Command("Delete",     Command.SCREEN, 1);
    public Command folderCommand = new Command("This folder",Command.SCREEN, 1);
    public Command fileCommand   = new Command("This file", Command.SCREEN, 1);

    public FileChooser ( Displayable returnScreen, FileSystemBase provider ) {
        this.returnScreen = returnScreen;

        this.provider = provider;

        entryList = new List( "Levels", List.IMPLICIT );
        entryList.addCommand( okCommand );
        entryList.addCommand( backCommand );
        entryList.addCommand( deleteCommand );
        entryList.setCommandListener( this );

        // Browsing starts at the root, where reload adds no "../" entry.
        currentPath = "/";

        finished = false;
        selectedPath = "";

        reload();
    }

    public FileChooser ( Displayable returnScreen, FileSystemBase provider, int mode ) {
        this.mode = mode;

        this.returnScreen = returnScreen;

        this.provider = provider;

        entryList = new List( "Levels", List.IMPLICIT );
        entryList.addCommand( okCommand );
        entryList.addCommand( backCommand );

        if ( this.mode == MODE_FOLDER )
            entryList.addCommand( folderCommand );
        else if ( this.mode == MODE_FILE )
            entryList.addCommand( fileCommand );

        entryList.setCommandListener(this);

        currentPath = "/";

        finished = false;

        reload();
    }

    public final void setPath(String s) {
        currentPath = s;

        reload();
    }

    public final void show() {
        Micro.display.setCurrent(entryList);
    }

    public final void reload() {
        // The listing runs on its own thread so provider.list does not block the UI; currentPath
        // is read when the thread runs, not when reload is called.
        new Thread() {
            public final void run() {
              // Locking the list keeps overlapping reloads from mixing their clears and appends.
              synchronized (entryList) {
                entryList.deleteAll();

                if(!currentPath.equals("/")) {
                    entryList.append("../", null);
                }

                String anames[];

                // A null listing leaves the list empty, or holding only "../" away from the root.
                if ( (anames = provider.list( currentPath )) != null ) {
                    for( int i = 0; i < anames.length; i++) {
                        entryList.append(anames[i], null);
                    }
                }
              }
            }
        }.start();
    }

    public final void commandAction(Command c, Displayable s) {
        if(c == List.SELECT_COMMAND || c == okCommand) {
            int i = entryList.getSelectedIndex();
            // An empty list, or one still loading, has nothing selected.
            if (i < 0) return;
            String entry = entryList.getString(i);

            // Entries without a trailing slash are files: only MODE_FILE picks one on OK, and
            // other modes ignore it.
            if(!entry.endsWith("/")) {
                if ( mode == MODE_FILE ) {
                    selectedPath = currentPath + entry;

                    Micro.display.setCurrent ( returnScreen );

                    finished = true;
                }

                return;
            }

            if(entry.equals("../")) {
                // Two cuts at the last slash drop the trailing slash and then the last folder:
                // "/a/b/" becomes "/a/b", then "/a", then "/a/"; from "/a/" the result is "/".
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
                currentPath += "/";
                reload();
            } else {
                // Folder entries end in "/", so the new path stays slash-terminated.
                currentPath = currentPath + entry;
                reload();
            }

            return;
        }

        if ( c == deleteCommand ) {
            // Deletes on a separate thread and never at the root; any exception, including one
            // from reading the selection, is shown in an Alert that returns to the list.
            new Thread() {
                public final void run() {
                    try {
                        if ( !currentPath.equals("/") ) {
                            String path = currentPath + entryList.getString(
                                entryList.getSelectedIndex() );

                            provider.delete( path );

                            reload();
                        }
                    } catch (Exception e) {
                        Alert alert = new Alert ( "Error", e.toString(), null, null );
                        Micro.display.setCurrent ( alert, entryList );
                        e.printStackTrace();
                    }
                }
            }.start();
            return;
        }

        if ( c == backCommand ) {
            Micro.display.setCurrent ( returnScreen );

            finished = true;
            return;
        }

        if ( c == folderCommand ) {
            // Picks the folder being viewed, not the highlighted entry.
            selectedPath = currentPath;

            Micro.display.setCurrent ( returnScreen );

            finished = true;

            return;
        }
        
        if ( c == fileCommand ) {
            int i = entryList.getSelectedIndex();
            if (i < 0) return;
            String entry = entryList.getString(i);

            // Folder entries cannot be picked as files, and the list stays open.
            if(entry.endsWith("/")) {
                return;
            }
            
            selectedPath = currentPath + entry;
            Micro.display.setCurrent(returnScreen);
            finished = true;
            
            return;
        }

        return;
    }
}
