/*
 * Implements a one-line multi-tap text entry item. Each numeric key press steps through that key's
 * character list, and a repeat press of the same key within one second replaces the last character
 * instead of adding one. In mode 0 the field edits its own StringBuffer and keeps a cursor and a
 * horizontal scroll window. In modes 1 and 2 it owns two or three child InputFields, sends keys
 * and deletions to the selected child, and joins their values with "@" or "/". handleKey starts
 * and ends editing, and paint blinks the cursor and, after a second with no input, moves the
 * predictive cursor past the last character.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InputField extends FormItem {
    /**
     * Soft-key labels placed on the parent screen by startEdit while editing; the screen's
     * previous labels are kept in savedOptions and put back by endEdit.
     */
    public String leftOption = Localization.getText(1);
    public String rightOption = Localization.getText(2);
    
    /**
     * Column index 0..4 into every keyTable row, so it picks which character list a numeric key
     * cycles through; setMode gives children groups 2, 3 and 4.
     */
    public int keyGroup = 0;
    
    /**
     * 0 edits text directly, 1 uses two children joined by "@", 2 uses three children joined by
     * "/"; any other value makes getValue return null.
     */
    public int mode = 0;
    /**
     * 1 while editing, 0 otherwise; handleKey branches on it and the cursor is drawn only when it
     * is 1.
     */
    public int active = 0;
    
    /**
     * 0 means no limit in canAppend; in predictive mode it also caps maxVisible and the cursor
     * position used for in-place replacement.
     */
    public int maxLength = 0;
    public boolean showBorder;
    public StringBuffer text;
    public String[] savedOptions = new String[2];
    /**
     * Time of the last cursor blink toggle; paint flips cursorOn once 500 ms have passed since it.
     */
    public long blinkTime;
    public boolean cursorOn;
    /**
     * Insertion index into text in predictive mode; startEdit sets it to length - 1, so it is -1
     * for empty text until moveRight advances it.
     */
    public int cursor = 0;
    /**
     * First character of text that paint draws; moveLeft, moveRight, deleteChar and adjustVisible
     * keep it at or before the cursor.
     */
    public int scrollStart = 0;
    /**
     * Number of characters that fit in the window; in scroll mode 1 it is recomputed from pixel
     * widths by adjustVisible.
     */
    public int maxVisible = 12;
    /**
     * Pixel budget for the visible text when scrollMode is 1, set by setDisplayWindow.
     */
    public int maxWidth = 120;
    public String visibleText = "";
    public boolean predictive = true;
    /**
     * Set when a new character is started; paint then hides the cursor and, after a second with no
     * key, calls moveRight so the cursor moves past that character.
     */
    public boolean pendingReset = false;
    /**
     * 1 measures the window in pixels through adjustVisible before each cursor move; 0 uses
     * maxVisible as a fixed character count.
     */
    public int scrollMode = 1;
    /**
     * Pixel width of one "/", used by getWidth in mode 2.
     */
    public int slashWidth;
    public int starWidth;
    /**
     * When true, '#' toggles case and paintFrame shows the case indicator while editing.
     */
    public boolean caseEnabled;
    private boolean upperCase = false;
    public boolean frozen = false;
    public boolean locked = false;
    /**
     * When false, the up and down keys are swallowed while editing instead of moving focus on the
     * parent screen.
     */
    public boolean canNavigate = true;
    /**
     * Which child receives keys and deletions in modes 1 and 2; moveLeft and moveRight keep it
     * within the children array.
     */
    public int activeIndex = 0;
    /**
     * Null in mode 0; built fresh by setMode, which throws away any earlier children and their
     * text.
     */
    private InputField[] children;
    /**
     * Time of the last accepted character; nextChar and paint compare against it with a one-second
     * limit.
     */
    public long lastKeyTime;
    private static int[] key0Text = new int[]{32, 48, 43};
    private static int[] key1Symbols = new int[]{46, 44, 63, 33, 49, 64, 39, 45, 95, 40, 41, 58, 47, 42, 37, 35, 43, 60, 62, 61, 34, 36, 38, 59, 92, 91, 93, 94, 123, 125, 124, 126, 96};
    private static int[] key2Text = new int[]{97, 98, 99, 50};
    private static int[] key3Text = new int[]{100, 101, 102, 51};
    private static int[] key4Text = new int[]{103, 104, 105, 52};
    private static int[] key5Text = new int[]{106, 107, 108, 53};
    private static int[] key6Text = new int[]{109, 110, 111, 54};
    private static int[] key7Text = new int[]{112, 113, 114, 115, 55};
    private static int[] key8Text = new int[]{116, 117, 118, 56};
    private static int[] key9Text = new int[]{119, 120, 121, 122, 57};
    private static int[] key0Alt = new int[]{48};
    private static int[] key1Alt = new int[]{49, 95};
    private static int[] digit0 = new int[]{48};
    private static int[] digit1 = new int[]{49};
    private static int[] digit2 = new int[]{50};
    private static int[] digit3 = new int[]{51};
    private static int[] digit4 = new int[]{52};
    private static int[] digit5 = new int[]{53};
    private static int[] digit6 = new int[]{54};
    private static int[] digit7 = new int[]{55};
    private static int[] digit8 = new int[]{56};
    private static int[] digit9 = new int[]{57};
    private static int[] key1EmailUser = new int[]{46, 49, 64, 45, 95, 43};
    private static int[] key1EmailHost = new int[]{49, 46, 45};
    // Characters cycled by each numeric key, indexed by keyGroup.
    private int[][] keyTable0 = new int[][]{key0Text, key0Alt, digit0, digit0, digit0};
    /**
     * Each row holds five lists, one per keyGroup value, so keyGroup must stay within 0..4 or
     * nextChar throws.
     */
    private int[][] keyTable1 = new int[][]{key1Symbols, key1Alt, digit1, key1EmailUser, key1EmailHost};
    private int[][] keyTable2 = new int[][]{key2Text, key2Text, digit2, key2Text, key2Text};
    private int[][] keyTable3 = new int[][]{key3Text, key3Text, digit3, key3Text, key3Text};
    private int[][] keyTable4 = new int[][]{key4Text, key4Text, digit4, key4Text, key4Text};
    private int[][] keyTable5 = new int[][]{key5Text, key5Text, digit5, key5Text, key5Text};
    private int[][] keyTable6 = new int[][]{key6Text, key6Text, digit6, key6Text, key6Text};
    private int[][] keyTable7 = new int[][]{key7Text, key7Text, digit7, key7Text, key7Text};
    private int[][] keyTable8 = new int[][]{key8Text, key8Text, digit8, key8Text, key8Text};
    private int[][] keyTable9 = new int[][]{key9Text, key9Text, digit9, key9Text, key9Text};
    /**
     * Position of the next character in the current key's list; wraps back to 0 after the last
     * entry.
     */
    private int cycleIndex;
    private int lastKey;
    /**
     * Set by nextChar when the character should be added as new rather than replace the one being
     * cycled.
     */
    private boolean freshKey;

    /**
     * Affects only characters that nextChar produces afterwards, and only when caseEnabled is set.
     */
    public final void toggleCase() {
        this.upperCase = !this.upperCase;
    }

    /**
     * Starts in mode 0 with a 15-character limit, then switches to pixel-based scrolling with a
     * width of 115 pixels minus the widths of the label and the initial text. setDisplayWindow
     * also sets maxVisible to 0, so the window size comes from adjustVisible on the first cursor
     * move.
     */
    public InputField(String label, String initial) {
        super(label);
        this.showBorder = true;
        super.type = 1;
        this.keyGroup = 0;
        this.text = new StringBuffer(initial);
        this.setMaxLength(15);
  
        this.slashWidth = BubbleCanvas.baseFont.stringWidth("/");
        this.starWidth = BubbleCanvas.baseFont.stringWidth("*");

        this.setDisplayWindow(1, 115 - BubbleCanvas.baseFont.stringWidth(initial) - BubbleCanvas.baseFont.stringWidth(label));
    }

    /**
     * Builds the value from the children on every call. Example: in mode 2, children holding "1",
     * "2" and "2024" give "1/2/2024".
     */
    public final String getValue() {
        StringBuffer buf;
        switch (this.mode) {
            case 0:
                return this.text.toString();
            case 1:
                (buf = new StringBuffer()).append(this.children[0].getValue());
                buf.append("@");
                buf.append(this.children[1].getValue());
                return buf.toString();
            case 2:
                (buf = new StringBuffer()).append(this.children[0].getValue());
                buf.append("/");
                buf.append(this.children[1].getValue());
                buf.append("/");
                buf.append(this.children[2].getValue());
                return buf.toString();
            default:
                return null;
        }
    }

    /**
     * In predictive mode the cursor goes to the end and the window shows the last maxVisible
     * characters. Example: 20 characters with maxVisible 12 gives scrollStart 8, cursor 20, and
     * visibleText of characters 8..19.
     */
    public final void setText(String cur) {
        if (this.predictive) {
            this.cursor = cur.length();
            this.scrollStart = cur.length() - this.maxVisible > 0 ? cur.length() - this.maxVisible : 0;
            this.pendingReset = false;
            this.visibleText = cur.substring(this.scrollStart, this.cursor);
        }

        this.text = new StringBuffer(cur);
    }


    /**
     * Requires mode 1 or 2, since children is null in mode 0.
     */
    public final String[] getValues() {
        String[] values = new String[this.children.length];

        for(int idx = 0; idx < this.children.length; ++idx) {
            values[idx] = this.children[idx].getValue();
        }

        return values;
    }

    /**
     * Shrinks maxVisible to the limit in predictive mode, so the window never shows more than
     * maxLength characters.
     */
    public final void setMaxLength(int max) {
        this.maxLength = max;
        if (this.predictive && this.maxVisible > this.maxLength) {
            this.maxVisible = this.maxLength;
        }

    }

    /**
     * Child fields are non-predictive, so each keeps its cursor at the end of its own text. Mode 1
     * gives both children a 16-character limit with groups 3 and 4; mode 2 gives limits 2, 2 and
     * 4, all in group 2.
     */
    public final void setMode(int input) {
        this.mode = input;
        this.activeIndex = 0;
        switch (this.mode) {
            case 0:
                this.children = null;
                break;
            case 1:
                this.children = new InputField[2];
                this.children[0] = new InputField("", "");
                this.children[1] = new InputField("", "");
                this.children[0].disablePredictive();
                this.children[1].disablePredictive();
                this.children[0].keyGroup = 3;
                this.children[1].keyGroup = 4;
                this.children[0].setMaxLength(16);
                this.children[1].setMaxLength(16);
                break;
            case 2:
                this.children = new InputField[3];
                this.children[0] = new InputField("", "");
                this.children[0].setMaxLength(2);
                this.children[0].keyGroup = 2;
                this.children[0].disablePredictive();
                this.children[1] = new InputField("", "");
                this.children[1].setMaxLength(2);
                this.children[1].keyGroup = 2;
                this.children[1].disablePredictive();
                this.children[2] = new InputField("", "");
                this.children[2].setMaxLength(4);
                this.children[2].keyGroup = 2;
                this.children[2].disablePredictive();
        }

    }

    /**
     * Swallows the exception from a bad index, so deleteChar can call this with -1 on an empty
     * child without failing.
     */
    public final void deleteAt(int idx) {
        try {
            this.text.deleteCharAt(idx);
        } catch (Exception ignored) {
        }

    }

    /**
     * Blinks the cursor every 500 ms whatever the mode. In mode 0 predictive, paint also finishes
     * a pending character after one idle second and draws text from scrollStart onward; the cursor
     * is then drawn separately at the pixel offset of the cursor within that window.
     */
    public void paint(Graphics g, Font f, int x, int y, int normalColor, int color) {
        if (this.showBorder) {
            this.paintFrame(g, y, color);
        }

        long now;
        if ((now = System.currentTimeMillis()) - this.blinkTime >= 500L) {
            this.cursorOn = !this.cursorOn;
            this.blinkTime = now;
        }
        StringBuffer buf;
        if (this.mode != 0) {
            this.paintChildren(g, f, x, y+2, color);
        } else {
            buf = new StringBuffer(this.label);
            if (this.predictive) {
                // Calling moveRight here moves the cursor past the character that was last cycled,
                // so the next press of the same key starts a new character.
                if (this.pendingReset) {
                    this.cursorOn = false;
                    if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
                        this.moveRight();
                        this.pendingReset = false;
                        this.cursorOn = true;
                    }
                }

                if (this.text.length() > 0) {
                    this.visibleText = this.text.toString();
                    this.visibleText.length();
                    int textLength = this.visibleText.length();
                    this.visibleText = this.visibleText.substring(this.scrollStart, textLength);
                    buf.append(this.visibleText);
                }
            } else {
                buf.append(this.text);
            }

            if (this.active == 1) {
                try {
                    if (this.cursorOn) {
                        if (this.predictive) {
                            // Offset is the width of the characters between scrollStart and
                            // cursor, measured with the drawing font, added to the label width.
                            int cursorOffset = this.text.length() == 0 ? 0 : f.substringWidth(this.text.toString(), this.scrollStart, this.cursor - this.scrollStart);
                            ScrollMenu.drawPlainText(g, "_", x + (cursorOffset + f.stringWidth(this.label)), y+2, 20, color);
                                               
                        } else {
                            // In non-predictive mode the cursor is always at the end, so it is
                            // simply appended to the drawn string.
                            buf.append("_");
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        
            g.setFont(f);
            
            ScrollMenu.drawPlainText(g, buf.toString(), x, y+2, 20, color);
        }
    }


    /**
     * Each child value gets a trailing space, and the active child's space becomes '_' while the
     * cursor is visible. Example: mode 1 with "ab" and "cd", active child 1, gives "ab @ cd_". The
     * joined text is drawn at x 88.
     */
    private void paintChildren(Graphics g, Font font, int x, int y, int fontColor) {
        StringBuffer[] sbTmp = new StringBuffer[this.children.length];

        for(int idx = 0; idx < sbTmp.length; ++idx) {
            sbTmp[idx] = new StringBuffer(this.children[idx].getValue());
            sbTmp[idx].append(" ");
        }
        
        if (this.cursorOn && this.active == 1) {
            int cursor = sbTmp[this.activeIndex].length() - 1;
            sbTmp[this.activeIndex].setCharAt(cursor, '_');
        }

        switch (this.mode) {
        case 1:

            sbTmp[0].append("@ ");
            break;
        case 2:
            
            sbTmp[0].append("/ ");
            sbTmp[1].append("/ ");
            break;
        }

        StringBuffer buffer = new StringBuffer();

        for(int idx = 0; idx < this.children.length; ++idx) {
            buffer.append(sbTmp[idx].toString());
        }


        g.setFont(font);
        ScrollMenu.drawPlainText(g, buffer.toString(), 88, y, 17, fontColor);
    }

    /**
     * Mode 0 uses the inherited font: label plus full text when non-predictive, label plus
     * visibleText otherwise. Mode 2 adds four slash widths (slashWidth << 2) to the three
     * children's widths; mode 1 just sums its children.
     */
    public int getWidth() {
        if (this.mode == 0) {
            int width = 0;
            width += !this.predictive ? this.font.stringWidth(this.label) + this.font.stringWidth(this.text.toString()) : this.font.stringWidth(this.label) + this.font.stringWidth(this.visibleText);
            return width;
        } else if (this.mode == 2) {
            int width = 0;
            width = width + this.children[0].getWidth() + this.children[1].getWidth() + this.children[2].getWidth() + (this.slashWidth<<2);
            return width;
        } else {
            int width = 0;
            for(int idx = 0; idx < this.children.length; ++idx) {
                width += this.children[idx].getWidth();
            }
            return width;
        }

    }

    /**
     * Returns true only when not editing and the key is -7, -4, -3, -2 or -1. In every other case
     * it returns false after handling the key or passing it to addKey.
     */
    public boolean handleKey(int key) {
        if (super.primaryEventId != -1) {
            super.handleKey(key);
        }
        if (this.active != 0) {
            switch (key) {
                case -8:
                case -7:
                    this.deleteChar();
                    return false;
                case -6:
                    this.endEdit();
                    return false;
                case -5:
                default:
                    break;
                case -4:
                    this.moveRight();
                    return false;
                case -3:
                    this.moveLeft();
                    return false;
                case -2:
                    if (this.canNavigate) {
                        this.parentScreen.fireDown();
                    }
                    return false;
                case -1:
                    if (this.canNavigate) {
                        this.parentScreen.fireUp();
                    }
                    return false;
                case 35:
                    // Key 35 is consumed even when case toggling is off, so it never reaches
                    // addKey.
                    if (this.caseEnabled) {
                        this.toggleCase();
                    }
                    return false;
            }
        } else {
            switch (key) {
                // Pressing -8 while not editing starts editing and deletes at once; any other key
                // not listed also starts editing, then falls through to addKey as input.
                case -8:
                    this.startEdit();
                    this.deleteChar();
                    return false;
                case -7:
                case -4:
                case -3:
                case -2:
                case -1:
                    return true;
                case -6:
                    this.startEdit();
                    return false;
                case -5:
                default:
                    this.startEdit();
                    break;
            }
        }

        this.addKey(key);

        return false;
    }

    public final void onShow() {
    }

    /**
     * Safe to call when not editing, because the parent labels are restored only if startEdit
     * saved them.
     */
    public final void commit() {
        if (this.active == 1) {
            this.endEdit();
        }

    }

    public final boolean isEditing() {
        return this.active == 1;
    }

    /**
     * Returns the character for one press, or 0 if the key has no list. A different key, or more
     * than one second since the last press, restarts the cycle and marks the character fresh. In
     * predictive mode it also first moves the cursor past the previous character. Example: a
     * four-entry list pressed three times quickly gives entries 0, 1 and 2, with only the first
     * fresh.
     */
    private int nextChar(int key) {
        int ch = 0;
        this.freshKey = false;
        System.currentTimeMillis();
        if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            this.freshKey = true;
            this.cycleIndex = 0;
            if (this.predictive) {
                this.pendingReset = true;
                this.moveRight();
            }
        }

        if (key != this.lastKey) {
            this.cycleIndex = 0;
            this.freshKey = true;
            if (this.predictive) {
                this.pendingReset = true;
                this.moveRight();
            }
        }

        int[] keys = null;

        switch (key) {
            case 48:
                keys = this.keyTable0[this.keyGroup];
                break;
            case 49:
                keys = this.keyTable1[this.keyGroup];
                break;
            case 50:
                keys = this.keyTable2[this.keyGroup];
                break;
            case 51:
                keys = this.keyTable3[this.keyGroup];
                break;
            case 52:
                keys = this.keyTable4[this.keyGroup];
                break;
            case 53:
                keys = this.keyTable5[this.keyGroup];
                break;
            case 54:
                keys = this.keyTable6[this.keyGroup];
                break;
            case 55:
                keys = this.keyTable7[this.keyGroup];
                break;
            case 56:
                keys = this.keyTable8[this.keyGroup];
                break;
            case 57:
                keys = this.keyTable9[this.keyGroup];
        }

        if (keys == null) {
            return 0;
        } else {
            // A single-entry list is always fresh, so each press adds a new character instead of
            // replacing the last one.
            if (keys.length == 1) {
                this.freshKey = true;
                ch = keys[0];
            } else {
                if (keys.length <= 0) {
                    return 0;
                }

                ch = keys[this.cycleIndex];
                ++this.cycleIndex;
                if (this.cycleIndex > keys.length - 1) {
                    this.cycleIndex = 0;
                }
            }

            this.lastKey = key;
            this.lastKeyTime = System.currentTimeMillis();
            // ASCII 97..122 are the lowercase letters; subtracting 32 gives the matching uppercase
            // letter.
            if (this.caseEnabled && this.upperCase && ch >= 97 && ch <= 122) {
                ch -= 32;
            }

            return ch;
        }
    }

    /**
     * Must run before editing so that savedOptions holds the labels endEdit will restore.
     * pendingReset makes paint move the cursor to the end after a second of no input.
     */
    public final void startEdit() {
        this.savedOptions[0] = this.parentScreen.leftLabel;
        this.savedOptions[1] = this.parentScreen.rightLabel;
        this.parentScreen.setSideLabels(this.leftOption, this.rightOption);

        this.blinkTime = System.currentTimeMillis();
        this.cursorOn = true;
        this.cursor = this.getValue().length() - 1;
        this.pendingReset = true;
        this.active = 1;
    }

    private void endEdit() {
        this.parentScreen.setSideLabels(this.savedOptions[0], this.savedOptions[1]);
        this.active = 0;
        this.cursorOn = false;
    }

    /**
     * Non-predictive text loses its last character. Predictive text loses the character before the
     * cursor, or the one under it while a character is pending and the cursor is inside the text.
     * Example: text "hello", cursor 3, pendingReset true deletes index 3. The window and cursor
     * then move back by one.
     */
    private void deleteChar() {
        if (this.mode == 0) {
            if (this.text.length() == 1) {
                this.text.deleteCharAt(0);
            } else if (this.text.length() > 0) {
                if (!this.predictive) {
                    this.text.deleteCharAt(this.text.length() - 1);
                } else if (this.cursor > 0) {
                    int idx = this.cursor - 1;
                    if (this.pendingReset && this.cursor < this.text.length()) {
                        ++idx;
                    }
                    this.text.deleteCharAt(idx);
                    if (this.scrollStart > 0) {
                        --this.scrollStart;
                    }

                    --this.cursor;
                }
            }
        } else {
            // An empty child gives index -1, which deleteAt ignores.
            int idx = this.currentChild().getValue().length() - 1;
            this.currentChild().deleteAt(idx);
        }

    }

    private boolean canAppend() {
        if (this.maxLength == 0) {
            return true;
        } else {
            if (this.text.length() < this.maxLength) {
                return true;
            }
            return false;
        }

    }

    public void addKey(int key) {
        if (this.mode != 0) {
            // In modes 1 and 2 all character input goes to the selected child, whose own keyGroup
            // and limits apply.
            this.currentChild().addKey(key);
        } else {
            int ch = this.nextChar(key);
            
            if (ch <= 0) {
                return;
            }
            // A repeat press replaces the character being cycled: the last character when
            // non-predictive, or the one at the cursor when predictive and the cursor is under
            // maxLength.
            if (!this.freshKey) {
                if (!this.predictive) {
                    try {
                        this.text.setCharAt(this.text.length() - 1, (char)ch);
                    } catch (StringIndexOutOfBoundsException ignored) {
                    }
                } else if (this.cursor < this.maxLength) {
                    try {
                        if (this.text.length() == 0) {
                            this.text.append((char)ch);
                        } else if (this.text.length() == 1) {
                            this.text.setCharAt(0, (char)ch);
                        } else {
                            this.text.setCharAt(this.cursor, (char)ch);
                        }
                    } catch (StringIndexOutOfBoundsException ignored) {
                    }
                }
            } else {
                // A fresh character respects maxLength through canAppend. In predictive mode with
                // the cursor inside the text it overwrites the character at the cursor; otherwise
                // it is appended.
                if (this.freshKey && this.canAppend()) {
                    if (this.predictive && (!this.predictive || this.cursor != this.text.length())) {
                        try {
                            if (this.text.length() == 0) {
                                this.text.append((char)ch);
                            } else {
                                this.text.setCharAt(this.cursor, (char)ch);
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    } else {
                        this.text.append((char)ch);
                    }
                }

            }
        }
    }


    private InputField currentChild() {
        return this.children[this.activeIndex];
    }

    /**
     * In mode 0 it does nothing for empty visible text or at the very start, and it pulls
     * scrollStart back so the cursor stays in the window. In modes 1 and 2 it selects the previous
     * child.
     */
    public final void moveLeft() {
        if (this.mode == 0) {
            if (this.scrollMode == 1) {
                this.adjustVisible();
            }

            if (this.visibleText.length() == 0) {
                return;
            }

            if (this.cursor == 0 && this.scrollStart == 0) {
                return;
            }
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scrollStart) {
                    this.scrollStart = this.cursor;
                }
            }
        } else {
            if (this.activeIndex > 0) {
                --this.activeIndex;
            }
        }

    }

    /**
     * Scrolls by one when the cursor reaches the last visible slot. Example: maxVisible 5,
     * scrollStart 0, cursor 4 gives scrollStart 1, cursor 5. Moving from -1 to 0, which happens
     * after startEdit on empty text, resets the window to the start.
     */
    public final void moveRight() {
        if (this.mode == 0) {
            if (this.scrollMode == 1) {
                this.adjustVisible();
            }
            if (this.cursor >= this.text.length()) {
                return;
            }
            if (this.cursor - this.scrollStart >= this.maxVisible - 1) {
                ++this.scrollStart;
            }
            ++this.cursor;
            if (this.cursor == 0) {
                this.scrollStart = 0;
                return;
            }
        } else if (this.activeIndex < this.children.length - 1) {
            ++this.activeIndex;
        }

    }

    /**
     * Sets maxVisible from pixel widths in the small proportional font, starting at scrollStart.
     * The loop measures growing prefixes until one is wider than maxWidth, the text runs out, or
     * maxLength is reached; count ends one past the last measured length. If the text overflowed
     * and count fell below the old maxVisible, the window also scrolls by one.
     */
    private void adjustVisible() {
        if (this.text.length() == 0) {
            return;
        }
        String str = this.text.toString();
        int width = 0;
        Font font = Fonts.proportionalSmallFont;
        int count;
        // Count how many characters from scrollStart fit within maxWidth.
        for(count = 1; width <= this.maxWidth && count + this.scrollStart <= this.text.length() && count < this.maxLength - this.scrollStart; width = font.substringWidth(str, this.scrollStart, count++)) {
        }
        if (count < this.maxVisible && width > this.maxWidth) {
            ++this.scrollStart;
        }
        this.maxVisible = count;
    }

    public final void disablePredictive() {
        this.predictive = false;
    }


    /**
     * Mode 0 treats the second argument as a character count; any other mode treats it as a pixel
     * width and leaves maxVisible at 0 until adjustVisible recomputes it.
     */
    public final void setDisplayWindow(int mode, int maxWidth) {
        if (mode == 0) {
            this.maxVisible = maxWidth;
        } else {
            this.maxWidth = maxWidth;
            this.maxVisible = 0;
        }

        this.scrollMode = mode;
    }

    /**
     * Draws a filled box 147 pixels wide and four pixels taller than the font, starting two pixels
     * above y, with a second outline one pixel outside when color is not 0. Anchor 40
     * (Graphics.BOTTOM | Graphics.RIGHT) right-aligns the case label at x 161, the box's right
     * edge.
     */
    public final void paintFrame(Graphics g, int y, int color) {
                
        int yTmp = y - 2;
        int hTmp = this.font.getHeight() + 4;
            

        g.setColor(0xdddddb);
        g.fillRect(14, yTmp, 147, hTmp);
        g.setColor(color);
        g.drawRect(14, yTmp, 147, hTmp);
        if (color != 0) {
            g.drawRect(13, yTmp-1, 149, hTmp+2);
        }
        
        if (this.caseEnabled && this.active == 1) {
            String caseLabel = this.upperCase ? "#-ABC" : "#-abc";
            g.setFont(BubbleCanvas.baseFont);
            g.setColor(0);
            g.drawString(caseLabel, 161, y - 3, 40);
        }
    }

    public final void freeze() {
        this.frozen = true;
    }

    public final void lock() {
        this.locked = true;
    }

}
