/* Stand-in for the Paper server's painting variants: the vanilla motifs with their block sizes. */
package standin.paper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.TranslationRegistry;

import org.bukkit.Art;
import org.bukkit.NamespacedKey;

/**
 * Motifs and their block sizes come only from the fixed table below, not from a registry the
 * server loads, so a motif that a data pack adds on Paper does not exist here.
 */
public record StubArt(NamespacedKey getKey, int getBlockWidth, int getBlockHeight) implements Art {
    /** Key, width, height and English title of every vanilla motif, in a fixed order. */
    private static final String VANILLA = """
        kebab 1 1 Kebab med tre pepperoni|aztec 1 1 de_aztec|alban 1 1 Albanian|aztec2 1 1 de_aztec|bomb 1 1 Target Successfully Bombed
        plant 1 1 Paradisträd|wasteland 1 1 Wasteland|meditative 1 1 Meditative|pool 2 1 The Pool|courbet 2 1 Bonjour Monsieur Courbet
        sea 2 1 Seaside|sunset 2 1 sunset_dense|creebet 2 1 Creebet|wanderer 1 2 Wanderer|graham 1 2 Graham|prairie_ride 1 2 Prairie Ride
        match 2 2 Match|bust 2 2 Bust|stage 2 2 The Stage Is Set|void 2 2 The void|skull_and_roses 2 2 Skull and Roses|wither 2 2 Wither
        earth 2 2 Earth|wind 2 2 Wind|water 2 2 Water|fire 2 2 Fire|baroque 2 2 Baroque|humble 2 2 Humble|fighters 4 2 Fighters
        changing 4 2 Changing|finding 4 2 Finding|lowmist 4 2 Lowmist|passage 4 2 Passage|skeleton 4 3 Mortal Coil|donkey_kong 4 3 Kong
        bouquet 3 3 Bouquet|cavebird 3 3 Cavebird|cotan 3 3 Cotán|endboss 3 3 Endboss|fern 3 3 Fern|owlemons 3 3 Owlemons
        sunflowers 3 3 Sunflowers|tides 3 3 Tides|backyard 3 4 Backyard|pond 3 4 Pond|pointer 4 4 Pointer|pigscene 4 4 Pigscene
        burning_skull 4 4 Skull On Fire|orb 4 4 Orb|unpacked 4 4 Unpacked""";
    private static final List<Art> ARTS = new ArrayList<>();

    static {
        // The server's own language: the titles render through the global translator, as on Paper.
        TranslationRegistry titles = TranslationRegistry.create(Key.key("standin", "paintings"));
        for (String entry : VANILLA.split("[|\\n]")) {
            String[] p = entry.trim().split(" ", 4);
            StubArt art = new StubArt(new NamespacedKey("minecraft", p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            ARTS.add(art);
            titles.register(((TranslatableComponent) art.title()).key(), Locale.US, new MessageFormat(p[3]));
        }
        GlobalTranslator.translator().addSource(titles);
    }

    /** Every vanilla motif, in a fixed order. */
    public static List<Art> vanilla() {
        return List.copyOf(ARTS);
    }

    @Override
    public Component title() {
        return Component.translatable("painting." + getKey.getNamespace() + "." + getKey.getKey() + ".title");
    }

    @Override
    public Key assetId() {
        return Key.key(getKey.getNamespace(), getKey.getKey());
    }
}
