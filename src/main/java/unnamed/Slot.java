/*
 * A choice item that cycles through text choices (mode 0) or images (mode 1) with keys -4 and -3
 * or two configurable keys, and draws arrows around the current entry when focused. handleKey
 * moves selectedIndex with wrap-around, and updateLabel copies the chosen text into label. An
 * optional change event reports the new index to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slot
        extends FormItem
        implements Fonts {

    public byte selectedIndex = 0;
    private String[] choices;
    private Image[] images;
    private String caption;
    private boolean focused;
    private byte choiceCount;
    private byte mode;
    public boolean fireOnChange = false;
    /**
     * Extra keys for next and previous; setting one to -255 turns it off. With the defaults, -6
     * also advances.
     */
    public int[] changeKeys = new int[]{-6, -3};

    public Slot(Image[] imgs) {
        super(" ");
        this.images = imgs;
        this.mode = 1;
        // Image mode leaves choices null, so updateLabel copies a choice in text mode only.
        this.choiceCount = (byte) this.images.length;
        this.updateLabel();
    }

    public Slot(String label, String[] choices) {
        super(label);
        this.choices = choices;
        // caption keeps the fixed text, while label is replaced by the current choice.
        this.caption = label;
        this.mode = 0;
        this.choiceCount = (byte) this.choices.length;
        this.updateLabel();
    }

    public final void setSelectedIndex(byte n) {
        // Clamps into 0..choiceCount-1: with three choices, 5 becomes 2 and -1 becomes 0.
        this.selectedIndex = n < this.choiceCount ? (n > 0 ? n : (byte) 0) : (byte) (this.choiceCount - 1);
        this.updateLabel();
    }

    /**
     * Unlike setPrimaryEvent, this leaves usesPrimaryEvent unchanged; the event is fired from this
     * class's handleKey on every change.
     */
    public final void setChangeEvent(int eventId) {
        this.fireOnChange = true;
        this.primaryEventId = eventId;
        this.primaryEventArgs = null;
    }

    public final void paint(Graphics g, Font font, int x, int y, int normalColor, int fontColor) {
        int symbolGap;
        if (this.mode == 0) {
            // In text mode, focus comes from a non-zero last argument, overriding onFocus and
            // onBlur. Example: caption 'Sound' with choice 'On' draws 'Sound< On >' when focused
            // and 'Sound On ' when not.
            this.focused = fontColor != 0;
            StringBuffer buf = new StringBuffer();
            buf.append(this.caption);
            if (this.focused) {
                buf.append("< ");
            } else {
                buf.append(" ");
            }
            buf.append(this.label);
            if (this.focused) {
                buf.append(" >");
            } else {
                buf.append(" ");
            }
            ScrollMenu.drawPlainText(g, buf.toString(), 88, y, 17, fontColor);
        } else {
            Image img = this.images[this.selectedIndex];
            g.drawImage(img, 88, y, Graphics.HCENTER | Graphics.TOP);
            if (this.focused) {
                // The arrows sit 6 pixels outside the image edges, at its vertical middle: for a
                // 40-pixel image, at x 62 and x 114.
                symbolGap = 176 - img.getWidth() >> 1;
                symbolGap -= 6;
                ScrollMenu.drawPlainText(g, "<", symbolGap, y + (img.getHeight() >> 1), 17, fontColor);
                symbolGap = 176 + img.getWidth() >> 1;
                symbolGap += 6;
                ScrollMenu.drawPlainText(g, ">", symbolGap, y + (img.getHeight() >> 1), 17, fontColor);
            }
        }
    }

    public final boolean handleKey(int key) {
        if (key == -4 || this.changeKeys[0] != -255 && key == this.changeKeys[0]) {
            // Moves to the next choice, wrapping from the last index to 0.
            this.selectedIndex = this.selectedIndex < this.choiceCount - 1 ? (byte) (this.selectedIndex + 1) : 0;
            this.updateLabel();
        } else if (key == -3 || this.changeKeys[1] != -255 && key == this.changeKeys[1]) {
            // Moves to the previous choice, wrapping from 0 to the last index.
            this.selectedIndex = this.selectedIndex > 0 ? (byte) (this.selectedIndex - 1) : (byte) (this.choiceCount - 1);
            this.updateLabel();
        } else if (key == -5 || key == 53) {
            // Keys -5 and 53 skip the change event and use FormItem's event handling instead.
            return super.handleKey(key);
        }
        // Sends the new index to the listener, wrapped as an Integer in the argument array.
        if (this.primaryEventId != -1 && this.fireOnChange && (key == -4 || key == -3 || key == -5 || key == this.changeKeys[0] || key == this.changeKeys[1])) {
            if (this.listener != null) {
                this.listener.onEvent(this.primaryEventId, new Object[]{new Integer(this.selectedIndex)});
            } else {
                new StringBuffer().append("(WARNING)(1) list item '").append(this.label).append("' has no registered event listener but tries to launch an event").toString();
            }
        }
        return true;
    }

    private void updateLabel() {
        if (this.mode == 0) {
            this.label = this.choices[this.selectedIndex];
        }
    }

    public final void onFocus() {
        this.focused = true;
    }

    public final void onBlur() {
        this.focused = false;
    }

    public final int getHeight() {
        return this.mode == 0 ? this.font.getHeight() : this.images[this.selectedIndex].getHeight();
    }

    public final int getWidth() {
        // Measures the arrows, the current choice and the caption as one string.
        return this.font.stringWidth(new StringBuffer().append("< ").append(this.label).append(this.caption).append(" >").toString());
    }

    public final void setChangeKeys(int nextKey, int previousKey) {
        this.changeKeys[0] = nextKey;
        this.changeKeys[1] = previousKey;
    }
}
