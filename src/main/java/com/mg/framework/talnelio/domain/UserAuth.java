/*
 * Sends form-encoded POST requests to one authentication web service and hands each XML reply,
 * parsed into an ApiResponse, to a caller-supplied Observer. Each request method builds a list of
 * name/value pairs, and postDataBackground runs postData on a new thread, then calls the
 * observer's update directly. The instance keeps two pieces of shared state: a synchronized count
 * of requests in flight, and a cached user id. When no user id is cached, the username/password
 * getAuthorisation runs getUserId first, and UserIdObserver then sends the real request. Static
 * helpers parse reply XML into a DOM, find tags and attributes, and turn an authorization reply
 * into an Authorization.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.parser.ServiceResponseParser;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends Observable only so it can pass itself as the first argument of Observer.update. Replies
 * go straight to the given target, never through notifyObservers.
 */
public class UserAuth extends Observable {

    final String FEATURENAME = "com.mg.android.subscription";
    static final String TAG = "UserAuth";
    private static final boolean DEBUG = false;
    private static final String UTF8 = "UTF-8";

    /**
     * Result codes compared against the code attribute of the reply's error element or set on an
     * ApiResponse. E_GENERIC marks a failure raised on the client side: no reply, a reply that
     * could not be parsed, or a missing account name.
     */
    public static final int E_DEVICE_ASSIGNED_TO_DIFFERENT_USER = 404;
    public static final int E_DEVICE_IS_ALREADY_ASSIGNED_TO_USER = 403;
    public static final int E_GENERIC = -1;
    public static final int E_MARKETPLACE_INVALID_RECEIPT = 2010;
    public static final int E_SUCCESS = 1;
    public static final int E_TOO_MANY_DEVICES_ASSIGNED_TO_USER = 405;
    public static final int E_TYPO3_LOGIN_FAILED = 402;
    public static final int E_UNKNOWN_PRODUCT = 200;
    public static final int E_UNKNOWN_USER = 100;
    /**
     * Used both as the XML tag name read by getAuthorizationFrom and as the method name set on a
     * locally built failure response.
     */
    public static final String AUTHORIZATION = "authorisation";
    public static final String VALIDATION = "validation";
    private static final int INVALID_USER = -1;
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this
     * instance's counter and cached userId.
     */
    private static UserAuth instance;
    /**
     * Number of background requests started and not yet finished. It is changed and read only
     * through the synchronized methods below.
     */
    private int operation;
    /**
     * Cached result of a successful getUserId reply. It stays INVALID_USER until UserIdObserver
     * parses a uid, and resetUserId puts it back.
     */
    private int userId = INVALID_USER;

    // Singleton, use getInstance()
    private UserAuth() {
    }

    /**
     * Reads the authorization element's authorised, amountLeft and validUntil attributes and the
     * error element's code attribute. A missing attribute makes getValueAttributes return null,
     * Integer.parseInt(null) throws NumberFormatException, and the value then stays 0.
     */
    public static Authorization getAuthorizationFrom(ApiResponse input) {
        int authorized = 0;
        int amountleft = 0;
        int errorcode = 0;
        String dateuntil = "";

        // The prepended declaration contains UTF_START, so getDocument parses this string as is
        // and does not add a second declaration.
        Document dxml = getDocument(UTF_DOC + input.getResponse());
        try {
            authorized = Integer.parseInt(getValueAttributes(dxml, AUTHORIZATION, "authorised"));
        } catch (NumberFormatException ex) {
            LogUtil.logVerbose(TAG, "NumberFormatException " + ex.getMessage());
        }
        try {
            amountleft = Integer.parseInt(getValueAttributes(dxml, AUTHORIZATION, "amountLeft"));
        } catch (NumberFormatException ex) {
            String password = getValueAttributes(dxml, AUTHORIZATION, "amountLeft");
            if (password != null && password.length() > 0)
                LogUtil.logVerbose(TAG, "NumberFormatException " + ex.getMessage());
        }
        // Without this guard dateuntil keeps "" when parsing failed, and the empty-date branch
        // below is taken.
        if (dxml != null)
            dateuntil = getValueAttributes(dxml, AUTHORIZATION, "validUntil");
        try {
            errorcode = Integer.parseInt(getValueAttributes(dxml, "error", "code"));
        } catch (NumberFormatException ex) {
        }
        try {
            authorized = Integer.parseInt(getValueAttributes(dxml, AUTHORIZATION, "authorised"));
        } catch (NumberFormatException ex) {
        }

        Calendar until = null;

        // Only an authorised value of exactly 1 yields an end date. For example, authorised="1"
        // amountLeft="30" with no validUntil gives now plus 30 minutes; any other value leaves
        // until null.
        if (authorized == 1) {
            until = Calendar.getInstance();
            // without an end date the remaining amount counts in minutes from now
            if (dateuntil == null || dateuntil.equals(""))
                until.add(Calendar.MINUTE, amountleft);
            else
                until = parseDateTime(dateuntil);

        }

        // When the reply cannot be parsed at all, the result is not authorized, has a null date
        // and has error code 0.
        return new Authorization(authorized == 1, until, errorcode);
    }

