/*
 * Holds the authentication reply's fields; the manager sets absent strings to empty and code to
 * zero.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

public final class DeviceAuthenticationV2 {
    public String AToken;
    public int code;
    public String country;
    public HashMap<String, String> externalAccounts;
    public String message;
    public String userId;
}
