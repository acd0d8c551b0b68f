package start;

import android.app.Activity;

import com.privalio.taxipickup.online.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Starts the online build as a person would, and prints the screen it lands on. */
@RunWith(AppRunner.class)
public class StartOnline
{
	@Test
	public void start() throws Exception
	{
		Host.setUp(true);
		try
		{
			Host.launch(SplashActivity.class);
			Activity screen = Host.follow();
			System.out.println(Host.describe(screen));
		}
		finally
		{
			Host.tearDown();
		}
	}
}
