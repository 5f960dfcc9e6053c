/**
 * Parses one book-list line of the form storage name, page count, title. It splits only on the
 * first two commas, so a title may itself contain commas. An entry is valid only with a non-empty
 * storage name and a positive page count.
 */
public final class BookEntry {
	public String path = null;// 书籍的存储名
	public String name = null;// 书籍的名字
	
	
	public int pageCount = 0;// 书籍分页数量

	// 从电子书清单的一行条目中提取书籍的存储名和标题，一行文本信息的内容包括存储名，分页次数，名称
	public final boolean parseEntry(String entry, int count) {
		int p1 = entry.indexOf(',');// 定位到第1个逗号分隔符号处
		if (p1 == -1)
			this.path = entry;
		else {
			this.path = entry.substring(0, p1);
			int p2 = entry.indexOf(',', p1 + 1);
			if (p2 == -1) {
				try {
					pageCount = Integer.parseInt(entry.substring(p1 + 1));
				} catch (NumberFormatException nfe) {
					pageCount = 0;
				}
			} else {
				try {
					pageCount = Integer.parseInt(entry.substring(p1 + 1, p2));
				} catch (NumberFormatException nfe) {
					pageCount = 0;
				}
				name = entry.substring(p2 + 1);
			}
		}
		// E.g. "a.txt,5" at index 0 gives path "/a.txt", 5 pages and the name "[1]"; "a.txt" alone
		// leaves 0 pages and is rejected.
		if (this.path.length() > 0 && pageCount > 0) {
			this.path = "/" + this.path;// JAR包中的资源路径
			if (name == null || name.length() == 0)
				name = "[" + new Integer(count + 1).toString() + "]";
			return true;
		} else {
			return false;
		}
	}
}
