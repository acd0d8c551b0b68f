package start;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;

/** Runs a class in Robolectric as the cheap build: its own manifest and resource package (made by build/resources.sh). */
public class CheapRunner extends AppRunner
{
	public CheapRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties()
	{
		Properties properties = new Properties();
		try (InputStream in = CheapRunner.class.getClassLoader().getResourceAsStream("cheap.properties"))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
