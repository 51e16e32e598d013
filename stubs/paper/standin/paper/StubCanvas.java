/* Stand-in for a Paper server map canvas: 128 x 128 colour bytes. */
package standin.paper;

import org.bukkit.map.MapCanvas;

public final class StubCanvas implements MapCanvas {
    private final byte[] pixels = new byte[128 * 128];

    @Override
    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) {
            pixels[y * 128 + x] = color;
        }
    }

    public byte[] bytes() {
        return pixels.clone();
    }
}
