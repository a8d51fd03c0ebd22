/*
 * Runs the online-play network requests on one worker. Public methods store their arguments in
 * shared fields, then either claim the worker through requestAction or append an entry to a queue.
 * update() runs the claimed action first and then takes one queued entry per call. Each action
 * calls the connection synchronously, checks errorFlag (set by handleError) and reports to the
 * SnapMenu listeners, using the current action code as the result code. Answers that come later,
 * such as buddy or challenge replies, arrive through handleEvents, which routes them by
 * pendingAction and then by event id. Binary game packets go through handleGamePacket, which
 * dispatches on their first byte.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import java.util.Vector;

public final class SnapClient extends SnapBase
	implements Runnable, Fonts {


    /**
     * Read when packet 122 arrives: while false the round is treated as abandoned; while true the
     * packet only clears the flag back to false.
     */
    public boolean drawOffered = false;

    /**
     * Returns the level byte carried by the last incoming ready packet (type 10). It stays -1
     * until such a packet has been received.
     */
    public static int getOpponentLevel() {
	return opponentLevel;
    }
    
    /**
     * Returns the shared array itself, not a copy. It holds one decimal digit character per room
     * setting and is replaced when a game room is joined or when a settings attribute-change event
     * arrives.
     */
    public static char[] getSettings() {
	return settings;
    }

    /**
     * Lobby names used by doStartRandomGame and startGame. Both names are also filtered out of the
     * list that doRequestLobbies shows.
     */
    private static String randomLobbyName = "Random";
    private static String challengeLobbyName = "Challenge";

    /**
     * Code of the requested action now running, or 0 when idle. notifyListeners also reports it as
     * the result code, so an action's result goes out under the same number as its request.
     */
    public int action  = 0;
    /**
     * Code of an action still waiting for an answer that arrives as an event. handleEvents uses it
     * to route incoming events, and update runs a timeout check on every call while it is nonzero.
     */
    private int pendingAction = 0;    
    /**
     * 0 means idle, 1 means a requested action is claimed or running, and 2 means queued entries
     * are being drained.
     */
    public int state   = 0;
    public int mode;

    private Vector listeners = new Vector();

    /**
     * Counts 989 errors reported by handleError. It is reset to 0 whenever update starts a
     * requested action, and the second error in a row triggers reportError.
     */
    private int timeoutCount = 0;
    private static int opponentLevel = -1;

    /**
     * Argument slots for the single requested action. The public request methods fill them and the
     * worker reads them in update, so the next request overwrites whatever the previous one
     * stored.
     */
    public int actionArg;
    public String actionText;
    public boolean actionFlag;
    public Object actionData;
    public Object[] actionParams;
    /**
     * Five digit characters decoded from a room's settings attribute, for example "32015" gives
     * '3','2','0','1','5'.
     */
    private static char[] settings = new char[5];
    /**
     * Parallel lists: entry i of queuedActions is the action code and entry i of queuedParams
     * holds its argument array. Entries are always added and removed in pairs so that the two
     * lists stay aligned.
     */
    private Vector queuedActions = new Vector();
    private Vector queuedParams  = new Vector();

    private long startTime;
    /**
     * Starting the timer records the current time as the base for isTimedOut. Stopping it leaves
     * startTime unchanged.
     */
    public final void setTimerRunning(boolean r) {
	timerRunning = r;
	if (r)
	    startTime = System.currentTimeMillis();
    }
    /**
     * True only while the timer runs and more than 45 seconds have passed. For example, with
     * startTime t, the check at t+45000 gives false and at t+45001 gives true.
     */
    public final boolean isTimedOut() {
	if (timerRunning && System.currentTimeMillis() - startTime > 45000L)
	    return true;
	return false;
    }
    private boolean timerRunning = false;


    /**
     * Set by handleError together with errorCode, errorMessage and errorType. It stays set until
     * update finishes the current action or queue entry, so any later test in the same action
     * still sees an earlier failure.
     */
    public boolean errorFlag = false;
    public int errorCode;
    public String errorMessage;
    public int errorType;
    public boolean chatRejected = false;

    public SnapMobileClient connection;

    /**
     * Connection settings are static, so every instance shares them and each construction
     * overwrites them. They are read by doConnect when it opens the connection.
     */
    private static int port;
    private static String protocol;
    private static String host;

    /**
     * Set by doStartRandomGame, startGame and doCreateGameRoom from server results. doJoinLobby,
     * doRequestGameRooms, doJoinGameRoom and the attribute-change event handler read them.
     */
    public static String lobbyId;
    public static String gameRoomId;

    private static String snapKey;
    private static int connectTimeout = 0;

    /**
     * Built by loadBuddyList at login and set to null by doCloseSession. Presence and buddy-answer
     * events update it in place.
     */
    public static BuddyList buddyList;
    public Vector rivalList;

    /**
     * The port string must parse as an int. If it does not, protocol and host are replaced with
     * fixed defaults.
     */
    public SnapClient(String host, String protocol, String port,
		      int timeout, String snapKey) {
	try {
	    // Parsing comes first, so a bad port throws before any other setting is stored. In that
	    // case connectTimeout and snapKey keep whatever values they held before.
	    this.port = Integer.parseInt(port);
	    SnapClient.protocol = protocol;
	    SnapClient.host = host;
	    SnapClient.connectTimeout = timeout;
	    SnapClient.snapKey = snapKey;
	} catch(RuntimeException rte) {
	    this.port = 80;
	    SnapClient.protocol = "http";
	    SnapClient.host = "fn.dev.snapmobile.sf.yav4.com";
	}

	log("HOST: " + SnapClient.host);
	log("PORT: " + this.port);
	log("PROTOCOL: " + SnapClient.protocol);

	// Called after all connection settings are stored.
	start();
    }


    /**
     * Runs one step of the worker. In state 1 it executes the claimed action completely; in state
     * 2 it executes the first queued entry. The timeout argument is not read.
     */
    public final void update(int timeout) {
      
        try { 
	    // The short sleep throttles a caller that invokes update in a tight loop.
	    Thread.sleep(10L); 
	}
	catch (InterruptedException e) { 
	    Thread.yield();
	}

	// Checked on every call, even when idle, so a buddy request that gets no answer still fails
	// after 45 seconds.
	if (pendingAction != 0)
	    checkBuddyChallengeTimeout();

        if (this.state == 1) {
            // Each new requested action starts with a clean count, so only 989 errors that occur
            // within one action add up toward reportError.
            timeoutCount = 0;

            try {
                switch (this.action) {
                case 1: {
                    // actionParams is a String[] here because login builds it that way. Any other
                    // array type would make this cast fail.
                    doLogin(actionArg, (String[])actionParams);
                    break;
                }
                case 2:
                    doCloseSession();
                    break;
		case 3: {
		    doCreateAccount();
		    break;
		}
                case 4:
                    doConnect();
                    break;
                case 5: {
                    throwNotImplemented();
                    break;
                }
                case 8:
                    doJoinLobby();
                    break;
                case 9:
                    doRequestTopLevel();
                    break;
                case 10:
                    doRequestGameRooms();
                    break;
                case 11:
                    doCreateGameRoom(actionText, (byte[])actionData);
                    break;
                case 13:
                    doSendRoundReady();
                    break;
                case 14:
                    doJoinGameRoom();
                    break;
                case 20:
                    doFindUsers(actionText);
                    break;
                case 25:
                    doRequestBuddy((String)actionParams[0], (String)actionParams[1]);
                    break;
                case 30:
                    sendChatRequest(actionText);
                    break;
                case 31:
                    // Element 0 of the parameters is not read here; startGame gets the room id and
                    // the leader flag.
                    startGame((String)actionParams[1], ((Integer)actionParams[2]).intValue());
                    break;
                case 32:
                    sendChatRejection(actionText);
                    break;
                case 33:
                    sendBuddyChatEnd(actionText);
                    break;
                case 40:
                    doSendMessage((String)actionParams[0], (String)actionParams[1]);
                    break;
                case 50: {
                    byte[] opt = (byte[])actionData;
                    sendBuddyChallengeSettings(actionText, 
					       opt[0], opt[1], opt[2], opt[3], opt[4]);
                    break;
                }
                case 51:
                    // Sends the acceptance message first, then starts the game as non-leader (0)
                    // in the given room.
                    sendChallengeAccepted((String)actionParams[0]);
                    startGame((String)actionParams[1], 0);
                    break;
                case 52:
                    sendChallengeRejected(actionText);
                    break;
                case 60:
                    doSendMatchInfo(actionText, 
				    ((byte[])actionData)[0],
				    ((byte[])actionData)[1],
				    ((byte[])actionData)[2],
				    ((byte[])actionData)[3],
				    ((byte[])actionData)[4]);
                    break;
                case 61:
                    sendChallengePacket(actionText);
                    break;
                case 62:
                    sendChallengeCancel(actionText);
                    break;
                case 70:
                    doLogout();
                    break;
                case 71:
                    doStartRandomGame();
                    break;
                case 80:
                    doUploadMatchResult(((Boolean)actionParams[0]).booleanValue());
                    break;
                case 90:
                    doRequestRankings(actionArg, true);
                    break;
                case 91:
                    doRequestRankings(actionArg, false);
                    break;
                case 92:
                    doGetPlayerStatistics(actionText);
                    break;
                case 95:
                    doUpdateRoomSettings((byte[])actionData);
                    break;
                case 100:
                    doSetPresence(actionArg, actionFlag);
                    break;
		case 101:
		    waitForOpponentReady(actionText, true);
		    break;
		case 102:
		    doDisconnect();
		    break;
                case 110:
                    sendPresenceCheck();
                    break;
                case 120:
                    sendOpponentRequest();
                    break;
                case 121:
                    sendOpponentWon();
                    break;
                case 122:
                    this.sendOpponentDraw();
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
		log("SNAP thread exc, act: " + action);
		log("e:" + e);
		log("sc: " + connection);
		e.printStackTrace();

		BubbleCanvas.snapMenu.onRequestFailed();
	    } finally {
                synchronized(this) {
                    // If entries were queued while the action ran, the worker moves straight to
                    // draining them on the next call.
                    this.state = (queuedActions.size() > 0)
			? 2
			: 0;
		    this.action = 0;
		    errorFlag = false;
                }
            }
        }
        else if (state == 2) {
            if (queuedActions.size() > 0) {
                try {
                    // Entry 0 is read first and removed only after its handler returns. Queue
                    // entries therefore run strictly in the order they were added.
                    Object[] argsQueued = (Object[])queuedParams.firstElement();

                    // Queued codes are numbered apart from requested codes, except 7, which
                    // appears only here.
                    switch (((Integer)queuedActions.firstElement()).intValue()) {
                    case 7:
                        doRequestLobbies();
                        break;
                    case 1002:
                        sendGameData((int[])argsQueued[0]);
                        break;
                    case 1004:
                        doSendTextChat((String)argsQueued[0]);
                        break;
                    case 1005: {
                        doAcceptBuddyRequest((String)argsQueued[0]);
                        break;
                    }
                    case 1006: {
                        doDeclineBuddyRequest((String)argsQueued[0]);
                        break;
                    }
                    case 1007: {
                        doRemoveBuddy((String)argsQueued[0]);
                        break;
                    }
                    case 1008:
                        doLeaveGameRoom();
                        break;
                    case 1009:
                        doSetRoomName((String)argsQueued[0]);
                        break;
		    default:
                        break;
                    }

                    queuedParams.removeElementAt(0);
                    queuedActions.removeElementAt(0);
                } catch (Exception e) {
		    if (queuedActions.size() > 0) { // drop the failed entry: the queue goes on
			queuedParams.removeElementAt(0);
			queuedActions.removeElementAt(0);
		    }
                } finally {
                    synchronized(this) {
                        // A requestAction arrived while this entry ran. State stays 1, so the next
                        // update runs that action, and its own finally block switches back to 2 if
                        // entries remain.
                        if (this.state == 1) {
                            this.errorFlag = false;

                            log("invoked action waiting, action: " + this.action);
                        }
                        else if (queuedActions.size() == 0) {
                            this.state = 0;
                            this.action = 0;
			    errorFlag = false;
                        }
                    }
                }
            }
        }
    }


    /**
     * Only a pending buddy request (25) has a timeout here. When it fires, the failure goes out
     * with the code that action holds at that moment, which is 0 when the worker is idle.
     */
    private void checkBuddyChallengeTimeout() {
	switch(pendingAction) {
	case 25:
	    if (isTimedOut()) {
		setTimerRunning(false);
		pendingAction = 0;
		Element res = new Element();
		res.put("message",
			      "No response from the other player. Please try again.");
		res.put("buddyAccepted", new Boolean(false));
		notifyListeners(res);
	    }
	    break;
	}
    }

    /**
     * Claims the worker for one action. The caller must have filled the action argument fields
     * beforehand, since update reads them later on the worker.
     */
    private void requestAction(int action) {
	log("SNAP.Invoke: " + action
       + "           current action: " + this.action + "  WORKING: " 
       + this.isWorking());
       
        // Only one requested action can be claimed at a time. Queued actions never cause this
        // exception because they do not use state 1.
        if (this.state == 1) {
	    log("-- current SNAP action: " + this.action 
	     + " new action: " + action);

            throw new IllegalStateException("SNAP thread is working. Can't perform another _action. Currently performed action: "
                + this.action +". New action: "+ action );
        }
    
        synchronized(this) {
            this.state = 1; 
            this.action = action;
        }
    }
    

    /**
     * Adds the entry without waiting. If a requested action is running, the state stays 1 and that
     * action's finally block turns it into 2.
     */
    private void queueAction(int action, Object[] params) {
	log("SNAP.InvokeInQueue: " + action);

	queuedActions.addElement(new Integer(action));
	queuedParams.addElement(params);

	synchronized(this) {
	    if (this.state != 1) // a requested action runs first, then the queue
		this.state = 2;
	}
    }


    /**
     * Drops all pending entries. A requested action that is running (state 1) is not affected.
     */
    public final void clearQueue() {
	synchronized(this) {
	    queuedActions.removeAllElements();
	    queuedParams.removeAllElements();
	    
	    if (state == 2)
		state = 0;
	}
    }


    /**
     * Reports under the current action code. Handlers that run while another action or no action
     * is current use notifyListenersWithCode instead.
     */
    private void notifyListeners(Object param) {
        notifyListenersWithCode(action, param);
    }


    /**
     * Listeners are called in the order they were added, on the thread that produced the result.
     */
    private void notifyListenersWithCode(int rcode, Object param) {
        for (int i = 0; i < listeners.size(); i++) {
            SnapMenu m = (SnapMenu)listeners.elementAt(i);
            m.onSnapResult(rcode, param);
        }
    }

    
    /**
     * Sets the screen state, disconnects (so connection becomes null), tells each listener the
     * stored error code and type, and then clears action, pendingAction and state. doLogin relies
     * on the null connection to know that this has already happened.
     */
    private void reportError() {
	SpBe.canvas.screenState = 3;

        disconnect();

        for (int i = 0; i < listeners.size(); i++) {
            SnapMenu m = (SnapMenu)listeners.elementAt(i);
            m.onSessionError(errorCode, errorType);
        }

        resetState();
    }

    /**
     * Used for events the server sends on its own, such as buddy requests, chat, challenges and
     * forced logouts, as opposed to replies to a request.
     */
    private void notifyListenersArray(int rcode, Object[] params) {
        for (int i = 0; i < listeners.size(); ++i) {
	    log("i: " + i);
            SnapMenu m = (SnapMenu)listeners.elementAt(i);
            m.onMenuEvent(rcode, params);
        }
    }


    private static void logException(Throwable exc) {
	log("hndl exc: " + exc);      
    }

    // Debug output hook; intentionally does nothing.
    private static void log(String message) {
    }


    /**
     * Marks the player busy before refreshing the session. The listeners get true unless an error
     * was reported during these calls.
     */
    private void doLogout() {
        this.markBusy();
        this.connection.refreshSession();
        notifyListeners(errorFlag ? new Boolean(false) : new Boolean(true));
    }


    private void doStartRandomGame() {
	// Result fields lobbyID, gameRoomID and rivalList are read below. On failure the server's
	// result is not consulted at all.
	Element result = this.connection.sendChatMessage(randomLobbyName, "",
							1 << 15, 0,
							2,
							0,
							0,
							40,
							"",
							0
							);
	log("============== randomStart returned " + result);

	if (errorFlag) {
	    this.markAvailable();

	    Element element = new Element();
	    String message; 

	    // Code 762 has its own localized text; any other code is shown to the player as "Error
	    // <code>".
	    switch(errorCode) {
	    case 762:
		message = Localization.getText(288);
		break;
	    default:
		message = "Error " + errorCode;
	    }
			
	    element.put("success", new Boolean(false));
	    element.put("message", message);
	    notifyListeners(element);
	    return;
	}

	// A parsing failure is only printed. Success is then decided by whether lobbyId ended up
	// non-null.
	try {
	    lobbyId = result.getString("lobbyID");
	    gameRoomId  = result.getString("gameRoomID");
	    
	    rivalList = result.getVector("rivalList");
	} catch (RuntimeException e) {
	    e.printStackTrace();
	}

	Element element = new Element();
	if (this.lobbyId != null) {
	    element.put("success", new Boolean(true));
	    element.put("message", "X");
	    element.put("rivalList"
		,this.rivalList
		);

	} else {
	    element.put("success", new Boolean(false));
	    element.put("message", "Failed to start game");
	    element.put("rivalList"
		, null
		);

	}

	notifyListeners(element);
    }

    private void sendOpponentRequest() {
	PlayerProfile opponent = BubbleCanvas.gameData.opponent;

	// Packet type 3 makes the receiver call finishMatch, but only while it is on screen state 9.
	byte[] data = new byte[] {3};

	connection.sendTaggedBinary(data, opponent.name);
    }

    private void sendOpponentDraw() {
	PlayerProfile opponent = BubbleCanvas.gameData.opponent;

	// Packet type 122 is sent to the opponent, and local listeners get the same code. The receiver
	// either treats the round as abandoned or clears its drawOffered flag.
	byte[] data = new byte[] {122};

	log("========== before sendOpponentDraw, sending to ID: "
	 + opponent.name);

	connection.sendTaggedBinary(data, opponent.name);
	notifyListenersWithCode(122, null);
    }

    private void sendOpponentWon() {
	PlayerProfile opponent = BubbleCanvas.gameData.opponent;

	byte[] data = new byte[] {121};
	// Local wait flags are cleared before the result packet goes out. The receiver clears its own
	// flags when the packet arrives.
	resetWaitFlags();

	log("\n\n\n========== before sendOpponentWon, sending to ID: "
	 + opponent.name);

	connection.sendTaggedBinary(data, opponent.name);
	notifyListenersWithCode(121, null);
    }

    /**
     * Each listener is cast to SnapMenu when notified, so only SnapMenu objects may be added.
     */
    public final void addListener(SnapMenu listener) {
        listeners.addElement(listener);
    }


    public final void setConnectionMode(int mode) {
	this.mode = mode;
    }


    public final void disconnect() {
	if (connection != null) {
	    // The listener is removed before disconnecting, so the closing connection delivers no more
	    // callbacks to this object. The queue is left as it is.
	    connection.removeListener(this);
	    connection.disconnect();
	    connection = null;
	}

	state = 0;
    }

    
    /**
     * Draining the queue (state 2) does not count as working, so requestAction can still be called
     * during that time.
     */
    public final boolean isWorking() {
        if (this.state == 1)
            return true;

        return false;
    }


    /**
     * Empties and drops the listener list, then closes and releases the connection.
     */
    public final void dispose() {
        this.listeners.removeAllElements();
        this.listeners = null;
        this.connection.disconnect();
        this.connection = null;
    }



    public final void login(int subaction, Object[] params) {    
        actionArg = subaction;
        // Copies into a String[] because update casts actionParams to String[] before it calls
        // doLogin.
        actionParams = new String[2];
        actionParams[0] = params[0];
        actionParams[1] = params[1];

        requestAction(1);
    }


    public final void closeSession() {
        requestAction(2);
    }

    public final void createAccount() {
	requestAction(3);
    }

    public final void connect() {
        requestAction(4);
    }


    /**
     * With no message, doRequestBuddy keeps the request pending and waits up to 45 seconds for the
     * other player's answer. With a message, it reports code 25 at once.
     */
    public final void sendBuddyRequest(String userID) {
	actionParams = new Object[2];
	actionParams[0] = userID;
	actionParams[1] = null;

	requestAction(25);
    }
    
    public final void sendBuddyRequestWithMessage(String userID, String msgToAdd) {
	actionParams = new Object[2];
	actionParams[0] = userID;
	actionParams[1] = msgToAdd;

	requestAction(25);
    }
    
    /**
     * Lobby listing is queued, not requested, so it can wait behind other queued work without
     * claiming the worker.
     */
    public final void requestLobbies() {
        queueAction(7, null);
    }


    public final void requestGameRooms() {
        requestAction(10);
    }


    public final void requestRoundReady() {
        requestAction(13);
    }
    
    public final void joinLobby() {
        requestAction(8);
    }


    public final void joinGameRoom() {
        requestAction(14);
    }


    public final void leaveGameRoom() {
	// Leaving a room is queued, and its result is only logged.
	queueAction(1008, null);
    }

    public final void createGameRoom(String name, byte[] settings) {
        actionText = name;
        actionData = settings;

        requestAction(11);
    }


    public final void setRoomSettings(byte[] settings) {
        actionData = settings;
        requestAction(95);
    }


    public final void findUsers(String keyword) {
        actionText = keyword;
        requestAction(20);
    }

    public final void acceptBuddyRequest(String buddyID) {
        queueAction(1005, new Object[] {buddyID});
    }


    public final void declineBuddyRequest(String buddyID) {
        queueAction(1006, new Object[] {buddyID});
    }


    /**
     * Element 0 is stored but not read when the action runs.
     */
    public final void startGameWithLeader(String id, String roomId, int leader) {
	actionParams = new Object[3];
	actionParams[0] = id;
	actionParams[1] = roomId;
	actionParams[2] = new Integer(leader);

	requestAction(31);
    }


    public final void rejectBuddyChat(String buddyID) {
        actionText = buddyID;

        requestAction(32);
    }


    public final void requestBuddyChat(String buddyID) {
        actionText = buddyID;

        requestAction(30);
    }


    public final void sendTextChat(String message) {
        queueAction(1004, new Object[] {message});
    }

    public final void closeBuddyChat(String buddyID) {
        actionText = buddyID;

        requestAction(33);
    }


    public final void acceptBuddyChallenge(String id, String roomId) {
	actionParams = new Object[2];
	actionParams[0] = id;
	actionParams[1] = roomId;

	requestAction(51);
    }



    /**
     * The text is sent as is. The receiver splits it at the first '$' into a method and a text, so
     * a handshake without '$' arrives as a plain message (code 13).
     */
    public final void sendMessage(String snapId, String handshake) {
		
	actionParams = new Object[2];
	actionParams[0] = snapId;
	actionParams[1] = handshake;

	requestAction(40);
    }


    /**
     * The settings array must hold at least five bytes, because update passes elements 0 to 4.
     */
    public final void sendMatchInfo(String buddyID, byte[] settings) {
        actionText = buddyID;
        actionData = settings;
        requestAction(60);
    }
    
    public final void challengeBuddy(String buddyID, byte[] settings) {
        actionText = buddyID;
        actionData = settings;
        requestAction(50);
    }

    public final void rejectBuddyChallenge(String buddyID) {
        actionText = buddyID;
        requestAction(52);
    }


    /**
     * Sends challenge-start packet 21, then blocks the worker until the opponent is ready or 45
     * seconds have passed.
     */
    public final void startBuddyChallenge(String id) {
	actionText = id;
	requestAction(61);
    }

    public final void cancelBuddyChallenge(String id) {
	actionText = id;
	requestAction(62);
    }
    

    public final void logout() {
        requestAction(70);
    }


    public final void startRandomGame() {
        requestAction(71);
    }


    /**
     * With drop set, every queued game packet whose first int equals this packet's first int is
     * removed first. For example, if two [6, ...] grid packets are waiting and a third is sent,
     * both older ones are discarded and only the newest is queued.
     */
    public final void sendGameData(int[] data, boolean drop) {

	if (drop) 
	    for (int i = 0; i < queuedActions.size(); ++i) {
		int action = ((Integer)queuedActions.elementAt(i)).intValue();
		if (action == 1002) {
		    Object[] r_params = (Object[])queuedParams.elementAt(i);
		    int[] elem = (int[])r_params[0];
		    if (elem[0] == data[0]) {
			queuedActions.removeElementAt(i);
			queuedParams.removeElementAt(i);
			// Stepping back keeps the index on the element that slid into the removed slot.
			--i;
		    }
		}
	    }
        queueAction(1002, new Object[] {data});
    }

    public final void removeBuddy(String buddyID) {
        queueAction(1007, new Object[] {buddyID});
    }

    public final void setRoomName(String roomName) {
        queueAction(1009, new Object[] {roomName});
    }

    public final void uploadMatchResult(boolean victory) {
	log("----- invoking uploadMatchResult -----: " + state);

	actionParams = new Object[1];
	actionParams[0] = new Boolean(victory);

	requestAction(80);
    }


    public final void requestTopLevel() {
        requestAction(9);
    }

    /**
     * Mode picks the ranking set in doRequestRankings: 0 to 2 are the single-player, story and
     * versus attributes, 3 is the multiplayer rank set, and 4 and 5 are the win and loss lists per
     * game mode. Results are taken around the player (5 before and 5 after).
     */
    public final void requestRankings(int mode) {
	actionArg = mode;
        requestAction(90);
    }

    /**
     * Same modes as requestRankings, but each list holds the top 10 instead of the entries around
     * the player.
     */
    public final void requestRankingsWithoutFilter(int mode) {
	actionArg = mode;
        requestAction(91);
    }

    public final void requestDisconnect() {
	requestAction(102);
    }


    public final void requestOpponentRequest() {
	requestAction(120);
    }


    public final void requestOpponentWon() {
	requestAction(121);
    }


    public final void requestOpponentDraw() {
	requestAction(122);
    }
	

    public final void requestPresenceCheck() {
	requestAction(110);
    } 

    // ---  
    private void doLogin(int saveLogin, String[] loginData) {      
        
	// Builds the reply with success, message and error. On the normal path it is sent only after
	// rank statistics are loaded.
	Element element = new Element();
	boolean success;
	String message;

	try {
	    String key = "";
	    log("============ extendedLogin user: " 
		       + loginData[0] + " pass: " + loginData[1]);
		
	    // 29555 is the same id passed to every statistics call and compared against the class id
	    // in presence events.
	    Element result = connection.login(loginData[0], 
						 loginData[1], 
						 29555, key);

	    success = true;
	    message = "";

	    // Error 989 is tolerated here. handleError counts it as a timeout, and login still goes on
	    // to read the result.
	    if (errorFlag && errorCode != 989) {
		success = false;
		message = this.errorMessage;
		disconnect();
	    } else {
		// A missing user id is treated as a failed login, even when no error was reported.
		PlayerProfile.shared.name = result.getString("snapUserID");
		if (PlayerProfile.shared.name == null) {
		    success = false;
		    message = "LOGIN FAILED, TRY AGAIN";
		} else {
		    Vector bList = (Vector)result.get("buddyList");

		    loadBuddyList(bList);
		    
		    // Statistics are uploaded only when bits 8 to 15 of the argument are all set. For
		    // example, 0xFF00 and 0xFF01 upload, while 0 (used after account creation) and 0x0F00
		    // do not.
		    if ((saveLogin & 0xFF00) == 65280) {
			uploadStatistics();
		    }
		}
	    }
	} catch (SecurityException exc) {
	    errorFlag = true;
	    success = false;
	    message = "ScurityException";
	    errorCode = -1;
	} catch (Throwable e) {
	  
	    errorFlag = true;

	    success = false;
	    message = "exception thrown";
	}

	// Success can still be true when reportError fired during the calls above.
	if (success && connection == null) {
	    return; // reportError has ended the session and told the listeners
	}
		
	element.put("success", new Boolean(success));
	element.put("message", message);
	element.put("error", new Integer(errorCode));
	
	if (errorFlag) {
	    notifyListeners(element);
	    return;
	}

	// If the server returns no MP_RANK entry, all statistics are written as zeros and the ranks
	// are read once more. The second read is skipped if the reset itself failed.
	boolean gotStats = updateRankStats();
	if (!gotStats) {
	    resetStatistics();
	    if (errorFlag) ;
	    else {
		updateRankStats();
	    }
	} 
	// Connection can be null by now if an error during the statistics calls led to reportError.
	if (connection != null) {
	    notifyListeners(element);
	}

    }

    /**
     * Copies the MP_RANK value and rank into the shared profile. It returns false when the result
     * list has no entry named MP_RANK.
     */
    private boolean updateRankStats() {
	Element statResult = connection.sendStatisticsQuery(29555,
						 null,
						 null,
						 null,
						 null);


	Vector statsList = statResult.getVector("statsList");
	log("stats size: " + statsList.size());

	boolean gotStats = false;

	for (int i = 0; i < statsList.size(); ++i) {
	    Element el = (Element)statsList.elementAt(i);
	    String statName = el.getString("stat");

	    if (statName.equals("MP_RANK")) {
		int rank = el.getInt("rank");
		int value = el.getInt("value");
		    
		PlayerProfile.shared.points = value;
		PlayerProfile.shared.rank = rank;
		gotStats = true;
	    }
	}
	return gotStats;
    }

    private void resetStatistics() {
	// Seeds the server with zero values and best times of 30000. After the first batch, a reported
	// error stops the rest.
	connection.sendStatisticsUpdate(29555,
			    "MP_RANK", "0",
			    "MP_PLAY_TIME", "0",
			    null, null,
			    null, null);
	if (errorFlag) return;
	connection.sendStatisticsUpdate(29555,
			    "SP_PLAY_TIME", "0",
			    "SP_TOTAL_SCORE", "0",
			    null, null,
			    null, null);

	connection.sendStatisticsUpdate(29555,
			    "STORY_BEST_SCORE", "0",
			    "STORY_BEST_TIME", String.valueOf(30000),
			    "STORY_NUM_COMPLETED", "0",
			    null, null);

	connection.sendStatisticsUpdate(29555,
			    "VS_BEST_SCORE", "0",
			    "VS_BEST_TIME", String.valueOf(30000),
			    "VS_VICTORIES", "0",
			    null, null);
    }

    /**
     * Sends the local counters from slot 1 in three batches. Each batch's local values are reset
     * only if errorFlag is still clear after that batch.
     */
    private void uploadStatistics() {
	GameData gameData = BubbleCanvas.gameData;

	log("story : " + String.valueOf(gameData.bestCampaignTimes[1]));
	log("versus: " + String.valueOf(gameData.bestTimes[1]));

	// save single player stats
	connection.sendStatisticsUpdate(29555,
			    "SP_PLAY_TIME", String.valueOf(gameData.totalTimes[1]),
			    "SP_TOTAL_SCORE", String.valueOf(gameData.totalScores[1]),
			    null, null,
			    null, null);

	// errorFlag stays set for the rest of the action, so once one batch fails, none of the later
	// resets run either.
	if (!errorFlag) {
	    // reset points
	    gameData.totalTimes[1] = 0;
	    gameData.totalScores[1] = 0;
	}
	    
	// save story mode stats
	connection.sendStatisticsUpdate(29555,
			    "STORY_BEST_SCORE", String.valueOf(gameData.bestScores[1]),
			    "STORY_BEST_TIME", String.valueOf(gameData.bestCampaignTimes[1]),
			    "STORY_NUM_COMPLETED", String.valueOf(gameData.gameCounts[1]),
			    null, null);

	if (!errorFlag) {
	    // reset points
	    gameData.bestScores[1] = 0;
	    gameData.bestCampaignTimes[1] = 30000;
	    gameData.gameCounts[1] = 0;
	}

	// save versus mode stats
	connection.sendStatisticsUpdate(29555,
			    "VS_BEST_SCORE", String.valueOf(gameData.bestChains[1]),
			    "VS_BEST_TIME", String.valueOf(gameData.bestTimes[1]),
			    "VS_VICTORIES", String.valueOf(gameData.lossCounts[1]),
			    null, null);

	if (errorFlag) return;

	// reset points
	gameData.bestChains[1] = 0;
	gameData.bestTimes[1] = 30000;
	gameData.lossCounts[1] = 0;
    }


    /**
     * resetState sets action to 0 before notifying, so the listeners receive this result under
     * code 0, not 2.
     */
    private void doCloseSession() {
	clearQueue();
	resetState();

    	if (connection != null){
	    connection.removeListener(this);
	    connection.logout();	    
	    connection.disconnect();
	    connection = null;
	} else {
	    log("PACANUS TO PALA: " + connection);
	}

	// The buddy list is dropped with the session. Presence and buddy events expect it to be
	// rebuilt by the next login.
	buddyList = null;
	clearQueue();
        notifyListeners(null);
    }


    /**
     * Registers with the saved profile values, then logs in with them inside the same action. The
     * listeners therefore get the login result under code 3, or just an error element if
     * registration fails.
     */
    private void doCreateAccount() {
	
	log("user: " 
		  + PlayerProfile.savedName);

	log("pass: " 
		  + PlayerProfile.savedPassword);

	log("mail: " 
		  + PlayerProfile.savedEmail);

	log("date: " 
		  + PlayerProfile.savedBirthDate);


	Element result = connection.sendRegistration(PlayerProfile.savedName,
						 PlayerProfile.savedPassword,
						 PlayerProfile.defaultName,
						 PlayerProfile.defaultPassword,
						 PlayerProfile.savedEmail,
						 PlayerProfile.savedBirthDate,
						 PlayerProfile.defaultGreeting,
						 PlayerProfile.defaultMessage,
						 snapKey
						 );

	log("============ createUser returned: " 
		       + result.toString());
	
	Element element = new Element();
	if (errorFlag) {
	    element.put("success", new Boolean(false));
	    element.put("error", new Integer(errorCode));
	    
	    notifyListeners(element);
	    return;
	}

	// Login flag 0 skips the statistics upload.
	doLogin(0, new String[] {PlayerProfile.savedName,
			       PlayerProfile.savedPassword
	});
    }


    private void doConnect() {
    	
        // Reports success without touching the existing connection.
        if (connection != null) { // we are already connected 
            notifyListeners(new Boolean(true));
            return;
        }
	
        try {
	    // The new connection gets this object as its listener, which is how events and errors
	    // reach handleEvents and handleError.
	    connection = new SnapMobileClient(host, port, 
					      protocol,
					      connectTimeout,
					      true
						);
            if (connection != null)
                connection.addListener(this);
            else
                notifyListeners(new Boolean(false));
        }
        catch (Exception e) {
            logException(e);
            notifyListeners(new Boolean(false));
            return;
        }

        notifyListeners(new Boolean(true));
    }


    /**
     * Action 5 always fails, so it always ends in update's catch block and in onRequestFailed.
     */
    private static void throwNotImplemented() throws Exception {
        throw new Exception("SNAP.Send not implemented yet.");
    }


    /**
     * Runs from the queue, so its result goes straight to the menu under code 7 rather than
     * through notifyListeners with the current action.
     */
    private void doRequestLobbies() {

	Element result = connection.sendCancelPending();
	log("============ getLobbies returned: " + result.toString());

	if (errorFlag) {
	    notifyListenersWithCode(7, null);
	    return;
	} 

	// --
	Vector lobbies = result.getVector("lobbyList");
	for (int i = 0; i < lobbies.size(); ++i) {
	    Element el = (Element)lobbies.elementAt(i);
	    String name = el.getString("name");

	    // The random and challenge lobbies are used only for matchmaking, so they are left out of
	    // the list the player sees.
	    if (name.equals(challengeLobbyName) 
		|| name.equals(randomLobbyName)
		) {
		lobbies.removeElementAt(i);
		--i;
	    }
	}

	BubbleCanvas.snapMenu.onSnapResult(7, lobbies);
    }
    
    /**
     * Refreshes the session, then subscribes to the stored lobbyId. Only the subscribe result is
     * checked, because errorFlag covers both calls.
     */
    private void doJoinLobby() {
 
	Element topLevelResult = connection.refreshSession();
	log("============ topLevel returned: " 
		       + topLevelResult.toString());

	Element result =  connection.sendSubscribe(lobbyId, "test");
	log("============ joinLobby returned: " 
		       + result.toString());

	if (errorFlag) {
	    notifyListeners(null);
	    return;
	} 

	notifyListeners(new Boolean(true));
    }

    /**
     * Writes the five values as decimal text, reads that text back as an int and returns it in
     * hex. For example 3,2,0,1,5 gives "32015", then 32015, then "7d0f". Decoding reads one digit
     * per setting, so each value is expected to be a single digit.
     */
    private static String encodeSettings(byte ballsToWin, byte gameSpeed, 
				  byte suddenDeath, byte bobsFrom, byte bobsNow)
    {
	StringBuffer buff = new StringBuffer(4);

	buff.append(ballsToWin);
	buff.append(gameSpeed);
	buff.append(suddenDeath);
	buff.append(bobsFrom);
	buff.append(bobsNow);

		
	return Integer.toHexString(Integer.parseInt(buff.toString()));
    }


    private void doJoinGameRoom() {
	markAvailable();

        
	// The player is marked available before joining. An error in either the join or the attribute
	// read reports null.
	Element result =  connection.sendGroupJoin(gameRoomId, "");

	log("============ joinGameRoom returned: " + result.toString());
	if (errorFlag) {
	    notifyListeners(null);
	    return;
	}


	Element attrResult = connection.sendGroupRename(gameRoomId, "ARENAA");
	log("============ getGameRoomAttribute returned: " + attrResult.toString());
	if (errorFlag) {
	    notifyListeners(null);
	    return;
	}
	
	String hexSetup = attrResult.getString("attributeValue");

	log("SETTINGS HEX: " + hexSetup);
	// Reverses encodeSettings: "7d0f" gives 32015, and its decimal digits become the five settings
	// characters.
	int setup = Integer.parseInt(hexSetup, 16);
	log("settings: " + setup);

	this.settings = String.valueOf(setup).toCharArray();


	log("1: " + this.settings[0]);
	log("2: " + this.settings[1]);
	log("3: " + this.settings[2]);
	log("4: " + this.settings[3]);
	log("5: " + this.settings[4]);


	markAvailable();

	// Ends the join by sending the room's user list to the listeners, so the join's result is that
	// list.
	doRequestRoomUsers();
    }



    private void doLeaveGameRoom() {
	Element result = connection.sendGroupLeave();
	log("============ leaveGameRoom returned: " 
		       + result.toString());
    }


    private void doRequestGameRooms() {

	// Lists the game rooms of the current lobby. On error the session is refreshed and null is
	// reported instead of a list.
	Element lobbyResult = connection.sendTypingNotice(lobbyId);
	log("============ getGameRooms returned: " + lobbyResult.toString());
	if (errorFlag) {
	    connection.refreshSession();

	    lobbyResult = null;
	}

	Vector gameRooms = (lobbyResult != null)
	    ? lobbyResult.getVector("gameRoomList")
	    : null;

	notifyListeners(gameRooms);
    }



    private void doRequestRoomUsers() {
	
	log("============ getUsersInGameRoom START: " 
		       + gameRoomId);

	Element result = connection.sendPeerRequest(gameRoomId);
	log("============ getUsersInGameRoom returned: " 
		       + result.toString());

	Vector users = null;

	// Removes only the first entry whose userID equals the local player's id. A null list means
	// the query failed.
	if (!errorFlag) {
	    users = result.getVector("userList");
	    for (int i = 0; i < users.size(); ++i) {
		Element el = (Element)users.elementAt(i);
		String userID = el.getString("userID");
		    
		if (userID.equals(PlayerProfile.shared.name)) {
		    users.removeElementAt(i);
		    break;
		}
	    }
	}

	notifyListeners(users);
    }


    private void doSendRoundReady() {
	// Packet 23 makes each receiver resend its own presence, which broadcasts a type 24 status
	// packet back to the room.
	connection.sendBinary(new byte[] {23});
	notifyListeners(null);
    }


    private void doCreateGameRoom(String roomName, byte[] settings) {	
	Element result = connection.sendGroupAction(roomName, "",
					     10,
					     0,
					     0
					     );

	log("============ createGameRoom returned: " 
		       + result.toString());
	if (errorFlag) {
	    notifyListeners(new Boolean(false));
	    return;
	}

	// The new room's id is kept for later joins and attribute changes. The settings are then
	// stored as a room attribute in encodeSettings form.
	gameRoomId = result.getString("gameRoomID");


	String settingsStr =  encodeSettings(settings[0], settings[1], settings[2], settings[3], settings[4]);

	log("room settings string: " + settingsStr);

	Element attrResult = connection.sendUnsubscribe("ARENAA", settingsStr);
	log("============ changeGameRoomAttribute returned: " 
		       + attrResult.toString());
	notifyListeners(errorFlag ? new Boolean(false) : new Boolean(true));
    }

    /**
     * Re-encodes and stores the room settings. Other players in the room pick them up through the
     * attribute-change event.
     */
    private void doUpdateRoomSettings(byte[] settings) {
	String settingsStr =  encodeSettings(settings[0], settings[1], settings[2], settings[3],settings[4]);

	log("room settings string: " + settingsStr);

	Element result = connection.sendUnsubscribe("ARENAA", settingsStr);

	log("============ changeGameRoomAttribute returned: " 
		       + result.toString());
	notifyListeners(errorFlag ? new Boolean(false) : new Boolean(true));
    }


    private void doFindUsers(String keyword) {
	log("============ findUsers START, prefix: " 
		       + keyword);

	Element result = connection.sendSettingChange(keyword, 51);

	log("============ findUsers returned: " + result.toString());

	Vector users = null;
	if (!errorFlag) {
	    users = result.getVector("userList");
	    log("USERS FOUND: " + users.size());
	    // The loop only logs. The result list is passed on unchanged.
	    for (int i = 0; i < users.size(); ++i) {
		log("--- user " + i);

		users.elementAt(i);
	    }
	}

	notifyListeners(users);
    }

    private void doRequestBuddy(String userID, String msgToAdd) {
	// A null message is sent as empty text, but the original null still decides below whether the
	// request waits for an answer.
	String message = msgToAdd == null ? "" : msgToAdd;

	log("============ requestBuddy START, buddy: " 
		       + userID + " message: " + msgToAdd);

	Element result = connection.sendProfileUpdate(userID, message);

	log("============ requestBuddy returned: " 
		       + result.toString());

	if (errorFlag) {
	    Element res = new Element();
	    res.put("message", "Sending request failed. Please try again.");
	    res.put("buddyAccepted", new Boolean(false));
	    notifyListeners(res);
	    return;
	}


	// Without a message, the request stays pending under this action's code with the 45-second
	// timer running. handleBuddyRequestAnswer or the timeout check then completes it.
	if (msgToAdd == null) {
	    pendingAction = this.action;
	    setTimerRunning(true);
	} else {
	    notifyListenersWithCode(25, null);
	}
    }

    /**
     * The results of accept and decline are only logged, and no listener is notified.
     */
    private void doAcceptBuddyRequest(String buddyID) {
	Element result = connection.sendGetItem(buddyID);

	log("============ acceptBuddyRequest returned: " 
		       + result.toString());
    }


    private void doDeclineBuddyRequest(String buddyID) {
        Element result = connection.sendDeleteItem(buddyID);
        
	log("============ declineBuddyRequest returned: " 
		       + result.toString());
    }

    private void sendChatRequest(String buddyID) {
        
	log("buddyID: " + buddyID);

	markBusy();
	// The receiver sees method "chatReq" and raises menu event 5. The local side then starts the
	// game as leader (1), using its own id as the room id.
	connection.sendCallbackAck(buddyID, "chatReq$" + PlayerProfile.shared.name);
	
	startGame(PlayerProfile.shared.name, 1);
    }

    private void sendChatRejection(String otherID) {
	connection.sendCallbackAck(otherID, "chatRej$");
    }

    private void doSendTextChat(String message) {
        Element result = connection.sendStatus(message, "", 1);	
        log("============ sendTextChat returned: " 
		       + result.toString());
    }

    private void sendBuddyChatEnd(String buddyID) {

	log("SNAP->doCloseBuddyChat(..)  " + buddyID);

	// Tells the buddy the chat has ended. The receiver raises event 6 only while its room screen
	// is open.
	Element result = connection.sendCallbackAck(buddyID, "chatEnd$");

	log("============ sendBuddyMessage returned: " 
		       + result.toString());

	connection.refreshSession();

	notifyListeners(null);
    }


    /**
     * Sends "chall$" followed by the comma-joined settings, for example "chall$<myId>,3,2,0,1,5".
     * The action then stays pending as 50, so handleChallengeMessage can record the answer in
     * buddyResponse.
     */
    private void sendBuddyChallengeSettings(String buddyID,
			 byte ballsToWin, byte gameSpeed, byte suddenDeath, byte bobsFrom, byte bobsNow)
    {

	log("SNAP->doChallengeBuddy(..), buddyID: " + buddyID);

	String myId = PlayerProfile.shared.name;
	
	String settings = encodeChallenge(myId,
			       ballsToWin, gameSpeed, suddenDeath, bobsFrom, bobsNow);

	// Cleared before sending; handleChallengeMessage sets it to 1 for accepted or 2 for rejected.
	buddyResponse = 0;

	Element result = connection
	    .sendCallbackAck(buddyID, "chall$" + settings);


	log("==sendBuddyMessage ENDED: " 
	 + result.toString());

	pendingAction = action;

	notifyListeners(new Boolean(!errorFlag));
    }

    private void doSendMatchInfo(String otherID,
	    byte byReqVict, byte byGameSpeed, byte byDeadLine, byte byBobsFrom, byte byGroundY) {

	log("otherID: " + otherID);
	log("reqV  : " + byReqVict);
	log("gSpeed: " + byGameSpeed);
	log("sDeath: " + byDeadLine);
	log("bFrom : " + byBobsFrom);
	log("bGroun: " + byGroundY);
	
	markBusy();


	// Packet layout: byte 0 is type 20, bytes 1 to 5 are the settings, and the sender's user name
	// follows. handleMatchInfo reads the same layout.
	byte[] data = new byte[6];
	data[0] = 20;
	data[1] = byReqVict;
	data[2] = byGameSpeed;
	data[3] = byDeadLine;
	data[4] = byBobsFrom;
	data[5] = byGroundY;

	
	
	// attach player id to the game packet
	String myId = PlayerProfile.shared.userName;
	
	char[] myIdChars = myId.toCharArray();
	byte[] myIdBytes = new byte[myIdChars.length];
	
	for (int i = 0; i < myIdChars.length; ++i) {
	    // Each char keeps only its low 8 bits, so names outside single-byte characters do not
	    // arrive unchanged.
	    myIdBytes[i] = (byte)myIdChars[i];
	}

	byte[] final_data = new byte[data.length + myIdBytes.length];
	System.arraycopy(data, 0, final_data, 0, data.length);
	System.arraycopy(myIdBytes, 0, final_data, data.length, myIdBytes.length);

	log("data: " + final_data 
		       + "  data length: " + final_data.length);

	
	log("============ sendGamePacket START - match info, otherID: " 
		       + otherID);

	connection.sendTaggedBinary(final_data, otherID);

	Element response = new Element();
	// Only a failure is reported here. Success is reported later, when packet 21 or 22 arrives and
	// handleGameDataResponse handles it while this action is still pending as 60.
	if (errorFlag) {
	    response.put("success", new Boolean(false));

	    response.put("message", errorMessage + " " + errorCode);

	    notifyListeners(response);
	    return;
	} else {
	    response.put("success", new Boolean(true));
	    response.put("message", "");

	    setTimerRunning(true);
	}

	pendingAction = action;
    }


    /**
     * Each int keeps only its low byte and goes to the current opponent as one packet.
     */
    private void sendGameData(int[] data) {
	byte[] data_bytes = new byte[data.length];


	copyIntsToBytes(data, // src 
			0,
			data_bytes, 0, // dest
			data.length);

	PlayerProfile opponent = BubbleCanvas.gameData.opponent;
	  
	log("============ sendGameMessage START, other ID: "
	 + opponent.name);

	Element result = connection.sendTaggedBinary(data_bytes, opponent.name);
		    
	log("============ sendGameMessage returned: "
	 + result.toString() + ")");
    }

    private void sendChallengeAccepted(String buddyID) {
		
	log("==buddy challenge accapted, buddyID: " + buddyID);

	connection.sendCallbackAck(buddyID, "challAcc$");
    }


    /**
     * Asks the server for a challenge-lobby game in the given room and leader mode. On success it
     * sends a ready packet to the first rival and blocks until the rival answers or 45 seconds
     * pass.
     */
    private void startGame(String roomId, int leader) {
	
	log("roomID: " 
	 + roomId + " leader: " + leader);
	
	long start, end;
	start = System.currentTimeMillis();
	Element result = connection.sendBuddyUpdate(challengeLobbyName, "",
					     1 << 15, 0,
					     roomId,
					     "",
					     2,
					     0,
					     0,
					     1,
					     leader,
					     60,
					     "", 0
					     );
	log("============ gameStart returned: " 
		       + result.toString());
	end = System.currentTimeMillis();
	log("time: " + ((end-start)/1000L));
	
	// Ids are read from the result before the error check, so they are overwritten even when the
	// call fails.
	lobbyId = result.getString("lobbyID");
	gameRoomId  = result.getString("gameRoomID");

	log("KASZA, roomID: " + roomId);
	log("KASZA, realID: " + gameRoomId);

	Element resp = new Element();
	if (errorFlag) {
	    String message;
			
	    // Code 762 has its own localized text; any other error gets a general one.
	    switch(errorCode) {
	    case 762:
		message = Localization.getText(300);
		break;
	    default:
		message = Localization.getText(345);
		break;
	    }

	    pendingAction = 0;
				
	    resp.put("success", new Boolean(false));
	    resp.put("message", message);
	    markAvailable();
	} else {
			
	    rivalList = result.getVector("rivalList");
	    // The first rival in the list is the opponent. Its userID is returned as the message on
	    // success.
	    Element el = (Element)rivalList.elementAt(0);
	    String userID = el.getString("userID");

	    
	    log("real ID: " + userID);

	    if (sendReadyToOpponent(userID)) {
		resp.put("success", new Boolean(true));
		resp.put("message", userID);
	    } else {
		resp.put("success", new Boolean(false));
		resp.put("message", "Buddy challange failed. Please try again.");
		markAvailable();
	    }
	}

	notifyListeners(resp);
    }


    private void sendChallengeRejected(String buddyID) {
	Element result = connection.sendCallbackAck(buddyID, "challRej$");

	log("============ sendBuddyMessage returned: " 
		       + result.toString());
	notifyListeners(null);
    }


    private void sendChallengePacket(String buddyID) {
	markBusy();

	{
	    // Packet 21 tells the buddy the challenge starts. The code then waits for the ready
	    // exchange, just as startGame does.
	    byte[] data = new byte[1];
	    data[0] = 21;
	    connection.sendTaggedBinary(data, buddyID);
	}



	Element r = new Element();
	if (sendReadyToOpponent(buddyID)) {
	    r.put("success", new Boolean(true));
	    r.put("message", "");
	} else {
	    r.put("success", new Boolean(false));
	    r.put("message", "Challenge failed. Please try again.");
	    markAvailable();
	}
	notifyListeners(r);
    }

    
    private void sendChallengeCancel(String otherID) {
	{
	    // Packet 22 cancels. A receiver whose match info is still pending reports failure and
	    // marks itself available.
	    byte[] data = new byte[1];
	    data[0] = 22;


	    connection.sendTaggedBinary(data, otherID);
	}

	notifyListeners(null);
    }



    private void doRemoveBuddy(String buddyID) {
        Element result = connection.sendRemoveItem(buddyID);
        log("============ removeBuddy returned: " 
		       + result.toString());
    }


    private void doUploadMatchResult(boolean won) {
	
	Element element = new Element();
	boolean success = false;

	GameData data = BubbleCanvas.gameData;
	// A win adds the reward to MP_RANK and also sends the round time. A loss sends only the time.
	// For example, a win with reward 30 and time 95 sends "30" and "95".
	int pts = data.calculateReward();
	int time = data.roundTime;

	Element result;

	if (won) {
	    result = connection.sendStatisticsUpdate(29555, "MP_RANK", 
					 Integer.toString(pts),
					 "MP_PLAY_TIME", Integer.toString(time),
					 null, null, null, null);

	    log("============ reportScores returned: " 
			   + result.toString());
	} else {
	    result = connection.sendStatisticsUpdate(29555, "MP_PLAY_TIME", 
					 Integer.toString(time),
					 null, null, null,
					 null, null, null);
			
	    log("============ reportScores returned: " + result.toString());
	    
	}

	log("REPORTING SCORES FOR MODE: " +
			GameData.getPlayerMode() +
			" against player rank: " + data.opponent.getLevel());
	    
	// Every match is also recorded under MP_RESULTS with the game mode, the opponent's level and a
	// result type ("0" for a win, "1" for a loss). The ranking queries filter on these same
	// fields.
	result = connection.sendStatisticsUpdate(29555, "MP_RESULTS",
				     "1", 
				     "GAME_MODE", 
				     Integer.toString(GameData.getPlayerMode()),
				     "OPPONENT_RANK", 
				     Integer.toString(data.opponent.getLevel()),
				     "RESULT_TYPE", won ? "0" : "1"
						  );
			
	// Because errorFlag stays set, a failure in any of the calls above makes the result false.
	success = !errorFlag;
		
	markAvailable();

	element.put("success", new Boolean(success));
	notifyListeners(element);
    }

    private void doRequestTopLevel() {
        Element r = connection.refreshSession();
        log("============ topLevel returned: "
		       + r.toString());
	notifyListeners(null);
    }
	

    
    /**
     * Sends the listeners an array of ranking lists. The size and order of the array depend on the
     * mode, and null is sent on an error in mode 3.
     */
    private void doRequestRankings(int mode, boolean filtered) {
	
	String[] attribs = null;
	int count = 0;
	String type = null;

	switch (mode) {
	case 0:
	    attribs = new String[] {"SP_PLAY_TIME", 
				    "SP_TOTAL_SCORE"
	    };
	    count = 1;
	    break;
	case 1:
    	    attribs = new String[] {"STORY_BEST_SCORE",
				    "STORY_BEST_TIME", 
				    "STORY_NUM_COMPLETED"
	    };
	    count = 1;
	    break;
	case 2:
    	    attribs = new String[] {"VS_BEST_SCORE", 
				    "VS_BEST_TIME", 
				    "VS_VICTORIES"
	    };
	    count = 1;
	    break;
	case 3: {
	    
	    Element result = 
		filtered 
		? connection.sendRankingAroundUser(29555, "MP_RANK",
				       PlayerProfile.shared.userName, 5, 5,
				       null, null)
		: connection.sendTopRanking(29555, "MP_RANK", 10,
				       null, null)
		;
	    
	    // Slot 0 is MP_RANK, slot 1 is MP_PLAY_TIME, and slots 2 to 6 hold the wins against
	    // opponents of level 0 to 4. For example, level 3 goes to slot 5.
	    Vector[] rankingVectors = new Vector[7];
	    rankingVectors[0] = result.getVector("rankingList");


	    
	    result = 
		filtered 
		? connection.sendRankingAroundUser(29555, "MP_PLAY_TIME",
				       PlayerProfile.shared.userName, 5, 5,
				       null, null)
		: connection.sendTopRanking(29555, "MP_PLAY_TIME", 10,
				       null, null)
		;
	    rankingVectors[1] = result.getVector("rankingList");
	    
	    if (errorFlag) {
		notifyListeners(null);
		return;
	    }

	    for (int i = 0; i <= 4; ++i) {

		if (filtered) {
		    log("== PROX start opponent rank: " + i);
		    result = connection.sendRankingAroundUserDetail(29555, "MP_RESULTS",
					     PlayerProfile.shared.userName, 5, 5, // id, pre, post
					     "RESULT_TYPE", "0", // result
					     "OPPONENT_RANK", String.valueOf(i), // opp rank
					     null, null,
					     null, null, null);
		} else {
		    log("== TOP start opponent rank: " + i);

		    result = connection.sendTopRankingDetail(29555, "MP_RESULTS",
					  10, 
					  "RESULT_TYPE", "0", // result
					  "OPPONENT_RANK", String.valueOf(i), // opp rank
					  null, null,
					  null, null, null);

		}


		if (errorFlag) {
		    notifyListeners(null);
		    return;
		}

		rankingVectors[i + 2] = result.getVector("rankingList");
	    }

	    notifyListeners(rankingVectors);
	    return;
	}
        		
    	// Modes 4 and 5 build win and loss lists for game mode "2" and "1".
    	case 4:
	    type = "2";
	    break;
    	case 5:
	    type = "1";
	    break;
	default:
	    break;
	}

	Vector[] rankingVectors;

	// Modes 0 to 2 fetch one list per attribute, in the attribute order given above.
	if (count != 0) {
	    rankingVectors = new Vector[attribs.length];
	
	    // get the rankings
	    for (int i = 0; i < rankingVectors.length; ++i) {

		Element result = 
		    filtered 
		    ? connection.sendRankingAroundUser(29555, attribs[i],
				       PlayerProfile.shared.userName, 5, 5,
				       null, null)
		    : connection.sendTopRanking(29555, attribs[i], 10,
				       null, null)
		    ;

		rankingVectors[i] = result.getVector("rankingList");
	    }
	} else {
	    // Slot 0 holds the wins (result type "0") and slot 1 the losses (result type "1") for the
	    // chosen game mode.
	    rankingVectors = new Vector[2];

	    log("QPA: " + type);

	    Element win = 
		filtered
		? connection.sendRankingAroundUserDetail(29555, "MP_RESULTS",
					    PlayerProfile.shared.userName, 5, 5,
					    "GAME_MODE", type,
					    "RESULT_TYPE", "0",
					    null, null,
					    null, null,
					    null)
		: connection.sendTopRankingDetail(29555, "MP_RESULTS",
					    10,
					    "GAME_MODE", type,
					    "RESULT_TYPE", "0",
					    null, null,
					    null, null,
					    null)
		;
		

	    Vector winlist = win.getVector("rankingList");
	    rankingVectors[0] = winlist;

	    log("wins: " + winlist.size());
	    Element lose = filtered
		? connection.sendRankingAroundUserDetail(29555, "MP_RESULTS",
					    PlayerProfile.shared.userName, 5, 5,
					    "GAME_MODE", type,
					    "RESULT_TYPE", "1",
					    null, null,
					    null, null,
					    null)
		: 
		connection.sendTopRankingDetail(29555, "MP_RESULTS",
					    10, 
					    "GAME_MODE", type,
					    "RESULT_TYPE", "1",
					    null, null,
					    null, null,
					    null);		

	    Vector loselist = lose.getVector("rankingList");
	    rankingVectors[1] = loselist;
	    log("lost: " + loselist.size());
	}

	notifyListeners(rankingVectors);
    }

    private void doGetPlayerStatistics(String userID) {

	log("userID: " + userID);
	// Reads MP_RANK and MP_PLAY_TIME for the given user. Each result's first list entry supplies
	// the value (and the rank for MP_RANK). On error, zeros are sent with the error message.
	Element statResult = connection.sendStatisticsQuery(29555,
						 "MP_RANK", userID,
						 null, null);
		    
	log("============ getPlayerStatistics returned: "
	 + statResult.toString());

	Element timeResult = connection.sendStatisticsQuery(29555,
						 "MP_PLAY_TIME", userID,
						 null, null);
	
	log("============ getPlayerStatistics returned: "
	 + timeResult.toString());

	boolean success;
	String message = "";
	int bp = 0, place = 0, time = 0;

	if (errorFlag) {
	    success = false;
	    message = this.errorMessage;
	}
	else {
	    success = true;
			
	    // read stats
	    Vector statsList = timeResult.getVector("statsList");
	    Element el = (Element)statsList.elementAt(0);
	    time = el.getInt("value");
			
	    statsList = statResult.getVector("statsList");
	    el = (Element)statsList.elementAt(0);
	    bp = el.getInt("value");
	    place = el.getInt("rank");
        }

	Element element = new Element();
		
	element.put("success", new Boolean(success));
	element.put("message", message);
	element.put("BP", new Integer(bp));
	element.put("place", new Integer(place));
	element.put("time", new Integer(time));
	
	notifyListeners(element);
    }

    /**
     * Maps the local status to the server's availability value: 0 becomes 1, 1 becomes 2, and 4 or
     * any other status becomes 0. The raw status also goes to the room as packet 24.
     */
    private void doSetPresence(int status, boolean notify) {
        
	log("trying to set illegal player's status: " + status);

	int availability = 0;
	log("5, status: " + status);

	switch(status) {
	case 0:
	    availability = 1;
	    break;
	case 1:
	    availability = 2;
	    break;
	case 4:
	    availability = 0;
	    break;
	}


	log("6, availability: " + availability);


	log("============ setPresence START - doSetPlayerStatus,"
		       + " availability: " + availability);
	connection.sendRecordUpdate(availability, "");

	// Only sent while the room screen is open. Receivers pass it to handleStatus.
	if (BubbleCanvas.snapMenu.roomScreen != null)
	    connection.sendBinary(new byte[] {24, (byte)status});

	if (notify)
	    notifyListeners(null);
    }

    private void sendPresenceCheck() {
	String other = BubbleCanvas.gameData.opponent.name;

	byte[] data = new byte[1];
	// Packet 9 makes the receiver show the connection-lost message, if it is in the active game
	// screen.
	data[0] = 9;

	connection.sendTaggedBinary(data, 
				    other);
	notifyListeners(new Boolean(!errorFlag));
    }

    /**
     * Only refreshes the session; the connection object is kept.
     */
    private void doDisconnect() {
	connection.refreshSession();
	notifyListeners(new Boolean(!errorFlag));
    }
	

    private void doSetRoomName(String roomName) {
        log("============ changeGameRoomAttribute START - new room name: "
		       + roomName);
	// Stores the new room name as the room's name attribute. Other players receive it through the
	// attribute-change event.
	connection.sendUnsubscribe("NAME", roomName);
    }

    private void doSendMessage(String userID, String message) {
        connection.sendCallbackAck(userID, message);
	notifyListeners(null);
    }


    /**
     * Cancels outstanding connection requests and marks the player available again.
     */
    public final void resetScreenState() {
	connection.cancelRequests();
	markAvailable();
    }
	

    /**
     * Processes each event twice: first by the pending action, so that a waiting request can take
     * its answer, then by the event id for general handling.
     */
    public final void handleEvents(Vector events) {

	for (int i = 0; i < events.size(); ++i) {
	    Element el = (Element)events.elementAt(i);

	    String usrID = el.getString("from");

	    int code = el.getInt("id");

	    switch(pendingAction) {
	    case 25:
		handleBuddyRequestAnswer(el);
		break;

	    case 50:
		handleChallengeMessage(el);
		break;

	    case 60:
		handleGameDataResponse(el);
		break;

	    }



	    // dispatch message
	    switch(code) {
	    case 103:
		handlePlayerJoined(el);
		break;

	    // Room additions and removals are queued on the menu, not applied here.
	    case 105: {
		String id = el.getString("gameRoomID");
		String name = el.getString("gameRoomName");

		BubbleCanvas.snapMenu.queueRoomAdded(id, name);
		break;
	    }

	    case 106: {
		String id = el.getString("gameRoomID");                
		BubbleCanvas.snapMenu.queueRoomRemoved(id);                    
		break;
	    }
	    case 107: {
		handlePlayerLeft(el);
		break;
	    }
	    // Attribute change. Settings changes for the current room are applied to the open room
	    // screen; changes to the name attribute update the room list.
	    case 109: {
		String id = el.getString("gameRoomID");
		String name = el.getString("attributeName");
		String value = el.getString("attributeValue");

		log("game room ID: " + gameRoomId);
		log("roomID      : " + id);


		// only current room changes carry the match settings
		if (BubbleCanvas.snapMenu.roomScreen != null
		    && id.equals(gameRoomId)
		    && name.equals("4152454E4141")) {
		    int setup;

		    try {
			setup = Integer.parseInt(value, 16);
		    } catch (NumberFormatException f) {
			// This return leaves handleEvents entirely, so any later events in the same batch are
			// not processed.
			return;
		    }

		    log("settings: " + setup);
		    String setup_str = String.valueOf(setup);
		    settings = String.valueOf(setup).toCharArray();
		    settings = setup_str.toCharArray();

		    // Each setting is one decimal digit. Digit 2 counts as true for sudden death only when
		    // it is '1'.
		    byte byReqVict = (byte)(settings[0] - '0');
		    byte byGameSpeed = (byte)(settings[1] - '0');
		    boolean bSuddenDeath = settings[2] == '1';
		    byte byBobsFrom = (byte)(settings[3] - '0');
		    byte byGroundY = (byte)(settings[4] - '0');

		    log("reqVict: " + byReqVict);
		    log("gameSpeed: " + byGameSpeed);
		    log("suddDeath: " + bSuddenDeath);
		    log("bobsFrom: " + byBobsFrom);


		    BubbleCanvas.snapMenu.roomScreen
			.setRules(byReqVict, byGameSpeed, bSuddenDeath,
				  byBobsFrom, byGroundY);
		    BubbleCanvas.snapMenu.roomScreen.saveState();
		    break;
		}

		if (name.equals("4E414D45")) {
		    BubbleCanvas.snapMenu.updateRoomName(id, value);
		}
		break;
	    }
	    case 112: {
		String message = el.getString("message");
		log("                   : from: " + usrID);
		log("                   : message: " + message);

		if (BubbleCanvas.snapMenu.roomScreen != null) {
		    BubbleCanvas.snapMenu.roomScreen.onChat(usrID, message);
		}
		break;
	    }
            case 113: {
                
                log("                   : from: " + el.getString("from"));
                log("                   : message: " 
				   + el.getString("message"));
			 
                break;
            }
	    case 116:
		handleGamePacket(el);
		break;
	    case 117:
		// Restarts the 45-second timer before handling the packet, so each incoming game packet
		// extends a pending wait.
		startTime = System.currentTimeMillis();
		handleGamePacket(el);
		break;	    
	    case 306: {
		String fromId = el.getString("fromID");
		String fromName = el.getString("fromName");
		String fullMessage = el.getString("message");
		String method;
		String text;

		// Splits at the first '$' only. For example "chall$abc,3,2,0,1,5" gives method "chall" and
		// the rest as text; text without '$' has a null method.
		int divPoint = fullMessage.indexOf('$');
		if (divPoint != -1) {
		    method = fullMessage.substring(0, divPoint);
		    text = fullMessage.substring(divPoint + 1);
		} else {
		    method = null;
		    text = fullMessage;
		}

		handleImMessage(fromId, fromName, method, text);
		break;
	    }
	    case 307: 
		handlePresenceChanged(el);
		break;
	    case 308: {
		String userId = el.getString("fromUserID");
		String name = el.getString("fromUserName");
		String message = el.getString("message");
		
		log("name: " + name);
		log("id  : " + userId);

		notifyListenersArray(4,
			    new Object[] {userId, name, message});
		
		break;
	    }
	    case 309: {
		// Accepted adds the user, if not yet listed, and raises event 10. Declined removes the
		// user and raises event 11. In both cases the event is raised only when a name came with
		// it.
		boolean positive = el.getInt("accepted") != 0;

		if (positive) {
		    String userId = el.getString("fromUserID");			
		    if (buddyList.getItem(userId) == null) {
			String name = el.getString("fromUserName");			
			PlayerProfile profile = new PlayerProfile(userId, name, 4);
			buddyList.addItem(profile);
			if (name != null) {
			    notifyListenersArray(10,
				       new Object[] {name});
			}
		    }
		} else {
		    String userId = el.getString("fromUserID");
		    String name = el.getString("fromUserName");

		    buddyList.removeItem(userId);

		    if (name != null) {
			notifyListenersArray(11,
				       new Object[] {name});
			
		    }
		}
		break;
	    }
	    case 310: {
		String userId = el.getString("fromUserID");
		String name = el.getString("fromUserName");
			    
		// Event 9 passes the sender's id and name to the menu.
		notifyListenersArray(9,
			    new Object[] {userId, name});
		break;
	    }
	    default:
		break;
	    }

	}
    }


    /**
     * Records the error for the running action, then acts on the code and type. The do methods
     * only read errorFlag after their calls return.
     */
    public final void handleError(int code, String message, int type) {
	log("err: " + code);
	errorFlag = true;

	errorCode = code;
	errorMessage = message;
	errorType = type;

	log(code + "   " + message + "    " + type);
		
	// handle connection errors first

	if (errorCode == 988) {
	    // A lost connection is only passed to the menu, and the stored error stays set.
	    BubbleCanvas.snapMenu.onConnectionLost();
	    return;
	}

	// Code 914 raises menu event 12 with no parameters.
	if (errorCode == 914) {	    
	    notifyListenersArray(12,
			       null);

	    return;
	}
    

	// Code 989 is counted as a timeout. Only the second one since the last requested action began
	// ends the session through reportError.
	if (errorCode == 989) {
	    ++timeoutCount;
	    log("!! 989, timeOuts: " + timeoutCount);
			
	    if (timeoutCount >= 2) {
		timeoutCount = 0;

		reportError();
	    }

	    return;
	}

	// During login (1) or account creation (3), code 998 just disconnects. doLogin then finds
	// connection null.
	if (errorCode == 998) {
	    if (this.action == 1
		|| this.action == 3) {
		disconnect();
		return;
	    }
	} 

	// Type 3 is folded into 0 before the switch, so it takes the default branch.
	if (type == 3) {
	    type = 0;
	}

	switch(type) {
	case 1:

	    // Type 1 closes the session and then falls through into the type 2 handling, which reports
	    // the error.
	    action = 0;
	    doCloseSession();
	case 2:
	case 3:		
	    resetState();
	    SpBe.canvas.screenState = 3;
	    reportError();
	    break;
	default:
	    break;
	}
    }


    /**
     * Leaves the queued entries in place. Callers that also want the queue gone call clearQueue as
     * well.
     */
    public final void resetState() {
	action  = 0;
	pendingAction = 0;
	state   = 0;
    }

    /**
     * Each byte is sign-extended, so byte -1 becomes int -1. Exactly count values are copied,
     * starting at each offset.
     */
    private static void copyBytesToInts(byte[] src,
					int ofs_src,
					int[] dest,
					int ofs_dest, 
					int count ) 
    {
	int end = ofs_src + count;

	while (ofs_src < end)
	    dest[ofs_dest++] = src[ofs_src++];
    }

    /**
     * Keeps only the low 8 bits of each int, so 300 becomes 44 and 256 becomes 0.
     */
    private static void copyIntsToBytes(int[] src,
					int ofs_src,
					byte[] dest,
					int ofs_dest, 
					int count ) 
    {
	int end = ofs_src + count;

	while (ofs_src < end)
	    dest[ofs_dest++] = (byte)(src[ofs_src++] & 0xFF);
    }


    /**
     * Turns a split instant message into a menu event: no method gives 13, chatReq gives 5, chall
     * gives 7, and chatEnd gives 6 only with the room screen open. chatRej sets chatRejected and
     * cancels pending requests; any other method is ignored.
     */
    private void handleImMessage(String buddyID, 
				 String username,
				 String method,
				 String fullMessage) {

	
	log("-- IM MESSAGE, meta: " + method + "  text: " + fullMessage);


	int notifyCode = -1;
	Object[] notifyParams = null;

	if(method == null) {
	    notifyCode = 13;
	    notifyParams = new Object[] {buddyID, username, fullMessage}; 
	} else if (method.equals("chatReq")) {
	    notifyCode = 5;
	    notifyParams = new Object[] {buddyID, username, fullMessage};
	} else if (method.equals("chall")) {
	    notifyCode = 7;
	    notifyParams = new Object[] {buddyID, username, fullMessage};	    
	} else if (method.equals("challRej")) {
	    return;
	} else if (method.equals("challAcc")) {
	    return;
	} else if (method.equals("chatRej")) {
	    chatRejected = true;
	    connection.cancelRequests();
	    return;
	} else if (method.equals("chatEnd")) {
	    if (BubbleCanvas.snapMenu.roomScreen != null) {
		notifyCode = 6;
	    } else {
		return;
	    }
	} else {
	    return;
	}

	notifyListenersArray(notifyCode, notifyParams);

    }

    private void handleMatchInfo(String usrID, byte[] data) {

	// Packets shorter than six bytes have no complete settings block and are ignored.
	if (data == null || data.length < 6)
	    return;

	for (int i = 0; i < data.length; ++i) {
	    log("data[" + i + "]: " + data[i] 
		       + " - " + (char)data[i]);
	}



	byte[] settingsBuffer = new byte[5];
	System.arraycopy(data, 1, 
			 settingsBuffer, 0,
			 settingsBuffer.length);


	// Everything after the type byte and the five settings bytes is the sender's name. For
	// example, a 9-byte packet gives a name of 3 characters.
	char[] playerBuff = new char[data.length - settingsBuffer.length - 1];

	for (int i = 0; i < playerBuff.length; ++i) {
	    playerBuff[i] = (char)data[settingsBuffer.length+ i + 1];
	}


	String opponentName = String.valueOf(playerBuff);

	log("OTHER PLAYER: '" 
		       + opponentName + "'");

	
	log("name length : " 
		       + opponentName.length());
	

	log("settings[0]: " + settingsBuffer[0]);
	log("settings[1]: " + settingsBuffer[1]);
	log("settings[2]: " + settingsBuffer[2]);
	log("settings[3]: " + settingsBuffer[3]);
	log("settings[4]: " + settingsBuffer[4]);
	notifyListenersArray(8, 
			       new Object[] {
				   usrID, // buddy id
				   opponentName, // buddy's visual name
				   settingsBuffer // settings
			       });


    }

    /**
     * Handles only instant messages (306) while a challenge is pending. Acceptance or rejection
     * ends the pending state; any other message leaves it waiting.
     */
    private void handleChallengeMessage(Element message) {

	int code = message.getInt("id");
	String fullMsg = message.getString("message");

	if (code == 306) {


	    String[] msg_array = splitOnDollar(fullMsg);

	    String method = msg_array[0];

	    if (method.equals("challRej")) {
		buddyResponse = 2;
	    } else if (method.equals("challAcc")) {
		buddyResponse = 1;
	    } else {
		return; // not the answer: the challenge still waits for it
	    }
	    
	    pendingAction = 0;

	} 
    }

    /**
     * Resolves a pending match-info send when a game packet (117) arrives. Packet 22 reports a
     * declined challenge; packet 21 reports success and answers with this player's level in a
     * ready packet (type 10).
     */
    private void handleGameDataResponse(Element message) {

	int code = message.getInt("id");
	String usrID = message.getString("from");


	    
	if (code == 117) {
	    byte[] data = message.getBytes("gameData");

	    if (data == null || data.length == 0)
		return;

	    if (data[0] == 22) {
		Element response = new Element();

		response.put("success", new Boolean(false));
		response.put("message", Localization.getText(336));
		markAvailable();

		notifyListeners(response);
	    } else if (data[0] == 21) {
		Element response = new Element();
		    
		response.put("success", new Boolean(true));
		response.put("message", "");

		byte weight_classBuf = (byte)PlayerProfile.
		    shared.getLevel();
		
		connection
		    .sendTaggedBinary(new byte[]{10, 
		    weight_classBuf
		    }, usrID);


		notifyListeners(response);
	    } else {
		return;
	    }

	    pendingAction = 0;
 	}
    }

    
    /**
     * Completes a pending buddy request. 303 reports the server's error text, and 309 reports
     * whether the buddy accepted. Both stop the timer and clear pendingAction. 307 and all other
     * ids leave the request pending and notify nobody.
     */
    private void handleBuddyRequestAnswer(Element message) {
	int code = message.getInt("id");
	log("id: " + code);

	Element response;

	switch (code) {
	case 303:
	    response = new Element();
	    response.put("message", message.getString("errorMessage"));
	    response.put("buddyAccepted", new Boolean(false));
	    setTimerRunning(false);
	    break;
	case 307:
	    response = new Element();
	    response.put("message", "Already on friend list");
	    response.put("buddyAccepted", new Boolean(false));
	    return;
	case 309: {
	    String userId = message.getString("fromUserID");
	    String name = message.getString("fromUserName");
	    boolean accepted;
	    String text;

	    if (message.getInt("accepted") == 0) {
		accepted = false;
		text = Localization.getText(339);
	    } else {
		accepted = true;
		text = "";
	    }

	    response = new Element();
	    response.put("message", text);
	    response.put("buddyAccepted", new Boolean(accepted));
	    response.put("id", userId);
	    response.put("name", name);
	    setTimerRunning(false);
	    break;
	}
	default:
	    return;
	}

	notifyListeners(response);
	pendingAction = 0;
    }

    /**
     * Dispatches a game packet on its first byte. Most in-game packet types take effect only while
     * the screen state is 9. Empty or missing data is ignored.
     */
    private void handleGamePacket(Element message) {
	String userId = message.getString("from");
	byte[] data = message.getBytes("gameData");

	if (data == null || data.length == 0)
	    return;

	boolean isActive = SpBe.canvas.screenState
	    == 9;

	switch(data[0]) {
	case 20:
	    handleMatchInfo(userId, data);
	    break;
	case 3:
	    if (isActive) {
                BubbleCanvas.gameData.finishMatch();
	    }
	    break;
	// The grid snapshot needs more than cellCount bytes, since bytes 1 to cellCount are copied
	// after the type byte.
	case 6: {
	    if (isActive 
		&& BubbleCanvas.cpuGridSnapshot != null
		&& data.length > PuzzleGame.cellCount) {

		copyBytesToInts(data, 1,
			        BubbleCanvas.cpuGridSnapshot, 0, PuzzleGame.cellCount);

		BubbleCanvas.updateRowOffset();

		log("OPP BALLS ARANGEMENT: " + data);
	    }
	    break;
	}
	case 7:
	    if (!isActive || data.length < 3)
		break;

	    SpBe.canvas.playAnimation(2, 2);
	    // The two counts are added together. For example, 2 and 3 add 5 entries to the board
	    // history and to shotsCountExtra.
	    SpBe.canvas.playerBoard.prefillHistory(data[1] + data[2]);
	    BubbleCanvas.shotsCountExtra += data[1] + data[2];

	    break;
	    
	case 121:
	    resetWaitFlags();
	    if (isActive) {
		BubbleCanvas.gameData.onOpponentFinished();
	    }
	    break;

	case 122:
	    // The wait flags are cleared first, so a blocked ready wait does not take this packet as
	    // readiness.
	    resetWaitFlags();
	    if (!drawOffered)
		BubbleCanvas.gameData.onRoundAbandoned();
	    else
		drawOffered = false;
	    break;

	case 10:
	    if (data.length < 2)
		break;
	    // Storing the level and setting the ready flags releases waitForOpponentReady, or lets a
	    // later wait skip the waiting.
	    opponentLevel = data[1];
	    signalOpponentReady();
	    break;
	case 23: 
	    // Answers a round-ready packet by resending the local status, which broadcasts a type 24
	    // packet.
	    doSetPresence(PlayerProfile.shared.status, false);
	    break;

	case 24:
	    if (data.length < 2)
		break;
	    handleStatus(userId, data[1]);
	    break;

	case 9:
	    if (isActive) {
		GameData.showConnectionLost();
	    }
	    break;
	default:
	    log("----------- recieved unknow game packet: "
		      + data[0] + " --------------");

	}	    
    }


    /**
     * Rebuilds the static buddy list from the login result. Every buddy starts with status 4 until
     * a presence event updates it.
     */
    private static void loadBuddyList(Vector bList) {		
	
	SnapClient.buddyList = new BuddyList(0);
	SnapClient.buddyList.owner = BubbleCanvas.snapMenu.onlineMenu;
		
	for (int i = 0; i < bList.size(); ++i) {
	    Element buddy = (Element)bList.elementAt(i);
	    PlayerProfile profile = new PlayerProfile();

	    profile.name = buddy.getString("id");
	    profile.setUserName(buddy.getString("name"));
	    profile.status = 4;
	    log("friend: " + profile.userName
		       + "  status: " + profile.status);
	    SnapClient.buddyList.addItem(profile);
	}
    }


    private static void handleStatus(String buddyID, byte status) {
	log("fromID: " + buddyID);
	log("status: " + status);

	if (BubbleCanvas.snapMenu.roomScreen != null) {
	    BubbleCanvas.snapMenu
		.roomScreen.setPlayerStatus(buddyID, status);
	}
    }


    /**
     * Maps a presence event to a buddy status. For example, "available" in this game's class gives
     * 0, "away" in another class gives 3, and "unavailable" gives 4. In other classes, being in a
     * game or in a match mode also forces 3.
     */
    private static void handlePresenceChanged(Element message) {

	String availability = message.getString("availability");

	String userName = message.getString("fromName");
	String userId = message.getString("fromID");

	log("\n====   PRESENCE CHANGED FOR: " 
		       + userName + " id: " + userId);


	String presence = message.getString("presence");
	log("xx: " + presence);

	// The optional fields default to 0 or false when reading them throws.
	int classId = 0;
	try {
	    classId = message.getInt("gameClassID");
	} catch (Exception exc) {
	}

	boolean inGame = false;
	try {
	    inGame = message.getBoolean("inGame");
	} catch (Exception exc) {
	    log("XX: " + exc);
	}



	int rankedGameRoomID = 0;
	try {
	    rankedGameRoomID = message.getInt("matchMode");
	} catch (Exception exc) {
	    log("YY: " +exc);
	}


	int status = 4;

	if (availability.equals("available")) {
	    if (classId == 29555) {
		status = 0;

		message.getString("snapUserID");
		message.getString("fromID");
	    } else {
		status = 2;
	    }
	} else if (availability.equals("away")) {
	    status = classId == 29555
		?  1
		:  3;
	} else if (availability.equals("unavailable")) {
	    status = 4;
	}


	// In other game classes, being in a game or having a positive match mode overrides the mapping
	// with 3.
	if (classId != 29555) {

	    if (inGame == true)
		status = 3;

	    if (rankedGameRoomID > 0)
		status = 3;
	}

	buddyList.setItemState(userId, status);

	if (BubbleCanvas.snapMenu.roomScreen != null)
	    BubbleCanvas.snapMenu.roomScreen.setPlayerPresence(userId, status);
    
	BubbleCanvas.snapMenu.refreshBuddies();
    }


    
    /**
     * Adds the joiner to the open room screen, then resends the local availability according to
     * the shared profile's status.
     */
    private void handlePlayerJoined(Element el) {

	String playerID = el.getString("userID");

	String playerName = el.getString("userName");

	if (BubbleCanvas.snapMenu.roomScreen != null) {
	    PlayerProfile profile = 
		new PlayerProfile(playerID, 
				  playerName, 
				  0);
	    BubbleCanvas.snapMenu.roomScreen.addPlayer(profile);
	}

	PlayerProfile profile = PlayerProfile.shared;

	log("SNAP.onPlayerJoinedRoom, local player has invalid status: " 
		       + profile.status);

	if (profile.status == 0)
	    markAvailable();
	else
	    markBusy();
    }

    
    private static void handlePlayerLeft(Element el) {

	String playerID = el.getString("userID");

	if (BubbleCanvas.snapMenu.roomScreen != null) {
	    BubbleCanvas.snapMenu.roomScreen.onPlayerLeft(playerID);
	}
    }


    /**
     * Splits at the first '$'. For example "challAcc$" gives {"challAcc", ""}. Text without '$'
     * gives an empty method with the whole text, so it matches neither challenge answer.
     */
    private static String[] splitOnDollar(String str) {
	int divPoint = str.indexOf('$');
	if (divPoint == -1)
	    return new String[] {"", str};

	String method = str.substring(0, divPoint);
	String fullMessage = str.substring(divPoint + 1);

	return new String[] {method, fullMessage};
    }


    /**
     * Joins the user id and the five values with commas, for example "u1,3,2,0,1,5".
     */
    private static String encodeChallenge(String userID, 
			  int ballsToWin, byte gameSpeed, byte suddenDeath,
			  byte bobsFrom, byte bobsNow) 
    {

	StringBuffer buff = new StringBuffer();
	buff.append(userID);
	buff.append(",");
	buff.append(String.valueOf(ballsToWin));
	buff.append(",");
	buff.append(String.valueOf(gameSpeed));
	buff.append(",");
	buff.append(String.valueOf(suddenDeath));
	buff.append(",");
	buff.append(String.valueOf(bobsFrom));
	buff.append(",");
	buff.append(String.valueOf(bobsNow));

	return buff.toString();
    }


    /**
     * Runs on the worker inside other actions. It updates the menu and the shared profile, then
     * sends the presence without notifying listeners.
     */
    private void markAvailable() {
	BubbleCanvas.snapMenu.setAvailable(true);
	PlayerProfile.shared.status = 0;

	doSetPresence(0, false);
    }


    private void markBusy() {
	BubbleCanvas.snapMenu.setAvailable(false);
	PlayerProfile.shared.status = 1;

	doSetPresence(1, false);
    }

    /**
     * Like markAvailable, but it goes through requestAction, so it throws if another action is
     * running, and it notifies the listeners when done.
     */
    public final void setAvailableStatus() {
	BubbleCanvas.snapMenu.setAvailable(true);
	PlayerProfile.shared.status = 0;

	actionArg = 0;
	actionFlag = true;
	this.requestAction(100);
    }


    public final void setBusyStatus() {
	BubbleCanvas.snapMenu.setAvailable(false);
	PlayerProfile.shared.status = 1;

	actionArg = 1;
	actionFlag = true;
	this.requestAction(100);
    }


    public final void startWaitingForReady(String other) {
	// Queue and state are cleared first, so requestAction finds state 0 and does not throw.
	clearQueue();

	resetState();
	actionText = other;
	requestAction(101);
    }


    private boolean sendReadyToOpponent(String other) {
	return waitForOpponentReady(other, false);
    }


    /**
     * Sends this player's level as a ready packet (type 10), then waits until opponentReady,
     * opponentDeclined or waitTimedOut becomes true. Only the ready flag counts as success. All
     * wait flags are cleared before returning.
     */
    private boolean waitForOpponentReady(String other, boolean notify) {
	new Element();

	byte weight_classBuf = (byte)PlayerProfile.
	    shared.getLevel();

	log("============ sendGamePacket(SNAP_MSG_ROUND_READY) START : "
		       + other);

	connection
	    .sendTaggedBinary(new byte[]{10, 
	    weight_classBuf
	    }, other);
		    
	log("============ sendGamePacket ENDED : "
		       + other);

	if (errorFlag) {
	    connection.refreshSession();
	    return false;
	}



	boolean ready;

	waitStartTime = System.currentTimeMillis();

       	// If the opponent's ready packet arrived before this wait began, signalOpponentReady has
       	// already set readyPreset, and the wait is skipped.
       	if (!readyPreset) {
	    // wait until the opponent answers, declines or 45 s pass
	    while (!opponentReady 
		   && !opponentDeclined
		   && !waitTimedOut) 
		{
		Thread.yield();

		// The 45-second limit is measured from when the ready packet was sent.
		if (System.currentTimeMillis() - waitStartTime >= 45000L) {
		    waitTimedOut = true;
		}
	    }


	    if (opponentDeclined) ready = false;
	    else if (waitTimedOut) ready = false;
	    else ready = true;
	    
	} else {
	    readyPreset = false;
	    ready = true;
	}


	resetWaitFlags();

	if (notify)
	    notifyListeners(new Boolean(ready));
	    
	return ready;	
    }
	

    /**
     * Clears all wait flags, so that a ready, decline or timeout from an earlier round cannot end
     * the next wait early.
     */
    private void resetWaitFlags() {
	opponentReady = false;
	opponentDeclined = false;
	waitTimedOut = false;
	readyPreset = false;
    }

    /**
     * Sets both flags, so a wait already in progress ends and a wait not yet started is skipped.
     */
    private void signalOpponentReady() {
	opponentReady = true;
	readyPreset = true;
    }


    /**
     * Wait flags shared between the waiting worker loop and the code that handles incoming
     * packets.
     */
    public boolean opponentDeclined = false;
    public boolean opponentReady    = false;
    public boolean waitTimedOut     = false;
    public boolean readyPreset = false;
    public long waitStartTime;
    

    /**
     * Outcome of the last sent challenge: 0 while waiting, 1 accepted, 2 rejected.
     */
    public int buddyResponse;
}
