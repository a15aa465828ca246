/*
 * Tests for removable storage: access granted through the folder picker, creating, moving and
 * copying files through that access or through broad storage access, media mount broadcasts, and
 * the list of removable drives. setUp resets static fields of StorageDeviceManager and
 * RemovableStorageHandler by reflection, launches the activity and releases every persisted URI
 * grant. It also sets the broad storage permission to its default, so at the start of a test only
 * a tree grant from the picker gives write access. safDrive installs a documents provider backed
 * by a temp folder and adds the mounted volume ABCD-1234, whose path is DRIVE.
 */
package com.quadevel.lynx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.quadevel.lynx.stubs.CoreStandIn;
import com.quadevel.lynx.stubs.ExternalStorageProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
  Context context;

  @Before
  public void setUp() throws Exception
  {
    CoreStandIn.calls.clear();
    // m_storageManager is static and would carry over from an earlier test, so it is set to null
    // before the activity starts.
    setStatic(StorageDeviceManager.class, "m_storageManager", null);
    LynxActivityTest.launch();
    context = RuntimeEnvironment.getApplication();
    // The handler's static context is pointed at this test's application, so its grant lookups use
    // this resolver.
    setStatic(RemovableStorageHandler.class, "context", context);
    // Grants persisted by earlier calls are released, so getPersistedUriPermissions starts empty.
    for(UriPermission permission : context.getContentResolver().getPersistedUriPermissions())
      context.getContentResolver().releasePersistableUriPermission(permission.getUri(), READ_WRITE);
    // storage is reached through the SAF grant alone until a test gives broad access
    ShadowEnvironment.addExternalDir("primary");
    // MODE_DEFAULT withholds broad access. filesAreCreatedMovedAndCopiedWithBroadAccess changes it
    // to MODE_ALLOWED.
    shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_DEFAULT);
  }

  /**
   * Read and write URI grants. They are both released in setUp and granted in the picker's answer.
   */
  static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
  /**
   * volume builds its path as /storage/ followed by the uuid, so this is where ABCD-1234 is
   * mounted.
   */
  static final String DRIVE = "/storage/ABCD-1234";

  static void setStatic(Class<?> cls, String name, Object value) throws Exception
  {
    // getDeclaredField reaches private fields, and set is given a null target because the field is
    // static.
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static StorageVolume volume(String uuid, String state)
  {
    // The volume is removable and uses the uuid as both its id and its filesystem uuid, so lookups
    // by path and by uuid match.
    return new StorageVolumeBuilder(uuid, new File("/storage/" + uuid), "USB drive", UserHandle.CURRENT, state)
        .setIsRemovable(true).setFsUuid(uuid).build();
  }

  long storageChanges()
  {
    return CoreStandIn.calls.stream().filter("storageStateChanged()"::equals).count();
  }

  // the removable volume ABCD-1234 at /storage/ABCD-1234, served by the stand-in documents provider from a folder
  File safDrive() throws Exception
  {
    // Each call makes a new empty folder, which the provider serves as the drive's contents.
    ExternalStorageProvider.folder = Files.createTempDirectory("drive").toFile();
    ProviderInfo info = new ProviderInfo();
    info.authority = "com.android.externalstorage.documents";
    info.exported = true;
    info.grantUriPermissions = true;
    // Both access permissions are MANAGE_DOCUMENTS and grants are allowed, so the tree grant in
    // the picker's answer is what opens the provider to the app.
    info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume("ABCD-1234", Environment.MEDIA_MOUNTED));
    return ExternalStorageProvider.folder;
  }

  // the folder picker's answer to requestScopedStorageAccessTo
  void pickTree(String documentId)
  {
    // The activity must start ACTION_OPEN_DOCUMENT_TREE with request code 1024. The answer is a
    // tree URI for documentId with read, write and persistable flags, so "ABCD-1234:" gives
    // .../tree/ABCD-1234%3A.
    LynxActivity.requestScopedStorageAccessTo(DRIVE);
    ShadowActivity.IntentForResult request = shadowOf(LynxActivity.getActivity()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
    assertEquals(1024, request.requestCode);
    Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    shadowOf(LynxActivity.getActivity()).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().setData(tree).addFlags(READ_WRITE | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
  }

  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()));
  }

  // a: "a", sub/b.txt: "b"
  static File sourceFolder() throws Exception
  {
    // A new temp folder for each call, so moves that delete a.txt do not affect other tests.
    File source = Files.createTempDirectory("source").toFile();
    LynxActivityTest.writeFile(source, "a.txt", "a");
    LynxActivityTest.writeFile(source, "sub/b.txt", "b");
    return source;
  }

  @Test
  public void accessToTheDriveRootIsGrantedKeptAndCleared() throws Exception
  {
    safDrive();
    // Before the grant the drive is not writable. After the root of the drive is picked, the core
    // hears the granted tree, the grant is persisted, and paths below the root become writable.
    assertFalse(RemovableStorageHandler.isWritable(DRIVE));
    pickTree("ABCD-1234:");
    String tree = "content://com.android.externalstorage.documents/tree/ABCD-1234%3A";
    assertTrue(CoreStandIn.calls.contains("safFolderPermissionGranted(" + tree + ")"));
    assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
    assertTrue(RemovableStorageHandler.isWritable(DRIVE + "/folder"));

    // Clearing releases the persisted grant, so the drive is not writable again.
    RemovableStorageHandler.clearAllPermissions();
    assertEquals(List.of(), context.getContentResolver().getPersistedUriPermissions());
    assertFalse(RemovableStorageHandler.isWritable(DRIVE));
  }

  @Test
  public void aSubfolderOrPrimaryTreeIsRejected() throws Exception
  {
    safDrive();
    // A subfolder of the drive and the primary volume are both rejected. A cancelled picker is
    // rejected with an empty URI. Each rejection is reported with 0, and nothing is persisted.
    pickTree("ABCD-1234:folder");
    pickTree("primary:");
    // a cancelled picker answers with no tree
    LynxActivity.requestScopedStorageAccessTo(DRIVE);
    ShadowActivity.IntentForResult cancelled = shadowOf(LynxActivity.getActivity()).getNextStartedActivityForResult();
    shadowOf(LynxActivity.getActivity()).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("safFolderPermissionRejected(content://com.android.externalstorage.documents/tree/ABCD-1234%3Afolder, 0)",
        "safFolderPermissionRejected(content://com.android.externalstorage.documents/tree/primary%3A, 0)",
        "safFolderPermissionRejected(, 0)"), ServicesTest.coreCallsBut("log("));
    assertEquals(List.of(), context.getContentResolver().getPersistedUriPermissions());
    assertFalse(RemovableStorageHandler.isWritable(DRIVE));
  }

  @Test
  public void filesAreCreatedMovedAndCopiedThroughTheGrant() throws Exception
  {
    File drive = safDrive();
    pickTree("ABCD-1234:");
    File source = sourceFolder();
    // A path below DRIVE gives the uuid of the volume as its id.
    assertEquals("ABCD-1234", RemovableStorageHandler.getVolumeId(DRIVE + "/made"));

    // Each step goes through the picked tree and is checked in the provider's folder. The move
    // deletes the source file.
    assertTrue(RemovableStorageHandler.createFolder(DRIVE, "made"));
    assertTrue(new File(drive, "made").isDirectory());
    assertTrue(RemovableStorageHandler.moveFile(source + "/a.txt", DRIVE + "/made/moved.txt"));
    assertEquals("a", read(new File(drive, "made/moved.txt")));
    assertFalse(new File(source, "a.txt").exists());
    assertTrue(RemovableStorageHandler.copyDirectory(source.getPath(), DRIVE + "/copy"));
    assertEquals("b", read(new File(drive, "copy/sub/b.txt")));
  }

  @Test
  public void filesAreCreatedMovedAndCopiedWithBroadAccess() throws Exception
  {
    // With broad access allowed, a plain temp folder outside any volume can be written directly.
    shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
        context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    File drive = Files.createTempDirectory("drive").toFile();
    File source = sourceFolder();
    assertTrue(RemovableStorageHandler.isWritable(drive.getPath()));
    assertTrue(RemovableStorageHandler.isDirectoryWritable(drive.getPath()));
    // a.txt exists but is a file, so it is not a writable directory.
    assertFalse(RemovableStorageHandler.isDirectoryWritable(source + "/a.txt"));
    // A path on no known volume is its own volume id.
    assertEquals(drive.getPath(), RemovableStorageHandler.getVolumeId(drive.getPath()));

    assertTrue(RemovableStorageHandler.createFolder(drive.getPath(), "made"));
    // A name made only of a space is refused.
    assertFalse(RemovableStorageHandler.createFolder(drive.getPath(), " "));
    // moved.txt already exists with other text, and the move must replace it.
    LynxActivityTest.writeFile(drive, "made/moved.txt", "older");
    assertTrue(RemovableStorageHandler.moveFile(source + "/a.txt", drive + "/made/moved.txt"));
    assertEquals("a", read(new File(drive, "made/moved.txt")));
    assertFalse(new File(source, "a.txt").exists());
    assertTrue(RemovableStorageHandler.copyDirectory(source.getPath(), drive + "/copy"));
    assertEquals("b", read(new File(drive, "copy/sub/b.txt")));
    // The parent missing does not exist, and the copy fails rather than creating it.
    assertFalse(RemovableStorageHandler.copyDirectory(source.getPath(), drive + "/missing/copy"));

    // a file that fails inside a subfolder fails the whole copy
    Files.createSymbolicLink(new File(source, "sub/broken.txt").toPath(), new File(source, "missing").toPath());
    // broken.txt is a link to a file that does not exist, so reading it fails deep in sub.
    assertFalse(RemovableStorageHandler.copyDirectory(source.getPath(), drive + "/copy2"));
  }

  @Test
  public void mediaMountAndUnmountReachTheCore()
  {
    // The registration runs on the main looper, so the first idle lets it happen before broadcasts
    // are sent. Both actions carry file URIs to match the filter's scheme. The second idle
    // delivers them, and exactly two storage changes must reach the core.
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
    // With no volumes the list is empty. This first call also registers the storage callback used
    // below.
    assertEquals(List.of(), StorageDeviceManager.getExternalDriveRoots());
    // ABCD-1234 is added twice and must be listed once. EFGH-5678 is left out because it is
    // unmounted.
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
