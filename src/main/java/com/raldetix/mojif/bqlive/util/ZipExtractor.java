/*
 * Unpacks a zip archive whose bytes are stored reordered in 10240-byte blocks. unzip first writes
 * a restored copy to a file named temp inside the output folder. It then reads that copy with
 * ZipInputStream and writes each entry beneath the folder, skipping any entry whose path would
 * leave it. Errors are only printed, so the caller gets no signal of failure.
 */
package com.raldetix.mojif.bqlive.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    public static void unzip(String inputPath, String outputPath) {
        InputStream inputStream = null;
        FileOutputStream fileOut = null;
        FileInputStream fileIn = null;
        ZipInputStream zipIn = null;

        try {
            int bufferSize = 10240;
            File folder = new File(outputPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            inputStream = new FileInputStream(inputPath);

            byte[] buffer = new byte[bufferSize];
            int totalLength = 0;
            int start = 0;
            int count = bufferSize;

            ZipEntry entry;

            File tempFile = new File(outputPath + File.separator + "temp");
            tempFile.createNewFile();
            fileOut = new FileOutputStream(tempFile);

            // 每个完整的块先写最后1024字节，再写前9216字节
            while ((totalLength = inputStream.read(buffer, start, count)) > 0) {
                start += totalLength;
                count -= totalLength;
                if (count == 0) {
                    // Example: a 25000-byte input gives two full blocks reordered this way (20480
                    // bytes), and its 4520 trailing bytes are copied unchanged.
                    fileOut.write(buffer, 9216, 1024);
                    fileOut.write(buffer, 0, 9216);
                    start = 0;
                    count = bufferSize;
                }
            }
            if (start > 0) {
                fileOut.write(buffer, 0, start);
            }
            // fileOut is still open, but FileOutputStream writes straight to the file, so every
            // restored byte can already be read here.
            fileIn = new FileInputStream(tempFile);
            zipIn = new ZipInputStream(fileIn);
            entry = zipIn.getNextEntry();

            byte data[] = new byte[1024 * 1024];
            int read;
            // iterates each entry contained in the zip
            while (entry != null) {
                // 跳过会写到解压目录之外的条目
                if (!new File(outputPath + File.separator + entry.getName()).getCanonicalPath()
                        .startsWith(folder.getCanonicalPath() + File.separator)) {
                    // Canonical paths resolve .. segments and links, so a name such as ../x fails
                    // the prefix test and that entry's data is not written.
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory()) {
                    File file = new File(outputPath + File.separator + entry.getName());
                    // Parent directories are created because an archive may list a file before its
                    // directory entry, or without one.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    FileOutputStream entryOut = new FileOutputStream(file);
                    try {
                        // zipIn.read returns -1 at the end of the current entry, so this loop
                        // copies one entry only. The 1 MB buffer is reused for every entry.
                        while ((read = zipIn.read(data)) > 0) {
                            entryOut.write(data, 0, read);
                        }
                    } finally {
                        entryOut.close();
                    }
                } else {
                    File file = new File(outputPath + File.separator + entry.getName());
                    file.mkdirs();
                }
                entry = zipIn.getNextEntry();
            }

            if (tempFile.exists()) {
                // Reached only when every entry was processed without an exception.
                tempFile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream opened above is closed here, on success and on failure alike.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
