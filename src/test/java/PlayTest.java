/*
 * Runs the file-system browser twice. The first run copies the archive pack to c/packs/my.mrg,
 * plays it through the chooser, and checks the pack's name, its first label and the folder stored
 * as recordTwo. The second run empties the file store's roots, so the chooser's list has no
 * entries, and checks that OK, select and fileCommand leave the chooser unfinished while Back
 * still reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playsAPackFromThePhonesFilesAndKeepsItsFolder() throws Exception {
        java.io.File folder = new java.io.File(Phone.FILES, "c/packs");
        folder.mkdirs();
        // REPLACE_EXISTING lets the copy overwrite a my.mrg left behind by an earlier run.
        Files.copy(PlayTest.class.getResourceAsStream("/res/hills.mrg"), Paths.get(folder.getPath(), "my.mrg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Micro micro = Phone.start();
        Phone.play(micro, true, "c/", "packs/", "my.mrg");
        assertEquals("my.mrg", Micro.sLevelName);
        assertEquals("Flat Start", micro.level.getLabel(0, 0));
        SettingsStore settings = new SettingsStore();
        settings.load();
        assertEquals("/c/packs/", settings.recordTwo);
    }

    @Test
    public void okAndThisFileOnAnEmptyListDoNothing() throws Exception {
        Micro micro = Phone.start();
        // A phone whose file system has no roots: the chooser's list stays empty.
        ((FileStore) micro.fileStorage).roots = new String[0];
        Phone.select("Play");
        Phone.select("Browse filesystem");
        Phone.waitFor(() -> Phone.listener(Phone.current()) instanceof FileChooser);
        FileChooser chooser = (FileChooser) Phone.listener(Phone.current());
        Phone.command(chooser.okCommand);
        Phone.command(List.SELECT_COMMAND);
        Phone.command(chooser.fileCommand);
        assertFalse(chooser.finished);
        Phone.command(chooser.backCommand);
        Phone.waitFor(() -> Phone.current() == micro.menuList);
    }
}
