import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one run of play: the current World, the stage sequence, lives and score, the level
 * transition timers and the end-of-game name entry.
 */
public final class GameState {

    World       level;              // Game playing field
    /**
     * These are static, so every GameState shares one score and lives count, and a new game resets
     * both.
     */
    static int  score, lives;
    boolean     gameOver = false;   // set when out of lives or after the last stage
    private boolean     paused = true;
    int stage, mode, subLevel;                  // Current level

    private char[] name;
    int cursorPos = 0;
    int cursorTick = 0;
    int pendingMove = 0, moveTimer = 0;

    // Timers for the level transition animations
    int levelTimer = 0;     // Timer for animated opening level
    int clearTimer = 0;     // Timer for animated end of level
    int failTimer = 0;

    // Create a new game
    public GameState( int targetLevel ) {
        try {

            // Get the stored name and the current mode
            name = Game.getLastName();
            mode = Game.modeIndex;

            // Pick the starting stage
            stage = (targetLevel*2)+1;

            // Reset score and lives
            score = 0;
            lives = 3;

            // Load the starting wave
            level = new World(stage);
            // A non-zero levelTimer starts the opening animation; update() counts it up to 20 and
            // then resets the level.
            levelTimer = 1;
            MenuScreen.fadePending = true;
        } catch (Exception e) { Game.logError("Game.Game", e); }
    }

    public final void render( Graphics g ) {

        // Call down to process all the stage advancing movement
        update();

        try {
            int w = Game.screenWidth;
            int h = Game.screenHeight;

            if (!gameOver) {
                // Display the game
                level.paint( g, w, h );

                g.setColor( 150, 137, 17 );
                if (levelTimer > 0) {
                    // The curtains stay closed for the first 3 ticks, then open 6 pixels per tick;
                    // at levelTimer 20 the offset is 6*17 = 102.
                    g.drawImage( MenuScreen.leftCurtain, -6 * Math.max( levelTimer - 3, 0 ), 0, Graphics.LEFT | Graphics.TOP );
                    g.drawImage( MenuScreen.rightCurtain, Game.screenWidth + 6 * Math.max( levelTimer - 3, 0 ), 0, Graphics.RIGHT | Graphics.TOP );

                    // Paint the opening animation
                    drawDialog( g, GameMidlet.levelText+" " + stage, GameMidlet.livesText + " " + lives, GameMidlet.pauseLabel, "" );
                }
                if (clearTimer > 0) {
                    // This runs the opening in reverse: at clearTimer 1 the offset is 6*16 = 96,
                    // it reaches 0 (closed) at 17 and stays closed until the timer passes 20.
                    g.drawImage( MenuScreen.leftCurtain, -6 * Math.max( 17 - clearTimer, 0), 0, Graphics.LEFT | Graphics.TOP );
                    g.drawImage( MenuScreen.rightCurtain, Game.screenWidth + 6 * Math.max( 17 - clearTimer, 0), 0, Graphics.RIGHT | Graphics.TOP );

                    // Paint the closing animation
                    drawDialog( g, GameMidlet.levelText, GameMidlet.completeText, GameMidlet.pauseLabel, "" );
                }
                if (failTimer > 0) {
                    // Paint the closing animation
                    g.drawImage( MenuScreen.leftCurtain, -6 * Math.max( 17-failTimer, 0), 0, Graphics.LEFT | Graphics.TOP );
                    g.drawImage( MenuScreen.rightCurtain, Game.screenWidth + 6 * Math.max( 17-failTimer, 0), 0, Graphics.RIGHT | Graphics.TOP );

                    // lives is only decremented when failTimer passes 20, so the dialog shows the
                    // count after the coming loss.
                    if (lives > 0)
                        drawDialog( g, GameMidlet.lifeLostText, GameMidlet.livesText + " " + (lives-1), GameMidlet.pauseLabel, "" );
                    else
                        drawDialog( g, GameMidlet.lifeLostText, GameMidlet.gameOverText, GameMidlet.pauseLabel, "" );
                }
                if (isPaused()) {
                    drawPrompt( g, GameMidlet.pauseLabel, GameMidlet.resumeLabel, GameMidlet.menuLabel );
                }
            }

            // If we're over, tell the player
            if (gameOver) {
                drawGameOverScreen( g, w, h);
            }

        } catch (Exception e) { Game.logError("Game.draw", e); }
    }

