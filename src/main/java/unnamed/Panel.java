/*
 * Drives the menu screens. It builds ScrollMenu screens from title and body text, switches between
 * them, and routes key presses and paint calls to the active list and an optional overlay dialog.
 * The menus it creates name this panel as their handler, so their commands come back through
 * onEvent. There, event numbers select showing a list, showing it after a full repaint, or
 * dismissing the dialog. A one-second countdown timer is also kept here, along with an alert
 * screen that stops sound and restores it on return.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import javax.microedition.lcdui.Graphics;

public class Panel extends SnapBase implements Listener, Fonts
{
    public static FrameStrip imageSet; // shown between title and text of text menus
    public boolean paused = false;
    public boolean visible = false; // BubbleCanvas updates, paints and passes keys only to a visible panel

    /**
     * Static, so the flag is shared by all panels; drawScreen clears it after repainting the game
     * screen once.
     */
    public static boolean redrawPending = false; // if true, the game screen is repainted before the current list

    /**
     * Set only when the dialog takes a key; dismissDialog uses it as the list to return to.
     */
    public ScrollMenu previousList;
    public boolean notificationIcon = true;
    public ScrollMenu currentList;
    public FormItem dialog;

    public int lastEvent = -1;
    public int eventIndex = 0;
    public Element extras;
    public Object[] eventArgs;
    public Object eventSource;
    public String eventName;

    public long timerStart;
    public int timerSeconds;

    public static ScrollMenu alertList;

    //-------------------------------------------------------------------------

    public final void show()
    {
        visible = true;
    }

    public final void hide()
    {
        visible = false;
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }

    public final void setNotificationIcon(boolean show)
    {
        new StringBuffer().append("SHOW NOTIFICATION ICON: ").append(show).toString();
        notificationIcon = show;
    }

    public final void dismissDialog()
    {
        dialog = null;
        // previousList must be non-null here, because onScreenChange reads its title and calls
        // onShow on it.
        onScreenChange(previousList);
    }

    //-------------------------------------------------------------------------

    public final void startTimer(int seconds)
    {
        new StringBuffer().append(" STARTED TIMER : ").append(seconds).toString();

        timerStart = System.currentTimeMillis();
        timerSeconds = seconds;
    }

    //-------------------------------------------------------------------------
    // returns 0 until a second has passed, 1 on a tick, 2 once the countdown is over

    public final int checkTimer()
    {
        long t = System.currentTimeMillis();
        long d = t - timerStart;
        if(d >= 1000)
        {
            // Each tick restarts the interval from the current time, so a late check delays the
            // later ticks instead of catching up.
            timerStart = t;
            timerSeconds--;
            // Example: startTimer(3) gives three ticks that return 1 as timerSeconds falls to 2, 1
            // and 0. The fourth elapsed second returns 2, with timerSeconds at -1.
            if(timerSeconds >= 0)
                return 1;

            return 2;
        }
        return 0;
    }


    //-------------------------------------------------------------------------

    public void handleKey(int key)
    {
        // The dialog takes keys only while it is also drawn, under the same three conditions that
        // drawScreen checks.
        if(dialog != null && notificationIcon && SpBe.session.mode != 1)
        {
            if(key == 35) // '#' closes the dialog
                 dialog = null;
            else {
                 // set prevList;
                 previousList = currentList;
                 dialog.handleKey(key);
                 }
        }

        // The key also reaches the current list, both after the dialog handles it and after '#'
        // closes the dialog.
        if(currentList != null)
            currentList.handleKey(key);
    }

    //-------------------------------------------------------------------------

    public void drawScreen(Graphics g)
    {
        if(redrawPending)
        {
            SpBe.canvas.paintGame(g);
            redrawPending = false;
        }

        // There is no null check here, so a list must have been shown before the first paint.
        currentList.paint(g);

        // The dialog is painted after the list so that it appears on top.
        if(dialog != null && notificationIcon && SpBe.session.mode != 1)
            dialog.paintDialog(g, 0);
    }

    //-------------------------------------------------------------------------

    public final void showList(ScrollMenu sm)
    {
        redrawPending = true;
        onScreenChange(sm);
    }

    //-------------------------------------------------------------------------
    // core panel handler

    public final void onScreenChange(ScrollMenu sm)
    {
        new StringBuffer().append("list changed to: ").append(sm.title).toString();

        // The old list is hidden before the new one is shown. currentList is replaced only once
        // onShow returns.
        if(currentList != null)
           currentList.onHide();

        sm.onShow();

        currentList = sm;
    }

    //-------------------------------------------------------------------------

    public void onEvent(int event, Object[] args)
    {
        new StringBuffer().append("MENU EVENT: ").append(event).toString();

        // event 2 shows the given list without recording the event
        if(event == 2)
        {
            // Event 2 is the return path from showAlert. It restores sound and clears ignoreHide,
            // which showAlert had set, before switching lists.
            BubbleCanvas.setSoundEnabled(true);

            BubbleCanvas.ignoreHide = false;
            if(BubbleCanvas.soundLevel > 0)
                SpBe.canvas.playSound(0);

            onScreenChange((ScrollMenu)args[0]);
            return;
        }

        // Recorded for every event except 2, including events that the switch below ignores.
        lastEvent = event;
        eventIndex = 0;
        eventArgs = args;

        switch(event)
        {
        case 0:
            onScreenChange((ScrollMenu)args[0]);
            break;

        case 1:
            redrawPending = true;  // redraw the panel before activating frame..
            onScreenChange((ScrollMenu)args[0]);
            break;

        case 3:
            // After dismissing, control falls into default, which only breaks.
            dismissDialog();
        default:
            break; // other events are ignored by panel
        }
    }

    public void reset()
    {
        lastEvent = -1;
        eventIndex = 0;

        extras = null;
        eventArgs = null;
        eventSource = null;
    }

    //-------------------------------------------------------------------------

    public final ScrollMenu createMenu(String name)
    {
        return createTextMenu(name, Localization.getText(111));
    }

    //-------------------------------------------------------------------------
    // Creates a text menu item

    public final ScrollMenu createTextMenu(String title, String content)
    {
        ScrollMenu sm = new ScrollMenu();
        sm.handler = this;
        // Both soft-key labels are blank and no command is set, so this screen offers no soft-key
        // action.
        sm.setSideLabels("", "");

        FormItem[] items = new FormItem[3];
        items[0] = new FormItem(title);
        items[1] = new FormItem(imageSet);
        items[2] = new FormItem(content);

        sm.setItems(items);
        sm.layoutMode = 1;

        return sm;
    }

    //-------------------------------------------------------------------------
    // Creates a choice menu item

    public final ScrollMenu createChoiceMenu(String title, String content, String softkey, ScrollMenu sm)
    {
        ScrollMenu mn = createFormMenu(title, content,  1);
        mn.handler = this;
        mn.leftLabel = "";
        mn.rightLabel = softkey;

        // The left command sends event 0 with sm, which onEvent answers by showing sm.
        mn.setLeftCommand(0, new Object[]
        {
            sm
        });

        return mn;
    }

    //-------------------------------------------------------------------------
    // Creates a menu with arguments item

    public final ScrollMenu createMenuWithArgs(String title, String content, String softkey, int event, Object[] arguments)
    {
        ScrollMenu mn = createFormMenu(title, content,  1);
        mn.handler = this;
        mn.leftLabel = "";
        mn.rightLabel = softkey;

        mn.setLeftCommand(event, arguments);

        return mn;
    }

    //-------------------------------------------------------------------------
    // Creates a plain action menu item

    public final ScrollMenu createActionMenu(String title, String content, int event, Object[] arguments)
    {
        ScrollMenu mn = createPlainMenu(title, content);
        mn.layoutMode = 1;
        mn.leftLabel = "";

        mn.setLeftCommand(event, arguments);

        return mn;
    }

    //-------------------------------------------------------------------------
    // Creates a submenu item

    public final ScrollMenu createSubMenu(String title, String item, ScrollMenu sub)
    {
        ScrollMenu mn = new ScrollMenu();
        mn.handler = this;
        mn.setSideLabels(Localization.getText(60), "");

        // The right command sends event 0 with sub, so it opens the submenu through onEvent.
        mn.setRightCommand(0, new Object[]
        {
            sub
        });

        mn.setItems(new FormItem[]
        {
            new FormItem(title),
            new FormItem(item),
        });

        return mn;
    }

    //-------------------------------------------------------------------------
    // Creates a plain menu item

    public final ScrollMenu createPlainMenu(String title, String content)
    {
        return createFormMenu(title, content,  1);
    }

    //-------------------------------------------------------------------------
    // Creates a form menu item

    public final ScrollMenu createFormMenu(String title, String content, int form)
    {
        ScrollMenu mn = new ScrollMenu();
        mn.handler = this;
        mn.setLayout(form);
        mn.centerShortList = false;
        mn.layoutMode = 1;

        ChatLog minfo = new ChatLog(content);

        minfo.style = 1;

        // The text block takes the area height minus the title height and 4, and the area width
        // minus 8. For example, a 240 by 200 area with a 20-high title gives a 232 by 176 block.
        int vh = mn.areaHeight - mn.titleHeight - 4;
        minfo.setSize(mn.areaWidth - 8, vh);
        FormItem[] items = new FormItem[2];
        items[0] = new FormItem(title);
        items[1] = minfo;

        mn.setItems(items);

        return mn;
    }

    //-------------------------------------------------------------------------

    public final void showAlert()
    {
        // Sound is stopped only when it was on; the event-2 branch of onEvent starts it again on
        // return.
        if(BubbleCanvas.soundLevel > 0)
            SpBe.canvas.toggleSound();

        alertList = createMenuWithArgs(Localization.getText(21), Localization.getText(23), "", -1, null);
        alertList.leftLabel = Localization.getText(6);
        // Event 2 carries the list that was showing, so leaving the alert goes back to it.
        alertList.setRightCommand(2, new Object[]
        {
            currentList
        });

        onScreenChange(alertList);
        // Set after the switch, and cleared again by the event-2 branch of onEvent.
        BubbleCanvas.ignoreHide = true;
    }
}
