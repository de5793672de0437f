/*
 * Records microphone audio as AAC into an .m4a file in the app's private files directory and
 * returns it as a BaseVoiceMsg. startRecording builds a recorder only when none exists and
 * stopRecording releases it, so calls must alternate: start, then stop.
 */
package ch.itrust.pareto.baselibrary;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.IOException;

public class BaseRecorder {
	protected MediaRecorder recorder;
	protected String tmpFilePath = null;
	private Activity myActivity;

	public boolean isRecording;

	public BaseRecorder(Activity activity) {
		this.myActivity = activity;
		this.isRecording = false;
	}
	/**
	 * Builds the same kind of path as setTmpFilePath without storing it; the base name is the MD5
	 * of the current time in milliseconds.
	 */
	protected String getTmpFileUrl() {
		Long tsLong = System.currentTimeMillis();
		String timestamp = tsLong.toString();
		String fileNameBase = BaseUtil.md5(timestamp);
		
		String fileName = myActivity.getFilesDir().toString() + "/" + fileNameBase + ".m4a";
		
		return fileName;
	}

	protected void setTmpFilePath() {
		Long tsLong = System.currentTimeMillis();
		String timestamp = tsLong.toString();
		String fileNameBase = BaseUtil.md5(timestamp);
		
		tmpFilePath = myActivity.getFilesDir().toString() + "/" + fileNameBase + ".m4a";
	}

	public void startRecording() {
		if (recorder == null) {
			setTmpFilePath();

			recorder = new MediaRecorder();

			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(tmpFilePath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC) ;

			try {
				recorder.prepare();
			} catch (IOException e) {
				recorder.release();
				recorder = null;
				return;
			} 
			recorder.start();
			isRecording = true;
		}
	}

	public BaseVoiceMsg stopRecording() {
		boolean dataRecorded = false;

		try {
			// stop throws RuntimeException when no valid audio was captured, as when it follows
			// start at once; in that case null is returned.
			recorder.stop();
			dataRecorded = true;
		} catch (RuntimeException e) { }

		recorder.release();
		recorder = null;
		isRecording = false;

		if (dataRecorded) {
			return new BaseVoiceMsg(tmpFilePath);
		}

		return null;
	}
}
