/*
 * Six-digit HH:MM:SS countdown kept as one byte per digit in time, edited with the keypad at the
 * digit selected by currentPos. Starting copies time into originalTime. A java.util.Timer then
 * runs MyTimerTask once a second, and each run decrements the last digit with borrow through
 * changeDigit. When the display reaches 00:00:00, timerFinished cancels the task, plays the alarm,
 * and restores originalTime. The state byte is shared between the key handlers on the UI thread
 * and the task on the timer thread.
 */
package sg;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class TimerCanvas extends Canvas implements CommandListener {
	
	private static final byte RUNNING = 1;
	private static final byte PAUSED = 2;
	private static final byte ALARM = 3;

	private byte state = PAUSED;
	
	private byte[] time = new byte[] { 0, 0, 0, 0, 0, 0 };
	private byte[] originalTime = new byte[] { 0, 0, 0, 0, 0, 0 };
	/**
	 * Per-digit upper bounds, so the largest settable time is 99:59:59.
	 */
	private byte[] timeMax = new byte[] { 9, 9, 5, 9, 5, 9 };
	
	private Command resetCommand = new Command("Reset timer", Command.ITEM, 0);
	
	/**
	 * Positions 0-1 are hours, 2-3 minutes, and 4-5 seconds; the initial selection is the
	 * tens-of-seconds digit.
	 */
	private byte currentPos = 4;
	
	private SgTimer sgTimer;

	private Player player;

	private MyTimerTask timerTask;

	private Timer timer = new Timer();

	public TimerCanvas(SgTimer sgTimer) {
		this.sgTimer = sgTimer;
		addCommand(new Command("Exit", Command.EXIT, 0));
		addCommand(resetCommand);
		setCommandListener(this);
	}
	
	private static class MyTimerTask extends TimerTask {
		
		final TimerCanvas canvas;
		
		private MyTimerTask(TimerCanvas canvas) {
			this.canvas = canvas;
		}

		public void run() {
			canvas.state = RUNNING;
			
			canvas.changeDigit(false, 5);
			if ("00:00:00".equals(canvas.getCurrentTimeString())) {
				canvas.timerFinished(true);
			} else {
				canvas.repaint();
			}
		}
		
		/**
		 * Marks the canvas PAUSED while keeping the task object, so timerStart's switch can later
		 * resume it.
		 */
		public boolean cancel() {
			canvas.state = PAUSED;
			return super.cancel();
		}
		
		public byte getState() {
			return canvas.state;
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
		case Command.OK:
			break;
		case Command.EXIT:
			sgTimer.quitApp();
			break;
		// The reset command is ITEM type and lands here, stopping the countdown without an alarm
		// and restoring the original time.
		default:
			timerFinished(false);
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		System.out.println(new StringBuffer("keyPressed(").append(keyCode).append("), state: ").append(state).toString());
		// While the alarm is sounding, any key only silences it.
		if (state == ALARM) {
			stopAlarm();
			return;
		}
		switch (keyCode) {
		// Each negative key code shares its action with the numeric key listed beside it.
		case KEY_NUM5:
		case -5:
			timerStart();
			break;
		case -4:
		case KEY_NUM6:
			changeCurrentPos(true);
			break;
		case -3:
		case KEY_NUM4:
			changeCurrentPos(false);
			break;
		case -2:
		case KEY_NUM8:
			changeCurrentDigit(false);
			break;
		case -1:
		case KEY_NUM2:
			changeCurrentDigit(true);
			break;
		}
		repaint();
	}

	private void timerStart() {
		// Only a first start snapshots the digits, so a resume after pause keeps the duration that
		// a reset or finish restores.
		if (timerTask == null) {
			for (int i=0; i<time.length; i++) {
				originalTime[i] = time[i];
			}
			timerContinue();
			return;
		}
		switch (timerTask.getState()) {
		case RUNNING:
			timerPause();
			break;
		case PAUSED:
			timerContinue();
			break;
		}
	}
	
	private void playAlarm() {
		// Any previous player is released first; state is set afterwards because stopAlarm resets
		// it to PAUSED.
		stopAlarm();
		state = ALARM;
		
		Display.getDisplay(sgTimer).vibrate(2000);
		
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/alarm.mid"), "audio/midi");
			player.realize();
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl"); 
			vc.setLevel(100);
			player.start();
		} catch (Exception e) {   
			System.out.println(e.getMessage());   
		}
	}

	private void stopAlarm() {
		state = PAUSED;
		if (player!=null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.deallocate();
			player.close();
		}
		player = null;
		System.gc();
	}
	
	private void timerFinished(boolean playAlarm) {
		if (timerTask==null) {
			return;
		}
		// cancel leaves state PAUSED, and playAlarm then overrides it with ALARM.
		timerTask.cancel();
		timerTask = null;
		System.gc();
		if (playAlarm) {
			playAlarm();
		}
		for (int i=0; i<time.length; i++) {
			time[i] = originalTime[i];
		}
		repaint();
	}
	
	/**
	 * Stops the countdown like timerFinished but keeps the remaining time, so the save holds where
	 * the countdown stopped.
	 */
	public void timerQuit() {
		if (timerTask==null) {
			return;
		}
		timerTask.cancel();
		timerTask = null;
		System.gc();
	}
	
	private void timerPause() {
		timerTask.cancel();
	}
	
	private void timerContinue() {
		timerTask = null;
		System.gc();
		// A fresh task is created each time because java.util.Timer rejects scheduling a TimerTask
		// that has been cancelled. The first tick comes after one second.
		timerTask = new MyTimerTask(this);
		state = RUNNING;
		timer.scheduleAtFixedRate(timerTask, 1000, 1000);
	}
	
	private void changeCurrentPos(boolean add) {
		if (add) {
			currentPos++;
			switch (currentPos) {
			case 6:
				currentPos = 0;
				break;
			}
		} else {
			currentPos--;
			switch (currentPos) {
			case -1:
				currentPos = 5;
				break;
			}
		}
	}

	private void changeCurrentDigit(boolean add) {
		// Digits can only be edited while no task exists, which includes a paused timer, since
		// pausing keeps the task.
		if (timerTask!=null) {
			return;
		}
		changeDigit(add, currentPos);
	}

	/**
	 * Handles carry and borrow recursively toward the hours digits. Example: 00:01:00 minus one
	 * sets digit 5 to 9, borrows digit 4 to 5, and digit 3 from 1 to 0, giving 00:00:59. At digit
	 * 0 the wrap does not propagate, so 00:00:00 minus one becomes 99:59:59.
	 */
	private void changeDigit(boolean add, int digitPos) {
		byte currentDigit = time[digitPos];
		if (add) {
			currentDigit++;
		} else {
			currentDigit--;
		}

		byte digitMax = timeMax[digitPos];
		if (currentDigit > digitMax) {
			currentDigit = 0;
			if (digitPos > 0) {
				changeDigit(true, digitPos - 1);
			}
		} else if (currentDigit < 0) {
			currentDigit = digitMax;
			if (digitPos > 0) {
				changeDigit(false, digitPos - 1);
			}
		}
		time[digitPos] = currentDigit;
	}

	protected void keyReleased(int keyCode) {
	}
	
	protected void keyRepeated(int keyCode) {
	}

	private String getCurrentTimeString() {
		return new StringBuffer()
		.append(time[0])
		.append(time[1])
		.append(":")
		.append(time[2])
		.append(time[3])
		.append(":")
		.append(time[4])
		.append(time[5])
		.toString();
	}
	
	private String getCurrentDigitString() {
		int currentIdx = getCurrentIdx();
		return getCurrentTimeString().substring(currentIdx, currentIdx+1);
	}

	/**
	 * Maps a digit position to its character index in "HH:MM:SS", skipping the colons: position 2
	 * maps to 3, and position 4 maps to 6.
	 */
	private int getCurrentIdx() {
		switch (currentPos) {
		case 4:
		case 5:
			return currentPos + 2;
		case 2:
		case 3:
			return currentPos + 1;
		}
		return currentPos;
	}
	
	protected void paint(Graphics graphics) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        final Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(f);
        paintTime(graphics, screenHeight/2);
        paintCurrentDigit(graphics, screenHeight/2);
	}

	private void paintTime(Graphics graphics, int vertPos) {
		graphics.setColor(0, 0, 0);
		String timeString = getCurrentTimeString();
		graphics.drawString(timeString, 0, vertPos, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void paintCurrentDigit(Graphics graphics, int vertPos) {
		graphics.setColor(255, 0, 0);
		String timeString = getCurrentTimeString();
		String digitStr = getCurrentDigitString();

        Font f = graphics.getFont();
		int currentIdx = getCurrentIdx();
		// The selected digit is redrawn in red over the black one, offset by the pixel width of
		// the text before it.
		int digitPos = f.stringWidth(timeString.substring(0, currentIdx));
		graphics.drawString(digitStr, digitPos, vertPos, Graphics.BOTTOM | Graphics.LEFT);
	}

	public byte[] getTime() {
		return time;
	}

	/**
	 * Stores the caller's array itself, so later digit changes write into it.
	 */
	public void setTime(byte[] time) {
		this.time = time;
	}

	public byte[] getOriginalTime() {
		return originalTime;
	}

	public void setOriginalTime(byte[] originalTime) {
		this.originalTime = originalTime;
	}

	/**
	 * Returns true whenever a task exists, including while it is paused.
	 */
	public boolean isRunning() {
		if (timerTask != null) {
			return true;
		}
		return false;
	}

	public void setRunning(boolean running) {
		if (running) {
			// The task is left unscheduled with state still PAUSED, so the next start key resumes
			// it through timerContinue without overwriting the restored originalTime.
			timerTask = new MyTimerTask(this);
		} else {
			timerTask = null;
			System.gc();
		}
	}

}
