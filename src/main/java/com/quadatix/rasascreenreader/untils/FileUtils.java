/*
 * Reads a whole file into memory under a size cap, optionally deleting it afterwards, and
 * recursively empties directories.
 */
package com.quadatix.rasascreenreader.untils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Both overloads go through the same reader, where null means the file is missing, over the
     * cap, or unreadable.
     */
    public static byte[] ReadDataFromFile(String fileName, boolean isDeleted, int maxFileSizeMB) {
        return readDataFromFileSafely(fileName, isDeleted, maxFileSizeMB);
    }
    public static byte[] ReadDataFromFile(String fileName, boolean isDeleted) {
        // Converted below, 50 MB is 50 * 1024 * 1024 = 52,428,800 bytes.
        return readDataFromFileSafely(fileName, isDeleted, 50); // Default 50MB limit
    }

    private static byte[] readDataFromFileSafely(String fileName, boolean isDeleted, int maxFileSizeMB) {
        final int BUFFER_SIZE = 8192; // 8KB buffer
        final int maxFileSize = maxFileSizeMB * 1024 * 1024; // Convert MB to bytes

        File file = new File(fileName);
        Logger.d("WAV_DONE", fileName + " exists=" + file.exists() + " size=" + file.length());

        if (!file.exists()) {
            return null;
        }

        // These early returns sit outside the try, so a missing or oversized file is left in place
        // even when deletion was requested.
        long fileSize = file.length();
        if (fileSize > maxFileSize) {
            Logger.e("readDataFromFileSafely", "File exceeds maximum size: " + fileSize + " > " + maxFileSize);
            return null;
        }

        // Use try-with-resources for automatic resource management
        try (FileInputStream fis = new FileInputStream(file);
             BufferedInputStream bis = new BufferedInputStream(fis)) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // The running total is checked again because the length taken above may differ from
            // what the stream actually yields.
            while ((bytesRead = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);

                // Safety check during reading
                if (baos.size() > maxFileSize) {
                    Logger.e("readDataFromFileSafely", "File reading exceeded max size during read");
                    return null;
                }
            }

            byte[] result = baos.toByteArray();

            // Delete file after successful read if requested, up to 3 attempts
            if (isDeleted) {
                // A failed delete is retried up to three times, 100 ms apart. An interrupt ends
                // the sleep early and restores the thread's flag for the caller, and the finally
                // block below tries once more.
                for (int attempt = 0; attempt < 3; attempt++) {
                    if (file.delete()) {
                        break;
                    }

                    // Short delay before retry
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            return result;

        } catch (IOException e) {
            Logger.e("readDataFromFileSafely", "Error reading file: " + fileName, e);
            return null;
        } finally {
            // The file is removed after every read attempt when deletion is requested
            try {
                if (isDeleted) {
                    file.delete();
                }
            } catch (Exception cleanupError) {
            }
        }
    }

    /**
     * Empties the directory depth-first but never deletes Dir itself; a missing path or a plain
     * file leads to no action.
     */
    public static void rmdir(File Dir) {
        if (Dir.exists() && Dir.isDirectory()) {
            File[] Files = Dir.listFiles();
            for (File file : Files) {
                if (file.isDirectory()) {
                    rmdir(file); // Recursively delete subdirectory
                }
                file.delete(); // Delete file or directory
            }
        }
    }
}
