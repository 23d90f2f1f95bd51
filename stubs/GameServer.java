// A stand-in for the game's server, not the real one: written for local runs and tests of the client.
// Run: java stubs/GameServer.java [port]   (default 7010, listens on 127.0.0.1 only)

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Serves the game's wire protocol on a loopback TCP port, keeping accounts and world state in
 * static in-memory collections. main starts one thread per accepted socket; each Session reads
 * length-prefixed messages and calls handle while holding the GameServer class lock, which the
 * daemon Timer's tasks (the wanderer's step every three seconds, a fight's delayed end, the
 * fighter's return) also take. Handlers change the shared state and answer through send, which
 * frames each message as a length, a type byte and its fields. Until an account is attached, only
 * login (0), registration (18) and 3, which ends the session, have any effect.
 */
public class GameServer {
    // Wire format (the client's EventQueue, Event.read, Command.write, Item.read): every message is
    // a 2-byte unsigned length, then a type byte and that type's fields (writeUTF strings).

    interface Body { void write(DataOutputStream d) throws IOException; }

    record ItemDef(int id, String name, int category, int price, int level, String description, int... bonuses) {}

    record Skill(int id, String name, boolean special, String format, int v1, int v2, int chance, int mana, int success) {}

    /** A sprite the server owns: merchant, quest giver, fighter or exit. */
    record Npc(int id, String name, int screen, int x, int y, int graphic, int kind, int flags, int level,
               short[] stats, int toScreen, int toX, int toY) {}

    static final class Account {
        String name, password;
        int cls, gold = 50, xp, screen = 1, x = 2, y = 6, questProgress = -1;
        boolean questDone;
        final Map<Integer, Integer> items = new LinkedHashMap<>();
        final List<Skill> skills = new ArrayList<>();
    }

    static final String[] SCREEN_TEXT = {"",
        "\u0414\u0435\u0440\u0435\u0432\u043d\u044f.", "\u041e\u043f\u0443\u0448\u043a\u0430 \u043b\u0435\u0441\u0430."};
    // The quest marks the unnamed tracks (type 21) with '+' on the client until the first win.
    static final int QUEST_ID = 1, QUEST_GOAL = 3, GIVER_TYPE = 20, TRACKS_TYPE = 21, MERCHANT = 1, GIVER = 2, FIGHTER = 3;
    /** An unnamed non-character that walks on screen 1 near (7, 6); it shares group GROUP with the fighter. */
    static final int WANDERER = 6, GROUP = 7, HOME_X = 7, HOME_Y = 6;

    static final Map<Integer, ItemDef> ITEMS = new LinkedHashMap<>();
    static final Map<Integer, Npc> NPCS = new LinkedHashMap<>();
    static final Skill STRIKE = new Skill(1, "\u0421\u0438\u043b\u044c\u043d\u044b\u0439 \u0443\u0434\u0430\u0440", false,
        "\u0423\u0440\u043e\u043d +~1..~2, \u043c\u0430\u043d\u0430 ~m", 2, 6, 100, 3, 100);
    static final Skill HEAL = new Skill(2, "\u041b\u0435\u0447\u0435\u043d\u0438\u0435", true,
        "\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435 +~1, \u043c\u0430\u043d\u0430 ~m", 25, 0, 100, 10, 100);
    static final int[] MERCHANT_STOCK = {1, 2, 3, 4, 5, 7, 8}, TRADER_STOCK = {3, 4, 1};
    static final int TRADER = 9;

