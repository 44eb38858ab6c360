/*
 * Drives the game through the running MIDlet. Each test starts from a fresh Game, with a cleared
 * store, default settings and the intro already over. It then sends key codes or makes direct
 * state changes on the event thread through Phone, and checks menu screens by their screenState
 * numbers (12 options, 13 hi-scores, 14 help, 15 about, 16 levels, 17 exit, 18 main, 19 warning).
 * Progress is checked through GameState and World fields. Settings and tables are static, so
 * changes made in one test rely on freshGame to reset them before the next. Phone.play also sets
 * enemyCount to 0, which leaves the player alone unless a test puts an enemy back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each through the MIDlet running in MicroEmulator's headless host. */
public class GameMidletTest {

    /**
     * The tests that build a new Game must reassign this field, or later checks such as
     * game.playing would read the discarded canvas.
     */
    private Game game;

    @Before
    public void start() throws Exception {
        game = Phone.freshGame();
    }

    @Test
    public void introEndsInMainMenuWhoseEntriesWalkAndStarTogglesMusic() throws Exception {
        // The main menu (18) comes first. From entry 0, RIGHT gives 1 and two LEFTs give 0 and
        // then 5, so with no game kept the six entries wrap around.
        assertEquals( 18, Phone.screen() );
        Phone.key( Phone.code( Canvas.RIGHT ) );
        assertEquals( 1, Phone.menuInt( "selected" ) );
        Phone.key( Phone.code( Canvas.LEFT ), Phone.code( Canvas.LEFT ) );
        assertEquals( 5, Phone.menuInt( "selected" ) );

        // Star toggles musicOn only while a music Sound exists; when the static music field is
        // null, the flag can still be turned off but stays off after that.
        Phone.onUi( () -> {
            Phone.set( MenuScreen.class, null, "music", new Sound( "/music.mid" ) );
            Game.musicOn = true;
            game.keyPressed( Phone.STAR );
            assertFalse( Game.musicOn );
            game.keyPressed( Phone.STAR );
            assertTrue( Game.musicOn );
            Phone.set( MenuScreen.class, null, "music", null );
            game.keyPressed( Phone.STAR );
            assertFalse( Game.musicOn );
            game.keyPressed( Phone.STAR );
            assertFalse( Game.musicOn );
        } );
    }

    @Test
    public void newGameOffersUnlockedGroupsAndWarnsOfTheOldGame() throws Exception {
        // On a fresh start, entry 0 opens the level list (16) with one unlocked group, and DOWN on
        // that one-entry list stays at 0.
        Phone.key( Phone.SELECT );
        assertEquals( 16, Phone.screen() );
        assertEquals( 1, Phone.menuInt( "optionCount" ) );
        Phone.key( Phone.code( Canvas.DOWN ) );
        assertEquals( 0, Phone.menuInt( "selected" ) );
        // Choosing group 0 starts play at stage 1, unpaused.
        Phone.key( Phone.SELECT );
        assertTrue( game.playing );
        assertEquals( 1, game.game.stage );
        assertFalse( game.game.isPaused() );

        Game.unlockedLevels[0] = 2;
        // LEFT_SOFT then RIGHT_SOFT pauses and leaves the game, so Continue now takes entry 0;
        // RIGHT then SELECT reaches New game, which shows the warning (19) because a game is kept.
        Phone.key( Phone.LEFT_SOFT, Phone.RIGHT_SOFT );
        Phone.key( Phone.code( Canvas.RIGHT ), Phone.SELECT );
        assertEquals( 19, Phone.screen() );
        // Accepting the warning opens the level list with the newest group (index 1) selected, and
        // that group starts at stage 3.
        Phone.key( Phone.LEFT_SOFT );
        assertEquals( 16, Phone.screen() );
        assertEquals( 1, Phone.menuInt( "selected" ) );
        Phone.key( Phone.SELECT );
        assertEquals( 3, game.game.stage );
    }

