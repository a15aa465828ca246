/*
 * Lists the root paths of secondary and removable storage drives and reports later drive changes
 * to native code. getExternalDriveRoots collects roots from the app's per-volume external files
 * directories and, on Android 11 and later, from mounted removable storage volumes. The first such
 * call on Android 11 and later also registers a volume-state callback that invokes the native
 * storageStateChanged method.
 */
package com.quadevel.lynx;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StorageDeviceManager {

    /**
     * Set by the first call on Android 11 and later and used only as a marker that the volume
     * callback is registered, so repeated calls add no second callback.
     */
    private static StorageManager m_storageManager = null;
    /**
     * Implemented in native code and invoked from the volume callback on each state change.
     */
    public static native void storageStateChanged();

    /**
     * Returns a list of distinct root paths, or null when any step throws.
     */
    public static ArrayList<String> getExternalDriveRoots() {
        Context context = LynxActivity.getContext();
        ArrayList<String> externalRoots = new ArrayList<String>();
        try {
            File primaryExternal  = context.getExternalFilesDir("external");
            File[] allExternal = context.getExternalFilesDirs("external");
            for(File f : allExternal) {
                // The primary volume's directory is skipped, leaving only secondary volumes.
                if(f == null || f.equals(primaryExternal))
                    continue;
                // Example: "/storage/VOL/Android/data/<package>/files/external" is cut at the last
                // "/Android/data" to the root "/storage/VOL".
                int idx = f.getAbsolutePath().lastIndexOf("/Android/data");
                if(idx < 0) {
                    LynxLogger.log("unexpected external file dir: " + f.getAbsolutePath());
                } else {
                    String rootPath = f.getAbsolutePath().substring(0, idx);
                    try {
                        // Canonicalising lets the string comparison below treat two spellings of
                        // one root as duplicates; if it fails, the uncanonicalised path is kept.
                        rootPath = new File(rootPath).getCanonicalPath();
                    }
                    catch (IOException e) {
                    }
                    if (!externalRoots.contains(rootPath)) {
                        externalRoots.add(rootPath);
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                for (StorageVolume volume : sm.getStorageVolumes()) {
                    File directory = volume.getDirectory();
                    // volumes that are not mounted have no directory
                    if (directory == null) {
                        continue;
                    }
                    String root = directory.getAbsolutePath();
                    String state = volume.getState();
                    // Read-only and shared volumes count as present along with fully mounted ones.
                    boolean isMounted =
                            state.equals(Environment.MEDIA_MOUNTED) ||
                                    state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ||
                                    state.equals(Environment.MEDIA_SHARED);
                    if (volume.isRemovable() && isMounted && !externalRoots.contains(root)) {
                        externalRoots.add(root);
                    }
                }
                if (m_storageManager == null) {
                    m_storageManager = sm;
                    StorageManager.StorageVolumeCallback storageVolumeCallback =
                    new StorageManager.StorageVolumeCallback() {
                        @Override
                        public void onStateChanged(StorageVolume volume) {
                            storageStateChanged();
                        }
                    };
                    // Callbacks run on the main thread's executor.
                    sm.registerStorageVolumeCallback(context.getMainExecutor(), storageVolumeCallback);
                }
            }
        }
        catch(Exception e) {
            LynxLogger.log("critical", "", "error fetching external drive information: " + e.toString());
            return null;
        }
        LynxLogger.log("found external drives: " + externalRoots);
        return externalRoots;
    }
}
