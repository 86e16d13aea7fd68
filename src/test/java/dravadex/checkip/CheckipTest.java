package dravadex.checkip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.event.player.PlayerLoginEvent.Result.ALLOWED;
import static org.bukkit.event.player.PlayerLoginEvent.Result.KICK_OTHER;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.ExampleHost;

/**
 * Runs Checkip on the stand-in host against the MariaDB that the bundled config.yml names.
 */
class CheckipTest {
    /**
     * Must equal the plug-in's default text for a refused address, since most tests leave
     * messages.yml to the bundled default.
     */
    private static final String BAD_IP = "You can't log in with this name from this address.";
    // The plug-in's connections: all of its user's but the test's own.
    private static final String PLUGIN_CONNECTIONS = " FROM information_schema.PROCESSLIST WHERE USER = 'checkip' AND ID <> CONNECTION_ID()";

    /**
     * A new empty folder for each test, so every enable is a first one unless the test writes
     * files into it beforehand.
     */
    @TempDir
    File dataFolder;

    private final List<String> commands = new ArrayList<String>();
    // Keeps the console commands instead of printing them.
    private final ExampleHost host = new ExampleHost() {
        @Override
        public boolean dispatchCommand(CommandSender sender, String commandLine) {
            commands.add(commandLine);
            return true;
        }
    };
    private Connection db;

    @BeforeEach
    void openDatabase() throws SQLException {
        DatabaseConnectionConfig config = new DatabaseConnectionConfig();
        // Reads the bundled config.yml, not the data folder's, so the test connects where the
        // plug-in's defaults point.
        config.load(YamlConfiguration.loadConfiguration(this.getClass().getResourceAsStream("/config.yml")).getConfigurationSection("db"));
        this.db = DriverManager.getConnection(config.url, config.username, config.pass);
        // Each test starts with no tables, and enabling the plug-in must create them. An
        // unreachable database fails every test here.
        this.db.createStatement().executeUpdate("DROP TABLE IF EXISTS checkip_list, checkip_errors");
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        this.db.close();
    }

