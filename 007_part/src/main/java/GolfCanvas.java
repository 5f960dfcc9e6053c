/*
 * A touch-driven golf game screen run as an integer state machine: a Repainter thread started by
 * the constructor repaints every 100 ms, and each paint call clears the screen, draws the view for
 * the current state and, unless paused, advances that state's animation. States 0 and 1 load saved
 * settings and build the game objects, 2 is the menu, 15 to 19 are a shot on the course map (tap,
 * sweep angle, sweep power, swing, flight), 4 to 8 are the view drawn by playAiming, and 9, 10, 13
 * and 14 are result, game-over, best-score and loading screens. pointerPressed moves between
 * states on taps, while paint moves on timed transitions. Both share the sweep and counter fields:
 * aimAngle, power, rising, meterRising, phase, tick, timer and settleTicks.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GolfCanvas extends Canvas {

    private static Display display;
    Random random;

    Repainter worker;
    Thread thread;
    /**
     * Dispatch key for both paint and pointerPressed; 12 makes the next paint call quit the
     * midlet.
     */
    private int state = 0;
    HoleIn1Golf midlet;
    ScoreStore saveData = new ScoreStore();
    /**
     * Lower is better: updateBestScore replaces it only with a smaller total. State 1 loads it
     * from the first saved record.
     */
    private static int bestScore = 0;// Best score ever
    private int scrollX = 0;
    /**
     * Animation step, zeroed by beginShot and resetShot; states 7, 18 and 19 increment it once per
     * frame.
     */
    private int phase;
    /**
     * Degrees, always changed in steps of 5 from a start of 90; state 16 sweeps it over 0..180 and
     * state 5 over 45..135.
     */
    private int aimAngle;
    /**
     * Ping-pongs over 0..9 in states 6 and 17, with meterRising as its direction.
     */
    private int power;
    private Projectile cursor;
    private ScoreKeeper course;
    private Golfer powerMeter;
    private int distance;
    /**
     * Result of probeObstacle for the ball's current spot; the value 4 weakens the shot in
     * pointerPressed and selects hit pose 1 in drawLie.
     */
    private int lie;
    /**
     * Counts frames after the ball stops in state 19; it must be 0 on entry, which state 18
     * ensures.
     */
    private int timer;
    private boolean rising = false;
    /**
     * 0 when the tap that started the sweep was left of x 36, otherwise 1; passed to the angle
     * drawings.
     */
    private int swingSide = 0;
    private int tick = 0;

    private boolean meterRising = false;
    /**
     * Frame counter for state 8, zeroed only while the active meter is still moving.
     */
    private int settleTicks = 0;
    /**
     * drawBackdrop and drawOverlay draw only while this is 0.
     */
    private int overlay = 0;
    private Golfer activeMeter;
    private Ball ball;
    private Hazard[] hazards = new Hazard[3];  // trees
    private ObstacleSprite[] lakes = new ObstacleSprite[3]; // Lake
    private Marker[] bunkers = new Marker[3]; // Sand
    private FrameSprite flag;
    private SoundPlayer sound = new SoundPlayer();

    /**
     * Writes best score, sound flag and extra option as strings into records 1, 2 and 3 (debug is
     * the record id), then closes the store; state 1 reads them back in this same order.
     */
    void saveProgress() {
        int debug = 1;

        saveData.updateRecord(bestScore + "", debug);
        debug++;
        saveData.updateRecord(midlet.soundEnabled + "", debug);
        debug++;
        saveData.updateRecord(midlet.extraOption + "", debug);

        saveData.closeStore();
    }

    /**
     * Creates every game object, so it must run before newGame and before any state that draws the
     * course. Images are loaded for the current language first because each sprite constructor
     * takes them.
     */
    public void initGame() {
        random = new Random();
        GameGraphics.loadImages(midlet.language);
        course = new ScoreKeeper();
        cursor = new Projectile(0);
        powerMeter = new Golfer(0);

        ball = new Ball(GameGraphics.getMapBall(), 4, 4);


        ball.setBallImage(GameGraphics.getMapBallShadow());


        // Puts the ball on the first hole's tee before any hole has been set up.
        ball.resetToTee(1);


        for (int i = 0; i < 3; i++) {
            hazards[i] = new Hazard(GameGraphics.getTreeTiles(), 50, 50);
        }


        for (int i = 0; i < 3; i++) {
            bunkers[i] = new Marker(GameGraphics.getSandTiles(), 50, 50);
        }


        for (int i = 0; i < 3; i++) {
            lakes[i] = new ObstacleSprite(GameGraphics.getLakeTiles(), 50, 50);
        }

        flag = new FrameSprite(GameGraphics.getGreenTiles(), 50, 50);


    }

    /**
     * The repaint thread starts here, before initGame has run; that is why paint begins at states
     * 0 and 1, which build everything on the first frames.
     */
    public GolfCanvas(Display display, HoleIn1Golf midlet) {
        GolfCanvas.display = display;
        this.midlet = midlet;
        worker = new Repainter(this);
        thread = new Thread(worker);
        worker.delay = 100;
        
        thread.start();
    }

    /**
     * Makes powerMeter the active meter again and moves the cursor to its position before
     * resetting its aim, so a missed stroke restarts from the meter.
     */
    public void resetMeter() {
        activeMeter = powerMeter;
        cursor.bounceOff(activeMeter.getPosX(), activeMeter.getPosY());
        powerMeter.resetAim();
        powerMeter.setIdle(true);
    }

    /**
     * Resets the shot fields and the whole meter, and charges one stroke through course.addStroke;
     * every new shot is counted here.
     */
    public void beginShot() {
        aimAngle = 90;
        rising = false;
        power = 0;
        meterRising = true;
        swingSide = 0;
        tick = 0;
        phase = 0;
        powerMeter.resetAll();
        activeMeter = powerMeter;
        powerMeter.setIdle(true);
        course.addStroke();
    }

    /**
     * Same shot reset and stroke charge as beginShot, but leaves the meter and activeMeter as they
     * are.
     */
    public void resetShot() {
        aimAngle = 90;
        rising = false;
        power = 0;
        meterRising = true;
        swingSide = 0;
        tick = 0;
        phase = 0;
        course.addStroke();
    }

    public void playOpening() {
        state = 2;
        // Sound settings are stored as 1 for on; any other value stays silent.
        if (midlet.soundEnabled == 1) {
            sound.play("/opening.mid", "audio/midi");
        }
    }

    /**
     * Order matters: beginShot adds a stroke, so course must be reset first, or the old total
     * would carry over.
     */
    public void newGame() {
        playOpening();
        course.reset();
        powerMeter.resetAll();
        cursor.reset();
        beginShot();
    }

    private void drawHoleInfo(Graphics graphics) {
        GameGraphics.drawGameOver(graphics, course.getTotalScore(), bestScore);
    }

    private void drawMenu(Graphics graphics) {
        GameGraphics.drawFrontPage(graphics);
        GameGraphics.drawSpacer(graphics, scrollX);
    }

    private void drawResult(Graphics graphics, int finalScore) {
        GameGraphics.drawScoreScreen(graphics, finalScore);
    }

    private void drawBackdrop(Graphics graphics) {
        if (overlay == 0) {
            // Hole count modulo 3 picks one of three sky variants, for example hole 4 gives
            // variant 1.
            GameGraphics.drawSky(graphics, course.getHoleCount() % 3, cursor.getRotation());
        }
    }

    private void drawGrass(Graphics graphics) {
        GameGraphics.drawGrassFloor(graphics);
    }

    private void drawMeter(Graphics graphics) {
        powerMeter.paintIndicator(graphics);
    }

    private void drawCourse(Graphics graphics) {
        GameGraphics.drawScore(graphics, course.getPar(), course.getStrokes());
    }

    private void drawCursor(Graphics graphics) {
        cursor.draw(graphics);
        GameGraphics.drawCharacter(graphics, phase);
    }

    private void drawSwingIndicator(Graphics graphics) {
        GameGraphics.drawAngle(graphics, aimAngle, swingSide, tick);
        GameGraphics.drawMaxPower(graphics, power);
    }

    private void drawOverlay(Graphics graphics, int skyDistance) {
        if (overlay == 0) {
            GameGraphics.drawSkyPanel(graphics, course.getHoleCount() % 3, cursor.getRotation(), skyDistance);
        }
    }

    private void drawSky(Graphics graphics) {
        GameGraphics.drawGrassFloors(graphics);
    }

    private void drawAimMeter(Graphics graphics) {
        powerMeter.paintMarker(graphics);
    }

    private void drawHoleMarker(Graphics graphics) {
        GameGraphics.drawNoBaseScore(graphics, course.getPar(), course.getStrokes());
    }

    private void drawLie(Graphics graphics) {
        if (lie == 4) {
            GameGraphics.drawHitCharacter(graphics, phase, 1);
        } else {
            GameGraphics.drawHitCharacter(graphics, phase, 0);
        }
    }

    private void drawAimHud(Graphics graphics) {
        GameGraphics.drawAngleDial(graphics, aimAngle, swingSide, tick);
        GameGraphics.drawMaxPower(graphics, power);
    }

    private void drawScoreCard(Graphics graphics) {
        GameGraphics.drawResult(graphics, course.getTotalScore(),
                course.isThreeStrokes(), course.getPar(),
                course.getStrokes(), course.getHoleCount());
    }

    /**
     * Draws the course map back to front (floor, sky panel, features, hud, obstacles, flag, start
     * point, pointer, ball) so that the ball ends up on top. Drawing still happens while paused;
     * only the state step below is skipped.
     */
    private void playShot(Graphics graphics) {

        drawSky(graphics);
        drawOverlay(graphics, distance);
        GameGraphics.drawMapFeatures(graphics, lie);
        // The aim marker shows only until the swing animation passes phase 2.
        if (phase <= 2) {
            drawAimMeter(graphics);
        }



        drawLie(graphics);

        drawHoleMarker(graphics);
        drawAimHud(graphics);

        GameGraphics.drawMapDivider(graphics);


        for (int i = 0; i < 3; i++) {
            lakes[i].paintIfVisible(graphics);
            bunkers[i].paintIfVisible(graphics);// Sand
            hazards[i].render(graphics); // trees
        }

        flag.paintFrame(graphics);// Display flag

        // The per-hole tables are indexed by hole count minus 1, so hole 1 reads row 0.
        GameGraphics.drawStartPoint(graphics, ball.holeLayouts[course.getHoleCount() - 1][0][0],
                ball.holeLayouts[course.getHoleCount() - 1][0][1]);

        // Pointer is offset 11 left and 13 up from the ball's start point.
        GameGraphics.drawChPointer(graphics, ball.getStartX() - 13 + 2, ball.getStartY() - 13);


        ball.render(graphics, hazards, bunkers, lakes);


        if (!worker.paused) {
            int inValid;
            switch (state) {

                // Ball flight: advance moves it each frame, and once it stops the result is
                // resolved on the 11th stopped frame (timer 1..11), about 1.1 s at the 100 ms
                // repaint delay.
                case 19:
                    phase++;
                    ball.advance(hazards, bunkers, lakes);
                    if (ball.isStopped()) {


                        if (ball.isOutOfBounds()) {
                            GameGraphics.drawBoundary(graphics);
                        }

                        if (++timer > 10) {
                            inValid = ball.handleCollision(hazards, bunkers, lakes);// call for out of bounds
                            // A return of 1 charges an extra stroke on top of the one resetShot
                            // adds next.
                            if (inValid == 1) {
                                course.addStroke();
                            }
                            resetShot();
                            // Reaching the flag switches to state 4, spawning the cursor from the
                            // squared distance to the hole.
                            if (ball.collidesWith(flag, true)) {
                                cursor.spawn(ball.squaredDistanceToHole(course.getHoleCount() - 1));
                                timer = 0;
                                state = 4;
                            } else {

                                // Otherwise the next shot starts at state 15, with distance and
                                // lie recomputed from the new ball position.
                                state = 15;
                                timer = 0;
                                distance = ball.getProximityScore(course.getHoleCount() - 1);
                                lie = ball.probeObstacle(hazards, bunkers, lakes);
                            }

                        }
                    }
                    break;
                // phase is 0 on entry, so the second frame (phase 1, then 2) plays the swing sound
                // and starts the flight.
                case 18:
                    phase++;
                    if (phase >= 2) {
                        if (midlet.soundEnabled == 1) {
                            sound.play("/swing.wav", "audio/x-wav");
                        }
                        state = 19;
                        timer = 0;
                    }
                    break;
                // The direction flips before stepping, which keeps power within 0..9; for example,
                // at 9 it turns and goes to 8, and at 0 it turns and goes to 1.
                case 17:
                    if (power >= 9) {
                        meterRising = false;
                    } else if (power <= 0) {
                        meterRising = true;
                    }
                    if (meterRising) {
                        power++;
                    } else {
                        power--;
                    }
                    break;
                // Same ping-pong for the angle over 0..180; the first direction comes from the tap
                // in state 15.
                case 16:
                    if (aimAngle >= 180) {
                        rising = false;
                    } else if (aimAngle <= 0) {
                        rising = true;
                    }
                    if (rising) {
                        aimAngle += 5;
                    } else {
                        aimAngle -= 5;
                    }
                    break;
                case 15:
                    tick++;
                    break;

            }
        }
    }

    /**
     * Same layout as playShot for states 4 to 8: the view is drawn first, then the current state
     * advances unless paused.
     */
    private void playAiming(Graphics graphics) {
        drawBackdrop(graphics);
        drawGrass(graphics);
        drawMeter(graphics);
        drawCursor(graphics);
        drawCourse(graphics);
        drawSwingIndicator(graphics);

        if (!worker.paused) {
            switch (state) {
                case 4:
                    tick++;
                    break;
                // Narrower sweep than state 16: from 90 it reaches 135 or 45 in 9 frames and then
                // turns.
                case 5:
                    if (aimAngle >= 135) {
                        rising = false;
                    } else if (aimAngle <= 45) {
                        rising = true;
                    }
                    if (rising) {
                        aimAngle += 5;
                    } else {
                        aimAngle -= 5;
                    }
                    break;
                case 6:
                    if (power >= 9) {
                        meterRising = false;
                    } else if (power <= 0) {
                        meterRising = true;
                    }
                    if (meterRising) {
                        power++;
                    } else {
                        power--;
                    }
                    break;
                // Resolves the stroke in three cases. If the meter is in the hole, it waits until
                // settleTicks exceeds 5, then ends the hole or retries. If the flying cursor hits
                // the meter's hole area, the meter starts. Otherwise a stopped meter waits until
                // settleTicks exceeds 10 and then returns to state 4 with a new stroke, while a
                // moving one keeps updating.
                case 8:
                    if (activeMeter.isInHole()) {
                        if (settleTicks > 5) {
                            if (!activeMeter.isCurrent()) {
                                activeMeter.resetAll();
                            } else if (powerMeter.isInHole()) {
                                if (course.isWithinPar()) {
                                    course.onHoleEnd();
                                } else {
                                    course.onHoleEnd();
                                }
                                course.finishHole();
                                if (midlet.soundEnabled == 1) {
                                    sound.play("/claphand.mid", "audio/midi");
                                }
                                state = 9;
                            } else {
                                resetMeter();
                                resetShot();
                                state = 4;
                            }
                        } else {
                            // settleTicks is 0 only on the first in-hole frame, so the sound and
                            // onReset fire once.
                            if (settleTicks == 0 && activeMeter.isCurrent()) {
                                if (midlet.soundEnabled == 1) {
                                    sound.play("/golfin.wav", "audio/x-wav");
                                }
                                onReset();
                            }
                            settleTicks++;
                        }
                    } else if (cursor.isFlying() && activeMeter.testHoleCollision(cursor.getPosX() - 4, cursor.getPosY() - 3, 8, 6)) {
                        activeMeter.startShot(0);
                    } else {
                        if (activeMeter.isStopped()) {
                            if (settleTicks > 10) {
                                resetMeter();
                                resetShot();
                                state = 4;
                            } else {
                                settleTicks++;
                            }
                        } else {
                            settleTicks = 0;
                            activeMeter.update();
                        }
                    }
                    break;

                // Two frames of swing animation, then the putt sound and state 8.
                case 7:
                    phase++;
                    if (phase >= 2) {
                        if (midlet.soundEnabled == 1) {
                            sound.play("/putt.wav", "audio/x-wav");
                        }
                        state = 8;
                    }
                    break;
            }
        }

    }

    protected void paint(Graphics graphics) {

        // Clears a fixed 300 by 300 area to black each frame before drawing the state's view.
        graphics.setFont(javax.microedition.lcdui.Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8));


        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 300, 300);


        switch (state) {
            // The first paint only clears the screen; loading and setup happen on the next one.
            case 0:
                state = 1;
                break;
            case 1:
                // Each of the first three entries must be a numeric string, or Integer.parseInt
                // throws NumberFormatException.
                String[] record = saveData.loadNames();
                bestScore = Integer.parseInt(record[0]);

                if (Integer.parseInt(record[1]) == 1) {
                    midlet.enableSound();

                } else // Sound is disabled
                {
                    midlet.disableSound();
                }

                if (Integer.parseInt(record[2]) == 1) {
                    midlet.enableExtra();

                } else // extra Option
                {
                    midlet.disableExtra();
                }

                // initGame must precede newGame, which uses course, powerMeter and cursor.
                initGame();
                newGame();
                break;

            case 2:
                drawMenu(graphics);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                playAiming(graphics);
                break;

            case 17:
            case 16:
            case 15:
            case 18:
            case 19:
                playShot(graphics);
                break;
            case 9:
                drawScoreCard(graphics);
                break;
            case 10:
                drawHoleInfo(graphics);
                break;
            case 12:// Quit
                midlet.quit();
                break;
            case 13:
                drawResult(graphics, Integer.parseInt(bestScore + ""));
                break;
            case 14:// Show Loading

                graphics.setColor(255, 255, 255);
                // Loading screen: the message is chosen by language 2, 0 or 1; any other value
                // draws no text.
                graphics.fillRect(0, 0, 240, 238);

                graphics.setColor(0, 0, 0);

                if (midlet.language == 2) {
                    graphics.drawString("Please Wait.....", 120, 50, graphics.HCENTER | graphics.TOP);
                } else if (midlet.language == 0) {
                    graphics.drawString("請稍候.....", 120, 50, graphics.HCENTER | graphics.TOP);
                } else if (midlet.language == 1) {
                    graphics.drawString("请稍候.....", 120, 50, graphics.HCENTER | graphics.TOP);
                }

                // Quitting waits for the next paint, so the message is shown for one frame first.
                state = 12;
                break;
        }
    }

    public void showLoading() {
        state = 14;
    }

    public void saveGame() {
        saveProgress();
    }

    /**
     * Key events are ignored; all input comes through pointerPressed.
     */
    public void keyReleased(int keyCode) {
    }

    public void keyPressed(int keyCode) {
    }

    boolean isPaused() {
        return worker.paused;
    }

    /**
     * While paused, Repainter stops repainting, and any paint that still runs skips the state
     * steps.
     */
    void pause() {
        worker.paused = true;
    }

    void resume() {// Resume
        worker.paused = false;
    }

    int getState() {
        return state;
    }

    void showResult() {
        state = 13;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Keeps the smaller of the stored best and this game's total.
     */
    public void updateBestScore() {
        if (course.getTotalScore() < bestScore) {
            bestScore = course.getTotalScore();

        }
    }

    /**
     * Puts the ball on this hole's tee, then places three lakes, bunkers and trees from the ball's
     * per-hole tables, where row [hole - 1][i] gives a frame then x and y (the order Hazard.place
     * uses).
     */
    public void setupHole() {

        // Set the ball to the start point
        ball.resetToTee(course.getHoleCount());

        // Location of Lake
        for (int i = 0; i < 3; i++) {
            lakes[i].placeFrame(ball.lakes[course.getHoleCount() - 1][i][0],
                    ball.lakes[course.getHoleCount() - 1][i][1], ball.lakes[course.getHoleCount() - 1][i][2]);

            // Location of Sand
            bunkers[i].place(ball.bunkers[course.getHoleCount() - 1][i][0],
                    ball.bunkers[course.getHoleCount() - 1][i][1],
                    ball.bunkers[course.getHoleCount() - 1][i][2]);

            // Location of trees
            hazards[i].place(ball.trees[course.getHoleCount() - 1][i][0],
                    ball.trees[course.getHoleCount() - 1][i][1],
                    ball.trees[course.getHoleCount() - 1][i][2]);


        }
        // Must follow the placement loop, because probeObstacle checks the ball against these
        // freshly placed sprites.
        distance = ball.getProximityScore(course.getHoleCount() - 1);
        lie = ball.probeObstacle(hazards, bunkers, lakes);

        // Location of flag
        flag.placeFrame(ball.flagData[course.getHoleCount() - 1][0],
                ball.flagData[course.getHoleCount() - 1][1],
                ball.flagData[course.getHoleCount() - 1][2]);

    }

    /**
     * Taps advance the state; all taps are ignored while paused.
     */
    public void pointerPressed(int x, int y) {
        if (!worker.paused) {
            switch (state) {

                case 2:
                    // On the menu, the left part (x under 125) starts play and the rest shows
                    // instructions.
                    if (x < 125) {
                        course.startHole(Ball.holePars[course.getHoleCount()]);
                        beginShot();
                        midlet.addMainPageCommand();
                        state = 15;
                        setupHole();
                    } else {
                        midlet.showInstructions();
                    }
                    break;

                case 4:
                    // A left tap starts the sweep downward with swingSide 0, and any other tap
                    // starts it upward with swingSide 1.
                    if (x < 36) {
                        rising = false;
                        swingSide = 0;
                    } else {
                        rising = true;
                        swingSide = 1;
                    }
                    state = 5;
                    tick = 0;
                    break;
                case 5:
                    state = 6;
                    break;

                // Hands the swept power and angle to the meter, then plays the swing animation in
                // state 7.
                case 6:
                    activeMeter.setPower(power);
                    activeMeter.setAngle(aimAngle);
                    state = 7;
                    break;

                case 15:
                    if (x < 36) {
                        rising = false;
                        swingSide = 0;
                    } else {
                        rising = true;
                        swingSide = 1;
                    }
                    state = 16;
                    tick = 0;
                    break;

                case 16:
                    state = 17;
                    break;

                case 17:
                    // Strength is power plus 3, with a lie of 4 first taking 4 off (never below
                    // 0): power 6 gives 9 normally and 5 from lie 4, while power 3 from lie 4
                    // gives 3.
                    int strength = power;
                    if (lie == 4) {
                        if (power <= 4) {
                            strength = 0;
                        } else {
                            strength -= 4;
                        }
                    }
                    strength += 3;
                    ball.launch(aimAngle, strength);
                    state = 18;
                    break;
                case 9:
                    // After the score card, either record the best score and show game over, or
                    // set up the next hole at state 15.
                    if (course.isGameOver()) {
                        updateBestScore();
                        state = 10;
                    } else {
                        course.startHole(Ball.holePars[course.getHoleCount()]);
                        beginShot();
                        state = 15;
                        setupHole();
                    }
                    break;
                case 10:
                    // newGame returns to the menu with a fresh score.
                    newGame();
                    break;
            }
        }
    }

    void onReset() {
    }

}
