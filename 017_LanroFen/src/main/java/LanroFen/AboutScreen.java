/*
 * Full-screen about page: a full repaint fills a dark green background, draws four label/value
 * text rows below a centered back button, then draws the button, while other repaints only redraw
 * the button when it is flagged. Touching the button, or a FIRE key passed to keyPressee, returns
 * to the main menu through the midlet.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;

public class AboutScreen extends BaseCanvas {
    DemonTower midlet;
    String[] infoLabels, infoValues;
    Button backButton;
    /**
     * -1 means no press is in progress; pointerPressed sets it to 0 the first time the back button
     * is hit, so the pressed frame is requested only once.
     */
    int pressState = -1;

    public AboutScreen(DemonTower midlet) {
        this.midlet = midlet;
        super.setFullScreenMode(true);
        super.loadFont();
        backButton = new Button();
        backButton.loadImages("back");
        backButton.setPosition((screenWidth - backButton.width) / 2, 10);
    }

    public void paint(Graphics g) {
        try {
            if (super.mode > 0) {
                super.mode = 0;
                g.setColor(0, 32, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Both arrays are built on the first full paint and reused on later paints;
                // infoValues[i] pairs with infoLabels[i].
                if (infoLabels == null) {
                    infoLabels = new String[] { "\u6e38\u620f\u540d\uff1a", "\u7248\u672c\u53f7\uff1a", "\u7c7b\u578b\uff1a", "\u63d0\u4f9b\u5546\uff1a"};
                    infoValues = new String[] { "\u9b54\u5854", "V1.00", "RPG\u6e38\u620f", "\u793a\u4f8b\u5de5\u4f5c\u5ba4"};
                }
                g.setColor(255, 255, 255);
                
                int xPos = 2;
                // Text starts below the button: its 10 px top offset, a 10 px gap, then the button
                // height.
                int yPos = 10 + 10 + backButton.height;
                // All values share one x column, taken from the width of the first label, so they
                // line up only while no later label is wider than that one.
                int valX = super.font.stringWidth(infoLabels[0]);
                for (int i = 0; i < infoLabels.length; i++) {
                    g.drawString(infoLabels[i], xPos, yPos, 20);
                    g.drawString(infoValues[i], valX, yPos, 20);
                    // Rows are spaced by one text line plus 10 px; for example, with lineHeight 16
                    // the rows are 26 px apart.
                    yPos += super.lineHeight + 10;
                }
                backButton.draw(g);
            } else if (backButton.needsRedraw) {
                backButton.draw(g);
            }
        } catch (Exception e) {
        }
    }

    protected void pointerPressed(int x, int y) {
        if (backButton.contains(x, y)) {
            if (pressState == -1) {
                pressState = 0;
                backButton.frame = 1;
                backButton.needsRedraw = true;
                refresh();
            }
            // handleBackTouch tests the same point again, so a press inside the button leads
            // straight to the main menu in this same call, right after the pressed frame is
            // requested.
            handleBackTouch(x, y);
        }
    }

    public void handleBackTouch(int x, int y) {
        if (backButton.contains(x, y)) {
            // Reset so that the next time this screen is shown it starts unpressed, with frame 0.
            pressState = -1;
            backButton.frame = 0;
            midlet.showMainMenu();
        }
    }

    protected void keyPressee(int keyCode) {
        int mapped = getGameAction(keyCode);
        if (mapped == FIRE) {
            midlet.showMainMenu();
        }
    }
}
