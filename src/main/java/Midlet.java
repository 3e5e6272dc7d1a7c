/*
 * Browses the device file system in a list and hands a chosen .pak or .dat file to PakEditor.
 * startApp rebuilds the list for currentPath, and commandAction either descends into a folder,
 * climbs with "..", or opens the file. Opening puts the file's input stream into the static di,
 * which the editor reads to the end and closes. The static dsp and mdl let the editor show alerts
 * and return to this list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener
{
	/**
	 * Replaced on every startApp call; PakEditor's back command shows whichever list is stored
	 * here at that moment.
	 */
	public List m_list;
	
	/**
	 * Set by commandAction just before a PakEditor is created; loadDat or loadPak reads it and
	 * closes it.
	 */
	public static DataInputStream di;
	
	/**
	 * Path below rootUrl. The separator alone means the file system roots are listed; otherwise it
	 * is built from root and folder entries.
	 */
	private String currentPath;
	private String rootUrl;
	private String separator;
	private String datSuffix;
	private String pakSuffix;
	
	private FileConnection dirConnection;
	private FileConnection selectedConnection;
	
	private Enumeration dirEntries;
	
	private Image folderIcon;
	private Image fileIcon;
	
	public static Display dsp;
	public static Midlet mdl;
	
	public Midlet() throws IOException
	{
		dsp = Display.getDisplay(this);
		mdl = this;
		
		folderIcon = Image.createImage("/res/Folder.png");
		fileIcon = Image.createImage("/res/File.png");
		
		separator = "/";
		currentPath = separator;
		datSuffix = ".dat";
		pakSuffix = ".pak";
		rootUrl = "file:///";
	}
	/**
	 * Text of the highlighted entry: a root, a folder, "..", or a .pak or .dat name.
	 */
	private String getSelectedName() {
		return this.m_list.getString(this.m_list.getSelectedIndex());
	}

	
	public void commandAction(Command c, Displayable d)
	{
		try
		{
			// Only selections on the browser list are handled here, because the editor screens set
			// PakEditor as their listener.
			if(d == m_list)
			{
				String selectedName = getSelectedName();
    			// The suffix check ignores case, so FILE.PAK opens too. Any other entry is treated
    			// as a step through the directories.
    			if(selectedName.toLowerCase().endsWith(datSuffix) || selectedName.toLowerCase().endsWith(pakSuffix))
    			{
    				String connectURL = rootUrl + currentPath + selectedName;
    				// Saving later opens its own connection.
    				selectedConnection = (FileConnection)Connector.open(connectURL, Connector.READ);
    				di = selectedConnection.openDataInputStream();
    				// The stream keeps the file open until PakEditor closes it.
    				selectedConnection.close();
    				// Anything reaching here that does not end in .dat ends in .pak, so it goes to
    				// loadPak.
    				PakEditor editor = new PakEditor(connectURL);
    				if(!selectedName.toLowerCase().endsWith(datSuffix))
    	    		{
    	    			editor.loadPak();
    	    			return;
    	    		}
    	    		editor.loadDat();
    			}
    			else
    			{
    				// At the root the selection is a file system root, which becomes the whole path
    				if(currentPath.equals(separator))
    					currentPath = selectedName;
    				else if(selectedName.equals(".."))
    				{
    					// The search starts before the trailing separator. For "E:/Music/" it
    					// finds index 2, leaving "E:/". For "E:/" it finds nothing, so the path
    					// returns to the roots.
    					int lastSep = currentPath.lastIndexOf('/', currentPath.length() - 2);
    					if(lastSep != -1){
    						currentPath = currentPath.substring(0, lastSep + 1);
    					}
    					else
    						currentPath = separator;
    				}
    				else
    					currentPath += selectedName;
    				
    				// Rebuilds and shows the list for the new path.
    				startApp();
    			}
			}
		}
		catch(IOException e)
		{
			Alert(e.getMessage());
		}
	}
	
	public static void Alert(String message)
	{
		// Both classes use this for errors and save confirmations. When the alert is dismissed,
		// the screen that was current before it returns.
		Alert alert = new Alert("Внимание", message, null, AlertType.INFO);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        dsp.setCurrent(alert);
	}
	
	protected void destroyApp(boolean arg0)
	{
		
	}

	protected void pauseApp()
	{
		
	}

	protected void startApp()
	{
		// A fresh list each time, so entries from the previous directory never remain.
		m_list = new List("Glu Mobile Tool", Choice.IMPLICIT);
		m_list.setCommandListener(this);
		
		try
		{
			// ".." is added only below the roots, where currentPath is more than the separator.
			if(separator.equals(currentPath))
				dirEntries = FileSystemRegistry.listRoots();
			else
			{
				m_list.append("..", null);
				dirConnection = (FileConnection)Connector.open(rootUrl + currentPath, Connector.READ);
				dirEntries = dirConnection.list();
			}
			
			// Folders are listed first, .pak and .dat files after them
			Vector datNames = new Vector();
            while(dirEntries.hasMoreElements())
            {
                String pathName;
                // Entries ending in the separator are folders. Files other than .pak and .dat are
                // dropped.
                if((pathName = (String)dirEntries.nextElement()).endsWith(separator))
                    m_list.append(pathName, folderIcon);
                else if(pathName.toLowerCase().endsWith(pakSuffix) || pathName.toLowerCase().endsWith(datSuffix))
                    datNames.addElement(pathName);
            }
            
            for(int i = 0; i < datNames.size(); i++)
                m_list.append((String)datNames.elementAt(i), fileIcon);

            if(dirConnection != null)
                dirConnection.close();
		}
		catch(IOException e)
		{
			// The alert goes over the list, whose ".." still leads back up.
			dsp.setCurrent(m_list);
			Alert(e.getMessage());
			return;
		}
        dsp.setCurrent(m_list);
	}
}
