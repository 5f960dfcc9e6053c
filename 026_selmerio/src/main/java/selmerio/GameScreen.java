/*
 * Runs one level of a vertically scrolling game and the screens around it. initLevel must run
 * first: it loads the level script into levelData and reads the first event frame. After that,
 * each update scrolls the background into a 240x320 back buffer, spawns units when the frame
 * counter reaches the next scripted event, and steers the plane from keys or a touch target.
 * update also runs the fly-out and level transitions at the end of a level. paint copies that
 * buffer and overlays the intro text, the level-1 unlock dialog or the pause menu, and the pointer
 * handlers switch between these modes through missionsLeft and menuOpen.
 */
package selmerio;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    final short bufferSize;
    GameCanvas midlet;
    StageBackground loader;
    Gameplay world;
    Image backBuffer;
    Graphics backGraphics;
    /**
     * Scroll offset in tenths of a pixel; update divides it by 10 before drawing, so speed 2 moves
     * the background one pixel every five frames.
     */
    int scrollPos;
    int frame;
    short scrollSpeed;
    byte levelNum;
    /**
     * Level script read by initLevel; dataPos is the read cursor and nextEvent the frame at which
     * the next event block starts.
     */
    byte levelData[];
    short dataPos;
    short nextEvent;
    boolean quitRequested;
    boolean menuOpen;
    /**
     * Number of the five slots from payment still at zero after level 1; while above zero, update
     * does nothing and the unlock dialog takes all touch input.
     */
    byte missionsLeft;
    UnlockStore payment;
    /**
     * Pressed dialog button: -1 for none, otherwise 0 or 1.
     */
    byte selectedButton;
    /**
     * Touch destination in plane units (screen pixels times 10); -1 in both coordinates means no
     * target.
     */
    int targetX;
    int targetY;
    /**
     * 0 for no message, 1 while unlockLevel runs, 2 when slots are still missing afterwards.
     */
    byte dialogState;
    /**
     * One intro text per level, indexed by levelNum - 1 and shown for the first 200 frames.
     */
    String messages[] = {
        "\u654c\u5165\u4fb5\u6218\u673a\u5df2\u4fb5\u5165\u6211\u56fd\u9886\u7a7a\uff0c\u4e3a\u786e\u4fdd\u6218\u533a\u5176\u5b83\u6218\u673a\u987a\u5229\u96c6\u7ed3\uff0c\u53d1\u5e03\u4efb\u52a1\uff1a\u6467\u6bc1\u654c\u7a7a\u4e2d\u6307\u6325\u6218\u8230\u3002",
        "\u6d77\u4e0a\u5165\u4fb5\u7684\u654c\u673a\u5df2\u88ab\u51fb\u9000\uff0c\u603b\u90e8\u4e0b\u8fbe\u547d\u4ee4\uff1a\u653b\u51fb\u654c\u673a\u540e\u52e4\u57fa\u5730\uff0c\u6467\u6bc1\u654c\u6c99\u6f20\u6218\u673a\u3002",
        "\u654c\u57fa\u5730\u88ab\u6bc1\uff0c\u603b\u90e8\u4e0b\u4ee4\u8fdb\u653b\u654c\u540e\u65b9\u91cd\u8981\u6e2f\u53e3\u8fbe\u73ed\u6e2f\uff0c\u53cd\u653b\u5f00\u59cb\uff01" };
    /**
     * Per-level arrays passed to drawWrappedText together with the matching entry of messages.
     */
    short waves[][] = {
        {
            1000, 10, 20, 2027, 30, 3031, 40, 999
        }, {
            1000, 10, 2016, 3018, 20, 30, 999
        }, {
            1000, 10, 20, 2023, 999
        }
    };

    public GameScreen(GameCanvas midlet) {
        bufferSize = 20000;
        levelData = new byte[20000];
        this.midlet = midlet;
        loader = new StageBackground(this);
        try {
            // paint copies this buffer whole, and update draws all game graphics into it.
            backBuffer = Image.createImage(240, 320);
        }
        catch(Exception exception) {
            System.out.println("garbage 2");
        }
        backGraphics = backBuffer.getGraphics();
        world = new Gameplay(this);
        payment = new UnlockStore("/twpay", this.midlet.menuScene);
    }

    /**
     * Keys 49, 51, 55 and 57 are the keypad characters 1, 3, 7 and 9, and each sets both axes for
     * a diagonal. Game actions 1, 6, 2 and 5 are the Canvas UP, DOWN, LEFT and RIGHT actions. Key
     * presses are ignored while the pause menu is open.
     */
    public void onKeyPressed(int keycode) {
        if(menuOpen)
            return;
        int tmp = midlet.getGameAction(keycode);
        if(keycode == 49 || tmp == 1 || keycode == 51)
            world.velY = -30;
        if(keycode == 55 || tmp == 6 || keycode == 57)
            world.velY = 30;
        if(keycode == 49 || tmp == 2 || keycode == 55)
            world.velX = -30;
        if(keycode == 51 || tmp == 5 || keycode == 57)
            world.velX = 30;
        // FIRE (game action 8) sets pendingBomb only while shakeTimer is below 6.
        if(tmp == 8 && world.shakeTimer < 6)
            world.pendingBomb = true;
        // A key press drops the touch target, so update stops steering toward it.
        targetY = -1;
        targetX = -1;
    }

    public void onKeyReleased(int keycode) {
        int tmp = midlet.getGameAction(keycode);
        // Releasing any key of an axis zeroes that axis, even if another key on the same axis is
        // still held.
        if(keycode == 49 || tmp == 1 || keycode == 51 || keycode == 55 || tmp == 6 || keycode == 57)
            world.velY = 0;
        if(keycode == 49 || tmp == 2 || keycode == 55 || keycode == 51 || tmp == 5 || keycode == 57)
            world.velX = 0;
        targetY = -1;
        targetX = -1;
    }

    void initLevel() {
        targetY = -1;
        targetX = -1;
        missionsLeft = 0;
        dialogState = 0;
        menuOpen = false;
        // Reseeds MathUtil.random with a fixed value, so the random sequence restarts from the
        // same point at every level start.
        MathUtil.dummy = 19811219;
        frame = 0;
        try {
            InputStream instream = getClass().getResourceAsStream((new StringBuffer()).append("/lv").append(levelNum).append(".out").toString());
            Gameplay.readRecordBytes(instream, levelData);
            instream.close();
        }
        catch(Exception exception) {
            System.out.println((new StringBuffer()).append("j-garbage shit produced at level=").append(levelNum).append(" : ").append(exception.getMessage()).toString());
        }
        loader.loadLevel(levelNum);
        // 3200 tenths gives a starting background offset of 320 pixels.
        scrollPos = 3200;
        scrollSpeed = 2;
        dataPos = 0;
        // The script opens with the first event frame as an unsigned little-endian 16-bit value;
        // for example, bytes 0x2C, 0x01 give 300.
        nextEvent = (short)((levelData[dataPos++] & 0xff) | (levelData[dataPos++] & 0xff) << 8);
        quitRequested = false;
        world.reset();
    }

    public void update() {
        // The unlock dialog and the pause menu both freeze play: nothing scrolls, spawns or is
        // drawn, and frame stops counting.
        if(missionsLeft > 0)
            return;
        if(menuOpen)
            return;
        // Scrolling stops once the offset reaches the level height of levelRows * 24 pixels;
        // scrollSpeed 0 then also stops scrolling projectiles from drifting.
        if(scrollPos / 10 >= loader.levelRows * 24)
            scrollSpeed = 0;
        else
            scrollPos += scrollSpeed;
        loader.drawScrolled(backGraphics, scrollPos / 10);
        // An event fires only when frame equals nextEvent exactly, so event frames in the script
        // must increase, because a frame already passed is never reached again.
        if(frame == nextEvent) {
            // Event block: entry count, then per entry five 16-bit values and two bytes.
            byte i = levelData[dataPos++];
            // Each entry is 12 bytes, so a block of n entries plus its count byte and the
            // following frame word uses 12n + 3 bytes; for example, n = 2 uses 27.
            for(byte k = 0; k < i; k++) {
                // Unlike the frame words, these values sign-extend the high byte: bytes 0x10, 0xFF
                // give -240.
                int arg0 = (levelData[dataPos++] & 0xff) | levelData[dataPos++] << 8;
                int arg1 = (levelData[dataPos++] & 0xff) | levelData[dataPos++] << 8;
                int arg2 = (levelData[dataPos++] & 0xff) | levelData[dataPos++] << 8;
                int arg3 = (levelData[dataPos++] & 0xff) | levelData[dataPos++] << 8;
                int arg4 = (levelData[dataPos++] & 0xff) | levelData[dataPos++] << 8;
                byte arg5 = levelData[dataPos++];
                byte arg6 = levelData[dataPos++];
                world.spawnUnit(arg0, arg1, arg2, arg3, arg4, arg5, arg6);
            }

            nextEvent = (short)((levelData[dataPos++] & 0xff) | (levelData[dataPos++] & 0xff) << 8);
        }
        // Fly-out at the end of a level: the player loses control and the plane climbs 40 units
        // per frame.
        if(quitRequested) {
            world.velX = world.velY = 0;
            world.planeY -= 40;
            // requestLoad(100) is issued while planeY lies in -1000..-960, and the level ends once
            // planeY reaches -6000.
            if(world.planeY <= -960 && world.planeY >= -1000)
                midlet.transition.requestLoad((byte)100);
            if(world.planeY <= -6000) {
                // After level 1, play goes on only if all five slots from payment are positive;
                // otherwise missionsLeft opens the dialog and update returns early each frame.
                // Once the dialog brings missionsLeft to 0, the next update comes back here with
                // planeY still past -6000 and moves on.
                if(levelNum == 1) {
                    // With a storage error the dialog is skipped and the game goes straight to
                    // score entry.
                    if(midlet.menuScene.storageError) {
                        midlet.menuScene.beginScoreEntry(world.score);
                        midlet.screen = 0;
                        midlet.pendingStart = false;
                        midlet.transition.requestLoad((byte)0);
                        return;
                    }
                    byte slots[] = new byte[5];
                    payment.copyTo(slots);
                    missionsLeft = 5;
                    for(byte j = 0; j < 5; j++)
                        if(slots[j] > 0)
                            missionsLeft--;

                    if(missionsLeft > 0) {
                        menuOpen = false;
                        selectedButton = -1;
                        midlet.transition.requestLoad((byte)101);
                        return;
                    }
                }
                // After level 3, levelNum becomes 4 and the game ends in score entry; otherwise
                // requestLoad gets levelNum * 2 - 1, for example 3 for level 2 and 5 for level 3.
                levelNum++;
                if(levelNum == 4) {
                    midlet.menuScene.beginScoreEntry(world.score);
                    midlet.screen = 0;
                    midlet.pendingStart = false;
                    midlet.transition.requestLoad((byte)0);
                } else {
                    midlet.pendingStart = true;
                    midlet.transition.requestLoad((byte)(levelNum * 2 - 1));
                }
                return;
            }
        }
        // Within 30 units (squared distance 900) the plane snaps onto the target and stops.
        if(!quitRequested && targetX != -1 && targetY != -1)
            if((targetX - world.planeX) * (targetX - world.planeX) + (targetY - world.planeY) * (targetY - world.planeY) <= 900) {
                world.planeX = (short)targetX;
                world.planeY = (short)targetY;
                world.velY = 0;
                world.velX = 0;
                targetY = -1;
                targetX = -1;
            } else {
                // The y difference is flipped before it goes to angle. For example, a target
                // straight to the right gives direction 0, cos 1000 and sin 0, so velX is 30 and
                // velY is 0, the same speed as the keys.
                byte dir = MathUtil.angle(targetX - world.planeX, world.planeY - targetY);
                world.velX = (byte)(30 * MathUtil.cos(dir) / 1000);
                world.velY = (byte)(30 * MathUtil.sin(dir) / 1000);
            }
        world.render();
        frame++;
    }

    /**
     * Call after update: it copies the back buffer, then adds whichever overlay the current mode
     * needs.
     */
    public void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
        if(frame < 200) {
            SpriteDrawer.drawWrappedText(g, messages[levelNum - 1], waves[levelNum - 1], frame);
        }
        if(missionsLeft > 0) {
            SpriteDrawer.drawRegion(g, world.playerImage, 0, 0, 15, 93, 209, 134);
            // Draws the remaining count from the sheet at 10 pixels per value; for example,
            // missionsLeft 3 reads from x 137.
            SpriteDrawer.drawRegion(g, world.playerImage, 117 + (missionsLeft - 1) * 10, 134, 68, 152, 10, 8);
            if(selectedButton >= 0)
                SpriteDrawer.drawRegion(g, world.playerImage, 0, 134 + selectedButton * 19, 93, 177 + selectedButton * 23, 117, 19);
            if(dialogState > 0) {
                // State 2 shows the two-line message after unlocking left slots empty, and state 1
                // shows the single line drawn while unlockLevel runs.
                if(dialogState == 2) {
                    g.setColor(7434353);
                    g.fillRect(30, 121, 179, 40);
                    g.setColor(16775521);
                    g.drawString("\u53D1\u9001\u7F34\u8D39\u4FE1\u606F\u5931\u8D25\uFF0C", 48, 125, 20);
                    g.drawString("\u662F\u5426\u91CD\u8BD5\uFF1F", 48, 143, 20);
                } else
                if(dialogState == 1) {
                    g.setColor(7434353);
                    g.fillRect(30, 121, 179, 40);
                    g.setColor(16775521);
                    g.drawString("\u6B63\u5728\u53D1\u9001", 88, 134, 20);
                }
            }
        } else
        if(menuOpen) {
            SpriteDrawer.drawRegion(g, world.pauseImage, 0, 0, 79, 140, 83, 39);
            // vibrateEnabled 0 adds a 14x14 mark over the toggle at 92,160, the same box
            // onPointerPressed uses to flip it.
            if(midlet.menuScene.vibrateEnabled == 0)
                SpriteDrawer.drawRegion(g, world.pauseImage, 83, 0, 92, 160, 14, 14);
        }
    }

    /**
     * Converts screen pixels to plane units by multiplying by 10; the call is ignored while a menu
     * or the dialog is open.
     */
    void setTarget(int i, int j) {
        if(menuOpen || missionsLeft > 0)
            return;
        else
        {
            targetX = i * 10;
            targetY = j * 10;
            return;
        }
    }

    /**
     * In the unlock dialog a press only records which button was hit, and onPointerReleased acts
     * on it. In play, the top-right box opens the pause menu and any other point sets a target. In
     * the pause menu, three 13x13 boxes flip vibrateEnabled, leave for screen 0, or close the
     * menu.
     */
    void onPointerPressed(int i, int j) {
        if(missionsLeft > 0) {
            if(MathUtil.inRect(i, j, 93, 177, 210, 196))
                selectedButton = 0;
            else
            if(MathUtil.inRect(i, j, 93, 200, 210, 219))
                selectedButton = 1;
            else
                selectedButton = -1;
        } else
        if(!menuOpen)
        {
            if(MathUtil.inRect(i, j, 211, 12, 229, 29))
                menuOpen = true;
            else
                setTarget(i, j);
        } else
        if(MathUtil.inRect(i, j, 92, 160, 105, 173))
            midlet.menuScene.vibrateEnabled = (byte)(1 - midlet.menuScene.vibrateEnabled);
        else
        if(MathUtil.inRect(i, j, 114, 160, 127, 173))
        {
            midlet.screen = 0;
            midlet.pendingStart = false;
            midlet.transition.requestLoad((byte)0);
        } else
        if(MathUtil.inRect(i, j, 135, 160, 148, 173))
            menuOpen = false;
        else
        if(MathUtil.inRect(i, j, 0, 0, 20, 20))
            world.lives++;
        else
        if(MathUtil.inRect(i, j, 0, 200, 20, 320))
            quitRequested = true;
    }

    /**
     * A button acts only if the release lands on the same button that was pressed; a release
     * outside both buttons clears the selection.
     */
    void onPointerReleased(int i, int j) {
        if(missionsLeft > 0) {
            int k = -1;
            if(MathUtil.inRect(i, j, 93, 177, 210, 196))
                k = 0;
            else
            if(MathUtil.inRect(i, j, 93, 200, 210, 219))
                k = 1;
            else
                selectedButton = -1;
            if(k >= 0 && k == selectedButton)
            {
                if(selectedButton == 0)
                {
                    // Shows state 1 and forces a synchronous repaint, so the message is on screen
                    // before the unlockLevel calls run.
                    dialogState = 1;
                    midlet.repaint();
                    midlet.serviceRepaints();
                    // Tries slots 0 to 4 in order and stops at the first unlockLevel result of 0.
                    for(byte n = 0; n < 5; n++)
                        if(payment.unlockLevel(n) == 0)
                            break;

                    // Recounts the missing slots. If any remain, state 2 is shown and the dialog
                    // stays; otherwise update resumes the end-of-level sequence.
                    byte slots[] = new byte[5];
                    payment.copyTo(slots);
                    missionsLeft = 5;
                    for(byte n = 0; n < 5; n++)
                        if(slots[n] > 0)
                            missionsLeft--;

                    selectedButton = -1;
                    if(missionsLeft > 0)
                    {
                        dialogState = 2;
                        midlet.repaint();
                        midlet.serviceRepaints();
                    }
                    return;
                }
                // Button 1 ends the run with score entry and a switch to screen 0.
                midlet.menuScene.beginScoreEntry(world.score);
                midlet.screen = 0;
                midlet.pendingStart = false;
                midlet.transition.requestLoad((byte)0);
            }
        }
    }

}
