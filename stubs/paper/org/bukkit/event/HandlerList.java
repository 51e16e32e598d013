/* Stand-in for the Paper API (org.bukkit.event.HandlerList): a per-event marker; the handlers
 * themselves live in the stand-in plugin manager (standin.paper.StubPluginManager). */
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

import standin.paper.StubPluginManager;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        StubPluginManager.unregister(r -> r.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        StubPluginManager.unregister(r -> r.plugin() == plugin);
    }
}
