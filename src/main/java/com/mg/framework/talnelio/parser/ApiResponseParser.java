/*
 * Reads an XML API reply from a stream into an ApiResponse. The status and error_code attributes
 * of the response element become numbers, and the first element not named response becomes the
 * method name. Text inside message is collected as read, while markup inside payload, or elsewhere
 * while the response flag is on, is rebuilt as escaped XML text in two separate buffers. One pull
 * loop drives all of this, and boolean flags record the region the parser is in so each start tag,
 * end tag and text event is routed to one place.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.ApiResponse;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiResponseParser implements StreamParser
{
    /**
     * Falls back to defVal when value does not parse. Integer.parseInt throws
     * NumberFormatException for null too, so a missing attribute also gives the default: "404"
     * gives 404, while "4o4" or null with defVal 0 gives 0.
     */
    private static int getInt(final String value, int defVal)
    {
        try
        {
            defVal = Integer.parseInt(value);
        }
        catch (NumberFormatException ignored)
        {
        }
        return defVal;
    }

    /**
     * The ampersand is replaced first; done later, the entities just added would be escaped again,
     * turning "<" into "&amp;lt;". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and
     * null is returned as null.
     */
    private static String escape(final String value)
    {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public Object parse2(InputStream in)
    {
        final ApiResponse apiResponse = new ApiResponse();

        final XmlPullParser parser  = Xml.newPullParser();
        // A missing parser is thrown to the caller here; a read or XML error gives null.
        if (parser == null)
            throw new IllegalArgumentException("Can't create parser");
        try
        {
            boolean paramInMessage = false;
            boolean paramInPayload = false;
            // Starts true, so markup and text met before any response start tag also go into the
            // response buffer; only a response end tag switches this off.
            boolean paramInResponse = true;
            boolean paramReadMethod = true;

            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String nodeName = parser.getName();

                        // the first element other than "response" names the method
                        if (paramReadMethod && !("response".equals(nodeName)))
                        {
                            apiResponse.setMethod(nodeName);
                            paramReadMethod = false;
                        }

                        // The message, payload and response tags only switch flags and are never
                        // copied themselves. Payload is tested before response, so markup inside a
                        // payload goes only to the payload buffer.
                        if ("message".equals(nodeName))
                        {
                            paramInMessage = true;
                        }
                        else if ("payload".equals(nodeName))
                        {
                            paramInPayload = true;
                        }
                        else if ("response".equals(nodeName))
                        {
                            // Every response element rereads these attributes, so a later response
                            // tag overwrites status and code; an unparsable value is stored as 0.
                            for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
                            {
                                final String attrName = parser.getAttributeName(i);
                                if ("status".equals(attrName))
                                    apiResponse.setResponseStatus(getInt(parser.getAttributeValue(i), 0));
                                else if ("error_code".equals(attrName))
                                    apiResponse.setResponseCode(getInt(parser.getAttributeValue(i), 0));
                            }
                            paramInResponse = true;
                        }
                        else if (paramInPayload)
                        {
                            // rebuild the payload markup as text
                            apiResponse.appendPayload("<");
                            apiResponse.appendPayload(nodeName);
                            for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
                            {
                                final String attrName = parser.getAttributeName(i);
                                // Values are escaped but names are copied as read. Each value is
                                // wrapped in double quotes, which is why escape also handles the
                                // quote character.
                                final String attrValue = escape(parser.getAttributeValue(i));
                                apiResponse.appendPayload(" " + attrName + "=\"" + attrValue + "\"");
                            }
                            apiResponse.appendPayload(">");
                        }
                        else if (paramInResponse)
                        {
                            apiResponse.appendResponse("<");
                            apiResponse.appendResponse(nodeName);
                            for (int i = 0, cnt = parser.getAttributeCount(); i < cnt; i++)
                            {
                                final String attrName = parser.getAttributeName(i);
                                final String attrValue = escape(parser.getAttributeValue(i));
                                apiResponse.appendResponse(" " + attrName + "=\"" + attrValue + "\"");
                            }
                            apiResponse.appendResponse(">");
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String nodeName = parser.getName();
                        // End tags follow the same order of checks as start tags, so each copied
                        // opening tag gets its closing tag in the same buffer.
                        if ("message".equals(nodeName))
                        {
                            paramInMessage = false;
                        }
                        else if ("payload".equals(nodeName))
                        {
                            paramInPayload = false;
                        }
                        else if ("response".equals(nodeName))
                        {
                            paramInResponse = false;
                        }
                        else if (paramInPayload)
                        {
                            apiResponse.appendPayload("</");
                            apiResponse.appendPayload(nodeName);
                            apiResponse.appendPayload(">");
                        }
                        else if (paramInResponse)
                        {
                            apiResponse.appendResponse("</");
                            apiResponse.appendResponse(nodeName);
                            apiResponse.appendResponse(">");
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        // Message text takes priority and is stored unescaped, whereas payload and
                        // response text is escaped to stay valid inside the rebuilt markup.
                        if (paramInMessage)
                        {
                            apiResponse.appendMessage(parser.getText());
                        }
                        else if (paramInPayload)
                        {
                            apiResponse.appendPayload(escape(parser.getText()));
                        }
                        else if (paramInResponse)
                        {
                            apiResponse.appendResponse(escape(parser.getText()));
                        }
                        break;
                    }

                }

                eventType = parser.next();
            }
        }
        catch (IOException | XmlPullParserException ex)
        {
            return null;
        }

        return apiResponse;
    }
}
