/*
 * Stand-in for the level server that LevelBrowser asks (levels.example). Serves the .mrg files
 * of one folder: the list at /gdonlinelist2.php, each pack at /downloads/levels/<name>.mrg.mid.
 * Start: java stubs/LevelServer.java <port> <folder>   (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

public class LevelServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (IOException e) {
                send(exchange, 500, e.toString().getBytes("UTF-8"));
            }
        });
        server.start();
        System.out.println("LevelServer on 127.0.0.1:" + args[0] + " serving " + folder.getAbsolutePath());
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String prefix = "/downloads/levels/";
        if (path.equals("/gdonlinelist2.php")) {
            File[] packs = folder.listFiles((dir, name) -> name.endsWith(".mrg"));
            if (packs == null) {
                packs = new File[0];
            }
            Arrays.sort(packs);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("gdonline 1.1\n");
            out.writeInt(packs.length + 1);
            for (File pack : packs) {
                String name = pack.getName().substring(0, pack.getName().length() - 4);
                out.writeInt((int) pack.length());
                out.writeBytes(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                out.write(0);
                out.writeBytes(name);
                out.write(0);
            }
            send(exchange, 200, bytes.toByteArray());
        } else if (path.startsWith(prefix) && path.endsWith(".mrg.mid")) {
            String name = URLDecoder.decode(path.substring(prefix.length(), path.length() - 4).replace("+", "%2B"), "UTF-8");
            File pack = new File(folder, name);
            if (name.contains("/") || !pack.isFile()) {
                send(exchange, 404, "not found".getBytes("UTF-8"));
            } else {
                send(exchange, 200, Files.readAllBytes(pack.toPath()));
            }
        } else {
            send(exchange, 404, "not found".getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
