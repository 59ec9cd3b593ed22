/*
 * Runs a capture screen as a small state machine whose command set changes with each state.
 * showPreview starts live view with Capture, Cancel and the size commands. captureFrame calls the
 * takePhoto hook and moves to review with Save, Reset and Cancel. The record path goes from
 * startRecording, through Capture to showRecording, then through Stop to review with state set to
 * STATE_RESET. Subclasses open and release the camera in startCamera and activate, and the
 * navigator given to attach receives this screen on Save and Cancel and reads the result through
 * getImageBytes, getFileName and getDescription.
 */
package org.tallatec.midlet2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base canvas for camera capture screens. */

public abstract class CameraCanvas extends Canvas 
  implements CommandListener, org.tallatec.kgui.ImageCapture {

  /**
   * Each state is a distinct bit, but state holds one at a time and is compared with ==; 0 is the
   * idle case that paint draws.
   */
  protected static final int STATE_LIVE_VIEW  = 1;
  protected static final int STATE_SNAPSHOT   = 2;
  protected static final int STATE_REVIEW     = 4;
  protected static final int STATE_RECORDING  = 8;
  protected static final int STATE_STOPPING   = 16;
  protected static final int STATE_RESET      = 32;

  protected int state = 0;
  
  /**
   * Snapshot and preview size, changed by setCaptureSize and setDisplaySize.
   */
  protected int displayWidth = 160;
  protected int displayHeight = 120;
  int captureWidth;
  int captureHeight;
  /**
   * Largest video size; stays 0 until a subclass sets it.
   */
  protected int maxWidth;
  protected int maxHeight;

  // image related data; format is 0 png, 2 jpeg, 8 gif, 16 bmp, -1 not yet chosen
  int imageFormat = -1;
  String imageName;
  byte[] imageData;
  byte[] thumbnailData; 

  protected org.tallatec.kgui.Navigator navigator = null;  
  Image frame; // captured frame, also drawn in paint
  Command captureCommand;
  Command takePhotoCommand;
  Command recordCommand;
  Command saveCommand;
  Command stopCommand;
  Command resetCommand;
  Command cancelCommand;
  Command[] sizeCommands;
  /**
   * Indexes both SIZES and SIZE_NAMES, which must keep the same length and order because size
   * commands are built from the names but resolved through SIZES.
   */
  int sizeIndex = 0;
  /**
   * Countdown set to 10 by setDisplaySize; each live-view paint while it is positive fills the
   * screen white and decrements it.
   */
  int flashFrames = 0;
  
  // selectable capture sizes
  public static final int[][] SIZES = { {160,120}, {80,60}, {120,90}, {320,240} };
  public static final String[] SIZE_NAMES = { "160x120", "80x60", "120x90", "320x240"};

  public CameraCanvas() {
    state = 0;
 
    takePhotoCommand = new Command("Take Photo", Command.SCREEN, 2);
    recordCommand = new Command("Record Video", Command.SCREEN, 2);
    saveCommand = new Command("Save", Command.OK, 1);
    captureCommand = new Command("Capture", Command.OK, 1);
    stopCommand = new Command("Stop", Command.STOP, 2);
    resetCommand = new Command("Reset", Command.SCREEN, 2);
    cancelCommand = new Command("Cancel", Command.SCREEN, 2);  
    
    sizeCommands = new Command[SIZE_NAMES.length];
    for (int i=0; i < SIZE_NAMES.length; i++) {
    	sizeCommands[i] = new Command(SIZE_NAMES[i], Command.SCREEN, 3);  	
    }
    // Enters live view from the constructor, so startCamera runs before subclass field
    // initializers and constructor bodies.
    setCaptureSize(160,120);
  }

  public final void setCaptureSize(int width, int height) {
    captureWidth = width;
    captureHeight = height;
    displayWidth = captureWidth;
    displayHeight = captureHeight;
    setCommandListener(this);
    showPreview(); 
  }

  protected final void keyPressed(int keyCode) {
	int action = getGameAction(keyCode); 
	switch (state) {
	case STATE_LIVE_VIEW:
		switch (action) {
		  // capture
		  case Canvas.FIRE:
		    captureFrame();
		    break;
		  case Canvas.RIGHT:
			  // Right steps forward and wraps: from index 3 it reaches 4, which equals
			  // SIZES.length and becomes 0; Left from 0 becomes 3.
			  sizeIndex++;
			  if (sizeIndex == SIZES.length) sizeIndex = 0;
			  setDisplaySize(SIZES[sizeIndex][0], SIZES[sizeIndex][1]);
			  break;
		  case Canvas.LEFT:
			  sizeIndex--;
			  if (sizeIndex < 0) sizeIndex = SIZES.length - 1;
			  setDisplaySize(SIZES[sizeIndex][0], SIZES[sizeIndex][1]);
		      break;
		  case Canvas.UP: case Canvas.DOWN:
		  default:
		}      
	// Keys do nothing outside live view.
	default:
	}
  }

  protected final void paint(Graphics g) {
    int x = g.getClipX();
    int y = g.getClipY();
    int vh = g.getClipHeight();
    int vw = g.getClipWidth();
    // Images are centred on the clip size, not offset by the clip origin; live view paints nothing
    // but the flash.
    switch (state) {
      case 0:
      	if (frame != null) {
      		g.drawImage(frame, vw/2, vh/2, Graphics.HCENTER|Graphics.VCENTER);
      	} else {
      		g.drawString("Idle...", vw/2, vh/2, Graphics.HCENTER|Graphics.VCENTER);
      	}
      	break;
      case STATE_LIVE_VIEW:
	      if (flashFrames > 0) {
	    	  g.setColor(0xFFFFFF);
	    	  g.fillRect(0, 0, vw, vh);
	    	  flashFrames--;
	    	  return;
	      }
	      break;
      case STATE_REVIEW:
      	if (frame != null) {
       		g.setColor(0x05FF05);
       		g.fillRect(x, y, vw, vh);
      		g.drawImage(frame, vw/2, vh/2, Graphics.HCENTER|Graphics.VCENTER);
      	}
      	break;
      default:
    }
  }

  public final void commandAction(Command cmd, Displayable d) {
	  if (cmd.equals(takePhotoCommand)) {
		  showPreview();
		  return;
	  } 
	  else if (cmd.equals(recordCommand)) {
		  startRecording();
		  return;
	  }
	  else if (cmd.equals(captureCommand)) {
		  // Capture takes a photo in live view and switches to Stop while recording; in other
		  // states it falls through to the size loop and matches nothing.
		  if (state == STATE_LIVE_VIEW) {
			  captureFrame();
			  return;
		  } else if (state == STATE_RECORDING) {
			  showRecording();
			  return;
		  }
	  }
	  else if (cmd.equals(cancelCommand)) {
			// The camera is released before control is handed back. attach must have been called
			// first, since navigator starts as null.
			activate();
			navigator.setScreen(this); 
	    	return;  
	  }
	  else if (cmd.equals(saveCommand)) {
		  finishCapture();
		  return;
	  }
	  else if (cmd.equals(resetCommand)) {
		  imageData = null;
		  imageName = null;
		  // Reset from review goes back to live view; from STATE_RESET, set after Stop, it starts
		  // recording again.
		  if (state == STATE_REVIEW) {
			  showPreview();
			  return;
		  }
		  else if (state == STATE_RESET) {
			  startRecording();
			  return;
		  }
	  }
	  else if (cmd.equals(stopCommand)) {
		  if (state == STATE_STOPPING) {
			  // Recording ends with Save, Reset and Cancel; Reset records again.
			  showReview();
			  // Overrides the STATE_REVIEW that showReview just set, which the Reset branch relies
			  // on.
			  state = STATE_RESET;
			  return;
		  }
	  }
	  // Commands not handled above, including those whose state did not match, end here, and only
	  // size commands act.
	  for (int i=0; i < SIZE_NAMES.length; i++) {
		  if (cmd.equals(sizeCommands[i])) {
			  sizeIndex = i;
			  int[] size = SIZES[i];
			  setDisplaySize(size[0], size[1]);
			  return;
		  }
	  }
  }
  
  /** Removes all state dependent commands */
  protected final void clearCommands() {
	  removeCommand(captureCommand);
	  removeCommand(takePhotoCommand);
	  removeCommand(recordCommand);
	  removeCommand(saveCommand);
	  removeCommand(stopCommand);
	  removeCommand(resetCommand);
	  removeCommand(cancelCommand);  
  }

  protected final void showPreview() {
	  // Any earlier capture is discarded.
	  frame = null;
	  imageData = null;
	  imageName = null;

	  clearCommands();
      addCommand(captureCommand);
      addCommand(cancelCommand);
      
      // clearCommands does not remove size commands, so they stay offered after leaving live view.
      for (int i=0; i < SIZE_NAMES.length; i++) {
    	  addCommand(sizeCommands[i]);
      }
      state = STATE_LIVE_VIEW;
      startCamera();
      // Reapplying the current size after the camera starts lets subclasses size the video, and it
      // starts a flash.
      int[] size = SIZES[sizeIndex];
      setDisplaySize(size[0], size[1]);
  }

  /**
   * Hook for subclasses to fill imageData, imageName and frame; the default leaves them unchanged.
   */
  protected void takePhoto() {  
  }

  protected final void captureFrame() {
    // STATE_SNAPSHOT holds only while takePhoto runs; review follows even when no image was taken.
    state = STATE_SNAPSHOT;
    takePhoto();
    showReview();
  }  

  protected final void showReview() {
	clearCommands();
    addCommand(saveCommand);
    addCommand(resetCommand);
    addCommand(cancelCommand);
    state = STATE_REVIEW;
  }
  
  protected final void startRecording() {
    state = STATE_RECORDING;
    frame = null;
    imageData = null;
    imageName = null;
	clearCommands();
    addCommand(captureCommand);
    addCommand(cancelCommand);
    startCamera();	
  }

  /**
   * Only Stop is offered; it ends the recording.
   */
  protected final void showRecording() {
	clearCommands();
    addCommand(stopCommand);
    state = STATE_STOPPING;
  }

  protected abstract void startCamera(); 
  
  // make sure everything gets off display video
  public abstract void activate();

  /**
   * Null until takePhoto fills it, and again after preview, recording or Reset.
   */
  public final byte[] getImageBytes() {
    return imageData;
  }

  public final String getFileName() {
    String title = null;

    // With imageName img_42, format 0 gives img_42.png, while formats 16 and -1 fall to
    // img_42.jpg.
    if (2 == imageFormat) {
      title = imageName + ".jpg";
    }
    else if (0 == imageFormat) {
      title = imageName + ".png";
    }
    else if (8 == imageFormat) {
      title = imageName + ".gif";
    }
    else { // default to jpeg
      title = imageName + ".jpg";
    }
    return title;
  }

  public final String getDescription() {
    String mimeType = null;

    // Unlike getFileName, format -1 has no default here and yields null.
    switch (imageFormat) {
      case 0:
        mimeType = "image/png";
        break;
      case 2:
        mimeType = "image/jpeg";
        break;
      case 8:
        mimeType = "image/gif";
        break;
      case 16:
        mimeType = "image/bmp";
        break;
      default:
        break;
    }
    return mimeType;
  }
  
  public final void attach(org.tallatec.kgui.Navigator mc) {
	navigator = mc;
  }

  /**
   * navigator must be attached. It receives this screen and reads the capture back through the
   * getters.
   */
  public final void finishCapture() {
	 navigator.setScreen(this);  
  }

  /**
   * Width and height are ignored, and decoded thumbnail bytes take precedence over frame.
   */
  public Image getImage(int width, int height) {
	Image capture = frame; 
    if (null != thumbnailData) {
      capture = Image.createImage(thumbnailData, 0, thumbnailData.length);
    }
    return capture;
  }
  
  protected void setDisplaySize(int width, int height) {
	  displayWidth = width;
	  displayHeight = height;
	  // Starts the white flash drawn by paint; subclasses override to resize the video as well.
	  flashFrames = 10;
  }  
}
