/*
 * Full-screen splash canvas that steps through timed stages while runSplash loops on the calling
 * thread. stage starts at -1 (the logo), becomes stageSplash after one second and stageLoading
 * after two, and the loop ends after four. A key or pointer press sets the static skipRequested,
 * which jumps straight to the loading stage and ends the loop. paint draws whichever stage is
 * current, using the images loadImages set in the constructor, and the repaint on each pass keeps
 * the screen in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------
// [CLASS] SplashScreen
//------------------------------------------------------------------------
public class SplashScreen extends Canvas {
    private boolean running;
    private Image backgroundWhole = null;
    private Image backgroundImage = null;        
    private Image logoImage = null;

    private int xPositions[] = {1,7,13};

    /**
     * Static so the press handlers and runSplash share it; runSplash clears it when it acts on a
     * skip.
     */
    public static boolean skipRequested = false;
    private int yPositions[] =
    {
        0 + GameData.screenHeight-7,
        6 + GameData.screenHeight-7,
        0 + GameData.screenHeight-7
    };

    private int phase = 0;
    private int backgroundColor = 0xFFFFFF;
        
    /**
     * -1 is the logo stage; stageSplash and stageLoading hold 0 and 1, the values paint compares
     * against.
     */
    private int stage = -1;
    private int stageSplash = 0;
    private int stageLoading = 1;
    private int ready = 1;
    
    public SplashScreen() {
        setFullScreenMode(true);
        
        loadImages();
        stage = -1;
    }

    // ------------------------------------------------------------------------
    // 按键时跳过
    // ------------------------------------------------------------------------
    public void keyPressed(int keyCode) {
       SplashScreen.skipRequested = true;
    }
      
    public void pointerPressed(int x, int y) {
        SplashScreen.skipRequested = true;
    }

    /**
     * Drops only backgroundImage; the logo and the whole splash image stay referenced until this
     * object itself is released.
     */
    public void releaseImages() {
        backgroundImage = null;
        System.gc();
    }

    // ------------------------------------------------------------------------
    // 初始化图形变量
    // ------------------------------------------------------------------------
    public void loadImages() {        
        // Any load failure is ignored, leaving the image fields not yet assigned null.
        try {
            logoImage = Image.createImage("/cmcc.png");
            backgroundWhole = Image.createImage("/splash.png");
            backgroundImage = Image.createImage("/intro_background.png");
        } catch (Exception ex) {
            
        }
    }
        
    // ------------------------------------------------------------------------
    // 开始
    // ------------------------------------------------------------------------
    public void runSplash() {
        ready = 1;
        running = true;
        long startTime = System.currentTimeMillis();
        
        while (running) {
            if (SplashScreen.skipRequested) {
                SplashScreen.skipRequested = false;
                stage = stageLoading;
                running = false;
            }else {
                // Example: at 1500 ms stage is stageSplash, at 2500 ms stageLoading, and after
                // 4000 ms the loop ends. Checking the current stage makes each step happen once
                // and in order.
                if ((System.currentTimeMillis() - startTime > 1000) && (stage == -1)) stage = stageSplash;
                if ((System.currentTimeMillis() - startTime > 2000) && (stage == stageSplash)) stage = stageLoading;
                if ((System.currentTimeMillis() - startTime > 4000) && (stage == stageLoading)) running = false;
            }

            try {
                // 1 ms pause between passes; repaint only queues a paint request.
                Thread.sleep(1);
            }catch (Exception ex) {
                
            }
            repaint();
        }
    }
    
    public void paint(Graphics g) {
        if (stage == -1) {
            g.setColor(0xffffff);
            // Fills screenHeight + 100 so the cleared area reaches below the nominal 220-pixel
            // height. The image is centred: a 100-pixel-wide logo on a 240-pixel width lands at x
            // = 70.
            g.fillRect(0,0,GameData.screenWidth,GameData.screenHeight + 100);
            g.drawImage(logoImage,(GameData.screenWidth - logoImage.getWidth())/2,(GameData.screenHeight + 100 - logoImage.getHeight())/2,Graphics.TOP|Graphics.LEFT);
        }
        if (stage == stageSplash) {            
            g.setColor(0xffffff);
            g.fillRect(0,0,GameData.screenWidth,GameData.screenHeight + 100);
            g.drawImage(backgroundWhole,(GameData.screenWidth - backgroundWhole.getWidth())/2,(GameData.screenHeight + 100 - backgroundWhole.getHeight())/2,Graphics.TOP|Graphics.LEFT);
        }else if (stage == stageLoading) {
            g.setColor(0,0,0);
            g.fillRect(0,0,GameData.screenWidth,GameData.screenHeight + 100);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            g.setColor(0xF0C060);
            // The text is centred, then shifted 10 px to the right, and placed just above the
            // vertical middle.
            g.drawString("游戏加载中",(GameData.screenWidth-g.getFont().stringWidth("游戏加载中"))/2 + 10,GameData.screenHeight/2 - g.getFont().getHeight() -2,Graphics.TOP|Graphics.LEFT);
        }
    }
 }
