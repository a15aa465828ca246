/*
 * Sends each message to logcat at info level, tagged LYNX plus the group, and to the native
 * logger; overloads that lack a level or group pass empty strings.
 */
package com.quadevel.lynx;

import android.util.Log;

public class LynxLogger
{
  public static void log(String message)
  {
    Log.i("LYNX", message);
    LynxLoggerJniNatives.log("", "", message);
  }

  public static void log(String group, String message)
  {
    Log.i("LYNX " + group, message);
    LynxLoggerJniNatives.log("", group, message);
  }

  public static void log(String level, String group, String message)
  {
    Log.i("LYNX " + group, message);
    LynxLoggerJniNatives.log(level, group, message);
  }
}