    @Test
    public void coinsScoreAndTheExitBringsTheNextStage() throws Exception {
        // Holding RIGHT from the start takes a coin worth 10; 13 coins remain, so the level began
        // with 14.
        World world = Phone.play();
        Phone.hold( Phone.code( Canvas.RIGHT ), "a coin is taken", () -> GameState.score == 10 );
        assertEquals( 13, world.coinsLeft );

        // One coin left, ahead on the floor, and the exit just past it
        Phone.onUi( () -> {
            // Masking with 63 clears bit 64, the coin bit, from every tile; the single coin is
            // then put back at 5,4, just before the exit at 6,4.
            for( int x = 0; x < world.columns; x++ )
                for( int y = 0; y < world.rows; y++ )
                    world.tiles[x][y] &= 63;
            world.tiles[5][4] |= 64;
            world.coinsLeft = 1;
            world.exit.x = 6;
            world.exit.y = 4;
        } );
        // The score goes from 10 to 120: 10 for the coin and 100 for the exit. Lives rise from 3
        // to 4, and coinsLeft reaches 0 before the stage advances.
        Phone.hold( Phone.code( Canvas.RIGHT ), "the exit is reached", () -> GameState.score == 120 );
        assertEquals( 0, world.coinsLeft );
        assertEquals( 4, GameState.lives );
        Phone.waitFor( "the next stage", () -> game.game.stage == 2 );
    }

    @Test
    public void enemyContactCostsALifeAndTheLastEndsTheGame() throws Exception {
        // Putting the one restored enemy on the player's cell makes a hit, taking lives from 3 to
        // 2 without ending the game.
        World world = Phone.play();
        Phone.onUi( () -> {
            world.enemyCount = 1;
            world.enemies[0].placeAt( world.player.pos.x, world.player.pos.y );
        } );
        Phone.waitFor( "a life is lost", () -> GameState.lives == 2 );
        Phone.onUi( () -> assertFalse( game.game.isGameOver() ) );

        // Once play is running again (state 0), a hit with lives at 0 ends the game.
        Phone.waitFor( "play starts again", () -> world.state == 0 );
        Phone.onUi( () -> {
            GameState.lives = 0;
            world.enemies[0].placeAt( world.player.pos.x, world.player.pos.y );
        } );
        Phone.waitFor( "the game is over", () -> game.game.isGameOver() );
    }

    @Test
    public void pauseResumesAndTheMenuContinuesTheSameGame() throws Exception {
        // LEFT_SOFT toggles pause while playing. LEFT_SOFT then RIGHT_SOFT leaves for the main
        // menu with the game kept, and SELECT on Continue (entry 0) brings back the same GameState
        // unpaused, because startGame resumes it.
        Phone.play();
        GameState state = game.game;
        Phone.key( Phone.LEFT_SOFT );
        assertTrue( state.isPaused() );
        Phone.key( Phone.LEFT_SOFT );
        assertFalse( state.isPaused() );
        Phone.key( Phone.LEFT_SOFT, Phone.RIGHT_SOFT );
        assertFalse( game.playing );
        assertEquals( 18, Phone.screen() );

        Phone.key( Phone.SELECT );
        assertTrue( game.playing );
        assertSame( state, game.game );
        assertFalse( state.isPaused() );
    }

    @Test
    public void thePlatformPausesAndResumesTheMenuAndTheGame() throws Exception {
        // pauseApp pauses whichever side is shown; after startApp the menu is unpaused, but a
        // paused game stays paused until LEFT_SOFT.
        GameMidlet midlet = Phone.midlet();
        Phone.onUi( midlet::pauseApp );
        assertTrue( (Boolean) Phone.get( MenuScreen.class, game.menu, "paused" ) );
        Phone.onUi( midlet::startApp );
        assertFalse( (Boolean) Phone.get( MenuScreen.class, game.menu, "paused" ) );

        Phone.play();
        Phone.onUi( midlet::pauseApp );
        assertTrue( game.game.isPaused() );
        Phone.onUi( midlet::startApp );
        assertTrue( game.game.isPaused() );
        Phone.key( Phone.LEFT_SOFT );
        assertFalse( game.game.isPaused() );
    }

    @Test
    public void aGameLeftInTheMenuContinuesAfterARestart() throws Exception {
        // The game is left in the menu with a changed score and lives. destroyGame saves it and a
        // new Game loads it, which must restore the game along with its static score and lives;
        // Continue then resumes at stage 1.
        Phone.play();
        GameState.score = 120;
        GameState.lives = 5;
        Phone.key( Phone.LEFT_SOFT, Phone.RIGHT_SOFT );
        GameMidlet midlet = Phone.midlet();
        Phone.onUi( () -> {
            game.destroyGame();
            GameMidlet.manager = new Game( Display.getDisplay( midlet ), midlet );
        } );
        game = GameMidlet.manager;
        assertNotNull( game.game );

        Phone.key( Phone.SELECT );
        assertTrue( game.playing );
        assertEquals( 1, game.game.stage );
        assertEquals( 120, GameState.score );
        assertEquals( 5, GameState.lives );
    }

