/*
 * Sets up an SDL-based activity from a saved settings store, sends those settings to the native
 * side through SDLActivityExtItf, and keeps them in sync as the user changes them in a paged
 * options menu. onCreate reads each stored key into a field and applies it. It may then run
 * initializeAsync on a worker thread, and it ends in checkPermissionsAndInit, whose
 * setupStoragePaths sets ready. The back key, the menu key and openOptionsMenu open the
 * OptionsMenu. populateMenu builds a page chosen by the open* flags, and onMenuItemSelected
 * updates the field, calls the native side and writes the store. The activity also handles
 * picture-in-picture, immersive mode, orientation locking and screenshot conversion. Its
 * InputSurface turns keys, touches and captured mouse events into native input.
 */
package app.sdl.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lb.myapp.JavaInterface;
import lb.myapp.SDLActivityExtItf;
import lb.myapp.lbochs.R;

import org.libsdl.app.SDLActivity;

/**
 * The feature hooks below, such as supportsMousePad and needsInitialization, return false here.
 * That hides the menu entries and skips the native calls they guard until a subclass overrides
 * them. getInstance casts SDLActivity.mSingleton to this class, and InputSurface reaches the
 * activity that way.
 */
public class SdlSettingsActivity extends SDLActivity implements OptionsMenu.MenuListener
{

// settings //////////////////////////////////////////////////////////////
public String settingsFileDefault;
/**
 * Name returned by getSettingsFileName, passed with settingsFileDefault to SettingsStore. Both are
 * "settings.dat" unless the name method is overridden.
 */
public String settingsFile;
public SettingsStore settingsStore;
public DialogHelper toaster;
public int originalOrientation;

/**
 * Fitting mode sent to the native side: 0 original, 1 shrink only, 2 full screen, 3 smart,
 * matching the icons chosen in populateMenu. 3 is used when no "fittingType" is stored.
 */
public int screenFittingMode = 3;
/**
 * 1 when the quality-zoom item is checked, otherwise 0.
 */
public int zoomQuality = 0;
public boolean rotationEnabled = true;
public boolean screenOnEnabled = false;
public boolean mousePadEnabled = false;
public boolean keyPadEnabled = false;
public boolean clickOnScreenEnabled = false;
/**
 * Overlay alpha from 0 to 255. The menu picker sets it in steps of 32 and clamps 256 to 255.
 */
public int alphaDisplay = 0;
/**
 * Null means no zoom factor is stored. The field is set only from the native zoom getters after
 * zooming in or out, and cleared when the fitting mode, mouse pad or keypad changes.
 */
public Float zoomFactorV;
public Float zoomFactorH;
public boolean mousePadBackColor = true;
public boolean runInBackground = false;
public boolean detectPause = false;
public boolean pointerIconVisible = true;
/**
 * Defaults to true. The store holds "false" only when the option is off.
 */
public boolean pipEnabled = true;
/**
 * True while initializeAsync runs on its worker thread; cleared on the main thread after it
 * succeeds.
 */
public boolean initializing = false;
public boolean hasStoragePermission = false;
public boolean shouldAskFilesystemPermission = true;
/**
 * Set as the last step of setupStoragePaths and reported by appReady.
 */
public boolean ready = false;
public boolean immersiveMode = false;

// screen metrics
public int viewportWidth;
public int viewportHeight;
/**
 * screen* fields hold the whole display size from updateScreenMetrics(true). viewport* fields hold
 * the configuration's window size, refreshed on every configuration change. Both diagonals are in
 * inches.
 */
public int screenWidthPx;
public int screenHeightPx;
public float viewportDiagonal;
public float screenDiagonal;

// init ///////////////////////////////////////////////////////////////////////////////////////////////

@Override
public void onCreate(Bundle savedInstanceState)
{
	toaster = new DialogHelper(this);

	settingsFileDefault = "settings.dat";
	settingsFile = getSettingsFileName();
	// The store is created, and reset if shouldResetSettings asks, before super.onCreate runs.
	settingsStore = new SettingsStore(this, settingsFile, settingsFileDefault);

	// reset settings if necessary
	if (shouldResetSettings()) {
		File storeFile = new File(settingsStore.filePath);
		if (storeFile.exists()) {
			storeFile.delete();
		}
		// Besides the main store file, every file in the internal files directory whose name
		// starts with settings_ and ends with .dat is removed, e.g. settings_game.dat.
		for (File file : getFilesDir().listFiles()) {
			String name = file.getName();
			if (name.startsWith("settings_") && name.endsWith(".dat")) {
				file.delete();
			}
		}
	}

	super.onCreate(savedInstanceState);

	SDLActivityExtItf.setApiLevel(Build.VERSION.SDK_INT);
	// Captured after super.onCreate. lockOrientation compares against it, so it must be set before
	// the lockOrientation calls further down.
	originalOrientation = getRequestedOrientation();

	// read ui setting "askPermFilesystem"
	if (settingsStore.properties == null) {
		// Each read loads the store only while its properties are still null, so the file is read
		// at most once here. Every key is optional, and a missing key keeps the field's default. A
		// stored number that does not parse throws out of onCreate.
		settingsStore.load();
	}
	String askPermFilesystem = settingsStore.properties.getProperty("askPermFilesystem");
	if (askPermFilesystem != null) {
		// Boolean.parseBoolean yields true only for "true", ignoring case; any other stored text
		// reads as false.
		shouldAskFilesystemPermission = Boolean.parseBoolean(askPermFilesystem);
	}

	// read ui setting "zoomQuality"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String zoomQualityStr = settingsStore.properties.getProperty("zoomQuality");
	if (zoomQualityStr != null) {
		zoomQuality = Integer.parseInt(zoomQualityStr);
	}

	// read ui setting "fittingType"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String fittingTypeStr = settingsStore.properties.getProperty("fittingType");
	if (fittingTypeStr != null) {
		screenFittingMode = Integer.parseInt(fittingTypeStr);
	}

	// read ui setting "mousePadEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String mousePadEnabledStr = settingsStore.properties.getProperty("mousePadEnabled");
	if (mousePadEnabledStr != null) {
		mousePadEnabled = Boolean.parseBoolean(mousePadEnabledStr);
	}

	// read ui setting "keyPadEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String keyPadEnabledStr = settingsStore.properties.getProperty("keyPadEnabled");
	if (keyPadEnabledStr != null) {
		keyPadEnabled = Boolean.parseBoolean(keyPadEnabledStr);
	}

	// read ui setting "zoomFactorV"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String zoomFactorVStr = settingsStore.properties.getProperty("zoomFactorV");
	if (zoomFactorVStr != null) {
		zoomFactorV = Float.parseFloat(zoomFactorVStr);
	}

	// read ui setting "zoomFactorH"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String zoomFactorHStr = settingsStore.properties.getProperty("zoomFactorH");
	if (zoomFactorHStr != null) {
		zoomFactorH = Float.parseFloat(zoomFactorHStr);
	}

	// read ui setting "alphaDisplay"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String alphaDisplayStr = settingsStore.properties.getProperty("alphaDisplay");
	if (alphaDisplayStr != null) {
		alphaDisplay = Integer.parseInt(alphaDisplayStr);
	}

	// read ui setting "mousePadBackColor"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String mousePadBackColorStr = settingsStore.properties.getProperty("mousePadBackColor");
	if (mousePadBackColorStr != null) {
		mousePadBackColor = Boolean.parseBoolean(mousePadBackColorStr);
	}

	// read ui setting "clickOnScreenEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String clickOnScreenEnabledStr = settingsStore.properties.getProperty("clickOnScreenEnabled");
	if (clickOnScreenEnabledStr != null) {
		clickOnScreenEnabled = Boolean.parseBoolean(clickOnScreenEnabledStr);
	}

	// read ui setting "screenOnEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String screenOnEnabledStr = settingsStore.properties.getProperty("screenOnEnabled");
	if (screenOnEnabledStr != null) {
		screenOnEnabled = Boolean.parseBoolean(screenOnEnabledStr);
	}

	// read ui setting "rotationEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String rotationEnabledStr = settingsStore.properties.getProperty("rotationEnabled");
	if (rotationEnabledStr != null) {
		rotationEnabled = Boolean.parseBoolean(rotationEnabledStr);
	}

	// read ui setting "detectPause"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String detectPauseStr = settingsStore.properties.getProperty("detectPause");
	if (detectPauseStr != null) {
		detectPause = Boolean.parseBoolean(detectPauseStr);
	}

	// runInBackground is read only when the subclass reports support. Otherwise it stays false
	// even if the store says true.
	if (supportsRunInBackground()) {
		// read ui setting "runInBackground"
		if (settingsStore.properties == null) {
			settingsStore.load();
		}
		String runInBackgroundStr = settingsStore.properties.getProperty("runInBackground");
		if (runInBackgroundStr != null) {
			runInBackground = Boolean.parseBoolean(runInBackgroundStr);
		}
		// running in background excludes pause detection
		if (runInBackground)
		{
			detectPause = false;
		}
	}

	// read ui setting "pipEnabled"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String pipEnabledStr = settingsStore.properties.getProperty("pipEnabled");
	if (pipEnabledStr != null) {
		pipEnabled = Boolean.parseBoolean(pipEnabledStr);
	}

	// read ui setting "useImmersive"
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String immersiveModeStr = settingsStore.properties.getProperty("useImmersive");
	if (immersiveModeStr != null) {
		immersiveMode = Boolean.parseBoolean(immersiveModeStr);
	}

	// files path
	JavaInterface.setFilesPathSD(getExternalFilesDir(null).getAbsolutePath());
	JavaInterface.setFilesPath(getFilesDir().getAbsolutePath());

	// screen metrics
	updateScreenMetrics(true);
	// Display metrics come first, then viewport metrics. viewportDiagonal must be current before
	// the mouse-pad call below reads it.
	updateScreenMetrics(false);

	// update multi-window mode
	SDLActivityExtItf.setMultiWindowMode(isInMultiWindowMode());

	// plugged mouse
	if (supportsMousePad()) {
		// The last argument is true when the viewport diagonal is at least 7 inches, e.g. a
		// 10-inch tablet window.
		SDLActivityExtItf.setMousePadPlugged(true, 3, viewportDiagonal >= 7);
	}

	// apply settings
	SDLActivityExtItf.setZoomQuality(zoomQuality);
	SDLActivityExtItf.setScreenFitting(screenFittingMode);
	if (zoomFactorV != null || zoomFactorH != null) {
		// Arguments are horizontal first, then vertical, and a factor that was not stored is
		// passed as 0. For example, storing only zoomFactorV=1.5 gives setZoomFactor(0, 1.5).
		SDLActivityExtItf.setZoomFactor(zoomFactorH == null ? 0 : zoomFactorH, zoomFactorV == null ? 0 : zoomFactorV);
	}
	if (supportsMousePad()) {
		SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
		SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
		SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
		SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
		SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
	}

	if (screenOnEnabled) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	if (!rotationEnabled) {
		lockOrientation(true);
	}

	// set hint to change the way the app deals with lifecycle
	if (runInBackground) {
		// The SDL hint keeps SDL's event loop from blocking while the activity is paused, so
		// native code keeps running in the background.
		SDLActivity.nativeSetHint("SDL_ANDROID_BLOCK_ON_PAUSE", "0");
	}


	// back key how to open menu
	if (settingsStore.properties == null) {
		settingsStore.load();
	}
	String backButtonMessageCount = settingsStore.properties.getProperty("backButtonMessageCount");

	int messageCount = 0;
	if (backButtonMessageCount != null) {
		// With no stored count the value is 0, so the toast shows and 1 is stored. The toast stops
		// once the stored count reaches 3, that is after three launches.
		messageCount = Integer.parseInt(backButtonMessageCount);
	}
	// show toast how to use menu
	if (messageCount < 3)
	{
		// The message depends on whether the device has a hardware menu key.
		String message = ViewConfiguration.get(this).hasPermanentMenuKey() ? "您也可以使用返回键打开菜单" : "使用返回键打开菜单";
		settingsStore.put("backButtonMessageCount", messageCount+1+"");
		toaster.showToast(message, true, Color.BLUE, Color.WHITE);
	}


	// option menu initialization
	menu = new OptionsMenu(this);

	///////// initialization ///////////////
	// lock orientation while initializing
	initializing = needsInitialization();
	// When initialization is needed, orientation is locked, a progress dialog is shown and
	// initializeAsync runs on a new thread. The Handler created here on the main thread carries
	// the outcome back, so dialog and window calls run there.
	if (initializing)
	{
		lockOrientation(true);

		final Handler handler = new Handler();
		final ProgressDialog progress = ProgressDialog.show(this, getTitle(), "初始化中...请稍后");

		Thread initTask = new Thread() {
			public void run() {
				try
				{
					initializeAsync();
				}
				catch (final Exception e)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							// On failure the fatal error is shown and orientation returns to the
							// original request. checkPermissionsAndInit is not called, so ready
							// stays false.
							progress.dismiss();
							toaster.showFatalError(e.getMessage());
							lockOrientation(false);
						}
					});

					return;
				}

