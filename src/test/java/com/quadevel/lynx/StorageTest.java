package com.quadevel.lynx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.quadevel.lynx.stubs.CoreStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
  Context context;

  @Before
  public void setUp() throws Exception
  {
    CoreStandIn.calls.clear();
    setStatic(StorageDeviceManager.class, "m_storageManager", null);
    LynxActivityTest.launch();
    context = RuntimeEnvironment.getApplication();
  }

  static void setStatic(Class<?> cls, String name, Object value) throws Exception
  {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static StorageVolume volume(String uuid, String state)
  {
    return new StorageVolumeBuilder(uuid, new File("/storage/" + uuid), "USB drive", UserHandle.CURRENT, state)
        .setIsRemovable(true).setFsUuid(uuid).build();
  }

  long storageChanges()
  {
    return CoreStandIn.calls.stream().filter("storageStateChanged()"::equals).count();
  }

  @Test
  public void mediaMountAndUnmountReachTheCore()
  {
    LynxActivity.getActivity().registerBroadcastReceiver();
    shadowOf(Looper.getMainLooper()).idle();
    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/ABCD-1234")));
    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/ABCD-1234")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, storageChanges());
  }

  @Test
  public void removableMountedDrivesAreListedOnceAndTheirChangesReachTheCore() throws Exception
  {
    StorageManager sm = context.getSystemService(StorageManager.class);
    assertEquals(List.of(), StorageDeviceManager.getExternalDriveRoots());
    shadowOf(sm).addStorageVolume(volume("ABCD-1234", Environment.MEDIA_MOUNTED));
    shadowOf(sm).addStorageVolume(volume("ABCD-1234", Environment.MEDIA_MOUNTED));
    shadowOf(sm).addStorageVolume(volume("EFGH-5678", Environment.MEDIA_UNMOUNTED));
    assertEquals(List.of("/storage/ABCD-1234"), StorageDeviceManager.getExternalDriveRoots());

    // the system tells the callback that the first call registered
    Field delegates = StorageManager.class.getDeclaredField("mDelegates");
    delegates.setAccessible(true);
    Object delegate = ((List<?>) delegates.get(sm)).get(0);
    Method changed = delegate.getClass().getMethod("onStorageStateChanged", String.class, String.class, String.class);
    changed.invoke(delegate, "/storage/ABCD-1234", Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(storageChanges() > 0);
  }
}
