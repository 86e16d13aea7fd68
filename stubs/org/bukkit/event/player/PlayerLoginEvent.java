// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {
    public enum Result {
        ALLOWED, KICK_OTHER
    }

    private final Player player;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    /**
     * Unlike Bukkit's, this constructor takes no hostname.
     */
    public PlayerLoginEvent(Player player, InetAddress address) {
        this.player = player;
        this.address = address;
    }

    public Player getPlayer() {
        return this.player;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public Result getResult() {
        return this.result;
    }

    public String getKickMessage() {
        return this.kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
