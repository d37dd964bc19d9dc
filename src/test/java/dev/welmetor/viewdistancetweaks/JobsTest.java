/*
 * Runs the whole plugin through Harness, each test in a fresh temporary folder. The tests check
 * the first start and profile commands, the upgrade of an old config, reactive and proactive
 * distance changes, placeholders, and commands with tab completion. Most tests share the FAST
 * overrides. Every distance assertion depends only on the tick times fed through Harness.ticks, so
 * the tests do not depend on real load.
 */
package dev.welmetor.viewdistancetweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welmetor.viewdistancetweaks.config.ConfigUpgrader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {

    @TempDir
    Path dir;

    /**
     * Grace and preload are off, every tick is a check, two passed checks allow an increase, and
     * averages cover 5 ticks. This lets distances reach their limits within a few dozen ticks.
     */
    private static final Map<String, Object> FAST = Map.of(
            "startup-grace.enabled", false, "ticks-per-check", 1, "passed-checks-for-increase", 2,
            "adjustment-mode", "reactive",
            "reactive-mode-settings.mspt-tracker-settings.collection-period", 5,
            "preload.enabled", false);

    @Test
    void firstStartWritesFilesAndProfileSwitchesAndSurvivesReload() throws Exception {
        // Empty overrides mean Harness writes nothing, so both files checked below must come from
        // the plugin's own first start.
        Harness h = new Harness(dir, Map.of());
        assertTrue(new File(h.dataFolder, "config.yml").isFile());
        assertTrue(new File(h.dataFolder, "messages.yml").isFile());
        assertTrue(h.vdt("profile", "event").get(0).contains("event is now active"));
        assertTrue(h.vdt("profile", "nope").get(0).contains("There is no profile nope"));
        // The status after the reload must still name "event", so an active profile survives a
        // reload.
        h.vdt("reload");
        List<String> status = h.vdt("status");
        assertTrue(status.get(0).contains("profile: event"), status.toString());
        // An unknown subcommand is answered with the usage text.
        assertTrue(h.vdt("bogus").get(0).contains("Usage"));
    }

    @Test
    void oldConfigIsUpgradedWithRetunedDefaultsAndOwnerValuesKept() throws Exception {
        Path file = dir.resolve("config.yml");
        // The owner's threshold is changed from 15 to 20 so that a value the owner set can be told
        // apart from an old default after the upgrade.
        String v3 = new String(getClass().getResourceAsStream("/config-history/config-v3.yml").readAllBytes())
                .replace("chunks-per-second-threshold: 15", "chunks-per-second-threshold: 20");
        Files.writeString(file, v3);
        String shipped = Files.readString(Path.of("target/classes/config.yml"));
        ConfigUpgrader.Result result = ConfigUpgrader.upgrade(file, shipped, 8);
        // A null failure means the upgrade went through.
        assertEquals(null, result.failure());
        // Lists the keys reported as retuned. After the upgrade, passed-checks-for-increase reads
        // 15, while the owner's threshold of 20 is kept.
        assertTrue(result.retuned().containsAll(List.of("ticks-per-check", "passed-checks-for-increase",
                "reactive-mode-settings.collection-period", "chunk-generation-safeguard.min-mspt")), result.retuned().toString());
        assertTrue(result.added().size() > 3, result.added().toString());
        YamlConfiguration upgraded = YamlConfiguration.loadConfiguration(file.toFile());
        assertEquals(15, upgraded.getInt("passed-checks-for-increase", 0));
        assertEquals(20, upgraded.getInt("chunk-generation-safeguard.chunks-per-second-threshold", 0));
        // The upgrade adds the update-notify section and removes the update-checker section.
        assertTrue(upgraded.isSet("update-notify.enabled") && !upgraded.isSet("update-checker"));
        assertTrue(upgraded.isSet("preload.enabled"));
        // The old file is kept beside the upgraded one as config.yml.bak.
        assertTrue(Files.exists(dir.resolve("config.yml.bak")));
    }

    @Test
    void reactiveLowersToMinimumsUnderLagAndRaisesToMaximums() throws Exception {
        Harness h = new Harness(dir, FAST);
        World world = Bukkit.getWorld("world");
        World nether = Bukkit.getWorld("world_nether");
        // Forty ticks at 80 ms bring both distances of "world" down to 2, which this test takes as
        // the minimum.
        h.ticks(40, 80);
        assertEquals(2, world.getViewDistance());
        assertEquals(2, world.getSimulationDistance());
        // Sixty ticks at 5 ms raise each world to its own limits: 12 and 10 in "world", 8 and 6 in
        // "world_nether".
        h.ticks(60, 5);
        assertEquals(12, world.getViewDistance());
        assertEquals(10, world.getSimulationDistance());
        assertEquals(8, nether.getViewDistance());
        assertEquals(6, nether.getSimulationDistance());
    }

    @Test
    void prioritizedSimulationGoesFirstAndBigOvershootDropsFaster() throws Exception {
        // A collection period of 1 makes each tick's time count on its own. The step cap of 3
        // bounds how fast a large overshoot lowers the distances.
        Harness h = new Harness(dir, Map.of("startup-grace.enabled", false, "ticks-per-check", 1, "adjustment-mode", "reactive",
                "reactive-mode-settings.mspt-tracker-settings.collection-period", 1, "preload.enabled", false,
                "reactive-mode-settings.prioritize-simulation-distance", true, "reactive-mode-settings.max-decrease-step", 3));
        World world = Bukkit.getWorld("world");
        h.ticks(2, 70);  // 25 over the threshold with a band of 15: one step of 2, simulation only
        assertEquals(10, world.getViewDistance());
        assertEquals(8, world.getSimulationDistance());
        // The steps total 11. Simulation goes from 8 to 2 and takes 6 of them; view goes from 10
        // to 5 and takes the other 5.
        h.ticks(4, 200);  // steps 2, 3, 3, 3 (capped): simulation reaches 2, view takes the rest
        assertEquals(5, world.getViewDistance());
        assertEquals(2, world.getSimulationDistance());
    }

    @Test
    void unsteadyMsptHoldsIncreasesAndForeignChangesAreLeftAlone() throws Exception {
        Harness h = new Harness(dir, FAST);
        World world = Bukkit.getWorld("world");
        // Twenty lagging ticks first bring "world" down to 2.
        h.ticks(20, 80);
        // The ticks alternate between 1 and 25 ms, which averages 13 ms but swings widely; the
        // distance must stay at 2.
        for (int i = 0; i < 30; i++) h.ticks(1, i % 2 == 0 ? 1 : 25);
        assertEquals(2, world.getViewDistance());
        // This change comes from outside the plugin. The lag that follows must leave the distance
        // at 5.
        world.setViewDistance(5);
        h.ticks(20, 80);
        assertEquals(5, world.getViewDistance());
        // After a reload, the same lag brings "world" back down to 2.
        h.vdt("reload");
        h.ticks(20, 80);
        assertEquals(2, world.getViewDistance());
    }

    @Test
    void proactiveLowersUntilChunkCountsFitTargets() throws Exception {
        // FAST is immutable (Map.of), so it is copied into a HashMap before the proactive keys are
        // added.
        Map<String, Object> o = new java.util.HashMap<>(FAST);
        o.put("adjustment-mode", "proactive");
        o.put("proactive-mode-settings.global-ticking-chunk-count-target", 400);
        o.put("proactive-mode-settings.global-non-ticking-chunk-count-target", 600);
        Harness h = new Harness(dir, o);
        // The four players stand at 0, 2000, 4000 and 6000, so each one loads a separate area and
        // the chunk counts add up.
        for (int i = 0; i < 4; i++) {
            h.server.console("join P" + i);
            h.server.console("move P" + i + " " + (i * 2000) + " 0");
        }
        h.ticks(80, 5);
        String counts = PlaceholderAPIPlugin.setPlaceholders(null,
                "%viewdistancetweaks_ticking_chunk_count% %viewdistancetweaks_nonticking_chunk_count%");
        String[] c = counts.split(" ");
        // Both counts, read through the placeholders, must be within their targets, and "world"
        // must have been lowered below 12.
        assertTrue(Integer.parseInt(c[0]) <= 400 && Integer.parseInt(c[1]) <= 600, counts);
        assertTrue(Bukkit.getWorld("world").getViewDistance() < 12);
    }

    @Test
    void placeholdersAnswerThroughThePlaceholderApiStandIn() throws Exception {
        new Harness(dir, FAST);
        String out = PlaceholderAPIPlugin.setPlaceholders(null,
                "%viewdistancetweaks_view_distance_world% %viewdistancetweaks_mode% %viewdistancetweaks_nope%");
        // An unknown placeholder is returned untouched. "world" still has its starting view
        // distance of 10, and the mode is reactive from FAST.
        assertEquals("10 reactive %viewdistancetweaks_nope%", out);
    }

    @Test
    void commandsAndTabCompletion() throws Exception {
        Harness h = new Harness(dir, FAST);
        // Only the three subcommands that start with "p" are offered, in this order.
        assertEquals(List.of("profile", "preset", "pregen"), h.plugin.getCommand("vdt").tabComplete(null, "vdt", new String[] {"p"}));
        assertTrue(h.vdt("preset", "performance-first").get(0).contains("performance-first"));
        // Applying the preset writes 8 as the default maximum view distance into the plugin's
        // config.
        assertEquals(8, h.plugin.getConfig().getInt("world-settings.default.view-distance.max-view-distance", 0));
        assertTrue(h.vdt("preset", "huge").get(0).contains("There is no preset huge"));
        // The next three lines check the error answers for an unknown world, a radius that is not
        // a whole number, and a stop with no run going.
        assertTrue(h.vdt("pregen", "start", "nowhere", "3").get(0).contains("There is no world nowhere"));
        assertTrue(h.vdt("pregen", "start", "world", "x").get(0).contains("x is not a whole number"));
        assertTrue(h.vdt("pregen", "stop").get(0).contains("No pre-generation"));
    }
}
