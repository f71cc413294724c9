package app.sdl.settings;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's settings: a properties file in the files directory. Until the file exists, load reads
 * the default file beside it, or starts empty; every put saves the file at once.
 */
public class SettingsStore
{
	public Properties properties;

	public String filePath;

	public String defaultFilePath;

	public SettingsStore(Context context, String fileName, String defaultFileName)
	{
		filePath = new File(context.getFilesDir(), fileName).getAbsolutePath();
		defaultFilePath = new File(context.getFilesDir(), defaultFileName).getAbsolutePath();
	}

	public void load()
	{
		properties = new Properties();

		File file = new File(filePath);
		if (!file.exists())
		{
			file = new File(defaultFilePath);
		}
		if (!file.exists())
		{
			return;
		}

		try (InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			Log.w("SettingsStore", "cannot read " + file, e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value)
	{
		if (properties == null)
		{
			load();
		}

		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.setProperty(key, value);
		}

		try (OutputStream out = new FileOutputStream(filePath))
		{
			properties.store(out, null);
		}
		catch (IOException e)
		{
			Log.w("SettingsStore", "cannot write " + filePath, e);
		}
	}
}
