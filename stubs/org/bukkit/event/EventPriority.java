// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
