/*
 * A menu entry that flips checked on the left soft key, fire or '5' and draws its label beside a
 * 12 px square box, with a V-shaped tick drawn inside when checked. Its horizontal position is
 * fixed in the constructor by centring it on a 240 px width, so paintItem ignores the x and width
 * it is given.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends MenuItem {

    public CheckBoxItem(String s, boolean checked) {
        super(s);
        this.checked = checked;
	    // super(s) has already set label and font. The width is the label width plus the 12 px box
	    // plus 3 px. With a 60 px label it is 75, so boxX = (240 - 75) / 2 = 82 and textX = 94.
	    itemWidth = font.stringWidth(label) + 12 + 3;
	    boxX = (240 - itemWidth) >> 1;
	    textX = boxX + 12;
    }

    public final void paintItem(Graphics g, Font f, int x, int y, int width, int color) {
	    int offsetY = y + ((f.getHeight() - f.getBaselinePosition()) >> 1);
	    Painter.drawText(g, label, textX + 6, y, 20, color);
	    int offsetX = boxX - 1;
	    offsetY = offsetY - 4;
	    CheckBoxItem.drawBox(g, offsetX, offsetY, 12, 12, color);

        if (checked) {
            g.setColor(color);
            g.drawLine(offsetX + 6, offsetY + 12 - 2, offsetX + 2, offsetY + 2);
            g.drawLine(offsetX + 6, offsetY + 12 - 2, offsetX + 12 - 2, offsetY + 2);
        }
    }

	private static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

    public final boolean handleKey(int keyCode) {
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
            checked = !checked;
        }
        // The toggle happens before the base handler runs, so a soft-key listener that reads
        // checked sees the new value.
        super.handleKey(keyCode);
        return true;
    }

    public int itemWidth;
	public int boxX;
	public int textX;
    public boolean checked = false;

    public final int getWidth() {
        return itemWidth;
    }
}
