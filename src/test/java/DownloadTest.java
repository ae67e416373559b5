/*
 * Serves two copies of the archive pack from a level server started as a separate Java process,
 * routes the phone's HTTP proxy to it, downloads both packs through the menus, and checks the
 * saved bytes and the stored downloads folder. It then starts a plain HTTP server on another port
 * that answers "hello", and checks that refreshing the browser reports an unknown server version.
 * The server process is destroyed in finally, even when a step fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
    @Test
    public void downloadsTheChosenPacksAndRefusesAnUnknownServer() throws Exception {
        File served = new File("target/served");
        served.mkdirs();
        byte[] pack = Files.readAllBytes(Paths.get("src/main/resources/res/hills.mrg"));
        Files.write(Paths.get("target/served/hills.mrg"), pack);
        Files.write(Paths.get("target/served/Two Hills.mrg"), pack);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LevelServer.java", "18099", "target/served")
                .redirectErrorStream(true).start();
        try {
            // Blocks until the server process prints its first line, taken here as the sign that
            // it is up before the phone connects.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // The JDK's HTTP proxy properties send the phone's requests to the local port,
            // whatever host the phone asks for.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "18099");
            // Creates the "c" folder under the phone's files, which the chooser then offers as
            // "c/".
            new File(Phone.FILES, "c").mkdirs();
            Micro micro = Phone.start();
            Phone.select("Manage levels");
            Phone.select("Download levels");
            // First time: the downloads folder is chosen.
            Phone.select("c/");
            Phone.waitFor(() -> Phone.indexOf((List) Phone.current(), "../") >= 0);
            // Once the "../" entry shows, the chooser is inside c/; folderCommand takes that
            // folder, which the settings later hold as "/c/".
            Phone.command(((FileChooser) Phone.listener(Phone.current())).folderCommand);
            Phone.select("Two Hills");
            Phone.select("hills");
            LevelBrowser browser = (LevelBrowser) Phone.listener(Phone.current());
            // OK first brings up the confirmation alert, and the same command on that alert starts
            // the download.
            Phone.command(browser.okCommand);
            Phone.waitFor(() -> Phone.current() == browser.confirmAlert);
            Phone.command(browser.okCommand);
            File downloaded = new File(Phone.FILES, "c/Two Hills.mrg");
            Phone.waitFor(() -> Phone.current() instanceof Alert && "Done".equals(((Alert) Phone.current()).getString()));
            assertArrayEquals(pack, Files.readAllBytes(downloaded.toPath()));
            assertArrayEquals(pack, Files.readAllBytes(new File(Phone.FILES, "c/hills.mrg").toPath()));
            SettingsStore settings = new SettingsStore();
            settings.load();
            assertEquals("/c/", settings.recordOne);

            HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 18098), 0);
            other.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("hello\n".getBytes());
                exchange.close();
            });
            other.start();
            System.setProperty("http.proxyPort", "18098");
            // With the proxy port now pointing at the plain server, the next refresh reads its
            // "hello" reply, which the browser rejects.
            browser.refresh();
            Phone.waitFor(() -> Phone.current() instanceof Alert && "Unknown server version".equals(((Alert) Phone.current()).getString()));
            other.stop(0);
        } finally {
            server.destroy();
        }
    }
}
