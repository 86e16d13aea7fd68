// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
