/*
 * Picks, once, the painting access used for art sizes, titles and item previews. select first
 * tests for the Paper registry and data component classes, then probes the exact field and method
 * the modern implementation relies on, and only then creates ModernPaintings by name; any missing
 * piece yields LegacyPaintings. The choice is held in a nested holder class, so it is made on the
 * first call to access and reused afterwards.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.ServerCompat;

import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Art;
import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;

/**
 * What the paintings code needs of {@code Art} and its {@link Registry}, in one implementation for
 * servers with the Paper registry and data component API and one legacy implementation otherwise.
 */
public final class PaintingCompat {
    /**
     * Callers see only this interface, so ModernPaintings is referenced only by name inside
     * select.
     */
    public interface Access {

        Registry<Art> arts();

        int width(Art art);

        int height(Art art);

        /** The display title of the art, or {@code null} if none is available. */
        Component title(Art art);

        /** Set this painting's preview on {@code item}, if the server can show one. */
        void preview(ItemStack item, Art art);

        /** The art's key as a string. */
        default String asset(Art art) {
            // Returns the art's namespaced key in the namespace:key form of its toString.
            return ((Keyed) art).getKey().toString();
        }

        /** Whether {@link #preview} actually does anything. */
        boolean previews();
    }

    /**
     * Not instantiable; everything goes through the static methods.
     */
    private PaintingCompat() {
    }

    private static final class Holder {
        /**
         * The JVM initialises Holder, and so runs select, once on the first access() call, with
         * class initialisation making it safe across threads.
         */
        static final Access ACCESS = select(ServerCompat::hasClass);
    }

    public static Access access() {
        return Holder.ACCESS;
    }

    /**
     * The class check is passed in, so select can run with a predicate other than
     * ServerCompat::hasClass.
     */
    static Access select(Predicate<String> hasClass) {
        // The modern implementation is loaded by name only when the API it needs is present.
        if (!hasClass.test("io.papermc.paper.registry.RegistryKey") || !hasClass.test("io.papermc.paper.datacomponent.DataComponentTypes")) {
            // If either class is missing, the modern path is never tried.
            return new LegacyPaintings();
        }
        try {
            // Passing false loads the class without running its static initialiser; only the
            // field's presence is checked.
            Class<?> types = Class.forName("io.papermc.paper.datacomponent.DataComponentTypes", false, PaintingCompat.class.getClassLoader());
            types.getField("PAINTING_VARIANT");
            // A missing title method throws NoSuchMethodException, which the catch below turns
            // into the legacy choice.
            Art.class.getMethod("title");
            // Creating it by name means this class never links against ModernPaintings directly;
            // it needs a public no-argument constructor.
            return (Access) Class.forName("at.pelnolin.vystormgallery.ModernPaintings").getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return new LegacyPaintings();
        }
    }

    /**
     * Fallback with sizes read by reflection, no titles and no previews.
     */
    static final class LegacyPaintings implements Access {
        @Override
        public Registry<Art> arts() {
            return Registry.ART;
        }

        private int dimension(Art art, String method) {
            try {
                // The getter is looked up on every call; a missing or failing method is rethrown
                // as IllegalStateException.
                return (Integer) Art.class.getMethod(method).invoke(art);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        @Override
        public int width(Art art) {
            return dimension(art, "getBlockWidth");
        }

        @Override
        public int height(Art art) {
            return dimension(art, "getBlockHeight");
        }

        @Override
        public Component title(Art art) {
            // null is the Access contract's answer for "no title".
            return null;
        }

        @Override
        public void preview(ItemStack item, Art art) {
        }

        @Override
        public boolean previews() {
            return false;
        }
    }
}
