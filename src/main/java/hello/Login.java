/*
 * Draws a full-screen login form with four items, the user name, the password, a login button and
 * a cancel button, and up and down keys move the highlight between them. Firing on a text item
 * opens the shared TextBox, and its Done command stores the typed text in the field the highlight
 * points at. Firing on login posts both values to the server. On the exact reply "Login ok" it
 * hands the display to md.main and drops this screen's references; any other reply is drawn as an
 * error line near the bottom.
 */
package hello;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

public class Login extends Canvas implements CommandListener
{
    /**
     * Highlighted item: 1 is the user name, 2 the password, 3 login and 4 cancel. Both key
     * handlers keep it within 1..4.
     */
    private int selectedItem = 1; // 1,2,3,4
	private Image bg, status; 
    private Image imgUser, imgPass, imgUserSel, imgPassSel, imgLogin, imgLoginSel,imgCancel, imgCancelSel;
       
    private String hostURL = "http://www.tunefetch.example/mobile/";
    private String Username = "", Password = "";    
    private FontUtil font,error;
    
    private TextBox tb;
    private Command done = new Command("Done", Command.OK, 0);
    private Command cancel = new Command("Cancel", Command.CANCEL, 0);
    private Musicdoglite md;
    
    public Login(Musicdoglite md) 
	{
        this.md = md;
        this.setFullScreenMode(true);
        
        // One box of at most 20 characters serves both text items, and selectedItem decides in
        // commandAction which field receives its text.
        tb = new TextBox("Input here", "", 20, 0);
        tb.addCommand(done);
        tb.addCommand(cancel);
        tb.setCommandListener(this);
        
        try
        {
            bg 				= Image.createImage("/LoginBg.png");
        	imgUser 		= Image.createImage("/imgUser.png");  
	        imgUserSel 		= Image.createImage("/imgUserSelected.png");
	        imgPass 		= Image.createImage("/imgPass.png");  
	        imgPassSel 		= Image.createImage("/imgPassSelected.png");
	        imgLogin 		= Image.createImage("/imgLogin.png");  
	        imgLoginSel		= Image.createImage("/imgLoginSelected.png");
	        imgCancel 		= Image.createImage("/imgCancel.png");  
	        imgCancelSel	= Image.createImage("/imgCancelSelected.png");
	        
	        // Each getInstance call comes right after its own initialize call, before the next
	        // font file is loaded. A failure anywhere in this block is swallowed and leaves the
	        // later fields null.
	        FontUtil.initialize("/loginFont.bin");
	        font = FontUtil.getInstance(); 
	        
	        FontUtil.initialize("/resInfo.bin");
	        error = FontUtil.getInstance();	        
        } catch(Exception e){}
    }
    
	protected void paint(Graphics g) 
	{
		g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);		
		DrawImages(g);
		
		Image iUser 		= font.renderTransparentText(Username,0xffffff); 
		g.drawImage(iUser,12, 108, 0);
		
		// Masks the password with one asterisk per character, so a 5-character password draws as
		// five asterisks.
		String tempPass     = "";
		for (int i = 0; i < Password.length(); i++)			
			tempPass = tempPass + "*";
		
		Image iPass 		= font.renderTransparentText(tempPass,0xffffff); 
		g.drawImage(iPass,12, 178, 0);	
		