    /**
     * Parses an XML string into a DOM Document and returns null if both parse attempts fail, so
     * callers must accept a null Document. The getValue helpers already return null for it.
     */
    public static Document getDocument(String source) {

        DocumentBuilder dBuilder;
        DocumentBuilderFactory dbFactory;
        Document doc = null;
        StringReader srs = null;

        dbFactory = DocumentBuilderFactory.newInstance();
        // keep the parser from resolving entities or document type declarations
        dbFactory.setExpandEntityReferences(false);
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            LogUtil.logVerbose(TAG, "ParserConfigurationException " + ex.getMessage());
        }
        // A string that already holds an XML declaration anywhere is used unchanged; otherwise the
        // fixed UTF-8 declaration is put in front.
        if (source.contains(UTF_START))
            srs = new StringReader(source);
        else
            srs = new StringReader(UTF_DOC + source);
        InputSource isr = new InputSource(srs);

        try {
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(isr);
        } catch (ParserConfigurationException ex) {
            LogUtil.logError(TAG, "ParserConfigurationException " + ex.getMessage());
        } catch (SAXException ex) {
            LogUtil.logError(TAG, "SAXException " + ex.getMessage());
        } catch (IOException ex) {
            LogUtil.logError(TAG, "IOException " + ex.getMessage());
        } catch (DOMException ex) {
            LogUtil.logError(TAG, "DOMException " + ex.getMessage());
            LogUtil.logVerbose(TAG, "FROM: " + source);
            // Fallback taken only on DOMException: the source is wrapped in a synthetic root
            // element after the declaration, so content with several top-level elements can still
            // form one document.
            srs = new StringReader(UTF_DOC.replace("?>", "?><root>" + source + "</root>"));
            isr = new InputSource(srs);
            try {
                dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(isr);
            } catch (ParserConfigurationException ex2) {
            } catch (SAXException ex2) {
                LogUtil.logError(TAG, "SAXException " + ex2.getMessage());
            } catch (IOException ex2) {
            } catch (DOMException ex2) {
                LogUtil.logError(TAG, "DOMException " + ex2.getMessage());
            }
        }

