package com.telvidex.fleetgenius.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the portal's upload server: stores each POST body under the last segment of its
 * path in a folder, and answers 200. Run: java -cp target/test-classes
 * com.telvidex.fleetgenius.stubs.UploadServer PORT FOLDER
 */
public class UploadServer implements HttpHandler {
    private final HttpServer server;
    private final File folder;

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    /**
     * The address to give the app's "upload_url" setting.
     */
    public String address() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        this.server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final File file = new File(this.folder, path.substring(path.lastIndexOf('/') + 1));
        Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        final UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Storing uploads to " + server.address() + " in " + args[1]);
    }
}
