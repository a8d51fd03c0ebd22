/*
 * Shows a block of text inside a form that wraps to its width, scrolls, and can carry inline style
 * tags. setText and appendText store the text in label, strip tags through parseMarkup into two
 * position tables, and refresh contentHeight by walking the text with wrapLine. paint clips to the
 * text area, then draws either plain lines or styled segments shifted by scrollOffset, and draws
 * scroll arrows while the item has focus. scrollUp and scrollDown move scrollOffset in whole line
 * steps, and handleKey calls them. wrapLine can rewrite label by inserting the ellipsis into a
 * word too long for a line, so label may change while it is being measured or drawn.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text item whose scroll position is kept in scrollOffset and whose total text height is cached in
 * contentHeight. Scrolling and the arrows read only the cached value, so it must be refreshed
 * whenever the text changes.
 */
public final class ChatLog extends FormItem {
    public boolean hideHeader;
    public int leftPadding;
    public int headerHeight;
    public int width;
    public int height;
    public int margin;
    public int topPadding;
    public int lineSpacing;
    public String ellipsis;
    public int alignment;
    /**
     * These four fields are static, so changing the background switch or any of these colours
     * affects every ChatLog at once.
     */
    public static boolean drawBackground = false;
    public static int backgroundColor = 16311211;
    public static int defaultTextColor = 15128518;
    public static int focusColor = 16311211;
    /**
     * Chooses drawLines, which applies tags, over drawPlainLines in paint.
     */
    private boolean markupEnabled;
    /**
     * Maps a character index in the stripped label, as an Integer, to the name of the tag that
     * opens there. It is null whenever markup is off.
     */
    private Hashtable styleStarts;
    /**
     * Same as styleStarts, but for closing tags.
     */
    private Hashtable endTags;
    /**
     * Vertical pixel shift added to every line. 0 shows the first line, and negative values move
     * the text up to reveal later lines.
     */
    public int scrollOffset;
    public boolean focused;
    private int textColor;
    public boolean filled;
    /**
     * 0 hides the scroll arrows. 1, 2 and 3 choose where across the width paint places them.
     */
    public int arrowMode;
    private boolean inverted;
    /**
     * Sum of one line height for each wrapped line, as counted by computeContentHeight.
     */
    public int contentHeight;
    /**
     * 0 or 1. It selects the key set in handleKey and the arrow image pair in paint.
     */
    public int style;

    public ChatLog(String label) {
        super(label);
        this.hideHeader = false;
        this.leftPadding = 0;
        this.headerHeight = 0;
        this.width = 163;
        this.height = 98;
        this.margin = 3;
        this.topPadding = 1;
        this.lineSpacing = 4;
        this.ellipsis = "";
        this.alignment = FormItem.LAYOUT_PADDING;
        this.scrollOffset = 0;
        this.focused = false;
        this.textColor = 0;
        this.filled = false;
        this.arrowMode = 2;
        this.inverted = false;
        this.style = 0;
        this.markupEnabled = false;
        // The font must be assigned before computeContentHeight runs, because every wrapped line
        // is measured with it.
        this.font = Fonts.proportionalSmallFont;
        this.contentHeight = this.computeContentHeight();
        // The header is as tall as the bottomBarMirror image. The same height is used again as an
        // extra band above the text in paint.
        this.headerHeight = BubbleCanvas.bottomBarMirror.getHeight();
        super.layoutFlags = FormItem.LAYOUT_FIRST | FormItem.LAYOUT_HIGH;
    }

    public final void appendText(String text, boolean useMarkup) {
        // With markup, the whole label is parsed again, including text appended earlier. New tag
        // positions are added to the existing tables, which are created lazily on first use.
        this.label = new StringBuffer(String.valueOf(this.label)).append(text).toString();
        if (useMarkup) {
            if (this.styleStarts == null) {
                this.styleStarts = new Hashtable();
            }
            if (this.endTags == null) {
                this.endTags = new Hashtable();
            }
            this.label = this.parseMarkup(this.label);
            this.markupEnabled = true;
        }
        this.contentHeight = this.computeContentHeight();
    }

    public final void setText(String text, boolean useMarkup) {
        // text.toString() throws on a null text, so null is not accepted.
        this.markupEnabled = useMarkup;
        this.label = null;
        this.label = text.toString();
        if (useMarkup) {
            if (this.styleStarts == null) {
                this.styleStarts = new Hashtable();
            }
            if (this.endTags == null) {
                this.endTags = new Hashtable();
            }
            // The new text replaces the old one, so the old tag positions go with it.
            this.styleStarts.clear();
            this.endTags.clear();
            this.label = this.parseMarkup(this.label);
        } else {
            // Without markup the tag tables are emptied and dropped. drawLines never runs then,
            // because markupEnabled is false.
            if (this.styleStarts != null) {
                this.styleStarts.clear();
                this.styleStarts = null;
            }
            if (this.endTags != null) {
                this.endTags.clear();
                this.endTags = null;
            }
        }
        this.contentHeight = this.computeContentHeight();
    }

