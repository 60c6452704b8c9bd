package com.rallalia.mobappcreator.FlyMediaPlayer;

/**
 * Time and progress conversions for the player's labels and seek bar.
 */
public class Utilities {

	// Milliseconds to a timer label: "h:mm:ss", or "m:ss" under an hour
	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString;

		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		if (hours > 0) {
			finalTimerString = hours + ":";
		}
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}
		if (hours > 0 && minutes < 10) {
			finalTimerString = finalTimerString + "0";
		}
		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		return finalTimerString;
	}

	// Played part as a percentage (0-100) of the total duration
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		// streams (radio) have no duration
		if (totalDuration <= 0) {
			return 0;
		}
		return (int) (currentDuration * 100 / totalDuration);
	}

	// Seek bar progress (0-100) to a position in milliseconds
	public int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}
}