				handler.post(new Runnable() {
                	@Override
                	public void run() {
						// On success the lock follows the rotation setting again, and storage is
						// set up. initializing is cleared only after that, and the native state is
						// handled last.
						lockOrientation(!rotationEnabled);
                		progress.dismiss();
						checkPermissionsAndInit();
						initializing = false;
						SDLActivity.handleNativeState();
                	}
				});
			}
		};

		initTask.start();
	}
	else
	{
		// Without initialization, storage setup runs at once on the main thread.
		checkPermissionsAndInit();
	}
}

// asynchronous initialization
public void initializeAsync()
{

}

/**
 * Returning true deletes the stored settings files before onCreate reads them.
 */
public boolean shouldResetSettings()
{
	return false;
}

/**
 * The default name also serves as settingsFileDefault.
 */
public String getSettingsFileName()
{
	return "settings.dat";
}

/**
 * Storage permission is requested at most once across launches. The ask flag is cleared and
 * persisted before the request, so a refusal is not asked again later. When no request is made,
 * setupStoragePaths runs directly. It uses app-specific directories unless both permissions were
 * already granted.
 */
public final void checkPermissionsAndInit()
{
	String[] permissions = null;

	if (needsStoragePermission())
	{
		Context context = getApplicationContext();
		if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				if (shouldAskFilesystemPermission) {
					shouldAskFilesystemPermission = false;
					settingsStore.put("askPermFilesystem", Boolean.toString(shouldAskFilesystemPermission));
					permissions = new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
					};
				}
			}
			else
			{
				hasStoragePermission = true;
			}
	}

	if (permissions != null) {
		// Request code 1 is the code onRequestPermissionsResult checks, and storage setup then
		// continues from that callback.
		requestPermissions(permissions, 1);
	}
	else {
		setupStoragePaths();
	}
}

