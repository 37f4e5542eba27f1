/*
 * Holds the device-registration reply's fields; the manager sets each field absent from the reply
 * to an empty string.
 */
package com.calranor.orion.pushnotifications;

public final class DeviceRegistrationV2 {
    public String device;
    public String federatedId;
    public String id;
    public String locale;
    public String message;
    public String platform;
    public String status;
    public String timezone;
}
