/*
 * Runs the game as a numbered state machine on its own thread. Each 25 ms tick takes at most one
 * queued key, applies any pending transition in nextState, then runs the per-state update and
 * repaints when asked. Screens sit in an array indexed by state number and are built one per tick
 * while in state 1. Key events arrive on the UI thread and reach the loop through the synchronized
 * keyQueue, while settings and scores are kept together in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AppState extends BaseCanvas implements Runnable, CommandListener {
	/**
	 * Current state number; it also indexes screens, so the showing screen is screens[state].
	 */
	int state=0;
	int loadIndex;
	/**
	 * -1 means no transition is pending; whatever sets it is applied by processState on the next
	 * tick.
	 */
	int nextState= -1;
	/**
	 * Ticks that upload skips before sending; set to 1 whenever state 16 is entered.
	 */
	int delay=0;
	boolean running=true;
	boolean paused=false;
	App midlet;
	GameCanvas[] screens;
	GameBoard board;
	HighScores scores;
	String playerName ;
	/**
	 * now sums elapsedTime every tick and is the clock Arrow and the splash timer read; stateStart
	 * marks when the splash began.
	 */
	long stateStart,now;
	boolean repaintNeeded;
	TextBox nameBox;
	Command okCommand,cancelCommand;
	/**
	 * Board size used by the game; growBoard raises it and the menu row labelled 27 resets it to
	 * 3x3.
	 */
	int cols=3,rows=3;
	boolean hintsOn=true;
	Vector keyQueue;
	/**
	 * Set on entering state 5 so that its select returns to the pause menu instead of the main
	 * menu.
	 */
	boolean fromPause;
	long lastTime;
	String storeName="Branch";
	String message=null;
	ResourceLoader uploader=new ResourceLoader();
	// the key held down now, 0 when none
	int heldKey;
	
	public AppState(App parent)	{
		keyQueue= new Vector();
		this.midlet=parent;
		// Twenty slots, one per loadStep step; slots 0, 1, 2, 12 and 13 stay null, so those states
		// use the fallbacks in handleKey and render.
		this.screens= new GameCanvas[20];
		this.setFullScreenMode(true);
	}
	public final void run() {
		while(running) {
			try {
				// Time is added before the paused check, so now keeps moving while paused.
				now+=this.elapsedTime();
				App.sleepFor(25);
				if (paused)
					continue;
				processKeys();
				processState();
				// State 13 means exit has been requested, so no further updates or repaints run.
				if (state!=13) {
					updateState();
					if (repaintNeeded) {
						repaintNeeded=false;
						repaint();
						serviceRepaints();
					}	
				}
			}catch(Throwable e) {
			}
		}
	}
	protected final void hideNotify()
{
 		pause();
 }
 protected final void showNotify()
 {
		resume();
 }
	/**
	 * Applies nextState once: readies the target screen, runs the entry actions of that state
	 * (some depend on the state being left), then switches and clears the request.
	 */
	private void processState() {
		if (nextState<0)
			return;
		GameCanvas screen;
		if ((screen = screens[nextState])!=null) {
			// Screens with flag 1 get their selection reset on every entry, even when re-entering
			// the same state.
			if (screen.hasFlag(1))
				screen.resetSelection();
			if (nextState != state) 
				screen.requestRepaint(-1);
		}
		
		switch (nextState){
			case 1:
				loadIndex=0;
				break;
			case 3:
				// Leaving the splash for the main menu drops cached images.
				if (state==2)
					GameCanvas.clearImageCache();
			break;
			case 4:
				// Coming back from the pause menu continues the same game; any other entry starts
				// a new one with track 6.
				if (state==9) {
					board.resume();
					break;
				}
				MusicPlayer.playTrack(6);	
				board.start();
			break;
			case 5:
				fromPause=(state==9);
			break;
			case 9:
				board.pause();
				if (state==4)
					screen.resetSelection();
			// Case 9 falls through here, so the pause menu's on/off labels are refreshed as well.
			case 8:
				updateMenu(nextState);
			break;
			case 12:
				// Swaps the canvas for a name box; commandAction later sets state 17 directly and
				// shows the canvas again, so that return skips processState.
				this.nameBox=new TextBox(App.getString(24),playerName, 10, TextField.ANY);	
				nameBox.addCommand(okCommand);
				nameBox.addCommand(cancelCommand);
	   			nameBox.setCommandListener(this);		
	   			midlet.setScreen(nameBox);
	   			break;
			case 13:
				midlet.exitApp();
			break;
			case 16:
				delay=1;
			break;
			// Score table entry: from play the score is inserted and marked pending, which
			// canGrowBoard checks; from the upload screen the server reply is parsed and title 32
			// replaces 33.
			case 17:
				int strId=33;
				scores.pending=false;
				switch(state){
					case 4:
					    scores.insertScore(playerName,board.moves);
					    scores.pending=true;
					break;		
					case 7:
						scores.setFooterByIds(19,-1);
						break;	
					case 16:
						scores.parse(message);
						strId=32;
						break;	
				}
				scores.setTitle(App.getString(strId));
		}
		// Clearing the queue drops keys pressed while the old screen was showing.
		if (nextState != state) {
			state= nextState;
			keyQueue.removeAllElements();
			if (screen !=null)
				screen.updateArrows();
		}
		nextState= -1;
	}
	final void pause()
	{
	  MusicPlayer.stopPlayback();
		if (!paused) {
			this.paused=true;
			// During play this only schedules the pause menu; paused ticks skip processState, so
			// the menu appears after resume.
			if (state==4)
				nextState=9; // go to the pause menu
		}
	}
	final void resume()
	{
		if (paused) {
			this.paused=false;
		}
	}
    final Displayable currentDisplay()
    {
    	if (state==12)
    		return this.nameBox;
    	return this;
    }
  final void requestRepaint()
  {
    	repaintNeeded=true;
  }
 	protected final void keyRepeated(int keyCode) {
 	}

    protected final void keyReleased(int key) {
    	if (key==heldKey)
    		heldKey=0;
    }

    /**
     * Runs on the UI thread; each press is queued, and the loop takes one per 25 ms tick, so a
     * burst is handled over several ticks.
     */
    protected final void keyPressed(int key) {
    	 	 synchronized(keyQueue) {
	    	heldKey=key;
	    	keyQueue.addElement(new Integer(key));
    	 	 }
    }
    private void processKeys()
    {
    	synchronized(keyQueue) {
    		if (keyQueue.size()>0) {
    			Integer i = (Integer)keyQueue.elementAt(0);
	      	keyQueue.removeElementAt(0);
    			handleKey(i.intValue());
    		}
    	}
    }
    /**
     * The screen gets the key first. Otherwise code 1000 goes through mapState, and fire (or any
     * key in state 2) through advanceState, each only if the screen shows the matching footer
     * text.
     */
    private void handleKey(int key) {
      GameCanvas screen;
      int code= MusicPlayer.mapKeyCode(this,key,state);
	    boolean consumed= (screen=screens[state]) !=null && screen.handleKey(code);
	    if (!consumed) {
	    	if (code ==1000) {
	    		if (screen ==null || screen.getFooterText(1)!=null)
	    			this.mapState(state);
	    	}
	    	else if (code==Canvas.FIRE|| state==2){
	    		if (screen==null||screen.getFooterText(0)!=null)
	    			this.advanceState(state);
	    	} 
	    }	    
    }
	/**
	 * Time since the previous call; the first call, with lastTime 0, returns the whole current
	 * time, and a clock that runs backwards is treated the same way, so now starts near wall-clock
	 * time.
	 */
	private long elapsedTime()
	{
		long now=System.currentTimeMillis();
		long dt= now- lastTime;
		if (dt<0)
			dt=now;
		lastTime=now;
		return dt;
	}
    /**
     * State 0 moves on at once, state 1 runs one load step per tick, state 2 holds the splash for
     * 3000 ms of now, and state 16 drives the upload; the current screen updates afterwards.
     */
    private void updateState()
    {
        switch(state)
        {
            case 0:
               nextState= 1;
            break;
            case 1:
            	if (loadStep()) {
                	this.stateStart=now;
                	nextState=2;
                	MusicPlayer.playTrack(0);
                }
            break;
            case 2:
               if (now-stateStart >3000L)
                 nextState=3;
            break;
			case 16:
				upload();
            break;

        }
        if (screens[state]!=null)
        	screens[state].update();
    }
    /**
     * Builds one piece per call, stores it at screens[loadIndex] and advances; returns true once
     * all 20 steps have run, so the call for step 19 is the one that returns true.
     */
    private boolean loadStep()
    {
	 	   GameCanvas screen=null;
    	 
    	 switch(loadIndex) {
    	 	case 0:
    	 		playerName =App.getString(21);
				okCommand=new Command(App.getString(19),Theme.commandTypes[0],Theme.commandPriorities[0]);
				cancelCommand=new Command(App.getString(25),Theme.commandTypes[1],Theme.commandPriorities[1]);
	    	 	break;
    	 	case 3:
    	 		screen= new GameCanvas(GameCanvas.TYPE_CHOICE, App.getString(7),buildText(ScreenInfo.mainMenu));
    	 		screen.setFooterByIds(0,2); 	
    	 		break;
    	 	case 4:
    	 		screen=board= new GameBoard();
    	 		board.reset();
    	 		break;
    	 	case 5:
    	 		MusicPlayer.loadSounds();
    	 		screen=new GameCanvas(GameCanvas.TYPE_MENU,5,15);
    	 		break;
    	 	case 6:
    	 		String version;
    	 		// Without a MIDlet-Version property a fixed version is shown; the version replaces
    	 		// %1% in string 16.
    	 		if ((version=midlet.getAppProperty("MIDlet-Version"))==null)
    	 			version="01.01.01";
    	 		String text=App.formatString(16,1,version);
    	 		screen=new GameCanvas(GameCanvas.TYPE_MENU,App.getString(20),text);
    	 		break;
    	 	case 7:
    	 		screen=new GameCanvas(GameCanvas.TYPE_CHOICE,App.getString(18),buildText(ScreenInfo.scoresMenu));
    	 		break;
    	 	case 8:
    	 		screen=new GameCanvas(GameCanvas.TYPE_CHOICE,App.getString(4),buildText(ScreenInfo.optionsMenu));
    	 		break;
    	 	case 9:
    	 		screen=new GameCanvas(GameCanvas.TYPE_CHOICE,App.getString(7),buildText(ScreenInfo.pauseMenu));
    	 		break;
    	 	case 10:
    	 		screen=new HelpScreen();
    	 		break;
    	 	case 11:
    	 		screen=new GameCanvas(GameCanvas.TYPE_MENU,6,17);
    	 		break;
    	 	case 14:
    	 		screen=new GameCanvas((short)(GameCanvas.TYPE_MENU|GameCanvas.TYPE_SCROLL),31,28);
    	 		break;
    	 	case 15:
    	 		screen=new GameCanvas((short)(GameCanvas.TYPE_MENU|GameCanvas.TYPE_SCROLL),32,30);
    	 		break;
    	 	case 16:
    	 		screen=new GameCanvas(GameCanvas.TYPE_MENU,36,29);
    	 		screen.setFooterByIds(-1,25);
    	 		break;
    	 	case 17:
    	 		screen=scores=new HighScores();
    	 		// Must follow the creation of scores, which it reads into; board exists from step
    	 		// 4.
    	 		loadSettings();
    	 		break;
    	 	case 18:
    	 		screen=new GameCanvas(GameCanvas.TYPE_MENU,36,38);
    	 		break;
    	 	case 19:
    	 		screen=new GameCanvas((short)(GameCanvas.TYPE_MENU|GameCanvas.TYPE_SCROLL),40,41);
    	 		break;
    	 }
    	 screens[loadIndex]=screen;
    	 loadIndex++;
    	 requestRepaint();
    	 return loadIndex>=20;
    }
    /**
     * Turns each row's label id (column 0) into text, one per line, so two rows give two lines;
     * the array needs at least one row.
     */
    private static String buildText(int[][] items)
    {
    	String s=App.getString(items[0][0]);
    	for (int i=1;i<items.length;i++)
    		s=s+"\n"+App.getString(items[i][0]);
    	return s;
    }
    // refreshes the on/off labels of the toggle entries in the options and pause menus
    private void updateMenu(int id)
    {
    	int[][] items;
    	switch(id) {
    		case 8:
    			items=ScreenInfo.optionsMenu;
    			break;
    		case 9:
    			items=ScreenInfo.pauseMenu;
    			break;
    		default:
    			return;
    	}
    	GameCanvas screen=screens[id];
    	// Only rows labelled 11 (music) and 12 (hints) are rewritten, as the label plus the text
    	// at onOffLabels[1] when on or onOffLabels[0] when off.
    	for (int i=0;i<screen.lineCount;i++) {
    		int on=0;
    		int label;
    		switch(label=items[i][0]) {
    			case 11:
    				if (MusicPlayer.musicEnabled)
    					on=1;
    				break;
    			case 12:
    				if (hintsOn)
    					on=1;
    				break;
    			default:
    				continue;
    		}
    		screen.wrappedLines[i]=App.getString(label)+" "+App.getString(ScreenInfo.onOffLabels[on]);
    	}
    	screen.requestRepaint(2);
    }
    /**
     * Menu rows are {labelId, targetState}; after toggling music or hints, or resetting the board
     * size for 27, every selection saves and moves to the row's target state.
     */
    private void selectMenuItem(int[] item)
    {
    	switch(item[0]) {
    		case 11:
    			// Playback is stopped before music is switched off.
    			if (MusicPlayer.musicEnabled)
    				MusicPlayer.stopPlayback();
    			MusicPlayer.musicEnabled=!MusicPlayer.musicEnabled;
    			break;
    		case 12:
    			hintsOn=!hintsOn;
    			break;
    		case 27:
    			cols=rows=3;
    			break;
    	}
    	saveSettings();
    	nextState=item[1];
    }
    // target state for the back key
    private void mapState(int s)
    {
    	// States with no case, such as 5, 6, 11 and 18, map to themselves, which just re-enters
    	// the same state.
    	int target=s;
    	switch(s) {
    		case 1:
    		case 2:
    		case 3:
    			target=13;
    			break;
    		case 4:
    			target=9;
    			break;
    		case 7:
    		case 8:
    			target=3;
    			break;
    		case 9:
    			target=4;
    			break;
    		case 10:
    			target=8;
    			break;
    		case 14:
    		case 15:
    			target=7;
    			break;
    		case 16:
    			// Backing out of the upload screen sets mode 0, which resets the loader.
    			setUploadMode(0);
    			target=7;
    			break;
    		case 17:
    			target=12;
    			break;
    		case 19:
    			target=7;
    			break;
    	}
    	nextState=target;
    }
    // target state for the select key
    private void advanceState(int s)
    {
    	// Menu states take the next state from column 1 of the selected row; 8 and 9 go through
    	// selectMenuItem so the toggles get saved.
    	GameCanvas screen=screens[s];
    	switch(s) {
    		case 2:
    			nextState=3;
    			return;
    		case 3:
    			nextState=ScreenInfo.mainMenu[screen.selectedIndex][1];
    			return;
    		case 5:
    			nextState=fromPause ? 9 : 3;
    			return;
    		case 6:
    			nextState=3;
    			return;
    		case 7:
    			nextState=ScreenInfo.scoresMenu[screen.selectedIndex][1];
    			return;
    		case 8:
    			selectMenuItem(ScreenInfo.optionsMenu[screen.selectedIndex]);
    			return;
    		case 9:
    			selectMenuItem(ScreenInfo.pauseMenu[screen.selectedIndex]);
    			return;
    		case 10:
    			saveSettings();
    			nextState=8;
    			return;
    		case 11:
    			nextState=8;
    			return;
    		case 14:
    			setUploadMode(1);
    			nextState=16;
    			return;
    		case 15:
    			setUploadMode(2);
    			nextState=16;
    			break;
    		case 17:
    			// Restores the score backup and saves, then offers a bigger board when
    			// canGrowBoard allows, else returns to the scores menu.
    			scores.restoreBackup();
    			saveSettings();
    			nextState=canGrowBoard() ? 19 : 7;
    			return;
    		case 18:
    			nextState=7;
    			return;
    		case 19:
    			growBoard();
    			nextState=4;
    			return;
    	}
    }
    private boolean canGrowBoard()
    {
    	// True only right after a score was inserted from play, and while either dimension is
    	// below the board's visible limit.
    	return scores.pending && (cols<board.visibleColumns || rows<board.visibleRows);
    }
    private void growBoard()
    {
    	// Cross-multiplied to avoid division, this grows the dimension that is the smaller
    	// fraction of its limit: with 3x3 and limits of 6 columns and 8 rows, 3*8=24 is not below
    	// 3*6=18, so rows becomes 4.
    	if (cols*board.visibleRows < rows*board.visibleColumns)
    		cols++;
    	else
    		rows++;
    	saveSettings();
    }
	public final void commandAction(Command c, Displayable d) {
		if (d==nameBox) {
			if (c==okCommand) {
				String name;
				// Newlines become spaces; an empty or blank name on OK leaves the box showing.
				if ((name=nameBox.getString().replace('\n',' ').trim()).length()>0) {
					playerName=name;
					scores.setName(name);
					state=17;
					midlet.setScreen(this);
					return;
				}
			} else if (c==cancelCommand) {
				// Cancel keeps the previous name and still goes on to the score table.
				state=17;
				midlet.setScreen(this);
			}
		}
	}
	private static String lastMenuLabel()
	{
		return App.getString(ScreenInfo.mainMenu[ScreenInfo.mainMenu.length-1][0]);
	}
	protected final void paint(Graphics g)
	{
		render(g);
	}
	private void render(Graphics g)
	{
		g.setClip(0,0,ScreenInfo.width,ScreenInfo.height);
		switch(state) {
			case 1:
				// Runs once, on the first paint in state 1; the clip is set again after
				// initScreenSize so it uses the ScreenInfo size as it then stands.
				if (GameCanvas.effects==null) {
					MusicPlayer.initScreenSize(this);
					g.setClip(0,0,ScreenInfo.width,ScreenInfo.height);
					GameCanvas.effects=new Arrow[3];
					GameCanvas.effects[2]=new Arrow(100);
					GameCanvas.effects[2].x=(ScreenInfo.width-GameCanvas.getSpriteWidth(2))/2+74-10;
					GameCanvas.effects[2].y=2;
				}
				break;
			case 2:
				break;
			default:
				if (screens[state]!=null)
					screens[state].paint(g);
				return;
		}
		// Only the loading and splash states reach this drawing; all others returned above.
		int cx=ScreenInfo.width/2;
		GameCanvas.drawSprite(g,0,cx,0,Graphics.TOP|Graphics.HCENTER);
		String label=lastMenuLabel();
		g.setFont(Theme.tinyFont);
		int ty=ScreenInfo.height-2;
		int tx=ScreenInfo.width-4;
		// black outline behind the white label
		g.setColor(0);
		g.drawString(label,tx+1,ty,Graphics.BOTTOM|Graphics.RIGHT);
		g.drawString(label,tx-1,ty,Graphics.BOTTOM|Graphics.RIGHT);
		g.drawString(label,tx,ty+1,Graphics.BOTTOM|Graphics.RIGHT);
		g.drawString(label,tx,ty-1,Graphics.BOTTOM|Graphics.RIGHT);
		g.setColor(0xffffff);
		g.drawString(label,tx,ty,Graphics.BOTTOM|Graphics.RIGHT);
		GameCanvas.drawSprite(g,2,cx,0,Graphics.TOP|Graphics.HCENTER);
		GameCanvas.effects[2].paint(g);
		int barWidth;
		// The fill grows with loadIndex: a 100-px bar at step 5 shows 25 px, and in the splash
		// loadIndex is 20, so the bar is full.
		int filled=(barWidth=GameCanvas.getSpriteWidth(3))*loadIndex/20;
		// loading bar clipped to the loaded part
		g.setClip(cx-barWidth/2,0,filled,ScreenInfo.height);
		GameCanvas.drawSprite(g,3,cx,GameCanvas.getSpriteHeight(2)-2,Graphics.TOP|Graphics.HCENTER);
	}
	private void loadSettings()
	{
		RecordStore store=null;
		try {
			// Reads the newest record, at getNextRecordID()-1; fields must be read in the order
			// writeSettings writes them.
			byte[] record=(store=RecordStore.openRecordStore(storeName,false)).getRecord(store.getNextRecordID()-1);
			store.closeRecordStore();
			DataInputStream in=new DataInputStream(new ByteArrayInputStream(record));
			scores.load(in);
			playerName=in.readUTF();
			cols=in.readInt();
			rows=in.readInt();
			MusicPlayer.musicEnabled=in.readBoolean();
			hintsOn=in.readBoolean();
			MusicPlayer.sfxEnabled=in.readBoolean();
		} catch (RecordStoreNotFoundException e) {
			// A missing store is created by saving the current defaults.
			saveSettings();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
	private void saveSettings()
	{
		writeSettings();
	}
	// settings are kept in a single record of fixed size
	private void writeSettings()
	{
		RecordStore store=null;
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream(411);
			DataOutputStream out=new DataOutputStream(bytes);
			scores.save(out);
			out.writeUTF(playerName);
			out.writeInt(cols);
			out.writeInt(rows);
			out.writeBoolean(MusicPlayer.musicEnabled);
			out.writeBoolean(hintsOn);
			out.writeBoolean(MusicPlayer.sfxEnabled);
			store=RecordStore.openRecordStore(storeName,true);
			byte[] data=bytes.toByteArray();
			// Data beyond 411 bytes is cut off and shorter data is padded with zeros, so every
			// write has the same length.
			byte[] record=new byte[411];
			System.arraycopy(data,0,record,0,Math.min(data.length,411));
			// The first save adds the record; later saves overwrite the newest one.
			if (store.getNumRecords()==0)
				store.addRecord(record,0,411);
			else
				store.setRecord(store.getNextRecordID()-1,record,0,411);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
	/**
	 * Mode 1 sends the score, 2 sends Score=-1, and 0 cancels and resets the loader.
	 */
	private void setUploadMode(int mode)
	{
		uploader.mode=mode;
		if (mode==0)
			uploader.reset();
	}
	private void upload()
	{
		// The delay set on entering 16 makes the first tick after entry skip sending.
		if (delay>0) {
			delay--;
			return;
		}
		// loading makes the request go out once per upload.
		if (!uploader.loading) {
			uploader.loading=true;
			String url;
			if ((url=midlet.getAppProperty("URL-Leaderboard"))==null)
				url="http://leaderboard.example/Games/Branch/post.asp";
			// The query carries UID, the board's maxSize and Top=10; the mode then adds the score
			// fields or Score=-1, while mode 0 marks loading but sends nothing.
			String query=url+"?UID="+scores.uid+"&MaxSize="+board.maxSize()+"&Top=10";
			message=null;
			switch(uploader.mode) {
				case 0:
					return;
				case 1:
					query=query+scores.toQueryString();
					break;
				case 2:
					query=query+"&Score=-1";
					break;
			}
			uploader.load(query);
		}
	}
}
