/*
 * Tests single engine parts inside a running Harness: the tick-time statistics, the per-world time
 * share, the startup grace, scheduled profile switches, emergency relief during fast chunk
 * generation, the AFK view distance, resumable pre-generation and the diagnostics recorder. Some
 * tests build a part directly from a VdtConfig. Others reach the plugin's private engine and
 * config through field. The Harness supplies the server, and its recorded tick times are what the
 * parts read.
 */
package dev.welmetor.viewdistancetweaks.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.empireblocks.worldmspttracker.api.WorldMsptTracker;

import dev.welmetor.viewdistancetweaks.Harness;
import dev.welmetor.viewdistancetweaks.config.VdtConfig;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnginePartsTest {

    @TempDir
    Path dir;

    @Test
    void msptAverageStdDevAndTpsFromTickTimes() throws Exception {
        // The Harness is only needed for its server's tick recording; the tracker under test is
        // built separately from its own config.
        Harness h = new Harness(dir, Map.of("reactive-mode-settings.mspt-tracker-settings.collection-period", 4));
        VdtConfig config = new VdtConfig();
        config.collectionPeriod = 4;
        MsptTracker tracker = new MsptTracker(config);
        // Five samples enter a window of 4, so the first 500 ms sample drops out.
        for (double ms : new double[] {500, 40, 80, 40, 80}) {
            h.server.server().recordTick((long) (ms * 1_000_000));
            tracker.sample();
        }
        // The window holds 40, 80, 40 and 80: a mean of 60, each value 20 away from it (deviation
        // 20), and 1000 / 60 ≈ 16.67 TPS.
        assertEquals(60, tracker.getAverageMspt(), 1e-9);
        assertEquals(20, tracker.getMsptStdDev(), 1e-9);
        assertEquals(1000 / 60.0, tracker.getTps(), 1e-9);
    }

    @Test
    void perWorldShareAndWorstWorld() throws Exception {
        new Harness(dir, Map.of());
        // The nether's 300 ms out of 400 ms in total is a 75 % share, which also makes it the
        // worst world.
        WorldMsptTracker source = (WorldMsptTracker) Bukkit.getPluginManager().getPlugin("WorldMsptTracker");
        source.record(Bukkit.getWorld("world"), 100_000_000);
        source.record(Bukkit.getWorld("world_nether"), 300_000_000);
        assertEquals("world_nether 75", PlaceholderAPIPlugin.setPlaceholders(null,
                "%viewdistancetweaks_worst_world% %viewdistancetweaks_world_mspt_share_world_nether%"));
        // With no sources the share is -1, and rawMspt returns the fallback it was given, 7.0.
        PerWorldMsptTracker without = new PerWorldMsptTracker(null, null);
        assertEquals(-1, without.shareOf(Bukkit.getWorld("world")));
        assertEquals(7.0, without.rawMspt(Bukkit.getWorld("world"), 7.0));
    }

    @Test
    void startupGraceHoldsThenEnds() throws Exception {
        // The grace lasts 2 seconds, or 40 ticks at 20 ticks per second.
        Harness h = new Harness(dir, Map.of("startup-grace.duration-seconds", 2, "ticks-per-check", 1,
                "adjustment-mode", "reactive", "preload.enabled", false));
        World world = Bukkit.getWorld("world");
        h.ticks(39, 80);
        // After 39 lagging ticks, still within the grace, the distance is unchanged at 6.
        assertEquals(6, world.getViewDistance());
        h.ticks(10, 80);
        assertTrue(world.getViewDistance() < 6);
    }

    @Test
    void scheduleSwitchesProfileWhenItsMinuteComes() throws Exception {
        Harness h = new Harness(dir, Map.of("schedule.enabled", true));
        DistanceEngine engine = field(h, "engine");
        VdtConfig config = field(h, "config");
        // The list is set straight on the config; its second entry names a profile that does not
        // exist.
        config.scheduleEntries = List.of("18:00 event", "18:00 nosuch");
        engine.runSchedule(LocalDate.now(), LocalTime.of(17, 59));
        assertEquals("normal", config.activeProfile);
        // At 18:00 the "event" profile is active, and its world limit of 8 is in effect.
        engine.runSchedule(LocalDate.now(), LocalTime.of(18, 0));
        assertEquals("event", config.activeProfile);
        assertEquals(8, config.getSettings("world").maxViewDistance);
        config.applyProfile("normal", h.plugin.getLogger());
        // Within the same minute, the 18:00 entry does not switch back to "event" after the manual
        // change.
        engine.runSchedule(LocalDate.now(), LocalTime.of(18, 0, 30));
        assertEquals("normal", config.activeProfile);
    }

    @Test
    void fastGenerationTripsReliefWhichEndsWhenCalm() throws Exception {
        // A check every 100000 ticks never comes during this test, so the regular check does not
        // run and cannot lower the distance.
        Harness h = new Harness(dir, Map.of("startup-grace.enabled", false, "preload.enabled", false,
                "reactive-mode-settings.mspt-tracker-settings.collection-period", 20, "ticks-per-check", 100000));
        World world = Bukkit.getWorld("world");
        h.server.console("join Flyer");
        // The player jumps 200 blocks every 20 ticks, five times, so new chunks have to load fast.
        for (int i = 1; i <= 5; i++) {
            h.server.console("move Flyer " + i * 200 + " 0");
            h.ticks(20, 40);
        }
        assertEquals(8, world.getViewDistance());
        assertTrue(h.vdt("status").toString().contains("Emergency relief active in: world"));
        // Runs the full calm period plus one more second at 5 ms before checking that "world" is
        // back at 10.
        h.ticks(20 * EmergencyRelief.CALM_SECONDS + 20, 5);
        assertEquals(10, world.getViewDistance());
    }

    @Test
    void essentialsAfkPlayersGetTheAfkViewDistance() throws Exception {
        // After AFK is switched on, the player gets 2; after it is switched off, the player is
        // back at 10.
        Harness h = new Harness(dir, Map.of("startup-grace.enabled", false));
        h.server.console("join Idle");
        h.server.console("afk Idle on");
        h.ticks(25, 5);
        Player idle = h.server.server().players().get("Idle");
        assertEquals(2, idle.getViewDistance());
        h.server.console("afk Idle off");
        h.ticks(25, 5);
        assertEquals(10, idle.getViewDistance());
    }

    @Test
    void preGenerationResumesAfterRestartAndFinishes() throws Exception {
        // A radius of 5 covers 11 × 11 = 121 chunks. Ten ticks at 2 chunks per tick do about 20 of
        // them before the plugin is disabled.
        Harness h = new Harness(dir, Map.of("pre-generator.chunks-per-tick", 2));
        h.vdt("pregen", "start", "world", "5");
        h.ticks(10, 5);
        h.plugin.setEnabled(false);
        // The second Harness in the same folder must pick the run up where it stopped. Seventy
        // more ticks, room for 140 chunks, finish the rest.
        Harness again = new Harness(dir, Map.of());
        PreGenerator pregen = ((DistanceEngine) field(again, "engine")).preGenerator();
        assertEquals("world", pregen.world());
        assertTrue(pregen.processedCount() > 0 && pregen.processedCount() < 121);
        again.ticks(70, 5);
        assertFalse(pregen.isRunning());
        assertEquals(121, pregen.processedCount());
    }

    @Test
    void diagnosticsRecordSamples() throws Exception {
        Harness h = new Harness(dir, Map.of());
        // One tick past the sample interval gives at least one sample.
        h.ticks(DiagnosticsRecorder.SAMPLE_TICKS + 1, 12);
        Map<String, Object> snapshot = ((DistanceEngine) field(h, "engine")).diagnostics().snapshot();
        assertTrue(snapshot.get("samples").toString().contains("mspt=12.0"), snapshot.toString());
        // Exactly one "recorder started" action proves the recorder was started only once.
        assertEquals(1, ((List<?>) snapshot.get("actions")).stream().filter(a -> a.toString().endsWith(" recorder started")).count());
    }

    /**
     * Reads a private field of the plugin by reflection. The cast is unchecked, so a wrong type
     * fails only where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Harness h, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = h.plugin.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(h.plugin);
    }
}
