/* Stand-in for the Paper API (org.bukkit.Particle): only the constants this project names. */
package org.bukkit;

public enum Particle {
    END_ROD
}