    @Test
    void firstEnableCopiesDefaultFilesAndCreatesTables() throws Exception {
        JavaPlugin plugin = this.host.enable(this.dataFolder);
        assertTrue(new File(this.dataFolder, "config.yml").isFile());
        assertTrue(new File(this.dataFolder, "messages.yml").isFile());
        assertEquals(2, this.count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
                + " AND TABLE_NAME IN ('checkip_list', 'checkip_errors')"));
        plugin.onDisable();
    }

    @Test
    void loginFromARecordedAddressOrOfAnUnrecordedNameIsAllowed() throws Exception {
        JavaPlugin plugin = this.enableWithList();
        assertEquals(ALLOWED, this.host.login("alice", "10.0.0.1").getResult());
        // Bob's entry '10.1.%' admits addresses that begin with 10.1., such as 10.1.7.3.
        assertEquals(ALLOWED, this.host.login("bob", "10.1.7.3").getResult());
        // Carol has no row, so any address is let in.
        assertEquals(ALLOWED, this.host.login("carol", "10.9.9.9").getResult());
        assertEquals(0, this.count("SELECT COUNT(*) FROM checkip_errors"));
        assertTrue(this.commands.isEmpty());
        plugin.onDisable();
    }

    @Test
    void loginFromAnotherAddressIsRefusedRecordedAndBanned() throws Exception {
        JavaPlugin plugin = this.enableWithList();
        PlayerLoginEvent event = this.host.login("alice", "10.0.0.2");
        assertEquals(KICK_OTHER, event.getResult());
        assertEquals(BAD_IP, event.getKickMessage());
        // Exactly one console command: the ban for the refused address only.
        assertEquals(List.of("ban-ip 10.0.0.2"), this.commands);
        ResultSet row = this.db.createStatement().executeQuery("SELECT * FROM checkip_errors");
        assertTrue(row.next());
        assertEquals("alice", row.getString("name"));
        assertEquals("10.0.0.2", row.getString("ip"));
        // The offline-mode UUID that the host derives from the name.
        assertEquals(event.getPlayer().getUniqueId().toString(), row.getString("UUID"));
        assertNotNull(row.getTimestamp("date"));
        // A prefix entry lets in only the addresses that start with it.
        assertEquals(KICK_OTHER, this.host.login("bob", "10.2.0.1").getResult());
        plugin.onDisable();
    }

    @Test
    void unreachableDatabaseRefusesOnlyWhenSetWithTheOwnersMessage() throws Exception {
        String config = new String(this.getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("localhost:3306", "localhost:1");
        // Relies on the bundled file holding exactly this text; otherwise nothing changes and the
        // login is allowed.
        this.write("config.yml", config.replace("kick-if-db-error: false", "kick-if-db-error: true"));
        this.write("messages.yml", "database-error: Checks are down, come back later\n");
        JavaPlugin plugin = this.host.enable(this.dataFolder);
        PlayerLoginEvent event = this.host.login("alice", "10.0.0.1");
        assertEquals(KICK_OTHER, event.getResult());
        assertEquals("Checks are down, come back later", event.getKickMessage());
        // Nothing was opened, and disabling still ends cleanly.
        plugin.onDisable();

        // Still port 1, but with the flag back to false an unreachable database lets logins
        // through. A new host keeps the first plug-in's listener out.
        this.write("config.yml", config);
        ExampleHost otherHost = new ExampleHost();
        plugin = otherHost.enable(this.dataFolder);
        assertEquals(ALLOWED, otherHost.login("alice", "10.0.0.1").getResult());
        plugin.onDisable();
    }

    @Test
    void lostConnectionIsOpenedAgainOnTheNextLookup() throws Exception {
        JavaPlugin plugin = this.enableWithList();
        ResultSet ids = this.db.createStatement().executeQuery("SELECT ID" + PLUGIN_CONNECTIONS);
        // Ending every plug-in connection stands for a dropped link; the refusal recorded below
        // proves a new one was opened.
        while (ids.next())
            this.db.createStatement().execute("KILL " + ids.getLong(1));
        assertEquals(KICK_OTHER, this.host.login("alice", "10.0.0.2").getResult());
        assertEquals(1, this.count("SELECT COUNT(*) FROM checkip_errors"));
        plugin.onDisable();
    }

    @Test
    void disableClosesTheConnection() throws Exception {
        JavaPlugin plugin = this.host.enable(this.dataFolder);
        this.awaitPluginConnections(1);
        plugin.onDisable();
        this.awaitPluginConnections(0);
    }

    @Test
    void connectionThatCannotBeSetUpIsReleased() throws Exception {
        // Connecting works, but with no database in the url the tables can't be created.
        String config = new String(this.getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        this.write("config.yml", config.replace("localhost:3306/checkip", "localhost:3306/"));
        JavaPlugin plugin = this.host.enable(this.dataFolder);
        this.host.login("alice", "10.0.0.1");
        // A connection whose table setup failed must be closed, leaving none open.
        this.awaitPluginConnections(0);
        plugin.onDisable();
    }

    private JavaPlugin enableWithList() throws Exception {
        JavaPlugin plugin = this.host.enable(this.dataFolder);
        this.db.createStatement().executeUpdate(
                "INSERT INTO checkip_list (name, ip, UUID) VALUES ('alice', '10.0.0.1', ''), ('bob', '10.1.%', '')");
        return plugin;
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(new File(this.dataFolder, name).toPath(), text);
    }

    private int count(String query) throws SQLException {
        ResultSet set = this.db.createStatement().executeQuery(query);
        set.next();
        return set.getInt(1);
    }

    // The server drops a closed connection from its list a moment later.
    private void awaitPluginConnections(int expected) throws Exception {
        String query = "SELECT COUNT(*)" + PLUGIN_CONNECTIONS;
        // Up to 50 polls 100 ms apart, about 5 seconds, before the final check.
        for (int i = 0; i < 50 && this.count(query) != expected; i++)
            Thread.sleep(100);
        assertEquals(expected, this.count(query));
    }
}
