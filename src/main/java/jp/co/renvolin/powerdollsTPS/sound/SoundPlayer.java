/*
 * Plays sounds on four channels, each with its own MediaPlayer: channel 0 carries BGM, which can
 * loop from a per-track start point, and channels 1 to 3 carry effects. queuePlay and queueBgm
 * only record requests. A SoundUpdateTask thread calls playPending every 50 ms, which loads the
 * raw resource, replaces or rewinds the channel's player, applies the channel volume and starts
 * it. start must run first, because it fills the per-channel arrays and creates the listeners that
 * playPending reads. pause and stopAll release players and end the thread, and resume requeues a
 * looping BGM and starts a new thread.
 */
package jp.co.renvolin.powerdollsTPS.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;

public final class SoundPlayer {
	/**
	 * Indexed by channel; a resource name is this prefix plus a suffix, so channel 1 with id 2
	 * gives "se2" and channel 0 with id 3 gives "bgm3".
	 */
	private static final String[] typePrefixes ={"bgm", "se","se", "isis"};	
	/**
	 * Maps a channel 1 id to its suffix, for example id 5 to "16"; ids outside 0 to 7 throw inside
	 * playPending's try and the request is dropped.
	 */
	private static final String[] channel1Suffixes = new String[]{"0","1","2","3","4","16","22","7"};
	/**
	 * Maps a channel 2 id to its suffix, so id 0 loads "se5"; ids 0 to 15 are valid.
	 */
	private static final String[] channel2Suffixes = new String[]{"5","6","7","8","9","10","11","12","13","14","15","17","18","19","20","21"};
	// 各チャンネルの再生中のSEのID。なにも再生してないときは-1
	private int[] playingIds = new int[4];
	/**
	 * Per-channel level passed to MediaPlayer.setVolume for both sides, applied to each player
	 * playPending starts.
	 */
	private float[] volumes = new float[4];
	// 次に再生するSEのID
	private int[] pendingIds = new int[4];
	// 各チャンネルが再生中のBGMはループするか
	private boolean[] loops = new boolean[4];
	// -1以外のとき、チャンネルが再生中なら再生要求を無視する
	private int[] pendingStops = new int[4];
	// 各チャンネルのMediaPlayer
	private MediaPlayer[] players = new MediaPlayer[4];
	
	// BGMごとのループ開始位置(ミリ秒)
	private int[] loopPoints = {4003,1913,28904,4003,14008,1297,24005,56615,1930};
	/**
	 * One listener per channel, reused across players; playPending updates it before attaching it
	 * to each new player.
	 */
	private LoopCompletionListener[] listeners = new LoopCompletionListener[4];
	
	private boolean paused;
	private Thread updateThread;

	/**
	 * Read by SoundUpdateTask on every pass; pause and stopAll set it to end the loop, and start
	 * and resume clear it before launching a new thread.
	 */
	boolean stopThread;

	public final void start()
	{
		for ( int i = 0; i < 4; i++ ) {
			this.playingIds[i] = -1;
			this.volumes[i] = 0;
			this.pendingIds[i] = -1;
			this.loops[i] = false;
			this.players[i] = null;
			this.listeners[i] = new LoopCompletionListener(this);
			this.pendingStops[i] = -1;
		}
		
		paused = false;

		stopThread = false;
		// The arrays are filled before the thread starts, because playPending reads them on every
		// tick.
		updateThread = new Thread(new SoundUpdateTask(this));
		updateThread.start();
	}

	// 番号で指定されたサウンドチャンネルのサウンドを止める
	// 引数;
	//		channel サウンドのチャンネル。0はBGM。　１～3までがSE
	public final void stopChannel( int channel )
	{
		if ( playingIds[ channel ] != -1 ) 
		{
			try
			{
				// MediaPlayer#stopが呼ばれた時に発生する可能性があるイベントを解除
				players[ channel ].setOnCompletionListener(null); 
				players[ channel ].pause();
				players[ channel ].stop();
				players[ channel ].release();
				players[ channel ] = null;
				// Setting -1 makes the next request, even for the same id, load a new player
				// instead of rewinding the released one.
				playingIds[ channel ] = -1;
			}
			catch(Exception e)
			{
				
			}
		}
	}

