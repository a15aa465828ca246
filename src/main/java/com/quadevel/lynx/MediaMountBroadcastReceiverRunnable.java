package com.quadevel.lynx;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

// registers the media mount handler on the activity; run on the UI thread
public class MediaMountBroadcastReceiverRunnable implements Runnable
{
  private final Activity activity;

  public MediaMountBroadcastReceiverRunnable(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    // the system sends both with the file:// URI of the volume
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    // A filter with no data scheme matches only intents without data, so without "file" these
    // broadcasts would never arrive.
    filter.addDataScheme("file");
    activity.registerReceiver(new MediaMountBroadcastReceiver(), filter);
  }
}
