package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which is not in the repo. It keeps the
 * members the app uses: the singleton, the surface and layout, the native state machine that starts
 * the SDL thread running the native main, the command path from the native side to handleCommand,
 * and the native calls that carry key, mouse and touch events. The native methods are served by
 * the engine stand-in (stubs/engine) under Robolectric; no library is loaded here.
 */
public class SDLActivity extends Activity
{
	public static final String TAG = "SDL";

	public enum NativeState
	{
		INIT, RESUMED, PAUSED
	}

	public static SDLActivity mSingleton;
	public static j mSurface;
	public static ViewGroup mLayout;
	public static Thread mSDLThread;
	public static NativeState mCurrentNativeState;
	public static NativeState mNextNativeState;
	public static boolean mIsResumedCalled;
	public static String mMainLibrary;
	public static Handler commandHandler;

	public boolean sdlKeypadEnabled = false;
	public boolean sdlKeypadSupported = false;

	// native side ///////////////////////////////////////////////////////////////////////////////////

	public static native int nativeSetupJNI();
	public static native int nativeRunMain(String library, String function, Object arguments);
	public static native void nativeQuit();
	public static native void nativePause();
	public static native void nativeResume();
	public static native void nativeSetHint(String name, String value);
	public static native void onNativeKeyDown(int keycode);
	public static native void onNativeKeyUp(int keycode);
	public static native void onNativeMouse(int button, int action, float x, float y, boolean relative);
	public static native void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p);

	/**
	 * Called by the native side, from any thread: the command reaches handleCommand on the main
	 * thread with the command in arg1 and its data in obj.
	 */
	public static boolean sendCommand(int command, Object data)
	{
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		return commandHandler.sendMessage(msg);
	}

	public static class CommandHandler extends Handler
	{
		public CommandHandler()
		{
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (mSingleton == null || !mSingleton.handleCommand(msg))
			{
				Log.e(TAG, "error handling message, command is " + msg.arg1);
			}
		}
	}

	// static access /////////////////////////////////////////////////////////////////////////////////

	public static Context getContext()
	{
		return mSingleton;
	}

	public static j getSurface()
	{
		return mSurface;
	}

	// hooks /////////////////////////////////////////////////////////////////////////////////////////

	public j createSurface()
	{
		return new j(getApplication());
	}

	public void createLayout()
	{
		mLayout = new RelativeLayout(this);
		mLayout.addView(mSurface);
		setContentView(mLayout);
	}

	// Returns true when the command was handled.
	public boolean handleCommand(Message msg)
	{
		return false;
	}

	// The native side asks for the orientation that suits a w x h screen.
	public void setOrientationBis(int w, int h, boolean resizable, String hint)
	{
		if (resizable)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(w > h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	public PointerIcon getSDLPointerIcon()
	{
		return PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW);
	}

	// The SDL thread is not started before this returns true.
	public boolean appReady()
	{
		return true;
	}

	// Runs once on the main thread right before the SDL thread starts.
	public void setupSession()
	{
		mSurface.requestFocus();
	}

	public String[] getArguments()
	{
		return new String[0];
	}

	// The last library holds the native main.
	public String[] getLibraries()
	{
		return new String[]{"SDL2", "main"};
	}

	public boolean pauseOnStop()
	{
		return true;
	}

	public boolean useSoftKeyboard()
	{
		return true;
	}

	public boolean hasJoystick()
	{
		return true;
	}

	public boolean supportsPip()
	{
		return false;
	}

	public boolean supportsMultiWindow()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	// Called when picture-in-picture ends.
	public void onLeavePip()
	{
		mSurface.requestFocus();
	}

	// lifecycle /////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSingleton = this;
		mSDLThread = null;
		mCurrentNativeState = NativeState.INIT;
		mNextNativeState = NativeState.INIT;
		mIsResumedCalled = false;
		commandHandler = new CommandHandler();
		nativeSetupJNI();

		String[] libraries = getLibraries();
		mMainLibrary = "lib" + libraries[libraries.length - 1] + ".so";

		mSurface = createSurface();
		createLayout();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (supportsMultiWindow())
		{
			resumeNativeThread();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!supportsMultiWindow())
		{
			resumeNativeThread();
		}
	}

	@Override
	public void onPause()
	{
		if (!supportsMultiWindow())
		{
			pauseNativeThread();
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		if (supportsMultiWindow() && pauseOnStop())
		{
			pauseNativeThread();
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// SDLActivityExtItf.exit clears mSDLThread first when the native side ends the session.
		if (mSDLThread != null)
		{
			nativeQuit();
			try
			{
				mSDLThread.join();
			}
			catch (InterruptedException e)
			{
			}
			mSDLThread = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
	{
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if (supportsPip() && !isInPictureInPictureMode)
		{
			onLeavePip();
		}
	}

	public void pauseNativeThread()
	{
		mNextNativeState = NativeState.PAUSED;
		mIsResumedCalled = false;
		handleNativeState();
	}

	public void resumeNativeThread()
	{
		mNextNativeState = NativeState.RESUMED;
		mIsResumedCalled = true;
		handleNativeState();
	}

	/**
	 * Moves the native side to mNextNativeState. The first resume, once the app is ready, sets up
	 * the session and, unless that finished the activity, starts the SDL thread; later ones resume it.
	 */
	public static void handleNativeState()
	{
		if (mNextNativeState == mCurrentNativeState)
		{
			return;
		}

		if (mNextNativeState == NativeState.INIT)
		{
			mCurrentNativeState = mNextNativeState;
			return;
		}

		if (mNextNativeState == NativeState.PAUSED)
		{
			if (mSDLThread != null)
			{
				nativePause();
			}
			mCurrentNativeState = mNextNativeState;
			return;
		}

		if (mNextNativeState == NativeState.RESUMED && mIsResumedCalled && mSingleton.appReady())
		{
			if (mSDLThread == null)
			{
				mSingleton.setupSession();
				if (mSingleton.isFinishing())
				{
					return;
				}
				final String[] arguments = mSingleton.getArguments();
				mSDLThread = new Thread(new Runnable() {
					public void run()
					{
						int status = nativeRunMain(mMainLibrary, "SDL_main", arguments);
						Log.v(TAG, "SDL main ended with " + status);
					}
				}, "SDLThread");
				mSDLThread.start();
			}
			else
			{
				nativeResume();
			}
			mCurrentNativeState = mNextNativeState;
		}
	}

	// surface ///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The SDL surface: it takes focus and hands its key and touch events to the native side.
	 */
	public static class j extends SurfaceView implements View.OnKeyListener, View.OnTouchListener
	{
		public int mouseMode = 0;
		public boolean relativeMouse = false;

		public j(Context context)
		{
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			setOnKeyListener(this);
			setOnTouchListener(this);
		}

		// Sets the mouse mode the native side asked for: 0 free, 1 captured; relative mouse moves
		// come as deltas.
		public void a(int mode, boolean relative)
		{
			mouseMode = mode;
			relativeMouse = relative;
		}

		// releases the mouse
		public void b()
		{
			a(0, false);
		}

		// captures the mouse
		public void c()
		{
			a(1, true);
		}

		public boolean isRelativeMouse()
		{
			return relativeMouse;
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return mSingleton.useSoftKeyboard();
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if ((event.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0 && !mSingleton.hasJoystick())
			{
				return false;
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				onNativeKeyDown(keyCode);
				return true;
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				onNativeKeyUp(keyCode);
				return true;
			}

			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int action = event.getActionMasked();

			if (event.getSource() == InputDevice.SOURCE_MOUSE)
			{
				onNativeMouse(event.getButtonState(), action, event.getX(), event.getY(), isRelativeMouse());
				return true;
			}

			int i = event.getActionIndex();
			onNativeTouch(event.getDeviceId(), event.getPointerId(i), action, event.getX(i) / getWidth(), event.getY(i) / getHeight(), event.getPressure(i));
			return true;
		}
	}
}
