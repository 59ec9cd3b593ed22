/*
 * Base for preference forms with Save and Cancel. The constructor loads the current settings
 * through the subclass's loadFrom, which therefore runs before subclass constructors set their
 * fields. On Save, saveTo writes into the shared settings record and BlogPrefs stores it. Both
 * commands then hand this screen back to the navigator.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Base class for forms that change preference and save them */

public abstract class SaveableForm extends Form implements CommandListener, org.tallatec.kgui.Screen2 {

  protected Command saveCommand;
  protected Command cancelCommand;
  protected org.tallatec.kgui.Navigator navigator;

  public abstract void saveTo(PrefsRecord rec);

  public abstract void loadFrom(PrefsRecord rec);

  public SaveableForm(String title, TallatecMIDlet c) {
    super(title);
    navigator = c;
    BlogPrefs ps = BlogPrefs.getInstance();
    
    cancelCommand =  new Command("Cancel", Command.SCREEN, 2);
    saveCommand =  new Command("Save", Command.SCREEN, 2);
    addCommand(saveCommand);
    addCommand(cancelCommand);
    loadFrom(ps.getSettings());
    setCommandListener(this);
  }

  public final void activate() {
  }
  
  protected final void saveEntry() {
    BlogPrefs ps = BlogPrefs.getInstance();
    PrefsRecord pr = ps.getSettings();
    saveTo(pr);
    ps.saveRecord();
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == saveCommand) {
      saveEntry();
    }
    // Cancel skips saving but returns the same way.
    navigator.setScreen(this);
  }
  
  public final void attach(org.tallatec.kgui.Navigator mc) {
	navigator = mc;
  }  
}