	// Queues a sound to play, using the specified channel for playback.
	// [arg]
	//		channel =>	Sound channel to play the sound on.
	//		id		=>	ID of the sound to play.
	public final void queuePlay( int channel, int id )
	{
		// Cancel any pending stop we might have.
		if ( pendingStops[channel] >= 0 ) 
		{
			if ( isChannelPlaying( channel ) )
				return; // Channel is still playing.
			pendingStops[channel] = -1;
		}
		
		// Only the latest request per channel survives: a second call before the next tick
		// overwrites this id.
		pendingIds[channel] = id;
		// Effects queued here never loop; only queueBgm sets the flag.
		loops[channel] = false;
		return;
	}

	// Queues a BGM on channel 0, optionally looping.
	public final void queueBgm( int id, boolean loop )
	{
		// Cancel any pending stop we might have.
		if ( pendingStops[0] >= 0 ) 
		{
			if ( isChannelPlaying( 0 ) )
				return; // Channel is still playing.

			pendingStops[0] = -1;
		}

		pendingIds[0] = id;
		loops[0] = loop;
	}
	
	public final void pause()
	{
		if (players != null)
		{
			for (int i = 0; i < 4; i++)
			{
				if (players[i] != null)
				{
					try
					{
						if (players[i].isPlaying())
						{
							players[i].setOnCompletionListener(null); 
							players[i].stop();
						}
					}
					catch(Exception e)
					{
						
					}

					players[i].release();
					players[i] = null;
				}
			}
		}
		
		if (updateThread != null)
		{
			stopThread = true;
			updateThread = null;
		}
		paused = true;
	}

	// チャンネルの音量を設定する。音量は volume / 3
	public final void setChannelVolume(int volume, int channel)
	{
		// Volume 3 gives 1.0f, MediaPlayer's full scale, and 1 gives about 0.33f.
		this.volumes[channel] = (float)volume / 3.0f;
		
		// A channel without a player keeps the value, and playPending applies it to the next
		// player it starts.
		if ( this.players[ channel ] != null )
			this.players[channel].setVolume(this.volumes[channel], this.volumes[channel]);

		String str = "sound Volume "+channel+"  "+volume;
		Platform.reset();
	}
	
	// 現在、何か再生中であるかを判断します
	public final boolean isChannelPlaying( int channel )
	{
		return players[channel].isPlaying();
	}
	
	// 一時停止から復帰し、ループ中だったBGMを再開する
	public final void resume()
	{				
		if(paused)
		{
			paused = false;
			if (players != null)
			{
				// The BGM id is saved before every entry is reset, because pause released all
				// players and playPending must load new ones.
				int bgmId = playingIds[0];
				for(int i = 0; i < 4; i++)
				{
					this.playingIds[i] = -1;
				}

				// Only a looping BGM comes back; one-shot BGM and effects are not replayed.
				if (bgmId >= 0 )
				{
					if (loops[0]) 
					{
						queueBgm(bgmId, true);
					} 
				}
			}
			
			// pause nulled the thread, so a new SoundUpdateTask starts here; stopThread is cleared
			// first, or the new loop would exit at once.
			if (updateThread == null)
			{
				stopThread = false;
				updateThread = new Thread(new SoundUpdateTask(this));
				updateThread.start();
			}
		}
	}

