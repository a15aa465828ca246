/*
 * Robolectric tests that start LynxActivity with different intents and then check what it records,
 * what it broadcasts and which activities it starts. Each test launches through launch, which
 * drives the whole create-to-resume lifecycle, so the activity has already handled its intent when
 * the assertions run. Results are read from three places: the string calls kept in
 * CoreStandIn.calls, the activity's getters and Robolectric's shadows of the activity, package
 * manager and application. setUp resets every piece of static state the tests share, so the tests
 * do not depend on the order they run in. OtherAppProvider acts as a provider of another app, and
 * the intent tests and the path resolver test read files from it.
 */
package com.quadevel.lynx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MotionEvent;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.quadevel.lynx.stubs.CoreStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LynxActivityTest
{
  // another app that hands over a file: its display name, its bytes and, when revealPath is set, its real path
  public static class OtherAppProvider extends ContentProvider
  {
    /**
     * Static so that the test and the provider instance that Robolectric creates see the same
     * file. setUp replaces it with a new temp file before each test.
     */
    static File file;
    /**
     * While false, query leaves out the _data column, so QSharePathResolver finds column index -1
     * and returns null.
     */
    static boolean revealPath;

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      // Columns and row are built in step, in projection order, and only for columns this provider
      // can answer. For example, the projection {_display_name, _size} gives the single column
      // _display_name with the value notes.txt.
      List<String> columns = new ArrayList<>();
      List<Object> row = new ArrayList<>();
      for(String column : projection)
      {
        // The display name is the last path segment, so OTHER_APP_URI reports notes.txt.
        if(column.equals(OpenableColumns.DISPLAY_NAME))
          row.add(uri.getLastPathSegment());
        else if(column.equals("_data") && revealPath)
          row.add(file.getAbsolutePath());
        else
          continue;
        // This line is reached only after a value was added, which keeps the column and row lists
        // the same length.
        columns.add(column);
      }
      MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
      // There is always exactly one row, even with no columns, so moveToFirst succeeds and the
      // caller goes on to look up a column index.
      cursor.addRow(row.toArray());
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
    {
      // Every URI and every mode opens the same file read-only.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    /**
     * Writing is not supported: insert returns null, and delete and update report 0 rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
  }

  /**
   * The path ends in notes.txt, which the tests expect back as the file name.
   */
  static final Uri OTHER_APP_URI = Uri.parse("content://com.example.files/shared/notes.txt");

  @Before
  public void setUp() throws Exception
  {
    // calls is static and outlives a test, so it is cleared before each test so that counts and
    // exact lists describe one test only.
    CoreStandIn.calls.clear();
    // FileProvider keeps the roots of the first test's folders in a static cache
    Field cache = FileProvider.class.getDeclaredField("sCache");
    // sCache is private in FileProvider, so reflection is needed to reach the map and empty it.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    // A new file for each test, so no test sees bytes or a deletion left by an earlier one.
    OtherAppProvider.file = File.createTempFile("other", ".txt");
    Files.write(OtherAppProvider.file.toPath(), "from another app".getBytes());
    OtherAppProvider.revealPath = false;
    // Registered under the authority of OTHER_APP_URI, so content resolver queries and openFile
    // calls for that URI reach this provider.
    Robolectric.setupContentProvider(OtherAppProvider.class, "com.example.files");
  }

  static ActivityController<LynxActivity> launch(Intent intent)
  {
    // setup() runs create, start, postCreate, resume and visible before returning the controller.
    // Tests that need newIntent or pause keep the controller.
    return Robolectric.buildActivity(LynxActivity.class, intent).setup();
  }

  static LynxActivity launch()
  {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
  }

  /**
   * name may hold folders, such as doc/a.txt, and mkdirs creates them first. With ../secret.txt
   * the file lands in the parent of folder.
   */
  static File writeFile(File folder, String name, String text) throws Exception
  {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  @Test
  public void startKeepsActivityAndContextAndOpensNothing()
  {
    LynxActivity activity = launch();
    // Starting the activity stores the activity and the application context in statics. A launcher
    // intent has no data, so there is no path and the core is not told that an intent is ready.
    assertSame(activity, LynxActivity.getActivity());
    assertSame(activity.getApplicationContext(), LynxActivity.getContext());
    assertNull(activity.getLastIntentDataPath());
    assertFalse(CoreStandIn.calls.contains("androidIntentReady()"));
  }

  @Test
  public void fileOfAnotherAppIsCopiedAndOpened() throws Exception
  {
    // An ACTION_VIEW intent for another app's content URI makes the activity take the name from
    // the display name and copy the bytes, served by openFile, into a file whose path it records.
    LynxActivity activity = launch(new Intent(Intent.ACTION_VIEW, OTHER_APP_URI)).get();
    assertEquals("notes.txt", activity.getLastIntentFileName());
    assertEquals("from another app", new String(Files.readAllBytes(new File(activity.getLastIntentDataPath()).toPath())));
    assertTrue(CoreStandIn.calls.contains("androidIntentReady()"));
  }

  @Test
  public void broadcastsWhetherTheAppIsActive()
  {
    // Only the APP_ACTIVE broadcasts are collected, each with its "data" extra. Launching must
    // send "true", and pausing and stopping must together send exactly one "false", in that order.
    ActivityController<LynxActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    controller.pause().stop();
    List<String> states = new ArrayList<>();
    for(Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
      if("com.quadevel.broadcast.APP_ACTIVE".equals(sent.getAction()))
        states.add(sent.getStringExtra("data"));
    assertEquals(List.of("true", "false"), states);
  }

  @Test
  public void ownFileProviderUriGivesTheRealPathButNeverOutsideItsRoot() throws Exception
  {
    ActivityController<LynxActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    LynxActivity activity = controller.get();
    File file = writeFile(activity.getCacheDir(), "doc/a.txt", "own");
    Uri own = FileProvider.getUriForFile(activity, "com.quadevel.lynx.fileprovider", file);
    // The openFileProviderUri extra marks a URI of the app's own FileProvider, and it is mapped
    // back to the file under the cache root.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, own).putExtra("com.quadevel.lynx", "openFileProviderUri"));
    assertEquals(activity.getCacheDir().getAbsolutePath() + "/doc/a.txt", activity.getLastIntentDataPath());

    // The secret file sits in the parent of the cache directory. The URI below climbs out of the
    // cache root with two .. segments, and the activity must record no path for it.
    writeFile(activity.getCacheDir(), "../secret.txt", "not shared");
    Uri escape = Uri.parse("content://com.quadevel.lynx.fileprovider/cache/doc/../../secret.txt");
    controller.newIntent(new Intent(Intent.ACTION_VIEW, escape).putExtra("com.quadevel.lynx", "openFileProviderUri"));
    assertNull(activity.getLastIntentDataPath());
    // Each newIntent still tells the core once that an intent is ready, even the one that ends
    // with no path.
    assertEquals(List.of("androidIntentReady()", "androidIntentReady()"), readyCalls());
  }

  @Test
  public void sendOpensTheStreamAndDeleteOnlyTellsTheCore() throws Exception
  {
    ActivityController<LynxActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    LynxActivity activity = controller.get();
    Uri file = Uri.fromFile(OtherAppProvider.file);
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file));
    assertEquals(OtherAppProvider.file.getPath(), activity.getLastIntentDataPath());

    // ACTION_DELETE clears the recorded path. The list of exactly two ready calls shows that it
    // does not signal a ready intent.
    controller.newIntent(new Intent(Intent.ACTION_DELETE, OTHER_APP_URI));
    assertNull(activity.getLastIntentDataPath());
    assertEquals(List.of("androidIntentReady()", "androidIntentReady()"), readyCalls());
  }

  @Test
  public void sharePathResolverFindsRealPathsOrNone()
  {
    Context context = RuntimeEnvironment.getApplication();
    // While revealPath is false there is no _data column, so the result is null.
    assertNull(QSharePathResolver.getRealPathFromURI(context, OTHER_APP_URI));
    OtherAppProvider.revealPath = true;
    assertEquals(OtherAppProvider.file.getAbsolutePath(), QSharePathResolver.getRealPathFromURI(context, OTHER_APP_URI));
    // The encoded document id is primary:Documents/a.txt. Splitting it gives primary and
    // Documents/a.txt, so the result is the external storage directory plus /Documents/a.txt.
    Uri primary = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2Fa.txt");
    assertEquals(Environment.getExternalStorageDirectory() + "/Documents/a.txt", QSharePathResolver.getRealPathFromURI(context, primary));
  }

  @Test
  public void filesAreHandedToOtherAppsThroughTheFileProvider() throws Exception
  {
    LynxActivity activity = launch();
    File cached = writeFile(activity.getCacheDir(), "a.pdf", "pdf");
    // openUrl starts a chooser whose EXTRA_INTENT is the view intent. The file is rewritten under
    // the cache root of the FileProvider, and read access is granted to the app that opens it.
    assertTrue(activity.openUrl(cached.getPath(), "Open"));
    Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://com.quadevel.lynx.fileprovider/cache/a.pdf", view.getDataString());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // A file under external storage maps to the external_files root. openWith puts the view
    // intent, with the given type, into the chooser and adds a SEND intent for the same URI as an
    // initial choice.
    File external = writeFile(Environment.getExternalStorageDirectory(), "b.png", "png");
    assertTrue(activity.openWith(external.getPath(), "Open with", "image/png"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent primary = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Intent send = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri wrapped = Uri.parse("content://com.quadevel.lynx.fileprovider/external_files/b.png");
    assertEquals(wrapped, primary.getData());
    assertEquals("image/png", primary.getType());
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(wrapped, send.getParcelableExtra(Intent.EXTRA_STREAM));

    // installApk builds the same content URI as openUrl, and the test passes a file ending in
    // .pdf.
    assertTrue(activity.installApk(cached.getPath()));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://com.quadevel.lynx.fileprovider/cache/a.pdf", install.getDataString());
  }

  @Test
  public void customTabOpensInTheBrowserThatSupportsIt()
  {
    LynxActivity activity = launch();
    // A browser needs both an activity that views http links and a service that answers the
    // CustomTabsService action, and both are registered under one package.
    ShadowPackageManager pm = shadowOf(activity.getPackageManager());
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    pm.addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    pm.addIntentFilterForActivity(browser, web);
    ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
    pm.addServiceIfNotPresent(tabs);
    pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

    // The tab is pinned to the browser's package, and the colour argument is passed on as the
    // toolbar colour extra.
    assertTrue(activity.openCustomTab("https://example.com/article", 0xff336699));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals("https://example.com/article", tab.getDataString());
    assertEquals("com.example.browser", tab.getPackage());
    assertEquals(0xff336699, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
  }

  @Test
  public void nothingIsStartedOutsideTheProviderRootsOrWithoutACustomTabBrowser()
  {
    LynxActivity activity = launch();
    // /etc/hosts lies under no FileProvider root, and this launch has no custom tab browser, so
    // both calls return false and start nothing.
    assertFalse(activity.openUrl("/etc/hosts", "Open"));
    assertFalse(activity.openCustomTab("https://example.com/article", 0));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void packageUriAndClearingUserData()
  {
    LynxActivity activity = launch();
    assertEquals("package:com.quadevel.lynx", LynxActivity.getPackageNameUri().toString());
    // The clearing is checked on the ActivityManager shadow, which records that user data was
    // cleared.
    assertTrue(activity.clearApplicationUserData());
    assertTrue(shadowOf(activity.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
  }

  @Test
  public void boardIsDetectedByItsProperties()
  {
    LynxActivity activity = launch();
    // The board check becomes true only once ro.cvte.panelname has a value.
    // setSystemPropertyString reports success, and getSystemPropertyString reads the value back.
    assertFalse(activity.isCVTEBoard());
    assertTrue(activity.setSystemPropertyString("ro.cvte.panelname", "panel"));
    assertEquals("panel", activity.getSystemPropertyString("ro.cvte.panelname"));
    assertTrue(activity.isCVTEBoard());
  }

  @Test
  public void boardNameIsTheFirstPropertyThatReadsAsAScreenSize()
  {
    LynxActivity activity = launch();
    // These names, including the bare 65, come back unchanged. The names in the next loop, 64
    // among them, give an empty string.
    for(String name : List.of("CE65SG-CS2382A-G", "X75SE-BO9D11A-G", "65"))
    {
      activity.setSystemPropertyString("persist.sys.panel_size", name);
      assertEquals(name, activity.getCVTEBoardName());
    }
    for(String name : List.of("rk3588_t", "MT9950", "64", "C6599"))
    {
      activity.setSystemPropertyString("persist.sys.panel_size", name);
      assertEquals("", activity.getCVTEBoardName());
    }
    // panel_size still holds C6599, which is rejected, so the name is found in ro.product.model.
    activity.setSystemPropertyString("ro.product.model", "X75SE-BO9D11A-G");
    assertEquals("X75SE-BO9D11A-G", activity.getCVTEBoardName());
  }

  @Test
  public void touchesToggleAllMotionEventsOnlyInImmediateMode()
  {
    LynxActivity activity = launch();
    // Before immediate mode is enabled, a touch leaves the property unset. Afterwards, a down
    // touch sets it to 1 and the following up touch sets it to 0.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals("", activity.getSystemPropertyString("sys.motiontouch.all"));
    activity.enableImmediateMotionEventsMode();
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals("1", activity.getSystemPropertyString("sys.motiontouch.all"));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    assertEquals("0", activity.getSystemPropertyString("sys.motiontouch.all"));
  }

  static List<String> readyCalls()
  {
    // Only the androidIntentReady() entries are kept, so logging and other core calls do not
    // affect the comparisons.
    List<String> ready = new ArrayList<>(CoreStandIn.calls);
    ready.removeIf(call -> !call.equals("androidIntentReady()"));
    return ready;
  }
}
