package start;

import android.app.Activity;

import com.privalio.taxipickup.cheap.CheapCabsEstimatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Starts the cheap build as a person would, and prints the screen it lands on. */
@RunWith(CheapRunner.class)
public class StartCheap
{
	@Test
	public void start() throws Exception
	{
		Host.setUp(true);
		try
		{
			Activity screen = Host.launch(CheapCabsEstimatorActivity.class);
			System.out.println(Host.describe(screen));
		}
		finally
		{
			Host.tearDown();
		}
	}
}
