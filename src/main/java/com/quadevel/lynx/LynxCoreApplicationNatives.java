/*
 * Declares the native hook that LynxActivity.parseIntent calls after storing a launch intent's
 * results.
 */
package com.quadevel.lynx;

class LynxCoreApplicationNatives
{
  // java -> c++
  public static native void androidIntentReady();
}
