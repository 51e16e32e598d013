/* Stand-in for the Paper API (io.papermc.paper.registry.RegistryKey): only the key this project names. */
package io.papermc.paper.registry;

import org.bukkit.Art;

public interface RegistryKey<T> {
    RegistryKey<Art> PAINTING_VARIANT = new RegistryKey<>() {
    };
}
