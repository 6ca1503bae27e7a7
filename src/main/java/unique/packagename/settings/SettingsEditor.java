/*
 * Caches one Entry per key read through get, and on save writes every cached entry back as a
 * string. A setting is changed by assigning Entry.value and then calling save. Keys that were
 * never read stay untouched in the preferences.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings kept in the default SharedPreferences. Entries read through get are written back by
 * save; a missing setting reads as "".
 */
public class SettingsEditor {

    public static final class Entry {
        final String key;
        public String value;

        Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private final SharedPreferences prefs;
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    public SettingsEditor(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Entry get(String key) {
        Entry entry = entries.get(key);
        // Only the first read of a key goes to the preferences. Later changes made through other
        // editors are not seen by this one.
        if (entry == null) {
            Object value = prefs.getAll().get(key);
            // A stored value of any type is turned into text, so an int 5 reads as "5" and is
            // written back as a String by save.
            entry = new Entry(key, value == null ? "" : String.valueOf(value));
            entries.put(key, entry);
        }
        return entry;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Entry entry : entries.values()) {
            editor.putString(entry.key, entry.value);
        }
        // commit stores the values before it returns, on the calling thread.
        editor.commit();
    }
}
