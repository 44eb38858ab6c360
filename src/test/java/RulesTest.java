/*
 * Checks the rules at unit level by building Worlds and GameStates directly and calling their
 * methods on the test thread. Only the menu checks go through Phone's key helpers. Each test still
 * starts from a fresh Game, so static settings, hi-score tables and lastName begin at their
 * defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: moving, falling, coins, saved state, names, menus and hi-scores. */
public class RulesTest {

    @Before
    public void start() throws Exception {
        Phone.freshGame();
    }

    /** A 3x3 world of floor with the given tile kind in the middle. */
    private static World world( int middle ) {
        // The world is narrowed to 3 by 3 so its edges lie at 0 and 2, and enemies are removed.
        World world = new World( 1 );
        world.columns = world.rows = 3;
        world.enemyCount = 0;
        for( int x = 0; x < 3; x++ )
            for( int y = 0; y < 3; y++ )
                world.tiles[x][y] = 1;
        world.tiles[1][1] = middle;
        return world;
    }

    private static String moves( World world, Cell cell ) {
        // Directions asked for: 1 up, 6 down, 2 left, 5 right, one letter each, with '-' where a
        // move is refused.
        return "" + (world.canMove( cell, 1 ) ? 'U' : '-') + (world.canMove( cell, 6 ) ? 'D' : '-')
            + (world.canMove( cell, 2 ) ? 'L' : '-') + (world.canMove( cell, 5 ) ? 'R' : '-');
    }

    @Test
    public void canMoveFollowsTheTileKindAndTheEdges() {
        // For tile kinds 0 to 6 at the centre, with floor all round: 0 allows only down, 1
        // sideways, 2 up and sideways, 3 down and sideways, 4 all four ways, 5 up and down, 6
        // none.
        String[] expected = { "-D--", "--LR", "U-LR", "-DLR", "UDLR", "UD--", "----" };
        for( int kind = 0; kind <= 6; kind++ ) {
            World world = world( kind );
            assertEquals( "kind " + kind, expected[kind], moves( world, new Cell( world, 1, 1 ) ) );
        }

        // A kind 4 tile in a corner keeps only the two inward directions, since the grid edges
        // block the others.
        World world = world( 4 );
        world.tiles[0][0] = world.tiles[2][2] = 4;
        assertEquals( "-D-R", moves( world, new Cell( world, 0, 0 ) ) );
        assertEquals( "U-L-", moves( world, new Cell( world, 2, 2 ) ) );

        world = world( 1 );
        // A kind 6 neighbour refuses entry: from 1,1 left is refused even though floor allows
        // sideways moves.
        world.tiles[0][1] = 6;
        assertEquals( "---R", moves( world, new Cell( world, 1, 1 ) ) );
    }

    @Test
    public void thePlayerFallsOverAirButNotOffTheBottom() {
        // Above air (kind 0) the player can descend; on the bottom row it cannot, even over air.
        World world = world( 0 );
        world.player.placeAt( 1, 1 );
        assertTrue( world.canDescend( world.player ) );
        world.tiles[1][2] = 0;
        world.player.placeAt( 1, 2 );
        assertFalse( world.canDescend( world.player ) );

        // Nearly across a side step into air
        world = world( 0 );
        world.player.placeAt( 0, 1 );
        world.player.startMove( 5 );
        // Just after startMove right, the player does not descend; after one advance, with more of
        // the step done, it does.
        assertFalse( world.canDescend( world.player ) );
        world.player.advance();
        assertTrue( world.canDescend( world.player ) );
    }

    @Test
    public void theCoinAheadIsTakenBeforeTheStepEnds() {
        // Walking right from 0,1: after two updates the player is still on column 0 with score 0.
        // The third update takes the coin on 1,1 while pos still reads 0: bit 64 is cleared,
        // leaving floor 1, and coinsLeft goes from 2 to 1. state stays 0 because a coin remains.
        World world = world( 1 | 64 );
        world.coinsLeft = 2;
        world.tiles[2][1] |= 64;
        world.state = 0;
        world.player.placeAt( 0, 1 );
        world.queueDirection( 5, true );
        GameState.score = 0;

        world.update();
        world.update();
        assertEquals( 0, world.player.pos.x );
        assertEquals( 0, GameState.score );
        world.update();
        assertEquals( 0, world.player.pos.x );
        assertEquals( 10, GameState.score );
        assertEquals( 1, world.coinsLeft );
        assertEquals( 1, world.tiles[1][1] );
        assertEquals( 0, world.state );
    }

