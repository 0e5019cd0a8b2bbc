/*
 * A stand-in for the maker's account service and VPN server, which can't be had here; it lets the
 * app run on this machine. Run from the project's root, on the JDK alone:
 *     java stubs/AccountService.java [port]
 * HTTP on the port: POST /login (form fields username, password) and GET /account
 * (Authorization: Bearer TOKEN) answer the account as JSON, or 401 with {error}.
 * UDP on the same port: a client's first datagram is its session token, answered "ok ADDRESS DNS"
 * or "refused REASON"; every later datagram is one IP packet, counted and printed, and forwarded
 * nowhere. Accounts come from stubs/accounts.txt: user password plan expiry device-limit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountService {
    record Account(String user, String password, String plan, LocalDate expiry, int limit) {
        boolean active() { return !LocalDate.now().isAfter(expiry); }
    }

    static class Tunnel {
        final Account account; final String address; int packets;
        Tunnel(Account account, String address) { this.account = account; this.address = address; }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    /** Live sessions by token, oldest first. */
    static final Map<String, Account> sessions = new LinkedHashMap<>();
    static final Map<SocketAddress, Tunnel> tunnels = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 48080;
        for (String line : Files.readAllLines(Path.of("stubs", "accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 5 && !f[0].startsWith("#")) accounts.put(f[0], new Account(f[0], f[1], f[2], LocalDate.parse(f[3]), Integer.parseInt(f[4])));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/login", AccountService::login);
        http.createContext("/account", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Account account;
            synchronized (sessions) { account = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", "")); }
            if (account == null) reply(exchange, 401, "{\"error\":\"Session ended.\"}");
            else reply(exchange, 200, json(account, ""));
        });
        http.start();
        System.out.println("account service on port " + port + " (HTTP and UDP), " + accounts.size() + " accounts");
        endpoint(new DatagramSocket(port));
    }

    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Account account = accounts.get(form.get("username"));
        if (!exchange.getRequestMethod().equals("POST") || account == null || !account.password().equals(form.get("password"))) {
            reply(exchange, 401, "{\"error\":\"Wrong username or password.\"}");
            return;
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        synchronized (sessions) {
            // A sign-in past the device limit ends the account's oldest session.
            while (devices(account) >= account.limit()) sessions.values().remove(account);
            sessions.put(token, account);
        }
        reply(exchange, 200, json(account, "\"token\":\"" + token + "\","));
    }

    static long devices(Account account) {
        synchronized (sessions) { return sessions.values().stream().filter(account::equals).count(); }
    }

    static String json(Account account, String token) {
        return "{" + token + "\"plan\":\"" + account.plan() + "\",\"status\":\"" + (account.active() ? "Active" : "Expired")
                + "\",\"expiry\":\"" + account.expiry() + "\",\"devices\":\"" + devices(account) + " of " + account.limit()
                + "\",\"access\":" + account.active() + ",\"locationAvailable\":true}";
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void endpoint(DatagramSocket udp) throws IOException {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            SocketAddress peer = packet.getSocketAddress();
            Tunnel tunnel = tunnels.get(peer);
            if (tunnel != null) {
                tunnel.packets++;
                System.out.println("packet from " + tunnel.account.user() + " " + tunnel.address + ": " + packet.getLength() + " bytes, " + tunnel.packets + " in all");
                continue;
            }
            Account account;
            synchronized (sessions) { account = sessions.get(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)); }
            String answer;
            if (account == null) answer = "refused Unknown session.";
            else if (!account.active()) answer = "refused Account expired.";
            else {
                tunnel = new Tunnel(account, "10.77.0." + (tunnels.size() + 2));
                tunnels.put(peer, tunnel);
                answer = "ok " + tunnel.address + " 10.77.0.1";
            }
            System.out.println("handshake from " + peer + " (" + (account == null ? "no account" : account.user()) + "): " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(bytes, bytes.length, peer));
        }
    }
}
