//描述当前阅读页的信息
public final class Page
{
	//本页文本在文件中的偏置，和文件指针保持同步关系
	public int offset;

	//构成本页的字节数、长度
	public int length;

	//本页文本内容
	public String text;

	//构造方法
	public Page()
	{
		// text starts as null, so copy works only after text is set.
		offset=0;
		length=0;
		text=null;
	}

	//返回自身的一个副本
	public final Page copy()
	{
		Page p=new Page();

		p.offset=offset;
		p.length=length;
		// new String throws NullPointerException if text is null.
		p.text=new String(text);

		return p;
	}
}
