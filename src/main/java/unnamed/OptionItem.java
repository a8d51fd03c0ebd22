/*
 * A menu entry that cycles through text labels or images, picked by selectedIndex, and shows < >
 * arrows when focused. mode 0 is text, where updateLabel copies the chosen string into label, and
 * mode 1 is images. Key -4 or keyCodes[0] steps forward and key -3 or keyCodes[1] steps back, each
 * wrapping at the ends. Fire and '5' go to MenuItem.handleKey. After setChangeEvent, each step
 * reports the new index to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionItem extends MenuItem implements Theme {

    public OptionItem(Image[] images) {
        super(" ");
        this.images = images;
        mode = 1;
        total = (byte) images.length;
        updateLabel();
    }

    public OptionItem(String title, String[] labels) {
        super(title);
        this.labels = labels;
        this.title = title;
        mode = 0;
        total = (byte) labels.length;
        updateLabel();
    }

	public final void setSelectedIndex(byte index) {
		// Clamps instead of wrapping. With total 3, 5 becomes 2 and -1 becomes 0. labels is set
		// only by the text constructor, so updateLabel copies the label in text mode only.
		selectedIndex = index < total ? index > 0 ? index : (byte) 0 : (byte) (total - 1);
		updateLabel();
	}

	/**
	 * After this call, each index step through handleKey reports the new index to the listener as
	 * a one-element Integer array.
	 */
	public final void setChangeEvent(int eventId) {
        notifyOnChange = true;
		super.eventId = eventId;
        this.eventArgs = null;
    }

    public final void paintItem(Graphics g, Font f, int x, int y, int width, int color) {
        switch (mode) {
            // text mode
            case 0: {
                // In text mode, focus is taken from color, with any non-zero color counting as
                // focused. This overwrites what onFocusGained and onFocusLost set.
                focused = color != 0;
                StringBuffer buff = new StringBuffer();
                // Focused, the text reads title, "< ", label, " >"; unfocused, the arrows become
                // single spaces. Either way it is drawn at x 120.
                buff.append(title);
                if (focused)
                    buff.append("< ");
                else
                    buff.append(" ");
                buff.append(label);
                if (focused)
                    buff.append(" >");
                else
                    buff.append(" ");
                Painter.drawText(g,buff.toString(), 120, y, 17, color);
                break;
            }
            // image mode
            case 1: {
                Image img = images[selectedIndex];
                g.drawImage(img, 120, y, 17);
                // Image mode relies on the focus callbacks. The arrows sit 6 px outside the left
                // and right edges of the centred image, halfway down it.
                if (!focused)
                  return;

				Painter.drawText(g, "<", (240 - img.getWidth() >> 1) - 6, y + (img.getHeight() >> 1), 17, color);
                Painter.drawText(g, ">", (240 + img.getWidth() >> 1) + 6, y + (img.getHeight() >> 1), 17, color);
                break;
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        switch(keyCode) {
            default: {
                // A keyCodes slot holding -255 is ignored. With total 3, stepping forward from
                // index 2 gives 0, and stepping back from index 0 gives 2.
                if (keyCode != -4 && (keyCodes[0] == -255 || keyCode != keyCodes[0])) {
                    if (keyCode != -3 && (keyCodes[1] == -255 || keyCode != keyCodes[1])) {
                        // Fire and '5' skip the change report. After setChangeEvent alone, neither
                        // base trigger mode is set, so the base handler fires nothing.
                        if (keyCode == -5 || keyCode == 53)
                            return super.handleKey(keyCode);
                        break;
                    }
                    selectedIndex = (byte) ((selectedIndex > 0 ? selectedIndex : total) - 1);
                   
                    updateLabel();
                    break;
                }
                if (selectedIndex < total - 1)  selectedIndex++; else selectedIndex = 0;
                
                updateLabel();
                break;
            }
        }
        // Only step keys get this far with a matching code. -5 is listed but returns earlier
        // unless it is also one of keyCodes.
        if (super.eventId != -1 && notifyOnChange &&
            (keyCode == -4 || keyCode == -3 || keyCode == -5 || keyCode == keyCodes[0] || keyCode == keyCodes[1])) {
            if (listener != null) {
                listener.onEvent(super.eventId, new Object[] {new Integer(selectedIndex)});
            } else {
                new StringBuffer().append("(WARNING)(1) list item '")
                    .append(label)
                    .append("' has no registered event listener but tries to launch an event")
                    .toString();
            }
        }
        return true;
    }

    private void updateLabel() {
        int i = selectedIndex;

        if (mode == 0) {
            label = labels[i];
        }
    }

    public final void onFocusGained() {
        focused = true;
    }

    public final void onFocusLost() {
        focused = false;
    }

    public byte selectedIndex = 0;
    public boolean notifyOnChange = false;
    private String [] labels;
    private byte mode;
    private byte total;
    private Image [] images;
    /**
     * Extra forward and back key codes, replaced through setKeyCodes. With the default -6 in slot
     * 0, the left soft key also steps forward.
     */
    public int[] keyCodes = new int[]{-6, -3};
    private String title;
    private boolean focused;

    public final int getHeight() {
        if (mode == 0) {
            return font.getHeight();
        }
        return images[selectedIndex].getHeight();
    }

    public final int getWidth() {
        return font.stringWidth(new StringBuffer().append("< ").append(label).append(title).append(" >").toString());
    }

	public final void setKeyCodes(int left, int right) {
        keyCodes[0] = left;
        keyCodes[1] = right;
    }
}