        return doc;
    }

    /**
     * Lazy creation is synchronized, so concurrent first calls cannot create two instances with
     * separate counters.
     */
    public static synchronized UserAuth getInstance() {

        if (instance == null)
            instance = new UserAuth();
        return instance;
    }

    /**
     * Depth-first, pre-order search that returns the first node whose name equals ident. The root
     * itself is checked first, then each child, and each element child's subtree is searched
     * before its later siblings. It returns null when nothing matches.
     */
    private static Node getTag(Node root, String ident) {

        Node result = null;
        if (root != null) {
            if (root.getNodeName().equals(ident)) {
                result = root;
            } else {
                NodeList nl1 = root.getChildNodes();
                for (int i = 0; i < nl1.getLength(); i++) {
                    Node node1 = nl1.item(i);
                    if (node1.getNodeName().equals(ident)) {
                        result = node1;
                        break;
                    } else {
                        // Only element children are searched further, since text and other node
                        // kinds have no element children to hold the tag.
                        if (node1.getNodeType() == Node.ELEMENT_NODE) {
                            if (DEBUG)
                                LogUtil.logVerbose(TAG, "node1.getNodeName() " + node1.getNodeName());
                            result = getTag(node1, ident);
                            if (result != null)
                                break;
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * Returns the text inside the first tag named ident. For example, <uid>42</uid> gives "42". It
     * returns null when the document is null, the tag is absent, or the tag has no non-empty text
     * child.
     */
    public static String getValue(Document dxml, String ident) {

        String result = null;
        Node root = null;

        if (dxml != null) {
            root = dxml.getDocumentElement();
            Node crumb = getTag(root, ident);
            if (crumb != null) {
                // Element nodes report a null node value, so this early return applies only when
                // the matched node is of another kind.
                result = crumb.getNodeValue();
                if (result != null)
                    return result;

                NodeList nl1 = crumb.getChildNodes();
                for (int i = 0; i < nl1.getLength(); i++) {
                    Node node1 = nl1.item(i);
                    if (node1 != null) {
                        String name = node1.getNodeName();
                        result = node1.getNodeValue();
                        short nodetype = node1.getNodeType();

                        // The first text child, or a child of the same name, with non-empty
                        // content wins. Text made only of whitespace counts as non-empty and is
                        // returned as is.
                        if (name.equals(ident) || nodetype == Node.TEXT_NODE) {
                            if (result.length() > 0)
                                return result;
                            else
                                result = null;
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * Returns the named attribute of the first tag named ident, or null when the document, tag or
     * attribute is missing. Callers that pass the result to Integer.parseInt rely on catching
     * NumberFormatException for that null.
     */
    public static String getValueAttributes(Document dxml, String ident, String attribute) {

        String result = null;
        Node root = null;

        if (dxml != null) {
            root = dxml.getDocumentElement();
            Node crumb = getTag(root, ident);
            if (crumb != null) {
                result = crumb.getNodeValue();
                if (result != null)
                    return result;
                if (crumb.getAttributes() != null) {
                    if (crumb.getAttributes().getNamedItem(attribute) != null) {
                        result = crumb.getAttributes().getNamedItem(attribute).getNodeValue();
                        if (result != null) {
                            return result;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Reads the stream fully as UTF-8 and joins the lines without their separators, so "a\nb"
     * becomes "ab". An IOException ends reading and keeps the text read so far.
     */
    public static StringBuilder inputStreamToString(InputStream is) {

        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is, UTF8), 4096);
        } catch (UnsupportedEncodingException ex2) {
            LogUtil.logError(TAG, "UnsupportedEncodingException " + ex2.getMessage());
            return total;
        }

        try {
            // Read response until the end
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Return full string
        return total;
    }

    /**
     * Parses a timestamp such as 2013-02-26T16:52:29+0100 as GMT; only date, hour and minute are used.
     */
    public static Calendar parseDateTime(String xmldate) {

        // Requires at least 16 characters: the substring calls for year, month, day, hour and
        // minute reach index 16, and a shorter string throws StringIndexOutOfBoundsException out
        // of this method.
        Calendar result = Calendar.getInstance();
        int i;
        result.setTimeZone(TimeZone.getTimeZone("GMT"));

        result.set(Calendar.YEAR, Integer.parseInt(xmldate.substring(0, 4)));
        result.set(Calendar.DAY_OF_YEAR, 0);
        // The text month is 1-based while Calendar months are 0-based, so "02" becomes 1
        // (February). A "00" stays 0 instead of going negative.
        i = Integer.parseInt(xmldate.substring(5, 7));
        if (i > 0)
            i--;
        result.set(Calendar.MONTH, i);

        // Seconds and the zone offset are never read; the example in the doc comment gives 2013,
        // February, 26, hour 16, minute 52 in GMT. Time fields are cleared first so that leftovers
        // from the current time do not remain.
        result.set(Calendar.DAY_OF_MONTH, Integer.parseInt(xmldate.substring(8, 10)));
        result.clear(Calendar.MILLISECOND);
        result.clear(Calendar.HOUR);
        result.clear(Calendar.HOUR_OF_DAY);
        result.clear(Calendar.MINUTE);
        result.clear(Calendar.SECOND);
        // If hour or minute are not digits, the time stays at midnight GMT of the parsed date.
        try {
            result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(xmldate.substring(11, 13)));
            result.set(Calendar.MINUTE, Integer.parseInt(xmldate.substring(14, 16)));
        } catch (NumberFormatException ex) {

        }

        return result;
    }

    /**
     * Replaces the response code with the error element's code when one is present; otherwise the
     * existing code is kept.
     */
    public static void parseError(ApiResponse input) {
        Document dxml = getDocument(UTF_DOC + input.getResponse());
        try {
            input.setResponseCode(Integer.parseInt(getValueAttributes(dxml, "error", "code")));
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Runs one blocking POST and returns the parsed ApiResponse, carrying the HTTP status and the
     * caller's data object.
     */
    private static Object postData(String url, List<NameValuePair> nameValuePairs, Object data) {

        HttpClient httpclient;

        httpclient = new DefaultHttpClient();

        // Create the Post Header
        HttpPost httppost = new HttpPost(url);

        final HttpParams httpParams = new BasicHttpParams();
        // Both connecting and waiting for data are limited to 5000 ms, so a call blocks for about
        // that long at most per phase before an IOException ends it.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        httppost.setParams(httpParams);

        HttpResponse response = null;
        Object result = null;
        // Stays -1 when no response arrived. It is set to -2 for ClientProtocolException, and
        // otherwise holds the HTTP status code.
        int status = -1;

        try {

            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF8));

            // Execute HTTP Post Request
            response = httpclient.execute(httppost);
            if (response != null) {
                // The reply body is parsed directly from the entity stream, so any HTTP status,
                // including error statuses, still produces a parsed result.
                result = new ServiceResponseParser()
                        .parse(response.getEntity().getContent());
                StatusLine rstatus = response.getStatusLine();
                if (rstatus != null) {
                    status = rstatus.getStatusCode();
                    ((ApiResponse) result).setResponseStatus(status);
                }
                if (result instanceof ApiResponse)
                    ((ApiResponse) result).setUserData(data);
                else
                    result = null;
            }
        } catch (ClientProtocolException ex) {
            LogUtil.logError(TAG, "ClientProtocolException " + ex.getMessage());
            status = -2;
        } catch (UnsupportedEncodingException ex) {
            LogUtil.logError(TAG, "UnsupportedEncodingException " + ex.getMessage());
        } catch (IOException ex) {
            LogUtil.logError(TAG, "IOException " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            LogUtil.logError(TAG, "OutOfMemoryError " + ex.getMessage());
        }
        // Never returns null: any failure becomes a ApiResponse with code E_GENERIC, the
        // status reached so far and the caller's userData.
        if (result == null) {
            result = new ApiResponse();
            ((ApiResponse) result).setResponseCode(E_GENERIC);
            ((ApiResponse) result).setResponseStatus(status);
            ((ApiResponse) result).setUserData(data);
        }
        return result;
    }

    /**
     * Counts the request before the thread starts, so inOperation is true as soon as this method
     * returns. It is decremented before the target is told, so during update the finished request
     * is no longer counted. Update runs on the new thread, not on the caller's thread.
     */
    private void postDataBackground(final Observer target, final String url,
                                    final List<NameValuePair> nameValuePairs, final Object data) {
        addOperation();
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                final Object result = postData(url, nameValuePairs, data);
                if (DEBUG)
                    LogUtil.logInfo(TAG, "http call " + url + " elapsed time: " + (System.currentTimeMillis() - startTime) + " ms");

                decOperation();
                if (target != null)
                    target.update(UserAuth.this, result);
            }
        };
        // Each request gets its own unpooled thread, so concurrent calls run in parallel and their
        // replies can arrive in any order.
        new Thread(r).start();
    }

    /**
     * Synchronized on the singleton so that background threads and callers of inOperation see
     * consistent counts.
     */
    synchronized void addOperation() {
        ++operation;
    }

    synchronized void decOperation() {
        --operation;
    }

    /**
     * Sends to the validation reflection URL. The data object is always null, so the reply carries
     * no user data.
     */
    public void deleteAccountSubscription(final Observer target, final String accountname, final String productname, final String transactionid) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "cancelAndroidMarketPlaceTransactionForAccount"));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
        nameValuePairs.add(new BasicNameValuePair("transactionid", transactionid));
        nameValuePairs.add(new BasicNameValuePair("productname", productname));

        postDataBackground(target, BASEURL + "reflection=" + VALIDATION + "&" + "action=cancelAndroidMarketPlaceTransactionForAccount", nameValuePairs, null);
    }

    /**
     * Requests authorization with a known numeric user id, bypassing the cached userId.
     */
    public void getAuthorisation(final Observer target, final int userid, final String productname,
                                 final String featurename) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "getAuthorisation"));
        nameValuePairs.add(new BasicNameValuePair("userid", Integer.toString(userid)));
        nameValuePairs.add(new BasicNameValuePair("productname", productname));
        nameValuePairs.add(new BasicNameValuePair("featurename", featurename));

        postDataBackground(target, BASEURL + "action=getAuthorisation", nameValuePairs, null);
    }

    /**
     * With a cached user id this goes straight to the int variant. Otherwise getUserId runs first
     * and UserIdObserver adds userid and action to this list before sending the authorization
     * request to target.
     */
    public void getAuthorisation(final Observer target, final String username, final String password,
                                 final String productname, final String featurename) {

        if (userId != INVALID_USER)
            getAuthorisation(target, userId, productname, featurename);
        else {

            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("action", "getAuthorisation"));
            nameValuePairs.add(new BasicNameValuePair("productname", productname));
            nameValuePairs.add(new BasicNameValuePair("featurename", featurename));

            // The action string is handed over with its "action=" prefix because UserIdObserver
            // uses it both as a URL suffix and, after the '=', as a form value.
            getUserId(new UserIdObserver(target, "action=getAuthorisation", nameValuePairs),
                    username, password);
        }
    }

    public void getAuthorisationForAccount(final Observer target, final String accountname,
                                           final String productname, final String featurename) {

        // A null account name sends nothing and does not change the counter. The target gets an
        // E_GENERIC response at once, on the caller's thread.
        if (accountname == null) {
            ApiResponse input = new ApiResponse();
            input.setResponseCode(E_GENERIC);
            input.setMethod(AUTHORIZATION);

            if (target != null)
                target.update(UserAuth.this, input);
        } else {
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("action", "getAuthorisationForAccount"));
            nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
            nameValuePairs.add(new BasicNameValuePair("productname", productname));
            nameValuePairs.add(new BasicNameValuePair("featurename", featurename));

            postDataBackground(target, BASEURL + "action=getAuthorisationForAccount", nameValuePairs, null);
        }
    }

    /**
     * The reply is expected to hold a uid tag, which UserIdObserver reads.
     */
    public void getUserId(final Observer target, final String username, final String password) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "getUserId"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        postDataBackground(target, BASEURL + "action=getUserId", nameValuePairs, null);
    }

    /**
     * True while any request started through postDataBackground has not yet delivered its result.
     * Calls to sendRecieptSynchronized are never counted.
     */
    public synchronized boolean inOperation() {
        return operation > 0;
    }

    public synchronized int inOperationCount() {
        return operation;
    }

    public void isAccountAssignedToUser(final Observer target, String accountname, String username, String password) {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "isAccountAssignedToUser"));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        postDataBackground(target, BASEURL + "action=isAccountAssignedToUser", nameValuePairs, null);
    }

    public void removeAccountFromUser(Observer target, String accountname) {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "removeAccountFromUser"));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));

        postDataBackground(target, BASEURL + "action=removeAccountFromUser", nameValuePairs, null);
    }

    /**
     * The next username/password getAuthorisation will ask the service for a user id again instead
     * of reusing this one.
     */
    public void resetUserId() {
        userId = INVALID_USER;
    }

    /**
     * Sends to the promotion reflection URL.
     */
    public void sendCode(final Observer target, String code, String productname, final String accountname) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "evaluatePromotionCodeForAccount"));
        nameValuePairs.add(new BasicNameValuePair("code", code));
        nameValuePairs.add(new BasicNameValuePair("productname", productname));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));

        postDataBackground(target, BASEURL + "reflection=promotion&action=evaluatePromotionCodeForAccount", nameValuePairs, null);
    }

    /**
     * Converts the int transaction id with String.valueOf and then matches the String overload
     * field for field. The caller's userData comes back on the ApiResponse.
     */
    public void sendReciept(final Observer target, final int transactionId, final String receipt,
                            final String signature, final String accountname, final Object userData, final String productname) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("action",
                "validateAndroidMarketPlaceReceiptForAccount"));
        nameValuePairs.add(new BasicNameValuePair("signeddata", receipt));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
        nameValuePairs.add(new BasicNameValuePair("transactionId", String.valueOf(transactionId)));
        // An empty or null product name is left out of the form entirely, not sent as an empty
        // value.
        if (productname != null && productname.length() > 0)
            nameValuePairs.add(new BasicNameValuePair("productname", productname));

        postDataBackground(target, BASEURL
                + "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount",
                nameValuePairs, userData);
    }

    /**
     * Same as the int variant, with the transaction id passed as string.
     */
    public void sendReciept(final Observer target, final String transactionId, final String receipt,
                            final String signature, final String accountname, final Object userData, final String productname) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("action",
                "validateAndroidMarketPlaceReceiptForAccount"));
        nameValuePairs.add(new BasicNameValuePair("signeddata", receipt));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
        nameValuePairs.add(new BasicNameValuePair("transactionId", transactionId));
        if (productname != null && productname.length() > 0)
            nameValuePairs.add(new BasicNameValuePair("productname", productname));

        postDataBackground(target, BASEURL
                + "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount",
                nameValuePairs, userData);
    }

    /**
     * Runs the request on the calling thread and blocks until the reply or a timeout. It does not
     * change the operation counter. The same object passed to target is also returned.
     */
    public Object sendRecieptSynchronized(final Observer target, final String transactionId, final String receipt, final String signature, final String accountname, final Object userData, final String productname) {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("action", "validateAndroidMarketPlaceReceiptForAccount"));
        nameValuePairs.add(new BasicNameValuePair("signeddata", receipt));
        nameValuePairs.add(new BasicNameValuePair("signature", signature));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountname));
        if (productname != null && productname.length() > 0)
            nameValuePairs.add(new BasicNameValuePair("productname", productname));

        final long startTime = System.currentTimeMillis();
        final Object result = postData(BASEURL + "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount", nameValuePairs, userData);
        if (DEBUG)
            LogUtil.logInfo(TAG, "http call " + BASEURL + " elapsed time: " + (System.currentTimeMillis() - startTime) + " ms");
        if (target != null)
            target.update(UserAuth.this, result);
        return result;
    }

    public void transferAccountToUser(Observer target, String username, String password, String accountName) {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "transferAccountToUser"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("accountname", accountName));

        postDataBackground(target, BASEURL + "action=transferAccountToUser", nameValuePairs, null);
    }

    /**
     * Inner (non-static) observer that receives the getUserId reply, so it can write the outer
     * userId and start the follow-up request on the same singleton.
     */
    private class UserIdObserver implements Observer {

        static final String TAG = "UserIdObserver";
        private Observer base_observer;
        private String action;
        private List<NameValuePair> nameValuePairs;

        public UserIdObserver(Observer target, String action, List<NameValuePair> nameValuePairs) {
            this.base_observer = target;
            this.action = action;
            this.nameValuePairs = nameValuePairs;
        }

        /**
         * Handles the getUserId reply. On a parsed uid it caches the id and starts the stored
         * request. Otherwise it reports the failure to the original observer with the method set
         * to "getUserId" and the error code.
         */
        @Override
        public void update(Observable observable, Object data) {
            int errorcode = E_GENERIC;

            if (data instanceof ApiResponse) {
                final ApiResponse input = (ApiResponse) data;
                // The response code is updated from the error element before the uid is read, so
                // the failure branch starts from the service's own code when one is present.
                parseError(input);
                LogUtil.logVerbose(TAG, "UserId " + input.getResponse());

                try {
                    // A missing or non-numeric uid throws NumberFormatException and leaves userId
                    // unchanged.
                    userId = Integer.parseInt(getValue(
                            getDocument(UTF_DOC + input.getResponse()), "uid"));
                } catch (NumberFormatException ex) {
                    LogUtil.logVerbose(TAG, "NumberFormatException userId " + ex.getMessage());
                }
                LogUtil.logVerbose(TAG, "userId " + userId);

                // The getUserId request was already counted down before this update ran, so the
                // counter is briefly 0 until the follow-up request below counts itself.
                if (userId != INVALID_USER) {
                    nameValuePairs.add(new BasicNameValuePair("userid", Integer.toString(userId)));
                    // Takes the text after the first '='. For "action=getAuthorisation" that is
                    // "getAuthorisation".
                    nameValuePairs.add(new BasicNameValuePair("action", action.substring(action
                            .indexOf('=') + 1)));
                    postDataBackground(base_observer, BASEURL + action, nameValuePairs, null);
                } else {
                    // Re-reads the error code. If the reply has none, the code set by parseError
                    // or by postData stays in place.
                    input.setMethod("getUserId");
                    errorcode = input.getResponseCode();
                    try {
                        ApiResponse inp = (ApiResponse) data;
                        Document d = getDocument(UTF_DOC + inp.getResponse());
                        errorcode = Integer.parseInt(getValueAttributes(d, "error", "code"));
                    } catch (NumberFormatException ex) {
                        LogUtil.logVerbose(TAG, "NumberFormatException errorCode " + ex.getMessage());
                    }
                    input.setResponseCode(errorcode);
                    if (base_observer != null)
                        base_observer.update(observable, data);
                }
            } else if (base_observer != null)
                base_observer.update(observable, data);
        }
    }

    /**
     * Holds the result of getAuthorizationFrom. dateUntil is null whenever isAuthorized is false.
     */
    public static class Authorization {
        private boolean misAuthorized;
        private Calendar mDateUntil;
        private int mErrCode;

        Authorization(boolean authorized, Calendar dateuntil, int errorcode) {
            mErrCode = errorcode;
            misAuthorized = authorized;
            mDateUntil = dateuntil;
        }

        public Calendar dateUntil() {
            return mDateUntil;
        }

        public int errorCode() {
            return mErrCode;
        }

        public boolean isAuthorized() {
            return misAuthorized;
        }
    }

    /**
     * Each request appends its query parameters directly after the trailing "?".
     */
    public final static String BASEURL = "https://webauth.service.example/service/?";
    public final static String UTF_START = "<?xml";
    /**
     * getDocument prepends this declaration to text lacking UTF_START and builds its fallback by
     * inserting a root element after its "?>".
     */
    public final static String UTF_DOC = UTF_START + " version=\"1.0\" encoding=\"UTF-8\"?>";
}
