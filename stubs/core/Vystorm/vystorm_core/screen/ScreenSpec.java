/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenSpec): what to open, as plain fields. */
package Vystorm.vystorm_core.screen;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class ScreenSpec {
    public enum Mode { PINNED }

    public enum Backdrop { DIM }

    public final String id;
    public final ScreenLayout layout;
    public final Mode mode;
    public final Backdrop backdrop;
    public final BiConsumer<ScreenSession, ScreenInput> onInput;
    public final Consumer<Player> fallback;

    private ScreenSpec(Builder b) {
        id = b.id;
        layout = b.layout;
        mode = b.mode;
        backdrop = b.backdrop;
        onInput = b.onInput;
        fallback = b.fallback;
    }

    public static Builder builder(String id, ScreenLayout layout) { return new Builder(id, layout); }

    public static final class Builder {
        private final String id;
        private final ScreenLayout layout;
        private Mode mode = Mode.PINNED;
        private Backdrop backdrop;
        private BiConsumer<ScreenSession, ScreenInput> onInput;
        private Consumer<Player> fallback;

        private Builder(String id, ScreenLayout layout) { this.id = id; this.layout = layout; }

        public Builder mode(Mode mode) { this.mode = mode; return this; }

        public Builder backdrop(Backdrop backdrop) { this.backdrop = backdrop; return this; }

        public Builder onInput(BiConsumer<ScreenSession, ScreenInput> onInput) { this.onInput = onInput; return this; }

        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }

        public ScreenSpec build() { return new ScreenSpec(this); }
    }
}
