package sg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MainMenu extends Form implements CommandListener {
	
	private Command aboutCommand = new Command("About", Command.ITEM, 0);
	private Command exitCommand = new Command("Exit", Command.ITEM, 1);

	public MainMenu() {
		super("SungazingTimer");
		
		this.addCommand(aboutCommand);
		this.addCommand(exitCommand);
		this.addCommand(new Command("OK", Command.OK, 3));
		this.addCommand(new Command("Exit", Command.EXIT, 3));
	}
	
	public void commandAction(Command command, Displayable displayable) {
		
	}

}
