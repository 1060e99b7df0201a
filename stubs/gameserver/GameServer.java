/*
 * Stand-in for the game server and its admin plugin, which are not rebuilt here. It speaks the
 * app's line protocol on 127.0.0.1 and works on its own state: online players, ban list,
 * whitelist, enabled and disabled plugins, the nine settings and a console log. JDK only.
 *
 * Run by itself:  java stubs/gameserver/GameServer.java [--port 3141] [--user admin]
 *   [--password admin] [--version 1.0] [--players alice,bob] [--plugins backup,chat,maps]
 * Tests start it in-process with port 0 and read port().
 */
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GameServer implements Runnable {

    public final List<String> players = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> banned = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> whitelist = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> plugins = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> disabledPlugins = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> console = new ArrayList<>();
    /** whitelist, MOTD, max players, game mode index, difficulty index, command blocks, PvP, animals, monsters */
    public final String[] settings = {"false", "A game server", "20", "0", "2", "false", "true", "true", "true"};

    private final String user, password, version;
    private final ServerSocket socket;
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());

    public GameServer(int port, String user, String password, String version,
                      List<String> players, List<String> plugins) throws IOException {
        this.user = user;
        this.password = password;
        this.version = version;
        this.players.addAll(players);
        this.plugins.addAll(plugins);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i], args[i + 1]);
        }
        GameServer server = new GameServer(Integer.parseInt(o.getOrDefault("--port", "3141")),
                o.getOrDefault("--user", "admin"), o.getOrDefault("--password", "admin"),
                o.getOrDefault("--version", "1.0"),
                Arrays.asList(o.getOrDefault("--players", "alice,bob").split(",")),
                Arrays.asList(o.getOrDefault("--plugins", "backup,chat,maps").split(",")));
        System.out.println("Listening on 127.0.0.1:" + server.port());
        server.run();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public GameServer start() {
        new Thread(this, "game server").start();
        return this;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Connection c = new Connection(socket.accept());
                connections.add(c);
                new Thread(c, "game server connection").start();
            }
        } catch (IOException closed) {
            // the server socket was closed: the stand-in has stopped
        }
    }

    /** Ends every connection and the stand-in. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Connection c : new ArrayList<>(connections)) {
            c.close();
        }
    }

    public void log(String line) {
        // Under the console's lock, so that a sendconsole backlog never sends this line twice.
        synchronized (console) {
            console.add(line);
            for (Connection c : new ArrayList<>(connections)) {
                c.consoleLine(line);
            }
        }
    }

    /** Runs a console command on the server's state; the result goes to the console log. */
    void command(String cmd, Connection from) {
        log("[INFO] Admin issued server command: /" + cmd);
        String[] w = cmd.trim().split(" ");
        String name = w.length > 1 ? w[w.length - 1] : "";
        if (w[0].equals("ban") && w.length == 2) {
            banned.add(name);
            players.remove(name);
            log("[INFO] Banned player " + name);
        } else if (w[0].equals("pardon") && w.length == 2) {
            banned.remove(name);
            log("[INFO] Unbanned player " + name);
        } else if (w[0].equals("whitelist") && w.length == 3 && w[1].equals("add")) {
            whitelist.add(name);
            log("[INFO] Added " + name + " to the whitelist");
        } else if (w[0].equals("whitelist") && w.length == 3 && w[1].equals("remove")) {
            whitelist.remove(name);
            log("[INFO] Removed " + name + " from the whitelist");
        } else if (w[0].equals("kick") && w.length == 2) {
            log(players.remove(name) ? "[INFO] " + name + " left the game" : "[INFO] No player " + name);
        } else if (w[0].equals("say") && w.length > 1) {
            log("[INFO] [Server] " + cmd.trim().substring(4));
        } else if (w[0].equals("list")) {
            synchronized (players) {
                log("[INFO] There are " + players.size() + " players online: " + String.join(", ", players));
            }
        } else if (w[0].equals("reload")) {
            log("[INFO] Reload complete.");
            from.close();
        } else if (w[0].equals("stop")) {
            log("[INFO] Stopping the server");
            close();
        } else {
            log("[INFO] Unknown command. Type \"help\" for help.");
        }
    }

    class Connection implements Runnable {
        private final Socket client;
        private final PrintWriter out;
        private final Timer memory = new Timer(true);
        private volatile boolean consoleOn;

        Connection(Socket client) throws IOException {
            this.client = client;
            out = new PrintWriter(client.getOutputStream(), true);
        }

        void close() {
            memory.cancel();
            connections.remove(this);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }

        void consoleLine(String line) {
            if (consoleOn) {
                out.println("cmsconsole...///" + line);
            }
        }

        private String read(BufferedReader in) throws IOException {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("connection ended");
            }
            return line;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String u = read(in);
                String p = read(in);
                out.println("Version: " + version);
                if (!u.equals(user) || !p.equals(password)) {
                    log("[WARNING] A user tried to login from App with wrong password or username");
                    out.println("wrong");
                    close();
                    return;
                }
                log("[INFO] " + u + " connected from the app");
                out.println("isloggedin");
                memory.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (out) {
                            out.println("memory:" + Runtime.getRuntime().freeMemory());
                            out.println("memory:" + Runtime.getRuntime().totalMemory());
                        }
                    }
                }, 0, 12000);
                while (true) {
                    handle(read(in), in);
                }
            } catch (IOException e) {
                close();
            }
        }

        private void move(String name, List<String> from, List<String> to, String logged, String answer) {
            if (from.remove(name)) {
                to.add(name);
                log("[INFO] " + logged + name);
                out.println(answer);
            } else {
                out.println("notfound");
            }
        }

        private void handle(String word, BufferedReader in) throws IOException {
            switch (word) {
                case "command":
                    command(read(in), this);
                    break;
                case "banlistadd":
                    banned.add(read(in));
                    break;
                case "banlistremove":
                    banned.remove(read(in));
                    break;
                case "whitelistadd":
                    whitelist.add(read(in));
                    break;
                case "whitelistremove":
                    whitelist.remove(read(in));
                    break;
                case "sendconsole":
                    if (!consoleOn) {
                        synchronized (console) {
                            for (String line : console) {
                                out.println("cmsconsole...///" + line);
                            }
                            consoleOn = true;
                        }
                    }
                    break;
                case "getplayers":
                    synchronized (out) {
                        for (String name : new ArrayList<>(players)) {
                            out.println("---//ppp//---" + name);
                        }
                        out.println("stop");
                    }
                    break;
                case "getplugins":
                    synchronized (out) {
                        for (String name : new ArrayList<>(plugins)) {
                            out.println(name);
                        }
                        out.println("stop");
                        for (String name : new ArrayList<>(disabledPlugins)) {
                            out.println(name);
                        }
                        out.println("secoundstop");
                    }
                    break;
                case "disableplugin":
                    move(read(in), plugins, disabledPlugins, "Disabling ", "removed");
                    break;
                case "enabledplugin":
                    move(read(in), disabledPlugins, plugins, "Enabling ", "enabled");
                    break;
                case "interface":
                    synchronized (out) {
                        for (String value : settings) {
                            out.println(value);
                        }
                    }
                    break;
                case "save":
                    for (int i = 0; i < settings.length; i++) {
                        settings[i] = read(in);
                    }
                    log("[INFO] Settings saved");
                    break;
                case "reload":
                    command("reload", this);
                    break;
                default:
                    break;
            }
        }
    }
}
