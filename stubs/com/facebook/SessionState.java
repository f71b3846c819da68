/* Stand-in for the Facebook SDK 3.x (Facebook's sign-in and Graph service cannot be reached here). */
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
