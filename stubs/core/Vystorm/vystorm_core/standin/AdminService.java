/* Stand-in for Vystorm Core's admin/update service: there is no update server here. */
package Vystorm.vystorm_core.standin;

import org.bukkit.plugin.Plugin;

public final class AdminService {
    public AdminService updates() {
        return this;
    }

    /** No update server: nothing to check. */
    public void spigot(Plugin owner, int resourceId) {}
}
