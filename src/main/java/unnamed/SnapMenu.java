/*
 * The online half of the menus (BubbleCanvas.snapMenu): login and new account, the online main
 * menu, lobbies and game rooms, buddies, rankings and the screens of an online match. It listens to
 * the session (SpBe.session): every SnapClient result comes back through onSnapResult, unasked
 * events through onMenuEvent, and a lost session through onSessionError, onConnectionLost and
 * onRequestFailed. A result arrives on the session's own thread while that request still runs, so
 * the next request is only noted there and sent by update once the session is free.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import java.util.Vector;

/**
 * The numbers given to send are the cases of request's switch, and most answers come back under
 * the same number in onSnapResult, so adding a request needs a case in both switches. Menu items
 * fire their event codes into onEvent, which changes screens and notes the request.
 */
public final class SnapMenu extends Panel {
    /**
     * Screen of a running online match: round results, waiting for the opponent, match over.
     */
    public static ScrollMenu matchScreen;

    /**
     * 20 while a request runs, 43 while the other player has to answer; the interruption alert
     * is not shown on those screens.
     */
    public int menuId;
    public ScrollMenu entryScreen; // opened by the main menu's Online entry
    /**
     * Reset to entryScreen by resetLayout.
     */
    public ScrollMenu menuState;
    public ScrollMenu quitMatchScreen; // shown after quitting a running match
    /**
     * Assigned the same object as pauseOnline in buildOnlineMenus, so both names refer to one
     * screen.
     */
    public ScrollMenu rematchMenu;
    public ScrollMenu roomMenu; // the host's rules of the current room
    public ScrollMenu currentRoom; // shown after leaving an own room
    public ScrollMenu newAccountMenu; // new account form
    public ScrollMenu onlineMenu;
    public RoomScreen roomScreen; // the room the player is in, or null
    public PlayerProfile selectedPlayer;

    /**
     * Rules for a new two-player room and for the rules editor: victories is 1, 3 or 5, speed
     * indexes three pace texts, sudden is sudden death, and startRow indexes two start texts.
     */
    public byte victories = 3;
    public byte speed;
    public boolean sudden;
    public byte startRow;
    /**
     * Not offered in the editor; readRules passes it through unchanged.
     */
    public byte startCol;

    private ScrollMenu loginMenu;
    private ScrollMenu lobbyList;
    private ScrollMenu roomList;
    private ScrollMenu rankingsMenu;
    private ScrollMenu pauseOnline;
    private ScrollMenu buddyOptions;
    private PlayerProfile optionsFor;
    private InputField nameField;
    private PasswordField passwordField;
    private Flag saveFlag;
    private InputField newName;
    private InputField newEmail;
    private PasswordField newPassword;
    private InputField newBirth;

    /**
     * Changed under its own lock by the queue methods and by the code-10 result; roomsChanged
     * defers rebuilding the list to update.
     */
    private Vector rooms = new Vector(); // String[] {id, name}
    private boolean roomsChanged = false;
    private int rankMode;
    private RoomScreen newRoom;

    /**
     * The single request noted by send, with 0 meaning none.
     */
    private int nextAction = 0;
    private Object[] nextArgs;
    /**
     * What to send once connect (code 4) succeeds: 1 logs in, 3 creates the account, 0 sends
     * nothing.
     */
    private int afterConnect = 0;
    /**
     * Request whose answer comes later or under another code: 2 log out, 25 buddy request, 50
     * buddy challenge, 60 room challenge.
     */
    private int waiting = 0;
    /**
     * Five bytes {wins, speed, sudden 0/1, start row, start col}, built as readRules builds them
     * and read by startMatch.
     */
    private byte[] matchRules;
    /**
     * The opponent found by a random game (71), kept until the ready answer (101) starts the
     * match.
     */
    private PlayerProfile quickOpponent;

    private Object[] notice; // {Integer kind, params} of the dialog on screen
    /**
     * The screen to return to once the dialog's request is answered.
     */
    private ScrollMenu noticeBack;
    /**
     * The last status texts, shown again by event 3015.
     */
    private String statusTitle = "";
    private String statusText = "";

    //-------------------------------------------------------------------------

    public final void buildMainMenus() {
        // Dereferences SpBe.session, so this needs a valid configuration; the menu registers as a
        // listener before its screens exist.
        SpBe.session.addListener(this);
        buildOnlineMenus();
    }

    private void buildOnlineMenus() {
        onlineMenu = new ScrollMenu();
        onlineMenu.handler = this;
        // Left command 203 leaves for the offline menus while staying logged in.
        onlineMenu.setLeftCommand(203, null);
        // Built first because one of the online menu's items opens rankingsMenu.
        buildRankingsMenu();
        onlineMenu.setItems(new FormItem[] {
            new FormItem(Localization.getText(59)),
            new FormItem(Localization.getText(91), 204),
            new FormItem(Localization.getText(92), 205),
            new FormItem(Localization.getText(93), 210),
            new FormItem(Localization.getText(101), 218),
            new MenuItemAction(Localization.getText(94), rankingsMenu),
            new FormItem(Localization.getText(95), 222),
        });
        lobbyList = new ScrollMenu();
        lobbyList.handler = this;
        // Command 0 is given the screen to go back to: lobbyList goes back to onlineMenu, and
        // roomList to lobbyList.
        lobbyList.setLeftCommand(0, new Object[] {onlineMenu});
        roomList = new ScrollMenu();
        roomList.handler = this;
        roomList.setLeftCommand(0, new Object[] {lobbyList});
        currentRoom = createMenu(Localization.getText(92));
        currentRoom.setShowCommand(209, null);
        quitMatchScreen = createMenu(Localization.getText(5));
        // Quitting counts as a lost match: event 229 reports the result with false.
        quitMatchScreen.setShowCommand(229, new Object[] {new Boolean(false)});
        matchScreen = new ScrollMenu();
        matchScreen.handler = this;
        matchScreen.setSideLabels(Localization.getText(0), "");
        pauseOnline = new ScrollMenu();
        pauseOnline.handler = this;
        pauseOnline.setLeftCommand(225, null);
        pauseOnline.setItems(new FormItem[] {
            new FormItem(Localization.getText(11)),
            new FormItem(Localization.getText(6), 225),
            new FormItem(Localization.getText(5), 226),
        });
        // The rematch screen reuses the pause screen instead of having a menu of its own.
        rematchMenu = pauseOnline;
    }

