/*
 * Crash-report screen that sends a native dump file and a Java stack trace from its starting
 * intent to an FTP server set in string resources. onCreate copies the extras into fields and
 * clicks its own report button, whose listener runs tryUploadFTP on an AsyncTask under a
 * three-second cancel timer. tryUploadFTP writes the trace to the cache directory, zips it with
 * the dump, deletes both sources and passes the zip to ftpUploadCPPTrace, whose own thread uploads
 * it, deletes it and kills the app's process.
 */
package com.talsarix.co3k;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class CrashHandler extends Activity {
	public static final String TAG = "CrashHandler";
	/**
	 * Dump path, report id and trace text are filled from the intent in onCreate and read later by
	 * the background upload code, so onCreate must run first.
	 */
	public String dumppath = "";
	public String uuid = "";
	public String log = "";

	
    /**
     * Bytes per chunk for the buffered streams and for the copy buffer used while zipping.
     */
    private static final int BUFF_SIZE = 10240;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        this.setTitle(R.string.crashtitle);
        setContentView(R.layout.crashhandler);

        
		final Button button = findViewById(R.id.report);
		
		dumppath = getIntent().getStringExtra("dumppath");
		uuid = getIntent().getStringExtra("UUID");
		log = getIntent().getStringExtra("JAVAStackTrace");
		Log.e("hh---", log);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// onPostExecute closes the screen once tryUploadFTP returns, which is as soon as
				// the FTP thread starts, not when the transfer ends.
				final AsyncTask<Void,Void,Void> task=new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onCancelled() {
						
					}

					@Override
					protected Void doInBackground(Void... params) {
						tryUploadFTP(getString(R.string.author_email));
						return null;
					}
					
					@Override
					protected void onPostExecute(Void param) {
						finish();
					}
					
				}.execute();
				// After three seconds a still-running task is cancelled with interruption; a
				// cancelled AsyncTask runs the empty onCancelled instead of onPostExecute, so the
				// screen is not finished that way.
				button.postDelayed(new Runnable() {                                  
				    public void run() {
				        if(task.getStatus() != AsyncTask.Status.FINISHED)
				        {   
				        	task.cancel(true);
				        }
				    }
				}, 3000); 						
			}
		});
			
		button.performClick();		
	}

	/**
	 * Returns true once the upload thread starts without an exception; the transfer's result never
	 * reaches here, while zip or close failures escape as RuntimeException.
	 */
	boolean tryUploadFTP(String fileName) {

		String cacheDirPath = getCacheDir().getAbsolutePath();

		if (!cacheDirPath.endsWith("/")) {
			cacheDirPath = cacheDirPath + "/";
		}
		try {
		  Log.i("JAVA Dump","JAVA Dump Generating!");
			// The trace file is named by the UUID followed by the author_email string, so uuid
			// "abc" gives cacheDir/abc plus that string; the same name is rebuilt later to find
			// the file again.
			FileOutputStream fout = new FileOutputStream(cacheDirPath + uuid + getString(R.string.author_email));
			byte[] bytes = log.getBytes();
			fout.write(bytes);
			fout.close();
			Log.i("JAVA Dump", "JAVA Dump Generated!");
		} catch (Exception e) {
			Log.i("JAVA Dump", "JAVA Dump Failed!");
			e.printStackTrace();
			
		}

		Log.i("zip", "Zipping dump!");
		BufferedInputStream dmpbis = null;
		BufferedInputStream jmpbis = null;
		ZipOutputStream zos = null;
		File dumpFile = new File(dumppath);
		File traceFile = new File(cacheDirPath + uuid + getString(R.string.author_email));
		File zipFile;
		try {
			zipFile = new File(cacheDirPath + uuid + ".zip");
			FileOutputStream fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(new BufferedOutputStream(fos));
			// A source is added only if it exists, as one entry named by its bare file name, so
			// the archive holds zero, one or two flat entries.
			if (dumpFile.exists()) {
				FileInputStream dmpin = new FileInputStream(dumpFile);
				dmpbis = new BufferedInputStream(dmpin, BUFF_SIZE);
				ZipEntry dmpentry = new ZipEntry(dumpFile.getName());
				zos.putNextEntry(dmpentry);
				byte[] dmpbuffer = new byte[BUFF_SIZE];
				int dmpread;
				while ((dmpread = dmpin.read(dmpbuffer, 0, BUFF_SIZE)) != -1) {
					zos.write(dmpbuffer, 0, dmpread);
				}
				zos.flush();
				zos.closeEntry();
				dmpin.close();
			}
			if (traceFile.exists()) {
				FileInputStream jmpin = new FileInputStream(traceFile);
				jmpbis = new BufferedInputStream(jmpin, BUFF_SIZE);
				ZipEntry jmpentry = new ZipEntry(traceFile.getName());
				zos.putNextEntry(jmpentry);
				byte[] jmpbuffer = new byte[BUFF_SIZE];
				int jmpread;
				while ((jmpread = jmpin.read(jmpbuffer, 0, BUFF_SIZE)) != -1) {
					zos.write(jmpbuffer, 0, jmpread);
				}
				zos.flush();
				zos.closeEntry();
				jmpin.close();
			}
		} catch (FileNotFoundException e) {
			// An open or write failure deletes the sources and is rethrown unchecked once the
			// finally block has run.
			dumpFile.delete();
			traceFile.delete();
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			dumpFile.delete();
			traceFile.delete();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		finally {
			// Both sources are deleted on every path, leaving only the zip; finish completes the
			// archive before the stream is closed.
			dumpFile.delete();
			traceFile.delete();
			try {
				if (dmpbis != null) {
					dmpbis.close();
				}
				if (jmpbis != null) {
					jmpbis.close();
				}
				if (zos != null) {
					zos.finish();
					zos.close();
				}
				Log.i("zip", "ZIP Dump Finished!");
			} catch (IOException e) {
				Log.i("zip", "ZIP Dump Failed!");
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		boolean isOk = false;
		try {
			Log.i("zip", "Uploading Dump Zip File!");
			// The zip is stored remotely as the UUID plus .zip; the call returns "0" at once
			// because the transfer runs on a new thread.
			String uploadResult = ftpUploadCPPTrace(getString(R.string.ftpurl),
							   getString(R.string.ftpport),
							   getString(R.string.ftpusername),
							   getString(R.string.ftppassword),
							   getString(R.string.ftpremotePath),
							   getString(R.string.ftpfileNamePath),
							   uuid + ".zip",
							   zipFile);
			Log.i(uploadResult,"ftpUpload se");
			isOk = true;
		} catch (Exception e) {
			Log.i("0", "ftpUpload failed");
			e.printStackTrace();
		}
		return isOk;
	}


	/**
	 * Starts a thread that uploads file under fileName in binary passive mode inside remotePath,
	 * then deletes it and kills the process; always returns "0" immediately.
	 */
	public String ftpUploadCPPTrace(final String url, final String port,
			final String username, final String password, final String remotePath,
			final String fileNamePath, final String fileName, final File file) {
		new Thread() {
			public void run() {
				FTPClient ftpClient = new FTPClient();
				String returnMessage = "0";
				try {
					ftpClient.connect(url, Integer.parseInt(port));
					Log.i(returnMessage,"ftpClient.connect secc!");
					
					
					boolean loginResult = ftpClient.login(username, password);
					int returnCode = ftpClient.getReplyCode();

					// Login must return true and its reply code must be a 2xx completion;
					// otherwise only a failure is logged, and control still falls through to
					// disconnect, deletion and the process kill.
					if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {


							
						
						
						Log.i(returnMessage,"ftpClient.login secc!");

						ftpClient.changeWorkingDirectory(remotePath);
						ftpClient.setBufferSize(1024 * 2);
						ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
						ftpClient.enterLocalPassiveMode();
						Log.i("dumppath=",dumppath);
						
						if (!file.exists()) {
							returnMessage = "1";
							Log.i(returnMessage,"Dump Zip File is not Exist!");
							// Only disconnect; the process keeps running
							return;
						} else {
							FileInputStream fis = new FileInputStream(file);
							if (fis != null) {
								Log.i(returnMessage,"FileInputStream secc!");
							}
							if (ftpClient.storeFile(fileName, fis)) {
								Log.i(returnMessage,"ftpClient.storeFile secc!");
								returnMessage = "1";
								Log.i(returnMessage,"ftpUpload secceed!");
							}
							fis.close();
						}
					} else {
						Log.i(returnMessage,"ftpUpload failed!");
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					returnMessage = "1";
					Log.i(returnMessage,"ftpUpload Failed!FTP Client Error");
					// IO errors are rethrown unchecked on this background thread, so they never
					// reach the caller, and the deletion and kill after the finally block are
					// skipped.
					throw new RuntimeException("FTP Client Error\u951f\u65a4\u62f7", e);
				} finally {
					try {
						ftpClient.disconnect();
						Log.i(returnMessage,"ftpClient Disconnect Secceed!");
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(returnMessage,"ftpUpload Disconnect Failed!FTP Disconnect Exception!");
						throw new RuntimeException("FTP Disconnect Exception!", e);
					}
				}
				// Repeats the delete until it succeeds and the file no longer exists; only then is
				// the process ended.
				while (!file.delete() || file.exists())
				{
					Log.i("1","file.delete failed!");
				}

				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();
		return "0";
	}

	/**
	 * Uploads the plain trace file from the cache directory, found by uuid and author_email,
	 * instead of the zip, with UTF-8 control encoding; it deletes that file only after a
	 * successful login and returns "0" at once.
	 */
	public String ftpUploadJAVATrace(final String url, final String port,
			final String username, final String password, final String remotePath,
			final String fileNamePath, final String fileName) {
		new Thread() {
			public void run() {
				FTPClient ftpClient = new FTPClient();
				String returnMessage = "0";
				try {
					ftpClient.connect(url, Integer.parseInt(port));
					boolean loginResult = ftpClient.login(username, password);
					int returnCode = ftpClient.getReplyCode();
					if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {


						
						ftpClient.changeWorkingDirectory(remotePath);
						ftpClient.setBufferSize(1024 * 2);
						ftpClient.setControlEncoding("UTF-8");
						ftpClient.enterLocalPassiveMode();

						String cacheDirPath = getCacheDir().getAbsolutePath();

						if (!cacheDirPath.endsWith("/")) {cacheDirPath = cacheDirPath + "/";}
						FileInputStream fis = new FileInputStream(cacheDirPath
								+ uuid + getString(R.string.author_email));
						if (ftpClient.storeFile(fileName, fis)) {
							returnMessage = "1";
						}
						fis.close();
						
						File file = new File(cacheDirPath + uuid + getString(R.string.author_email));
						file.delete();
					} else {
						Log.i(returnMessage,"ftpUpload failed!");
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.i(returnMessage,"ftpUpload failed! ");
					throw new RuntimeException("FTP\u951f\u9175\u4f19\u62f7\u951f\u527f\u7b79\u62f7\u951f\u65a4\u62f7", e);
				} finally {
					try {
						ftpClient.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(returnMessage,"ftpUpload failed! ");
						throw new RuntimeException(" ", e);
					}
				}
			}
		}.start();
		return "0";
	}

}
