/*
 * Client that sends numbered requests to a server and hands replies, errors and polled events to
 * registered listeners. Each public API method builds a RequestBuilder with a request code, a
 * session id and numbered params. sendRequestAndWait wraps its UTF-8 query string in a Response,
 * queues it in pendingRequests and submits it to the TaskScheduler, then blocks until that
 * Response appears in completedRequests; a non-zero errorCode is reported to listeners with a
 * class. addListener starts a thread that runs the keepalive loop in run while a session id exists
 * and passes callbacks to each listener. disconnect stops that loop, cancels scheduled tasks and
 * wakes waiting callers through cancelRequests.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

/**
 * This is the main "connection manager" class that connects to Snap Mobile
 * servers and communicates with it
 */
public final class SnapMobileClient implements Runnable, Callback {

    /**
     * Filled from the login reply and cleared by logout or by a session-class error. It is the
     * session for ranking, statistics, item, record, callback-ack and close requests, and the
     * keepalive falls back to it when snapSessionId is null.
     */
    private String impsSessionId;
    /**
     * Filled from the login reply and cleared with impsSessionId. It is the session for chat,
     * buddy, group, status and most other requests, and the keepalive prefers it. While both ids
     * are null, run only idles.
     */
    private String snapSessionId;
    /**
     * Volatile because the polling thread reads it in run while addListener and disconnect write
     * it from other threads.
     */
    private volatile boolean running;
    /**
     * The polling thread. While it is non-null, addListener starts no new one; disconnect nulls it
     * so the next addListener can start a fresh loop.
     */
    private Thread worker;
    /**
     * Sent as param 1 of each keepalive; initialize sets it to 1.
     */
    private int cursor;
    /**
     * After a 755 error, run waits for the rest of this interval in milliseconds, or the rest of
     * 20000 ms when the value is -1.
     */
    public int pollInterval; // seconds between keepalives, -1 for the default
    /**
     * Sent as param 3 of each keepalive; initialize sets it to -1.
     */
    private int pollOffset;
    /**
     * Sent as param 14 of login. It comes from the SNAP-Mobile-SKU setting or from the explicit
     * constructor argument.
     */
    private int sku;
    /**
     * Holds the last non-200 code passed to handleErrorCode, or -1 for none. run reads and resets
     * it through takeErrorCode after a keepalive that returned no callbacks.
     */
    private int pendingErrorCode;    
    /**
     * Responses submitted but not yet finished, guarded by their own monitor. cancelRequests moves
     * every entry to completedRequests with error 998.
     */
    public final Vector pendingRequests = new Vector(); // of Response
    /**
     * Finished Responses waiting to be picked up by their caller in sendRequestAndWait. Its
     * monitor is also the wait and notify point for those callers. cancelRequests locks this
     * before pendingRequests.
     */
    public final Vector completedRequests = new Vector(); // of Response
    /**
     * initialize sets this before sending request code 0. The reply to that request then comes
     * back as an empty Element: it is not parsed, and no error from it is reported.
     */
    private boolean skipInitialReply; // set until the reply to the initial request has been skipped
    /**
     * Held around building and awaiting each keepalive, so only one is in flight at a time. It is
     * separate from the object monitor taken by the synchronized API methods, so a poll does not
     * wait for them.
     */
    private final Object keepAliveLock = new Object(); // guards keepalive requests
    /**
     * closeSession takes this lock instead of the object monitor. A close can therefore be sent
     * while a synchronized API call still holds the monitor and waits for its reply.
     */
    private final Object sessionLock = new Object(); // guards the close session request

    static {
        String[] schemes = {"http", "tcp"};
    }

    /**
     * Starts at 0, so the first 989 is reported, because the current time is far more than 10000
     * ms past zero.
     */
    private long lastErrorTime = 0; // time of the last reported 989 warning

    /**
     * Created once in initialize with this client as its callback. Every Response is submitted to
     * it, and disconnect reaches into its connectors and pendingTasks.
     */
    private TaskScheduler scheduler = null;

    /**
     * Codes here get error class 1, unless a later check in handleErrorCode assigns another class.
     */
    private static final int[] transientErrorCodes = {
        700, 800, 801, 802, 803, 810, 811, 820, 825, 900, 901, 902, 903, 950, 951, 952, 953, 954, 961
    };
    /**
     * Codes here get error class 2, and both session ids are cleared. run then idles, and later
     * requests carry a null session.
     */
    private static final int[] sessionErrorCodes = {
        702, 703, 706, 707, 714, 732, 733, 734, 739, 740, 741, 758, 770, 771, 772
    };
    /**
     * The monitor of this Vector guards adding, removing and every dispatch of errors and events.
     * addListener also uses it to start the polling thread at most once.
     */
    public final Vector listeners = new Vector(); // of SnapClient subscribers
    /**
     * A value from 0 to 15, copied into the keyIndex of every request and passed to ResponseParser
     * with each reply.
     */
    private int nonce;

