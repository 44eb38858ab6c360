/*
 * Runs the game on a full-screen canvas. A background thread asks for a repaint about every 80 ms,
 * and the playing flag sends paint and key events either to the MenuScreen or to the GameState in
 * play. Result codes from either side switch between the two: the menu's codes start a new game,
 * continue the kept one or end the MIDlet, and the game's nonzero codes rebuild the menu,
 * sometimes opening it on the hi-score table. The constructor reads settings, unlocked groups,
 * hi-scores, the last name and any unfinished game from record 1 of the "game" store, and
 * destroyGame writes them back. load and save share one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the MIDlet shows. Its thread repaints a frame about every 80 ms; paints and keys go
 * to the menu or to the game in play. Settings, hi-scores and the game in progress are kept in
 * the record store.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Set once in the constructor from the full-screen size; drawSoftKeys anchors its labels to
     * these.
     */
    static int screenWidth, screenHeight;
    static boolean musicOn = true, soundFxOn = true;
    static int modeIndex = 0;           // 0 Normal, 1 Turbo
    static int scoreMode = 0;           // the mode whose hi-scores are shown
    static int menuResult = 0;          // the level group chosen in the menu
    static int[] unlockedLevels = { 1, 1 };    // level groups offered, per mode
    /**
     * saveHighScore keeps each row in descending order, so index 4 holds the lowest kept score,
     * the bar that isHighScore compares against; a fresh table is all zeros.
     */
    static int[][] hiScores = new int[2][5];   // per mode, best first
    /**
     * Parallel to hiScores: the name at [m][i] belongs to the score at [m][i], and both shift
     * together on insertion.
     */
    static String[][] hiScoreNames = { { "", "", "", "", "" }, { "", "", "", "", "" } };
    /**
     * Set by saveHighScore and persisted by save; getLastName pads it to six characters.
     */
    private static String lastName = "";

    private final GameMidlet midlet;
    MenuScreen menu;
    GameState game;                     // the game in progress, or null
    boolean playing = false;            // the game, not the menu, is shown
    /**
     * Volatile because the repaint thread reads it while destroyGame clears it from another
     * thread; once false, the loop ends after its current sleep.
     */
    private volatile boolean running = true;

    public Game( Display display, GameMidlet midlet ) {
        this.midlet = midlet;
        setFullScreenMode( true );
        screenWidth = getWidth();
        screenHeight = getHeight();
        // load runs first so the saved languageIndex is in place before the localized strings are
        // loaded, and a saved game already exists when the menu is asked whether to offer
        // Continue.
        load();
        GameMidlet.loadLocalizedStrings();
        menu = new MenuScreen( game != null );
        display.setCurrent( this );
        // The repaint thread starts last, after menu is assigned, so its first paint has a menu to
        // draw.
        new Thread( this ).start();
    }

    public final void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep( 80 );
            } catch (InterruptedException e) {}
        }
    }

    /**
     * playing becomes true only in startGame, and only after game has been assigned there.
     */
    protected final void paint( Graphics g ) {
        if (playing)
            game.render( g );
        else
            menu.paint( g );
    }

    protected final void keyPressed( int keyCode ) { handleKey( keyCode, true ); }
    protected final void keyReleased( int keyCode ) { handleKey( keyCode, false ); }

    /**
     * Both presses and releases arrive here; the raw code and its game action go on together so
     * the receiver can use either one.
     */
    private void handleKey( int keyCode, boolean pressed ) {
        int key = getGameAction( keyCode );

        if (playing) {
            // A nonzero result hands control back to the menu; 2 also asks for the hi-score table
            // of the mode just played.
            int result = game.handleKey( keyCode, key, pressed );
            if (result != 0) {
                if (result == 2)
                    scoreMode = game.getMode();
                // Back to the menu; a game that is over is not offered to Continue
                if (game.isGameOver())
                    game = null;
                // A new MenuScreen is built on every return, with Continue offered only while a
                // game is still kept.
                menu = new MenuScreen( game != null );
                // scoreMode was set above to the finished game's mode, which is the table the menu
                // shows.
                if (result == 2)
                    menu.openHiScores();
                playing = false;
            }
            return;
        }

        // Menu results: 3 starts a fresh game at the group in menuResult, 4 continues the kept
        // game, 5 ends the MIDlet; any other value leaves the menu shown.
        int result = menu.handleKey( keyCode, key, pressed );
        if (result == 3)
            startGame( new GameState( menuResult ) );
        if (result == 4)
            startGame( game );
        if (result == 5) {
            try {
                // If destroyApp throws, the exception is only logged and the canvas keeps running.
                midlet.destroyApp( true );
            } catch (Exception e) { logError( "Game.exit", e ); }
        }
    }

    /**
     * The menu is stopped before the switch, and resume is called on the state, so a continued
     * game that was paused when left plays on at once.
     */
    private void startGame( GameState state ) {
        menu.stop();
        game = state;
        game.resume();
        playing = true;
    }

    /**
     * Only the side currently shown is paused.
     */
    public final void pauseGame() {
        if (playing)
            game.pause();
        else
            menu.pause();
    }

    /**
     * Only the menu is resumed, so a game paused by pauseGame stays paused until the player
     * unpauses it.
     */
    public final void resumeGame() { menu.resume(); }

    /**
     * Stops the repaint loop, then writes everything to the record store.
     */
    public final void destroyGame() {
        running = false;
        save();
    }

    public static final void drawSoftKeys( Graphics g, String left, String right ) {
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
        g.setColor( 15394819 );
        // Labels sit 2 pixels in from the two bottom corners, one anchored left and the other
        // right.
        g.drawString( left, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM );
        g.drawString( right, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM );
    }

    public static final void logError( String where, Exception e ) {
        System.out.println( where + ": " + e );
    }

    /** The name last saved, padded with spaces to six letters. */
    public static final char[] getLastName() {
        // Example: lastName "BZ" gives B, Z and four spaces; a longer name is cut to its first six
        // letters.
        char[] name = new char[6];
        for( int i = 0; i < 6; i++ )
            name[i] = i < lastName.length() ? lastName.charAt( i ) : ' ';
        return name;
    }

    /**
     * The score must be strictly greater than the fifth entry, so a tie with the lowest kept score
     * does not enter, while on an all-zero table any positive score does.
     */
    public static final boolean isHighScore( int score, int mode ) {
        return score > hiScores[mode][4];
    }

    /**
     * Insertion into the descending row: starting at slot 4, each predecessor smaller than score
     * moves down one place, and the old fifth entry drops out. Example: for 60,50,40,30,20 and
     * score 45, the loop moves 30 and 40 down and stops at i=2, giving 60,50,45,40,30. An equal
     * score stays ahead of the new one. The loop always writes at least slot 4, so isHighScore is
     * expected to hold first.
     */
    public static final void saveHighScore( String name, int score, int mode ) {
        int i = 4;
        for( ; i > 0 && hiScores[mode][i-1] < score; i-- ) {
            hiScores[mode][i] = hiScores[mode][i-1];
            hiScoreNames[mode][i] = hiScoreNames[mode][i-1];
        }
        hiScores[mode][i] = score;
        hiScoreNames[mode][i] = name;
        lastName = name;
    }

    // ////////////////////////// Save/Load Code \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    private void load() {
        try {
            // The store is created if it is missing, so a first start finds no records and keeps
            // the defaults.
            RecordStore store = RecordStore.openRecordStore( "game", true );
            if (store.getNumRecords() > 0) {
                // Everything lives in record 1, and the read order must match save field for
                // field.
                DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
                musicOn = in.readBoolean();
                soundFxOn = in.readBoolean();
                GameMidlet.languageIndex = in.readInt();
                modeIndex = in.readInt();
                for( int m = 0; m < 2; m++ ) {
                    unlockedLevels[m] = in.readInt();
                    for( int i = 0; i < 5; i++ ) {
                        hiScores[m][i] = in.readInt();
                        hiScoreNames[m][i] = in.readUTF();
                    }
                }
                lastName = in.readUTF();
                // The game in progress follows, if there is one
                if (in.available() > 0) {
                    game = new GameState( 0 );
                    game.readState( in );
                }
            }
            store.closeRecordStore();
        } catch (Exception e) { logError( "Game.load", e ); }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeBoolean( musicOn );
            out.writeBoolean( soundFxOn );
            out.writeInt( GameMidlet.languageIndex );
            out.writeInt( modeIndex );
            for( int m = 0; m < 2; m++ ) {
                out.writeInt( unlockedLevels[m] );
                for( int i = 0; i < 5; i++ ) {
                    out.writeInt( hiScores[m][i] );
                    out.writeUTF( hiScoreNames[m][i] );
                }
            }
            out.writeUTF( lastName );
            // A finished game is not written, so after a restart the menu offers no Continue for
            // it.
            if (game != null && !game.isGameOver())
                game.writeState( out );

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore( "game", true );
            // The first save adds the only record, and later saves replace record 1, which is the
            // record load reads.
            if (store.getNumRecords() > 0)
                store.setRecord( 1, data, 0, data.length );
            else
                store.addRecord( data, 0, data.length );
            store.closeRecordStore();
        } catch (Exception e) { logError( "Game.save", e ); }
    }
}
