/*
 * MIDlet entry point that persists the countdown between runs in a single 13-byte record. startApp
 * loads the last record into the canvas, then shows the menu. destroyApp writes the canvas state
 * back into that same record before stopping the timer task. The record must already exist for the
 * save, which is why startApp adds a zero-filled one to an empty store.
 */
package sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class SgTimer extends MIDlet {
	
	/**
	 * Record layout: 6 bytes of current time digits, 6 bytes of original time digits, then 1
	 * boolean byte.
	 */
	private static final int RECORD_BYTE_SIZE = 13;

	TimerCanvas timerCanvas = new TimerCanvas(this);

	private MainMenu mainMenu = new MainMenu(this);

	/**
	 * Set after the first startApp, so a later resume does not reload stored state over the live
	 * canvas.
	 */
	private boolean started;

	/**
	 * notifyDestroyed does not make the platform call destroyApp, so it is called first to get the
	 * state saved.
	 */
	public void quitApp() {
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	protected void startApp() throws MIDletStateChangeException {
		try {
			RecordStore rs = RecordStore.openRecordStore("SungazingTimer", true);
			byte[] record = new byte[RECORD_BYTE_SIZE];
			if (rs.getNumRecords() == 0) {
				rs.addRecord(record, 0, record.length);
			} else if (!started) {
				// The next record ID minus one is the ID of the most recently added record, which
				// the save in destroyApp also targets.
				record = rs.getRecord(rs.getNextRecordID()-1);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				byte[] time = new byte[6];
				dis.readFully(time);
				byte[] originalTime = new byte[6];
				dis.readFully(originalTime);
				boolean running = dis.readBoolean();
				System.out.println(time[4]);
				System.out.println(originalTime[4]);
				System.out.println(running);
				
				timerCanvas.setTime(time);
				timerCanvas.setOriginalTime(originalTime);
				timerCanvas.setRunning(running);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// The unreadable record is deleted; if it was the only one, the next start finds an
			// empty store and adds a fresh zero record.
			try {
				RecordStore rs = RecordStore.openRecordStore("SungazingTimer", true);
				rs.deleteRecord(rs.getNextRecordID()-1);
				rs.closeRecordStore();
			} catch (Exception e2) {}
		}
		started = true;
		Display.getDisplay(this).setCurrent(mainMenu);
	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		try {
			RecordStore rs = RecordStore.openRecordStore("SungazingTimer", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(RECORD_BYTE_SIZE);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(timerCanvas.getTime());
			dos.write(timerCanvas.getOriginalTime());
			// isRunning must be read before timerQuit below, because timerQuit nulls the task and
			// would make it report false.
			dos.writeBoolean(timerCanvas.isRunning());
			byte[] data = baos.toByteArray();
			rs.setRecord(rs.getNextRecordID()-1, data, 0, data.length);
			rs.closeRecordStore();

			timerCanvas.timerQuit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
