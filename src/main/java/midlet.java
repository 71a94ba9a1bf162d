/*
 * Runs the game: shows a GameCanvas, drives its main loop on a worker thread and keeps arrays in
 * RMS record stores. The object is a Runnable with two roles. The first run() call loads prefs,
 * runs the game until it returns, then shuts down. Any later run() call polls
 * GameCanvas.requestType to post or fetch scores. Work flows through GameCanvas statics:
 * requestType selects a request, resultCode reports the outcome, and destroyApp writes 255 to stop
 * polling. Each record store helper keeps a single record, id 1, holding a count followed by
 * values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet implements Runnable
{
	public static boolean ready = false;
	public static boolean active = false;
	public static boolean dirty = false;

	public static int [] values;
	public static Image [] images;

	public static int styleCounter;
	public static int [] style;
	public static int temp;
	public static char[] chars;
	public static String[] texts;
	public static int index;
	public static int lastIndex = -1;
	public static int Mode = 0;
	public static byte [] buffer;
	public static InputStream input = null;
	public static MIDlet instance;

	/**
	 * PNG signature followed by the IHDR chunk header, with the width and height bytes left zero
	 * in this template.
	 */
	public static final byte [] pngHeader = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10,
									0, 0, 0, 13, 'I', 'H', 'D', 'R',
									0, 0, 0, 0,	// width
									0, 0, 0, 0,	// height
									8, 3, 0, 0, 0 };
	/**
	 * IEND chunk: zero length, type, then its CRC bytes.
	 */
	public static final byte [] pngIendChunk = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82 };
	/**
	 * tRNS chunk with a one-byte payload, followed by its CRC bytes.
	 */
	public static final byte [] pngTrnsChunk = { 0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 64, (byte) 0xe6, (byte) 0xd8, 0x66 };

	public static GameCanvas screen;

	public static Thread thread = null;
	public static Thread tnet = null;
	public static boolean started = false;

	public static Display display;

	public midlet()
	{
		screen = new GameCanvas(0);

		screen.configure(-1, -1);
		screen.init();

		instance = this;

		styleCounter = 0;
		style = new int[1260];
		temp = 0;
		texts = new String[24];
		index = 0;

		display = Display.getDisplay (this);
		screen.setDisplay(display);
	}

	public final void startApp()
	{
		display.setCurrent(screen);
		GameCanvas.paused = false;

		// The worker thread is created only once, so resuming after a pause only clears the paused
		// flag.
		if(thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}


	public final void run()
	{
		// a second run on this object serves the network requests
		if (started)
		{
			processRequests();

			tnet = null;

			return;
		}

		started = true;

		GameCanvas.supported = false;

		GameCanvas.supported = GameCanvas.isSupported(this);

		screen.prepare(255);
		// minSize is compared against available bytes, so a prefs record shorter than prefs.length
		// bytes is ignored and the defaults stay.
		readIntArray("Prefs", GameCanvas.prefs, 0, GameCanvas.prefs.length);

		// Blocks until the game ends; destroyApp then sets requestType to 255, which also ends any
		// running request loop.
		screen.main();

		System.gc();
		destroyApp(true);
		notifyDestroyed();
	}


	/**
	 * Request codes: -1 cancels and sets resultCode -3; 1 posts a score, giving 3 or -2; 2 fetches
	 * the top ten, giving 3, -1 on a parse error or -2 with no stream. Other codes just yield,
	 * which busy-waits until 255 arrives.
	 */
	public final void processRequests()
	{
		Connection httpc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;

		do
		{
			switch (GameCanvas.requestType)
			{
				case -1:
					if (dos != null) try { dos.close(); } catch (IOException ex) { }
					if (dis != null) try { dis.close(); } catch (IOException ex) { }
					if (httpc != null) try { httpc.close(); } catch (IOException ex) { }

					GameCanvas.resultCode = -3;
					GameCanvas.requestType = 0;
					break;

				case 1:
					GameCanvas.setParam("nickname", GameCanvas.winnerNick);

					// The score is sent scaled by 50 and divided back on fetch, so maxLevel 4 is
					// posted as 200 and read back as 4.
					if (GameCanvas.postScore(GameCanvas.maxLevel*50, GameCanvas.time, GameCanvas.level, null)<0)
						GameCanvas.resultCode = -2;
					else
						GameCanvas.resultCode = 3;

					if (dos != null) try { dos.close(); } catch (IOException ex) { }
					if (dis != null) try { dis.close(); } catch (IOException ex) { }
					if (httpc != null) try { httpc.close(); } catch (IOException ex) { }

					// a 255 set by destroyApp meanwhile stays, so the loop ends
					if (GameCanvas.requestType != 255)
						GameCanvas.requestType = 0;
					break;

				case 2:
					// Holds 1 while the fetch runs, then becomes 3, -1 or -2.
					GameCanvas.resultCode = 1;

					dis = GameCanvas.fetchScores(0, 10, GameCanvas.time);	// get top ten

					if (dis != null)
					{
						try
						{
							// Response layout: a string, an int, the count, an int, then n
							// followed by n rows of int, string, int, string; the unlabelled
							// fields are read only to skip them.
							dis.readUTF();
							dis.readInt();
							GameCanvas.count = dis.readInt();

							dis.readInt();
							int n = dis.readInt();

							GameCanvas.totalCount = new int[n];
							GameCanvas.scores = new int[n];
							GameCanvas.topNicks = new String[n];
							GameCanvas.dates = new String[n];

							for (int i=0; i<n; i++)
							{
								GameCanvas.totalCount[i] = dis.readInt();
								GameCanvas.dates[i] = dis.readUTF();
								GameCanvas.scores[i] = dis.readInt()/50;
								GameCanvas.topNicks[i] = dis.readUTF();
							}

							GameCanvas.resultCode = 3;
						}
						catch (Exception e)
						{
							GameCanvas.resultCode = -1;
						}
					}
					else
						GameCanvas.resultCode = -2;

					if (dos != null) try { dos.close(); } catch (IOException ex) { }
					if (dis != null) try { dis.close(); } catch (IOException ex) { }
					if (httpc != null) try { httpc.close(); } catch (IOException ex) { }

					// a 255 set by destroyApp meanwhile stays, so the loop ends
					if (GameCanvas.requestType != 255)
						GameCanvas.requestType = 0;
					break;

				default:
					Thread.yield();
					break;
			}
		}
		while (GameCanvas.requestType != 255);
	}


	public final void pauseApp()
	{
		if(screen != null)  screen.onPause();
	}

	public final void destroyApp(boolean unconditional)
	{
		// Set first so the request loop stops after finishing its current request.
		GameCanvas.requestType = 255;

		display.setCurrent(null);

		if (screen!=null)  GameCanvas.saveState(GameCanvas.stateData, 0, true);
		System.gc();

		GameCanvas.release();

		notifyDestroyed();
	}

	/**
	 * If the record holds at least minSize bytes, reads a count sz and fills indices offset to
	 * sz-1, allocating arr only when it is null. Any exception, such as no record 1 in a freshly
	 * created store, returns arr as passed, possibly partly filled.
	 */
	public static short [] readShortArray(String name, short [] arr, int offset, int minSize)
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(name, true);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

			if (dis.available() >= minSize)
			{
				int sz = dis.readShort();

				if (arr == null)
					arr = new short[sz];

				for (int i = offset; i < sz; i++)
					arr[i] = dis.readShort();
			}

			dis = null;
		}

		catch (Exception e)
		{
		}

		try
		{
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception e)
		{
		}

		return arr;
	}

	/**
	 * Same as readShortArray with ints: writeIntArray(name, a, 2, 5) stores 5 then a[2..4], and
	 * reading with offset 2 refills just those three entries.
	 */
	public static int [] readIntArray(String name, int [] arr, int offset, int minSize)
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(name, true);

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

			if (dis.available() >= minSize)
			{
				int sz = dis.readInt();

				if (arr == null)
					arr = new int[sz];

				for (int i = offset; i < sz; i++)
					arr[i] = dis.readInt();
			}

			dis = null;
		}

		catch (Exception e)
		{
		}

		try
		{
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception e)
		{
		}

		return arr;
	}

	public static void writeIntArray(String name, int [] arr, int offset, int size)
	{
		try
		{
			// The store is deleted first so the record is rebuilt from scratch; a failure, such as
			// the store not existing yet, is ignored.
			RecordStore.deleteRecordStore(name);
		}

		catch (Exception e)
		{
		}

		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(name, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(size);

			for (int i = offset; i < size; i++)
				dos.writeInt(arr[i]);

			byte [] buf = bos.toByteArray();
			dos = null;
			bos = null;

			try
			{
				// setRecord throws on a newly created store, so the fallback adds the record,
				// which RMS numbers 1 as the store's first record.
				rs.setRecord(1, buf, 0, buf.length);
			}
			catch (InvalidRecordIDException e)
			{
				rs.addRecord(buf, 0, buf.length);
			}
		}

		catch (Exception e)
		{
		}

		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception e)
		{
		}
	}


	public static void saveShortTables(String recordName) {
		RecordStore rs = null;

		// totallen counts every short after the header: one length field per table plus all
		// values. With tables of lengths 3 and 5 and the rest null, it is 20, and the record is 42
		// bytes.
		int totallen=12;
		for (int i=0;i<12;i++) {
			if (GameCanvas.shortTables[i]==null) continue;
			totallen+=GameCanvas.shortTables[i].length;
		}


		try {
			RecordStore.deleteRecordStore(recordName);
		}

		catch (Exception e) {
		}

		try {

			rs = RecordStore.openRecordStore(recordName, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeShort(totallen);

			// each table: its length, then its values; a missing table is stored as length 0
			for (int i = 0; i < 12; i++) {
				if (GameCanvas.shortTables[i] != null) {
					dos.writeShort(GameCanvas.shortTables[i].length);
					for (int j=0;j<GameCanvas.shortTables[i].length;j++)
						dos.writeShort(GameCanvas.shortTables[i][j]);
				}
				else {
					dos.writeShort(0);
				}
			}

			byte [] buf = bos.toByteArray();


			bos=null;
			dos=null;

			try {
				rs.setRecord(1, buf, 0, buf.length);
			}
			catch (InvalidRecordIDException e) {
				rs.addRecord(buf, 0, buf.length);
			}

		}
		catch (Exception e) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception e) {
		}
	}

}
