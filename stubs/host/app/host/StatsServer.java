package app.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the stats service, which is not rebuilt here: HTTP on 127.0.0.1, answering every
 * install report with the flags line given at its start, as text/html; charset=UTF-8.
 */
public class StatsServer {
    public final String flags;
    /** The query of the last report. */
    public volatile String lastQuery;
    public HttpServer http;

    public StatsServer(String flags) {
        this.flags = flags;
    }

    public int start(int port) throws IOException {
        http = GameServer.serve(port, exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = flags.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs alone: port, then the flags line. */
    public static void main(String[] args) throws IOException {
        int port = new StatsServer(args.length > 1 ? args[1] : "").start(Integer.parseInt(args[0]));
        System.out.println("stats service on http://127.0.0.1:" + port + "/s?a=");
    }
}
