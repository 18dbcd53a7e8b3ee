/*
 * Adapts Android's MediaController to a cast session, so the gallery's play, pause, seek and
 * progress bar work on the receiver. Each MediaPlayerControl call is passed to a static method of
 * CastActivity. The answers that cast cannot supply are fixed: there is no buffering figure and no
 * audio session, and pause and seeking are always allowed.
 */
package com.bravazo.flickfolio;

import android.widget.MediaController;

/**
 * Lets the gallery's MediaController drive the video playing on the cast receiver: every call goes
 * to CastActivity's remote player.
 */
public class CastMediaPlayer implements MediaController.MediaPlayerControl
{
	/** The controller shows over activity's gallery; the state it shows is the receiver's. */
	public CastMediaPlayer(GalleryActivity activity)
	{
	}

	@Override
	public void start()
	{
		CastActivity.castPlay();
	}

	@Override
	public void pause()
	{
		CastActivity.castPause();
	}

	/**
	 * MediaController reads this as milliseconds, so the receiver's long duration is narrowed to
	 * int.
	 */
	@Override
	public int getDuration()
	{
		return (int) CastActivity.getDuration();
	}

	/**
	 * The position is narrowed the same way as the duration, so the progress bar and the time
	 * labels share one scale.
	 */
	@Override
	public int getCurrentPosition()
	{
		return (int) CastActivity.getStreamPosition();
	}

	@Override
	public void seekTo(int pos)
	{
		CastActivity.seek(pos);
	}

	@Override
	public boolean isPlaying()
	{
		return CastActivity.isPlaying();
	}

	/**
	 * Always 0, so the controller draws no secondary buffering bar.
	 */
	@Override
	public int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	/**
	 * Always 0: audio plays on the receiver, so there is no local session to report.
	 */
	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
}
