/*
 * Draws and advances one frame of each screen the game shows, one public method per game state,
 * with the shared GameCanvas fields as both input and output. Text comes from numbered entries:
 * textLine loads an entry into the text buffer, wraps one of its lines to a box width and draws
 * it, and the menu, title and soft-key helpers build on it. Each play-mode method first calls
 * stepCommon, applies its own rules only when that reports progress, and then always redraws
 * through drawScene. The fields lastColumn and overFlag latch events so per-column rules and
 * game-over handling run once rather than every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame drawing and stepping for every game state that j dispatches: asset loading, the
 * start-up prompts, the title menus, the story screens, the play modes and their dialogs. The
 * play frames drive the GameScreen rules (scrolling, jumps, hits, items, fever, sub-games); all
 * state lives in GameCanvas.
 */
public final class GameScreen2
{
    /**
     * Set once by the constructor; every text lookup, resource load and sound call here goes
     * through it.
     */
    public j canvas;
    // Asset groups loaded one per frame in state 10.
    private static final int loadGroups[] = { 21, 22, 23, 24, 25, 26, 27, 28, 29, 31 };
    /**
     * Advanced by one on each loadAssets frame; it also sets the progress bar's filled width.
     */
    private int loadStep;
    /**
     * Loaded the first time menuState 5 shows and released when any other menu state draws.
     */
    private Image infoImage;
    /**
     * Starts at -1 so the first play frame counts as a new column; updateGame and runBonusFrame
     * both compare and set it, so their per-column rules run once per column.
     */
    private int lastColumn = -1;
    /**
     * Latches game over so the record update, save and sound stop happen on one frame only;
     * cleared again while health is positive.
     */
    private int overFlag;

    public GameScreen2(j mc)
    {
        this.canvas = mc;
    }

    /**
     * Every draw call fetches the Graphics kept in the shared state, so whatever set it last
     * receives this frame's drawing.
     */
    private Graphics g()
    {
        return j.gameData.graphics;
    }

