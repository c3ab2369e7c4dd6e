/*
 * Handles the server's reply to an ad request. onSuccess parses the body as JSON and overwrites
 * the "application" parameter's require_permissions with the device's permission list. It keeps
 * the ad only for the multi_webviews, execute, or launch_activity-with-multi_webviews-helper
 * formats, and hands every other top-level key to the matching dispatcher handler along with the
 * queued events and the listener. A kept ad gets a "served" event, a show/hide broadcast receiver
 * and a controller. Outcomes reach the ResponseListener as ResponseData types and the
 * ResponseCallback's onComplete, so setResponseData must be called before any response arrives.
 */
package io.presage.utils.net.response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.PinkiePie;

import io.presage.Presage;
import io.presage.actions.ActionEvent;
import io.presage.actions.ActionFactory;
import io.presage.ads.AdFormatBuilder;
import io.presage.ads.NewAd;
import io.presage.ads.NewAdController;
import io.presage.dispatch.EventDispatcher;
import io.presage.dispatch.EventHandler;
import io.presage.event.EventParams;
import io.presage.formats.FormatException;
import io.presage.json.JsonParserFactory;
import io.presage.model.Parameter;
import io.presage.utils.DeviceInfo;
import io.presage.utils.ThreadUtils;
import io.presage.utils.net.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

import shared_presage.com.google.gson.Gson;
import shared_presage.com.google.gson.JsonArray;
import shared_presage.com.google.gson.JsonElement;
import shared_presage.com.google.gson.JsonObject;
import shared_presage.com.google.gson.JsonParser;
import shared_presage.com.loopj.android.http.AsyncHttpResponseHandler;
import shared_presage.org.apache.log4j.Logger;

public class AdResponseHandler extends AsyncHttpResponseHandler implements ResponseHandler {
    private static Logger LOG = Logger.getLogger(AdResponseHandler.class);
    /**
     * Fetched lazily the first time onSuccess meets a key that is not served as an ad.
     */
    private EventDispatcher eventHandler;
    private String adUrl;
    Context context;
    ResponseListener listener;
    /**
     * Events queued by addEvent, handed as one list to every event handler set up in onSuccess.
     */
    private List<Map<String, String>> events;
    /**
     * The callback is held weakly and read afresh at each completion point.
     */
    private WeakReference<ResponseCallback> responseDataRef;
    private boolean sendEvents;
    private String token;

    /**
     * Starts with no queued events and sendEvents off; the URL, token and callback come later
     * through the setters.
     */
    public AdResponseHandler(Context context, ResponseListener listener) {
        this.context = context;
        this.listener = listener;
        this.events = new ArrayList();
        this.sendEvents = false;
    }

    @Override
    public final void setResponseData(ResponseCallback callback) {
        this.responseDataRef = new WeakReference(callback);
    }

    @Override
    public final void setUrl(String url) {
        this.adUrl = url;
    }

    @Override
    public final void addEvent(String eventName, String type) {
        // The first argument is stored under "type" and the second under "content", which is the
        // map shape the event handlers receive.
        Map<String, String> e = new HashMap();
        e.put("type", eventName);
        e.put("content", type);
        this.events.add(e);
    }

    @Override
    public final void setSendEvents(boolean sendEvents) {
        this.sendEvents = sendEvents;
    }

