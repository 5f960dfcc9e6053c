/*
 * Static drawing helpers for a 240x320 screen: clipped sprite-sheet cells, numbers and digit
 * strings from a glyph strip, and text split at coded break points.
 */
package selmerio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer{
	/**
	 * Draws the width x height cell at (a1,a2) of m by clipping to the target box and shifting the
	 * whole image so the cell lands at (x,y). Anchor 20 is TOP|LEFT, and the clip is then set to
	 * the full screen.
	 */
	static void drawRegion(Graphics g, Image m, int a1, int a2, int x, int y, int width, int height)
	{
		if (m==null) System.out.println("drawimage may meet null");
		else
		{
			g.setClip(x, y, width, height);
			g.drawImage(m, x-a1, y-a2, 20);
			g.setClip(0,0,240,320);
		}
	}



	/**
	 * Draws the units digit at x, then recurses with n/10 one cell (width+s) further left, so
	 * numbers end at x. Leading zeros are not drawn, while force lets a lone 0 show. 305 at x 120
	 * draws 5 at 120, 0 at 110 and 3 at 100.
	 */
	static void drawNumber(Graphics g, Image img, int width, int height,int s, int n, int x, int y, boolean force)
	{
		if (n<10)
		{
			if (n==0 && !force) return;
			drawRegion(g, img, n*width, 0,
				 x, y, width, height);
		}
		else
		{
			drawRegion(g, img, (n%10)*width, 0,
									 x, y, width, height);
			drawNumber(g, img, width, height, s, n/10, x-(s+width), y, false);	
		}
	}
	
	static void drawDigits(Graphics g, Image img, int width, int height, int s, byte[] digit, int x, int y)
	{
		for (int i=0 ; i<digit.length ; i++)
			drawRegion(g, img, digit[i]*width, 0,
									 x+(width+s)*i, y, width, height);
	}

	static void drawWrappedText(Graphics g, String s, short[] d, int n)
	{
		int p=0;
		int j=0;
		int x=40, y=100;
		if (n>s.length()) n=s.length();
		for (int i=0 ; i<d.length ; i++)
		{
			if (d[i]%1000>n)
			{
				g.drawString(s.substring(p,n),x,y,Graphics.TOP|Graphics.LEFT);
				break;
			}
			g.drawString(s.substring(p, d[i]%1000), x, y, Graphics.TOP|Graphics.LEFT);
			x+=(d[i]%1000-p)*16;
			p=d[i]%1000;
			if (d[i]/1000==0)
			{
				x=40;
				y+=20;
			}
			else if (d[i]/1000==1)
				g.setColor(0xFFFFFF);
			else if (d[i]/1000==2)
				g.setColor(0xE06050);
			else if (d[i]/1000==3)
				g.setColor(0x7070F0);
			else if (d[i]/1000==4)
				g.setColor(0x30F0F0);
		}
	}
}
