/*
 * Runs a game engine's native side inside one Android activity. It creates a full-screen
 * SurfaceView whose surface and touch input go to NativeBindings, and it forwards lifecycle events
 * to NativeBindings, FMOD and a set of third-party wrappers. Native requests arrive as named
 * messages through the static SendMessage; the inner MessageHandler packs them into Bundles and
 * later hands them to ProcessBundle. ProcessBundle tries the SKU superclass first, then its own
 * cases, then any registered MRB consumers. HTTP requests each run on a new thread and stream
 * their response bodies back through NativeBindings. onCreate must run before the rest, since it
 * sets the static activity, the message handler and the memory objects that other methods use.
 */
package com.privera.android.horque;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.privera.android.horque.thirdparty.AndroidCrashlytics;
import com.privera.android.horque.thirdparty.AndroidFacebook;
import com.privera.android.horque.thirdparty.AndroidFyber;
import com.privera.android.horque.thirdparty.AndroidHelpshift;
import com.privera.android.horque.thirdparty.AndroidKamcord;
import com.privera.android.horque.thirdparty.AndroidKiip;
import com.privera.android.horque.thirdparty.AndroidKochava;
import com.privera.android.horque.thirdparty.AndroidSwrve;
import com.privera.android.horque.thirdparty.AndroidTapjoy;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.fmod.FMOD;

public class HorqueActivity extends HorqueSKUActivity implements SurfaceHolder.Callback

{
	/**
	 * The single live activity: set near the start of onCreate and cleared at the end of
	 * onDestroy. While it is null, the static SendMessage drops messages with a warning and
	 * FlushMessageHandler does nothing.
	 */
	private static HorqueActivity 	sActivity 		 = null;

	/**
	 * Static, so StaticInit runs only for the first activity created in the process and not again
	 * when the activity is recreated.
	 */
	private static boolean			sBootstrap		= true;
	/**
	 * Created by the first registration; ProcessBundle offers these consumers, in registration
	 * order, the messages it does not handle itself.
	 */
	private		ArrayList<MRBInterface> 	mRegisteredMRBConsumers = null;
	private		MessageHandler		mMessageHandler				= null;
	public		FrameLayout 		mViewGroup 		= null;
	private		SurfaceView			mView	 		= null;
				
	private		AlertDialog			mInputDialog	= null;

	private		boolean				mLaunchedEmailClient		= false;
	/**
	 * The int cast keeps only the low 32 bits of the clock. Each scheduled notification takes the
	 * next value as its PendingIntent request code and as its key in the "notifications"
	 * preferences.
	 */
	private		int					mNotificationKey 			= (int)System.currentTimeMillis();
	/**
	 * True from onPause until the next onResume; Complain checks it to hold back toasts while the
	 * activity is in the background.
	 */
	private		boolean				mPaused 		= false;

	private ActivityManager.MemoryInfo mMemInfo = null;
	private ActivityManager mActivityManager = null;

	private	Toast	mComplainToast		= null;
	/**
	 * Built only on KitKat and later, and onKeyDown posts it only under the same version check.
	 */
	private Runnable mImmersiveRunnable	= null ;

	/**
	 * mHasFocus mirrors the last value seen by onWindowFocusChanged. mHorquePaused starts true, so
	 * the first NativeBindings.OnResume comes from onResume or from the first focus gain, and it
	 * keeps OnPause and OnResume calls alternating.
	 */
	private	boolean					mHasFocus		= false;
	private	boolean					mHorquePaused	= true;


	/**
	 * Each wrapper receives the lifecycle calls this activity forwards to it; not every wrapper
	 * gets every callback, for example only some are told about onStart and onStop.
	 */
	private AndroidFacebook			mFacebook		= new AndroidFacebook();
	private AndroidHelpshift		mHelpshift		= new AndroidHelpshift();
	private AndroidKamcord			mKamcord		= new AndroidKamcord();
	private AndroidKiip				mKiip			= new AndroidKiip();
	private AndroidKochava			mKochava		= new AndroidKochava();
	private AndroidSwrve			mSwrve			= new AndroidSwrve();
	private AndroidTapjoy			mTapjoy			= new AndroidTapjoy();
	private AndroidCrashlytics		mCrashlytics	= new AndroidCrashlytics();
	private AndroidFyber			mFyber			= new AndroidFyber();

	/**
	 * Registering the same consumer twice puts it in the list twice, and each unregister call
	 * removes one occurrence.
	 */
	@Override
	public void RegisterForMRBMessages(MRBInterface mrbi)
	{
		if(mRegisteredMRBConsumers == null)
		{
			mRegisteredMRBConsumers = new ArrayList<MRBInterface>();
		}

		mRegisteredMRBConsumers.add(mrbi);
	}

	@Override
	public void UnregisterForMRBMessages(MRBInterface mrbi)
	{
		if(mRegisteredMRBConsumers != null)
		{
			mRegisteredMRBConsumers.remove(mrbi);
		}
	}

	/**
	 * Any exception from launching, such as no activity matching the intent, is dropped; in that
	 * case no result ever comes back for that request code.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		}
		catch (Exception e) {

		}
	}

	@Override
	public boolean IsPaused()
	{
		return mPaused;
	}

	/**
	 * Needs onCreate to have created mMessageHandler first.
	 */
	@Override
	protected void PostMessage(String message, final long delay, Object... args)
	{
		mMessageHandler.PostMessage(message, delay, args);
	}

	public static synchronized void SetActivity(final HorqueActivity activity)
	{
		HorqueActivity.sActivity = activity;
	}

	public static synchronized HorqueActivity GetActivity()
	{
		return HorqueActivity.sActivity;
	}

	/**
	 * Can be called from any thread. It reads sActivity directly and queues the message on that
	 * activity's handler, where it runs after delay milliseconds or earlier through a flush.
	 */
	public static void SendMessage(String message, final long delay, Object... args)
	{
		final HorqueActivity activity = HorqueActivity.sActivity;
		if (activity != null)
		{
			activity.mMessageHandler.PostMessage(message, delay, args);
		}
		else
		{
			Log.w("Horque-SendMessage", "No activity to recieve message: " + message);
		}
	}

	/**
	 * Runs, on the calling thread, only the queued messages whose delay has already passed; later
	 * ones stay queued.
	 */
	public static void FlushMessageHandler()
	{
		final HorqueActivity activity = HorqueActivity.sActivity;
		if(activity != null)
		{
			activity.mMessageHandler.Flush(false);
		}
	}