// screenshots ///////////////////////////////////////////////////////////////////////////////////////////////

@Override
public boolean handleCommand(Message msg)
{
	// arg1 selects the command: 9000 updates the picture-in-picture aspect ratio, and 9001
	// converts the last screenshot. Any other value returns false.
	if (msg.arg1 == 9000)
	{
		// refresh picture-in-picture thumbnail size 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
			// For example, a 640x480 SDL screen gives a 4:3 ratio for the small window.
			int w = SDLActivityExtItf.getSdlScreenW(true);
			int h = SDLActivityExtItf.getSdlScreenH(true);

			setPictureInPictureParams(new PictureInPictureParams.Builder()
				.setAspectRatio(new Rational(w, h))
				.build());
		}
	}
	else if (msg.arg1 == 9001)
	{
		String lastScreenshot = SDLActivityExtItf.getLastScreenshot();
		File pictureFile = new File(lastScreenshot);
		File pictureDir = pictureFile.getParentFile();

		if (pictureFile.exists())
		{
			String fileName = pictureFile.getName();
			// The PNG goes beside the source with the extension swapped, e.g. shot_01.bmp becomes
			// shot_01.png in the same folder.
			String pngName = fileName.substring(0, fileName.lastIndexOf('.'))+".png";

			Bitmap bitmap = BitmapFactory.decodeFile(lastScreenshot);
			if (bitmap != null)
			{
				FileOutputStream fos = null;

				try
				{
					File pngFile = new File(pictureDir, pngName);
					fos = new FileOutputStream(pngFile);
					// PNG is lossless, so the quality argument has no effect. A false return
					// becomes an IOException so it takes the error path below.
					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos))
						throw new IOException("Screenshot not saved: " + pngFile);
					// The original file is deleted only once the PNG has been written.
					pictureFile.delete();
				}
				catch (Exception exc)
				{
					// A failed conversion keeps the original and is shown instead of the toast.
					toaster.showError(exc.getMessage());
					return true;
				}
				finally
				{
					// fos stays null if the stream never opened. Close errors are ignored because
					// the outcome has already been decided.
					if (fos != null)
					{
						try
						{
							fos.close();
						}
						catch (Exception exc)
						{
						}
					}
				}
			}
		}

		// The toast is shown even when the screenshot file was not found or did not decode.
		toaster.showToast("截图保存到"+screenshotDir.getPath(), false, -1, -1);
	}
	else
	{
		return false;
	}

	return true;
}

/**
 * With storage permission, the storage path points to shared external storage, and screenshots go
 * to the public Pictures folder, created if missing. Without it, all three use the app's own
 * external files directory. The screenshot toast reads screenshotDir, so it must be set here
 * before any screenshot command.
 */
public void setupStoragePaths()
{
	if (hasStoragePermission)
	{
		JavaInterface.setStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
		JavaInterface.setStoragePathPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		screenshotDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		screenshotDir.mkdirs();
	}
	else
	{
		JavaInterface.setStoragePath(getExternalFilesDir(null).getAbsolutePath());
		JavaInterface.setStoragePathPictures(getExternalFilesDir(null).getAbsolutePath());
		screenshotDir = getExternalFilesDir(null);
	}
	// The app name from resources is passed along with the screenshot directory.
	SDLActivityExtItf.setScreenshotPath(screenshotDir.getAbsolutePath(), getAppName());

	// Immersive mode is first applied here, after permission handling, rather than in onCreate.
	if (immersiveMode) {
		SDLActivityExtItf.setImmersiveMode(true);
		applyImmersiveMode(true);
	}

	ready = true;
}

@Override
@TargetApi(Build.VERSION_CODES.M)
public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
{
	if (requestCode == 1)
	{
		// granted ends true only if no entry differs from PERMISSION_GRANTED. The loop stops at
		// the first refusal.
		boolean granted = true;

		for (int r : grantResults)
		{
			if (r != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;

				break;
			}
		}
		hasStoragePermission = granted;
	}

	// This runs for any request code and any result. The choice of directory depends only on
	// hasStoragePermission, which a granted request sets.
	setupStoragePaths();

	// The pending native state is processed once the paths are in place.
	SDLActivity.handleNativeState();
}

public String getAppName()
{
	return getResources().getString(R.string.app_name);
}

// surface ///////////////////////////////////////////////////////////////////////////////////////////////

