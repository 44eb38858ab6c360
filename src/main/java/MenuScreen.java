/*
 * Runs the game's front-end menu on a MIDP canvas. Each paint draws one frame of the screen named
 * by screenState, and handleKey moves between screens and returns a code telling the caller to
 * stay, continue, start a level or exit. When handleKey enters a screen it sets text, needsLayout
 * and fadePending, so the next paints wrap the text once and let drawPanel open the panel before
 * the content appears. Intro timing, panel opening, the current screen, the images and the music
 * are static and shared by every instance. Timers advance one step per paint, so animation speed
 * follows the caller's repaint rate.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen
{
    // 12 settings, 13 high scores, 14 help, 15 about, 16 level list,
    // 17 exit prompt, 18 main menu, 19 new game warning
    private static byte   screenState;
    /**
     * Set by openHiScores: the score screen then tracks Game.scoreMode, and back returns to the
     * first main-menu entry.
     */
    private boolean       afterGame;
    /**
     * When true the main menu has an extra first entry (continue), so main-menu indexes are
     * shifted by one compared with the short menu.
     */
    private boolean       fullMenu;
    /**
     * While set, paint shows only the pause panel, and handleKey accepts only -7, which resumes.
     */
    private boolean       paused;
    private static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font          font;
    /**
     * Pixel height of one wrapped line; it must be set before wrapText runs because wrapText
     * divides by it.
     */
    private int           lineHeight;
    /**
     * Text shown by the help, about and prompt screens; wrapText replaces it with a copy whose
     * newlines are spaces.
     */
    private String        text;
    /**
     * Lines that fit the wrap height plus one, set by wrapText; the text screen draws two fewer
     * than this.
     */
    private int           visibleLines;
    /**
     * Number of wrapped lines; lineStarts[totalLines] is the end sentinel.
     */
    private int           totalLines;
    /**
     * +1, -1 or 0: the direction a held up or down key keeps scrolling the text. Any key release
     * clears it.
     */
    private int           scrollDir;
    /**
     * Counts paints since the last scroll step, so held keys repeat every second frame.
     */
    private int           scrollTick;
    /**
     * Offset of each wrapped line's first character, with the text length after the last one; 100
     * slots means at most 99 lines fit.
     */
    private int[]         lineStarts;
    /**
     * Pixels per scroll position; scrollPos times this is the pixel offset into the text.
     */
    private int           scrollStep;
    /**
     * Largest scrollPos, in scrollStep units, computed once per layout.
     */
    private int           maxScroll;
    private int           scrollPos;
    /**
     * Highlighted entry in the main menu, level list or settings. Back from the level list,
     * settings, help, about or scores sets it to the entry that opened that screen.
     */
    private int           selected;
    /**
     * Score table shown, kept at 0 or 1 by the key handling.
     */
    private int           selectedSlot;
    /**
     * Number of selectable levels in the list, read from Game.unlockedLevels for the current mode.
     */
    private int           optionCount;
    /**
     * Intro frame counter, starting at -25 from the static block and raised by every paint;
     * negative values are the splash phase.
     */
    private static int    introTimer;
    /**
     * Once true, paint and handleKey skip the intro for every instance.
     */
    private static boolean introDone;
    /**
     * Arrow highlight flags, set by a press and cleared by the next key release.
     */
    private boolean       leftPressed;
    private boolean       rightPressed;
    /**
     * Set when a text screen is entered, so the next paint rewraps text with the current font and
     * width.
     */
    private boolean       needsLayout;
    /**
     * Panel opening state shared by all drawPanel calls: fadePending requests a restart, fadeStep
     * runs from 1 to 4, and fadeTick counts frames after full opening until fadeDone.
     */
    private static boolean fadeDone;
    /**
     * Public, so it can be set from outside this class to replay the panel opening.
     */
    public static boolean fadePending;
    private static int    fadeStep;
    private static int    fadeTick;
    /**
     * Curtain images drawn at both screen edges behind every frame after the intro.
     */
    public static Image   leftCurtain;
    public static Image   rightCurtain;
    private Image         introImage;
    private static Image  centerPanel;
    private static Image  leftArrowHi;
    private static Image  rightArrowHi;
    private static Image  arrowLeft;
    private static Image  arrowRight;
    private static Image  ribbonTop;
    private static Image  ribbonBottom;
    /**
     * Intro hit sound. It is created only for menus built during the splash phase with sound
     * effects on, and while it plays paint leaves the music alone.
     */
    private Sound         hitSound;
    /**
     * Looping menu music created in the static block. It is set to null after failing to start
     * twice, and the star key toggles it.
     */
    private static Sound  music;
    /**
     * Marquee state for drawScrollingText: pixel offset, direction and the label it belongs to.
     */
    private int           marqueeOffset;
    private int           marqueeDir;
    private String        marqueeText;

    /**
     * Starts on the main menu with the first entry selected, and loads the shared images while the
     * left curtain is missing.
     */
    public MenuScreen(final boolean fullMenu) {
        this.paused = false;
        this.scrollDir = 0;
        this.scrollTick = 0;
        this.scrollStep = 5;
        this.maxScroll = 0;
        this.scrollPos = 0;
        this.leftPressed = false;
        this.rightPressed = false;
        this.needsLayout = true;
        this.marqueeOffset = 0;
        this.marqueeDir = 1;
        this.marqueeText = "";
        this.fullMenu = fullMenu;
        // screenState is static, so this also moves any other instance back to the main menu.
        this.screenState = 18;
        this.selected = 0;
        this.selectedSlot = 0;
        this.afterGame = false;
        // Level count for the mode active when the menu is built; handleKey rereads it when new
        // game is chosen, because settings can change the mode.
        this.optionCount = Game.unlockedLevels[Game.modeIndex];
        this.lineStarts = new int[100];
        // introTimer is below zero only until paint has run 25 times, so only a menu built at
        // startup gets the hit sound.
        if (MenuScreen.introTimer < 0 && this.hitSound == null && Game.soundFxOn) {
            this.hitSound = new Sound("/hit.amr");
        }
        try {
            // The block runs only while leftCurtain is null, so the images are loaded once and
            // then reused. An exception leaves the images after the failing one unset.
            if (MenuScreen.leftCurtain == null) {
                MenuScreen.leftCurtain = Image.createImage("/lft");
                MenuScreen.rightCurtain = Image.createImage("/rgt");
                MenuScreen.centerPanel = Image.createImage("/mi");
                MenuScreen.leftArrowHi = Image.createImage("/arpl");
                MenuScreen.rightArrowHi = Image.createImage("/arpr");
                MenuScreen.arrowLeft = Image.createImage("/arl");
                MenuScreen.arrowRight = Image.createImage("/arr");
                MenuScreen.ribbonTop = Image.createImage("/r_t");
                MenuScreen.ribbonBottom = Image.createImage("/r_b");
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Shows the score table with after-game behaviour: drawScores overrides the slot with
     * Game.scoreMode, and back goes to the first entry. fadePending is not set here, so the panel
     * opens only if a request is already pending.
     */
    public final void openHiScores() {
        this.selectedSlot = Game.modeIndex;
        this.afterGame = true;
        this.screenState = 13;
    }
    
    /**
     * True when no hit sound exists or it has finished, so music never starts over it.
     */
    private boolean isHitSoundIdle() {
        return this.hitSound == null || !this.hitSound.isPlaying();
    }
    
    /**
     * Draws one frame. The intro counter is raised first, so it keeps counting on every frame,
     * intro or not.
     */
    public final void paint(final Graphics graphics) {
        ++MenuScreen.introTimer;
        if (!MenuScreen.introDone) {
            this.drawIntro(graphics);
            return;
        }
        // Music follows Game.musicOn only when the hit sound is idle and the menu is not paused;
        // play(-1) loops it.
        if (this.isHitSoundIdle() && MenuScreen.music != null && !this.paused) {
            if (MenuScreen.music.isPlaying() && !Game.musicOn) {
                MenuScreen.music.pause();
            }
            if (!MenuScreen.music.isPlaying() && Game.musicOn) {
                MenuScreen.music.play(-1);
                // retry once after reopening the player, then give up on music
                if (!MenuScreen.music.isPlaying()) {
                    MenuScreen.music.close();
                    MenuScreen.music.open();
                    MenuScreen.music.play(-1);
                    if (!MenuScreen.music.isPlaying()) {
                        MenuScreen.music.close();
                        MenuScreen.music = null;
                        Game.musicOn = false;
                    }
                }
            }
        }
        // The curtains are the background for every screen after the intro, including the pause
        // panel.
        graphics.drawImage(MenuScreen.leftCurtain, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
        // The pause view uses the short panel at y 80 and offers only the resume soft key.
        if (this.paused) {
            drawPanel(graphics, 25, 80, 70);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.setColor(5458693);
            graphics.drawString(GameMidlet.pauseLabel, Game.screenWidth / 2, 117, Graphics.HCENTER | Graphics.BOTTOM);
            Game.drawSoftKeys(graphics, "", GameMidlet.resumeLabel);
            return;
        }
        // screenState picks each screen's draw method; states outside 12 to 19 draw only the
        // curtains.
        switch (this.screenState) {
            case 18: {
                this.drawMainMenu(graphics);
                return;
            }
            case 16: {
                this.drawListMenu(graphics);
                return;
            }
            case 12: {
                this.drawSettings(graphics);
                return;
            }
            case 13: {
                this.drawScores(graphics);
                return;
            }
            case 14:
            case 15: {
                this.drawTextScroll(graphics);
                return;
            }
            case 17: {
                this.drawPrompt(graphics);
                break;
            }
            case 19: {
                this.drawPrompt(graphics);
                return;
            }
            default: {}
        }
    }
    
    /**
     * Times the intro from introTimer. At -24 and -11 it paints a splash image on a filled
     * background, from 0 to 18 the curtains slide in 5 pixels per frame, and from 19 to 32 the
     * centre panel rises into place. Example: at frame 10 the left curtain is drawn at x -40, and
     * the right one ends 40 pixels past the right edge.
     */
    private void drawIntro(final Graphics graphics) {
        if (MenuScreen.introTimer < 0) {
            // Only these two negative frames draw anything: -24 is below -12 and loads the first
            // image, and -11 loads the second.
            if (MenuScreen.introTimer == -24 || MenuScreen.introTimer == -11) {
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                try {
                    this.introImage = Image.createImage((MenuScreen.introTimer < -12) ? "/l1" : "/l2");
                }
                catch (IOException ex) {}
                graphics.setColor(108);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(this.introImage, Game.screenWidth / 2, Game.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if (MenuScreen.introTimer <= 32) {
            // Frame 2 plays the hit sound once, if it was created.
            if (MenuScreen.introTimer == 2 && this.hitSound != null) {
                this.hitSound.play(1);
            }
            if (MenuScreen.introTimer <= 18) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(MenuScreen.leftCurtain, 5 * (MenuScreen.introTimer - 18), 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth - 5 * (MenuScreen.introTimer - 18), 0, Graphics.RIGHT | Graphics.TOP);
            }
            else {
                graphics.drawImage(MenuScreen.leftCurtain, 0, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
                // y starts below the screen and moves up 5 pixels per frame. At frame 19 it is 30
                // pixels below the bottom edge, and at 32 it reaches screenHeight - 35, the
                // main-menu position.
                graphics.drawImage(MenuScreen.centerPanel, Game.screenWidth / 2, Game.screenHeight - 35 - 5 * (MenuScreen.introTimer - 32), Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Frame 32 is the last intro frame: introDone switches paint to the menus and the splash
        // image is released.
        if (MenuScreen.introTimer >= 32) {
            MenuScreen.introDone = true;
            this.introImage = null;
        }
    }
    
    /**
     * Draws the bottom panel with the selected main-menu label. A label wider than the panel minus
     * an 18-pixel margin on each side scrolls as a marquee.
     */
    private void drawMainMenu(final Graphics graphics) {
        graphics.drawImage(MenuScreen.centerPanel, Game.screenWidth / 2, Game.screenHeight - 35, Graphics.HCENTER | Graphics.TOP);
        if (this.leftPressed) {
            graphics.drawImage(MenuScreen.leftArrowHi, (Game.screenWidth - MenuScreen.centerPanel.getWidth()) / 2 + 9, Game.screenHeight - 35 + 6, Graphics.LEFT | Graphics.TOP);
        }
        if (this.rightPressed) {
            graphics.drawImage(MenuScreen.rightArrowHi, (Game.screenWidth + MenuScreen.centerPanel.getWidth()) / 2 - 8, Game.screenHeight - 35 + 6, Graphics.RIGHT | Graphics.TOP);
        }
        graphics.setFont(menuFont);
        graphics.setColor(15394819);
        final String menuLabel = this.getMenuLabel(this.selected);
        if (menuFont.stringWidth(menuLabel) <= MenuScreen.centerPanel.getWidth() - 36) {
            graphics.drawString(menuLabel, Game.screenWidth / 2, Game.screenHeight - 35 + 5, Graphics.HCENTER | Graphics.TOP);
        }
        else {
            this.drawScrollingText(graphics, menuLabel, (Game.screenWidth - MenuScreen.centerPanel.getWidth()) / 2 + 18, Game.screenHeight - 35 + 5, MenuScreen.centerPanel.getWidth() - 36, Graphics.LEFT | Graphics.TOP, true);
        }
        // Two small triangles are drawn near the lower corners.
        this.drawCursor(graphics, 8, Game.screenHeight - 8);
        this.drawCursor(graphics, Game.screenWidth - 14, Game.screenHeight - 8);
    }
    
    /**
     * Lists every level name centred across the screen, with arrows beside the selected one. Rows
     * are centred around y 105; for example, 6 names with 19-pixel rows start at 105 - 57 = 48.
     */
    private void drawListMenu(final Graphics graphics) {
        // Only the panel is drawn until drawPanel reports it fully open.
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(5458693);
        final int rowHeight = font.getHeight() + 3;
        final int top = 105 - GameMidlet.levelNamesRow.length * rowHeight / 2;
        graphics.drawImage(MenuScreen.arrowLeft, Game.screenWidth / 2 - font.stringWidth(GameMidlet.levelNamesRow[this.selected]) / 2 - 4, top + this.selected * rowHeight + 1, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(MenuScreen.arrowRight, Game.screenWidth / 2 + font.stringWidth(GameMidlet.levelNamesRow[this.selected]) / 2 + 4, top + this.selected * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
        for (int j = 0; j < GameMidlet.levelNamesRow.length; ++j) {
            // entries from optionCount on are drawn in the second colour
            if (this.optionCount == j) {
                graphics.setColor(9669445);
            }
            graphics.drawString(GameMidlet.levelNamesRow[j], Game.screenWidth / 2, top + j * rowHeight, Graphics.HCENTER | Graphics.TOP);
        }
        Game.drawSoftKeys(graphics, GameMidlet.selectLabel, GameMidlet.backLabel);
    }
    
    /**
     * Builds the four option rows from the current flags on every frame, so a change made in
     * handleKey shows on the next paint.
     */
    private void drawSettings(final Graphics graphics) {
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(5458693);
        graphics.drawString(GameMidlet.optionsText, Game.screenWidth / 2, 48, Graphics.HCENTER | Graphics.TOP);
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        final String[] rows = new String[4];
        rows[0] = GameMidlet.optionRowLabels[0] + GameMidlet.onOffRow[Game.musicOn ? 0 : 1];
        rows[1] = GameMidlet.optionRowLabels[1] + GameMidlet.onOffRow[Game.soundFxOn ? 0 : 1];
        rows[2] = GameMidlet.optionRowLabels[2] + GameMidlet.languageCodes[GameMidlet.languageIndex];
        rows[3] = GameMidlet.optionRowLabels[3] + GameMidlet.modeOptionsRow[Game.modeIndex];
        final int rowHeight = font.getHeight() + 3;
        // The four rows are centred on y 113.
        final int top = 113 - 4 * rowHeight / 2;
        // The fit width is the panel interior less room for two arrows, using the arrow image
        // height as the arrow size. If the selected row fits, the arrows hug its text; otherwise
        // they sit at fixed positions near the panel edges.
        if (font.stringWidth(rows[this.selected]) <= Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight()) {
            graphics.drawImage(MenuScreen.arrowLeft, Game.screenWidth / 2 - font.stringWidth(rows[this.selected]) / 2 - 4, top + this.selected * rowHeight + 1, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(MenuScreen.arrowRight, Game.screenWidth / 2 + font.stringWidth(rows[this.selected]) / 2 + 4, top + this.selected * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
            if (this.leftPressed) {
                graphics.drawImage(MenuScreen.leftArrowHi, Game.screenWidth / 2 - font.stringWidth(rows[this.selected]) / 2 - 4, top + this.selected * rowHeight + 1, Graphics.RIGHT | Graphics.TOP);
            }
            if (this.rightPressed) {
                graphics.drawImage(MenuScreen.rightArrowHi, Game.screenWidth / 2 + font.stringWidth(rows[this.selected]) / 2 + 4, top + this.selected * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
        else {
            graphics.drawImage(MenuScreen.arrowLeft, 33 + MenuScreen.arrowLeft.getHeight() - 4, top + this.selected * rowHeight + 1, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(MenuScreen.arrowRight, Game.screenWidth - 25 - 8 - MenuScreen.arrowLeft.getHeight() + 4, top + this.selected * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
            if (this.leftPressed) {
                graphics.drawImage(MenuScreen.leftArrowHi, 33 + MenuScreen.arrowLeft.getHeight() - 4, top + this.selected * rowHeight + 1, Graphics.RIGHT | Graphics.TOP);
            }
            if (this.rightPressed) {
                graphics.drawImage(MenuScreen.rightArrowHi, Game.screenWidth - 25 - 8 - MenuScreen.arrowLeft.getHeight() + 4, top + this.selected * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < rows.length; ++i) {
            // drawScrollingText changes the clip, so the clip is reset before each row.
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (font.stringWidth(rows[i]) <= Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight()) {
                graphics.drawString(rows[i], Game.screenWidth / 2, top + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                // Only the selected over-wide row scrolls; other over-wide rows show their start,
                // cut at the fit width.
                this.drawScrollingText(graphics, rows[i], 33 + MenuScreen.arrowLeft.getHeight(), top + i * rowHeight, Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight(), Graphics.LEFT | Graphics.TOP, i == this.selected);
            }
        }
        Game.drawSoftKeys(graphics, GameMidlet.changeLabel, GameMidlet.backLabel);
    }
    
    /**
     * Shows the five names and scores of selectedSlot under the title and the mode name.
     */
    private void drawScores(final Graphics graphics) {
        // When opened by openHiScores the score table follows Game.scoreMode each frame, so the
        // slot keys have no lasting effect.
        if (this.afterGame) {
            this.selectedSlot = Game.scoreMode;
        }
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        final int centerX = Game.screenWidth / 2;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(5458693);
        graphics.drawString(GameMidlet.hiScoresTitle, centerX, 48 + 4, Graphics.HCENTER | Graphics.TOP);
        final String title = GameMidlet.modeOptionsRow[this.selectedSlot] + " " + GameMidlet.modeText;
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        int y = 48 + 4 + (font.getHeight() + 4);
        graphics.drawString(title, centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += font.getHeight() + 4;
        final Font rowFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(rowFont);
        // Row spacing shrinks as the font grows: with a 16-pixel font it is (114 - 48) / 5 = 13
        // pixels.
        final int rowStep = (114 - 3 * rowFont.getHeight()) / 5;
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(Integer.toString(i + 1) + ".  " + Game.hiScoreNames[this.selectedSlot][i], 25 + 8, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(String.valueOf(Game.hiScores[this.selectedSlot][i]), Game.screenWidth - 25 - 8, y, Graphics.RIGHT | Graphics.TOP);
            y += rowStep;
        }
        // The right label reads menu after a game and back otherwise; only -7 acts on this screen.
        Game.drawSoftKeys(graphics, "", this.afterGame ? GameMidlet.menuLabel : GameMidlet.backLabel);
    }
    
    /**
     * Wraps the help or about text once per entry, then draws the visible slice at the current
     * scroll offset with a scroll bar.
     */
    private void drawTextScroll(final Graphics graphics) {
        if (this.needsLayout) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(this.font);
            this.lineHeight = this.font.getHeight() + 2;
            this.wrapText(this.text, this.font, Game.screenWidth - 16 - 50 - 4, 130);
            // maxScroll is in scrollStep units. Example: lineHeight 14 gives visibleLines 130 / 14
            // + 1 = 10, so with 40 lines maxScroll is (40 - 10 + 3) * 14 / 5 = 92.
            this.maxScroll = (this.totalLines - this.visibleLines + 3) * this.lineHeight / this.scrollStep;
            this.needsLayout = false;
        }
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        // keep scrolling every other frame while a key is held
        ++this.scrollTick;
        if (this.scrollDir != 0 && this.scrollTick == 2) {
            this.scrollTick = 1;
            this.scrollBy(this.scrollDir);
        }
        graphics.setFont(MenuScreen.menuFont);
        graphics.setColor(5458693);
        graphics.drawString((this.screenState == 14) ? GameMidlet.helpLabel : GameMidlet.aboutLabel, Game.screenWidth / 2, 48, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(this.font);
        final int top = 48 + MenuScreen.menuFont.getHeight();
        // The clip limits text to visibleLines - 3 rows below the title, which cuts the partial
        // rows drawn for smooth scrolling.
        graphics.setClip(25 + 8 - 2, top, Game.screenWidth - 25 - 8 + 4, this.lineHeight * (this.visibleLines - 3));
        for (int i = 0; i < this.visibleLines - 2; ++i) {
            // An exception from one row's substring skips only that row.
            try {
                graphics.drawString(this.text.substring(this.lineStarts[this.scrollPos * this.scrollStep / this.lineHeight + i], this.lineStarts[this.scrollPos * this.scrollStep / this.lineHeight + i + 1]), 33, top + i * this.lineHeight - this.scrollPos * this.scrollStep % this.lineHeight, Graphics.LEFT | Graphics.TOP);
            }
            catch (Exception ex) {}
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The bar spans maxScroll + 1 positions, and the current position is counted from 1.
        this.drawScrollBar(graphics, Game.screenWidth - 25 - 8 - 2, 51, 6, 102, this.maxScroll + 1, this.scrollPos + 1);
        Game.drawSoftKeys(graphics, "", GameMidlet.backLabel);
    }
    
    /**
     * Draws the yes/no prompt in the short panel, wrapping the text once per entry and centring
     * the lines on y 115.
     */
    private void drawPrompt(final Graphics graphics) {
        if (!drawPanel(graphics, 25, 80, 70)) {
            return;
        }
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(5458693);
        if (this.needsLayout) {
            this.lineHeight = font.getHeight() + 2;
            this.wrapText(this.text, font, Game.screenWidth - 50 - 6, 66);
            this.needsLayout = false;
        }
        // Example: 3 lines of 18 pixels start at 115 - 27 = 88.
        final int top = 115 - this.totalLines * this.lineHeight / 2;
        for (int i = 0; i < this.totalLines; ++i) {
            graphics.drawString(this.text.substring(this.lineStarts[i], this.lineStarts[i + 1]), Game.screenWidth / 2, top + i * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        }
        Game.drawSoftKeys(graphics, GameMidlet.yesLabel, GameMidlet.noLabel);
    }
    
    /**
     * Draws label clipped to width at x; only when scroll is set does it scroll back and forth,
     * otherwise the start is shown and the rest cut off.
     */
    private void drawScrollingText(final Graphics graphics, final String label, final int x, final int y, final int width, final int anchor, final boolean scroll) {
        // Width is measured with the font already set on graphics, so callers must set the font
        // first.
        final int labelWidth = graphics.getFont().stringWidth(label);
        // The clip spans the full screen height but only width pixels across, starting at x.
        graphics.setClip(x, 0, width, Game.screenHeight);
        if (!scroll) {
            graphics.drawString(label, x, y, anchor);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            return;
        }
        // A new string restarts the scroll from the left, so every row drawn this way with scroll
        // set shares one offset.
        if (!this.marqueeText.equals(label)) {
            System.out.println(this.marqueeText + ", " + label);
            this.marqueeText = label;
            System.out.println(this.marqueeText + ", " + label);
            this.marqueeOffset = 0;
            this.marqueeDir = 1;
        }
        // move back and forth between the two ends of the text
        this.marqueeOffset += this.marqueeDir;
        // Example: a label 120 pixels wide in a 100-pixel window turns back once the offset
        // reaches 22 (120 - 22 < 99). It then runs down to -1 before heading right again, one
        // pixel per paint.
        if (this.marqueeDir == 1) {
            if (labelWidth - this.marqueeOffset < width - 1) {
                this.marqueeDir = -1;
            }
        }
        else if (this.marqueeOffset < 0) {
            this.marqueeDir = 1;
        }
        graphics.drawString(label, x - this.marqueeOffset, y, anchor);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }
    
    // draws the panel opening step by step; true once it is fully open
    public static final boolean drawPanel(final Graphics graphics, final int inset, final int top, final int height) {
        // A pending request restarts the opening at step 1; a step of 1 found without a request
        // jumps straight to fully open.
        if (MenuScreen.fadePending) {
            MenuScreen.fadePending = false;
            MenuScreen.fadeStep = 1;
            MenuScreen.fadeDone = false;
        }
        else if (MenuScreen.fadeStep == 1) {
            MenuScreen.fadeStep = 4;
        }
        // After full opening, fadeTick counts four more calls and then sets fadeDone, which stops
        // the count.
        if (MenuScreen.fadeStep == 4 && !MenuScreen.fadeDone) {
            ++MenuScreen.fadeTick;
            if (MenuScreen.fadeTick == 4) {
                MenuScreen.fadeTick = 0;
                MenuScreen.fadeDone = true;
            }
        }
        graphics.setColor(16772924);
        // The box is inset by (4 - fadeStep) sevenths of height at top and bottom. Example: height
        // 130 gives step 18; at step 1 the box starts 54 pixels down and is 22 pixels tall, and at
        // step 4 it fills all 130.
        final int step = height / 7;
        graphics.fillRect(inset, top + step * (4 - MenuScreen.fadeStep), Game.screenWidth - 2 * inset, height - 2 * step * (4 - MenuScreen.fadeStep));
        // The ribbons sit 16 pixels inside the box's top and bottom edges, 18 pixels left of the
        // inset, and move with the opening.
        graphics.drawImage(MenuScreen.ribbonBottom, inset - 18, top + height - step * (4 - MenuScreen.fadeStep) - 16, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(MenuScreen.ribbonTop, inset - 18, top + step * (4 - MenuScreen.fadeStep) + 16, Graphics.LEFT | Graphics.BOTTOM);
        // Steps 1, 2 and 3 return false, so a new opening takes three calls, and callers draw
        // their content from the fourth.
        if (MenuScreen.fadeStep < 4) {
            ++MenuScreen.fadeStep;
            return false;
        }
        return true;
    }
    
    /**
     * Draws triangles of the given size at both track ends, and a thumb rectangle whose top moves
     * (length - length / 3) * (position - 1) / positions pixels down the track.
     */
    private void drawScrollBar(final Graphics graphics, final int x, final int y, final int size, final int length, final int positions, final int position) {
        graphics.setColor(5458693);
        graphics.drawLine(x, y + size / 2, x + size, y + size / 2);
        graphics.drawLine(x, y + size / 2, x + size / 2, y);
        graphics.drawLine(x + size / 2, y, x + size, y + size / 2);
        graphics.drawLine(x, y + length + size / 2, x + size, y + length + size / 2);
        graphics.drawLine(x, y + length + size / 2, x + size / 2, y + length + size);
        graphics.drawLine(x + size / 2, y + length + size, x + size, y + length + size / 2);
        final int minThumb = length / 3;
        // Thumb height shrinks with more positions but never drops below a third of the track.
        // Example: length 102, positions 37: thumb 34+68/37, about 36 pixels.
        graphics.drawRect(x, y + size / 2 + (length - minThumb) * (position - 1) / positions, size, length - (length - minThumb) * (positions - 1) / positions);
    }
    
    /**
     * Draws a 6-pixel-wide downward triangle from three shrinking lines, with its top-left corner
     * at x, y.
     */
    private void drawCursor(final Graphics graphics, final int x, final int y) {
        graphics.setColor(16768256);
        graphics.drawLine(x, y, x + 5, y);
        graphics.drawLine(x + 1, y + 1, x + 4, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 3, y + 2);
    }
    
    /**
     * Moves scrollPos by delta and, for steps of one, keeps it within 0 to maxScroll.
     */
    private void scrollBy(final int delta) {
        this.scrollPos += delta;
        // The bound is tested against scrollPos plus delta again, so clamping happens one step
        // early.
        // Example: maxScroll 10, at 9, delta 1: 10+1 > 10 clamps to 10.
        if (this.scrollPos + delta > this.maxScroll) {
            this.scrollPos = this.maxScroll;
        }
        if (this.scrollPos + delta < 0) {
            this.scrollPos = 0;
        }
    }
    
    // splits the text into lines no wider than width, storing line start offsets in lineStarts
    private void wrapText(final String source, final Font font, final int width, final int height) {
        // visibleLines comes from the height and the lineHeight the caller has already set.
        this.visibleLines = height / this.lineHeight + 1;
        final char[] charArray = source.toCharArray();
        // -2 makes lastBreak + 2 zero, so before any break character the test below fails and the
        // skip-ahead path is taken.
        int lastBreak = -2;
        int line = 1;
        int i = 0;
        this.lineStarts[0] = 0;
        while (i < charArray.length) {
            if (charArray[i] == ' ' || charArray[i] == '\n' || charArray[i] == '-' || charArray[i] == '.' || charArray[i] == '@' || charArray[i] == ',') {
                // Remember the last break character, stored one before it so the next line starts
                // at lastBreak+2, just after the break.
                lastBreak = i - 1;
            }
            // Break when the line reaches width or on a newline.
            if (font.stringWidth(source.substring(this.lineStarts[line - 1], i + 1)) >= width || charArray[i] == '\n') {
                // If no break character was seen since this line began, skip ahead to the next one
                // and cut there, so one long word makes a line wider than width.
                if (lastBreak + 2 > this.lineStarts[line - 1]) {
                    this.lineStarts[line] = lastBreak + 2;
                }
                else {
                    for (; i < charArray.length && charArray[i] != ' ' && charArray[i] != '-' && charArray[i] != '.' && charArray[i] != '@' && charArray[i] != ','; ++i) {}
                    this.lineStarts[line] = i;
                }
                ++line;
                // Newlines become spaces in the stored text so they are not drawn. After the skip
                // loop i can equal the array length, which is not indexed.
                if (i < charArray.length && charArray[i] == '\n') {
                    charArray[i] = ' ';
                }
            }
            ++i;
        }
        // lineStarts[totalLines] holds the length, so line k spans lineStarts[k] to lineStarts[k +
        // 1].
        this.totalLines = line;
        this.lineStarts[this.totalLines] = source.length();
        this.text = new String(charArray);
    }
    
    /**
     * Returns the main-menu label for index, shifted by one when the short menu lacks the continue
     * entry, or a level name in the list; other states and unmatched indexes give null.
     */
    private String getMenuLabel(final int index) {
        String label = null;
        if (this.screenState == 18) {
            switch (index + (this.fullMenu ? 0 : 1)) {
                case 0: {
                    label = GameMidlet.continueLabel;
                    break;
                }
                case 1: {
                    label = GameMidlet.newGameLabel;
                    break;
                }
                case 2: {
                    label = GameMidlet.optionsLabel;
                    break;
                }
                case 3: {
                    label = GameMidlet.hiScoresTitle;
                    break;
                }
                case 4: {
                    label = GameMidlet.helpLabel;
                    break;
                }
                case 5: {
                    label = GameMidlet.aboutLabel;
                    break;
                }
                case 6: {
                    label = GameMidlet.exitLabel;
                    break;
                }
            }
        }
        else if (this.screenState == 16) {
            label = GameMidlet.levelNamesRow[index];
        }
        return label;
    }
    
    /**
     * key is the game action of keyCode. Returns 0 to stay in the menu, 4 to continue, 3 to
     * start the chosen level (in Game.menuResult) and 5 to exit. The star key toggles music even
     * during the intro or pause; any other release clears the arrow highlights and stops held
     * scrolling.
     */
    public final int handleKey(final int keyCode, final int key, final boolean pressed) {
        // Star toggles music only while the player exists; otherwise it forces music off.
        if (keyCode == Canvas.KEY_STAR && pressed) {
            if (MenuScreen.music != null) {
                Game.musicOn = !Game.musicOn;
            }
            else {
                Game.musicOn = false;
            }
            return 0;
        }
        // Releases, and every key during the intro, end here, before any screen-specific handling.
        if (!pressed || !MenuScreen.introDone) {
            this.leftPressed = false;
            this.rightPressed = false;
            this.scrollDir = 0;
            return 0;
        }
        // While paused, only -7 is handled, and it resumes.
        if (this.paused) {
            if (keyCode == -7) {
                this.resume();
            }
            return 0;
        }
        switch (this.screenState) {
            case 18: {
                // Selecting an entry resets the scroll, requests a rewrap and a panel opening, and
                // defaults the score slot to Game.scoreMode for the next screen.
                if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
                    this.scrollPos = 0;
                    this.needsLayout = true;
                    MenuScreen.fadePending = true;
                    this.selectedSlot = Game.scoreMode;
                    this.afterGame = false;
                    // Adding one for the short menu maps its indexes onto the full menu's cases,
                    // so case 0 (continue) is reachable only in the full menu.
                    switch (this.selected + (this.fullMenu ? 0 : 1)) {
                        case 0: {
                            // Continuing pauses the music and returns 4.
                            if (MenuScreen.music != null) {
                                MenuScreen.music.pause();
                            }
                            return 4;
                        }
                        case 1: {
                            // Opens the level list on the last option of the mode chosen now.
                            this.optionCount = Game.unlockedLevels[Game.modeIndex];
                            this.selected = this.optionCount - 1;
                            // The full menu first asks for confirmation; yes then opens the level
                            // list.
                            if (this.fullMenu) {
                                this.text = GameMidlet.oldGameWarningText;
                                this.screenState = 19;
                                break;
                            }
                            this.screenState = 16;
                            break;
                        }
                        case 2: {
                            this.selected = 0;
                            this.screenState = 12;
                            break;
                        }
                        case 3: {
                            this.selectedSlot = Game.modeIndex;
                            this.screenState = 13;
                            break;
                        }
                        case 4: {
                            this.text = GameMidlet.helpText;
                            this.screenState = 14;
                            break;
                        }
                        case 5: {
                            this.text = GameMidlet.aboutText;
                            this.screenState = 15;
                            break;
                        }
                        case 6: {
                            this.text = GameMidlet.exitPrompt;
                            this.screenState = 17;
                            break;
                        }
                    }
                }
                // Left and right wrap around: 0 to 5 in the short menu, 0 to 6 in the full one.
                if (keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    this.leftPressed = true;
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = 5 + (this.fullMenu ? 1 : 0);
                    }
                }
                if (keyCode == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
                    this.rightPressed = true;
                    ++this.selected;
                    if (this.selected >= 6 + (this.fullMenu ? 1 : 0)) {
                        this.selected = 0;
                    }
                }
                // -7 on the main menu goes straight to the exit prompt.
                if (keyCode == -7) {
                    this.needsLayout = true;
                    MenuScreen.fadePending = true;
                    this.text = GameMidlet.exitPrompt;
                    this.screenState = 17;
                    break;
                }
                break;
            }
            case 16: {
                if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
                    // The music is paused and closed before a level starts, and the chosen index
                    // goes to Game.menuResult.
                    if (MenuScreen.music != null) {
                        MenuScreen.music.pause();
                        MenuScreen.music.close();
                    }
                    Game.menuResult = this.selected;
                    return 3;
                }
                // Up and down wrap within optionCount, so names at optionCount and beyond are
                // never selected.
                if (keyCode == Canvas.KEY_NUM2 || key == Canvas.UP) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.optionCount - 1;
                    }
                }
                if (keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                    ++this.selected;
                    if (this.selected >= this.optionCount) {
                        this.selected = 0;
                    }
                }
                if (keyCode == -7) {
                    // Back lands on the new-game entry: index 1 in the full menu, 0 in the short
                    // one.
                    this.selected = (this.fullMenu ? 1 : 0);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 12: {
                if (keyCode == Canvas.KEY_NUM2 || key == Canvas.UP) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = 3;
                    }
                }
                if (keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                    ++this.selected;
                    if (this.selected >= 4) {
                        this.selected = 0;
                    }
                }
                // Right, 6, 5, fire and -6 step the selected option forward; left and 4 step it
                // back. Music toggles only while a player exists, the language cycles through 0 to
                // 4 and reloads the strings, and the mode cycles between 0 and 1.
                if (keyCode == Canvas.KEY_NUM6 || keyCode == -6 || keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE || key == Canvas.RIGHT) {
                    this.rightPressed = true;
                    switch (this.selected) {
                        case 0: {
                            if (MenuScreen.music != null) {
                                Game.musicOn = !Game.musicOn;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            Game.soundFxOn = !Game.soundFxOn;
                            break;
                        }
                        case 2: {
                            ++GameMidlet.languageIndex;
                            if (GameMidlet.languageIndex >= 5) {
                                GameMidlet.languageIndex = 0;
                            }
                            GameMidlet.loadLocalizedStrings();
                            break;
                        }
                        case 3: {
                            ++Game.modeIndex;
                            if (Game.modeIndex >= 2) {
                                Game.modeIndex = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                if (keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    this.leftPressed = true;
                    switch (this.selected) {
                        case 0: {
                            if (MenuScreen.music != null) {
                                Game.musicOn = !Game.musicOn;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            Game.soundFxOn = !Game.soundFxOn;
                            break;
                        }
                        case 2: {
                            --GameMidlet.languageIndex;
                            if (GameMidlet.languageIndex < 0) {
                                GameMidlet.languageIndex = 4;
                            }
                            GameMidlet.loadLocalizedStrings();
                            break;
                        }
                        case 3: {
                            --Game.modeIndex;
                            if (Game.modeIndex < 0) {
                                Game.modeIndex = 1;
                                break;
                            }
                            break;
                        }
                    }
                }
                if (keyCode == -7) {
                    // Back lands on the options entry.
                    this.selected = (this.fullMenu ? 2 : 1);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                // A press scrolls one step at once and arms held scrolling, which drawTextScroll
                // repeats while scrollDir stays set.
                if (keyCode == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                    this.scrollDir = 1;
                    this.scrollTick = 0;
                    this.scrollBy(this.scrollDir);
                }
                if (keyCode == Canvas.KEY_NUM2 || key == Canvas.UP) {
                    this.scrollDir = -1;
                    this.scrollTick = 0;
                    this.scrollBy(this.scrollDir);
                }
                if (keyCode == -7) {
                    // Back lands on the help or about entry, whichever was open.
                    this.selected = (this.fullMenu ? 4 : 3) + ((this.screenState == 15) ? 1 : 0);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 13: {
                // Left and right flip between slots 0 and 1.
                if (keyCode == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
                    this.rightPressed = true;
                    ++this.selectedSlot;
                    if (this.selectedSlot >= 2) {
                        this.selectedSlot = 0;
                    }
                }
                if (keyCode == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    this.leftPressed = true;
                    --this.selectedSlot;
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 1;
                    }
                }
                if (keyCode == -7) {
                    // Back from scores opened via openHiScores lands on the first entry.
                    this.selected = (this.afterGame ? 0 : (this.fullMenu ? 3 : 2));
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 19: {
                // Yes opens the level list without a new panel opening, since fadePending is not
                // set here.
                if (keyCode == -6) {
                    this.screenState = 16;
                    break;
                }
                // No returns to the new-game entry, which is index 1 because this prompt appears
                // only in the full menu.
                if (keyCode == -7) {
                    this.selected = 1;
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 17: {
                // Yes pauses and closes the music and returns 5.
                if (keyCode == -6) {
                    if (MenuScreen.music != null) {
                        MenuScreen.music.pause();
                        MenuScreen.music.close();
                    }
                    return 5;
                }
                // No returns to the main menu with selected unchanged.
                if (keyCode == -7) {
                    this.screenState = 18;
                    break;
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Marks the menu paused and pauses the music; a second call does nothing.
     */
    public final void pause() {
        if (this.paused) {
            return;
        }
        this.paused = true;
        if (MenuScreen.music != null) {
            MenuScreen.music.pause();
        }
    }
    
    /**
     * Clears paused; if Game.musicOn is set, paint restarts the music on its next frame.
     */
    public final void resume() {
        if (!this.paused) {
            return;
        }
        this.paused = false;
    }
    
    /**
     * Pauses the shared music and drops the hit sound; the music player is not closed.
     */
    public final void stop() {
        if (MenuScreen.music != null) {
            MenuScreen.music.pause();
        }
        this.hitSound = null;
    }
    
    static {
        // -25 makes the first paint show the first splash at -24. fadePending with step 1 makes
        // the first drawPanel call start an opening, and the music is created once, when the class
        // loads.
        MenuScreen.introTimer = -25;
        MenuScreen.introDone = false;
        MenuScreen.fadeDone = true;
        MenuScreen.fadePending = true;
        MenuScreen.fadeStep = 1;
        MenuScreen.fadeTick = 0;
        MenuScreen.music = new Sound("/music.mid");
    }
}
