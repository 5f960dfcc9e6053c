/*
 * Keeps a ten-entry score table in record 1 of an RMS store, mirrored in a byte buffer that reads
 * are served from. Each entry is a 4-byte little-endian score followed by entrySize name bytes,
 * kept in descending score order. Every change rewrites the whole record.
 */
package selmerio;

import javax.microedition.rms.RecordStore;

public class HighScore {
	RecordStore store=null;
	byte[] buffer;
	final int entryCount=10;
	final int entrySize;
	int lastIndex;
	public HighScore(String storeName, int entryLength, GameScreen2 mk)
	{
		lastIndex=entryCount;
		entrySize=entryLength;
		try{
		// With 6-byte names the buffer is (4+6)*10 = 100 bytes; a stored record of any other size
		// is replaced by a reset table.
		buffer=new byte[(4+entrySize)*entryCount];
		store=RecordStore.openRecordStore(storeName, true);
		if (store.getNumRecords()==0)
		{
			store.addRecord(buffer, 0, buffer.length);
			resetRecords();
		}
		else
			if (store.getRecordSize(1)!=buffer.length)
			{
				store.setRecord(1, buffer, 0, buffer.length);
				resetRecords();
			}
		store.getRecord(1, buffer, 0);
		}
		catch (Exception e)
		{
			System.out.println("initialization of highScore failed");
			// Any failure is reported by setting storageError, which makes the screen skip score
			// entry.
			mk.storageError=true;
		}
	}
	/**
	 * Finds the first entry with a strictly lower score, so a tie ranks below older scores and a 0
	 * never enters a fresh table. Later entries shift down and the last drops off. Returns the
	 * row, or 10 when nothing was placed, and saves only when placed.
	 */
	int insertScore(int score, byte[] entry)
	{
		int i;
		for (i=0 ; i<entryCount ; i++)
			if (score> (buffer[i*(4+entrySize)]&0xFF)+(buffer[i*(4+entrySize)+1]<<8&0xFF00)+(buffer[i*(4+entrySize)+2]<<16&0xFF0000)+(buffer[i*(4+entrySize)+3]<<24&0xFF000000))
			{
				for (int j=entryCount-1 ; j>i ; j--)
					for (int k=0 ; k<(4+entrySize) ; k++)
						buffer[j*(4+entrySize)+k]=buffer[(j-1)*(4+entrySize)+k];
				for (int j=0 ; j<4 ; j++)
					buffer[i*(4+entrySize)+j]=(byte)(score>>(j<<3) & 0xFF);
				for (int j=0 ; j<entrySize ; j++)
					buffer[i*(4+entrySize)+4+j]=entry[j];
				break;
			}
		lastIndex=i;
		if (lastIndex<entryCount)
		{
			try{
			store.setRecord(1, buffer, 0, buffer.length);
			}catch (Exception e)
			{
				System.out.println("error in updating record");
			}
		}
		return lastIndex;
	}
	void resetRecords()
	{
		for (int i=0 ; i<(4+entrySize)*entryCount ; i++)
		{
			// Score bytes become 0 and name bytes 10.
			if (i%(4+entrySize)<4)
				buffer[i]=0;
			else
				buffer[i]=10;
		}
		try{
		store.setRecord(1, buffer, 0, buffer.length);
		}catch (Exception e)
		{
			System.out.println("clean record error");
		}
	}
	void readEntry(int index, byte[] entry)
	{
		if (index>=0 && index < entryCount)
		{
			for (int i=0 ; i<entrySize ; i++)
				entry[i]=buffer[index*(4+entrySize)+4+i];
		}
	}
	public int getScore(int index)
	{
		int s=0;
		if (index>=0 && index<entryCount)
			s=(buffer[index*(4+entrySize)]&0xFF)+((buffer[index*(4+entrySize)+1]&0xFF)<<8)+
			((buffer[index*(4+entrySize)+2]&0xFF)<<16)+((buffer[index*(4+entrySize)+3]&0xFF)<<24);
		return s;
	}
	/**
	 * index must be 0..9, since unlike readEntry there is no range check.
	 */
	public void writeEntry(int index, byte[] entry)
	{
		for (int i=0 ; i<entrySize ; i++)
			buffer[index*(4+entrySize)+4+i]=entry[i];
		try{
		store.setRecord(1, buffer, 0, buffer.length);
		}catch(Exception e)
		{
			System.out.println("setting record error");
		}
	}
}
