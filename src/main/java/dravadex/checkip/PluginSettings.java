/*
 * Holds the ban command format string, which is filled with the rejected IP, and whether a
 * database error kicks the player.
 */
package dravadex.checkip;

public class PluginSettings {
    protected String banCommand;
    protected boolean kickIfError;

    public PluginSettings(String banCommand, boolean kickIfError) {
        this.banCommand = banCommand;
        this.kickIfError = kickIfError;
    }

    public String getBanCommand() {
        return banCommand;
    }

    public boolean isKickIfError(){
        return this.kickIfError;
    }
}
