/*
 * Implements a scrollable menu screen whose FormItem array uses element 0 as the title and the
 * remaining elements as rows. setItemsAndLayout wires every item to this menu and its handler,
 * copies the labels through setLabels and resets the selection. handleKey offers each key to the
 * selected item first and, only when that item returns true, maps it to soft-key commands or to
 * movePrevious/moveNext, which update focus and then fire optional command ids to the Listener.
 * selectedIndex counts rows, activeIndex is the matching items index (selectedIndex +
 * firstItemOffset) and scrollOffset is the first painted row; paint draws frame, rows, title and
 * soft-key labels from this shared state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMenu implements Fonts 
{
    /**
     * itemLabels is still null here, so the updateVisibleCount calls made by setArrowImages and
     * setFonts return early. setVisibleCount(5) pins the row count, after which computeRows keeps
     * returning visibleCount until fixedVisibleCount is cleared.
     */
    public ScrollMenu() 
    {
        scrollOffset = 0; // scroll position
        selectedIndex = 0; // selected item

        setArrowImages(BubbleCanvas.bottomBarMirror, BubbleCanvas.bottomBar);
        setSideLabels(Localization.getText( 0 ), Localization.getText( 3 ));
        setSelectedIndex(0);

        setMargins(BubbleCanvas.marginX, BubbleCanvas.marginY);
        setFonts(BubbleCanvas.baseFont);
        // Selected and normal text both start black; 0xa30101 is used for the highlighted row and
        // its underline.
        setColors(0, 0, 0xa30101);
        setVisibleCount(5);
        // Layout 1 gives the 167x148 area at 4,8; setItemsAndLayout reads areaHeight from it.
        setLayout(1);

    }

    /**
     * Only negative margins create an inset: x = -6 gives contentX 6 and contentWidth 176 - 12 =
     * 164, while any x >= 0 leaves contentX 0 and the full 176-pixel width. indent is always reset
     * to 5, which becomes the row gap when spacingMode is non-zero.
     */
    public final void setMargins(int x, int y) 
    {
        contentX = 0;
        contentY = 0;

        if (x < 0) {
            contentX = x * -1;
        }

        if (y < 0) {
            contentY = y * -1;
        }

        contentWidth = 176 - (contentX * 2);
        indent = 5;

    }

    /**
     * Font.getFont(64, 1, 8) is the MIDP proportional, bold, small font, fixed whatever the
     * argument. itemFont is static, so this assignment changes the row font for every ScrollMenu;
     * computeTitleHeight must follow it because titleHeight derives from itemFont.
     */
    public final void setFonts(Font itemFont) 
    {
        this.titleFont = Font.getFont(64, 1, 8);
        this.itemFont = itemFont;
        this.labelFont = this.itemFont;
        computeTitleHeight();
        updateVisibleCount();
    }

    public final void setColors(int selectedColor, int normalColor, int highlightColor) 
    {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        this.underlineColor = highlightColor;
    }

    /**
     * updateVisibleCount subtracts the up-arrow image height, so the row count is recomputed
     * whenever the images change (a no-op until labels exist).
     */
    public final void setArrowImages(Image up, Image down) 
    {
        upArrowImage = up;
        downArrowImage = down;

        updateVisibleCount();
    }

    private void computeTitleHeight() 
    {
        // The title band is the item font height plus 16 pixels, e.g. a 14-pixel font gives
        // titleHeight 30.
        titleHeight = itemFont.getHeight() + 16;
    }

    public void setItems(FormItem[] elements) 
    {
        this.setItemsAndLayout(elements, false);
    }

    /**
     * elements must be non-null, since its length is read first. Two or fewer elements (title plus
     * at most one row) force layoutMode 1, useChatLayout forces 0 afterwards, and any other case
     * keeps the previous layoutMode.
     */
    public final void setItemsAndLayout(FormItem[] elements, boolean useChatLayout) 
    {

        items = elements;

        if (elements.length <= 2) {
            layoutMode = 1;
        }

        String[] labels = new String[elements.length];

        for (int i = 0; i < elements.length; ++i) 
        {
            labels[i] = elements[i].label;

            elements[i].parentScreen = this;
            // The handler reference is copied now, so assigning handler after this call does not
            // reach items already wired.
            elements[i].listener = this.handler;

        }

        setLabels(labels);

        if (useChatLayout) {
            layoutMode = 0;
        }

        // setLabels has just set activeIndex to firstItemOffset (1), so the first row is focused
        // to match; a list with only a title focuses nothing.
        if (elements.length > 1) {
            FormItem menuItem = elements[1];
            menuItem.onFocus();
        }

        int topOffset;
        int availableHeight;
        // Rows are fitted into the body: below fixedTop it is areaHeight - 4 minus the distance
        // from areaY, otherwise areaHeight - titleHeight minus an 8-pixel top margin, e.g. 148 -
        // 30 - 8 = 110 in layout 1 with a 30-pixel title.
        if (this.fixedTopMode) 
        {
            availableHeight = this.areaHeight - 4;
            topOffset = this.fixedTop - this.areaY;
        } 
        else 
        {
            availableHeight = this.areaHeight - this.titleHeight;
            topOffset = 8;
        }

        // rowForY goes through computeRows, which returns the current visibleCount unchanged while
        // fixedVisibleCount is true, as it is after the constructor.
        this.setVisibleCount(this.rowForY(availableHeight - topOffset));

    }

    /**
     * Null or empty input leaves the previous labels, title and selection untouched. Otherwise the
     * old array is released and a collection is requested before the new one is built, and scroll
     * and selection restart at the first row.
     */
    private void setLabels(String[] labels) 
    {

        if (labels == null || labels.length == 0) {
            return;
        }

        if (this.itemLabels != null) {
            this.itemLabels = null;
            System.gc();
        }

        this.title = labels[0];
        this.itemLabels = splitLabels(labels);
        this.updateVisibleCount();
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.activeIndex = this.firstItemOffset;
    }

    /**
     * Element 0's text becomes the title and the rest become row labels, so the result is one
     * shorter than the input: four items give a title and three labels. toString is called, so
     * each element must be non-null.
     */
    private String[] splitLabels(String[] elements) 
    {

        String item;
        Vector items = new Vector();

        this.title = "";

        for (int i = 0; i < elements.length; ++i) 
        {

            item = elements[i].toString();

            if (i == 0) 
            {
                this.title = item;
            } 
            else 
            {
                items.addElement(item);
            }
        }

        String[] result = new String[items.size()];

        items.copyInto(result);
        return result;
    }

    /**
     * Returns before any label exists; otherwise the row count comes from the canvas height minus
     * the footer, the title font, the up-arrow image, the soft-key label line plus 1, and 6 more
     * pixels.
     */
    private void updateVisibleCount() 
    {

        if (itemLabels == null) {
            return;
        }

        // Rows are separated by 5 pixels unless spacingMode is non-zero, in which case indent
        // (also 5 after setMargins) is used.
        int gap = 5; // default

        if (spacingMode != 0) {
            gap = indent;
        }

        int availableHeight = BubbleCanvas.gameHeight - footerHeight
                - this.titleFont.getHeight() - this.upArrowImage.getHeight() - (this.labelFont.getHeight() + 1) - 6;
        visibleCount = computeRows(availableHeight, itemFont.getHeight(), gap);

        itemFont.getHeight();
    }

    public final int getLabelCount() 
    {

        int length = 0;

        if (this.itemLabels != null) {
            length = this.itemLabels.length;
        }

        return length;
    }

    /**
     * Rows fitting in a height with no gap between them, subject to the same fixedVisibleCount
     * override.
     */
    public final int rowForY(int availableHeight) 
    {
        int labelCount = computeRows(availableHeight, itemFont.getHeight(), 0);
        return labelCount;
    }

    /**
     * n rows fit when n*labelHeight + (n-1)*gap <= availableHeight, which rearranges to the
     * division below: 110 pixels, 14-pixel rows and gap 5 give (110 + 5) / 19 = 6. A count pinned
     * by setVisibleCount overrides the arithmetic.
     */
    public final int computeRows(int availableHeight, int labelHeight, int gap) 
    {

        int labelCount = 0;

        if (fixedVisibleCount) {
            labelCount = visibleCount;
        } else {
            labelCount = (availableHeight + gap) / (labelHeight + gap);
        }

        return labelCount;
    }

    public final void setSideLabels(String left, String right) 
    {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Each command setter stores an id and the arguments passed to handler.onEvent; an id of -1,
     * the initial value, disables the command.
     */
    public final void setRightCommand(int command, Object[] args) 
    {
        rightCmdId = command;
        rightCmdArgs = args;
    }

    public final void setLeftCommand(int command, Object[] args) 
    {
        leftCmdId = command;
        leftCmdArgs = args;
    }

    public final void setShowCommand(int command, Object[] args) 
    {
        showCmdId = command;
        showCmdArgs = args;
    }

    public final void setUpCommand(int command, Object[] args) 
    {
        upCmdId = command;
        upCmdArgs = args;
    }

    public final void setDownCommand(int command, Object[] args) 
    {
        downCmdId = command;
        downCmdArgs = args;
    }

    /**
     * index counts the title at 0, so row r is items[r + firstItemOffset].
     */
    public final FormItem getItemAt(int index) 
    {
        return items[index];
    }

    public final int getItemCount() 
    {
        return items.length;
    }

    /**
     * The switch itself is delegated to the handler's onScreenChange.
     */
    public final void openScreen(ScrollMenu screen) 
    {
        this.handler.onScreenChange(screen);
    }

    /**
     * Converts the row index to an items index, e.g. selectedIndex 0 returns items[1]; null only
     * when no items were set.
     */
    public final FormItem getSelectedItem() 
    {
        if (items == null) {
            return null;
        }
        return items[selectedIndex + firstItemOffset];
    }

    /**
     * Values below 0 or above getLabelCount() are ignored without error; in the constructor no
     * labels exist yet, so only 0 is accepted.
     */
    public final void setSelectedIndex(int index) 
    {
        if (index < 0 || index > getLabelCount()) {
            return;
        }
        this.selectedIndex = index;
    }

    public final void disableFixedTop() 
    {
        fixedTopMode = false;
    }

    /**
     * Switches row placement to start at the given absolute y, used by setItemsAndLayout and
     * paintItemList until disableFixedTop.
     */
    public final void setFixedTop(int value) 
    {
        fixedTop = value;
        fixedTopMode = true;
    }

    /**
     * Pinning the count means later updateVisibleCount and rowForY calls return this value instead
     * of recomputing it.
     */
    public final void setVisibleCount(int count) 
    {
        visibleCount = count;
        fixedVisibleCount = true;
    }

    /**
     * Type 0 is a 130x130 box at 23,23 and type 1 the 167x148 box at 4,8; other values leave the
     * area as it was.
     */
    public final void setLayout(int type) 
    {
        switch (type) 
        {
            case 0:
                this.areaX = 23;
                this.areaY = 23;
                this.areaWidth = 130;
                this.areaHeight = 130;
                break;
            case 1:
                this.areaX = 4;
                this.areaY = 8;
                this.areaWidth = 167;
                this.areaHeight = 148;
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized with paintItemList so a key cannot change selection or scroll mid-paint. The
     * selected item sees the key first and returning false swallows it; with no items the key
     * counts as handled. A MenuItemAction returns true, so key -6 both opens its menu and fires
     * the right command.
     */
    public synchronized void handleKey(int key) 
    {

        boolean handled = true;
        FormItem item = getSelectedItem();
        if(item != null) 
        {
            handled = item.handleKey( key );
        }

        if(handled) 
        {
            switch(key) 
            {
                case -7: 
                {
                    fireLeft();
                    break;
                }

                case -6: 
                {
                    fireRight();
                    break;
                }

                // Each direction accepts a negative code and a digit-key code; the left and right
                // directions call hooks that are empty in this class.
                case -4: 
                case 54: 
                {
                    onRightArrow();
                    break;
                }
                case -3: 
                case 52: 
                { 
                    onLeftArrow();
                    break;
                }

                case -2: 
                case 56: 
                {
                    fireDown();
                    break;
                }

                case -1: 
                case 50: 
                {
                    fireUp();
                    break;
                }
            }
        }
    }

    /**
     * Lists with a title and at most one row never move. The current item is blurred first; in
     * layoutMode 1 only the view scrolls up by one and the method returns before any item is
     * refocused.
     */
    public void movePrevious(boolean allowWrap) 
    {

        if (items == null) {
            return;
        }

        if (items.length <= 2) {
            return;
        }

        FormItem focusedItem = items[activeIndex];
        focusedItem.onBlur();

        if (layoutMode == 1) 
        {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= 1;
            }
            return;
        } 
        else if (allowWrap) 
        {
            // Wrapping from the very top jumps to the last row and scrolls it to the bottom of the
            // view: 8 labels with 5 visible give scrollOffset 3 and selectedIndex 7; fewer labels
            // than visible rows clamp scrollOffset to 0.
            if (this.selectedIndex == 0 && this.scrollOffset == 0) 
            {
                this.scrollOffset = this.itemLabels.length - this.visibleCount;

                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

                selectedIndex = itemLabels.length - 1;

            } 
            else if (selectedIndex == this.scrollOffset && this.scrollOffset > 0) 
            {
                // Selection is on the top visible row, so view and selection move up together.
                this.scrollOffset--;
                this.selectedIndex--;
            } 
            else 
            {
                selectedIndex--;
                // Reached when selectedIndex was 0 but the view was scrolled; the selection stays
                // on row 0 and the view scrolls up one.
                if (selectedIndex < 0 && this.scrollOffset > 0) 
                {
                    this.selectedIndex = 0;
                    this.scrollOffset -= 1;
                }
            }
        } 
        else 
        {
            // Without wrapping, movement stops at row 0 and the view scrolls only when the
            // selection sits on its top visible row.
            if (itemLabels == null) {
                return;
            }

            if (selectedIndex == 0 && this.scrollOffset == 0) {
                return;
            }

            if (selectedIndex - this.scrollOffset == 0) {
                this.scrollOffset -= 1;
            }

            selectedIndex--;
        }

        // activeIndex follows the new selection so the next move blurs the right item.
        activeIndex = selectedIndex + firstItemOffset;
        if (activeIndex >= firstItemOffset) {
            focusedItem = items[activeIndex];
            focusedItem.onFocus();
        }
    }

    /**
     * Mirror of movePrevious: short lists never move, the current item is blurred, and layoutMode
     * 1 only scrolls, stopping once the last label is in view (8 labels, 5 visible: scrollOffset
     * at most 3), without refocusing.
     */
    public void moveNext(boolean allowWrap) 
    {
        if (items == null) return;

        if (items.length <= 2) return;

        FormItem focusedItem = items[activeIndex];        
        focusedItem.onBlur();

        if (layoutMode == 1) 
        {
            if (this.scrollOffset < this.itemLabels.length - this.visibleCount) 
            {
                this.scrollOffset++;
            }

            return;

        } 
        else if (allowWrap) 
        {
            selectedIndex++;

            if (selectedIndex <= itemLabels.length - 1) 
            {
                // Scroll when the new selection would fall below the last visible row: with 5
                // visible and scrollOffset 0, going from row 4 to row 5 gives 5 - 0 > 4, so
                // scrollOffset becomes 1.
                if (selectedIndex - this.scrollOffset > visibleCount - 1 && selectedIndex > visibleCount - 1) 
                {
                    this.scrollOffset += 1;
                }
            } 
            else 
            {
                // Past the last label the selection wraps to the first row and the view to the
                // top.
                this.scrollOffset = 0;
                this.selectedIndex = 0;
            }
        } 
        else 
        {
            // already on the last item
            if (selectedIndex >= itemLabels.length - 1) {
                return;
            }

            // On the last visible row the view scrolls before the selection advances, keeping the
            // selection in view.
            if (selectedIndex - this.scrollOffset >= visibleCount - 1) {
                this.scrollOffset += 1;
            }

            selectedIndex++;
        }

        activeIndex = selectedIndex + firstItemOffset;
        focusedItem = items[activeIndex];
        focusedItem.onFocus();
    }

    public void fireUp() 
    {

        // The wrapping move happens before the optional up command, so the handler sees the new
        // selection; without a handler the move still happens.
        this.movePrevious(true);

        if (this.handler == null || this.upCmdId == -1) {
            return;
        }

        this.handler.onEvent(this.upCmdId, this.upCmdArgs);

    }

    public void fireDown() 
    {
        // Same order as fireUp: wrapping move first, then the optional down command.
        this.moveNext(true);

        if (this.handler == null || this.downCmdId == -1) {
            return;
        }
        this.handler.onEvent(this.downCmdId, this.downCmdArgs);
    }

    /**
     * Empty hook for left-arrow keys; the class isn't final, so subclasses can override it and
     * onRightArrow.
     */
    public void onLeftArrow() 
    {
    
    }

    public void onRightArrow() 
    {
    
    }

    /**
     * Right and left soft keys only dispatch their commands; they never move the selection.
     */
    public final void fireRight() 
    {
        if (this.handler == null) {
            return;
        }

        if (this.rightCmdId != -1) {
            this.handler.onEvent(this.rightCmdId, this.rightCmdArgs);
        }
    }

    public void fireLeft() 
    {
        if (this.handler == null) {
            return;
        }

        if (this.leftCmdId != -1) {
            this.handler.onEvent(this.leftCmdId, this.leftCmdArgs);
        }
    }

    /**
     * Every item is notified before the optional show command is dispatched.
     */
    public void onShow() 
    {

        if (items != null) {
            if (items.length > 0) {
                for (int i = 0; i < items.length; ++i) {
                    items[i].onShow();
                }
            }
        }

        if (this.handler == null || this.showCmdId == -1) {
            return;
        }

        this.handler.onEvent(this.showCmdId, this.showCmdArgs);

    }

    /**
     * Mirror of onShow; the hide command is read from the public hideCmdId and hideCmdArgs fields.
     */
    public void onHide() 
    {
        
        if (items != null) 
        {
            if (items.length > 0) 
            {
                for (int i = 0; i < items.length; ++i) 
                {
                    items[i].onHide();
                }
            }
        }

        if (this.handler == null || this.hideCmdId == -1) {
            return;
        }

        this.handler.onEvent(this.hideCmdId, this.hideCmdArgs);
    }

    /**
     * visible hides only the frame and rows; the title and soft-key labels are painted regardless,
     * after the frame so they sit on top.
     */
    public final void paint(Graphics g) 
    {
        
        if (this.visible) 
        {
            this.paintFrame(g, true);
            this.paintItemList(g);
        }

        this.paintTitle(g);
        this.paintLabels(g);
    }

    /**
     * Paints from row scrollOffset onward, at most visibleCount rows, starting at a y chosen by
     * the layout flags of items[1]. Painting can change scrollOffset itself: it clamps it at 0 and
     * skips past a frozen or locked input field at the top of the view.
     */
    public synchronized void paintItemList(Graphics g) 
    {

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        if (itemLabels == null) {
            return;
        }

        g.setFont(this.itemFont);
        int y = 0;
        // Same gap rule as updateVisibleCount.
        int gap = 5; // default

        if (spacingMode != 0) {
            gap = indent;
        }

        // At least a title and one row are needed to paint rows.
        if (items.length < 2) {
            return;
        }

        // Items of type 1 or 2 are treated as InputField. A frozen field as the first visible row,
        // or a locked one just above it, pushes the view down one row for this and later paints.
        if (items[this.scrollOffset + 1].type == 1 || items[this.scrollOffset + 1].type == 2) {
            if (((InputField) items[this.scrollOffset + 1]).frozen == true) {
                ++this.scrollOffset;
            }
        }

        if (items[this.scrollOffset].type == 1 || items[this.scrollOffset].type == 2) {
            if (((InputField) items[this.scrollOffset]).locked == true) {
                ++this.scrollOffset;
            }
        }

        // In fixedTop mode, unless items[1] asks for first-row placement, rows start at fixedTop;
        // a single row is centred instead at fixedTop + areaHeight/2 minus its height, and fewer
        // than 5 rows are centred in the body under the title when centerShortList is set.
        if (this.fixedTopMode && (items[1].layoutFlags & 15) != FormItem.LAYOUT_FIRST) {
            y = this.fixedTop;
            if (items.length == 2) {
                y = this.fixedTop + (areaHeight >> 1) - items[1].getHeight();
            } else if (this.centerShortList && this.itemLabels.length < 5) {
                // Example: areaY 8, titleHeight 30, areaHeight 148, a 14-pixel font, gap 5 and 3
                // labels give a block of 19*3 + 5 = 62, so y = 8 + 30 + (148 - 30 - 62 >> 1) = 66,
                // then 61 after the gap is removed.
                y = this.areaY + this.titleHeight
                        + (areaHeight
                        - this.titleHeight
                        - ((itemFont.getHeight() + gap) * itemLabels.length + gap) >> 1);
                y -= gap;
            }
        } else if ((items[1].layoutFlags & 15) == FormItem.LAYOUT_ANCHOR) {
            // Anchored lists start at the middle of the body and move up by half of each visible
            // row's height, spacing and gap, centring the visible block: with the numbers above, 8
            // + 30 + 59 - 2 = 95, and three 14-pixel rows with no extra spacing each subtract 9,
            // giving 68.
            y = this.areaY
                    + this.titleHeight
                    + (areaHeight - this.titleHeight >> 1)
                    - (gap >> 1)
                    + y;
            for (int i = this.scrollOffset, k = 1; i < itemLabels.length; ++i, k++) {
                y -= (items[i + 1].getHeight()
                        + items[i + 1].spacingAfter
                        + gap) >> 1;
                if (k == visibleCount) {
                    break;
                }
            }
        } else if ((items[1].layoutFlags & 15) == FormItem.LAYOUT_FIRST) {
            // Otherwise rows start one pixel below the title band; with none of these flags y
            // stays 0.
            y = this.areaY + this.titleHeight + 1 + y;
        }

        // i is the row index, item the row's FormItem at items[i + 1] and prevItem the one above
        // it (the title for row 0); j counts painted rows so the loop stops after visibleCount of
        // them.
        int j = 1;
        for (int i = this.scrollOffset; i < items.length - 1; ++i, j++) 
        {
            // The highlight is shown only in layoutMode 0, where the selection moves; a selected
            // row uses underlineColor for both text colours.
            boolean selected = i == selectedIndex && layoutMode == 0;
            FormItem item = items[i + 1];
            FormItem prevItem = items[i];
            int itemX = contentX;
            int itemY = y;
            int itemNormal = normalColor;
            int itemSelected = selectedColor;
            if (selected) {
                itemNormal = this.underlineColor;
                itemSelected = this.underlineColor;
            }
            // The flag bits masked with 240 set horizontal placement: centred (contentWidth 176
            // and width 60 give x 58), right-aligned, or indented by itemGap.
            if ((item.layoutFlags & 240) == FormItem.LAYOUT_HIGH) {
                itemX += (contentWidth - item.getWidth()) >> 1;
            } else if ((item.layoutFlags & 240) == FormItem.LAYOUT_SPACING) {
                itemX += contentWidth - item.getWidth();
            } else if ((item.layoutFlags & 240) == FormItem.LAYOUT_PADDING) {
                itemX += itemGap;
            }
            // The bits masked with 15 shift the row down by half or all of its height; the
            // half-height shift is skipped when the list has a single row.
            if ((item.layoutFlags & 15) == FormItem.LAYOUT_ANCHOR && items.length != 2)
            {
                itemY += item.getHeight() >> 1;
            } else if ((item.layoutFlags & 15) == FormItem.LAYOUT_SECOND) {
                itemY += item.getHeight();
            }
            // A frozen input field is pulled up by one gap unless it is the first painted row; the
            // row after a field that is both locked and frozen is pulled up the same way unless
            // either one is the first painted row.
            if (item.type == 1 || item.type == 2) {
                if (((InputField) item).frozen) {
                    if (i != this.scrollOffset) {
                        itemY -= gap;
                    }
                }
            }
            if (prevItem.type == 1 || prevItem.type == 2) {
                if (((InputField) prevItem).locked && ((InputField) prevItem).frozen) {
                    if (i - 1 != this.scrollOffset && i != this.scrollOffset) {
                        itemY -= gap;
                    }
                }
            }
            // On the new-account menu, row 4 (items[5]) is not drawn while the InputField at
            // items[6] is editing; y still advances, so its space stays empty.
            boolean paint = true;
            if (this == BubbleCanvas.snapMenu.newAccountMenu
                    && (((InputField) BubbleCanvas.snapMenu.newAccountMenu.getItemAt(6)).isEditing() && i == 4)) {
                paint = false;
            }

            if (paint) {
                item.paint(g, this.itemFont, itemX, itemY, itemNormal, itemSelected);
            }

            // Underlines are at least 20 pixels wide, and a narrower item has its underline moved
            // to x = 78. It sits font height + 1 - font height / 4 below itemY (13 pixels for a
            // 16-pixel font) and is skipped for input fields.
            if (selected) {
                int underlineWidth = item.getWidth();
                if (underlineWidth < 20) {
                    underlineWidth = 20;
                    itemX = 78;
                }
                g.setColor(this.underlineColor);
                int underlineOffset = 0;
                underlineOffset -= itemFont.getHeight() >> 2;
                if (item.type != 1 && item.type != 2) {
                    g.drawLine(itemX, itemY + itemFont.getHeight() + 1 + underlineOffset, itemX + underlineWidth, itemY + itemFont.getHeight() + 1 + underlineOffset);
                }
            }

            // The next row starts after this row's height, the gap and its spacingAfter; a divider
            // is drawn at that new y, between this row and the next.
            y += item.getHeight() + gap;
            y += item.spacingAfter;
            if (item.hasDivider) {
                FormItem.paintSeparator(g, y, normalColor, selectedColor);
            }

            if (j == this.visibleCount) {
                break;
            }
        }

        // Scroll arrows appear only when rows outnumber visibleCount. Without paging both always
        // show; with paging the down arrow shows while scrollOffset <= items.length - visibleCount
        // - 2 (9 items and 5 visible: offsets 0 to 2) and the up arrow once scrollOffset is at
        // least 1.
        if (items.length - 1 > this.visibleCount) {
            int iconOffsetY;
            if (this.downArrowImage != null) {
                if ((this.pagingEnabled && this.scrollOffset <= items.length - this.visibleCount - 2) || (!this.pagingEnabled)) {
                    // The down arrow is horizontally centred over the content width and
                    // bottom-anchored at y 153.
                    iconOffsetY = this.contentX + ((contentWidth - this.downArrowImage.getWidth()) >> 1);
                    g.drawImage(this.downArrowImage, iconOffsetY, 153, 36);
                }
            }

            // Up-arrow y is twice the title height minus 4 when paging, 35 with the alternate
            // background, otherwise the title height, then 9 lower: titleHeight 30 without paging
            // gives 39.
            iconOffsetY = this.pagingEnabled ? (this.titleHeight << 1) - 4 : this.hasAltBackground ? 35 : this.titleHeight;

            if (this.upArrowImage != null) {
                if ((this.pagingEnabled && (this.scrollOffset >= 1)) || (!this.pagingEnabled)) {
                    iconOffsetY += 8;
                    int iconX = this.contentX + ((contentWidth - this.upArrowImage.getWidth()) >> 1);
                    g.drawImage(this.upArrowImage, iconX, iconOffsetY + 1, 20);
                }
            }
        }
    }

    /**
     * Draws height / tile-height tiles bottom-anchored upward from y + height, then one
     * top-anchored tile at y to cover the remainder: height 100 with 16-pixel tiles draws 6 tiles
     * covering y+4 to y+100, then one at y.
     */
    public static void paintVerticalTile(Graphics g, int x, int y, int height) 
    {

        int th = verticalTile.getHeight();
        int ny = height / th;
        int _y = y + height;

        for (int i = 0; i < ny; ++i) {
            g.drawImage(verticalTile, x, _y, 36);
            _y -= th;
        }

        g.drawImage(verticalTile, x, y, 20);
    }

    /**
     * Tiles left to right width / tile-width times, then right-anchors one more tile at x + width
     * so the strip ends exactly there: width 163 with 10-pixel tiles covers 160 pixels, and the
     * final tile spans x+153 to x+163.
     */
    public static void paintHorizontalTile(Graphics g, int x, int y, int width) 
    {

        int tw = horizontalTile.getWidth();
        int nx = width / tw;
        int _x = x;

        for (int i = 0; i < nx; ++i) 
        {
            g.drawImage(horizontalTile, _x, y, 20);
            _x += tw;
        }

        g.drawImage(horizontalTile, x + width, y, 24);
    }

    /**
     * Text is bottom-anchored so it is vertically centred in the title band: areaY 8, titleHeight
     * 30 and a 12-pixel title font give y = 8 + 30 - 9 - 1 = 28. Horizontal centring on the game
     * width is computed by hand because the anchor is left-aligned.
     */
    public void paintTitle(Graphics g) 
    {
        
        if (this.title == null) {
            return;
        }

        int paintY = 0;
        paintY = this.areaY + titleHeight;
        int heightDiff = this.titleHeight - titleFont.getHeight();
        paintY -= heightDiff >> 1;
        paintY -= 1;
        g.setFont(this.titleFont);
        drawOutlinedText(g, this.title, BubbleCanvas.canvasOffsetX + (BubbleCanvas.gameWidth >> 1) - (titleFont.stringWidth(this.title) >> 1), paintY, 36, 0, 0x31FFCE);
    }

    /**
     * Sets backColor permanently, so later unselected paintBox calls, including those from
     * paintFrame, fill with this colour too.
     */
    public final void paintHighlight(Graphics g) 
    {

        backColor = 0xFFE3AD;

        paintBox(g, this.areaX, this.areaY, this.areaWidth, this.areaHeight, false, false);

        if (this.showHeader) {
            paintBox(g, this.areaX, this.areaY, this.areaWidth, this.titleHeight, true, true);
        }
    }

    /**
     * Layout 1 example: startY = 8 + 148 - 19 - 4 = 133. The bar is filled, covered with the
     * horizontal tile strip, and edged by black lines one pixel above and two below its top.
     */
    public final void paintBottomBar(Graphics g) 
    {
        
        int barHeight = 19;
        int bottomPadding = 4;
        int startX = this.areaX;
        int startY = this.areaY + this.areaHeight - barHeight - bottomPadding;

        g.setColor(0xe6d7c6);
        g.fillRect(startX + 4, startY, 159, barHeight);

        paintHorizontalTile(g, startX + 2, startY, 163);

        g.setColor(0x000000);
        g.drawLine(startX + 4, startY - 1,
                startX + 2 + 163,
                startY - 1);
        g.drawLine(startX + 4, startY + 2,
                startX + 2 + 163,
                startY + 2);
    }

    /**
     * Selected boxes use normalBackground, or for headers focusBackground with the alternate
     * background and focusAltBackground otherwise, falling back to a solid fill if that image is
     * null; unselected boxes fill only when backColor is not -1. Both fills cover the menu's area
     * fields rather than the given x, y, width and height. arrowImage and both tile images are
     * used unconditionally, so they must be loaded before any box is painted.
     */
    public final void paintBox(Graphics g, int x, int y, int width, int height,
            boolean selected,
            boolean header) {

        if (selected) 
        {
            Image image = normalBackground;
            if (header && this.hasAltBackground) {
                image = focusBackground;
            } else if (header) {
                image = focusAltBackground;
            }
            if (image == null) 
            {
                g.setColor(0xD0BEAA);
                g.fillRect(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
            } 
            else 
            {
                g.drawImage(image, x + 4, y + 4, 20);
            }
        } 
        else if (backColor != -1) 
        {
            g.setColor(backColor);
            g.fillRect(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        }

        paintHorizontalTile(g, x, y + 1, width);
        paintHorizontalTile(g, x, y + height - 2, width);

        paintVerticalTile(g, x + 1, y + 1, height);
        paintVerticalTile(g, x + width - 2, y + 1, height);

        // Two three-pixel vertical lines (orange centre, dark red sides) run from just above the
        // box to the top of the screen, each 6 pixels plus half the arrow width either side of the
        // centre; the arrow images are bottom-anchored at y, right-aligned and left-aligned,
        // against them.
        g.setColor(0xf76c00);
        g.drawLine(x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1), y - 1,
                x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1), 0);

        g.setColor(0x5c0000);
        g.drawLine(x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1) - 1, y - 1,
                x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1) - 1, 0);
        g.drawLine(x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1) + 1, y - 1,
                x + (width >> 1) - 6 - (arrowImage.getWidth() >> 1) + 1, 0);

        g.setColor(0xf76c00);
        g.drawLine(x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1), y - 1,
                x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1), 0);

        g.setColor(0x5c0000);
        g.drawLine(x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1) - 1, y - 1,
                x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1) - 1, 0);
        g.drawLine(x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1) + 1, y - 1,
                x + (width >> 1) + 6 + (arrowImage.getWidth() >> 1) + 1, 0);

        g.drawImage(arrowImage, x + (width >> 1) - 6, y - 0, 40);
        g.drawImage(arrowImage, x + (width >> 1) + 6, y - 0, 36);

        // Outer dark red border, then a black inner border inset 3 pixels on each side.
        g.setColor(0x5c0000);
        g.drawRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x + 3, y + 3, (width - 6), height - 6);
    }

    /**
     * Paints the body box, then a header box over the title band; without a header but with the
     * alternate background, a fixed 35-pixel band is used instead.
     */
    public void paintFrame(Graphics g, boolean selected) 
    {
        this.paintBox(g, this.areaX, this.areaY, this.areaWidth, this.areaHeight, selected, false);

        if (this.showHeader) 
        {
            this.paintBox(g, this.areaX, this.areaY, this.areaWidth, this.titleHeight, selected, true);
        } 
        else if (this.hasAltBackground) 
        {
            this.paintBox(g, this.areaX, this.areaY, this.areaWidth, 35, selected, true);
        }
    }

    /**
     * Soft-key labels are top-anchored one pixel above the bottom of the game area. The bottomBar
     * image sits 2 pixels in from each edge with the label beside it; the right label ends one
     * pixel before that image, whose width is taken from the same bottomBar image.
     */
    public final void paintLabels(Graphics g) 
    {

        g.setFont(this.labelFont);
        int bottomY = BubbleCanvas.canvasOffsetY + BubbleCanvas.gameHeight - this.labelFont.getHeight() - 1;
        int bottomYOffset = 0;
        bottomY += bottomYOffset;
        int leftImageWidth = BubbleCanvas.bottomBar.getWidth();
        int leftImageOffset = 0;

        if (this.leftLabel != null && this.leftLabel.length() > 0) 
        {
            int leftX = BubbleCanvas.canvasOffsetX + 2;
            g.drawImage(BubbleCanvas.bottomBar, leftX, bottomY + leftImageOffset, 20);
            drawOutlinedText(g, this.leftLabel, leftX + leftImageWidth + 1 + leftImageOffset,
                    bottomY + bottomYOffset, 20, 0,
                    0xffff00);
        }

        if (this.rightLabel != null && this.rightLabel.length() > 0) 
        {
            int rightX = this.labelFont.stringWidth(this.rightLabel);
            rightX = BubbleCanvas.canvasOffsetX + BubbleCanvas.gameWidth - rightX - 2;
            int rightImageOffset = 0;
            g.drawImage(BubbleCanvas.bottomBar, BubbleCanvas.canvasOffsetX + BubbleCanvas.gameWidth - 2, bottomY + rightImageOffset, 24);
            drawOutlinedText(g, this.rightLabel, rightX - leftImageWidth - 1, bottomY + bottomYOffset, 20, 0,
                    0xffff00);
        }
    }

    /**
     * Draws six one-pixel offset copies in backgroundColor (left, up, up-left, right, down,
     * down-right) and then the text in color on top; returns silently for a null Graphics or text.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int backgroundColor, int color) 
    {
        if (g == null) {
            return;
        }

        if (text == null) {
            return;
        }

        g.setColor(backgroundColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);

        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws only the eight one-pixel neighbours in one colour, leaving the text position itself
     * undrawn, so another call must paint the glyphs over it.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) 
    {
        g.setColor(color);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
    }

    public static void drawPlainText(Graphics g, String text, int x, int y, int anchor, int color) 
    {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Paging changes which scroll arrows paintItemList shows and where the up arrow goes.
     */
    public final void enablePaging() {
        pagingEnabled = true;
    }

    /**
     * Gates frame and row painting only.
     */
    public boolean visible = true;
    public int areaX;
    public int areaY;
    public int areaWidth = 130;
    public int areaHeight = 130;
    /**
     * In fixedTop mode, centres lists of fewer than 5 rows in the body.
     */
    public boolean centerShortList = true;
    /**
     * Inset from negative margins; the content width is 176 minus twice this.
     */
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int indent;
    public boolean showHeader = true;
    public int titleHeight;
    /**
     * Reserved height subtracted in updateVisibleCount.
     */
    public int footerHeight = 31;
    public boolean pagingEnabled = false;
    public boolean hasAltBackground = false;
    /**
     * Row index into itemLabels, relative to the first row, not an items index.
     */
    public int selectedIndex;
    /**
     * Index in items of the first row; element 0 is the title.
     */
    public int firstItemOffset = 1;
    public FormItem items[];
    /**
     * items index of the focused row; set to selectedIndex + firstItemOffset after each selection
     * move.
     */
    public int activeIndex = 1;
    /**
     * -1 means no command for that event.
     */
    public int rightCmdId = -1;
    public int leftCmdId = -1;
    public int showCmdId = -1;
    public int hideCmdId = -1;
    public int upCmdId = -1;
    public int downCmdId = -1;
    public Object[] rightCmdArgs;
    public Object[] leftCmdArgs;
    public Object[] showCmdArgs;
    public Object[] hideCmdArgs;
    public Object[] upCmdArgs;
    public Object[] downCmdArgs;
    /**
     * Left indent for rows using the padding layout flag.
     */
    public int itemGap = 4;
    public Listener handler;
    public boolean fixedTopMode = false;
    public int fixedTop;
    public int visibleCount;
    /**
     * Row index of the first painted row; paintItemList may advance it.
     */
    public int scrollOffset;
    /**
     * When true, computeRows returns visibleCount instead of computing it.
     */
    public boolean fixedVisibleCount = false;
    public Image upArrowImage;
    public Image downArrowImage;
    /**
     * Shared by every menu; arrowImage and the tile images are used by every paintBox call.
     */
    public static Image horizontalTile;
    public static Image verticalTile;
    public static Image arrowImage;
    public static Image normalBackground;
    public static Image focusBackground;
    public static Image focusAltBackground;
    public int selectedColor;
    public int normalColor;
    public int underlineColor;
    /**
     * Non-zero makes indent the row gap instead of 5.
     */
    public int spacingMode = 0;
    /**
     * -1 disables the unselected background fill in paintBox.
     */
    public int backColor = -1;
    
    public Font titleFont;
    /**
     * Static, so setFonts on any menu changes the row font of all of them.
     */
    public static Font itemFont;
    public Font labelFont;
    public String title;
    public String leftLabel;
    public String rightLabel;
    /**
     * Row labels without the title.
     */
    public String[] itemLabels;
    /**
     * 0 moves and highlights a selection; 1 only scrolls the view.
     */
    public int layoutMode = 0;
}
