/*
 * /vdt: status, reload, profile NAME, preset NAME, pregen start WORLD RADIUS | stop | status,
 * report, update [install]. Answers come from Messages; wrong or missing arguments get a usage or
 * error text. The tab completer offers subcommands, then profile, preset and world names.
 */
package dev.welmetor.viewdistancetweaks.command;

import dev.welmetor.viewdistancetweaks.ViewDistanceTweaks;
import dev.welmetor.viewdistancetweaks.config.ConfigPresets;
import dev.welmetor.viewdistancetweaks.config.Messages;
import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.DistanceEngine;
import dev.welmetor.viewdistancetweaks.engine.MsptTracker;
import dev.welmetor.viewdistancetweaks.engine.PreGenerator;
import dev.welmetor.viewdistancetweaks.integration.AutoUpdater;
import dev.welmetor.viewdistancetweaks.integration.UpdateChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Runs /vdt and its tab completion. Each subcommand is handed to the config, engine,
 * pre-generator, report or update part it was given, and every reply is a Messages text chosen by
 * key.
 */
public final class VdtCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-argument choices the tab completer offers; onCommand's switch matches
     * the same words after lower-casing the argument.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "reload", "profile", "preset", "pregen", "report", "update");

    private final ViewDistanceTweaks plugin;
    private final VdtConfig config;
    private final Messages messages;
    private final MsptTracker msptTracker;
    private final DistanceEngine engine;
    private final UpdateChecker updateChecker;
    private final AutoUpdater autoUpdater;

    public VdtCommand(ViewDistanceTweaks plugin, VdtConfig config, Messages messages, MsptTracker msptTracker,
                      DistanceEngine engine, UpdateChecker updateChecker, AutoUpdater autoUpdater) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.msptTracker = msptTracker;
        this.engine = engine;
        this.updateChecker = updateChecker;
        this.autoUpdater = autoUpdater;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument the subcommand is the empty string, which no case matches, so the
        // sender gets the usage text; lower-casing makes "STATUS" and "status" the same
        // subcommand.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        switch (sub) {
            case "status" -> status(sender);
            case "reload" -> {
                // The configuration is reloaded first, then clearContested empties both the
                // contested set and the engine's remembered distances, so every world's current
                // distances are accepted again.
                plugin.reloadConfiguration();
                engine.clearContested();
                sender.sendMessage(messages.get("reloaded"));
            }
            case "profile" -> profile(sender, args);
            case "preset" -> preset(sender, args);
            case "pregen" -> pregen(sender, args);
            case "report" -> {
                // The sending text names the configured report URL before the upload starts.
                sender.sendMessage(messages.get("report-sending", config.reportUrl));
                // send() completes later; the reply is passed to the scheduler's global runner
                // instead of being sent from the completion callback, and ok picks report-sent or
                // report-failed.
                plugin.reports().send().thenAccept(ok -> plugin.scheduler().runGlobal(
                        () -> sender.sendMessage(messages.get(ok ? "report-sent" : "report-failed"))));
            }
            // Only a second argument equal to "install" in any case asks for installation; a
            // missing or different second argument only checks.
            case "update" -> update(sender, args.length > 1 && args[1].equalsIgnoreCase("install"));
            default -> sender.sendMessage(messages.get("usage"));
        }
        // Returning true in every case means Bukkit never adds its own usage line; every wrong
        // input is answered by one of the texts above.
        return true;
    }

    private void status(CommandSender sender) {
        // The header fills {0} with the mode, {1} with whether the plugin is enabled and {2} with
        // the active profile.
        sender.sendMessage(messages.get("status-header", config.adjustmentMode, config.pluginEnabled, config.activeProfile));
        // The three figures are formatted to two decimals before substitution, so 23.456 is shown
        // as "23.46".
        sender.sendMessage(messages.get("status-mspt", String.format("%.2f", msptTracker.getAverageMspt()),
                String.format("%.2f", msptTracker.getTps()), String.format("%.2f", msptTracker.getMsptStdDev())));
        for (World world : Bukkit.getWorlds()) {
            // countChunks returns {ticking, non-ticking} already multiplied by the world's
            // chunk-weight, so these are weighted counts rather than raw numbers of loaded chunks.
            int[] counts = engine.countChunks(world, config.getSettings(world.getName()));
            sender.sendMessage(messages.get("status-world", world.getName(), world.getViewDistance(),
                    world.getSimulationDistance(), counts[0], counts[1]));
        }
        // graceSecondsLeft rounds up, so this line appears while even one tick of grace remains.
        if (engine.graceSecondsLeft() > 0) sender.sendMessage(messages.get("status-grace", engine.graceSecondsLeft()));
        // The relief line appears only when at least one world has emergency relief engaged.
        if (!engine.emergencyRelief().activeWorlds().isEmpty()) {
            sender.sendMessage(messages.get("status-relief", String.join(", ", engine.emergencyRelief().activeWorlds())));
        }
        PreGenerator pregen = engine.preGenerator();
        // Progress is reported only while a pre-generation run is going.
        if (pregen.isRunning()) {
            sender.sendMessage(messages.get("pregen-status", pregen.world(), pregen.processedCount(), pregen.totalChunks()));
        }
    }

    private void profile(CommandSender sender, String[] args) {
        // The name list is built once for both the usage and the unknown-profile reply, and it
        // always starts with "normal".
        String names = String.join(", ", config.profileNames());
        if (args.length < 2) {
            sender.sendMessage(messages.get("profile-usage", names));
        } else if (config.applyProfile(args[1], plugin.getLogger())) {
            sender.sendMessage(messages.get("profile-set", args[1]));
        } else {
            sender.sendMessage(messages.get("profile-unknown", args[1], names));
        }
    }

    private void preset(CommandSender sender, String[] args) {
        // Preset names come from the keys of ConfigPresets.PRESETS. The lookup below uses the
        // lower-cased argument.
        String names = String.join(", ", ConfigPresets.PRESETS.keySet());
        // The lookup runs only when a name was given. The null for a missing argument is never
        // read, because the first branch handles that case.
        Map<String, Object> preset = args.length < 2 ? null : ConfigPresets.PRESETS.get(args[1].toLowerCase());
        if (args.length < 2) {
            sender.sendMessage(messages.get("preset-list", names));
        } else if (preset == null) {
            sender.sendMessage(messages.get("preset-unknown", args[1], names));
        } else {
            // Every path and value of the preset is written into the plugin's config and saved
            // before reloadConfiguration runs. The reply repeats the lower-cased name.
            preset.forEach((path, value) -> plugin.getConfig().set(path, value));
            plugin.saveConfig();
            plugin.reloadConfiguration();
            sender.sendMessage(messages.get("preset-applied", args[1].toLowerCase()));
        }
    }

    private void pregen(CommandSender sender, String[] args) {
        PreGenerator pregen = engine.preGenerator();
        String action = args.length < 2 ? "" : args[1].toLowerCase();
        // A start needs a world and a radius, as in "pregen start world 50". A start with fewer
        // arguments matches none of the later branches and gets the usage text.
        if (action.equals("start") && args.length >= 4) {
            World world = Bukkit.getWorld(args[2]);
            // parsePositive returns -1 for text that is not a number and passes zero or negative
            // numbers through unchanged, so the radius check below catches both.
            int radius = parsePositive(args[3]);
            // The world is checked before the radius, so when both are wrong only the
            // unknown-world text is sent.
            if (world == null) {
                sender.sendMessage(messages.get("unknown-world", args[2]));
            } else if (radius <= 0) {
                sender.sendMessage(messages.get("not-a-number", args[3]));
            } else if (!pregen.start(world, radius)) {
                sender.sendMessage(messages.get("pregen-busy", pregen.world()));
            } else {
                sender.sendMessage(messages.get("pregen-started", world.getName(), pregen.totalChunks()));
            }
        } else if ((action.equals("stop") || action.equals("status")) && !pregen.isRunning()) {
            sender.sendMessage(messages.get("pregen-idle"));
        } else if (action.equals("stop")) {
            // The stopped text reads the generator's world and counts after stop() has been
            // called.
            pregen.stop();
            sender.sendMessage(messages.get("pregen-stopped", pregen.world(), pregen.processedCount(), pregen.totalChunks()));
        } else if (action.equals("status")) {
            sender.sendMessage(messages.get("pregen-status", pregen.world(), pregen.processedCount(), pregen.totalChunks()));
        } else {
            sender.sendMessage(messages.get("pregen-usage"));
        }
    }

    /**
     * Returns the parsed int, or -1 for any text Integer.parseInt rejects, including empty text
     * and numbers outside the int range.
     */
    private static int parsePositive(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void update(CommandSender sender, boolean install) {
        sender.sendMessage(messages.get("update-checking"));
        // The check and any install run through runAsync; the finished text is then handed to
        // runGlobal to be sent.
        plugin.scheduler().runAsync(() -> {
            updateChecker.checkForUpdates();
            String text;
            // When no newer version exists, the "none" text is sent even if install was asked for.
            if (!updateChecker.isNewerAvailable()) {
                text = messages.get("update-none", updateChecker.currentVersion());
            } else if (!install) {
                text = messages.get("update-available", updateChecker.currentVersion(), updateChecker.getLatestVersion());
            } else {
                AutoUpdater.Result result = autoUpdater.run(plugin.pluginJar());
                autoUpdater.logResult(result);
                // The install text shows the result's detail when there is one, otherwise the
                // version.
                text = messages.get("update-install", result.status(), result.detail() == null ? result.version() : result.detail());
            }
            plugin.scheduler().runGlobal(() -> sender.sendMessage(text));
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The options depend on the argument count: one gives the subcommands, two depends on the
        // subcommand, three gives world names only after "pregen start", and more gives nothing.
        List<String> options = switch (args.length) {
            case 1 -> SUBCOMMANDS;
            case 2 -> switch (args[0].toLowerCase()) {
                case "profile" -> config.profileNames();
                case "preset" -> List.copyOf(ConfigPresets.PRESETS.keySet());
                case "pregen" -> List.of("start", "stop", "status");
                case "update" -> List.of("install");
                default -> List.of();
            };
            case 3 -> args[0].equalsIgnoreCase("pregen") && args[1].equalsIgnoreCase("start")
                    ? Bukkit.getWorlds().stream().map(World::getName).toList() : List.of();
            default -> List.<String>of();
        };
        List<String> matches = new ArrayList<>();
        // The last argument is the word being typed; when it is empty, every option matches.
        String typed = args[args.length - 1].toLowerCase();
        for (String option : options) {
            // Matching is a case-insensitive prefix test, so "pr" offers profile, preset and
            // pregen.
            if (option.toLowerCase().startsWith(typed)) matches.add(option);
        }
        return matches;
    }
}
