/*
 * Wraps one private SharedPreferences file named at construction. Load opens the file and its
 * editor, and it must run before any getter, setter, Save or Reset, since they all use those
 * fields. Setters queue each change with apply, Save and Reset write synchronously with commit,
 * and Reset removes every key in the file.
 */
package com.calranor.privacycore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class KeyValueStore
{
    /**
     * Verbose logging starts on. The constructor logs regardless of this flag.
     */
    private boolean debugLog = true;

    private final String fileName;
    private final Activity activity;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public KeyValueStore(final Activity mainActivity, String filename) {
        this.fileName = filename;

        Logger.logVerbose(true, "KeyValueStore()");
        activity = mainActivity;
    }

    public void SetDebugLog(boolean enable) {
        debugLog = enable;
    }

    public void Save(){
        Logger.logVerbose(debugLog, "Save");
        // commit writes synchronously and returns whether it succeeded, but that result is dropped
        // here.
        editor.commit();
    }

    public void Load(){
        Logger.logVerbose(debugLog, "Load");

        // MODE_PRIVATE limits the file to this app. Calling Load again replaces the editor, which
        // is harmless because every setter applies its change at once.
        prefs = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void Reset(){
        Logger.logVerbose(debugLog, "Reset");
        // clear drops every key in this file, not only the ones set through this object.
        editor.clear();
        editor.commit();
    }

    public int GetInt(String name, int defaultValue) {
        Logger.logVerbose(debugLog, "GetInt: Name: '" + name + "'");
        return prefs.getInt(name, defaultValue);
    }

    public long GetLong(String name, long defaultValue) {
        Logger.logVerbose(debugLog, "GetLong: Name: '" + name + "'");
        return prefs.getLong(name, defaultValue);
    }

    public float GetFloat(String name, float defaultValue) {
        Logger.logVerbose(debugLog, "GetFloat: Name: '" + name + "'");
        return prefs.getFloat(name, defaultValue);
    }

    public boolean GetBoolean(String name, boolean defaultValue) {
        Logger.logVerbose(debugLog, "GetBoolean: Name: '" + name + "'");
        return prefs.getBoolean(name, defaultValue);
    }

    public String GetString(String name, String defaultValue) {
        Logger.logVerbose(debugLog, "GetString: Name: '" + name + "'");
        return prefs.getString(name, defaultValue);
    }

    public void SetInt(String name, int value) {
        Logger.logVerbose(debugLog, "SetInt: Name: '" + name + "' , Value: '" + value + "'");
        // apply returns before the disk write finishes. Call Save when the write must be complete
        // on return.
        editor.putInt(name, value).apply();
    }

    public void SetLong(String name, long value) {
        Logger.logVerbose(debugLog, "SetLong: Name: '" + name + "' , Value: '" + value + "'");
        editor.putLong(name, value).apply();
    }

    public void SetFloat(String name, float value) {
        Logger.logVerbose(debugLog, "SetFloat: Name: '" + name + "' , Value: '" + value + "'");
        editor.putFloat(name, value).apply();
    }

    public void SetBoolean(String name, boolean value) {
        Logger.logVerbose(debugLog, "SetBoolean: Name: '" + name + "' , Value: '" + value + "'");
        editor.putBoolean(name, value).apply();
    }

    public void SetString(String name, String value) {
        Logger.logVerbose(debugLog, "SetString: Name: '" + name + "' , Value: '" + value + "'");
        editor.putString(name, value).apply();
    }

    public void SetStringSet(String name, Set<String> value) {
        Logger.logVerbose(debugLog, "SetStringSet: Name: '" + name + "' , Value: '" + value + "'");
        editor.putStringSet(name, value).apply();
    }
}
