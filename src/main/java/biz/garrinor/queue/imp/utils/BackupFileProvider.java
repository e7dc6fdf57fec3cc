package biz.garrinor.queue.imp.utils;

import biz.garrinor.queue.core.CoreQueueException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Class to provide the cache file, moving it to a backup file when it grows beyond the max size
 *
 */
public class BackupFileProvider
{

    /** root path of file **/
    private String path;

    /** current file **/
    private File file;

    /** default max size **/
    private static final long DEFAULT_MAXSIZE = 1024 * 1024 * 10;

    /** minimum size allowed **/
    private static final long MINIMUM_MAXSIZE = 1024 * 1024 * 10;

    /** max size to backup file, before create a new one **/
    private long maxSize;

    /** true = cache file is being saved **/
    private AtomicBoolean locked = new AtomicBoolean(false);

    /** Number of process using current file */
    private AtomicLong consumers = new AtomicLong(0);

    /**
     * Constructor
     * 
     * @param path
     *            root path of cache file
     * @param maxSize
     *            max size in bytes to cache files (if the file grow more than this size, a new cache file will be created)
     */
    public BackupFileProvider(String path, long maxSize)
    {
        this(path);
        // Delegating first validates the path and sets the default size; maxSize then replaces it.
        Validate.isTrue(maxSize >= MINIMUM_MAXSIZE, "max size can't be less than 1M");
        // Must be at least MINIMUM_MAXSIZE, 1024 * 1024 * 10 = 10,485,760 bytes.
        this.maxSize = maxSize;
    }

    /**
     * Constructor
     * 
     * @param path
     *            root path of cache file
     */
    public BackupFileProvider(String path)
    {
        Validate.isTrue(!StringUtils.isEmpty(path), "path is required");
        this.path = path;
        this.maxSize = DEFAULT_MAXSIZE;
    }

    /**
     * Decrement the number of processes consuming the file
     */
    public void decrementConsumers()
    {
        this.consumers.decrementAndGet();
    }

    /**
     * Incremente the number of processes consuming the file
     */
    public void incrementConsumers()
    {
        this.consumers.incrementAndGet();
    }

    public boolean isLocked()
    {
        return locked.get();
    }

    /**
     * create a file object, creating its parent directories
     * 
     * @param suffix
     *            suffix appended to the root path
     * @return the file object
     */
    private File createFile(String suffix)
    {

        File tempFile = null;

        try
        {

            tempFile = new File(path + suffix);
            String absolutePath = tempFile.getAbsolutePath();
            // Only the part before the last separator is created as directories. For
            // "/var/q/cache" that is "/var/q"; a separator at index 0 (a file in the root) creates
            // nothing.
            int index = absolutePath.lastIndexOf(File.separator);
            if (index > 0)
            {
                absolutePath = absolutePath.substring(0, index);
                new File(absolutePath).mkdirs();
            }
            return tempFile;
        }
        catch (Exception e)
        {
            throw new CoreQueueException("can't create cache file", e);
        }

    }

    /**
     * wait while being written by some process
     */
    private void waitWhileWriting()
    {

        // Sleeps at least once (100 ms), then polls every 100 ms until no writer is appending.
        do
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                locked.set(false);
                throw new CoreQueueException("error on waiting for move cache file", e);
            }
        } while (consumers.get() > 0);

    }

    /**
     * Verify if should load a new cache file
     */
    private synchronized void loadCacheFile()
    {

        Validate.isTrue(!StringUtils.isEmpty(path), "path is required");

        // Checked again inside the synchronized method because another thread may have loaded the
        // file while this one waited.
        if (file == null)
        {
            // verify the current file
            File tempFile = createFile("");
            // A missing file has length 0, so it is never rotated.
            if (tempFile.length() > maxSize)
            {
                // Set before draining so writers spin in writeLine instead of starting new
                // appends; only appends already in progress are waited for.
                locked.set(true);
                // move the current file to a backup file

                waitWhileWriting();

                File destFile;
                // The backup name is path + "yyyy-MM-dd_HH-mm-ss--N" with N in 0..9999, for
                // example suffix "..._12-00-05--42". A new name is drawn while one already exists
                // on disk.
                do
                {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                    String suffix = format.format(new Date());
                    suffix = suffix + "--" + new Random().nextInt(10000);
                    destFile = createFile(suffix);
                } while (destFile.exists());

                try
                {
                    FileUtils.moveFile(tempFile, destFile);
                }
                catch (Exception e)
                {
                    throw new CoreQueueException("can't move cache file", e);
                }
                finally
                {
                    // Cleared even when the move fails, so writers do not spin forever.
                    locked.set(false);
                }
            }

            // Still the root path. After a move, nothing is on disk there until the next append
            // creates it.
            file = tempFile;

        }

    }

    /**
     * Returns the current file object
     * 
     * @return the current file object
     */
    public synchronized File getFile()
    {
        // verify size to control about fragmentate file
        if (file != null && file.length() > maxSize)
        {
            // Dropping the reference makes loadCacheFile re-check the size and rotate.
            file = null;
        }

        // load current cache file
        if (file == null)
        {
            loadCacheFile();
        }

        return file;
    }

}
