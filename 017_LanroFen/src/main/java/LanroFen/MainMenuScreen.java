/*
 * Shows a seven-entry main menu over a background image, with a pointer image beside the selected
 * entry, and maps each entry to a game action. The constructor loads the images and reports
 * progress steps 1 to 3 to game.splashScreen as it goes. Touch and key input both set
 * selectedIndex and end in activateSelected.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends BaseCanvas {
   DemonTower game;
   Image backgroundImage;
   Image[][] menuImages = new Image[2][7];
   Button[] menuItems = new Button[7];
   int selectedIndex = 0;
   Image pointerImage;

   public MainMenuScreen(DemonTower game) {
      this.game = game;
      this.setFullScreenMode(true);
      this.loadFont();
      game.splashScreen.setProgress(1);

      try {
         this.backgroundImage = Image.createImage("/CD_BG.png");
         this.pointerImage = Image.createImage("/pointer.png");
         game.splashScreen.setProgress(2);

         for(int i = 0; i < 7; ++i) {
            this.menuItems[i] = new Button();
            this.menuItems[i].loadImages("CD_WZ" + i);
         }

         int x = (screenWidth - this.menuItems[0].width) / 2 + 5;
         // Seven entries 25 pixels apart span 175 pixels, and the block is centred in menuHeight;
         // e.g. menuHeight 208 gives (208 - 169) / 2 = 19.
         int y = (menuHeight - 175 + 6) / 2;

         for(int i = 0; i < 7; ++i) {
            this.menuItems[i].setPosition(x, y);
            y += 25;
         }

         game.splashScreen.setProgress(3);
      } catch (Exception e) {
      }

   }

   public void paint(Graphics g) {
      try {
         this.drawMenu(g);
      } catch (Exception e) {
      }

   }

   public void drawMenu(Graphics g) {
      if(this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 0, 0, 20);
      } else {
         g.setColor(0, 64, 0);
         g.fillRect(0, 0, screenWidth, menuHeight);
      }

      for(int i = 0; i < 7; ++i) {
         this.menuItems[i].draw(g);
      }

      if(this.pointerImage != null) {
         // The pointer sits 10 pixels left of the selected entry and is centred on its height.
         g.drawImage(this.pointerImage, this.menuItems[this.selectedIndex].x - 10 - this.pointerImage.getWidth(), this.menuItems[this.selectedIndex].y + (this.menuItems[this.selectedIndex].height - this.pointerImage.getHeight()) / 2, 20);
      }

   }

   protected void pointerPressed(int x, int y) {
      if(x >= this.menuItems[0].x && x < this.menuItems[0].x + this.menuItems[0].width) {
         // menu items are laid out 25 pixels apart
         int i = (y - this.menuItems[0].y) / 25;
         // Integer division rounds toward zero, so a press up to 24 pixels above the first entry
         // still gives 0; the contains check below rejects it.
         if(i >= 0 && i < 7) {
            if(this.menuItems[i].contains(x, y)) {
               this.selectedIndex = i;
               // Shows the pressed frame for one refresh, then restores it before acting.
               this.menuItems[i].frame = 1;
               this.refresh();
               this.menuItems[i].frame = 0;
               this.activateSelected();
            }
         }
      }
   }

   public void activateSelected() {
      if(this.selectedIndex == 0) {
         this.game.startGame(false);
      } else if(this.selectedIndex == 1) {
         game.resumeGameplay();
      } else if(this.selectedIndex == 2) {
         this.game.gameCanvas.resetGame(false);
         // A result of 0 shows the loaded game; any other result starts a new one.
         if(this.game.loadGame() == 0) {
            this.game.showGame();
         } else {
            this.game.startGame(false);
         }
      } else if(this.selectedIndex == 3) {
         this.game.showStageSelect();
      } else if(this.selectedIndex == 4) {
         this.game.showOptions();
      } else if(this.selectedIndex == 5) {
         this.game.showAbout();
      } else if(this.selectedIndex == 6) {
         this.game.shutdown();
      }
   }

   protected void keyPressee(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Game actions 8, 1 and 6 are the MIDP FIRE, UP and DOWN codes; the selection stops at the
      // first and last entries and does not wrap.
      if(action == 8) {
         this.activateSelected();
      } else if(action == 1) {
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            this.refresh();
         }
      } else if(action == 6 && this.selectedIndex < 6) {
         ++this.selectedIndex;
         this.refresh();
      }
   }
}
