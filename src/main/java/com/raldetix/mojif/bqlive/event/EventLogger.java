/*
 * Keeps a queue of events on disk. Each event becomes one URL_SAFE Base64 line appended to a
 * .bqlog file under files/BQLive/events, and a new file, named by the current millisecond time, is
 * started after 200 events. A write head (writeFile, writeCount) and a read head (readFile,
 * readOffset) are saved to Preferences after each write, so the queue survives restarts.
 * BatchReader copies the read head and reads forward across files in modification-time order
 * without touching the shared head; EventReporter commits the reader's position after an upload.
 * Nothing here is synchronized, and EventReporter reaches it through its handler's messages.
 */
package com.raldetix.mojif.bqlive.event;

import android.text.TextUtils;
import android.util.Base64;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.storage.FileUtils2;
import com.raldetix.mojif.bqlive.storage.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class EventLogger {

  /**
   * Works on its own copy of the read head, so a batch that is never committed leaves the shared
   * offset in place and the same lines are read again next time.
   */
  static final class BatchReader {
    File file;
    int offset;

    BatchReader() {
      this.offset = EventLogger.instance.readOffset;
      this.file = EventLogger.instance.readFile;
    }

    /**
     * Returns up to count decoded events, starting offset lines into file. At end of file it moves
     * to the next newer .bqlog and resets offset to 0, and it stops when the current file is the
     * newest or is no longer listed. On an IOException it returns the events gathered so far.
     */
    final List<LogEvent> readBatch(int count) {
      List<LogEvent> events = new ArrayList<>(200);
      BufferedReader bufferedReader = null;
      try {
        bufferedReader = new BufferedReader(new FileReader(this.file));
        // Lines before offset belong to batches already committed, so they are skipped rather than
        // sent again.
        for (int skip = this.offset; skip > 0; skip--)
          bufferedReader.readLine();
        while (count > 0) {
          String line = bufferedReader.readLine();
          if (line == null) {
            // continue with the next log file, ordered by modification time
            File[] files = EventLogger.instance.listLogFiles();
            Arrays.sort(files, new Comparator<File>() {
              public final int compare(File file1, File file2) {
                return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
              }
            });
            int currentFileIndex;
            // If the current file is not in the listing, the index ends at files.length and no
            // next file is found.
            for (currentFileIndex = 0; currentFileIndex < files.length; currentFileIndex++)
              if (TextUtils.equals(files[currentFileIndex].getName(), this.file.getName()))
                break;
            File nextFile = null;
            if (currentFileIndex < files.length - 1)
              nextFile = files[currentFileIndex + 1];
            if (nextFile == null)
              break;
            bufferedReader.close();
            this.file = nextFile;
            this.offset = 0;
            bufferedReader = new BufferedReader(new FileReader(this.file));
            continue;
          }
          // A line that fails to decode is left out of the batch; it adds to the offset but not to
          // count.
          this.offset += 1;
          try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below absorbs it.
            String json = new String(Base64.decode(line, Base64.URL_SAFE));
            count--;
            events.add(new LogEvent(json));
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        return events;
      } finally {
        if (bufferedReader != null)
          try {
            bufferedReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
      return events;
    }
  }

  /**
   * Created when the class is first used, which calls BQLive.getContext(), so BQLive.initialize
   * must have run by then.
   */
  static final EventLogger instance = new EventLogger();

  private File eventDir = new File(BQLive.getContext().getFilesDir(), "BQLive" + File.separator + "events");
  private int writeCount;
  private File writeFile;
  int readOffset;
  File readFile;

  /**
   * A new file is started before the write when the current one holds 200 lines, was never set, or
   * has been deleted; the pointers are saved after every event.
   */
  static void log(LogEvent event) {
    if (event == null)
      return;
    StringBuilder builder = new StringBuilder();
    builder.append(instance.writeFile).append(",")
        .append(instance.writeCount);
    if (instance.writeCount >= 200 || instance.writeFile == null || !instance.writeFile.exists()) {
      instance.writeCount = 0;
      instance.writeFile = instance.createLogFile();
    }
    instance.appendEvent(instance.writeFile, event);
    instance.savePointers();
  }

  /**
   * Estimates the number of queued events by assuming every file except the write file holds 200
   * lines. With 3 files, readOffset 50 and writeCount 20, it gives 2*200 - 50 + 20 = 370. A
   * negative result is reported as -1.
   */
  static int getPendingCount() {
    int count = (instance.listLogFiles().length - 1) * 200 - instance.readOffset + instance.writeCount;
    return count >= 0 ? count : -1;
  }

  /**
   * writeCount rises only after println succeeds, so a failed write is not counted. NO_WRAP keeps
   * each event on exactly one line, which the line-based reader relies on.
   */
  private void appendEvent(File logFile, LogEvent logEvent) {
    if (logEvent == null || logFile == null)
      return;
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new FileOutputStream(logFile, true));
      writer.println(Base64.encodeToString(logEvent.json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
      this.writeCount += 1;
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      if (writer != null)
        writer.close();
    }
  }

  /**
   * Restores both heads from Preferences. A parse failure or a missing event directory leads to a
   * fresh start instead, which deletes the directory if present, recreates it and points both
   * heads at one new empty file. If the directory cannot be created, it throws RuntimeException.
   */
  private EventLogger() {
    boolean pass = false;
    String readWriteHeads = Preferences.getString("bqlive_logger_read_write_heads");
    try {
      String[] fileNames = readWriteHeads.split("/");
      String readFileName = new String(Base64.decode(fileNames[0], Base64.URL_SAFE));
      String writeFileName = new String(Base64.decode(fileNames[1], Base64.URL_SAFE));
      String readWritePointers = Preferences.getString("bqlive_logger_read_write_pointers");
      String[] pointers = readWritePointers.split("p");
      int readPointer = Integer.parseInt(pointers[0]);
      int writePointer = Integer.parseInt(pointers[1]);
      this.readFile = new File(readFileName);
      this.readOffset = readPointer;
      this.writeFile = new File(writeFileName);
      this.writeCount = writePointer;
      // Existing logs are kept only when the restore completed and the directory is still there.
      if (this.eventDir.exists())
        return;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    if ((!this.eventDir.exists() || FileUtils2.delete(this.eventDir)) && this.eventDir.mkdirs()) {
      pass = true;
    }
    if (!pass)
      throw new RuntimeException("BQLive failed to create its event log dir!");

    this.readFile = this.writeFile = createLogFile();
    this.readOffset = 0;
    this.writeCount = 0;
  }

  /**
   * Heads are stored as "read/write", with each path Base64-encoded, and pointers as
   * "<readOffset>p<writeCount>"; these are the formats the constructor splits on.
   */
  final void savePointers() {
    Preferences.putString(
        "bqlive_logger_read_write_heads",
        Base64.encodeToString(this.readFile.getAbsolutePath().getBytes(), Base64.URL_SAFE)
            + "/" +
            Base64.encodeToString(this.writeFile.getAbsolutePath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
    Preferences.putString(
        "bqlive_logger_read_write_pointers",
        String.valueOf(this.readOffset) + "p" + this.writeCount);
  }

  final File[] listLogFiles() {
    return this.eventDir.listFiles(new FileFilter() {
      public final boolean accept(File f) {
        return (f.isFile()) && (f.getName().endsWith(".bqlog"));
      }
    });
  }

  /**
   * Returns null if a file with the same millisecond name exists and cannot be deleted, or if
   * creation fails; appendEvent then writes nothing, since it ignores a null file.
   */
  private File createLogFile() {
    File file = new File(this.eventDir, String.valueOf(System.currentTimeMillis()) + ".bqlog");
    if (file.exists()) {
      boolean deleted = FileUtils2.delete(file);
      if (!deleted)
        return null;
    }
    try {
      boolean created = file.createNewFile();
      if (created) {
        return file;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
