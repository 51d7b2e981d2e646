// A stand-in for a Shoutcast server, which can't be had here: it serves only the status page
// /7.html on loopback, with the stream up and the song title given, or down when none is given.
// Run: java stubs/ShoutcastStub.java PORT [SONG TITLE]
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShoutcastStub {
    public static void main(String[] args) throws Exception {
        // The page is built once at startup, so the title and listener figures stay fixed, unlike
        // a real Shoutcast server's live figures.
        String song = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
        byte[] page = ("<html><body>0," + (song.isEmpty() ? 0 : 1) + ",0,32,0,128," + song + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Shoutcast stand-in on port " + args[0]);
    }
}
