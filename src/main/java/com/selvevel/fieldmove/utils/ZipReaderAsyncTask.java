/*
 * Extracts one or more zip archives into destination directories on a background thread and
 * reports progress as a running count of entries. doInBackground first opens each archive as a
 * ZipFile only to total its entries. It then streams each archive again through a ZipInputStream,
 * creating directories and copying file entries in BUFFER_SIZE chunks. Every entry must resolve
 * inside its destination, and an existing file stops the run unless overwrite is set. Each written
 * file is announced to the media scanner through the Context given to the constructor. Any failure
 * logs and returns false at once, and cancellation is checked between archives, between entries
 * and between buffer reads.
 */
package com.selvevel.fieldmove.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipReaderAsyncTask extends AsyncTask<ZipReaderAsyncTask.Parameters, Integer, Boolean> {

	private static final int BUFFER_SIZE = 2048;

	/**
	 * Describes one archive to unpack: the source zip file, the directory to extract into (created
	 * when missing), and whether existing files may be replaced.
	 */
	public static class Parameters {
		public final File archive;

		public final File destination;

		public final boolean overwrite;

		public Parameters(File archive, File destination, boolean overwrite) {
			this.archive = archive;
			this.destination = destination;
			this.overwrite = overwrite;
		}
	}

	protected Context m_context;

	/**
	 * The context is kept for the whole task and is used here only to send media-scanner
	 * broadcasts.
	 */
	public ZipReaderAsyncTask(Context context) {
		this.m_context = context;
	}

	@Override
	protected Boolean doInBackground(Parameters... taskParams) {

		// Extraction requires mounted external storage; otherwise nothing is read and the task
		// returns false.
		if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- External storage not mounted!");
			return false;
		}

		// This first pass sums ZipFile.size() over all archives, which counts directory entries
		// too, so the total matches the doneFiles increments below; for example, archives of 3 and
		// 5 entries give totalFiles 8.
		int totalFiles = 0;
		for (Parameters params : taskParams) {
			if (isCancelled()) {
				break;
			}

			try {
				ZipFile zip = new ZipFile(params.archive);
				totalFiles += zip.size();
				zip.close();
			} catch (ZipException ze) {
				Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Not a valid Zip file: " + params.archive.toString() + ze.toString());
				return false;
			} catch (IOException ioe) {
				Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Unable to read file: " + params.archive.toString() + ioe.toString());
				return false;
			}
		}

		int doneFiles = 0;
		for (Parameters params : taskParams) {
			if (isCancelled()) {
				break;
			}

			FileInputStream zipInStream;
			try {
				zipInStream = new FileInputStream(params.archive);
			} catch (FileNotFoundException e) {
				Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- File not found: " + params.archive.toString());
				return false;
			}

			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(zipInStream));
			try {
				if (! params.destination.exists()) {
					if (! params.destination.mkdirs()) {
						Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Failed to create destination: " + params.destination.toString());
						return false;
					}
				}

				ZipEntry entry;
				while (! isCancelled() && (entry = zipIn.getNextEntry()) != null) {
					String destPath = params.destination.getAbsolutePath() + File.separator + entry.getName();
					File destination = new File(destPath);

					// Reject entries that would resolve outside the destination directory
					String rootPath = params.destination.getCanonicalPath();
					String entryPath = destination.getCanonicalPath();
					// Adding the separator keeps a sibling such as /out2 from passing as a child
					// of /out, and an entry like ../x canonicalizes above the root and ends the
					// task with false.
					if (! entryPath.equals(rootPath) && ! entryPath.startsWith(rootPath + File.separator)) {
						Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Entry outside destination: " + entry.getName());
						return false;
					}

					if (entry.isDirectory()) {
						if (! destination.exists()) {
							if (! destination.mkdirs()) {
								Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Failed to mkdirs: " + destination.getAbsolutePath());
								return false;
							}
						}
						// Directory entries count toward progress the same way files do, which
						// keeps doneFiles in step with totalFiles.
						++doneFiles;
						publishProgress(totalFiles, doneFiles);
						continue;
					} else if (destination.exists() && ! params.overwrite) {
						Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- destination file exists, but overwrite not enabled: " + destination.getAbsolutePath());
						return false;
					}

					BufferedOutputStream bufferedOut = new BufferedOutputStream(new FileOutputStream(destination));
					try {
						byte[] buffer = new byte[BUFFER_SIZE];
						int bytesRead;
						// A cancel here stops copying partway through a file, and the outer loop
						// condition then ends extraction.
						while (! isCancelled() && (bytesRead = zipIn.read(buffer)) != -1) {
							bufferedOut.write(buffer, 0, bytesRead);
						}

						bufferedOut.flush();
						bufferedOut.close();
					} catch (IOException ioe) {
						Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Error writing to " + bufferedOut.toString() + " -- " + ioe.toString());
						return false;
					} finally {
						try {
							bufferedOut.close();
						} catch (IOException ioe) {
							Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Unable to close " + bufferedOut.toString() + " -- " + ioe.toString());
							return false;
						}
					}

					// Notify media scanner that a new file exists
					m_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destination)));

					++doneFiles;
					publishProgress(totalFiles, doneFiles);
				}
			} catch (IOException ioe) {
				Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- IOException extracting " + params.archive.toString() + " -- " + ioe.toString());
				return false;
			} finally {
				try {
					Log.d("com.selvevel.fieldmove", "Closing " + zipIn.toString());
					zipIn.close();
				} catch (IOException ioe) {
					Log.e("com.selvevel.fieldmove", "ZipReaderAsyncTask -- Unable to close " + zipIn.toString() + " -- " + ioe.toString());
					return false;
				}
			}
		}

		// Returns false when the task was cancelled, even if every archive had already been
		// processed.
		return ! isCancelled();
	}

	/**
	 * Progress arrives as the pair (totalFiles, doneFiles), and this class leaves it unused.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
}
