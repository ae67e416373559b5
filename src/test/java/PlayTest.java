import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playsAPackFromThePhonesFilesAndKeepsItsFolder() throws Exception {
        java.io.File folder = new java.io.File(Phone.FILES, "c/packs");
        folder.mkdirs();
        Files.copy(PlayTest.class.getResourceAsStream("/res/hills.mrg"), Paths.get(folder.getPath(), "my.mrg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Micro micro = Phone.start();
        Phone.play(micro, true, "c/", "packs/", "my.mrg");
        assertEquals("my.mrg", Micro.sLevelName);
        assertEquals("Flat Start", micro.level.getLabel(0, 0));
        SettingsStore settings = new SettingsStore();
        settings.load();
        assertEquals("/c/packs/", settings.recordTwo);
    }
}
