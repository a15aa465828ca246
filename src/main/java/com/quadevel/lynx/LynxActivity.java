/*
 * Hosts the Qt application on Android and connects it to platform services. Launch and share
 * intents are turned into a readable local file path, and native code is then told they are ready.
 * Files are opened, shared or installed through this app's FileProvider, and the class also
 * handles Custom Tabs, system properties and activity results. onCreate stores the instance and
 * the application context in static fields that the static helpers read, so those helpers need
 * onCreate to have run. openUrl and openWith tag their intents, so if an intent comes back into
 * this app, parseIntent resolves its path by a shorter route.
 */
package com.quadevel.lynx;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class LynxActivity extends QtActivity
{
  /**
   * Set in onCreate and never cleared here; until the first onCreate it is null, which getActivity
   * returns and startIntentForResult checks for.
   */
  private static LynxActivity activity;
  /**
   * Application context captured in onCreate; getContext, getPackageNameUri and most instance
   * methods dereference it, so they rely on onCreate having run.
   */
  private static Context context;
  /**
   * Results of the latest parseIntent call, all reset by clearLastIntent at its start: the intent
   * itself, a local path to its content (a resolved path or a temp-file copy), and a display name
   * that is set only when the content was copied.
   */
  private Intent lastIntent;
  private String lastIntentDataPath;
  private String lastIntentFileName;
  /**
   * Reflected SystemProperties set and get methods, looked up on first use and cached for all
   * later calls.
   */
  private Method setStringMethod = null;
  private Method getStringMethod = null;
  /**
   * When true, dispatchTouchEvent writes sys.motiontouch.all as 1 on ACTION_DOWN and 0 on
   * ACTION_UP; enableImmediateMotionEventsMode turns it on, and a failed property write turns it
   * off again.
   */
  private boolean allowModifiedMotionEvents = false;


  public static final int REQUEST_CODE_OPEN_DIRECTORY = 1024; // android scoped storage SAF access request code (apply folder access permission)
  private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
  /**
   * Request code that onActivityResult routes to CleverLiveAuthentication.handleResponse.
   */
  public static final int REQUEST_CODE_CLEVERLIVE_AUTH = 1025;


  public LynxActivity()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Static fields are filled before parseIntent runs, because parseIntent and the helpers it
    // calls read context.
    activity = this;
    context = getApplicationContext();
    parseIntent(getIntent());
  }

  /**
   * Posts the setup runnable to the UI thread, so it runs there whichever thread calls this
   * method.
   */
  public void registerBroadcastReceiver()
  {
    // register mount handler
    runOnUiThread(new MediaMountBroadcastReceiverRunnable(this));
  }

  public static Context getContext()
  {
    return context;
  }

  public static LynxActivity getActivity()
  {
    return activity;
  }

  public static Uri getPackageNameUri()
  {
    // Builds a package: URI from this app's package name, for example package:com.example.app.
    return Uri.parse("package:" + context.getPackageName());
  }

  // return last handled intent
  public Intent getLastIntent()
  {
    return lastIntent;
  }

  // return last handled intent data path
  public String getLastIntentDataPath()
  {
    return lastIntentDataPath;
  }

  // return last handled intent file name
  public String getLastIntentFileName()
  {
    return lastIntentFileName;
  }

  /**
   * Resets all three results together; parseIntent calls this first so that nothing from an
   * earlier intent remains.
   */
  public void clearLastIntent()
  {
    lastIntent = null;
    lastIntentDataPath = null;
    lastIntentFileName = null;
  }

  //
  // application cleaning
  //

  public boolean clearApplicationUserData()
  {
    // Returns false for a null manager or any exception; when the call succeeds the system may end
    // this process, so a true result may never reach the caller.
    ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    if (am == null)
    {
      LynxLogger.log("failed to find activity manager");
      return false;
    }
    try
    {
      LynxLogger.log("calling clearApplicationUserData(), app process may die but that is OK");
      return am.clearApplicationUserData();
    }
    catch (Exception e)
    {
      LynxLogger.log("exception running clearApplicationUserData(): " + e.toString());
      return false;
    }
  }

  //
  // launchers
  //

  public boolean openUrl(String _path, String text) {
    try {
      Uri uri = Uri.parse(_path);
      
      // get file wrapper
      Uri wrapperUri = FileProvider.getUriForFile(this, context.getPackageName() + ".fileprovider", new File(uri.getPath()));

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(wrapperUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Marker extra keyed by this package's name; if the chooser routes the intent back into this
      // app, parseIntent sees the marker and resolves the URI with getOwnFileProviderPath instead
      // of QSharePathResolver.
      intent.putExtra(context.getPackageName(), "openFileProviderUri");
      startActivity(Intent.createChooser(intent, text));
      return true;
    }
    catch(Exception e) {
      LynxLogger.log("exception running openUrl(String url): " + e.toString());
      return false;
    }
  }

  /**
   * Shows one chooser that offers both viewers for the file and share targets, and returns false
   * if building or starting it throws.
   */
  public boolean openWith(String path, String text, String contentType) {
    try {
      Uri uri = Uri.parse(path);
      
      // get file wrapper
      Uri wrapperUri = FileProvider.getUriForFile(this, context.getPackageName() + ".fileprovider", (new File(uri.getPath())).getAbsoluteFile());

      LynxLogger.log("openWith: " + path + " : " + text + " : " + Intent.normalizeMimeType(contentType));

      // The VIEW intent is the chooser's main target; it carries the same marker extra as openUrl
      // and a normalized MIME type, for example Text/HTML becomes text/html.
      Intent primary = new Intent();
      primary.setAction(Intent.ACTION_VIEW);
      primary.setDataAndTypeAndNormalize(wrapperUri, contentType);
      primary.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      primary.putExtra(context.getPackageName(), "openFileProviderUri");
      
      Intent secondary = new Intent(Intent.ACTION_SEND);
      if(path.startsWith("file://") || (new File(path)).exists()) {
        secondary.putExtra(Intent.EXTRA_STREAM, wrapperUri);
        secondary.setClipData(ClipData.newRawUri("", wrapperUri));
        secondary.setType(Intent.normalizeMimeType(contentType));
      }
      else {
        secondary.putExtra(Intent.EXTRA_TEXT, path);
        secondary.setType("text/plain");
      }

      secondary.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Intent chooser = Intent.createChooser(primary, text);

      // The SEND intent goes in as an extra initial entry, so share targets appear next to the
      // viewers in the same list.
      Intent[] array = new Intent[] { secondary };
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
      
      startActivity(chooser);
      return true;
    }
    catch(Exception e) {
      LynxLogger.log("exception running openWith(String url, String title): " + e.toString());
      return false;
    }
  }

  public boolean installApk(String path) {
    try {
      Uri uri = Uri.parse(path);
      
      // get file wrapper
      Uri wrapperUri = FileProvider.getUriForFile(this, context.getPackageName() + ".fileprovider", new File(uri.getPath()));

      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      intent.setData(wrapperUri);
      // setFlags replaces rather than adds, leaving only the read grant on the installer intent.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(intent);
      return true;
    }
    catch(Exception e) {
      LynxLogger.log("exception running installApk(String url): " + e.toString());
      return false;
    }
  }

  //
  // intent parser
  //

  private static String getContentName(Uri uri, ContentResolver resolver) {
    // Asks the provider for the display name; if the cursor is null or has no rows, the code falls
    // through to a name taken from the URI.
    final Cursor cursor = resolver.query(uri, /* projection= */new String[] { OpenableColumns.DISPLAY_NAME }, /* selection= */null, /* selectionArgs= */null, /* sortOrder= */null);
    
    if (cursor != null) {
      try {
        if (cursor.moveToFirst())
          return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
      }
      finally {
        cursor.close();
      }
    }

    // use raw path name as last option
    String result = uri.toString();
    if(result == null)
      return null;

    int slash = result.lastIndexOf('/');
    if(slash != -1)
      result = result.substring(slash + 1);
    return result;
  }

  // resolve a URI of this application's own file provider to a file path inside its external files or cache folder
  private String getOwnFileProviderPath(Uri data) {
    // Only content URIs whose authority is this package's .fileprovider qualify; any other URI
    // gives null, and parseIntent then uses QSharePathResolver.
    if(!"content".equals(data.getScheme()) || !(context.getPackageName() + ".fileprovider").equals(data.getAuthority()))
      return null;
    String path = data.getPath();
    if(path == null)
      return null;

    File base;
    String relative;
    // Maps the two recognized prefixes to base folders, for example /cache/a/b.txt gives base
    // getCacheDir() and relative a/b.txt; any other prefix gives null.
    if(path.startsWith("/external_files/")) {
      base = Environment.getExternalStorageDirectory();
      relative = path.substring("/external_files/".length());
    }
    else if(path.startsWith("/cache/")) {
      base = getCacheDir();
      relative = path.substring("/cache/".length());
    }
    else
      return null;

    // Canonicalizes both sides and rejects a relative part that resolves outside the base, such as
    // /cache/../x; requiring the separator also rejects a path equal to the base itself.
    try {
      String basePath = base.getCanonicalPath();
      String filePath = new File(base, relative).getCanonicalPath();
      if(!filePath.startsWith(basePath + File.separator))
        return null;
    }
    catch(IOException e) {
      return null;
    }
    // Returns the joined path before canonicalization, keeping the relative part exactly as the
    // URI gave it.
    return base.getAbsolutePath() + "/" + relative;
  }

  // this routine is called when the application is launched with an intent, e.g. from a file explorer,
  // a notification or a share from another application
  private void parseIntent(Intent intent) {
    // lastIntent is stored even when it is null, so getLastIntent always reflects the latest call.
    clearLastIntent();
    lastIntent = intent;

    if(intent == null) {
      LynxLogger.log("parsing null intent");
      return;
    }

    // "android.intent.action.VIEW":           if URL addressed to this application was selected
    // "android.intent.action.DELETE":         if notification was removed
    // "android.intent.action.SEND":           if URL was shared from another application
    // "android.intent.action.MAIN"            if application shortcut or notification was pressed (no extradata)

    final String action = intent.getAction();
    Uri data = intent.getData();
    final String type = intent.getType();
    LynxLogger.log("parsing intent: " + intentToString(intent));

    // for shares, data may be found in STREAM param
    if(data == null && action != null && action.equals(Intent.ACTION_SEND)) {
      data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // data not found -> ignore
    if(data == null || action == null)
      return;

    // notification removed event, launch parsing right now but do not download
    if(action.equals(Intent.ACTION_DELETE)) {
      // DELETE notifies native code without resolving any content; intents that lack data or an
      // action have already returned above without notifying native code.
      LynxCoreApplicationNatives.androidIntentReady();
      return;
    }

    final String scheme = data.getScheme();
    // Only VIEW and SEND are treated as carrying content to fetch; other actions that have data go
    // straight to the native notification.
    final boolean getContent = Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action);

    // if this was a file-launch intent, copy file
    if(getContent && ("file".equals(scheme) || "content".equals(scheme))) {
      // use simplified path resolution for URIs built by us from within applicaiton
      String ownPath = "openFileProviderUri".equals(intent.getStringExtra(context.getPackageName())) ? getOwnFileProviderPath(data) : null;
      // The shortcut applies only when the marker extra from openUrl or openWith is present and
      // the URI maps into external storage or the cache; otherwise QSharePathResolver looks for a
      // real file path.
      if(ownPath != null) {
        // resolved external files or cache files path
        lastIntentDataPath = ownPath;
      }
      else {
        lastIntentDataPath = QSharePathResolver.getRealPathFromURI(context, data);
      }

      // A resolved path counts only if native checkQtFileAccess confirms it can be read; otherwise
      // the content is copied below.
      boolean hasStorageAccess = lastIntentDataPath != null && FileSystemContentProviderNatives.checkQtFileAccess(lastIntentDataPath);

      // if does not have storage access permission, download intent file
      if(lastIntentDataPath == null || !hasStorageAccess) {
        ContentResolver resolver = context.getContentResolver();
        InputStream input;
        OutputStream output;
        File outfile;

        try {
          String outfilename = getContentName(data, resolver); // query filename before content is closed...
          input = resolver.openInputStream(data);
          // The display name becomes the temp file's suffix, so report.pdf gives a name such as
          // lynx1234report.pdf in the default temp folder; deleteOnExit marks it for removal when
          // the VM exits normally.
          outfile = File.createTempFile("lynx", outfilename);
          outfile.deleteOnExit();
          output = new FileOutputStream(outfile, false);
          copyStream(input, output);
          // Set only after copyStream returns; if an earlier step throws, lastIntentDataPath keeps
          // the resolved path or null, and lastIntentFileName stays null.
          lastIntentFileName = outfilename;
          lastIntentDataPath = outfile.getAbsolutePath();
        }
        catch(Exception e) {
          LynxLogger.log("failed to open intent uri using content resolver: " + e.getMessage());
        }
      }
    }

    // start native intent parser
    LynxCoreApplicationNatives.androidIntentReady();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Parses before calling super.onNewIntent, so the lastIntent fields already describe the new
    // intent.
    parseIntent(intent);
    super.onNewIntent(intent);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    LynxLogger.log("broadcasting start intent");
    Intent i = new Intent();
    // Announces foreground state with the APP_ACTIVE action and extra data "true"; onStop sends
    // the same action with "false".
    i.setAction("com.quadevel.broadcast.APP_ACTIVE");
    i.putExtra("data", "true");
    context.sendBroadcast(i);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    LynxLogger.log("broadcasting stop intent");
    Intent i = new Intent();
    i.setAction("com.quadevel.broadcast.APP_ACTIVE");
    i.putExtra("data", "false");
    context.sendBroadcast(i);
  }

  //
  // board integration
  //

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Compares getAction, not the masked action; ACTION_DOWN and ACTION_UP mark the first finger
    // down and the last finger up, so one gesture toggles the property once each way.
    int action = ev.getAction();
    if(allowModifiedMotionEvents)
    {
      if(action == MotionEvent.ACTION_DOWN)
      {
        enableAllMotionEvents(true);
      }
      else if(action == MotionEvent.ACTION_UP)
      {
        enableAllMotionEvents(false);
      }
    }
    // The event always continues to the base dispatch, whether or not the property was written.
    return super.dispatchTouchEvent(ev);
  }

  public void enableImmediateMotionEventsMode()
  {
    LynxLogger.log("enabling modified motion event collection");
    allowModifiedMotionEvents = true;
  }

  /**
   * Returns true when any of the four ro.cvte properties reads as non-empty; a missing property or
   * a reflection failure reads as empty.
   */
  public boolean isCVTEBoard()
  {
    ArrayList<String> list = new ArrayList<String>();
    list.add("ro.cvte.boardname");
    list.add("ro.cvte.boardstr");
    list.add("ro.cvte.MODEL_ID");
    list.add("ro.cvte.panelname");
    
    // if one of them is valid, assume we are on CVTE board
    for(int i = 0; i < list.size(); ++i)
      if(!"".equals(getSystemPropertyString(list.get(i))))
        return true;

    return false;
  }

  /**
   * Looks only at the first run of digits, capped at three characters, and accepts it when it is
   * one of the listed sizes. For example, X75SE-BO9D11A-G reads 75 and passes, C6599 reads 659 and
   * fails, and 64 fails. Null, empty and the two chipset names are rejected at once.
   */
  private boolean isLikelyScreenSizeString(String input)
  {
    if(input == null || input.equals("") || input.equals("rk3588_t") || input.equals("MT9950")) // exclude chipset type
      return false;

    for(int i = 0; i < input.length(); ++i)
    {
      if(Character.isDigit(input.charAt(i)))
      {
        // add consecutive digit chars as number
        int e = i + 1;
        // The e < i + 3 bound stops after three digits, enough for 105.
        while(e < input.length() && (e < i + 3) && Character.isDigit(input.charAt(e)))
          e++;
        
        int number = 0;

        try
        {
          number = Integer.parseInt(input.substring(i, e));
        }
        catch(Exception ex)
        {
          continue;
        }
        
        {
          // The decision rests on the first digit run alone; the method never looks at later
          // digits in the string.
          if(number == 55 || number == 65 || number == 75 || number == 86 || number == 92 || number == 98 || number == 105)
            return true;
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Runs the parser on fixed samples and logs a critical entry for each wrong answer; it returns
   * nothing and never stops detection.
   */
  private void verifyBoardNameDetectionWorks()
  {
    ArrayList<String> pass = new ArrayList<String>();
    pass.add("65");
    pass.add("X75SE-BO9D11A-G");
    pass.add("CE65SG-CS2382A-G");
    pass.add("C65");
    pass.add("CE65");

    ArrayList<String> fail = new ArrayList<String>();
    fail.add("rk3588_t");
    fail.add("MT9950");
    fail.add("64");
    fail.add("C6599");
    
    for(String item : pass)
    {
      if(!isLikelyScreenSizeString(item))
        LynxLogger.log("critical", "cvte board name detection failed for " + item);
    }
    
    for(String item : fail)
    {
      if(isLikelyScreenSizeString(item))
        LynxLogger.log("critical", "cvte board name detection failed for " + item);
    }
  }

  /**
   * Runs the self-check, then reads four properties in order and returns the first value that
   * looks like a panel size, or an empty string when none does.
   */
  public String getCVTEBoardName()
  {
    verifyBoardNameDetectionWorks();

    ArrayList<String> list = new ArrayList<String>();
    list.add("persist.sys.panel_size");
    list.add("persist.sys.product.model");
    list.add("ro.product.vendor.model");
    list.add("ro.product.model");

    // compare values to hardcoded list of sizes and return first match
    for(int i = 0; i < list.size(); ++i) {
      String name = getSystemPropertyString(list.get(i));
      LynxLogger.log("info", "comparing " + list.get(i) + " -> " + name);
      if(isLikelyScreenSizeString(name))
        return name;
    }

    return "";
  }

  //
  // platform property access
  //

  public boolean setSystemPropertyString(String name, String value, boolean logError)
  {
    try
    {
      // The reflected method is resolved once and reused; a lookup or invoke failure returns false
      // and logs only when logError is set.
      if(setStringMethod == null)
        setStringMethod = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
      setStringMethod.invoke(null, name, value);
    }
    catch (Exception e)
    {
      if(logError)
        LynxLogger.log("error setting system properties: " + e.toString());
      return false;
    }
    // Success means the value reads back unchanged, so a write the system ignores also returns
    // false.
    return getSystemPropertyString(name).equals(value);
  }

  public boolean setSystemPropertyString(String name, String value)
  {
    return setSystemPropertyString(name, value, true);
  }

  public String getSystemPropertyString(String name)
  {
    try
    {
      if(getStringMethod == null)
        getStringMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
      // Reads with an empty default, so an unset property and a reflection failure both give an
      // empty string.
      return String.valueOf(getStringMethod.invoke(null, name, ""));
    }
    catch (Exception e)
    {
      LynxLogger.log("error getting system properties: " + e.toString());
      return "";
    }
  }
  public String getSystemPropertyString(String name, String defaultValue)
  {
    try
    {
      if(getStringMethod == null)
        getStringMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
      // On failure this returns an empty string, not defaultValue.
      return String.valueOf(getStringMethod.invoke(null, name, defaultValue));
    }
    catch (Exception e)
    {
      LynxLogger.log("error getting system properties: " + e.toString());
      return "";
    }
  }

  // toggle sys.motiontouch.all; if the property cannot be set, modified motion events are disabled
  private void enableAllMotionEvents(boolean allow)
  {
    // Errors are not logged on each touch; after the first failure, the mode is off and the
    // message below is not logged again.
    boolean result = setSystemPropertyString("sys.motiontouch.all", Integer.toString(allow ? 1 : 0), false);
    if(!result)
    {
      allowModifiedMotionEvents = false;
      LynxLogger.log("enabling all motion events via sys.motiontouch.all property is not available on this system");
    }
  }

  // start intent, callback handled in custom onActivityResult()
  public static void startIntentForResult(Intent intent, int request_code)
  {
    // Needs onCreate to have set activity; otherwise the request is only logged.
    if(activity == null)
    {
      LynxLogger.log("startIntentForResult error: no activity");
      return;
    }
    try
    {
      activity.startActivityForResult(intent, request_code);
    }
    catch(Exception e)
    {

    }
  }

  public static void requestScopedStorageAccessTo(String path)
  {
    // initialize before starting intent
    RemovableStorageHandler.accessRequestDirectoryPath = path;

    // launch intent
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // The path string is passed as the initial-location extra; the picker's answer comes back
    // through onActivityResult with REQUEST_CODE_OPEN_DIRECTORY.
    request.putExtra("android.provider.extra.INITIAL_URI", path);
    startIntentForResult(request, REQUEST_CODE_OPEN_DIRECTORY);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData)
  {
    // Each known request code is passed with the raw result to its handler; other codes get only
    // the base class handling.
    super.onActivityResult(requestCode, resultCode, resultData);

    if (requestCode == REQUEST_CODE_OPEN_DIRECTORY)
    {
      RemovableStorageHandler.processAccessRequestIntent(requestCode, resultCode, resultData);
    }
    else if(requestCode == REQUEST_CODE_CLEVERLIVE_AUTH)
    {
      CleverLiveAuthentication.handleResponse(requestCode, resultCode, resultData);
    }
  }

  // simple copy of stream to stream
  public static void copyStream(InputStream in, OutputStream out)
  {
    try
    {
      in = new BufferedInputStream(in);
      out = new BufferedOutputStream(out);

      // Copies in 1 KB chunks until read signals end of stream, then closes both streams; on an
      // exception the stack trace is printed and the method returns normally.
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, read);
      }
      out.close();
      in.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //
  // quadevel cloud article url viewer
  //

  public boolean openCustomTab(String url, int color)
  {
    // Opens url in the browser chosen by getPackageNameToUse, with the given toolbar color, the
    // title shown, the share item off and slide animations.
    String packageName = getPackageNameToUse();

    //If we cant find a package name, it means theres no browser that supports
    //Chrome Custom Tabs installed, so report failure
    if (packageName != null)
    {
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(color).build())
             .setShowTitle(true)
             .setShareState(CustomTabsIntent.SHARE_STATE_OFF) // disable share menu item
             .setStartAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
             .setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

      CustomTabsIntent customTabsIntent = builder.build();
      // Setting the package sends the URL directly to the chosen browser instead of letting the
      // system pick a handler.
      customTabsIntent.intent.setPackage(packageName);
      customTabsIntent.launchUrl(this, Uri.parse(url));
      return true;
    }

    return false;
  }

  public String getPackageNameToUse()
  {
    PackageManager pm = context.getPackageManager();

    //Get default VIEW intent handler.
    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null));
    ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
    String defaultViewHandlerPackageName = null;
    if(defaultViewHandlerInfo!= null){
        defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
    }

    //Get all apps that can handle VIEW intents.
    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
    List<String> packagesSupportingCustomTabs = new ArrayList<>();
    for (ResolveInfo info : resolvedActivityList)
    {
      Intent serviceIntent = new Intent();
      serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
      serviceIntent.setPackage(info.activityInfo.packageName);

      if (pm.resolveService(serviceIntent, 0) != null) {
          packagesSupportingCustomTabs.add(info.activityInfo.packageName);
      }
    }

    // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
    // and service calls.
    if (packagesSupportingCustomTabs.isEmpty()) {
      // Order of choice: none gives null and exactly one is used; with several, the default
      // browser wins if it supports Custom Tabs, otherwise the first found, for example [A, B]
      // with default B gives B, and with default C gives A.
      return null;
    } else if (packagesSupportingCustomTabs.size() == 1) {
      return packagesSupportingCustomTabs.get(0);
    } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
      && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
      return defaultViewHandlerPackageName;
    } else if (packagesSupportingCustomTabs.size() >= 2) {
      return packagesSupportingCustomTabs.get(0);
    }
    return null;
  }

  //
  // text helpers
  //

  public static String arrayToString(String[] a)
  {
    // Formats like Arrays.toString: null gives "null", an empty array gives "[]", and {"a","b"}
    // gives "[a, b]"; the loop returns from inside once the last element is appended.
    if (a == null)
        return "null";
    int iMax = a.length - 1;
    if (iMax == -1)
        return "[]";

    StringBuilder b = new StringBuilder();
    b.append('[');
    for (int i = 0; ; i++)
    {
        b.append(a[i]);
        if (i == iMax)
        {
          return b.append(']').toString();
        }
        b.append(", ");
    }
  }

  public static String intentToString(Intent intent)
  {
      if (intent == null) {
          return null;
      }

      // Appends the full extras dump, so logged intents show every extra value.
      return intent.toString() + " " + bundleToString(intent.getExtras());
  }

  public static String uriToString(Uri uri)
  {
    if(uri == null)
      return null;
    return uri.toString();
  }

  /**
   * Returns a human-readable representation of this Bundle.
   *
   * @param bundle to convert to a string
   */
  public static String bundleToString(Bundle bundle)
  {
    // Nested bundles recurse, and arrays are expanded with Arrays.toString; other values use their
    // own toString, and a null bundle gives Bundle[null].
    StringBuilder out = new StringBuilder("Bundle[");

    if (bundle == null) {
        out.append("null");
    } else {
        boolean first = true;
        for (String key : bundle.keySet())
        {
            if (!first) {
                out.append(", ");
            }

            out.append(key).append('=');

            Object value = bundle.get(key);

            if (value instanceof int[]) {
                out.append(Arrays.toString((int[]) value));
            } else if (value instanceof byte[]) {
                out.append(Arrays.toString((byte[]) value));
            } else if (value instanceof boolean[]) {
                out.append(Arrays.toString((boolean[]) value));
            } else if (value instanceof short[]) {
                out.append(Arrays.toString((short[]) value));
            } else if (value instanceof long[]) {
                out.append(Arrays.toString((long[]) value));
            } else if (value instanceof float[]) {
                out.append(Arrays.toString((float[]) value));
            } else if (value instanceof double[]) {
                out.append(Arrays.toString((double[]) value));
            } else if (value instanceof String[]) {
                out.append(Arrays.toString((String[]) value));
            } else if (value instanceof CharSequence[]) {
                out.append(Arrays.toString((CharSequence[]) value));
            } else if (value instanceof Parcelable[]) {
                out.append(Arrays.toString((Parcelable[]) value));
            } else if (value instanceof Bundle) {
                out.append(bundleToString((Bundle) value));
            } else {
                out.append(value);
            }

            first = false;
        }
    }

    out.append("]");
    return out.toString();
  }
}
