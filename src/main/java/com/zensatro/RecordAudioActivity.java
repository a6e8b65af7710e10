/*
 * Records microphone audio to a temporary .m4a file, lets the user play it back, and returns the
 * file's path to the caller. recordClick toggles between starting a new recorder on a new temp
 * file and stopping it. playClick toggles between playing and pausing a player built lazily for
 * the current file. Starting a recording drops any old player so playback picks up the new file,
 * and finish releases both before setting the result.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends Activity {
	private static final String TAG = "ZensaTro.RecordAudioActivity";
	private final static boolean DEBUG = false;
	Button playButton, recordButton, doneButton;
	View progress;
	private boolean recording = false, playing = false;
	/**
	 * Set when a recording starts and cleared by cancel or a failed start; finish puts its path in
	 * the result only when it is non-null.
	 */
	File audioFile;
	int time;
	MediaRecorder recorder;
	MediaPlayer mediaPlayer;

	public void cancelClick(View view) {
		// Clearing the file first makes finish return a result with no path.
		audioFile = null;
		finish();
	}

	public void doneClick(View view) {
		finish();
	}

	@Override
	public void finish() {
		if (recorder != null) {
			// A recording still running is stopped first, so the returned file is complete.
			if (recording) {
				recorder.stop();
			}
			recorder.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		Intent data = new Intent();
		if (audioFile != null) {
			String path = audioFile.getAbsolutePath();
			data.putExtra("path", path);
		}
		// The result is RESULT_OK in every case, so a caller tells a cancel apart by the missing
		// path extra.
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_audio);
		recordButton = (Button) findViewById(R.id.recordButton);
		playButton = (Button) findViewById(R.id.playButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		progress = findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("Audio Record");
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}

	public void playClick(View view) {
		if (playing) {
			stopPlaying();
		} else {
			try {
				// The player is built only once per file; later taps restart the same player from
				// where stopPlaying left it.
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(audioFile.getAbsolutePath());
					mediaPlayer.prepare();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@SuppressWarnings("synthetic-access")
						public void onCompletion(MediaPlayer mp) {
							stopPlaying();
						}
					});
				}
				mediaPlayer.start();
				playButton.setText(R.string.stop);
				playing = true;
			} catch (Exception e) {
				// The player that failed is dropped, so the next tap builds a new one.
				mediaPlayer.release();
				mediaPlayer = null;
				e.printStackTrace();
				Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stopPlaying() {
		mediaPlayer.pause();
		// Rewinding to 1 ms means the next start plays from near the beginning; the completion
		// listener runs this too.
		mediaPlayer.seekTo(1);
		playButton.setText(R.string.play);
		playing = false;
	}

	public void recordClick(View view) {
		if (recording) {
			recording = false;
			recordButton.setText(R.string.record);
			playButton.setEnabled(true);
			doneButton.setEnabled(true);
			recorder.stop();
			// Each recording gets its own recorder, so this one is released here.
			recorder.release();
		} else {
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// 3 * 60 * 1000 = 180000 ms, a three-minute cap.
				recorder.setMaxDuration(3 * 60 * 1000); // min * sec * ms
				recorder.setAudioChannels(1);
				recorder.setAudioSamplingRate(44100);
				recorder.setAudioEncodingBitRate(96000);
				// Each recording writes a new file with a generated name in the default temp
				// directory.
				audioFile = File.createTempFile("audio", ".m4a");
				String audioPath = audioFile.getAbsolutePath();
				recorder.setOutputFile(audioPath);
				if (mediaPlayer != null) {
					// The old player was set up for the previous file, so it is dropped and the
					// next play builds one for the new file.
					mediaPlayer.release();
					mediaPlayer = null;
					playing = false;
				}
				
				try {
				    // A failed prepare is only logged; start then runs anyway, and whatever it
				    // throws goes to the outer catch.
				    recorder.prepare();
				} catch (IOException e) {
				    Log.e(TAG, "prepare() failed");
				}

				recorder.start();
				recording = true;
				recordButton.setText(R.string.stop);
				playButton.setText(R.string.play);
				// Playback is off while recording and comes back when the recording is stopped.
				playButton.setEnabled(false);
			} catch (Exception e) {
				// A failed start leaves no file to return.
				audioFile = null;
				if (recorder != null) {
					recorder.release();
				}
				e.printStackTrace();
				Toast.makeText(this, R.string.unable_to_record, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
