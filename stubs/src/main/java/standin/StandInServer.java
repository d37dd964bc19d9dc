/*
 * Stand-in for the Paper server that hosts the plug-in. It reads plugin.yml out of the plug-in
 * jar, loads the main class through a class loader, gives it plugins/NAME/ as data folder and
 * enables it after the PlaceholderAPI, Essentials and WorldMsptTracker stand-ins (each can be left
 * out with --without NAME). It then ticks 20 times a second: console lines, scheduled tasks,
 * worlds, and the measured length of each tick, which is the MSPT the API reports. `stop` disables
 * the plug-in. Console lines: vdt ..., tab vdt ..., join NAME [WORLD], quit NAME,
 * move NAME X Z [WORLD], look NAME YAW, afk NAME on|off, lag MS [WORLD], papi TEXT, worlds, stop.
 */
package standin;

import com.earth2me.essentials.Essentials;

import de.empireblocks.worldmspttracker.api.WorldMsptTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.zip.ZipFile;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer {
    /** Prints what is sent to the console. */
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private final File pluginsFolder;
    private final Scheduler scheduler = new Scheduler();
    private final Server server;
    private final Map<String, Long> lag = new ConcurrentHashMap<>();
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /** A server whose plugins live in ROOT/plugins, with the given stand-in plug-ins left out. */
    public StandInServer(File root, List<String> without) {
        pluginsFolder = new File(root, "plugins");
        server = new Server(scheduler, new File(pluginsFolder, "update"), "world", "world_nether", "world_the_end");
        Bukkit.setServer(server);
        for (JavaPlugin p : List.of(new PlaceholderAPIPlugin(), new Essentials(), new WorldMsptTracker())) {
            String name = p.getClass().getSimpleName().replace("Plugin", "");
            if (without.contains(name)) continue;
            p.init(new PluginDescriptionFile(name, "standin"), new File(pluginsFolder, name), null);
            enable(p);
        }
    }

    public Server server() { return server; }

    /** Initialises and enables a plug-in the way the server does. */
    public void enable(JavaPlugin p, PluginDescriptionFile description, File jar) {
        p.init(description, new File(pluginsFolder, description.getName()), jar);
        plugin = p;
        enable(p);
    }

    private void enable(JavaPlugin p) {
        server.getPluginManager().addPlugin(p);
        try {
            p.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            p.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + p.getDescription().getName(), e);
        }
    }

    /** One server tick: console lines, scheduled tasks, then each world; records the tick's length. */
    public void tick() throws InterruptedException {
        long start = System.nanoTime();
        for (String line; (line = console.poll()) != null; ) {
            try {
                handle(line.strip().startsWith("tab ") ? line.stripLeading() : line.strip());
            } catch (RuntimeException e) {
                System.out.println("Error in '" + line + "': " + e);
            }
        }
        scheduler.tick();
        Thread.sleep(lag.getOrDefault("", 0L));
        WorldMsptTracker tracker = (WorldMsptTracker) server.getPluginManager().getPlugin("WorldMsptTracker");
        for (World w : server.getWorlds()) {
            long worldStart = System.nanoTime();
            Thread.sleep(lag.getOrDefault(w.getName(), 0L));
            w.refresh();
            if (tracker != null) tracker.record(w, System.nanoTime() - worldStart);
        }
        server.recordTick(System.nanoTime() - start);
    }

    public void console(String line) { console.add(line); }

    private void handle(String line) {
        String[] a = line.split(" ", -1);
        Player p = a.length > 1 ? server.players().get(a[1]) : null;
        switch (a[0]) {
            case "stop" -> running = false;
            case "tab" -> System.out.println(command(a[1]).tabComplete(CONSOLE, a[1], Arrays.copyOfRange(a, 2, a.length)));
            case "join" -> {
                World w = server.getWorld(a.length > 2 ? a[2] : "world");
                Player joined = new Player(a[1], new Location(w, 0.5, 64, 0.5, 0, 0));
                server.players().put(a[1], joined);
                server.getPluginManager().callEvent(new PlayerJoinEvent(joined));
            }
            case "quit" -> {
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                p.setOnline(false);
                server.players().remove(a[1]);
            }
            case "move" -> {
                World from = p.getWorld(), to = a.length > 4 ? server.getWorld(a[4]) : from;
                // No PlayerMoveEvent or PlayerTeleportEvent is fired, unlike a real move or
                // teleport on Paper; only a world change raises an event.
                p.setLocation(new Location(to, Double.parseDouble(a[2]), 64, Double.parseDouble(a[3]), p.getLocation().getYaw(), 0));
                if (to != from) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p, from));
            }
            case "look" -> {
                Location l = p.getLocation();
                p.setLocation(new Location(l.getWorld(), l.getX(), 64, l.getZ(), Float.parseFloat(a[2]), 0));
            }
            case "afk" -> ((Essentials) server.getPluginManager().getPlugin("Essentials")).getUser(p).setAfk(a[2].equals("on"));
            case "lag" -> lag.put(a.length > 2 ? a[2] : "", Long.parseLong(a[1]));
            case "papi" -> System.out.println(PlaceholderAPIPlugin.setPlaceholders(null, line.substring(5)));
            case "worlds" -> {
                for (World w : server.getWorlds()) {
                    System.out.println(w.getName() + " view=" + w.getViewDistance() + " sim=" + w.getSimulationDistance()
                            + " loaded=" + w.getLoadedChunks().length);
                    for (Player in : w.getPlayers()) {
                        System.out.println("  " + in.getName() + " at " + in.getLocation().getBlockX() + "," + in.getLocation().getBlockZ()
                                + " view=" + in.getViewDistance() + " sim=" + in.getSimulationDistance());
                    }
                }
            }
            default -> {
                PluginCommand c = command(a[0]);
                if (c == null) System.out.println("Unknown command. Lines: vdt, tab, join, quit, move, look, afk, lag, papi, worlds, stop");
                else c.execute(CONSOLE, a[0], Arrays.copyOfRange(a, 1, a.length));
            }
        }
    }

    private PluginCommand command(String label) { return plugin == null ? null : plugin.getCommand(label); }

    /** Usage: java -jar stand-in-server.jar PLUGIN.jar [--without PlaceholderAPI|Essentials|WorldMsptTracker]... */
    public static void main(String[] args) throws Exception {
        StreamHandler out = new StreamHandler(System.out, new Formatter() {
            @Override public String format(LogRecord r) {
                return String.format("[%1$tT %2$s]: [%3$s] %4$s%n", r.getMillis(), r.getLevel(), r.getLoggerName(), formatMessage(r))
                        + (r.getThrown() == null ? "" : r.getThrown() + "\n");
            }
        }) {
            @Override public synchronized void publish(LogRecord r) { super.publish(r); flush(); }
        };
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(out);

        File jar = new File(args[0]).getAbsoluteFile();
        List<String> argList = Arrays.asList(args);
        StandInServer standIn = new StandInServer(new File("."), argList);
        PluginDescriptionFile description;
        try (ZipFile zip = new ZipFile(jar); InputStream in = zip.getInputStream(zip.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        JavaPlugin p = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        standIn.enable(p, description, jar);

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) standIn.console(line);
            } catch (Exception ignored) {
            }
            standIn.console("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (standIn.running) {
            long start = System.nanoTime();
            standIn.tick();
            // A tick that overruns 50 ms is followed at once by the next, but lost time is never
            // made up, so the rate falls below 20 per second, unlike the vanilla loop, which
            // catches up.
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        // Only the loaded plug-in is disabled, the plug-ins enabled in the constructor stay
        // enabled and scheduled tasks are not cancelled, whereas Paper on shutdown disables every
        // plugin and cancels each one's tasks.
        p.setEnabled(false);
        System.exit(0);
    }

    /** The Bukkit scheduler: main-thread tasks run in tick(), async ones on a thread pool. */
    static final class Scheduler implements BukkitScheduler {
        private final class Task implements BukkitTask {
            final Plugin owner;
            final Runnable run;
            final long period;
            long due;
            volatile boolean cancelled;

            Task(Plugin owner, Runnable run, long delay, long period) {
                this.owner = owner;
                this.run = run;
                this.period = period;
                this.due = current + Math.max(delay, 1);
            }

            @Override public void cancel() { cancelled = true; }
        }

        private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
        private final ExecutorService async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Async task");
            t.setDaemon(true);
            return t;
        });
        private volatile long current;

        @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

        @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            Task t = new Task(plugin, task, delay, period);
            tasks.add(t);
            return t;
        }

        @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            Task t = new Task(plugin, task, 0, -1);
            async.execute(() -> { if (!t.cancelled) task.run(); });
            return t;
        }

        @Override public void cancelTasks(Plugin plugin) {
            // Async tasks never enter this queue, so this call does not reach them, while Bukkit's
            // cancelTasks also cancels a plugin's pending async tasks.
            tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); });
        }

        void tick() {
            current++;
            for (Task t : List.copyOf(tasks)) {
                if (t.cancelled || t.due > current) continue;
                // Only RuntimeException is caught, so an Error thrown by a task ends the tick
                // loop; Bukkit's scheduler catches any Throwable and logs it.
                try {
                    t.run.run();
                } catch (RuntimeException e) {
                    t.owner.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", e);
                }
                // A period of 0 runs the task once here, while Bukkit treats period 0 as every
                // tick; only a positive period repeats.
                if (t.period > 0) t.due = current + t.period; else t.cancel();
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
