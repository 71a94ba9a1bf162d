/*
 * Checks play, the length setting, pausing, posting and fetching scores, and saving on exit by
 * calling the canvas's key and command handlers directly and watching GameCanvas's static fields.
 * A score server runs as a separate JVM on the port taken from the Score-URL. State carries over
 * from test to test: t2 seeds the 60-second list, t5 fills the server, t6 kills it, and t7 takes
 * over its port.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.LocalDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The real MIDlet, started once in MicroEmulator's headless host and driven by its keys; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	static Process server;

	@BeforeClass
	public static void start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "midlet" });
		// time stays 0 until main copies prefs into it, so this waits for the game loop to start.
		while (GameCanvas.time == 0)
			Thread.sleep(10);
		int port = new URL(GameCanvas.url).getPort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
		// Tries to connect every 100 ms, and the assert fails the setup once 20 seconds have
		// passed.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100))
			try (Socket s = new Socket("localhost", port))
			{
				break;
			}
			catch (Exception e)
			{
				assertTrue(System.currentTimeMillis() < end);
			}
	}

	@AfterClass
	public static void stop()
	{
		server.destroy();
	}

	static void press(int... keys)
	{
		for (int k : keys)
			midlet.screen.keyPressed(k);
	}

	static void pressLit()
	{
		// The lit key's character is passed as the key code, and keyPressed maps it back through
		// KEYS.indexOf.
		press(GameCanvas.KEYS.charAt(GameCanvas.lit));
	}

	// lets the clock of the running game run out
	static void endGame() throws Exception
	{
		// With one second left, the loop's next whole second ends the game and returns state to 0.
		GameCanvas.secondsLeft = 1;
		while (GameCanvas.state == 1)
			Thread.sleep(20);
	}

	// plays up to level peak, then ends the game
	static void play(int peak) throws Exception
	{
		press('1');
		// Each press of the lit key adds exactly one level, so the loop stops at the peak.
		while (GameCanvas.level < peak)
			pressLit();
		endGame();
	}

	static int waitResult() throws Exception
	{
		while (GameCanvas.resultCode == 1)
			Thread.sleep(20);
		return GameCanvas.resultCode;
	}

	// menu key 3, the nickname, OK; then back to the menu
	static int post(String nick) throws Exception
	{
		// Key '3' is index 2, which opens the nickname box; after OK the canvas comes back while
		// the request runs, and '5' then leaves the score screen.
		press('3');
		while (midlet.display.getCurrent() != GameCanvas.nickBox)
			Thread.sleep(10);
		GameCanvas.nickBox.setString(nick);
		midlet.screen.commandAction(null, GameCanvas.nickBox);
		while (midlet.display.getCurrent() != midlet.screen)
			Thread.sleep(10);
		int r = waitResult();
		press('5');
		return r;
	}

	@Test
	public void t1Launch() throws Exception
	{
		assertSame(midlet.screen, midlet.display.getCurrent());
		assertTrue(midlet.thread.isAlive());
		assertEquals(60, GameCanvas.time);
	}

	@Test(timeout = 10000)
	public void t2Play() throws Exception
	{
		// This is the list for 60 seconds (60 / 30 - 1 = 1), already full. A peak of 3 goes after
		// the existing 3s, and the last 1 is dropped.
		GameCanvas.shortTables[1] = new short[] { 5, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
		press('1');
		assertEquals(1, GameCanvas.level);
		pressLit();
		pressLit();
		assertEquals(3, GameCanvas.level);
		// The key after the lit one is always wrong. -5 is not in KEYS, so it changes nothing and
		// the level drops only once.
		char wrong = GameCanvas.KEYS.charAt((GameCanvas.lit + 1) % 12);
		press(wrong, -5);
		assertEquals(2, GameCanvas.level);
		press(wrong, wrong);
		// Two more wrong keys take the level from 2 to 1, and the second press is ignored because
		// the level never goes below 1.
		assertEquals(1, GameCanvas.level);
		assertEquals(3, GameCanvas.maxLevel);
		endGame();
		assertArrayEquals(new int[] { 1, 3 }, GameCanvas.stateData);
		assertArrayEquals(new short[] { 5, 3, 3, 3, 2, 2, 2, 1, 1, 1 }, GameCanvas.shortTables[1]);
	}

	@Test
	public void t3Length()
	{
		press('2');
		assertEquals(90, GameCanvas.time);
		assertEquals(90, midlet.readIntArray("Prefs", null, 0, 1)[0]);
		// From 90, two presses step through 30 back to 60.
		press('2', '2');
		assertEquals(60, midlet.readIntArray("Prefs", GameCanvas.prefs, 0, 1)[0]);
		assertEquals(60, GameCanvas.time);
	}

	@Test(timeout = 10000)
	public void t4Pause() throws Exception
	{
		press('1');
		midlet game = (midlet) midlet.instance;
		game.pauseApp();
		Thread.sleep(200);
		int left = GameCanvas.secondsLeft;
		Thread.sleep(1500);
		// While paused, secondsLeft must hold; after startApp it must fall again.
		assertEquals(left, GameCanvas.secondsLeft);
		game.startApp();
		Thread.sleep(1500);
		assertTrue(GameCanvas.secondsLeft < left);
		play(1);
	}

	@Test(timeout = 30000)
	public void t5PostAndTopTen() throws Exception
	{
		play(3);
		assertEquals(3, post("ann"));
		play(2);
		assertEquals(3, post("bob"));
		assertEquals(3, post("ann"));
		press('4');
		assertEquals(3, waitResult());
		assertArrayEquals(new String[] { "ann", "bob", "ann" }, GameCanvas.topNicks);
		assertArrayEquals(new int[] { 3, 2, 2 }, GameCanvas.scores);
		// ann posted twice and bob once, so each row carries its nickname's total.
		assertArrayEquals(new int[] { 2, 1, 2 }, GameCanvas.totalCount);
		assertEquals(LocalDate.now().toString(), GameCanvas.dates[0]);
		assertEquals(3, GameCanvas.count);
		press('5');
	}

	@Test(timeout = 30000)
	public void t6OnlineErrors() throws Exception
	{
		// Both an empty nickname and, later, an unreachable server are expected to give -2.
		assertEquals(-2, post(""));
		server.destroy();
		server.waitFor();
		press('4');
		assertEquals(-2, waitResult());
		press('5');
		assertEquals(0, GameCanvas.state);
	}

	@Test(timeout = 10000)
	public void t7Exit() throws Exception
	{
		short [][] tables = GameCanvas.shortTables.clone();
		int [] state = GameCanvas.stateData;
		Thread net = midlet.tnet;
		// exit while a fetch still waits for its answer
		try (ServerSocket ss = new ServerSocket(new URL(GameCanvas.url).getPort()))
		{
			press('4');
			Socket s = ss.accept();
			press('5', '0');
			midlet.thread.join();
			s.getOutputStream().write("HTTP/1.0 500 X\r\n\r\n".getBytes());
			s.close();
			net.join();
		}
		assertArrayEquals(state, midlet.readIntArray("State", null, 0, 0));
		// 12 length entries plus 10 values, since only the 60-second list holds any scores.
		assertEquals(12 + 10, midlet.readShortArray("Tables", null, 0, 0).length);
		GameCanvas.stateData = new int[2];
		midlet.screen.prepare(255);
		assertArrayEquals(state, GameCanvas.stateData);
		for (int i = 0; i < 12; i++)
			assertArrayEquals(tables[i] == null ? new short[0] : tables[i], GameCanvas.shortTables[i]);
	}
}
