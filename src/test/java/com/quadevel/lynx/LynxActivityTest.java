package com.quadevel.lynx;

import static org.junit.Assert.*;

import android.content.Intent;

import com.quadevel.lynx.stubs.CoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LynxActivityTest
{
  @Before
  public void clearCore()
  {
    CoreStandIn.calls.clear();
  }

  static LynxActivity launch(Intent intent)
  {
    return Robolectric.buildActivity(LynxActivity.class, intent).setup().get();
  }

  @Test
  public void startKeepsActivityAndContextAndOpensNothing()
  {
    LynxActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    assertSame(activity, LynxActivity.getActivity());
    assertSame(activity.getApplicationContext(), LynxActivity.getContext());
    assertNull(activity.getLastIntentDataPath());
    assertFalse(CoreStandIn.calls.contains("androidIntentReady()"));
  }
}
