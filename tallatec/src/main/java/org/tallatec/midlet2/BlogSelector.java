/*
 * Shows the blogs from a list as an exclusive choice and writes the chosen blog's id to the
 * preferences record. The superclass constructor calls loadFrom before this constructor stores the
 * list, so that first call only keeps the saved id. The constructor then builds the choice and
 * preselects the blog whose blogid matches. saveTo maps the chosen index back to the same list
 * position.
 */
package org.tallatec.midlet2;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

public final class BlogSelector extends SaveableForm {

  private ChoiceGroup blogChoice;
  // no initializer: loadFrom sets this during the superclass constructor
  private String selectedBlogId;
  /**
   * Each element is a Hashtable read through the keys blogName and blogid, and the list order sets
   * the choice order.
   */
  private Vector blogs;

  public BlogSelector(TallatecMIDlet c, Vector blogs) { 
    super("Select Blog", c);
    this.blogs = blogs;
  
    populateBlogs();
  }

  protected final void populateBlogs() {
    try {
      if (null != blogs) {
        int actualSize = blogs.size();
        String [] blogNames = new String[actualSize];
        // Stays -1 when no id is saved or none matches; with duplicate ids the last match wins.
        int defaultSelection = -1;
  
        for (int i = 0; i < actualSize; i++) {
          Hashtable blog = (Hashtable) blogs.elementAt(i);
          blogNames[i] = (String) (blog.get("blogName"));
          if (null != selectedBlogId) {
            String blogId = (String) (blog.get("blogid"));
            if (selectedBlogId.equals(blogId)) {
              defaultSelection = i;
            }  
          }
        }
        blogChoice = new ChoiceGroup("Target Blog:", ChoiceGroup.EXCLUSIVE, blogNames, null);
        if (-1 != defaultSelection) {
          blogChoice.setSelectedIndex(defaultSelection, true);
        }
        append(blogChoice);
      } else {
        StringItem error = new StringItem("-Error-", "Couldn't load blogs list.");
        append(error); 
        // Without a list the Save command is removed, leaving only Cancel.
        removeCommand(saveCommand);  
      }
    } catch (Exception runex) {
      StringItem error = new StringItem("-Error-", "Couldn't build blogs list.");
      append(error);
      removeCommand(saveCommand);  
    }
  }
  
  public final void loadFrom(PrefsRecord rec) {
    if (rec.blogSelected) {
      selectedBlogId = rec.currentBlogId;
    }
    if (null != blogs) {
    	populateBlogs();
    }
  }

  public final void saveTo(PrefsRecord rec) {
    int blogIndex = blogChoice.getSelectedIndex();
    if  (blogIndex >= 0) {
      Hashtable blogSelected = (Hashtable) blogs.elementAt(blogIndex);
      String blogId = (String) blogSelected.get("blogid");      
      // A blog without a blogid leaves the record unchanged.
      if (null != blogId) {
        rec.currentBlogId = blogId;
        rec.blogSelected = true;
      }
    }
  }
}
