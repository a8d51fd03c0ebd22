/*
 * A masked input field showing the label and one star per character, briefly revealing the
 * character just typed. Digit keys, '#' and a few negative key codes go to the base field, -5
 * commits, and any other key returns true without being passed on.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PasswordField extends InputField {
    private boolean revealLast;
    private long lastTypedMillis;

    public PasswordField(final String text) {
        super("", text);
        this.revealLast = false;
        super.disablePredictive();
        super.type = 2;
    }

    public final boolean handleKey(final int keyCode) {
        switch (keyCode) {
            case -8:
            case -7:
            case -6:
            case -2:
            case -1:
            case 35:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Any forwarded key hides the revealed character at once.
                this.revealLast = false;
                return super.handleKey(keyCode);
            case -5:
                this.commit();
                return false;
            default:
                return true;
        }
    }

    public final void addKey(final int keyCode) {
        super.addKey(keyCode);
        this.revealLast = true;
        // The timestamp lets paint hide the character again after 1000 ms.
        this.lastTypedMillis = System.currentTimeMillis();
    }

    public final int getWidth() {
        return super.text.length() * super.starWidth + 2;
    }

    public final void paint(final Graphics g, final Font font, final int x, final int y,
                            final int normalColor, final int color) {
        super.paintFrame(g, y, color);
        if (this.revealLast) {
            if (System.currentTimeMillis() - this.lastTypedMillis >= 1000L) {
                this.revealLast = false;
            }
        }
        final StringBuffer visibleText = new StringBuffer(super.label);
        // All but the last character are always starred; the last one depends on focus and the
        // reveal timer.
        for (int i = 0; i < super.text.length() - 1; ++i) {
            visibleText.append("*");
        }
        if (super.active == 1) {
            final int textLen;
            if ((textLen = super.text.length()) > 0) {
                if (this.revealLast) {
                    visibleText.append(super.text.charAt(textLen - 1));
                } else {
                    visibleText.append("*");
                }
            }
            final long now = System.currentTimeMillis();
            // The cursor stays hidden while a character is revealed, otherwise it toggles every
            // 500 ms.
            if (this.revealLast) {
                super.cursorOn = false;
            } else if (now - super.blinkTime >= 500L) {
                super.cursorOn = !super.cursorOn;
                super.blinkTime = now;
            }
            if (super.cursorOn) {
                visibleText.append("_");
            }
        } else if (super.text.length() > 0) {
            visibleText.append("*");
        }
        final int cursorSlack = super.cursorOn ? 0 : font.charWidth('_');
        // The shift applies to the whole difference and anchor 17 is top with horizontal centre,
        // so text centres at 88, or half a cursor width left while no cursor shows; e.g. an
        // underscore 6 wide gives 85.
        ScrollMenu.drawPlainText(g, visibleText.toString(), 176 - cursorSlack >> 1, y + 2, 17, color);
    }
}
