package org.tallatec.midlet2;

import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoSnapshotCanvas extends CameraCanvas {
  
  // No initializers: CameraCanvas's constructor opens the camera before they would run.
  Player player;
  VideoControl videoControl;
	  
  /**
   * encodings comes from a system property that EntryEditor checks before offering capture. The
   * chosen format is kept in imageFormat and reused on later calls.
   */
  protected final byte[] captureSnapshot(int width, int height) 
  	throws MediaException {
	String encoding = null;
	String type = null;
	byte[] snapData = null;
	
	String encodings = System.getProperty("video.snapshot.encodings");
  	
  	// first time, if at least jpeg is available, use it as default
  	if (-1 == imageFormat) {
      	  // JPEG is preferred whenever the device lists it.
      	  if (-1 != encodings.indexOf("jpeg")
               || -1 != encodings.indexOf("jpg")) {
      		  imageFormat = 2;
      	  }
  	}
  	
  	// Format 8 has no case here, so encoding stays null.
  	switch (imageFormat) {
	  case 2: 
	    	if (-1 != encodings.indexOf("jpeg")) {
	   	          encoding = "jpeg";
	        }
	        else if (-1 != encodings.indexOf("jpg")) {
	       		  encoding = "jpg";        	
	    		 }
	    		 break;
	  case 0:
		  encoding = "png";
		  break;
	  case 16:
		  encoding = "bmp";
		  break;
	  default:
	}

	// Reached only when no JPEG is listed. The first entry is taken, up to the next entry or the
	// end of the text. For example, "encoding=png encoding=bmp" gives substring(9, 12), which is
	// "png", and so does "encoding=png" alone.
	if (-1 == imageFormat) {
		// otherwise take the first listed encoding
		int index = encodings.indexOf("encoding=");
		if (-1 != index) {
			int next = encodings.indexOf("encoding=", index + 1);
			type = encodings.substring(index + 9, (-1 != next) ? next - 1 : encodings.length());
		} else {
			type = "jpeg";
		}	
		encoding = type;
		if (-1 != type.indexOf("jpeg") || -1 != type.indexOf("jpg") ) {
			imageFormat = 2;
		} else if (-1 != type.indexOf("png")) {
			imageFormat = 0;
		} else if (-1 != type.indexOf("bmp")) {
			imageFormat = 16;      					
		} 
	}
  	
    String params = "encoding=" + encoding; 
    String dimParams = params + "&width=" + width + "&height=" + height;
    // Tries the full parameters first, then the encoding alone, then the bare encoding name. A
    // failure of the last attempt propagates.
    try {
    	snapData = videoControl.getSnapshot(dimParams);
    } catch (MediaException mex1) {
    	try {
    		snapData = videoControl.getSnapshot(params);
    	} catch (MediaException mex) {
    		snapData = videoControl.getSnapshot(encoding);
    	}
      }
    return snapData;
 }
  
  /**
   * The player is stopped before the snapshots. The thumbnail is 120x90 unless the display is
   * narrower: an 80x60 display gives an 80x60 thumbnail. A failure leaves no image data.
   */
  protected final void takePhoto() { 
	  try {
	    player.stop();
	    int thumbnailWidth = 120;
	    int thumbnailHeight = 90;	    
        if (displayWidth < thumbnailWidth) {
        	thumbnailWidth = displayWidth;
        	thumbnailHeight = displayHeight;
        }    
	    imageData = this.captureSnapshot(displayWidth, displayHeight);
	    thumbnailData = this.captureSnapshot(thumbnailWidth, thumbnailHeight);
	    imageName = "img_" + String.valueOf(new Date().getTime());
        frame = Image.createImage(imageData, 0, imageData.length);
	  } catch (MediaException mex) {
	    	imageData = null;
	    	return;	  
	  } catch (Exception unknownex) {
	    	imageData = null;
       	return;	   
      }		  
}
  
  protected final void startPreview() {
    try {
      videoControl.setVisible(true);
      player.start();
    } catch (MediaException mediaEx) {
    	return;
    }
  }
  
  // make sure everything gets off display video
  public final void activate() {
	  // Fields are nulled, so a second call does nothing.
	  if (videoControl != null) {
	      videoControl.setVisible(false);
	      videoControl = null;
	    }
	    if (player != null) {
	      player.close();
	      player = null;
	    }
  }

  /**
   * Opens the camera when no player is open, sized to this canvas, then shows the live view.
   */
  protected final void startCamera() {
	    if (null == player) {
	      try {
	        player = Manager.createPlayer("capture://video");
	        player.realize();
	        videoControl = (VideoControl) player.getControl("VideoControl");
	        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
	        maxWidth = getWidth();
	        maxHeight = getHeight();
	      } catch (Exception ex) {
	        System.out.println("startCamera ex: " + ex);
	        return;
	      }
	    }
	    startPreview();
	  }
  
  /**
   * Sizes with width at or above maxWidth are replaced by maxWidth x maxHeight. The video is
   * centred on the canvas: a 176x208 canvas with 160x120 video gives x=8, y=44.
   */
  protected final void setDisplaySize(int width, int height) {
	super.setDisplaySize(width, height);
    if (null != videoControl) {
      try {
    	// Video is stopped and hidden while it is resized, then shown and restarted.
    	player.stop();
    	videoControl.setVisible(false);
        int w,h;
        if (width < maxWidth) {
        	w = width;
        	h = height;
        } else  {
        	w = maxWidth;
        	h = maxHeight;
        }
    	videoControl.setDisplaySize(w, h);
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        videoControl.setDisplayLocation(x, y);
        videoControl.setVisible(true);
        player.start();
        return;
      } catch (MediaException me) {
        return;
      }
    }
  }  
 
  /**
   * Returns the full frame, ignoring the requested size and thumbnailData.
   */
  public final Image getImage(int width, int height) {
	return frame;
  }
}
