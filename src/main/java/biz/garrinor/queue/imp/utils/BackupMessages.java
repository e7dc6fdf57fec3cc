package biz.garrinor.queue.imp.utils;

import biz.garrinor.queue.core.CoreQueueException;
import biz.garrinor.queue.core.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Backup messages from the queue on a file to preserve messages if is interrupted.
 * 
 *
 */
public class BackupMessages
{

    /** object used to provide a stable file **/
    private BackupFileProvider fileProvider;

    /**
     * Constructor
     * 
     * @param path
     *            full path of cache file.
     */
    public BackupMessages(String path)
    {
        fileProvider = new BackupFileProvider(path);
    }

    /**
     * Constructor
     * 
     * @param path
     *            full path of cache file.
     * @param maxSize
     *            max size in bytes of cache file (if the file grow more than this size, a new cache file will be created)
     */
    public BackupMessages(String path, long maxSize)
    {
        fileProvider = new BackupFileProvider(path, maxSize);
    }

    /**
     * Write a line in a file
     * 
     * @param line
     *            line to write
     */
    private void writeLine(String line)
    {

        // line pattern
        String lineTmp = line;
        if (lineTmp == null)
        {
            lineTmp = "";
        }
        // Each write is newline-terminated. A null line becomes a bare "\n".
        lineTmp = lineTmp + "\n";

        try
        {
            // Waits in 10 ms steps while the provider is moving the file to a backup.
            while (fileProvider.isLocked())
            {
                Thread.sleep(10);
            }
        }
        catch (Exception e)
        {
            throw new CoreQueueException("error on waiting to use cache file", e);
        }

        // line write
        File fileTmp = fileProvider.getFile();
        try
        {
            // Counted before the append so waitWhileWriting does not move the file mid-write. The
            // finally block always undoes it.
            this.fileProvider.incrementConsumers();
            // CREATE recreates the root file after a rotation. getBytes uses the platform default
            // charset.
            Files.write(fileTmp.toPath(), lineTmp.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (Exception e)
        {
            throw new CoreQueueException("can't write in cache file ", e);
        }
        finally
        {
            this.fileProvider.decrementConsumers();
        }

    }

    /**
     * save a new message to cache file
     * 
     * @param message
     *            message to save
     */
    public void save(Message message)
    {

        String key = message.getKey();
        // line pattern
        String lineTmp = key;
        if (lineTmp == null)
        {
            lineTmp = "";
        }
        // Each message takes two lines: the key, then the text. Key "k1" and text "hi" give
        // "k1\nhi\n". A null text is written as "null".
        lineTmp += "\n" + message.getText();

        // line write
        this.writeLine(lineTmp);

    }

}
