// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;

    // What the host hands in before onLoad.
    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        // Unlike Bukkit's, this logger adds no plug-in name prefix.
        return Logger.getLogger(this.getClass().getSimpleName());
    }

    public File getDataFolder() {
        return this.dataFolder;
    }

    // A resource bundled with the plug-in, read from the classpath.
    public InputStream getResource(String filename) {
        return this.getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public Server getServer() {
        return this.server;
    }
}
