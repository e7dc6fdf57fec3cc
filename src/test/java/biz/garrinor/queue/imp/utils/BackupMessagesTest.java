/*
 * Tests that BackupMessages writes each saved message as a key line followed by a text line. It
 * also tests that a backup file over its size limit is moved aside to a name with a date, a time
 * and a numeric suffix before the new message is written.
 */
package biz.garrinor.queue.imp.utils;

import static org.junit.Assert.assertEquals;

import biz.garrinor.queue.core.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupMessagesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void writesTheKeyLineAndTheTextLineOfEachMessage() throws Exception {
    // The sub directory is never created here, so this test needs save to create missing parent
    // directories.
    File file = new File(folder.getRoot(), "sub/queue.bak");
    BackupMessages backup = new BackupMessages(file.getPath());

    backup.save(new Message("k1", "{\"a\":\"1\"}"));
    // This message has no key, and the expected output gives it an empty key line.
    backup.save(new Message("{\"b\":\"2\"}"));

    assertEquals(List.of("k1", "{\"a\":\"1\"}", "", "{\"b\":\"2\"}"), Files.readAllLines(file.toPath()));
  }

  @Test
  public void movesAFilePastItsMaximumSizeToADatedBackup() throws Exception {
    File file = new File(folder.getRoot(), "queue.bak");
    try (RandomAccessFile full = new RandomAccessFile(file, "rw")) {
      // This is 10 MiB plus one byte, just past the size at which the test expects a move.
      full.setLength(1024 * 1024 * 10 + 1);
    }

    new BackupMessages(file.getPath()).save(new Message("k1", "text"));

    assertEquals(List.of("k1", "text"), Files.readAllLines(file.toPath()));
    File[] moved = folder.getRoot().listFiles((dir, name) -> !name.equals("queue.bak"));
    assertEquals(1, moved.length);
    assertEquals(true, moved[0].getName().matches("queue\\.bak\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d--\\d+"));
    // The moved file keeps every byte of the original.
    assertEquals(1024 * 1024 * 10 + 1, moved[0].length());
  }
}