@Override
public SDLActivity.j createSurface()
{
	// The surface is this activity's InputSurface, which routes keys, touches and captured pointer
	// events as shown below.
	return new InputSurface(getApplication());
}

@Override
@SuppressWarnings("deprecation")
public void createLayout()
{
	// R.layout.main must contain a view with id sdlview, and the SDL surface is added to it as a
	// child.
	setContentView(R.layout.main);
	mLayout = findViewById(R.id.sdlview);

	// add layout the SDL surface
	mLayout.addView(getSurface());
}

// Events ///////////////////////////////////////////////////////////////////////////////////////////////

// used to prevent onUserLeaveHint to do anything when
// hiding the menus before entering PictureInPicture
public boolean isMenuHidden()
{
	return !menu.shown;
}

@Override
@TargetApi(Build.VERSION_CODES.N)
public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
	// The native side is told first. The fullscreen flag is then set only outside multi-window
	// mode, and the content view is laid out again for the new window bounds.
	SDLActivityExtItf.setMultiWindowMode(isInMultiWindowMode);
	// full screen only outside multi-window mode
	if (!isInMultiWindowMode) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	else {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	findViewById(android.R.id.content).requestLayout();
}

@Override
public boolean dispatchKeyEvent(KeyEvent event)
{
	int keyCode = event.getKeyCode();

	// swallow back key events coming from a captured mouse
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) != 0 && keyCode == KeyEvent.KEYCODE_BACK)
	{
		return true;
	}

	return super.dispatchKeyEvent(event);
}

@Override
public void onWindowFocusChanged(boolean hasFocus)
{
	super.onWindowFocusChanged(hasFocus);

	boolean isInPipMode = false;
	// isInPictureInPictureMode exists only from API 26, so older versions count as not in PiP.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		isInPipMode = isInPictureInPictureMode();
	}

	// Losing focus pauses native code only in multi-window mode, with detectPause on and outside
	// PiP. For example, tapping the other app in split screen pauses it, while losing focus in
	// full screen does nothing here.
	if (!hasFocus && isInMultiWindowMode() && detectPause && !isInPipMode) { //pause app
		SDLActivity.mNextNativeState = SDLActivity.NativeState.PAUSED;
    	SDLActivity.handleNativeState();
	}
	// Regaining focus outside PiP reapplies the immersive flags when that mode is on.
	if (!isInPipMode && hasFocus && immersiveMode) {
		applyImmersiveMode(true);
	}
}

@Override
@TargetApi(Build.VERSION_CODES.O)
public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
{
	// Leaving PiP repaints the screen and restores the mouse pad that onUserLeaveHint turned off
	// before entering.
	if (!isInPictureInPictureMode) {
		refreshScreen();
		SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
	}
	super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
}

// Override this to do some work before starting the Picture-in-Picture mode
@TargetApi(Build.VERSION_CODES.O)
public void onPrepareForPip()
{

}

@Override
public void onUserLeaveHint()
{
	// Entering PiP needs API 26, the pipEnabled option, not already being in PiP, the options menu
	// closed and a known SDL screen size. A width or height of -1 skips it.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pipEnabled && !isInPictureInPictureMode())
	{
		if (isMenuHidden())
		{
			int w = SDLActivityExtItf.getSdlScreenW(true);
			int h = SDLActivityExtItf.getSdlScreenH(true);
			if (w != -1 && h != -1)
			{
				// The mouse pad is off in the small window and restored in
				// onPictureInPictureModeChanged.
				SDLActivityExtItf.setMousePadEnabled(false);

				onPrepareForPip();
					
				enterPictureInPictureMode(new PictureInPictureParams.Builder()
					.setAspectRatio(new Rational(w, h))
					.build());
			}
		}
	}
}

@Override
@TargetApi(Build.VERSION_CODES.O)
public void onResume()
{
	super.onResume();

	// keep the native thread running in picture-in-picture mode
	if (isInPictureInPictureMode()) {
		resumeNativeThread();
	}
}

// menu ///////////////////////////////////////////////////////////////////////////////////////////////

public OptionsMenu menu;
/**
 * Page flags read by populateMenu. resetMenuState clears them all before one is set again.
 */
public boolean openScreenFitOptions = false;
public boolean openZoomOptions = false;
public boolean openScreenMenu = false;
/**
 * While true, a key press sends a press plus an automatic release after 250 ms, and real key-up
 * events are ignored. keyRepeatHandler is non-null only while this is true.
 */
public boolean keyAutoRepeatEnabled = false;
public Handler immersiveHandler;
public Handler keyRepeatHandler;
/**
 * Key code waiting for its automatic release, or -1 when none is pending.
 */
public int repeatedKeyCode = -1;

// Auto-hides system bars
public Runnable hideUiRunnable = new Runnable() {
    @Override
    public void run()
	{
			// Rechecked because the mode may have been turned off during the 3 s delay since the
			// post.
			if (immersiveMode)
			{
				applyImmersiveMode(true);
			}
		}
};

/**
 * Turning the mode on sets the immersive flags (hide navigation, fullscreen, stable layout) and a
 * listener. On each system UI visibility change, the listener posts hideUiRunnable 3000 ms later,
 * which applies the flags again. Turning it off keeps a stable fullscreen layout, cancels any
 * pending rehide on the current handler and drops that handler.
 */
public void applyImmersiveMode(boolean apply)
{
	View decorView = getWindow().getDecorView();

	if (apply)
	{
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									   | View.SYSTEM_UI_FLAG_FULLSCREEN
									   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									   | View.SYSTEM_UI_FLAG_IMMERSIVE
									   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// Hides the UI after 3 sec
				if (immersiveMode)
				{
					immersiveHandler = new Handler();
					immersiveHandler.postDelayed(hideUiRunnable, 3000);
				}
			}
		});
	}
	else
	{
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		// Disables Hide UI handler
		if (immersiveHandler != null)
		{
			immersiveHandler.removeCallbacks(hideUiRunnable);
		}
		immersiveHandler = null;
	}
}

/**
 * Clears every page flag and the menu's rebuild request, so the next build is the main page unless
 * a flag is set afterwards.
 */
public void resetMenuState()
{
	openScreenFitOptions = false;
	openZoomOptions = false;
	openScreenMenu = false;
	menu.needsRebuild = false;
}

/**
 * Dispatches on the fixed item ids from populateMenu. Each case updates its field, calls the
 * native side where needed and writes the store. Cases returning false skip the shared tail. Cases
 * that break reach it, but only the fitting cases set a toast message there.
 */
