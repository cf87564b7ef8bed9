// Stand-in for the purchase status server that GLU-unlock-status-URL names. The maker's purchase
// server cannot be had, so this stand-in knows of no purchase: every GET is answered "0" (not
// paid), the reply that leaves the extra questions locked. It listens on 127.0.0.1 only.
// Run: java stubs/StatusServer.java [port]   (port 8087 when none is given)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StatusServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("status request " + exchange.getRequestURI() + " -> 0 (not paid)");
            byte[] reply = "0".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("stand-in status server on http://127.0.0.1:" + server.getAddress().getPort() + "/ (always unpaid)");
    }
}
