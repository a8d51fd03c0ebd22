/*
 * Turns a server's text responses into Element maps, using tables that pair each numeric message
 * or callback code with an ordered list of fields. parseResponse reads the status line and returns
 * error fields for any status other than 200. For batch codes it splits the body into one callback
 * element per line; otherwise it hands the body to parseWithSchema. parseWithSchema finds the
 * schema by code and calls parseFields, which reads one token per field and converts it according
 * to the field name's prefix character. parseFields recurses into nested schemas to build lists of
 * row elements. keyIndex is only passed along to RequestBuilder.decrypt for fields marked '?'.
 */
package unnamed;

import java.util.Vector;

public final class ResponseParser {
    /**
     * Row schemas for nested lists. The text is the key the list is stored under, and the args are
     * the fields of each row, using the same prefix markers as top-level fields.
     */
    private static final CodedMessage assetListSchema = new CodedMessage("assetList", new String[]{"assetID", "*assetLength", "!isFree", "*locale", "#description", "#metaData"});
    private static final CodedMessage buddyListSchema = new CodedMessage("buddyList", new String[]{"id", "name", "status"});
    private static final CodedMessage gameInfoListSchema = new CodedMessage("gameInfoList", new String[]{"*id", "gpid", "publisher", "name"});
    private static final CodedMessage gameRoomListSchema = new CodedMessage("gameRoomList", new String[]{"id", "name", "*numClients", "*numPlayers", "*maxUsers", "*status"});
    private static final CodedMessage lobbyListSchema = new CodedMessage("lobbyList",
            new String[]{"id", "name", "*numUsers", "*numRooms"});
    private static final CodedMessage messageListSchema = new CodedMessage(
            "messageList",
            new String[]{"*id", "#message"});
    private static final CodedMessage rankingListSchema = new CodedMessage(
            "rankingList",
            new String[]{"userName", "*rank", "*value", "posted"});
    private static final CodedMessage rivalListSchema = new CodedMessage(
            "rivalList",
            new String[]{"userID", "userName", "#userProperty"});
    private static final CodedMessage statsListSchema = new CodedMessage(
            "statsList",
            new String[]{"stat", "*rank", "*value", "posted"});
    /**
     * This schema and the next both store under the key userList. The message code decides which
     * applies: 127 and 128 use this one, 129 the next.
     */
    private static final CodedMessage userSummaryListSchema = new CodedMessage(
            "userList",
            new String[]{"userID", "userName", "#userProperty"});
    private static final CodedMessage userLocationListSchema = new CodedMessage(
            "userList",
            new String[]{"userID", "userName", "lobbyID", "gameRoomID", "#userProperty"});
    /**
     * Searched by code with the first match winning, so each code should appear once. Codes 3, 130
     * and 311 are caught by parseResponse as callback batches before this table is consulted. The
     * '@' marker is not among those parseFields strips.
     */
    private static CodedMessage[] responseSchemas = {
            new CodedMessage(1,
                    new Object[]{
                            "webSessionID", "impsSessionID",
                            "snapSessionID", "snapUserID", buddyListSchema,
                            messageListSchema}),
            new CodedMessage(3, new String[]{"@callbacks"}),
            new CodedMessage(5,
                    new Object[]{"lobbyID", "gameRoomID", rivalListSchema}),
            new CodedMessage(6,
                    new Object[]{
                            "lobbyID", "gameRoomID", "*createdRoom", rivalListSchema}),
            new CodedMessage(10,
                    new String[]{"lobbyID", "gameRoomID"}),
            new CodedMessage(98, new String[]{"%time"}),
            new CodedMessage(99, new String[]{"data"}),
            new CodedMessage(103,
                    new String[]{"snapSessionID", "snapUserID"}),
            new CodedMessage(106, new String[]{"lobbyID"}),
            new CodedMessage(112,
                    new Object[]{"#attributeValue"}),
            new CodedMessage(113,
                    new Object[]{gameRoomListSchema}),
            new CodedMessage(114,
                    new Object[]{lobbyListSchema}),
            new CodedMessage(116,
                    new Object[]{"gameRoomID"}),
            new CodedMessage(119, new String[]{"#attributeValue"}),
            new CodedMessage(124, new String[]{"*ageInfo"}),
            new CodedMessage(125,
                    new Object[]{gameRoomListSchema}),
            new CodedMessage(126,
                    new Object[]{lobbyListSchema}),
            new CodedMessage(127,
                    new Object[]{userSummaryListSchema}),
            new CodedMessage(128,
                    new Object[]{userSummaryListSchema}),
            new CodedMessage(129,
                    new Object[]{userLocationListSchema}),
            new CodedMessage(130, new String[]{"@callbacks"}),
            new CodedMessage(131, new String[]{"#data"}),
            new CodedMessage(201, new String[]{"websessionID"}),
            new CodedMessage(204, new String[]{"?password"}),
            new CodedMessage(205, new String[]{"#question"}),
            new CodedMessage(250,
                    new Object[]{assetListSchema}),
            new CodedMessage(251,
                    new String[]{"gameClassID", "assetClass", "assetID", "#description", "#metaData", "*assetLength", "checksum", "+assetData", "*locale", "!isFree", "transactionID"}),
            new CodedMessage(252,
                    new String[]{"gameClassID", "assetClass", "assetID", "#description", "#metaData", "*assetLength", "checksum", "+assetData", "*locale", "!isFree", "transactionID"}),
            new CodedMessage(253,
                    new String[]{"assetID"}),
            new CodedMessage(260,
                    new Object[]{gameInfoListSchema}),
            new CodedMessage(265,
                    new Object[]{messageListSchema}),
            new CodedMessage(301, new String[]{"impsSessionID"}),
            new CodedMessage(302,
                    new Object[]{buddyListSchema}),
            new CodedMessage(311, new String[]{"@callbacks"}),
            new CodedMessage(312,
                    new Object[]{rankingListSchema}),
            new CodedMessage(313,
                    new Object[]{rankingListSchema}),
            new CodedMessage(314,
                    new Object[]{statsListSchema})
    };
    /**
     * Looked up by the number at the start of each callback line. These codes are separate from
     * responseSchemas; for example, 103 names different fields in each table.
     */
    private static final CodedMessage[] callbackSchemas = {
            new CodedMessage(101,
                    new String[]{
                            "from", "lobbyID", "lobbyName"}),
            new CodedMessage(102,
                    new String[]{"from", "lobbyID"}),
            new CodedMessage(103,
                    new String[]{"from", "userID", "userName", "#property"}),
            new CodedMessage(104,
                    new String[]{"from", "userID", "userName", "#property"}),
            new CodedMessage(105,
                    new String[]{"from", "gameRoomID", "gameRoomName",
                            "*numClients", "*numPlayers", "*maxUsers", "*status"}),
            new CodedMessage(106,
                    new String[]{"from", "gameRoomID"}),
            new CodedMessage(107,
                    new String[]{"from", "userID"}),
            new CodedMessage(108,
                    new String[]{"from", "userID"}),
            new CodedMessage(109,
                    new String[]{"from", "gameRoomID", "attributeName", "#attributeValue"}),
            new CodedMessage(110,
                    new String[]{"from", "lobbyID", "attributeName", "#attributeValue"}),
            new CodedMessage(111,
                    new String[]{"from", "userID", "#property"}),
            new CodedMessage(112,
                    new String[]{"from", "#message"}),
            new CodedMessage(113, new String[]{"from", "#message"}),
            new CodedMessage(114,
                    new String[]{"from", "#message"}),
            new CodedMessage(115,
                    new String[]{"from", "#message"}),
            new CodedMessage(116, new String[]{"from", "+gameData"}),
            new CodedMessage(117, new String[]{"from", "+gameData"}),
            new CodedMessage(301,
                    new String[]{"*status"}),
            new CodedMessage(302,
                    new String[]{"*resultType", "resultString"}),
            new CodedMessage(303,
                    new String[]{"*errorCode", "#errorMessage"}),
            new CodedMessage(304,
                    new String[]{"eventType", "*gameClassID", "response"}),
            new CodedMessage(305,
                    new String[]{"userID", "userName", "subscription"}),
            new CodedMessage(306,
                    new String[]{"fromID", "fromName", "location", "#message"}),
            new CodedMessage(307,
                    new String[]{"fromID", "fromName",
                            "availability", "*gameClassID", "snapUserID",
                            "lobbyID", "gameRoomID", "*matchMode",
                            "!inPublicChat", "!inPrivateChat", "!inGame", "#presence"}),
            new CodedMessage(308,
                    new String[]{"fromUserID", "fromUserName", "#message"}),
            new CodedMessage(309,
                    new String[]{"fromUserID", "fromUserName", "*accepted", "#message"}),
            new CodedMessage(310,
                    new String[]{"fromUserID", "fromUserName"}),
            new CodedMessage(311,
                    new String[]{"fromUserID", "fromUserName"}),
            new CodedMessage(312,
                    new String[]{"fromUserID", "fromUserName", "messageID"})
    };

