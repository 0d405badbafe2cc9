// Stand-in for the launcher's download server, which can't be reached here.
// Serves the manifest, {"version":"<md5 hex of the jar>"}, and the app jar's bytes; 404 for anything else.
// The launcher reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Usage: java -cp target/test-classes:target/launcher-1.0.jar standin.DownloadServer PORT JAR
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public class DownloadServer {

    static final String MANIFEST = "manifiestFCR2018.txt";
    static final String JAR = "BMIQuoteFCR2018.jar";

    public static HttpServer start(int port, File jar) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.endsWith(MANIFEST)) {
                body = ("{\"version\":\"" + DigestUtils.md5Hex(Files.readAllBytes(jar.toPath())) + "\"}").getBytes("UTF-8");
            } else if (path.endsWith(JAR)) {
                body = Files.readAllBytes(jar.toPath());
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + args[0]);
    }
}
