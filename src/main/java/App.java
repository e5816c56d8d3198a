/*
 * Bootstraps the game: loads a localized string table, creates one AppState and runs its loop on a
 * new thread, and passes MIDlet lifecycle calls on to it. The static fields give other classes the
 * canvas, the strings and the MIDlet, beside small string and timing helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
	static AppState canvas=null;
    static String[] strings;
  static App instance=null;
  protected final void startApp ( ) 
  {    
  	// Only the first start builds the canvas, and initLocale runs before it because AppState's
  	// loading reads the string table; later starts just resume.
  	if (canvas==null) {
  		instance=this;
  		initLocale();
  		canvas = new AppState(this);
	 		new Thread(canvas).start();
		} else
		  canvas.resume();
	  
	 	setScreen(canvas.currentDisplay());
  }
  final void setScreen(Displayable screen) {
 	  Display.getDisplay(this).setCurrent(screen);
  }


  protected final void pauseApp ( ) 
  {
  	  canvas.pause();
  }


  protected final void destroyApp (boolean b ) 
  {
	if (canvas!=null) {
		// Clearing running ends the loop after its current pass.
		canvas.running=false;
	  MusicPlayer.stopPlayback();
	}		
  }
  
    final void exitApp() {
  	destroyApp(false);
  	this.notifyDestroyed();
  	
  }
  
	/**
	 * Tries the Locale app property, then the device locale, then English, keeping only the first
	 * two letters, so "de-DE" loads text_de.utf.
	 */
	private void initLocale() {
		String s;
		if ((s=this.getAppProperty("Locale"))!=null && loadStrings(s.substring(0,2)))
			return;
		if ((s=System.getProperty("microedition.locale"))!=null && loadStrings(s.substring(0,2)))
			return;
		if (!loadStrings("en"))
			notifyDestroyed(); 		
	}


	/**
	 * Resource layout: a short count, then that many readUTF strings; any exception gives false so
	 * the caller tries the next language.
	 */
	private static boolean loadStrings(String lang) {
		lang="text_"+lang.toLowerCase()+".utf";
        try {
    		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadResource(lang)));
    		short count= in.readShort();
    		strings = new String[count];
    		for (int i=0;i<count;i++)
    			strings[i]=in.readUTF();
    		in.close();
    		return true;
    	}   catch(Exception e){
    		return false;
    	}		
	}
	/**
	 * Ids past the table, or a table that never loaded, give a string such as "STR_57".
	 */
	public static String getString(int id) {
		if (id<0)
			return null;
		try{
			return strings[id];
		}catch(Exception e) {
			return "STR_"+id;
		}
	}
	public static String formatString(int id, int tag, String value) {
		return replaceAll(getString(id), "%"+tag+"%", value);	
	}
	
	private static String replaceAll(String target, String pattern, String value)
	{
		// Each pass rescans from the start and replaces the first match, e.g. "v%1%" with value
		// "1.0" becomes "v1.0".
		while (target.indexOf(pattern)>=0) {
			int ix = target.indexOf(pattern);
			String old = ix>0 ? (target.substring(0, ix)) : "";
			old+=value;
			if (ix+pattern.length() < target.length())
				old+=target.substring(ix+pattern.length());
			target=old;
		}
		return target;
	}		
  
	/**
	 * Sleeps, then yields in a loop until at least delayMS wall-clock ms have passed, which also
	 * covers an interrupted sleep.
	 */
	public static void sleepFor(int delayMS)
	{
		long t = System.currentTimeMillis();
		Thread.yield();
		try {
			Thread.sleep(delayMS);
		} catch (InterruptedException ie) {}
		while (System.currentTimeMillis()-t < delayMS)
			Thread.yield();
	}  
    
}
