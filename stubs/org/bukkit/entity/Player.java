// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.entity;

import java.util.UUID;

public interface Player {
    String getName();

    UUID getUniqueId();
}