@Override
public boolean onMenuItemSelected(OptionsMenu options, OptionsMenu.MenuItem item)
{
	String toastMessage = null;

	switch (item.id)
	{
		case 999900:
			// The menu closes before the soft keyboard is toggled.
			options.keepOpen = false;

			toggleKeyboard();
			break;

		case 999901:
			options.keepOpen = false;

			// Confirming hides the soft keyboard from the sdlview window before finishing the
			// activity. Cancel does nothing.
			new AlertDialog.Builder(this)
			.setTitle("退出？")
			.setIcon(R.drawable.sdl_quit)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					View v = findViewById(R.id.sdlview);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.show();

			return false;
			
		case 999902:
			// Fitting cases clear the native screen, then set the mode. Their toast message also
			// makes the tail persist fittingType and discard the zoom factors.
			screenFittingMode = 0;

			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitting(screenFittingMode);
			toastMessage = "原始尺寸";

			break;
			
		case 999903:
			screenFittingMode = 2;

			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitting(screenFittingMode);
			toastMessage = "全屏";

			break;

		case 999904:
			screenFittingMode = 1;

			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitting(screenFittingMode);
			toastMessage = "仅收缩";

			break;
	
		case 999905:
			resetMenuState();
			// Page cases only set the flag for the next page and request a rebuild. populateMenu
			// then builds that page.
			openZoomOptions = true;
			options.needsRebuild = true;

			break;

		case 999906:
			screenFittingMode = 3;

			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitting(screenFittingMode);
			toastMessage = "智能缩放";

			break;

		case 999907:
			resetMenuState();
			openScreenMenu = true;
			options.needsRebuild = true;

			break;

		case 999908:
			screenOnEnabled = item.checked;

			if (screenOnEnabled) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			settingsStore.put("screenOnEnabled", Boolean.toString(screenOnEnabled));

			return false;

		case 999909:
			runInBackground = item.checked;
			settingsStore.put("runInBackground", Boolean.toString(runInBackground));
			// disable detectPause to ensure that pause event doesn't close the native thread
			if (runInBackground)
			{
				detectPause = false;
				settingsStore.put("detectPause", Boolean.toString(detectPause));
			}

			pendingRefresh = true;
			// The screen page is rebuilt so the pause item appears disabled while background
			// running is on.
			openScreenMenu = true;
			options.needsRebuild = true;

			break;

		case 999910:
			rotationEnabled = item.checked;
			// Locking pins the orientation shown now. Unchecking restores the original request.
			lockOrientation(!rotationEnabled);
			settingsStore.put("rotationEnabled", Boolean.toString(rotationEnabled));

			return false;

		case 999911:
			resetMenuState();
			openScreenFitOptions = true;
			options.needsRebuild = true;

			break;

		case 999912:
			// Toggles from the field, not from item.checked. The handler exists only while the
			// option is on.
			keyAutoRepeatEnabled = !keyAutoRepeatEnabled;

			if (keyAutoRepeatEnabled) {
				toaster.showToast("自动发送按键释放延迟", false, -1, -1);
			}

			keyRepeatHandler = keyAutoRepeatEnabled ? new Handler() : null;

			return false;

		case 999913:
			mousePadEnabled = item.checked;
			SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
			toaster.showToast("鼠标垫"+(mousePadEnabled ? "启用" : "disabled"), false, -1, -1);
			settingsStore.put("mousePadEnabled", Boolean.toString(mousePadEnabled));
			openScreenMenu = true;

			// Changing the mouse pad resets the native zoom with 0 factors, the value onCreate
			// passes for a missing factor, and removes both stored factors. onMousePadChanged is
			// called at the end.
			SDLActivityExtItf.setZoomFactor(0, 0);
			zoomFactorV = zoomFactorH = null;
			settingsStore.put("zoomFactorV", null);
			settingsStore.put("zoomFactorH", null);

			options.needsRebuild = true;
			onMousePadChanged();

			break;

		case 999914:
			// Maps the current alpha onto the 0–8 picker: 255 becomes 256 so it shows as 8, and 96
			// shows as 3. The picked value times 32 is stored, so 8 gives 256, clamped to 255.
			int initialValue = (alphaDisplay >= 255) ? 256 : alphaDisplay;
			AlertDialog.Builder alpha = new NumberPickerDialog(this, 0, 8, initialValue/32) {
				@Override
				public void onValueSet(int n)
				{
					alphaDisplay = n*32;

					if (alphaDisplay > 255)
					{
						alphaDisplay = 255;
					}

					SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
					settingsStore.put("alphaDisplay", Integer.toString(alphaDisplay));
				}
			};

			alpha.setTitle("控件覆盖");
			alpha.setMessage("Alpha等级");
			alpha.setIcon(R.drawable.sdl_alpha);
			alpha.show();

			return false;

		case 999916:
			keyPadEnabled = item.checked;
			SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
			toaster.showToast("键盘"+(keyPadEnabled ? "启用" : "disabled"), false, -1, -1);
			settingsStore.put("keyPadEnabled", Boolean.toString(keyPadEnabled));

			SDLActivityExtItf.setZoomFactor(0, 0);
			zoomFactorV = zoomFactorH = null;
			settingsStore.put("zoomFactorV", null);
			settingsStore.put("zoomFactorH", null);

			return false;

		case 999917:
			clickOnScreenEnabled = item.checked;
			SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
			settingsStore.put("clickOnScreenEnabled", Boolean.toString(clickOnScreenEnabled));

			return false;

		case 999918:
			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitZoomIn();
			// After the zoom step, the factors the native side now uses are read back and stored
			// as text so onCreate can restore them.
			zoomFactorV = new Float(SDLActivityExtItf.getZoomFactorV());
			zoomFactorH = new Float(SDLActivityExtItf.getZoomFactorH());
			settingsStore.put("zoomFactorV", Float.toString(zoomFactorV));
			settingsStore.put("zoomFactorH", Float.toString(zoomFactorH));

			return false;

		case 999919:
			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitZoomOut();
			zoomFactorV = new Float(SDLActivityExtItf.getZoomFactorV());
			zoomFactorH = new Float(SDLActivityExtItf.getZoomFactorH());
			settingsStore.put("zoomFactorV", Float.toString(zoomFactorV));
			settingsStore.put("zoomFactorH", Float.toString(zoomFactorH));

			return false;

		case 999920:
			SDLActivityExtItf.clearScreen();
			SDLActivityExtItf.setScreenFitZoomOff();
			// Zoom off clears both stored factors, so onCreate skips setZoomFactor on the next
			// launch.
			zoomFactorV = zoomFactorH = null;
			settingsStore.put("zoomFactorV", null);
			settingsStore.put("zoomFactorH", null);

			return false;

		case 999921:
			zoomQuality = (item.checked) ? 1 : 0;
			SDLActivityExtItf.setZoomQuality(zoomQuality);
			settingsStore.put("zoomQuality", Integer.toString(zoomQuality));

			return false;

		case 999922:
			mousePadBackColor = item.checked;
			SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
			settingsStore.put("mousePadBackColor", Boolean.toString(mousePadBackColor));

			return false;

		case 999923:
			detectPause = item.checked;
			settingsStore.put("detectPause", Boolean.toString(detectPause));

			return false;

		case 999924:
			pipEnabled = item.checked;
			// Only "false" is written. A key that reads back null leaves onCreate's default of
			// true.
			settingsStore.put("pipEnabled", pipEnabled ? null : "false");

			return false;

		case 999925:
			SDLActivityExtItf.takeScreenshot();

			options.needsRebuild = false;

			break;

		case 999926:
			immersiveMode = item.checked;
			// "true" is written only when the mode is on, matching onCreate's default of false.
			// Turning it on takes effect in the window on the next focus change or storage setup.
			settingsStore.put("useImmersive", immersiveMode ? "true" : null);
			if (!immersiveMode)
				applyImmersiveMode(false);
			SDLActivityExtItf.setImmersiveMode(immersiveMode);
			return false;
	}

	// Only the four fitting cases set toastMessage. For them the new mode is stored and any zoom
	// factors are discarded, both in fields and store.
	if (toastMessage != null)
	{
		toaster.showToast(toastMessage, false, -1, -1);

		settingsStore.put("fittingType", Integer.toString(screenFittingMode));
		zoomFactorV = zoomFactorH = null;
		settingsStore.put("zoomFactorV", null);
		settingsStore.put("zoomFactorH", null);
	}

	// Cases ending with break arrive here and return true. The false returns above come from
	// toggles and dialogs.
	return true;
}