    @Test
    public void gameOverSavesAHighScoreUnderTheEditedName() throws Exception {
        // A Turbo game (mode 1) ending with 50 points beats the all-zero table, so a name is asked
        // for. The edits leave "BZ" padded to six, which is saved at the top of the Turbo row.
        // Confirming then shows the hi-scores (13) for mode 1 and drops the finished game.
        Game.modeIndex = 1;
        Phone.play();
        Phone.onUi( () -> {
            GameState.score = 50;
            game.game.gameOver = true;
        } );
        Phone.key( Phone.code( Canvas.UP ), Phone.code( Canvas.RIGHT ), Phone.code( Canvas.DOWN ) );
        Phone.key( Phone.code( Canvas.RIGHT ), Phone.code( Canvas.UP ), Phone.RIGHT_SOFT );
        Phone.key( Phone.code( Canvas.LEFT ), Phone.code( Canvas.LEFT ), Phone.code( Canvas.UP ) );
        Phone.key( Phone.LEFT_SOFT );
        assertEquals( "BZ    ", Game.hiScoreNames[1][0] );
        assertEquals( 50, Game.hiScores[1][0] );
        assertEquals( 13, Phone.screen() );
        assertEquals( 1, Game.scoreMode );
        assertNull( game.game );
    }

    @Test
    public void gameOverWithoutAHighScoreShowsTheTableOrTheMenu() throws Exception {
        // A score of 0 is no high score, so no name is asked for. LEFT_SOFT goes to the table
        // (13), which stays empty, while RIGHT_SOFT goes straight to the main menu (18); either
        // way the finished game is dropped.
        Phone.play();
        Phone.onUi( () -> game.game.gameOver = true );
        Phone.key( Phone.LEFT_SOFT );
        assertFalse( game.playing );
        assertEquals( 13, Phone.screen() );
        assertEquals( "", Game.hiScoreNames[0][0] );

        Phone.key( Phone.RIGHT_SOFT );
        Phone.play();
        Phone.onUi( () -> game.game.gameOver = true );
        Phone.key( Phone.RIGHT_SOFT );
        assertFalse( game.playing );
        assertEquals( 18, Phone.screen() );
        assertNull( game.game );
    }

    @Test
    public void reachingStageThreeUnlocksTheCityAndKeepsIt() throws Exception {
        // Stage 2 together with world state 5 makes play move on to stage 3, which unlocks the
        // second group of Normal only.
        World world = Phone.play();
        Phone.onUi( () -> {
            game.game.stage = 2;
            world.state = 5;
        } );
        Phone.waitFor( "stage 3", () -> game.game.stage == 3 );
        Phone.onUi( () -> {
            assertEquals( 2, Game.unlockedLevels[0] );
            assertEquals( 1, Game.unlockedLevels[1] );
        } );

        GameMidlet midlet = Phone.midlet();
        Phone.onUi( () -> {
            // The static is reset to 1 between save and reload, so the 2 read back must come from
            // the record store.
            game.destroyGame();
            Game.unlockedLevels[0] = 1;
            GameMidlet.manager = new Game( Display.getDisplay( midlet ), midlet );
        } );
        assertEquals( 2, Game.unlockedLevels[0] );
        assertEquals( 2, Phone.menuInt( "optionCount" ) );
    }

