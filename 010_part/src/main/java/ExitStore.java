/*
 * Keeps the last book name and reading offset in two static fields and stores them in the record
 * store "ExitPosition" as a single text record of the form name,offset. save writes record 1, or
 * replaces it if it exists, and load splits the text at the first comma to read both values back.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 变量暂存
 */
public final class ExitStore
{
	public static int offset=0;

	public static String bookName=null;


	public ExitStore()
	{
		offset=0;
		bookName=null;
	}

	/**
	* 存储当前变量
	*/
	public static final void save()
	{
		try
		{
			byte[] buf=(new String(bookName+","+offset)).getBytes();
			RecordStore rs=RecordStore.openRecordStore("ExitPosition",true);

			// Record IDs start at 1, so the first record added here has ID 1, the ID that load
			// reads.
			if (rs.getNumRecords()>=1)
				rs.setRecord(1,buf,0,buf.length);
			else
				rs.addRecord(buf,0,buf.length);


			rs.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}
	}

	/**
	* 加载数据
	*/
	public static final void load()
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("ExitPosition",true);

			if (rs.getNumRecords()>=1)
			{
				byte[] buf=rs.getRecord(1);
				rs.closeRecordStore();

				String str=new String(buf);
				int i;
				if ((i=str.indexOf(','))!=-1)
				{
					bookName=str.substring(0,i);
					// A non-numeric offset throws NumberFormatException, which is not caught.
					offset=Integer.parseInt(str.substring(i+1));
				}
				else
				{
					// A record with no comma is read as no saved position.
					bookName=null;
					offset=0;
				}
			}
		}
		catch (RecordStoreException ex)
		{
			// Any record store failure while loading also means no saved position.
			offset=0;
			bookName=null;
		}
	}

}