		// Only a failed verifyLogin sets status, so the error line appears after a rejected
		// attempt and stays until a later attempt replaces it.
		if (status != null)
			g.drawImage(status, 2, (getHeight()-40), 0);
	} 
	
	private void DrawImages(Graphics g)
	{
		for (int x =1; x < 5; x++)
			switch(x)
			{
				case 1: if (selectedItem == x)
						g.drawImage(imgUserSel, 10, 80, Graphics.TOP|Graphics.LEFT);
						else
						g.drawImage(imgUser, 10, 80, Graphics.TOP|Graphics.LEFT);
					break;
				case 2: if (selectedItem == x)
						g.drawImage(imgPassSel, 10, 150, Graphics.TOP|Graphics.LEFT);
						else
						g.drawImage(imgPass, 10, 150, Graphics.TOP|Graphics.LEFT);
					break;
				case 3: if (selectedItem == x)
						g.drawImage(imgLoginSel, 20, 240, Graphics.TOP|Graphics.LEFT);
						else
						g.drawImage(imgLogin, 20, 240, Graphics.TOP|Graphics.LEFT);
					break;
				case 4: if (selectedItem == x)
						g.drawImage(imgCancelSel, 120, 240, Graphics.TOP|Graphics.LEFT);
						else
						g.drawImage(imgCancel, 120, 240, Graphics.TOP|Graphics.LEFT);
					break;
			}
	}
	
    protected void keyRepeated(int key) 
    {
        int gameAction = getGameAction(key);        
        if (gameAction == Canvas.UP && selectedItem > 1)        selectedItem -= 1;
        if (gameAction == Canvas.DOWN && selectedItem < 4)      selectedItem += 1;        
        repaint();
    }
    
	protected void keyPressed(int key) 
	{
        int gameAction = getGameAction(key);        
	     
        if (gameAction == Canvas.UP && selectedItem > 1)        selectedItem -= 1;
        if (gameAction == Canvas.DOWN && selectedItem < 4)      selectedItem += 1;        
        if (gameAction == Canvas.FIRE || key == -5)
        {        
			// Both text items open the same box, and the highlight that is still current tells
			// commandAction where to store the result.
			if (selectedItem == 1 || selectedItem == 2) Display.getDisplay(md).setCurrent(tb);
			if (selectedItem == 3) 
			   try{verifyLogin(Username, Password);}catch(Exception E){}
			if (selectedItem == 4)
				md.notifyDestroyed();
		}
        repaint();
	}
	
	public void commandAction(Command c, Displayable arg1) 
	{
		// Done copies the box text into Username or Password according to the highlight and then
		// empties the box, so the next opening starts blank. Showing this canvas again and
		// repainting draws the new value.
		if (c == done) 
		{			
			if (selectedItem == 1)
			{
				Username = tb.getString();			
				tb.setString("");
			}
			else if (selectedItem == 2)
			{
		        Password = tb.getString();	
				tb.setString("");
			}
			
			Display.getDisplay(md).setCurrent(this);
			repaint();
		}	
		
		// Cancel returns without storing the text or clearing the box.
		if (c == cancel)
			Display.getDisplay(md).setCurrent(this);
	}

	/**
	 * Posts the form body, reads the reply one char per byte until read returns -1, and then
	 * branches on an exact match. Any exception during the exchange is printed and swallowed, so
	 * res holds only what arrived before it, possibly nothing, and that case takes the error
	 * branch.
	 */
	public void verifyLogin(String user, String pass) throws IOException 
    {
        HttpConnection  connection = null;
        InputStream     is = null;
        OutputStream    os = null;

        StringBuffer stringBuffer   = new StringBuffer();
        String res                  = "", params = "username=" + Musicdoglite.encode(user) + "&password" + "=" + Musicdoglite.encode(pass);
        
        try 
        {
        	connection = (HttpConnection)Connector.open(hostURL + "login.php");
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
        }
        catch(Exception E)
        {
        	System.out.println("Error: "+E.getMessage());
        }    
        
        res = stringBuffer.toString();
        
        if (res.equals("Login ok"))
        {
        	// On success the main screen is shown first, and then getLatest loads its list on this
        	// same thread before the method returns.
        	Display.getDisplay(md).setCurrent(md.main);
        	md.main.getLatest();
			this.setFullScreenMode(true); 
			
			// Clears this screen's box, images, font and midlet reference before System.gc so they
			// can be reclaimed. The error font is not cleared.
			tb = null;
			bg = null;
	        imgUser = null;imgUserSel = null;
	        imgPass = null; imgPassSel= null;
	        imgLogin= null; imgLoginSel=null;
	        imgCancel = null; imgCancelSel = null;
	        status = null;
			font = null;
			md = null;
			System.gc();
        }
        else
        {
        	// The reply is rendered in a dark colour with the error font, and paint draws it near
        	// the bottom edge.
        	status = error.renderTransparentText("Error: " + res,0x0e0e0e);
        	System.out.println("RES: "+res);
        } 
    }
}