    private void buildRankingsMenu() {
        rankingsMenu = new ScrollMenu();
        rankingsMenu.handler = this;
        rankingsMenu.setLeftCommand(0, new Object[] {onlineMenu});
        FormItem[] items = new FormItem[13];
        items[0] = new FormItem(Localization.getText(94));
        // Twelve entries, two per ranking mode: i>>1 picks the mode text 305 to 310, and i&1 picks
        // text 126 or 127. For example, i=5 is mode 2 with text 127 and fires 221 with {2, true},
        // which sends request 90.
        for (int i = 0; i < 12; i++) {
            items[i + 1] = new FormItem(new StringBuffer().append(Localization.getText(305 + (i >> 1))).append(" ")
                    .append(Localization.getText((i & 1) == 0 ? 126 : 127)).toString());
            items[i + 1].onEvent(221, new Object[] {new Integer(i >> 1), new Boolean((i & 1) == 1)});
        }
        rankingsMenu.setItems(items);
    }

    public final void buildLoginMenu() {
        // The save box starts ticked when a saved login name exists.
        buildLoginForms(BubbleCanvas.loginName, BubbleCanvas.loginPassword, BubbleCanvas.loginName.length() > 0);
        entryScreen = loginMenu;
    }

    private void buildLoginForms(String name, String password, boolean save) {
        nameField = new InputField("", name);
        passwordField = new PasswordField(password);
        saveFlag = new Flag(Localization.getText(86), save);
        loginMenu = new ScrollMenu();
        loginMenu.handler = this;
        loginMenu.setLeftCommand(203, null);
        loginMenu.setItems(new FormItem[] {
            new FormItem(Localization.getText(83)),
            new FormItem(Localization.getText(84)),
            nameField,
            new FormItem(Localization.getText(85)),
            passwordField,
            saveFlag,
            new FormItem(Localization.getText(83), 200),
            new FormItem(Localization.getText(87), 201),
        });

        // The new-account form is rebuilt together with the login form, so its fields start empty
        // every time buildLoginForms runs.
        newName = new InputField("", "");
        newEmail = new InputField("", "");
        newEmail.setMode(1);
        newPassword = new PasswordField("");
        newPassword.caseEnabled = true;
        newBirth = new InputField("", "");
        newBirth.setMode(2);
        newAccountMenu = new ScrollMenu();
        newAccountMenu.handler = this;
        // Going back from the new-account form returns to the login form built in the same call.
        newAccountMenu.setLeftCommand(0, new Object[] {loginMenu});
        newAccountMenu.setItems(new FormItem[] {
            new FormItem(Localization.getText(87)),
            new FormItem(Localization.getText(84)),
            newName,
            new FormItem(Localization.getText(88)),
            newEmail,
            new FormItem(Localization.getText(85)),
            newPassword,
            new FormItem(Localization.getText(89)),
            newBirth,
            new FormItem(Localization.getText(90), 202),
        });
    }

    public final boolean isSaveLogin() {
        // Reads false before any form has been built, when saveFlag is still null.
        return saveFlag != null && saveFlag.checked;
    }

    public final String getLoginName() {
        return nameField.getValue();
    }

    public final String getLoginPassword() {
        return passwordField.getValue();
    }

    /**
     * After a language change: builds every screen again with the new texts, keeping what the
     * login form holds.
     */
    public final void reloadTexts() {
        // Must be computed before buildOnlineMenus replaces onlineMenu with a new object, after
        // which this comparison could no longer match.
        boolean online = entryScreen == onlineMenu;
        // The values are read from the old fields and passed into the new ones, so typed text
        // survives the rebuild.
        buildLoginForms(getLoginName(), getLoginPassword(), isSaveLogin());
        buildOnlineMenus();
        entryScreen = online ? onlineMenu : loginMenu;
    }

    public final void resetLayout() {
        menuState = entryScreen;
    }

    //-------------------------------------------------------------------------

    private void send(int action, Object[] args) {
        // Only the last call counts: a second send before the next update overwrites the first
        // noted action and its args.
        nextArgs = args;
        nextAction = action;
    }

    private void wait(String title, int id) {
        // Id 43 also adds the cancel command 230 labelled with text 3, so the player can stop
        // waiting for the other side.
        menuId = id;
        ScrollMenu sm = createMenu(title);
        if (id == 43) {
            sm.rightLabel = Localization.getText(3);
            sm.setLeftCommand(230, null);
        }
        onScreenChange(sm);
    }

    private void showScreen(ScrollMenu sm) {
        // menuId 0 marks an ordinary screen and ends the waiting state.
        menuId = 0;
        onScreenChange(sm);
    }

    private void info(String title, String text, ScrollMenu back) {
        showScreen(createChoiceMenu(title, text, Localization.getText(3), back));
    }

    private void error(String text, ScrollMenu back) {
        // A null message falls back to the general text 345.
        info(Localization.getText(98), text == null ? Localization.getText(345) : text, back);
    }

    /**
     * Ticks while the menu is shown: sends the noted request, applies room list changes and
     * watches the answers that SnapClient does not report itself.
     */
    public final void update(int delta) {
        SnapClient session = SpBe.session;
        if (nextAction != 0 && session.state == 0) { // after the queued requests too (a room left before the room list)
            // nextAction is cleared before request runs, so a send made meanwhile is kept for the
            // next tick instead of being wiped.
            int action = nextAction;
            Object[] args = nextArgs;
            nextAction = 0;
            request(action, args);
        }
        // However many room changes were queued, the list is rebuilt once per tick.
        if (roomsChanged) {
            roomsChanged = false;
            showRooms();
        }
        // A buddy challenge (50) is answered through session.buddyResponse. A value of 1 turns
        // waiting into 31 and sends request 31 with role 1; any other non-zero value shows text
        // 336 and ends the wait. The field is cleared so each answer is handled once.
        if (waiting == 50 && session.buddyResponse != 0) {
            waiting = session.buddyResponse == 1 ? 31 : 0;
            session.buddyResponse = 0;
            if (waiting == 31) {
                send(31, new Object[] {selectedPlayer.name, PlayerProfile.shared.name, new Integer(1)});
            } else {
                info(selectedPlayer.userName, Localization.getText(336), SnapClient.buddyList);
            }
        }
        // A room challenge (60) that times out resets the session, stops its timer, sets the
        // player available again (100) and shows text 324.
        if (waiting == 60 && session.isTimedOut()) {
            waiting = 0;
            session.resetState();
            session.setTimerRunning(false);
            send(100, null);
            info(selectedPlayer.userName, Localization.getText(324), roomScreen);
        }
    }

