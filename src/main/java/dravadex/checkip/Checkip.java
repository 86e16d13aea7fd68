/*
 * Plugin entry point that wires configuration, messages, the database and the login listener
 * together. onLoad creates the logger and an empty Lang. onEnable then ensures the data folder
 * exists, reads config.yml into database and plugin settings, fills Lang from messages.yml, opens
 * the database connection and finally registers a PlayerListener. That order matters because the
 * listener keeps the settings, connection and Lang references it is given, so they must exist
 * before it is built. onDisable closes the shared connection.
 */
package dravadex.checkip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Checkip extends JavaPlugin {
    private DatabaseConnectionConfig dbConfig;
    private DatabaseConnection connection;
    private Logger log;
    private Lang lang;
    private PluginSettings settings;

    @Override
    public void onLoad() {
        super.onLoad();
        log = getLogger();
        lang = new Lang();
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Created before any config is read, so copyDefaultConfig can write default files into it.
        getDataFolder().mkdirs();
        loadConfig();
        loadMessages();
        initDBConnection();
        getServer().getPluginManager().registerEvents(new PlayerListener(this, settings, connection, log, lang), this);
    }

	
	@Override
	public void onDisable() {
        super.onDisable();
        this.connection.close();
	}

    protected void loadConfig(){
        Configuration config = this.loadConfigFrom("config.yml");

        //db settings
        this.dbConfig = new DatabaseConnectionConfig();
        this.dbConfig.load(config.getConfigurationSection("db"));

        //plugin settings
        String banCommand = config.getString("options.ban-cmd");
        boolean kickIfError = config.getBoolean("options.kick-if-db-error");
        this.settings = new PluginSettings(banCommand, kickIfError);
    }

    protected void loadMessages() {
        this.lang.loadMessages(loadConfigFrom("messages.yml"));
    }

    protected Configuration loadConfigFrom(String location){
        File configFile = new File(getDataFolder(), location);
        // When the file is missing, the bundled resource is copied out for later edits. This run
        // reads the resource from the jar directly, so the defaults still apply even if the copy
        // fails.
        if (!configFile.exists()){
            try {
                this.copyDefaultConfig(location);
            } catch (IOException e) {
                this.log.log(Level.WARNING, "Couldn't copy default config to " + configFile.getAbsolutePath(), e);
            }
            return this.loadDefaultConfigFrom(location);
        }
        return YamlConfiguration.loadConfiguration(configFile);
    }

    protected void copyDefaultConfig(String location) throws IOException{
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try{
            bis = new BufferedInputStream(this.getResource(location));
            fos = new FileOutputStream(new File(getDataFolder(), location));

            // Copies in 1 MiB chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buf = new byte[1048576];
            int len;
            while ((len = bis.read(buf)) > 0)
            {
                fos.write(buf, 0, len);
            }
        }finally{
            if (bis != null)
                bis.close();
            if(fos != null)
                fos.close();
        }
    }

    protected Configuration loadDefaultConfigFrom(String location){
        return YamlConfiguration.loadConfiguration(this.getResource(location));
    }

    protected void initDBConnection(){
        this.connection = new DatabaseConnection(log);
        this.connection.init(this.dbConfig);
    }
}