/**
 * Builds one page, checking the flags in order: zoom page, fit page, screen page, otherwise the
 * main page. Each non-main page first resets the flags, then sets the flag for the page the next
 * build shows. The fit page sets openZoomOptions, so a rebuild after a choice returns to the zoom
 * page. The zoom page points back to the screen page, and the screen page sets no flag, so the
 * next build is the main page.
 */
@Override
public boolean populateMenu(OptionsMenu options)
{
	// Only the fit page switches replaceItems to true.
	options.replaceItems = false;

	OptionsMenu.MenuItem item;

	if (openZoomOptions)
	{
		resetMenuState();
		openScreenMenu = true;
		options.needsRebuild = true;

		item = options.add(999911, "屏幕适应");
		item.closeOnSelect = true;

		switch (screenFittingMode)
		{
			case 0:
				item.setIcon(R.drawable.sdl_screen_orig);
				break;

			case 2:
				item.setIcon(R.drawable.sdl_screen_full);
				break;

			case 1:
				item.setIcon(R.drawable.sdl_screen_shrink);
				break;

			case 3:
				item.setIcon(R.drawable.sdl_screen_smart);
				break;
		}

		item = options.add(999921, "质量缩放");
		item.setIcon(R.drawable.sdl_zoom_quality);
		item.checkable = true;
		item.checked = zoomQuality == 1;

		// The overlay alpha and key background items need mouse-pad support and the pad turned on.
		if (supportsMousePad() && mousePadEnabled)
		{
			item = options.add(999914, "控件覆盖");
			item.setIcon(R.drawable.sdl_alpha);

			item = options.add(999922, "按键背景");
			item.setIcon(R.drawable.sdl_keypad);
			item.checkable = true;
			item.checked = mousePadBackColor;
		}

		// zoom submenu
		if (screenFittingMode != 0)
		{
			// Zoom in, zoom out and reset are offered only when the mode is not original size (0).
			item = options.add(999918, "放大");
			item.setIcon(R.drawable.sdl_zoomin);

			item = options.add(999919, "缩小");
			item.setIcon(R.drawable.sdl_zoomout);

			item = options.add(999920, "还原");
			item.setIcon(R.drawable.sdl_zoomoff);
		}

	}
	else if (openScreenFitOptions)
	{
		resetMenuState();
		openZoomOptions = true;
		options.needsRebuild = true;
		options.replaceItems = true;

		item = options.add(999906, "智能");
		item.checkable = true;
		item.checked = screenFittingMode == 3;
		item.setIcon(R.drawable.sdl_screen_smart);

		item = options.add(999904, "仅收缩");
		item.checkable = true;
		item.checked = screenFittingMode == 1;
		item.setIcon(R.drawable.sdl_screen_shrink);

		item = options.add(999903, "全屏");
		item.checkable = true;
		item.checked = screenFittingMode == 2;
		item.setIcon(R.drawable.sdl_screen_full);

		item = options.add(999902, "原始");
		item.checkable = true;
		item.checked = screenFittingMode == 0;
		item.setIcon(R.drawable.sdl_screen_orig);
	}
	else if (openScreenMenu)
	{
		resetMenuState();
		options.needsRebuild = true;

		item = options.add(999905, "屏幕选项");
		item.setIcon(R.drawable.sdl_screen);
		item.closeOnSelect = true;

		if (supportsRunInBackground())
		{
			item = options.add(999909, "在后台运行");
			item.checkable = true;
			item.checked = runInBackground;
			item.textColor = Color.RED;
			item.setIcon(R.drawable.sdl_run_background);
		}

		item = options.add(999908, "保持屏幕打开");
		item.checkable = true;
		item.checked = screenOnEnabled;
		item.setIcon(R.drawable.sdl_lighton);

		item = options.add(999910, "屏幕旋转");
		item.checkable = true;
		item.checked = rotationEnabled;
		item.setIcon(R.drawable.sdl_rotate);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			item = options.add(999924, "小窗口");
			item.checkable = true;
			item.checked = pipEnabled;
			item.setIcon(R.drawable.sdl_pip);
		}

		item = options.add(999926, "沉浸式模式");
		item.checkable = true;
		item.checked = immersiveMode;
		item.setIcon(R.drawable.sdl_immersive);

		if (supportsKeyRepeat())
		{
			item = options.add(999912, "按键自动向上");
			item.checkable = true;
			item.checked = keyAutoRepeatEnabled;
			item.setIcon(R.drawable.sdl_keyrepeat);
		}

		if (supportsMousePad())
		{
			item = options.add(999913, "鼠标垫");
			item.checkable = true;
			item.checked = mousePadEnabled;
			item.setIcon(R.drawable.sdl_mousepad);

			if (mousePadEnabled)
			{
				item = options.add(999917, "轻触屏幕");
				item.checkable = true;
				item.checked = clickOnScreenEnabled;
				item.setIcon(R.drawable.sdl_tap);
			}
		}

		if (supportsMousePad() && supportsKeyPad() && mousePadEnabled)
		{
			item = options.add(999916, "键盘");
			item.checkable = true;
			item.checked = keyPadEnabled;
			item.setIcon(R.drawable.sdl_keypad);
		}

		item = options.add(999923, "检测暂停");
		item.checkable = true;
		item.checked = detectPause;
		item.setIcon(R.drawable.sdl_pause);

		// no use, when background running is selected
		if (runInBackground)
		{
			item.enabled = false;
		}
	}
	else
	{
		item = options.add(999901, "退出");
		item.setIcon(R.drawable.sdl_quit);

		addExtraMenuItems(options);

		item = options.add(999907, "杂项设置");
		item.setIcon(R.drawable.sdl_settings);
		item.flags |= Typeface.ITALIC;
		item.closeOnSelect = true;

		if (supportsScreenshot())
		{
			Context context = getApplicationContext();
			// The screenshot item appears only when both storage permissions are granted, checked
			// on every build.
			if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				 context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				item = options.add(999925, "截图");
				item.setIcon(R.drawable.sdl_screenshot);
			}
		}
	
		item = options.add(999900, "键盘");

		// The keyboard item shows a different icon while auto-release is active.
		if (supportsKeyRepeat() && keyAutoRepeatEnabled)
		{
			item.setIcon(R.drawable.sdl_keyboardtweak);
		}
		else
		{
			item.setIcon(R.drawable.sdl_keyboard);
		}
	}

	return true;
}