    /**
     * Resets all client state, creates the scheduler and sends request code 0. The scheduler must
     * exist and skipInitialReply must be set before that send, because sendRequestAndWait submits
     * to the scheduler and tests the flag. The constructor blocks until this first request
     * completes or is cancelled.
     */
    private void initialize(int sku) {
        // The mask keeps the low four bits, so even a negative nextInt gives a value from 0 to 15.
        nonce = new Random(
            System.currentTimeMillis()).nextInt() & 0xF;
        this.sku = sku;
        cursor = 1;
        pollInterval = -1;
        pollOffset = -1;
        running = false;
        pendingErrorCode = -1;
        pendingRequests.removeAllElements();
        completedRequests.removeAllElements();
        if (scheduler == null) {
            scheduler = new TaskScheduler(this);
        }
        skipInitialReply = true;
        // This runs before any listener exists, so no polling thread is running yet. The call
        // returns once the Response shows up in completedRequests.
        sendRequest(new RequestBuilder(0));
    }

    /**
     * Fills in defaults only for settings that are absent: host localhost and SKU -1.
     * Integer.parseInt throws NumberFormatException if the stored SKU is not an integer.
     */
    public SnapMobileClient() throws NumberFormatException {
        Settings prefs = Settings.getInstance();
        prefs.putIfAbsent("SNAP-Mobile-Host", "localhost");
        prefs.putIfAbsent("SNAP-Mobile-SKU", "-1");
        initialize(Integer.parseInt(prefs.get("SNAP-Mobile-SKU")));
    }

    /**
     * Overwrites host, SKU, port and protocol in Settings with the given values, then initializes
     * with the same SKU.
     */
    public SnapMobileClient(String host, int port, String protocol, int sku, boolean ignored) {
        Settings prefs = Settings.getInstance();
        prefs.put("SNAP-Mobile-Host", host);
        prefs.put("SNAP-Mobile-SKU", String.valueOf(sku));
        prefs.put("SNAP-Mobile-Port", String.valueOf(port));
        prefs.put("SNAP-Mobile-Protocol", protocol);
        initialize(sku);
    }

