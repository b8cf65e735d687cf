/*
 * Fetches a URL with HTTP GET into a timestamped temporary file in the app cache directory, then
 * either copies it to a given path or unpacks it as a ZIP into a directory, reporting through
 * DownloadCallback. The ZIP route runs on a DownloadTask thread that posts every callback to the
 * main looper. That route scales progress so the download covers 10 to 40 percent and extraction
 * 40 to 90. The plain-file route runs on a bare thread and calls the callback on that thread. The
 * remaining static methods are file helpers for creating, deleting, listing, sizing and copying.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GataDownloadManager {
	private static final String TAG = "GataDownloadManager";
	private static final int BUFFER_SIZE = 8192;
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;

	public interface DownloadCallback {
		void onSuccess();
		void onError(String error);
		void onProgress(int percent, String status);
	}

	/**
	 * Gives onProgress an empty body so callers that only care about the outcome implement just
	 * onSuccess and onError.
	 */
	public static abstract class SimpleDownloadCallback implements DownloadCallback {
		@Override
		public void onProgress(int percent, String status) {}
	}

	/**
	 * Deletes the downloaded ZIP after a successful extraction by default.
	 */
	public static void downloadAndExtract(Context context, String url, String destPath, DownloadCallback callback) {
		downloadAndExtract(context, url, destPath, true, callback);
	}

	public static void downloadAndExtract(Context context, String url, String destPath,
										  boolean deleteAfterExtract, DownloadCallback callback) {
		// Returns at once; all results arrive later through the callback on the main thread.
		DownloadTask task = new DownloadTask(context, url, destPath, deleteAfterExtract, callback);
		task.start();
	}

	public static void downloadFile(Context context, String url, String destPath, DownloadCallback callback) {
		// Unlike the ZIP route, callbacks here run on this new background thread, not on the main
		// thread.
		new Thread(() -> downloadFileToPath(url, context, callback, destPath)).start();
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// Returns true when the path already exists, even if it is a regular file rather than a
		// directory.
		if (!dir.exists()) return dir.mkdirs();
		return true;
	}

	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) return true;
		if (file.delete()) {
			Logger.d(TAG, "Deleted: " + file.getName());
			return true;
		}
		// When an immediate delete fails, deletion is retried when the JVM exits, but the method
		// still reports false now.
		file.deleteOnExit();
		Logger.w(TAG, "Cannot delete: " + file.getName());
		return false;
	}

	/**
	 * Children are deleted depth-first and their results are ignored; the returned value only says
	 * whether the top-level file or directory itself was removed, which fails if any child
	 * remained.
	 */
	public static boolean deleteRecursive(File file) {
		if (file == null || !file.exists()) return true;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) deleteRecursive(child);
			}
		}
		return file.delete();
	}

	public static boolean fileExists(String path) {
		if (path == null) return false;
		return new File(path).exists();
	}

	public static File[] listFiles(String path) {
		File dir = new File(path);
		return dir.exists() && dir.isDirectory() ? dir.listFiles() : new File[0];
	}

	/**
	 * Sums the lengths of regular files beneath a directory; directory entries themselves add
	 * nothing, and a missing or null file counts as 0.
	 */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) return 0;
		if (file.isDirectory()) {
			long size = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) size += getFileSize(child);
			}
			return size;
		}
		return file.length();
	}

	public static boolean copyFile(File src, File dst) {
		try {
			// FileOutputStream truncates an existing destination, so the copy overwrites it rather
			// than appending.
			if (!dst.exists()) dst.createNewFile();
			try (InputStream in = new FileInputStream(src);
				 FileOutputStream out = new FileOutputStream(dst)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
				out.flush();
				return true;
			}
		} catch (IOException e) {
			Logger.e(TAG, "Copy error", e);
			return false;
		}
	}

	public static boolean copyFileNio(File src, File dst) {
		try {
			// REPLACE_EXISTING makes this overwrite dst; without it an existing target would throw
			// and the method would return false.
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "Copy error (NIO)", e);
			return false;
		}
	}

	/**
	 * Passing a null task turns off progress reporting in downloadFileInternal, so this route only
	 * reports success or error.
	 */
	private static void downloadFileToPath(String url, Context context, DownloadCallback callback, String destPath) {
		try {
			File tempFile = downloadFileInternal(url, context, null);
			if (tempFile == null) {
				callback.onError(PublicVals.getString(R.string.GataDownloadManager_download_failed));
				return;
			}
			File destFile = new File(destPath);
			if (destFile.exists()) destFile.delete();
			// The temp file is copied rather than renamed, and the finally block deletes it
			// whether or not the copy succeeds.
			try (FileInputStream fis = new FileInputStream(tempFile);
				 FileOutputStream fos = new FileOutputStream(destFile)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int length;
				while ((length = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, length);
				}
				fos.flush();
			} finally {
				tempFile.delete();
			}
			callback.onSuccess();
		} catch (Exception e) {
			// Any exception, including the non-200 IOException, is passed on as its message, which
			// may be null.
			callback.onError(e.getMessage());
		}
	}

	/**
	 * Returns the downloaded temp file, null when the body was empty, or throws IOException for a
	 * non-200 response or a read or write failure; the connection is disconnected in finally on
	 * every path.
	 */
	private static File downloadFileInternal(String urlString, Context context, DownloadTask task) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoInput(true);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// The status code is appended to the localized message, so callers see it in
				// onError.
				throw new IOException(PublicVals.getString(R.string.GataDownloadManager_server_error) + responseCode);
			}

			// getContentLength gives -1 when the server sends no length, which turns off the
			// progress updates below.
			int totalBytes = connection.getContentLength();
			// The name always ends in .zip, including for plain downloads through downloadFile.
			File outputFile = new File(context.getCacheDir(), "download_" + System.currentTimeMillis() + ".zip");

			try (InputStream inputStream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				long totalRead = 0;
				long lastUpdate = 0;
				int bytesRead;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
					totalRead += bytesRead;

					if (task != null && totalBytes > 0) {
						// Maps bytes read onto 10 to 40 percent: with totalBytes 1,000,000 and
						// totalRead 500,000 this gives 15 + 10 = 25. An update is posted only
						// after a rise of more than 2 points; since lastUpdate starts at 0, the
						// first chunk always posts.
						int percent = (int) ((totalRead * 30) / totalBytes) + 10;
						if (percent > lastUpdate + 2) {
							task.postProgress(percent, PublicVals.getString(R.string.GataDownloadManager_downloading_progress) + percent + "%");
							lastUpdate = percent;
						}
					}
				}
				outputStream.flush();
			} catch (IOException e) {
				// The partial file is removed before the exception propagates, so no half download
				// stays in the cache.
				outputFile.delete();
				throw e;
			}

			// A zero-length body counts as a failure and is reported as null rather than as an
			// exception.
			if (!outputFile.exists() || outputFile.length() == 0) {
				outputFile.delete();
				return null;
			}

			Logger.i(TAG, "Downloaded: " + outputFile.length() + " bytes");
			return outputFile;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Returns false on any IOException, leaving files already extracted in place; progress runs
	 * from 45 up to 90 percent.
	 */
	private static boolean extractZipInternal(File zipFile, String destPath, DownloadTask task) {
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE))) {
			ZipEntry entry;
			// Counts entries in a separate pass over the file before extracting, so the percentage
			// has a denominator.
			int totalEntries = getZipEntryCount(zipFile);
			int entryCount = 0;
			// Starts at 45 to match the last value posted before extraction, so the first update
			// must reach at least 48.
			int lastUpdate = 45;

			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				File destFile = new File(destPath, entryName);

				// Entries whose canonical path is not strictly inside destPath, such as names
				// climbing out with .., are skipped, as is an entry resolving to destPath itself;
				// skipped entries do not count toward progress.
				String canonicalDest = new File(destPath).getCanonicalPath();
				String canonicalFile = destFile.getCanonicalPath();
				if (!canonicalFile.startsWith(canonicalDest + File.separator)) {
					Logger.w(TAG, "Skipping malicious entry: " + entryName);
					zis.closeEntry();
					continue;
				}

				if (entry.isDirectory()) {
					destFile.mkdirs();
				} else {
					File parent = destFile.getParentFile();
					// Parent directories are created here because a ZIP need not list directory
					// entries before the files inside them.
					if (parent != null && !parent.exists()) parent.mkdirs();

					try (FileOutputStream fos = new FileOutputStream(destFile)) {
						byte[] buffer = new byte[BUFFER_SIZE];
						int length;
						while ((length = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, length);
						}
						fos.flush();
					}
					// An empty result is only logged; extraction continues and still counts as
					// success.
					if (!destFile.exists() || destFile.length() == 0) {
						Logger.w(TAG, "Extracted file is empty: " + entryName);
					}
				}
				zis.closeEntry();
				entryCount++;

				if (task != null && totalEntries > 0) {
					// Example: with 10 entries, the second gives 40 + 100 / 10 = 50, above 47, so
					// it posts; the third gives 55, above 52, so it posts too.
					int percent = 40 + (entryCount * 50 / totalEntries);
					if (percent > lastUpdate + 2) {
						task.postProgress(percent, PublicVals.getString(R.string.GataDownloadManager_extracting_progress) + percent + "%");
						lastUpdate = percent;
					}
				}
			}
			Logger.i(TAG, "Extracted " + entryCount + " files from ZIP");
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "Extraction error", e);
			return false;
		}
	}

	/**
	 * Returns 1 instead of failing on a read error, so extraction still proceeds; an empty ZIP
	 * returns 0, which the caller's totalEntries > 0 check excludes from progress.
	 */
	private static int getZipEntryCount(File zipFile) {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			int count = 0;
			while (zis.getNextEntry() != null) {
				count++;
				zis.closeEntry();
			}
			return count;
		} catch (IOException e) {
			Logger.e(TAG, "Cannot count ZIP entries", e);
			return 1;
		}
	}

	/**
	 * Runs directory creation, download, extraction and optional ZIP deletion in that order on its
	 * own thread, posting each progress step and then success or an error to the main thread.
	 */
	public static class DownloadTask extends Thread {
		private final String url;
		private final String destPath;
		private final boolean deleteAfterExtract;
		private final DownloadCallback callback;
		private final Context context;
		private final Handler mainHandler;

		public DownloadTask(Context context, String url, String destPath,
							boolean deleteAfterExtract, DownloadCallback callback) {
			this.context = context;
			this.url = url;
			this.destPath = destPath;
			this.deleteAfterExtract = deleteAfterExtract;
			this.callback = callback;
			// The Handler is bound to the main looper at construction, so every callback runs on
			// the main thread whichever thread starts the task.
			this.mainHandler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void run() {
			File zipFile = null;
			try {
				File destDir = new File(destPath);
				// An existing destPath is reused, and its current contents are not cleared before
				// extraction.
				if (!destDir.exists() && !destDir.mkdirs()) {
					postError(PublicVals.getString(R.string.GataDownloadManager_cannot_create_dir));
					return;
				}

				postProgress(10, PublicVals.getString(R.string.GataDownloadManager_downloading));
				// Passing this lets the download post its own 10 to 40 percent progress.
				zipFile = downloadFileInternal(url, context, this);

				if (zipFile == null || !zipFile.exists()) {
					postError(PublicVals.getString(R.string.GataDownloadManager_download_failed));
					return;
				}

				postProgress(40, PublicVals.getString(R.string.GataDownloadManager_download_completed));
				postProgress(45, PublicVals.getString(R.string.GataDownloadManager_extracting));

				boolean extractSuccess = extractZipInternal(zipFile, destPath, this);
				if (!extractSuccess) {
					postError(PublicVals.getString(R.string.GataDownloadManager_extraction_failed));
					return;
				}

				postProgress(90, PublicVals.getString(R.string.GataDownloadManager_extraction_completed));

				// With deleteAfterExtract false, the ZIP stays in the cache directory.
				if (deleteAfterExtract && zipFile.exists()) {
					zipFile.delete();
				}

				postProgress(100, PublicVals.getString(R.string.GataDownloadManager_completed));
				postSuccess();

			} catch (Exception e) {
				// Only thrown exceptions reach here, all before extraction starts (extraction
				// catches its own), so only the temp ZIP is removed and destPath is left as it was.
				Logger.e(TAG, "Error in download task", e);
				postError(e.getMessage());
				if (zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
			}
		}

		private void postProgress(int percent, String status) {
			mainHandler.post(() -> {
				// A null callback is allowed; updates are then dropped.
				if (callback != null) callback.onProgress(percent, status);
			});
		}

		private void postSuccess() {
			mainHandler.post(() -> notifyTask(this));
		}

		/**
		 * Takes the task explicitly and ignores a null callback, as deliverText does.
		 */
		static void notifyTask(DownloadTask task) {
			if (task.callback != null) task.callback.onSuccess();
		}

		private void postError(String error) {
			mainHandler.post(() -> deliverText(this, error));
		}

		static void deliverText(DownloadTask task, String error) {
			if (task.callback != null) task.callback.onError(error);
		}

		/**
		 * Empties destPath by removing its files and subdirectories but keeps the directory
		 * itself; a missing or non-directory path is left alone.
		 */
		private void cleanFailedExtraction(String destPath) {
			File dir = new File(destPath);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isDirectory()) {
							deleteRecursive(file);
						} else {
							file.delete();
						}
					}
				}
			}
		}
	}
}
