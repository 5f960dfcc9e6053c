/*
 * Shows a startup screen: a centred first image, then a box image, a logo and a progress bar whose
 * fill steps across while its colour shifts. A Timer task drives it: it first holds the first
 * image for about 2 seconds, then advances progress and colour every 500 ms and repaints, and
 * paint reads those shared fields. start must be called to begin the sequence, and release blocks
 * until the bar is nearly full before stopping the timer and dropping the images.
 */
package app.core;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
    
	/**
	 * 新建一个启动画面
	 * @param barWidth 进度条的宽度
	 * @param barHeight 进度条的高度
	 * @param step 增长速度
	 * @param borderColor 进度条边框的颜色
	 * @param endColor 进度条增长开始时的颜色
	 * @param text 文字描述
	 */
    public SplashCanvas(int barWidth, int barHeight, int step, int borderColor, 
                        int endColor, String text) {
        super();

        this.barWidth = barWidth;
        this.barHeight = barHeight;
        this.step = step;
        // Starting one step below zero makes the first tick bring progress to 0; paint also clamps
        // negatives to 0.
        this.progress = -this.step;
        // A colour of 0 selects the default, and an empty text selects the default label.
        this.borderColor = ((borderColor == 0) ? 0x626466 : borderColor);
        this.endColor = ((endColor == 0) ? 0x00ab9d : endColor);
        this.text = text.equals("") ? "Loading......" : text;
        initLayout();
        loadImages();
    }
    
    /**
     * 设置文字描述
     * @param text 文字描述将设置为该文字
     */
    public void setText(String text) {
        this.text = text;
    }
    
    /**
     * 布局及样式确定
     */
    private void initLayout() {
        // stepNum is the number of steps across the bar, and each channel moves from endColor
        // toward 0xdd, 0xef and 0xef over that many ticks; e.g. the default endColor, barWidth 100
        // and step 5 give stepNum 20 and channel steps 11, 3 and 4. step must be positive and no
        // larger than barWidth, or these divisions throw.
        stepNum = this.barWidth / this.step;
        stepR = (0xdd - ((this.endColor & 0xff0000) >> 16)) / stepNum;
        stepG = (0xef - ((this.endColor & 0x00ff00) >> 8)) / stepNum;
        stepB = (0xef - ((this.endColor & 0x0000ff))) / stepNum;
        // Packing the three steps into one int lets one addition advance all channels, as long as
        // no channel carries into the next.
        stepColor = (stepR << 16) + (stepG << 8) + stepB;
        currentColor = this.endColor;
        
        // Centred horizontally and 30 px below the middle, using the canvas size at construction.
        barX = (this.getWidth() - this.barWidth) / 2;
        barY = (this.getHeight()) / 2 + 30;
    }
    
    /**
     * 载入图片资源
     */
    private void loadImages() {
        try {
        	logoImage = Image.createImage("/res/logo.png");
        	boxImage = Image.createImage("/res/box.png");
        	// An image that fails to load stays null, and paint skips null images.
        	firstImage = Image.createImage("/res/first.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void paint(Graphics g) {
        // The first image is drawn once and dropped, so later paints during the splash leave it
        // undrawn.
        if (splashing) {
			if (firstImage != null) {
				g.drawImage(firstImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			firstImage = null;
			drawCount--;									
        } else {
            // The first paint after the splash only fills the screen white and asks for another
            // paint.
            if (needSetEmpty) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                needSetEmpty = false;
                repaint();
                return;
            }
            
            // The box and logo are each drawn once and released; drawCount drops by one per image
            // drawn.
            if (boxImage != null) {
                g.drawImage(boxImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                boxImage = null;
                drawCount--;
            }
            
            if (logoImage != null) {
            	g.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.VCENTER);
                logoImage = null;
                drawCount--;
            }
            
            g.setColor(this.borderColor);
            g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            
            if (progress < 0) {
                progress = 0;
            }
            
            g.setColor(this.currentColor);
            // Each paint fills only the one step-wide segment at the current progress, in the
            // current colour.
            g.fillRect(barX + progress, barY, this.step, this.barHeight);
        }
    }

    /**
     * 开始启动画面，注意启动画面是自动播放的
     */
    public void start() {
        // The first tick comes after 500 ms, then one every 500 ms.
        timer.schedule(ticker, 500L, 500L);
    }

    /**
     * 释放启动画面
     */
    public void release() {
        // Busy-waits on the volatile progress, which only the timer thread advances, so start must
        // have been called; with barWidth 100 and step 5 it returns at 95, twenty ticks after the
        // splash.
        while (progress < barWidth - step) {
            
        }
        
        ticker.cancel();
        timer.cancel();
        ticker = null;
        timer = null;
        logoImage = null;
        boxImage = null;
        firstImage = null;
        System.gc();
    }
    
    private boolean needSetEmpty = true;
    private boolean splashing = true;
    
    private int stepR;
    private int stepG;
    private int stepB;
    private int stepNum;
    private int stepColor;
    private int currentColor;
    
    private volatile int progress = 0;
    private int placeholder = 0;
    private int backgroundColor = 0xffffff;
    private int barX;
    private int barY;
    public int barWidth;
    public int barHeight;
    public int step;
    public int borderColor;
    public int endColor;
    
    private String text = "";
    
    private Timer timer = new Timer();
    private ProgressTask ticker = new ProgressTask(this);
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    private Image logoImage;
    private Image boxImage;
    private Image firstImage;
    
    public int drawCount = 3;
    
    private static class ProgressTask 
        extends TimerTask {

        public ProgressTask(SplashCanvas canvas) {
            this.canvas = canvas;
        }
        
        public void run() {
            if (canvas.splashing) {  // show logo
                try {
                    // Sleeping holds the timer's only thread, so no progress tick runs during
                    // these 2 seconds.
                    Thread.sleep(2000); // show logo for 2 seconds
                    canvas.splashing = false;
                    canvas.repaint();
                    return;
                } catch (Exception e) {
                    
                }
            } else {
                // Each tick shifts the colour by one step and moves the fill one step to the
                // right.
                canvas.currentColor += canvas.stepColor; 
                canvas.progress += canvas.step;
                canvas.repaint();
            }
            canvas.repaint();
        }
        
        private final SplashCanvas canvas;
    }
}
