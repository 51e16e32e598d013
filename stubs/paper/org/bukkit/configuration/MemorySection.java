/* Stand-in for the Paper API (org.bukkit.configuration.MemorySection): an ordered map of values and
 * child sections; the one-argument getters fall back to the root's defaults, as in Bukkit. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        // A root that is not a Configuration fails here with ClassCastException, where Bukkit
        // throws IllegalStateException.
        root = (Configuration) this;
        fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection child) {
                child.getValues(true).forEach((k, v) -> values.put(key + "." + k, v));
            }
        });
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        // The separator is always '.', where Bukkit takes it from the root's options.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, while Bukkit rejects it.
        int dot = path.lastIndexOf('.');
        // Setting null under missing sections still creates those sections here, whereas Bukkit
        // returns without creating them.
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    /** The section at a path, creating the missing ones on the way. */
    private MemorySection sectionAt(String path) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            section = section.map.get(key) instanceof MemorySection child ? child : section.newChild(key);
        }
        return section;
    }

    private MemorySection newChild(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path makes a child under the key "" here, while Bukkit rejects it.
        int dot = path.lastIndexOf('.');
        return (dot < 0 ? this : sectionAt(path.substring(0, dot))).newChild(path.substring(dot + 1));
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) result.add(n.intValue());
            else if (o instanceof Character c) result.add((int) c);
            else if (o instanceof String s) {
                try {
                    result.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // skipped, as in Bukkit
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Map<?, ?> m) result.add(m);
        }
        return result;
    }

    private List<?> list(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', values=" + map + "]";
    }
}