@Override
public void onBackPressed()
{
	// The back key, the menu key through onCreateOptionsMenu, and openOptionsMenu all show this
	// activity's OptionsMenu instead of the platform menu.
	menu.showMenu();
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	// The qualified name is needed because the parameter shadows the field. Returning false keeps
	// the platform menu from being displayed.
	SdlSettingsActivity.this.menu.showMenu();

	return false;
}

@Override
public void openOptionsMenu()
{
	menu.showMenu();
}

public void addExtraMenuItems(OptionsMenu options)
{
}

// called after the mouse pad setting has been changed from the menu
public void onMousePadChanged()
{
}

public boolean supportsScreenshot()
{
	return true;
}

public File screenshotDir;

public boolean pendingRefresh;

// screen /////////////////////////////////////////////////////////////////////////////////////////////////

@Override
public void setOrientationBis(int w, int h, boolean resizable, String hint)
{
}

/**
 * Equal sides count as not portrait.
 */
public boolean isPortrait()
{
	return (viewportWidth < viewportHeight);
}

@SuppressLint("SourceLockedOrientationActivity")
public void lockOrientation(boolean apply)
{
	// If the start-up request was fixed portrait or landscape, locking and unlocking do nothing,
	// so that fixed request is kept.
	if (originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
		 originalOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
	{
		return;
	}

	if (apply)
	{
		// Locks to the orientation shown now. An undefined configuration orientation leaves the
		// request unchanged.
		switch (getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				break;
			}

			case Configuration.ORIENTATION_LANDSCAPE:
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

				break;
			}
		}
	}
	else
	{
		setRequestedOrientation(originalOrientation);
	}
}

@Override
public void onConfigurationChanged(Configuration config)
{
	super.onConfigurationChanged(config);

	// Only viewport metrics are refreshed here. The display-wide values from onCreate are kept.
	updateScreenMetrics(false);
}

public void updateScreenMetrics(boolean app)
{
	// The diagonal in inches is sqrt((w/xdpi)² + (h/ydpi)²). For example, 1080x1920 px at 480 dpi
	// on both axes gives sqrt(2.25² + 4²) ≈ 4.59.
	DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

	if (app)
	{
		screenWidthPx = dm.widthPixels;
		screenHeightPx = dm.heightPixels;

		screenDiagonal = (float)Math.sqrt(Math.pow(screenWidthPx/dm.xdpi, 2) + Math.pow(screenHeightPx/dm.ydpi, 2));
	}
	else
	{
		viewportWidth = dpToPx(getResources().getConfiguration().screenWidthDp);
		viewportHeight = dpToPx(getResources().getConfiguration().screenHeightDp);

		viewportDiagonal = (float)Math.sqrt(Math.pow(viewportWidth/dm.xdpi, 2) + Math.pow(viewportHeight/dm.ydpi, 2));
	}
}

public static int dpToPx(int dp)
{
    // Scales by densityDpi/160. For example, 360 dp at 480 dpi gives 360 × 3 = 1080 px, and the
    // int cast drops any fraction.
    return (int)(dp*(Resources.getSystem().getDisplayMetrics().densityDpi/160f));
}

public static SdlSettingsActivity getInstance()
{
	return (SdlSettingsActivity)SDLActivity.mSingleton;
}

/**
 * Turns the viewport to landscape, then returns true when its ratio is closer to 4:3 than to 16:9.
 * For example, 1024x768 gives 1.333, distance 0 against 0.444, so true. 2400x1080 gives 2.22,
 * closer to 16:9, so false.
 */
public boolean isNearFourThree()
{
	int w = viewportWidth;
	int h = viewportHeight;

	if (w <= h)
	{
		int t = w;
		w = h;
		h = t;
	}

	// The float cast makes the division fractional; integer division would give 1 for 1024/768.
	double aspectRatio = (float)w/h;
	double fourThreeRatio = 4/3.0; // 1.3333
	double wideRatio = 16/9.0; // 1.7777

	return (Math.abs(aspectRatio-fourThreeRatio) < Math.abs(aspectRatio - wideRatio));
}

@Override
public PointerIcon getSDLPointerIcon()
{
	// A hidden pointer is a 1x1 black bitmap with its hotspot at 0,0; otherwise the system arrow
	// is used.
	if (pointerIconVisible == false)
	{
		Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);
		cv.drawColor(Color.BLACK);

		return PointerIcon.create(bm, 0, 0);
	}

	return PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW);
}

