package hopping;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless host, as a player's host does, and drives it by key events. */
public abstract class GameHost
{
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
		FIRE = Canvas.KEY_NUM5, SOFT1 = -6, SOFT2 = -7, SOUND = Canvas.KEY_NUM1;

	static HoppingCanvas game;

	@BeforeClass
	public static void startHost()
	{
		// The system class loader lets the tests and the game share one HoppingMIDlet class, so
		// the static screen read next is the game's own. The device is 240x320.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "hopping.HoppingMIDlet"});
		game = HoppingMIDlet.screen;
		waitFor("title", () -> get("state") == 1);
	}

	static Object field(String name)
	{
		try
		{
			Field f = HoppingCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int get(String name)
	{
		Object value = field(name);
		// Boolean fields read as 1 or 0 so one getter covers flags and counters. Any other field
		// type throws ClassCastException.
		return value instanceof Boolean ? ((Boolean)value ? 1 : 0) : (Integer)value;
	}

	static Player player(int n)
	{
		return ((Player[])field("players"))[n];
	}

	static int tile(int x, int y)
	{
		return ((int[][])field("map"))[x][y];
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		// Every wait gives up after 20 seconds and polls every 2 ms, so a stuck game fails the
		// test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** One frame of the game's loop has passed. */
	static void nextFrame()
	{
		// The wait returns only once frameCount changes, so at least one loop frame has run.
		int frame = get("frameCount");
		waitFor("a frame", () -> get("frameCount") != frame);
	}

	/** Holds the key until a frame has read it, then releases it until a frame has seen that. */
	static void press(int keyCode)
	{
		game.keyPressed(keyCode);
		// This is read right after the press, so it holds this key's bit and the bits of any key
		// still held.
		int bits = get("keyState");
		waitFor("key " + keyCode + " read", () -> get("lastKey") == bits);
		game.keyReleased(keyCode);
		waitFor("key " + keyCode + " released", () -> get("lastKey") == 0);
	}

	/** Hops by each key of "UDLR" in turn, waiting for each landing (or the stage's end) and the frame it ends. */
	static void hops(String keys)
	{
		for (char c : keys.toCharArray())
		{
			// The count is read before the press, so the wait below knows the hop has been
			// counted.
			int moves = get("moves");
			// Only the letters U, D, L and R are valid. Any other letter gives index -1 and
			// throws.
			press(new int[] {UP, DOWN, LEFT, RIGHT}["UDLR".indexOf(c)]);
			waitFor("hop " + c, () -> get("moves") > moves);
			// A hop has ended when moveTimer is 0 and idleCount is not 2. Leaving the play state,
			// as on a miss or a clear, also ends the wait.
			waitFor("landing", () -> get("moveTimer") == 0 && get("idleCount") != 2 || get("state") != 2);
			nextFrame();
		}
	}

	/** From the title, opens Start, picks the stage by left presses, and plays from the intro. */
	static void startStage(int lefts)
	{
		press(FIRE);
		for (int i = 0; i < lefts; i++)
			press(LEFT);
		press(FIRE);
		playFromIntro();
	}

	static void playFromIntro()
	{
		waitFor("intro", () -> get("state") == 6);
		press(FIRE);
		waitFor("play", () -> get("state") == 2 && get("needsInit") == 0);
	}
}
