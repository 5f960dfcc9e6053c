/*
 * Pages through a text resource in the JAR, read as two-byte units, keeping up to five cached
 * pages and a back-history of up to seven page offsets. nextPage, prevPage and seekPage each work
 * out a byte offset and call loadPage, which returns a cached copy or moves the one shared stream,
 * forward by skipping or backward by reopening, and then reads a page. streamPos must match the
 * stream's real position after every read and skip, because loadPage decides from it whether to
 * skip forward or reopen. findText reopens the stream and scans it forward one byte at a time.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

//可阅读的文本类
public final class BookReader
{
	/*====================================================================*/
	/*============================阅读器自带数据==========================*/

	public static String chapterName;

	//文本路径
	public String resourcePath;

	//文件名
	private String title;

	//文件总页数
	public int size;

	//文件流
	private DataInputStream stream;
	/**
	 * Byte position of the stream from the start of the resource; openStream sets it to 0, and
	 * skipBytes, readPage and readBytes advance it.
	 */
	private int streamPos;
	private boolean eof;

	//当前页面
	private Page current;

	//向前翻的页数历史
	private Stack history;

	//页面副本缓存
	private Vector cache;

	//每一页所容纳的最大字节数/行数/列数
	private int pageSize;
	private int pageRows;
	private int pageCols;

	//附加的底部信息
	private String header;

	//每当构造阅读器，更新页数，初始化页面保存栈
	public BookReader(BookEntry e)
	{
		resourcePath=e.path;
		title=e.name;
		size=e.pageCount;

		stream=null;
		eof=false;
		streamPos=0;
		current=null;

		history=new Stack();
		history.ensureCapacity(8);
		cache=new Vector();
		cache.ensureCapacity(6);

		// These defaults hold until loadSettings copies the values from Settings.
		pageSize=10;
		pageRows=1;
		pageCols=10;

		chapterName=title;
		// readPage appends header to every page, so a page whose text is no longer than header has
		// no file text, and nextPage keeps such pages out of the history.
		header=new StringBuffer("\n***本章名字***\n").append(chapterName).append("\n").append("***本章结束***\n").toString();
	}

	//关联到配置参数
	public final void loadSettings()
	{
		pageSize=Settings.pageBytes;
		pageRows=Settings.pageRows;
		pageCols=Settings.pageCols;
	}

	//获得当前页/章的偏置
	public final int currentOffset()
	{
		return current.offset;
	}

	//向后翻页
	public final Page nextPage()
	{
		//得到下一页偏置
		try
		{
			// The next page starts where the current one ends; offset 100 with length 40 gives
			// 140.
			Page next=loadPage(current.offset+current.length);

			//将当前页推进历史栈中
			if (current!=null && current.text.length()>header.length())
			{
				history.push(new Integer(current.offset));
				// The oldest entry is at index 0, so the history keeps only the seven most recent
				// offsets.
				while (history.size()>7)
					history.removeElementAt(0);
			}

			current=next;
			return next;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	//向前翻页。先观察历史栈中是否有之前访问的页面，如果有，直接弹出
	//如果没有，则再向前跳一页
	public final Page prevPage()
	{
		//从历史栈中弹出一页
		int prevOffset;

		if (!history.empty())
			prevOffset=((Integer) history.pop()).intValue();
		else
		{
			// With no history, it steps back pageRows*pageCols bytes rounded down to an even
			// count; 3 rows of 15 columns give 45/2 = 22, times 2 = 44.
			prevOffset=current.offset-(pageRows*pageCols/2)*2;

			if (prevOffset<0)
				prevOffset=0;
		}

		//找到上一页/章的偏置
		try
		{
			current=loadPage(prevOffset);
			return current;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	//跳转到指定的页面
	public final Page seekPage(int dst)
	{
		// dst is clamped to 0..size-2; with size 100, a dst of 150 becomes 98.
		if (dst<0)
			dst=0;
		else if (dst>=size)
			dst=size-2;

		//计算页面对应的左对齐的偏置
		int offset=(dst>>1)<<1;

		//清空历史栈
		history.removeAllElements();

		//读下一页
		try
		{
			current=loadPage(offset);
			return current;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	//================页面缓存区==================

	//为指定偏置找一个可以复用的页面//如果找到一个，返回该页面的一个副本，读取指针不发生移动
	private Page loadPage(int pageOffset) throws IOException
	{
		Page pageCopy;

		// On a cache hit the stream and streamPos stay where they are.
		if ((pageCopy=findCached(pageOffset))!=null)
			return pageCopy;

		//打开/调整文本流
		if (stream==null)
		{
			openStream();
			//文本流指针移动到指定位置
			skipBytes(pageOffset);
		}
		else if (pageOffset!=streamPos)
		{
			if (pageOffset>streamPos)//向后调整指针以查找下一页
				skipBytes(pageOffset-streamPos);
			else//向前调整指针，必须复位流
			{
				// The stream only moves forward, so reaching an earlier offset means reopening at
				// 0 and skipping from there.
				openStream();
				skipBytes(pageOffset);//向后调整指针
			}
		}

		//找到新的一页
		Page p2=readPage();

		//写入缓存以供下次使用
		addToCache(p2);

		//返回打开的页面
		return p2;
	}

	//在缓存中查找可以复用的页面
	private Page findCached(int offset)
	{
		//遍历缓存区，察找是否有可用页面
		Page p=null;

		boolean found=false;

		for (int i=0; i<cache.size(); i++)
		{

			//获得缓存的页面
			p=(Page) cache.elementAt(i);

			//检查起始点位置，如果达到要求，则返回当前页面
			if (p.offset==offset)
			{
				found=true;
				break;
			}
		}

		if (found)
			return p.copy();
		else
			return null;
	}

	//向缓存中添加一页
	private void addToCache(Page p)
	{
		//如果缓存满了，交换出一页
		if (cache.size()>=5)
		{
			int i;

			//交换出当前偏置之后最近的一页；
			if ((i=findCacheAfter(streamPos))<0)
			{
				//交换出偏置最小的一页
				if ((i=oldestCacheIndex())>=0)
					cache.removeElementAt(i);
			}
			else
				//删除这一页
				cache.removeElementAt(i);
		}

		//把新页面加入缓存区
		cache.addElement(p.copy());
	}

	//从缓存中找到偏置最小的一页，返回其标号,如果没有，返回负数
	private int oldestCacheIndex()
	{
		// Starting from MAX_VALUE, any cached page wins the first comparison, and an empty cache
		// returns -1.
		int offset=Integer.MAX_VALUE;
		int index=-1;

		for (int i=0; i<cache.size(); i++)
		{
			Page q=(Page) cache.elementAt(i);

			if (q.offset<offset)
			{
				index=i;
				offset=q.offset;
			}
		}
		return index;
	}

	//从缓存中查找位于指定位置之后最近的页面，返回其标号
	private int findCacheAfter(int offset)
	{
		int index=-1;
		int nxt=Integer.MAX_VALUE;

		for (int i=0; i<cache.size(); i++)
		{
			Page q=(Page) cache.elementAt(i);
			//从当前移动指针以后的缓存中找一个距离最近的一个
			if ((q.offset>offset) && (q.offset<nxt))
			{
				index=i;
				nxt=q.offset;
			}
		}

		return index;
	}

	//==================小说流的打开/重新定位/关闭=================

	//重新设置文本流
	public final boolean reopen()
	{
		//打开文本
		try
		{
			// After reopening, the cache and history are cleared and current becomes a zero-length
			// page at offset 0, so the next nextPage call loads from the start.
			openStream();
		}
		catch (IOException e)
		{
			return false;
		}

		//清空阅读历史
		history.removeAllElements();
		cache.removeAllElements();
		//加载首页
		current=new Page();
		current.offset=0;
		current.length=0;
		current.text="Error!";

		//返回打开是否成功
		if (stream!=null)
			return true;
		else
			return false;
	}

	//打开或者复位文本流
	private void openStream() throws IOException
	{
		//在JAR文件中寻找并打开文本的输入流
		if (stream!=null)
			stream.close();

		InputStream is;

		// A missing resource leaves stream null, and reopen then returns false.
		if ((is=getClass().getResourceAsStream(resourcePath))==null)
			stream=null;
		else
			stream=new DataInputStream(is);

		eof=false;
		streamPos=0;
	}

	//在文本流中定位到指定的位置
	private void skipBytes(int bytes) throws IOException
	{
		int skiped;
		//把文件指针移动到指定位置。防止移动量太大，每次跳动2000字节。
		for (int i=bytes; i>0; i-=skiped)
		{
			// Each skip asks for at most 2000 bytes, and the loop ends early if skip returns zero
			// or less.
			int want=(i>2000) ? 2000 : i;

			skiped=(int) stream.skip(want);
			if (skiped<=0)
				break;

		}
		// streamPos moves by the full requested count.
		streamPos+=bytes;
	}

	//关闭流，以便可以重新打开
	public final void close()
	{
		// Only the history is cleared here; the cache and the stream field stay as they are.
		history.removeAllElements();
		//为了不妨碍正常使用，这里应该忽略掉不会对流产生任何影响的异常
		try
		{
			if (stream!=null)
				stream.close();
		}
		catch (Exception ex){}
	}

	//从文本流中读取一页
	private Page readPage() throws IOException
	{
		//用来操纵字符的对象
		Page page=new Page();
		//一页的起始位置
		page.offset=streamPos;

		//用来接受文本流的缓存
		byte[] buffer=new byte[pageSize];
		int readBytes=0;
		int rows=0;

		//发送到文件流读取数据
		while (readBytes<pageSize && rows<pageRows)
		{
			int trueRawRows=0;

			// Each row holds up to pageCols-1 columns; a unit with a zero second byte takes one
			// column and any other unit takes two.
			for (int i=0; readBytes<pageSize && i<pageCols-1;)
			{
				try
				{
					byte b1=stream.readByte();
					byte b2=stream.readByte();
					page.length+=2;

					// A carriage return unit (0x0D, 0x00) adds to the page length but is neither
					// stored nor counted as a column.
					if (b1==(byte) 0x0D && b2==(byte) 0)
						continue;

					buffer[readBytes++]=b1;
					buffer[readBytes++]=b2;
					i++;
					if (b2!=(byte) 0)
					{

						i++;
					}

					//遇到UNICODE换行符则结束本行，空行不计入行数
					if (b1==(byte) 10 && b2==(byte) 0)
					{
						// A line feed as the first unit of a row marks an empty line, and the row
						// count does not grow for it.
						if (i==1)
						{
							trueRawRows=1;
						}
						break;
					}
				}
				catch (EOFException e)
				{
					// End of stream ends both the row and the page.
					eof=true;
					break;
				}
			}
			if (trueRawRows==1)
			{
			}else{
						rows++;
				}

			if (eof)
				break;
		}

		//将当前文件流指针后移
		streamPos+=page.length;

		//将数据转换为字符串
		String s=CharCodec.decode(buffer,readBytes);
		page.text=s+header;

		return page;
	}

	//搜索一个子字符串
	public final String findText(String substr,int from1)
	{
		if (substr==null || substr.length()==0)
			return null;

		String result=null;

		//将搜索子串转化为内部字符串
		byte[] substrBuf=CharCodec.encode(substr);

		//打开一个新的文本流，将缓存填满
		try
		{

			//打开流并复位
			openStream();

			//根据起始位置进行适当偏移
			skipBytes(from1+substrBuf.length);

			//从流中读入一定数量的缓存
			byte[] textBuf=readBytes(stream,substrBuf.length);
			for (int i=0;;)
			{
				boolean same=bytesEqual(substrBuf,textBuf);

				//找到匹配的文本串，跳转到该位置
				if (same)
				{
					// streamPos is just past the window, so subtracting the length gives the
					// window start, which seekPage rounds down to even while it clears the
					// history.
					result=seekPage(streamPos-substrBuf.length).text;
					break;
				}

				// The window slides one byte per step; at end of stream the EOFException is caught
				// and null is returned.
				byte ch=stream.readByte();
				streamPos++;
				shiftBuffer(ch,textBuf);
			}
		}
		catch (IOException ex)
		{
		}

		return result;
	}

	//向文本环形缓存中插入新字符
	private void shiftBuffer(byte b,byte[] buf)
	{
		//将所有字符顺次前移
		for (int i=1; i<buf.length; i++)
			buf[i-1]=buf[i];

		//将新字符插入到最后面
		buf[buf.length-1]=b;
	}

	//进一步读入指定数量的文本，起到定位的作用
	private byte[] readBytes(DataInputStream stream,int substrLength) throws IOException,EOFException
	{
		byte[] buffer=new byte[substrLength];

		// streamPos moves by one for each byte read, so it ends just past the window.
		for (int i=0; i<substrLength; i++,streamPos++)
		{
			buffer[i]=stream.readByte();
		}

		return buffer;
	}

	//比较两组数据的内容是否一致
	private boolean bytesEqual(byte[] buf1,byte[] buf2)
	{
		boolean same=true;

		// Only buf1.length bytes are compared, so buf2 must be at least that long; here both have
		// the substring's length.
		for (int i=0; i<buf1.length; i++)
			if (buf1[i]!=buf2[i])
			{
				same=false;
				break;
			}
		return same;

	}
}
