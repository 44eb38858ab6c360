import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound resource played through a Player. A sound that cannot be made or played leaves no
 * player and throws nothing, so isPlaying() stays false.
 */
final class Sound
{
    private final String resource;
    private Player player;

    Sound( String resource)
    {
	this.resource= resource;
	open();
    }

    /** Makes and prefetches the player; the type follows the extension, .mid or .amr. */
    final void open()
    {
	try
	{
	    // Anything not ending in .mid is opened as AMR.
	    player= Manager.createPlayer( getClass().getResourceAsStream( resource), resource.endsWith( ".mid") ? "audio/midi" : "audio/amr");
	    player.prefetch();
	}
	catch( Exception e)
	{
	    // A null player marks a failed sound; play and pause then throw inside their own catch and
	    // do nothing.
	    player= null;
	}
    }

    /** Starts from the beginning; -1 loops for ever. */
    final void play( int loops)
    {
	try
	{
	    // Stopped and rewound first, so a sound already playing starts over instead of being
	    // ignored.
	    player.stop();
	    player.setMediaTime( 0);
	    player.setLoopCount( loops);
	    player.start();
	}
	catch( Exception e) {}
    }

    final boolean isPlaying()
    {
	return player!= null && player.getState()== Player.STARTED;
    }

    final void pause()
    {
	try
	{
	    player.stop();
	}
	catch( Exception e) {}
    }

    final void close()
    {
	if( player!= null)
	    player.close();
	// Cleared so isPlaying is false after closing; open can make a new player.
	player= null;
    }
}
