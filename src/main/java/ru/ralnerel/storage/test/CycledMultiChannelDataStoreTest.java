/*
 * Runs a fixed series of self-checking scenarios against RecordStoreCache from a MIDlet and prints
 * the results to standard output. Each scenario deletes the named record stores and builds a fresh
 * cache. It then writes randomly filled CacheRecord objects into named entries, keeping an
 * in-memory Vector per channel as the expected copy. Each entry is read back and checked with
 * compareMessageVectors, whose leading digit 0 to 3 becomes a +, ? or - mark. startApp builds a
 * form with an Exit command and starts runTests on a new thread; the final stress scenario appends
 * two StringItems to that form, so the form must exist before the thread starts.
 */
package ru.ralnerel.storage.test;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.CacheEntry;
import unnamed.CacheRecord;
import unnamed.RecordStoreCache;
import unnamed.Device;

/**
 * A MIDlet whose only real work is runTests; the lifecycle methods and commandAction just manage
 * the form and the pause flag. The state shared across methods is the form, its Exit command, the
 * Random field and the paused flag.
 */
public class CycledMultiChannelDataStoreTest extends MIDlet implements CommandListener {
    /**
     * Created once in startApp; commandAction compares the incoming command with this reference,
     * so it must be the same object that was added to the form.
     */
    private Command exitCommand;
    /**
     * Holds the Exit command and, during the stress scenario, the cycle and operation counters;
     * startApp creates it before starting the test thread, which runTests relies on when it
     * appends items.
     */
    private Form form;
	/**
	 * One unseeded generator for payload sizes, payload bytes and channel picks, so each run
	 * produces different data; only the replay scenario takes its lengths and channels from fixed
	 * tables.
	 */
	private Random random = new Random();
	
	/**
	 * Called before each scenario builds a new cache, so the scenario starts with none of the
	 * listed stores present.
	 */
	private static void deleteRecordStores() 
	{
		String[] stores = { "rsMain","rsData","rsData0", "rsData1", "rsData2", "rsData3", "rsData4", "rsData5" };
	    for(int i = 0; i<stores.length; i++)
	    {
		    // A RecordStoreException, which covers RecordStoreNotFoundException for a store that
		    // does not exist yet, is ignored so the loop still tries every remaining name.
		    try {
				RecordStore.deleteRecordStore(stores[i]);
	        } 
	        catch(RecordStoreException e) 
	        {
	        	
	        }        
	    }
	}
	
	/**
	 * Returns a new array of random bytes. A dataSize of 0 picks a random size: nextInt(255) gives
	 * 0..254 and Math.max raises anything below 10 to 10, so a draw of 3 yields 10 bytes and a
	 * draw of 200 yields 200. Any other dataSize is used exactly, and a negative one would throw
	 * NegativeArraySizeException.
	 */
	private byte[] generateData(int dataSize)
	{
		byte data[];
	    int size;
	    if(dataSize==0)
	    	size = Math.max(10, random.nextInt(255));
	    else
	    	size = dataSize;
	    data = new byte[size];
	    for(int i=0; i<size; i++)
	    {
	    	// nextInt(254) gives 0..253, so after adding 1 every value lies in 1..254; stored as a
	    	// signed byte, values above 127 become negative, for example 200 becomes -56.
	    	if((data[i]=(byte)(random.nextInt(254)+1))==0)
	    		System.out.println("error int generated value (=0)");
	    }
	    return data;
	}
	
