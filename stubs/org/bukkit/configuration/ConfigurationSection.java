// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    // A dotted path such as "options.ban-cmd" walks nested sections.
    Object get(String path);

    String getString(String path);

    boolean getBoolean(String path);

    ConfigurationSection getConfigurationSection(String path);

    // With deep set, nested paths such as "a.b" are given too.
    Set<String> getKeys(boolean deep);
}
