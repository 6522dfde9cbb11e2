/*
 * Calls its SoundPlayer's playPending about every 50 ms until stopThread is set; an exception in
 * one pass is ignored and polling continues.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public final class SoundUpdateTask implements Runnable
{
	final SoundPlayer owner;

	public SoundUpdateTask(SoundPlayer p)
	{
		owner = p;
	}

	@Override
	public final void run() 
	{
		while(!owner.stopThread)
		{
			try
			{
				Thread.yield();
				Thread.sleep(50);
				owner.playPending();
			}
			catch(Exception e)
			{
				
			}
		}
	}

}
