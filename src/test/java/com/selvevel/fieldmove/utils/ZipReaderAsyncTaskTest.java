/*
 * Tests ZipReaderAsyncTask by running subclassed tasks under Robolectric against archives built in
 * a temporary folder. Each test builds its archives with zip, runs the task to completion through
 * run and only then checks the extracted files. It also checks the Boolean handed to onPostExecute
 * or onCancelled, the progress pairs and the media-scan broadcasts. setUp marks external storage
 * as mounted before every test, so only the storage test sees another state.
 */
package com.selvevel.fieldmove.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipReaderAsyncTaskTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private Context m_context;

	/** A caller's subclass, recording what the task hands back on the main thread. */
	static class Task extends ZipReaderAsyncTask {
		/**
		 * Stays null unless onPostExecute runs; the cancellation test relies on that to show the
		 * result path was skipped.
		 */
		Boolean m_result;
		/**
		 * Stays null unless onCancelled runs, so a null here means the task was not cancelled.
		 */
		Boolean m_cancelled;
		final List<String> m_progress = new ArrayList<>();

		Task(Context context) {
			super(context);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Records each update as "first/second"; extracting a.zip and b.zip in one run covers
			// 4 entries, the directory entry d/ included, and the expected pairs run from 4/1 to
			// 4/4.
			m_progress.add(progress[0] + "/" + progress[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			m_result = result;
		}

		@Override
		protected void onCancelled(Boolean result) {
			m_cancelled = result;
		}
	}

	@Before
	public void setUp() {
		m_context = RuntimeEnvironment.getApplication();
		// Every test starts with mounted storage so extraction is allowed;
		// refusesWhenStorageNotMounted overrides this afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Writes a zip of name, content pairs; a name ending in "/" is a directory and takes null. */
	private File zip(String name, String... entries) throws IOException {
		File file = m_tmp.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come in name, content pairs, so i steps by two; a null content writes an
			// empty entry, used for directory names.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null) {
					out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Task run(Task task, ZipReaderAsyncTask.Parameters... params) {
		task.execute(params);
		// Each pass runs what is queued on the main looper, where the progress and result
		// callbacks arrive; the loop ends once the task reports FINISHED, so the asserts see its
		// final state.
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return task;
	}

	private Task run(File archive, File destination, boolean overwrite) {
		return run(new Task(m_context), new ZipReaderAsyncTask.Parameters(archive, destination, overwrite));
	}

	@Test
	public void extractsArchivesWithProgressAndMediaScan() throws IOException {
		File out1 = new File(m_tmp.getRoot(), "out1");
		File out2 = new File(m_tmp.getRoot(), "out2");
		Task task = run(new Task(m_context),
				new ZipReaderAsyncTask.Parameters(zip("a.zip", "d/", null, "d/f.txt", "one", "g.txt", "two"), out1, false),
				new ZipReaderAsyncTask.Parameters(zip("b.zip", "h.txt", "three"), out2, false));

		assertEquals(Boolean.TRUE, task.m_result);
		assertEquals("one", read(new File(out1, "d/f.txt")));
		assertEquals("two", read(new File(out1, "g.txt")));
		assertEquals("three", read(new File(out2, "h.txt")));
		// One update per entry across both archives, in order, even though they are split over two
		// Parameters.
		assertEquals(List.of("4/1", "4/2", "4/3", "4/4"), task.m_progress);

		List<String> scanned = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
			scanned.add(intent.getDataString());
		}
		// Only the three files are announced, not the directory entry d/, each as a file: URI in
		// extraction order.
		assertEquals(List.of("file://" + out1 + "/d/f.txt", "file://" + out1 + "/g.txt", "file://" + out2 + "/h.txt"), scanned);
	}

	@Test
	public void replacesExistingFileOnlyWithOverwrite() throws IOException {
		File archive = zip("a.zip", "f.txt", "new");
		File out = m_tmp.newFolder("out");
		File existing = new File(out, "f.txt");
		Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		// Without overwrite, an existing target makes the run report FALSE and leaves the old
		// content in place.
		assertEquals(Boolean.FALSE, run(archive, out, false).m_result);
		assertEquals("old", read(existing));

		assertEquals(Boolean.TRUE, run(archive, out, true).m_result);
		assertEquals("new", read(existing));
	}

	@Test
	public void refusesWhenStorageNotMounted() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File out = new File(m_tmp.getRoot(), "out");

		assertEquals(Boolean.FALSE, run(zip("a.zip", "f.txt", "x"), out, false).m_result);
		// The destination is not even created when storage is unmounted.
		assertFalse(out.exists());
	}

	@Test
	public void refusesBadOrMissingArchiveBeforeExtractingAny() throws IOException {
		File out = new File(m_tmp.getRoot(), "out");
		File notZip = m_tmp.newFile("bad.zip");
		Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		File valid = zip("a.zip", "f.txt", "x");

		// The valid archive comes first, yet out is never created, so the bad second archive must
		// be rejected before any extraction starts.
		Task bad = run(new Task(m_context), new ZipReaderAsyncTask.Parameters(valid, out, false),
				new ZipReaderAsyncTask.Parameters(notZip, out, false));
		assertEquals(Boolean.FALSE, bad.m_result);
		assertFalse(out.exists());

		// A missing archive file also yields FALSE.
		assertEquals(Boolean.FALSE, run(new File(m_tmp.getRoot(), "missing.zip"), out, false).m_result);
	}

	@Test
	public void refusesEntriesOutsideDestination() throws IOException {
		File out = new File(m_tmp.getRoot(), "out");
		File sibling = m_tmp.newFolder("outX");

		assertEquals(Boolean.FALSE, run(zip("up.zip", "../x", "x"), out, false).m_result);
		assertFalse(new File(m_tmp.getRoot(), "x").exists());

		// "../outX/y" resolves to a sibling whose path begins with the text of out, so a plain
		// string prefix check on the destination would let it through.
		assertEquals(Boolean.FALSE, run(zip("sibling.zip", "../outX/y", "y"), out, false).m_result);
		assertFalse(new File(sibling, "y").exists());
	}

	@Test
	public void stopsBeforeNextEntryWhenCancelled() throws IOException {
		File out = new File(m_tmp.getRoot(), "out");
		// A one-element array lets the anonymous context below reach the task it is handed to,
		// before the assignment completes.
		Task[] task = new Task[1];
		task[0] = new Task(new ContextWrapper(m_context) {
			@Override
			public void sendBroadcast(Intent intent) {
				// Cancelling here fires right after the first file is written and sent for
				// scanning, so the test can check that b.txt is never started.
				task[0].cancel(false);
			}
		});
		run(task[0], new ZipReaderAsyncTask.Parameters(zip("a.zip", "a.txt", "a", "b.txt", "b"), out, false));

		// A cancelled task reports FALSE through onCancelled while onPostExecute never runs.
		assertEquals(Boolean.FALSE, task[0].m_cancelled);
		assertNull(task[0].m_result);
		assertTrue(new File(out, "a.txt").exists());
		assertFalse(new File(out, "b.txt").exists());
	}
}
