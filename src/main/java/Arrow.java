/*
 * Animates a sprite by stepping through a script row of frameTable; each update after the row's
 * interval advances one step, picks the image and moves the sprite by its state. Movement heads
 * for targetX and targetY, and some states hand over to another type when they finish or arrive.
 * Timing reads the shared clock App.canvas.now, and draw paints only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class Arrow {
	/**
	 * Row layout as read here: [0] base sprite, [1] image offset used by types 0 and 100 when
	 * moving right, [3] ms between steps, then image indices from index 4. A -1 is followed by the
	 * step to loop back to, a -2 by a type to start; a row with neither deactivates after its last
	 * image.
	 */
	static final int[][] frameTable= {
		{0x67,9,2,100, 0,1,2,3,4,5,-1,0},
		{0x67,9,2,100,6,7,8,7,-1,0},
		{0x4c,12,1,100, 9,8,7,8,9,10,11,10,-1,0},		
		{0x4c,12,1,100, 0,1,2,3,4,5,6,-1,0},		
		{0x4c,12,1,100, 1,6,-1,0},
		{0x4c,12,1,100, 3,-1,0},
		{0x58,15,1,100, 0,1,2,3,4,5,-2,7},
		{0x58,15,1,100, 6,6,7,7,8,8,9,9,10,11,-1,0},
		{0x58,15,1,100, 6,7,8,9,8,8,7,7,6,-1,0},
		{0x58,15,1,100,12,13,14,-1,0},
		{0x08,4,1,0, 0,1,2,3}
	};	
	/**
	 * Per-step x moves for states 7 and 8, and y moves for states 2 and 3, indexed by step.
	 */
	static final int[][] stepTable = {{0,0,2,0,0,0,0,0,3,2},{0,2,0,0,2,0,2,0,0}};
	static final int[][] offsetTable = {{0,1,2,0,0,1,2,0},{-1,0,0,-1,-1,-1,0}};
	int state;
	int w,h;

    boolean active;
	int[] frame;
	int x,y,targetX,targetY;
	int imageIndex,step,offset;
	long lastTick,flashTime;
	public Arrow(int type)
	{
		reset();
		setType(type);
	}
    public final void reset()
    {
    	offset=0;
        active=false;
    }

	public final void paint(Graphics g)
	{
		// States 2, 3 and 5 also draw a 1-px line from the top edge down to the sprite's middle.
		if (state==3 || state==2 || state==5) {
			g.setColor(0xc0c0c0);
			g.fillRect(x+w/2,0,1, y+h/2);
		}
	   GameCanvas.drawSprite(g,frame[0]+imageIndex, x, y,Graphics.LEFT|Graphics.TOP);

	    // Rows with base 0x4c draw two dots in alternating 1500 ms windows counted from flashTime,
	    // which only state 2 sets.
	    if (frame[0]==0x4c && flashTime!=0 && ((App.canvas.now-flashTime)/1500)%2==0) {
	    	g.setColor(0x203550);
	    	g.fillRect(x+5,y+6,1,1);
	    	g.fillRect(x+7,y+6,1,1);
	    }
	}
	public final void draw(Graphics g)
	{
		if (active) 
			paint(g);
	}
	
	private void setType(int t)
	{
		state=t;
		// Type 100 reuses row 0's script but keeps state 100, which update handles differently on
		// arrival.
		if (t==100) 
			t= 0;
		frame = frameTable[t];
		w= GameCanvas.getSpriteWidth(frame[0]);
		h= GameCanvas.getSpriteHeight(frame[0]);		
	}
	public final void start(int type, int tx, int ty)	
	{
		reset();
		// Restarting the same type keeps step and image, so its script carries on.
		if (state!=type) {
			setType(type);
			imageIndex= frame[4+(step=0)];
		}
		targetX=tx;
        targetY=ty;
        active= true;
        lastTick=0;
        if (type==100 || type==0) {
            offset= (x<tx) ? frame[1] : 0;
        }        
	}
	final void update()
	{
		if (!active)
			return;
		if (App.canvas.now-lastTick <= frame[3])
			return;
		lastTick=App.canvas.now;
		// Running past the row's end deactivates; a -1 jumps back to the step stored after it.
		if (4+(++step)>= frame.length) {
			active=false;
			return;
		}
		else if ((imageIndex=frame[4+step])==-1)
			imageIndex= frame[4+ (step=frame[4+step+1]) ];
		else if (imageIndex==-2) {
			start(frame[4+step+1], targetX,targetY);
			return;
		}
		imageIndex+=offset;
		flashTime=0;
		switch(state) {
			case 0:
			case 100:				
                // Moves until x and y both equal the target; type 100 then switches to type 1,
                // while type 0 stops.
                if (isMoving()) {
                    offset= (x<targetX) ? frame[1] : 0;
                    x+= stepToward(targetX-x);
                    y+= stepToward(targetY-y);
                } else  if (state==100) 
                	start(1,x,y);
                else
                    active= false;
			break;
			case 1:
                addTime(20,2000);
            break;
            case 2:
                if (y>targetY) {
                    active= false;
                    break;
                }
                addTime(5, 3000);
                flashTime=lastTick;
                y+= offsetTable[state-2][step];
            break;
            case 3:
                if (y<targetY) {
                    active= false;
                    break;
                }
                y+= offsetTable[state-2][step];
            	break;
            case 9:
            case 4: //move down
            case 5:
                if (y>=targetY) 
                    active= false;
                else
                    y+=8;
            break;
			case 6:
				if (step==4)
					x+=4;
			break;
			case 7:case 8:
				// At step 0 it may switch at random between rows 7 and 8; once x reaches targetX
				// it shifts x and starts type 9.
				if (step==0 && GameCanvas.chance(50)) {
					frame= frameTable[ (state= (7+GameCanvas.randomInt(2))) ];
						
				}
				if (x<targetX)
					x+= stepTable[state-7][step];
				else {
					x+= Theme.colors.length;
					start(9,targetX,targetY);
				}
			break;
		}
	}
	/**
	 * Step size grows with distance, is capped at 5 and never passes the target: 37 gives 4, -120
	 * gives -5, 3 gives 1.
	 */
	private static int stepToward(int i)
	{
		if (i==0)
			return 0;
		int abs=Math.abs(i);
		int sgn = i/abs;
		return sgn*Math.min(abs/10+1,5);
	}
	/**
	 * When the chance succeeds, lastTick moves ahead by time, which delays the next step.
	 */
	private void addTime(int chance, int time)
	{
		if (GameCanvas.chance(chance))
			lastTick+=time;
	}
	private boolean isMoving()
	{
		return !(targetX==x && targetY==y);
	}

}
