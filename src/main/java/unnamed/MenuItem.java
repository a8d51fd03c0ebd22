/*
 * A base menu entry that paints as one or two components, an icon, or a text label, and turns key
 * presses into listener events. At most one of two trigger modes is active: setSoftKeyEvent and
 * setSoftKeyEventWithArgs choose soft-key mode, and setKeyEvent chooses a single key code.
 * handleKey fires eventId through listener, while fireCommand and fireSelect fire commandId and
 * selectId. An id of -1 means no event, and a missing listener only builds a warning string. The
 * class also draws a key-help popup and a slider bar.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem {
	
    public Component primary;
    public Component secondary;
    public String label;
    /**
     * Horizontal space between primary and secondary, used both when laying them out in paintItem
     * and when measuring them in getWidth.
     */
    public int gap = 10;
    public Image icon;
    public int keyCode;
    /**
     * -1 means handleKey fires nothing whatever the trigger mode.
     */
    public int eventId = -1;
    public Object[] eventArgs;
    public int commandId = -1;
    public Object[] commandArgs;
    public int selectId = -1;
    public Object[] selectArgs;
    public boolean softKeyMode = false;
    public boolean keyCodeMode = false;
    public Object tag;
    public EventListener listener;
    public MenuItem(String label) {
        this.label = label;
        this.font = Theme.font;
    }

    /**
     * Only the label constructors set font. Items built from components leave it null, so their
     * paintItem, getWidth and getHeight depend on primary being non-null.
     */
    public MenuItem(Component primary, Component secondary) {
        this.primary = primary;
        this.secondary = secondary;
        label = "";
    }
    public MenuItem(Component primary) {
        this.primary = primary;
        secondary = null;
        label = "";
    }

    /**
     * Builds a label item that fires id on the left soft key, fire or '5' with no arguments.
     */
    public MenuItem(String string, int id) {
        label = string;
        setSoftKeyEvent(id);
        this.font = Theme.font;
    }

    public final void setSoftKeyEvent(int id) {
        keyCodeMode = false;
        softKeyMode = true;
        eventId = id;
        eventArgs = null;
    }

    public final void setSoftKeyEventWithArgs(int id, Object[] args) {
        keyCodeMode = false;
        softKeyMode = true;
        eventId = id;
        eventArgs = args;
    }


    public final void setKeyEvent(int code, int id, Object[] args) {
        keyCodeMode = true;
        softKeyMode = false;
        keyCode = code;
        eventId = id;
        eventArgs = args;
    }

    /**
     * Always returns true, so callers treat the key as consumed whether or not an event fired. In
     * soft-key mode only -6, -5 and 53 fire. In key-code mode only the stored keyCode fires. With
     * neither mode set, nothing fires.
     */
    public boolean handleKey(int keyCode) {
        if (eventId != -1)
            // left soft key, fire or '5' triggers the soft key event
            if (softKeyMode && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
                if (listener != null) {
                    listener.onEvent(eventId, eventArgs);
                } else {
                    new StringBuffer().append("(WARNING)(1) list item '").append(label).append("' has no registered event listener but tries to launch an event").toString();
                }
            } else {
                if (keyCodeMode)
                    if (listener != null && keyCode == this.keyCode) {
                        listener.onEvent(eventId, eventArgs);
                    } else {
                        if (listener == null)
                            new StringBuffer().append("(WARNING)(2) list item '").append(label).append("' has no registered event listener but tries to launch an event").toString();
                    }
            }
        return true;
    }

    public void onFocusGained() {
    }

    public void onFocusLost() {
    }

    /**
     * Not final, so subclasses can replace it. The base version fires commandId with commandArgs.
     */
    public void fireCommand() {
        if (commandId != -1)
            if (listener != null) {
                listener.onEvent(commandId, commandArgs);
            } else {
                new StringBuffer().append("(WARNING)(3) list item '").append(label).append("' has no registered event listener but tries to launch an event").toString();
            }
    }

    public final void fireSelect() {
        if (selectId != -1)
            if (listener != null) {
                listener.onEvent(selectId, selectArgs);
            } else {
                new StringBuffer().append("(WARNING)(4) list item '").append(label).append("' has no registered event listener but tries to launch an event").toString();
            }
    }
    public int boxPosY = 0;
    /**
     * Start of the current blink period in paintKeyHelp. It is reset by the first call that finds
     * 1500 ms have passed.
     */
    public long lastBlinkTime = System.currentTimeMillis();
    /**
     * Components and the icon are centred on x 120, half of 240, and only the text branch uses x.
     * The text branch needs font, which only the label constructors set.
     */
    public void paintItem(Graphics g, Font f, int x, int y, int width, int color) {
        if (primary != null && secondary == null) {
            primary.posX = 120;
            primary.posY = y;
            primary.paint(g);
        } else if (primary != null && secondary != null) {
            // The pair is split around x 120 with half the gap on each side. With gap 10 and
            // widths 40 and 60, primary.posX = 120 - 5 - 20 = 95 and secondary.posX = 120 + 5 + 30
            // = 155.
            primary.posX = 120 - (gap >> 1) - (primary.width >> 1);
            primary.posY = y;
            primary.paint(g);
            secondary.posX = 120 + (gap >> 1) + (secondary.width >> 1);
            secondary.posY = y;
            secondary.paint(g);
        } else if (icon != null) {
            // Anchor 17 is HCENTER | TOP, so the icon hangs centred below y.
            g.drawImage(icon, 120, y - 0, 17);
        } else {
            g.setFont(font);
            Painter.drawText(g, label, x, y, 20, color);
        }
    }

    // Popup box with a blinking title and two "* / #" key hint lines
    public final void paintKeyHelp(Graphics g, int color) {
        // Proportional, bold, small font (MIDP constants 64, 1 and 8), used for the title and for
        // line spacing.
        Font _fts = Font.getFont(64, 1, 8);
        String title = Strings.getString(287);
        String keyPrefix = Strings.getString(301);
        String starText = Strings.getString(302);
        String hashText = Strings.getString(303);
        int wA = Painter.textFont.stringWidth(keyPrefix + " * " + starText);
        int wB = Painter.textFont.stringWidth(keyPrefix + " # " + hashText);
        int wRect = 170;
        // Once a hint line reaches 154 px, the box grows to that line's width plus 20. The wider
        // line wins when both are wide. For example, wA = 160 gives 180, placed at posX = (240 -
        // 180) / 2 = 30.
        if (wA >= 154 && wA >= wB)
            wRect = wA + 20;
        else if (wB >= 154)
            wRect = wB + 20;
        int posX = (240 - wRect) >> 1;
        boolean isBlink = false;
        long currentTime = System.currentTimeMillis();
        long dif = currentTime - lastBlinkTime;
        // The title shows while less than 1500 ms have passed since lastBlinkTime. The call that
        // reaches 1500 ms hides it and restarts the timer, so the title drops out for one frame in
        // each period.
        isBlink = dif < 1500L;
        if (!isBlink)
            lastBlinkTime = currentTime;
        // Clips to the 127 px high box at y 20 so that the background image stays inside it.
        g.setClip(posX, 20, wRect, 127);
        new Painter();
        // Falls back to a solid fill when no background image is set.
        if (Painter.background == null) {
            g.setColor(13680298);
            g.fillRect(posX, 20, wRect, 127);
        } else {
            g.drawImage(Painter.background, posX + 4, 24, 20);
        }
        Painter.drawHorizontalLine(g, posX, 20 + 1, wRect);
        Painter.drawHorizontalLine(g, posX, 20 + 125, wRect);
        Painter.drawVerticalLine(g, posX + 1, 20 + 1, 127);
        Painter.drawVerticalLine(g, (posX + wRect) - 2, 20 + 1, 127);
        g.setColor(6029312);
        g.drawRect(posX, 20, wRect, 127);
        g.setColor(0);
        g.drawRect(posX + 3, 20 + 3, wRect - 6, 127 - 6);
        // Splits the title at its first space into two lines. A title with no space, or with its
        // first space at index 0, leaves spacePos at 0 and stays on one line.
        int spacePos = 0;
        for (int i = 0; i < title.length(); i++) {
            if (title.toCharArray()[i] == ' ') {
                spacePos = i;
                break;
            }
        }
        String pA = null;
        String pB = "";
        if (spacePos > 0) {
            pA = title.substring(0, spacePos);
            pB = title.substring(spacePos + 1, title.length());
        } else {
            pA = title;
        }
        if (isBlink) {
            g.setFont(_fts);
            // Each title line is centred on the logical screen at borderX plus half of
            // logicalWidth minus half of its own width. The second line sits one font height
            // lower.
            Painter.drawTextWithColor(g, pA, GameCanvas.borderX + (GameCanvas.logicalWidth >> 1) - (_fts.stringWidth(pA) >> 1), 20 + _fts.getHeight() + 20, 36, 0, 3276750);
            if (spacePos > 0)
                Painter.drawTextWithColor(g, pB, GameCanvas.borderX + (GameCanvas.logicalWidth >> 1) - (_fts.stringWidth(pB) >> 1), 20 + (_fts.getHeight() << 1) + 20, 36, 0, 3276750);
        }
        g.setFont(Painter.textFont);
        // Hint lines start below the one or two title lines, plus one more font height of space.
        // With a 16 px font and a two-word title, posY = 20 + 20 + 32 + 16 = 88.
        int posY = 20 + 20 + (spacePos > 0 ? _fts.getHeight() << 1 : _fts.getHeight()) + _fts.getHeight();
        // Each hint line is centred by the width measured earlier with the same textFont. Its
        // three pieces are drawn left to right from Tx or Tx1, each shifted by the width of the
        // text before it.
        int Tx = GameCanvas.borderX + (GameCanvas.logicalWidth - wA >> 1);
        int Tx1 = GameCanvas.borderX + (GameCanvas.logicalWidth - wB >> 1);
        Painter.drawText(g, keyPrefix, Tx, posY, 20, color);
        Painter.drawText(g, " * ", Tx + Painter.textFont.stringWidth(keyPrefix), posY, 20, 10682625);
        Painter.drawText(g, starText, Tx + Painter.textFont.stringWidth(keyPrefix + " * "), posY, 20, color);
        posY += _fts.getHeight();
        Painter.drawText(g, keyPrefix, Tx1, posY, 20, color);
        Painter.drawText(g, " # ", Tx1 + Painter.textFont.stringWidth(keyPrefix), posY, 20, 10682625);
        Painter.drawText(g, hashText, Tx1 + Painter.textFont.stringWidth(keyPrefix + " # "), posY, 20, color);
    }

    /**
     * Draws a 60 px track starting at x 90: an outline rectangle 60 wide and 3 high from y - 1 in
     * color1, and a line along y in color2.
     */
    public static void drawSliderBar(Graphics g, int y, int color1, int color2) {
        g.setColor(color1);
        g.drawRect(15 + 75, y - 1, 60, 3);
        g.setColor(color2);
        g.drawLine(90, y, 90 + 60, y);
    }
    public Painter painter;
    public boolean selected = false;
    public int yOffset = 0;
    /**
     * Uses the same order of precedence as getWidth: primary, then icon, then font. With two
     * components only primary's height counts.
     */
    public int getHeight() {
        if (primary != null)
            return primary.height;
        if (icon != null)
            return icon.getHeight();
        return font.getHeight();
    }
    /**
     * With two components the width is both widths plus gap. For widths 40 and 60 and gap 10 it is
     * 110.
     */
    public int getWidth() {
        if (primary != null && secondary == null)
            return primary.width;
        if (primary != null && secondary != null)
            return primary.width + secondary.width + gap;

        if (icon != null)
            return icon.getWidth();
        return font.stringWidth(label);
    }
    /**
     * Static fields are set when the class is initialised, before any instance exists, so this
     * yields 0xC0 | 0xC = 0xCC even though both are declared below.
     */
    public int anchorFlags = (ALIGN_HIGH | SIZE_MASK);
    public static int ALIGN_HIGH = 0xc0;

    public static int ALIGN_TOP = 0x10;
    public static int ALIGN_BOTTOM = 0x20;

    public static int SIZE_MASK = 0xC;

    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;
    public Font font;
}
