package com.garlaro.android.commons;

import android.content.Context;
import android.os.Environment;

import fm.tuba.core.Tuba;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class carry over operations on the disk cache with binary and String
 * content.
 */
public class CacheManager
{
  /**
   * Age in milliseconds after which cached files may be deleted by clear().
   */
  private static final int EXPIRATION_THRESHOLD = 24 * 60 * 60 * 1000;
  /**
   * Resolved on first use and set back to null after a failed write, so the next call resolves it
   * again.
   */
  private static File      cacheDirectoryFile;

  private CacheManager()
  {
  }
  
  /**
   * The context argument is not read. The directory comes from the application context of
   * Tuba.instance. It is on external storage when that is mounted, otherwise the app's internal
   * cache dir.
   */
  private static void updateCacheDirectoryFile(Context context) throws IOException
  {
    Context appContext = Tuba.instance.getApplicationContext();

    // When there is no application context, cacheDirectoryFile keeps its previous value.
    if (appContext == null)
    {
      Tuba.log("CacheManager", "context is null");
    }
    else
    {
      String externalState = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(externalState))
      {
        cacheDirectoryFile = new File(Environment.getExternalStorageDirectory(), "Android/data/" + appContext.getPackageName() + "/cache/");
      }
      else
      {
        cacheDirectoryFile = appContext.getCacheDir();
      }

      if (!cacheDirectoryFile.exists())
      {
        cacheDirectoryFile.mkdirs();
        // The .nomedia marker keeps the media scanner out. It is created only when the directory
        // is newly made.
        new File(cacheDirectoryFile.getAbsolutePath(), ".nomedia").createNewFile();
      }
    }
  }

  /**
   * Get absolute cache directory path.
   */
  public static synchronized String getCacheAbsolutePath(Context context) throws IOException
  {
    if (cacheDirectoryFile == null)
    {
      updateCacheDirectoryFile(context);
    }
    if (cacheDirectoryFile == null)
    {
      throw new IOException("No cache directory");
    }
    return cacheDirectoryFile.getAbsolutePath();
  }

  /**
   * Returns a StringContent object from the cache.
   * 
   * @param context
   *          Context used only to get the cache dir.
   * @param cacheName
   *          name of the cache file.
   * @return StringContent that use cacheName as unique key or null.
   */
  public static synchronized StringContent getStringContentByName(Context context, String cacheName)
  {
    FileInputStream fis = null;

    try
    {
      File file = new File(getCacheAbsolutePath(context), cacheName);

      if (!file.exists())
      {
        return null;
      }

      fis = new FileInputStream(file);
      StringContent cache = new StringContent(cacheName);
      DataInputStream dis = new DataInputStream(fis);
      // Reads the layout written by StringContent.serialize, so both must change together.
      cache.deserialize(dis);
      return cache;
    }
    catch (IOException e)
    {
      // A read error or an invalid length falls through to return null, the same as a missing
      // file.
      e.printStackTrace();
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    return null;
  }

  /**
   * Cache a StringContent (String with 'important' metadata) object and
   * reset the cache directory if any I/O exception occurs.
   * 
   * @param context
   *          Context for getting the cache directory.
   * @param cache
   *          cache object to store.
   */
  public static synchronized void cacheStringContent(Context context, StringContent cache)
  {
    FileOutputStream fos = null;

    try
    {
      File file = new File(getCacheAbsolutePath(context), cache.cacheName);
      // createNewFile does nothing if the file exists. FileOutputStream then truncates it, so the
      // old content is replaced.
      file.createNewFile();
      fos = new FileOutputStream(file);
      DataOutputStream dos = new DataOutputStream(fos);

      cache.serialize(dos);
    }
    catch (IOException e)
    {
      e.printStackTrace();

      // reset the cache directory so the manager resolves it again
      cacheDirectoryFile = null;
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Get the absolute path of the cache file for a URL, or null on failure.
   */
  public static String getCacheAbsoluteFilePathFromURL(Context context, String url)
  {
    try
    {
      // Uses the same md5 file naming as cache() and isCached(), so the path matches what they
      // write and check.
      return getCacheAbsolutePath(context) + "/" + Utils.md5(url);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Cache binary data.
   */
  public static synchronized void cache(Context context, String url, byte[] data)
  {
    // The md5 of the URL is the file name, so any URL maps to a fixed-length, path-safe name.
    String urlMd5 = Utils.md5(url);
    FileOutputStream fos = null;
    File file = null;

    try
    {
      file = new File(getCacheAbsolutePath(context), urlMd5);
      file.createNewFile();
      fos = new FileOutputStream(file);

      fos.write(data);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // a partly written file must not be served as cached
      if (file != null) file.delete();

      // reset the cache directory so the manager resolves it again
      cacheDirectoryFile = null;
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Returns absolute path to the file if it's cached or null otherwise.
   */
	public static synchronized String isCached(Context context, String url) {
		String file = null;
		String urlMd5 = Utils.md5(url);

		try {
			File fileObj = new File(getCacheAbsolutePath(context), urlMd5);

			if (fileObj.exists()) {
				file = fileObj.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

  /**
   * Cache with input stream object.
   */
  public static synchronized void cache(Context context, String url, InputStream data)
  {
    String urlMd5 = Utils.md5(url);
    FileOutputStream fos = null;
    File file = null;

    try
    {
      file = new File(getCacheAbsolutePath(context), urlMd5);
      file.createNewFile();
      fos = new FileOutputStream(file);
      Utils.copy(data, fos);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // a partly written file must not be served as cached
      if (file != null) file.delete();

      // reset the cache directory so the manager resolves it again
      cacheDirectoryFile = null;
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  public static synchronized InputStream getBinaryByURL(Context context, String url)
  {
    String urlMd5 = Utils.md5(url);

    try
    {
      File file = new File(getCacheAbsolutePath(context), urlMd5);

      if (file.exists() && file.canRead())
      {
        try
        {                  
          // The caller owns the returned stream and must close it.
          return new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
          e.printStackTrace();
        }
      }
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
    return null;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Preventions
  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Read the String List containing the list of files to keep.
   */
  private static synchronized ArrayList<String> readPreventFromDeletionList(Context context)
  {
    FileInputStream fis = null;
    DataInputStream dis = null;
    ArrayList<String> preventedFiles = new ArrayList<String>();

    try
    {
      // The list is kept in app-private files, not in the cache directory, so clear() never
      // deletes it. Its layout is an int count followed by that many UTF strings.
      fis = context.openFileInput("cache_prevent");
      dis = new DataInputStream(fis);
      int listSize = dis.readInt();

      for (int i = 0; i < listSize; i++)
      {
        preventedFiles.add(dis.readUTF());
      }
    }
    catch (FileNotFoundException e)
    {
      // file can not be found means that the cache was never prevent before.
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    return preventedFiles;
  }

  /**
   * Save the String List containing the list of files to keep.
   * 
   * @param context
   *          The context for opening the file.
   * @param preventedFiles
   *          The list to store.
   */
  private static synchronized void savePreventFromDeletionList(Context context, ArrayList<String> preventedFiles)
  {
    FileOutputStream fos = null;
    DataOutputStream dos = null;

    try
    {
      // MODE_PRIVATE overwrites the whole list.
      fos = context.openFileOutput("cache_prevent", Context.MODE_PRIVATE);
      dos = new DataOutputStream(fos);

      int listSize = preventedFiles.size();
      dos.writeInt(listSize);

      for (int i = 0; i < listSize; i++)
      {
        dos.writeUTF(preventedFiles.get(i));
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Removes entries from the prevented list.
   * 
   * @param context
   *          The context to access the local storage.
   * @param prevention
   *          A list of entries to remove from the prevented list.
   */
  public static synchronized void removeFromPreventFromDeletion(Context context, ArrayList<String> prevention)
  {
    ArrayList<String> preventFromDeletion = readPreventFromDeletionList(context);
    
    for (String cacheName : prevention)
    {
      // addToPreventFromDeletion does not skip duplicates. remove drops only the first occurrence
      // of each entry.
      preventFromDeletion.remove(cacheName);
    }

    savePreventFromDeletionList(context, preventFromDeletion);
  }

  /**
   * Prevent files from deletion when the public clear() method is called.
   * During clear(), entries are compared with the absolute paths of the
   * cached files.
   * 
   * @param context
   *          The context to access the local storage.
   * @param prevention
   *          A list of entries to prevent from deletion for next calls to clear.
   */
  public static synchronized void addToPreventFromDeletion(Context context, ArrayList<String> prevention)
  {
    ArrayList<String> preventFromDeletion = readPreventFromDeletionList(context);
    preventFromDeletion.addAll(prevention);
    savePreventFromDeletionList(context, preventFromDeletion);
  }

  /**
   * Delete "old" files.
   * 
   * @param context
   *          Context for getting the cache directory and clearing
   *          preventFromDeletion files.
   * @note The cache directory is not touch. Only files in it.
   */
  public static synchronized void clear(Context context)
  {
    ArrayList<String> preventFromDeletion = readPreventFromDeletionList(context);
    String cachePath = null;

    try
    {
      if (cacheDirectoryFile == null)
      {
        updateCacheDirectoryFile(context);
      }

      if (cacheDirectoryFile != null)
      {
        File[] files = cacheDirectoryFile.listFiles();

        if (files != null)
        {
          for (File file : files)
          {
            // EXPIRATION_THRESHOLD is 86,400,000 ms (24 hours), so only files last modified more
            // than a day ago are considered.
            if (file.lastModified() < System.currentTimeMillis() - EXPIRATION_THRESHOLD)
            {
              cachePath = file.getAbsolutePath();

              // Entries must be absolute paths to match, as returned by getAbsolutePath().
              if (!preventFromDeletion.contains(cachePath))
              {
                file.delete();
              }
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Without the list, every expired file becomes deletable on the next clear().
   */
  public static void removePreventionIndex(Context context)
  {
    context.deleteFile("cache_prevent");
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // Inner classes
  // ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * This sub class allow the caller to cache a String content and store
   * specials metadata like an update date. The StringContent object should be
   * used with the CacheManager methods only.
   */
  public static class StringContent
  {
    private long   updateTimeStamp;
    private String content;
    private String cacheName;
    private String updateDate;

    /**
     * updateDate starts empty because writeUTF needs a non-null value. content has no default and
     * must be set before serialize.
     */
    public StringContent(String cacheName)
    {
      updateDate = "";
      this.cacheName = cacheName;
    }

    public String getContent()
    {
      return content;
    }

    public void setContent(String content)
    {
      this.content = content;
    }

    public String getCacheName()
    {
      return cacheName;
    }

    public void setCacheName(String cacheName)
    {
      this.cacheName = cacheName;
    }

    public String getUpdateDate()
    {
      return updateDate;
    }

    public void setUpdateDate(String updateDate)
    {
      this.updateDate = updateDate;
    }

    public long getUpdateTimeStamp()
    {
      return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp)
    {
      this.updateTimeStamp = updateTimeStamp;
    }

    void serialize(DataOutputStream os) throws IOException
    {
      os.writeLong(updateTimeStamp);
      os.writeUTF(updateDate);

      // writeUTF is limited to 65535 encoded bytes, so content is stored as an int length plus raw
      // UTF-8 bytes.
      byte[] buf = content.getBytes("UTF-8");
      os.writeInt(buf.length);
      os.write(buf);
    }

    void deserialize(DataInputStream is) throws IOException
    {
      updateTimeStamp = is.readLong();
      updateDate = is.readUTF();
      int len = is.readInt();

      // The length is checked before allocating. Zero is rejected too, so an empty content reads
      // back as invalid and getStringContentByName returns null.
      if (len > MAX_CACHE_FILE_SIZE || len <= 0)
      {
        throw new IOException("Invalid cache file.");
      }

      byte[] buf = new byte[len];
      // A file shorter than its stored length throws EOFException, so it reads as invalid.
      is.readFully(buf);
      content = new String(buf, "UTF-8");
    }
  }

  /**
   * 1,048,576 bytes, the largest content length deserialize accepts.
   */
  public final static int MAX_CACHE_FILE_SIZE = 1024 * 1024;
}
