/*
 * A base menu entry that shows one component, a pair of components, an icon or a text label,
 * chosen in that order by paint, getWidth and getHeight. Key presses reach handleKey, which
 * forwards a stored event id and argument array to the registered listener. The three event
 * setters decide whether that event fires on keys -6, -5 and 53 or on one stored key code.
 * fireSecondaryEvent and fireActionEvent send two further ids the same way. paintDialog draws a
 * separate framed prompt with a blinking heading and two key hints, using strings from
 * Localization.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormItem {
    public int type = 0;

    public String label;
    public Image icon;
    public Object tag;

    public FrameStrip primaryComponent;
    public FrameStrip secondaryComponent;
    /**
     * Pixels left between the two components when both are set; paint puts half of it on each side
     * of x 88, and getWidth adds it once.
     */
    public int gap = 10;

    /**
     * -1 means no event, and handleKey then does nothing at all; setAltEvent also stores its event
     * id here.
     */
    public int primaryEventId = -1;
    /**
     * Key code that triggers the event in alt mode; handleKey compares it with the pressed key
     * only while usesAltEvent is true.
     */
    public int altEventKey;

    /**
     * -1 keeps fireSecondaryEvent, and actionEventId below keeps fireActionEvent, from calling the
     * listener.
     */
    public int secondaryEventId = -1;
    public int actionEventId = -1;

    public Object[] primaryEventArgs;
    public Object[] secondaryEventArgs;
    public Object[] actionEventArgs;

    /**
     * The three event setters always set usesPrimaryEvent and usesAltEvent as opposite values, so
     * once any setter has run exactly one of them is true.
     */
    public boolean usesPrimaryEvent = false;
    public boolean usesAltEvent = false;
    public boolean selected = false;
    /**
     * Start of the current blink period for paintDialog, which moves it forward each time 1500 ms
     * have passed.
     */
    public long blinkTime = System.currentTimeMillis();
    public int flags = 0;
    public int spacingAfter = 0;
    public boolean hasDivider = false;
    public boolean scrollable = false;

    public ScrollMenu parentScreen;
    public Listener listener;

    /**
     * Defaults to 192 | 12 = 204. The constants below are static but not final, so changing one
     * later does not alter items already built.
     */
    public int layoutFlags = FormItem.LAYOUT_HIGH | FormItem.LAYOUT_ANCHOR;
    public static int LAYOUT_HIGH = 192;
    public static int LAYOUT_PADDING = 16;
    public static int LAYOUT_SPACING = 32;
    public static int LAYOUT_ANCHOR = 12;
    public static int LAYOUT_FIRST = 1;
    public static int LAYOUT_SECOND = 2;
    public static int STYLE_HIGHLIGHT = 256;
    public static int STYLE_BLINK = 512;
    public Font font;

    /**
     * Text item; this constructor and the label-plus-event one set the font, while the component
     * constructors leave it null.
     */
    public FormItem(String labelText) {
        this.label = labelText;
        this.font = Fonts.proportionalSmallFont;
    }

    /**
     * The font stays null here; getWidth and getHeight only reach it when no component and no
     * icon is set, which a non-null frameStrip rules out.
     */
    public FormItem(FrameStrip frameStrip) {
        this.primaryComponent = frameStrip;
        this.secondaryComponent = null;
        this.label = "";
    }

    public FormItem(FrameStrip primary, FrameStrip secondary) {
        this.primaryComponent = primary;
        this.secondaryComponent = secondary;
        this.label = "";
    }

    /**
     * Label item that fires event eventId through handleKey on keys -6, -5 or 53.
     */
    public FormItem(String labelText, int eventId) {
        this.label = labelText;
        this.setPrimaryEvent(eventId);
        this.font = Fonts.proportionalSmallFont;
    }

    /**
     * Switches to primary mode and clears any argument array left over from an earlier onEvent or
     * setAltEvent call.
     */
    public final void setPrimaryEvent(int eventId) {
        this.usesAltEvent = false;
        this.usesPrimaryEvent = true;
        this.primaryEventId = eventId;
        this.primaryEventArgs = null;
    }

    /**
     * Same as setPrimaryEvent, but keeps eventArgs, which handleKey passes unchanged to the
     * listener.
     */
    public final void onEvent(int eventId, Object[] eventArgs) {
        this.usesAltEvent = false;
        this.usesPrimaryEvent = true;
        this.primaryEventId = eventId;
        this.primaryEventArgs = eventArgs;
    }

    /**
     * Alt mode: eventId is stored in primaryEventId and
     * eventArgs as its arguments. key is the trigger key, so handleKey fires only when the
     * pressed key equals it.
     */
    public final void setAltEvent(int key, int eventId, Object[] eventArgs) {
        this.usesAltEvent = true;
        this.usesPrimaryEvent = false;
        this.altEventKey = key;
        this.primaryEventId = eventId;
        this.primaryEventArgs = eventArgs;
    }

    /**
     * Primary mode fires on keys -6, -5 or 53, and alt mode on the stored key. Any other key, or a
     * missing listener, fires nothing. It returns true for every key, and Flag and Slot call it
     * after their own handling.
     */
    public boolean handleKey(int key) {
        if (this.primaryEventId != -1) {
            // Reached by every key in alt mode and by the non-firing keys in primary mode; only
            // the alt branch below can fire from here.
            if (!this.usesPrimaryEvent || key != -6 && key != -5 && key != 53) {
                if (this.usesAltEvent) {
                    if (this.listener != null) {
                        if (key == this.altEventKey) {
                            this.listener.onEvent(this.primaryEventId, this.primaryEventArgs);
                        }
                    } else {
                        new StringBuffer().append("(WARNING)(2) list item '").append(this.label).append(
                                "' has no registered event listener but tries to launch an event").toString();
                    }
                }
            } else if (this.listener != null) {
                this.listener.onEvent(this.primaryEventId, this.primaryEventArgs);
            } else {
                new StringBuffer().append("(WARNING)(1) list item '").append(this.label).append(
                        "' has no registered event listener but tries to launch an event").toString();
            }
        }
        return true;
    }

    public void onFocus() {
    }

    public void onBlur() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void fireSecondaryEvent() {
        if (this.secondaryEventId != -1) {
            if (this.listener != null) {
                this.listener.onEvent(this.secondaryEventId, this.secondaryEventArgs);
            } else {
                new StringBuffer().append("(WARNING)(3) list item '").append(this.label).append(
                        "' has no registered event listener but tries to launch an event").toString();
            }
        }
    }

    /**
     * Same pattern as fireSecondaryEvent, but for the action id and arguments; it is final, so
     * subclasses cannot replace it.
     */
    public final void fireActionEvent() {
        if (this.actionEventId != -1) {
            if (this.listener != null) {
                this.listener.onEvent(this.actionEventId, this.actionEventArgs);
            } else {
                new StringBuffer().append("(WARNING)(4) list item '").append(this.label).append(
                        "' has no registered event listener but tries to launch an event").toString();
            }
        }
    }

    /**
     * y is the vertical position in every case and x the label's horizontal
     * position. color goes to drawPlainText as its last argument, the place where Flag passes its
     * color.
     */
    public void paint(Graphics g, Font font, int x, int y, int normalColor, int color) {
        if (this.primaryComponent != null && this.secondaryComponent == null) {
            // The sprite's x is set to 88, half of the 176-pixel width this code centres against
            // elsewhere.
            this.primaryComponent.x = 88;
            this.primaryComponent.y = y;
            this.primaryComponent.draw(g);
        } else if (this.primaryComponent != null && this.secondaryComponent != null) {
            // Places the pair symmetrically about 88. With gap 10, a 30-pixel primary and a
            // 20-pixel secondary, the x values are 88-5-15=68 and 88+5+10=103, so centre-drawn
            // images end up exactly 10 pixels apart.
            this.primaryComponent.x = 88 - (this.gap >> 1) - (this.primaryComponent.imageWidth >> 1);
            this.primaryComponent.y = y;
            this.primaryComponent.draw(g);
            this.secondaryComponent.x = 88 + (this.gap >> 1) + (this.secondaryComponent.imageWidth >> 1);
            this.secondaryComponent.y = y;
            this.secondaryComponent.draw(g);
        } else if (this.icon != null) {
            // Anchor HCENTER | TOP centres the icon on x 88, with its top on the given row.
            g.drawImage(this.icon, 88, y - 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setFont(this.font);
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so the label starts at x.
            ScrollMenu.drawPlainText(g, this.label, x, y, 20, color);
        }
    }

    /**
     * Draws a framed prompt with a blinking heading. color is the last drawPlainText argument for the
     * label and key-name text, while the ' * ' and ' # ' markers get the fixed value 10682625.
     */
    public final void paintDialog(Graphics g, int color) {
        String message = Localization.getText(287);
        String label = Localization.getText(301);
        String confirm = Localization.getText(302);
        String cancel = Localization.getText(303);

        int _width = 132;
        int textWidth = ScrollMenu.itemFont.stringWidth(new StringBuffer().append(label).append(" * ").append(confirm).toString());
        int cancelWidth = ScrollMenu.itemFont.stringWidth(new StringBuffer().append(label).append(" # ").append(cancel).toString());
        if (textWidth >= 124 && textWidth >= cancelWidth) {
            _width = textWidth + 10;
        } else if (cancelWidth >= 124) {
            _width = cancelWidth + 10;
        }

        // Shift binds more loosely than minus, so this is (176 - _width) / 2, which is 22 for the
        // default width of 132.
        int startX = 176 - _width >> 1;
        long currentTime = System.currentTimeMillis();
        // resetBlink is true on every call except the one that finds 1500 ms elapsed. That call
        // skips the heading and restarts the period, so the heading blinks off for one frame every
        // 1.5 s.
        boolean resetBlink = true;
        if (currentTime - this.blinkTime >= 1500) {
            resetBlink = false;
            this.blinkTime = currentTime;
        }

        // The clip is left set to the frame when the method returns, so the caller's later drawing
        // stays inside it.
        g.setClip(startX, 16, _width, 99);

        new ScrollMenu();
        if (ScrollMenu.normalBackground == null) {
            g.setColor(13680298);
            g.fillRect(startX, 16, _width, 99);
        } else {
            g.drawImage(ScrollMenu.normalBackground, startX + 4, 20, Graphics.LEFT | Graphics.TOP);
        }

        // Tiles run along the top and bottom edges and down both sides, and two rectangle outlines
        // are then drawn over them.
        ScrollMenu.paintHorizontalTile(g, startX, 17, _width);
        ScrollMenu.paintHorizontalTile(g, startX, 113, _width);
        ScrollMenu.paintVerticalTile(g, startX + 1, 17, 99);
        ScrollMenu.paintVerticalTile(g, startX + _width - 2, 17, 99);

        g.setColor(6029312);
        g.drawRect(startX, 16, _width, 99);
        g.setColor(0);
        g.drawRect(startX + 3, 19, _width - 6, 93);

        int lineBreakIndex = 0;
        // MIDP values 64, 1 and 8 select a proportional, bold, small font.
        Font headerFont = Font.getFont(64, 1, 8);
        // Finds the first space; the heading breaks there into two lines. For example, 'Quit the
        // game' becomes 'Quit' and 'the game'. A message with no space, or whose only break would
        // be at index 0, stays on one line.
        for (int i = 0; i < message.length(); i++) {
            if (message.toCharArray()[i] == ' ') {
                lineBreakIndex = i;
                break;
            }
        }

        String line1 = message;
        String line2 = "";
        if (lineBreakIndex > 0) {
            line1 = message.substring(0, lineBreakIndex);
            line2 = message.substring(lineBreakIndex + 1, message.length());
        }

        if (resetBlink) {
            g.setFont(headerFont);
            // Each line is centred within the game area. Anchor 36 is BOTTOM | LEFT, so the computed y
            // is the bottom of the text.
            ScrollMenu.drawOutlinedText(g, line1, BubbleCanvas.canvasOffsetX + (BubbleCanvas.gameWidth >> 1) - (headerFont.stringWidth(line1) >> 1), 16 + headerFont.getHeight() + 8, 36, 0, 3276750);
            if (lineBreakIndex > 0) {
                ScrollMenu.drawOutlinedText(g, line2, BubbleCanvas.canvasOffsetX + (BubbleCanvas.gameWidth >> 1) - (headerFont.stringWidth(line2) >> 1), 16 + (headerFont.getHeight() << 1) + 8, 36, 0, 3276750);
            }
        }

        g.setFont(ScrollMenu.itemFont);

        // The heading's bottom is one or two font heights plus 8 plus the frame top at 16. The
        // first hint line sits one heading height lower and the second one more below it.
        int startY = (lineBreakIndex > 0 ? headerFont.getHeight() << 1 : headerFont.getHeight()) + 8 + 16;
        int startTextY = startY + headerFont.getHeight();
        // Each hint line is centred from its own width and drawn in three pieces; each piece is
        // offset by the width of the text before it.
        int confirmX = BubbleCanvas.canvasOffsetX + (BubbleCanvas.gameWidth - textWidth >> 1);
        int cancelX = BubbleCanvas.canvasOffsetX + (BubbleCanvas.gameWidth - cancelWidth >> 1);

        ScrollMenu.drawPlainText(g, label, confirmX, startTextY, Graphics.LEFT | Graphics.TOP, color);
        ScrollMenu.drawPlainText(g, " * ", confirmX + ScrollMenu.itemFont.stringWidth(label), startTextY, Graphics.LEFT | Graphics.TOP, 10682625);
        ScrollMenu.drawPlainText(g, confirm, confirmX + ScrollMenu.itemFont.stringWidth(new StringBuffer().append(label).append(" * ").toString()), startTextY, Graphics.LEFT | Graphics.TOP, color);
        ScrollMenu.drawPlainText(g, label, cancelX, startTextY + headerFont.getHeight(), Graphics.LEFT | Graphics.TOP, color);
        ScrollMenu.drawPlainText(g, " # ", cancelX + ScrollMenu.itemFont.stringWidth(label), startTextY + headerFont.getHeight(), Graphics.LEFT | Graphics.TOP, 10682625);
        ScrollMenu.drawPlainText(g, cancel, cancelX + ScrollMenu.itemFont.stringWidth(new StringBuffer().append(label).append(" # ").toString()), startTextY + headerFont.getHeight(), Graphics.LEFT | Graphics.TOP, color);
    }

    /**
     * Draws a 60-pixel bar from x 58 to 118: an outline 3 pixels high in color, with a centre line
     * at y in color1.
     */
    public static void paintSeparator(Graphics g, int y, int color, int color1) {
        g.setColor(color);
        g.drawRect(58, y - 1, 60, 3);
        g.setColor(color1);
        g.drawLine(58, y, 118, y);
    }

    /**
     * Uses only the primary component's height, even when a secondary one is set; without
     * components it uses the icon's height, then the font's height.
     */
    public int getHeight() {
        return this.primaryComponent != null ? this.primaryComponent.imageHeight : (this.icon != null ? this.icon.getHeight() : this.font.getHeight());
    }

    /**
     * Follows the same order as paint. Two components count both widths plus gap, for example 30 +
     * 20 + 10 = 60.
     */
    public int getWidth() {
        if (this.primaryComponent != null && this.secondaryComponent == null) {
            return this.primaryComponent.imageWidth;
        } else if (this.primaryComponent != null && this.secondaryComponent != null) {
            return this.primaryComponent.imageWidth + this.secondaryComponent.imageWidth + this.gap;
        } else if (this.icon != null) {
            return this.icon.getWidth();
        } else {
            return this.font.stringWidth(this.label);
        }
    }
}
