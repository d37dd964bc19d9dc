/*
 * Each call to tick counts toward the configured interval, and then, unless average MSPT or free
 * memory calls for a pause, splits one shared chunk-request budget across the online players and
 * schedules each player's work on that player's region thread. There, preloadFor compares the
 * current location with the one stored in lastSeen on the previous cycle, turns the difference
 * into a direction, and walks up to the lookahead count of chunks along it. Each chunk request is
 * scheduled on the region that owns the chunk. Unused reservations flow back into the shared pool.
 * lastSeen is the only per-player state, and forget and clear drop it so that the next sample
 * starts a fresh vector.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.util.MemoryMonitor;
import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Predictive chunk pre-loading: estimates each player's movement vector and
 * asks the server to load (optionally generate) the chunks they are heading
 * towards.
 *
 * Uses Paper's asynchronous chunk API. Pre-loading pauses for a cycle while
 * the average MSPT is above the configured limit or the memory safeguard trips.
 */
public final class VectorPreloader {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    /**
     * runForPlayerNow reports through its boolean result whether it took the task, and tick
     * depends on that to return unused budget.
     */
    private final SchedulerAdapter scheduler;

    /** Last seen location per player, used to derive the movement vector. */
    private final Map<UUID, Location> lastSeen = new ConcurrentHashMap<>();

    /** Ticks since the last pre-load cycle. */
    private int tickCounter = 0;

    /** Set when the async chunk API turns out to be unavailable; stops retrying. */
    private volatile boolean apiUnavailable = false;

    /** One-shot guard: the first transient chunk-request failure is logged, later ones are suppressed. */
    private final AtomicBoolean warnedTransient = new AtomicBoolean();

    public VectorPreloader(JavaPlugin plugin, VdtConfig config,
                           MsptTracker msptTracker, SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.scheduler = scheduler;
    }

