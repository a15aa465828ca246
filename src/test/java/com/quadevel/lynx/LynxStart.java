package com.quadevel.lynx;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts LynxActivity under Robolectric as Android does: with the launcher intent, or with
// ACTION_VIEW on the file given as -Dlynx.open=PATH. The README's start command runs it; the tests don't.
@RunWith(RobolectricTestRunner.class)
public class LynxStart
{
  @Test
  public void start()
  {
    String path = System.getProperty("lynx.open");
    Intent intent = path == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
    Robolectric.buildActivity(LynxActivity.class, intent).setup();
  }
}
