import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host, as the phone does, and works it
 * through its canvas on the emulator's own event thread.
 */
final class Phone {
    /**
     * Raw key codes: the emulator's soft keys are -6 and -7; 53 and 42 are the MIDP codes of the 5
     * and star keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = 53, STAR = 42;

    /** The MIDlet that runs, started once, or again after it has ended. */
    static GameMidlet midlet() throws Exception {
        // Headless starts again only when no GameMidlet runs, as after the exit test. manager is
        // cleared so the wait below sees the new one.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)) {
            GameMidlet.manager = null;
            // The record store lives in memory, so nothing carries over between test runs.
            Headless.main( new String[] { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", "target/test-classes/GameMidlet.jad", "GameMidlet" } );
            waitFor( "the MIDlet starts", () -> GameMidlet.manager != null );
        }
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** A new Game on a cleared record store and first-start settings, past the intro. */
    static Game freshGame() throws Exception {
        GameMidlet midlet = midlet();
        // Waiting for the intro keeps it from changing the screen during a test.
        waitFor( "the intro ends", () -> (Boolean) get( MenuScreen.class, null, "introDone" ) );
        onUi( () -> {
            // destroyGame stops the old repaint thread and saves, so the store is deleted only
            // after it.
            GameMidlet.manager.destroyGame();
            try {
                RecordStore.deleteRecordStore( "game" );
            } catch (Exception e) {}
            // These are statics and outlive any Game, so they are reset to first-start values by
            // hand.
            Game.musicOn = Game.soundFxOn = true;
            Game.modeIndex = Game.scoreMode = 0;
            Game.unlockedLevels = new int[] { 1, 1 };
            Game.hiScores = new int[2][5];
            Game.hiScoreNames = new String[][] { { "", "", "", "", "" }, { "", "", "", "", "" } };
            GameMidlet.languageIndex = 0;
            set( Game.class, null, "lastName", "" );
            GameMidlet.manager = new Game( Display.getDisplay( midlet ), midlet );
        } );
        return GameMidlet.manager;
    }

    /** Presses and releases a key. */
    static void key( int keyCode ) throws Exception {
        onUi( () -> {
            GameMidlet.manager.keyPressed( keyCode );
            GameMidlet.manager.keyReleased( keyCode );
        } );
    }

    static int code( int gameAction ) {
        return GameMidlet.manager.getKeyCode( gameAction );
    }

    static void key( int... keyCodes ) throws Exception {
        for( int keyCode : keyCodes )
            key( keyCode );
    }

    /** The menu screen shown: 12 options, 13 hi-scores, 14 help, 15 about, 16 levels, 17 exit, 18 main, 19 warning. */
    static int screen() throws Exception {
        // screenState is static, so no menu object is needed.
        return (Byte) get( MenuScreen.class, null, "screenState" );
    }

    static int menuInt( String field ) throws Exception {
        return (Integer) get( MenuScreen.class, GameMidlet.manager.menu, field );
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold( int keyCode, String what, Condition condition ) throws Exception {
        // Pressed only; held until the condition holds or the wait times out.
        onUi( () -> GameMidlet.manager.keyPressed( keyCode ) );
        waitFor( what, condition );
        onUi( () -> GameMidlet.manager.keyReleased( keyCode ) );
    }

    /** Starts level group 0 from the main menu and waits until the player can move. */
    static World play() throws Exception {
        // New game, then the first level group.
        key( SELECT, SELECT );
        World world = GameMidlet.manager.game.level;
        waitFor( "play starts", () -> world.state == 0 );
        // Enemies removed so they cannot cost a life during the test.
        onUi( () -> world.enemyCount = 0 );
        return world;
    }

    static void set( Class<?> type, Object object, String name, Object value ) throws Exception {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        field.set( object, value );
    }

    static Object get( Class<?> type, Object object, String name ) throws Exception {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( object );
    }

    interface Action { void run() throws Exception; }
    interface Condition { boolean holds() throws Exception; }

    /** Runs the action on the event thread that also paints and handles keys, and waits for it. */
    static void onUi( Action action ) throws Exception {
        // Arrays so the lambda can hand back its result and any failure.
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay( midlet() ).callSerially( () -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        } );
        synchronized (done) {
            // At most 10 s; wait(100) wakes regularly, so a notify sent before the wait cannot be
            // missed.
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end)
                done.wait( 100 );
        }
        // Failures on the event thread are rethrown here so they fail the test.
        if (failure[0] instanceof Exception)
            throw (Exception) failure[0];
        if (failure[0] != null)
            throw (Error) failure[0];
        if (!done[0])
            throw new AssertionError( "the event thread did not run the action" );
    }

    static void waitFor( String what, Condition condition ) throws Exception {
        // Polls every 20 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError( "timed out waiting until " + what );
            Thread.sleep( 20 );
        }
    }
}
