/*
 * Drives IAndroidAudioBridge against the androidsdkJNI stub, whose table of live native objects
 * lets each test read back what a call set and who owns the native object, through
 * findNativeObject. A plain construction leaves Java owning the native object. delete frees it and
 * zeroes the handle, swigRelease hands the handle to the caller and zeroes it, and after
 * swigReleaseOwnership delete leaves the native object alive. A test that takes a handle out frees
 * it itself with delete_IAndroidAudioBridge.
 */
package com.lanrodex.sdk.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioBridgeTest {
    @Test
    public void audioCallsReachTheNativeObjectUntilItIsDeleted() {
        IAndroidAudioBridge bridge = new IAndroidAudioBridge();
        androidsdkJNI.NativeAudioBridge nativeObject = androidsdkJNI.findNativeObject(bridge);
        assertTrue(nativeObject.javaOwnsMemory);

        bridge.registerAudioRouteChangeListeners();
        bridge.registerAudioInterruptionListener();
        bridge.setAudioProcessingMode(VxaAudioProcessingMode.VxaAudioProcessingModeDefault);
        bridge.setSpeakerphoneEnabled(true);
        assertTrue(nativeObject.routeChangeListenersRegistered && nativeObject.interruptionListenerRegistered);
        // The default mode crosses to the native side as its value 0.
        assertEquals(0, nativeObject.audioProcessingMode);
        assertTrue(nativeObject.speakerphoneEnabled);
        // The stub has no Bluetooth headset, so connecting reports false.
        assertFalse(bridge.connectBluetoothSco());
        bridge.disconnectBluetoothSco();
        bridge.unregisterAudioRouteChangeListeners();
        bridge.unregisterAudioInterruptionListener();
        assertFalse(nativeObject.routeChangeListenersRegistered || nativeObject.interruptionListenerRegistered);

        bridge.delete();
        // The second delete must not reach the native delete, which throws for a handle that is no
        // longer live.
        bridge.delete();
        assertNull(androidsdkJNI.findNativeObject(bridge));
        assertEquals(0, IAndroidAudioBridge.getCPtr(bridge));
    }

    @Test
    public void subclassCallsGoThroughTheExplicitBaseEntries() {
        // An anonymous subclass makes the calls go through the SwigExplicit entries, which in the
        // stub change the same native state.
        IAndroidAudioBridge bridge = new IAndroidAudioBridge() { };

        bridge.setSpeakerphoneEnabled(true);

        assertTrue(androidsdkJNI.findNativeObject(bridge).speakerphoneEnabled);
    }

    @Test
    public void swigReleaseHandsOverThePointerOnlyWhenOwned() {
        IAndroidAudioBridge bridge = new IAndroidAudioBridge();
        long cPtr = IAndroidAudioBridge.getCPtr(bridge);

        // swigRelease returns the handle and zeroes the Java side, but the native object stays
        // live and still points back to bridge, so the test frees it by handle.
        assertEquals(cPtr, IAndroidAudioBridge.swigRelease(bridge));
        assertEquals(0, IAndroidAudioBridge.getCPtr(bridge));
        assertSame(bridge, androidsdkJNI.findNativeObject(bridge).javaObject);
        androidsdkJNI.delete_IAndroidAudioBridge(cPtr);

        IAndroidAudioBridge notOwned = new IAndroidAudioBridge();
        notOwned.swigReleaseOwnership();
        // Releasing a bridge that no longer owns its native object throws.
        assertThrows(RuntimeException.class, () -> IAndroidAudioBridge.swigRelease(notOwned));
    }

    @Test
    public void afterReleasingOwnershipDeleteLeavesTheNativeObjectAlive() {
        IAndroidAudioBridge bridge = new IAndroidAudioBridge();
        long cPtr = IAndroidAudioBridge.getCPtr(bridge);
        bridge.swigReleaseOwnership();
        assertFalse(androidsdkJNI.findNativeObject(bridge).javaOwnsMemory);

        // Java no longer owns the native object, so delete leaves it live and the test frees it by
        // handle.
        bridge.delete();

        assertNotNull(androidsdkJNI.findNativeObject(bridge));
        androidsdkJNI.delete_IAndroidAudioBridge(cPtr);
    }
}
