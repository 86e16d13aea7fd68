// Example host for the Bukkit stand-in: does a server's part for one plug-in. Loads and enables it,
// fires a login for each "NAME IP" line of standard input, and disables it at the end of input.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ExampleHost implements Server, PluginManager {
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final CommandSender console = new CommandSender() {
    };

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        JavaPlugin plugin = host.enable(new File(args.length > 0 ? args[0] : "plugins/Checkip"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2)
                continue;
            PlayerLoginEvent event = host.login(words[0], words[1]);
            boolean allowed = event.getResult() == PlayerLoginEvent.Result.ALLOWED;
            System.out.println(words[0] + " " + words[1] + " " + event.getResult() + (allowed ? "" : " " + event.getKickMessage()));
        }
        plugin.onDisable();
    }

    // Loads the class that plugin.yml names as main, hands it the data folder and this server,
    // then loads and enables it.
    public JavaPlugin enable(File dataFolder) throws ReflectiveOperationException {
        String main = YamlConfiguration.loadConfiguration(ExampleHost.class.getResourceAsStream("/plugin.yml")).getString("main");
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder);
        plugin.onLoad();
        plugin.onEnable();
        return plugin;
    }

    // An offline-mode login: the UUID is derived from the name.
    public PlayerLoginEvent login(String name, String ip) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return uuid;
            }
        };
        PlayerLoginEvent event = new PlayerLoginEvent(player, InetAddress.getByName(ip));
        this.callEvent(event);
        return event;
    }

    // Hands the event to each @EventHandler method of the registered listeners whose parameter takes it.
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Unlike Bukkit, handlers run in getMethods order whatever their priority, and a
                // handler's exception reaches the caller wrapped rather than being logged.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(listener, event);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit refuses registration for a plug-in that is not
        // enabled.
        this.listeners.add(listener);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public CommandSender getConsoleSender() {
        return this.console;
    }

    // The stand-in server has no commands of its own: it shows the line that the console was given.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        System.out.println("console: " + commandLine);
        return true;
    }
}
