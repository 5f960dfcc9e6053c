/*
 * Drawable holding the frames of one image set and a top-left position; paint draws the current
 * frame unless the sprite is hidden or, when culling is on, wholly off-screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private boolean visible = true;
    
    public int x,y; // 坐标
    public int frameIndex = 0,frameCount; //播放帧
    public int width, height;
    public Image frames[];
    public String name;
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public void setFrame(int frameIndex) {
        this.frameIndex = frameIndex;
    }
    
    public void paint(Graphics g, boolean no_check) {        
        if (visible == false) return;
        
        // 屏蔽屏幕外的图
        if (no_check == false) {
            // Off-screen test against GameData's screen size: an x of -width or less means the
            // right edge sits at or left of 0.
            if ((x <= -width) ||(y <= -height) ||(y > GameData.screenHeight) ||(x > GameData.screenWidth)) return;
        }
                
        g.drawImage(frames[frameIndex], (int)x,(int)y, Graphics.LEFT|Graphics.TOP);
    }
    
    public void paint(Graphics g) {
        paint(g,false);
    }
}
