/* Stand-in for the Paper API (org.bukkit.entity.Player): only the members this project calls. */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;

/**
 * Declares player calls only; all behaviour comes from whatever implements it.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    Locale locale();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void sendMap(MapView map);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void giveExp(int amount);

    int getTotalExperience();

    float getExp();

    int getLevel();

    boolean performCommand(String command);
}
