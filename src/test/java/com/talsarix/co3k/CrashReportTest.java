/*
 * Tests the crash-report path against a real Apache FtpServer. The server listens on the host and
 * port from the app's string resources, and its user takes its name, password and remote folder
 * from the same resources, so uploads land in a temporary folder the tests can read. crash()
 * starts the app, plays a native crash through CToJava and sets up the CrashHandler screen it
 * launches. It then runs the queued AsyncTask on a real thread and waits until the process is
 * recorded as killed. The tests unzip what arrived and check which cache files were deleted, and
 * also check the bridge's own upload with the right and with a wrong password.
 */
package com.talsarix.co3k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.elneria.jni.CToJava;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

/** The crash report and the FTP uploads, against a real FTP server where res points. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/**
	 * A fresh folder per test keeps uploaded files from one test out of the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private FtpServer server;
	private File remote;

	@Before
	public void startFtpServer() throws Exception {
		File home = tmp.newFolder("ftp");
		// The user's home is the FTP root, so the remote path from resources resolves to this
		// folder; mkdir returns false if its parent is missing, which fails setup early.
		remote = new File(home, context.getString(R.string.ftpremotePath));
		assertTrue(remote.mkdir());
		BaseUser user = new BaseUser();
		user.setName(context.getString(R.string.ftpusername));
		user.setPassword(context.getString(R.string.ftppassword));
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user store files; a user without it would have every upload
		// refused.
		user.setAuthorities(List.of(new WritePermission()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(context.getString(R.string.ftpurl));
		listener.setPort(Integer.parseInt(context.getString(R.string.ftpport)));
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopFtpServer() {
		// Stopping releases the port, which the next test's server binds again.
		server.stop();
	}

	/** Waits for work on other threads; the main looper stays still. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times at 20 ms each, about ten seconds, before the final assert fails
		// the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean killed() {
		// ShadowProcess records the kill instead of ending the JVM, and these tests treat that
		// record as the sign that the background upload has finished.
		return ShadowProcess.wasKilled(Process.myPid());
	}

	/** Plays the native crash report on the started app and runs the crash screen it starts, its report off the main thread. */
	private CrashHandler crash(String dumppath) throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTasks are collected instead of run, so the report task can be run later on its own
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Activity app = AppTest.start();
		CToJava.onNativeCrashed(dumppath);
		// Idling the main looper runs anything the crash call queued there, after which the
		// CrashHandler start is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashHandler.class.getName(), started.getComponent().getClassName());
		CrashHandler handler = Robolectric.buildActivity(CrashHandler.class, started).setup().get();
		assertEquals(context.getString(R.string.crashtitle), handler.getTitle().toString());
		// Running the task on a separate thread leaves the main looper still while await polls.
		new Thread(background.get(0)).start();
		await(CrashReportTest::killed);
		return handler;
	}

	private Map<String, byte[]> uploadedZip(String uuid) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		// The archive is named after the handler's uuid, e.g. "<uuid>.zip" in the remote folder.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(remote, uuid + ".zip")))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		return entries;
	}

	@Test
	public void nativeCrashUploadsDumpAndJavaTraceZipped() throws Exception {
		File dump = new File(context.getCacheDir(), "game.dmp");
		// The bytes include 0 and 0xff, so the upload must carry the dump through byte for byte.
		byte[] dumpBytes = {'M', 'D', 'M', 'P', 0, 1, 2, (byte) 0xff};
		Files.write(dump.toPath(), dumpBytes);
		CrashHandler handler = crash(dump.getPath());

		// The Java trace entry's name is the uuid followed by the author_email resource string.
		String trace = handler.uuid + context.getString(R.string.author_email);
		Map<String, byte[]> zip = uploadedZip(handler.uuid);
		assertEquals(2, zip.size());
		assertArrayEquals(dumpBytes, zip.get("game.dmp"));
		assertTrue(new String(zip.get(trace), StandardCharsets.UTF_8).startsWith("Product: "));
		// After a successful upload the dump, the trace and the local zip are all gone from the
		// cache.
		assertFalse(dump.exists());
		assertFalse(new File(context.getCacheDir(), trace).exists());
		assertFalse(new File(context.getCacheDir(), handler.uuid + ".zip").exists());
	}

	@Test
	public void missingDumpStillUploadsTheJavaTrace() throws Exception {
		// No dump file is ever written here, so the zip holds only the trace entry.
		CrashHandler handler = crash(new File(context.getCacheDir(), "missing.dmp").getPath());
		Map<String, byte[]> zip = uploadedZip(handler.uuid);
		assertEquals(1, zip.size());
		assertTrue(zip.containsKey(handler.uuid + context.getString(R.string.author_email)));
	}

	@Test
	public void crashHandlerUploadsItsJavaTraceFile() throws Exception {
		CrashHandler handler = crash(new File(context.getCacheDir(), "missing.dmp").getPath());
		File trace = new File(context.getCacheDir(), handler.uuid + context.getString(R.string.author_email));
		Files.write(trace.toPath(), "java trace".getBytes(StandardCharsets.UTF_8));
		// The upload runs off the main thread, so the test waits for the trace file to be deleted
		// before reading what the server stored.
		handler.ftpUploadJAVATrace(context.getString(R.string.ftpurl), context.getString(R.string.ftpport),
				context.getString(R.string.ftpusername), context.getString(R.string.ftppassword),
				context.getString(R.string.ftpremotePath), context.getString(R.string.ftpfileNamePath), "trace.txt");
		await(() -> !trace.exists());
		assertEquals("java trace", new String(Files.readAllBytes(new File(remote, "trace.txt").toPath()), StandardCharsets.UTF_8));
	}

	private File uploadWithCToJava(String password) throws Exception {
		AppTest.start();
		File file = new File(context.getCacheDir(), "upload.txt");
		Files.write(file.toPath(), "bridge upload".getBytes(StandardCharsets.UTF_8));
		new CToJava().ftpUploadJAVATrace(context.getString(R.string.ftpurl), context.getString(R.string.ftpport),
				context.getString(R.string.ftpusername), password, context.getString(R.string.ftpremotePath),
				context.getString(R.string.ftpfileNamePath), "stored.txt", file);
		await(CrashReportTest::killed);
		// The file is gone even after a failed login, because this helper is also used with a
		// wrong password.
		assertFalse(file.exists());
		return new File(remote, "stored.txt");
	}

	@Test
	public void bridgeUploadStoresTheFile() throws Exception {
		File stored = uploadWithCToJava(context.getString(R.string.ftppassword));
		assertEquals("bridge upload", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void bridgeUploadWithWrongPasswordStoresNothing() throws Exception {
		// With a wrong password the login fails and nothing is stored, yet the helper still sees
		// the file deleted and the process killed.
		assertFalse(uploadWithCToJava("wrong").exists());
	}
}
