/*
 * Online room screen with three tabs: chat, players and game settings. The constructors choose the
 * host or guest role, and init builds the chat log and input field, a buddy list, and a settings
 * menu obtained from BubbleCanvas.snapMenu. Rules are kept in step between this object's fields,
 * the host menu's items 1 to 4 and snapMenu. The static mode decides key routing: 0 moves between
 * tabs or enters one, 1 passes keys to the active tab's handler. Painting draws the tab headers,
 * then the active tab's content, and leaving raises a snapMenu event chosen by room type.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomScreen extends ScrollMenu {
  /**
   * tabIndex is 0 for chat, 1 for players, 2 for game settings; roomType 1 or 2 selects how
   * leaving and departures are handled.
   */
  private int tabIndex, roomType;

  /**
   * When isReadOnly is set the game tab label is hidden and tabs cycle only between 0 and 1.
   */
  private boolean isHost, isLocal, isReadOnly;

  /**
   * Static, so it is shared by every room screen: 0 is tab navigation, 1 is inside the current
   * tab.
   */
  public static int mode;

  /**
   * ballImage marks the current tab and emptyImage the others; ballImage must be set before any
   * constructor runs, because init reads its height.
   */
  public static Image ballImage, emptyImage;

  public ChatLog chatLog;

  public InputField inputField;

  public BuddyList playerList;

  public ScrollMenu gameScreen;
  /**
   * Author of the latest chat line, so repeated messages from one sender skip the name header.
   */
  public String lastChatId = "";
  /**
   * Passed with event 95 when a type-2 room is left.
   */
  public PlayerProfile pendingPlayer;

  /**
   * victories is stored as an odd count: menu index i maps to 2i + 1.
   */
  public byte victories, speed, startRow, startCol;
  public boolean sudden;

  /**
   * Names of the other players; when it empties in a type-1 room, a guest takes over as host.
   */
  public Vector playerNames;

    /**
     * Creates the room with this side as host; no rules are applied, and playerNames is created
     * only after init.
     */
    public RoomScreen(int roomType, boolean isReadOnly, boolean isLocal) {
        this.roomType = roomType;
        this.isHost = true; // LOCAL CREATION => YOU'RE THE HOST :)
        this.isLocal = isLocal;
        this.isReadOnly = isReadOnly;
        init();
        playerNames = new Vector(0);
    }

  /**
   * setRules runs before init, so snapMenu already holds the room's rules when the guest info menu
   * is built.
   */
  public RoomScreen(int preset, Vector playerInfos, boolean isReadOnly, boolean isHost, byte victories, byte speed, boolean sudden, byte rows, byte cols) {
    setRules(victories, speed, sudden, rows, cols);
    roomType = preset;
    this.isHost = false;
    isLocal = false;
    this.isReadOnly = isReadOnly;

    init();
      // A null playerInfos gives an empty name list and no players; each entry is added with
      // status 1.
      int count = (playerInfos == null ) ? 0 : playerInfos.size();
      playerNames = new Vector(count);
      if (playerInfos != null)
      for (int i = 0 ; i < playerInfos.size(); i++) {
          Element element = (Element) playerInfos.elementAt(i);
          String userID = element.getString("userID");
          String userName = element.getString("userName");
          playerNames.addElement(userName);
          this.addPlayer(new PlayerProfile( userID, userName, 1 ));
      }
  }

  /**
   * Copies the rules into the fields and into snapMenu, including the start column.
   */
  public void setRules(byte victories, byte speed, boolean sudden, byte rows, byte cols) {
    this.victories = victories;
    this.speed = speed;
    this.sudden = sudden;
    startRow = rows;
    startCol = cols;

    BubbleCanvas.snapMenu.victories = this.victories;
    BubbleCanvas.snapMenu.speed = this.speed;
    BubbleCanvas.snapMenu.sudden = this.sudden;
    BubbleCanvas.snapMenu.startRow = this.startRow;
    BubbleCanvas.snapMenu.startCol = this.startCol;
  }

  /**
   * Five bytes in this order: victories, speed, sudden as 0 or 1, startRow, startCol.
   */
  public byte[] getRules() {
    return new byte[] {
      victories, speed, sudden ? (byte) 1 : 0, startRow, startCol
    };
  }

  /**
   * Reads the host menu's items 1 to 4 without storing them; for example, victory index 2 gives 5.
   * startCol comes from the field. Guests get null.
   */
  public byte[] readMenuRules() {
    if (isHost) {
      Slot vicSlot = (Slot) gameScreen.getItemAt(1);
      Slot speedSlot = (Slot) gameScreen.getItemAt(2);
      Flag suddenFlag = (Flag) gameScreen.getItemAt(3);
      Slot rowSlot = (Slot) gameScreen.getItemAt(4);

      return new byte[] {
        (byte) (vicSlot.selectedIndex * 2 + 1), speedSlot.selectedIndex, (byte) (suddenFlag.checked ? 1 : 0), rowSlot.selectedIndex, startCol
      };
    } else {
      return null;
    }
  }

  public void setPlayerPresence(String id, int status) {
    playerList.setItemState(id, status);
  }

  public void setPlayerStatus(String id, int status) {
    // An unknown id is ignored.
    PlayerProfile player = playerList.getItem(id);
    new StringBuffer().append("player: ").append(player).toString();
    if(player != null) player.status = status;
  }

  /**
   * Copies the host menu's selections into the fields and snapMenu; read-only rooms and guests are
   * skipped, and the column is left untouched.
   */
  public void loadState() {
    if (!isReadOnly && isHost) {
      new StringBuffer().append("1: ").append(gameScreen.getItemAt(1)).toString();
      Slot vicSlot = (Slot) gameScreen.getItemAt(1);
      new StringBuffer().append("2: ").append(gameScreen.getItemAt(2)).toString();
      Slot speedSlot = (Slot) gameScreen.getItemAt(2);
      new StringBuffer().append("3: ").append(gameScreen.getItemAt(3)).toString();
      Flag suddenFlag = (Flag) gameScreen.getItemAt(3);
      new StringBuffer().append("4: ").append(gameScreen.getItemAt(4)).toString();
      Slot rowSlot = (Slot) gameScreen.getItemAt(4);

      victories = (byte) (vicSlot.selectedIndex * 2 + 1);
      speed = speedSlot.selectedIndex;
      sudden = suddenFlag.checked;
      startRow = rowSlot.selectedIndex;

      BubbleCanvas.snapMenu.victories = victories;
      BubbleCanvas.snapMenu.speed = speed;
      BubbleCanvas.snapMenu.sudden = sudden;
      BubbleCanvas.snapMenu.startRow = startRow;
    }
  }

  /**
   * Writes the fields back into the host menu; for example, victories 5 gives index (5 - 1) / 2 =
   * 2. Guests instead rebuild their info menu.
   */
  public void saveState() {

    if (isHost) {
      Slot vicSlot = (Slot) gameScreen.getItemAt(1);
      Slot speedSlot = (Slot) gameScreen.getItemAt(2);
      Flag suddenFlag = (Flag) gameScreen.getItemAt(3);
      Slot rowSlot = (Slot) gameScreen.getItemAt(4);
      vicSlot.setSelectedIndex((byte) ((victories - 1) / 2));
      speedSlot.setSelectedIndex(speed);
      suddenFlag.checked = sudden;
      rowSlot.setSelectedIndex(startRow);
    } else {
      initGameScreen();
    }
  }

  public void addPlayer(PlayerProfile player) {
    playerList.addItem(player);
  }

  public void onPlayerLeft(String id) {
    new StringBuffer().append("room mode: ").append(roomType).toString();
      // Type 1 removes the player; if the last other player leaves and this side is a guest, it
      // renames the session room after itself and rebuilds an editable settings menu. Type 2 only
      // shows a notice, using "xx" when the id is unknown; other types do nothing.
      switch (roomType) {
          case 1:
              new StringBuffer().append("1: ").append(playerList).toString();
              PlayerProfile p = playerList.getItem(id);
              new StringBuffer().append("mode: ").append(roomType).toString();
              if (roomType == 1 && p != null) {
                  new StringBuffer().append("2 ").append(playerNames).toString();
                  new StringBuffer().append("2: players before: ").append(playerNames.size()).toString();
                  new StringBuffer().append("3 id:").append(id).toString();
                  playerNames.removeElement(p.userName);
                  new StringBuffer().append("4 ").append(playerNames).toString();
                  new StringBuffer().append("4: players before: ").append(playerNames.size()).toString();
                  if ((playerNames.size()== 0) && (!isHost)) {
                      SpBe.session.setRoomName(PlayerProfile.shared.userName);
                      isHost = true;
                      initGameScreen();
                  }
              }
              // Reached for every type-1 departure, whether or not the name was found.
              playerList.removeItem(id);
              return;
          case 2:
              PlayerProfile player = playerList.getItem(id);
              String playerID = (player==null) ? "xx" : player.userName;
              BubbleCanvas.snapMenu.showPlayerLeft(playerID);
              return;
      }
  }

  /**
   * Consecutive messages from one sender are appended without a name; a new sender gets a name
   * line marked with <s>. Messages from unknown ids are dropped and lastChatId stays unchanged.
   */
  public void onChat(String id, String text) {
    new StringBuffer().append("id: ").append(id).append(" mess: ").append(text).toString();
    new StringBuffer().append("lastID: ").append(lastChatId).toString();
    StringBuffer buf = new StringBuffer();
    if (lastChatId.equals(id)) {
      buf.append("<color:red> ");
      buf.append(text);
      buf.append(" <color:red/>\n");
    } else {
      PlayerProfile player = playerList.getItem(id);
      if(player == null) { new StringBuffer().append("chat message from sender == null; senderID: ").append(id).toString(); return;}
      lastChatId = id;
      String senderName = player.userName;
      buf.append("<color:red> <s>");
      buf.append(senderName);
      buf.append(" <s/> \n ");
      buf.append(text);
      buf.append("<color:red/>\n");
    }

    appendChat(buf.toString());
  }

  /**
   * titleHeight must be set before initGameScreen, because the guest menu is pinned at areaY +
   * titleHeight.
   */
  private void init() {
    setLayout(1);
    setTab(0);
    titleHeight = ballImage.getHeight() + 7;
    initChat();
    initPlayerList();
    initGameScreen();
  }

  private void initChat() {
    // The chat log starts with localized text 257, and input is limited to 46 characters.
    chatLog = new ChatLog(Localization.getText(257) + "\n");
    chatLog.scrollOffset = 0;
    chatLog.arrowMode = 3;
    chatLog.scrollable = true;
    chatLog.filled = true;

    inputField = new InputField((Localization.getText(313) + " "), "");
    inputField.parentScreen = this;
    inputField.leftOption = Localization.getText(271);
    inputField.setMode(0);
    inputField.layoutFlags = FormItem.LAYOUT_ANCHOR | FormItem.LAYOUT_PADDING;
    inputField.setMaxLength(46);
    inputField.showBorder = false;
    inputField.scrollable = true;
    inputField.setDisplayWindow(1, 113);
  }

  private void initPlayerList() {
    playerList = new BuddyList(1);
    playerList.layoutMode = 1;
  }

  /**
   * The host gets an editable menu that is also registered as snapMenu.roomMenu; a guest gets an
   * info menu pinned below the tab titles.
   */
  private void initGameScreen() {
    if (isHost) {
      gameScreen = BubbleCanvas.snapMenu.buildInfoMenu(Localization.getText(312), 140);
      gameScreen.layoutMode = 1;
      BubbleCanvas.snapMenu.roomMenu = gameScreen;
    } else {
      gameScreen = BubbleCanvas.snapMenu.buildGameInfoMenu();
      gameScreen.layoutMode = 1;
      // keep the read-only settings below the tab titles
      int top = areaY + titleHeight;
      gameScreen.setFixedTop(top);
    }

    new StringBuffer().append("victs: ").append(BubbleCanvas.snapMenu.victories).toString();
    new StringBuffer().append("speed: ").append(BubbleCanvas.snapMenu.speed).toString();
    new StringBuffer().append("sudd:  ").append(BubbleCanvas.snapMenu.sudden).toString();
    new StringBuffer().append("from:  ").append(BubbleCanvas.snapMenu.startRow).toString();
  }
  
  /**
   * The right label is always text 9 and the left one depends on the tab; any other index changes
   * only tabIndex.
   */
  private void setTab(int index) {
    switch (index) {
    case 0:
      leftLabel = "";
      rightLabel = Localization.getText(9);
      break;

    case 1:
      leftLabel = Localization.getText(81);
      rightLabel = Localization.getText(9);
      break;

    case 2:
      leftLabel = Localization.getText(0);
      rightLabel = Localization.getText(9);
      break;

    }

    tabIndex = index;
  }

  /**
   * Wraps around: read-only rooms go 0, 1, 0, others go 0, 1, 2, 0. A host leaving tab 2 first
   * writes the fields back into the menu.
   */
  private void nextTab() {
    if (isHost && tabIndex == 2) {
      saveState();
    }
    int max = (isReadOnly ? 1 : 2);
    int newIndex = (tabIndex < max ? tabIndex + 1 : 0);
    setTab(newIndex);
  }

  private void prevTab() {
    if (isHost && tabIndex == 2) {
      saveState();
    }

    // From tab 0 it wraps to the last tab: 1 if read-only, otherwise 2.
    int newIndex = (tabIndex > 0 ? tabIndex - 1 : (isReadOnly ? 1 : 2));
    setTab(newIndex);
  }

  private Image tabImage(int index) {
    return index == tabIndex ? ballImage : emptyImage;
  }

  public void onShow() {

  }

  public void onHide() {

  }

  public void handleKey(int key) {
    // While editing, key -7 goes to the input field; otherwise it shows a menu titled with text 9,
    // then leaves the room (type 1) or raises event 95 (type 2).
    if (key == -7) {
      if (inputField.isEditing()) {
        inputField.handleKey(key);
        return;
      } else {
        // go back to the menu and leave the room
        ScrollMenu menu = BubbleCanvas.snapMenu.createMenu(Localization.getText(9));
        BubbleCanvas.snapMenu.onScreenChange(menu);

        switch (roomType) {
          case 1:
            leaveRoom();
            return;
          case 2:
            leaveTwoPlayerRoom();
            break;
        }

        return;
      }
    }

    // Mode 1 passes the key to the handler of the current tab.
    switch (mode) {
      case 0:
        handleMenuKey(key);
        break;
      case 1:
        switch (tabIndex) {
          case 0:
            handleChatKey(key);
            break;
          case 1:
            handlePlayerListKey(key);
            break;
          case 2:
            handleGameKey(key);
            break;
        }
        break;
    }
  }

  /**
   * Paths that break out of the switch set mode 1; paths that return stay in tab mode. Entering
   * the players tab needs at least one profile, and guests cannot enter the settings tab.
   */
  private void handleMenuKey(int key) {
    switch (key) {
      case -4:
      case 54: {
        nextTab();
        return;
      }
      case -3:
      case 52: {
        prevTab();
        return;
      }
      case -1:
      case 50:
        if (tabIndex == 0) {
          inputField.onFocus();
          inputField.startEdit();
        } else {
          return;
        }
        break;

      case -2:
      case 56:
        if (tabIndex == 0) {
          chatLog.onFocus();
        } else if (tabIndex == 1) {
          int count = playerList.getProfileCount();
          if (count > 0) {
            playerList.layoutMode = 0;
          } else {
            return;
          }
        } else if (tabIndex == 2 && isHost) {
          gameScreen.layoutMode = 0;
        } else if (tabIndex == 2 && !isHost) {
          // only the host can change the game settings
          return;
        }
        break;
        
      default:
        return;
    }
    mode = 1;
  }

  /**
   * In chat, -2 either commits the input and returns to tab mode or moves from the log to editing.
   * -1 either leaves a focused log or focuses the log and commits the input. -6 sends, and other
   * keys go to both the log and the field.
   */
  private void handleChatKey(int key) {
    switch (key) {
      case -2:
        if (inputField.isEditing()) {
          inputField.commit();
          mode = 0;
        } else {
          chatLog.onBlur();
          inputField.startEdit();
        }
        break;

      case -1:
        if (chatLog.focused) {
          chatLog.onBlur();
          mode = 0;
        } else {
          chatLog.onFocus();
          inputField.commit();
        }
        break;

      case -6:
        sendChat();
        break;

      default:
        chatLog.handleKey(key);
        inputField.handleKey(key);
    }
  }

  /**
   * Selecting your own entry does nothing. A non-zero status shows a dialog; status 0 stores the
   * player as selectedPlayer and raises event 130.
   */
  private void handlePlayerListKey(int key) {
    switch (key) {
      case -6:
      case -5:
      case 53: {
        PlayerProfile p = playerList.getSelectedProfile();
        if (p.name.equals(PlayerProfile.shared.name)) {
          return;
        }

        if (p.status != 0) {
          ScrollMenu dialog = BubbleCanvas.snapMenu.createPlainMenu(Localization.getText(45), Localization.getText(46));
          dialog.setSideLabels("", Localization.getText(3));
          dialog.setLeftCommand(0, new Object[] {this});
          BubbleCanvas.snapMenu.onScreenChange(dialog);
        } else {
          BubbleCanvas.snapMenu.selectedPlayer = p;
          BubbleCanvas.snapMenu.onEvent(130, new Object[] {p});
        }
      }
      break;

      case -1:
      case 50: {
        // Up on the first entry returns to tab mode and restores layoutMode 1.
        if(playerList.selectedIndex == 0) { mode = 0; playerList.layoutMode = 1; }
        else playerList.movePrevious(true);
        break;
      }

      case -2:
      case 56:
        playerList.moveNext(true);
        break;
    }
  }

  /**
   * Only key -1 on the first item escapes to tab mode; every other key goes to the settings menu.
   */
  private void handleGameKey(int key) {
    switch (key) {
      case -1:
        if(gameScreen.selectedIndex == 0) { mode = 0; gameScreen.layoutMode = 1; }
        else gameScreen.movePrevious(true);
        break;
      default:
        gameScreen.handleKey(key);
        break;
    }
  }

  /**
   * The chat and players tab images sit side by side from x = 8, followed by the game tab. Content
   * for tabs 0 and 1 is drawn translated by (8, y) and clipped to 160 pixels wide, and afterwards
   * the translation and clip are restored. The game tab paints in screen coordinates.
   */
  public void paintItemList(Graphics g) {
    showHeader = false;

    if (tabIndex == 1) {
      paintHighlight(g);
    } else {
      paintFrame(g, true);
    }

    // z is 0, so (z >> 1) adds nothing to the label positions.
    int z = 0, x = 8, y = 12 + ballImage.getHeight() - 0;
    int color = 0xFFFF00;

    int[] drawHighlights = {
      0, 0, 0
    };

    if (mode == 0) {
      // The current tab's label is highlighted only in tab-navigation mode.
      drawHighlights[tabIndex] = 0xFF;
    }

    Image chatTab = tabImage(0);
    g.drawImage(chatTab, x, y, 36);
    drawOutlinedText(g, Localization.getText(114), x + 4, y - 4 + (z >> 1) + 0, 68, drawHighlights[0], color);

    paintHorizontalTile(g, x - 1, 12 + chatTab.getHeight() + 1, 161);
    g.setColor(0x5c0000);
    g.drawRect(x - 1, 12 + chatTab.getHeight(), 161, 2 + 1);

    x = x + chatTab.getWidth();
    Image playersTab = tabImage(1);
    g.drawImage(playersTab, x, y, 36);
    drawOutlinedText(g, Localization.getText(258), x + 4, y - 4 + (z >> 1) + 0, 68, drawHighlights[1], color);

    x += playersTab.getWidth();
    Image gameTab = tabImage(2);
    g.drawImage(gameTab, x, y, 36);

    g.setColor(0);
    g.drawLine(areaX + areaWidth - 4, areaY + 4, areaX + areaWidth - 4, areaY + 4 + gameTab.getHeight() - 1);
    g.drawLine(areaX + 4, areaY + 4, areaX + 4, areaY + 4 + gameTab.getHeight() - 1);

    if (!isReadOnly) {
      drawOutlinedText(g, Localization.getText(259), x + 4, y - 4 + (z >> 1) + 0, 68, drawHighlights[2], color);
    }

    // remember the clip to restore it after drawing the tab content
    int prevClipX = g.getClipX();
    int prevClipY = g.getClipY();
    int prevClipW = g.getClipWidth();
    int prevClipH = g.getClipHeight();

    // Content starts 4 pixels below the tab image; for example, with an image 20 high, y = 36 and
    // the clip height is 141 - 20 = 121.
    y = 12 + gameTab.getHeight() + 4;
    if (tabIndex != 2) {
      g.translate(8, y);
      g.setClip(0, 0, 160, 141 - gameTab.getHeight());
    }

    switch (tabIndex) {
      case 0:
        paintChat(g);
        break;

      case 1:
        paintPlayers(g);
        break;

      case 2:
        paintGame(g);
        break;
    }

    if (tabIndex != 2) {
      g.translate(-8, -y);
      g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }
  }

  /**
   * Stacks the log, a 4-pixel separator (line, 2-pixel tile, line) and a 19-pixel input strip
   * whose colours change while editing.
   */
  private void paintChat(Graphics g) {
    Font f = Fonts.proportionalSmallFont;
    int offset = 0;

    chatLog.paint(g, itemFont, 0, offset, 0, 0);
    offset += chatLog.height;

    g.setColor(0x5c0000);
    g.drawLine(0, offset, 163, offset);
    offset += 1;
    paintHorizontalTile(g, 0, offset, 163);
    offset += 2;
    g.drawLine(0, offset, 163, offset);
    offset += 1;

    int rectColor = normalColor, lineColor = 0xe6d7c6;

    if (inputField.isEditing()) {
      rectColor = underlineColor;
      lineColor = 0xf8e3ab;
    }

    g.setColor(lineColor);
    g.fillRect(0, offset, 163, 19);
    offset += 2;

    inputField.paint(g, f, 3 + 3, offset, rectColor, selectedColor);
  }

  private void paintPlayers(Graphics g) {
    playerList.paintItemList(g);
  }

  private void paintGame(Graphics g) {
    gameScreen.paintItemList(g);
  }

  /**
   * Ignores empty or all-space text: scanning back over "  " ends at i = -1. Otherwise it sends
   * the text with its trailing spaces and echoes it locally in blue.
   */
  private void sendChat() {
    String text = inputField.getValue();
    if (text.length() == 0) {
      return;
    }
    int i = text.length() - 1;
    while (i >= 0) {
      if (text.charAt(i) != ' ') {
        break;
      }

      i--;
    }
    if (i < 0) {
      return;
    }

    inputField.setText("");
    SpBe.session.sendTextChat(text);

    StringBuffer buf = new StringBuffer();
    // The sender is compared by shared.name, but savedName is shown.
    if (lastChatId.equals(PlayerProfile.shared.name)) {
      buf.append("<color:blue> ");
      buf.append(text);
      buf.append(" <color:blue/>\n");
    } else {
      lastChatId = PlayerProfile.shared.name;
      buf.append("<color:blue> <s>");
      buf.append(PlayerProfile.savedName);
      buf.append(" <s/> \n ");
      buf.append(text);
      buf.append("<color:blue/>\n");
    }

    appendChat(buf.toString());
  }

  /**
   * When the content outgrows the viewport, a negative offset shows the bottom; for example,
   * content 150 with a viewport of 100 gives -50.
   */
  private void appendChat(String text) {
    chatLog.appendText(text, true);
    int total = chatLog.contentHeight;
    if (total > chatLog.getViewportHeight()) {
      chatLog.scrollOffset = chatLog.getViewportHeight() - total;
    }
  }

  /**
   * Event 0 carries the current room when the room was created locally; otherwise event 90 is
   * raised.
   */
  private void leaveRoom() {
    SpBe.session.leaveGameRoom();
    if(isLocal) BubbleCanvas.snapMenu.onEvent(0, new Object[] {BubbleCanvas.snapMenu.currentRoom});
    else BubbleCanvas.snapMenu.onEvent(90, null);
  }

  private void leaveTwoPlayerRoom() {
    BubbleCanvas.snapMenu.onEvent(95, new Object[] { pendingPlayer });
  }
  }
