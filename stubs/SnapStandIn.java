/*
 * SnapStandIn: a plain stand-in for the game's SNAP server, for local play and tests. It is not that
 * server: it speaks the request text and reply grammar the client in src/main/java/unnamed uses (both
 * connectors, tcp frames and http POST), and keeps accounts, sessions, lobbies, rooms, buddies, presence,
 * event queues and reported scores in memory only. It binds the loopback address only.
 *
 * Run: java stubs/SnapStandIn.java [tcpPort [httpPort]]   (defaults 8976 and 8080; 0 leaves one out)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SnapStandIn {

    static final int GAME_CLASS = 29555;
    static final long POLL_HOLD = 20000;      // a poll is answered after at most this long
    static final long DROP_AFTER = 60000;     // a session without requests for this long is dropped
    static final long CACHE_KEEP = 120000;    // replies kept for resends
    static final int SOCKET_TIMEOUT = 30000;  // a tcp client sends a heartbeat every 2 s

    static class User {
        String id, name, password;
        List<String> buddies = new ArrayList<>();               // user IDs
        Map<String, String> requests = new LinkedHashMap<>();   // pending buddy requests to me: from ID -> message
        Session session;
    }

    static class Session {
        String token;
        User user;
        List<String> events = new ArrayList<>();
        String lobby;          // lobby ID or null
        Room room;
        int availability = 1;  // 1 available, 2 away, 0 unavailable (request 305)
        String presence = "";
        long lastSeen = System.currentTimeMillis();
        int busy;              // requests being worked on
        boolean alive = true;
    }

    static class Room {
        String id, name, lobby;
        int max;
        List<Session> members = new ArrayList<>();
        Map<String, String> attributes = new HashMap<>();
    }

    static class Wait {
        Session session;
        String lobby, key;     // key: the challenge's room key, null for a random match
        int leader;
        Room room;
        Session rival;
        boolean cancelled;
    }

    static class Report {
        String userId;
        Map<String, String> pairs = new LinkedHashMap<>();
        long time = System.currentTimeMillis();
    }

    static class Cached {
        String session, reply;
        int r;
        long time = System.currentTimeMillis();
    }

    static class Failure extends Exception {
        Failure(String status) {
            super(status);
        }
    }

    static final Object lock = new Object();  // guards everything below; waiters wait on it
    static final Map<String, User> usersByName = new LinkedHashMap<>();
    static final Map<String, User> usersById = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, String> lobbies = new LinkedHashMap<>();  // ID -> name
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<Wait> waits = new ArrayList<>();
    static final List<Report> reports = new ArrayList<>();
    static final Map<String, Cached> cache = new HashMap<>();
    static int nextUser = 1001, nextRoom = 1, nextToken = 1;

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8976;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        String[] names = {"Random", "Challenge", "Lobby 1", "Lobby 2", "Lobby 3"};
        for (int i = 0; i < names.length; i++) {
            lobbies.put("L" + (i + 1), names[i]);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (httpPort != 0) {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/", exchange -> {
                byte[] request = exchange.getRequestBody().readAllBytes();
                byte[] reply = handle(new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        if (tcpPort != 0) {
            ServerSocket server = new ServerSocket(tcpPort, 50, loopback);
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> serveTcp(socket)).start();
                    }
                } catch (IOException e) {
                    System.out.println("tcp stopped: " + e);
                }
            }).start();
        }
        System.out.println("SNAP stand-in on " + loopback.getHostAddress() + ": tcp " + tcpPort + ", http " + httpPort);
        while (true) {
            Thread.sleep(5000);
            sweep();
        }
    }

    // ---------------------------------------------------------------- connectors

    // Frames: byte type, char channel, int length, payload. 0 hello and 7 heartbeat are answered with an
    // empty frame of the same type and channel; 4 is a request, answered by a type 5 frame on its channel.
    static void serveTcp(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT);
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int type = in.readUnsignedByte();
                char channel = in.readChar();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 4) {
                    new Thread(() -> {
                        String reply = handle(new String(payload, StandardCharsets.UTF_8));
                        writeFrame(out, 5, channel, reply.getBytes(StandardCharsets.UTF_8));
                    }).start();
                } else {
                    writeFrame(out, type, channel, new byte[0]);
                }
            }
        } catch (IOException e) {
            // the client went away or stopped its heartbeat; its session lives on until the sweep
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static void writeFrame(DataOutputStream out, int type, char channel, byte[] payload) {
        synchronized (out) {
            try {
                out.writeByte(type);
                out.writeChar(channel);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                // the reader of that socket sees the failure too
            }
        }
    }

    // ---------------------------------------------------------------- requests

    // R=<id>&[A=<ids>&]c=<code>[&s=<session>]&k=<key>[&v=<version>][&<index>=<value>]...
    static String handle(String text) {
        Map<String, String> p = new HashMap<>();
        int r = 0;
        String acks = null;
        StringBuilder rest = new StringBuilder();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.equals("R")) {
                r = Integer.parseInt(value);
            } else if (name.equals("A")) {
                acks = value;
            } else {
                p.put(name, value);
                rest.append('&').append(pair);
            }
        }
        String key = r + rest.toString();
        String token = p.get("s");
        Cached entry;
        synchronized (lock) {
            if (acks != null) {
                for (String id : acks.split(",")) {
                    Iterator<Cached> it = cache.values().iterator();
                    while (it.hasNext()) {
                        Cached c = it.next();
                        if (c.r == Integer.parseInt(id) && c.reply != null && (token == null ? c.session == null : token.equals(c.session))) {
                            it.remove();
                        }
                    }
                }
            }
            entry = cache.get(key);
            if (entry != null) {
                // a resend: answer with the first one's reply, waiting for it if need be
                while (entry.reply == null) {
                    waitLock(1000);
                }
                return entry.reply;
            }
            entry = new Cached();
            entry.r = r;
            entry.session = token;
            cache.put(key, entry);
        }
        String reply;
        int code = -1;
        try {
            code = Integer.parseInt(p.get("c"));
            reply = dispatch(code, p);
        } catch (Failure f) {
            reply = f.getMessage() + "\n";
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "400 Bad request\n";
        }
        if (code != 3) {
            System.out.println("c=" + code + " -> " + reply.substring(0, reply.indexOf('\n')));
        }
        synchronized (lock) {
            entry.reply = reply;
            entry.time = System.currentTimeMillis();
            lock.notifyAll();
        }
        return reply;
    }

    static String dispatch(int code, Map<String, String> p) throws Failure {
        synchronized (lock) {
            if (code == 0) {
                return "200 OK\n";
            } else if (code == 1) {
                return login(p.get("1"), p.get("2"));
            } else if (code == 202) {
                return createAccount(p.get("1"), p.get("2"));
            }
            Session s = sessions.get(p.get("s"));
            if (s == null) {
                throw new Failure("702 Session expired");
            }
            s.busy++;
            s.lastSeen = System.currentTimeMillis();
            try {
                return "200 OK\n" + run(code, s, p);
            } finally {
                s.busy--;
                s.lastSeen = System.currentTimeMillis();
            }
        }
    }

    static String run(int code, Session s, Map<String, String> p) throws Failure {
        User me = s.user;
        switch (code) {
        case 2:
        case 9:
            drop(s);
            return "";
        case 3:
            return poll(s);
        case 5:
            return match(s, p.get("1"), p.get("5"), number(p.get("11"), 0), number(p.get("12"), 60), false);
        case 6:
            return match(s, p.get("1"), null, 0, number(p.get("8"), 40), true);
        case 7:
            cancelWaits(s);
            leaveRoom(s);
            s.lobby = null;
            return "";
        case 109: {
            String lobby = p.get("1");
            if (!lobbies.containsKey(lobby)) {
                throw new Failure("404 No such lobby");
            }
            leaveRoom(s);
            s.lobby = lobby;
            return "";
        }
        case 116: {
            if (s.lobby == null) {
                throw new Failure("409 Not in a lobby");
            }
            leaveRoom(s);
            Room room = createRoom(s.lobby, clean(p.get("1")), number(p.get("3"), 10), s);
            return room.id;
        }
        case 117: {
            Room room = rooms.get(p.get("1"));
            if (room == null) {
                throw new Failure("404 No such room");
            }
            if (room != s.room) {
                if (room.members.size() >= room.max) {
                    throw new Failure("409 Room full");
                }
                leaveRoom(s);
                s.lobby = room.lobby;
                for (Session m : room.members) {
                    push(m, "103", me.id, me.id, me.name);
                }
                room.members.add(s);
                s.room = room;
            }
            return "";
        }
        case 118:
            leaveRoom(s);
            return "";
        case 119: {
            Room room = rooms.get(p.get("1"));
            String value = room == null ? null : room.attributes.get(p.get("2"));
            if (value == null) {
                throw new Failure("404 No such attribute");
            }
            return b64(value);
        }
        case 121:
            for (Session m : inRoom(s).members) {
                if (m != s) {
                    push(m, "112", me.id, b64(p.get("1")));
                }
            }
            return "";
        case 125: {
            StringBuilder b = new StringBuilder();
            for (Room room : rooms.values()) {
                if (room.lobby.equals(p.get("1"))) {
                    int n = room.members.size();
                    b.append(row(room.id, room.name, n, n, room.max, n >= room.max ? 1 : 0));
                }
            }
            return b.toString();
        }
        case 126: {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> lobby : lobbies.entrySet()) {
                int users = 0, count = 0;
                for (Session o : sessions.values()) {
                    users += lobby.getKey().equals(o.lobby) ? 1 : 0;
                }
                for (Room room : rooms.values()) {
                    count += room.lobby.equals(lobby.getKey()) ? 1 : 0;
                }
                b.append(row(lobby.getKey(), lobby.getValue(), users, count));
            }
            return b.toString();
        }
        case 127: {
            Room room = rooms.get(p.get("1"));
            if (room == null) {
                throw new Failure("404 No such room");
            }
            StringBuilder b = new StringBuilder();
            for (Session m : room.members) {
                b.append(row(m.user.id, m.user.name));
            }
            return b.toString();
        }
        case 129: {
            String word = p.getOrDefault("1", "").toLowerCase();
            int max = number(p.get("2"), 50);
            StringBuilder b = new StringBuilder();
            for (User u : usersByName.values()) {
                if (max > 0 && u != me && u.name.toLowerCase().contains(word)) {
                    Session o = u.session;
                    b.append(row(u.id, u.name, o == null ? "" : o.lobby, o == null || o.room == null ? "" : o.room.id));
                    max--;
                }
            }
            return b.toString();
        }
        case 132: {
            String data = p.get("1");
            String target = p.get("2");
            if (data == null) {
                throw new Failure("400 No data");
            }
            if (target != null) {
                push(online(target), "117", me.id, data);
            } else {
                for (Session m : inRoom(s).members) {
                    if (m != s) {
                        push(m, "116", me.id, data);
                    }
                }
            }
            return "";
        }
        case 135: {
            Room room = inRoom(s);
            String name = p.get("1");
            String value = p.getOrDefault("2", "");
            room.attributes.put(name, value);
            if (name.equals("NAME")) {
                room.name = clean(value);
            }
            for (Session o : sessions.values()) {
                if (o != s && room.lobby.equals(o.lobby)) {
                    push(o, "109", me.id, room.id, hex(name), b64(value));
                }
            }
            return "";
        }
        case 303: {
            String text = p.get("2");
            if (text == null) {
                throw new Failure("400 Empty message");
            }
            push(online(p.get("1")), "306", me.id, me.name, s.lobby == null ? "" : s.lobby, b64(text));
            return "";
        }
        case 305: {
            String presence = p.getOrDefault("2", "");
            s.availability = number(p.get("1"), 1);
            s.presence = presence.substring(presence.indexOf(',') + 1);
            tellBuddies(s);
            return "";
        }
        case 306: {
            User to = usersById.get(p.get("1"));
            if (to == null || to == me) {
                throw new Failure("404 No such user");
            }
            if (to.buddies.contains(me.id)) {
                throw new Failure("409 Already on friend list");
            }
            String message = p.getOrDefault("2", "");
            to.requests.put(me.id, message);
            if (to.session != null) {
                push(to.session, "308", me.id, me.name, b64(message));
            }
            return "";
        }
        case 307:
        case 308: {
            User from = usersById.get(p.get("1"));
            if (from == null || !me.requests.containsKey(from.id)) {
                throw new Failure("404 No such request");
            }
            me.requests.remove(from.id);
            if (code == 307) {
                me.buddies.add(from.id);
                from.buddies.add(me.id);
            }
            if (from.session != null) {
                push(from.session, "309", me.id, me.name, code == 307 ? "1" : "0");
                if (code == 307) {
                    push(from.session, presenceLine(s));
                    push(s, presenceLine(from.session));
                }
            }
            return "";
        }
        case 309: {
            User other = usersById.get(p.get("1"));
            if (other == null || !me.buddies.contains(other.id)) {
                throw new Failure("404 Not a buddy");
            }
            me.buddies.remove(other.id);
            other.buddies.remove(me.id);
            if (other.session != null) {
                push(other.session, "310", me.id, me.name);
            }
            return "";
        }
        case 312:
        case 313:
        case 314:
            return statistics(code, me, p);
        case 315: {
            Report report = new Report();
            report.userId = me.id;
            for (int i = 2; i <= 20 && p.get(String.valueOf(i)) != null; i += 2) {
                report.pairs.put(p.get(String.valueOf(i)), p.getOrDefault(String.valueOf(i + 1), ""));
            }
            if (report.pairs.isEmpty()) {
                throw new Failure("400 No scores");
            }
            reports.add(report);
            return "";
        }
        default:
            throw new Failure("400 Unknown request " + code);
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    static String createAccount(String name, String password) throws Failure {
        if (name == null || password == null || name.isEmpty() || !name.equals(clean(name))) {
            throw new Failure("400 Name and password needed, no | or ,");
        }
        if (usersByName.containsKey(name)) {
            throw new Failure("409 Name taken");
        }
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.name = name;
        u.password = password;
        usersByName.put(name, u);
        usersById.put(u.id, u);
        return "200 OK\n";
    }

    static String login(String name, String password) throws Failure {
        User u = name == null ? null : usersByName.get(name);
        if (u == null) {
            throw new Failure("404 Unknown user");
        }
        if (!u.password.equals(password)) {
            throw new Failure("401 Wrong password");
        }
        if (u.session != null) {
            drop(u.session);
        }
        Session s = new Session();
        s.token = "S" + (nextToken++) + "x" + Long.toHexString(System.nanoTime());
        s.user = u;
        u.session = s;
        sessions.put(s.token, s);
        StringBuilder b = new StringBuilder("200 OK\n" + row(s.token, s.token, s.token, u.id));
        for (String id : u.buddies) {
            User buddy = usersById.get(id);
            b.append(row(buddy.id, buddy.name, buddy.session == null ? "unavailable" : availability(buddy.session)));
            if (buddy.session != null) {
                push(s, presenceLine(buddy.session));
            }
        }
        b.append("\n");
        for (Map.Entry<String, String> request : u.requests.entrySet()) {
            push(s, "308", request.getKey(), usersById.get(request.getKey()).name, b64(request.getValue()));
        }
        return b.toString();
    }

    static void drop(Session s) {
        if (!s.alive) {
            return;
        }
        cancelWaits(s);
        leaveRoom(s);
        s.alive = false;
        s.availability = 0;
        tellBuddies(s);
        sessions.remove(s.token);
        if (s.user.session == s) {
            s.user.session = null;
        }
        lock.notifyAll();
        System.out.println("session of " + s.user.name + " ended");
    }

    // drops sessions that stopped asking, forgets old cached replies
    static void sweep() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Session s : new ArrayList<>(sessions.values())) {
                if (s.busy == 0 && now - s.lastSeen > DROP_AFTER) {
                    drop(s);
                }
            }
            cache.values().removeIf(c -> c.reply != null && now - c.time > CACHE_KEEP);
        }
    }

    static String poll(Session s) {
        long end = System.currentTimeMillis() + POLL_HOLD;
        while (s.events.isEmpty() && s.alive && System.currentTimeMillis() < end) {
            waitLock(end - System.currentTimeMillis());
        }
        StringBuilder b = new StringBuilder();
        for (String line : s.events) {
            b.append(line).append('\n');
        }
        s.events.clear();
        return b.toString();
    }

    // ---------------------------------------------------------------- rooms and matches

    static Room createRoom(String lobby, String name, int max, Session creator) {
        Room room = new Room();
        room.id = "G" + (nextRoom++);
        room.name = name == null || name.isEmpty() ? room.id : name;
        room.lobby = lobby;
        room.max = max;
        rooms.put(room.id, room);
        room.members.add(creator);
        creator.room = room;
        creator.lobby = lobby;
        for (Session o : sessions.values()) {
            if (o != creator && lobby.equals(o.lobby) && o.room == null) {
                push(o, "105", creator.user.id, room.id, room.name, "1", "1", String.valueOf(max), "0");
            }
        }
        return room;
    }

    static void leaveRoom(Session s) {
        Room room = s.room;
        if (room == null) {
            return;
        }
        room.members.remove(s);
        s.room = null;
        for (Session m : room.members) {
            push(m, "107", s.user.id, s.user.id);
        }
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
            for (Session o : sessions.values()) {
                if (o != s && room.lobby.equals(o.lobby)) {
                    push(o, "106", s.user.id, room.id);
                }
            }
        }
    }

    static Room inRoom(Session s) throws Failure {
        if (s.room == null) {
            throw new Failure("409 Not in a room");
        }
        return s.room;
    }

    // 5 (challenge: the leader and the joiner of one key) and 6 (random: any two players) wait here
    static String match(Session s, String lobbyName, String key, int leader, int seconds, boolean random) throws Failure {
        String lobby = null;
        for (Map.Entry<String, String> e : lobbies.entrySet()) {
            if (e.getValue().equals(lobbyName)) {
                lobby = e.getKey();
            }
        }
        if (lobby == null) {
            throw new Failure("404 No such lobby");
        }
        cancelWaits(s);
        leaveRoom(s);
        Wait mine = new Wait();
        mine.session = s;
        mine.lobby = lobby;
        mine.key = key;
        mine.leader = leader;
        for (Wait w : waits) {
            if (w.lobby.equals(lobby) && w.session.user != s.user
                && (random || (key != null && key.equals(w.key) && w.leader != leader))) {
                waits.remove(w);
                Room room = createRoom(lobby, random ? lobbyName + " " + nextRoom : key, 2, w.session);
                room.members.add(s);
                s.room = room;
                s.lobby = lobby;
                w.room = room;
                w.rival = s;
                mine.room = room;
                mine.rival = w.session;
                lock.notifyAll();
                return matched(mine, random ? "|0" : "");
            }
        }
        waits.add(mine);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (mine.room == null && !mine.cancelled && s.alive && System.currentTimeMillis() < end) {
            waitLock(end - System.currentTimeMillis());
        }
        waits.remove(mine);
        if (mine.room == null) {
            throw new Failure("762 No opponent");
        }
        return matched(mine, random ? "|1" : "");
    }

    static String matched(Wait w, String created) {
        return w.lobby + "|" + w.room.id + created + "\n" + row(w.rival.user.id, w.rival.user.name);
    }

    static void cancelWaits(Session s) {
        for (Wait w : waits) {
            if (w.session == s) {
                w.cancelled = true;
            }
        }
        waits.removeIf(w -> w.session == s);
        lock.notifyAll();
    }

    // ---------------------------------------------------------------- presence

    static String availability(Session s) {
        return s.availability == 1 ? "available" : s.availability == 2 ? "away" : "unavailable";
    }

    static String presenceLine(Session s) {
        return line("307", s.user.id, s.user.name, availability(s), String.valueOf(GAME_CLASS), s.user.id,
            s.lobby == null ? "" : s.lobby, s.room == null ? "" : s.room.id, "0", "0", "0",
            s.room == null ? "0" : "1", b64(s.presence));
    }

    static void tellBuddies(Session s) {
        for (String id : s.user.buddies) {
            User buddy = usersById.get(id);
            if (buddy.session != null) {
                push(buddy.session, presenceLine(s));
            }
        }
    }

    static Session online(String userId) throws Failure {
        User u = userId == null ? null : usersById.get(userId);
        if (u == null || u.session == null) {
            throw new Failure("404 User not online");
        }
        return u.session;
    }

    // ---------------------------------------------------------------- statistics

    // One request's filter pairs start at index first: (first, first+1), (first+2, first+3), (first+4, first+5).
    static Map<String, String> filters(Map<String, String> p, int first) {
        Map<String, String> f = new HashMap<>();
        for (int i = first; i < first + 6; i += 2) {
            if (p.get(String.valueOf(i)) != null) {
                f.put(p.get(String.valueOf(i)), p.getOrDefault(String.valueOf(i + 1), ""));
            }
        }
        return f;
    }

    static boolean lowFirst(String stat) {
        return stat.endsWith("_BEST_TIME");
    }

    // users ranked on one stat: each entry {userId, value, last report time}, best first
    static List<long[]> ranking(String stat, Map<String, String> filters, List<String> ids) {
        Map<String, long[]> byUser = new LinkedHashMap<>();
        for (Report report : reports) {
            String v = report.pairs.get(stat);
            if (v == null || !report.pairs.entrySet().containsAll(filters.entrySet())) {
                continue;
            }
            long value;
            try {
                value = Long.parseLong(v);
            } catch (NumberFormatException e) {
                continue;
            }
            long[] t = byUser.get(report.userId);
            if (t == null) {
                byUser.put(report.userId, new long[] {value, report.time});
            } else {
                t[0] = stat.endsWith("_BEST_SCORE") ? Math.max(t[0], value) : lowFirst(stat) ? Math.min(t[0], value) : t[0] + value;
                t[1] = report.time;
            }
        }
        ids.clear();
        ids.addAll(byUser.keySet());
        ids.sort((a, b) -> {
            long d = byUser.get(a)[0] - byUser.get(b)[0];
            int c = d == 0 ? usersById.get(a).name.compareTo(usersById.get(b).name) : d > 0 ? 1 : -1;
            return lowFirst(stat) || d == 0 ? c : -c;
        });
        List<long[]> list = new ArrayList<>();
        for (String id : ids) {
            list.add(byUser.get(id));
        }
        return list;
    }

    static String statistics(int code, User me, Map<String, String> p) throws Failure {
        String stat = p.get("2");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder b = new StringBuilder();
        List<String> ids = new ArrayList<>();
        if (code == 314) {
            User u = p.get("3") == null ? me : usersById.get(p.get("3"));
            if (u == null) {
                throw new Failure("404 No such user");
            }
            List<String> stats = new ArrayList<>();
            for (Report report : reports) {
                for (String name : report.pairs.keySet()) {
                    if (report.userId.equals(u.id) && !stats.contains(name) && (stat == null || stat.equals(name))) {
                        stats.add(name);
                    }
                }
            }
            for (String name : stats) {
                List<long[]> list = ranking(name, filters(p, 4), ids);
                int i = ids.indexOf(u.id);
                if (i >= 0) {
                    b.append(row(name, i + 1, list.get(i)[0], day.format(new Date(list.get(i)[1]))));
                }
            }
            return b.toString();
        }
        if (stat == null) {
            throw new Failure("400 No stat");
        }
        List<long[]> list = ranking(stat, filters(p, code == 312 ? 4 : 6), ids);
        int from = 0, to = Math.min(list.size(), number(p.get("3"), 10));
        if (code == 313) {
            User u = usersByName.get(p.get("3"));
            int i = u == null ? -1 : ids.indexOf(u.id);
            from = i < 0 ? 0 : Math.max(0, i - number(p.get("4"), 5));
            to = i < 0 ? 0 : Math.min(list.size(), i + number(p.get("5"), 5) + 1);
        }
        for (int i = from; i < to; i++) {
            b.append(row(usersById.get(ids.get(i)).name, i + 1, list.get(i)[0], day.format(new Date(list.get(i)[1]))));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- helpers

    static void push(Session s, String type, String... fields) {
        String[] all = new String[fields.length + 1];
        all[0] = type;
        System.arraycopy(fields, 0, all, 1, fields.length);
        push(s, line(all));
    }

    static void push(Session s, String line) {
        s.events.add(line);
        lock.notifyAll();
    }

    static String line(String... fields) {
        String text = row((Object[]) fields);
        return text.substring(0, text.length() - 1);
    }

    static String row(Object... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            b.append(i == 0 ? "" : "|").append(fields[i] == null ? "" : fields[i]);
        }
        return b.append('\n').toString();
    }

    static String b64(String text) {
        return text == null ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(String text) {
        StringBuilder b = new StringBuilder();
        for (byte x : text.getBytes(StandardCharsets.UTF_8)) {
            b.append(String.format("%02X", x & 0xFF));
        }
        return b.toString();
    }

    // raw reply fields may not hold the separators
    static String clean(String text) {
        return text == null ? null : text.replace('|', ' ').replace(',', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static void waitLock(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            lock.wait(millis);
        } catch (InterruptedException e) {
        }
    }
}
