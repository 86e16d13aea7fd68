/*
 * Keeps message templates read from a configuration and formats them with String.format. When no
 * template exists for a key, the key itself is returned.
 */
package dravadex.checkip;

import java.util.Hashtable;
import java.util.Set;

import org.bukkit.configuration.Configuration;

public class Lang {
    protected Hashtable<String, String> messages;

    public Lang() {
        this.messages = new Hashtable<String, String>();
    }

    public void loadMessages(Configuration configuration){
        this.messages.clear();

        // Deep keys flatten nested sections into dotted paths such as "a.b"; section entries are
        // not strings and are skipped.
        Set<String> keySet = configuration.getKeys(true);
        for(String key : keySet){
            Object value = configuration.get(key);
            if(value instanceof String){
                this.messages.put(key, (String)value);
            }
        }
    }

    public String format(String messageName, Object... params){
        String msg = this.messages.get(messageName);
        return msg != null
                ? String.format(msg, params)
                : messageName;
    }
}
