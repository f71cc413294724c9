/*
 * A config file editor that finds the line keyed vga and sets its extension to none, cirrus, vbe
 * or voodoo for the adapter names VGA Simple, Cirrus, VESA VBE and Voodoo Banshee; any other name
 * leaves the line unchanged.
 */
package app.lanmetec.config;

public class VideoOption extends LanmetecConfig.ConfigFileEditor
{	
	public final String adapterName;
	
	public VideoOption(LanmetecConfig config, String name)
	{
		config.super();
		adapterName = name;
	}
	
	@Override
	public boolean matches(String line)
	{
		String key = getKey(line);
		return ( key != null && key.equals("vga") );
	}
	
	@Override
	public String rewrite(String line)
	{
		if( adapterName.equals("VGA Simple") )
			line = set(line, "extension", "none");
		if( adapterName.equals("Cirrus") )
			line = set(line, "extension", "cirrus");
		if( adapterName.equals("VESA VBE") )
			line = set(line, "extension", "vbe");
		if( adapterName.equals("Voodoo Banshee") )
			line = set(line, "extension", "voodoo");
		return line;
	}
}
