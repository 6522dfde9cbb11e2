/*
 * Restarts a finished MediaPlayer at a stored offset when looping is on; SoundPlayer sets its id,
 * loop flag and start point before attaching it to each new player.
 */
package jp.co.renvolin.powerdollsTPS.sound;

import android.media.MediaPlayer;

final class LoopCompletionListener implements MediaPlayer.OnCompletionListener 
{	
	private int soundId;
	private boolean looping;
	private int loopStart;
	final SoundPlayer owner;

	public LoopCompletionListener(SoundPlayer p)
	{
		owner = p;
		soundId = 0;
		looping = false;
		loopStart = 0;
	}
	
	public final void setSoundId(int soundId)
	{
		this.soundId = soundId;
	}
	
	public final void setLooping(boolean looping)
	{
		this.looping = looping;
	}
	
	public final void setLoopStart(int loopStart)
	{
		// Negative offsets are clamped, so -5 becomes 0 and seekTo never gets a negative position.
		loopStart = Math.max(0, loopStart);
		this.loopStart = loopStart;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) 
	{
		if(looping){
			mp.seekTo(loopStart);
			mp.start();
		}
	}
}
