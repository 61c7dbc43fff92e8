/*
 * Checks the title screen of the shared game: loading and title music, the menu cursor, the
 * ranking and start menu, the sound switch with hide and show, and quitting by the right soft key.
 * The tests run in name order, and t4 ends the game, so it must stay last.
 */
package hopping;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the title's menu and ranking, sound, and quitting, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHost
{
	@Test
	public void t1_startLoadsThenShowsTitleWithMusic()
	{
		assertNotNull(((Image[])field("images"))[71]);
		// Player 1 is checked for null first, because the title music is waited for and may not
		// have been created yet.
		waitFor("title music", () -> player(1) != null && player(1).getState() == Player.STARTED);
		assertEquals(1, get("currentBgm"));
	}

	@Test
	public void t2_menuChoosesWithEffectClosesAndOpensRanking()
	{
		press(DOWN);
		assertEquals(1, get("cursorDown"));
		waitFor("menu effect", () -> player(6).getState() == Player.STARTED);
		press(FIRE);
		assertEquals("ranking open", 1, get("menuOpened"));
		press(RIGHT);
		assertEquals("any key closes the ranking", 0, get("menuOpened"));
		press(UP);
		assertEquals(0, get("cursorDown"));
		press(SOFT1);
		assertEquals("start menu open", 1, get("menuOpened"));
		press(SOFT2);
		assertEquals(0, get("menuOpened"));
		assertEquals(1, get("state"));
	}

	@Test
	public void t3_soundSwitchesAndFollowsHideAndShow()
	{
		press(SOUND);
		assertEquals(1, get("muted"));
		// Muting releases the music player and leaves its slot null.
		assertNull(player(1));
		press(SOUND);
		assertEquals(0, get("muted"));
		assertEquals(Player.STARTED, player(1).getState());

		game.hideNotify();
		assertNull(player(1));
		game.showNotify();
		assertEquals(Player.STARTED, player(1).getState());
		nextFrame();
	}

	@Test
	public void t4_rightSoftKeyQuits()
	{
		// The key is pressed directly, not through press, because press waits on frames to read
		// the key, and this key stops the game.
		game.keyPressed(SOFT2);
		waitFor("quit", () -> game.stopped && !(MIDletBridge.getCurrentMIDlet() instanceof HoppingMIDlet));
		game.keyReleased(SOFT2);
	}
}