	/**
	 * Byte-by-byte equality check that prints where the arrays first differ before returning
	 * false. A length mismatch is reported without comparing contents; otherwise the lowest
	 * differing index is printed. Both arrays must be non-null.
	 */
	private static boolean compareByteArrays(byte[] arrayFirst, byte[] arraySecond)
	{
	    if(arrayFirst.length != arraySecond.length)
	    {
	    	System.out.println("error in compareByteArrays index, size "+arrayFirst.length+"!="+arraySecond.length);
	        return false;
	    }
	    for(int i=0; i<arrayFirst.length; i++)
	    {
	        if(arrayFirst[i]!=arraySecond[i])
	        {
	        	System.out.println("error in compareByteArrays index "+i+" "+arrayFirst[i]+"!="+arraySecond[i]);
	        	return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Compares the expected per-channel Vector (etalon) with what readRecords returned and encodes
	 * the outcome in the first character. 0 means identical, 1 means the result matches only the
	 * newest records of etalon, 2 means the result is empty while etalon is not, and 3 means a
	 * mismatch or a result longer than etalon. Callers branch only on that first character, so any
	 * new outcome must keep this prefix scheme.
	 */
	private static String compareMessageVectors(Vector etalon, Vector result)
	{
	    // Both empty counts as identical; this test must come before the next one, which would
	    // otherwise report a warning.
	    if(result.size() == 0&&etalon.size()==0)
	        return "0: ok - identity. vectors size is 0."; //vectors is ok
	    // Reached only when etalon is non-empty, so an empty read of a channel that was written to
	    // is a warning, not an error.
	    if(result.size() == 0)
	    {
	            return "2: warning - result vector size is 0";
	    }
	    // This also catches an empty etalon with a non-empty result: 0 expected and 2 read back
	    // gives code 3.
	    if(etalon.size() < result.size())
	    	return "3: error - result size bigger than etalon size";
	    
	    // compare from the newest messages backwards
	    int count=0;
	    // Both indices start at the newest element and move down together, so the result lines up
	    // with the tail of etalon; with 5 expected and 3 read, the pairs are (4,2), (3,1) and
	    // (2,0).
	    int etalonIndex = etalon.size()-1;
	    int resultIndex = result.size()-1;
	    boolean isEqual, isCompared=true;
	    CacheRecord expected, actual;
	    while(etalonIndex >= 0 && resultIndex >= 0 )
	    {
	    	expected = (CacheRecord)etalon.elementAt(etalonIndex);
	    	actual = (CacheRecord)result.elementAt(resultIndex);
	        isCompared=true;
	        // date and incoming are checked before the payload, and only the first differing field
	        // of a pair is printed; the bytes are compared only when both fields match.
	        if(expected.date != actual.date)
	        {
	        	System.out.println("error compareMessageData date "+expected.date+"!="+actual.date);
	        	isCompared=false;
	        }
	        else if(expected.incoming != actual.incoming)
	        {
	        	System.out.println("error compareMessageData isIncoming "+expected.incoming+"!="+actual.incoming);
	        	isCompared=false;
	        }
	        else
	        {
	        	isEqual = compareByteArrays(expected.data, actual.data);
	        	isCompared = isEqual;
	        }
	        
	        // The first mismatching pair ends the comparison, and the returned text begins with 3
	        // so that callers count it as an error.
	        if(!isCompared)
	        {
	        	System.out.println("error smartVectorCompare index "+etalonIndex);
	        	return "3: \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f, \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u00b5 \u0420\u0405\u0420\u00b5 \u0421\u0403\u0420\u0455\u0420\u0406\u0420\u0457\u0420\u00b0\u0420\u00bb\u0420\u0451";
	        }
	        // Adds the payload length of each matched record; for three matched records of 10, 50
	        // and 200 bytes the sum is 260.
	        count+=((CacheRecord)result.elementAt(resultIndex)).data.length;
	        etalonIndex--;
	        resultIndex--;
	    }
	    // The loop stops when result runs out; if etalon is longer, only its newest result.size()
	    // records were checked and the outcome is code 1.
	    if(etalon.size() > result.size())
	        return "1: ok - identity last "+result.size()+" messages, sum data size="+count; //result is ok, reference is ok
	    return "0: ok - identity, sum data size="+count;//vectors is ok
	}
	/**
	 * Runs every scenario in order on the calling thread; each starts from deleted stores and a
	 * new cache and ends with release(). Any Throwable aborts the remaining scenarios and is
	 * printed, and end is still printed afterwards.
	 */
	private void runTests()
	{
		try
		{
			System.out.println("start");
				
			Hashtable etalonMessages;
			Vector etalon;
			Vector result;
			CacheEntry  ref;
			RecordStoreCache dataStorage;
			
			
			// First scenario: an entry made by getOrCreateEntry must be found by findEntry as the
			// same object, and must be gone after removeEntry.
			deleteRecordStores();
			dataStorage = new RecordStoreCache();
			ref=dataStorage.getOrCreateEntry("channel1");
			// The reference comparison requires findEntry to return the very object handed out by
			// getOrCreateEntry, not an equal copy.
			if(dataStorage.findEntry("channel1")!=null&&dataStorage.findEntry("channel1")==ref)
				System.out.println("+ \u0421\u0403\u0420\u0455\u0420\u00b7\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5/\u0421\u2021\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u00b0 \u0421\u0453\u0420\u0491\u0420\u00b0\u0421\u2021\u0420\u0405\u0420\u0455");
			else
				System.out.println("- \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u0403\u0420\u0455\u0420\u00b7\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f/\u0421\u2021\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u00b0");
			// removeEntry receives the result of a fresh lookup rather than ref, so the removal
			// depends on findEntry still finding the entry.
			dataStorage.removeEntry(dataStorage.findEntry("channel1"));
			
			if(dataStorage.findEntry("channel1")==null)
				System.out.println("+ \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u00b0 \u0421\u0453\u0420\u0491\u0420\u00b0\u0421\u2021\u0420\u0405\u0420\u0455");
			else
				System.out.println("- \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u00b0 (\u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb \u0420\u0406\u0421\u0403\u0421\u2018 \u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0405\u0420\u0455 \u0420\u0406\u0420\u0455\u0420\u00b7\u0420\u0406\u0421\u0402\u0420\u00b0\u0421\u2030\u0420\u00b0\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0457\u0421\u0402\u0420\u0451 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0421\u0402\u0420\u0455\u0421\u0403\u0420\u00b5) ");	
			// RecordStore.deleteRecordStore throws for a store that is still open, and
			// deleteRecordStores ignores that, so any store left open would carry its data into
			// the next scenario.
			dataStorage.release();
			
			//запись канал Маленькие размеры пакетов
			int[] sizes={89,90,4,5,100};
			// Second scenario: five records of exactly 89, 90, 4, 5 and 100 bytes, written through
			// a cache made with the no-argument constructor.
			deleteRecordStores();
			dataStorage = new RecordStoreCache();
			etalonMessages = new Hashtable();

			CacheEntry entry = dataStorage.getOrCreateEntry("channel1");
			etalonMessages.put("channel1", new Vector());

			for(int i=0;i<sizes.length;i++)
			{
				CacheRecord msg;
				msg=new CacheRecord();
				// The date comes from the clock, so consecutive records may share a value; the
				// comparison pairs records by position, not by distinct dates.
				msg.date = System.currentTimeMillis();
				msg.data = generateData(sizes[i]);
				// Each write looks the entry up by name instead of reusing entry, so findEntry
				// runs before every write as well.
				dataStorage.writeRecord(dataStorage.findEntry("channel1"), msg);
				((Vector)etalonMessages.get("channel1")).addElement(msg);
			}
			dataStorage.release();
			// The writing cache is released and a new one is made with the byte argument before
			// reading, so the read goes through a different instance from the one that wrote.
			dataStorage = new RecordStoreCache((byte) 0);

			result = dataStorage.readRecords(dataStorage.findEntry("channel1"));
			etalon = (Vector)etalonMessages.get("channel1");
			String compareMsgRes = compareMessageVectors(etalon, result);

			// Maps the leading code to a mark: 3 gives -, 2 gives ?, and 0 or 1 gives +; any other
			// prefix leaves the mark empty. The third and fifth scenarios repeat the same mapping.
			String errorLevel="";
			if(compareMsgRes.startsWith("3"))
				errorLevel="-";
			else if(compareMsgRes.startsWith("2"))
				errorLevel="?";
			else if(compareMsgRes.startsWith("0")||compareMsgRes.startsWith("1"))
				errorLevel="+";
			// The line begins with the mark and ends with the full comparison string, so the code
			// and its detail appear together.
			String report=errorLevel+" \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 \u0420\u0455\u0420\u0491\u0420\u0451\u0420\u0405 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb(\u0420\u00b1\u0420\u00b5\u0420\u00b7 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0, 00 \u0420\u0405\u0420\u00b0 \u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0402\u0421\u2039\u0420\u0406\u0420\u00b5 \u0420\u0454\u0421\u0453\u0421\u0403\u0420\u0454\u0420\u0455\u0420\u0406). \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f : "+compareMsgRes;
			System.out.println(report);
			dataStorage.release();
			

			//запись канал
			deleteRecordStores();
			// Third scenario: 200 records of random size in one channel, read back through the
			// same cache instance that wrote them, with no release in between.
			dataStorage = new RecordStoreCache();
			etalonMessages = new Hashtable();

			entry=dataStorage.getOrCreateEntry("channel1");
			etalonMessages.put("channel1", new Vector());
			int maxPacketsSize = 200;
			for(int i=0;i<maxPacketsSize;i++)
			{
				CacheRecord msg;
				msg=new CacheRecord();
				msg.date=System.currentTimeMillis();
				msg.data=generateData(0);
				dataStorage.writeRecord(dataStorage.findEntry("channel1"), msg);
				((Vector)etalonMessages.get("channel1")).addElement(msg);
			}

			// If readRecords returns only the newest records, compareMessageVectors reports code
			// 1, and this still counts as +.
			result = dataStorage.readRecords(dataStorage.findEntry("channel1"));
			etalon = (Vector)etalonMessages.get("channel1");
			compareMsgRes = compareMessageVectors(etalon, result);

			errorLevel="";
			if(compareMsgRes.startsWith("3"))
				errorLevel="-";
			else if(compareMsgRes.startsWith("2"))
				errorLevel="?";
			else if(compareMsgRes.startsWith("0")||compareMsgRes.startsWith("1"))
				errorLevel="+";
			report=errorLevel+" \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a "+maxPacketsSize+" \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 \u0420\u0455\u0420\u0491\u0420\u0451\u0420\u0405 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb(\u0420\u00b1\u0420\u00b5\u0420\u00b7 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0). \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f : "+compareMsgRes;
			System.out.println(report);
			dataStorage.release();

			//запись канал все размеры пакетов, множество каналов
			deleteRecordStores();
			// Fourth scenario: channel0..channel9 are created up front, then 30 records go to
			// randomly chosen channels, so some channels may receive none.
			dataStorage = new RecordStoreCache();
			etalonMessages = new Hashtable();
			entry=null;
			for(int j=0;j<10;j++)
			{
				String name="channel"+Integer.toString(j);
				entry=dataStorage.getOrCreateEntry(name);
				etalonMessages.put(name, new Vector());
			}
			// Must match the ten channels created above: random.nextInt(channelsCount) gives 0..9,
			// so every chosen name is one that the creation loop made.
			int channelsCount=10;
			maxPacketsSize = 30;
			int randomChannel;
			for(int i=0;i<maxPacketsSize;i++)
			{
				CacheRecord msg;
				msg=new CacheRecord();

				msg.date=System.currentTimeMillis();
				msg.data=generateData(0);
				randomChannel = random.nextInt(channelsCount);
				String name="channel"+Integer.toString(randomChannel);
				dataStorage.writeRecord(dataStorage.findEntry(name),msg);
				((Vector)etalonMessages.get(name)).addElement(msg);
			}

			int resultOk=0;
			int resultLastOk=0;
			int resultWarning=0;
			int resultErrors=0;
			String resultCompareStr;

			// A channel that received no records has an empty etalon; an empty read then gives
			// code 0, and a non-empty read gives code 3.
			for(int i =0;i<channelsCount;i++)
			{
				String name="channel"+Integer.toString(i);
				result = dataStorage.readRecords(dataStorage.findEntry(name));
				etalon = (Vector)etalonMessages.get(name);
				resultCompareStr=compareMessageVectors(etalon, result);
				if(resultCompareStr.startsWith("0"))
					resultOk++;
				if(resultCompareStr.startsWith("1"))
					resultLastOk++;
				if(resultCompareStr.startsWith("2"))
					resultWarning++;
				if(resultCompareStr.startsWith("3"))
					resultErrors++;


			}
			// Only code 3 makes the overall mark -; warnings and partial matches still give +. The
			// count for each code is printed on the line after the report.
			if(resultErrors>0)
			{
				errorLevel="-";
			}
			else
				errorLevel="+";		
			report=errorLevel+" \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451 "+maxPacketsSize+" \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0421\u2026 \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 "+channelsCount+" \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 (\u0420\u00b1\u0420\u00b5\u0420\u00b7 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0)";
			System.out.println(report);
			System.out.println("    \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a\u0421\u2039 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 0:"+resultOk+" 1:"+resultLastOk+" 2:"+resultWarning+" 3:"+resultErrors);
			errorLevel.equals("-");
			dataStorage.release();

			//запись канал Большие размеры пакетов
			int maxChannels = 10;
			// Fifth scenario: 2500 random records of 10..254 bytes each, that is 25,000 to 635,000
			// payload bytes in one channel, while etalon also keeps every record in memory.
			System.gc();							
			deleteRecordStores();
			// Unlike the earlier write scenarios, this cache is made with the byte argument from
			// the start.
			dataStorage = new RecordStoreCache((byte) 0);
			etalonMessages = new Hashtable();
			entry=dataStorage.getOrCreateEntry("channel1");
			etalonMessages.put("channel1", new Vector());
			maxPacketsSize=2500;
			for(int i=0;i<(maxPacketsSize);i++)
			{
				CacheRecord msg;
				msg=new CacheRecord();

				msg.date=System.currentTimeMillis();
				msg.data=generateData(0x00);
				dataStorage.writeRecord(dataStorage.findEntry("channel1"),msg);
				((Vector)etalonMessages.get("channel1")).addElement(msg);

			}			

			// A read that returns only the newest records yields code 1, which is reported as +.
			result = dataStorage.readRecords(dataStorage.findEntry("channel1"));
			etalon = (Vector)etalonMessages.get("channel1");
			compareMsgRes = compareMessageVectors(etalon, result);

			errorLevel="";
			if(compareMsgRes.startsWith("3"))
				errorLevel="-";
			else if(compareMsgRes.startsWith("2"))
				errorLevel="?";
			else if(compareMsgRes.startsWith("0")||compareMsgRes.startsWith("1"))
				errorLevel="+";
			report=errorLevel+" \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a "+maxPacketsSize+" \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 \u0420\u0455\u0420\u0491\u0420\u0451\u0420\u0405 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb(\u0421\u0403 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5\u0420\u0458 \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0). \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f : "+compareMsgRes;
			System.out.println(report);
			dataStorage.release();

			
			
			//Correct length/channel
			int fixedLengths[][]={
		                {33,28,21,107,94,48,175,22,125,81,233,45,142,92,252,246,10,63,155,173,170,190,79,223,38,72,27,98,10,182,144,22,207,139,238,119,136,33,181,10,241,41,39,248,10,188,10,67,124,191},
		                {187,37,63,37,209,64,239,172,146,19,137,49,40,92,140,208,38,178,179,127,117,57,117,20,105,219,128,117,23,85,28,160,198,206,184,134,102,77,10,202,225,26,151,186,218,81,215,244,242,156},
   	            		{30,186,251,232,10,139,85,96,170,170,160,223,170,250,239,81,221,181,43,201,107,40,10,152,14,80,126,235,99,18,181,232,221,230,188,122,175,202,53,194,59,105,207,184,214,147,143,73,26,209},
		                {58,46,134,69,139,122,250,127,108,44,22,237,103,140,95,107,179,55,233,10,59,233,183,242,35,77,147,149,174,177,28,110,248,41,81,134,29,149,154,27,59,129,196,63,116,69,197,178,57,113},
		                {191,14,95,78,68,69,18,119,72,10,18,76,48,205,169,137,10,153,91,14,84,79,216,189,185,136,110,53,226,156,126,143,10,198,240,230,102,213,10,94,62,208,217,247,109,45,24,25,10,28},
		                {38,254,145,183,121,252,25,55,24,41,34,232,123,111,27,134,16,10,39,149,49,113,91,202,183,135,106,225,166,79,245,228,81,102,13,244,180,47,171,177,37,70,86,10,10,38,174,18,25,218},
		                {27,150,18,251,30,121,187,29,234,228,221,77,68,208,40,111,145,254,10,48,202,251,78,166,130,38,35,233,164,10,10,191,118,211,27,45,235,10,10,158,217,36,60,187,250,28,62,45,127,198},
    		    };
    		    // Each row gives the target channel (0..9) for the same position in the matching
    		    // row of fixedLengths. Together the rows replay fixed sequences of lengths and
    		    // channels. They use the same brace format that the random pass below prints when it
    		    // fails.
    		    int fixedChannels[][]={
			        	    {0,9,3,5,1,4,4,1,7,0,5,2,4,7,9,4,7,3,5,5,2,0,5,4,0,9,8,2,2,6,8,0,7,6,0,1,7,7,3,8,4,8,5,7,5,2,4,0,9,2},
				            {9,3,0,7,3,3,4,0,5,9,9,4,3,5,1,0,4,9,9,0,2,0,0,7,8,0,8,0,8,6,4,2,6,3,8,3,3,7,5,0,6,9,3,8,7,1,2,5,8,0},
				            {1,1,6,2,4,2,6,0,4,2,1,3,5,4,9,7,8,0,5,2,0,8,8,9,8,2,3,9,1,8,5,6,5,7,3,6,8,2,2,6,1,8,1,0,0,6,1,1,7,4},
				            {3,5,9,2,2,2,7,3,1,2,1,5,9,5,6,3,4,5,9,1,0,4,6,3,8,8,1,2,0,8,0,3,4,5,0,3,6,1,5,9,9,2,6,3,5,0,2,3,6,8},
				            {9,2,7,7,5,6,6,7,6,3,1,0,5,0,6,1,7,1,2,7,6,0,3,0,9,2,4,4,3,9,7,3,2,6,0,5,1,8,8,8,2,3,9,2,0,1,5,8,8,3},
				            {9,6,4,2,3,7,2,8,3,4,9,4,6,5,2,6,2,4,3,1,7,4,4,7,9,9,6,9,3,4,0,6,1,3,6,3,4,7,3,3,6,2,6,5,6,3,5,4,2,9},
				            {9,4,6,7,7,1,6,4,6,6,1,5,1,9,3,8,4,6,9,0,9,9,7,3,3,7,3,6,9,6,9,8,1,3,4,4,1,3,3,5,2,5,1,5,4,7,7,1,1,8},	    			    
			        		};

	            // Sixth scenario: replays each row of fixedLengths with the channel at the same
	            // position in fixedChannels. Every channel value must lie in 0..maxChannels-1, the
	            // channels created per row, and each channel row must be at least as long as its
	            // length row. A length of 0 would make generateData pick a random size instead of
	            // the listed one.
	            maxChannels = 10;
        		
     		    // Each row gets emptied stores and a new cache; ii appears in the failure line so
     		    // the failing row can be identified.
     		    for(int ii=0;ii<fixedLengths.length;ii++)
			    {
					System.gc();							
					deleteRecordStores();
					
					int rowLengths[] = fixedLengths[ii];
					int rowChannels[] = fixedChannels[ii];
			
					// Made with the byte argument, like the instances created after every write
					// below.
					dataStorage = new RecordStoreCache((byte) 0);
					etalonMessages = new Hashtable();
					entry=null;
					for(int j=0;j<maxChannels;j++)
					{
						String name="channel"+Integer.toString(j);
						entry=dataStorage.getOrCreateEntry(name);
						etalonMessages.put(name, new Vector());
					}
					for(int i=0;i<(rowLengths.length);i++)
					{
						CacheRecord msg;
						msg=new CacheRecord();
		
						msg.date=System.currentTimeMillis();
						msg.data = generateData(rowLengths[i]);
						
						// Each write goes to the channel listed at the same position, so the order
						// of records per channel is fixed by the tables; only the byte contents
						// vary between runs.
						int channel = rowChannels[i];
						String channelName = "channel"+Integer.toString(channel);
						dataStorage.writeRecord(dataStorage.findEntry(channelName),msg);
						((Vector)etalonMessages.get(channelName)).addElement(msg);
						// reopen the storage after every write
						dataStorage.release();
						// A new instance is created after every write, and the comparison that
						// follows reads the channel just written through that new instance.
						dataStorage = new RecordStoreCache((byte) 0);
						compareMsgRes = compareMessageVectors((Vector)etalonMessages.get(channelName),dataStorage.readRecords(dataStorage.findEntry(channelName)));
						// Both an empty read (2) and a mismatch (3) count as failures here, which
						// is stricter than the final summary, where only 3 counts.
						if(compareMsgRes.startsWith("3")||compareMsgRes.startsWith("2"))
						{
							System.out.println("error: \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u2021\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0421\u2026, \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0420\u0491\u0421\u2018\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0453 \u0420\u0457\u0420\u0455\u0421\u0403\u0420\u00bb\u0420\u00b5 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451"); 
						} 
					}			
		        	
					int channelsTested = 0;					
					int resultsOk = 0;
					int resultsLastOk = 0;
					int resultsWarning = 0;
					int resultsError = 0;
					// Final pass over all channels through the last instance created in the write
					// loop. Every channel's comparison string is printed, but the summary lines
					// appear only when some channel gave code 3.
					for(int i =0;i<maxChannels;i++)
					{
						String name="channel"+Integer.toString(i);
						result = dataStorage.readRecords(dataStorage.findEntry(name));
						etalon = (Vector)etalonMessages.get(name);
						compareMsgRes = compareMessageVectors(etalon, result);
						channelsTested++;
		
						if(compareMsgRes.startsWith("3"))
						{
							resultsError++;
						}
						else if(compareMsgRes.startsWith("2"))
						{
							resultsWarning++;
						}
						else 
						{
							if(compareMsgRes.startsWith("1"))
							{
								resultsLastOk++;
							}
							else if(compareMsgRes.startsWith("0"))
							{
								resultsOk++;
							}
						}
						System.out.println("channel"+Integer.toString(i)+", compare result "+ compareMsgRes);
					}
					// report holds only the mark here: + unless resultsError is positive.
					report = "+"; 
					if(resultsError>0)
					{
						report = "-";
					}
					if(report.startsWith("-"))
					{
						System.out.println(report+" (\u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u0491\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u201a\u0420\u00b5\u0421\u0403\u0421\u201a "+ii+") \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451 "+rowLengths.length+" \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 "+channelsTested+" \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 (\u0421\u0403 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5\u0420\u0458 \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0)");
						System.out.println("    \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a\u0421\u2039 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 0:"+resultsOk+" 1:"+resultsLastOk+" 2:"+resultsWarning+" 3:"+resultsError);
		
					}
			        // Releases the last instance made by the write loop; each earlier one was
			        // released before the next was made.
			        dataStorage.release();

				}
		        



		        //запись случайных пакетов, множество каналов
				maxPacketsSize = 50;
				// lengths and channels record the current pass and are overwritten on every pass;
				// each pass fills all maxPacketsSize slots, so no values from an earlier pass
				// remain.
				int lengths[]=new int[maxPacketsSize];
				int channels[]=new int[maxPacketsSize];
		        
				maxChannels = 10;
				// Seventh scenario: ten passes, each writing 50 random-size records to random
				// channels among ten. The written channel is compared after every write, without
				// reopening the cache.
				int passNum = 10;		        
		        for(int ii=0;ii<passNum;ii++)
		        {		        	
					System.gc();							
					deleteRecordStores();

			   
          			dataStorage = new RecordStoreCache((byte) 0);
					etalonMessages = new Hashtable();
					entry=null;
					for(int j=0;j<maxChannels;j++)
					{
						String name="channel"+Integer.toString(j);
						entry=dataStorage.getOrCreateEntry(name);
						etalonMessages.put(name, new Vector());
					}
					// Set by any failing comparison inside the write loop and checked after it to
					// print this pass's lengths and channels.
					boolean writeFailed = false;
					for(int i=0;i<(maxPacketsSize);i++)
					{
						CacheRecord msg;
						msg=new CacheRecord();
		
						msg.date=System.currentTimeMillis();
						msg.data=generateData(0x00);
						
						// The generated size is stored because generateData(0) picks it at random;
						// replaying the pass later needs the exact number.
						lengths[i]=msg.data.length;
						
						// The random channel and length are recorded so that a failing pass can be
						// printed and copied into fixedLengths and fixedChannels.
						int channel = random.nextInt(maxChannels);
						channels[i] = channel;
						
						String channelName = "channel"+Integer.toString(channel);
						dataStorage.writeRecord(dataStorage.findEntry(channelName),msg);
						((Vector)etalonMessages.get(channelName)).addElement(msg);
						
						// Reads through the same instance that wrote, unlike the replay scenario,
						// which reopens the cache first.
						compareMsgRes = compareMessageVectors((Vector)etalonMessages.get(channelName),dataStorage.readRecords(dataStorage.findEntry(channelName)));
						if(compareMsgRes.startsWith("3")||compareMsgRes.startsWith("2"))
						{
							System.out.println("error: \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u2021\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0421\u2026, \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0420\u0491\u0421\u2018\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0453 \u0420\u0457\u0420\u0455\u0421\u0403\u0420\u00bb\u0420\u00b5 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451"); 
							writeFailed = true;
						} 
					}			
					// Prints lengths and channels as brace lists, in the format used by the
					// fixedLengths and fixedChannels tables.
					if(writeFailed)
					{
						System.out.print("{");
						for(int i=0;i<lengths.length;i++)
						{
							System.out.print((i!=0?",":"") + lengths[i]);
						}
						System.out.println("}");
						System.out.print("{");
						for(int i=0;i<channels.length;i++)
						{
							System.out.print((i!=0?",":"") + channels[i]);
						}
						System.out.println("}");
					}
		        	
					int channelsTested = 0;					
					int resultsOk = 0;
					int resultsLastOk = 0;
					int resultsWarning = 0;
					int resultsError = 0;
					for(int i =0;i<maxChannels;i++)
					{
						String name="channel"+Integer.toString(i);
						result = dataStorage.readRecords(dataStorage.findEntry(name));
						etalon = (Vector)etalonMessages.get(name);
						compareMsgRes = compareMessageVectors(etalon, result);
						channelsTested++;
		
						if(compareMsgRes.startsWith("3"))
						{
							resultsError++;
						}
						else if(compareMsgRes.startsWith("2"))
						{
							resultsWarning++;
						}
						else
						{
							if(compareMsgRes.startsWith("1"))
							{
								resultsLastOk++;
							}
							else if(compareMsgRes.startsWith("0"))
							{
								resultsOk++;
							}
						}
					}
					// The mark is - only when some channel gave code 3; warnings do not count.
					report = "+"; 
					if(resultsError>0)
					{
						report = "-";
					}
					
					// On a failing pass the tables are printed again, then each channel's
					// comparison, then the summary. A pass with writeFailed set that also ends
					// with code 3 therefore prints the tables twice.
					if(resultsError>0)
					{
						System.out.print("{");
						for(int i=0;i<lengths.length;i++)
						{
							System.out.print((i!=0?",":"") + lengths[i]);
						}
						System.out.println("}");
						System.out.print("{");
						for(int i=0;i<channels.length;i++)
						{
							System.out.print((i!=0?",":"") + channels[i]);
						}
						System.out.println("}");
						for(int i =0;i<maxChannels;i++)
						{
							String name="channel"+Integer.toString(i);
							result = dataStorage.readRecords(dataStorage.findEntry(name));
							etalon = (Vector)etalonMessages.get(name);
							compareMsgRes = compareMessageVectors(etalon, result);
							System.out.println("channel"+Integer.toString(i)+", compare result "+ compareMsgRes);
						}
						System.out.println(report+" \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451 "+maxPacketsSize+" \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0421\u2026 \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0406 "+channelsTested+" \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 (\u0421\u0403 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5\u0420\u0458 \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0)");
						System.out.println("    \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a\u0421\u2039 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 0:"+resultsOk+" 1:"+resultsLastOk+" 2:"+resultsWarning+" 3:"+resultsError);
		
					}
			        dataStorage.release();
		        }
				//проверка сразу после записи  

				System.out.println("\u0420\u045f\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 1 \u0420\u0405\u0420\u00b0 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0421\u2026 \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0421\u2026 \u0420\u00b7\u0420\u00b0\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u20ac\u0420\u00b5\u0420\u0405\u0420\u00b0");

				// Eighth scenario, the stress loop: counts the finished cycles and shows the count
				// on the form.
				int cntStress = 0;

		        // Both items are appended to the form built by startApp and relabelled from this
		        // test thread, one after every cycle and one on every operation.
		        Item cyclesItem = new StringItem("","cycles");
		        Item operationsItem = new StringItem("","operatoins");		              
		        form.append(cyclesItem);
		        form.append(operationsItem);

		        int operation;
				// Ten cycles, each with emptied stores, a new cache and empty expected vectors.
				for(int ii=0;ii<10;ii++)
				{
					deleteRecordStores();
					dataStorage = new RecordStoreCache((byte) 0);
					etalonMessages = new Hashtable();
					
					String name; 
					// Expected vectors are made for channel0..channel10, eleven names, which
					// covers every name the operations below can produce.
					for(int i=0;i<=10;i++)
					{
						name = "channel"+Integer.toString(i);
						etalonMessages.put(name, new Vector());
					}
					// 10,000 random operations per cycle; the index of the current operation is
					// shown in operationsItem.
					for(int i=0;i<10000;i++)
					{
				        operationsItem.setLabel(Integer.toString(i));
					    operation = random.nextInt(1000);
					    entry=null;
					    // nextInt(9) gives 0..8, so the operations only ever touch
					    // channel0..channel8.
					    int channelNumber = random.nextInt(9);
					    String channelName = "channel"+Integer.toString(channelNumber);

						// operation is 0..999. Values 0..4 (0.5%) remove the entry, 5..14 (1%) free its
						// blocks, and the rest write a record.
						if(operation<5)
						{
							// Removal acts only when the entry exists, and then the expected
							// vector is emptied as well, so a later matching read of this channel
							// must start from nothing.
							entry = dataStorage.findEntry(channelName);
							if(entry!=null)
							{
								dataStorage.removeEntry(entry);
								((Vector)etalonMessages.get(channelName)).removeAllElements();
							}
						}
					    else if(operation<15)
				        {
				        	// Same bookkeeping as removal: the expected vector is emptied only if
				        	// the entry was found.
				        	entry = dataStorage.findEntry(channelName);
							if(entry!=null)
							{
								dataStorage.freeBlocks(entry);
								((Vector)etalonMessages.get(channelName)).removeAllElements();
							}
					    }
					    else
					    {
							byte[] data = null;
							// getOrCreateEntry comes first because a removal may have deleted the
							// entry; the write then fetches it again through findEntry.
							entry = dataStorage.getOrCreateEntry(channelName);
							CacheRecord msg;
							msg=new CacheRecord();
							msg.date=System.currentTimeMillis();
							msg.data=generateData(0x00);
							dataStorage.writeRecord(dataStorage.findEntry(channelName), msg);							

							((Vector)etalonMessages.get(channelName)).addElement(msg);
							// Checked right after each write, on the same instance; code 2 prints
							// an extra prefix before the same error line used for code 3.
							compareMsgRes = compareMessageVectors((Vector)etalonMessages.get(channelName),dataStorage.readRecords(dataStorage.findEntry(channelName)));
							if(compareMsgRes.startsWith("3")||compareMsgRes.startsWith("2"))
							{
								if(compareMsgRes.startsWith("2"))
									System.out.print("\u0420\u0405\u0420\u00b5\u0420\u0454\u0421\u0402\u0420\u0451\u0421\u201a\u0420\u0451\u0421\u2021\u0420\u00b5\u0421\u0403\u0420\u0454\u0420\u00b0\u0421\u040f ");
								System.out.println("error: \u0420\u0455\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0421\u2021\u0421\u201a\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0405\u0421\u2039\u0421\u2026, \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0420\u0491\u0421\u2018\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0403\u0421\u0402\u0420\u00b0\u0420\u00b7\u0421\u0453 \u0420\u0457\u0420\u0455\u0421\u0403\u0420\u00bb\u0420\u00b5 \u0420\u00b7\u0420\u00b0\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0451"); 
							} 					            
					    }
					}

					int resultsOk = 0;
					int resultsLastOk = 0;
					int resultsWarning = 0;
					int resultsError = 0;
					// Channels with no entry, either never written or removed last, are skipped,
					// so their expected vectors are not compared; channel9 is never written in
					// this loop.
					for(int i =0;i<10;i++)
					{
						name="channel"+Integer.toString(i);
						entry = dataStorage.findEntry(name);
						
						if(entry != null)
						{
							result = dataStorage.readRecords(entry);						
							etalon = (Vector)etalonMessages.get(name);
							compareMsgRes = compareMessageVectors(etalon, result);
		
							if(compareMsgRes.startsWith("3"))
							{
								resultsError++;
							}
							else if(compareMsgRes.startsWith("2"))
							{
								resultsWarning++;
							}
							else
							{
								if(compareMsgRes.startsWith("1"))
								{
									resultsLastOk++;
								}
								else if(compareMsgRes.startsWith("0"))
								{
									resultsOk++;
								}
							}
						}
										
					}

					report = "+"; 
					if(resultsError>0)
					{
						report = "-";
					}
					// Taken when some channel gave code 3; every channel0..channel9 is then read
					// and printed before the summary.
					if(report == "-")
					{
						for(int i =0;i<10;i++)
						{
							name="channel"+Integer.toString(i);
							result = dataStorage.readRecords(dataStorage.findEntry(name));
							etalon = (Vector)etalonMessages.get(name);
							compareMsgRes = compareMessageVectors(etalon, result);
							System.out.println("channel"+Integer.toString(i)+", compare result "+ compareMsgRes);
						}
						
						System.out.println(report+" \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 "+10000+" \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0421\u2026 \u0420\u0455\u0420\u0457\u0420\u00b5\u0421\u0402\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u2116 \u0420\u0406 "+10+" \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 (\u0421\u0403 \u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0454\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5\u0420\u0458 \u0420\u00b1\u0421\u0453\u0421\u201e\u0421\u201e\u0420\u00b5\u0421\u0402\u0420\u00b0)");
						System.out.println("    \u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00bb\u0421\u040a\u0421\u201a\u0420\u00b0\u0421\u201a\u0421\u2039 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0454\u0420\u00b0\u0420\u0405\u0420\u00b0\u0420\u00bb\u0420\u0455\u0420\u0406 0:"+resultsOk+" 1:"+resultsLastOk+" 2:"+resultsWarning+" 3:"+resultsError);

					}
			        dataStorage.release();
					// Counts completed cycles and shows the total on the form.
					cntStress++;
					cyclesItem.setLabel(Integer.toString(cntStress));
				}
				System.out.println("\u0420\u045f\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b0 \u0421\u0403\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0420\u2116\u0420\u0405\u0421\u2039\u0421\u2026 \u0420\u0455\u0420\u0457\u0420\u00b5\u0421\u0402\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f\u0421\u2026 \u0420\u00b7\u0420\u00b0\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u20ac\u0420\u00b5\u0420\u0405\u0420\u00b0");
		}
		catch(Throwable t)
		{
			// Catching Throwable rather than Exception means errors such as OutOfMemoryError in
			// the large scenarios are reported too; both the stack trace and the message are
			// printed.
			System.out.println("!!!");
			t.printStackTrace();
			System.out.println(t);
		}
		System.out.println("end");
	}
	
	private void showDisplayable(Displayable d) 
    {
        // Display.getDisplay needs this MIDlet instance; setCurrent changes which screen is shown.
        Display.getDisplay(this).setCurrent(d);
    }
	
	public void commandAction(Command c, Displayable s) 
    {
        // Only the Exit command issued on the form is handled; any other command or screen is
        // ignored.
        if (s == form && c == exitCommand) 
        {
            showDisplayable(null);
            // destroyApp is called directly because notifyDestroyed does not call it;
            // notifyDestroyed then tells the application manager that the MIDlet has entered the
            // destroyed state.
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }

	/**
	 * Set by pauseApp; startApp clears it at the end of every call.
	 */
	private boolean paused = false;

    /**
     * The tests run on a thread of their own, so startApp returns at once and the form and its
     * Exit command work while they execute. The paused flag makes a resume after pauseApp skip
     * both the form setup and a second test run.
     */
    public void startApp()
    {
        if (!paused)
        {
            // The form and command are built only once, so a later startApp does not add a second
            // Exit command.
            if (form == null)
            {
                form = new Form("RMS Test", new Item[0]);
                if (exitCommand == null)
                    exitCommand = new Command("Exit", Command.EXIT, 0);
                form.addCommand(exitCommand);
                form.setCommandListener(this);
            }
            this.showDisplayable(form);        
            // Started after showDisplayable, so the form already exists when runTests appends to
            // it.
            new Thread() { public void run() { runTests(); } }.start();
        }
        // Cleared on every call, so the next startApp that follows without a pauseApp in between
        // is treated as a fresh start and begins another test run.
        this.paused = false;        
    }
    
    public void pauseApp()
    {
        // Only records the pause; the test thread keeps running.
        this.paused = true;
    }
    
    public void destroyApp(boolean unconditional)
    {
    }
    public CycledMultiChannelDataStoreTest()    
    {
    	new Device();
    }

    
    
    
}
