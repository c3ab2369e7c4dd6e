/*
 * Collects the parts of one service call. The message, payload and response grow through append
 * methods and are read back as strings. The method, codes, user data and debug info are plain
 * fields that are set directly. getEntitlements scans the payload followed by the response for
 * entitlement elements and returns each name attribute it finds, in order. toString prints the
 * fields for logging.
 */
package com.mg.framework.talnelio.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the information about a service call: method, response code and status,
 * message, payload, response, user data and debug info.
 */
public class ApiResponse {

    /**
     * The three builders only grow: each append adds to the text from earlier calls, and no method
     * here removes any of it.
     */
    private StringBuilder message;
    private StringBuilder payload;
    private StringBuilder response;
    private String method;
    private int responseCode;
    private int responseStatus;
    private Object userData;
    private String debugInfo;
    private int httpResponseCode;

    public ApiResponse() {
        message = new StringBuilder();
        payload = new StringBuilder();
        response = new StringBuilder();
        // -1 is what getResponseCode and getResponseStatus return until their setters are called.
        responseCode = -1;
        responseStatus = -1;
    }

    public Object getUserData() {
        return userData;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public String getResponse() {
        return response.toString();
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void appendMessage(String message) {
        this.message.append(message);
    }

    public void appendPayload(String payload) {
        this.payload.append(payload);
    }

    public void appendResponse(String response) {
        this.response.append(response);
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * The names of the entitlements that the reply grants, from its payload and response
     * (elements such as {@code <entitlement name="..."/>}); empty when it grants none.
     */
    public List<String> getEntitlements() {
        List<String> names = new ArrayList<>();
        // The name attribute must be double-quoted and inside the same tag, because [^>]* cannot
        // cross a '>'. The word boundary before name keeps attributes such as username from
        // matching. Example: payload <entitlement id="1" name="read"/> and response <entitlement
        // name="write"/> yield [read, write]. A repeated name is added once per match, and name=""
        // adds an empty string.
        Matcher m = Pattern.compile("<entitlement\\b[^>]*\\bname=\"([^\"]*)\"").matcher(payload.toString() + response);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    public String getMessage() {
        return message.toString();
    }

    public String getPayload() {
        return payload.toString();
    }

    public String getMethod() {
        // A null method reads as the empty string here, while toString prints it as null.
        return method == null ? "" : method;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        String separator = System.getProperty("line.separator");
        output.append(getClass().getName() + " Object {" + separator)
              .append(" method: " + (method != null ? method : "null"))
              .append(" responseCode: " + responseCode)
              .append(" responseStatus: " + responseStatus)
              .append(" message: " + message)
              .append(" payload: " + payload)
              .append(" response: " + response)
              .append(" userData: " + userData)
              .append(" debugInfo: " + debugInfo)
              .append("}");
        return output.toString();
    }
}
