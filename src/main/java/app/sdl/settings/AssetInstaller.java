package app.sdl.settings;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies assets out of the app: a plain asset as a file, a "*.zip" asset unpacked (entries keep
 * their folders), an asset folder whole. The app version, the ABI and the files of the last
 * install are kept in RECORD_FILE in the files directory.
 */
public class AssetInstaller
{
	public static final String RECORD_FILE = "installed_assets.txt";

	public final Context context;

	public final String version;

	// where installFile, and install without installExternal, put the assets
	public String destDir;

	// false: a file already there is first renamed aside (name.old, name.old2, ...)
	public boolean equalAssets = true;

	// install puts the assets into the external files directory
	public boolean installExternal;

	// the ABI differs from the one of the last install, or there was none
	public boolean abiChanged;

	public String installedVersion;

	public LinkedHashSet<String> installedFiles = new LinkedHashSet<String>();

	public AssetInstaller(Context context, String version) throws IOException
	{
		this.context = context;
		this.version = version;
		destDir = context.getFilesDir().getAbsolutePath();

		String installedAbi = null;
		File record = new File(context.getFilesDir(), RECORD_FILE);
		if (record.exists())
		{
			try (BufferedReader reader = new BufferedReader(new FileReader(record)))
			{
				installedVersion = reader.readLine();
				installedAbi = reader.readLine();
				// the files of an older version's install are not checked any more
				String path;
				while (version.equals(installedVersion) && (path = reader.readLine()) != null)
				{
					installedFiles.add(path);
				}
			}
		}
		abiChanged = !Build.CPU_ABI.equals(installedAbi);
	}

	public boolean isNewVersion()
	{
		return !version.equals(installedVersion);
	}

	public boolean hasMissingAssets()
	{
		for (String path : installedFiles)
		{
			if (!new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}

	public void installFile(String name)
	{
		install(name, new File(destDir));
		record();
	}

	public void install(String[] names)
	{
		File dir = installExternal ? context.getExternalFilesDir(null) : new File(destDir);
		for (String name : names)
		{
			install(name, dir);
		}
		record();
	}

	/**
	 * Failures end the install with an unchecked exception that names the asset.
	 */
	public void install(String name, File dir)
	{
		try
		{
			installAsset(name, dir);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot install " + name + ": " + e.getMessage(), e);
		}
	}

	public void installAsset(String name, File dir) throws IOException
	{
		String fileName = new File(name).getName();
		String[] children = context.getAssets().list(name);

		if (children != null && children.length > 0)
		{
			for (String child : children)
			{
				installAsset(name + "/" + child, new File(dir, fileName));
			}
		}
		else if (name.endsWith(".zip"))
		{
			try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(name)))
			{
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null)
				{
					if (!entry.isDirectory())
					{
						copy(zip, new File(dir, entry.getName()));
					}
				}
			}
		}
		else
		{
			try (InputStream in = context.getAssets().open(name))
			{
				copy(in, new File(dir, fileName));
			}
		}
	}

	public void copy(InputStream in, File target) throws IOException
	{
		if (target.exists() && !equalAssets)
		{
			File aside = new File(target.getPath() + ".old");
			for (int n = 2; aside.exists(); n++)
			{
				aside = new File(target.getPath() + ".old" + n);
			}
			if (!target.renameTo(aside))
			{
				throw new IOException("cannot rename " + target);
			}
		}

		target.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		installedFiles.add(target.getAbsolutePath());
	}

	/**
	 * Keeps this version, the ABI and every installed file as the last install.
	 */
	public void record()
	{
		installedVersion = version;
		try (Writer writer = new FileWriter(new File(context.getFilesDir(), RECORD_FILE)))
		{
			writer.write(version + "\n" + Build.CPU_ABI + "\n");
			for (String path : installedFiles)
			{
				writer.write(path + "\n");
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Cannot record the install: " + e.getMessage(), e);
		}
	}
}
