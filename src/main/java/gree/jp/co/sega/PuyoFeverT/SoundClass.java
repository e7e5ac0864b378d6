/*
 * Runs one shared background loop that calls exe2 on the set WrapperSound about every 24 ms until
 * isEnd is set, then ends.
 */
package gree.jp.co.sega.PuyoFeverT;

class SoundClass extends Thread
{
	private static SoundClass instance = null;

	private Thread thread = null;

	volatile boolean isStart = false;
	volatile boolean isEnd = false;

	private WrapperSound wSound = null;

	public SoundClass()
	{
	}

	static SoundClass getInstance()
	{
		if  (instance == null)
		{
			instance = new SoundClass();
		}
		return instance;
	}

	public void setSound(WrapperSound ws)
	{
		wSound = ws;
	}

	@Override
	public void start()
	{
		isEnd = false;

		if (thread == null)
			thread = new Thread(this);
		// isStart blocks a second start while the loop is starting or running.
		if (!isStart) {
			isStart = true;
			thread.start();
		}
	}

	@Override
	public void run()
	{
		Runtime.getRuntime().gc();

		isStart = true;
		while (isStart)
		{
			if (!isEnd)
			{
				isStart = true;

				// サウンドデータの再生処理
				try
				{
					// Exceptions from exe2 are swallowed so a single failure does not end the
					// loop.
					if (wSound != null)
						wSound.exe2();
				}
				catch(Exception e)
				{
				}

				try
				{
					Thread.sleep(24);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				isStart = false;
				break;
			}
		}
		// Clearing thread lets the next start build a new Thread, since a finished Thread cannot
		// be started again.
		thread = null;
	}
}
