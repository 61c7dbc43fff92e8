/*
 * Plays stage 1 through the shared headless game and checks hops, flower picking, the timer,
 * scoring, saves, misses, game over, pause and hiding. The tests run in name order on one game, so
 * each test starts where the previous one stopped: t2 begins at the stage 2 intro that t1 reaches.
 */
package hopping;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1 played and cleared, a game lost, pause, and the hop rules of stage 1, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHost
{
	/**
	 * Reads the first int of a record; opening with false makes a missing store fail the test
	 * instead of creating it.
	 */
	static int record(String store, int id) throws Exception
	{
		RecordStore db = RecordStore.openRecordStore(store, false);
		int value = new DataInputStream(new ByteArrayInputStream(db.getRecord(id))).readInt();
		db.closeRecordStore();
		return value;
	}

	@Test
	public void t1_stage1IsPlayedAndCleared() throws Exception
	{
		startStage(0);
		int time = get("time");
		hops("U");
		assertEquals(3, get("cy"));
		assertEquals("flower picked", 10, tile(3, 3));
		assertEquals(1, get("moves"));
		assertTrue("timer runs", get("time") < time);

		hops("UL");
		waitFor("result", () -> get("state") == 3);
		assertEquals(0, get("flowersLeft"));
		// Three hops (U, then U and L) against par 5 give (5 - 3) x 100 = 200, and the time left
		// is added.
		assertEquals("bonus (par 5 - 3 hops) x 100 plus the time left", 200 + get("time"), get("score"));
		waitFor("saved", () -> get("needsInit") == 0);
		assertEquals(get("score"), record("save", 1));
		assertEquals(1, record("save", 2));
		press(FIRE);
		waitFor("stage 2 intro", () -> get("state") == 6);
		assertEquals(1, get("stage"));
	}

	@Test
	public void t2_threeMissesEndTheGameAndRankTheScore() throws Exception
	{
		int score = get("score");
		playFromIntro();
		// Each down hop from stage 2's start misses, so lives count down 2, 1, 0, and then comes
		// game over.
		for (int lives = 2; lives >= 0; lives--)
		{
			hops("D");
			waitFor("miss", () -> get("state") == 3);
			assertEquals(1, get("missed"));
			assertEquals(lives, get("lives"));
			press(FIRE);
		}
		waitFor("game over", () -> get("state") == 4);
		assertEquals(score, ((int[])field("ranking"))[0]);
		assertEquals(score, record("score", 1));
		press(FIRE);
		waitFor("title", () -> get("state") == 1);
	}

	@Test
	public void t3_pauseStopsTheTimerAndQuitsToGameOver()
	{
		startStage(0);
		press(SOFT1);
		assertEquals(1, get("paused"));
		int time = get("time");
		nextFrame();
		nextFrame();
		assertEquals(time, get("time"));
		press(SOFT1);
		assertEquals(0, get("paused"));
		nextFrame();
		assertTrue(get("time") < time);

		// Hiding the screen during play pauses it, and showing it again restarts player 2.
		game.hideNotify();
		assertEquals("hidden play pauses", 1, get("paused"));
		game.showNotify();
		waitFor("music again", () -> player(2).getState() == Player.STARTED);
		press(SOFT2);
		waitFor("game over", () -> get("state") == 4);
		press(FIRE);
		waitFor("title", () -> get("state") == 1);
	}

	@Test
	public void t4_reversingHopIsOneSquareEdgeRefusesAndBonusStaysAtZero()
	{
		startStage(1);
		assertEquals(0, get("stage"));
		hops("D");
		assertEquals("reversing hop is one square", 6, get("cy"));
		assertEquals(2, get("dir"));

		// A second down press is refused, so the held keys clear while the hop count and row stay
		// the same.
		press(DOWN);
		waitFor("hop refused", () -> get("heldKeys") == 0);
		assertEquals(1, get("moves"));
		assertEquals(6, get("cy"));

		hops("UDUUUL");
		waitFor("result", () -> get("state") == 3);
		// With the first D, this makes 7 hops against par 5, and the score must equal the time
		// left alone.
		assertEquals("7 hops over par 5: no bonus, only the time left", get("time"), get("score"));
	}
}
