/*
 * A checkbox item: a label with an 8-pixel box before it, centred as one unit across a 176-pixel
 * width. Its checked state toggles on keys -6, -5 or 53 before FormItem's event handling runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Flag
        extends FormItem {

    public boolean checked = false;
    public int itemWidth;
    public int boxX;
    public int labelX;

    public Flag(String label, boolean checked) {
        super(label);
        this.checked = checked;
        // Label width plus the box plus 3. A 50-pixel label gives 61, boxX (176-61)>>1 = 57 and
        // labelX 65.
        this.itemWidth = this.font.stringWidth(this.label) + 8 + 3;
        this.boxX = 176 - this.itemWidth >> 1;
        this.labelX = this.boxX + 8;
    }

    /**
     * Everything is drawn in the last argument. The label starts 4 pixels after labelX, and the
     * box one pixel left of boxX.
     */
    public final void paint(Graphics g, Font font, int x, int y, int normalColor, int color) {
        int startX = this.labelX;
        ScrollMenu.drawPlainText(g, this.label, startX + 4, y, 20, color);

        int boxSize = 8;
        int boxX = this.boxX - 1;
        // Lowers the box by half the gap between the font's height and its baseline position.
        int boxY = y + (font.getHeight() - font.getBaselinePosition() >> 1);

        Flag.drawBox(g, boxX, boxY, boxSize, boxSize, color);
        if (this.checked) {
            g.setColor(color);
            // The two lines meet at the box's bottom middle to form a V-shaped tick.
            g.drawLine(boxX + 4, boxY + boxSize - 2, boxX + 2, boxY + 2);
            g.drawLine(boxX + 4, boxY + boxSize - 2, boxX + boxSize - 2, boxY + 2);

        }

    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public final boolean handleKey(int key) {
        if (key == -6 || key == -5 || key == 53) {
            this.checked = !this.checked;
        }

        // Toggling first means a listener fired by super.handleKey sees the new checked value.
        super.handleKey(key);
        return true;
    }

    public final int getWidth() {
        return this.itemWidth;
    }

}
