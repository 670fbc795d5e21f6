/*
 * Holds a file and its name, and reads the whole file into memory on request.
 */
package com.cmcm.debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FormFile {
    public File file;
    public String fileName;

    /**
     * Copies the file in 1024-byte chunks into a growing buffer. A missing file or a read error
     * prints the stack trace and returns null, while an empty file returns an empty array. The
     * stream is closed in finally in every case.
     */
    public final byte[] readBytes() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(this.file);
            byte[] buffer = new byte[1024];
            while (true) {
                int len = inputStream.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
