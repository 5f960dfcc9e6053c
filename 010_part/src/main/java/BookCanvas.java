/*
 * Draws one background image on a canvas, centred horizontally, with its top edge at height/2 -
 * imageHeight/2 so it is also centred vertically; for example a 200-pixel screen and an 80-pixel
 * image put the top at 60. When the platform does not double-buffer, the constructor builds an
 * offscreen image and paint draws into it, then copies it to the screen in one call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//画布类
public final class BookCanvas extends Canvas
{
	//背景图片
	public Image image;

	//缓存
	public Image buffer;

	//缓存图形环境
	public Graphics bufferGraphics;

	//初始化
	public BookCanvas(Image i)
	{
		//设置背景
		image=i;

		//如果底层没有双缓存，则使用手工缓存
		try
		{
			if (!isDoubleBuffered())
			{
				// The buffer takes the canvas size at construction time, and paint copies it to
				// the screen origin.
				buffer=Image.createImage(getWidth(),getHeight());
				bufferGraphics=buffer.getGraphics();
			}

		}
		catch (Exception ex)
		{
			System.out.println(ex+"bufferCreate err");
		}
	}

	//重新绘图
	public final void paint(Graphics g)
	{
		//在底层是单缓存环境中，手工缓存
		if (isDoubleBuffered())
		{
			//定位并显示背景图片
			g.drawImage(image,getWidth()/2,getHeight()/2-image.getHeight()/2,Graphics.TOP|Graphics.HCENTER);

		}
		else
		{
			//指定绘图区域
			bufferGraphics.setClip(0,10,getWidth(),getHeight());
			//定位并显示背景图片到缓存
			bufferGraphics.drawImage(image,getWidth()/2,getHeight()/2-image.getHeight()/2,Graphics.TOP|Graphics.HCENTER);
			//把缓存的图形显示到屏幕
			g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
		}
	}
}
