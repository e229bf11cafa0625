// Replacement for the server-list provider behind setServerProviderUrl (an HTTP server that can't be had here):
// serves the files of one folder on 127.0.0.1, GET /<file name> -> 200 with the file's bytes, anything else ->
// 404 Not Found. Port from the system property "serverlist.port" (0: a free port).
package serverlist;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ServerListServer implements Closeable {
    private final HttpServer server;

    public ServerListServer(File dir, int port) throws IOException {
        File folder = dir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile() && folder.equals(file.getParentFile());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts on the port of the setting "serverlist.port". */
    public static ServerListServer start(File dir) throws IOException {
        return new ServerListServer(dir, Integer.getInteger("serverlist.port", 0));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** args: the folder to serve. Runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        ServerListServer s = start(new File(args[0]));
        System.out.println("Server list replacement serving " + args[0] + " on http://127.0.0.1:" + s.port() + "/");
    }
}