    public static final void drawPrompt( Graphics g, String top, String yesno1, String yesno2 ) {

        int width = g.getClipWidth();

        // Draw the panel
        if (!MenuScreen.drawPanel( g, 25, 50, 100 ))
            return;

        // Draw the title/label
        g.setColor( 5458693 );
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
        g.drawString( top, width/2, 90, Graphics.HCENTER | Graphics.TOP );

        // Draw the left/right menu options
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
        g.drawString( yesno1, 30, 140, Graphics.LEFT | Graphics.BOTTOM );
        g.drawString( yesno2, width-30, 140, Graphics.RIGHT | Graphics.BOTTOM );
    }

        public static final void drawDialog( Graphics g, String top, String middle, String yesno1, String yesno2 ) {

        int width = g.getClipWidth();

        // Draw the panel
        if (!MenuScreen.drawPanel( g, 25, 50, 100 ))
            return;

        // Draw the title/label
        g.setColor( 5458693 );
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE ) );
        g.drawString( top, width/2, 80, Graphics.HCENTER | Graphics.TOP );
        g.drawString( middle, width/2, 100, Graphics.HCENTER | Graphics.TOP );

        // Draw the left/right menu options
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
        g.drawString( yesno1, 30, 140, Graphics.LEFT | Graphics.BOTTOM );
        g.drawString( yesno2, width-30, 140, Graphics.RIGHT | Graphics.BOTTOM );
    }

    // ///////////////////////////// Main motion code \\\\\\\\\\\\\\\\\\\\\\\\\\
    public final void update() {
        if (isPaused()) return;

        try {
            // Update the openings/closings
            if (levelTimer > 0) levelTimer++;
            if (clearTimer > 0) clearTimer++;
            if (failTimer > 0) failTimer++;

            // Update the scenery
            if (level != null && !isPaused()) level.update();

            // Opening animation finished
            if (levelTimer > 20) {
                levelTimer = 0;
                level.reset();
            }

            // Check dying timer
            if (failTimer > 20) {
                // Game over only comes when lives drops below 0, so a player at 0 lives still
                // plays one more attempt.
                lives -= 1;
                if (lives < 0) {
                    gameOver = true;
                    MenuScreen.fadePending = true;
                } else {
                    level.reset();
                    level.setGameOver();
                    levelTimer = 1;
                }

                failTimer = 0;
            }
            // Starts the death sequence once. It needs failTimer and levelTimer both at 0, so a
            // dying level does not restart it during a transition.
            if (level.isDying() && failTimer == 0 && levelTimer == 0 && !gameOver) {
                MenuScreen.fadePending = true;
                failTimer = 1;
            }

            // Check endings/wave transitions
            if (level.isWon() || clearTimer != 0) {
                if (clearTimer==0 && !gameOver) {
                    MenuScreen.fadePending = true;
                    clearTimer = 1;
                    level.setGameOver();
                }

                if (clearTimer > 20) {
                    // Stages run 1 to 6. Reaching stages 3 and 5 raises the unlocked level for
                    // this mode, and Math.max keeps it from going down.
                    if (stage < 6) {
                        stage++;
                        level = null;
                        level = new World(stage);
                        levelTimer = 1;
                        if (stage == 3)
                            Game.unlockedLevels[mode] = Math.max( Game.unlockedLevels[mode], 2 );
                        if (stage == 5)
                            Game.unlockedLevels[mode] = Math.max( Game.unlockedLevels[mode], 3 );
                    } else {
                        // Finished all 6 levels
                        gameOver = true;
                        MenuScreen.fadePending = true;
                    }
                    clearTimer = 0;
                }
            }

            // Scroll name characters
            if (pendingMove != 0) {
                if (moveTimer==7) {
                    shiftNameChar(pendingMove);
                    moveTimer = 3;
                }
                moveTimer++;
            }
        } catch (Exception e) { Game.logError("Game.Process", e); }
    }

    /**
     * name must hold at least 6 characters, since indices 0 to 5 are drawn.
     */
    public final void drawGameOverScreen( Graphics g, int w, int h ) {

        // Draw the borders
        g.drawImage( MenuScreen.leftCurtain, 0, 0, Graphics.LEFT | Graphics.TOP );
        g.drawImage( MenuScreen.rightCurtain, Game.screenWidth, 0, Graphics.RIGHT | Graphics.TOP );

        // Draw the middle
        if (!MenuScreen.drawPanel( g, 25, 30, 140 ))
            return;

        // Draw the game over message
        g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
        String go = GameMidlet.gameOverText;
        String sc = GameMidlet.scoreLabel;
        String str = Integer.toString( score );

        g.setColor( 5458693 );
        g.drawString( go, w / 2, 60, Graphics.HCENTER | Graphics.BASELINE );
        g.drawString( sc, w / 2, 80, Graphics.HCENTER | Graphics.BASELINE );
        g.drawString( str, w / 2, 95, Graphics.HCENTER | Graphics.BASELINE );
        int y = 106;

        String left = GameMidlet.continueLabel;
        String right = GameMidlet.menuLabel;

        // Check for a high score
        if (Game.isHighScore(score, mode)) {
            // Show name
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont( f );
            g.setColor( 5458693 );
            g.drawString( GameMidlet.enterNameText, w/2, y, Graphics.HCENTER | Graphics.TOP );
            y += 3 + f.getHeight();

            f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont( f );
            int cWidth = f.charWidth( 'W' );
            // Six cells of the width of 'W' are centred on the screen, and each character is
            // centred in its cell.
            int xStart = w/2 - ((6 * cWidth)/2) + 4;
            for( int i = 0; i < 6; i++ )
                g.drawString( "" + name[i], xStart + (i * cWidth), y, Graphics.HCENTER | Graphics.TOP );

            // Blinking cursor under the selected character
            cursorTick++;
            if (cursorTick < 8)
                g.drawString( "_", xStart + (cursorPos * cWidth), y+3, Graphics.HCENTER | Graphics.TOP );
            else if (cursorTick > 10)
                cursorTick = 0;

            right = GameMidlet.clearText;
            left = GameMidlet.doneLabel;
        }

        g.drawString( left, 30, 160, Graphics.LEFT | Graphics.BOTTOM );
        g.drawString( right, w-30, 160, Graphics.RIGHT | Graphics.BOTTOM );
    }

    // ////////////////////////// Input handling \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    private int handleNameKey( int keyCode, int key, boolean pressed ) {
        if (!pressed)
            pendingMove = 0;
        else {
            // Change the cursor position
            if (Game.isHighScore(score, mode)) {
                if (key == Canvas.LEFT) {
                    cursorPos--;
                    // cursorPos wraps around within 0 to 5, the six name slots.
                    if (cursorPos < 0)
                        cursorPos = 5;
                }
                if (key == Canvas.RIGHT) {
                    cursorPos++;
                    if (cursorPos > 5)
                        cursorPos = 0;
                }

                // Change the selected name letter
                if (key == Canvas.UP) {
                    pendingMove = 1;
                    moveTimer = 0;
                    shiftNameChar( pendingMove );
                }
                if (key == Canvas.DOWN) {
                    pendingMove = -1;
                    moveTimer = 0;
                    shiftNameChar( pendingMove );
                }
                // Soft key -7 blanks the selected character
                if (keyCode == -7) name[cursorPos] = ' ';

                // Soft key -6 stores the entered name
                if (keyCode == -6) {
                    // Joins all six slots in order, blanks included, before saving.
                    String entry = "";
                    for( int i = 0; i < 6; i++ )
                        entry = entry + name[i];
                    Game.saveHighScore(entry, score, mode);
                    MenuScreen.fadePending = true;

                    return 2;
                }
            } else {
                if (keyCode == -6) {
                    MenuScreen.fadePending = true;
                    return 2;
                } else if (keyCode == -7) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Steps the selected character through a ring of space and 'A' to 'Z'. Going up, space+1
     * becomes 'A' and 'Z'+1 becomes space. Going down, 'A'-1 becomes space and space-1 becomes
     * 'Z'.
     */
    private void shiftNameChar( int action ) {
        name[cursorPos] += action;
        if (name[cursorPos] == '!') name[cursorPos] = 'A';
        if (name[cursorPos] == '[') name[cursorPos] = ' ';
        if (name[cursorPos] == '\037') name[cursorPos] = 'Z';
        if (name[cursorPos] == '@') name[cursorPos] = ' ';
    }

    public final int handleKey( int keyCode, int key, boolean pressed ) {

        // The game-over screen catches input
        if (isGameOver())
            return handleNameKey( keyCode, key, pressed );

        // Check for pausing first
        if (pressed && keyCode == -6) {
            // Pause
            togglePause();
        }

        // Backtrack to title on pause
        if (keyCode == -7 && isPaused())
            return 1;

        if (!gameOver && !isPaused()) {
            // Pass key-presses to game engine
            level.queueDirection( key, pressed );
        }

        return 0;
    }

    // /////////////////////////// Utility methods \\\\\\\\\\\\\\\\\\\\\\\\\\\\
    public final int getScore() { return score; }
    public final void setScore(int newScore) {
        score = newScore;
    }
    public final void togglePause() { if (isPaused()) resume(); else pause(); }
    public final void pause() {
        if (isPaused()) return;
        paused = true;
        // Only requests a fade when no opening, clear or death animation is running.
        if (levelTimer==0 && clearTimer==0 && failTimer<=0)
            MenuScreen.fadePending = true;
    }
    public final void resume() {
        if (!isPaused()) return;
        paused = false;
    }
    public final boolean isPaused() { return paused; }
    public final int getMode() { return mode; }
    public final boolean isGameOver() { return gameOver; }

    // ////////////////////////// Save/Load Code \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    public final void writeState( DataOutputStream out ) {
        int[] state = toStateArray();

        try {
            // state[0] is the total length, so the length is written first and is followed by the
            // rest of the array.
            for( int i = 0; i < state[0]; i++ )
                out.writeInt( state[i] );
        } catch( Exception e ) {}
    }

    public final void readState( DataInputStream in ) {

        // The first int holds the length of the state array
        try {
            // An empty stream leaves the current state unchanged.
            if (in.available() == 0) return;

            // The length read here counts itself, so reading continues from index 1.
            int size = in.readInt();
            int[] state = new int[size];
            state[0] = size;
            for( int i = 1; i < size; i++ )
                state[i] = in.readInt();
            restoreState( state );
        } catch( Exception e ) {}
    }

    /**
     * Layout: the level's own ints come first, with state[0] as the length, and this object's 8
     * values follow. For a level array of length 10 the result has 18 ints: stage at 10,
     * mode/subLevel at 17, and state[0] equal to 18.
     */
    public final int[] toStateArray() {
        int[] lState = level.saveState();

        // Append this object's state after the level's state
        int[] state = new int[lState[0]+8];

        for( int i = 0; i < lState[0]; i++ )
            state[i] = lState[i];

        state[lState[0]] = stage;
        state[lState[0]+1] = lives;
        state[lState[0]+2] = getScore();
        state[lState[0]+3] = isPaused() ? 1 : 0;
        state[lState[0]+4] = levelTimer;
        state[lState[0]+5] = clearTimer;
        state[lState[0]+6] = failTimer;
        // mode and subLevel are packed in one int. Mode 2 with subLevel 3 gives 515. subLevel
        // must stay within 0 to 255 to unpack correctly.
        state[lState[0]+7] = (mode*256) + subLevel;
        state[0] += 8;

        return state;
    }

    public final void restoreState( int[] state ) {
        // The trailing 8 values sit just before the stored total length, the reverse of
        // toStateArray().
        int idx = state[0]-8;
        stage = state[idx];
        lives = state[idx+1];
        setScore( state[idx+2] );
        // Only the low bit counts as the paused flag.
        paused = (state[idx+3] & 1) != 0;
        levelTimer = state[idx+4];
        clearTimer = state[idx+5];
        failTimer = state[idx+6];
        mode = state[idx+7] / 256;
        subLevel = state[idx+7] % 256;

        // Pass the sub-vector to the level
        state[0] -= 8;

        // Create the new level
        level.loadLevel(stage);
        level.loadState( state );
    }
}
