/* Stand-in for WorldMsptTracker's WorldMsptSample: one world's average MSPT. */
package de.empireblocks.worldmspttracker.api;

import org.bukkit.World;

public record WorldMsptSample(World world, double mspt) {}
