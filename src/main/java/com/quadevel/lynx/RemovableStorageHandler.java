/*
 * Gives the app read and write access to files on removable storage, using plain java.io where it
 * works and the Storage Access Framework (SAF) otherwise. A folder picker result goes to
 * processAccessRequestIntent, which checks that the chosen tree is the root of the volume named by
 * accessRequestDirectoryPath, takes a persistable grant and stores the tree URI in shared
 * preferences under the volume's ID. Later file operations look that URI up by the volume of their
 * path, walk the document tree from it to a DocumentFile, and copy bytes through the content
 * resolver. When no URI is stored for a volume, paths are wrapped as plain files instead. All
 * methods share the static context captured when the class is initialised.
 */
package com.quadevel.lynx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class RemovableStorageHandler {
    /**
     * Path on the volume being granted; it must be set before the picker result reaches
     * processAccessRequestIntent, which reads it both to check the chosen root and to key the
     * stored grant.
     */
    public static String accessRequestDirectoryPath;
    /**
     * Fetched once when the class is initialised and shared by every method here for preferences,
     * the content resolver and system services.
     */
    private static Context context = LynxActivity.getContext();
    /**
     * Name of the private preferences file that maps a volume ID from getVolumeId to the string
     * form of its granted tree URI.
     */
    public static final String SAF_PERMISSIONS_SHARED_PREF = "SafPermissionsSharedPref";

    /**
     * True for null as well as for strings holding only whitespace, so createFolder rejects both.
     */
    private static boolean isEmpty(String str)
    {
        return (null == str || str.isBlank());
    }

    public static void clearAllPermissions() {
        LynxLogger.log("clearing all persistent scoped storage access permissions");
        // each stored SAF provider URI gives persisted permission to access the device behind that URI
        // we should revoke those permissions
        var permissionsList = context.getSharedPreferences(SAF_PERMISSIONS_SHARED_PREF, Context.MODE_PRIVATE);
        // Each key is a volume ID and each value a tree URI string saved by saveScopedStorageUri.
        var allRegisteredDevices = permissionsList.getAll();
        var contentResolver = context.getContentResolver();
        var iter = allRegisteredDevices.keySet().iterator();
        while (iter.hasNext()) {
            var key = iter.next();
            try {
                contentResolver.releasePersistableUriPermission(
                        Uri.parse(permissionsList.getString(key, "")), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            catch (Exception e) {
                // the system may have dropped the grant already, e.g. when the drive was removed
                LynxLogger.log("warning", "", "failed to release permission for: " + key + " : " + e.toString());
            }
        }
        // Entries are cleared only after every release has been tried; commit writes before
        // returning, unlike the apply in saveScopedStorageUri.
        permissionsList.edit().clear().commit();
    }

    /**
     * Maps a path to the UUID of the storage volume holding it, which serves as the preferences
     * key; when the system finds no volume for the path, the path itself is returned as the key.
     */
    public static String getVolumeId(String filePath) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume sv = sm.getStorageVolume(new File(filePath));
        String filePathId = filePath;
        if(null != sv) {
            filePathId = sv.getUuid();
        }
        return filePathId;
    }

    private static Uri getScopedStorageUri(String filePath) {
        // use volume ID as a key to figure out if the access granted uri corresponds to the same drive
        // as the file path
        String filePathId = getVolumeId(filePath);
        var storedUri = context.getSharedPreferences(SAF_PERMISSIONS_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(filePathId, "");
        // An empty string is the default passed for an absent key, so it means no grant was stored
        // for this volume.
        if (storedUri.equals("")) {
            return null;
        }
        return Uri.parse(storedUri);
    }

    private static void saveScopedStorageUri(String filePathId, Uri uri) {
        // without persis memory permission was already granted, it will be revoked the moment
        // activity result is delivered
        context.getContentResolver()
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The entry is keyed by volume ID so any path on the same drive finds this URI; apply
        // saves it in the background.
        var editor = context.getSharedPreferences(SAF_PERMISSIONS_SHARED_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(filePathId, uri.toString());
        editor.apply();
    }

    /**
     * Reports a grant only when a URI is stored for the path's volume and the content resolver
     * still lists a persisted grant for that exact URI with both read and write; once a stored URI
     * was found, every other outcome removes that entry.
     */
    private static boolean scopedStoragePermissionsGranted(String directoryPath) {
        var uri = getScopedStorageUri(directoryPath);
        if (uri == null) {
            return false;
        }
        var persistedPerms = context.getContentResolver().getPersistedUriPermissions();
        for (var p : persistedPerms) {
            // URIs are compared as strings, so the stored form must match the granted form
            // character for character.
            if (uri.toString().equals(p.getUri().toString())) {
                if (p.isWritePermission() && p.isReadPermission()) {
                    // good, have permission for uri
                    return true;
                }
            }
        }
        // looks like persistent permissions were revoked for a drive not valid anymore,
        // remove its URI from the list.
        var filePathId = getVolumeId(directoryPath);
        context.getSharedPreferences(SAF_PERMISSIONS_SHARED_PREF,Context.MODE_PRIVATE).edit().remove(filePathId).commit();
        return false;
    }

    /**
     * Accepts a picked tree only when its URI text contains the target volume's ID, it comes from
     * the external storage provider, its document ID names the volume root and it is not the
     * primary volume.
     */
    private static boolean checkIfExpectedRoot(Uri treeUri, String desiredDrivePath) {
        var filePathId = getVolumeId(desiredDrivePath);
        return treeUri.toString().contains(filePathId) && isExternalStorageDocument(treeUri) && isRootUri(treeUri) && !isInternalStorage(treeUri);
    }

    private static DocumentFile getDocumentFile(String path) {
        return getDocumentFileImpl(path, false);
    }

    /**
     * Resolves a path to a directory DocumentFile and returns null rather than a non-directory,
     * logging that case as an error first.
     */
    private static DocumentFile getDocumentDirectory(String path) {
        DocumentFile documentFile =  getDocumentFileImpl(path, true);
        if ((null != documentFile) && !documentFile.isDirectory()) {
            LynxLogger.log("error", "", "getDocumentDirectory has a document file but it is not a directory for: " + path + " : " + documentFile.getName() );
        }
        if ((null == documentFile) || !documentFile.isDirectory()) {
            return null;
        }
        return documentFile;
    }

    /**
     * Tries to set the writable flag only when the file is not writable yet and reports the final
     * canWrite state; an exception from setWritable is logged and the final check decides.
     */
    private static boolean makeWritable(File file) {
        if (file.canWrite())
        {
            // already writable
            return true;
        }
        try {
            file.setWritable(true);
        }
        catch (Exception e) {
            LynxLogger.log("warning", "", "failed to make file writable: " + file.getPath() + " : " + e.toString());
        }
        return file.canWrite();
    }

    /**
     * Resolves a path in one of two ways: without a stored SAF URI for its volume it wraps the
     * java.io File, otherwise it walks the granted tree one path component at a time. For a
     * directory request, a path that is not an existing directory resolves to its parent, so
     * callers can pass the full path of a file they are about to create.
     */
    private static DocumentFile getDocumentFileImpl(String path, boolean thisIsDirectory) {
        // first check if we are allowed to read this path via SAF
        var contentUri = getScopedStorageUri(path);
        if (contentUri == null)
        {
            // this path can be accessed without SAF (file actually exists and normal android permission granted)
            File file = new File(path);
            makeWritable(file);
            // Example: for "/storage/VOL/Music/a.mp3", which is not a directory, the directory
            // returned is "/storage/VOL/Music".
            if (thisIsDirectory && !file.isDirectory()) {
                String directoryPath = file.getParent();
                if (directoryPath == null) {
                    LynxLogger.log("debug", "", "getDocumentFile failed to get parent file for: " + path );
                    return null;
                }
                file = new File(directoryPath);
                makeWritable(file);
            }
            return DocumentFile.fromFile(file);
        }
        // The tree URI points at the volume root granted in processAccessRequestIntent.
        DocumentFile rootFile = DocumentFile.fromTreeUri(context, contentUri);
        // Example: "/storage/VOL/Music/a.mp3" splits into "", "storage", "VOL", "Music", "a.mp3",
        // so index 3 is the first component below the volume root.
        String[] pathStrings = path.split(File.separator);
        var fullSize = pathStrings.length;
        // walk down from the tree root, skipping the leading storage path components
        for (var i = 3; i < pathStrings.length; i++) {
            // Once a component is missing, findFile returns null and the remaining steps are
            // skipped, so a path with a missing intermediate directory resolves to null.
            if (null != rootFile) {
                var childFile = rootFile.findFile(pathStrings[i]);
                // as in the java.io branch, a directory asked for on a path that is not an
                // existing directory is its parent
                if (thisIsDirectory && i == fullSize - 1 && (null == childFile || !childFile.isDirectory())) {
                    return rootFile;
                }
                rootFile = childFile;
            }
        }
        // For a path with nothing below the volume, such as "/storage/VOL" with three split parts,
        // the loop does not run and the tree root itself is returned.
        return rootFile;
    }

    /**
     * Returns true when the app may write outside SAF: on Android 11 and later through the
     * all-files access grant, otherwise through the WRITE_EXTERNAL_STORAGE permission.
     */
    public static boolean isStorageManager() {
        // on Android 11+ storage management capability was introduced we can use Java like read/write for external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            }
        }
        return (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context,  Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Either full storage access or a live SAF grant for the path's volume is enough; the path
     * itself need not exist.
     */
    public static boolean isWritable(String path) {
        if (isStorageManager()) {
            return true;
        }
        return scopedStoragePermissionsGranted(path);
    }

    /**
     * Same test as isWritable, but the path must first be an existing directory as seen by
     * java.io.
     */
    public static boolean isDirectoryWritable(String path) {
        if (!new File(path).isDirectory()) {
            return false;
        }
        if (isStorageManager()) {
            return true;
        }
        return scopedStoragePermissionsGranted(path);
    }

    /**
     * Copies the bytes of src over dest through java.io, then deletes src; returns false on any
     * exception.
     */
    private static boolean unscopedFileMove(String src, String dest) {
        // copy + delete is most likely to succeed
        try {
            File srcFile = new File(src);
            File destFile = new File(dest);
            // An existing destination is removed first so a shorter source leaves no old trailing
            // bytes; TRUNCATE_EXISTING below covers the same case if the delete fails.
            if (destFile.exists()) {
                destFile.delete();
            }
            try (InputStream inStream = new FileInputStream(srcFile);
                 OutputStream outStream = Files.newOutputStream(destFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop.
                while( (bytesRead = inStream.read(buffer)) > 0 ) {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
            srcFile.delete();
            return true;
        }
        catch (Exception e) {
        }
        // Any failure, such as no direct write access to the destination, ends here so moveFile
        // can fall back to SAF.
        return false;
    }
    /**
     * Tries plain java.io first and falls back to SAF when that fails. The source is deleted only
     * after a copy succeeds.
     */
    public static boolean moveFile(String srcFilePath, String destFilePath)  {
        if (unscopedFileMove(srcFilePath, destFilePath))  {
            return true;
        }
        File srcFile = new File(srcFilePath);
        // The SAF path still reads the source through java.io, so an unreadable source cannot be
        // moved at all.
        if (!srcFile.canRead()) {
            LynxLogger.log("warning", "", "moveFile: cannot read the souce file " + srcFilePath);
            return false;
        }
        File destFile = new File(destFilePath);
        String destFileName = destFile.getName();
        // An existing destination is deleted through its DocumentFile before a new document is
        // created under the same name.
        if (destFile.canRead()) {
            var destDocFile = getDocumentFile(destFilePath);
            if (destDocFile == null) {
                LynxLogger.log("warning", "", "moveFile: failed to get document file for existing file: " + destFilePath );
                return false;
            }
            destDocFile.delete();
        }
        // Given the destination file path, this resolves to its parent directory, as
        // getDocumentFileImpl does for a path that is not a directory.
        var destDirDocFile = getDocumentDirectory(destFilePath);
        if (destDirDocFile == null) {
            LynxLogger.log("warning", "", "moveFile: failed to get directory path for " + destFilePath);
            return false;
        }
        DocumentFile srcDocFile = DocumentFile.fromFile(srcFile);
        // The MIME type comes from the source file's extension through DocumentFile.fromFile;
        // createFile returns null when the provider cannot create the document.
        var docFile = destDirDocFile.createFile(srcDocFile.getType(), destFileName);
        if (docFile == null) {
            LynxLogger.log("warning", "", "moveFile: failed to create a file " + destFilePath);
            return false;
        }
        // The content resolver is tried first; the java.io fallback writes to the path part of the
        // document URI, which names the real file when the document came from the java.io branch
        // of getDocumentFileImpl.
        if (!copyDocumentFileBytes(srcFilePath, docFile)) {
            if (!copyFileBytes(srcFilePath, new File(docFile.getUri().getPath()))){
                LynxLogger.log("warning", "", "moveFile: failed to copy file bytes to: " + destFilePath);
                // The empty or partial document is removed so a failed move leaves no destination
                // behind.
                docFile.delete();
                return false;
            }
        }
        // The source is removed only after its bytes are written to the destination.
        srcFile.delete();
        return true;
    }

    /**
     * When destDir does not yet exist, resolves its parent and creates destDir there as a new
     * directory, then copies each file and recurses into subdirectories depth first; the first
     * failure returns false and leaves what was already copied in place.
     */
    public static boolean copyDirectory(String srcDir, String destDir) {
        File fsrc = new File(srcDir);
        if(!fsrc.isDirectory()) {
            return false;
        }
        File fdest = new File(destDir);
        var destDirectoryDocumentFile = getDocumentDirectory(destDir);
        var createdDestDirectoryDocumentFile = (null == destDirectoryDocumentFile) ? null : destDirectoryDocumentFile.createDirectory(fdest.getName());
        if (createdDestDirectoryDocumentFile == null) {
            LynxLogger.log("warning", "", "copyDirectory: failed to create directory " + destDir);
            return false;
        }
        String[] directoryListing = fsrc.list();
        for (int i = 0; i < directoryListing.length; i++) {
            if(new File(srcDir + "/" + directoryListing[i]).isDirectory()) {
                // The recursive call resolves the child path to destDir, which now exists, and
                // creates the child directory inside it.
                if (!copyDirectory(srcDir + "/" + directoryListing[i], destDir + "/" + directoryListing[i])) {
                    return false;
                }
            }
            else {
                var createdDestDocumentFile = createdDestDirectoryDocumentFile.createFile("*/*", directoryListing[i]);
                if (!copyDocumentFileBytes(srcDir + "/" + directoryListing[i], createdDestDocumentFile)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Throwing here instead of returning null lets the caller's catch log the failure and report
     * false.
     */
    private static OutputStream openOutputStream(DocumentFile docFile) throws Exception {
        if (!docFile.canWrite()) {
            throw new Exception("target DocumentFile is not writable");
        }
        return context.getContentResolver().openOutputStream(docFile.getUri());
    }

    /**
     * Same writability check as the DocumentFile overload, for a plain java.io destination.
     */
    private static OutputStream openOutputStream(File outputFile) throws Exception {
        if (!outputFile.canWrite()) {
            throw new Exception("target File is not writable");
        }
        return new FileOutputStream(outputFile);
    }

    /**
     * Copies through the content resolver; the inner catch covers any failure once the source is
     * open, including a refused destination stream, and the outer one a source that cannot be
     * opened, and both log the destination and return false.
     */
    private static boolean copyDocumentFileBytes(String srcFilePath, DocumentFile destFile) {
        String destUri = destFile.getUri().toString();
        try (InputStream inStream = new FileInputStream(srcFilePath)) {
            try (OutputStream outStream = openOutputStream(destFile))
            {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while( (bytesRead = inStream.read(buffer)) > 0 ) {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
            catch (Exception e) {
                LynxLogger.log("warning", "", "could not write bytes to the target file using content resolver: " + destUri + " : " + e.toString());
                return false;
            }

        }
        catch (Exception e) {
            LynxLogger.log("warning", "", "could open the source file for byte copy: " + destUri + " : " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Same copy loop as copyDocumentFileBytes, writing through a FileOutputStream to a java.io
     * destination.
     */
    private static boolean copyFileBytes(String srcFilePath, File destFile) {
        var destUri = destFile.getPath();
        try (InputStream inStream = new FileInputStream(srcFilePath)) {
            try (OutputStream outStream = openOutputStream(destFile))
            {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while( (bytesRead = inStream.read(buffer)) > 0 ) {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
            catch (Exception e) {
                LynxLogger.log("warning", "", "could not write bytes to the target file using content resolver: " + destUri + " : " + e.toString());
                return false;
            }

        }
        catch (Exception e) {
            LynxLogger.log("warning", "", "could open the source file for byte copy: " + destUri + " : " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Creates directory name inside path; a path that is not an existing directory resolves to its
     * parent as in getDocumentFileImpl, and createDirectory returning null is reported as failure.
     */
    public static boolean createFolder(String path, String name)  {
        if (isEmpty(path) || isEmpty(name)) {
            LynxLogger.log("warn", "", "cannot create folder, invalid inputs: " + path + " : " + name );
            return false;
        }
        var pathAsDocumentDir = getDocumentDirectory(path);
        if (pathAsDocumentDir == null ) {
            LynxLogger.log("warn", "", "cannot create folder, failed to find document file parent uri for: " + path );
            return false;
        }
        DocumentFile document = pathAsDocumentDir.createDirectory(name);
        if (document == null) {
            LynxLogger.log("warn", "", "cannot create folder, failed to create under parent uri: " + path + " : " + name );
            return false;
        }
        return true;
    }

    /**
     * External storage tree document IDs have the form "<volume>:<relative path>", so an ID ending
     * in the colon, such as "VOL:", is the volume root while "VOL:Music" is not.
     */
    private static boolean isRootUri(Uri treeUri) {
        final var documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (documentId.endsWith(":")) {
            return true;
        }
        return false;
    }

    /**
     * The provider names the primary shared volume "primary", so a substring match on the document
     * ID marks internal storage.
     */
    private static boolean isInternalStorage(Uri treeUri) {
        return (isExternalStorageDocument(treeUri) &&
                DocumentsContract.getTreeDocumentId(treeUri).contains("primary"));
    }

    /**
     * Only the system external storage provider's authority is accepted.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Takes the tree URI returned by the folder picker. It is accepted only if it is the root of
     * the removable volume that accessRequestDirectoryPath points to, and native code is told the
     * outcome either way; a cancelled picker, or one that delivers no URI, is rejected with its
     * result code.
     */
    public static void processAccessRequestIntent(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or a result without data leaves uri null.
        Uri uri = (Activity.RESULT_OK != resultCode || null == resultData) ? null : resultData.getData();
        if (uri == null) {
            FileSystemContentProviderNatives.safFolderPermissionRejected("", resultCode);
            return;
        }
        String uriAsString = uri.toString();
        if (!checkIfExpectedRoot(uri, accessRequestDirectoryPath)) {
            LynxLogger.log("warning", "", "the path selected " + uri + " is not a root of removable storage device: " + accessRequestDirectoryPath);
            // A wrong tree is rejected with 0 in place of the picker's result code, which was
            // RESULT_OK here.
            FileSystemContentProviderNatives.safFolderPermissionRejected(uriAsString, 0);
            return;
        }
        LynxLogger.log("taking persistent write permission for: " + uriAsString);
        // Keyed by the volume ID of the requested path, so getScopedStorageUri finds this URI for
        // every path on that drive.
        saveScopedStorageUri(getVolumeId(accessRequestDirectoryPath), uri);
        FileSystemContentProviderNatives.safFolderPermissionGranted(uriAsString);
    }
}
