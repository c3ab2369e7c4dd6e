/*
 * Holds a response type string, such as "success", "failure", "open" or "close", together with an
 * optional data map, which is null except on success; instances are created only through create.
 */
package io.presage.utils.net.response;

import java.util.Map;

public final class ResponseData {
    private String type;
    private Map<String, Object> data;

    private ResponseData(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public static ResponseData create(String type, Map<String, Object> data) {
        return new ResponseData(type, data);
    }

    public final String getType() {
        return this.type;
    }

    public final Map<String, Object> getData() {
        return this.data;
    }
}
