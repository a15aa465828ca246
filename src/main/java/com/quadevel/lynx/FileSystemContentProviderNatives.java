package com.quadevel.lynx;

/**
 * class for interfacing SAF file system to Qt
 */
class FileSystemContentProviderNatives {
    /**
     * Native callbacks that report whether access to a tree URI was granted or rejected.
     */
    public static native void safFolderPermissionGranted(String treeUri);
    public static native void safFolderPermissionRejected(String treeUri, int resultCode);
    public static native boolean checkQtFileAccess(String baseFolderUrlStr);
}
