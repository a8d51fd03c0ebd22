/*
 * Creates shared fonts once, when the interface is initialised: proportional small, proportional
 * large and bold small. loadFontCache also requests monospace and system fonts in small, medium
 * and large, discards them and returns true only to fill fontCacheReady.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts {
    // ===== Font Cache =====
    Font proportionalSmallFont = Font.getFont(64, 0, 8);
    Font proportionalLargeFont = createLargeFont();
    Font boldSmallFont = Font.getFont(64, 1, 8);
    boolean fontCacheReady = loadFontCache();

    static Font createLargeFont() {
        Font.getFont(64, 0, 0);
        return Font.getFont(64, 0, 16);
    }

    static boolean loadFontCache() {
        Font.getFont(32, 0, 8);
        Font.getFont(32, 0, 0);
        Font.getFont(32, 0, 16);
        Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        return true;
    }
}
