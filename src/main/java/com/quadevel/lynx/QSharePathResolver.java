package com.quadevel.lynx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class QSharePathResolver
{
  // real file path behind a file:// or content:// URI, or null when the provider reveals none
  public static String getRealPathFromURI(Context context, Uri uri)
  {
    if("file".equals(uri.getScheme()))
      return uri.getPath();
    if(!"content".equals(uri.getScheme()))
      return null;

    try
    {
      // external storage document of the primary volume: "primary:relative/path"
      if("com.android.externalstorage.documents".equals(uri.getAuthority()))
      {
        // The limit of 2 keeps colons inside the relative path: "primary:a:b" splits into
        // "primary" and "a:b".
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        // Ids of other volumes give null rather than a path guessed under primary storage.
        if(split.length == 2 && "primary".equalsIgnoreCase(split[0]))
          return Environment.getExternalStorageDirectory() + "/" + split[1];
        return null;
      }

      // the provider may reveal the file path in its _data column
      try(Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
      {
        if(cursor != null && cursor.moveToFirst())
        {
          int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
          if(index >= 0)
            return cursor.getString(index);
        }
      }
    }
    catch(Exception e)
    {
      // Any failure of the provider lookup is logged and ends in null instead of propagating.
      LynxLogger.log("no real path for " + uri + ": " + e.toString());
    }
    return null;
  }
}
