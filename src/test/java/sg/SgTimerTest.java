/*
 * Runs the SgTimer MIDlet in a headless MicroEmulator and checks its main menu, key editing,
 * countdown, alarm, reset and saving to the record store. The @Before method launches the MIDlet
 * through Headless.main before each test. Helpers send keys or commands through DisplayAccess,
 * then call sync() so the asserts see the state after those events are handled. Timing tests sleep
 * past one-second ticks. restart() keeps the same record store, which shows what Exit saved.
 */
package sg;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs SgTimer in MicroEmulator with no window and the record store in memory. */
public class SgTimerTest {

	private SgTimer timer;

	@Before
	public void start() throws Exception {
		// The system class loader is needed because the cast in started() to SgTimer succeeds only
		// if the MIDlet is loaded by the same loader as this test.
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/SungazingTimer.jad", "sg.SgTimer" });
		started();
	}

	/** Starts SgTimer again in the same emulator, as its launcher does, with the same record store. */
	private void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
	}

	private void started() throws Exception {
		timer = (SgTimer) MIDletBridge.getCurrentMIDlet();
		sync();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the display has handled the events put before. */
	private static void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The runnable is queued behind the events sent before it, so its countdown shows they
		// were handled. The five-second limit turns a stuck display into a failure instead of a
		// hang.
		display().getDisplay().callSerially(done::countDown);
		assertTrue("display stopped handling events", done.await(5, TimeUnit.SECONDS));
	}

	private static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
		}
		sync();
	}

	private static void command(String label) throws Exception {
		Displayable current = display().getCurrent();
		// getCommands is not public, so reflection reads the current screen's commands. The first
		// command whose label matches is fired.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector) commands.invoke(current)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, current);
				sync();
				return;
			}
		}
		// Reached only when no command on the current screen has that label.
		fail("no command " + label + " on " + current);
	}

	private void openTimer() throws Exception {
		command("OK");
		assertSame(timer.timerCanvas, display().getCurrent());
	}

	/**
	 * Appends each byte as a decimal number in order, so {0,9,5,9,5,9} gives "095959".
	 */
	private static String digits(byte[] time) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < time.length; i++) {
			digits.append(time[i]);
		}
		return digits.toString();
	}

	private String time() {
		return digits(timer.timerCanvas.getTime());
	}

	@Test
	public void menuShowsAboutAndExitSavesTheTimer() throws Exception {
		assertTrue(display().getCurrent() instanceof MainMenu);
		assertEquals("SungazingTimer", display().getCurrent().getTitle());
		command("About");
		assertEquals("SungazingTimer 1.0", ((Alert) display().getCurrent()).getString());
		command("OK");
		assertTrue(display().getCurrent() instanceof MainMenu);

		// Changing the last digit and then reading byte 5 of record 1 shows that Exit wrote this
		// array as record 1.
		timer.timerCanvas.getTime()[5] = 7;
		command("Exit");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SgTimer);
		assertEquals(7, RecordStore.openRecordStore("SungazingTimer", false).getRecord(1)[5]);
	}

	@Test
	public void keysSetTheTimeWithCarryAndWrap() throws Exception {
		openTimer();
		press(KEY_NUM6, KEY_NUM8);
		assertEquals("995959", time());
		press(-4, -1);
		assertEquals("095959", time());
		press(KEY_NUM4, KEY_NUM2);
		assertEquals("100000", time());
		press(-3, -2);
		assertEquals("095950", time());
	}

	@Test
	public void fiveStartsPausesAndContinuesTheCountdown() throws Exception {
		openTimer();
		press(KEY_NUM2, KEY_NUM5);
		// The reset test shows that these keys give a start of 000010. Sleeping 1.5 s lets one
		// tick pass, giving 000009.
		Thread.sleep(1500);
		assertEquals("000009", time());
		// The time stays at 000009 across the next sleep, so these keys hold the countdown.
		// KEY_NUM5 then continues it.
		press(-5, KEY_NUM2, KEY_NUM8);
		Thread.sleep(1500);
		assertEquals("000009", time());
		press(KEY_NUM5);
		Thread.sleep(1500);
		assertEquals("000008", time());
	}

	@Test
	public void countdownEndsInAlarmThatTheNextKeyStops() throws Exception {
		openTimer();
		press(KEY_NUM6, KEY_NUM2, KEY_NUM2, KEY_NUM5);
		// The time is put back only after the player is made, which can take seconds the first time Java Sound starts.
		for (int i = 0; i < 100 && (timer.timerCanvas.isRunning() || !"000002".equals(time())); i++) {
			Thread.sleep(100);
		}
		assertFalse(timer.timerCanvas.isRunning());
		assertEquals("000002", time());
		// The first key after the alarm leaves the time at 000002. Only the second key changes it.
		press(KEY_NUM2);
		assertEquals("000002", time());
		press(KEY_NUM2);
		assertEquals("000003", time());
	}

	@Test
	public void resetStopsTheCountdownAndPutsBackItsStart() throws Exception {
		openTimer();
		press(KEY_NUM2, KEY_NUM5);
		Thread.sleep(1500);
		command("Reset timer");
		// This sleep outlasts one tick, so a tick still firing after the reset would show up.
		Thread.sleep(1200);
		assertFalse(timer.timerCanvas.isRunning());
		assertEquals("000010", time());
	}

	@Test
	public void exitSavesTheTimerForTheNextStartAndABadRecordIsDeleted() throws Exception {
		openTimer();
		press(KEY_NUM2, KEY_NUM5);
		Thread.sleep(1500);
		// A pause and resume keeps the countdown as it is.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		sync();
		openTimer();
		assertEquals("000009", time());
		command("Exit");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SgTimer);
		restart();
		assertEquals("000009", time());
		// The start value is kept apart from the running time, so it survives the restart too.
		assertEquals("000010", digits(timer.timerCanvas.getOriginalTime()));
		assertTrue(timer.timerCanvas.isRunning());

		command("Exit");
		// A two-byte record replaces the saved timer. The restart must delete it and begin at
		// 000000.
		RecordStore.openRecordStore("SungazingTimer", false).setRecord(1, new byte[] { 1, 2 }, 0, 2);
		restart();
		assertEquals(0, RecordStore.openRecordStore("SungazingTimer", false).getNumRecords());
		assertEquals("000000", time());
	}
}
