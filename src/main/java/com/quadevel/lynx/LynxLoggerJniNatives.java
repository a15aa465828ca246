/*
 * Declares the native logging entry point that LynxLogger forwards every message to.
 */
package com.quadevel.lynx;

class LynxLoggerJniNatives
{
  public static native void log(String level, String group, String message);
}
