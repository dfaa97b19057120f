/*
 * Runs the main screen: a search bar at the top, a scrolling list of track results, a pop-up menu
 * and a bottom bar. SearchResults is filled either by getLatest on the calling thread or by a
 * SearchThread started from the TextBox's Done command, while a GIFThread animates a loader until
 * isLoading clears. Both parsers split the reply from Search into groups of seven fields, one
 * InfoRes per group. Firing on a result, or calling getNextSong, stops any StreamPlayer held by md
 * and starts a new one.
 */
package hello;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class Main extends Canvas implements CommandListener
{
	/**
	 * selectedItem is -1 for nothing, 0 for the search bar and n for the nth result,
	 * SearchResults[n-1]. itemsCount is recounted on every paint and bounds downward moves.
	 * ScrollTop is the upward shift of the list, 50 pixels per row.
	 */
	private int selectedItem 	= -1,
				menuItem		= 1,
				itemsCount 		= 0,
				listTop			= 40,
				ScrollTop		= 0;
	/**
	 * isLoading is shared with the worker threads; while it is true, GIFThread keeps animating and
	 * paint draws its frame.
	 */
	private volatile boolean menuVisible 	= false, 
					isLoading;
	
    private Image bg, srchBar, srchBarSel, srchbarBg,frame, srchResSel, Latest, pop, pil,MenuBar, Music, Menu;    
    
    private String hostURL = "http://www.tunefetch.example/mobile/";
    private String Username = "";    
    /**
     * The current query. It starts as the placeholder word, which commandAction never accepts as a
     * new query.
     */
    private String Searchtxt = "Search";
    
    private volatile InfoRes[] SearchResults = null;
    
    private FontUtil font, srchFont, srchInfo;
    private TextBox tb;
    private Command done = new Command("Done", Command.OK, 0);
    private Command cancel = new Command("Cancel", Command.CANCEL, 0);
    private Musicdoglite md;
    
    public Main(Musicdoglite md) 
	{
        this.md = md;
        this.setFullScreenMode(true);
        
        tb = new TextBox("Type a search query", "", 20, 0);
        tb.addCommand(done);
        tb.addCommand(cancel);
        tb.setCommandListener(this);
        
        try
        {
        	bg 				= Image.createImage("/SearchBg.png"); 
        	srchBar 		= Image.createImage("/SearchBar.png");
        	srchBarSel 		= Image.createImage("/SearchBarSelected.png");
        	srchbarBg 		= Image.createImage("/SearchBarBg.png");  
        	srchResSel 		= Image.createImage("/SearchSelected.png");
        	MenuBar 		= Image.createImage("/MenuBar.png");
        	Music 			= Image.createImage("/music.png");        	
        	Menu 			= Image.createImage("/mainmenu.png"); 
        	pil 			= Image.createImage("/pil.png");
        	
	        // The three font fields follow loginFont.bin, resFont.bin and resInfo.bin, because
	        // each getInstance call comes straight after its own initialize call. A failure
	        // swallowed here leaves the later fields null.
	        FontUtil.initialize("/loginFont.bin");
	        font = FontUtil.getInstance();
	        
	        FontUtil.initialize("/resFont.bin");
	        srchFont = FontUtil.getInstance();	 
	        
	        FontUtil.initialize("/resInfo.bin");
	        srchInfo = FontUtil.getInstance();	 
	        
	        Latest = srchFont.renderTransparentText("News",0x000000);
		    pop = srchFont.renderTransparentText("Popular",0x000000);
        } catch(Exception e){}
    }
    
	protected void paint(Graphics g) 
	{
		g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);
		// Only the result rows are shifted by -ScrollTop; the origin is restored further down
		// before the fixed parts are drawn.
		g.translate(0,-ScrollTop);
		InfoRes[] SearchResults = this.SearchResults; // the list as it is now: a search may replace and fill it while this paints
		
		if (SearchResults != null)
		{
			itemsCount		= 0;
			listTop			= 50;
			g.translate(0,listTop);
			// Stops at the first null slot, so a partly filled array draws only the records stored
			// so far.
			for (int x = 0; x < SearchResults.length && SearchResults[x] != null; x++) 
			{     			
				if ((x+1) == selectedItem)
					g.drawImage(srchResSel, 0, 5, Graphics.TOP|Graphics.LEFT);
					
				String Res = SearchResults[x].Artist + "-" + SearchResults[x].Title;
				// A record whose Artist and Title are both empty joins to "-" and is left blank,
				// yet it still takes a row and counts in itemsCount.
				if (!Res.equals("-"))
				{						
					Image txt = srchFont.renderTransparentText(Res,0x000000);					
					Image info = srchInfo.renderTransparentText("Genre: " + SearchResults[x].Genre + " Duration: " + SearchResults[x].Duration, 0x000000);
					
					g.drawImage(txt, 20, 10, Graphics.TOP|Graphics.LEFT);
					g.drawImage(Music, 2, 10, Graphics.TOP|Graphics.LEFT);
					g.drawImage(info, 20, 25, Graphics.TOP|Graphics.LEFT);
					
				}
				itemsCount++;
				g.translate(0, 50);
				listTop = listTop + 50;
			}
			// listTop now equals the whole downward translation, 50 plus 50 per row, so
			// subtracting it returns to the scrolled origin. With three rows that is 200.
			g.translate(0,-listTop);
		} 
		
		g.translate(0,ScrollTop);
		if (0 == selectedItem)
			g.drawImage(srchBarSel, 0, 5, Graphics.TOP|Graphics.LEFT);
		else
			g.drawImage(srchBar, 0, 5, Graphics.TOP|Graphics.LEFT);
		
		if (!Searchtxt.equals(""))
		{
			Image iSearch 		= font.renderTransparentText(Searchtxt,0xffffff); 
			g.drawImage(iSearch,12, 15, 0);
		}
		
		if (menuVisible)
		{
			g.drawImage(Menu, 0, (getHeight()-Menu.getHeight())-23, Graphics.TOP|Graphics.LEFT);			
			g.drawImage(Latest, 12, getHeight()-Menu.getHeight()+2, 0);			
			g.drawImage(pop, 12, getHeight()-Menu.getHeight()+18, 0);
			switch (menuItem)
			{
				case 1: g.drawImage(pil, 6,(getHeight()-Menu.getHeight())+5,Graphics.TOP|Graphics.LEFT); break;
				case 2: g.drawImage(pil, 6,(getHeight()-Menu.getHeight())+21,Graphics.TOP|Graphics.LEFT);break;
			}
		}
		
		// DRAW MENUBAR
		g.drawImage(MenuBar, 0, getHeight()-25, Graphics.TOP|Graphics.LEFT);
		
		if (isLoading)
		{
			if (frame != null)
				g.drawImage(frame, (getWidth()/2)-(frame.getWidth()/2), (getHeight()/2)-(frame.getHeight()/2), 0);
			else 
				System.out.println("TEM IS NULL");
		}		
	}
	
	/**
	 * When random is false, the current 1-based selectedItem equals the 0-based index of the next
	 * result. For example, selectedItem 2 plays SearchResults[2], the third track, then sets
	 * selectedItem to 3 and scrolls 50 more; nothing happens at the last item. When random is
	 * true, any index from 0 to length-1 may be picked.
	 */
	public void getNextSong(boolean random)
	{
		if (!random)
		{
			int Next = selectedItem;
			
			if (Next < SearchResults.length)
			{
				selectedItem++;
				if (selectedItem > 1)
					ScrollTop = ScrollTop+50;
				
				if (md.player != null)
				{
					md.player.Stop();
					md.player = null;
				}
				
				System.gc();
				md.player = new StreamPlayer(SearchResults[Next], md);
				Display.getDisplay(md).setCurrent(md.player);
			}
		}
		else
		{
			Random r	= new Random();
			int Next = r.nextInt(SearchResults.length);
			
			if (md.player != null)
			{
				md.player.Stop();
				md.player = null;
			}
			
			System.gc();
			md.player = new StreamPlayer(SearchResults[Next], md);
			Display.getDisplay(md).setCurrent(md.player);
		}
	}
	
	/**
	 * Runs the search off the UI thread. It installs a fresh array of ce/7 slots before parsing
	 * and repaints after each record, so rows appear one by one; 21 fields, for example, give 3
	 * records. Fields arrive as Artist, Title, Album, Duration, Genre, URL, Art and are passed to
	 * the constructor in its own order. An exception ends parsing and keeps the records already
	 * stored, and isLoading is cleared either way.
	 */
	static class SearchThread extends Thread {
	    private final Main owner;
	    SearchThread(Main owner){
	       this.owner=owner;
	    }
	    public void run()   
	    {	    	
	    	String[] r;
	    	try
			{
	    		r			= Musicdoglite.split(owner.Search(owner.Searchtxt),"[#255#]");
	    		
	            int ce      = r.length;
	            int count   = 0;	
	    		owner.SearchResults = null;
					    		
				owner.SearchResults = new InfoRes[(ce/7)];
				
				for (int x = 0; x < ce; x++) 
			    {
			        String Artist	= r[x];
			        x++;
			        String Title	= r[x];
			        x++;
			        String Album	= r[x];
			        x++;
			        String Duration	= r[x];
			        x++;
			        String Genre	= r[x];
			        x++;
			        String URL		= r[x];
			        x++;
			        String Art		= r[x];				 
					
					owner.SearchResults[count] = new InfoRes(Artist,Title,Album,Genre,Duration,URL,Art);					
					count++;					
					
					owner.repaint();
				}				
			}catch (Exception e){}        
	    	owner.isLoading = false;
	    	owner.repaint();
	    }
	 }
	
	/**
	 * Cycles the GIF frames into owner.frame, sleeping for each frame's own delay and repainting.
	 * It checks isLoading only between full passes, so a pass in progress finishes before the
	 * thread clears frame and exits.
	 */
	static class GIFThread extends Thread {
	    private final Main owner;
	    GIFThread(Main owner){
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
    				
    				owner.repaint(); // repaint canvas;    	              
    	      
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
	
	/**
	 * Held keys move two items and 100 pixels at a time. Moving down requires selectedItem <
	 * itemsCount-1, so a jump from itemsCount-2 lands on the last row; at 0 or below, up resets
	 * ScrollTop to 0.
	 */
	protected void keyRepeated(int key) 
    {
        int gameAction = getGameAction(key);
        
        if (gameAction == Canvas.UP)
        {   
        	if (!menuVisible)
        	{
	        	if (selectedItem > 0) 
	        	{
	        		selectedItem-=2;
	        		if (selectedItem > 1)
	        			ScrollTop = ScrollTop-100;
	        	} 
	        	else
	        		ScrollTop = 0;
        	}
        	
        	repaint();
        }
        
        if (gameAction == Canvas.DOWN)
        {
        	if (!menuVisible)
        	{   	
	        	if (selectedItem < (itemsCount-1))
	        	{
	        		selectedItem+=2;
	        		if (selectedItem > 2)
	        			ScrollTop = ScrollTop+100;
	        	}        
	        	repaint();
        	}
        	
        	repaint();
        }        
    }
    
	/**
	 * Outside the menu, up and down move selectedItem between -1 and itemsCount and scroll only
	 * beyond the first result: going from 1 to 2 sets ScrollTop to 50, and going back sets it to
	 * 0. While the menu is open, these keys move menuItem instead.
	 */
	protected void keyPressed(int key) 
	{
        int gameAction = getGameAction(key);        
        
        if (gameAction == Canvas.UP)
        {   
        	if (!menuVisible)
        	{
	        	if (selectedItem > -1) 
	        	{
	        		selectedItem--;
	        		if (selectedItem > 0)
	        			ScrollTop = ScrollTop-50;
	        	} 
	        	else
	        		ScrollTop = 0;
        	}
        	else
        	{
        		if (menuItem >= 1)menuItem--;	
        	}
        		
        	
        	repaint();
        }
        
        if (gameAction == Canvas.DOWN)
        {
        	if (!menuVisible)
        	{   	
	        	if (selectedItem < itemsCount)
	        	{
	        		selectedItem++;
	        		if (selectedItem > 1)
	        			ScrollTop = ScrollTop+50;
	        	}        
	        	repaint();
        	}
        	else
        	{
        		if (menuItem < 3)menuItem++;
        	}
        }
        
        if (gameAction == Canvas.FIRE || gameAction == Canvas.GAME_A || gameAction == -5)
        {
        	if (!menuVisible)
        	{
		        if (selectedItem > 0)
		        {            	  	            
		        	if (md.player != null) 
					{
		        		md.player.Stop();
		        		md.player = null;
					}
					System.gc();
						
					md.player = new StreamPlayer(SearchResults[selectedItem-1], md);
					Display.getDisplay(md).setCurrent(md.player);             
		        }
		        else
		            Display.getDisplay(md).setCurrent(tb);
        	}
        	else
        	{
        		switch (menuItem)
        		{
        			case 1: getLatest();
        		}
        		
        		repaint();
        		
        		menuVisible = false;
        	}            
        }  
        
        if (key == -6)
        {
        	if (menuVisible)  menuVisible = false;
        	else              menuVisible = true;  
        	
        	repaint();
        }
        
        if (key == -7)
        	md.notifyDestroyed();
        
        System.out.println("Key: "+key);
	}
	
	public void commandAction(Command c, Displayable arg1) 
	{
		if (c == done) 
		{
			// The box text becomes the query only while the bar or nothing is selected, and the
			// literal "Search" is ignored. The search still runs with whatever Searchtxt already
			// holds.
			if (selectedItem <= 0)
			{
		        if (!tb.getString().equals("Search"))		        	   
		            Searchtxt = tb.getString();	
			}
			
			Display.getDisplay(md).setCurrent(this);						

			// isLoading is set before either thread starts, so GIFThread's loop sees it as true;
			// SearchThread clears it when it finishes.
			this.isLoading = true;
			GIFThread gt = new GIFThread(this);
			gt.start(); 
	    		SearchThread st = new SearchThread(this);
			st.start();
		}
		
		if (c == cancel)
			Display.getDisplay(md).setCurrent(this); 	
	}    
    
    /**
     * Sends "/new" as the search term and parses the reply the same way SearchThread does, but on
     * the calling thread, so the caller waits for the whole exchange. Selection and scroll are
     * reset before the records are filled.
     */
    public void getLatest() 
    {    	
        try
		{        	
        	String[] r	= Musicdoglite.split(Search("/new"), "[#255#]");
        	int c		= r.length;
            int count 	= 0;
            
            SearchResults = null;
            SearchResults = new InfoRes[(c/7)];
            selectedItem = -1;
            ScrollTop = 0;
            			
			for (int x = 0; x < c; x++) 
		    {
		        String Artist	= r[x];
		        x++;
		        String Title	= r[x];
		        x++;
		        String Album	= r[x];
		        x++;
		        String Duration	= r[x];
		        x++;
		        String Genre	= r[x];
		        x++;
		        String URL		= r[x];
		        x++;
		        String Art		= r[x];			 
				
				SearchResults[count] = new InfoRes(Artist,Title,Album,Genre,Duration,URL,Art);
				count++;
				System.out.println("Count: "+count+" X:"+x);
				
				repaint();
			}				
		}catch (Exception e){}        
    }
    
    /**
     * Posts the encoded term to search.php and returns the reply, one char per byte. On an
     * exception it prints the message and returns whatever text was read by then, possibly an
     * empty string.
     */
    public String Search(String search) throws IOException 
    {
        HttpConnection  connection = null;
        InputStream     is = null;
        OutputStream    os = null;

        StringBuffer stringBuffer   = new StringBuffer();
        String res                  = "", params = "search=" + Musicdoglite.encode(search);
        
        try 
        {
        	connection = (HttpConnection)Connector.open(hostURL + "search.php");
            connection.setRequestMethod(HttpConnection.POST);
            
//          Headerfields
            connection.setRequestProperty("IF-Modified-Since", "20 Jan 2001 16:19:14 GMT");
            connection.setRequestProperty("User-Agent","Profile/MIDP-2.0 Confirguration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-CA");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            
            os = connection.openOutputStream();
            os.write(params.getBytes());
            
            is = connection.openDataInputStream();	
		    int ch;
		    while ((ch = is.read()) != -1)
		    	stringBuffer.append((char) ch);	

		    System.out.println("Return: "+stringBuffer.length());
			if( is != null)
			{
				is.close();
				is = null;
			}	
 
			if (os != null)
			{
				os.close();
				os = null;
			}
			
			if ( connection != null)
			{
				connection.close();
				connection = null;
			}
		    
            res = stringBuffer.toString();
        }
        catch(Exception E)
        {
        	System.out.println("Error: "+E.getMessage());
        	res = stringBuffer.toString();
        }       	        
        
        return res;
    }
}
