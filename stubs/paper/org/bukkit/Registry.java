/* Stand-in for the Paper API (org.bukkit.Registry): only the members this project calls. */
package org.bukkit;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import standin.paper.StubArt;
import standin.paper.StubRegistry;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Art> ART = new StubRegistry<>(StubArt.vanilla());

    T get(NamespacedKey key);

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