    @Test
    public void savedWorldsAndGamesComeBackTheSame() throws Exception {
        // A saveState array fed to loadState must come back identical, including a coin at column
        // 19 that exists only after columns is widened to 20.
        World world = new World( 2 );
        world.columns = 20;
        world.tiles[19][3] = 1 | 64;
        world.tiles[4][3] &= 63;
        world.coinsLeft--;
        world.player.placeAt( 6, 2 );
        world.enemies[1].startMove( 5 );
        int[] saved = world.saveState();
        World loaded = new World( 2 );
        loaded.loadState( saved );
        assertArrayEquals( saved, loaded.saveState() );
        assertEquals( 1 | 64, loaded.tiles[19][3] );

        // The state array carries the static score and lives along with mode, timer and player
        // position. It is restored into a new GameState after the statics were changed, and passed
        // as a clone so the original stays intact for comparison.
        GameState game = new GameState( 0 );
        game.mode = 1;
        game.levelTimer = 7;
        GameState.score = 230;
        GameState.lives = 2;
        game.level.player.placeAt( 5, 3 );
        int[] state = game.toStateArray();
        GameState.score = 0;
        GameState.lives = 3;
        GameState restored = new GameState( 0 );
        restored.restoreState( state.clone() );
        assertArrayEquals( state, restored.toStateArray() );
        assertEquals( 230, GameState.score );
        assertEquals( 1, restored.getMode() );
        assertEquals( 5, restored.level.player.pos.x );
    }

    @Test
    public void nameLettersRingThroughSpaceAndAToZBothWays() throws Exception {
        // A score of 10 beats the all-zero table. The first letter of name, read by reflection,
        // cycles through 27 values: UP from a space runs A to Z and back to space, and DOWN runs Z
        // to A and back to space.
        GameState game = new GameState( 0 );
        game.gameOver = true;
        GameState.score = 10;
        char[] name = (char[]) Phone.get( GameState.class, game, "name" );
        String up = "", down = "";
        for( int i = 0; i < 27; i++ ) {
            game.handleKey( 0, Canvas.UP, true );
            up += name[0];
        }
        for( int i = 0; i < 27; i++ ) {
            game.handleKey( 0, Canvas.DOWN, true );
            down += name[0];
        }
        assertEquals( "ABCDEFGHIJKLMNOPQRSTUVWXYZ ", up );
        assertEquals( "ZYXWVUTSRQPONMLKJIHGFEDCBA ", down );
    }

    /** Opens each main menu entry and goes back, which must land on that entry again. */
    private static void backLandsOnTheEntry( int first, int entries ) throws Exception {
        int right = Phone.code( Canvas.RIGHT );
        for( int entry = first; entry < entries; entry++ ) {
            if (entry > first)
                Phone.key( right );
            Phone.key( Phone.SELECT );
            assertTrue( Phone.screen() != 18 );
            if (Phone.screen() == 19) {
                Phone.key( Phone.LEFT_SOFT );
                assertEquals( 16, Phone.screen() );
            }
            Phone.key( Phone.RIGHT_SOFT );
            assertEquals( 18, Phone.screen() );
            assertEquals( "entry " + entry, entry, Phone.menuInt( "selected" ) );
        }
    }

    @Test
    public void menuBackKeysLandOnTheEntryThatLedThere() throws Exception {
        // First the six entries with no game kept. RIGHT then wraps from the last entry to New
        // game, where play starts. After the game is left, entries 1 to 6 are checked; Continue at
        // 0 is skipped because selecting it starts play instead of opening a screen.
        backLandsOnTheEntry( 0, 6 );
        Phone.key( Phone.code( Canvas.RIGHT ) );
        Phone.play();
        Phone.key( Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.code( Canvas.RIGHT ) );
        backLandsOnTheEntry( 1, 7 );
    }

    @Test
    public void hiScoresKeepTheBestFiveInOrder() {
        assertFalse( Game.isHighScore( 0, 0 ) );
        int[] scores = { 30, 10, 50, 20, 40, 60 };
        for( int i = 0; i < scores.length; i++ ) {
            assertTrue( Game.isHighScore( scores[i], 0 ) );
            Game.saveHighScore( "P" + scores[i], scores[i], 0 );
        }
        assertArrayEquals( new int[] { 60, 50, 40, 30, 20 }, Game.hiScores[0] );
        assertArrayEquals( new String[] { "P60", "P50", "P40", "P30", "P20" }, Game.hiScoreNames[0] );
        assertFalse( Game.isHighScore( 20, 0 ) );
        assertTrue( Game.isHighScore( 21, 0 ) );
        assertArrayEquals( new int[5], Game.hiScores[1] );
        assertEquals( "P60   ", new String( Game.getLastName() ) );
    }
}
