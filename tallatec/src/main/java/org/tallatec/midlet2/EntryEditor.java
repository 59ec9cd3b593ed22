/*
 * Edits one blog entry, with title, body, creation date, three option flags and an optional photo,
 * and saves it through EntryStore. It also acts as the navigator for the photo selector or camera
 * it launches. These call setScreen back, which takes the photo bytes, name and MIME type, shows a
 * preview, fills an empty title and saves at once. Save returns to the navigator, and Post saves
 * and then passes the record id to the midlet. attach and setMidlet must be called before commands
 * arrive, since navigator and midlet start null.
 */
package org.tallatec.midlet2;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class EntryEditor extends Form 
  implements CommandListener, ReturnableForm, org.tallatec.kgui.Navigator, Runnable {
  
  /**
   * Null until the first save creates a record or the constructor receives one; Post and activate
   * reset it to null.
   */
  protected EntryRecord entry = null;
  private TextField titleField  = new TextField("Title:", "", 64, TextField.ANY);
  private TextField bodyField = new TextField("Body:", "<p>", 4096, TextField.ANY);  
  private DateField createdField = new DateField("Created:", DateField.DATE_TIME);
  private ChoiceGroup optionsGroup;
  private Command cancelCommand;
  private Command postCommand;
  private Command saveCommand;
  protected org.tallatec.kgui.ImageSelector selector;
  protected org.tallatec.kgui.ImageCapture camera;
  protected org.tallatec.kgui.Navigator navigator;
  protected TallatecMIDlet midlet;
  /**
   * The single photo item on the form, placed at index 0 by setPhoto.
   */
  private ImageItem photoItem;
  /**
   * Copied into entry on every save, so a changed photo persists only after a save.
   */
  protected byte[] photoData;
  protected String photoName;
  protected String photoMime;
  /**
   * Index 0 is stored as entry.commentsEnabled, 1 as published and 2 as convertBreaks, both on load
   * and on save.
   */
  private boolean[] optionFlags;
  private Command selectPhotoCommand;
  private Command capturePhotoCommand;
  private Command dismissCommand;
  
  /**
   * Same index order as optionFlags and OPTION_DEFAULTS.
   */
  public static final String[] OPTION_NAMES = {
    "Allow Comments", "Publish", "Convert Breaks"
  };
  
  public static final boolean[] OPTION_DEFAULTS = {
	false, true, false
  };
  
  /**
   * Runs launchSelector through run, off the thread that delivered the command.
   */
  protected Thread worker;
  
  public EntryEditor() {
    super("Edit Entry");
    createdField.setDate(new Date());
    optionFlags = new boolean[3];
    photoData = null;
    photoName = null;
    photoMime = null;
    
    append(titleField);
    append(bodyField);
    append(createdField);
    
    optionsGroup = new ChoiceGroup("Options:", ChoiceGroup.MULTIPLE, OPTION_NAMES, null);
    optionFlags[0] = OPTION_DEFAULTS[0];
    optionFlags[1] = OPTION_DEFAULTS[1];
    optionFlags[2] = OPTION_DEFAULTS[2];
    // Shows the defaults; the entry constructor replaces them.
    optionsGroup.setSelectedFlags(optionFlags);
    append(optionsGroup);

    // offer photo commands only where the device supports them
    if (null != System.getProperty("microedition.io.file.FileConnection.version")) {
    	selectPhotoCommand = new Command("Select Photo", Command.SCREEN, 2);
    	addCommand(selectPhotoCommand);
    }
    if (null != System.getProperty("video.snapshot.encodings")) {
    	capturePhotoCommand = new Command("Capture Photo", Command.SCREEN, 2);
    	addCommand(capturePhotoCommand);  
    }
    saveCommand = new Command("Save", Command.SCREEN, 2);
    postCommand = new Command("Post", Command.SCREEN, 2);
    cancelCommand = new Command("Cancel", Command.SCREEN, 3);
 
    addCommand(postCommand);
	addCommand(saveCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  /**
   * Entry fields map to the form fields of the same name; created holds the date as
   * KDateConverter DATE_TIME text.
   */
  public EntryEditor(EntryRecord entryToEdit) {
    // Runs the default constructor first, so the form and its commands exist before the entry's
    // values replace the defaults.
    this();
    if (null != entryToEdit) {
      entry = entryToEdit;  
      optionFlags[0] = entry.commentsEnabled;
      optionFlags[1] = entry.published;
      optionFlags[2] = entry.convertBreaks;
      
      if (entry.imageData != null) {
			// the file icon stands in if the photo can't be decoded
			Image img = null;
			try {
				img = Image.createImage ("/topres/file_icon.png");	
			} catch (IOException ioe) {
			}
        photoData = entry.imageData;
        photoName = entry.imageName;
        photoMime = entry.imageMimeType;
			// A successful decode replaces the icon. An OutOfMemoryError or data that is no image
			// keeps the icon.
			try {
			    img = Image.createImage(entry.imageData, 0, entry.imageData.length);
			} catch (OutOfMemoryError ex) {
			} catch (IllegalArgumentException ex) {
			}
        setPhoto(img,entry.imageName);
      }

      if (entry.title != null) {
        titleField.setString(entry.title);		
      }
      
      if (entry.body != null) {
    	  bodyField.setString(entry.body);
      }
      
      if (entry.created != null) {
        try {
          // A parse failure of any kind keeps the current time set by the default constructor.
          Date target = org.tallatec.xmlrpc.KDateConverter.stringToDate(entry.created, org.tallatec.xmlrpc.KDateConverter.DATE_TIME);
    	  createdField.setDate(target);
        } catch (Throwable t) {
        }
      }
    }
    // Reading back leaves optionFlags equal to what the group shows.
    optionsGroup.setSelectedFlags(optionFlags);
    optionsGroup.getSelectedFlags(optionFlags);
  }

  protected final void setPhoto(Image img, String name) {
	// The old item is found by identity and removed before the new one is inserted at index 0, so
	// the form never holds two photos; a null image only removes.
	if (null != photoItem) {
      for (int index = 0; index < size(); index++) {
        if (get(index) == photoItem) {
          delete(index);
          break;
        }
      } 
      photoItem = null;
	}
	if (null != img) {
      photoItem = new ImageItem("Photo", img, ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER, name);
  	  insert(0, photoItem);
	}
  }
  
  public final void commandAction(Command cmd, Displayable d) { 
    // Commands are matched by reference against this form's own Command objects.
    if (cmd == selectPhotoCommand) {
      startSelectorThread();
    	return;
    }
    if (cmd == capturePhotoCommand) {
  	  launchCamera();
  	  return;
    }
    if (cmd == dismissCommand) {
      return;
    }
    
    // Saves first so entry has a record id; an entry that could not be saved is not posted. entry
    // is then dropped so the next edit starts a new record.
    if (cmd == postCommand) {
  	  if (!saveEntry()) {
  	    return;
  	  }

	  Vector single = new Vector(1);
	  single.addElement(new Integer(entry.getRecordId()));
	  
	  midlet.postEntry(single, true);
	  
	  entry = null;
	  System.gc();
  	  navigator.setScreen(this);
  	  return;
    }
    
    if (cmd == saveCommand) {
  	  // On failure saveEntry has already shown an alert, so the form stays instead of returning.
  	  if (saveEntry()) {
  	    navigator.setScreen(this);
  	  }
    } 
    else if (cmd == cancelCommand) {
  	  navigator.setScreen(this);  	
    }  
  }
  
  /**
   * A record is created on the first save, and later saves update the same one. A date that fails
   * to format leaves the old title. An empty title falls back to the photo name. A failed save
   * shows an alert over the form and returns false.
   */
  protected final boolean saveEntry() {
    try {
    	EntryStore es = EntryStore.getInstance();
    	if (null == entry) {
    	  entry = es.createEntry();	
    	}
    	try {
    	  entry.created = org.tallatec.xmlrpc.KDateConverter.dateToIso8601String(createdField.getDate(), org.tallatec.xmlrpc.KDateConverter.DATE_TIME);
    	} catch (Throwable t) {
    	}
    	entry.title = titleField.getString();
    	if (((null == entry.title) || (entry.title.length() < 1))
    		&& (null != this.photoName)) {
        	entry.title = this.photoName;
    	}
    	entry.body = bodyField.getString();
    	// Reads the current check marks before copying them into the entry.
    	optionsGroup.getSelectedFlags(optionFlags);
    	entry.commentsEnabled = optionFlags[0];
    	entry.published = optionFlags[1];
    	entry.convertBreaks = optionFlags[2];
    	entry.imageData = photoData;
    	entry.imageName = photoName;
    	entry.imageMimeType = photoMime;
    	try {
  		  es.save(entry);
  		  return true;
    	} catch (OutOfMemoryError memError) {
    		// Dropping entry after an OutOfMemoryError means the next save starts a new record;
    		// control then falls to the alert.
    		entry = null;
    		System.gc();
    	}
    } catch (org.tallatec.kdb.DbException ex) {
    }
    Alert failed = new Alert("Failed", "Could not save entry.", null, AlertType.ERROR);
    failed.setTimeout(Alert.FOREVER);
    navigator.setDisplayable(failed);
    return false;
  }
  
/**
 * Called back by the selector or camera when it finishes. The photo fields are cleared first, so
 * the earlier photo is dropped whatever comes back, and only a returning screen with bytes sets a
 * new one.
 */
public final void setScreen(org.tallatec.kgui.Screen2 returnedScreen) {
	  Image preview = null;
	  byte[] packedImage = null;
	  String title = null;
	  // drop any previous photo
	  photoData = null;
	  photoName = null;
	  photoMime = null;
	  System.gc();
	  if (returnedScreen == selector) {
	    packedImage = selector.getImageBytes();
	    if (null != packedImage) {
	    	// The selector preview is requested at 320x240 and the camera preview at 120x90.
	    	preview = selector.getImage(320, 240);
	        title = selector.getFileName();
	        if (photoData != null) {
	          delete(0);	
	        }      
	        photoData = packedImage;
	        photoName = title;
	        photoMime = selector.getMimeType();
	    }
	    // activate is called on the returning screen before its reference is dropped, so the next
	    // request launches a new one.
	    selector.activate();
	    selector = null;
	  } else if (returnedScreen == camera) {
	    packedImage = camera.getImageBytes();
	    if (packedImage != null) {
	      preview = camera.getImage(120, 90);
	      title = camera.getFileName();
	      if (photoData != null) {
	        delete(0);	
	      }      
	      photoData = packedImage;
	      photoName = title;
	      photoMime = camera.getDescription();
	    }
	    camera.activate();
	    camera = null;
	  }
	  if (preview != null) {
	    setPhoto(preview, photoName);
  	    String currentTitle = titleField.getString();
	    // An empty title takes the photo name, for example img_1234.jpg from the camera.
	    if ((null == currentTitle)
	    	|| (currentTitle.length() < 1)) {
	    	titleField.setString(photoName);
	    }
  	    // Saves right away, so the new photo is stored without waiting for Save.
  	    saveEntry();
	  }
      // Whichever screen returned, the display goes back to this form.
      navigator.setDisplayable(this);
  }

  protected final void startSelectorThread() {
	  System.out.println("startSelectorLaunch...");
	  // A new thread for each request; worker keeps only the latest.
	  worker = new Thread(this);
	  worker.start();
  }
  
  public final void run() {
	  launchSelector();
  }

  public final void launchCamera() {
	  // Capture is offered only when the platform lists snapshot encodings.
	  if (System.getProperty("video.snapshot.encodings") != null) {
	      try {
	          try {
	              // A failure here is logged and leaves camera null, so the form stays shown.
	              camera = (org.tallatec.kgui.ImageCapture) org.tallatec.kgui.MidletFactory.create();
	          } catch (Exception aex) {
	          	System.out.println("new camView ex: " + aex);
	          }
	          if (null != camera) {
	        	// Attaching this editor makes the camera call setScreen here when it finishes.
	        	camera.attach(this);
	            navigator.setDisplayable((Displayable) camera);
	          }
	        } catch (Exception ex1) {
	        System.out.println("doLaunchCam ex: " + ex1);
	      }
	  }
  }  
  
  public final void launchSelector() {	  
	  System.out.println("doLaunchSelector...");
    // Cleared first, so a failed launch leaves no earlier selector for setScreen to match.
    selector = null;

	if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
	    try {
	        selector = org.tallatec.kgui.DisplayFactory.create();
	        selector.attach(this);
	        navigator.setDisplayable((Displayable)selector);
	    } catch (Exception ex1) {
	        // selector unavailable; stay on this form
	    }
	}
  }  
 
  
  public final void setDisplayable(Displayable d) {
	  // Forwards to the navigator given to attach.
	  navigator.setDisplayable(d);
  }
  
  public final void setMidlet(TallatecMIDlet mid) {
    midlet = mid;
  }

  public final void attach(org.tallatec.kgui.Navigator mc) {
    navigator = mc;      
  }
  
  public final void activate() {
	// Forgets the entry and photo; the title, body, date and option fields keep their contents.
	entry = null;
	photoData = null;
    photoName = null;
    photoMime = null;
    System.gc();
  }
 
  public final void post(Runnable action) {
	  // Forwards to the navigator given to attach.
	  navigator.post(action);
  }
  
}
