/*
 * Writes the game's record stores directly, restarts the game so that it reads them, and then
 * plays the reached stages to the ending. The tests run in name order on one game: t1 leaves stage
 * index 29 reached, t2 picks index 28, t3 clears it, and t4 clears index 29 and ranks the score.
 */
package hopping;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new start over saved progress, stage select, stage 29's tiles and the all clear after stage 30, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends GameHost
{
	/**
	 * Encodes each value as four big-endian bytes, the layout that DataInputStream.readInt reads
	 * back.
	 */
	static byte[] ints(int... values) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values)
			out.writeInt(v);
		return bytes.toByteArray();
	}

	/** Writes a record store as the game does: the game's own stores, before a new start reads them. */
	static void write(String store, byte[]... records) throws Exception
	{
		// A store created here gets record ids 1, 2 and on, in the order the records are given.
		RecordStore db = RecordStore.openRecordStore(store, true);
		for (byte[] r : records)
			db.addRecord(r, 0, r.length);
		db.closeRecordStore();
	}

	/** Ends the running game and starts a new one, which reads the stores. */
	static void restart()
	{
		// The old canvas is told to stop before a new MIDlet starts, and game is rebound so that
		// the helpers read the new screen.
		game.stopped = true;
		new HoppingMIDlet().startApp();
		game = HoppingMIDlet.screen;
		waitFor("title", () -> get("state") == 1);
	}

	@Test
	public void t1_newStartReadsSavedProgress() throws Exception
	{
		write("score", ints(99999, 1, 0, 0, 0));
		restart();
		// One record of five ints fills the first five of the six ranking entries, and the sixth
		// stays 0.
		assertArrayEquals("ranking read with no save store", new int[] {99999, 1, 0, 0, 0, 0}, (int[])field("ranking"));
		// Record 1 holds the high score and record 2 the reached stage.
		write("save", ints(4321), ints(29));
		restart();
		assertEquals(4321, get("hiScore"));
		assertEquals(29, get("maxStage"));
		assertArrayEquals(new int[] {99999, 1, 0, 0, 0, 0}, (int[])field("ranking"));
	}

	@Test
	public void t2_stageSelectWrapsRoundTheReachedStages()
	{
		press(FIRE);
		// Left from index 0 wraps to 29 and right wraps back, so selection runs round indices 0 to
		// 29.
		press(LEFT);
		assertEquals(29, get("stage"));
		press(RIGHT);
		assertEquals(0, get("stage"));
		press(UP);
		press(LEFT);
		assertEquals(28, get("stage"));
		press(FIRE);
		waitFor("intro", () -> get("state") == 6);
		// A selected stage still begins a new game, with 3 lives and no score.
		assertEquals(3, get("lives"));
		assertEquals(0, get("score"));
	}

	@Test
	public void t3_stage29TilesAct()
	{
		playFromIntro();
		hops("U");
		waitFor("hidden pad is water", () -> get("state") == 3 && get("missed") == 1);
		press(FIRE);
		waitFor("retry", () -> get("state") == 2 && get("needsInit") == 0);

		hops("R");
		assertEquals("flower picked from the sinking pad", 15, tile(2, 6));
		hops("U");
		assertEquals("sunk once left", 0, tile(2, 6));
		assertEquals("spring bounced one square on", 3, get("cy"));
		assertEquals(12, tile(2, 4));
		assertEquals(13, tile(2, 3));
		hops("R");
		assertEquals("one square from the turn pad", 3, get("cx"));
		assertEquals("switch pressed", 1, tile(3, 3));
		assertEquals("its hidden pads shown", 10, tile(5, 3));
		assertEquals(10, tile(0, 4));
		assertEquals(51, tile(3, 1));
		hops("RU");
		assertEquals("switch with a flower", 1, tile(5, 1));
		assertEquals(10, tile(3, 1));
		hops("LL");
		waitFor("cleared", () -> get("state") == 3 && get("flowersLeft") == 0);
	}

	@Test
	public void t4_clearingStage30ShowsTheEndingAndRanksTheScore()
	{
		press(FIRE);
		playFromIntro();
		assertEquals(29, get("stage"));
		hops("DULRDRLLLUDR");
		waitFor("result", () -> get("state") == 3 && get("flowersLeft") == 0);
		press(FIRE);
		waitFor("ending", () -> get("state") == 5);
		// The new score goes in after 99999 and before 1, pushing the lower entries down, and only
		// the first five entries are compared.
		assertArrayEquals("ranked between the two saved scores", new int[] {99999, get("score"), 1, 0, 0}, Arrays.copyOf((int[])field("ranking"), 5));
		press(FIRE);
		waitFor("title", () -> get("state") == 1);
	}
}
