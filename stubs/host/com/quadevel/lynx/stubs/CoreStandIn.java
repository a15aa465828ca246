// Stand-in for the C++ Qt core behind every native method of the Java side, which is a host
// program and not rebuilt here. Robolectric shadows (named in robolectric.properties) take each
// call: every call is printed and kept in calls, name and arguments, for a run or test to read.
package com.quadevel.lynx.stubs;

import com.quadevel.lynx.LynxActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class CoreStandIn
{
  public static final List<String> calls = new ArrayList<>();

  static void heard(String call)
  {
    System.out.println("core: " + call);
    calls.add(call);
  }

  @Implements(className = "com.quadevel.lynx.LynxLoggerJniNatives", isInAndroidSdk = false)
  public static class LoggerNatives
  {
    @Implementation
    protected static void log(String level, String group, String message)
    {
      heard("log(" + level + ", " + group + ", " + message + ")");
    }
  }

  @Implements(className = "com.quadevel.lynx.LynxCoreApplicationNatives", isInAndroidSdk = false)
  public static class ApplicationNatives
  {
    @Implementation
    protected static void androidIntentReady()
    {
      heard("androidIntentReady()");
      System.out.println("core: opening " + LynxActivity.getActivity().getLastIntentDataPath());
    }
  }

  @Implements(className = "com.quadevel.lynx.FileSystemContentProviderNatives", isInAndroidSdk = false)
  public static class FileSystemNatives
  {
    @Implementation
    protected static void safFolderPermissionGranted(String treeUri)
    {
      heard("safFolderPermissionGranted(" + treeUri + ")");
    }

    @Implementation
    protected static void safFolderPermissionRejected(String treeUri, int resultCode)
    {
      heard("safFolderPermissionRejected(" + treeUri + ", " + resultCode + ")");
    }

    @Implementation
    protected static boolean checkQtFileAccess(String path)
    {
      return new File(path).canRead();
    }
  }

  @Implements(className = "com.quadevel.lynx.CleverLiveAuthentication", isInAndroidSdk = false)
  public static class AuthenticationNatives
  {
    @Implementation
    protected static void authenticationGranted(String token)
    {
      heard("authenticationGranted(" + token + ")");
    }

    @Implementation
    protected static void authenticationFailed()
    {
      heard("authenticationFailed()");
    }
  }

  @Implements(className = "com.quadevel.lynx.StorageDeviceManager", isInAndroidSdk = false)
  public static class StorageNatives
  {
    @Implementation
    protected static void storageStateChanged()
    {
      heard("storageStateChanged()");
    }
  }
}
