// Stand-in for the app's update server, which can't be had here (JDK only). It serves the version
// manifest at /assets/www/app-version.json and the web bundle package at /assets/www/www.zip, and
// answers 401 to a request without the update credential headers that the app sends.
// Run: java stubs/server/updateserver/UpdateServer.java VERSION PACKAGE PORT
// PACKAGE is a folder, zipped on each request, or a .zip served as it is; PORT 0 takes a free one.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
    private UpdateServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Path.of(args[1]), Integer.parseInt(args[2]));
        System.out.println("Update server serving " + args[0] + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/assets/www/app-version.json");
    }

    /** Starts serving version and the package made from bundle on 127.0.0.1:port. */
    public static HttpServer start(String version, Path bundle, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String packageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/www/www.zip";
        server.createContext("/assets/www/app-version.json", exchange -> reply(exchange,
                ("{\"version\": \"" + version + "\", \"packageUrl\": \"" + packageUrl + "\"}")
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/assets/www/www.zip", exchange -> reply(exchange, zip(bundle)));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        boolean authorized = exchange.getRequestHeaders().getFirst("X-Ralrilin-Client-Id") != null
                && exchange.getRequestHeaders().getFirst("X-Ralrilin-Update-Key") != null;
        byte[] sent = authorized ? body : "Unauthorized".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(authorized ? 200 : 401, sent.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(sent);
        }
    }

    private static byte[] zip(Path bundle) throws IOException {
        if (Files.isRegularFile(bundle)) {
            return Files.readAllBytes(bundle);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(bundle)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(bundle.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
