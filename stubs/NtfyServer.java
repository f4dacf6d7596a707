// Stand-in for the ntfy server that MainActivity posts each decision to. Run: java stubs/NtfyServer.java PORT
// Accepts POST /<topic> with the message as body, prints "<topic> <message>" and answers 200;
// anything else gets 404.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NtfyServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String topic = ex.getRequestURI().getPath().substring(1);
            boolean ok = ex.getRequestMethod().equals("POST") && topic.matches("[^/]+");
            if (ok) System.out.println(topic + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(ok ? 200 : 404, -1);
            ex.close();
        });
        server.start();
        System.out.println("ntfy stand-in listening on http://127.0.0.1:" + args[0]);
    }
}
