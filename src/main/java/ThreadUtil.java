public class ThreadUtil
{
	/**
	 * make the current thread sleep, catching any InterruptedException
	 * @param milliseconds 
	 */
	public static void sleep(int milliseconds)
	{
		// An interrupt only ends the sleep early; the exception is swallowed, so callers cannot
		// tell it was interrupted.
		try
		{
			Thread.sleep(milliseconds);
		} catch (InterruptedException e)
		{
		}
	}
}
