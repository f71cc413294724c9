package app.lanmetec.config;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Pins a home-screen shortcut that starts Lbochs with its own config file, CPU level, name and
 * icon, passed as the extras Lbochs reads on a shortcut launch.
 */
public class ShortcutCreator implements Runnable
{
	public final Lbochs lbochs;
	public final String cpu;
	public final String cfgPath;
	public final String name;
	public final Bitmap icon;
	public final String iconPath;
	
	public ShortcutCreator(Lbochs _lbochs, String _cpu, String _cfgPath, String _name, Bitmap _icon, String _iconPath)
	{
		lbochs = _lbochs;
		cpu = _cpu;
		cfgPath = _cfgPath;
		name = _name;
		icon = _icon;
		iconPath = _iconPath;
	}
	
	@Override
	public void run()
	{
		// Without a chosen image the CPU level's icon is used, and its resource id is passed in
		// digits, as getNotificationBitmap expects.
		int iconRes = iconForCpu(cpu);
		Intent intent = new Intent(lbochs, Lbochs.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("shortcut", true);
		intent.putExtra("cfgFilePath", cfgPath);
		intent.putExtra("CPU", cpu);
		intent.putExtra("appName", name);
		intent.putExtra("shortcutIconPath", icon != null ? iconPath : Integer.toString(iconRes));
		
		// Pinning asks ShortcutManager, which offers it from API 26 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutInfo info = new ShortcutInfo.Builder(lbochs, name)
					.setShortLabel(name)
					.setIcon(icon != null ? Icon.createWithBitmap(icon) : Icon.createWithResource(lbochs, iconRes))
					.setIntent(intent)
					.build();
			lbochs.getSystemService(ShortcutManager.class).requestPinShortcut(info, null);
		}
	}
	
	/**
	 * The same icons the shortcut dialog shows for each CPU level.
	 */
	public int iconForCpu(String cpu)
	{
		if (cpu.equals("386")) {
			return R.drawable.icon386;
		}
		else if (cpu.equals("486")) {
			return R.drawable.icon486;
		}
		else if (cpu.equals("586")) {
			return R.drawable.icon586;
		}
		else if (cpu.equals("686X64")) {
			return R.drawable.icon686x64;
		}
		else {
			return R.drawable.icon686;
		}
	}
}
