/* Stand-in for a Paper server map: id, world, renderers and the flags the project sets. */
package standin.paper;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class StubMapView implements MapView {
    private final int id;
    /**
     * A map starts here with no renderers, while a map Paper creates already holds its own world
     * renderer, so code that counts or removes renderers finds one fewer here.
     */
    private final List<MapRenderer> renderers = new ArrayList<>();
    private boolean tracking = true;
    private boolean unlimited;
    private boolean locked;

    StubMapView(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    public boolean isTrackingPosition() {
        return tracking;
    }

    @Override
    public void setTrackingPosition(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isUnlimitedTracking() {
        return unlimited;
    }

    @Override
    public void setUnlimitedTracking(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
