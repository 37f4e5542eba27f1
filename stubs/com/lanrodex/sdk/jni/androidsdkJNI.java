package com.lanrodex.sdk.jni;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the lanrodex voice SDK's JNI binding, whose native library is not served here. It
 * keeps a table of the live native IAndroidAudioBridge objects, the Java object connected to each
 * and who owns it, and the audio state that each call sets. A call on a handle that is not live
 * throws, as a call on a freed native object would fail.
 */
public class androidsdkJNI {

  /**
   * One native IAndroidAudioBridge.
   */
  public static final class NativeAudioBridge {
    public IAndroidAudioBridge javaObject;
    public boolean javaOwnsMemory;
    public boolean routeChangeListenersRegistered;
    public boolean interruptionListenerRegistered;
    /** -1 until a mode is set. */
    public int audioProcessingMode = -1;
    public boolean speakerphoneEnabled;
  }

  private static final Map<Long, NativeAudioBridge> liveObjects = new HashMap<>();
  private static long nextHandle = 1;

  private static synchronized NativeAudioBridge live(long cPtr) {
    NativeAudioBridge bridge = liveObjects.get(cPtr);
    if (bridge == null)
      throw new IllegalStateException("No live native IAndroidAudioBridge at " + cPtr);
    return bridge;
  }

  /**
   * The live native object that the Java object is connected to, or null.
   */
  public static synchronized NativeAudioBridge findNativeObject(IAndroidAudioBridge javaObject) {
    for (NativeAudioBridge bridge : liveObjects.values()) {
      if (bridge.javaObject == javaObject)
        return bridge;
    }
    return null;
  }

  public static synchronized long new_IAndroidAudioBridge() {
    long cPtr = nextHandle++;
    liveObjects.put(cPtr, new NativeAudioBridge());
    return cPtr;
  }

  public static synchronized void delete_IAndroidAudioBridge(long cPtr) {
    live(cPtr);
    liveObjects.remove(cPtr);
  }

  /**
   * weakGlobal is ignored here; in SWIG's generated binding it decides whether the native side
   * keeps a weak or a strong global reference to self.
   */
  public static synchronized void IAndroidAudioBridge_director_connect(IAndroidAudioBridge self, long cPtr, boolean memOwn, boolean weakGlobal) {
    NativeAudioBridge bridge = live(cPtr);
    bridge.javaObject = self;
    bridge.javaOwnsMemory = memOwn;
  }

  public static synchronized void IAndroidAudioBridge_change_ownership(IAndroidAudioBridge self, long cPtr, boolean takeOrRelease) {
    NativeAudioBridge bridge = live(cPtr);
    bridge.javaObject = self;
    bridge.javaOwnsMemory = takeOrRelease;
  }

  public static synchronized void IAndroidAudioBridge_registerAudioRouteChangeListeners(long cPtr, IAndroidAudioBridge self) {
    live(cPtr).routeChangeListenersRegistered = true;
  }

  /**
   * Each SwigExplicit entry here just forwards to the plain one; in SWIG's director binding the
   * explicit entry runs the C++ base implementation directly instead of dispatching back to a Java
   * override.
   */
  public static void IAndroidAudioBridge_registerAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    IAndroidAudioBridge_registerAudioRouteChangeListeners(cPtr, self);
  }

  public static synchronized void IAndroidAudioBridge_unregisterAudioRouteChangeListeners(long cPtr, IAndroidAudioBridge self) {
    live(cPtr).routeChangeListenersRegistered = false;
  }

  public static void IAndroidAudioBridge_unregisterAudioRouteChangeListenersSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    IAndroidAudioBridge_unregisterAudioRouteChangeListeners(cPtr, self);
  }

  public static synchronized void IAndroidAudioBridge_registerAudioInterruptionListener(long cPtr, IAndroidAudioBridge self) {
    live(cPtr).interruptionListenerRegistered = true;
  }

  public static void IAndroidAudioBridge_registerAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    IAndroidAudioBridge_registerAudioInterruptionListener(cPtr, self);
  }

  public static synchronized void IAndroidAudioBridge_unregisterAudioInterruptionListener(long cPtr, IAndroidAudioBridge self) {
    live(cPtr).interruptionListenerRegistered = false;
  }

  public static void IAndroidAudioBridge_unregisterAudioInterruptionListenerSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    IAndroidAudioBridge_unregisterAudioInterruptionListener(cPtr, self);
  }

  public static synchronized void IAndroidAudioBridge_setAudioProcessingMode(long cPtr, IAndroidAudioBridge self, int processingMode) {
    live(cPtr).audioProcessingMode = processingMode;
  }

  public static void IAndroidAudioBridge_setAudioProcessingModeSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self, int processingMode) {
    IAndroidAudioBridge_setAudioProcessingMode(cPtr, self, processingMode);
  }

  public static synchronized void IAndroidAudioBridge_setSpeakerphoneEnabled(long cPtr, IAndroidAudioBridge self, boolean enabled) {
    live(cPtr).speakerphoneEnabled = enabled;
  }

  public static void IAndroidAudioBridge_setSpeakerphoneEnabledSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self, boolean enabled) {
    IAndroidAudioBridge_setSpeakerphoneEnabled(cPtr, self, enabled);
  }

  /**
   * False: no Bluetooth headset is here to connect to.
   */
  public static boolean IAndroidAudioBridge_connectBluetoothSco(long cPtr, IAndroidAudioBridge self) {
    live(cPtr);
    return false;
  }

  public static boolean IAndroidAudioBridge_connectBluetoothScoSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    return IAndroidAudioBridge_connectBluetoothSco(cPtr, self);
  }

  public static void IAndroidAudioBridge_disconnectBluetoothSco(long cPtr, IAndroidAudioBridge self) {
    live(cPtr);
  }

  public static void IAndroidAudioBridge_disconnectBluetoothScoSwigExplicitIAndroidAudioBridge(long cPtr, IAndroidAudioBridge self) {
    IAndroidAudioBridge_disconnectBluetoothSco(cPtr, self);
  }
}
