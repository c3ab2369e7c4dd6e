/*
 * Creates a new AdResponseHandler for the given context and listener on every call; the lazily
 * built singleton holds no state, because createHandler is static.
 */
package io.presage.utils.net.response;

import android.content.Context;

public final class ResponseHandlerFactory {
    private static ResponseHandlerFactory instance = null;

    private ResponseHandlerFactory() {
    }

    public static ResponseHandler createHandler(Context context, ResponseListener listener) {
        return new AdResponseHandler(context, listener);
    }

    public static ResponseHandlerFactory getInstance() {
        if (instance == null) {
            instance = new ResponseHandlerFactory();
        }
        return instance;
    }
}