    /**
     * Maps a noted action to one SnapClient call, unpacking args by position; unknown codes do
     * nothing. The casts expect the arrays built by onEvent, answer and onSnapResult for the same
     * code.
     */
    private void request(int action, Object[] args) {
        SnapClient session = SpBe.session;
        switch (action) {
        case 1:
            // Flag 0xFF00 with the low bit set when the login is to be saved; args are {name,
            // password}.
            session.login(0xFF00 | (isSaveLogin() ? 1 : 0), args);
            break;
        case 3:
            session.createAccount();
            break;
        case 4:
            session.connect();
            break;
        case 2:
            session.closeSession();
            break;
        case 7:
            session.requestLobbies();
            break;
        case 8:
            session.joinLobby();
            break;
        case 9:
            session.requestTopLevel();
            break;
        case 10:
            session.requestGameRooms();
            break;
        case 11:
            session.createGameRoom((String) args[0], (byte[]) args[1]);
            break;
        case 13:
            session.requestRoundReady();
            break;
        case 14:
            session.joinGameRoom();
            break;
        case 20:
            session.findUsers((String) args[0]);
            break;
        case 25:
            session.sendBuddyRequest((String) args[0]);
            break;
        case 30:
            session.requestBuddyChat((String) args[0]);
            break;
        case 31:
            session.startGameWithLeader((String) args[0], (String) args[1], ((Integer) args[2]).intValue());
            break;
        case 32:
            session.rejectBuddyChat((String) args[0]);
            break;
        case 33:
            session.closeBuddyChat((String) args[0]);
            break;
        case 40:
            session.sendMessage((String) args[0], (String) args[1]);
            break;
        case 50:
            session.challengeBuddy((String) args[0], (byte[]) args[1]);
            break;
        case 51:
            session.acceptBuddyChallenge((String) args[0], (String) args[1]);
            break;
        case 52:
            session.rejectBuddyChallenge((String) args[0]);
            break;
        case 60:
            session.sendMatchInfo((String) args[0], (byte[]) args[1]);
            break;
        case 61:
            session.startBuddyChallenge((String) args[0]);
            break;
        case 62:
            session.cancelBuddyChallenge((String) args[0]);
            break;
        case 71:
            session.startRandomGame();
            break;
        case 80:
            session.uploadMatchResult(((Boolean) args[0]).booleanValue());
            break;
        case 90:
            session.requestRankings(((Integer) args[0]).intValue());
            break;
        case 91:
            session.requestRankingsWithoutFilter(((Integer) args[0]).intValue());
            break;
        case 95:
            session.setRoomSettings((byte[]) args[0]);
            break;
        case 100:
            session.setAvailableStatus();
            break;
        case 101:
            session.startWaitingForReady((String) args[0]);
            break;
        case 121:
            session.requestOpponentWon();
            break;
        default:
            break;
        }
    }

    //-------------------------------------------------------------------------

    public final void handleKey(int key) {
        // '#' closes the dialog in Panel without an event: it declines the request shown.
        if (key == 35 && dialog != null && notificationIcon && SpBe.session.mode != 1) {
            // answer runs before super.handleKey, while notice still describes the request on
            // screen, and it clears dialog itself.
            answer(false);
        }
        super.handleKey(key);
    }