	// Plays some pending sound(s) which were set with queuePlay and queueBgm.
	public final void playPending() 
	{
		for ( int ch = 0; ch < 4; ch++ ) 
		{
			// Any pending?
			if ( pendingIds[ch] != -1 ) 
			{
				final int id = pendingIds[ch];

{
String str = "sound Play In "+ch+"  "+id+" :  "+playingIds[ch];
Platform.reset();
}
				// Is this sound already playing? A BGM that has finished is started again below.
				if ( playingIds[ch] == id && ch==0 && players[ch].isPlaying() ) 
				{
					pendingIds[ch] = -1;
					continue;
				}
				else  if(playingIds[ch] != id)
				{				
					try
					{
						// Any earlier player is released, also one whose start failed.
						if (players[ch] != null)
						{
							players[ch].setOnCompletionListener(null); 
							players[ch].stop();
							players[ch].release();
						}
					}
					catch(Exception e)
					{
						{
							String str = "sound Play Stop error "+e.toString();
							Platform.reset();
						}
					}

					int resId = 0;
					try
					{
						final Context context = Platform.getContext();
						Resources res = context.getResources();
						// Channels 1 and 2 map the id through their suffix table, while channels 0
						// and 3 append the id itself.
						if (ch == 1)
						{
							resId = res.getIdentifier(typePrefixes[ch] + channel1Suffixes[id], "raw", context.getPackageName());
						}
						else if (ch == 2)
						{
							resId = res.getIdentifier(typePrefixes[ch] + channel2Suffixes[id], "raw", context.getPackageName());
						}
						else
						{
							resId = res.getIdentifier(typePrefixes[ch] + id, "raw", context.getPackageName());
						}
						
						// MediaPlayer.create returns a prepared player or null; with null the next
						// call throws and the catch drops the request.
						players[ch] = MediaPlayer.create(context, resId);						
						
						listeners[ch].setSoundId(id);
						players[ch].setOnCompletionListener(listeners[ch]);
					}
					catch(Exception e)
					{
				{
					String str = "sound Play Load error "+e.toString();
					Platform.reset();

					str = "sound Play Load error "+id+"   ch:"+ch;
					Platform.reset();
				}

						// A sound that can't be loaded is dropped, not retried. Later channels are
						// skipped for this tick.
						pendingIds[ch] = -1;
						return;
					}
					
					// For BGM id 2 with looping on, each completion restarts at 28904 ms; channels
					// 1 to 3 never set loopStart, so it stays 0.
					if ( loops[ch] == true  ) 
					{
						listeners[ch].setLooping(true);
						if (ch==0)
							listeners[ch].setLoopStart(loopPoints[id]);
					} 
					else 
					{
						listeners[ch].setLooping(false);
					}
				}
				else
				{
					try
					{
						// A player that is still playing must be stopped and prepared again before
						// it can restart, while a finished one only needs the seek back to 0.
						if (players[ch].isPlaying())
						{
							players[ch].stop();
							players[ch].prepare();
						}
if ( players[ch] != null) {
	players[ch].seekTo(0);
}
					}
					catch(Exception e)
					{
				{
					String str = "sound Play Load error "+e.toString();
					Platform.reset();
				}
						// On failure the rest of this tick is skipped and pendingIds is left set,
						// so the request is retried on the next tick.
						return;
					}
				}

				try
				{
					// Volume is set before start so a new player starts at the channel's level.
					players[ch].setVolume(volumes[ch], volumes[ch]);
					players[ch].start();
					// playingIds changes only when start succeeds; otherwise it keeps its old
					// value.
					playingIds[ch] = id;
				{
					String str = "sound Play "+ch+"  "+id;
					Platform.reset();
				}
				}
				catch(Exception e)
				{
					{
						String str = "sound Play error "+e.toString();
						Platform.reset();
					}
				}

				// The request is cleared whether or not start succeeded; only a load failure
				// clears it earlier.
				pendingIds[ch] = -1;
			}
		}
	}
	
	// Stop all playing sounds.
	public final void stopAll()
	{
		if (players != null)
		{
			// While paused, pause has already released every player, so this loop is skipped and
			// playingIds keeps the BGM id that resume reads.
			if (!paused)
			{
				int i = 0;
				for (i = 0; i < 4; i++)
				{
					if (players[i] != null)
					{
						try
						{	
							if (players[i].isPlaying())
							{
								players[i].setOnCompletionListener(null); 
								players[i].stop();
							}
						}
						catch(Exception e)
						{
						
						}
					
						// release runs even when stop throws, so each player is freed and its slot
						// nulled.
						players[i].release();
						players[i] = null;
					}                        
				    // Resetting every channel makes the next request for any id load a new player.
				    playingIds[i] = -1;
			    }
			}
		}
		
		if (updateThread != null)
		{
			stopThread = true;
			updateThread = null;
		}
	}
}
