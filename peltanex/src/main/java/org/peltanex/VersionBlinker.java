/*
 * Loops until kill clears the volatile flag, switching the version label between blank and the
 * text and mode given to set; in download mode it also mirrors download progress into the bar and
 * okay button.
 */
package org.peltanex;

public class VersionBlinker implements Runnable{

	private volatile boolean isRunning = false;
	private boolean pbCallBack = false;
	private String text = "";
	private String mode = "warning";
	private int count = 0;
	private int countMax = 1;
	private boolean on = true;

	public void run() {
		isRunning = true;
		while (isRunning) {
			count++;
			if (count >= countMax) {
				count = 0;
				on = !on;
			}
			if (pbCallBack && (Internet.downloadPBar != null)) {
				Internet.downloadPBar.setValue((int)Internet.updateDownload.getProgress());
				Internet.okay.setEnabled((Internet.updateDownload.getStatus() == Download.COMPLETE));
				if (Internet.updateDownload.getStatus() == Download.COMPLETE) text = "(update downloaded, waiting decision)";
			}
			if (on) {
				PeltaNex.setVersionLabel("", "   ");
			} else {
				PeltaNex.setVersionLabel(mode, text);				
			}				
			try {
				// With countMax 1 the loop sleeps 500 ms and toggles on every pass. With 50 it
				// sleeps 10 ms and toggles every 50 passes, so the blink stays near 500 ms while
				// progress refreshes fifty times as often.
				Thread.sleep(500/countMax);
			} catch (InterruptedException e) {
			}
		}
	}

	public void set(String text, String mode, boolean pbCallBack) {
		this.text = text;
		this.mode = mode;
		this.pbCallBack = pbCallBack;
		if (pbCallBack) {
			countMax = 50;
		} else countMax = 1;
	}
	
	public void kill() {
		isRunning = false;
	}
	
}
