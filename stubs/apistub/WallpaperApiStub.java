// Stand-in server for the wallpaper API, plain JDK: GET /trending answers the JSON data file, with
// "{base}" replaced by this server's address; GET /img/N.png a plain picture; any other path 404.
// Run from the project root: java stubs/apistub/WallpaperApiStub.java PORT [DATA_FILE]
// (DATA_FILE defaults to stubs/apistub/trending.json); point the app's api_url at http://HOST:PORT/.
package apistub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class WallpaperApiStub {
    private static final Pattern IMAGE = Pattern.compile("/img/(\\d+)\\.png");

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/apistub/trending.json");
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("Wallpaper API stand-in on port " + server.getAddress().getPort());
    }

    /** Starts the server (port 0 picks a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> handle(exchange, data));
        server.start();
        return server;
    }

    /** The app's three headers are logged and echoed back in X-Request-Headers. */
    private static void handle(HttpExchange exchange, Path data) throws IOException {
        Headers in = exchange.getRequestHeaders();
        String seen = "VERSION-CODE=" + in.getFirst("VERSION-CODE") + "; REGION-CODE=" + in.getFirst("REGION-CODE")
                + "; USER-ID=" + in.getFirst("USER-ID");
        String path = exchange.getRequestURI().getPath();
        System.err.println(exchange.getRequestMethod() + " " + path + " " + seen);
        exchange.getResponseHeaders().add("X-Request-Headers", seen);
        boolean get = "GET".equals(exchange.getRequestMethod());
        Matcher image = IMAGE.matcher(path);
        int code = 200;
        byte[] body;
        if (get && "/trending".equals(path)) {
            String host = in.getFirst("Host") != null ? in.getFirst("Host") : "localhost:" + exchange.getLocalAddress().getPort();
            body = new String(Files.readAllBytes(data), StandardCharsets.UTF_8).replace("{base}", "http://" + host)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        } else if (get && image.matches()) {
            body = picture(Integer.parseInt(image.group(1)));
            exchange.getResponseHeaders().add("Content-Type", "image/png");
        } else {
            code = 404;
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 360x640 picture of one colour, its hue set by n. */
    private static byte[] picture(int n) throws IOException {
        BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(n * 0.21f, 0.6f, 0.85f));
        g.fillRect(0, 0, 360, 640);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
