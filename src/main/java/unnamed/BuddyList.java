/*
 * Keeps PlayerProfile entries keyed by name, shows each by its userName with a status icon, and
 * drives selection and scrolling for the inherited ScrollMenu. Every add or remove goes through
 * rebuildList, which refills itemList and the FormItem array in one pass, so one index means the
 * same entry in itemList, items, selectedIndex and scrollOffset. paintItemList draws rows from
 * scrollOffset through drawItem and then drawScrollbar. movePrevious and moveNext keep the three
 * indexes in step. Mode 0 adds a title, a frame and inset rows.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuddyList extends ScrollMenu {
    /**
     * Primary store keyed by PlayerProfile.name; adding a profile whose name is already present
     * replaces the older entry.
     */
    public Hashtable itemMap = new Hashtable();
    /**
     * Display-order copy of itemMap's values, rebuilt from scratch on every change; it follows
     * Hashtable enumeration order, not the order entries were added.
     */
    public Vector itemList = new Vector();
    /**
     * Shared by all instances; a profile's status value indexes this array, so it must stay within
     * 0 to 4, and icons[4] must be loaded before painting because it sets the row height.
     */
    public static Image[] icons = new Image[5];
    private int mode;
    /**
     * Stripe toggle: paintItemList seeds it from scrollOffset parity and drawItem flips it after
     * every drawn row.
     */
    public boolean alternateRow = false;
    public ScrollMenu owner;
    /**
     * Row filter read by paintItemList: 1 keeps only profiles whose status is 0, and any other
     * value keeps all of them.
     */
    private int filter = 0;

    public BuddyList(int mode) {
        this.mode = mode;
        this.activeIndex = 0;
        this.firstItemOffset = 0;
        this.firstItemOffset = 0;
        setVisibleCount(5);
        setLayout(1);
    }

    /**
     * Sends event to every FormItem with the profile at the same index, which relies on
     * rebuildList having filled items and itemList in parallel.
     */
    public final void notifyItems(int event) {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.items.length; i++) {
            PlayerProfile playerProfile = (PlayerProfile) this.itemList.elementAt(i);
            this.items[i].onEvent(event, new Object[]{playerProfile});
        }
    }

    public final Enumeration getProfiles() {
        return this.itemMap.elements();
    }

    /**
     * Rebuilding goes through setItems, which puts selectedIndex, activeIndex and scrollOffset
     * back on the first entry.
     */
    public final void addItem(PlayerProfile playerProfile) {
        this.itemMap.put(playerProfile.name, playerProfile);
        rebuildList();
    }

    public final PlayerProfile getItem(String str) {
        return (PlayerProfile) this.itemMap.get(str);
    }

    /**
     * Linear scan that matches on userName, not on the name key; returns the first match, or null
     * when none matches.
     */
    public final PlayerProfile findItemByName(String str) {
        Enumeration enumeration = this.itemMap.elements();
        while (enumeration.hasMoreElements()) {
            PlayerProfile playerProfile;
            if ((playerProfile = (PlayerProfile) enumeration.nextElement()).userName
                    .equals(str)) {
                return playerProfile;
            }
        }
        return null;
    }

    /**
     * Reads by selectedIndex in display order; Vector.elementAt throws
     * ArrayIndexOutOfBoundsException when the list is empty.
     */
    public final PlayerProfile getSelectedProfile() {
        int index = this.selectedIndex;
        new StringBuffer().append("selectedIdx: ").append(index)
                .toString();
        return (PlayerProfile) this.itemList.elementAt(index);
    }

    public final int getProfileCount() {
        return this.itemMap.size();
    }

    /**
     * A removal shifts every later index, so selection and scroll go back to the top rather than
     * being adjusted. An absent name still triggers the rebuild and the reset.
     */
    public final void removeItem(String str) {
        this.itemMap.remove(str);
        rebuildList();
        this.selectedIndex = 0;
        this.activeIndex = 0;
        this.scrollOffset = 0;
    }

    /**
     * Names not in the map are ignored; status becomes the icon index in drawItem and the value
     * tested by filter 1.
     */
    public final void setItemState(String str, int status) {
        if (this.itemMap.containsKey(str)) {
            ((PlayerProfile) this.itemMap.get(str)).status = status;
        }
    }

    public final void paintTitle(Graphics graphics) {
        if (this.mode == 0) {
            this.title = Localization.getText(82);
            super.paintTitle(graphics);
        }
    }

    public final void paintItemList(Graphics graphics) {
        int y;
        // Seeding from scrollOffset parity keeps each entry's stripe colour fixed while the list
        // scrolls.
        this.alternateRow = (this.scrollOffset % 2 == 0);
        if (this.mode == 0) {
            if (this.itemMap.size() == 0) {
                paintFrame(graphics, true);
            } else {
                paintHighlight(graphics);
            }
            y = this.areaY + this.titleHeight
                    + this.contentY + 1;
        } else {
            y = 0;
        }
        if (this.itemMap.size() == 0) {
            return;
        }
        // Row height is the larger of font height and icons[4] height, plus 4. Example: a 12 px
        // font and a 14 px icon give 18 px rows.
        int lineHeight = itemFont.getHeight();
        int height = icons[4].getHeight();
        if (lineHeight <= height) {
            lineHeight = height;
        }
        int rowHeight = lineHeight + 4;
        // Starts at 1 and ends the loop when it reaches visibleCount, so at most visibleCount - 1
        // rows are drawn. With 5 that is 4 rows, which matches the scroll limits in moveNext and
        // movePrevious.
        int rowCount = 1;
        for (int i = this.scrollOffset; i < getItemCount(); i++) {
            boolean selected = false;
            int color = this.normalColor;
            // The highlight colour applies only when layoutMode is not 1; setItems forces
            // layoutMode 0 in mode 0.
            if (i == this.selectedIndex
                    && this.layoutMode != 1) {
                selected = true;
                color = underlineColor;
            }
            PlayerProfile playerProfile = (PlayerProfile) this.itemList
                    .elementAt(i);
            // Rows that the filter rejects take no space and do not count toward the row limit.
            boolean shown = false;
            switch (this.filter) {
                case 0x1:
                    if (playerProfile.status == 0) {
                        shown = true;
                        break;
                    } else {
                        shown = false;
                        break;
                    }
                default:
                    shown = true;
                    break;
            }
            if (shown) {
                drawItem(graphics, playerProfile, y, rowHeight,
                        color, selected);
                y += rowHeight;
                rowCount++;
            }
            if (rowCount == this.visibleCount) {
                break;
            }
        }
        drawScrollbar(graphics);
    }

    private void drawScrollbar(Graphics graphics) {
        int barColor = 13851648;
        int outlineColor = 16769965;
        int thumbColor = 15832896;
        int barX = 0;
        int barY = 0;
        int barHeight;
        // With a nonzero X translation the bar is placed from areaWidth alone and starts at y 0;
        // otherwise it is offset by areaX and sits just below the title.
        if (graphics.getTranslateX() != 0) {
            barX = this.upArrowImage != null
                    ? this.areaWidth - this.upArrowImage.getWidth() - 7
                    : 0;
            barHeight = this.areaHeight - this.areaY
                    - RoomScreen.ballImage.getHeight() - 3 + 0;
        } else {
            barX = this.upArrowImage != null
                    ? (this.areaX + this.areaWidth - this.upArrowImage.getWidth()) - 3
                    : 0;
            barHeight = (this.areaHeight - this.areaY)
                    - this.titleHeight + 4 + 0;
            barY = this.areaY + this.titleHeight + 1;
        }
        if (this.scrollOffset > 0
                || this.scrollOffset + this.visibleCount <= getItemCount()) {
            // The thumb moves barHeight / item count pixels per step, at least 1, and its length
            // is the bar minus one step per possible offset. Example: barHeight 100, 20 entries
            // and visibleCount 5 give a step of 5 and a thumb of 100 - 16*5 - 1 = 19 px, and at
            // scrollOffset 3 the thumb starts 15 px below barY.
            int step = barHeight / getItemCount();
            if (step == 0) {
                step = 1;
            }
            int thumbLength = (barHeight
                    - ((getItemCount() - this.visibleCount + 1) * step)) - 1;
            int thumbY = barY + (this.scrollOffset * step);
            graphics.setColor(barColor);
            graphics.fillRect(barX,
                    barY,
                    this.upArrowImage.getWidth(), barHeight);
            graphics.setColor(thumbColor);
            graphics.fillRect(barX + 1, thumbY,
                    this.upArrowImage.getWidth() - 3, thumbLength);
            graphics.setColor(outlineColor);
            graphics.drawRect(barX + 1, thumbY,
                    this.upArrowImage.getWidth() - 3, thumbLength);
        }
    }

    /**
     * y is the row top, rowHeight the row height, color the text colour and selected marks the
     * selected row; mode 0 rows start at x 8 and are 159 wide, other modes start at x 0 and are 163
     * wide.
     */
    private void drawItem(Graphics graphics, PlayerProfile playerProfile, int y, int rowHeight,
                          int color, boolean selected) {
        int rowWidth;
        int x;
        if (this.mode == 0) {
            x = 8;
            rowWidth = 159;
        } else {
            x = 0;
            rowWidth = 163;
        }
        if (this.alternateRow) {
            graphics.setColor(16769965);
        } else {
            graphics.setColor(15188851);
        }
        // Flipped per drawn row, so the stripes alternate even when the filter skips entries.
        this.alternateRow = !this.alternateRow;
        graphics.fillRect(x, y, rowWidth, rowHeight);
        int status = playerProfile.status;
        // Anchor 6 is VCENTER | LEFT, which centres the icon on the middle of the row.
        graphics.drawImage(icons[status], x + 5, y + (rowHeight >> 1), 6);
        int textX = x + icons[status].getWidth() + 20;
        drawPlainText(graphics, playerProfile.userName, textX,
                y + (rowHeight >> 1) + 3 + 0, 68, color);
        // Selected rows get an underline as wide as the userName text, placed below the baseline and
        // raised by a quarter of the font height.
        if (selected) {
            int stringWidth = itemFont.stringWidth(playerProfile.userName);
            int height = 0 - (itemFont.getHeight() >> 2);
            graphics.drawLine(textX,
                    ((y + itemFont.getBaselinePosition()) + itemFont.getHeight())
                            + 2 + height,
                    textX + stringWidth,
                    ((y + itemFont.getBaselinePosition()) + itemFont.getHeight())
                            + 2 + height);
        }
    }

    /**
     * Clears and refills itemList and the FormItem array together in one pass over itemMap so
     * their indexes match, then passes the array to setItems.
     */
    private void rebuildList() {
        this.itemList.removeAllElements();
        FormItem[] formItems = new FormItem[this.itemMap.size()];
        new Vector(formItems.length);
        int i = 0;
        Enumeration enumeration = this.itemMap.elements();
        while (enumeration.hasMoreElements()) {
            PlayerProfile playerProfile;
            formItems[i] = new FormItem(
                    (playerProfile = (PlayerProfile) enumeration.nextElement()).userName);
            this.itemList.addElement(playerProfile);
            i++;
        }
        setItems(formItems);
        if (i == 0) {
            this.items = null; // as before the first add: getSelectedItem reads items[0] of an empty array
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
        this.filter = 0;
    }

    public final void fireLeft() {
        BubbleCanvas.snapMenu.onScreenChange(this.owner);
    }

    /**
     * Does nothing with fewer than two entries. Moving up scrolls one step only when the selection
     * goes above scrollOffset. From the first row it wraps to the last, and with n entries, where
     * n is at least visibleCount, the offset becomes n - visibleCount + 1. Example: 10 entries
     * with visibleCount 5 give offset 6, which shows entries 6 to 9.
     */
    public final void movePrevious(boolean allowWrap) {
        new StringBuffer().append("UP idx: ").append(this.activeIndex).append(" max: ")
                .append(this.items.length - 1).toString();
        if (this.itemList == null) {
            return;
        }
        if (this.itemList.size() <= 1) {
            return;
        }
        try {
            if (this.itemList.size() <= 0) {
                return;
            }
            new StringBuffer().append("3: _selectedItem: ").append(this.activeIndex).toString();
            if (this.activeIndex > 0) {
                this.items[this.activeIndex].onBlur();
                this.activeIndex--;
                this.selectedIndex = this.activeIndex;
                this.items[this.activeIndex].onFocus();
                if (this.selectedIndex >= this.scrollOffset) {
                    return;
                }
                this.scrollOffset--;
            } else {
                int i = this.items.length;
                if (i < this.visibleCount) {
                    this.scrollOffset = 0;
                    this.activeIndex = i - 1;
                    this.selectedIndex = i - 1;
                    return;
                }
                this.activeIndex = i - 1;
                this.selectedIndex = i - 1;
                this.scrollOffset = i - this.visibleCount + 1;
            }
        } catch (IndexOutOfBoundsException e) {
            new StringBuffer().append("MESS: ").append(e.getMessage()).toString();
            // Any out-of-range index sends selection and scroll back to the first entry.
            this.scrollOffset = 0;
            this.activeIndex = 0;
            this.selectedIndex = 0;
        }
    }

    /**
     * Scrolls one step once the selection reaches the last drawn row, scrollOffset + visibleCount
     * - 1. Example: at offset 0 with visibleCount 5, selecting index 4 moves the offset to 1. Past
     * the last entry the selection wraps to the top with offset 0.
     */
    public final void moveNext(boolean allowWrap) {
        new StringBuffer().append("UP idx: ").append(this.activeIndex).append(" max: ")
                .append(this.items.length - 1).toString();
        if (this.itemList == null) {
            return;
        }
        if (this.itemList.size() <= 1) {
            return;
        }
        try {
            if (this.itemList.size() <= 0) {
                return;
            }
            if (this.activeIndex < this.items.length - 1) {
                this.items[this.activeIndex].onBlur();
                this.activeIndex++;
                this.selectedIndex = this.activeIndex;
                this.items[this.activeIndex].onFocus();
                if (this.selectedIndex < (this.scrollOffset + this.visibleCount)
                        - 1) {
                    return;
                }
                this.scrollOffset++;
            } else {
                this.scrollOffset = 0;
                this.activeIndex = 0;
                this.selectedIndex = 0;
            }
        } catch (IndexOutOfBoundsException e) {
            this.scrollOffset = 0;
            this.activeIndex = 0;
            this.selectedIndex = 0;
        }
    }

    /**
     * Mode 0 forces layoutMode to 0 after the base class stores the array, which turns on the
     * selected-row highlight in paintItemList.
     */
    public final void setItems(FormItem[] formItemArr) {
        super.setItems(formItemArr);
        if (this.mode == 0) {
            this.layoutMode = 0;
        }
    }

}
