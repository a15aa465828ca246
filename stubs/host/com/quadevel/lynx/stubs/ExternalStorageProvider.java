// Stand-in for Android's external storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric does not have: one removable volume,
// uuid, served from a real folder, with only what DocumentFile and RemovableStorageHandler call.
// A run registers it as Android would: exported, granting URI permissions, behind MANAGE_DOCUMENTS.
package com.quadevel.lynx.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Maps document ids of the form uuid:relative/path onto files under folder, answers queries with
 * MatrixCursor rows, and creates, deletes and opens those files directly.
 */
public class ExternalStorageProvider extends DocumentsProvider
{
  public static String uuid = "ABCD-1234";
  public static File folder;

  private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS };

  // "ABCD-1234:" is the volume's root, "ABCD-1234:a/b.txt" a file below it
  private static File file(String documentId) throws FileNotFoundException
  {
    if(!documentId.startsWith(uuid + ":"))
      throw new FileNotFoundException("no such volume: " + documentId);
    return new File(folder, documentId.substring(uuid.length() + 1));
  }

  private static String documentId(File file)
  {
    return uuid + ":" + folder.toPath().relativize(file.toPath());
  }

  private static void addRow(MatrixCursor cursor, File file)
  {
    boolean directory = file.isDirectory();
    // Every file gets the MIME type application/octet-stream here, whereas Android's provider
    // guesses it from the file extension.
    cursor.newRow()
        .add(Document.COLUMN_DOCUMENT_ID, documentId(file))
        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
        .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "application/octet-stream")
        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
            | (directory ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection)
  {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID });
    cursor.newRow().add(Root.COLUMN_ROOT_ID, uuid).add(Root.COLUMN_DOCUMENT_ID, uuid + ":");
    return cursor;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
  {
    File file = file(documentId);
    if(!file.exists())
      throw new FileNotFoundException(documentId);
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
    addRow(cursor, file);
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException
  {
    File[] children = file(parentDocumentId).listFiles();
    if(children == null)
      throw new FileNotFoundException(parentDocumentId);
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
    for(File child : children)
      addRow(cursor, child);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
  {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException
  {
    File file = new File(file(parentDocumentId), displayName);
    try
    {
      // A display name that already exists fails here, whereas Android's provider makes the name
      // unique by adding a number.
      if(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())
        return documentId(file);
    }
    catch(IOException e)
    {
    }
    throw new FileNotFoundException("cannot create " + file);
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException
  {
    if(!file(documentId).delete())
      throw new FileNotFoundException("cannot delete " + documentId);
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId)
  {
    return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
  }

  // Robolectric's ContentResolver calls the old query form, which DocumentsProvider refuses: hand it on
  @Implements(DocumentsProvider.class)
  public static class DocumentsProviderQuery
  {
    @RealObject DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      return provider.query(uri, projection, (Bundle) null, null);
    }
  }
}
