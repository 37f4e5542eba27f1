/*
 * Reads two country codes from an activity: the one the SIM reports through TelephonyManager, and
 * the one in the device's current locale configuration. Either can be an empty string.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Location {
  public static String getSimLocale(final Activity mainActivity) {
    // todo:@ add check on telephony manager (if SIM card is in);
    TelephonyManager telephonyManager =  (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    String simCountry = telephonyManager.getSimCountryIso();
    return simCountry;
  }

  public static String getDeviceLocale(final Activity mainActivity){
    String country = mainActivity.getResources().getConfiguration().locale.getCountry();
    return country;
  }
}