    @Test
    public void optionsSetSoundLanguageAndMode() throws Exception {
        // Options (12) in order: the first DOWN and SELECT toggles sound effects, the next
        // switches languageIndex to 1 and changes the labels, and LEFT on that entry steps back to
        // 0. The next entry sets Turbo, and RIGHT_SOFT returns to Options on the main menu (entry
        // 1).
        int down = Phone.code( Canvas.DOWN );
        Phone.key( Phone.code( Canvas.RIGHT ), Phone.SELECT );
        assertEquals( 12, Phone.screen() );
        Phone.key( down, Phone.SELECT );
        assertFalse( Game.soundFxOn );
        Phone.key( down, Phone.SELECT );
        assertEquals( 1, GameMidlet.languageIndex );
        assertEquals( "Nyt spil", GameMidlet.newGameLabel );
        Phone.key( Phone.code( Canvas.LEFT ) );
        assertEquals( "New game", GameMidlet.newGameLabel );
        Phone.key( down, Phone.SELECT );
        assertEquals( 1, Game.modeIndex );
        Phone.key( Phone.RIGHT_SOFT );
        assertEquals( 1, Phone.menuInt( "selected" ) );

        // Turbo: the level list counts Turbo's own groups, and the player keeps going once the key
        // is let go
        Game.unlockedLevels[1] = 2;
        // The level list counts the groups unlocked in Turbo: two here.
        Phone.key( Phone.code( Canvas.LEFT ), Phone.SELECT );
        assertEquals( 2, Phone.menuInt( "optionCount" ) );
        Game.unlockedLevels[1] = 1;
        Phone.key( Phone.RIGHT_SOFT );
        // In Turbo, one press of RIGHT keeps the player moving until column 5 at least.
        World turbo = Phone.play();
        Phone.key( Phone.code( Canvas.RIGHT ) );
        Phone.waitFor( "the player runs on", () -> turbo.player.pos.x >= 5 );

        // Normal: the player stops when the key is let go
        Phone.key( Phone.LEFT_SOFT, Phone.RIGHT_SOFT );
        Game.modeIndex = 0;
        // Leaves the game, picks New game, accepts the warning and starts group 0 again, now in
        // Normal.
        Phone.key( Phone.code( Canvas.RIGHT ), Phone.SELECT, Phone.LEFT_SOFT, Phone.SELECT );
        World normal = game.game.level;
        Phone.waitFor( "play starts", () -> normal.state == 0 );
        // Enemies are cleared by hand here because this game was started without Phone.play.
        normal.enemyCount = 0;
        Phone.hold( Phone.code( Canvas.RIGHT ), "the player moves", () -> normal.player.moveProgress() > 0 );
        // A second after release, the player must still be at column 3 or below, showing that it
        // stopped once the key was let go.
        Thread.sleep( 1000 );
        assertTrue( normal.player.pos.x <= 3 );
    }

    @Test
    public void hiScoresSwitchBetweenTheModes() throws Exception {
        // In the hi-score table, LEFT and RIGHT flip selectedSlot between the two modes and wrap
        // both ways.
        int right = Phone.code( Canvas.RIGHT );
        Phone.key( right, right, Phone.SELECT );
        assertEquals( 13, Phone.screen() );
        assertEquals( 0, Phone.menuInt( "selectedSlot" ) );
        Phone.key( right );
        assertEquals( 1, Phone.menuInt( "selectedSlot" ) );
        Phone.key( right );
        assertEquals( 0, Phone.menuInt( "selectedSlot" ) );
        Phone.key( Phone.code( Canvas.LEFT ) );
        assertEquals( 1, Phone.menuInt( "selectedSlot" ) );
    }

    @Test
    public void helpAndAboutScrollWithinTheirText() throws Exception {
        int right = Phone.code( Canvas.RIGHT ), up = Phone.code( Canvas.UP ), down = Phone.code( Canvas.DOWN );
        Phone.key( right, right, right, Phone.SELECT );
        assertEquals( 14, Phone.screen() );
        // maxScroll is awaited because it is only above 0 once the help text is laid out.
        // scrollPos is clamped to 0..maxScroll: UP at 0 stays at 0, and surplus DOWNs stop at
        // maxScroll.
        Phone.waitFor( "the text is laid out", () -> Phone.menuInt( "maxScroll" ) > 0 );
        int maxScroll = Phone.menuInt( "maxScroll" );
        Phone.key( up );
        assertEquals( 0, Phone.menuInt( "scrollPos" ) );
        Phone.key( down );
        assertEquals( 1, Phone.menuInt( "scrollPos" ) );
        for( int i = 0; i <= maxScroll; i++ )
            Phone.key( down );
        assertEquals( maxScroll, Phone.menuInt( "scrollPos" ) );
        Phone.key( up );
        assertEquals( maxScroll - 1, Phone.menuInt( "scrollPos" ) );

        // About (15) embeds GameMidlet.appVersion in its text.
        Phone.key( Phone.RIGHT_SOFT, right, Phone.SELECT );
        assertEquals( 15, Phone.screen() );
        assertEquals( "1.0.0", GameMidlet.appVersion );
        assertTrue( ((String) Phone.get( MenuScreen.class, game.menu, "text" )).indexOf( "version 1.0.0" ) > 0 );
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        // One LEFT wraps from entry 0 to Exit, and RIGHT_SOFT on the exit screen (17) cancels back
        // to the main menu. From the main menu, RIGHT_SOFT opens the exit screen and LEFT_SOFT
        // confirms, which ends the MIDlet.
        Phone.key( Phone.code( Canvas.LEFT ), Phone.SELECT );
        assertEquals( 17, Phone.screen() );
        Phone.key( Phone.RIGHT_SOFT );
        assertEquals( 18, Phone.screen() );

        GameMidlet midlet = Phone.midlet();
        Phone.key( Phone.RIGHT_SOFT, Phone.LEFT_SOFT );
        Phone.waitFor( "the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet );
    }
}