    static {
        item(new ItemDef(1, "\u0417\u0435\u043b\u044c\u0435 \u0437\u0434\u043e\u0440\u043e\u0432\u044c\u044f", 8, 10, 1, null, 30));
        item(new ItemDef(2, "\u041c\u0435\u0447", 10, 40, 1, null, 0, 0, 4));
        item(new ItemDef(3, "\u041a\u043e\u0436\u0430\u043d\u0430\u044f \u043a\u0443\u0440\u0442\u043a\u0430", 3, 30, 1, null, 5, 0, 0, 0, 2));
        item(new ItemDef(4, "\u0429\u0438\u0442", 12, 35, 2, null, 0, 0, 0, 0, 3));
        item(new ItemDef(5, "\u0414\u0432\u0443\u0440\u0443\u0447\u043d\u044b\u0439 \u0442\u043e\u043f\u043e\u0440", 11, 90, 3, null, 0, 0, 9));
        item(new ItemDef(6, "\u041f\u0438\u0441\u044c\u043c\u043e \u0441\u0442\u0430\u0440\u0435\u0439\u0448\u0438\u043d\u044b", 4, 1, 1,
            "\u0420\u0430\u0437\u0431\u043e\u0439\u043d\u0438\u043a \u043f\u043e\u0431\u0435\u0436\u0434\u0451\u043d."));
        npc(new Npc(MERCHANT, "\u0422\u043e\u0440\u0433\u043e\u0432\u0435\u0446", 1, 5, 4, 10, 0, 1 | 8, 1, null, 0, 0, 0));
        npc(new Npc(GIVER, "\u0421\u0442\u0430\u0440\u0435\u0439\u0448\u0438\u043d\u0430", 1, 9, 3, GIVER_TYPE, 0, 0, 1, null, 0, 0, 0));
        npc(new Npc(FIGHTER, "\u0420\u0430\u0437\u0431\u043e\u0439\u043d\u0438\u043a", 1, 11, 8, 30, 1, 0, 2,
            new short[] {30, 0, 5, 0, 2, 3, 3, 2, 2}, 0, 0, 0));
        item(new ItemDef(7, "\u041a\u0430\u0440\u0442\u0430", 4, 15, 1,
            "\u0422\u0440\u043e\u043f\u0430 \u0432 \u043b\u0435\u0441."));
        item(new ItemDef(8, "\u0420\u0443\u043d\u043d\u044b\u0439 \u043c\u0435\u0447", 10, 200, 6, null, 0, 0, 12));
        npc(new Npc(TRADER, "\u0421\u0442\u0440\u0430\u043d\u043d\u0438\u043a", 1, 3, 9, 11, 0, 8, 1, null, 0, 0, 0));
        npc(new Npc(10, "", 1, 12, 10, TRACKS_TYPE, 0, 0, 1, null, 0, 0, 0));
        npc(new Npc(4, "\u0422\u0440\u043e\u043f\u0430 \u0432 \u043b\u0435\u0441", 1, 15, 6, 40, 0, 8, 0, null, 2, 1, 6));
        npc(new Npc(5, "\u0414\u043e\u0440\u043e\u0433\u0430 \u0432 \u0434\u0435\u0440\u0435\u0432\u043d\u044e", 2, 0, 6, 40, 0, 8, 0, null, 1, 14, 6));
    }

    static void item(ItemDef d) { ITEMS.put(d.id(), d); }

    static void npc(Npc n) { NPCS.put(n.id(), n); }

