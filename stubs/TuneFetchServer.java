// Stand-in for the TuneFetch music server (http://www.tunefetch.example/mobile/), which cannot be had here.
// Run from the project folder: java stubs/TuneFetchServer.java PORT
// and start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so its requests come here.
// Data: stubs/users.txt (user TAB password a line), stubs/catalog.txt (Artist TAB Title TAB Album
// TAB Duration TAB Genre TAB File TAB Art a line, oldest first), stubs/songs/File (WAV).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TuneFetchServer {
    static final Path DATA = Path.of("stubs");
    static final String SONGS = "/mobile/songs/";
    static final String SEPARATOR = "[#255#]";
    static final int NEWEST = 4;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", TuneFetchServer::handle);
        server.start();
        System.out.println("TuneFetch stand-in listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));

        int status = 200;
        String type = "text/plain";
        byte[] reply;
        if (path.equals("/mobile/login.php")) {
            reply = login(field(body, "username"), field(body, "password")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/mobile/search.php")) {
            reply = search(field(body, "search")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(SONGS) && Files.isRegularFile(DATA.resolve("songs").resolve(path.substring(SONGS.length())))) {
            reply = Files.readAllBytes(DATA.resolve("songs").resolve(path.substring(SONGS.length())));
            type = "audio/x-wav";
        } else {
            status = 404;
            reply = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    // The app sends its form fields URL-encoded
    static String field(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static String login(String user, String password) throws IOException {
        for (String line : Files.readAllLines(DATA.resolve("users.txt"))) {
            String[] account = line.split("\t");
            if (account.length == 2 && account[0].equals(user) && account[1].equals(password)) {
                return "Login ok";
            }
        }
        return "Wrong username or password";
    }

    static String search(String query) throws IOException {
        List<String[]> songs = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("catalog.txt"))) {
            if (!line.isBlank()) {
                songs.add(line.split("\t"));
            }
        }
        List<String[]> found = new ArrayList<>();
        if (query.equals("/new")) {
            found.addAll(songs.subList(Math.max(0, songs.size() - NEWEST), songs.size()));
            Collections.reverse(found);
        } else {
            String q = query.toLowerCase();
            for (String[] song : songs) {
                if ((song[0] + "\t" + song[1] + "\t" + song[2] + "\t" + song[4]).toLowerCase().contains(q)) {
                    found.add(song);
                }
            }
        }
        List<String> fields = new ArrayList<>();
        for (String[] song : found) {
            Collections.addAll(fields, song[0], song[1], song[2], song[3], song[4],
                    "http://www.tunefetch.example" + SONGS + song[5], song[6]);
        }
        return String.join(SEPARATOR, fields);
    }
}