    /** Clears the screen: mode 0 black, 1 menu blue, 2 sky. */
    public final void drawBackdrop(int mode)
    {
        Graphics g = g();
        if(g == null)
            return;
        // Resets the clip first, since an earlier draw may have narrowed it and the fill must
        // cover the whole screen.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(mode == 0 ? 0x000000 : mode == 1 ? 0x102050 : 0x80c0ff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Draws line idx of text entry in slot, centred in a box from x over w pixels. */
    private void textLine(int slot, int entry, int idx, int x, int y, int w, int colour)
    {
        // readValues loads the entry into the slot's buffer before getLine picks line idx from it;
        // the wrap height is the whole screen, so long lines wrap but are never cut.
        canvas.textScroller.readValues(entry, slot, canvas.textBuffer);
        canvas.textBuffer.wrapText(canvas.textScroller.getLine(slot, idx, canvas.textBuffer), w, GameCanvas.screenHeight, null, null);
        // Align 1 centres each wrapped line in w; colour 0 leaves the caller's colour in place.
        j.gameData.drawText(g(), canvas.textBuffer, 0, x, y, -1, 1, colour);
    }

    private void menuLine(int entry, int idx, int y, boolean selected)
    {
        Graphics g = g();
        if(selected)
        {
            g.setColor(0xffcc00);
            // The highlight bar is two pixels taller than the text on each side and inset 20
            // pixels from both edges.
            g.fillRect(20, y - 2, GameCanvas.screenWidth - 40, GameFont.charHeight + 4);
        }
        g.setColor(selected ? 0x000000 : 0xffffff);
        // Colour 0 here keeps the black or white chosen just above, so selected text is black on
        // the bar.
        textLine(3, entry, idx, 20, y, GameCanvas.screenWidth - 40, 0);
    }

    /** A list of count lines of entry from line first, the cursor on line first + cursor. */
    private void menuList(int entry, int first, int count, int cursor)
    {
        // Lines are spaced charHeight + 8 and the block is centred vertically; with a 320-pixel
        // screen, charHeight 13 and 5 lines, step is 21 and the first line sits at 160 - 52 = 108.
        int step = GameFont.charHeight + 8;
        int y = GameCanvas.screenHeight / 2 - count * step / 2;
        for(int i = 0; i < count; i++)
            menuLine(entry, first + i, y + i * step, i == cursor);
    }

    private void title(int entry, int idx)
    {
        textLine(3, entry, idx, 0, 20, GameCanvas.screenWidth, 0xffffff);
    }

    /** Soft key labels: line l of entry 22 on the left, line r on the right, -1 for none. */
    private void softKeys(int l, int r)
    {
        // Both labels share one baseline just above the bottom edge, and each is wrapped to half
        // the screen width so they cannot overlap.
        int y = GameCanvas.screenHeight - GameFont.charHeight - 2;
        if(l >= 0)
        {
            canvas.textScroller.readValues(22, 3, canvas.textBuffer);
            canvas.textBuffer.wrapText(canvas.textScroller.getLine(3, l, canvas.textBuffer), GameCanvas.screenWidth / 2, GameCanvas.screenHeight, null, null);
            j.gameData.drawText(g(), canvas.textBuffer, 0, 2, y, -1, 0, 0xffffff);
        }
        if(r >= 0)
        {
            canvas.textScroller.readValues(22, 3, canvas.textBuffer);
            canvas.textBuffer.wrapText(canvas.textScroller.getLine(3, r, canvas.textBuffer), GameCanvas.screenWidth / 2, GameCanvas.screenHeight, null, null);
            // The first offsets entry is taken as the label's width so the right label ends 2
            // pixels from the edge; without offsets it starts at the edge minus 2.
            int w = canvas.textBuffer.offsets == null ? 0 : canvas.textBuffer.offsets[0];
            j.gameData.drawText(g(), canvas.textBuffer, 0, GameCanvas.screenWidth - w - 2, y, -1, 0, 0xffffff);
        }
    }

    private void number(String label, int value, int x, int y, int colour)
    {
        Graphics g = g();
        g.setFont(GameFont.font);
        g.setColor(colour);
        // The label is glued to the number, so number("D", 12, ...) draws "D12".
        g.drawString(label + value, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void image(Image img, int x, int y, int anchor)
    {
        if(img != null)
            g().drawImage(img, x, y, anchor);
    }

    /** State 10: one asset group per frame, then the language prompt. */
    public final void loadAssets()
    {
        drawBackdrop(0);
        Graphics g = g();
        g.setColor(0xffffff);
        // The bar is drawn before this frame's group loads, so its fill shows the groups already
        // done: on a 240-pixel screen after three groups it is 200 * 3 / 10 = 60 pixels wide.
        g.drawRect(20, GameCanvas.screenHeight / 2, GameCanvas.screenWidth - 40, 8);
        g.fillRect(20, GameCanvas.screenHeight / 2, (GameCanvas.screenWidth - 40) * loadStep / loadGroups.length, 8);
        if(loadStep == 0)
            j.gameData.setTextMode(0);
        canvas.loadResourceGroup(loadGroups[loadStep]);
        loadStep++;
        if(loadStep == loadGroups.length)
        {
            GameCanvas.gameState = -1;
            GameCanvas.selectedItem = 0;
        }
    }

    /** State -1: language confirm. */
    public final void drawResultMenu()
    {
        drawBackdrop(1);
        title(10, 0);
        menuList(10, 1, 6, GameCanvas.selectedItem);
        softKeys(0, -1);
    }

    /** State -2: sound on or off; the logo timing starts from this screen. */
    public final void drawSummaryScreen()
    {
        drawBackdrop(1);
        // Holding stateTimer at 0 every frame this screen shows means the logo timing in state -3
        // begins from zero whenever this screen is left.
        GameCanvas.stateTimer = 0;
        textLine(3, 11, 0, 0, GameCanvas.screenHeight / 2 - 10, GameCanvas.screenWidth, 0xffffff);
        softKeys(1, 2);
    }

    /** State -3: the two logos for nextState frames each, then the title. */
    public final void drawLogoSequence()
    {
        drawBackdrop(0);
        // The first logo shows while stateTimer is below nextState and the second until twice
        // that; with nextState 30, frames 0 to 29 show logo 0, 30 to 59 logo 1, and frame 60 opens
        // the title.
        int i = GameCanvas.stateTimer < GameCanvas.nextState ? 0 : 1;
        if(GameCanvas.loadedImages != null)
            image(GameCanvas.loadedImages[i], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if(GameCanvas.stateTimer >= GameCanvas.nextState * 2)
        {
            // The title opens with menuState 0 and a fresh timer, and playSe(1, true) is called on
            // the switch.
            GameCanvas.gameState = 0;
            GameCanvas.menuState = 0;
            GameCanvas.stateTimer = 0;
            canvas.playSe(1, true);
        }
    }

    /** State 0: the title and every menu screen, by menuState. */
    public final void drawCurrentScene()
    {
        drawBackdrop(1);
        switch(GameCanvas.menuState)
        {
        // Title screen: four title images stacked 30 pixels apart with their own offsets, and
        // after 30 frames a prompt that shows only while blinkFlag is 0.
        case 0:
            if(j.imgTitle1 != null)
                for(int i = 0; i < 4; i++)
                    image(j.imgTitle1[i].image, GameCanvas.screenWidth / 2 + j.imgTitle1[i].offsetX, 40 + i * 30 + j.imgTitle1[i].offsetY, Graphics.HCENTER | Graphics.TOP);
            image(j.publishImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
            if(GameCanvas.stateTimer > 29 && GameCanvas.blinkFlag == 0)
                textLine(3, 0, 0, 0, GameCanvas.screenHeight * 2 / 3, GameCanvas.screenWidth, 0xffffff);
            break;

        case 1:
            title(1, 0);
            menuList(1, 1, 5, GameCanvas.menuIndex);
            softKeys(0, -1);
            break;

        case 2:
            title(2, 0);
            menuList(2, 1, 2, GameCanvas.menuIndex);
            softKeys(0, 3);
            break;

        case 3:
            title(3, 0);
            menuLine(3, 1 + GameCanvas.soundOn, GameCanvas.screenHeight / 2 - 20, GameCanvas.menuIndex == 0);
            menuLine(3, 3 + GameCanvas.speedLevel, GameCanvas.screenHeight / 2 + 10, GameCanvas.menuIndex == 1);
            softKeys(-1, 3);
            break;

        case 4:
            title(4, 0);
            // Help page menuIndex + 1 of entry 4, with the page number over a fixed count of 8.
            textLine(3, 4, 1 + GameCanvas.menuIndex, 10, 60, GameCanvas.screenWidth - 20, 0xffffff);
            number("", GameCanvas.menuIndex + 1, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight - 40, 0xffcc00);
            g().drawString("/8", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
            softKeys(-1, 3);
            break;

        case 5:
            if(infoImage == null)
                try
                {
                    infoImage = GameCanvas.loadImage("/img_gameinfo.png");
                }
                catch(Exception e) { }
            image(infoImage, GameCanvas.screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
            g().setColor(0xffffff);
            if(GameCanvas.versionStrings != null)
                g().drawString(GameCanvas.versionStrings[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
            softKeys(-1, 3);
            break;

        case 6:
            title(5, 0);
            softKeys(1, 2);
            break;

        case 8:
            title(6, 0);
            menuList(6, 1, 3, GameCanvas.menuIndex);
            // The saved stage number shows beside the list only when a save exists.
            if(GameCanvas.savedStage > 0)
                number("", GameCanvas.savedStage, GameCanvas.screenWidth - 40, GameCanvas.screenHeight / 2 - 3, 0x80ff80);
            softKeys(0, 3);
            break;

        case 9:
            title(7, 0);
            for(int i = 0; i < 6; i++)
            {
                // Six mode tiles in three columns and two rows; tile 4 sits in column 1 of row 1,
                // at x = 10 + (screenWidth - 20) / 3 and y 110.
                int x = 10 + (i % 3) * (GameCanvas.screenWidth - 20) / 3;
                int y = 60 + (i / 3) * 50;
                Graphics g = g();
                g.setColor(i == GameCanvas.menuIndex ? 0xffcc00 : 0x404080);
                g.fillRect(x, y, (GameCanvas.screenWidth - 20) / 3 - 4, 40);
                // A mode whose keyCounts entry is not 1 gets the lock image over its tile.
                if(GameCanvas.keyCounts[i] != 1 && j.imgLock[0] != null)
                    image(j.imgLock[0].image, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                number("", i + 1, x + 4, y + 20, 0xffffff);
            }
            textLine(3, 7, 1 + GameCanvas.menuIndex, 0, 170, GameCanvas.screenWidth, 0xffffff);
            // Distance and combo records of the highlighted mode, which is mode menuIndex + 1.
            number("", recordOf(GameCanvas.menuIndex + 1), GameCanvas.screenWidth / 2 + 10, 200, 0x80ff80);
            textLine(3, 21, 0, 0, 200, GameCanvas.screenWidth / 2, 0xffffff);
            number("", comboRecordOf(GameCanvas.menuIndex + 1), GameCanvas.screenWidth / 2 + 10, 220, 0x80ff80);
            textLine(3, 21, 1, 0, 220, GameCanvas.screenWidth / 2, 0xffffff);
            softKeys(0, 3);
            break;

        case 14:
            title(14, 0);
            number("", GameCanvas.stage, GameCanvas.screenWidth / 2 - 6, GameCanvas.screenHeight / 2, 0xffcc00);
            softKeys(0, 3);
            break;

        case 15:
            textLine(3, 8, 0, 10, GameCanvas.screenHeight / 2 - 20, GameCanvas.screenWidth - 20, 0xffffff);
            break;

        case 16:
            textLine(3, 9, 0, 10, GameCanvas.screenHeight / 2 - 20, GameCanvas.screenWidth - 20, 0xffffff);
            softKeys(-1, 3);
            break;
        }
        // States without a case (7 and 10 to 13) get only the backdrop; leaving state 5 drops the
        // info image so it is loaded again on return.
        if(GameCanvas.menuState != 5)
            infoImage = null;
    }

    private int recordOf(int mode)
    {
        // Modes 1 to 5 map to their own record; any other value, 6 included, reads recordMode6.
        switch(mode)
        {
        case 1: return GameCanvas.recordMode1;
        case 2: return GameCanvas.recordMode2;
        case 3: return GameCanvas.recordMode3;
        case 4: return GameCanvas.recordMode4;
        case 5: return GameCanvas.recordMode5;
        default: return GameCanvas.recordMode6;
        }
    }

    private int comboRecordOf(int mode)
    {
        switch(mode)
        {
        case 1: return GameCanvas.comboRecordMode1;
        case 2: return GameCanvas.comboRecordMode2;
        case 3: return GameCanvas.comboRecordMode3;
        case 4: return GameCanvas.comboRecordMode4;
        case 5: return GameCanvas.comboRecordMode5;
        default: return GameCanvas.comboRecordMode6;
        }
    }

    /** State 3: the opening talk, one page every 40 frames; at its end the stage map. */
    public final void runSequence()
    {
        drawBackdrop(0);
        // One page per 40 frames: stateTimer 85 shows page 2.
        int page = GameCanvas.stateTimer / 40;
        canvas.textScroller.readValues(0, 0, canvas.textBuffer);
        byte line[] = canvas.textScroller.getLine(0, page, canvas.textBuffer);
        // The talk ends when getLine runs out of pages or the timer passes introDelay; the stage
        // map, opening talk and star images are switched, and this frame draws nothing more.
        if(line == null || GameCanvas.stateTimer > GameCanvas.introDelay)
        {
            GameCanvas.menuState = 1;
            GameCanvas.gameState = 9;
            canvas.setStageMap(true);
            canvas.setOpeningTalk(false);
            canvas.setStarImages(false);
            GameCanvas.menuIndex = 0;
            return;
        }
        canvas.textBuffer.wrapText(line, GameCanvas.screenWidth - 20, GameCanvas.screenHeight, null, null);
        j.gameData.drawText(g(), canvas.textBuffer, 0, 10, GameCanvas.screenHeight / 3, -1, 1, 0xffffff);
        textLine(3, 22, 4, 0, GameCanvas.screenHeight - GameFont.charHeight - 2, GameCanvas.screenWidth, 0x808080);
    }

    /** State 9: the stage map and its talk, paged by j; the page count comes from tempTextBuffer. */
    public final void drawHud()
    {
        drawBackdrop(1);
        Graphics g = g();
        image(j.imgStageClr.image, GameCanvas.screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);
        // Stages are squares eight to a row: below the current stage yellow, the current one red,
        // later ones grey; at stage 5 squares 0 to 3 are yellow and square 4 red.
        for(int i = 0; i < GameCanvas.maxStage; i++)
        {
            int x = 20 + (i % 8) * (GameCanvas.screenWidth - 40) / 8;
            int y = 50 + (i / 8) * 30;
            g.setColor(i + 1 < GameCanvas.stage ? 0xffcc00 : i + 1 == GameCanvas.stage ? 0xff4040 : 0x606060);
            g.fillRect(x, y, 12, 12);
        }
        number("", GameCanvas.stage, GameCanvas.screenWidth / 2 + 20, 150, 0xffffff);
        textLine(3, 18, 0, 0, 150, GameCanvas.screenWidth / 2, 0xffffff);
        int per = GameFont.charHeight + 2;
        // The stage's talk is read from slot 2 into the temporary buffer, at line loopCounter, and
        // wrapped three lines high so dialogPage chooses which three show.
        canvas.textScroller.readValues(GameCanvas.stage, 2, canvas.tempTextBuffer);
        canvas.tempTextBuffer.wrapText(canvas.textScroller.getLine(2, GameCanvas.loopCounter, canvas.tempTextBuffer), GameCanvas.screenWidth - 20, per * 3, null, null);
        g.setColor(0x000000);
        g.fillRect(5, GameCanvas.screenHeight - per * 3 - 30, GameCanvas.screenWidth - 10, per * 3 + 8);
        j.gameData.drawText(g, canvas.tempTextBuffer, GameCanvas.dialogPage * 3, 10, GameCanvas.screenHeight - per * 3 - 26, 3, 0, 0xffffff);
        softKeys(0, -1);
    }

    /** State 2: the stage-clear screen; holdTimer counts to 50 before a key leaves it. */
    public final void drawPhaseSprites()
    {
        drawBackdrop(1);
        // holdTimer stops at 50, and the soft key appears only from then, which is when a key may
        // leave this screen.
        if(GameCanvas.holdTimer < 50)
            GameCanvas.holdTimer++;
        title(15, 0);
        // One more star each 4 frames of holdTimer, laid in rows of seven 30 pixels apart.
        int stars = GameCanvas.holdTimer / 4 < 14 ? GameCanvas.holdTimer / 4 : 14;
        for(int i = 0; i < stars; i++)
            if(j.imgStarClr != null && j.imgStarClr[i] != null)
                image(j.imgStarClr[i].image, 20 + (i % 7) * 30 + j.imgStarClr[i].offsetX, 50 + (i / 7) * 30 + j.imgStarClr[i].offsetY, Graphics.TOP | Graphics.LEFT);
        textLine(3, 15, 1, 0, 130, GameCanvas.screenWidth / 2, 0xffffff);
        number("", GameCanvas.scoreGained, GameCanvas.screenWidth / 2 + 10, 130, 0xffcc00);
        textLine(3, 15, 2, 0, 150, GameCanvas.screenWidth / 2, 0xffffff);
        number("", GameCanvas.totalScore, GameCanvas.screenWidth / 2 + 10, 150, 0xffcc00);
        if(GameCanvas.holdTimer >= 50)
            softKeys(0, -1);
    }

    /**
     * State 4: the ending (or demo) text scrolls in while menuIndex counts to 41; after a while
     * on the full text the stage select opens.
     */
    public final void drawIntroText()
    {
        drawBackdrop(0);
        // menuIndex rises once every third frame up to 120, so the whole screen lasts about 360
        // frames.
        if(GameCanvas.frameCounter % 3 == 0 && GameCanvas.menuIndex < 120)
            GameCanvas.menuIndex++;
        // Until menuIndex reaches 41 the text stands 4 pixels lower per missing step: at 0 it is
        // 164 pixels below its final place, at 41 it has arrived.
        int shift = GameCanvas.menuIndex < 41 ? (41 - GameCanvas.menuIndex) * 4 : 0;
        canvas.textScroller.readValues(0, 4, canvas.textBuffer);
        // Every line of entry 4 is drawn, 30 pixels apart, until getLine returns null.
        for(int i = 0; ; i++)
        {
            byte line[] = canvas.textScroller.getLine(4, i, canvas.textBuffer);
            if(line == null)
                break;
            canvas.textBuffer.wrapText(line, GameCanvas.screenWidth - 20, GameCanvas.screenHeight, null, null);
            j.gameData.drawText(g(), canvas.textBuffer, 0, 10, 30 + shift + i * 30, -1, 1, 0xffffff);
        }
        softKeys(-1, 3);
        // At 120 the stage select opens on stage 1 and the sound is stopped.
        if(GameCanvas.menuIndex >= 120)
        {
            GameCanvas.gameState = 0;
            GameCanvas.menuState = 14;
            GameCanvas.menuIndex = 0;
            GameCanvas.stage = 1;
            canvas.stopSe();
        }
    }

    /** State 5: the pause menu and its two confirmations (entries 5 and 6). */
    public final void drawOptionMenu()
    {
        // The paused play screen is drawn first so the menu box sits over it.
        drawScene();
        Graphics g = g();
        g.setColor(0x000000);
        g.fillRect(10, 40, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 80);
        // menuIndex values 5 and 6 lie past the five list items, so they double as the two
        // confirmation pages; page 5 shows no soft keys.
        if(GameCanvas.menuIndex == 5)
        {
            textLine(3, 12, 6, 20, GameCanvas.screenHeight / 2 - 10, GameCanvas.screenWidth - 40, 0xffffff);
            return;
        }
        if(GameCanvas.menuIndex == 6)
        {
            textLine(3, 5, 0, 20, GameCanvas.screenHeight / 2 - 10, GameCanvas.screenWidth - 40, 0xffffff);
            softKeys(1, 2);
            return;
        }
        title(12, 0);
        menuList(12, 1, 5, GameCanvas.menuIndex);
        softKeys(0, -1);
    }

    /** States 6, 7 and 8: continue screen, retry screen and mission result. */
    public final void drawSmallMenu()
    {
        drawBackdrop(1);
        switch(GameCanvas.gameState)
        {
        case 6:
            title(13, 0);
            menuList(13, 1, 2, GameCanvas.menuIndex);
            break;

        case 7:
            title(13, 3);
            menuList(13, 4, 2, GameCanvas.menuIndex);
            break;

        // Mission result: distance, best combo and the record of the current mode, plus a red line
        // when newRecordFlag is 1.
        case 8:
            title(13, 6);
            textLine(3, 21, 0, 0, 100, GameCanvas.screenWidth / 2, 0xffffff);
            number("", GameCanvas.distance, GameCanvas.screenWidth / 2 + 10, 100, 0xffcc00);
            textLine(3, 21, 1, 0, 120, GameCanvas.screenWidth / 2, 0xffffff);
            number("", GameCanvas.maxCombo, GameCanvas.screenWidth / 2 + 10, 120, 0xffcc00);
            textLine(3, 21, 3, 0, 150, GameCanvas.screenWidth / 2, 0xffffff);
            number("", recordOf(GameCanvas.gameMode), GameCanvas.screenWidth / 2 + 10, 150, 0x80ff80);
            if(GameCanvas.newRecordFlag == 1)
                textLine(3, 21, 2, 0, 180, GameCanvas.screenWidth, 0xff4040);
            break;
        }
        softKeys(0, -1);
    }

    /** State 12: the hint box over the paused play screen. */
    public final void drawHintBox()
    {
        drawScene();
        Graphics g = g();
        g.setColor(0x000000);
        g.fillRect(10, 60, GameCanvas.screenWidth - 20, 120);
        // The tutorial talk is loaded into slot 1 only while that slot is empty, so later frames
        // reuse it.
        if(canvas.textScroller.buffers[1] == null)
            canvas.setTutorialTalk(true);
        textLine(1, 0, 0, 20, 70, GameCanvas.screenWidth - 40, 0xffffff);
        softKeys(-1, 3);
    }

    /** Game over curtain while hasContinue is 1; a confirm key then opens state 6 or 8. */
    public final void drawFadeCurtain()
    {
        Graphics g = g();
        g.setColor(0x000000);
        // A 60-pixel black band across the screen centre carries the game-over text.
        g.fillRect(0, GameCanvas.screenHeight / 2 - 30, GameCanvas.screenWidth, 60);
        textLine(3, 19, 0, 10, GameCanvas.screenHeight / 2 - 20, GameCanvas.screenWidth - 20, 0xffffff);
    }

    /** The open dialog (messageShown): sub-game talks, mission clear and stage result. */
    public final void renderGameState()
    {
        Graphics g = g();
        int per = GameFont.charHeight + 2;
        int entry = GameCanvas.dialogType;
        // On dialog 5, clearTimer counts up to 6 and then stays.
        if(GameCanvas.dialogType == 5 && GameCanvas.clearTimer <= 5)
            GameCanvas.clearTimer++;
        g.setColor(0x000000);
        g.fillRect(5, GameCanvas.screenHeight - per * 3 - 40, GameCanvas.screenWidth - 10, per * 3 + 16);
        canvas.textScroller.readValues(entry, 5, canvas.tempTextBuffer);
        canvas.tempTextBuffer.wrapText(canvas.textScroller.getLine(5, entry == 0 || entry == 3 ? GameCanvas.subGameMode - 1 : 0, canvas.tempTextBuffer), GameCanvas.screenWidth - 20, per * 3, null, null);
        j.gameData.drawText(g, canvas.tempTextBuffer, GameCanvas.dialogPage * 3, 10, GameCanvas.screenHeight - per * 3 - 34, 3, 0, 0xffffff);
        // The result dialog adds distance and best combo on its first two text lines.
        if(GameCanvas.dialogType == 6)
        {
            number("", GameCanvas.distance, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - per * 3 - 34, 0xffcc00);
            number("", GameCanvas.maxCombo, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - per * 2 - 34, 0xffcc00);
        }
    }

    /** Redraws the play screen after a zoom step. */
    public final void renderFrame()
    {
        // Only the play state with a laid-out map is redrawn; elsewhere the call does nothing.
        if(GameCanvas.gameState == 1 && GameCanvas.cellSize > 0)
        {
            drawScene();
            if(GameCanvas.messageShown == 1)
                renderGameState();
            if(GameCanvas.hasContinue == 1)
                drawFadeCurtain();
        }
    }

    // ---------------------------------------------------------------- play

    /** Modes 0, 1, 7 and 8: the runner on the map. */
    public final void updateGame()
    {
        // The mode's rules run only on frames stepCommon moved on; the scene is drawn either way.
        if(stepCommon())
        {
            GameScreen s = j.sceneManager;
            if(GameCanvas.feverState > 0)
            {
                s.autoAssignNote();
                // The gauge drops by 2 every other frame, so a full gauge of 100 empties in about
                // 100 frames.
                if(GameCanvas.frameCounter % 2 == 0)
                    GameCanvas.feverGauge -= 2;
                if(GameCanvas.feverGauge < 0)
                    GameCanvas.feverGauge = 0;
                s.handleRetry(2);
            }
            // Terrain rules run once per new column rather than every frame.
            if(GameCanvas.scrollColumn != lastColumn)
            {
                lastColumn = GameCanvas.scrollColumn;
                // The player stands on the column after the left edge, wrapping in the 48-column
                // ring: scrollColumn 47 reads column 0.
                int c = (GameCanvas.scrollColumn + 1) % 48;
                int kind = GameCanvas.terrain[0][c];
                s.handleTerrain();
                // A jump begun this frame is timed before the cell's rules read playerState.
                startJump();
                // Obstacles: a jump passes them, standing outside fever crashes with type 2, and a
                // player already crashed is left alone.
                if(kind >= 10 && kind <= 20)
                {
                    if(GameCanvas.playerState == 2)
                        s.onStageEvent(1);
                    else
                    if(GameCanvas.playerState == 0 && GameCanvas.feverState == 0)
                        crash(2);
                }
                else
                if(kind == 4 && GameCanvas.playerState == 0)
                {
                    // An edge: 3 slides up a rise, 2 rolls on over flat ground, 1 slides down a
                    // drop; the note queued for this cell must fit the ground after it.
                    int next = GameCanvas.terrain[1][(c + 1) % 48];
                    // Ground change 1 needs note 3, -1 needs note 1 and 0 needs note 2; a match
                    // passes the edge and keeps the note in jumpType, which drawScene uses for the
                    // rolling sprite.
                    int note = GameCanvas.noteQueue[(GameCanvas.noteHead + 1) % 15];
                    if(note == (next > 0 ? 3 : next < 0 ? 1 : 2))
                    {
                        s.onStageEvent(1);
                        GameCanvas.jumpType = note;
                        GameCanvas.crashFrame = 0;
                    }
                    else
                    if(GameCanvas.feverState == 0)
                        crash(1);
                }
                else
                if(kind == 81 && GameCanvas.gameMode == 0)
                {
                    // Kind 81 in story mode opens dialog 6 and halts the run.
                    GameCanvas.messageShown = 1;
                    GameCanvas.gameHalted = 1;
                    GameCanvas.dialogType = 6;
                    GameCanvas.dialogPage = 0;
                }
                else
                if(kind > 90 && GameCanvas.subGameState == 0)
                    s.startLoadGame(kind - 90);
                // On stage 1 of story mode the hint box opens once, at distance 2, and tutorialOn
                // is cleared so it does not return.
                if(GameCanvas.stage == 1 && GameCanvas.gameMode == 0 && GameCanvas.tutorialOn == 1 && GameCanvas.distance == 2)
                {
                    GameCanvas.tutorialOn = 0;
                    GameCanvas.gameState = 12;
                    GameCanvas.menuLocked = 1;
                }
            }
        }
        drawScene();
    }

    /** Mode 2: jumps over the gaps of the gap track. */
    public final void runScrollFrame()
    {
        if(stepCommon())
        {
            j.sceneManager.startQueuedJump();
            j.sceneManager.checkGapFall();
            // Once the player's cell has ground again, fellInGap is cleared.
            if(GameCanvas.gapTrack[(GameCanvas.scrollColumn + 1) % 30] == 0)
                GameCanvas.fellInGap = 0;
        }
        drawScene();
    }

    /** Mode 3: one obstacle at a time runs at the player, who faces it. */
    public final void renderIntro()
    {
        if(stepCommon())
        {
            GameScreen s = j.sceneManager;
            // Facing left is 0, so the obstacle comes from the right edge and moves left.
            int dir = GameCanvas.facingLeft == 0 ? -1 : 1;
            // obstacleX 0 means no obstacle is out, so one is placed one cell beyond the side it
            // comes from.
            if(GameCanvas.obstacleX == 0)
                GameCanvas.obstacleX = GameCanvas.facingLeft == 0 ? GameCanvas.screenWidth + GameCanvas.cellSize : -GameCanvas.cellSize;
            // On a 240-pixel screen with 32-pixel cells and runSpeed 8, an obstacle starts at 272
            // and leaves at below -32 after 38 frames.
            GameCanvas.obstacleX += dir * GameCanvas.runSpeed;
            s.startObstacleJump();
            if(GameCanvas.playerState == 2)
                jumpStep();
            s.checkObstacleHit();
            // An obstacle past either side is scored if a key was queued for it, then replaced by
            // a new kind from a random side with input unlocked and distance raised by one.
            if(GameCanvas.obstacleX < -GameCanvas.cellSize || GameCanvas.obstacleX > GameCanvas.screenWidth + GameCanvas.cellSize)
            {
                if(GameCanvas.queuedKey != 0)
                    s.onStageEvent(1);
                GameCanvas.obstacleType = s.pickNewNoteKind();
                GameCanvas.facingLeft = GameCanvas.randomInt(0, 2);
                GameCanvas.obstacleX = 0;
                GameCanvas.queuedKey = 0;
                GameCanvas.inputLocked = 0;
                GameCanvas.distance++;
            }
        }
        drawScene();
        Graphics g = g();
        g.setColor(0x804000);
        // Kinds 12 and 18 stand a full cell tall, others half a cell, the same heights drawScene
        // uses.
        int h = GameCanvas.obstacleType == 12 || GameCanvas.obstacleType == 18 ? GameCanvas.cellSize : GameCanvas.halfCell;
        g.fillRect(GameCanvas.obstacleX - GameCanvas.halfCell / 2, GameCanvas.playerBaseY - h, GameCanvas.halfCell, h);
    }

    /** Mode 4: objects fly in from both sides; keys 1/4 and 3/6 bat or catch them. */
    public final void renderRound()
    {
        if(stepCommon())
        {
            GameScreen s = j.sceneManager;
            GameCanvas.objectTimer++;
            // A new object is launched every spawnInterval frames.
            if(GameCanvas.objectTimer >= GameCanvas.spawnInterval)
            {
                GameCanvas.objectTimer = 0;
                s.spawnFlyingObject();
            }
            s.moveFlyingObjects();
            s.tickKeyTimers();
            s.countIncoming();
            // Input unlocks only when neither side key is held.
            if(GameCanvas.leftKey == 0 && GameCanvas.rightKey == 0)
                GameCanvas.inputLocked = 0;
            if(GameCanvas.playerState == 2)
                jumpStep();
            // Distance grows by one every 20 frames in this mode.
            if(GameCanvas.frameCounter % 20 == 0)
                GameCanvas.distance++;
        }
        drawScene();
        Graphics g = g();
        for(int i = 0; i < 10; i++)
            if(GameCanvas.objectKinds[i] != 0)
            {
                int k = GameCanvas.objectKinds[i];
                // Kinds 1 and 2 draw red, 3 and 4 yellow, the rest green.
                g.setColor(k <= 2 ? 0xff0000 : k <= 4 ? 0xffff00 : 0x00ff00);
                g.fillRect(GameCanvas.objectX[i] - 4, GameCanvas.objectY[i] - 12, 8, 8);
            }
    }

    /** Mode 5: the rider jumps for the items of the pattern grid. */
    public final void runAlternateFrame()
    {
        if(stepCommon())
        {
            j.sceneManager.startQueuedJump();
            // Set before collectPatternItem reads it: the jump height while in the air, -1 on the
            // ground.
            GameCanvas.riderHeight = GameCanvas.playerState == 2 ? GameCanvas.playerLift : -1;
            j.sceneManager.collectPatternItem();
        }
        drawScene();
        Graphics g = g();
        g.setColor(0xffff00);
        for(int c = 0; c < GameCanvas.visibleCells; c++)
            for(int r = 0; r < 4; r++)
                if(GameCanvas.patternGrid[r][(GameCanvas.scrollColumn + c) % 30] == 1)
                    g.fillRect(c * GameCanvas.cellSize - GameCanvas.scrollOffset + GameCanvas.halfCell - 3, GameCanvas.playerBaseY - r * GameCanvas.cellSize - GameCanvas.halfCell, 6, 6);
    }

    /** Mode 6: slopes laid with keys 1..3 lift the player through the item lanes. */
    public final void runBonusFrame()
    {
        if(stepCommon())
        {
            GameScreen s = j.sceneManager;
            if(GameCanvas.scrollColumn != lastColumn)
            {
                lastColumn = GameCanvas.scrollColumn;
                GameCanvas.inputLocked = 0;
                GameCanvas.laneTimer++;
                // spawnDelay must be positive: with 5, every fifth column gets a hole and the
                // others lay a slope piece 15 columns ahead.
                if(GameCanvas.laneTimer % GameCanvas.spawnDelay == 0)
                    s.makeHole();
                else
                    GameCanvas.slopeTrack[(GameCanvas.scrollColumn + 15) % 30] = 2;
                s.spawnNote(GameCanvas.randomInt(1, 4));
                // Screen y grows downward, so ground above the base line gives a positive lift;
                // ground below it is clamped to 0.
                int lift = GameCanvas.playerBaseY - s.groundYAt(GameCanvas.playerOffsetX);
                GameCanvas.playerLift = lift > 0 ? lift : 0;
                // The hole and lane checks run after playerLift is updated so they see this
                // column's height.
                s.checkHoleFall();
                s.checkLaneItems();
            }
        }
        drawScene();
    }

    /**
     * The part every play frame shares: counts frames, runs the crash freeze, the jump, the
     * acceleration and the scroll, ends the run at zero health and enters a queued sub-game.
     * Returns true when the frame moved the game on.
     */
    private boolean stepCommon()
    {
        GameScreen s = j.sceneManager;
        // A queued sub-game starts only once no dialog is open.
        if(GameCanvas.messageShown == 0 && GameCanvas.subGameState == 1)
            s.enterSubGame();
        if(GameCanvas.health > 0)
        {
            GameCanvas.hasContinue = 0;
            overFlag = 0;
        }
        else
        if(overFlag == 0)
        {
            overFlag = 1;
            GameCanvas.hasContinue = 1;
            if(GameCanvas.gameMode >= 1 && GameCanvas.gameMode <= 6 && GameCanvas.subGameState == 0)
            {
                s.updateRecord(recordOf(GameCanvas.gameMode), GameCanvas.distance);
                s.saveRecord();
            }
            canvas.stopSe();
        }
        // While stopped or behind the curtain nothing moves and the mode's rules are skipped.
        if(s.isRunning() == 0 || GameCanvas.hasContinue == 1)
            return false;
        if(GameCanvas.healthChangeTimer < 20)
            GameCanvas.healthChangeTimer++;
        // A started effect counts 1 to 8 and then clears, so it shows for eight frames.
        if(GameCanvas.effectActive > 0 && ++GameCanvas.effectActive > 8)
            GameCanvas.effectActive = 0;
        if(GameCanvas.speedPopupTimer > 0)
            GameCanvas.speedPopupTimer--;
        if(GameCanvas.playerState == 1)
        {
            // A crash lasts until crashFrame passes 6; from crash's 0 that is seven frames.
            GameCanvas.crashFrame++;
            if(GameCanvas.crashFrame > 6)
            {
                GameCanvas.playerState = 0;
                GameCanvas.crashType = 0;
            }
        }
        // While frozen the timers above still tick but the player and the scroll hold still.
        if(GameCanvas.freezeTimer > 0)
            return false;
        // Modes 3 and 4 step their jumps in their own frame routines, so they are skipped here to
        // avoid two steps per frame.
        if(GameCanvas.playerState == 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 4)
            jumpStep();
        s.accelerate();
        s.moveScroll(1, GameCanvas.runSpeed);
        // inputTimer counts up while input is locked, and the lock lifts once it passes 3.
        if(GameCanvas.inputLocked == 1 && ++GameCanvas.inputTimer > 3)
            GameCanvas.inputLocked = 0;
        return true;
    }

    private void startJump()
    {
        // Times only a jump that has just begun, so calling it on a running jump changes nothing.
        if(GameCanvas.playerState == 2 && GameCanvas.jumpFrame == 0)
            j.sceneManager.computeJumpFrames();
    }

    /** One frame of the current jump; playerLift follows its arc. */
    private void jumpStep()
    {
        if(GameCanvas.jumpFrame == 0)
            j.sceneManager.computeJumpFrames();
        GameCanvas.jumpFrame++;
        // computeScore gives the jump's height at this frame; below 0 is clamped so the player
        // never sinks under the ground.
        int h = j.sceneManager.computeScore();
        GameCanvas.playerLift = h > 0 ? h : 0;
        // At jumpFrames the player lands and the jump state is cleared for the next one.
        if(GameCanvas.jumpFrame >= GameCanvas.jumpFrames)
        {
            GameCanvas.playerState = 0;
            GameCanvas.jumpFrame = 0;
            GameCanvas.playerLift = 0;
        }
    }

    private void crash(int type)
    {
        GameCanvas.playerState = 1;
        GameCanvas.crashFrame = 0;
        GameCanvas.crashType = type;
        // A crash calls adjustHealth(0, 120), onStageEvent(2) and setCounter(5), after restarting
        // the crash frames.
        j.sceneManager.adjustHealth(0, 120);
        j.sceneManager.onStageEvent(2);
        canvas.setCounter(5);
    }

    /** Terrain, items, player and HUD of the running play mode. */
    private void drawScene()
    {
        drawBackdrop(2);
        // Before layout only the sky is drawn, which also avoids sizing anything from a zero cell.
        if(GameCanvas.cellSize <= 0)
            return;
        Graphics g = g();
        int cell = GameCanvas.cellSize;
        int level = GameCanvas.groundLevel;
        int ground = GameCanvas.playerBaseY;
        for(int c = 0; c <= GameCanvas.visibleCells; c++)
        {
            int x = c * cell - GameCanvas.scrollOffset;
            int y = ground;
            int kind = 0;
            if(GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 7 || GameCanvas.gameMode == 8)
            {
                int col = (GameCanvas.scrollColumn + c) % 48;
                // Column 0 keeps groundLevel and each later column adds its own step: with
                // groundLevel 1, a step of +1 in column 1, halfCell 16 and base 240, columns 0 and
                // 1 stand at y 224 and 208.
                if(c > 0)
                    level += GameCanvas.terrain[1][col];
                y = ground - level * GameCanvas.halfCell;
                kind = GameCanvas.terrain[0][col];
                if(GameCanvas.itemSlots[(GameCanvas.itemCursor + c) % 30] == 0)
                {
                    g.setColor(0xffff00);
                    g.fillRect(x + GameCanvas.halfCell - 3, y - cell - 6, 6, 6);
                }
            }
            else
            if(GameCanvas.gameMode == 2 && GameCanvas.gapTrack[(GameCanvas.scrollColumn + c) % 30] == 1)
                y = GameCanvas.screenHeight;
            else
            if(GameCanvas.gameMode == 6)
            {
                // The first column may start left of the screen, so its x is clamped to 0 for the
                // ground lookup.
                y = j.sceneManager.groundYAt(x < 0 ? 0 : x);
                if(GameCanvas.slopeTrack[(GameCanvas.scrollColumn + c) % 30] == 0)
                    y = GameCanvas.screenHeight;
                g.setColor(0xffff00);
                for(int r = 0; r < 6; r++)
                    if(GameCanvas.laneItems[r][(GameCanvas.scrollColumn + c) % 30] != 0)
                        g.fillRect(x + GameCanvas.halfCell - 3, GameCanvas.playerBaseY - r * GameCanvas.halfCell - 6, 6, 6);
            }
            g.setColor(0x40a040);
            // The ground fill runs from the column's top down to the screen bottom.
            g.fillRect(x, y, cell, GameCanvas.screenHeight - y);
            ImageFrameSet tiles = j.framesF[GameCanvas.zoomLevel];
            if(tiles != null && tiles.images != null && tiles.images[0] != null)
                g.drawImage(tiles.images[0], x, y, Graphics.TOP | Graphics.LEFT);
            // Edges get a grey strip, obstacles a brown block, kind 81 a white pole and sub-game
            // cells a magenta pole two cells tall.
            if(kind == 4)
            {
                g.setColor(0xc0c0c0);
                g.fillRect(x, y - 4, cell, 4);
            }
            else
            if(kind >= 10 && kind <= 20)
            {
                g.setColor(0x804000);
                int h = kind == 12 || kind == 18 ? cell : GameCanvas.halfCell;
                g.fillRect(x + cell / 4, y - h, cell / 2, h);
            }
            else
            if(kind == 81 || kind > 90)
            {
                g.setColor(kind == 81 ? 0xffffff : 0xff00ff);
                g.fillRect(x + cell / 2 - 2, y - cell * 2, 4, cell * 2);
            }
        }
        // Modes 3 and 4 keep the player at a fixed column; the others use playerOffsetX.
        int px = GameCanvas.gameMode == 3 || GameCanvas.gameMode == 4 ? GameCanvas.playerScreenX : GameCanvas.playerOffsetX;
        // In the terrain modes the player stands on the level of the column after the left edge,
        // the same sum the loop gives column 1; other modes use the base line.
        int py = ground - (GameCanvas.gameMode <= 1 || GameCanvas.gameMode >= 7 ? (GameCanvas.groundLevel + GameCanvas.terrain[1][(GameCanvas.scrollColumn + 1) % 48]) * GameCanvas.halfCell : 0);
        py -= GameCanvas.playerLift;
        boolean rolling = GameCanvas.playerState == 0 && GameCanvas.jumpType >= 1 && GameCanvas.jumpType <= 3 && GameCanvas.terrain[0][(GameCanvas.scrollColumn + 1) % 48] == 4;
        // The crash set wins over the jump set, then rolling on an edge, then running.
        ImageFrameSet set = GameCanvas.playerState == 1 ? j.framesD[GameCanvas.zoomLevel] : GameCanvas.playerState == 2 ? j.framesC[GameCanvas.zoomLevel] : rolling ? j.framesB[GameCanvas.zoomLevel] : j.framesA[GameCanvas.zoomLevel];
        // Frames wrap over the set's length, so a 4-image set repeats every 4 frames.
        int frame = GameCanvas.playerState == 1 ? GameCanvas.crashFrame : GameCanvas.playerState == 2 ? GameCanvas.jumpFrame : GameCanvas.frameCounter;
        if(set != null && set.images != null && set.images[frame % set.images.length] != null)
            g.drawImage(set.images[frame % set.images.length], px, py, Graphics.BOTTOM | Graphics.HCENTER);
        else
        {
            g.setColor(GameCanvas.playerState == 1 ? 0xffff00 : 0xff0000);
            g.fillRect(px - cell / 3, py - cell, cell * 2 / 3, cell);
        }
        drawStatus();
    }

    private void drawStatus()
    {
        Graphics g = g();
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, 34);
        g.setColor(0x600000);
        g.fillRect(4, 4, 100, 6);
        g.setColor(0xff2020);
        // The health bar is 100 pixels at full health, 60 of 120 giving 50; a maxHealth of 0 shows
        // it empty rather than dividing by zero.
        g.fillRect(4, 4, GameCanvas.maxHealth > 0 ? GameCanvas.health * 100 / GameCanvas.maxHealth : 0, 6);
        g.setColor(0x404000);
        g.fillRect(4, 13, 100, 4);
        g.setColor(GameCanvas.feverState > 0 ? 0xff80ff : 0xffff00);
        g.fillRect(4, 13, GameCanvas.feverGauge, 4);
        if(GameCanvas.gameMode == 0)
            number("S", GameCanvas.stage, 110, 2, 0xffffff);
        number("D", GameCanvas.distance, 150, 2, 0xffffff);
        number("C", GameCanvas.combo, 110, 18, GameCanvas.effectActive > 0 ? 0xffcc00 : 0xffffff);
        number("V", GameCanvas.speed, 150, 18, 0x80ff80);
        // The last counter shows jumps in mode 2, dodges in mode 3 and items otherwise.
        int count = GameCanvas.gameMode == 2 ? GameCanvas.jumpCount : GameCanvas.gameMode == 3 ? GameCanvas.dodgeCount : GameCanvas.itemCount;
        number("I", count, 200, 18, 0xffffff);
        // The fever prompt shows only with a full gauge, no fever running, no dialog and no
        // curtain.
        if(GameCanvas.messageShown == 0 && GameCanvas.hasContinue == 0 && GameCanvas.feverGauge == 100 && GameCanvas.feverState == 0)
            textLine(3, 18, 4, 0, 40, GameCanvas.screenWidth, 0xff80ff);
    }
}
