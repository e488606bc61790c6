/*
 * Declares the operations a media player offers: attaching a surface and a source, transport
 * control, volume, speed, looping, and querying position and duration.
 */
package app.playback;

import media.MediaSource;

import surface.PlaybackSurface;

public interface PlaybackController {

	void setSurface(PlaybackSurface surface);

	void setDataSource(MediaSource url);

	void setLooping(boolean looping);

	void setVolume(float left, float right);

	void seekTo(int millis);

	void setSpeed(float speed);

	void pause();

	void resume();

	void stop();

	void start();

	void reset();

	void release();

	/**
	 * Returns a boxed Integer, so callers must allow for a null result.
	 */
	Integer getPosition();

	Integer getDuration();

	boolean isPlaying();

	boolean isLooping();

}