    @Override
    public final void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onSuccess(String content) {
        JsonObject jsonResponse;
        try {
            // Newlines are collapsed to spaces so the body logs on one line; if parsing fails or
            // the root is not an object, the reply is dropped without notifying the listener or
            // calling onComplete.
            LOG.debug(String.format("Receive %s", new Object[]{content.replaceAll("[\r\n]+", " ")}));
            jsonResponse = (JsonObject) new JsonParser().parse(content);
        } catch (Exception e4) {
            e4.printStackTrace();
            return;
        }
        NewAd newAd;
        if (jsonResponse.has("ad")) {
            // A failure while rewriting permissions is only printed; the ad is still parsed below.
            try {
                JsonObject adElement = jsonResponse.getAsJsonObject("ad");
                JsonArray paramsArray = adElement.getAsJsonArray("params");
                if (paramsArray != null) {
                    for (JsonElement param2 : paramsArray) {
                        if (param2.getAsJsonObject().get("name").getAsString().equals("application")) {
                            JsonObject value = param2.getAsJsonObject().get("value").getAsJsonObject();
                            value.remove("require_permissions");
                            // Whatever the server sent is replaced by the device's own permission
                            // list, serialized with Gson.
                            value.add("require_permissions", new Gson().toJsonTree(DeviceInfo.getInstance().getPermissions()));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parses the modified "ad" object, so the new ad carries the rewritten permissions;
            // exceptions from this parse are not caught in this method.
            newAd = JsonParserFactory.create(Presage.getInstance().getContext()).fromJson(jsonResponse.getAsJsonObject("ad"), NewAd.class);
            String formatType = newAd.getFormatDescriptor().getType();
            String helper = (String) newAd.getFormatDescriptor().getParameterValue("helper", String.class);
            // Example: type "launch_activity" with helper "multi_webviews" passes, while
            // "launch_activity" with any other helper fails; a failed check clears newAd, so the
            // "ad" key then goes to the dispatcher like any other key.
            boolean isAdFormat = "multi_webviews".equals(formatType) || "execute".equals(formatType) || ("launch_activity".equals(formatType) && "multi_webviews".equals(helper));
            if (!isAdFormat) {
                newAd = null;
            }
        } else {
            newAd = null;
        }
        Map<String, Object> dataMap;
        try {
            // The raw body is parsed a second time as a plain map, whose keys drive the loop
            // below; on failure onComplete still runs, but the listener hears nothing.
            dataMap = (Map) new Gson().fromJson(new String(content), Map.class);
        } catch (Exception e3) {
            e3.printStackTrace();
            ((ResponseCallback) this.responseDataRef.get()).onComplete(this);
            return;
        }
        if (dataMap != null) {
            for (String eventName : dataMap.keySet()) {
                // The "ad" key takes the ad path only when a supported ad was built above.
                if (newAd == null || !"ad".equals(eventName)) {
                    if (this.eventHandler == null) {
                        this.eventHandler = EventDispatcher.getInstance();
                    }
                    EventDispatcher eventDispatcher = this.eventHandler;
                    // Handlers are looked up by key, and keys with no handler are skipped. Each
                    // handler receives the whole map, not just its own entry.
                    EventHandler eventHandler = EventDispatcher.getHandler(eventName, eventName);
                    if (eventHandler != null) {
                        eventHandler.setData(dataMap);
                        eventHandler.setEvents(this.events);
                        eventHandler.setListener(this.listener);
                    }
                } else {
                    try {
                        // The "served" event is sent only when the ad names an advertiser.
                        if (newAd.getAdvertiser() != null) {
                            EventParams params = new EventParams();
                            params.put("type", "served");
                            ActionFactory.getInstance();
                            ActionEvent actionAd = ActionFactory.createAction(this.context, (ResponseCallback) this.responseDataRef.get(), "send_event", "send_ad_event", params);
                            actionAd.setAdInfo(newAd.getAdvertiser().getId(), newAd.getCampaignId(), newAd.getId());
                            actionAd.execute();
                        }
                        Parameter isVideoParameter = newAd.getFormatDescriptor().getParameter("is_video");
                        // A video ad needs API level 16 or higher; below that, FormatException(2)
                        // takes the error path.
                        if (isVideoParameter != null && isVideoParameter.getAsBoolean() && Build.VERSION.SDK_INT < 16) {
                            throw new FormatException(2);
                        }
                        AdFormatBuilder.getInstance();
                        final NewAdController adController = AdFormatBuilder.forFormat("format").withFlag(1).withFlag(16).build(this.context, (ResponseCallback) this.responseDataRef.get(), newAd, newAd.getFormatDescriptor());
                        final NewAd ad = newAd;
                        // Broadcasts whose "id" extra differs from this ad's id are ignored. HIDE
                        // reports "close" and unregisters the receiver; SHOW reports "open".
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public final void onReceive(Context receivedContext, Intent intent) {
                                String id = intent.getStringExtra("id");
                                if (ad.getId() != null && ad.getId().equals(id)) {
                                    String action = intent.getAction();
                                    if (action.equals("io.presage.ad.HIDE")) {
                                        if (AdResponseHandler.this.listener != null) {
                                            AdResponseHandler.this.listener.onResponse(ResponseData.create("close", null));
                                        }
                                        try {
                                            // A failed unregister, for example when the receiver
                                            // is already gone, is ignored.
                                            AdResponseHandler.this.context.unregisterReceiver(this);
                                        } catch (Exception e) {
                                        }
                                    } else if (action.equals("io.presage.ad.SHOW") && AdResponseHandler.this.listener != null) {
                                        AdResponseHandler.this.listener.onResponse(ResponseData.create("open", null));
                                    }
                                }
                            }
                        };
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("io.presage.ad.HIDE");
                        intentFilter.addAction("io.presage.ad.SHOW");
                        // Registered on the handler's context; it is removed only when a HIDE for
                        // this ad arrives.
                        this.context.registerReceiver(receiver, intentFilter);
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public final void run() {
                                NewAdController controller = adController;
                                PinkiePie.DianePie();
                            }
                        });
                    } catch (FormatException e2) {
                        // Sends an ad event of type "error" with error_type "video" and the
                        // exception message; ad info is attached only when an advertiser is
                        // present.
                        EventParams eventsParamsError = new EventParams();
                        eventsParamsError.put("type", "error");
                        eventsParamsError.put("error_type", "video");
                        eventsParamsError.put("error_message", e2.getMessage());
                        ActionFactory.getInstance();
                        ActionEvent actionAdError = ActionFactory.createAction(this.context, (ResponseCallback) this.responseDataRef.get(), "send_event", "send_ad_event", eventsParamsError);
                        if (newAd.getAdvertiser() != null) {
                            actionAdError.setAdInfo(newAd.getAdvertiser().getId(), newAd.getCampaignId(), newAd.getId());
                        }
                        actionAdError.setError("video", e2.getMessage());
                        actionAdError.execute();
                        // With a listener, the method reports "failure" and returns at once,
                        // skipping "success", onComplete and the SDK-ready signal. Without a
                        // listener, the loop goes on.
                        if (this.listener != null) {
                            this.listener.onResponse(ResponseData.create("failure", null));
                            return;
                        }
                    }
                }
            }
            // "success" carries the full parsed map, after every key has been handled.
            if (this.listener != null) {
                this.listener.onResponse(ResponseData.create("success", dataMap));
            }
        }
        ((ResponseCallback) this.responseDataRef.get()).onComplete(this);
        // Also reached when the map parsed to null, in which case no listener call is made.
        Presage.getInstance().onSDKReady();
    }

    @Override
    public void onFailure(Throwable error) {
        if (this.listener != null) {
            this.listener.onResponse(ResponseData.create("failure", null));
        }
        // A 4xx status reports "failure" but neither logs nor calls onComplete; any other status
        // or exception does both. Example: 404 stops after the listener call, while 500 or a
        // non-HTTP exception completes.
        if (!(error instanceof HttpResponseException) || ((HttpResponseException) error).getStatusCode() < 400 || ((HttpResponseException) error).getStatusCode() >= 500) {
            logFailure();
            ((ResponseCallback) this.responseDataRef.get()).onComplete(this);
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        if (this.listener != null) {
            this.listener.onResponse(ResponseData.create("failure", null));
        }
        if (!(error instanceof HttpResponseException) || ((HttpResponseException) error).getStatusCode() < 400 || ((HttpResponseException) error).getStatusCode() >= 500) {
            logFailure();
            ((ResponseCallback) this.responseDataRef.get()).onComplete(this);
        }
    }

    private static void logFailure() {
        LOG.warn("Request failed");
    }
}