    /**
     * Only stores the size. contentHeight is not recomputed here, so it still reflects the old
     * width until the text is set again or layoutText runs.
     */
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public final void layoutText() {
        this.contentHeight = this.computeContentHeight();
    }

    private int getLineHeight() {
        // Vertical pitch of one line. For a 12-pixel font and the default lineSpacing of 4, each
        // line takes 16 pixels. Scrolling and contentHeight both step by this amount.
        return this.font.getHeight() + this.lineSpacing;
    }

    private int computeContentHeight() {
        // Counts lines by advancing o by the length of each line wrapLine returns, wrapping to
        // width minus margin on both sides, and with markup also minus leftPadding, as drawLines
        // does. With the defaults that is 163 - 6 = 157 pixels. An empty label gives 0.
        int i = 0;
        for (int o = 0;
             o < this.label.length();
             o += this.wrapLine(o, this.width - (this.margin << 1) - (this.markupEnabled ? this.leftPadding : 0)).length()) {
            i += this.getLineHeight();
        }
        return i;
    }

    public final int getViewportHeight() {
        // Height actually available for text: height minus topPadding at top and bottom, the
        // header, and the heights of both bar images.
        return this.height - (this.topPadding << 1) - this.headerHeight - BubbleCanvas.bottomBar.getHeight() - BubbleCanvas.bottomBarMirror.getHeight();
    }

    public final int scrollUp() {
        // Moves one line toward the top only while some text is hidden above the first visible
        // line.
        if (this.scrollOffset < 0) {
            this.scrollOffset += this.getLineHeight();
        }
        return this.scrollOffset;
    }

    public final int scrollDown() {
        // Steps down while text is still hidden below. Example: contentHeight 160, viewport 100,
        // line height 16. Offsets 0, -16, -32 and -48 all pass, since 60 + offset > 0. At -64 the
        // test 60 - 64 > 0 fails, so scrolling stops there.
        if (this.contentHeight - this.getViewportHeight() + this.scrollOffset > 0) {
            this.scrollOffset -= this.getLineHeight();
        }
        return this.scrollOffset;
    }