    /**
     * A listener already present is not added a second time. Adding the listener and starting the
     * thread happen under one lock, so two concurrent calls cannot both start a polling thread.
     */
    public final void addListener(SnapClient listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
            if (!running && worker == null) {
                running = true;
                worker = new Thread(this);
                worker.start();
                Thread.yield(); // give threads a chance to catch up with parent
            }
        }
    }

    /**
     * The polling thread keeps running after the last listener is removed; it just sleeps in 500
     * ms steps until listeners is non-empty again.
     */
    public final void removeListener(SnapClient listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }

    /**
     * Synchronized read-and-reset, so run sees each stored code at most once.
     */
    private synchronized int takeErrorCode() {
        int result = pendingErrorCode;
        pendingErrorCode = -1;
        return result;
    }

    /**
     * Assigns the class in order: tables first, then the ranges, and later matches override
     * earlier ones. For example, 803 gives class 1; 702 gives class 2 and clears both sessions;
     * 404 or 998 gives class 3; 988 gives class 4; 755 matches nothing and stays class 0. Every
     * listener then gets the code, message and class through handleError on the calling thread.
     */
    void handleErrorCode(int errorCode, String errorMessage) {
        // 200 is success and is not reported
        if (errorCode == 200) {
            return;
        }
        // Stored before any early return, so even a 989 that is suppressed below still reaches run
        // through takeErrorCode.
        pendingErrorCode = errorCode;
        int errorClass = 0;

        for (int i = 0; i < transientErrorCodes.length; i++) {
            if (errorCode == transientErrorCodes[i]) {
                errorClass = 1;
                break;
            }
        }

        for (int i = 0; i < sessionErrorCodes.length; i++) {
            if (errorCode == sessionErrorCodes[i]) {
                errorClass = 2;
                impsSessionId = null;
                snapSessionId = null;
                break;
            }
        }

        if ((errorCode >= 300 && errorCode < 600) || (errorCode > 990)) {
            errorClass = 3;
        }

        // implicit connectivity management error
        if (errorCode > 980 && errorCode < 990) {
            // report 989 warnings at most once every 10 seconds
            if (errorCode == 989) {
                // With reports at 0 ms, 4000 ms and 10000 ms, the first and third are delivered
                // and the second returns without notifying anyone.
                long now = System.currentTimeMillis();
                if (now - lastErrorTime < 10000) {
                    return;
                }
                lastErrorTime = now;
            }
            errorClass = 4;
        }
        // Listeners are called while holding the listeners lock, so a listener added or removed
        // meanwhile waits until the loop ends.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ((SnapClient)listeners.elementAt(i)).handleError(
                    errorCode, errorMessage, errorClass);
            }
        }
    }

    // ********************************************************************
    // Thread-synchronous Snap Mobile API
    // ********************************************************************
    private Element sendRequest(RequestBuilder packet) {
        // Any exception from the round trip is reported as 998 and turns into a fresh empty
        // Element. Only sendKeepAlive uses sendRequestAndWait directly to get exceptions.
        packet.keyIndex = nonce;
        Element result = new Element();
        try {
            result = sendRequestAndWait(packet);
        } catch (Exception ex) {
            handleErrorCode(998, "NetworkInterruptedError");
        }
        return result;
    }

    private Element sendRequestAndWait(RequestBuilder packet
    ) throws Exception {
        Element result = new Element();
        Object sessionKey;
        // A request without a session id is keyed to this client object instead.
        if ((sessionKey = packet.sessionId) == null) {
            sessionKey = this;
        }
        Response response = new Response(sessionKey,
            packet.toQueryString().getBytes("UTF-8"));
        long flags = RequestBuilder.flagsFor(packet.requestCode);
        // A flags value of -1 means the request code has no flags, which gives no short timeout.
        // Otherwise, bit 0x800 selects the short timeout.
        response.shortTimeout = flags != -1 && (flags & 0x800) != 0;
        long retryFlags = RequestBuilder.flagsFor(packet.requestCode);
        // The request is retryable unless bit 0x400 is set. For example, flags of -1 or 0x800
        // allow a retry, but 0x400 does not.
        response.retryable = retryFlags == -1 ||
            (retryFlags & 0x400) == 0; // check if retryable
        // The request is queued before it is submitted, so cancelRequests can find and finish it
        // even if the scheduler has not run it yet.
        synchronized (pendingRequests) {
            pendingRequests.addElement(response);
        }
        scheduler.submit(response);

        synchronized (completedRequests) {
            // The loop repeats because notifyAll wakes every waiter. Each waiter goes back to
            // waiting until its own Response is present, and removes only that one.
            while (!completedRequests.contains(response)) {
                completedRequests.wait();
            }
            completedRequests.removeElement(response);
        }
        if (skipInitialReply && packet.requestCode == 0) {
            skipInitialReply = false; // the reply to the initial request is not parsed
            return result;
        }
        // extract response body or status code
        if (response.errorCode == 0) {
            result = ResponseParser.parseResponse(packet.requestCode, this.nonce,
                new String(response.response, "UTF-8"));
        } else if (packet.requestCode == 3 && response.errorCode == 999) {
            throw response.error; // the poll given up after the retry window: run() reports the lost connection
        } else {
            // A transport failure becomes errorCode and errorMessage entries. A cancelled request,
            // for example, yields 998 with the message "java.lang.InterruptedException cancelled".
            result.put("errorCode", new Integer(response.errorCode));
            result.put("errorMessage", 
                (response.error != null) ? (response.error.getClass().getName() +
                " " + response.error.getMessage()) : "NetworkInterruptedError");
        }
        Integer ec;
        if (result != null && ((ec = (Integer)result.get("errorCode")) == null
            || ((ec.intValue() < 300 || ec.intValue() >= 600) && ec.intValue() <= 980))) {
            // the time of a successful reply is read but not kept
            System.currentTimeMillis();
        }
        // Errors from the transport and from the parsed body both go through handleErrorCode here,
        // with an empty message when none is given.
        Integer errorCode = (Integer)result.get("errorCode");
        String errorResponse = (String)result.get("errorMessage");
        if (errorResponse == null) {
            errorResponse = "";
        }
        if (errorCode != null) {
            handleErrorCode(errorCode.intValue(), errorResponse);
        }
        return result;
    }

    /**
     * Uses loginType 1 so the buddy list stays in the reply and param 9 is sent. No display name,
     * imi, user agent, session password or language is given, so the language falls back to en_US.
     */
    public final synchronized Element login(String imsUserName,
        String password, int gameClassId, String clientInfo) {
        return loginFull(imsUserName, password, null, null, gameClassId, null, null,
            -1, 1, clientInfo,
            0, false, null);
    }

    private synchronized Element loginFull(String imsUserName,
        String password, String name, String imi, int gameClassId,
        String snapUserName, String sessionPassword,
        int cacheIncrement, int loginType, String clientInfo,
        int mobileStatus, boolean includeBuddyList, String language) {
        // Params are placed by fixed index. For those set by setParam, a null value is passed as
        // it is and not skipped here.
        RequestBuilder packet = new RequestBuilder(1);
        packet.clientVersion = "1.4.4";
        packet.setParam(1, imsUserName);
        packet.setParam(2, password);
        packet.setParam(3, name);
        packet.setParam(4, imi);
        packet.setParam(5, gameClassId);
        String useragent = null;
        // A user agent is sent only when a name is given, prefixed with a comma. For example,
        // "bob" becomes ",bob".
        if (snapUserName != null) {
            useragent = "," + snapUserName;
        }
        packet.setParam(6, useragent);
        packet.setParam(7, sessionPassword);
        packet.setParam(8, cacheIncrement);
        if (loginType == 1) {
            packet.setParam(9, 1);
        }
        setSignedParam(packet, 10, clientInfo);
        packet.setParam(11, mobileStatus);
        if (includeBuddyList) {
            packet.setParam(12, 1);
        }
        if (language == null) {
            language = "en_US"; // default language
        }
        packet.setParam(13, language);
        packet.setParam(14, sku);
        // invoke login
        Element response = sendRequest(packet);
        if (loginType != 1) {
            response.remove("buddyList");
        }
        response.getString("webSessionID"); // ignore websession id
        impsSessionId = response.getString("impsSessionID");
        snapSessionId = response.getString("snapSessionID");
        return response;
    }

    /**
     * The finally block clears both session ids and disconnects, even when the request fails, so
     * polling stops and waiting callers are woken.
     */
    public final synchronized Element logout() {
        RequestBuilder logout = newRequestPacket(2, snapSessionId);
        try {
            return sendRequest(logout);
        } finally {
            impsSessionId = null;
            snapSessionId = null;
            disconnect();
        }
    }

    /**
     * Unlike sendRequest, this passes exceptions to run, which tells a lost connection
     * (IOException, 989) apart from other failures (988). Only this method sets params 1 to 3 from
     * the poll state.
     */
    private Element sendKeepAlive(int newCursor, int nextKeepalive, int nextOffset
    ) throws Exception {
        Element response;
        synchronized (keepAliveLock) {
            RequestBuilder request = newRequestPacket(3,
                (snapSessionId != null) ? snapSessionId : impsSessionId);
            request.keyIndex = nonce;
            request.setParam(1, newCursor);
            request.setParam(2, nextKeepalive);
            request.setParam(3, nextOffset);
            response = sendRequestAndWait(request);
        }
        return response;
    }

    /**
     * Param 11 is sent only when invitationStatus is 1. The additional information goes through
     * setSignedParam.
     */
    public final synchronized Element sendBuddyUpdate(
        String imsUserName, String friendlyName, int isMobile,
        int isMobileOnly, String phoneNumber, String friendlyStatus,
        int blocked, int hasRealMobileNumber, int carrier,
        int invitationStatus, int isPhoneInput, int autoRelogin,
        String additionalInformation, int cacheIncrement) {
        RequestBuilder buddyUpdate = newRequestPacket(5, snapSessionId);
        buddyUpdate.setParam(1, imsUserName);
        buddyUpdate.setParam(2, friendlyName);
        buddyUpdate.setParam(3, isMobile);
        buddyUpdate.setParam(4, isMobileOnly);
        buddyUpdate.setParam(5, phoneNumber);
        buddyUpdate.setParam(6, friendlyStatus);
        buddyUpdate.setParam(7, blocked);
        buddyUpdate.setParam(8, hasRealMobileNumber);
        buddyUpdate.setParam(9, carrier);
        buddyUpdate.setParam(10, invitationStatus);
        if (invitationStatus == 1) {
            buddyUpdate.setParam(11, isPhoneInput);
        }
        buddyUpdate.setParam(12, autoRelogin);
        setSignedParam(buddyUpdate, 13, additionalInformation);
        buddyUpdate.setParam(14, cacheIncrement);
        return sendRequest(buddyUpdate);
    }

    /**
     * Same as the detailed form, with no second or third filter and no region fields.
     */
    public final synchronized Element sendRankingAroundUser(
        int gameClassId, String stat, String userName, int countBefore,
        int countAfter, String filterName1, String filterValue1) {
        return sendRankingAroundUserDetail(gameClassId,
            stat, userName, countBefore, countAfter, filterName1, filterValue1,
            null, null, null, null, null, null, null);
    }

    public final synchronized Element sendRankingAroundUserDetail(
        int gameClassId, String stat, String userName,
        int countBefore, int countAfter, String filterName1, String filterValue1, String filterName2,
        String filterValue2, String filterName3, String filterValue3,
        String regionName, String regionCounty, String regionPostalCode
    ) {
        RequestBuilder packet = newRequestPacket(313, impsSessionId);
        packet.setParam(1, gameClassId);
        packet.setParam(2, stat);
        packet.setParam(3, userName);
        packet.setParam(4, countBefore);
        packet.setParam(5, countAfter);
        // Each filter pair is sent only when its name is non-null, at fixed indexes. With only
        // filter 3 given, params 6 to 9 are absent and params 10 and 11 carry it.
        if (filterName1 != null) {
            packet.setParam(6, filterName1);
            packet.setParam(7, filterValue1);
        }
        if (filterName2 != null) {
            packet.setParam(8, filterName2);
            packet.setParam(9, filterValue2);
        }
        if (filterName3 != null) {
            packet.setParam(10, filterName3);
            packet.setParam(11, filterValue3);
        }
        packet.setParam(12, regionName);
        packet.setParam(13, regionCounty);
        packet.setParam(14, regionPostalCode);
        return sendRequest(packet);
    }

    public final synchronized Element sendTypingNotice(String sender) {
        RequestBuilder typingNotice = newRequestPacket(125, snapSessionId);
        typingNotice.setParam(1, sender);
        return sendRequest(typingNotice);
    }

    /**
     * A null session is allowed; sendRequestAndWait then keys the Response to this client.
     */
    private static RequestBuilder newRequestPacket(int requestCode,
        String session) {
        RequestBuilder newRequest = new RequestBuilder(requestCode);
        newRequest.sessionId = session;
        return newRequest;
    }

    /**
     * A null value becomes empty, so the param carries just the prefix. For example, "abc" is sent
     * as "SM2.0.1,abc".
     */
    private static void setSignedParam(RequestBuilder packet,
        int key, String value) {
        if (value == null) {
            value = "";
        }
        packet.setParam(key,
            "SM2.0.1," + value);
    }

    public final synchronized Element sendChatMessage(
        String recipient, String inputStatus, int upperOffset,
        int totalLength, int fontFace, int fontColor, int fontSize,
        int fontAttributes, String sender, int incomingMessageType) {
        RequestBuilder chat = newRequestPacket(6, snapSessionId);
        chat.setParam(1, recipient);
        chat.setParam(2, inputStatus);
        chat.setParam(3, upperOffset);
        chat.setParam(4, totalLength);
        chat.setParam(5, fontFace);
        chat.setParam(6, fontColor);
        chat.setParam(7, fontSize);
        chat.setParam(8, fontAttributes);
        setSignedParam(chat, 9, sender);
        chat.setParam(10, incomingMessageType);
        return sendRequest(chat);
    }

    public final synchronized Element refreshSession() {
        return sendRequest(newRequestPacket(7, snapSessionId));
    }

    /**
     * Not synchronized on this client; see sessionLock. The reply Element is discarded, and any
     * error is still reported to listeners.
     */
    public final void closeSession() {
        RequestBuilder closeSessionRequest = newRequestPacket(9, impsSessionId);
        synchronized (sessionLock) {
            sendRequest(closeSessionRequest);
        }
    }

    public final synchronized Element sendSubscribe(
        String otmClientId, String conversationClientId) {
        RequestBuilder subscribe = newRequestPacket(109, snapSessionId);
        subscribe.setParam(1, otmClientId);
        subscribe.setParam(2, conversationClientId);
        return sendRequest(subscribe);
    }

    public final synchronized Element sendUnsubscribe(
        String otmClientId, String conversationClientId) {
        RequestBuilder unsubscribe = newRequestPacket(135, snapSessionId);
        unsubscribe.setParam(1, otmClientId);
        unsubscribe.setParam(2, conversationClientId);
        return sendRequest(unsubscribe);
    }

    public final synchronized Element sendGroupAction(
        String clientId, String action,
        int subscriptionkeepAlive,
        int languagePreference,
        int recencyCounters) {
        RequestBuilder groupAction = newRequestPacket(116, snapSessionId);
        groupAction.setParam(1, clientId);
        groupAction.setParam(2, action);
        groupAction.setParam(3, subscriptionkeepAlive);
        groupAction.setParam(4, languagePreference);
        groupAction.setParam(5, recencyCounters);
        return sendRequest(groupAction);
    }

    public final synchronized Element sendGroupJoin(String groupName,
        String clientParticipantId) {
        RequestBuilder groupJoin = newRequestPacket(117, snapSessionId);
        groupJoin.setParam(1, groupName);
        groupJoin.setParam(2, clientParticipantId);
        return sendRequest(groupJoin);
    }

    public final synchronized Element sendGroupLeave() {
        RequestBuilder groupLeave = newRequestPacket(118, snapSessionId);
        return sendRequest(groupLeave);
    }

    public final synchronized Element sendGroupRename(String groupName,
        String topic) {
        RequestBuilder groupName_request = newRequestPacket(119, snapSessionId);
        groupName_request.setParam(1, groupName);
        groupName_request.setParam(2, topic);
        return sendRequest(groupName_request);
    }

    public final synchronized Element sendCancelPending() {
        RequestBuilder cancelPending = newRequestPacket(126, snapSessionId);
        return sendRequest(cancelPending);
    }

    public final synchronized Element sendStatus(String activeStatus,
        String idleStatus, int mobileStatus) {
        RequestBuilder status = newRequestPacket(121, snapSessionId);
        status.setParam(1, activeStatus);
        status.setParam(2, idleStatus);
        status.setParam(3, mobileStatus);
        return sendRequest(status);
    }

    public final synchronized Element sendPeerRequest(String peer) {
        RequestBuilder peerRequest = newRequestPacket(127, snapSessionId);
        peerRequest.setParam(1, peer);
        return sendRequest(peerRequest);
    }

    public final synchronized Element sendSettingChange(
        String operationId, int operationOrigin) {
        RequestBuilder settingChange = newRequestPacket(129, snapSessionId);
        settingChange.setParam(1, operationId);
        settingChange.setParam(2, operationOrigin);
        return sendRequest(settingChange);
    }

    /**
     * Sends the bytes with a null tags param.
     */
    public final synchronized Element sendBinary(byte[] message) {
        return sendTaggedBinary(message, null);
    }

    public final synchronized Element sendTaggedBinary(
        byte[] bytes, String tags) {
        RequestBuilder binaryPacket = newRequestPacket(132, snapSessionId);
        binaryPacket.setParam(1, bytes);
        binaryPacket.setParam(2, tags);
        return sendRequest(binaryPacket);
    }

    /**
     * Built without a session id, so the Response is keyed to this client. Param 9 is not set, and
     * the backup address goes in param 10.
     */
    public final synchronized Element sendRegistration(String imsUserName,
        String password, String firstName, String lastName, String date_of_birth,
        String sex, String city, String postalCode, String backupAddress) {
        RequestBuilder newAccountRequest = new RequestBuilder(202);
        newAccountRequest.setParam(1, imsUserName);
        newAccountRequest.setParam(2, password);
        newAccountRequest.setParam(3, firstName);
        newAccountRequest.setParam(4, lastName);
        newAccountRequest.setParam(5, date_of_birth);
        newAccountRequest.setParam(6, sex);
        newAccountRequest.setParam(7, city);
        newAccountRequest.setParam(8, postalCode);
        newAccountRequest.setParam(10, backupAddress);
        return sendRequest(newAccountRequest);
    }

    /**
     * Sent on the IMPS session, not the Snap session.
     */
    public final synchronized Element sendCallbackAck(
        String operationClientId, String successCode) {
        RequestBuilder acknowledgeCallbackRequest = newRequestPacket(303, impsSessionId);
        acknowledgeCallbackRequest.setParam(1, operationClientId);
        acknowledgeCallbackRequest.setParam(2, successCode);
        return sendRequest(acknowledgeCallbackRequest);
    }

    public final synchronized Element sendRecordUpdate(
        int recordType, String recordHistoryId) {
        RequestBuilder updateRecordRequest = newRequestPacket(305, impsSessionId);
        updateRecordRequest.setParam(1, recordType);
        setSignedParam(updateRecordRequest, 2, recordHistoryId);
        return sendRequest(updateRecordRequest);
    }

    public final synchronized Element sendProfileUpdate(String inputStatus,
        String sourceId) {
        RequestBuilder profileUpdate = newRequestPacket(306, snapSessionId);
        profileUpdate.setParam(1, inputStatus);
        profileUpdate.setParam(2, sourceId);
        return sendRequest(profileUpdate);
    }

    public final synchronized Element sendGetItem(String user) {
        RequestBuilder getItemRequest = newRequestPacket(307, impsSessionId);
        getItemRequest.setParam(1, user);
        return sendRequest(getItemRequest);
    }

    public final synchronized Element sendDeleteItem(String user) {
        RequestBuilder deleteItemRequest = newRequestPacket(308, impsSessionId);
        deleteItemRequest.setParam(1, user);
        return sendRequest(deleteItemRequest);
    }

    public final synchronized Element sendRemoveItem(String user) {
        RequestBuilder removeItemRequest = newRequestPacket(309, impsSessionId);
        removeItemRequest.setParam(1, user);
        return sendRequest(removeItemRequest);
    }

    /**
     * Same as the detailed form, with only the first filter and no location fields.
     */
    public final synchronized Element sendTopRanking(int gameClassId, String stat,
        int count, String filterName1, String filterValue1) {
        return sendTopRankingDetail(gameClassId, stat, count,
            filterName1, filterValue1, null, null, null, null, null, null, null);
    }

    public final synchronized Element sendTopRankingDetail(
        int gameClassId, String stat, int count, String filterName1, String filterValue1,
        String filterName2, String filterValue2, String filterName3, String filterValue3,
        String street, String destinationCity, String destinationCountry
    ) {
        RequestBuilder packet = newRequestPacket(312, impsSessionId);
        packet.setParam(1, gameClassId);
        packet.setParam(2, stat);
        packet.setParam(3, count);
        if (filterName1 != null) {
            packet.setParam(4, filterName1);
            packet.setParam(5, filterValue1);
        }
        if (filterName2 != null) {
            packet.setParam(6, filterName2);
            packet.setParam(7, filterValue2);
        }
        if (filterName3 != null) {
            packet.setParam(8, filterName3);
            packet.setParam(9, filterValue3);
        }
        packet.setParam(10, street);
        packet.setParam(11, destinationCity);
        packet.setParam(12, destinationCountry);
        return sendRequest(packet);
    }

    /**
     * Same as the detailed form, with only the first filter and null for the last three fields.
     */
    public final synchronized Element sendStatisticsQuery(int gameClassId,
        String stat, String userId, String filterName1, String filterValue1) {
        return sendStatisticsQueryDetail(
            gameClassId, stat, userId,
            filterName1, filterValue1,
            null, null, null, null, null, null, null);
    }

    private synchronized Element sendStatisticsQueryDetail(int gameClassId,
        String stat, String userId, String filterName1, String filterValue1,
        String filterName2, String filterValue2, String filterName3, String filterValue3,
        String maxOffset, String fromContext, String location
    ) {
        RequestBuilder packet = newRequestPacket(314, impsSessionId);
        packet.setParam(1, gameClassId);
        packet.setParam(2, stat);
        packet.setParam(3, userId);
        if (filterName1 != null) {
            packet.setParam(4, filterName1);
            packet.setParam(5, filterValue1);
        }
        if (filterName2 != null) {
            packet.setParam(6, filterName2);
            packet.setParam(7, filterValue2);
        }
        if (filterName3 != null) {
            packet.setParam(8, filterName3);
            packet.setParam(9, filterValue3);
        }
        packet.setParam(10, maxOffset);
        packet.setParam(11, fromContext);
        packet.setParam(12, location);
        return sendRequest(packet);
    }

    public final synchronized Element sendStatisticsUpdate(int gameClassId, String name1,
        String value1, String name2, String value2,
        String name3, String value3, String name4, String value4) {
        return sendStatisticsUpdateDetail(
            gameClassId, name1, value1, name2, value2,
            name3, value3, name4, value4,
            null, null, null, null, null, null, null, null, null, null, null,
            null);
    }

    /**
     * Pair k uses params 2k and 2k+1, and pairs 2 to 10 are sent only when their name is non-null.
     * For example, name5 goes to params 10 and 11. The first pair is always set.
     */
    private synchronized Element sendStatisticsUpdateDetail(
        int gameClassId, String name1, String value1, String name2,
        String value2, String name3, String value3,
        String name4, String value4, String name5, String value5,
        String name6, String value6, String name7, String value7,
        String name8, String value8, String name9,
        String value9, String name10, String value10) {
        RequestBuilder packet = newRequestPacket(315, impsSessionId);
        packet.setParam(1, gameClassId);
        packet.setParam(2, name1);
        packet.setParam(3, value1);
        if (name2 != null) {
            packet.setParam(4, name2);
            packet.setParam(5, value2);
        }
        if (name3 != null) {
            packet.setParam(6, name3);
            packet.setParam(7, value3);
        }
        if (name4 != null) {
            packet.setParam(8, name4);
            packet.setParam(9, value4);
        }
        if (name5 != null) {
            packet.setParam(10, name5);
            packet.setParam(11, value5);
        }
        if (name6 != null) {
            packet.setParam(12, name6);
            packet.setParam(13, value6);
        }
        if (name7 != null) {
            packet.setParam(14, name7);
            packet.setParam(15, value7);
        }
        if (name8 != null) {
            packet.setParam(16, name8);
            packet.setParam(17, value8);
        }
        if (name9 != null) {
            packet.setParam(18, name9);
            packet.setParam(19, value9);
        }
        if (name10 != null) {
            packet.setParam(20, name10);
            packet.setParam(21, value10);
        }
        return sendRequest(packet);
    }

    /**
     * Polling loop of the worker thread. Each pass either idles, sends one keepalive and
     * dispatches its callbacks, or sleeps after an error. Exceptions are reported and the loop
     * goes on until running is false.
     */
    public final void run() {
        long lastKeepAlive = 0;
        int errorCode;
        Element result;
        Vector events;
        boolean inProcessServerError = false;
        boolean inProcessingEvents = false;
        while (running) {
            try {
                // idle while there is no session or no listener
                if ((snapSessionId == null && impsSessionId == null) ||
                    listeners.isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                long now = System.currentTimeMillis();
                lastKeepAlive = now;
                // A failed keepalive has already gone through handleErrorCode inside
                // sendRequestAndWait, which leaves its code for takeErrorCode. An empty callbacks
                // vector still takes this branch: no listener is called, and the next keepalive is
                // sent at once.
                if ((result = sendKeepAlive(cursor, pollInterval, pollOffset)) != null &&
                    (events = result.getVector("callbacks")) != null) {
                    // process call back messages
                    for (int i = 0; i < events.size(); i++) {
                        Element callback = ((Element)events.elementAt(i));
                        // Only callbacks with id 303 and a non-200 errorCode are reported as
                        // errors. The flag marks this phase for the 988 message below.
                        if (callback.getInt("id") == 303) {
                            if (callback.getInt("errorCode") != 200) {
                                inProcessServerError = true;
                                handleErrorCode(
                                    callback.getInt("errorCode"), callback.getString("errorMessage"));
                                inProcessServerError = false;
                            }
                        }
                    }
                    // notify listeners only if there are events
                    synchronized (listeners) {
                        if (!events.isEmpty()) {
                            // dispatch events
                            for (int i = 0; i < listeners.size(); i++) {
                                // The flag stays true if a listener throws, so the 988 message
                                // shows that event dispatch failed.
                                inProcessingEvents = true;
                                ((SnapClient)listeners.elementAt(i)).handleEvents(events);
                                inProcessingEvents = false;
                            }
                        }
                    }
                } else {
                    // 803: poll again at once; 755: wait for the rest of the poll interval
                    if ((errorCode = takeErrorCode()) == 803) {
                        continue;
                    }
                    // For 755 with pollInterval 30, when the keepalive took 2000 ms, the sleep is
                    // max(30000 - 2000, 1000) = 28000 ms. With pollInterval -1, the base is 20000
                    // ms. Any other code sleeps 500 ms.
                    int errorSleepTime =
                        (errorCode == 755) ? Math.max(((pollInterval == -1) ? 20000 : pollInterval * 1000) -
                        (int)(System.currentTimeMillis() - now), 1000) : 500;
                    try {
                        Thread.sleep(errorSleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException ex) {
                // Goes through the 989 throttle in handleErrorCode, so lost-connection warnings
                // reach listeners at most once per 10 seconds.
                handleErrorCode(989, "NetworkTimeoutWarning: " + ex.toString());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            } catch (Exception ex) {
                // Includes both phase flags in the message, so a listener can tell an error in
                // callback handling from one in event dispatch.
                handleErrorCode(988, "inProcessEvents: " + inProcessingEvents + "; inProcessServerError: " + inProcessServerError + "; " + ex.toString());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }
    // ---------------------------
    // stop polling and end all pending requests
    // ---------------------------

    public final void disconnect() {
        // Returns at once if no polling thread was started, so repeated calls do nothing.
        if (worker == null) {
            return;
        }
        worker = null; // the next addListener starts a new polling thread
        // Clearing running ends run after its current pass, and nulling worker lets addListener
        // start a new thread.
        running = false;
        TaskScheduler scheduler = this.scheduler;
        try {
            // The active connector is closed under connectorsLock, so connected and the connector
            // change together.
            synchronized (scheduler.connectorsLock) {
                if (scheduler.connected) {
                    scheduler.connectors[TaskScheduler.activeConnector].disconnect();
                }
                scheduler.connected = false;
            }
            // Values of pendingTasks are TimerTasks and keys are Responses. Each task is cancelled
            // first, then each Response's payload is dropped from MonitorRegistry.
            Enumeration jobs = scheduler.pendingTasks.elements();
            while (jobs.hasMoreElements()) {
                TimerTask active = (TimerTask) jobs.nextElement();
                active.cancel();
            }
            jobs = scheduler.pendingTasks.keys();
            while (jobs.hasMoreElements()) {
                Response r = (Response) jobs.nextElement();
                synchronized (MonitorRegistry.getLock(r.payload)) {
                    MonitorRegistry.monitors.remove(r.payload);
                }
                synchronized (MonitorRegistry.lockObjects) {
                    MonitorRegistry.lockObjects.remove(r.payload);
                }
            }
            // explicitly delete any dangling tasks
            scheduler.pendingTasks = new Hashtable();
        } catch (Exception e) {
        }
        // replies already completed stay for their waiting callers, which cancelRequests wakes
        cancelRequests(); // a caller still waiting for a reply ends with 998
    }

    // wakes the callers waiting for a reply; their requests end with error 998
    public final void cancelRequests() {
        // Locks completedRequests before pendingRequests. sendRequestAndWait holds only one of
        // them at a time, so no lock cycle forms with it.
        synchronized (completedRequests) {
            synchronized (pendingRequests) {
                for (int i = 0; i < pendingRequests.size(); i++) {
                    Response r = (Response) pendingRequests.elementAt(i);
                    // Each unfinished Response gets error 998, which its waiting caller turns into
                    // an errorCode entry and a listener report.
                    r.setError(998, new InterruptedException("cancelled"));
                    completedRequests.addElement(r);
                }
                pendingRequests.removeAllElements();
            }
            // Wakes every caller in sendRequestAndWait. Those whose Response is now present
            // return, and the others wait again.
            completedRequests.notifyAll();
        }
    }

    /**
     * Callback entry point. Each Response is handed to its own new ResponseHandler thread, and
     * this method returns without waiting for it.
     */
    public final void handle(Response response) {
        ResponseHandler handler = new ResponseHandler(this, response);
        handler.start();
    }
}
