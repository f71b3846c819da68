/* Stand-in for the Facebook SDK 3.x (Facebook's Graph service cannot be reached here): the answer to a request. */
package com.facebook;

public class Response {
    private final Object error;

    Response(Object error) {
        this.error = error;
    }

    /** null when the request succeeded. */
    public Object getError() {
        // The error here is a plain message string, not the SDK's FacebookRequestError.
        return error;
    }
}
