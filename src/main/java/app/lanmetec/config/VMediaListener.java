package app.lanmetec.config;

import java.io.File;

import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.Lbochs;

/**
 * Listener of the picker that locates a missing vMedia: the folder of the chosen file becomes the
 * working directory, and the media is mounted as setupSession mounts a found one.
 */
public class VMediaListener implements FilePicker.FileSelectedListener
{
	public final Lbochs lbochs;
	public final String vMedia;
	
	public VMediaListener(Lbochs _lbochs, String _vMedia)
	{
		lbochs = _lbochs;
		vMedia = _vMedia;
	}
	
	@Override
	public void onFileSelected(File file)
	{
		// The working directory ends in "/", so vMedia, a name relative to it, resolves there.
		String dir = file.getParentFile().getAbsolutePath() + "/";
		lbochs.settingsStore.put("workingDir", dir);
		lbochs.workingDir = dir;
		
		LanmetecConfig config = lbochs.lanmetecConfig;
		boolean onHardDisk = false;
		if( config.hasMasterDisk() )
		{
			StringBuffer buffer = new StringBuffer();
			if( config.readHardDisk(buffer, null, null) && new File(buffer.toString()).getName().equals(vMedia) )
				onHardDisk = true;
		}
		if( !onHardDisk && config.hasCdrom() )
		{
			StringBuffer buffer = new StringBuffer();
			if( !(config.readCdrom(buffer) && new File(buffer.toString()).getName().equals(vMedia)) )
				config.setCdrom(vMedia, true);
		}
	}
}
