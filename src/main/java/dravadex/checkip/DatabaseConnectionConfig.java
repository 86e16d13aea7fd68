package dravadex.checkip;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Database settings from the db section of config.yml.
 */
public class DatabaseConnectionConfig {
    protected String url;
    protected String username;
    protected String pass;
    protected String table_list;
    protected String table_error;

    /**
     * A key missing from the section leaves its field null; a null section throws here.
     */
    public void load(ConfigurationSection section){
        this.url = section.getString("url");
        this.username = section.getString("username");
        this.pass = section.getString("password");
        this.table_list = section.getString("table-list");
        this.table_error = section.getString("table-error");
    }
}
