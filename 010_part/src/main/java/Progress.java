//阅读进度指示
public final class Progress
{

	//进度标注文字
	public String text;

	//当前阅读了的页数
	public int count;

	//设置进度指示文字
	public final void setText(String s)
	{
		if (s==null)
			text=null;
		else
		{
			//将换行/回车符去掉显示在一行
			StringBuffer sb=new StringBuffer("");

			for (int i=0; i<s.length(); i++)
			{
				char ch=s.charAt(i);

				// Dropping CR and LF keeps the label on one line.
				if (ch!='\r' && ch!='\n')
					sb.append(ch);
			}

			//转化为串对象
			text=sb.toString();
		}
	}

	//指定对应的页数，估算当前的进度百分比
	public final int percentOf(int pages)
	{
		if (pages>0)
		{
			// A count of 45 out of 200 pages gives 4500/200 = 22 percent, and results are clamped
			// to 0..100; pages of zero or less give 0.
			int p=(count*100)/pages;

			if (p<0)
				p=0;
			if (p>100)
				p=100;
			return p;
		}
		else
			return 0;
	}
}
