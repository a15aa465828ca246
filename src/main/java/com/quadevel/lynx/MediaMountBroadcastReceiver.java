/*
 * Reacts to storage media being mounted or unmounted by logging the event and calling
 * StorageDeviceManager.storageStateChanged; any other broadcast action is only logged.
 */
package com.quadevel.lynx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaMountBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    // Mount and unmount both lead to the same storage refresh call.
    if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
    {
      LynxLogger.log("ACTION_MEDIA_MOUNTED");
      // notify about changed storage mount points
      StorageDeviceManager.storageStateChanged();
    }
    else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
    {
      LynxLogger.log("ACTION_MEDIA_UNMOUNTED");
      // notify about changed storage mount points
      StorageDeviceManager.storageStateChanged();
    }
    else
    {
      LynxLogger.log("intent broadcast received: " + intent.getAction());
    }
  }
}
