/*
 * Stand-in for the project's web hosts, which can't be had here: the video host
 * (www.streamhost.example) and the ad service (ads.buzzcity.net, click.buzzcity.net). It serves the
 * files of one folder by the request's path on 127.0.0.1; the MIDlet reaches it through the JVM's
 * http.proxyHost and http.proxyPort, so its requests arrive as absolute URIs and the code keeps its
 * URLs. A missing file is a 404.
 *
 * Run: java -cp target/classes StandInServer PORT FOLDER
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts serving the folder on the port (0: a free one); the server's address tells which. */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName(), body));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /** Images by their first bytes (the ad service's show.php is a banner), 3GP by the extension. */
    static String contentType(String name, byte[] b) {
        if (b.length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length >= 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (name.endsWith(".3gp")) {
            return "video/3gpp";
        }
        return "application/octet-stream";
    }
}