    /**
     * Reads the fields named in argFields from the tokenizer. A field name's
     * first character may give its type; nested schemas read a list of rows.
     *
     * @param keyIndex
     * @param tok
     * @param argFields
     * @return Return value
     */
    private static Element parseFields(int keyIndex,
                                       Tokenizer tok, Object[] argFields) {
        Element e = new Element();
        // Fields are read strictly in schema order, one token each. A missing or extra token
        // therefore shifts every later field.
        for (int f = 0; f < argFields.length; ++f) {
            if (argFields[f] instanceof CodedMessage) {
                CodedMessage schema = (CodedMessage) argFields[f];
                Vector v = new Vector(1);
                // Setting the shared tokenizer to line-feed delimiters makes each row one token.
                // The change is not undone, so any field after a nested list in the same schema is
                // also read line by line. Each row gets its own tokenizer and is parsed with the
                // row schema, keeping keyIndex for encrypted fields.
                for (tok.delimiters = "\n";
                     tok.hasMoreTokens()
                             && !tok.remainder().startsWith("\n");) {
                    Tokenizer child =
                            new Tokenizer(tok.nextToken(), "|,\n");
                    v.addElement(parseFields(keyIndex, child, schema.args));
                }
                tok.nextToken();  // Skip the empty line ending the list
                e.put(schema.text, v);
            } else {
                String fieldSpec = (String) argFields[f];
                // The first character is the type marker. A name that starts with none of the
                // listed markers is stored verbatim, including that first character.
                char type = fieldSpec.charAt(0);
                String token = tok.nextToken();
                switch (type) {
                    case '!':
                    case '#':
                    case '%':
                    case '*':
                    case '+':
                    case '?':
                        // The marker is removed so the element key is the bare name; for example,
                        // *numUsers is stored as numUsers.
                        fieldSpec = fieldSpec.substring(1);
                        break;
                    default:
                        break;
                }
                // A null token, meaning the input is exhausted, leaves the field absent. So does a
                // value that fails to convert, because the exception is swallowed.
                if (token != null) {
                    try {
                        switch (type) {
                            case '!':
                                // "true" in any letter case, or "1", gives true. Any other token
                                // gives false.
                                boolean set = token.toLowerCase().equals("true")
                                        || token.equals("1");
                                e.put(fieldSpec, new Boolean(set));
                                break;

                            case '#':
                                // '#' decodes the token string. '+' decodes its bytes, taken with
                                // the platform default encoding by getBytes. '?' first decrypts
                                // with keyIndex and then decodes the result.
                                e.put(fieldSpec, Base64.decode(token));
                                break;
                            case '+':
                                e.put(fieldSpec, Base64.decode(token.getBytes()));
                                break;
                            case '?':
                                e.put(fieldSpec, Base64.decode(RequestBuilder.decrypt(token, keyIndex)));
                                break;

                            case '%':
                                // '%' parses to a Long and '*' to an Integer. For example, *rank
                                // with token 42 stores Integer 42 under rank.
                                e.put(fieldSpec, new Long(Long.parseLong(token)));
                                break;
                            case '*':
                                e.put(fieldSpec, Integer.valueOf(token));
                                break;

                            default:
                                e.put(fieldSpec, token);
                                break;
                        }
                    } catch (Exception _ex) {
                    }
                }
            }
        }
        return e;
    }