public void setPointerVisible(boolean visible)
{
	pointerIconVisible = visible;
	// Applies the icon to the SDL surface at once. InputSurface also returns this icon when the
	// system resolves the pointer.
	SDLActivity.getSurface().setPointerIcon(getSDLPointerIcon());
}

// receiving events from SDLActivity ///////////////////////////////////////////////////////////////////////////////////////////////

@TargetApi(Build.VERSION_CODES.O)
public void refreshScreen()
{
	SDLActivityExtItf.repaintScreen();
}

public boolean supportsKeyRepeat()
{
	return false;
}

public boolean supportsKeyPad()
{
	return false;
}

/**
 * Gates the mouse-pad native calls in onCreate and the mouse-pad menu items.
 */
public boolean supportsMousePad()
{
	return false;
}

/**
 * Gates both the runInBackground read in onCreate and its menu item.
 */
public boolean supportsRunInBackground()
{
	return false;
}

/**
 * When true, onCreate runs initializeAsync on a worker thread behind a progress dialog.
 */
public boolean needsInitialization()
{
	return false;
}

/**
 * When true, checkPermissionsAndInit checks, and may request, the two storage permissions.
 */
@TargetApi(Build.VERSION_CODES.M)
public boolean needsStoragePermission()
{
	return false;
}

public boolean isInWindowedMode()
{
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	{
		// PiP can be queried only from API 26.
		return (isInMultiWindowMode() || isInPictureInPictureMode());
	}

	return isInMultiWindowMode();
}

@Override
public boolean appReady()
{
	return ready;
}

/**
 * With SHOW_FORCED the soft keyboard is toggled on or off.
 */
public void toggleKeyboard()
{
	((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
}

public class InputSurface extends SDLActivity.j
{

	public InputSurface(Context context)
	{
		super(context);
	}

	/**
	 * Calls a(1, false), then releases pointer capture on API 26 and above. c() below restores the
	 * pointer icon and requests capture.
	 */
	@Override
	public void b()
	{
		a(1, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			releasePointerCapture();
		}
	}

	/**
	 * Returns the activity's current icon, so a hidden pointer also stays hidden when the system
	 * asks this view.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public PointerIcon onResolvePointerIcon(MotionEvent ev, int idx)
	{
		return getInstance().getSDLPointerIcon();
	}

	@Override
	public void c()
	{
		// recover pointer
		setPointerIcon(getInstance().getSDLPointerIcon());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			requestPointerCapture();
		}
	}

	/**
	 * Every touch requests pointer capture on API 26 and above before the event goes to the
	 * superclass, and the touch always counts as consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			requestPointerCapture();
		}

		super.onTouch(v, event);

		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Keeps only the mouse source bits. A back key from a mouse becomes a secondary button on
		// ACTION_DOWN and button state 0 otherwise, at -1,-1, in relative mode according to
		// isRelativeMouse.
		int eventSource = event.getSource()&InputDevice.SOURCE_MOUSE;

		final InputDevice device = InputDevice.getDevice(event.getDeviceId());

		// a back key from the mouse is sent as a secondary button click
		if (((eventSource & InputDevice.SOURCE_MOUSE) != 0) && keyCode == KeyEvent.KEYCODE_BACK)
		{
			onNativeMouse(
					event.getAction() == KeyEvent.ACTION_DOWN ? MotionEvent.BUTTON_SECONDARY : 0,
					event.getAction(),
					-1,
					-1,
					isRelativeMouse());

			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) //disable android-handled menu events
		{
			// Only the up event opens the menu, but the down event is consumed too.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				menu.showMenu();
			}

			return true;
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return false; //Allow volume keys to be handled by Android
		}
		else if (((event.getSource() & InputDevice.SOURCE_KEYBOARD) != 0 || event.getSource() == 0)) //do the keypress
		{
			// A keyboard device that reports an Escape key gets back mapped to Escape. Otherwise
			// back returns false, so default back handling can run, and in this activity that
			// opens the menu.
			if (device != null && device.hasKeys(KeyEvent.KEYCODE_ESCAPE)[0])
			{ //send back as escape
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					keyCode = KeyEvent.KEYCODE_ESCAPE;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				return false; //let the system handle the back key
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN) //press down
			{
				if (keyAutoRepeatEnabled)
				{
					// Any key still pending release is released first, and its timer dropped, so
					// at most one key is held down at a time.
					if (repeatedKeyCode != -1)
					{
						keyRepeatHandler.removeCallbacksAndMessages(null);
						onNativeKeyUp(repeatedKeyCode);
					}

					// With auto-release, if A is pressed at 0 ms, A goes down and its release
					// fires at 250 ms. Pressing A again at 100 ms releases it early and leaves
					// nothing pending. Pressing B at 100 ms instead releases A, presses B and
					// schedules B's release for 350 ms.
					if (keyCode != repeatedKeyCode)
					{
						onNativeKeyDown(keyCode);
						repeatedKeyCode = keyCode;

						keyRepeatHandler.postDelayed(new Runnable() {
							public void run()
							{
								// Releases whichever key is recorded when the timer fires, then
								// marks none pending.
								SDLActivity.onNativeKeyUp(repeatedKeyCode);
								repeatedKeyCode = -1;
							}
						}, 250);
					}
					else
					{
						repeatedKeyCode = -1;
					}
				}
				else
				{
					onNativeKeyDown(keyCode);
				}
				return true;
			}
			else if (event.getAction() == KeyEvent.ACTION_UP) //press up event
			{
				// With auto-release on, real key-up events are consumed unsent, since the timer or
				// the next press sends the release.
				if (!keyAutoRepeatEnabled)
				{
					onNativeKeyUp(keyCode);
				}

				return true;
			}
		}

		// Events with neither the keyboard source nor source 0 go to the superclass, as do
		// unhandled actions.
		return super.onKey(v, keyCode, event);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.O)
	public boolean onCapturedPointerEvent(MotionEvent event)
	{
		int buttonState = event.getButtonState();

		// BUTTON_BACK is sent as BUTTON_SECONDARY, so PRIMARY|BACK arrives as PRIMARY|SECONDARY.
		// Captured events carry relative motion, hence the true flag.
		if ((buttonState & MotionEvent.BUTTON_BACK) != 0)
		{
			buttonState &= ~MotionEvent.BUTTON_BACK;
			buttonState |= MotionEvent.BUTTON_SECONDARY;
		}

		SDLActivity.onNativeMouse( buttonState, event.getActionMasked(), event.getX(), event.getY(), true);
		return true;
	}

}
}
