/* Stand-in for the Paper API (io.papermc.paper.registry.RegistryAccess): only the members this project calls. */
package io.papermc.paper.registry;

import java.util.NoSuchElementException;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
                // Unlike Paper, only the painting-variant key is served; any other key throws.
                if (key != RegistryKey.PAINTING_VARIANT) {
                    throw new NoSuchElementException("No registry for " + key);
                }
                return (Registry<T>) Registry.ART;
            }
        };
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
