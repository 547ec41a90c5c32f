/*
 * Plays an in-memory sound one at a time by writing its bytes to a temporary cache file and
 * handing that file's path to a MediaPlayer. The fields mediaPlayer, playing and tempFile together
 * describe the current sound. release clears all three, and every ending path calls it: a stop, a
 * natural end or a failed start. Starting always stops the previous sound first, so the listener
 * gets onAudioStop for the old sound before onAudioStart for the new one.
 */
package com.fenlador.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a sound held in memory (an mp3 read from the database) with the system media player,
 * through a temporary file in the cache folder, and tells its listener when the sound starts,
 * is stopped, or plays to its end.
 */
public class AudioPlayer {

	/**
	 * This is a non-static inner class, so creating one needs an enclosing player, as in
	 * player.new AudioPlayerData().
	 */
	public class AudioPlayerData {
		public byte[] data;
	}

	public interface AudioPlayerListener {
		void onAudioStart(AudioPlayer player, AudioPlayerData content);
		void onAudioStop(AudioPlayer player, AudioPlayerData content);
		void onAudioFinish(AudioPlayer player, AudioPlayerData content);
	}

	private final Context context;
	private AudioPlayerListener listener = null;
	private AudioPlayerData audio = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * The sound of the current MediaPlayer, reported to the listener on stop; it can differ from
	 * audio after a later setAudio.
	 */
	private AudioPlayerData playing = null;
	private File tempFile = null;

	public AudioPlayer(Context context) {
		this.context = context;
	}

	public void setListener(AudioPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * The sound the next startPlaying plays.
	 */
	public void setAudio(AudioPlayerData audio) {
		this.audio = audio;
	}

	public boolean isPlaying() {
		// True from a successful setup until the sound stops, reaches its end or fails to start.
		return mediaPlayer != null;
	}

	/**
	 * Stops any sound playing, then plays the current one from its start.
	 */
	public void startPlaying() {
		stopPlaying();
		if (audio == null || audio.data == null) {
			return;
		}
		// The callbacks report this captured sound even if setAudio replaces audio while it plays.
		final AudioPlayerData content = audio;
		try {
			tempFile = File.createTempFile("audio", ".mp3", context.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(content.data);
			} finally {
				fos.close();
			}
			MediaPlayer player = new MediaPlayer();
			// Stored before prepare so that release in the catch block frees this player when
			// setup fails.
			mediaPlayer = player;
			playing = content;
			player.setDataSource(tempFile.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Ignores the end of a player that has since been replaced or released, so a
					// stale completion cannot release the current sound.
					if (mp != mediaPlayer) {
						return;
					}
					release();
					if (listener != null) {
						listener.onAudioFinish(AudioPlayer.this, content);
					}
				}
			});
			// prepare blocks until the file is ready; an IOException here or earlier skips
			// onAudioStart and only logs.
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e("AudioPlayer", "Cannot play audio: " + e.getMessage());
			release();
			return;
		}
		if (listener != null) {
			listener.onAudioStart(this, content);
		}
	}

	/**
	 * Stops the sound playing, if any, and tells the listener.
	 */
	public void stopPlaying() {
		if (mediaPlayer == null) {
			return;
		}
		// stop throws IllegalStateException when the player is not in a state that allows it; the
		// error is logged and cleanup still runs.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			Log.e("AudioPlayer", "Stop failed: " + e.getMessage());
		}
		// Taken before release, because release sets playing to null.
		AudioPlayerData content = playing;
		release();
		if (listener != null) {
			listener.onAudioStop(this, content);
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playing = null;
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}
}
