/*
 * Checked exception that holds a ContextError, which getError returns unchanged.
 */
package com.garretra.kshare.http;

public class KShareException extends Exception {
    private static final long serialVersionUID = -1258923492867150888L;

    private ContextError mError;

    public KShareException(ContextError e) {
        mError = e;
    }

    public ContextError getError() {
        return mError;
    }
}
