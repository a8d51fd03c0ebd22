/*
 * Holds several ScrollMenus and shows one at a time: left and right arrows cycle the selection
 * with wraparound, up and down move within the selected menu, and its item list and title are
 * painted. setItems must run after the carousel's own area is set, because it copies that area
 * into each sub-menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarouselMenu extends ScrollMenu {
    public int selected;
    public ScrollMenu[] menus;

    public CarouselMenu() {
        this.selected = 0;
        super.title = "";
    }

    public CarouselMenu(final String title) {
        this.selected = 0;
        super.title = title;
    }

    /**
     * Each sub-menu is placed under its own title band, raised by half an item-font line, and
     * given the carousel's height minus that band; its visible count ends at 3.
     */
    public final void setItems(final ScrollMenu[] items) {
        this.menus = items;
        for (int i = 0; i < items.length; ++i) {
            final ScrollMenu adjusted;
            final int visibleItems = (adjusted = items[i]).rowForY(super.areaHeight - super.titleHeight) - 1;
            adjusted.setVisibleCount(visibleItems);
            adjusted.setVisibleCount(3);
            adjusted.enablePaging();
            adjusted.areaY = super.areaY + adjusted.titleHeight - (ScrollMenu.itemFont.getHeight() >> 1);
            adjusted.areaHeight = super.areaHeight - adjusted.titleHeight;
        }
    }

    private void selectNext() {
        // Wraps from the last menu to the first, e.g. index 2 of three becomes 0.
        this.selected = (this.selected < this.menus.length - 1) ? (this.selected + 1) : 0;
    }

    /**
     * At 0 the selection wraps to the last menu, length - 1.
     */
    private void selectPrevious() {
        final int upper;
        if (this.selected > 0) {
            upper = this.selected;
        } else {
            upper = this.menus.length;
        }
        this.selected = upper - 1;
    }

    public final void paintFrame(final Graphics g, final boolean active) {
        final int ty = super.titleHeight;
        super.paintBox(g, super.areaX, super.areaY, super.areaWidth, super.areaHeight, active, false);
        super.paintBox(g, super.areaX, super.areaY + ty - 4, super.areaWidth, ty, active, true);
        super.paintBox(g, super.areaX, super.areaY, super.areaWidth, ty, active, true);
    }

    public final void paintItemList(final Graphics g) {
        this.menus[this.selected].paintItemList(g);
    }

    public final void paintTitle(final Graphics g) {
        super.paintTitle(g);
        final String title = this.menus[this.selected].title;
        final int titleOffset = BubbleCanvas.baseFont.getHeight() + 16;
        final int centerY = super.areaY + super.titleHeight - (super.titleHeight - super.titleFont
                .getHeight() >> 1) - 1;
        // With no sub-title the side bar images are not drawn either.
        if (title == null) {
            return;
        }
        g.setFont(super.titleFont);
        ScrollMenu.drawOutlinedText(g, title, BubbleCanvas.canvasOffsetX + (BubbleCanvas
                .gameWidth >> 1) - (super.titleFont.stringWidth(title) >> 1), centerY +
                titleOffset - 3, 36, 0, 14441165);
        final int yM = super.areaY + (3 * super.titleHeight >> 1) - 2;
        // Anchors 6 and 10 are vertical centre with left and with right, so the two bars sit
        // against the carousel's inner edges.
        g.drawImage(BubbleCanvas.topBar, super.areaX + 4, yM - 0, 6);
        g.drawImage(BubbleCanvas.topBarMirror, super.areaX + super.areaWidth - 3, yM - 0, 10);
    }

    public final void onLeftArrow() {
        this.selectPrevious();
    }

    public final void onRightArrow() {
        this.selectNext();
    }

    public final void fireUp() {
        this.menus[this.selected].movePrevious(true);
    }

    public final void fireDown() {
        this.menus[this.selected].moveNext(true);
    }
}