    public final void onEvent(int event, Object[] args) {
        // super.onEvent runs first for every event; the switch then adds the online handling for
        // the same code.
        super.onEvent(event, args);
        SnapClient session = SpBe.session;
        switch (event) {
        case 90: // left a joined room
        case 209: // the room list again after leaving a room
            roomScreen = null;
            // menuId 20 keeps the interruption alert away while the room list (10) is fetched.
            menuId = 20;
            send(10, null);
            break;
        case 95: { // left a two-player room
            PlayerProfile p = (PlayerProfile) args[0];
            roomScreen = null;
            wait(Localization.getText(93), 20);
            send(33, new Object[] {p.name});
            break;
        }
        case 130: // challenge a room player
            roomScreen.loadState();
            // waiting 60 lets onSnapResult take the challenge's success answer, and lets update
            // time it out.
            waiting = 60;
            wait(((PlayerProfile) args[0]).userName, 43);
            send(60, new Object[] {((PlayerProfile) args[0]).name, roomScreen.getRules()});
            break;
        case 140: // the host changed a rule
            roomScreen.loadState();
            send(95, new Object[] {roomScreen.getRules()});
            break;
        case 200: // log in
            // Logging in first connects (4); the code-4 result reads afterConnect and notes the
            // login itself.
            afterConnect = 1;
            wait(Localization.getText(83), 20);
            send(4, null);
            break;
        case 201:
            showScreen(newAccountMenu);
            break;
        case 202: // create the account
            // The form values go into PlayerProfile's saved fields before connecting; the code-3
            // result later puts the new name and password into a rebuilt login form.
            PlayerProfile.savedName = newName.getValue();
            PlayerProfile.savedPassword = newPassword.getValue();
            PlayerProfile.savedEmail = newEmail.getValue();
            PlayerProfile.savedBirthDate = newBirth.getValue();
            afterConnect = 3;
            wait(Localization.getText(87), 20);
            send(4, null);
            break;
        case 203: // back to the offline menus, still logged in
            hide();
            BubbleCanvas.pauseMenu.startNewGame();
            BubbleCanvas.pauseMenu.show();
            break;
        case 204:
            wait(Localization.getText(91), 20);
            send(71, null);
            break;
        case 205:
            wait(Localization.getText(96), 20);
            send(7, null);
            break;
        case 206:
            // The lobby id must be set on SnapClient before the join is noted, because joinLobby
            // takes no arguments; event 207 does the same with gameRoomId.
            SnapClient.lobbyId = ((Element) args[0]).getString("id");
            wait(((Element) args[0]).getString("name"), 20);
            send(8, null);
            break;
        case 207:
            SnapClient.gameRoomId = (String) args[0];
            wait((String) args[1], 20);
            send(14, null);
            break;
        case 208: // create a room with the current rules
            // The room screen is built first so its rules can be read, and it stays in newRoom
            // until the code-11 result enters it or drops it.
            newRoom = new RoomScreen(1, false, true);
            newRoom.loadState();
            wait(Localization.getText(97), 20);
            send(11, new Object[] {PlayerProfile.shared.userName, newRoom.readMenuRules()});
            break;
        case 210:
            showScreen(SnapClient.buddyList);
            break;
        case 211:
            // With no buddies, the right command does nothing.
            if (SnapClient.buddyList.getProfileCount() > 0) {
                showBuddyOptions(SnapClient.buddyList.getSelectedProfile());
            }
            break;
        case 212: { // write a message
            PlayerProfile p = (PlayerProfile) args[0];
            InputField text = new InputField("", "");
            // Messages are limited to 46 characters.
            text.setMaxLength(46);
            ScrollMenu form = new ScrollMenu();
            form.handler = this;
            form.setLeftCommand(0, new Object[] {buddyOptions});
            FormItem sendItem = new FormItem(Localization.getText(108));
            sendItem.onEvent(213, new Object[] {p, text});
            form.setItems(new FormItem[] {new FormItem(p.userName), text, sendItem});
            showScreen(form);
            break;
        }
        case 213: {
            String text = ((InputField) args[1]).getValue();
            // An empty message sends nothing and stays on the form.
            if (text.length() > 0) {
                wait(Localization.getText(107), 20);
                send(40, new Object[] {((PlayerProfile) args[0]).name, text});
            }
            break;
        }
        case 214: // invite to a two-player room
            selectedPlayer = (PlayerProfile) args[0];
            // Cleared so that text 137 is shown only if this invitation itself is rejected.
            session.chatRejected = false;
            wait(selectedPlayer.userName, 43);
            send(30, new Object[] {selectedPlayer.name});
            break;
        case 215: { // the rules of a buddy challenge
            selectedPlayer = (PlayerProfile) args[0];
            ScrollMenu form = buildInfoMenu(Localization.getText(105), -1);
            FormItem[] items = new FormItem[6];
            // The editor's five items are copied into a longer array so a sixth item, the
            // challenge command 216, can follow them.
            System.arraycopy(form.items, 0, items, 0, 5);
            items[5] = new FormItem(Localization.getText(105), 216);
            form.setItems(items);
            form.setLeftCommand(0, new Object[] {buddyOptions});
            showScreen(form);
            break;
        }
        case 216:
            // readRules expects currentList to be the rules editor of event 215; the rules are
            // kept in matchRules for the start of the match.
            matchRules = readRules(currentList);
            waiting = 50;
            wait(selectedPlayer.userName, 43);
            send(50, new Object[] {selectedPlayer.name, matchRules});
            break;
        case 217: {
            PlayerProfile p = (PlayerProfile) args[0];
            // Removal goes to the session at once instead of through send, and the local list
            // changes without waiting for an answer.
            session.removeBuddy(p.name);
            SnapClient.buddyList.removeItem(p.name);
            showScreen(SnapClient.buddyList);
            break;
        }
        case 218: { // find a player
            InputField keyword = new InputField("", "");
            ScrollMenu form = new ScrollMenu();
            form.handler = this;
            form.setLeftCommand(0, new Object[] {onlineMenu});
            FormItem searchItem = new FormItem(Localization.getText(102));
            searchItem.onEvent(219, new Object[] {keyword});
            form.setItems(new FormItem[] {new FormItem(Localization.getText(101)), keyword, searchItem});
            showScreen(form);
            break;
        }
        case 219:
            wait(Localization.getText(101), 20);
            send(20, new Object[] {((InputField) args[0]).getValue()});
            break;
        case 220:
            // waiting 25 lets onSnapResult take any result holding buddyAccepted as this request's
            // answer.
            waiting = 25;
            wait((String) args[1], 43);
            send(25, new Object[] {args[0]});
            break;
        case 221:
            rankMode = ((Integer) args[0]).intValue();
            wait(Localization.getText(94), 20);
            // A true flag sends request 90 and false sends 91; rankMode keeps the mode for the
            // page titles.
            send(((Boolean) args[1]).booleanValue() ? 90 : 91, new Object[] {args[0]});
            break;
        case 222:
            // waiting 2 makes the code-0 result go back to the offline menus.
            waiting = 2;
            wait(Localization.getText(95), 20);
            send(2, null);
            break;
        case 224:
            answer(true);
            break;
        case 225:
            hide();
            break;
        case 226:
            SpBe.canvas.quitMatch();
            break;
        case 228: // next round
            wait(Localization.getText(121), 43);
            // The next round waits, with cancel allowed, for the opponent's ready answer (101).
            send(101, new Object[] {BubbleCanvas.gameData.opponent.name});
            break;
        case 229: // match over: report it and leave the match
                // args carries {Boolean won} from showMatchResult or quitMatchScreen; the code-80
                // result then leaves the match with 9.
                wait(Localization.getText(59), 20);
            send(80, args);
            break;
        case 230: // stop waiting for the other player
            waiting = 0;
            // The same reset as a timed-out room challenge; the screen returns to the room if the
            // player is still in one.
            session.resetState();
            session.setTimerRunning(false);
            send(100, null);
            showScreen(roomScreen != null ? roomScreen : onlineMenu);
            break;
        case 3010: // the local board is full: the opponent wins the round
            // Command -1 leaves the screen with no continue row and sets menuId 43 while the lost
            // round is reported (121).
            status(Localization.getText(160), Localization.getText(121), -1, null);
            send(121, null);
            break;
        case 3011: // a round over while the match goes on
            // A true args[0] shows text 160 and false shows text 159, each with the score and
            // continue command 228.
            status(Localization.getText(((Boolean) args[0]).booleanValue() ? 160 : 159), score(), 228, null);
            break;
        case 3013:
            showMatchResult(true);
            break;
        case 3015:
            status(statusTitle, statusText, 228, null);
            break;
        default:
            break;
        }
    }

    //-------------------------------------------------------------------------
    // results of the session's requests

