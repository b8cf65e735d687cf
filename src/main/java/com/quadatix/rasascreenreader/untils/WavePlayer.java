/*
 * Plays an in-memory WAV or raw PCM byte array through a streaming AudioTrack, one clip at a time.
 * When a RIFF header is present, play reads the sample rate, channel layout and sample width from
 * it and finds the span of sample bytes, then writes that span and sets a frame marker at its end.
 * Reaching the marker stops and releases the track and then fires the end listeners.
 */
package com.quadatix.rasascreenreader.untils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WavePlayer {
	
	private AudioTrack player;
	private boolean isPlaying = false;
	/**
	 * Starts at 0.0f and is applied only when play builds a track, so SetVolume must be called
	 * before play to be heard.
	 */
	private float gVolume = 0.0f;

	/**
	 * These lists are iterated directly while firing, so a listener must not add or remove
	 * listeners from inside its callback.
	 */
	private final List<OnStartPlayListener> startPlayListeners = new ArrayList<>();
	private final List<OnEndPlayListener> endPlayListeners = new ArrayList<>();
	
	public interface OnEndPlayListener {
		void onEndPlay();
	}
	
	public interface OnStartPlayListener {
		void onStartPlay();
	}

	public void play(final byte[] ab) {
		// A clip that is still playing is stopped and released before the new track is built.
		if (player != null) {
			stop();
		}

		// Defaults used when the data has no valid RIFF/WAVE header: 16 kHz, mono, 16-bit PCM
		int headerSize = 44;
		int detectedSampleRate = 16000;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int dataEnd = ab.length;

		try {
			if (ab.length >= 44) {
				ByteBuffer buffer = ByteBuffer.wrap(ab);
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				String riff = new String(ab, 0, 4);
				String wave = new String(ab, 8, 4);

				if (riff.equals("RIFF") && wave.equals("WAVE")) {
					// Standard PCM header layout: the skipped short at offset 20 is the format
					// code, followed by channels at 22, sample rate at 24 and bits per sample at
					// 34.
					buffer.position(20);
					buffer.getShort();
					short numChannels = buffer.getShort();
					detectedSampleRate = buffer.getInt();

					buffer.position(34);
					short bitsPerSample = buffer.getShort();

					if (numChannels == 1) {
						channelConfig = AudioFormat.CHANNEL_OUT_MONO;
					} else {
						channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
					}

					if (bitsPerSample == 8) {
						audioFormat = AudioFormat.ENCODING_PCM_8BIT;
					} else {
						audioFormat = AudioFormat.ENCODING_PCM_16BIT;
					}

					// Find the "data" chunk; PCM samples start right after its size field
					for (int i = 12; i < ab.length - 8; i++) {
						String chunkName = new String(ab, i, 4);
						if (chunkName.equals("data")) {
							buffer.position(i + 4);
							long dataSize = buffer.getInt() & 0xFFFFFFFFL;
							// The size is read unsigned, and a size larger than the array leaves
							// dataEnd at ab.length. Example: a data tag at 36 with size 1000 in a
							// 1044-byte array plays bytes 44 to 1044.
							if (i + 8 + dataSize <= ab.length) {
								dataEnd = (int) (i + 8 + dataSize);
							}
							headerSize = i + 8;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int bufferSize = AudioTrack.getMinBufferSize(detectedSampleRate, channelConfig, audioFormat);

		try {
			player = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					detectedSampleRate,
					channelConfig,
					audioFormat,
					bufferSize,
					AudioTrack.MODE_STREAM
			);

			player.setVolume(gVolume);
			for (OnStartPlayListener listener : startPlayListeners) listener.onStartPlay();

			isPlaying = true;
			player.play();
			player.write(ab, headerSize, dataEnd - headerSize);

			// Example: stereo 16-bit audio with 1000 sample bytes gives 4 bytes per frame and a
			// marker at frame 250.
			int bytesPerSample = (audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1;
			int channelCount = (channelConfig == AudioFormat.CHANNEL_OUT_STEREO) ? 2 : 1;
			int bytesPerFrame = bytesPerSample * channelCount;
			int totalFrames = (dataEnd - headerSize) / bytesPerFrame;

			player.setNotificationMarkerPosition(totalFrames);
			player.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioTrack audioTrack) { }

				@Override
				public void onMarkerReached(AudioTrack audioTrack) {
					WavePlayer.this.stop();
					for (OnEndPlayListener endListener : endPlayListeners) {
						endListener.onEndPlay();
					}
				}
			});

		} catch (Exception e) {
			// Failure also notifies the end listeners, so a caller waiting for onEndPlay still
			// gets it.
			if (player != null) {
				player.release();
				player = null;
			}
			isPlaying = false;
			e.printStackTrace();
			for (OnEndPlayListener endListener : endPlayListeners) {
				endListener.onEndPlay();
			}
		}
	}
	
	public void stop() {
		if (player != null) {
			// If stop or release throws IllegalStateException, player stays set and isPlaying
			// stays unchanged.
			try {
				player.stop();
				player.release();
				player = null;
				isPlaying = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pause() {
		// The track is kept, but there is no resume method; the next play call releases it and
		// starts over.
		if (player != null && isPlaying) {
			player.pause();
			isPlaying = false;
		}
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	public void SetVolume(float volume) {
		gVolume = volume;
	}
	
	public void addOnStartPlayListener(OnStartPlayListener startPlayListener) {
		startPlayListeners.add(startPlayListener);
	}
	
	public void removeOnStartPlayListener(OnStartPlayListener startPlayListener) {
		startPlayListeners.remove(startPlayListener);
	}
	
	public void addOnEndPlayListener(OnEndPlayListener endPlayListener) {
		endPlayListeners.add(endPlayListener);
	}
	
	public void removeOnEndPlayListener(OnEndPlayListener endPlayListener) {
		endPlayListeners.remove(endPlayListener);
	}
}
