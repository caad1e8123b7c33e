/*
 * Static bridge that native game code calls to reach the Android side. It reports native crashes
 * by opening a crash activity, opens URLs, stores strings in the private "dpsg" preferences file,
 * schedules and cancels local notification alarms, and uploads a file over FTP. setActivity must
 * run first, because most methods read the shared static activity without a null check. The same
 * preferences file also holds the alarm list. Many entry points are empty or return fixed values.
 * Crash reporting hops to the UI thread, while the FTP upload runs on its own thread and ends by
 * killing the process.
 */
package com.elneria.jni;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.talsarix.co3k.CrashHandler;
import com.talsarix.co3k.PushMessageReceiver;
import com.talsarix.co3k.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.cocos2dx.lib.Cocos2dxActivity;

public class CToJava {
	/**
	 * Shared by every method for context, UI thread access, preferences and system services; it
	 * stays null until setActivity is called.
	 */
	private static Cocos2dxActivity mainActivity;
	public static void setActivity(Cocos2dxActivity act) {
		mainActivity = act;
	}
	
	/**
	 * Can be called from any thread, because the work is posted to the UI thread; the method
	 * therefore returns before the crash activity starts. dumppath is handed to CrashHandler
	 * unchanged.
	 */
	public static void onNativeCrashed(final String dumppath)
	{
		 mainActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
    			// A new random identifier on every call, sent as the UUID extra, so each report
    			// carries its own id.
    			UUID id = UUID.randomUUID();
                String uuid = id.toString();
                
                try	{						
                	// Capture a Java stack trace to accompany the native crash report
                    StringWriter stackTrace = new StringWriter();	
                    PrintWriter err = new PrintWriter(stackTrace, true);
                    // The exception is never thrown; printStackTrace only writes the current Java
                    // call stack into stackTrace. Since it is created inside run, the trace shows
                    // the UI thread's runnable, not the native caller.
                    new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace(err);   
    				// Device fields are joined with ",\n", and the Java trace is appended after a
    				// final newline.
    				String log = "Product: "+ Build.PRODUCT ;
    				log += ",\n CPU_ABI: "+ Build.CPU_ABI ;
    				log += ",\n TAGS: "+ Build.TAGS ;
    				log += ",\n VERSION_CODES.BASE: "+ Build.VERSION_CODES.BASE ;
    				log += ",\n MODEL: "+ Build.MODEL ;
    				log += ",\n SDK: "+ Build.VERSION.SDK ;
    				log += ",\n VERSION.RELEASE: "+ Build.VERSION.RELEASE ;
    				log += ",\n DEVICE: "+ Build.DEVICE ;
    				log += ",\n DISPLAY: "+ Build.DISPLAY ;
    				log += ",\n BRAND: "+ Build.BRAND ;
    				log += ",\n BOARD: "+ Build.BOARD ;
    				log += ",\n FINGERPRINT: "+ Build.FINGERPRINT ;
    				log += ",\n ID: "+ Build.ID ;
    				log += ",\n MANUFACTURER: "+ Build.MANUFACTURER ;
    				log += ",\n USER: "+ Build.USER ;
    				log += "\n"+  stackTrace.toString(); 
                    
                    //Start the CrashHandler
    				Intent intent = new Intent();
					intent.putExtra("dumppath", dumppath);
	    			intent.putExtra("JAVAStackTrace", log);
		    		intent.putExtra("UUID", uuid);
	    			
			        // The intent names its target class explicitly and is started from the
			        // activity itself, so no new-task flag is set.
			        intent.setClass(mainActivity, CrashHandler.class);
			        mainActivity.startActivity(intent);
		        }
		        catch (Exception er) {
		        	// Any failure while building the log or starting the activity is only logged,
		        	// and no report is shown.
		        	Log.i("0" ,"print failed");
		        	er.printStackTrace();
		        }
	            }
		        });
	}
	
	// Read all of some input stream and return the result as a string.
	private static String readAllOf( InputStream stream ) throws IOException
	{
		// readLine strips line terminators and each line gets "\n" back, so "a\r\nb" becomes
		// "a\nb\n". An empty stream yields "".
		BufferedReader    reader = new BufferedReader( new InputStreamReader( stream ), 8096 );
		StringBuilder    log = new StringBuilder();

		for ( ; ; )
		{
			String    line = reader.readLine();
			if ( line == null )
				break;
			log.append( line );
			log.append( "\n" );
		}
		
		return log.toString();
	}
	
	private static String getCacheDirPath(){
		return mainActivity.getCacheDir().getAbsolutePath();
        }
	
	private static boolean tryEmailAuthor( Context context, boolean crashed, String log )
	{
		String    addr = context.getString( R.string.author_email );

		Intent i = new Intent( android.content. Intent.ACTION_SEND );
    	
		String    modVer = "";
		try
		{
		    // Reads a system property through the getprop command; if the command fails or prints
		    // nothing, modVer ends up as "original".
		    Process p = Runtime.getRuntime().exec( new String[]{ "getprop", "ro.modversion" } );
		    modVer = readAllOf( p.getInputStream() ).trim();
		}
		catch ( Exception ex ) {}
		
		if ( modVer.length() == 0 )
			modVer = "original";

		// The recipient array holds the configured author address plus an empty second entry.
		i.putExtra( android.content.Intent.EXTRA_EMAIL, new String []{ addr, "" } );
		// The subject pattern is crash_subject or email_subject, with argument 0 as the app
		// version, 1 as the model, 2 as modVer and 3 as the build fingerprint.
		i.putExtra( android.content.Intent.EXTRA_SUBJECT,
					MessageFormat.format( context.getString( crashed ? R.string.crash_subject : R.string.email_subject ),
										  getVersion( context ),
										  Build.MODEL,
										  modVer,
										  Build.FINGERPRINT ) );
		
    	i.setType( "message/rfc822" );

    	// A null log is replaced by "" so EXTRA_TEXT always holds a string.
    	if ( log == null )
    		log = "";
		i.putExtra( Intent.EXTRA_TEXT , log );
		
		try
		{
			context.startActivity( i );
			// Returns true only when a mail handler accepted the intent directly. The chooser path
			// below returns false even if the user picks an app.
			return true;
		}
		catch ( ActivityNotFoundException ex )
		{
			// Couldn't find mail app to handle our message. Let the user pick an app.
			try
			{
				final Intent    chooser = Intent.createChooser( i, null );
				context.startActivity( chooser );
			}
			catch ( Exception ex2 )
			{
				ex2.printStackTrace();
				// If even the chooser cannot start, the exception text is shown to the user as a
				// long toast.
				Toast.makeText( context, ex2.toString(), Toast.LENGTH_LONG ).show();
			}
		}
		
		return false;
	}
	
	private static String getVersion( Context context )
	{
		String versionName;
		try
		{
			versionName = context.getPackageManager()
							     .getPackageInfo( context.getPackageName(), 0 )
							     .versionName;
		}
		catch ( Exception ex )
		{
			// Any failure, including a missing package entry, falls back to the unknown_version
			// string.
			versionName = context.getString( R.string.unknown_version );
		}
		
		return versionName;
	}
	
	 public static boolean UserAutoLogin() {
		 return false;
	 }
     
     public static boolean CheckFb() {
    	 return false;
     }
     
     public static void UserLogin(int loginType) {

     }

     public static void SetUserString(String key, String value, boolean bExternal) throws FileNotFoundException {
    	 if(bExternal) {
    			String flag = Environment.getExternalStorageDirectory().toString() + "dpsg.usd";
    	 }
    	 else {
    		 // commit writes synchronously on the calling thread. Keys share the "dpsg" file with
    		 // the "alarmtime" list used by the alarm methods.
    		 mainActivity.getSharedPreferences("dpsg", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    	 }
     }

     public static String GetUserString(String key) {
    	 // Returns null when the key has never been stored.
    	 return mainActivity.getSharedPreferences("dpsg",Context.MODE_PRIVATE).getString(key, null);
     }

     public static void ViewWebDefaultBrowser(String url) {
    	 // Does nothing when no activity has been set.
    	 if (mainActivity != null) {
         	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
         	mainActivity.startActivity(intent);
    	 }

     }
	    
	    public static void ShowWebBrowser(String url, boolean bShow, int x, int y, int width, int height) {
	    }
	    
	    public static void CloseWebWindow() {

	    }
	    
	    public static void GooglePay(String itemSku, String signature) {
	    	
	    }

	    public static void RegistLocalNotificationAndroid(int stime, String contexttext){
	    	// Converts seconds to milliseconds in long arithmetic, so large delays cannot overflow
	    	// an int. For example, stime 60 gives when = now + 60000.
	    	long time=stime * 1000L;
	    	long curtime=System.currentTimeMillis();
	    	long when = curtime+time;
	    		
	    	Intent intent = new Intent(mainActivity,  PushMessageReceiver.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.elneria.dpsg.ALAMERNOTIFICATION_OPENED");
			intent.putExtra("two", contexttext);
	    	// stime doubles as the request code. A second call with the same stime matches the
	    	// same PendingIntent, since extras are ignored when matching, so FLAG_CANCEL_CURRENT
	    	// replaces the earlier one and its text.
	    	PendingIntent sender = PendingIntent.getBroadcast(mainActivity, stime, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	AlarmManager am = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);
	    	// RTC_WAKEUP fires at wall-clock time "when", even if the device is asleep; the
	    	// interval passed is 0.
	    	am.setRepeating(AlarmManager.RTC_WAKEUP, when, 0, sender);	
	    	
	    	//记录 setRepeating ，以方便需要用户 取消通知 时使用 cancel 
	    	String restoretime = Integer.toString( stime );
	    	// Request codes are kept as a comma list seeded with "0". For example, stime 60 then
	    	// 120 stores "0,60" and then "0,60,120"; duplicates are kept.
	    	String prerestoretime = mainActivity.getSharedPreferences( "dpsg", Context. MODE_PRIVATE).getString("alarmtime", null);
	    	if(prerestoretime != null){
	    		mainActivity.getSharedPreferences( "dpsg", Context. MODE_PRIVATE).edit().putString("alarmtime", prerestoretime+","+restoretime).commit();
	    	}else{
	    		mainActivity.getSharedPreferences( "dpsg", Context. MODE_PRIVATE).edit().putString("alarmtime", "0"+","+restoretime).commit();
	    	}
	    }
	    //cancel for repeating alarmmanager
	    public static void clearAlarmmanager(){
	    	
	    	// Does nothing when no alarm has been recorded.
	    	if( mainActivity.getSharedPreferences( "dpsg",Context.MODE_PRIVATE). contains("alarmtime") ){
	    		String timeStr = mainActivity.getSharedPreferences("dpsg", Context.MODE_PRIVATE).getString("alarmtime", null);
	    		String[] timeStringArray = timeStr.split(",");
	    		if( timeStringArray.length>0 ){
	    			for (int i = 0 ;i < timeStringArray.length;i++) {
	    				String curTimeStr = timeStringArray[i];
	    				// The seeded "0" entry yields request code 0. Any non-numeric entry would
	    				// throw NumberFormatException here.
	    				int requestCode = Integer.valueOf(curTimeStr);
	    				Intent intent = new Intent(mainActivity, PushMessageReceiver.class);
	    				intent.setAction("com.elneria.dpsg.ALAMERNOTIFICATION_OPENED");
	    				// The lookup matches only if the action and component equal those used
	    				// when registering. FLAG_NO_CREATE returns null instead of creating a new
	    				// PendingIntent, for example for code 0 or an alarm already cancelled.
	    				PendingIntent sender = PendingIntent.getBroadcast(mainActivity,requestCode, intent, PendingIntent.FLAG_NO_CREATE);
	    				
	    				AlarmManager alarms = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
	    				if(sender != null){
	    					Log.d("alarmdbg", "cancel alarm");
	    			        alarms.cancel(sender);
	    			    }else{
	    			    	Log.d("alarmdbg", "sender == null");
	    					
	    				}		
	    			}
	    		}
	    		// The list is removed after the loop, so the next registration starts again from
	    		// "0".
	    		mainActivity.getSharedPreferences("dpsg",Context.MODE_PRIVATE).edit().remove("alarmtime").commit();

	    		}
	    }
	    

	    public static void SharePicture(String fileName, int shareMode) {
	    }
	    
	    public static void ShareMessage(String fileName, int shareMode, int shareFlag) {
	    	Log.d("cocos2d-x debug info", "DPSG......  ShareMessage" + "shareMode" + shareMode + "shareFlag" + shareFlag);
	        Log.d("cocos2d-x debug info", "DPSG......  ShareMessage e");
	    }
	    
	    public static void ShareToFriend(String fileName, int shareMode, int shareFlag) {
	    	
	    }

	    public static String QueryQQInstalled() {
	    	// Answers with the string "FALSE" rather than a boolean.
	    	return "FALSE";
	    }
	    
	    public static String QueryWeChatInstalled() {
	    	return "FALSE";
	    }
	    
	    public static void SendTracker(String cate, String act, String label, long value){

	    }
	    
	    public static void SendTransaction(String orderID, String productName, double price, double tax, double charge, String curcode){

	    }
	    
	    /**
	     * Unlike the other methods, this is an instance method. It returns "0" at once, while the
	     * upload runs on a new thread, so the caller never learns the outcome. returnMessage is
	     * used only as the log tag and becomes "1" after a successful store.
	     */
	    public String ftpUploadJAVATrace(final String url, final String port, final String username,final String password, final String remotePath, final String fileNamePath, final String fileName, final File file) {
	    	new Thread() {
            @Override
            public void run() {
	       		 FTPClient ftpClient  = new FTPClient();
	    	    String returnMessage = "0";
	            try {
	            	// A non-numeric port throws NumberFormatException, which the IOException catch
	            	// does not handle, but the finally block still runs.
	            	ftpClient.connect(url, Integer.parseInt(port));
	            	Log.i(returnMessage, "ftpClient.connect secc!");
	                boolean loginResult = ftpClient.login(username, password);
	                int returnCode = ftpClient.getReplyCode();
	                // Continues only when login returned true and the last reply code is a
	                // positive completion.
	                if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {
	                	Log.i(returnMessage, "ftpClient.login secc!");
	                	// If the directory change fails, the upload still goes into the login
	                	// directory.
	                	if( ftpClient.changeWorkingDirectory(remotePath) ) {
	                		Log.i(returnMessage, "ftpClient.changeWorkingDirectory secc!");
	                	}
	                   ftpClient.setBufferSize(2048);
	                   ftpClient.setControlEncoding("UTF-8");
	                   // Passive mode must be set before the transfer so the data connection is
	                   // opened by this side.
	                   ftpClient.enterLocalPassiveMode();
	                    FileInputStream fis = new FileInputStream(file);
	                    if( ftpClient.storeFile(fileName, fis) ) {
	                    	returnMessage = "1";
	                    }
	                    fis.close();
	                } else {
	                    Log.i(returnMessage, "ftpUpload failed!");
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	                Log.i(returnMessage, "ftpUpload failed!FTP");
	                // The file is deleted and the error rethrown, but the finally block still runs
	                // before the exception leaves run.
	                file.delete();
	                throw new RuntimeException("FTP RuntimeException", e);
	            } 
	            finally {
	           	     try {
	           	         ftpClient.disconnect();
	           	     } catch (IOException e) {
	           	          e.printStackTrace();
	           	          Log.i(returnMessage, "ftpUpload failed!");
	           	          file.delete();
	           	         throw new RuntimeException(" FTP RuntimeException", e);
	           	    }
	           	// The local file is deleted whether or not the store succeeded, and then the app's
	           	// own process is killed, whatever the outcome.
	           	file.delete();
		        Log.i(returnMessage, "ftpupload complete!");
		        android.os.Process.killProcess(android.os.Process.myPid());
	            }
	       }
	    	}.start(); 
	    	return "0";
	    }

	    public static void PlayVideo(String name, boolean play) {

	    }
}
