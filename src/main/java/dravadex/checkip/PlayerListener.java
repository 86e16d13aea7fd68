/*
 * Checks each login against the IPs stored for the player's name, and rejects, records and bans
 * logins from any other address. A null list from the database means an error, and the player is
 * kicked only when kick-if-db-error is set. An empty list leaves the player unrestricted. The
 * handler runs at HIGHEST priority.
 */
package dravadex.checkip;

import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;

public class PlayerListener implements Listener {
    private Plugin plugin;
    private PluginSettings settings;
    private DatabaseConnection connection;

    private Logger log;
    private Lang lang;

    public PlayerListener(Plugin plugin, PluginSettings settings, DatabaseConnection connection, Logger log, Lang lang) {
        this.plugin = plugin;
        this.settings = settings;
        this.connection = connection;
        this.log = log;
        this.lang = lang;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent loginEvent) {
        String ip = loginEvent.getAddress().getHostAddress();
        String name = loginEvent.getPlayer().getName();
        String UUID = String.valueOf(loginEvent.getPlayer().getUniqueId());

        String validIPs[] = this.connection.getIPList(name);

        if (validIPs == null) {
            if (settings.isKickIfError())
                loginEvent.disallow(PlayerLoginEvent.Result.KICK_OTHER, this.lang.format("database-error"));
        }else{
            if (validIPs.length >= 1) {
                if (!this.matchIPList(ip, validIPs)) {
                    loginEvent.disallow(PlayerLoginEvent.Result.KICK_OTHER, this.lang.format("bad-ip"));

                    this.connection.addCheckFail(name, ip, UUID);

                    // The ban command is a format string whose first specifier receives the
                    // rejected IP; it runs as the console.
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), String.format(settings.banCommand, ip));
                }
            }
        }
    }

    private boolean matchIPList(String ip, String[] exprs){
        for (int i = 0; i < exprs.length; i++) {
            if(this.matchIP(ip, exprs[i])){
                return true;
            }
        }
        return false;
    }

    private boolean matchIP(String ip, String expr){
        int anyAt = expr.indexOf("%");
        if(anyAt >= 0){
            return ip.startsWith(expr.substring(0, anyAt));
        }else{
            return ip.equals(expr);
        }
    }
}