    static final Map<String, Account> accounts = new HashMap<>();
    static final List<Session> sessions = new ArrayList<>();
    static int nextObjectId = 1000;
    static final Timer TIMER = new Timer(true);
    static final Random RANDOM = new Random();
    static int wanderX = HOME_X, wanderY = HOME_Y, fighterDowns;
    static boolean fighterDown;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7010;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("stand-in game server on 127.0.0.1:" + port);
            TIMER.schedule(new TimerTask() {
                public void run() { synchronized (GameServer.class) { wander(); } }
            }, 3000, 3000);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> new Session(s).run()).start();
            }
        }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static List<Session> onScreen(int screen) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions) if (s.acc.screen == screen) l.add(s);
        return l;
    }

    /** One tile in a random free direction, at most one tile from home and off the other sprites' tiles. */
    static void wander() {
        List<int[]> free = new ArrayList<>();
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int x = wanderX + d[0], y = wanderY + d[1];
            if (Math.abs(x - HOME_X) <= 1 && Math.abs(y - HOME_Y) <= 1
                && NPCS.values().stream().noneMatch(n -> n.screen() == 1 && n.x() == x && n.y() == y)) free.add(new int[] {x, y});
        }
        if (free.isEmpty()) return;
        int[] t = free.get(RANDOM.nextInt(free.size()));
        wanderX = t[0];
        wanderY = t[1];
        for (Session s : onScreen(1)) s.send(4, d -> { d.writeInt(WANDERER); d.writeShort(t[0]); d.writeShort(t[1]); });
    }

    // ---- stats, levels -----------------------------------------------------------------

    static int levelOf(int xp) {
        int l = 1;
        while ((long) (l + 1) * (l + 1) * (l + 1) * 50 <= xp) l++;
        return l;
    }

    /** stats[0] max hp, [1] max mp, [2] attack, [3] trade, [4] defence, [5..8] others. */
    static short[] statsOf(Account a) {
        int l = levelOf(a.xp) - 1;
        int[][] base = {{60, 0, 8, 0, 4, 3, 3, 2, 2}, {45, 20, 6, 0, 3, 5, 3, 3, 2},
            {40, 30, 5, 1, 2, 3, 5, 3, 3}, {50, 10, 7, 2, 3, 4, 2, 2, 4}};
        int[] b = base[Math.max(0, Math.min(3, a.cls - 1))];
        short[] s = new short[9];
        for (int i = 0; i < 9; i++) s[i] = (short) b[i];
        s[0] += 10 * l;
        s[1] += b[1] > 0 ? 5 * l : 0;
        s[2] += l;
        s[4] += l / 2;
        return s;
    }

    // ---- a connection ------------------------------------------------------------------

    static final class Session {
        final Socket socket;
        DataOutputStream out;
        Account acc;
        int objectId, hp, mp, fighterHp;
        long restedAt = System.currentTimeMillis();
        boolean dialog;

        Session(Socket socket) { this.socket = socket; }

        void run() {
            log("connect " + socket.getRemoteSocketAddress());
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (true) {
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
                    int type = d.readUnsignedByte();
                    log("command " + type + " from " + (acc == null ? socket.getRemoteSocketAddress() : acc.name));
                    synchronized (GameServer.class) {
                        if (!handle(type, d)) break;
                    }
                }
            } catch (IOException e) {
                // closed by the client
            } finally {
                synchronized (GameServer.class) { leave(); }
                log("disconnect " + (acc == null ? socket.getRemoteSocketAddress() : acc.name));
            }
        }

        void send(int type, Body body) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(bo);
                d.writeByte(type);
                if (body != null) body.write(d);
                byte[] b = bo.toByteArray();
                synchronized (this) {
                    out.writeShort(b.length);
                    out.write(b);
                    out.flush();
                }
            } catch (IOException e) {
                // the reader thread notices a dead socket
            }
        }

        /** Returns false when the session ends. */
        boolean handle(int type, DataInputStream d) throws IOException {
            if (type == 0 || type == 18) {
                String name = d.readUTF().trim(), password = d.readUTF();
                d.readUTF(); // client id
                int cls = type == 18 ? d.readByte() : 0;
                if (acc == null) login(type == 18, name, password, cls);
                return true;
            }
            if (acc == null) return type != 3;
            switch (type) {
                case 3 -> { return false; }
                case 7 -> publicChat(d.readUTF());
                case 8 -> privateChat(d.readUTF(), d.readUTF());
                case 9 -> interact(d.readInt());
                case 10 -> buy(d.readInt(), d.readInt(), d.readByte());
                case 11 -> sell(d.readInt(), d.readInt(), d.readByte());
                case 12 -> give(d.readInt(), d.readUTF());
                case 13 -> drop(d.readInt());
                case 14 -> use(d.readInt());
                case 16 -> accept(d.readInt(), d.readInt());
                case 21, 22 -> setDialog(type == 21);
                case 23 -> ability(d.readShort(), d.readByte(), d.readInt());
                default -> { }
            }
            return true;
        }

        // ---- login -------------------------------------------------------------------------

        void error(int type, String title, String message) {
            send(type, d -> { d.writeUTF(title); d.writeUTF(message); });
        }

        void login(boolean register, String name, String password, int cls) {
            Account a = accounts.get(name.toLowerCase());
            if (register) {
                if (name.isEmpty() || a != null) {
                    error(1, "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f", name.isEmpty()
                        ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f."
                        : "\u0418\u043c\u044f " + name + " \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442\u043e.");
                    return;
                }
                a = new Account();
                a.name = name;
                a.password = password;
                a.cls = Math.max(1, Math.min(4, cls));
                a.items.put(1, 2);
                a.items.put(2, 1);
                a.skills.add(STRIKE);
                accounts.put(name.toLowerCase(), a);
                log("registered " + name + " class " + a.cls);
            } else if (a == null) {
                error(37, "\u0412\u0445\u043e\u0434", "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436 " + name
                    + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d.");
                return;
            } else if (!a.password.equals(password)) {
                error(0, "\u0412\u0445\u043e\u0434", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c.");
                return;
            }
            for (Session s : sessions) {
                if (s.acc == a) {
                    error(0, "\u0412\u0445\u043e\u0434", "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436 \u0443\u0436\u0435 \u0432 \u0438\u0433\u0440\u0435.");
                    return;
                }
            }
            acc = a;
            objectId = nextObjectId++;
            short[] st = statsOf(a);
            hp = st[0];
            mp = st[1];
            sessions.add(this);
            Account p = a;
            send(6, d -> {
                d.writeInt(objectId); d.writeUTF(p.name); d.writeShort(p.screen); d.writeUTF(SCREEN_TEXT[p.screen]);
                d.writeByte(p.cls);
            });
            place(32);
            sendStats();
            for (Map.Entry<Integer, Integer> e : a.items.entrySet()) sendItem(13, ITEMS.get(e.getKey()), e.getValue(), true);
            sendGold(true);
            sendXp(true);
            for (Skill s : a.skills) sendSkill(s, true);
            if (a.questProgress >= 0 && !a.questDone) sendQuest(true);
            spawnAll();
            send(34, null);
            announce();
        }

        void leave() {
            if (acc == null || !sessions.remove(this)) return;
            for (Session s : others()) s.send(5, d -> d.writeInt(objectId));
            if (dialog) chatLog(acc.name, "^");
        }

        // ---- the map and sprites -----------------------------------------------------------

        List<Session> others() {
            List<Session> l = onScreen(acc.screen);
            l.remove(this);
            return l;
        }

        /** 32 place change or 30 respawn at the account's tile; either one clears the client's sprites. */
        void place(int type) {
            Account a = acc;
            if (type == 32) {
                send(32, d -> { d.writeShort(a.screen); d.writeUTF(SCREEN_TEXT[a.screen]); d.writeShort(a.x); d.writeShort(a.y); });
            } else {
                send(30, d -> { d.writeShort(a.x); d.writeShort(a.y); });
            }
        }

        void spawnAll() {
            for (Npc n : NPCS.values()) {
                if (n.screen() != acc.screen || n.id() == FIGHTER && fighterDown) continue;
                // a non-character's hp and mp go as percentages: the client draws them out of 100
                int maxHp = n.stats() == null ? 100 : n.stats()[0];
                spawn(n.id(), n.name(), n.x(), n.y(), n.graphic(), n.kind(), n.flags(), maxHp, maxHp, n.level());
                if (n.stats() != null) sendStats(n.id(), n.stats());
                if (n.id() == GIVER) sendMarker();
            }
            if (acc.screen == 1) {
                spawn(WANDERER, "", wanderX, wanderY, 50, 0, 0, 100, 100, 1);
                send(8, d -> { d.writeInt(WANDERER); d.writeLong((long) GROUP << 32); });
            }
            for (Session s : others()) s.showTo(this);
        }

        /** Shows this player to the others on its screen. */
        void announce() {
            for (Session s : others()) showTo(s);
        }

        /** Players appear as non-characters (kind 0): the client's characters start fights. */
        void showTo(Session s) {
            s.spawn(objectId, acc.name, acc.x, acc.y, 100 + acc.cls, 0, 0, hp * 100 / statsOf(acc)[0], 100, levelOf(acc.xp));
        }

        void spawn(int id, String name, int x, int y, int graphic, int kind, int flags, int hp, int maxHp, int level) {
            send(3, d -> {
                d.writeInt(id); d.writeUTF(name); d.writeShort(x); d.writeShort(y); d.writeShort(graphic);
                d.writeByte(kind); d.writeByte(flags); d.writeLong(id == FIGHTER ? (long) GROUP << 32 : -1L); // a group, or none
                d.writeShort(hp); d.writeShort(maxHp); d.writeByte(level);
            });
        }

        void sendMarker() {
            int marker = acc.questDone ? 0 : 1;
            send(23, d -> { d.writeInt(GIVER); d.writeByte(marker); });
        }

        // ---- player state messages ---------------------------------------------------------

        void sendStats() { sendStats(objectId, statsOf(acc)); }

        void sendStats(int id, short[] stats) {
            send(15, d -> { d.writeInt(id); d.writeShort(stats.length); for (short v : stats) d.writeShort(v); });
        }

        void sendItem(int type, ItemDef it, int count, boolean quiet) {
            send(type, d -> {
                d.writeInt(it.id()); d.writeUTF(it.name());
                d.writeShort(9);
                for (int i = 0; i < 9; i++) d.writeShort(i < it.bonuses().length ? it.bonuses()[i] : 0);
                d.writeByte(1); // material
                d.writeByte(it.category()); d.writeByte(0); d.writeInt(it.price()); d.writeByte(count);
                d.writeUTF(it.description() == null ? "" : it.description()); d.writeShort(it.level());
                if (type == 13) d.writeBoolean(quiet);
            });
        }

        void sendRemoved(int itemId, int count) {
            send(14, d -> { d.writeInt(itemId); d.writeByte(count); d.writeBoolean(false); });
        }

        void sendGold(boolean quiet) {
            int gold = acc.gold;
            send(21, d -> { d.writeBoolean(quiet); d.writeInt(gold); });
        }

        void sendXp(boolean quiet) {
            int xp = acc.xp, level = levelOf(xp);
            send(17, d -> { d.writeBoolean(quiet); d.writeByte(level); d.writeInt(xp); d.writeByte(0); });
        }

        void sendSkill(Skill s, boolean quiet) {
            send(22, d -> {
                d.writeShort(s.id()); d.writeByte(1); d.writeUTF(s.name()); d.writeBoolean(s.special()); d.writeUTF(s.format());
                d.writeShort(s.v1()); d.writeShort(s.v2()); d.writeShort(s.chance()); d.writeShort(s.mana()); d.writeShort(s.success());
                d.writeBoolean(quiet);
            });
        }

        void sendQuest(boolean quiet) {
            int progress = acc.questProgress;
            send(24, d -> {
                d.writeInt(QUEST_ID); d.writeUTF("\u0420\u0430\u0437\u0431\u043e\u0439\u043d\u0438\u043a\u0438");
                d.writeUTF("1: \u0421\u0442\u0430\u0440\u0435\u0439\u0448\u0438\u043d\u0430 \u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u0440\u043e\u0443\u0447\u0438\u0442\u044c \u0440\u0430\u0437\u0431\u043e\u0439\u043d\u0438\u043a\u0430 \u0443 \u0434\u043e\u0440\u043e\u0433\u0438.");
                d.writeUTF("\u041f\u043e\u0431\u0435\u0434"); d.writeShort(progress); d.writeShort(QUEST_GOAL);
                d.writeBoolean(quiet); d.writeShort(TRACKS_TYPE);
            });
        }

        void info(String text) { send(43, d -> d.writeUTF(text)); }

        void addXp(int gain) {
            int before = levelOf(acc.xp);
            acc.xp += gain;
            sendXp(false);
            int level = levelOf(acc.xp);
            if (level == before) return;
            sendStats();
            for (Session s : others()) s.send(16, d -> { d.writeInt(objectId); d.writeByte(level); });
            showHp();
        }

        /** Others on the screen see players as non-characters; 27 keeps their hp bars (percentages). */
        void setHp(int value) {
            if (value == hp) return;
            hp = value;
            showHp();
        }

        void showHp() {
            int h = hp * 100 / statsOf(acc)[0];
            for (Session s : others()) s.send(27, d -> { d.writeInt(objectId); d.writeShort(h); d.writeShort(100); });
        }

        void addItem(int itemId, int count, boolean quiet) {
            acc.items.merge(itemId, count, Integer::sum);
            sendItem(13, ITEMS.get(itemId), count, quiet);
        }

        /** Takes up to count; returns how many were taken. */
        int removeItem(int itemId, int count) {
            int have = acc.items.getOrDefault(itemId, 0), n = Math.min(have, Math.max(1, count));
            if (n <= 0) return 0;
            if (have == n) acc.items.remove(itemId); else acc.items.put(itemId, have - n);
            sendRemoved(itemId, n);
            return n;
        }

        // ---- commands ----------------------------------------------------------------------

        Npc near(int id) {
            Npc n = NPCS.get(id);
            return n != null && n.screen() == acc.screen ? n : null;
        }

        void interact(int id) {
            Npc n = near(id);
            if (n == null) return;
            if (n.id() == MERCHANT) {
                for (int itemId : MERCHANT_STOCK) sendItem(18, ITEMS.get(itemId), itemId == 1 ? 3 : 1, false);
            } else if (n.id() == GIVER) {
                quest();
            } else if (n.id() == TRADER) {
                for (int itemId : TRADER_STOCK) sendItem(29, ITEMS.get(itemId), 1, false);
            } else if (n.id() == FIGHTER) {
                exchange(n, 0, null);
            } else if (n.toScreen() > 0) {
                for (Session s : others()) s.send(33, d -> d.writeInt(objectId));
                acc.screen = n.toScreen();
                acc.x = n.toX();
                acc.y = n.toY();
                place(32);
                spawnAll();
                announce();
            }
            // 19: the answer is complete, the client stops waiting for it
            send(19, d -> {});
        }

        void quest() {
            Account a = acc;
            if (a.questDone) {
                info("\u0421\u043f\u0430\u0441\u0438\u0431\u043e, \u0433\u0435\u0440\u043e\u0439!");
            } else if (a.questProgress < 0) {
                a.questProgress = 0;
                sendQuest(false);
            } else if (a.questProgress < QUEST_GOAL) {
                send(28, d -> { d.writeInt(QUEST_ID); d.writeUTF("\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0431\u0435\u0434: " + (QUEST_GOAL - a.questProgress)); });
            } else {
                a.questDone = true;
                send(26, d -> d.writeInt(QUEST_ID | 1 << 16));
                a.gold += 50;
                sendGold(false);
                addItem(6, 1, false);
                if (!a.skills.contains(HEAL)) {
                    a.skills.add(HEAL);
                    sendSkill(HEAL, false);
                }
                addXp(200);
                sendMarker();
            }
        }

        /**
         * One exchange of a fight (the client's fight screen sends 9 or 23 per move): 10 for each
         * side hit, 36 for mana, 39 at the end with the result in level (3 won, 1 lost).
         */
        void exchange(Npc n, int bonus, Skill used) {
            short[] ps = statsOf(acc), fs = n.stats();
            if (fighterHp <= 0) {
                rest(ps);
                fighterHp = fs[0];
            }
            int pLevel = levelOf(acc.xp);
            if (used == HEAL) {
                setHp(Math.min(ps[0], hp + used.v1()));
                hit(objectId, hp, ps[0], pLevel, used.name() + " +" + used.v1());
            } else {
                int dmg = Math.max(1, ps[2] - fs[4]) + bonus;
                fighterHp = Math.max(0, fighterHp - dmg);
                hit(n.id(), fighterHp, fs[0], n.level(), n.name() + " -" + dmg);
            }
            if (fighterHp > 0) {
                int dmg = Math.max(1, fs[2] - ps[4]);
                setHp(Math.max(0, hp - dmg));
                hit(objectId, hp, ps[0], pLevel, acc.name + " -" + dmg);
            }
            if (fighterHp > 0 && hp > 0) return;
            boolean won = fighterHp <= 0;
            fighterHp = 0;
            send(39, d -> {
                d.writeInt(n.id()); d.writeShort(0); d.writeShort(0); d.writeByte(won ? 3 : 1);
                d.writeUTF(won ? "\u041f\u043e\u0431\u0435\u0434\u0430!" : "\u041f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435.");
            });
            // the rest comes a second later, once the client has closed its fight screen
            TIMER.schedule(new TimerTask() {
                public void run() { synchronized (GameServer.class) { afterFight(n, won, ps, fs); } }
            }, 1000);
        }

        /** What follows a fight's result 39: the fighter's state, the rewards or the respawn. */
        void afterFight(Npc n, boolean won, short[] ps, short[] fs) {
            // the fighter is free again (a busy sprite goes back to state 0); beaten, it leaves for all
            List<Session> here = onScreen(acc.screen);
            for (Session s : here) s.send(9, d -> d.writeInt(n.id()));
            if (won) {
                addXp(40 * n.level());
                acc.gold += 5 * n.level();
                sendGold(false);
                if (acc.questProgress >= 0 && acc.questProgress < QUEST_GOAL && !acc.questDone) {
                    int p = ++acc.questProgress;
                    send(25, d -> { d.writeInt(QUEST_ID); d.writeShort(p); d.writeShort(TRACKS_TYPE); });
                }
                if (n.id() == FIGHTER) {
                    fighterDown = true;
                    for (Session s : here) s.send(7, d -> d.writeInt(n.id()));
                }
                // the beaten character comes back a little later (spawn revives a dead one)
                int down = ++fighterDowns;
                TIMER.schedule(new TimerTask() {
                    public void run() {
                        synchronized (GameServer.class) {
                            if (down != fighterDowns) return;
                            fighterDown = false;
                            for (Session s : onScreen(n.screen())) {
                                s.spawn(n.id(), n.name(), n.x(), n.y(), n.graphic(), n.kind(), n.flags(), fs[0], fs[0], n.level());
                                s.sendStats(n.id(), fs);
                            }
                        }
                    }
                }, 8000);
            } else {
                setHp(ps[0] / 2 + 1);
                mp = ps[1] == 0 ? 0 : ps[1] / 2 + 1;
                acc.x = 2;
                acc.y = 6;
                place(30);
                spawnAll();
                for (Session s : others()) s.send(4, d -> { d.writeInt(objectId); d.writeShort(2); d.writeShort(6); });
            }
        }

        /** Regains 1 hp and 1 mp a second since the last fight. */
        void rest(short[] ps) {
            long now = System.currentTimeMillis();
            int gain = (int) Math.min(1000, (now - restedAt) / 1000);
            restedAt = now;
            setHp(Math.min(ps[0], hp + gain));
            mp = Math.min(ps[1], mp + gain);
        }

        void hit(int id, int hp, int maxHp, int level, String text) {
            send(10, d -> { d.writeInt(id); d.writeShort(hp); d.writeShort(maxHp); d.writeByte(level); d.writeUTF(text); });
        }

        void buy(int merchant, int itemId, int amount) {
            if (near(merchant) == null || (NPCS.get(merchant).flags() & 1) == 0
                || Arrays.stream(MERCHANT_STOCK).noneMatch(i -> i == itemId)) return;
            int n = Math.max(1, amount), cost = ITEMS.get(itemId).price() * n;
            if (acc.gold < cost) {
                info("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u043e\u043b\u043e\u0442\u0430.");
                return;
            }
            acc.gold -= cost;
            sendGold(false);
            addItem(itemId, n, false);
        }

        /** 16: one of the trader's offers taken, for its price. */
        void accept(int trader, int itemId) {
            if (trader != TRADER || near(trader) == null || Arrays.stream(TRADER_STOCK).noneMatch(i -> i == itemId)) return;
            int cost = ITEMS.get(itemId).price();
            if (acc.gold < cost) {
                info("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u043e\u043b\u043e\u0442\u0430.");
                return;
            }
            acc.gold -= cost;
            sendGold(false);
            addItem(itemId, 1, false);
        }

        void sell(int merchant, int itemId, int amount) {
            if (near(merchant) == null || (NPCS.get(merchant).flags() & 1) == 0) return;
            int n = removeItem(itemId, amount);
            if (n == 0) return;
            acc.gold += ITEMS.get(itemId).price() / 2 * n;
            sendGold(false);
        }

        /** To a player on the screen, who gets it, or to an NPC or the unnamed wanderer, who keep it. */
        void give(int itemId, String target) {
            Session to = null;
            for (Session s : others()) if (s.acc.name.equals(target)) to = s;
            boolean npc = target.isEmpty() || NPCS.values().stream().anyMatch(n -> n.screen() == acc.screen && n.name().equals(target));
            if ((to != null || npc) && removeItem(itemId, 1) > 0 && to != null) to.addItem(itemId, 1, false);
        }

        void drop(int itemId) {
            ItemDef it = ITEMS.get(itemId);
            if (it == null || removeItem(itemId, 1) == 0) return;
            if (it.category() == 8 && it.level() <= levelOf(acc.xp)) {
                // consumed: the client adds the same amounts on its side
                short[] st = statsOf(acc);
                setHp(Math.min(st[0], hp + it.bonuses()[0]));
                mp = Math.min(st[1], mp + (it.bonuses().length > 1 ? it.bonuses()[1] : 0));
            }
        }

        void use(int itemId) {
            if (ITEMS.containsKey(itemId)) removeItem(itemId, 1);
        }

        /** 23: an ability, in a fight when target is the fighter. */
        void ability(int skillId, int rank, int target) {
            Skill s = null;
            for (Skill k : acc.skills) if (k.id() == skillId) s = k;
            Npc foe = near(target) != null && NPCS.get(target).stats() != null ? NPCS.get(target) : null;
            if (s == null && foe == null) return;
            if (foe == null) rest(statsOf(acc));
            if (s == null || mp < s.mana()) {
                String no = "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043c\u0430\u043d\u044b.";
                // a fight screen waits for a 10 after each move
                if (foe != null) hit(objectId, hp, statsOf(acc)[0], levelOf(acc.xp), no); else info(no);
                return;
            }
            mp -= s.mana();
            int m = mp, maxMp = statsOf(acc)[1];
            send(36, d -> { d.writeInt(objectId); d.writeShort(m); d.writeShort(maxMp); d.writeByte(0); d.writeUTF(""); });
            if (foe != null) {
                exchange(foe, s == HEAL ? 0 : s.v1() + (s.v2() - s.v1()) * Math.max(1, rank) / 5, s);
            } else if (s == HEAL) {
                int before = hp;
                setHp(Math.min(statsOf(acc)[0], hp + s.v1()));
                info(s.name() + ": +" + (hp - before));
            } else {
                info(s.name() + ": \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0431\u043e\u044e.");
            }
        }

        // ---- chat --------------------------------------------------------------------------

        void publicChat(String text) {
            for (Session s : sessions) s.send(11, d -> { d.writeInt(objectId); d.writeUTF(text); });
            chatLog(acc.name, text);
        }

        void chatLog(String sender, String text) {
            for (Session s : sessions) if (s.dialog) s.send(40, d -> { d.writeUTF(sender); d.writeUTF(text); });
        }

        void setDialog(boolean on) {
            if (dialog == on) return;
            // "|" joins the chat log, "^" leaves it
            if (on) dialog = true;
            chatLog(acc.name, on ? "|" : "^");
            dialog = on;
        }

        void privateChat(String target, String text) {
            String from = acc.name;
            for (Session s : sessions) {
                if (s.acc.name.equalsIgnoreCase(target)) {
                    s.send(12, d -> { d.writeUTF(from); d.writeUTF(text); });
                    return;
                }
            }
            for (Npc n : NPCS.values()) {
                if (n.screen() == acc.screen && n.name().equals(target)) {
                    String reply = n.id() == GIVER && acc.questProgress >= 0 && !acc.questDone
                        ? "\u041f\u043e\u0431\u0435\u0434: " + acc.questProgress + "/" + QUEST_GOAL
                        : "\u0417\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439, " + from + ".";
                    send(12, d -> { d.writeUTF(n.name()); d.writeUTF(reply); });
                    return;
                }
            }
            info("\u0418\u0433\u0440\u043e\u043a " + target + " \u043d\u0435 \u0432 \u0438\u0433\u0440\u0435.");
        }
    }
}
