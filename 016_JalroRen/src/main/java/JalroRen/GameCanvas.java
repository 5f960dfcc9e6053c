/*
 * Runs a menu and a game on one canvas. Key and pointer handlers only record a menu choice, a
 * direction or a tap. A separate loop thread acts on the choice and feeds taps to GameLevel about
 * every 60 ms. paint shows either the menu or the level, drawn into a buffer that persists between
 * frames. Record 1 of the store holds maxLevelReached as an int, followed by the bytes of the
 * saved game if there is one.
 */
package JalroRen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas: owns the menu, the game loop thread, key and pointer input, the off-screen
 * buffer GameLevel paints into, and the RecordStore holding the furthest mission and the saved
 * game.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * These are overwritten with the real canvas size in the constructor; they are static so that
     * the static drawing helpers can use them.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    // folha de sprites, carregada antes do GameLevel
    static Image spriteSheet;
    // quadros da folha: x, y, largura, altura [, âncora x, âncora y]
    static int[][] frameTable = {
            { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 }, { 48, 0, 16, 16 },
            { 64, 0, 16, 16 }, { 80, 0, 16, 16 }, { 96, 0, 16, 16 }, { 112, 0, 16, 16 },
            // 8 alma do morto
            { 128, 0, 16, 16 },
            // 9 ouro, 10 granada, 11 energia, 12 vida, 13 chave
            { 0, 16, 12, 12 }, { 12, 16, 8, 8 }, { 20, 16, 12, 12 }, { 32, 16, 10, 10 },
            { 42, 16, 12, 12 },
            // 14 barra de energia, presa pelo canto esquerdo
            { 54, 16, 19, 3, 0, 0 },
            // 15 sem ouro, 16 com ouro, 17 aviso de mensagem, 18 retrato da hud
            { 73, 16, 12, 12 }, { 85, 16, 12, 12 }, { 97, 16, 16, 16 }, { 113, 16, 20, 20 },
            // 19..21 tiros, 22..23 impactos
            { 133, 16, 6, 3 }, { 139, 16, 6, 3 }, { 145, 16, 6, 3 }, { 0, 36, 12, 12 },
            { 12, 36, 12, 12 },
            // 24..26 explosão
            { 24, 36, 20, 20 }, { 44, 36, 24, 24 }, { 68, 36, 28, 28 },
            // 27 retrato de quem fala, 28 tanque
            { 96, 36, 24, 28, 12, 28 }, { 120, 36, 48, 24 }, };

    private static final int STATE_MENU = 0;
    private static final int STATE_PLAY = 1;
    /**
     * The positions matter: choose switches on indices 0 to 3, paint appends the mission number to
     * index 2, and index 1 is greyed when nothing is saved.
     */
    private String[] menuItems = { "新游戏", "继续游戏", "关卡", "退出" };
    private int selected = 0;
    /**
     * Zero-based; the menu shows it as startLevel + 1.
     */
    private int startLevel = 0; // missão escolhida no menu
    private int state = STATE_MENU;
    /**
     * Input handlers only set this; run executes it on the loop thread, so level loading never
     * runs inside a key or pointer callback.
     */
    private int pendingChoice = -1; // escolha do menu, executada na thread do jogo
    private boolean running;
    private boolean flash;
    /**
     * Set by pointerPressed and cleared by run after one delivery, so each tap reaches handleTouch
     * at most once.
     */
    private boolean touched;
    private int touchX;
    private int touchY;
    private CatMID midlet;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private GameLevel level;
    // GameLevel.paint redesenha só as partes sujas: o buffer persiste entre quadros
    private Image buffer;
    private Graphics bufferGraphics;
    private byte[] savedState; // último jogo salvo, null se não houver
    private String recordStoreName = "JalroRen";

    public GameCanvas(CatMID midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Read after setFullScreenMode, so the buffer created below matches the full-screen size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        try
        {
            spriteSheet = Image.createImage("/sp.png");
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
            level = new GameLevel(font, this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs last, so maxLevelReached and savedState are in place before the menu is first
        // painted.
        loadRecords();
    }

    void start(GameCanvas canvas)
    {
        CatMID.getDisplay().setCurrent(canvas);
        // Set before the thread starts; otherwise run could see false and leave its loop at once.
        canvas.running = true;
        new Thread(canvas).start();
    }

    void stop()
    {
        running = false;
    }

    /**
     * Sleeps away what is left of a 60 ms frame. For example, 15 ms of work gives a 45 ms sleep,
     * and work over 60 ms gives no sleep. Exceptions are printed so that one bad frame does not
     * end the thread.
     */
    public void run()
    {
        while (running)
        {
            long begin = System.currentTimeMillis();
            try
            {
                if (pendingChoice >= 0)
                {
                    // The field is cleared before choose runs, so a choice made during choose is
                    // kept for the next pass rather than wiped.
                    int choice = pendingChoice;
                    pendingChoice = -1;
                    choose(choice);
                }
                if (state == STATE_PLAY)
                {
                    boolean touch = touched;
                    touched = false;
                    // true: último nível vencido ou vidas esgotadas
                    if (level.handleTouch(touch ? 1 : 0, touchX, touchY))
                    {
                        state = STATE_MENU;
                        // Saves maxLevelReached, which the finished level may have raised, and
                        // leaves savedState unchanged.
                        saveRecords();
                        refresh();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            long rest = 60 - (System.currentTimeMillis() - begin);
            if (rest > 0)
                pause((int) rest);
        }
    }

    // executa a opção do menu
    private void choose(int item)
    {
        // Case 1 stays in the menu unless a save exists and readState accepts it. Case 2 cycles
        // startLevel through the reached missions: with maxLevelReached 3 it goes 0, 1, 2, 0, and
        // with 0 or 1 it stays at 0. Case 3 saves and quits, then returns without repainting.
        switch (item)
        {
        case 0:
            level.loadLevel(startLevel, true);
            state = STATE_PLAY;
            break;
        case 1:
            if (savedState != null
                    && level.readState(new DataInputStream(new ByteArrayInputStream(savedState))))
                state = STATE_PLAY;
            break;
        case 2:
            // percorre as missões já alcançadas
            int reached = GameLevel.maxLevelReached > 0 ? GameLevel.maxLevelReached : 1;
            startLevel = (startLevel + 1) % reached;
            break;
        case 3:
            saveRecords();
            CatMID.quit();
            return;
        }
        refresh();
    }

    // volta ao menu, salvando o jogo em andamento
    private void openMenu()
    {
        // The menu cannot open while the level reports itself active; otherwise the game is
        // serialized into savedState and written to the store before the menu shows.
        if (level.isActive())
            return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.writeState(new DataOutputStream(bytes));
        savedState = bytes.toByteArray();
        saveRecords();
        state = STATE_MENU;
        refresh();
    }

    protected void keyPressed(int keyCode)
    {
        // These two codes are handled before any game-action mapping: during play they open the
        // menu, and in the menu they do nothing.
        if (keyCode == -6 || keyCode == -7)
        {
            if (state == STATE_PLAY)
                openMenu();
            return;
        }
        int dir = -1;
        // These three keys are checked first, so getGameAction never gets to map them to another
        // direction.
        if (keyCode == KEY_NUM0 || keyCode == KEY_STAR || keyCode == KEY_POUND)
            dir = 5;
        else
            switch (getGameAction(keyCode))
            {
            case LEFT:
                dir = 0;
                break;
            case RIGHT:
                dir = 1;
                break;
            case UP:
                dir = 2;
                break;
            case DOWN:
                dir = 3;
                break;
            case FIRE:
                dir = 4;
                break;
            }
        if (state == STATE_PLAY)
        {
            // Keys that map to no direction are dropped during play; the raw keyCode goes along so
            // that GameLevel can tell keys apart within one direction.
            if (dir >= 0)
                level.onDirection(dir, keyCode);
            return;
        }
        // Navigation wraps: adding length - 1 before the modulo turns up from item 0 into item 3
        // without going negative.
        if (dir == 2)
            selected = (selected + menuItems.length - 1) % menuItems.length;
        else if (dir == 3)
            selected = (selected + 1) % menuItems.length;
        else if (dir == 4 || (selected == 2 && (dir == 0 || dir == 1)))
            pendingChoice = selected;
        refresh();
    }

    protected void keyReleased(int keyCode)
    {
        // Each release during play lets the level advance one step.
        if (state == STATE_PLAY)
            level.tick();
    }

    protected void pointerPressed(int x, int y)
    {
        if (state == STATE_PLAY)
        {
            // um toque também encurta as mensagens
            if (level.isActive())
                level.onDirection(-1, 0);
            touchX = x;
            touchY = y;
            touched = true;
            return;
        }
        // Each row spans the full width and rows do not overlap, so at most one item matches; it
        // is selected and queued together.
        for (int i = 0; i < menuItems.length; i++)
            if (inButton(0, menuTop() + i * itemHeight(), screenWidth, itemHeight(), x, y))
            {
                selected = i;
                pendingChoice = i;
            }
        refresh();
    }

    private int itemHeight()
    {
        return font.getHeight() + 8;
    }

    private int menuTop()
    {
        // Centres the four rows vertically. For example, with a 220-pixel screen and rows 20
        // pixels high, the menu starts at (220 - 80) / 2 = 110 - 40 = 70.
        return (screenHeight - itemHeight() * menuItems.length) / 2;
    }

    protected void paint(Graphics g)
    {
        // A flash frame takes priority over both the game and the menu screens.
        if (flash)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (state == STATE_PLAY)
        {
            // The level draws into the persistent buffer, and the whole buffer is then copied to
            // the screen.
            level.paint(bufferGraphics, this);
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        g.setColor(0x23667A);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < menuItems.length; i++)
        {
            int y = menuTop() + i * itemHeight();
            if (i == selected)
            {
                g.setColor(0x8FC4D3);
                g.fillRoundRect(20, y, screenWidth - 40, itemHeight() - 2, 10, 10);
            }
            String s = menuItems[i];
            if (i == 2)
                s += " " + (startLevel + 1);
            // Style 2 (grey) for an empty continue takes precedence over the selection highlight;
            // the selected item is drawn in black on its highlight and the rest in white.
            drawText(g, s, (screenWidth - font.stringWidth(s)) / 2, y + 4,
                    (i == 1 && savedState == null) ? 2 : (i == selected ? 0 : 1));
        }
    }

    // estilo 0 preto, 2 cinza, outros branco
    void drawText(Graphics g, String s, int x, int y, int style)
    {
        g.setFont(font);
        g.setColor(style == 0 ? 0x000000 : (style == 2 ? 0x808080 : 0xFFFFFF));
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // quebra o texto em linhas da largura w
    void drawWrappedText(String s, Graphics g, int x, int y, int w, int h, int style)
    {
        // Wraps by summing character widths and breaks before the character that would take the
        // line past w - 4. The rest of the string is always drawn as a last line, and the height
        // argument does not limit how many lines are drawn.
        int lineHeight = font.getHeight() + 1;
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++)
        {
            int cw = font.charWidth(s.charAt(i));
            if (width + cw > w - 4)
            {
                drawText(g, s.substring(start, i), x + 2, y + 1, style);
                y += lineHeight;
                start = i;
                width = 0;
            }
            width += cw;
        }
        drawText(g, s.substring(start), x + 2, y + 1, style);
    }

    static void drawSprite(Graphics g, int x, int y, int w, int h, int idx, boolean flip)
    {
        drawImageFrame(spriteSheet, g, x, y, w, h, frameTable[idx], flip);
    }

    // desenha o quadro f com a âncora em (x, y); w/h >= 0 cortam largura/altura
    static void drawImageFrame(Image image, Graphics g, int x, int y, int w, int h, int[] f,
            boolean flip)
    {
        // Without an anchor the frame is centred on (x, y). With one, a flipped frame measures the
        // anchor from its right edge. For frame 14 (19 wide, anchor 0), left is x unflipped and x
        // - 19 flipped, so its right edge sits on x.
        int fw = f[2];
        int fh = f[3];
        int left = x - (fw >> 1);
        int top = y - (fh >> 1);
        if (f.length > 4)
        {
            left = flip ? x - (fw - f[4]) : x - f[4];
            top = y - f[5];
        }
        // A negative or oversized crop means the full frame.
        if (w < 0 || w > fw)
            w = fw;
        if (h < 0 || h > fh)
            h = fh;
        if (w <= 0 || h <= 0)
            return;
        // When flipped, the source start moves right by fw - w, so the mirrored crop still shows
        // the on-screen left part of the sprite, starting at left.
        g.drawRegion(image, flip ? f[0] + fw - w : f[0], f[1], w, h,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top,
                Graphics.LEFT | Graphics.TOP);
    }

    static boolean inButton(int x, int y, int w, int h, int px, int py)
    {
        // Half-open ranges: a point on the right or bottom edge is outside.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    void refresh()
    {
        repaint();
        // serviceRepaints blocks until paint has run, so callers see the new screen before they
        // continue.
        serviceRepaints();
    }

    void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
    }

    // pisca a tela na troca de nível
    void levelChangeEffect()
    {
        // Blocks the caller for about 160 ms: one white frame, then a normal one.
        flash = true;
        refresh();
        pause(80);
        flash = false;
        refresh();
        pause(80);
    }

    void playSound()
    {
        AlertType.INFO.playSound(CatMID.getDisplay());
    }

    // registro: missão máxima alcançada, depois o jogo salvo
    private void loadRecords()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() > 0)
            {
                byte[] data = rs.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                GameLevel.maxLevelReached = in.readInt();
                if (data.length > 4)
                {
                    savedState = new byte[data.length - 4];
                    in.readFully(savedState);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    private void saveRecords()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameLevel.maxLevelReached);
            if (savedState != null)
                out.write(savedState);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // In a store that has only ever held this record, it is record 1, so later saves
            // overwrite it in place rather than adding more.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }
}
