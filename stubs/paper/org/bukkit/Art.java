/* Stand-in for the Paper API (org.bukkit.Art, an interface since Paper 1.21.3): only the members this project calls. */
package org.bukkit;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

public interface Art extends Keyed {
    int getBlockWidth();

    int getBlockHeight();

    Component title();

    Key assetId();
}
