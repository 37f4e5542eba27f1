package com.lanrodex.sdk.jni;

/**
 * Stand-in for the lanrodex voice SDK's audio processing mode enum: the one mode a caller needs to
 * pass, with the value that crosses to the native side.
 */
public enum VxaAudioProcessingMode {
  VxaAudioProcessingModeDefault(0);

  private final int swigValue;

  VxaAudioProcessingMode(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }
}