	/**
	 * Performs one HTTP request on a new thread and streams the response body to native code in
	 * chunks of up to 8192 bytes through NativeBindings.HTTPPostData. HTTPPostComplete then
	 * reports a failure flag and the status code. postDataBoundaries and postDataFileNames are
	 * read only for POST: with at least one boundary the body is sent as multipart form data,
	 * otherwise postData is sent as JSON. headerParams must not be null.
	 */
	public static void HTTPSendJSONRequest(final long request, final String url, final String params, final String method,
										   final byte[] postData, final Integer[] postDataBoundaries, final String[] postDataFileNames, final String[] headerParams)
	{
		Runnable httpRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				boolean fail = false;
				int bytesRead;

				HttpURLConnection connection = null;
				DataOutputStream outStream = null;

				InputStream resultStream = null;

				int statusCode = 0;

				try
				{
					String httpsURL = url + "/" + params;

					Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO [" + url + "] [" + params + "]");
					URL serverURL = new URL(httpsURL);

					connection = (HttpURLConnection) serverURL.openConnection();
					connection.setDoInput(true);
					// Both timeouts are 300000 ms, five minutes; hitting one lands in the
					// SocketTimeoutException handler.
					connection.setReadTimeout(300000);
					connection.setConnectTimeout(300000);
					connection.setUseCaches(false);
					connection.setRequestMethod(method);

					// Each header must be written "Name: value" with one space after the first
					// colon, because the value starts two characters past it; "X-Token: abc" sets
					// X-Token to "abc". An entry with no colon, or with the colon first, is
					// skipped.
					for (String header : headerParams)
					{
						int split = header.indexOf(":");
						if (split > 0)
						{
							connection.setRequestProperty(header.substring(0, split), header.substring(split + 2));
						}
					}

					connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

					// Only POST writes a body; every other method sends none and may follow one
					// redirect below.
					boolean uploadingFile = method.equals("POST");
					if (uploadingFile)
					{
						connection.setDoOutput(true);

						if (postDataBoundaries.length > 0)
						{
							connection.setRequestMethod("POST");
							connection.setRequestProperty("Connection", "Keep-Alive");
							connection.setRequestProperty("Cache-Control", "no-cache");
							connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*H*O*T*H*E*A*D*");

							outStream = new DataOutputStream(connection.getOutputStream());

							// postDataBoundaries[i] is the start offset of part i in postData, and
							// part i ends where part i+1 starts or at the end of the array. The
							// first entry is never read, because offset starts at 0. With 300
							// bytes and boundaries {0, 100}, part 0 is bytes 0 to 99 and part 1 is
							// bytes 100 to 299. postDataFileNames needs one name per boundary.
							int offset = 0;
							int index = 0;
							int nextBoundary;
							int length;
							String fileType;

							while (index < postDataBoundaries.length)
							{
								String fileName = postDataFileNames[index++];
								nextBoundary = index >= postDataBoundaries.length ? postData.length : postDataBoundaries[index];
								length = nextBoundary - offset;
								// The type is guessed from the file name's extension; when no
								// guess exists, string concatenation below writes the word null as
								// the part's type.
								fileType = URLConnection.guessContentTypeFromName(fileName);

								outStream.writeBytes("--" + "*H*O*T*H*E*A*D*" + "\r\n");
								outStream.writeBytes("Content-Disposition: form-data;");
								outStream.writeBytes("name=\"file\";");
								outStream.writeBytes("filename=\"" + fileName + "\"" + "\r\n");
								outStream.writeBytes("Content-Type: " + fileType + "\r\n");
								outStream.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
								outStream.writeBytes("\r\n");

								outStream.write(postData, offset, length);

								outStream.writeBytes("\r\n");
								offset = nextBoundary;
							}

							// The closing delimiter is the boundary followed by two dashes, as
							// multipart form data requires.
							outStream.writeBytes("--" + "*H*O*T*H*E*A*D*" + "--" + "\r\n");

							outStream.flush();
							outStream.close();
							outStream = null;

						}
						else
						{
							// This stream stays open here; the finally block closes it.
							connection.setRequestProperty("Content-Type", "application/json");
							outStream = new DataOutputStream(connection.getOutputStream());
							outStream.write(postData);
						}
					}

					connection.connect();
					// getResponseCode sends the request, including any buffered body, and waits
					// for the status line.
					statusCode = connection.getResponseCode();

					if (!uploadingFile)
					{
						// Only one hop is followed, to the Location header. The new connection
						// opens with default settings, without the headers or timeouts set above.
						if ((statusCode == HttpURLConnection.HTTP_MOVED_PERM) || (statusCode == HttpURLConnection.HTTP_MOVED_TEMP))
						{
							String newUrl = connection.getHeaderField("Location");

							// The status reported is the redirected page's, whose body is read below.
							connection.disconnect();
							connection = (HttpURLConnection) new URL(newUrl).openConnection();
							statusCode = connection.getResponseCode();
						}
					}

					// For statuses of 400 and above the error body is read instead, so native code
					// still receives what the server sent.
					if (statusCode >= 400)
					{
						resultStream = connection.getErrorStream();
					}
					else
					{
						resultStream = connection.getInputStream();
					}

					// Only "gzip" is unwrapped; a body declared as deflate is passed on as
					// received.
					String encoding = connection.getContentEncoding();
					if (encoding != null && encoding.equals("gzip"))
					{
						resultStream = new GZIPInputStream(new BufferedInputStream(resultStream));
					}

					byte[] tmpBuffer = new byte[8192];

					boolean wantMoreData = true;
					// Stops at end of stream, or as soon as native code returns false for a chunk.
					while (wantMoreData && (bytesRead = resultStream.read(tmpBuffer)) > 0)
					{
						wantMoreData = NativeBindings.HTTPPostData(request, tmpBuffer, bytesRead);
					}

					if (!wantMoreData)
					{
						// The native side stopped accepting data; close up without reporting completion
						connection.disconnect();
						resultStream.close();
						if (outStream != null)
						{
							outStream.close();
						}
						return;
					}
				}
				catch (MalformedURLException e)
				{
					Log.e("Horque", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  " + url + "\n" + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
					fail = true;
				}
				catch (SocketTimeoutException e)
				{
					Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
					fail = true;
					// A timeout reports 703 as the status. Other failures keep whatever status had
					// been read, or 0 if none was.
					statusCode = 703;
				}
				catch (Exception e)
				{
					Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
					fail = true;
				}
				finally
				{
					// Runs on every path, including the early return above, which has already
					// closed the connection and streams once.
					try
					{
						if (connection != null)
						{
							connection.disconnect();
						}
						if (resultStream != null)
						{
							resultStream.close();
						}
						if (outStream != null)
						{
							outStream.close();
						}
					}
					catch (Exception e)
					{
						Log.e("Horque", "Connection Close ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
						e.printStackTrace();
						fail = true;
					}
				}

				Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + fail + ", " + statusCode);
				// Reached for every request except the early return above, so each such request
				// gets one completion call.
				NativeBindings.HTTPPostComplete(request, fail, statusCode);
			}
		};
		(new Thread(httpRunnable)).start();
	}
	
	/**
	 * The three memory queries share the single MemoryInfo created in onCreate, refilling it on
	 * each call.
	 */
	public boolean IsAvailableMemoryLow()
	{
		mActivityManager.getMemoryInfo(mMemInfo);
		// Low means available memory is at or below the system's threshold for killing background
		// processes.
		return mMemInfo.availMem <= mMemInfo.threshold;
	}
	
	public long GetAvailableMemory()
	{
		mActivityManager.getMemoryInfo(mMemInfo);
		return mMemInfo.availMem;
	}
	
	/**
	 * totalMem exists only from API 16. On older systems reading it throws, the catch absorbs the
	 * error, and the method returns 0.
	 */
	public long GetAllocatedMemory()
	{
		mActivityManager.getMemoryInfo(mMemInfo);
		
		long allocated = 0;
		try
		{
			allocated = mMemInfo.totalMem - mMemInfo.availMem;
		}
		catch (Throwable t)
		{
		}

		return allocated;
	}
	
	@SuppressWarnings("deprecation")
	public boolean IsTablet() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		HorqueActivity.GetActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Physical size comes from pixels divided by dpi; for example, 1080x1920 at 480 dpi gives
		// 2.25 by 4 inches, about 4.59 inches diagonal, which is not a tablet; tablets start at 7.
		float yInches = metrics.heightPixels/metrics.ydpi;
		float xInches = metrics.widthPixels/metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
		return (diagonalInches >= 7);
	}
		
	
	/**
	 * Broadcasts handed in here go only to the mKochava wrapper.
	 */
	public void onBroadcastReceive(Context context, Intent intent)
	{
		if (mKochava != null)
		{
			mKochava.OnBroadcastReceive(context, intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		HorqueReceiver.StaticInit(this);

		mCrashlytics.OnCreate(this);

		// Set before StaticInit and before any native call, so static lookups already see this
		// activity. mMessageHandler is created before NativeBindings.OnCreate, so native code can
		// post messages from then on.
		HorqueActivity.SetActivity(this);

		if (HorqueActivity.sBootstrap)
		{
			this.StaticInit();
			HorqueActivity.sBootstrap = false;
		}

		mMemInfo = new ActivityManager.MemoryInfo();
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		NativeBindings.SetAssetManager(getAssets());

		mMessageHandler = new MessageHandler();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Hides the status and navigation bars in sticky immersive mode. onKeyDown posts this
			// after volume keys, and onWindowFocusChanged applies the same flags on focus gain.
			mImmersiveRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			};
		}

		// A move sends TOUCH_MOVE for every active pointer. A down or up sends TOUCH_TOUCH, with
		// true or false, only for the pointer that changed. Each message carries x and y truncated
		// to int, plus the pointer id. Other actions, such as cancel, are consumed without a
		// message.
		mView = new SurfaceView(this) {
			@Override public boolean onTouchEvent(MotionEvent event)
			{
				int actionIndex = event.getActionIndex();
				int actionId = event.getPointerId(actionIndex);
				int actionX = (int)event.getX(actionIndex);
				int actionY = (int)event.getY(actionIndex);

				if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
				{
					for(int i = 0; i < event.getPointerCount(); ++i)
					{
						int moveId = event.getPointerId(i);
						int moveX = (int)event.getX(i);
						int moveY = (int)event.getY(i);
							
						NativeBindings.SendNativeMessage("TOUCH_MOVE", moveX, moveY, moveId);
					}
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
				{
					NativeBindings.SendNativeMessage("TOUCH_TOUCH", actionX, actionY, actionId, true);
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
				{
					NativeBindings.SendNativeMessage("TOUCH_TOUCH", actionX, actionY, actionId, false);
				}
				
				return true;
			}
		};

		// Color 0 is fully transparent.
		mView.setBackgroundColor(0);
		mView.getHolder().addCallback(this);
		
		mViewGroup = new FrameLayout(this);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mViewGroup.addView(mView);

		mViewGroup.setKeepScreenOn(false);

		this.setContentView(mViewGroup, layoutParams);

		// The launch deep link goes into NativeBindings.deepLinkString for native code to read.
		// The intent's data URI wins; the "DeepLink" extra is used only when there is no URI, and
		// only if it is non-empty.
		Intent intent = this.getIntent();
		if (intent != null)
		{
			Uri uri = intent.getData();
			Bundle bundle = intent.getExtras();

			if (uri != null)
			{
				// Empties the buffer before the new link is appended.
				NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length() + 1);
				NativeBindings.deepLinkString.append(uri.toString());
			}
			else if (bundle != null)
			{
				String deepLink = bundle.getString("DeepLink");
				if (deepLink != null && !deepLink.isEmpty())
				{
					NativeBindings.deepLinkString.delete(0, NativeBindings.deepLinkString.length() + 1);
					NativeBindings.deepLinkString.append(deepLink);
				}
			}
		}

		mFacebook.OnCreate(this, savedInstanceState);
		mHelpshift.OnCreate(this, savedInstanceState);
		mKamcord.OnCreate(this, savedInstanceState);
		mKiip.OnCreate(this, savedInstanceState);
		mKochava.OnCreate(this, savedInstanceState);
		mSwrve.OnCreate(this, savedInstanceState);
		mTapjoy.OnCreate(this, savedInstanceState);
		mFyber.OnCreate(this, savedInstanceState);

		// ValidateStorage shows a blocking Exit dialog when storage is missing or short, but
		// onCreate carries on either way.
		QueryAdvertisingId();

		ValidateStorage();
		
		NativeBindings.OnCreate(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onRestart()
	{
		// Each lifecycle step is logged through mCrashlytics at debug priority before anything
		// else runs.
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onRestart()");
		super.onRestart();
		mFacebook.OnRestart();
		NativeBindings.OnRestart();
	}

	@Override
	protected void onStart()
	{
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onStart()");
		super.onStart();
		mKiip.OnStart();
		mTapjoy.OnStart();
		// FMOD is initialized on every start and closed on every stop, so audio is set up only
		// between onStart and onStop.
		FMOD.init(this);
		NativeBindings.OnStart();
	}

	@Override
	protected void onResume()
	{
		// Cleared first, so toasts from Complain calls made during resume are shown.
		mPaused = false;
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onResume()");
		super.onResume();
		mFacebook.OnResume();
		mKochava.OnResume();
		mTapjoy.OnResume();
		mSwrve.OnResume();
		mFyber.OnResume();

		// Set when the email chooser was started, so coming back here counts as the email client
		// having finished.
		if( mLaunchedEmailClient )
		{
			NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", true);
			mLaunchedEmailClient = false;
		}
		
		// Cancel local notifications
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		// Attempt to cancel any local notification pending intents
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Alarms are matched by action, component and request code, not by extras. Rebuilding the
		// intent with the same action, and each stored key as request code, therefore finds the
		// PendingIntent made in PostNotification and cancels its alarm.
		Intent notificationIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
	    notificationIntent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
	    
	    SharedPreferences preferences = getSharedPreferences("notifications", MODE_PRIVATE);
	    Map<String,?> keys = preferences.getAll();
	    // PostNotification stores each value as an Integer, which the cast below relies on.
	    for(Map.Entry<String,?> entry : keys.entrySet())
	    {
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
					(Integer)entry.getValue(), notificationIntent, 
					PendingIntent.FLAG_ONE_SHOT);
	    	
	    	try
	    	{
	    		am.cancel(pendingIntent);
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e("Horque-Notification", entry.getValue() + " not cleared, " + e.toString());
	    	}
	    }
	    
	    // Clear any saved notification ids
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.clear();
	    editor.apply();

		// Native code resumes here only if the window already has focus; otherwise
		// onWindowFocusChanged resumes it when focus arrives.
		if(mHorquePaused && mHasFocus)
		{
			NativeBindings.OnResume();
			mHorquePaused = false;
		}
	}

	@Override
	protected void onPause()
	{
		mPaused = true;
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onPause()");
		super.onPause();

		// An open text-entry dialog is closed and reported to native code as canceled, so native
		// code is not left waiting on a dialog the pause removed.
		if (mInputDialog != null)
		{
			NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");

			mInputDialog.dismiss();
			mInputDialog = null;
		}

		// The flag keeps native pause to one call even if onPause runs twice without a resume in
		// between.
		if (!mHorquePaused)
		{
			NativeBindings.OnPause();
			mHorquePaused = true;
		}

		mKochava.OnPause();
		mTapjoy.OnPause();
		mFacebook.OnPause();
		mSwrve.OnPause();
		mFyber.OnPause();
	}

	@Override
	protected void onStop()
	{
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onStop()");
		super.onStop();
		NativeBindings.OnStop();
		mKiip.OnStop();
		mFacebook.OnStop();
		mTapjoy.OnStop();
		FMOD.close();
	}

	@Override
	protected void onDestroy()
	{
		mCrashlytics.LogError(Log.DEBUG, "Horque-Activity", "onDestroy()");
		super.onDestroy();
		// Native code is destroyed before the handler is flushed. Flush(true) runs every pending
		// message now, whatever its delay, while sActivity still points here.
		NativeBindings.OnDestroy();

		mMessageHandler.Flush(true);

		mFacebook.OnDestroy();
		mHelpshift.OnDestroy();
		mKamcord.OnDestroy();
		mKiip.OnDestroy();
		mKochava.OnDestroy();
		mSwrve.OnDestroy();
		mTapjoy.OnDestroy();
		mFyber.OnDestroy();


		HorqueActivity.SetActivity(null);
	}

	/**
	 * Links that arrive while the activity already exists go straight to native code as
	 * PROCESS_DEEPLINK rather than through deepLinkString; extras such as "DeepLink" are not read
	 * here.
	 */
	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        mSwrve.OnNewIntent(intent);

		if (intent != null)
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				NativeBindings.SendNativeMessage("PROCESS_DEEPLINK", uri.toString());
			}
		}
    }

	/**
	 * The back key never closes the activity here; native code decides what TOUCH_BACK does.
	 */
	@Override
	public void onBackPressed()
	{
		NativeBindings.SendNativeMessage("TOUCH_BACK");
	}

	/**
	 * Every trim level, including mild ones, is reported to native code the same way as
	 * onLowMemory.
	 */
	@Override public void onTrimMemory(final int level)
	{
		NativeBindings.SendNativeMessage("LOW_MEMORY");

		LogError(1, "Horque", "Device is trimming memory!");

		mSwrve.OnLowMemory();
	}

	@Override public void onLowMemory()
	{
		NativeBindings.SendNativeMessage("LOW_MEMORY");

		LogError(1, "Horque", "Device is low on memory!");

		mSwrve.OnLowMemory();
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Re-apply immersive mode shortly after a volume key press;
		// the key itself is still passed on to super.onKeyDown
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				getWindow().getDecorView().postDelayed(mImmersiveRunnable, 500);
			}
		}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Focus gain re-applies the immersive flags and resumes native code if it is paused. Focus
     * loss only records the new value; pausing native code is left to onPause.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

		// Only react to actual focus changes
		if (hasFocus != mHasFocus)
		{
			if (hasFocus)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
				}

				if (mHorquePaused)
				{
					NativeBindings.OnResume();
					mHorquePaused = false;
				}
			}

			mHasFocus = hasFocus;
		}
    }

	/**
	 * The SKU superclass gets the first look at each result; only results it does not claim reach
	 * the mFacebook wrapper and super.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!onSKUActivityResult(requestCode, resultCode, data))
		{
			mFacebook.OnActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs once per process, from onCreate. It fills NativeBindings' static paths, locale, device
	 * identifiers and display metrics, then publishes the directories and SDK level as
	 * mCrashlytics keys before calling the superclass's StaticInit.
	 */
	@Override protected void StaticInit()
	{
		// Each path falls back to the empty string when the system returns no directory.
		NativeBindings.internalDir = this.getFilesDir() != null ? this.getFilesDir().getAbsolutePath() : "";

		// With the external switch on, the external paths are filled only while storage is mounted
		// and are empty otherwise. With it off, both "external" paths point to the internal files
		// and cache directories.
		if(HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
		{
			final String storageState = Environment.getExternalStorageState();

			if(Environment.MEDIA_MOUNTED.equals(storageState))
			{
				File externalFilesDir = this.getExternalFilesDir(null);
				NativeBindings.externalDir = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "";

				NativeBindings.externalCacheDir = this.getExternalCacheDir() != null ? this.getExternalCacheDir().getAbsolutePath() : "";
			}
			else
			{
				NativeBindings.externalDir = "";
				NativeBindings.externalCacheDir = "";
			}
		}
		else
		{
			NativeBindings.externalDir = this.getFilesDir() != null ? this.getFilesDir().getAbsolutePath() : "";
			NativeBindings.externalCacheDir = this.getCacheDir() != null ? this.getCacheDir().getAbsolutePath() : "";
		}
		
		NativeBindings.language = Locale.getDefault() != null ? Locale.getDefault().toString() : "en";
		
		NativeBindings.deviceMAC = GetDeviceMAC();
		NativeBindings.deviceId = "";
		NativeBindings.imei = "";
		NativeBindings.deviceSerial = GetDeviceSerial();
		NativeBindings.androidID = GetAndroidID();
		NativeBindings.installerPackageName = GetInstallerPackageName();
		NativeBindings.appVersion = GetAppVersion();

		// Device id and IMEI are built only below Android M; from M on they stay empty strings.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			NativeBindings.deviceId = BuildDeviceId();
			NativeBindings.imei = this.GetIMEI();
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		NativeBindings.dpiWidth = metrics.xdpi;
		NativeBindings.dpiHeight = metrics.ydpi;
		NativeBindings.displayWidth = metrics.widthPixels;
		NativeBindings.displayHeight = metrics.heightPixels;

		mCrashlytics.SetKey("internalDir", NativeBindings.internalDir);
		mCrashlytics.SetKey("externalDir", NativeBindings.externalDir);
		mCrashlytics.SetKey("externalCacheDir", NativeBindings.externalCacheDir);
		mCrashlytics.SetKey("android_sdk_int", Integer.toString(Build.VERSION.SDK_INT));
		
		super.StaticInit();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean HasPermission(final String permission)
	{
		// Below M every permission counts as held.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void RequestPermissions(final String[] permissions, int requestCode)
	{
		// Below M the method returns without any callback, so callers get no
		// onRequestPermissionsResult on those versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}

		// Only the missing permissions are requested from the system. If all are held, the
		// callback is called directly with every result set to granted, in the caller's order.
		List<String> permissionsNeeded = new ArrayList<String>();

		for(final String permission : permissions)
		{
			if(this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsNeeded.add(permission);
			}
		}
		
		if (permissionsNeeded.size() != 0)
		{
			Log.d("Horque", "Requesting some permissions!");
			this.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
		}
		else
		{
			// ALREADY HAVE EM!
			int[] zeroResults = new int[permissions.length];
			for(int i = 0; i < permissions.length; i++)
			{
				zeroResults[i] = PackageManager.PERMISSION_GRANTED;
			}
			this.onRequestPermissionsResult(requestCode, permissions, zeroResults);
		}
	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Three-state result for one permission: unknown until SetPermissionGranted records a grant or
	 * a denial. As a non-static inner class, each instance needs an enclosing activity.
	 */
	public class PermissionStatus
	{
		public final int		PERMISSION_UNKNOWN 		= 0;
		public final int		PERMISSION_DENIED 		= 1;
		public final int		PERMISSION_GRANTED 		= 2;

		public int 		status = PERMISSION_UNKNOWN;

		public boolean IsValid() {
			return (this.status != PERMISSION_UNKNOWN);
		}

		public void SetPermissionGranted(boolean isGranted)
		{
			this.status = isGranted ? PERMISSION_GRANTED : PERMISSION_DENIED;
		}

		public boolean IsPermissionGranted()
		{
			return (this.status == PERMISSION_GRANTED);
		}
	}

	/**
	 * Returns "" when there is no Wi-Fi service or the reported address is null.
	 */
	private String GetDeviceMAC()
	{
		String value = "";
		WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(manager != null)
		{
			value = manager.getConnectionInfo().getMacAddress();
		}
		return value != null ? value : "";
	}
	
	private String GetAndroidID()
	{
		String value = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		return value != null ? value : "";
	}

	/**
	 * "null" means the system names no installer; "get_failed" means the lookup threw.
	 */
	private String GetInstallerPackageName()
	{
		String installer = "??";
	    try
	    {
			PackageManager pm = this.getPackageManager();
			installer = pm.getInstallerPackageName(this.getPackageName());
			installer = installer == null ? "null" : installer;
	    }
	    catch (Throwable t)
	    {
			t.printStackTrace();
	    	installer = "get_failed";
	    }
	    
	    return installer;
	}
	
	private String GetDeviceSerial()
	{
		String value = null;

		// Skipped when the OS version string starts with "2.2"; otherwise Build.SERIAL is read,
		// and any failure gives "".
		if(!NativeBindings.GetOS().startsWith("2.2"))
		{

			try
			{
				value = Build.SERIAL;
			}
			catch (Exception e)
			{
			}
		}
	    
	    return value != null ? value : "";
	}

	@Override
	public String BuildDeviceId()
	{
		// Always call GetIMEI BEFORE GetDeviceMAC
		String imei = GetIMEI();
		if(imei == null || imei.length() <= 0)
		{
			imei = "0";
		}
		
		String mac = GetDeviceMAC();
		if(mac == null || mac.length() <= 0)
		{
			mac = "0";
		}
		
		// Empty parts become "0", so with no IMEI and no MAC the id is the MD5 of "00".
		return NativeBindings.GetMD5(imei + mac);
	}
	
	/**
	 * Stays "?" when the package lookup fails; versionName itself may also be null.
	 */
	private String GetAppVersion()
	{
		String version = "?";

		try
		{
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return version;
	}

	/**
	 * Writes the free bytes of the data partition to out[0], and the free bytes of external
	 * storage to out[1], or -1 there when the external switch is off; out needs at least two
	 * slots. Returns false, after a dev-server-only toast, when StatFs rejects a path.
	 */
	private boolean GetStorageSpace(long[] out)
	{
		try
		{
			StatFs iStat  = new StatFs(Environment.getDataDirectory().getPath());

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{ 
				out[0] = iStat.getAvailableBlocksLong() * iStat.getBlockSizeLong();
			}
			else
			{
				// The cast makes the product a long: 1,000,000 free blocks of 4096 bytes is
				// 4,096,000,000, beyond int range.
				out[0] = iStat.getAvailableBlocks() * (long)iStat.getBlockSize();
			}

			if(HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
			{
				StatFs eStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{ 
					out[1] = eStat.getAvailableBlocksLong() * eStat.getBlockSizeLong();
				}
				else
				{
					out[1] = eStat.getAvailableBlocks() * (long)eStat.getBlockSize();
				}
			}
			else
			{
				out[1] = -1;
			}

			return true;
		}
		catch(IllegalArgumentException e)
		{
			Complain("Horque", "Getting Storage Space Error! LOG ME!", true, false);
			Log.d("Horque", "GetStorageSpace Error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
		}
		
		return false;
	}

	/**
	 * Returns true when storage is present and large enough. Otherwise it returns false and shows
	 * a non-cancelable dialog whose Exit button finishes the activity.
	 */
	private boolean ValidateStorage()
	{
		String message = null;

		if(HorqueGameSwitches.HORQUE_EXTERNAL_FILESYSTEM == 1)
		{
			boolean externalAvail = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			if(!externalAvail)
			{
				message = "External storage not available, please ensure external storage is mounted.";
			}
			
			long[] storage = new long[2];
			if(GetStorageSpace(storage))
			{
				// With the external switch on, at least 16 MB internal and 256 MB external are
				// needed, 16 MB being 16,777,216 bytes. A space message replaces the mount
				// message. Sizes print in MB to two decimals, so 10,485,760 bytes shows as
				// "10.00MB".
				float iSize = storage[0];
				float iRequired = 16;
				float eSize = storage[1];
				float eRequired = 256;
				
				if((storage[0] < (long)(iRequired*1024*1024)) || (storage[1] < (long)(eRequired*1024*1024)))
				{
					message = "More free storage space required.\n" +
					"Internal " + String.format("avail: %.2fMB, req: %.2fMB", iSize/(1024.0f*1024.0f), iRequired) + "\n" +
					"External " + String.format("avail: %.2fMB, req: %.2fMB", eSize/(1024.0f*1024.0f), eRequired);
				}
			}
			else
			{
				message = "External storage not available, please ensure external storage is mounted.";
			}
		}
		else
		{
			long[] storage = new long[2];
			if(GetStorageSpace(storage))
			{
				float size = storage[0];
				// Without the external switch, only internal space is checked, against 256 MB.
				float required = 256;

				if(storage[0] < (long)(required*1024*1024))
				{
					message = "More free storage space required.\n" +
							"Internal " + String.format("avail: %.2fMB, req: %.2fMB", size/(1024.0f*1024.0f), required);
				}
			}
			else
			{
				message = "External storage not available, please ensure external storage is mounted.";
			}
		}
		
		if(message != null)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Error");
			b.setMessage(message);
			b.setCancelable(false);
			b.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	                finish();
	            }
	        });
			AlertDialog alert = b.create();
			alert.setOwnerActivity(this);
			alert.show();
			
			return false;
		}
		
		return true;
	}

	/**
	 * Always "" here, so BuildDeviceId uses "0" in its place.
	 */
	@Override
	public String GetIMEI()
	{
		return "";
	}

	/**
	 * Schedules a local notification as a one-shot broadcast to AlarmReceiver at cal's wall-clock
	 * time. The next key serves as request code and is recorded in the "notifications" preferences
	 * so onResume can cancel it. A negative id is replaced by the key, giving each such
	 * notification its own id.
	 */
	private void PostNotification(String message, Calendar cal, int id, String deepLink)
	{
		int key = mNotificationKey;
		mNotificationKey++;

	    SharedPreferences preferences = getSharedPreferences("notifications", MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    
	    editor.putInt(String.valueOf(key), key);
	    // commit writes synchronously, so the key is stored before the alarm exists.
	    editor.commit();
	    
		// Build intent
		Intent notificationIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
	    notificationIntent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
	    Bundle notificationExtras = new Bundle();
	    notificationExtras.putString("message", message);
		notificationExtras.putInt("id", id < 0 ? key : id);
		// deepLink must not be null; an empty one adds no extra.
		if (!deepLink.isEmpty())
		{
			notificationExtras.putString("DeepLink", deepLink);
		}

	    notificationIntent.putExtras(notificationExtras);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
				key, notificationIntent, 
				PendingIntent.FLAG_ONE_SHOT);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// From M, setAndAllowWhileIdle lets the alarm fire even in Doze; RTC_WAKEUP wakes the
		// device at the given time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		}
	}
	
	/**
	 * Native code receives the surface and its size on each change; surfaceDestroyed passes a null
	 * surface with a size of 0 by 0.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		NativeBindings.OnSurfaceChanged(holder.getSurface(), width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		NativeBindings.OnSurfaceChanged(null, 0, 0);
	}

	/**
	 * Always logs the message. A long toast is shown only while not paused, or when forced, and a
	 * devServerOnly message only on a dev server. A new toast cancels the previous one if it is
	 * still showing.
	 */
	public void Complain(final String tag, final String message, final boolean devServerOnly, final boolean forceShow)
	{
		LogError(1, tag, message);

		if(!mPaused || forceShow)
		{
			if(!devServerOnly || NativeBindings.IsDevServer())
			{
				if(mComplainToast != null)
				{
					mComplainToast.cancel();
				}

				mComplainToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				mComplainToast.show();
			}
		}
	}

	/**
	 * Logcat always gets error level; the priority reaches only mCrashlytics.
	 */
	@Override public void LogError(final int priority, final String tag, final String message)
	{
		Log.e(tag, message);
		mCrashlytics.LogError(priority, tag, message);
	}

	@Override public void LogKeyValue(final String key, final String value)
	{
		mCrashlytics.SetKey(key, value);
	}

	/**
	 * Queues named messages with typed arguments. Each message is run by whichever comes first:
	 * its delayed handler Message, or Flush. mMessages is the store the two paths share, guarded
	 * by this object's lock.
	 */
	protected class MessageHandler extends SKUMessageHandler
	{
		private EditText inputEntry;
		private LinkedHashMap<Integer, Bundle> mMessages = new LinkedHashMap<Integer, Bundle>();
		/**
		 * Keys start at Integer.MIN_VALUE and rise by one per message, so the first two are
		 * MIN_VALUE and MIN_VALUE+1. The key doubles as the Message's what value.
		 */
		private int mKey = Integer.MIN_VALUE;
		/**
		 * Shared with the in-app web view: set true on each launch, cleared on a load error, and
		 * reported when the view closes.
		 */
		private boolean mWebViewOK = false;

		protected MessageHandler()
		{
			super();
		}

		@Override public void PostMessage(String message, final long delay, Object... args)
		{
			Bundle bundle = new Bundle();
			bundle.putLong("postTime", SystemClock.elapsedRealtime());
			bundle.putString("what", message);
			bundle.putLong("delay", delay);
			// Arguments are stored by position under "arg0", "arg1" and so on. An unsupported
			// type, including a null argument, is logged and skipped, leaving a gap in the keys.
			for(int i = 0; i < args.length; ++i)
			{
				if(args[i] instanceof String)
				{
					bundle.putString("arg"+i, (String)args[i]);
				}
				else if(args[i] instanceof Integer)
				{
					bundle.putInt("arg"+i, (Integer)args[i]);
				}
				else if(args[i] instanceof Float)
				{
					bundle.putFloat("arg"+i, (Float)args[i]);
				}
				else if(args[i] instanceof Double)
				{
					bundle.putDouble("arg"+i, (Double)args[i]);
				}
				else if(args[i] instanceof Boolean)
				{
					bundle.putBoolean("arg"+i, (Boolean)args[i]);
				}
				else if(args[i] instanceof byte[])
				{
					bundle.putByteArray("arg"+i,(byte[])args[i]);
				}
				else if(args[i] instanceof Long)
				{
					bundle.putLong("arg" + i, (Long)args[i]);
				}
				else
				{
					HorqueActivity.this.LogError(2, "Horque-MessageHandler", "Message: " + message + " argument: " + i + " type not supported.");
				}
			}

			int messageKey;
			// The key and the map entry are made under the lock, so posts from several threads get
			// distinct keys; the Message is sent outside the lock.
			synchronized(this)
			{
				messageKey = this.mKey;
				this.mKey++;
				this.mMessages.put(messageKey, bundle);
			}

			this.sendMessageDelayed(this.obtainMessage(messageKey), delay);
		}

		/**
		 * Due messages are collected under the lock and run afterwards in posting order, so
		 * ProcessBundle never runs while holding the lock. A message delayed 500 ms and posted 200
		 * ms ago has 300 ms left, so it stays unless force is true.
		 */
		public void Flush(final boolean force)
		{
			Vector<Bundle> bundles = new Vector<Bundle>();
			synchronized(this)
			{
				Iterator<Bundle> iter = this.mMessages.values().iterator();
				while(iter.hasNext())
				{
					Bundle bundle = iter.next();
					long time = SystemClock.elapsedRealtime() - bundle.getLong("postTime");
					long delay = bundle.getLong("delay");
					long real = delay - time;

					if(force || real <= 0)
					{
						bundles.add(bundle);
						iter.remove();
					}
				}
			}

			if(bundles.size() > 0)
			{
				Log.w("Horque-MessageHandler", "NDK_EGL >>> Flushing "+ bundles.size() +" messages");
			}

			for(int i = 0; i < bundles.size(); ++i)
			{
				this.ProcessBundle(bundles.elementAt(i));
			}
		}

		/**
		 * A flushed message has already left the map, so its later Message finds nothing and is
		 * ignored.
		 */
		@Override public void handleMessage(Message msg)
		{
			Bundle bundle = null;
			synchronized(this)
			{
				if(this.mMessages.containsKey(msg.what))
				{
					bundle = this.mMessages.get(msg.what);
					this.mMessages.remove(msg.what);
				}
			}

			if(bundle != null)
			{
				this.ProcessBundle(bundle);
			}
		}

		/**
		 * The SKU superclass's SKUProcessBundle sees each message first, then the named cases
		 * below, then registered consumers. Arguments are read back from the "argN" keys written
		 * by PostMessage.
		 */
		protected void ProcessBundle(Bundle bundle)
		{
			String what = bundle.getString("what");
			if(what == null)
			{
				Log.d("Horque-MessageHandler", "ERROR: WHAT IS NULL??!?!!");
			}
			else if(this.SKUProcessBundle(bundle))
			{
				// HANDLED BY SKU
			}
			else if(what.equals("LAUNCH_WEBBROWSER"))
			{
				String url = bundle.getString("arg0");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				HorqueActivity.this.startActivity(i);
			}
			else if (what.equals("LAUNCH_WEB_IN_APP"))
			{
				// Reset for each launch; the client below clears it on a load error, and the close
				// message reports it.
				mWebViewOK = true;
				String url = bundle.getString("arg0");
				final String callback = bundle.getString("arg1");

				// Removing the view from the group, as the back key does, detaches it and sends
				// IN_APP_WEB_CLOSED with the caller's callback string and whether loading
				// succeeded. onKeyUp consumes every key.
				final WebView webView = new WebView(HorqueActivity.this) {
					@Override protected void onDetachedFromWindow()
					{
						super.onDetachedFromWindow();
						NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", callback, mWebViewOK);
					}

					@Override public boolean onKeyUp(int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							HorqueActivity.this.mViewGroup.removeView(this);
							return true;
						}
						return true;
					}
				};

				webView.setWebViewClient(new WebViewClient()
				{
					// Loads each link inside this same view.
					@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						view.loadUrl(url);
						return false;
					}

					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						if (view == webView)
						{
							mWebViewOK = false;
						}
					}

					@TargetApi(Build.VERSION_CODES.M)
					public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
						// Redirect to deprecated method, so you can use it in all SDK versions
						super.onReceivedError(view, req, rerr);

						LogError(Log.DEBUG, "Horque", "WebViewClient Error: " + rerr.getDescription().toString());
					}
				});

				webView.loadUrl(url);

				HorqueActivity.this.mViewGroup.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				webView.requestFocus();
			}
			else if(what.equals("LAUNCH_EMAILCLIENT"))
			{
				// arg0 is the single recipient, arg1 the subject, and arg2 an HTML body converted
				// to styled text.
				String[] recipients = {bundle.getString("arg0")};
				String subject = bundle.getString("arg1");
				String html = bundle.getString("arg2");
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(html));
				
				// Set before launching, so onResume reports EMAIL_CLIENT_FINISHED true on return;
				// if the chooser cannot start, false is sent at once.
				HorqueActivity.this.mLaunchedEmailClient = true;
				
				try
				{
					HorqueActivity.this.startActivity(Intent.createChooser(intent, "Email:"));
				}
				catch(Exception e)
				{
					NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", false);
				}
			}
			else if(what.equals("CAN_LAUNCH_SMS"))
			{
				// Whether the device has the telephony feature is used as the test for SMS.
				if(HorqueActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				{
					NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", true);
				}
				else
				{
					NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", false);
				}
			}
			else if(what.equals("LAUNCH_SMS"))
			{
				String smsBody = bundle.getString("arg0");
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", smsBody);

				HorqueActivity.this.startActivity(smsIntent);
			}
			else if(what.equals("COMMERCE_COMMIT"))
			{
				Log.w("Horque-MessageHandler", "COMMERCE_COMMIT not consumed!");
			}
			else if(what.equals("COMMERCE_PURCHASE"))
			{
				// Only when both billing switches are off does this answer the purchase: a fresh
				// UUID is posted as the transaction id, followed by a canceled message. Otherwise
				// this branch does nothing.
				if(HorqueGameSwitches.HORQUE_GOOGLE_BILLING != 1 && HorqueGameSwitches.HORQUE_AMAZON_BILLING != 1)
				{
					// Received this message because Horque was built without purchase support.
					String transactionIdentifier = NativeBindings.GetUUID();
					NativeBindings.PostNativeResult(transactionIdentifier);
					NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", transactionIdentifier, true, false);
				}
			}
			else if (what.equals("WHATSAPP_CAN_SEND_MESSAGE"))
			{
				// Answers whether the named package is installed; the send case below targets the
				// same package directly.
				PackageManager pm = HorqueActivity.this.getPackageManager();
				boolean installed = true;
				try
				{
					pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					installed = false;
				}
				NativeBindings.PostNativeResult(installed);
			}
			else if (what.equals("WHATSAPP_SEND_MESSAGE"))
			{
				String message = bundle.getString("arg0");
				Intent whatsappIntent = new Intent();
				whatsappIntent.setAction(Intent.ACTION_SEND);
				whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
				whatsappIntent.setType("text/plain");
				whatsappIntent.setPackage("com.whatsapp");
				HorqueActivity.this.startActivity(whatsappIntent);
			}
			else if(what.equals("SHOW_MESSAGEBOX"))
			{
				// Break posts 0 and Skip posts 1 to native code; the dialog is not cancelable, so
				// one of the two buttons must be pressed.
				AlertDialog.Builder b = new AlertDialog.Builder(HorqueActivity.this);
				b.setTitle(bundle.getString("arg0"));
				b.setMessage(bundle.getString("arg1"));
				b.setCancelable(false);
				b.setPositiveButton("Break", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	NativeBindings.PostNativeResult(0);
		                dialog.dismiss();
		            }
		        });
				b.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	NativeBindings.PostNativeResult(1);
		                dialog.dismiss();
		            }
		        });
				AlertDialog alert = b.create();
				alert.setOwnerActivity(HorqueActivity.this);
				alert.show();
			}
			else if(what.equals("DOWNLOAD_IMAGE"))
			{
				Log.e("Horque", "Horque Java Message DOWNLOAD_IMAGE is deprecated!");
			}
			else if(what.equals("SHOW_KEYBOARD"))
			{
				// arg0 is the initial text, arg1 the hint, arg2 the maximum length, and arg3
				// selects digits only.
				InputFilter.LengthFilter filterLimit = new 
					InputFilter.LengthFilter(bundle.getInt("arg2"));
				
				// Returning "" drops the whole inserted chunk when any listed character is in it,
				// so pasting a"b inserts nothing; returning null keeps the input as typed.
				InputFilter validation = new InputFilter()
				{
					@Override
					public CharSequence filter(CharSequence source, int start,
											   int end, Spanned dest, int dstart, int dend) {
						 for(int i = start; i < end; i++)
						 {
							 switch(source.charAt(i))
							 {
							 case '\\':
							 case '"' :
							 case '•': 
							 case '¥':
							 case '£':
							 case '€':
							 case '\n':
							 case '\r':
								return "";
							 }
						 }
						 
						return null;
					}
				};

				// Back while the keyboard is up cancels the entry and closes the dialog before the
				// IME handles the key.
				inputEntry = new AppCompatEditText(HorqueActivity.this)
				{
					@Override
					public boolean onKeyPreIme(int keyCode,  KeyEvent event)
					{
					    if(event.getAction() == KeyEvent.ACTION_UP && 
					       keyCode == KeyEvent.KEYCODE_BACK)
					    {
							NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
							
							// remove the dialog if it exists
							HorqueActivity.this.mInputDialog.dismiss();
							HorqueActivity.this.mInputDialog = null;
							
					    	return true;
					    }
					    
						return super.onKeyPreIme(keyCode, event);
					}
				};
				
				inputEntry.setFilters(new InputFilter[] {filterLimit, validation});

				if (bundle.getBoolean("arg3"))
				{
					// Accepts whole unsigned numbers only.
					inputEntry.setKeyListener(new DigitsKeyListener(false, false));
				}
				
				inputEntry.setHint(bundle.getString("arg1"));
				inputEntry.setText(bundle.getString("arg0"));
				// Puts the cursor after the initial text.
				inputEntry.setSelection(inputEntry.getText().length());
				inputEntry.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | 
						 	EditorInfo.IME_ACTION_DONE);
				inputEntry.setOnEditorActionListener(new
						 TextView.OnEditorActionListener() {
						  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						   // Any of these actions, or an Enter key event, completes the entry. The
						   // mInputDialog check stops a second completion once the dialog is
						   // closed.
						   if ((actionId == EditorInfo.IME_ACTION_DONE ||
									actionId == KeyEvent.KEYCODE_BACK ||
									actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
									(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) &&
										HorqueActivity.this.mInputDialog != null)
						   {
							NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputEntry.getText().toString());
							
							// remove the dialog if it exists
							HorqueActivity.this.mInputDialog.dismiss();
							HorqueActivity.this.mInputDialog = null;
							
						    return true;             
						   }
						   return false;
						  }
			  	});
				
				// Ok, Cancel, the editor action, the back key and onPause each send one
				// KEYBOARD_COMPLETED or KEYBOARD_CANCELED, close the dialog and clear
				// mInputDialog, so later paths find no dialog open.
				AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
				builder.setView(inputEntry);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputEntry.getText().toString());
						
				        dialog.dismiss();
				        HorqueActivity.this.mInputDialog = null;
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
						
						// remove the dialog if it exists
						dialog.dismiss();
						HorqueActivity.this.mInputDialog = null;
					}
				});
				
				HorqueActivity.this.mInputDialog = builder.create();
				HorqueActivity.this.mInputDialog.setOwnerActivity(HorqueActivity.this);
				HorqueActivity.this.mInputDialog.setCanceledOnTouchOutside(false);

				// show the keyboard when dialog is visible
				HorqueActivity.this.mInputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
																			+ WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				HorqueActivity.this.mInputDialog.show();
				
			}
			else if(what.equals("DISABLE_IDLE_TIMER"))
			{
				// True keeps the screen on while the SurfaceView is visible.
				boolean disable = bundle.getBoolean("arg0");
				HorqueActivity.this.mView.setKeepScreenOn(disable);
			}
			else if(what.equals("APPEND_LOCAL_NOTIFICATION_SECONDS"))
			{
				String message = bundle.getString("arg0");
				int secondsFromNow = bundle.getInt("arg1");
				int id = bundle.getInt("arg2");
				String deepLink = bundle.getString("arg3");
				
				// arg1 is the number of seconds from now, so 3600 schedules one hour ahead. arg2
				// is the id, where a negative value means use the key.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, secondsFromNow);
				PostNotification(message, cal, id, deepLink);
			}
			else if(what.equals("APPEND_LOCAL_NOTIFICATION_TIME"))
			{
				String message = bundle.getString("arg0");
				int daysFromNow = bundle.getInt("arg1");
				int hour = bundle.getInt("arg2");
				int minute = bundle.getInt("arg3");
				String deepLink = bundle.getString("arg4");
				
				// The day offset is added before the time of day is set, so daysFromNow 1, hour 9,
				// minute 30 means tomorrow at 09:30:00.000 local time. Id 0 is passed, so all
				// these notifications share id 0.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, daysFromNow);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				PostNotification(message, cal, 0, deepLink);
			}
			else if(what.equals("COMPLAIN"))
			{
				String tag = bundle.getString("arg0");
				String message = bundle.getString("arg1");
				
				// Forced, so the toast shows even while paused; the tag gets a "Horque-" prefix.
				HorqueActivity.this.Complain("Horque-" + tag, message, false, true);
			}
			else if(what.equals("FINISH"))
			{
				// Sends the whole task to the background rather than finishing the activity.
				HorqueActivity.this.moveTaskToBack(true);
			}
			else if(what.equals("GET_ADVERTISING_ID"))
			{
				NativeBindings.PostNativeResult(GetAdvertisingId());
			}
			else if(what.equals("IS_AD_TRACKING_LIMITED"))
			{
				NativeBindings.PostNativeResult(IsAdTrackingLimited().booleanValue());
			}
			else if (what.equals("COPY_TO_CLIPBOARD"))
			{
				String text = bundle.getString("arg0");
				ClipboardManager clipboard = (ClipboardManager) HorqueActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", text);
				clipboard.setPrimaryClip(clip);
			}
			else
			{
				// Consumers are asked in registration order, and the first to return true ends the
				// search; an unclaimed message is only logged.
				boolean consumed = false;
				for(int i = 0; !consumed && i < mRegisteredMRBConsumers.size(); ++i)
				{
					consumed = mRegisteredMRBConsumers.get(i).RespondToMessage(bundle);
				}
				
				if(!consumed)
				{
					Log.w("Horque-MessageHandler", "   *** Not consumed! *** - " + what);
				}
			}
		}
	};
}