    /**
     * Parses body with the schema whose code is messageType; returns an empty
     * element when there is none.
     *
     * @param messageType
     * @param keyIndex
     * @param body
     * @param schemas
     * @return Return value
     */
    private static Element parseWithSchema(int messageType, int keyIndex,
                                           String body, CodedMessage[] schemas) {
        // Linear scan for the first schema whose code equals messageType. The body is tokenized on
        // '|', ',' and line feed.
        Object matchingFields = null;
        Element e = new Element();
        Tokenizer tok = new Tokenizer(body, "|,\n");
        int r = 0;
        for (; r < schemas.length; ++r) {
            CodedMessage schema = schemas[r];
            if (schema.code == messageType) {
                matchingFields = schema.args;
                break;
            }
        }
        // An unknown code yields an empty element rather than an error.
        if (matchingFields != null) {
            e = parseFields(keyIndex, tok, (Object[]) matchingFields);
        }
        return e;
    }

    /**
     * Parses a server response whose first line holds the status code and message.
     *
     * @param messageType
     * @param keyIndex
     * @param response
     * @return Return value
     */
    public static Element parseResponse(int messageType, int keyIndex,
                                        String response) {
        Element e = new Element();
        // Example: "200 OK" followed by body lines gives status 200 and message "OK". The body
        // stays in all for the branches below.
        Tokenizer all = new Tokenizer(response, "\n");
        Tokenizer statusLine =
                new Tokenizer(all.nextToken(), " ");
        // A non-numeric status token makes parseInt throw out of this method.
        int status = Integer.parseInt(statusLine.nextToken());
        String msg = statusLine.remainder();
        // Any status other than 200 stops parsing, and the unparsed body is kept under additional.
        if (status != 200) {
            e.put("errorCode", new Integer(status));
            e.put("errorMessage", msg);
            e.put("additional", all.remainder());
        } else if (messageType == 3 || messageType == 311 || messageType == 130) {
            Vector callbacks = new Vector(1);
            Tokenizer tok = null;
            Element cbe = null;
            // The loop's update clause adds each element after its body runs. Every line therefore
            // yields an element, including one with an unknown type, which comes back empty apart
            // from its id.
            for (;
                    all.hasMoreTokens();
                    callbacks.addElement(cbe)) {
                tok = new Tokenizer(all.nextToken(), "|,\n");
                // The first field of the line is the callback type. It selects the schema and is
                // also stored under id in the element.
                int cbType = Integer.parseInt(tok.nextToken());
                cbe = parseWithSchema(cbType, keyIndex,
                        tok.remainder(), callbackSchemas);
                cbe.put("id", new Integer(cbType));
            }
            e.put("callbacks", callbacks);
        } else {
            // For any other code, the whole body after the status line is parsed with the response
            // schema for messageType.
            e = parseWithSchema(messageType, keyIndex,
                    all.remainder(), responseSchemas);
        }
        return e;
    }
}