    /**
     * Cheap: does nothing unless pre-loading is enabled and the configured
     * tick interval has elapsed.
     */
    public void tick() {
        // apiUnavailable is only ever set to true, so once the async API has been found missing,
        // every later tick of this instance returns here.
        if (!config.preloadEnabled || apiUnavailable) {
            return;
        }

        tickCounter++;
        // Math.max makes an interval of 0 or below behave like 1, which means a cycle on every
        // tick; with an interval of 20, the cycle runs on every 20th call.
        if (tickCounter < Math.max(config.preloadTickInterval, 1)) {
            return;
        }
        tickCounter = 0;

        if (msptTracker.getAverageMspt() > config.preloadPauseAboveMspt) {
            // Clearing the samples means the next active cycle only records positions, so no
            // vector is ever built from two samples taken more than one interval apart, which
            // would inflate the speed.
            lastSeen.clear();
            return;
        }

        if (config.memorySafeguardEnabled
                && MemoryMonitor.freePercent() < config.memoryMinFreePercent) {
            lastSeen.clear();
            return;
        }

        // One shared budget per cycle. Each player consumes a share of it on
        // their own region thread, since Player methods must be called from
        // the region that owns the player.
        AtomicInteger pool = new AtomicInteger(config.preloadMaxChunksPerCycle);

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player asks for lookahead chunks; with a pool of 10 and a lookahead of 4, and
            // no refunds arriving in between, the shares are 4, 4 and 2, and the fourth player gets
            // none. A player without a share loses the sample, which would span several intervals.
            int share = reserve(pool, config.preloadLookaheadChunks);
            if (share <= 0) {
                lastSeen.remove(player.getUniqueId());
                continue;
            }
            // own is the player's private counter; preloadFor decrements it, and getAndSet(0)
            // empties it, so whatever is left goes back to pool once.
            AtomicInteger own = new AtomicInteger(share);
            boolean accepted = scheduler.runForPlayerNow(player, () -> {
                try {
                    // A player who left between scheduling and running makes no requests, but the
                    // finally block still refunds the full share.
                    if (player.isOnline()) {
                        preloadFor(player, own);
                    }
                } finally {
                    pool.addAndGet(own.getAndSet(0)); // refund whatever wasn't used
                }
            });
            // A rejected task never runs its finally block, so the reservation is returned here
            // instead, and the sample is dropped as for a player without a share.
            if (!accepted) {
                pool.addAndGet(own.getAndSet(0));
                lastSeen.remove(player.getUniqueId());
            }
        }
    }

    /** Takes up to {@code want} requests out of the shared pool; 0 when drained. */
    private static int reserve(AtomicInteger pool, int want) {
        // This is a compare-and-set loop: it reads the pool, tries to take min(current, want), and
        // retries if another thread changed the pool in between, so two reservations never spend
        // the same units. With a pool of 3 and want of 4, the pool becomes 0 and 3 is returned.
        int current;
        do {
            current = pool.get();
            if (current <= 0) {
                return 0;
            }
        } while (!pool.compareAndSet(current, current - Math.min(current, want)));
        return Math.min(current, want);
    }

    /** Runs on the player's region thread; only consumes from its own reservation. */
    private void preloadFor(Player player, AtomicInteger budget) {
        Location now = player.getLocation();
        // put stores a copy of the location and hands back the sample from the previous cycle in a
        // single step, so later changes to now do not alter the stored sample.
        Location previous = lastSeen.put(player.getUniqueId(), now.clone());
        if (previous == null) {
            return; // first sighting; need two samples to compute a vector
        }
        // Samples from different or unloaded worlds cannot be compared; the new location is
        // already stored, so the next cycle measures from within the new world.
        if (!previous.isWorldLoaded() || !now.getWorld().equals(previous.getWorld())) {
            return;
        }

        // This gives blocks per tick, assuming one interval passed between samples: 40 blocks of
        // 3D distance over an interval of 20 gives 2.0.
        double speed = previous.distance(now) / Math.max(config.preloadTickInterval, 1);
        if (speed < config.preloadMinSpeed) {
            return; // not moving meaningfully; nothing to predict
        }

        // Normalised movement direction.
        Vector direction = now.toVector().subtract(previous.toVector());
        // This guards normalize against a near-zero displacement, which is possible when the
        // minimum speed is configured as 0.
        if (direction.lengthSquared() < 1.0e-6) {
            return;
        }
        direction.normalize();

        // Optionally blend in the horizontal facing direction so turning towards
        // a path starts loading before movement actually follows it.
        if (config.preloadBlendLookDirection) {
            Vector look = now.getDirection();
            look.setY(0);
            if (look.lengthSquared() > 1.0e-6) {
                // The facing direction is added at half weight and the sum is renormalised, so
                // movement still dominates. Moving along +X while looking along +Z gives about
                // (0.89, 0, 0.45).
                direction.add(look.normalize().multiply(0.5)).normalize();
            }
        }

        World world = now.getWorld();
        // Shifting right by 4 is a floor division by 16, so negative coordinates land in the right
        // chunk; block -1 is in chunk -1.
        int originChunkX = now.getBlockX() >> 4;
        int originChunkZ = now.getBlockZ() >> 4;

        int lastX = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;

        // Request chunks along the predicted path: 1..N chunks ahead, skipping repeats.
        for (int ahead = 1; ahead <= config.preloadLookaheadChunks && budget.get() > 0; ahead++) {
            // Only X and Z are used, so a mostly vertical direction such as (0.1, 0.99, 0.1)
            // rounds to offset (0, 0) for the first four steps. Only the first of those is
            // requested, and the repeats consume no budget.
            int cx = originChunkX + (int) Math.round(direction.getX() * ahead);
            int cz = originChunkZ + (int) Math.round(direction.getZ() * ahead);
            if (cx == lastX && cz == lastZ) {
                continue;
            }
            lastX = cx;
            lastZ = cz;

            // Another request may have set apiUnavailable meanwhile, and once it is set no further
            // requests are queued.
            if (apiUnavailable) {
                return;
            }
            request(world, cx, cz);
            // Budget is counted when the request is scheduled, not when the chunk finishes
            // loading.
            budget.decrementAndGet();
        }
    }

    private void request(World world, int chunkX, int chunkZ) {
        // The chunk request runs on the region that owns the target chunk,
        // which may differ from the region we're currently on.
        scheduler.runForChunk(world, chunkX, chunkZ, () -> requestNow(world, chunkX, chunkZ));
    }

    private void requestNow(World world, int chunkX, int chunkZ) {
        try {
            // Non-blocking async load/generation; result is ignored.
            world.getChunkAtAsync(chunkX, chunkZ, config.preloadAllowGeneration);
        } catch (NoSuchMethodError | UnsupportedOperationException e) {
            // A missing method and UnsupportedOperationException are treated as permanent: tick
            // and preloadFor both check this flag and stop.
            apiUnavailable = true;
            plugin.getLogger().warning("Predictive pre-loading needs Paper's async chunk API ("
                    + e.getClass().getSimpleName() + ") - the feature is now off for this session.");
        } catch (Throwable t) {
            // Other failures are only logged once per session.
            if (warnedTransient.compareAndSet(false, true)) {
                plugin.getLogger().warning("Predictive pre-loading could not request chunk "
                        + chunkX + "," + chunkZ + " (" + t + "). Skipping this cycle; further"
                        + " occurrences of this kind are not logged.");
            }
        }
    }

    /** Removes state for a player so a fresh vector is computed on rejoin. */
    public void forget(UUID playerId) {
        lastSeen.remove(playerId);
    }

    /**
     * Drops every stored sample, so each player's next cycle only records a position.
     */
    public void clear() {
        lastSeen.clear();
    }
}