    public final void onSnapResult(int code, Object result) {
        // Pending answers are checked before the code switch: while waiting is 25 or 60, any
        // Element result holding buddyAccepted or success is taken as that answer, whatever its
        // code.
        if (result instanceof Element) {
            Element e = (Element) result;
            if (waiting == 25 && e.get("buddyAccepted") != null) {
                buddyAnswer(e);
                return;
            }
            if (waiting == 60 && e.get("success") != null) {
                waiting = 0;
                SpBe.session.setTimerRunning(false);
                if (e.getBoolean("success")) {
                    // On success the match starts with the room's rules against the challenged
                    // player.
                    startMatch(roomScreen.getRules(), selectedPlayer);
                } else {
                    info(selectedPlayer.userName, e.getString("message"), roomScreen);
                }
                return;
            }
        }
        switch (code) {
        case 1:
        case 3:
            loginDone(code, (Element) result);
            break;
        case 0: // the session closed: logged out, or closed by the server (onSessionError follows)
            if (waiting == 2) {
                toOffline();
            }
            break;
        case 4:
            // The connect result is a Boolean. afterConnect is cleared either way, so a later
            // connect does not log in again.
            if (((Boolean) result).booleanValue()) {
                if (afterConnect == 1) {
                    send(1, new Object[] {getLoginName(), getLoginPassword()});
                } else if (afterConnect == 3) {
                    send(3, null);
                }
            } else {
                error(SpBe.session.errorMessage, afterConnect == 3 ? newAccountMenu : loginMenu);
            }
            afterConnect = 0;
            break;
        case 7:
            showLobbies((Vector) result);
            break;
        case 8:
            if (result == null) {
                error(SpBe.session.errorMessage, lobbyList);
            } else {
                // After joining a lobby, its room list is fetched at once.
                send(10, null);
            }
            break;
        case 9: // left a match or a two-player room on the server
            roomScreen = null;
            // Leaving restores the available status. The online menu is shown only while a waiting
            // screen (menuId 20) is up, so a screen the player has moved to is kept.
            send(100, null);
            if (menuId == 20) {
                showScreen(onlineMenu);
            }
            break;
        case 10:
            if (result == null) {
                error(SpBe.session.errorMessage, lobbyList);
            } else {
                // The list is replaced under its lock because the queue methods change the same
                // vector.
                synchronized (rooms) {
                    rooms.removeAllElements();
                    Vector v = (Vector) result;
                    for (int i = 0; i < v.size(); i++) {
                        Element room = (Element) v.elementAt(i);
                        rooms.addElement(new String[] {room.getString("id"), room.getString("name")});
                    }
                }
                showRooms();
                showScreen(roomList);
            }
            break;
        case 11:
            if (((Boolean) result).booleanValue()) {
                enterRoom(newRoom);
            } else {
                error(SpBe.session.errorMessage, roomList);
            }
            newRoom = null;
            break;
        case 14:
            if (result == null) {
                error(SpBe.session.errorMessage, roomList);
            } else {
                // The joined room's rules arrive as characters: digits for wins, speed, start row
                // and start col, and '1' for sudden death. For example, "30101" gives 3 wins,
                // speed 0, sudden death, row 0, col 1.
                char[] r = SnapClient.getSettings();
                enterRoom(new RoomScreen(1, (Vector) result, false, false, (byte) (r[0] - '0'), (byte) (r[1] - '0'),
                        r[2] == '1', (byte) (r[3] - '0'), (byte) (r[4] - '0')));
            }
            break;
        case 20:
            showFound((Vector) result);
            break;
        case 30:
            twoPlayerRoom((Element) result);
            break;
        case 31:
            // Request 31 serves two cases: after an accepted buddy challenge (waiting 31) it
            // starts the match; otherwise it answers an accepted room invitation and opens the
            // two-player room.
            if (waiting == 31) {
                waiting = 0;
                matchStarted((Element) result, matchRules);
            } else {
                twoPlayerRoom((Element) result);
            }
            break;
        case 33: // left the two-player room (as 9)
            send(100, null);
            showScreen(SnapClient.buddyList);
            break;
        case 40:
            showScreen(buddyOptions);
            break;
        case 50:
            // Only a failure is handled here; success waits in update for the buddy's answer.
            if (!((Boolean) result).booleanValue()) {
                waiting = 0;
                error(SpBe.session.errorMessage, buddyOptions);
            }
            break;
        case 51:
        case 61:
            // matchRules was set by answer from the accepted request, or by event 216.
            matchStarted((Element) result, matchRules);
            break;
        case 52:
        case 62:
            showScreen(noticeBack);
            break;
        case 71:
            if (((Element) result).getBoolean("success")) {
                // The first rival is the opponent. menuId 43 marks the wait for its ready answer
                // while request 101 is noted.
                Element rival = (Element) ((Element) result).getVector("rivalList").elementAt(0);
                quickOpponent = new PlayerProfile(rival.getString("userID"), rival.getString("userName"), 0);
                menuId = 43;
                send(101, new Object[] {quickOpponent.name});
            } else {
                error(((Element) result).getString("message"), onlineMenu);
            }
            break;
        case 80:
            // After the result is reported, the match is left (9).
            send(9, null);
            break;
        case 90:
        case 91:
            showRankings((Vector[]) result);
            break;
        case 95:
            if (!((Boolean) result).booleanValue()) {
                error(SpBe.session.errorMessage, roomScreen);
            }
            break;
        case 101:
            if (((Boolean) result).booleanValue()) {
                // quickOpponent is set only for a random game, which starts here; otherwise this
                // is the next-round wait of event 228.
                if (quickOpponent != null) {
                    quickOpponent.level = SnapClient.getOpponentLevel();
                    PlayerProfile p = quickOpponent;
                    quickOpponent = null;
                    BubbleCanvas.gameData.startOnlineMatch(p);
                } else {
                    BubbleCanvas.gameData.sendMatchSetup();
                }
            } else {
                // A failed ready answer drops the random opponent, leaves the match (9) and shows
                // text 324.
                quickOpponent = null;
                send(9, null);
                info(Localization.getText(98), Localization.getText(324), onlineMenu);
            }
            break;
        case 121:
            BubbleCanvas.gameData.onRoundLost();
            break;
        case 122:
            BubbleCanvas.gameData.onRoundAbandoned();
            break;
        default:
            break;
        }
    }

    private void loginDone(int code, Element e) {
        // A failed login or account shows the server's message, or the session's message when
        // there is none, and returns to the form it came from.
        if (!e.getBoolean("success")) {
            String message = e.getString("message");
            error(message == null ? SpBe.session.errorMessage : message, code == 3 ? newAccountMenu : loginMenu);
            return;
        }
        if (code == 3) { // the login form takes the new account
            // Rebuilding the forms puts the new account's name and password into the login form,
            // so getLoginName below returns the new name.
            buildLoginForms(PlayerProfile.savedName, PlayerProfile.savedPassword, isSaveLogin());
        }
        PlayerProfile.savedName = getLoginName();
        PlayerProfile.shared.setUserName(PlayerProfile.savedName);
        SnapClient.buddyList.handler = this; // the buddy list, shown from the menu or after a buddy's screen
        SnapClient.buddyList.setRightCommand(211, null);
        entryScreen = onlineMenu;
        showScreen(onlineMenu);
        // The player is set available once logged in.
        send(100, null);
    }

    private void toOffline() {
        roomScreen = null;
        waiting = 0;
        // Clearing dialog leaves no request open on the offline menus.
        dialog = null;
        entryScreen = loginMenu;
        // Reuses event 203 to leave for the offline menus.
        onEvent(203, null);
    }

    private ScrollMenu listMenu(ScrollMenu back) {
        ScrollMenu sm = new ScrollMenu();
        sm.handler = this;
        sm.setLeftCommand(0, new Object[] {back});
        return sm;
    }

    private void showLobbies(Vector lobbies) {
        if (lobbies == null) {
            error(SpBe.session.errorMessage, onlineMenu);
            return;
        }
        // Row 0 is the title, so with no lobbies only it remains; in that case a notice reading
        // "-" is shown instead of an empty list.
        FormItem[] items = new FormItem[lobbies.size() + 1];
        items[0] = new FormItem(Localization.getText(96));
        for (int i = 0; i < lobbies.size(); i++) {
            Element lobby = (Element) lobbies.elementAt(i);
            items[i + 1] = new FormItem(lobby.getString("name"));
            items[i + 1].onEvent(206, new Object[] {lobby});
        }
        if (items.length == 1) {
            info(Localization.getText(96), "-", onlineMenu);
            return;
        }
        lobbyList.setItems(items);
        lobbyList.layoutMode = 0;
        showScreen(lobbyList);
    }

