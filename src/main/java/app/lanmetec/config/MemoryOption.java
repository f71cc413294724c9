/*
 * A config file editor that finds the line keyed memory and sets both its guest and host values to
 * the same given memory value.
 */
package app.lanmetec.config;

public class MemoryOption extends LanmetecConfig.ConfigFileEditor
{
	public final String memoryValue;
	
	public MemoryOption(LanmetecConfig config, String mem)
	{
		config.super();
		memoryValue = mem;
	}
	
	@Override
	public boolean matches(String line)
	{
		String param = getKey(line);
		return ( param != null && param.equals("memory") );
	}

	@Override
	public String rewrite(String line)
	{
		line = set(line, "guest", memoryValue);
		line = set(line, "host", memoryValue);
		return line;
	}
}
