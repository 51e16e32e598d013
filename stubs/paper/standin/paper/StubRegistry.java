/* Stand-in for a Paper server registry: keyed values in a fixed order. */
package standin.paper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class StubRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    public StubRegistry(Iterable<? extends T> values) {
        values.forEach(v -> this.values.put(v.getKey(), v));
    }

    @Override
    public T get(NamespacedKey key) {
        return values.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(values.values()).iterator();
    }
}