    /**
     * Fills the room list from the rooms kept, keeping the selected row.
     */
    private void showRooms() {
        int selected = roomList.selectedIndex;
        FormItem[] items;
        synchronized (rooms) {
            // Two fixed rows come first, the title and create command 208, so room i sits at row
            // i+2.
            items = new FormItem[rooms.size() + 2];
            for (int i = 0; i < rooms.size(); i++) {
                String[] room = (String[]) rooms.elementAt(i);
                items[i + 2] = new FormItem(room[1]);
                items[i + 2].onEvent(207, room);
            }
        }
        items[0] = new FormItem(Localization.getText(92));
        items[1] = new FormItem(Localization.getText(97), 208);
        roomList.setItems(items);
        roomList.layoutMode = 0;
        // The old selection is kept only while it is below the last row. For example, with 5 rows
        // a selection of 3 stays, with active row 4; a selection of 4 leaves the list's own
        // choice.
        if (selected < items.length - 1) {
            roomList.selectedIndex = selected;
            roomList.activeIndex = selected + 1;
        }
    }

    /**
     * A linear search by id that returns -1 when the id is absent; every caller here already holds
     * the rooms lock.
     */
    private int findRoom(String id) {
        for (int i = 0; i < rooms.size(); i++) {
            if (((String[]) rooms.elementAt(i))[0].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public final void queueRoomAdded(String id, String name) {
        synchronized (rooms) {
            // Duplicate ids are ignored, but roomsChanged is set either way, so update redraws on
            // its next tick.
            if (findRoom(id) < 0) {
                rooms.addElement(new String[] {id, name});
            }
        }
        roomsChanged = true;
    }

    public final void queueRoomRemoved(String id) {
        synchronized (rooms) {
            int i = findRoom(id);
            if (i >= 0) {
                rooms.removeElementAt(i);
            }
        }
        roomsChanged = true;
    }

    public final void updateRoomName(String id, String name) {
        synchronized (rooms) {
            int i = findRoom(id);
            if (i >= 0) {
                ((String[]) rooms.elementAt(i))[1] = name;
            }
        }
        roomsChanged = true;
    }

    private void enterRoom(RoomScreen room) {
        roomScreen = room;
        // The static RoomScreen.mode is reset and request 13 is noted before the room is shown.
        RoomScreen.mode = 0;
        send(13, null);
        showScreen(room);
    }

    /**
     * Result of inviting a buddy or of accepting an invitation: the two-player room, which holds the buddy (the
     * match answer's rival, on both sides).
     */
    private void twoPlayerRoom(Element e) {
        if (!e.getBoolean("success")) {
            // Text 137 replaces the server's message when this invitation was rejected.
            String message = SpBe.session.chatRejected ? Localization.getText(137) : e.getString("message");
            info(selectedPlayer.userName, message, SnapClient.buddyList);
            return;
        }
        // A two-player room takes this menu's own rule fields rather than rules from the server.
        RoomScreen room = new RoomScreen(2, SpBe.session.rivalList, true, false, victories, speed, sudden, startRow,
                startCol);
        // pendingPlayer is the buddy; onMenuEvent 6 reads its name when the buddy leaves.
        room.pendingPlayer = selectedPlayer;
        enterRoom(room);
    }

    /**
     * The player of a two-player room left it.
     */
    public final void showPlayerLeft(String name) {
        // Does nothing outside a room, so a repeated leave notice is shown only once.
        if (roomScreen == null) {
            return;
        }
        roomScreen = null;
        send(9, null);
        info(name, Localization.getText(120), SnapClient.buddyList);
    }

    //-------------------------------------------------------------------------
    // room rules

    /**
     * Rules editor: items 1 to 4 are wins, speed, sudden death and start; each change sends cmd.
     */
    public final ScrollMenu buildInfoMenu(String title, int cmd) {
        Slot wins = new Slot(new StringBuffer().append(Localization.getText(200)).append(": ").toString(),
                new String[] {"1", "3", "5"});
        // Wins of 1, 3 or 5 map to index 0, 1 or 2 through (victories-1)/2; for example, 5 gives
        // 2.
        wins.setSelectedIndex((byte) ((victories - 1) / 2));
        wins.setChangeEvent(cmd);
        Slot pace = new Slot(new StringBuffer().append(Localization.getText(128)).append(": ").toString(),
                new String[] {Localization.getText(129), Localization.getText(130), Localization.getText(131)});
        pace.setSelectedIndex(speed);
        pace.setChangeEvent(cmd);
        Flag death = new Flag(Localization.getText(304), sudden);
        death.setPrimaryEvent(cmd);
        Slot start = new Slot(new StringBuffer().append(Localization.getText(201)).append(": ").toString(),
                new String[] {Localization.getText(204), Localization.getText(205)});
        start.setSelectedIndex(startRow);
        start.setChangeEvent(cmd);
        ScrollMenu sm = new ScrollMenu();
        sm.handler = this;
        sm.setItems(new FormItem[] {new FormItem(title), wins, pace, death, start});
        return sm;
    }

    private byte[] readRules(ScrollMenu sm) {
        // Reverses the editor's mapping: wins index i gives 2i+1, so 2 gives 5. startCol is not in
        // the editor and is passed unchanged.
        return new byte[] {
            (byte) (((Slot) sm.getItemAt(1)).selectedIndex * 2 + 1), ((Slot) sm.getItemAt(2)).selectedIndex,
            (byte) (((Flag) sm.getItemAt(3)).checked ? 1 : 0), ((Slot) sm.getItemAt(4)).selectedIndex, startCol
        };
    }

    public final ScrollMenu buildGameInfoMenu() {
        ScrollMenu sm = new ScrollMenu();
        sm.handler = this;
        // A read-only summary of the same rules: speeds above 2 show the last pace text, and
        // sudden death shows text 7 or 8.
        sm.setItems(new FormItem[] {
            new FormItem(Localization.getText(259)),
            new FormItem(new StringBuffer().append(Localization.getText(200)).append(": ").append(victories).toString()),
            new FormItem(new StringBuffer().append(Localization.getText(128)).append(": ")
                    .append(Localization.getText(129 + (speed > 2 ? 2 : speed))).toString()),
            new FormItem(new StringBuffer().append(Localization.getText(304)).append(": ")
                    .append(Localization.getText(sudden ? 7 : 8)).toString()),
            new FormItem(new StringBuffer().append(Localization.getText(201)).append(": ")
                    .append(Localization.getText(startRow == 0 ? 204 : 205)).toString()),
        });
        return sm;
    }

    //-------------------------------------------------------------------------
    // buddies

    private void showBuddyOptions(PlayerProfile p) {
        optionsFor = p;
        Vector v = new Vector();
        v.addElement(new FormItem(p.userName));
        v.addElement(new FormItem(Localization.getText(103)));
        ((FormItem) v.lastElement()).onEvent(212, new Object[] {p});
        // Inviting and challenging are offered only when the buddy's status is 0, available.
        if (p.status == 0) {
            v.addElement(new FormItem(Localization.getText(104)));
            ((FormItem) v.lastElement()).onEvent(214, new Object[] {p});
            v.addElement(new FormItem(Localization.getText(105)));
            ((FormItem) v.lastElement()).onEvent(215, new Object[] {p});
        }
        v.addElement(new FormItem(Localization.getText(106)));
        ((FormItem) v.lastElement()).onEvent(217, new Object[] {p});
        FormItem[] items = new FormItem[v.size()];
        v.copyInto(items);
        // A new menu is made each time, which lets refreshBuddies rebuild it when a buddy's status
        // changes.
        buddyOptions = listMenu(SnapClient.buddyList);
        buddyOptions.setItems(items);
        buddyOptions.layoutMode = 0;
        showScreen(buddyOptions);
    }

    public final void refreshBuddies() {
        // Rebuilt only when the options screen is the one on show.
        if (currentList == buddyOptions && optionsFor != null) {
            showBuddyOptions(optionsFor);
        }
    }

    private void showFound(Vector users) {
        // A null or empty result shows text 109 instead of a list.
        if (users == null || users.size() == 0) {
            info(Localization.getText(101), Localization.getText(109), onlineMenu);
            return;
        }
        FormItem[] items = new FormItem[users.size() + 1];
        items[0] = new FormItem(Localization.getText(101));
        for (int i = 0; i < users.size(); i++) {
            Element user = (Element) users.elementAt(i);
            items[i + 1] = new FormItem(user.getString("userName"));
            // Each row carries the user id and name to event 220, which sends the buddy request.
            items[i + 1].onEvent(220, new Object[] {user.getString("userID"), user.getString("userName")});
        }
        ScrollMenu sm = listMenu(onlineMenu);
        sm.setItems(items);
        sm.layoutMode = 0;
        showScreen(sm);
    }

    private void buddyAnswer(Element e) {
        waiting = 0;
        String text = e.getString("message");
        if (e.getBoolean("buddyAccepted")) {
            // A buddy is added with status 4, offline.
            SnapClient.buddyList.addItem(new PlayerProfile(e.getString("id"), e.getString("name"), 4));
            text = new StringBuffer().append(e.getString("name")).append(" ").append(Localization.getText(117)).toString();
        }
        info(Localization.getText(112), text, onlineMenu);
    }

    public final void setAvailable(boolean available) {
        setNotificationIcon(available);
    }

    /**
     * Requests and news from other players (SnapClient's events). A request is shown with the
     * dialog: '*' accepts it, '#' declines it.
     */
    public final void onMenuEvent(int code, Object[] params) {
        switch (code) {
        case 4:
        case 5:
        case 7:
        case 8: {
            // Kind 4 uses text 113, kind 5 text 115, and kinds 7 and 8 text 116; only kind 4 has
            // title 112, the rest use 287.
            int text = code == 4 ? 113 : code == 5 ? 115 : 116;
            // The screen on show is kept so that answer can return to it.
            noticeBack = currentList;
            notice = new Object[] {new Integer(code), params};
            showScreen(createChoiceMenu(Localization.getText(code == 4 ? 112 : 287),
                    new StringBuffer().append(params[1]).append(" ").append(Localization.getText(text)).toString(),
                    Localization.getText(3), noticeBack));
            dialog = new FormItem(Localization.getText(text));
            dialog.listener = this;
            // Key 42 fires event 224, the accept path.
            dialog.setAltEvent(42, 224, null);
            break;
        }
        case 6:
            // Expects roomScreen to be set when event 6 arrives; a missing pendingPlayer gives an
            // empty name.
            showPlayerLeft(roomScreen.pendingPlayer == null ? "" : roomScreen.pendingPlayer.userName);
            break;
        case 9:
            // params are {id, name}; the buddy is removed before the notice is shown.
            SnapClient.buddyList.removeItem((String) params[0]);
            info(Localization.getText(93), new StringBuffer().append(params[1]).append(" ")
                    .append(Localization.getText(119)).toString(), onlineMenu);
            break;
        case 10:
        case 11:
            info(Localization.getText(93), new StringBuffer().append(params[0]).append(" ")
                    .append(Localization.getText(code == 10 ? 117 : 118)).toString(), onlineMenu);
            break;
        case 12:
            error(SpBe.session.errorMessage, entryScreen);
            break;
        case 13:
            info((String) params[1], (String) params[2], currentList);
            break;
        default:
            break;
        }
    }

    /**
     * Accepts or declines the request of the dialog.
     */
    private void answer(boolean accept) {
        // params[0] is always the sender's id; the later entries depend on the kind.
        int kind = ((Integer) notice[0]).intValue();
        Object[] p = (Object[]) notice[1];
        String id = (String) p[0];
        dialog = null;
        switch (kind) {
        case 4:
            if (accept) {
                // Buddy requests are answered at once, not through send.
                SpBe.session.acceptBuddyRequest(id);
                SnapClient.buddyList.addItem(new PlayerProfile(id, (String) p[1], 4));
            } else {
                SpBe.session.declineBuddyRequest(id);
            }
            showScreen(noticeBack);
            break;
        case 5:
            selectedPlayer = new PlayerProfile(id, (String) p[1], 0);
            wait((String) p[1], 43);
            if (accept) {
                // Accepting sends request 31 with role 0, while update sends it with 1; the result
                // then opens the two-player room.
                send(31, new Object[] {id, p[2], new Integer(0)});
            } else {
                send(32, new Object[] {id});
            }
            break;
        case 7: {
            // params[2] is a comma list holding the player id and then the five rule numbers; for
            // example, "u1,3,0,1,0,1" gives id u1 and rules {3,0,1,0,1}.
            String[] c = split((String) p[2]);
            selectedPlayer = new PlayerProfile(c[0], (String) p[1], 0);
            matchRules = new byte[] {
                (byte) Integer.parseInt(c[1]), (byte) Integer.parseInt(c[2]), (byte) Integer.parseInt(c[3]),
                (byte) Integer.parseInt(c[4]), (byte) Integer.parseInt(c[5])
            };
            wait((String) p[1], 43);
            if (accept) {
                send(51, new Object[] {id, c[0]});
            } else {
                send(52, new Object[] {id});
            }
            break;
        }
        case 8: {
            // A challenge inside a room prefers the room's own profile of the sender, and its
            // rules arrive already as bytes.
            PlayerProfile opponent = roomScreen == null ? null : roomScreen.playerList.getItem(id);
            selectedPlayer = opponent != null ? opponent : new PlayerProfile(id, (String) p[1], 0);
            matchRules = (byte[]) p[2];
            wait((String) p[1], 43);
            send(accept ? 61 : 62, new Object[] {id});
            break;
        }
        default:
            break;
        }
        // A declined invitation returns at once; kind 4 returns in its own case, and kinds 7 and 8
        // return through results 52 and 62.
        if (kind == 5 && !accept) {
            showScreen(noticeBack);
        }
    }

    /**
     * Splits on every comma and keeps empty parts: "a,,b" gives three parts, and text with no
     * comma gives one part.
     */
    private static String[] split(String text) {
        Vector parts = new Vector();
        int start = 0;
        int comma;
        while ((comma = text.indexOf(',', start)) >= 0) {
            parts.addElement(text.substring(start, comma));
            start = comma + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    //-------------------------------------------------------------------------
    // online match

    private void matchStarted(Element e, byte[] rules) {
        // A failed start returns to the room, or to the buddy list when the player is not in a
        // room.
        if (!e.getBoolean("success")) {
            info(selectedPlayer.userName, e.getString("message"), roomScreen != null ? roomScreen : SnapClient.buddyList);
            return;
        }
        startMatch(rules, selectedPlayer);
    }

    private void startMatch(byte[] rules, PlayerProfile opponent) {
        // The opponent's level is taken from SnapClient before the match starts; rules[2] equal to
        // 1 means sudden death.
        opponent.level = SnapClient.getOpponentLevel();
        BubbleCanvas.gameData.startMatch(false, opponent, rules[0], rules[1], rules[2] == 1, rules[3], rules[4]);
    }

    public final void returnToMenu() {
        dialog = null;
        waiting = 0;
        menuId = 0;
    }

    private void status(String title, String text, int cmd, Object[] args) {
        statusTitle = title;
        statusText = text;
        // Command -1 means no continue row: two items and menuId 43 while waiting. Otherwise a
        // third row fires cmd. The selection sits on the text row, with the last row active.
        FormItem[] items = new FormItem[cmd == -1 ? 2 : 3];
        items[0] = new FormItem(title);
        items[1] = new FormItem(text);
        if (cmd != -1) {
            items[2] = new FormItem(Localization.getText(125));
            items[2].onEvent(cmd, args);
        }
        matchScreen.setItems(items);
        matchScreen.layoutMode = 0;
        matchScreen.selectedIndex = items.length - 2;
        matchScreen.activeIndex = items.length - 1;
        menuId = cmd == -1 ? 43 : 0;
        onScreenChange(matchScreen);
    }

    private String score() {
        GameData data = BubbleCanvas.gameData;
        return new StringBuffer().append(Localization.getText(169)).append(": ").append(data.wins).append(" - ")
                .append(data.losses).toString();
    }

    public final void showRoundLost() {
        status(Localization.getText(160), score(), -1, null);
        show();
    }

    public final void showRoundAbandoned() {
        status(Localization.getText(122), score(), -1, null);
        show();
    }

    /**
     * The connection to the opponent of a running match was lost.
     */
    public final void showConnectionLost() {
        SpBe.canvas.screenState = 3;
        error(Localization.getText(99), onlineMenu);
        show();
    }

    public final void showMatchResult(boolean won) {
        // The shown bonus is the sum of the two reward parts; event 229 later reports the result
        // with the won flag.
        int[] reward = BubbleCanvas.gameData.calculateRewardParts();
        status(Localization.getText(won ? 123 : 124), new StringBuffer().append(score()).append("  +")
                .append(reward[0] + reward[1]).toString(), 229, new Object[] {new Boolean(won)});
    }

    public final void showMatchLost() {
        status(Localization.getText(124), score(), 229, new Object[] {new Boolean(false)});
        show();
    }

    public final void showOnlineMenu() {
        menuId = 0;
        onScreenChange(pauseOnline);
        show();
    }

    private void showRankings(Vector[] lists) {
        if (lists == null) {
            error(SpBe.session.errorMessage, rankingsMenu);
            return;
        }
        ScrollMenu[] pages = new ScrollMenu[lists.length];
        for (int i = 0; i < lists.length; i++) {
            Vector v = lists[i];
            // Each page has a title row "mode i/n" and then one row per entry: rank, user name and
            // value.
            FormItem[] items = new FormItem[v.size() + 1];
            items[0] = new FormItem(new StringBuffer().append(Localization.getText(305 + rankMode)).append(" ")
                    .append(i + 1).append("/").append(lists.length).toString());
            for (int j = 0; j < v.size(); j++) {
                Element row = (Element) v.elementAt(j);
                items[j + 1] = new FormItem(new StringBuffer().append(row.get("rank")).append(". ")
                        .append(row.getString("userName")).append(" ").append(row.get("value")).toString());
            }
            pages[i] = new ScrollMenu();
            pages[i].handler = this;
            pages[i].layoutMode = 1;
            pages[i].setItems(items);
        }
        CarouselMenu carousel = new CarouselMenu(Localization.getText(94));
        carousel.handler = this;
        carousel.setSideLabels("", Localization.getText(3));
        // Back from any page returns to the list of ranking modes.
        carousel.setLeftCommand(0, new Object[] {rankingsMenu});
        carousel.setItems(pages);
        showScreen(carousel);
    }

    //-------------------------------------------------------------------------
    // a lost session

    private void sessionLost(String text) {
        // Every pending state is dropped, including a noted request, so update sends nothing over
        // the lost session.
        roomScreen = null;
        waiting = 0;
        nextAction = 0;
        afterConnect = 0;
        dialog = null;
        entryScreen = loginMenu;
        SpBe.canvas.screenState = 3;
        // When the session has its own message, it follows the general text on a new line.
        error(SpBe.session.errorMessage == null ? text
                : new StringBuffer().append(text).append("\n").append(SpBe.session.errorMessage).toString(), loginMenu);
        show();
    }

    public final void onSessionError(int errorCode, int errorType) {
        // errorType 1 selects text 100; any other type selects text 99.
        sessionLost(Localization.getText(errorType == 1 ? 100 : 99));
    }

    public final void onConnectionLost() {
        // The session is disconnected before the screens change.
        SpBe.session.disconnect();
        sessionLost(Localization.getText(99));
    }

    /**
     * A request failed with an exception and reported nothing.
     */
    public final void onRequestFailed() {
        // Only the waits are cleared; the error returns to the room when the player is in one,
        // otherwise to entryScreen.
        waiting = 0;
        afterConnect = 0;
        error(Localization.getText(345), roomScreen != null ? roomScreen : entryScreen);
    }
}