    /**
     * Draws the optional background and fill, the text, and, while focused, the scroll arrows. It
     * then restores the caller's clip and the font f. x and y are the item's top-left corner;
     * normalColor and color are not read.
     */
    public final void paint(Graphics g, Font f,
                            int x, int y, int normalColor, int color) {
        g.setFont(this.font);
        int startX = g.getClipX();
        int startY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (drawBackground) {
            g.setColor(backgroundColor);
            g.fillRoundRect(x, y, this.width, this.height, 3, 3);
        }
        // This colour only affects the fill below. The text is drawn with textColor, which is
        // passed explicitly.
        g.setColor(this.focused
                ? focusColor : defaultTextColor);
        if (this.filled) {
            g.fillRect(x, y, this.width, this.height);
        }
        // Since + binds tighter than <<, the clip width is width minus twice (leftPadding +
        // margin), giving equal insets on both sides. With the header shown, the clip top also
        // skips the header, topPadding and the bar image height, less 2 pixels.
        if (this.hideHeader) {
            g.setClip(x + this.leftPadding + this.margin, y, this.width - (this.leftPadding + this.margin << 1), this.height);
        } else {
            g.setClip(x + this.leftPadding + this.margin, y + this.headerHeight + this.topPadding + BubbleCanvas.bottomBarMirror.getHeight() - 2, this.width - (this.leftPadding + this.margin << 1), this.height);
        }
        if (!this.markupEnabled) {
            // In both modes the text origin sits below a band as tall as bottomBarMirror.
            this.drawPlainLines(g, this.font, x, y + BubbleCanvas.bottomBarMirror.getHeight(), this.textColor);

        } else {
            this.drawLines(g, this.font, x, y + BubbleCanvas.bottomBarMirror.getHeight(), this.textColor);
        }

        // Restores the caller's clip and font, so later drawing is not confined to the text area.
        g.setClip(startX, startY, clipW, clipH);
        g.setFont(f);
        if (this.arrowMode != 0 && this.focused) {
            // Mode 1 nudges x by one pixel. Mode 2 moves it to the horizontal middle. Mode 3 moves
            // it to the right edge less the arrow image width. Any other value leaves x unchanged.
            switch (this.arrowMode) {
                case 1:
                    ++x;
                    break;
                case 2:
                    x += this.width >> 1;
                    break;
                case 3:
                    x += this.width - BubbleCanvas.bottomBarMirror.getWidth();
                    break;
                default:
                    break;
            }
            Image upArrow = null;
            Image downArrow = null;
            // Style 1 uses the bottom bar images for the arrows; any other style uses the top bar
            // pair.
            if (this.style == 1) {
                upArrow = BubbleCanvas.bottomBarMirror;
                downArrow = BubbleCanvas.bottomBar;
            } else {
                upArrow = BubbleCanvas.topBar;
                downArrow = BubbleCanvas.topBarMirror;
            }
            // The up arrow appears whenever text is hidden above, that is, whenever scrollOffset
            // is below zero.
            if (this.scrollOffset < 0) {
                if (!this.inverted) {
                    g.drawImage(upArrow, x, y, Graphics.TOP | Graphics.LEFT);
                } else {

                    // When inverted, the arrow is centred on x and lowered by topPadding.
                    g.drawImage(upArrow, x, y + this.topPadding, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // Uses the same test as scrollDown, so the down arrow disappears exactly when
            // scrollDown stops moving.
            if (this.contentHeight - this.getViewportHeight() + this.scrollOffset > 0) {
                if (!this.inverted) {
                    g.drawImage(downArrow,
                            x, y + this.height,
                            Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(downArrow,
                            x, y + this.height,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    public final void onFocus() {
        this.focused = true;
    }

    public final void onBlur() {
        this.focused = false;
    }

    public final void fireSecondaryEvent() {
        // Jumps straight back to the first line, whatever the current offset.
        this.scrollOffset = 0;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final boolean handleKey(int key) {
        // Unfocused items and all of style 0 return true. In style 1, only the four codes that
        // scroll return false.
        boolean result = true;
        if (this.style == 0) {
            if (!this.focused) {
                return true;
            }
            switch (key) {
                case -3:
                    this.scrollUp();
                    break;
                case -4:
                    this.scrollDown();
                    break;
                default:
                    break;
            }
        } else if (this.style == 1) {
            if (!this.focused) {
                return true;
            }
            if (key == -2 || key == 56) {
                result = false;
                this.scrollDown();
            } else if (key == -1 || key == 50) {
                result = false;
                this.scrollUp();
            }
        }
        return result;
    }

    /**
     * Positions in the tag tables are absolute indices into label. styleFlags keeps open tags in
     * effect across line breaks while the visible lines are drawn.
     */
    private void drawLines(Graphics g, Font font, int x, int y, int color) {
        int yOffset = y + this.headerHeight + this.topPadding + this.scrollOffset;
        int xOffset = 0;
        // Style tags currently open, in the order they were opened
        Vector styleFlags = new Vector();
        int start = 0;
        while (start < this.label.length()) {
            // Stops at the first line whose bottom would fall past height minus header and
            // topPadding below y. Later lines are not even wrapped during this paint.
            if (yOffset + font.getHeight() > y + this.height - this.headerHeight - this.topPadding) {
                break;
            }
            // Wraps to width minus both margins and leftPadding, which is narrower than the width
            // drawPlainLines uses.
            String next = this.wrapLine(start, this.width - (this.margin << 1) - this.leftPadding);
            // Only lines no more than two font heights above y are laid out and drawn. Other lines
            // still advance yOffset and start, and open and close the styles of their tags.
            if (yOffset >= y - (font.getHeight() << 1)) {
                int lastStart = 0;
                // The LAYOUT_HIGH branch centres the line in the space right of leftPadding and
                // margin. The LAYOUT_SPACING branch ends it at width minus margin and leftPadding.
                // Anything else is left-aligned.
                if ((this.alignment & 0xf0) == FormItem.LAYOUT_HIGH) {
                    xOffset = x + this.leftPadding + this.margin + (this.width - this.margin - this.leftPadding - font.stringWidth(next) >> 1);
                } else if ((this.alignment & 0xf0) == FormItem.LAYOUT_SPACING) {
                    xOffset = x + (this.width - this.margin - this.leftPadding) - font.stringWidth(next);
                } else {
                    xOffset = x + this.leftPadding + this.margin;
                }
                int segmentX = xOffset;
                // Walks the absolute indices of this line. At each index where a tag opens or
                // closes, the text since the last cut is drawn with the styles open so far, and
                // only then is the style set updated. Example: with styleStarts {3:"b"} and a line
                // "abcdef" starting at 0, "abc" is drawn plain and "def" with a shadow.
                for (int i = start; i < next.length() + start; i++) {
                    Integer value = new Integer(i);
                    boolean isStart = false;
                    boolean isEnd = false;
                    if (this.styleStarts.containsKey(value)) {
                        isStart = true;
                    }
                    if (this.endTags.containsKey(value)) {
                        isEnd = true;
                    }
                    if (isStart || isEnd) {
                        this.drawSegment(g, next.substring(lastStart, i - start), segmentX, yOffset, color, styleFlags);
                        segmentX += font.stringWidth(next.substring(lastStart, i - start));
                        lastStart = i - start;
                    }
                    if (isStart) {
                        styleFlags.addElement((String) this.styleStarts.get(value));
                    }
                    if (isEnd) {
                        // Vector.removeElement drops only the first matching entry, so repeated
                        // tags of one name close one at a time.
                        styleFlags.removeElement((String) this.endTags.get(value));
                    }
                }
                // Draws the tail after the last cut. If no tag falls inside the line, this is the
                // whole line.
                this.drawSegment(g, next.substring(lastStart), segmentX, yOffset, color, styleFlags);
            } else {
                for (int i = start; i < next.length() + start; i++) {
                    Integer value = new Integer(i);
                    if (this.styleStarts.containsKey(value)) {
                        styleFlags.addElement((String) this.styleStarts.get(value));
                    }
                    if (this.endTags.containsKey(value)) {
                        styleFlags.removeElement((String) this.endTags.get(value));
                    }
                }
            }
            yOffset += font.getHeight() + this.lineSpacing;
            start += next.length();
        }
    }

    private void drawSegment(Graphics g, String text,
                             int x, int y, int baseColor,
                             Vector styleFlags) {
        // Red wins over blue when both are open, and baseColor applies when neither is. For
        // effects, b (shadow) wins over s (outline, passed 0 as its extra argument), and plain
        // text is the fallback.
        g.setFont(this.font);
        int color = baseColor;
        if (styleFlags.contains("color:red")) {
            color = 0xD96201;
        } else if (styleFlags.contains("color:blue")) {
            color = 0x2C01DC;
        }
        if (styleFlags.contains("b")) {
            ScrollMenu.drawShadowText(g, text, x, y, Graphics.LEFT | Graphics.TOP, color);
        } else if (styleFlags.contains("s")) {
            ScrollMenu.drawOutlinedText(g, text, x, y, Graphics.LEFT | Graphics.TOP, 0, color);
        } else {
            ScrollMenu.drawPlainText(g, text,
                    x, y, Graphics.LEFT | Graphics.TOP, color);
        }
    }

    private void drawPlainLines(Graphics g, Font f,
                                int x, int y, int color) {
        // Same loop as drawLines without tag handling. It wraps to the full width minus both
        // margins, and its visibility test allows only one font height above y.
        int yOffset = y + this.headerHeight + this.topPadding + this.scrollOffset;
        // Starts left-aligned and is recomputed only for the centred and right-aligned cases, so
        // left alignment keeps this value for every line.
        int xOffset = x + this.leftPadding + this.margin;
        int i = 0;
        while (i < this.label.length()) {
            if (yOffset + f.getHeight() > y + this.height - this.headerHeight - this.topPadding) {
                break;
            }
            String line = this.wrapLine(i, this.width - (this.margin << 1));
            if (yOffset >= y - f.getHeight()) {
                if ((this.alignment & 0xf0) == FormItem.LAYOUT_HIGH) {
                    xOffset = x + this.leftPadding + this.margin + (this.width - this.margin - this.leftPadding - f.stringWidth(line) >> 1);
                } else if ((this.alignment & 0xf0) == FormItem.LAYOUT_SPACING) {
                    xOffset = x + (this.width - this.margin - this.leftPadding) - f.stringWidth(line);
                }
                ScrollMenu.drawPlainText(g, line, xOffset, yOffset, Graphics.LEFT | Graphics.TOP, color);
            }
            yOffset += f.getHeight() + this.lineSpacing;
            i += line.length();
        }
    }

    // Strips <tag> and <tag/> markers from the text, recording their positions
    private String parseMarkup(String src) {
        // Each tag is cut out of src, and its position is recorded as the index, in the shortened
        // string, of the character that followed it. Example: "a<b>xy<b/>z" first records
        // styleStarts {1:"b"} and becomes "axy<b/>z". It then records endTags {3:"b"} and returns
        // "axyz".
        int tagEnd = 0;
        try {
            int newMarkupPos = 0;
            while (newMarkupPos < src.length()) {
                boolean isStartTag = true;
                // Finds the next tag opener at or after the current position.
                newMarkupPos = src.indexOf(60, newMarkupPos);
                if (newMarkupPos < 0) {
                    break;
                }
                tagEnd = src.indexOf(">", newMarkupPos + 1);
                // For a closing tag, tagEnd is moved onto the '/', so tagName excludes it. The cut
                // below then skips two characters to drop both '/' and '>'.
                if (src.charAt(tagEnd - 1) == '/') {
                    --tagEnd;
                    isStartTag = false;
                }
                String tagName = src.substring(newMarkupPos + 1, tagEnd);
                if (isStartTag) {
                    src = new StringBuffer(String.valueOf(src.substring(0, newMarkupPos))).append(src.substring(tagEnd + 1)).toString();
                } else {
                    src = new StringBuffer(String.valueOf(src.substring(0, newMarkupPos))).append(src.substring(tagEnd + 2)).toString();
                }
                if (isStartTag) {
                    this.styleStarts.put(new Integer(newMarkupPos), tagName);
                } else {
                    this.endTags.put(new Integer(newMarkupPos), tagName);
                }
            }
            return src;
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
        return src;
    }

    /**
     * Returns the next line of the label from start that fits into
     * targetWidth pixels, broken after a space, hyphen or line feed.
     * A word too long for the line is split and the ellipsis inserted.
     *
     * @param start
     * @param targetWidth
     * @return String, or null on error
     */
    private String wrapLine(int start, int targetWidth) {
        int lineWidth = 0;
        try {
            int i;
            int CRLF_Position;
            // First tries the whole text from start through the next line feed, or to the end.
            // Line feeds and carriage returns are replaced by spaces rather than removed, so the
            // returned length still equals the number of label characters consumed.
            CRLF_Position = this.label.indexOf('\n', start);
            i = (CRLF_Position >= 0) ? CRLF_Position
                    : (this.label.length() - 1);
            String s = this.label.substring(start, i + 1);
            if (this.font.stringWidth(s) <= targetWidth) {
                return s.replace('\n', ' ').replace('\r', ' ');
            }

            // Otherwise s grows one character at a time until its width reaches targetWidth or the
            // label runs out. s then ends with the character at i + 1.
            i = start;
            while (i < this.label.length() - 1) {
                s = this.label.substring(start, i + 2);

                lineWidth = this.font.stringWidth(s);
                if (lineWidth >= targetWidth) {
                    break;
                }
                ++i;
            }
            // If that last character is a space or hyphen, s already ends on a break and is
            // returned whole.
            if (this.label.charAt(i + 1) == ' ' || this.label.charAt(i + 1) == '-') {
                return s;
            }
            if (this.label.charAt(i + 1) == '\n' || this.label.charAt(i + 1) == '\r') {
                return s.replace('\n', ' ').replace('\r', ' ');
            }
            // Otherwise s is cut just after its latest space, line feed or hyphen. A break at
            // index 0 of s does not count.
            int lastWhiteSpace = s.lastIndexOf(' ');
            int lastCr = s.lastIndexOf('\n');
            int lastHyphen = s.lastIndexOf('-');
            lastWhiteSpace = lastWhiteSpace > lastCr ? lastWhiteSpace : lastCr;
            lastWhiteSpace = lastHyphen > lastWhiteSpace ? lastHyphen
                    : lastWhiteSpace;
            if (lastWhiteSpace > 0) {
                s = s.substring(0, lastWhiteSpace + 1);
                s = s.replace('\n', ' ');
                return s.replace('\r', ' ');
            }
            // An ellipsis that an earlier call inserted into this word ends the line again, so
            // label does not grow each time the text is measured or drawn.
            int inserted = this.label.indexOf(this.ellipsis, start);
            if (this.ellipsis.length() > 0 && inserted >= 0 && inserted < start + s.length()) {
                return this.label.substring(start, inserted + this.ellipsis.length());
            }
            // With no break point, the ellipsis is inserted into label itself before the last
            // character of s. The line returned is s without that character, followed by the
            // ellipsis, so its length matches the characters label now holds up to the cut.
            String part1 = this.label.substring(0, start + s.length() - 1);
            String part2 = this.label.substring(start + s.length() - 1, this.label.length());
            this.label = new StringBuffer(String.valueOf(part1)).append(this.ellipsis).append(part2).toString();
            return new StringBuffer(String.valueOf(s.substring(0, s.length() - 1))).append(this.ellipsis).toString();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
        return null;
    }

    public final void invert() {
        // Switches the arrows to centred anchors. Nothing in this class sets it back.
        this.inverted = true;
    }
}
