/*
 * Runs a timed key-hitting game on a phone canvas. One of the twelve keys is lit; pressing it
 * raises the level and moves the light, and a wrong key lowers the level. When the clock runs out,
 * the peak level is ranked into a best-of-ten list for that game length. main is the loop that
 * counts the clock and repaints, keyPressed changes the shared static state, and paint draws the
 * menu, the game grid or the online-score screen, as state selects. Posting a score and fetching
 * the top ten go through request, which sets requestType and resultCode for the network thread it
 * starts, while postScore and fetchScores do the HTTP exchanges.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements CommandListener
{
	// the phone keys, drawn as a 3x4 grid
	public static final String KEYS = "123456789*0#";

	/**
	 * The volatile fields are read and written by the game loop, the key handler and the network
	 * thread.
	 */
	public static volatile boolean paused = false;
	public static volatile boolean running = true;
	public static boolean supported = false;
	public static volatile int requestType = 0;
	public static volatile int resultCode = 0;
	/**
	 * prefs[0] cycles through 30, 60 and 90, and the best list shown is shortTables[prefs[0] / 30
	 * - 1].
	 */
	public static int [] prefs = { 60 };	// game length in seconds

	public static int state;	// 0 menu, 1 game, 2 online scores
	public static int level, maxLevel, time, secondsLeft, lit, lastRequest, background, width, height, y;
	public static int count;
	public static int [] totalCount, scores;
	public static String [] topNicks, dates;
	public static String winnerNick, url;
	public static int [] stateData = new int[2];	// level and peak of the last game
	public static short [][] shortTables = new short[12][];	// best peaks, one list a game length

	public static Hashtable params = new Hashtable();
	public static Random random = new Random();
	public static TextBox nickBox;
	public static Display display;

	public GameCanvas(int state)
	{
		GameCanvas.state = state;
	}

	public void configure(int w, int h)
	{
		// A negative size means the canvas's own width or height is used.
		width = w < 0 ? getWidth() : w;
		height = h < 0 ? getHeight() : h;
	}

	public void init()
	{
		nickBox = new TextBox("Nickname", "", 16, TextField.ANY);
		nickBox.addCommand(new Command("OK", Command.OK, 1));
		nickBox.setCommandListener(this);
	}

	public void setDisplay(Display d)
	{
		display = d;
	}

	public static boolean isSupported(MIDlet m)
	{
		url = m.getAppProperty("Score-URL");
		return url != null;
	}

	public void prepare(int background)
	{
		GameCanvas.background = background;
		midlet.readIntArray("State", stateData, 0, stateData.length);
		short [] a = midlet.readShortArray("Tables", null, 0, 2);

		// each table: its length, then its values
		for (int i = 0, p = 0; a != null && i < 12; i++)
		{
			// For example, a stored 0, 2, 7, 4 makes table 0 an empty array and table 1 {7, 4}.
			short [] t = shortTables[i] = new short[a[p++]];
			for (int j = 0; j < t.length; j++)
				t[j] = a[p++];
		}
	}

	public void main()
	{
		time = prefs[0];
		// ms holds the part of a second that has passed but not yet been counted.
		long last = System.currentTimeMillis(), ms = 0;

		while (running)
		{
			long now = System.currentTimeMillis();

			// the clock runs only while a game is on and not paused
			if (state == 1 && !paused && (ms += now - last) >= 1000)
			{
				// Subtracting instead of zeroing keeps the remainder, so a 1100 ms gap counts one
				// second and carries 100 ms.
				ms -= 1000;
				if (--secondsLeft <= 0)
				{
					state = 0;
					ms = 0;
					stateData[0] = level;
					stateData[1] = maxLevel;

					// insert the peak into this length's best list, highest first, at most 10
					int k = time / 30 - 1, j = 0;
					// k is 0, 1 or 2 for games of 30, 60 or 90 seconds.
					short [] o = shortTables[k];
					int n = o == null ? 0 : o.length;
					short [] t = new short[n < 10 ? n + 1 : 10];
					// Once the peak is placed, j trails i, so the peak goes in only once: before
					// the first lower entry, after any equal ones, or at the end if the list has
					// room, and a full list drops its last entry. With o = {5, 3, 3, 2, 2, 2, 1,
					// 1, 1, 1} and a peak of 3, t becomes {5, 3, 3, 3, 2, 2, 2, 1, 1, 1}; with o
					// null, t is {peak}.
					for (int i = 0; i < t.length; i++)
						t[i] = i == j && (j == n || o[j] < maxLevel) ? (short) maxLevel : o[j++];
					shortTables[k] = t;
				}
			}
			// last is updated on every pass, so time spent in the menu or paused never counts
			// toward the game clock.
			last = now;
			repaint();

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void keyPressed(int keyCode)
	{
		// Key codes not found in KEYS, such as negative codes, give -1 and are ignored during
		// play.
		int k = KEYS.indexOf((char) keyCode);

		if (state == 1)
		{
			if (k == lit)
			{
				if (++level > maxLevel)
					maxLevel = level;
				// Adding 1 to 11 modulo 12 always moves the light to a different key.
				lit = (lit + 1 + random.nextInt(11)) % 12;
			}
			else if (k >= 0 && level > 1)
				level--;
		}
		else if (state == 2)
		{
			// leaving while waiting cancels the request
			if (resultCode == 1)
				requestType = -1;
			// Any key leaves the score screen.
			state = 0;
		}
		else if (k == 0)
		{
			// k is the index into KEYS, so index 0 is key '1' and index 10 is key '0'.
			level = maxLevel = 1;
			secondsLeft = time;
			lit = random.nextInt(12);
			state = 1;
		}
		else if (k == 1)
		{
			// Cycles 30 to 60 to 90 and back to 30, and stores the new value at once.
			prefs[0] = time = prefs[0] % 90 + 30;
			midlet.writeIntArray("Prefs", prefs, 0, prefs.length);
		}
		else if (k == 2 && supported)
			display.setCurrent(nickBox);
		else if (k == 3 && supported)
			request(2);
		else if (k == 10)
			running = false;

		repaint();
	}

	public void commandAction(Command c, Displayable d)
	{
		winnerNick = nickBox.getString();
		display.setCurrent(this);
		// Any command from the nickname box posts the score under the typed name.
		request(1);
	}

	// midlet.run serves the request on the network thread
	public static void request(int type)
	{
		// resultCode 1 marks a request as waiting, which both paint and keyPressed check;
		// lastRequest keeps 1 for a post or 2 for a fetch so paint can show the right result.
		resultCode = 1;
		requestType = lastRequest = type;
		state = 2;
		// A new thread is started only while tnet is null.
		if (midlet.tnet == null)
			(midlet.tnet = new Thread((Runnable) midlet.instance)).start();
	}

	public void paint(Graphics g)
	{
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		y = 0;

		if (state == 1)
		{
			line(g, "Level " + level + "  Time " + secondsLeft);
			// The grid fills the space below the header, with cell i at column i % 3 and row i /
			// 3, inset by one pixel. On a screen 240 wide, w is 80 and key '5' (i = 4) starts at x
			// = 81.
			int w = width / 3, h = (height - y) / 4;
			for (int i = 0; i < 12; i++)
			{
				g.setColor(i == lit ? 0xffff00 : 0x000080);
				g.fillRect(i % 3 * w + 1, y + i / 3 * h + 1, w - 2, h - 2);
				g.setColor(i == lit ? 0 : 0xffffff);
				g.drawChar(KEYS.charAt(i), i % 3 * w + w / 2, y + i / 3 * h + h / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (state == 2)
		{
			if (resultCode == 1)
				line(g, "Please wait");
			else if (resultCode < 0)
				line(g, "Failed: " + resultCode);
			else if (lastRequest == 1)
				line(g, "Score sent");
			else
			{
				for (int i = 0; i < scores.length; i++)
					line(g, (i + 1) + ". " + topNicks[i] + " " + scores[i] + " " + dates[i] + " (" + totalCount[i] + ")");
				line(g, count + " scores");
			}
		}
		else
		{
			line(g, "1 Play");
			line(g, "2 Length " + prefs[0] + " s");
			if (supported)
			{
				line(g, "3 Post score");
				line(g, "4 Top ten");
			}
			line(g, "0 Exit");
			line(g, "Last level " + stateData[0] + ", peak " + stateData[1]);
			short [] t = shortTables[prefs[0] / 30 - 1];
			for (int i = 0; t != null && i < t.length; i++)
				line(g, (i + 1) + ". " + t[i]);
		}
	}

	public static void line(Graphics g, String s)
	{
		g.drawString(s, 2, y, Graphics.TOP | Graphics.LEFT);
		// paint resets y to 0, so successive line calls stack downward from the top.
		y += g.getFont().getHeight();
	}

	public static void setParam(String name, String value)
	{
		params.put(name, value);
	}

	// 0 when the server stored the score, else -1
	public static int postScore(int score, int time, int level, String comment)
	{
		if (comment != null)
			setParam("comment", comment);
		// An exception or any non-200 answer leaves the result at -1.
		int r = -1;

		try
		{
			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			DataOutputStream o = c.openDataOutputStream();
			o.writeInt(score);
			o.writeInt(time);
			o.writeInt(level);
			// The body is score, time, level and the parameter count, then each name and value as
			// UTF; parameters stay in params for later posts.
			o.writeInt(params.size());
			for (Enumeration e = params.keys(); e.hasMoreElements(); )
			{
				String k = (String) e.nextElement();
				o.writeUTF(k);
				o.writeUTF((String) params.get(k));
			}
			o.close();
			if (c.getResponseCode() == 200)
				r = 0;
			c.close();
		}
		catch (Exception e)
		{
		}
		return r;
	}

	// the answer on 200, else null
	public static DataInputStream fetchScores(int start, int count, int time)
	{
		try
		{
			HttpConnection c = (HttpConnection) Connector.open(url + "?start=" + start + "&count=" + count + "&time=" + time);
			if (c.getResponseCode() == 200)
				return c.openDataInputStream();
			c.close();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public void onPause()
	{
		paused = true;
	}

	public static void saveState(int [] data, int offset, boolean tables)
	{
		midlet.writeIntArray("State", data, offset, data.length);
		if (tables)
			midlet.saveShortTables("Tables");
	}

	public static void release()
	{
		running = false;
	}
}
