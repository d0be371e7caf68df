/*
 * Detects which video encoder color format works on the device and records the choice in app
 * files. A background thread lists the encoder's color formats, starts and binds MCService, waits
 * for the binder, and asks the service to test each format in turn. The results pick one format,
 * which is stored in VideoCodec and written to a color format file, or the disable file when
 * nothing passed. On later starts the static checks read those files instead of testing again.
 * isSupportHardWareEnc reports false until mTestFinish has been set, either by the test thread or
 * by isNeedTest.
 */
package com.ss.aivsp.mc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ss.aivsp.VideoCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VCFTest {

	private VCFConnection mConnection;
	
	private Context mContext;
	
	private static final String TAG = VCFTest.class.getSimpleName();
		
	/**
	 * Set once disableFileExist finds the disable file; nothing here clears it, so later support
	 * checks answer false for the rest of the process.
	 */
	private static boolean mExistDisableHWFile = false;
		
	private static final String mDisablePath = "/disablehw2.data";

	private static final String mColorFormatPath = "/colorFormat2.data";
	
	/**
	 * Files directory, filled lazily from the first Context any static method gets and reused for
	 * both file paths.
	 */
	private static String mAppDir;

	private static final Object mLocker = new Object();
	
	/**
	 * True once the test thread ends (result, timeout or error) or isNeedTest found existing
	 * files.
	 */
	private static boolean mTestFinish = false;
	
	/**
	 * Set when isNeedTest finds neither file; nothing here resets it, so isSupportHardWareEnc
	 * answers false for the rest of that process.
	 */
	private static boolean mFirstStart = false;
	
	public VCFTest(final Context context) {				
		mContext = context;
	}
	
	public void start() {
		// Runs the detection off the calling thread because it sleeps and waits on binder calls.
		new Thread(new MCDetectorRunnable()).start();
	}
	
	public void startMCService() {
		if (mConnection == null) {
			mConnection = new VCFConnection();
		}	
		// Started as well as bound, so the service keeps running apart from the binding; the same
		// connection object is reused on each restart.
		Intent is = new Intent(mContext, MCService.class);
        mContext.startService(is);
        mContext.bindService(is, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void stopMCService() {		
		// Throws if the connection was never bound, which the error path in the runnable catches.
		mContext.unbindService(mConnection);
		Intent is = new Intent(mContext, MCService.class);
        mContext.stopService(is);
	}
	
	public class MCDetectorRunnable implements Runnable {
		@Override
		public void run() {
			
			try {
											
				boolean success = true;
				
				int[] colorFormats = null;
				
				int[] status = null;
								
				int i = 0;
				
				int j = 0;
				
				synchronized(mLocker) {
					mTestFinish = false;
				}
				
				try {
					/*The list of supported color format*/
					colorFormats = MCDetector.getVideoEncoderColorFormat(MCDetector.mVideoMime);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// Without a format list nothing can be tested, so hardware encoding is disabled by
				// writing the disable file.
				if (colorFormats == null) {
					createDisableFile(mContext);
					return;
				}
											
				/*Test result for each color format*/
				status = new int[colorFormats.length];
					
				// Each pass starts or restarts the service and resumes at index i, so a format
				// that broke the service is not retried.
				while(success) {
					
					if(i == colorFormats.length) {
						success = false;
						break;
					}
					
					startMCService();
					
					j = 0;
					
					// Polls every 100 ms; after 51 polls, about 5.1 seconds, it gives up without
					// writing either file, so the next isNeedTest asks for the test again.
					while(!mConnection.getSuccess()) {
						
		            	try{
		            		Thread.sleep(100);
		            	} catch(Exception e) {
		            		
		            	}
		            	
		            	j++;
		    			
		    			/*timeout*/
		    			if(j > 50) {
		    				mTestFinish = true;
		    				stopMCService();
		    				return;
		    			}
		            }
								
					/*Test each color format through the service; restart it after a remote failure*/
					while(i < colorFormats.length) {
						try {		
							// The status is an index into MCFrame.ColorFormats; -1 marks a format
							// whose test ended in a remote failure.
							status[i] = 0;
							status[i] = mConnection.getService().testColorFormats(colorFormats[i], MCDetector.mVideoMime);
							i++;
						}catch(RemoteException e) {
							e.printStackTrace();
							status[i] = -1;
						    i++;
							// The old binder is dead: wait for the restarted service to connect.
							mConnection.mStartRet = false;
							break;
						}
					}
									
				}
								
				/*Calculate the color format priority list*/
				boolean isAchieve = false;
					
				// The inner break only ends the search for one OS format, so each later match
				// overwrites the earlier one; with OSColorFormats {A, B} and both tested
				// successfully, B ends up set.
				for(i = 0; i < MCFrame.OSColorFormats.length; i ++ ) {
					for (int index = 0; index < colorFormats.length; index++ ) {						
						if (status[index] != -1 && colorFormats[index] == MCFrame.OSColorFormats[i]) {
							VideoCodec.setFormat(MCFrame.ColorFormats[status[index]]);
							VideoCodec.setColorFormat(colorFormats[index]);
							isAchieve = true;
							break;
						}
					}
				}
										
				// Fallback: this loop has no break, so the last successfully tested format in the
				// encoder's list is the one kept.
				if(!isAchieve) {						
					for (int index = 0; index < colorFormats.length; index++ ) {
						if (status[index] != -1) {
							VideoCodec.setFormat(MCFrame.ColorFormats[status[index]]);
							VideoCodec.setColorFormat(colorFormats[index]);
							isAchieve = true;
						}
					}					
				}
				
				/*Write color format files*/
				if (isAchieve) {
					createColorFormatFile(mContext);
				}else {
					createDisableFile(mContext);
				}
						
				synchronized(mLocker) {
					mTestFinish = true;
				}
				
				stopMCService();
				
				Log.d(TAG, "test finish");
				
			} catch(Exception e) {
				createDisableFile(mContext);
				mTestFinish = true;
				// The service is released here too; stopMCService throws when nothing was bound.
				try {
					stopMCService();
				} catch(Exception stopException) {
				}
			}			
		}	
	}
	
	public class VCFConnection implements ServiceConnection {
				
		private MCServiceImpl mService;
		
		/**
		 * Volatile because the binder callback sets it on the main thread while the test thread
		 * polls it.
		 */
		private volatile boolean mStartRet = false;
		
		public VCFConnection() {
			
		}
				
		public MCServiceImpl getService() {
			return mService;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(this.getClass().getName(), "connect service");
			// Wraps the binder in the service's interface proxy, through which each color format
			// test is called.
			mService = MCServiceImpl.Stub.asInterface(service);
			mStartRet = true;
		}

		/**
		 * Asks the remote service to stop its test, ignoring a missing service or a failed call.
		 */
		public void stopService() {
			try {
				if(mService != null) {
					mService.stopTest();
				}
			} catch (Exception e) {

			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(this.getClass().getName(), "disconnect service");
			mService = null;
			mStartRet = false;
		}

		public boolean getSuccess() {
			return mStartRet;
		}		
	}
	
	/*
	 * create disable file 
	 */
	private static final void createDisableFile(Context androidContext) {
		if (mAppDir == null) {
			mAppDir = androidContext.getFilesDir().getAbsolutePath();
		}
		File disableFile = new File(mAppDir + mDisablePath);
		try (FileOutputStream fs = new FileOutputStream(disableFile)) {
			// Writes the format and then the color format as two big-endian ints, the layout
			// loadColorFormatFile reads back.
			DataOutputStream oos = new DataOutputStream(fs);
	        oos.writeInt(VideoCodec.getFormat());
	        oos.writeInt(VideoCodec.getColorFormat());
	        oos.close();
	        fs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/* 
	 * create color format file
	 */
	public static final void createColorFormatFile(Context context) {
		if (mAppDir == null) {
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		File colorFormatFile = new File(mAppDir + mColorFormatPath);
		try (FileOutputStream fs = new FileOutputStream(colorFormatFile)) {
			DataOutputStream oos = new DataOutputStream(fs);			
	        oos.writeInt(VideoCodec.getFormat());
	        oos.writeInt(VideoCodec.getColorFormat());	        	        
	        oos.close();
	        fs.close();	        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/*
	 * Detection is needed when neither the color format file nor the disable hardware encoding file exists
	 */
	public static final boolean isNeedTest(Context context) {
		
		if (mAppDir == null) {
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		
		/*Check whether the files exist*/
		if (!disableFileExist(context) && !colorFormatFileExist(context)) {			
			// Neither file exists, so detection must run; this flag keeps isSupportHardWareEnc
			// answering false in this process.
			mFirstStart = true;
			return true;
		}
		
		/*load color format*/
		if (!mExistDisableHWFile) {
			// The disable file takes precedence, so the stored color format is only loaded when it
			// is absent.
			loadColorFormatFile(context);
		}
		
		mTestFinish = true;
		return false;
	}
	
	/**
	 * Determine whether there is available in the hardware encoding color format file
	 *
	 * @return Boolean: exist returns true, otherwise returns false
	 */
	private static final boolean colorFormatFileExist(Context context) {
		
		if (mAppDir == null) {
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		
		File colorFormatFile = new File(mAppDir + mColorFormatPath);
		
		return colorFormatFile.exists();
	}
	
	/**
	 * Determine whether there is disable hardware encoding file
	 *
	 * @return Boolean: exist returns true, otherwise returns false
	 */
	private static final boolean disableFileExist(Context context) {
		
		if (mAppDir == null) {
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		
		File disableFile = new File(mAppDir + mDisablePath);
		
		if (disableFile.exists()) {
			mExistDisableHWFile = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Load encoding color file
	 *
	 * @return Boolean: true if loaded with valid values, otherwise false
	 */
	private static final boolean loadColorFormatFile(Context context) {
		
		if (mAppDir == null) {
			mAppDir = context.getFilesDir().getAbsolutePath();
		}
		
		File colorFormatFile = new File(mAppDir + mColorFormatPath);
		
		if (colorFormatFile.exists()) {
			int format = -1;
			int colorFormat = -1;
			// A file shorter than eight bytes makes readInt throw, returning false with VideoCodec
			// unchanged.
			try (FileInputStream fs = new FileInputStream(colorFormatFile)) {
				DataInputStream ois = new DataInputStream(fs);
				format = ois.readInt();
				colorFormat = ois.readInt();
				
				ois.close();
				fs.close();				
				
				// The values are applied before they are validated, so a stored -1 still reaches
				// VideoCodec.
				VideoCodec.setFormat(format);
				VideoCodec.setColorFormat(colorFormat);
				
				if (format == -1 || colorFormat == -1) {
					return false;
				}
				
				return true;
			} catch (Exception e) {					
				return false;
			}		
		}
		
		return false;
	}
	
	/**
	 * Answers false while the test is unfinished, after isNeedTest found no files, or once the
	 * disable file was seen; with both codec values set it rechecks both files, and if either
	 * value is -1 it answers true without reading any file.
	 */
	public static final boolean isSupportHardWareEnc(Context context) {
		
		synchronized(mLocker) {
			if (!mTestFinish || mFirstStart) {
				return false;
			}
		}
		
		if (mExistDisableHWFile) {
			return false;
		}
		
		if (VideoCodec.getColorFormat() != -1 && VideoCodec.getFormat() != -1) {
			
			if (disableFileExist(context)) {
				return false;
			}
			
			if (loadColorFormatFile(context)) {
				return true;
			}
			
			return false;
		}
		        
		return true;
	}
}
