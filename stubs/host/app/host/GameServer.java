/*
 * Decrypts each request with the shared key and the request's own IV, then answer reads a common
 * head (command, version, one ignored string, pubId, priId), echoes command and version,
 * dispatches on the command, and ends with status byte 99, or 0 for an unknown command or for upr
 * and pr without a matching player. A player counts as matched only when both ids agree;
 * registration without a match creates one numbered from 1001 with a random non-negative priId.
 * Players, scores, codes, used codes, increments and ad reports live in memory, and answer is
 * synchronized so concurrent exchanges change them one at a time. A body that fails to decrypt
 * gets status 400 and no reply.
 */
package app.host;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.gl.PacketStream;

/**
 * Stand-in for the game's server, which is not rebuilt here: HTTP on 127.0.0.1, everything in
 * memory. A request is a 16-byte IV and then a PacketStream encrypted with AES/CBC, as
 * ServerClient.transceive sends it; the reply is the same IV and then the answer, encrypted with
 * that IV, in the shape the client reads for the command.
 */
public class GameServer {
    public static final String KEY = "AES_KEY_16_BYTES";

    public static class Player {
        public long pubId;
        public long priId;
        public String supportId;
        public String name = "ANONYMOUS";
        public String country = "XX";
        /** The bank country the client sent at its latest login. */
        public String bankCountryP;
        /** The latest score of each record key, such as a mode's level. */
        public Map<String, Integer> scores = new HashMap<String, Integer>();
    }

    public final Map<Long, Player> players = new LinkedHashMap<Long, Player>();
    /** Earlier games' progress codes not used yet, each with the flags it grants. */
    public final Map<String, Integer> codes;
    public final Set<String> usedCodes = new HashSet<String>();
    public final Map<String, Integer> increments = new HashMap<String, Integer>();
    public int adReports;
    /** Sends replies in chunks, with no Content-Length, as a server may. */
    public boolean chunked;
    /** The flags line sent to each player at registration. */
    public final String statusNews;
    public final Random random = new Random();
    public HttpServer http;

    public GameServer(String statusNews, Map<String, Integer> codes) {
        this.statusNews = statusNews;
        this.codes = new HashMap<String, Integer>(codes);
    }

    /** Starts on the port, or on a free one for 0, and returns the port. */
    public int start(int port) throws IOException {
        http = serve(port, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] iv = Arrays.copyOf(body, 16);
            byte[] reply;
            try {
                byte[] request = crypt(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(body, 16, body.length));
                reply = crypt(Cipher.ENCRYPT_MODE, iv, answer(new PacketStream(new ByteArrayInputStream(request))).toByteArray());
            } catch (GeneralSecurityException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.sendResponseHeaders(200, chunked ? 0 : iv.length + reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(iv);
                out.write(reply);
            }
        });
        return http.getAddress().getPort();
    }

    public static HttpServer serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static byte[] crypt(int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public synchronized PacketStream answer(PacketStream in) throws IOException {
        String command = in.readString();
        byte version = in.readByte();
        in.readString();
        long pubId = in.readLong();
        long priId = in.readLong();
        Player player = players.get(pubId);
        if (player != null && player.priId != priId) {
            player = null;
        }

        PacketStream out = new PacketStream();
        out.writeString(command);
        out.writeByte(version);
        boolean ok = true;
        if ("pp".equals(command)) {
            in.readString();
            String bankCountry = in.readString();
            String bankCountryP = in.readString();
            if (player == null) {
                player = new Player();
                player.pubId = 1001 + players.size();
                player.priId = random.nextLong() & Long.MAX_VALUE;
                player.supportId = "ID" + player.pubId + "-" + player.priId % 10000;
                players.put(player.pubId, player);
            }
            player.bankCountryP = bankCountryP;
            writeHead(out, player.pubId, player.priId);
            out.writeString(player.supportId);
            out.writeString(bankCountry);
            out.writeString(bankCountryP);
            out.writeString(statusNews);
            out.writeString(null);
            for (int i = 0; i < 4; i++) {
                out.writeLong(0);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
        } else if ("ghss1".equals(command)) {
            final String mode = in.readString();
            List<Player> ranked = new ArrayList<Player>();
            for (Player p : players.values()) {
                if (p.scores.containsKey(mode)) {
                    ranked.add(p);
                }
            }
            ranked.sort((a, b) -> b.scores.get(mode) - a.scores.get(mode));
            int count = Math.min(10, ranked.size());
            writeHead(out, 0, 0);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                writeEntry(out, ranked.get(i), mode, i + 1);
            }
            writeEntry(out, player != null ? player : new Player(), mode, ranked.indexOf(player) + 1);
        } else if ("upr".equals(command)) {
            ok = player != null;
            if (ok) {
                player.name = in.readString();
                player.country = in.readString();
            }
            writeHead(out, pubId, 0);
            out.writeInt(0);
        } else if ("pr".equals(command)) {
            ok = player != null;
            while (ok && in.readByte() == 1) {
                String key = in.readString();
                player.scores.put(key, in.readInt());
            }
            out.writeByte((byte) 0);
            out.writeByte((byte) 0);
            out.writeString(null);
            out.writeString(null);
        } else if ("gbw1".equals(command)) {
            String code = in.readString();
            Integer flags = codes.remove(code);
            out.writeString(flags != null ? "OK" : usedCodes.contains(code) ? "ERR6" : "ERR");
            usedCodes.add(code);
            for (int i = 0; i < 5; i++) {
                out.writeInt(0);
                out.writeLong(0);
            }
            out.writeInt(flags != null ? flags : 0);
        } else if ("inc".equals(command)) {
            in.readByte();
            String item = in.readString();
            increments.merge(item, 1, Integer::sum);
            out.writeByte((byte) 0);
            out.writeByte((byte) 0);
        } else if ("ad".equals(command)) {
            adReports++;
            out.writeByte((byte) 0);
            out.writeByte((byte) 0);
        } else {
            ok = false;
        }
        out.writeByte((byte) (ok ? 99 : 0));
        return out;
    }

    public void writeHead(PacketStream out, long pubId, long priId) throws IOException {
        out.writeInt(0);
        out.writeString(null);
        out.writeLong(pubId);
        out.writeLong(priId);
    }

    public void writeEntry(PacketStream out, Player p, String mode, int rank) throws IOException {
        out.writeLong(p.pubId);
        out.writeString(p.name);
        out.writeString(p.country);
        out.writeInt(p.scores.getOrDefault(mode, 0));
        out.writeInt(rank);
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs alone: port, the flags line, then progress codes as CODE=flags. */
    public static void main(String[] args) throws IOException {
        Map<String, Integer> codes = new HashMap<String, Integer>();
        for (int i = 2; i < args.length; i++) {
            String[] code = args[i].split("=");
            codes.put(code[0], Integer.parseInt(code[1]));
        }
        int port = new GameServer(args.length > 1 ? args[1] : "", codes).start(Integer.parseInt(args[0]));
        System.out.println("game server on http://127.0.0.1:" + port + "/s");
    }
}
