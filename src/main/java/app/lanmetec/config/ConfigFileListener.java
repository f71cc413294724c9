package app.lanmetec.config;

import java.io.File;

import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.Lbochs;

/**
 * Listener of the "change config" picker: the chosen file becomes the config from the next start
 * on.
 */
public class ConfigFileListener implements FilePicker.FileSelectedListener
{
	public final Lbochs lbochs;
	
	public ConfigFileListener(Lbochs _lbochs)
	{
		lbochs = _lbochs;
	}
	
	@Override
	public void onFileSelected(File file)
	{
		lbochs.saveConfigFile(file.getAbsolutePath());
		lbochs.pendingRefresh = true;
	}
}
