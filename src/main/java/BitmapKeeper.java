/*
 * Caches the game's images in static fields. The level-independent images are loaded once. The
 * per-level tile and item images, plus a byte table from "/Tiles<n>.bin", are reloaded whenever
 * loadTiles gets a level different from the current one. Each getter creates its image on demand
 * if the field is still null, so it works before loadTiles. Drawing goes through clip rectangles
 * cut out of sprite sheets. Load failures are passed to Game.logError, and the fields stay
 * unchanged.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles loading of level specific bitmaps, and some level independent ones.
 */

public final class BitmapKeeper
{    
    /**
     * The shared images stay null until first loaded and are never replaced afterwards; tilesImage
     * and itemsImage are overwritten on every level change.
     */
    private static Image
    tutImage= null,
    monsterImage= null,
    tilesImage= null,
    itemsImage= null,
    portalImage= null,
    statusImage= null,
    statusIconImage= null;	

    /**
     * Starts at 0, so loadTiles(0) loads nothing, and getTilesImage before any loadTiles asks for
     * "/Tiles0.png".
     */
    private static int currentLevel= 0;


    /** The binary tile definitions of the current level */

    public static byte[] tileData= null;


    /** Reads a single byte. */
    public static final int readByte( InputStream is) 
    { 
	// The same -1 comes back for a thrown IOException and for end of stream, so callers cannot
	// tell them apart.
	int result= -1;

	try
	{  
	    result= is.read(); 		
	} 
	catch ( java.io.IOException e) 
	{ 
	    e.printStackTrace(); 
	}

	return result;
    }


    /** 
     * Load level specific tile- and item graphics and binary tile definitions,
     * plus the level independent images not loaded yet. 
    */

    public static final void loadTiles( int newLevel)
    {	
	// Repeating the current level keeps the cached images and tileData. currentLevel is set before
	// loading, so a failure partway still counts as loaded for later calls with the same level.
	if( newLevel!= currentLevel)
	{
	    try
	    {
		currentLevel= newLevel;

		if( tutImage== null)
		    tutImage= Image.createImage( "/Tut.png");

		if( monsterImage== null)
		    monsterImage= Image.createImage( "/monster.png");

		if( portalImage== null)
		    portalImage= Image.createImage( "/portal.png");    

		if( statusImage== null)
		    statusImage= Image.createImage( "/Status.png");    

		if( statusIconImage== null)
		    statusIconImage= Image.createImage( "/Status1.png");    


		// Level 3, for example, loads "/Tiles3.png" and "/Items3.png".
		tilesImage= Image.createImage( "/Tiles"+ currentLevel+ ".png");
		itemsImage= Image.createImage( "/Items"+ currentLevel+ ".png");


		InputStream is= (new Object()).getClass().getResourceAsStream( "/Tiles"+ newLevel+ ".bin");				

		// The first byte holds the number of bytes that follow
		int length= readByte( is);
		// read returns an unsigned value, so the length is 0 to 255.
		tileData= new byte[ length];
            
		// Each value is narrowed to a signed byte, so 200 is stored as -56.
		for(int c= 0; c< length; c++)                  
		    tileData[c]= (byte ) readByte( is); 	
		is.close();
	    } 
	    catch( IOException ie)
	    {
		Game.logError( "CBitmapKeeper", ie);
	    }
	}
    }




    public static final void drawStatusBar( Graphics g)
    {
	// Anchored bottom-left, so the bar sits on the screen's bottom edge whatever its height.
	g.drawImage( statusImage, 0, Game.screenHeight, Graphics.BOTTOM| Graphics.LEFT);

	if( currentLevel> 1)
	{
	    // The 19x23 window starts at x=145, 6 pixels below the bar's top edge.
	    g.setClip( 145, Game.screenHeight- statusImage.getHeight()+ 6, 19, 23);
	    // The icon strip is shifted left by 19 pixels per level above 2, so frame currentLevel-2
	    // falls inside the window. At level 4 the strip starts at x=107, and frame 2 covers 145 to
	    // 164.
	    g.drawImage( statusIconImage, 145- (currentLevel- 2)* 19, Game.screenHeight- statusImage.getHeight()+ 6, Graphics.TOP| Graphics.LEFT);
	}

	// Restores a full-screen clip so later drawing is not confined to the icon window.
	g.setClip( 0, 0, Game.screenWidth, Game.screenHeight);
    }


    public static final Image getTutImage()
    {
	try
	{
	    if( tutImage== null)
		tutImage= Image.createImage( "/Tut.png");
	}
	catch( IOException ie)
	{
	    Game.logError( "CBitmapKeeper", ie);
	}

	return tutImage;
    }


    public static final Image getMonsterImage()
    {
	try
	{
	    if( monsterImage== null)
		monsterImage= Image.createImage( "/monster.png");
	}
	catch( IOException ie)
	{
	    Game.logError( "CBitmapKeeper", ie);
	}

	return monsterImage;
    }


    /**
     * Depends on currentLevel, so it loads whichever level was last set.
     */
    public static final Image getTilesImage()
    {
	try 
	{
	    if( tilesImage== null)
		tilesImage= Image.createImage( "/Tiles"+ currentLevel+ ".png");
	} 
	catch( IOException ie)
	{
	    Game.logError( "CBitmapKeeper", ie);
	}

	return tilesImage;
    }


    public static final Image getItemsImage()
    {
	try
	{
	    if( itemsImage== null)
		itemsImage= Image.createImage( "/Items"+ currentLevel+ ".png");
	}
	catch( IOException ie)
	{
	    Game.logError( "CBitmapKeeper", ie);
	}

	return itemsImage;
    }


    public static final Image getPortalImage()
    {
	try
	{
	    if( portalImage== null)
		portalImage= Image.createImage( "/portal.png");
	}
	catch( IOException ie)
	{
	    Game.logError( "CBitmapKeeper", ie);
	}

	return portalImage;
    }


    public static final void drawTile( Graphics g, Image image, int x, int y, int gx, int gy, int w, int h)
    {	
	// The clip is left set on return, so the caller must reset it before drawing anything
	// unclipped.
	g.setClip( x, y, w, h);
	// Shifts the sheet so that cell (gx, gy) lands on (x, y). With w=16 and gx=2 the sheet is
	// drawn at x-32.
	g.drawImage( image, x- gx* w, y- gy* h, Graphics.TOP| Graphics.LEFT);	
    }
}
