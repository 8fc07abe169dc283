// Stand-in for the update server that the installer downloads its update zip from.
// Serves the files of FOLDER by the request's path, with their Content-Length, and 404 for others.
// Start: java stubs/UpdateServer.java PORT FOLDER
// The installer reaches it as a proxy: java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT -jar ...
// so a request for http://dl.updates.example/installer/X.zip is served from FOLDER/installer/X.zip.

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!file.isFile() || !file.toPath().startsWith(folder.toPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder + " on port " + args[0]);
    }
}
