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
		String param = getOptionName(line);
		return ( param != null && param.equals("memory") );
	}

	@Override
	public String modifyLine(String line)
	{
		// Guest and host memory are set to the same value.
		line = replaceValue(line, "guest", memoryValue);
		line = replaceValue(line, "host", memoryValue);
		return line;
	}
}
