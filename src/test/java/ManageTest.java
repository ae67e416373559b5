/*
 * Creates an empty old.mrg in the phone's c folder and opens it in the Manage file chooser. It
 * then deletes the file with deleteCommand and checks that both the file on disk and its list
 * entry are gone, while the list still has entries. Back then returns to the manage list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ManageTest {
    @Test
    public void deletesAFileOfTheStore() throws Exception {
        File file = new File(Phone.FILES, "c/old.mrg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        Micro micro = Phone.start();
        Phone.select("Manage levels");
        Phone.select("Manage");
        Phone.select("c/");
        Phone.waitFor(() -> Phone.indexOf((List) Phone.current(), "old.mrg") >= 0);
        List list = (List) Phone.current();
        FileChooser chooser = (FileChooser) Phone.listener(list);
        list.setSelectedIndex(Phone.indexOf(list, "old.mrg"), true);
        Phone.command(chooser.deleteCommand);
        Phone.waitFor(() -> !file.exists() && Phone.indexOf(list, "old.mrg") < 0 && list.size() > 0);
        Phone.command(chooser.backCommand);
        Phone.waitFor(() -> Phone.current() == micro.manageList);
    }
}
