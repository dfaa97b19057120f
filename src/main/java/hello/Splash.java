/*
 * Shows the splash image with an animated loader for five seconds, then switches the display to
 * the midlet's login screen. GIFThread swaps frames into the shared frame field, and paint, which
 * requests another repaint every time it runs, keeps drawing them. Sleepthread ends the animation
 * by clearing isLoading and then releases the references this screen holds.
 */
package hello;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Splash extends Canvas 
{
    private Image bg, frame;    
    private boolean isLoading = false;
    private Musicdoglite midlet;
    
	public Splash(int delay, Musicdoglite midlet) 
	{		
		try
		{
			this.setFullScreenMode(true);	
        	this.midlet = midlet;
        	
		    this.bg     = Image.createImage("/Splash.png");
            
            repaint();
		            
		    GIFThread t = new GIFThread(this);
		    isLoading = true;
		    t.start();
		    
		    Sleepthread p = new Sleepthread(this, 143);
		    p.start();
		}
		catch (Exception e) {} 
    }
	
	/**
	 * Cycles the loader frames into owner.frame, holding each for its own delay, and does not
	 * repaint because paint keeps requesting repaints. It exits only after a full pass once
	 * isLoading is false.
	 */
	static class GIFThread extends Thread {
	    private final Splash owner;
	    GIFThread(Splash owner){
	       this.owner=owner;
	    }
	    public void run()   
	    {
			GifDecoder d = new GifDecoder();
			
			d.read("/splashloader.gif");
			
			while (owner.isLoading)
			{
    			int n = d.getFrameCount();
    
    		    for (int i = 0; i < n; i++) 
    		    {
    	  			owner.frame = d.getFrame(i);    					
    				int t = d.getDelay(i);
    	      
    	            try 
    	            {
    	                Thread.sleep(t);
    	            }
    	            catch (Exception e) {}
    	        }
    		} 
			d = null;
			owner.frame = null;
	    }
	}
	
    protected void paint(Graphics g) 
    {
        // paint background and Draw instance vars
    	g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);
    	
    	if (isLoading && frame != null)
        	g.drawImage(frame, (this.getWidth()/2)-(frame.getWidth()/2), this.getHeight()-40, 0);
    	
    	repaint();
    }
    
    static class Sleepthread extends Thread 
    {
   	    private final Splash owner;
   	    long minPrime;
   	    Sleepthread(Splash owner, long minPrime)
   	    {
  	       this.owner=owner;
  	       this.minPrime = minPrime;
   	    }
   	    
   	    public void run()   
   	    {
		     try
		     {
		    	 // After the wait, the animation is stopped before the login screen becomes
		    	 // current, and then the background and midlet references are cleared.
		    	 Thread.sleep(5000);    		    	 
		    	 owner.isLoading = false;
		    	 owner.frame = null;
		    	 Display.getDisplay(owner.midlet).setCurrent(owner.midlet.login);
		    	 owner.bg = null;
		    	 owner.midlet = null;
		     }catch (Exception e) {}
	    }
    } 
}
