/*
 * Pull-parses a service response into an ApiResponse. The name of the first start tag other than
 * response is recorded as the method. The status and error_code attributes of response are read as
 * ints, and the message text is collected. Markup found inside payload, or elsewhere inside
 * response, is rebuilt as escaped XML text into the payload or response buffer. A single loop over
 * pull events drives this using local flags. Any exception is logged, and the partly filled
 * response is still returned, so parse never returns null.
 */
package com.mg.framework.talnelio.parser;

import android.text.TextUtils;
import android.util.Xml;

import com.mg.framework.talnelio.model.ApiResponse;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ServiceResponseParser implements BaseParser {

  static final String TAG = "ServiceResponseParser";

  private final boolean DEBUG;

  public ServiceResponseParser() {
    DEBUG = false;
  }

  /**
   * Example: "3" gives 3, while "x" or null gives defaultValue, because Integer.parseInt throws
   * NumberFormatException for both.
   */
  private static int getInt(final String value, int defaultValue) {
    int i;
    try {
      i = Integer.parseInt(value);
    } catch(NumberFormatException e) {
      i = defaultValue;
    }
    return i;
  }

  @Override
  public Object parse(final InputStream stream) {
    ApiResponse response = new ApiResponse();
    boolean inPayload = false;
    boolean inMessage = false;
    // Starts as true, so any tag seen before a response element is also copied into the response
    // buffer.
    boolean inResponse = true;
    boolean scanTag = false;
    final XmlPullParser parser = Xml.newPullParser();
    try {
      parser.setInput(stream, null);
      int eventType = parser.getEventType();
      // Arms the method check only once input is set, so the first start tag is the one inspected.
      scanTag = true;
      while(eventType != XmlPullParser.END_DOCUMENT){
        switch(eventType){
        case XmlPullParser.START_TAG:
          final String stName = parser.getName();
          // Example: <response status="1"><login> records "login". If message or payload comes
          // first, that name becomes the method instead.
          if (scanTag == true && !stName.equals("response")) {
            response.setMethod(stName);
            scanTag = false;
          }
          // The message, payload and response tags only switch flags and are never copied as
          // markup.
          if (stName.equals("message"))
            inMessage = true;
          else if (stName.equals("payload"))
            inPayload = true;
          else if (stName.equals("response")) {
            inResponse = true;
            int size = parser.getAttributeCount();
            for (int i = 0; i < size; i++) {
              final String attName = parser.getAttributeName(i);
              // A missing or non-numeric status or error_code leaves 0, or the value ApiResponse
              // already holds.
              if (attName.equals("status"))
                response.setResponseStatus(getInt(parser.getAttributeValue(i), 0));
              else if (attName.equals("error_code"))
                response.setResponseCode(getInt(parser.getAttributeValue(i), 0));
            }
          } else {
            // Inner tags are rebuilt as text, so payload and response keep their XML markup;
            // attribute values and text are escaped again.
            if (inPayload) {
              // Payload takes precedence, so tags inside payload never reach the response buffer.
              response.appendPayload("<");
              response.appendPayload(stName);
              int size = parser.getAttributeCount();
              if (size > 0) {
                for (int i = 0; i < size; i++) {
                  String attName = parser.getAttributeName(i);
                  response.appendPayload(" "+attName+"=\""+TextUtils.htmlEncode(parser.getAttributeValue(i))+"\"");
                }
              }
              response.appendPayload(">");
            } else if (inResponse) {
              response.appendResponse("<");
              response.appendResponse(stName);
              int size = parser.getAttributeCount();
              if (size > 0) {
                for (int i = 0; i < size; i++) {
                  String attName = parser.getAttributeName(i);
                  response.appendResponse(" "+attName+"=\""+TextUtils.htmlEncode(parser.getAttributeValue(i))+"\"");
                }
              }
              response.appendResponse(">");
            }
          }
          break;
        case XmlPullParser.END_TAG:
          final String neName = parser.getName();
          // End tags mirror the start-tag branches: structural tags clear their flag, and other
          // tags are closed as text in the buffer that is active.
          if (neName.equals("message")) {
            inMessage = false;
            LogUtil.logVerbose(TAG, "Message " + response.getMessage());
          } else if (neName.equals("payload"))
            inPayload = false;
          else if (neName.equals("response"))
            inResponse = false;
          else {
            if (inPayload) {
              response.appendPayload("</");
              response.appendPayload(neName);
              response.appendPayload(">");
            } else if (inResponse) {
              response.appendResponse("</");
              response.appendResponse(neName);
              response.appendResponse(">");
            }
          }
          break;
        case XmlPullParser.TEXT:
          // Message text is appended unchanged, but payload and response text is escaped, e.g.
          // "a<b" becomes "a&lt;b".
          if (inMessage)
            response.appendMessage(parser.getText());
          else if (inPayload)
            response.appendPayload(TextUtils.htmlEncode(parser.getText()));
          else if (inResponse)
            response.appendResponse(TextUtils.htmlEncode(parser.getText()));
          break;
        default:
          break;
        }
        eventType = parser.next();
      }
    } catch (Exception e) {
      // Any error, including a null stream or malformed XML, ends the loop here, and the fields
      // read so far are kept.
      LogUtil.logError(TAG, "Parse error " + e.getMessage());
    }
    return response;
  }
}
