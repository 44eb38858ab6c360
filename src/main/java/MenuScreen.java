import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen
{
    // 12 settings, 13 high scores, 14 help, 15 about, 16 level list,
    // 17 exit prompt, 18 main menu, 19 new game warning
    private static byte   screenState;
    private boolean       resumed;
    private boolean       fullMenu;
    private boolean       paused;
    private static final Font menuFont = Font.getFont(0, 1, 0);
    private Font          font;
    private int           lineHeight;
    private String        text;
    private int           visibleLines;
    private int           totalLines;
    private int           scrollDir;
    private int           scrollTick;
    private int[]         lineStarts;
    private int           scrollStep;
    private int           maxScroll;
    private int           scrollPos;
    private int           selected;
    private int           selectedSlot;
    private int           optionCount;
    private static int    introTimer;
    private static boolean introDone;
    private boolean       keyUp;
    private boolean       keyDown;
    private boolean       needsLayout;
    private static boolean fadeDone;
    public static boolean fadePending;
    private static int    fadeStep;
    private static int    fadeTick;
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
    private Sound         hitSound;
    private static Sound  music;
    private int           marqueeOffset;
    private int           marqueeDir;
    private String        marqueeText;

    public MenuScreen(final boolean fullMenu) {
        this.paused = false;
        this.scrollDir = 0;
        this.scrollTick = 0;
        this.scrollStep = 5;
        this.maxScroll = 0;
        this.scrollPos = 0;
        this.keyUp = false;
        this.keyDown = false;
        this.needsLayout = true;
        this.marqueeOffset = 0;
        this.marqueeDir = 1;
        this.marqueeText = "";
        this.fullMenu = fullMenu;
        this.screenState = 18;
        this.selected = 0;
        this.selectedSlot = 0;
        this.resumed = false;
        this.optionCount = Game.unlockedLevels[Game.modeIndex];
        this.lineStarts = new int[100];
        // The hit sound is only made before the intro has ended; introTimer is static, so later
        // menus never create it.
        if (MenuScreen.introTimer < 0 && this.hitSound == null && Game.soundFxOn) {
            this.hitSound = new Sound("/hit.amr");
        }
        try {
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
    
    public final void openOptions() {
        this.selectedSlot = Game.modeIndex;
        this.resumed = true;
        this.screenState = 13;
    }
    
    private boolean isHitSoundIdle() {
        return this.hitSound == null || !this.hitSound.isPlaying();
    }
    
    public final void paint(final Graphics graphics) {
        ++MenuScreen.introTimer;
        if (!MenuScreen.introDone) {
            this.drawIntro(graphics);
            return;
        }
        // Music is left alone while the intro hit sound plays or the menu is paused.
        if (this.isHitSoundIdle() && MenuScreen.music != null && !this.paused) {
            if (MenuScreen.music.isPlaying() && !Game.musicOn) {
                MenuScreen.music.pause();
            }
            if (!MenuScreen.music.isPlaying() && Game.musicOn) {
                // -1 is passed to play the music in a loop.
                MenuScreen.music.play(-1);
                // retry once after reopening the player, then give up on music
                if (!MenuScreen.music.isPlaying()) {
                    MenuScreen.music.close();
                    MenuScreen.music.open();
                    MenuScreen.music.play(-1);
                    if (!MenuScreen.music.isPlaying()) {
                        MenuScreen.music.close();
                        MenuScreen.music = null;
                        // Once music fails twice it is dropped for good and music is switched off,
                        // so the toggles in handleKey stay off.
                        Game.musicOn = false;
                    }
                }
            }
        }
        graphics.drawImage(MenuScreen.leftCurtain, 0, 0, 20);
        graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth, 0, 24);
        if (this.paused) {
            drawPanel(graphics, 25, 80, 70);
            graphics.setFont(Font.getFont(0, 1, 16));
            graphics.setColor(5458693);
            graphics.drawString(GameMidlet.pauseLabel, Game.screenWidth / 2, 117, 33);
            Game.drawSoftKeys(graphics, "", GameMidlet.resumeLabel);
            return;
        }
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
            // The exit prompt and new game warning share the yes/no text layout; which text shows
            // depends on the text field set on entry.
            case 17: {
                this.drawCredits(graphics);
                break;
            }
            case 19: {
                this.drawCredits(graphics);
                return;
            }
            default: {}
        }
    }
    
    private void drawIntro(final Graphics graphics) {
        if (MenuScreen.introTimer < 0) {
            // The intro starts at -25 and the first paint raises it to -24, so two splash images
            // show, each loaded once and left on screen until the next; a failed load leaves the
            // previous image.
            if (MenuScreen.introTimer == -24 || MenuScreen.introTimer == -11) {
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                try {
                    this.introImage = Image.createImage((MenuScreen.introTimer < -12) ? "/l1" : "/l2");
                }
                catch (IOException ex) {}
                graphics.setColor(108);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(this.introImage, Game.screenWidth / 2, Game.screenHeight / 2, 3);
            }
        }
        else if (MenuScreen.introTimer <= 32) {
            if (MenuScreen.introTimer == 2 && this.hitSound != null) {
                this.hitSound.play(1);
            }
            if (MenuScreen.introTimer <= 18) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                // Curtains slide in 5 pixels a frame from off-screen, meeting at the edges when
                // the timer reaches 18.
                graphics.drawImage(MenuScreen.leftCurtain, 5 * (MenuScreen.introTimer - 18), 0, 20);
                graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth - 5 * (MenuScreen.introTimer - 18), 0, 24);
            }
            else {
                graphics.drawImage(MenuScreen.leftCurtain, 0, 0, 20);
                graphics.drawImage(MenuScreen.rightCurtain, Game.screenWidth, 0, 24);
                // The centre panel rises 5 pixels a frame, reaching its resting height 35 pixels
                // above the bottom at 32.
                graphics.drawImage(MenuScreen.centerPanel, Game.screenWidth / 2, Game.screenHeight - 35 - 5 * (MenuScreen.introTimer - 32), 17);
            }
        }
        if (MenuScreen.introTimer >= 32) {
            MenuScreen.introDone = true;
            this.introImage = null;
        }
    }
    
    private void drawMainMenu(final Graphics graphics) {
        graphics.drawImage(MenuScreen.centerPanel, Game.screenWidth / 2, Game.screenHeight - 35, 17);
        if (this.keyUp) {
            graphics.drawImage(MenuScreen.leftArrowHi, (Game.screenWidth - MenuScreen.centerPanel.getWidth()) / 2 + 9, Game.screenHeight - 35 + 6, 20);
        }
        if (this.keyDown) {
            graphics.drawImage(MenuScreen.rightArrowHi, (Game.screenWidth + MenuScreen.centerPanel.getWidth()) / 2 - 8, Game.screenHeight - 35 + 6, 24);
        }
        final Font menuFont = Font.getFont(0, 1, 0);
        graphics.setFont(menuFont);
        graphics.setColor(15394819);
        final String menuLabel = this.getMenuLabel(this.selected);
        if (menuFont.stringWidth(menuLabel) <= MenuScreen.centerPanel.getWidth() - 36) {
            graphics.drawString(menuLabel, Game.screenWidth / 2, Game.screenHeight - 35 + 5, 17);
        }
        else {
            this.drawScrollingText(graphics, menuLabel, (Game.screenWidth - MenuScreen.centerPanel.getWidth()) / 2 + 18, Game.screenHeight - 35 + 5, MenuScreen.centerPanel.getWidth() - 36, 20, true);
        }
        this.drawCursor(graphics, 8, Game.screenHeight - 8);
        this.drawCursor(graphics, Game.screenWidth - 14, Game.screenHeight - 8);
    }
    
    private void drawListMenu(final Graphics font) {
        // Nothing but the opening panel is drawn until drawPanel reports it is fully open.
        if (!drawPanel(font, 25, 40, 130)) {
            return;
        }
        final Font font2 = Font.getFont(0, 0, 0);
        font.setFont(font2);
        font.setColor(5458693);
        final String[] array = new String[GameMidlet.levelNamesRow.length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = GameMidlet.levelNamesRow[i];
        }
        final int n = font2.getHeight() + 3;
        // Centre the list on y 105.
        final int n2 = 105 - GameMidlet.levelNamesRow.length * n / 2;
        font.drawImage(MenuScreen.arrowLeft, Game.screenWidth / 2 - font2.stringWidth(array[this.selected]) / 2 - 4, n2 + this.selected * n + 1, 24);
        font.drawImage(MenuScreen.arrowRight, Game.screenWidth / 2 + font2.stringWidth(array[this.selected]) / 2 + 4, n2 + this.selected * n + 1, 20);
        for (int j = 0; j < array.length; ++j) {
            // entries from optionCount on are drawn in the second colour
            if (this.optionCount == j) {
                font.setColor(9669445);
            }
            font.drawString(array[j], Game.screenWidth / 2, n2 + j * n, 17);
        }
        Game.drawSoftKeys(font, GameMidlet.selectLabel, GameMidlet.backLabel);
    }
    
    private void drawSettings(final Graphics graphics) {
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        graphics.setFont(Font.getFont(0, 1, 0));
        graphics.setColor(5458693);
        graphics.drawString(GameMidlet.optionsText, Game.screenWidth / 2, 48, 17);
        final Font font = Font.getFont(0, 0, 0);
        graphics.setFont(font);
        final String[] array = new String[4];
        array[0] = String.valueOf(GameMidlet.optionRowLabels[0]) + GameMidlet.onOffRow[Game.musicOn ? 0 : 1];
        array[1] = String.valueOf(GameMidlet.optionRowLabels[1]) + GameMidlet.onOffRow[Game.soundFxOn ? 0 : 1];
        array[2] = String.valueOf(GameMidlet.optionRowLabels[2]) + GameMidlet.languageCodes[GameMidlet.languageIndex];
        array[3] = String.valueOf(GameMidlet.optionRowLabels[3]) + GameMidlet.modeOptionsRow[Game.modeIndex];
        final int n = 0;
        final int n2 = font.getHeight() + 3;
        // Four rows centred on y 113.
        final int n3 = 113 - 4 * n2 / 2;
        // Arrows hug the label when it fits; otherwise they sit at the fixed edges of the
        // scrolling area.
        if (font.stringWidth(array[this.selected]) <= Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight()) {
            graphics.drawImage(MenuScreen.arrowLeft, Game.screenWidth / 2 - font.stringWidth(array[this.selected]) / 2 - 4, n3 + this.selected * n2 + 1, 24);
            graphics.drawImage(MenuScreen.arrowRight, Game.screenWidth / 2 + font.stringWidth(array[this.selected]) / 2 + 4, n3 + this.selected * n2 + 1, 20);
            if (this.keyUp) {
                graphics.drawImage(MenuScreen.leftArrowHi, Game.screenWidth / 2 - font.stringWidth(array[this.selected]) / 2 - 4, n3 + this.selected * n2 + 1, 24);
            }
            if (this.keyDown) {
                graphics.drawImage(MenuScreen.rightArrowHi, Game.screenWidth / 2 + font.stringWidth(array[this.selected]) / 2 + 4, n3 + this.selected * n2 + 1, 20);
            }
        }
        else {
            graphics.drawImage(MenuScreen.arrowLeft, 33 + MenuScreen.arrowLeft.getHeight() - 4, n3 + this.selected * n2 + 1, 24);
            graphics.drawImage(MenuScreen.arrowRight, Game.screenWidth - 25 - 8 - MenuScreen.arrowLeft.getHeight() + 4, n3 + this.selected * n2 + 1, 20);
            if (this.keyUp) {
                graphics.drawImage(MenuScreen.leftArrowHi, 33 + MenuScreen.arrowLeft.getHeight() - 4, n3 + this.selected * n2 + 1, 24);
            }
            if (this.keyDown) {
                graphics.drawImage(MenuScreen.rightArrowHi, Game.screenWidth - 25 - 8 - MenuScreen.arrowLeft.getHeight() + 4, n3 + this.selected * n2 + 1, 20);
            }
        }
        for (int i = 0; i < array.length; ++i) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (font.stringWidth(array[i]) <= Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight()) {
                graphics.drawString(array[i], Game.screenWidth / 2, n3 + i * n2, 17);
            }
            else {
                this.drawScrollingText(graphics, array[i], 33 + MenuScreen.arrowLeft.getHeight(), n3 + i * n2, Game.screenWidth - 50 - 16 - 2 * MenuScreen.arrowLeft.getHeight(), 20, i == this.selected);
            }
        }
        Game.drawSoftKeys(graphics, GameMidlet.changeLabel, GameMidlet.backLabel);
    }
    
    private void drawScores(final Graphics graphics) {
        // When opened by openOptions the score table follows Game.scoreMode each frame, so the
        // slot keys have no lasting effect.
        if (this.resumed) {
            this.selectedSlot = Game.scoreMode;
        }
        if (!drawPanel(graphics, 25, 40, 130)) {
            return;
        }
        final int n = Game.screenWidth / 2;
        final int n2 = 0;
        graphics.setFont(Font.getFont(0, 1, 0));
        graphics.setColor(5458693);
        graphics.drawString(GameMidlet.hiScoresTitle, n, n2 + 48 + 4, 17);
        final String string = String.valueOf(GameMidlet.modeOptionsRow[this.selectedSlot]) + " " + GameMidlet.modeText;
        final Font font = Font.getFont(0, 1, 8);
        graphics.setFont(font);
        int n3 = n2 + 48 + 4 + (font.getHeight() + 4);
        graphics.drawString(string, n, n3, 17);
        n3 += font.getHeight() + 4;
        final Font font2 = Font.getFont(0, 0, 0);
        graphics.setFont(font2);
        // Row spacing fits five rows into the space left below the two headings.
        final int n4 = (114 - 3 * font2.getHeight()) / 5;
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(String.valueOf(Integer.toString(i + 1)) + ".  " + Game.hiScoreNames[this.selectedSlot][i], 25 + 8, n3, 20);
            graphics.drawString(String.valueOf(Game.hiScores[this.selectedSlot][i]), Game.screenWidth - 25 - 8, n3, 24);
            n3 += n4;
        }
        Game.drawSoftKeys(graphics, "", this.resumed ? GameMidlet.menuLabel : GameMidlet.backLabel);
    }
    
    private void drawTextScroll(final Graphics graphics) {
        if (this.needsLayout) {
            this.font = Font.getFont(0, 0, 8);
            graphics.setFont(this.font);
            this.lineHeight = this.font.getHeight() + 2;
            this.wrapText(this.text, this.font, Game.screenWidth - 16 - 50 - 4, 130);
            // Number of scroll steps needed to reach the last page; the +3 matches the three lines
            // kept out of the clipped text area. Example: 20 lines, 10 visible, lineHeight 14,
            // step 5 gives (20-10+3)*14/5 = 36.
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
        final int n = 0;
        graphics.setFont(MenuScreen.menuFont);
        graphics.setColor(5458693);
        graphics.drawString((this.screenState == 14) ? GameMidlet.helpLabel : GameMidlet.aboutLabel, Game.screenWidth / 2, n + 48, 17);
        graphics.setFont(this.font);
        final int n2 = n + 48 + MenuScreen.menuFont.getHeight();
        // Clip to the text area so lines shifted by the pixel remainder do not draw over the
        // title.
        graphics.setClip(25 + 8 - 2, n2, Game.screenWidth - 25 - 8 + 4, this.lineHeight * (this.visibleLines - 3));
        for (int i = 0; i < this.visibleLines - 2; ++i) {
            try {
                // The first drawn line is scrollPos*scrollStep/lineHeight and the remainder shifts
                // text up by pixels. Example: scrollPos 3, step 5, lineHeight 14 starts at line 1,
                // raised 1 pixel. Reading past the last stored offset throws, and the catch skips
                // that line.
                graphics.drawString(this.text.substring(this.lineStarts[this.scrollPos * this.scrollStep / this.lineHeight + i], this.lineStarts[this.scrollPos * this.scrollStep / this.lineHeight + i + 1]), 33, n2 + i * this.lineHeight - this.scrollPos * this.scrollStep % this.lineHeight, 20);
            }
            catch (Exception ex) {}
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Scroll bar ranges are 1-based: maxScroll+1 positions with the current one at
        // scrollPos+1.
        this.drawScrollBar(graphics, Game.screenWidth - 25 - 8 - 2, n + 51, 6, 102, this.maxScroll + 1, this.scrollPos + 1);
        Game.drawSoftKeys(graphics, "", GameMidlet.backLabel);
    }
    
    private void drawCredits(final Graphics graphics) {
        if (!drawPanel(graphics, 25, 80, 70)) {
            return;
        }
        final Font font = Font.getFont(0, 1, 0);
        graphics.setFont(font);
        graphics.setColor(5458693);
        if (this.needsLayout) {
            this.lineHeight = font.getHeight() + 2;
            this.wrapText(this.text, font, Game.screenWidth - 50 - 6, 66);
            this.needsLayout = false;
        }
        // Centre the wrapped lines vertically on y 115.
        final int n = 115 - this.totalLines * this.lineHeight / 2;
        for (int i = 0; i < this.totalLines; ++i) {
            graphics.drawString(this.text.substring(this.lineStarts[i], this.lineStarts[i + 1]), Game.screenWidth / 2, n + i * this.lineHeight + 2, 17);
        }
        Game.drawSoftKeys(graphics, GameMidlet.yesLabel, GameMidlet.noLabel);
    }
    
    /**
     * Draws s clipped to width n3 at x n; only when b is set does it scroll back and forth,
     * otherwise the start is shown and the rest cut off.
     */
    private void drawScrollingText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int stringWidth = graphics.getFont().stringWidth(s);
        graphics.setClip(n, 0, n3, Game.screenHeight);
        if (!b) {
            graphics.drawString(s, n, n2, n4);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            return;
        }
        // A new string restarts the scroll from the left, so every row drawn this way with b set
        // shares one offset.
        if (!this.marqueeText.equals(s)) {
            System.out.println(String.valueOf(this.marqueeText) + ", " + s);
            this.marqueeText = new String(s);
            System.out.println(String.valueOf(this.marqueeText) + ", " + s);
            this.marqueeOffset = 0;
            this.marqueeDir = 1;
        }
        // move back and forth between the two ends of the text
        this.marqueeOffset += this.marqueeDir;
        if (this.marqueeDir == 1) {
            // Turn back once the right end of the text is within the clip width.
            if (stringWidth - this.marqueeOffset < n3 - 1) {
                this.marqueeDir = -1;
            }
        }
        else if (this.marqueeOffset < 0) {
            this.marqueeDir = 1;
        }
        graphics.drawString(s, n - this.marqueeOffset, n2, n4);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }
    
    // draws the panel opening step by step; true once it is fully open
    public static final boolean drawPanel(final Graphics graphics, final int n, final int n2, final int n3) {
        if (MenuScreen.fadePending) {
            MenuScreen.fadePending = false;
            MenuScreen.fadeStep = 1;
            MenuScreen.fadeDone = false;
        }
        else if (MenuScreen.fadeStep == 1) {
            MenuScreen.fadeStep = 4;
        }
        // fadeDone is set after four full-size frames; it is not read in this class.
        if (MenuScreen.fadeStep == 4 && !MenuScreen.fadeDone) {
            ++MenuScreen.fadeTick;
            if (MenuScreen.fadeTick == 4) {
                MenuScreen.fadeTick = 0;
                MenuScreen.fadeDone = true;
            }
        }
        graphics.setColor(16772924);
        final int n4 = n3 / 7;
        graphics.fillRect(n, n2 + n4 * (4 - MenuScreen.fadeStep), Game.screenWidth - 2 * n, n3 - 2 * n4 * (4 - MenuScreen.fadeStep));
        graphics.drawImage(MenuScreen.ribbonBottom, n - 18, n2 + n3 - n4 * (4 - MenuScreen.fadeStep) - 16, 20);
        graphics.drawImage(MenuScreen.ribbonTop, n - 18, n2 + n4 * (4 - MenuScreen.fadeStep) + 16, 36);
        if (MenuScreen.fadeStep < 4) {
            ++MenuScreen.fadeStep;
            return false;
        }
        return true;
    }
    
    private void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setColor(5458693);
        graphics.drawLine(n, n2 + n3 / 2, n + n3, n2 + n3 / 2);
        graphics.drawLine(n, n2 + n3 / 2, n + n3 / 2, n2);
        graphics.drawLine(n + n3 / 2, n2, n + n3, n2 + n3 / 2);
        graphics.drawLine(n, n2 + n4 + n3 / 2, n + n3, n2 + n4 + n3 / 2);
        graphics.drawLine(n, n2 + n4 + n3 / 2, n + n3 / 2, n2 + n4 + n3);
        graphics.drawLine(n + n3 / 2, n2 + n4 + n3, n + n3, n2 + n4 + n3 / 2);
        final int n7 = n4 / 3;
        // Thumb height shrinks with more positions but never drops below a third of the track.
        // Example: n4 102, n5 37: thumb 34+68/37, about 36 pixels.
        graphics.drawRect(n, n2 + n3 / 2 + (n4 - n7) * (n6 - 1) / n5, n3, n4 - (n4 - n7) * (n5 - 1) / n5);
    }
    
    private void drawCursor(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(16768256);
        graphics.drawLine(n, n2, n + 5, n2);
        graphics.drawLine(n + 1, n2 + 1, n + 4, n2 + 1);
        graphics.drawLine(n + 2, n2 + 2, n + 3, n2 + 2);
    }
    
    private void scrollBy(final int n) {
        this.scrollPos += n;
        // The bound is tested against scrollPos plus n again, so clamping happens one step early.
        // Example: maxScroll 10, at 9, n 1: 10+1 > 10 clamps to 10.
        if (this.scrollPos + n > this.maxScroll) {
            this.scrollPos = this.maxScroll;
        }
        if (this.scrollPos + n < 0) {
            this.scrollPos = 0;
        }
    }
    
    // splits the text into lines no wider than n, storing line start offsets in lineStarts
    private void wrapText(final String s, final Font font, final int n, final int n2) {
        this.visibleLines = n2 / this.lineHeight + 1;
        final char[] charArray = s.toCharArray();
        int n3 = -2;
        int n4 = 1;
        int n5 = 0;
        int i = 0;
        this.lineStarts[0] = 0;
        while (i < charArray.length) {
            if (charArray[i] == ' ' || charArray[i] == '\n' || charArray[i] == '-' || charArray[i] == '.' || charArray[i] == '@' || charArray[i] == ',') {
                // Remember the last break character, stored one before it so the next line starts
                // at n3+2, just after the break.
                n3 = i - 1;
            }
            // Break when the line reaches width n or on a newline.
            if ((n5 = font.stringWidth(s.substring(this.lineStarts[n4 - 1], i + 1))) >= n || charArray[i] == '\n') {
                // If no break character was seen since this line began, skip ahead to the next one
                // and cut there, so one long word makes a line wider than n.
                if (n3 + 2 > this.lineStarts[n4 - 1]) {
                    this.lineStarts[n4] = n3 + 2;
                }
                else {
                    for (; i < charArray.length && charArray[i] != ' ' && charArray[i] != '-' && charArray[i] != '.' && charArray[i] != '@' && charArray[i] != ','; ++i) {}
                    this.lineStarts[n4] = i;
                }
                ++n4;
                // Newlines become spaces in the stored text so they are not drawn. After the skip
                // loop i can equal the array length, which is not indexed.
                if (i < charArray.length && charArray[i] == '\n') {
                    charArray[i] = ' ';
                }
            }
            ++i;
        }
        this.totalLines = n4;
        this.lineStarts[this.totalLines] = s.length();
        // Replaces the text field with the copy whose newlines are now spaces; lineStarts indexes
        // into this copy.
        this.text = new String(charArray);
    }
    
    private String getMenuLabel(final int n) {
        String s = null;
        if (this.screenState == 18) {
            // Without the full menu Continue is hidden, so indexes shift by one; labels returned
            // depend on this same offset used in handleKey.
            switch (n + (this.fullMenu ? 0 : 1)) {
                case 0: {
                    s = GameMidlet.continueLabel;
                    break;
                }
                case 1: {
                    s = GameMidlet.newGameLabel;
                    break;
                }
                case 2: {
                    s = GameMidlet.optionsLabel;
                    break;
                }
                case 3: {
                    s = GameMidlet.hiScoresTitle;
                    break;
                }
                case 4: {
                    s = GameMidlet.helpLabel;
                    break;
                }
                case 5: {
                    s = GameMidlet.aboutLabel;
                    break;
                }
                case 6: {
                    s = GameMidlet.exitLabel;
                    break;
                }
            }
        }
        else if (this.screenState == 16) {
            s = GameMidlet.levelNamesRow[n];
        }
        return s;
    }
    
    /**
     * n is the key code and n2 the game action. Returns 0 to stay in the menu, 4 to continue, 3 to
     * start the chosen level (in Game.menuResult) and 5 to exit. The star key toggles music even
     * during the intro or pause; any other release clears the arrow highlights and stops held
     * scrolling.
     */
    public final int handleKey(final int n, final int n2, final boolean b) {
        if (n == 42 && b) {
            if (MenuScreen.music != null) {
                Game.musicOn = !Game.musicOn;
            }
            else {
                Game.musicOn = false;
            }
            return 0;
        }
        if (!b || !MenuScreen.introDone) {
            this.keyUp = false;
            this.keyDown = false;
            this.scrollDir = 0;
            return 0;
        }
        if (this.paused) {
            if (n == -7) {
                this.resume();
            }
            return 0;
        }
        switch (this.screenState) {
            case 18: {
                // Entering any sub-screen resets scrolling, forces a new text layout and restarts
                // the panel opening.
                if (n == -6 || n == 53 || n2 == 8) {
                    this.scrollPos = 0;
                    this.needsLayout = true;
                    MenuScreen.fadePending = true;
                    this.selectedSlot = Game.scoreMode;
                    this.resumed = false;
                    switch (this.selected + (this.fullMenu ? 0 : 1)) {
                        case 0: {
                            if (MenuScreen.music != null) {
                                MenuScreen.music.pause();
                            }
                            return 4;
                        }
                        case 1: {
                            // Opens the level list on the last option of the mode chosen now.
                            this.optionCount = Game.unlockedLevels[Game.modeIndex];
                            this.selected = this.optionCount - 1;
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
                if (n == 52 || n2 == 2) {
                    this.keyUp = true;
                    --this.selected;
                    if (this.selected < 0) {
                        // Wraps over six entries, or seven with Continue.
                        this.selected = 5 + (this.fullMenu ? 1 : 0);
                    }
                }
                if (n == 54 || n2 == 5) {
                    this.keyDown = true;
                    ++this.selected;
                    if (this.selected >= 6 + (this.fullMenu ? 1 : 0)) {
                        this.selected = 0;
                    }
                }
                if (n == -7) {
                    this.needsLayout = true;
                    MenuScreen.fadePending = true;
                    this.text = GameMidlet.exitPrompt;
                    this.screenState = 17;
                    break;
                }
                break;
            }
            case 16: {
                if (n == -6 || n == 53 || n2 == 8) {
                    if (MenuScreen.music != null) {
                        MenuScreen.music.pause();
                        MenuScreen.music.close();
                    }
                    Game.menuResult = this.selected;
                    return 3;
                }
                if (n == 50 || n2 == 1) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.optionCount - 1;
                    }
                }
                if (n == 56 || n2 == 6) {
                    ++this.selected;
                    if (this.selected >= this.optionCount) {
                        this.selected = 0;
                    }
                }
                if (n == -7) {
                    // Returning restores the highlight on the entry that led here, with the same
                    // one-item shift as getMenuLabel.
                    this.selected = (this.fullMenu ? 1 : 0);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 12: {
                if (n == 50 || n2 == 1) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = 3;
                    }
                }
                if (n == 56 || n2 == 6) {
                    ++this.selected;
                    if (this.selected >= 4) {
                        this.selected = 0;
                    }
                }
                if (n == 54 || n == -6 || n == 53 || n2 == 8 || n2 == 5) {
                    this.keyDown = true;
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
                            // Five languages, wrapping both ways; strings are reloaded right after
                            // so labels match.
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
                if (n == 52 || n2 == 2) {
                    this.keyUp = true;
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
                if (n == -7) {
                    this.selected = (this.fullMenu ? 2 : 1);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                if (n == 56 || n2 == 6) {
                    this.scrollDir = 1;
                    this.scrollTick = 0;
                    this.scrollBy(this.scrollDir);
                }
                if (n == 50 || n2 == 1) {
                    this.scrollDir = -1;
                    this.scrollTick = 0;
                    this.scrollBy(this.scrollDir);
                }
                if (n == -7) {
                    this.selected = (this.fullMenu ? 4 : 3) + ((this.screenState == 15) ? 1 : 0);
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 13: {
                if (n == 54 || n2 == 5) {
                    this.keyDown = true;
                    ++this.selectedSlot;
                    if (this.selectedSlot >= 2) {
                        this.selectedSlot = 0;
                    }
                }
                if (n == 52 || n2 == 2) {
                    this.keyUp = true;
                    --this.selectedSlot;
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 1;
                    }
                }
                if (n == -7) {
                    // Back from scores opened via openOptions lands on the first entry.
                    this.selected = (this.resumed ? 0 : (this.fullMenu ? 3 : 2));
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 19: {
                // Accepting the warning goes to the level list; selected was set to the last
                // option on entry.
                if (n == -6) {
                    this.screenState = 16;
                    break;
                }
                if (n == -7) {
                    this.selected = 1;
                    this.screenState = 18;
                    break;
                }
                break;
            }
            case 17: {
                if (n == -6) {
                    if (MenuScreen.music != null) {
                        MenuScreen.music.pause();
                        MenuScreen.music.close();
                    }
                    return 5;
                }
                if (n == -7) {
                    this.screenState = 18;
                    break;
                }
                break;
            }
        }
        return 0;
    }
    
    public final void pause() {
        if (this.paused) {
            return;
        }
        this.paused = true;
        if (MenuScreen.music != null) {
            MenuScreen.music.pause();
        }
    }
    
    public final void resume() {
        if (!this.paused) {
            return;
        }
        this.paused = false;
    }
    
    /**
     * Dropping hitSound means isHitSoundIdle is true afterwards, so music may start again if
     * painted.
     */
    public final void stop() {
        if (MenuScreen.music != null) {
            MenuScreen.music.pause();
        }
        this.hitSound = null;
    }
    
    static {
        MenuScreen.introTimer = -25;
        MenuScreen.introDone = false;
        MenuScreen.fadeDone = true;
        MenuScreen.fadePending = true;
        MenuScreen.fadeStep = 1;
        MenuScreen.fadeTick = 0;
        MenuScreen.music = new Sound("/music.mid");
    }
}
