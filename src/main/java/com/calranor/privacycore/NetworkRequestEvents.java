/*
 * Receives a finished network request's server code, error and headers.
 */
package com.calranor.privacycore;

public interface NetworkRequestEvents {
    void OnResponseReceived(long callback, long state, int serverCode, String error, String[] headers);
}
