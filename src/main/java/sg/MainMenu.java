/*
 * Shows the app's start screen with About and Exit commands plus OK and EXIT commands; OK switches
 * the display to the shared timer canvas, About pops an info alert, and every other command quits
 * through the MIDlet.
 */
package sg;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MainMenu extends Form implements CommandListener {
	
	private Command aboutCommand = new Command("About", Command.ITEM, 0);
	private Command exitCommand = new Command("Exit", Command.ITEM, 1);
	
	private SgTimer sgTimer;

	public MainMenu(SgTimer sgTimer) {
		super("SungazingTimer");
		this.sgTimer = sgTimer;
		
		this.addCommand(aboutCommand);
		this.addCommand(exitCommand);
		this.addCommand(new Command("OK", Command.OK, 3));
		this.addCommand(new Command("Exit", Command.EXIT, 3));
		setCommandListener(this);
	}
	
	/**
	 * The About check compares by identity because aboutCommand is ITEM type, so it would
	 * otherwise fall to the quit branch. Both "Exit" commands (ITEM and EXIT type) end in quitApp.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == aboutCommand) {
			Alert about = new Alert("About", sgTimer.getAppProperty("MIDlet-Name") + " " + sgTimer.getAppProperty("MIDlet-Version"), null, AlertType.INFO);
			// Passing this as the next displayable returns to the menu once the alert is
			// dismissed.
			Display.getDisplay(sgTimer).setCurrent(about, this);
		} else if (command.getCommandType() == Command.OK) {
			Display.getDisplay(sgTimer).setCurrent(sgTimer.timerCanvas);
		} else {
			sgTimer.quitApp();
		}
	}

}
