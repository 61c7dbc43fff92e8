/*
 * Runs a seven-by-seven grid hopping puzzle on a full-screen Java ME canvas. The constructor
 * starts one background thread, which loads MIDI players, stage data and saved records. That
 * thread then drives a state machine (loading, title menu, stage intro, play, result, game over,
 * ending) at about ten ticks per second. Every state draws into a 240×320 off-screen image through
 * g1, and paint only copies that image to the screen. Key callbacks store one bit mask in
 * keyState, which each tick turns into held and newly pressed bits. Sounds requested through
 * playSound start every fourth tick, while high score, unlocked stage and a five-entry ranking
 * persist in two record stores.
 */
package hopping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns all game state and runs its own tick loop on the thread created in the
 * constructor.
 */
public final class HoppingCanvas extends Canvas implements Runnable
{

	/**
	 * Size of the off-screen buffer; layout code instead uses screenWidth/screenHeight read from
	 * the canvas, and most positions are given in half-scale units that drawSprite doubles.
	 */
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 320;

	/**
	 * Values used: 0 load resources, 1 title menu, 2 play, 3 stage result, 4 game over, 5 ending,
	 * 6 stage intro.
	 */
	private int state; //ゲームの状態
	private int key; //現在の入力
	private int keyTrigger; //押された瞬間の入力
	private int lastKey; //前回の入力
	private int counter; //ループ用カウンタ
	private int currentSe; //再生中の効果音
	private int currentBgm; //再生中のBGM
	private int pendingSe; //次の効果音 (127 = なし)
	private int pendingBgm; //次のBGM (127 = なし)
	private int frameCount; //フレームカウンタ
	private int hiScore; //ハイスコア
	private int score; //スコア
	private int stage; //ステージ番号
	/**
	 * Each ranges 0..6 and indexes map as map[cx][cy].
	 */
	private int cx, cy; //マップ上のX座標, Y座標
	/**
	 * 0 up, 1 right, 2 down, 3 left, as set when a hop starts; dir * 3 also picks the player's
	 * group of animation frames.
	 */
	private int dir; //プレイヤーの向き
	private int idleCount; //待機アニメーション用カウンタ
	private int pat; //プレイヤーのスプライトパターン
	/**
	 * Set to 8 when a hop starts and counted down once per tick; 0 means standing and ready for
	 * input.
	 */
	private int moveTimer; //ジャンプの残りフレーム
	private int _dx, _dy; //アニメーションの動き
	private int sx, sy; //スプライト座標
	private int flowersLeft; //残り花の数
	private int lives; //残りライフ
	private int moves; //ジャンプ回数
	/**
	 * Stage byte plus 5; each move under it is worth 100 bonus points.
	 */
	private int parMoves; //ボーナスの基準回数
	/**
	 * Counted in ticks and decremented once per play tick; reaching 0 counts as a miss.
	 */
	private int time; //残り時間
	private int maxStage; //到達したステージ
	/**
	 * OR of every key seen since the last input check, so a short press between checks is not
	 * lost.
	 */
	private int heldKeys; //保持している入力
	private int introPhase; //ステージ開始演出の段階
	private int introTimer; //ステージ開始演出のタイマー
	private long lastTick;
	private long now;
	private boolean returnToTitle;
	private boolean muted;
	private boolean soundRequestBusy;
	private boolean soundUpdateBusy;
	/**
	 * Set whenever a state is entered or must be redrawn; the handler for that state does its
	 * setup once and clears it.
	 */
	private boolean needsInit; //状態の初期化・再描画が必要
	private boolean cursorDown; //メニューの下側を選択中
	private boolean menuOpened;
	private boolean missed;
	/**
	 * Limits a bounce tile to one extra hop per jump.
	 */
	private boolean bounced;
	private boolean bCfm; //確認ウィンドウの有無
	private boolean demoMode;

	/**
	 * Sprite table: 0 and 1 hold logo and copy images, and the loading state fills entry k+2 from
	 * "/k.png", so sprites 2..11 are used as digits 0..9.
	 */
	private Image images[];
	private Player players[];
	private int[] scrHeader;
	private Graphics g1;
	/**
	 * Live tile codes of the current stage, changed as tiles are stepped on and reloaded from
	 * mapData on every retry or new stage.
	 */
	private int[][] map;
	private HoppingMIDlet midlet;
	private Font font;
	/**
	 * Six slots although five are saved; slot 5 gives saveHighScores room to shift the lowest
	 * entry down.
	 */
	private int[] ranking;
	/**
	 * Five bytes per stage for 30 stages: start x, start y, direction, time, par.
	 */
	private byte[] stageInfo;
	/**
	 * Tile codes for 30 stages of 49 cells each, stage s starting at s * 49.
	 */
	private int[] mapData;
	/**
	 * Written by the key callbacks and sampled once per tick by run.
	 */
	private int keyState;

	Image buffer;

	private int screenWidth, screenHeight; //画面のサイズ
	public Thread thread;
	public boolean stopped;

	private Image splashLogo;
	private Image background;
	private Image titleImage;
	/**
	 * Set by hideNotify and cleared by showNotify; the loop skips ticks while it is true.
	 */
	private boolean hidden;
	private Image startKey;
	private Image exitKey;
	private Image titleKey;
	private Image pauseImage;
	private Image pauseKey;
	private Image resumeKey;
	private Image[] rankImages;
	/**
	 * Keeps the ranking from being inserted more than once per game; reset when a game starts.
	 */
	private boolean rankingSaved;
	private boolean paused;


	/**
	 * Allocates the tables, loads the images needed before the loop, then starts the loop thread
	 * last so it sees every field already set.
	 */
	public HoppingCanvas(HoppingMIDlet midlet)
	{
		images = new Image[74];
		players = new Player[20];
		scrHeader = new int[72];
		map = new int[7][7];
		ranking = new int[6];
		stageInfo = new byte[150];
		mapData = new int[1470];
		keyState = 0;
		stopped = false;
		rankImages = new Image[6];

		this.midlet = midlet;

		try
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// Every state draws into this image through g1; paint only copies it, so nothing
			// reaches the screen until repaint is called.
			buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			g1 = buffer.getGraphics();
			g1.setFont(font);

			splashLogo = Image.createImage("/segalogo.png");
			background = Image.createImage("/background.png");
			titleImage = Image.createImage("/gametitle.png");

			startKey = Image.createImage("/start.png");
			exitKey = Image.createImage("/exit.png");
			titleKey = Image.createImage("/title.png");
			pauseImage = Image.createImage("/pause.png");

			pauseKey = Image.createImage("/pause2.png");
			resumeKey = Image.createImage("/resume.png");
			rankImages[0] = Image.createImage("/1st.png");
			rankImages[1] = Image.createImage("/2nd.png");
			rankImages[2] = Image.createImage("/3rd.png");
			rankImages[3] = Image.createImage("/4th.png");
			rankImages[4] = Image.createImage("/5th.png");
			rankImages[5] = Image.createImage("/no_hiscore.png");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		// Full-screen mode is set before getWidth/getHeight so the stored size is the full-screen
		// size.
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();

		thread = new Thread(this);
		thread.start();

	}

	public final void paint(Graphics canvasG)
	{
		try
		{
			// Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its corner.
			canvasG.drawImage(buffer, 0, 0, 20);

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Loads sounds and data, then loops until stopped; each pass that is at least 100 ms after the
	 * last one counts as one tick and runs the handler for the current state.
	 */
	public final void run()
	{
		try
		{
			try
			{
				// The player index equals the id given to playSound: 1..5 are music, 6..18 are
				// effects, and 0 stays empty to mean silence.
				players[1] = Manager.createPlayer(getClass().getResourceAsStream("/title.mid"), "audio/midi");
				players[2] = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
				players[3] = Manager.createPlayer(getClass().getResourceAsStream("/clear.mid"), "audio/midi");
				players[4] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
				players[5] = Manager.createPlayer(getClass().getResourceAsStream("/ending.mid"), "audio/midi");
				players[6] = Manager.createPlayer(getClass().getResourceAsStream("/se01.mid"), "audio/midi");
				players[7] = Manager.createPlayer(getClass().getResourceAsStream("/se02.mid"), "audio/midi");
				players[8] = Manager.createPlayer(getClass().getResourceAsStream("/se03.mid"), "audio/midi");
				players[9] = Manager.createPlayer(getClass().getResourceAsStream("/se04.mid"), "audio/midi");
				players[10] = Manager.createPlayer(getClass().getResourceAsStream("/se05.mid"), "audio/midi");
				players[11] = Manager.createPlayer(getClass().getResourceAsStream("/se06.mid"), "audio/midi");
				players[12] = Manager.createPlayer(getClass().getResourceAsStream("/se07.mid"), "audio/midi");
				players[13] = Manager.createPlayer(getClass().getResourceAsStream("/se08.mid"), "audio/midi");
				players[14] = Manager.createPlayer(getClass().getResourceAsStream("/se09.mid"), "audio/midi");
				players[15] = Manager.createPlayer(getClass().getResourceAsStream("/se10.mid"), "audio/midi");
				players[16] = Manager.createPlayer(getClass().getResourceAsStream("/se11.mid"), "audio/midi");
				players[17] = Manager.createPlayer(getClass().getResourceAsStream("/se12.mid"), "audio/midi");
				players[18] = Manager.createPlayer(getClass().getResourceAsStream("/se13.mid"), "audio/midi");
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			try
			{
				images[0] = Image.createImage("/logo.png");
				images[1] = Image.createImage("/copy.png");
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			// 127 marks "nothing pending", so no sound changes before the first request.
			pendingBgm = 127;
			pendingSe = 127;

			if (g1 == null)
			{
				repaint();
				serviceRepaints();
			}

			g1.fillRect(0, 0, screenWidth, screenHeight);
			// Sprite 1 is the copy image loaded just above.
			drawSprite(1, 32, 112);

			try
			{
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/hopping.scr"));
				// Each header entry is read as a big-endian 16-bit value; reading all 72 also
				// moves the stream to the stage records that follow.
				for (counter = 0; counter < 72; counter++)
					scrHeader[counter] = in.read() << 8 | in.read();

				//ステージ情報: 開始位置, 向き, 制限時間, 基準回数
				for (counter = 0; counter < 30; counter++)
				{
					// First byte packs start x in the high nibble and start y in the low nibble;
					// the third byte packs the direction in its top two bits and par in its low
					// six.
					int packed = in.read();
					stageInfo[counter * 5 + 0] = (byte)(packed >> 4 & 0xf);
					stageInfo[counter * 5 + 1] = (byte)(packed & 0xf);
					// Stored as a signed byte, so a time byte above 127 becomes negative here and
					// in the time computed from it.
					stageInfo[counter * 5 + 3] = (byte)in.read();
					packed = in.read();
					stageInfo[counter * 5 + 4] = (byte)(packed & 0x3f);
					stageInfo[counter * 5 + 2] = (byte)(packed >> 6 & 3);
				}

				// 1470 bytes are 30 stages of 49 tiles; the & 0xff keeps each tile code in 0..255.
				for (counter = 0; counter < 1470; counter++)
					mapData[counter] = in.read() & 0xff;

				in.close();
				RecordStore saveStore = null;
				try
				{
					// Opened with create set to false, so a missing store throws and the catch
					// starts with a high score of 0 and only stage 0 unlocked.
					saveStore = RecordStore.openRecordStore("save", false);
					ByteArrayInputStream hiScoreBytes = new ByteArrayInputStream(saveStore.getRecord(1));
					DataInputStream hiScoreIn = new DataInputStream(hiScoreBytes);
					ByteArrayInputStream stageBytes = new ByteArrayInputStream(saveStore.getRecord(2));
					DataInputStream stageIn = new DataInputStream(stageBytes);

					hiScore = hiScoreIn.readInt();
					maxStage = stageIn.readInt() & 0xff;
					hiScoreIn.close();
					stageIn.close();
					hiScoreBytes.close();
					stageBytes.close();
				}
				catch (Exception exception2)
				{
					hiScore = 0;
					maxStage = 0;
				}
				if (saveStore != null)
					saveStore.closeRecordStore();

				RecordStore scoreStore = null;
				try
				{
					// A missing score store leaves ranking at all zeros, which the title screen
					// shows as empty rows.
					scoreStore = RecordStore.openRecordStore("score", false);
					ByteArrayInputStream rankingBytes = new ByteArrayInputStream(scoreStore.getRecord(1));
					DataInputStream rankingIn = new DataInputStream(rankingBytes);
					for (byte b1 = 0; b1 < 5; b1++) {
						ranking[b1] = rankingIn.readInt();
					}
					rankingIn.close();
					rankingBytes.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (scoreStore != null)
					scoreStore.closeRecordStore();

			}
			catch (Exception exception1)
			{
				exception1.printStackTrace();
			}

			while (!stopped)
			{
				if (hidden)
					continue;

				now = System.currentTimeMillis();
				// Ticks are at least 100 ms apart, so about ten per second; the loop spins without
				// sleeping until the time has passed.
				if (now - lastTick <= 99L)
					continue;

				lastTick = now;
				key = keyState;
				// Only bits that were clear last tick survive; holding the fire key (0x100000) for
				// three ticks gives keyTrigger 0x100000, then 0, then 0.
				keyTrigger = ~lastKey & key;
				lastKey = key;
				// When set, the next tick puts the game back on the title menu with title music,
				// whatever state it was in.
				if (returnToTitle)
				{
					state = 1;
					menuOpened = false;
					cursorDown = false;
					playSound(1);
					needsInit = true;
					returnToTitle = false;
				}
				switch (state)
				{
					case 0: // '\0'
						// Loads the 70 numbered sprites one by one and redraws the progress screen
						// after each, so this state repaints itself and the repaint after the
						// switch skips it.
						for (counter = 0; counter < 70; counter++)
						{
							try
							{
								images[counter + 2] = Image.createImage("/" + counter + ".png");
							}
							catch (Exception exception3)
							{
								exception3.printStackTrace();
							}
							g1.setColor(0);
							g1.fillRect(0, 0, screenWidth, screenHeight);
							g1.drawImage(splashLogo, 120, 43, 17);
							g1.setColor(0xffffff);
							g1.drawString("Now Loading...", 120, 150, 33);
							g1.drawString("EXAMPLE GAMES", 120, 240, 17);
							g1.fillRect(22, 170, 196, 30);
							g1.setColor(0xff7f00);
							// Bar width grows from 0 to 192 pixels: counter 0 gives 0, counter 69
							// gives (192 * 69) / 69 = 192, a full bar.
							g1.fillRect(24, 172, (192 * counter) / 69, 26);
							repaint();
							serviceRepaints();
						}

						// The splash image is dropped once loading ends; the play state likewise
						// clears titleImage, which is why it is reloaded here when null.
						splashLogo = null;
						state = 1;
						needsInit = true;
						playSound(1);
						break;

					case 1: // '\001'
						if (titleImage == null)
							titleImage = Image.createImage("/gametitle.png");

						// Fire dismisses the confirm window and forces a full redraw.
						if (bCfm && (keyTrigger & 0x100000) != 0)
						{
							bCfm = false;
							cursorDown = false;
							keyTrigger = 0;
							needsInit = true;
						}

						// The title screen is drawn only when needsInit is set; the soft-key
						// labels below are drawn every tick.
						if (needsInit)
						{
							g1.setColor(0, 0, 0);
							g1.fillRect(0, 0, screenWidth, screenHeight);
							// Fills the 7×7 grid with tile sprite 50 at the same spacing
							// drawDisplay uses: 16 units across, 14 down.
							for (counter = 0; counter < 49; counter++)
								drawSprite(50, ((counter % 7) * 16) + 5, ((counter / 7) * 14) + 12);

							for (counter = 0; counter < 7; counter++)
								drawSprite(49, ((counter % 7) * 16) + 5, 109);

							g1.drawImage(titleImage, 8, 8, 20);
							drawSprite(1, 50, 149);

							if (!menuOpened)
							{
								// Closed menu: two items with a cursor at y 82 or 93; the second
								// item is hidden in demo mode.
								drawSprite(24, 42, 82);
								if (!demoMode) {
									drawSprite(25, 42, 93);
								}
								if (!cursorDown) {
									drawSprite(28, 37, 82);
								} else {
									drawSprite(28, 37, 93);
								}
								drawScore();
							}
							else if (cursorDown)
							{
								//ランキング表示
								drawSprite(25, 46, 82);
								// Rank labels are drawn at real pixel positions and the digits
								// through drawSprite at half-scale y 95 + b1 * 10, which doubles
								// to the same row, 190 + b1 * 20.
								for (byte b1 = 0; b1 < 5; b1++)
								{
									g1.drawImage(rankImages[b1], 32, 190 + b1 * 20, 20);
									if (ranking[b1] != 0)
									{
										// Leading zeros are skipped by testing each quotient
										// before drawing; digits are fixed at 5 units apart, so
										// shorter scores end at the same right edge, x 99.
										if (ranking[b1] / 1000000 != 0)
											drawSprite(2 + (ranking[b1] / 1000000) % 10, 69, 95 + b1 * 10);
										if (ranking[b1] / 100000 != 0)
											drawSprite(2 + (ranking[b1] / 100000) % 10, 74, 95 + b1 * 10);
										if (ranking[b1] / 10000 != 0)
											drawSprite(2 + (ranking[b1] / 10000) % 10, 79, 95 + b1 * 10);
										if (ranking[b1] / 1000 != 0)
											drawSprite(2 + (ranking[b1] / 1000) % 10, 84, 95 + b1 * 10);
										if (ranking[b1] / 100 != 0)
											drawSprite(2 + (ranking[b1] / 100) % 10, 89, 95 + b1 * 10);
										if (ranking[b1] / 10 != 0)
											drawSprite(2 + (ranking[b1] / 10) % 10, 94, 95 + b1 * 10);
										drawSprite(2 + ranking[b1] % 10, 99, 95 + b1 * 10);
									}
									else
									{
										g1.drawImage(rankImages[5], 208, 190 + b1 * 20 + 6, 24);
									}
								}
							}
							else
							{
								//ステージ選択
								drawSprite(26, 38, 82);
								drawSprite(27, 48, 93);
								drawSprite(28, 70, 93);

								// Stage numbers are shown from 1; stage 12 shows "13" as sprite 2
								// + 1 and sprite 2 + 3.
								if (stage < 9)
									drawSprite(3 + stage, 58, 93);
								else
								{
									drawSprite(2 + (stage + 1) / 10, 55, 93);
									drawSprite(2 + (stage + 1) % 10, 61, 93);
								}

								drawScore();
							}
							needsInit = false;
						}

						// The right soft key leaves the game from the closed menu and closes the
						// menu when it is open.
						if ((keyTrigger & 0x400000) != 0)
						{
							if (!menuOpened)
								midlet.destroyApp(true);
							else
							{
								menuOpened = false;
								playSound(6);
								needsInit = true;
							}
						}
						else if ((keyTrigger & 0x100000) != 0 || (keyTrigger & 0x200000) != 0)
						{
							// Fire or the left soft key opens the menu; with it open, the upper
							// item starts a game from the selected stage and the lower item closes
							// the ranking.
							if (!menuOpened)
							{
								menuOpened = true;
								playSound(6);
							}
							else if (!cursorDown)
							{
								//ゲーム開始
								state = 6;
								score = 0;
								lives = 3;
								rankingSaved = false;
								paused = false;
								titleImage = null;
							}
							else
							{
								menuOpened = false;
								playSound(6);
							}
							needsInit = true;
						}
						else if (!menuOpened)
						{
							// The mask includes the up (4) and down (0x100) bits, so either key
							// moves the cursor.
							if (!demoMode && (keyTrigger & 0xa0104) != 0)
							{
								cursorDown = !cursorDown;
								playSound(6);
								needsInit = true;
							}
						}
						else if (cursorDown && keyTrigger != 0)
						{
							// While the ranking is open, any other newly pressed key closes it.
							menuOpened = false;
							playSound(6);
							needsInit = true;
						}
						else if ((keyTrigger & 0xc0140) != 0)
						{
							// Right or down steps to the next stage and wraps from maxStage back
							// to 0, so only unlocked stages can be chosen.
							if (stage < maxStage)
								stage++;
							else
								stage = 0;
							playSound(6);
							needsInit = true;
						}
						else if ((keyTrigger & 0x30014) != 0)
						{
							// Up or left steps back and wraps from 0 to maxStage.
							if (stage > 0)
								stage--;
							else
								stage = maxStage;
							playSound(6);
							needsInit = true;
						}
						// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the labels in
						// the screen's lower corners.
						g1.drawImage(startKey, 1, screenHeight - 1, 36);
						g1.drawImage(exitKey, screenWidth - 1, screenHeight - 1, 40);

						break;

					case 2: // '\002'
						// Exact equality means the left soft key toggles pause only when no other
						// bit is newly pressed that tick.
						if (keyTrigger == 0x200000)
							paused = !paused;
						if (paused)
						{
							drawDisplay();
							g1.drawImage(pauseImage, 64, 164, 20);
							g1.drawImage(resumeKey, 1, screenHeight - 1, 36);
							g1.drawImage(titleKey, screenWidth - 1, screenHeight - 1, 40);
							// While paused, the right soft key ends the game through the game-over
							// state, which still records the ranking.
							if ((keyTrigger & 0x400000) != 0)
							{
								state = 4;
								needsInit = true;
							}
							break;
						}
						// Runs on every entry to play, including retries after a miss, so start
						// cell, facing, timer, par and tiles are all reset from the stage tables.
						if (needsInit)
						{
							missed = false;
							heldKeys = 0;
							cx = stageInfo[stage * 5 + 0];
							cy = stageInfo[stage * 5 + 1];
							dir = stageInfo[stage * 5 + 2];
							pat = 0;
							time = stageInfo[stage * 5 + 3] * 10;
							// Example: a stage byte of 10 gives a par of 15 moves.
							parMoves = stageInfo[stage * 5 + 4] + 5;
							moves = 0;
							moveTimer = 0;
							sx = cx * 16 + 4;
							sy = cy * 14 - 4;
							// Cell counter maps to x = counter % 7 and y = counter / 7; stage 2
							// reads mapData[98..146].
							for (counter = 0; counter < 49; counter++)
								map[counter % 7][counter / 7] = mapData[counter + stage * 7 * 7];

							// On a retry the play music is already current, so it is not
							// restarted.
							if (currentBgm != 2)
								playSound(2);
							needsInit = false;
						}
						if (moveTimer == 0)
						{
							_dx = 0;
							_dy = 0;

							// Equal to heldKeys | key: subtracting the shared bits and adding key
							// sets the new bits without counting any twice.
							heldKeys = heldKeys - (heldKeys & key) + key;
							// idleCount cycles 0..7, so input is checked once every eight idle
							// ticks, and two ticks after landing because landing sets it to -1.
							if (idleCount == 1)
							{
								//向いている方向へは2マス、それ以外と13番のマスからは1マス跳ぶ
								if ((heldKeys & 0x20004) != 0)
								{
									// A hop covers two cells except when it reverses the current
									// facing or starts from tile 13, which give one cell; a hop
									// that would leave the grid is dropped along with the held
									// keys.
									if (dir != 2 && map[cx][cy] != 13)
									{
										if (cy - 2 >= 0)
											_dy = -2;
										else
											heldKeys = 0;
									}
									else if (cy - 1 >= 0)
										_dy = -1;
									else
										heldKeys = 0;
								}
								else if ((heldKeys & 0x80100) != 0)
								{
									if (dir != 0 && map[cx][cy] != 13)
									{
										if (cy + 2 <= 6)
											_dy = 2;
										else
											heldKeys = 0;
									}
									else if (cy + 1 <= 6)
										_dy = 1;
									else
										heldKeys = 0;
								}
								else if ((heldKeys & 0x10010) != 0)
								{
									if (dir != 1 && map[cx][cy] != 13)
									{
										if (cx - 2 >= 0)
											_dx = -2;
										else
											heldKeys = 0;
									}
									else if (cx - 1 >= 0)
										_dx = -1;
									else
										heldKeys = 0;
								}
								else if ((heldKeys & 0x40040) != 0)
								{
									if (dir != 3 && map[cx][cy] != 13)
									{
										if (cx + 2 <= 6)
											_dx = 2;
										else
											heldKeys = 0;
									}
									else if (cx + 1 <= 6)
										_dx = 1;
									else
										heldKeys = 0;
								}
								// No direction held or the hop was blocked: effect 18 plays
								// instead of a jump.
								if (_dx == 0 && _dy == 0)
								{
									playSound(18);
								}
								else
								{
									// Leaving tile 15 or 25 turns it into 61, which drawDisplay
									// then advances through 62 to 0, an empty cell that makes a
									// miss when landed on.
									switch (map[cx][cy])
									{
										case 15: // '\017'
										case 25: // '\031'
											map[cx][cy] = 61;
											playSound(10);
											break;

										default:
											playSound(7);
											break;
									}
									// Facing follows the hop: horizontal moves are checked first,
									// so _dx decides whenever it is nonzero.
									if (_dx > 0)
										dir = 1;
									else if (_dx < 0)
										dir = 3;
									else if (_dy > 0)
										dir = 2;
									else
										dir = 0;
									moveTimer = 8;
									bounced = false;
									moves++;
								}
							}
							// Idle animation frames, each held two ticks: pat runs dir * 3 + 12,
							// +13, +14, +13.
							int[] walk = {12, 13, 14, 13};
							if (++idleCount >= 8)
								idleCount = 0;
							pat = dir * 3 + walk[idleCount / 2];
						}
						else if (--moveTimer == 0)
						{
							// Landing: the cell and sprite position snap to the target, since the
							// seven in-air steps of 2 units leave a one-cell hop 2 units short of
							// 16.
							cx += _dx;
							cy += _dy;
							sx = cx * 16 + 4;
							sy = cy * 14 - 4;
							// The tile is read after the move, so the cases below act on the
							// landing cell.
							int tile = map[cx][cy];
							switch (tile)
							{
								case 0: // '\0'
								case 50: // '2'
								case 51: // '3'
								case 52: // '4'
								case 53: // '5'
								case 54: // '6'
								case 55: // '7'
								case 56: // '8'
								case 57: // '9'
								case 58: // ':'
								case 59: // ';'
									// Empty cells (0) and the blocks 50..59 count as a miss; the
									// check after drawDisplay ends the attempt.
									missed = true;
									break;

								case 12: // '\f'
								case 22: // '\026'
									//もう1回だけ1マス跳ねる
									if (!bounced)
									{
										// A bounce tile starts one more hop in the same direction,
										// cut to one cell; bounced stops the next landing from
										// bouncing again.
										bounced = true;
										pat = dir * 3 + 12;
										moveTimer = 8;
										if (_dx == 2)
											_dx = 1;
										else if (_dx == -2)
											_dx = -1;
										else if (_dy == 2)
											_dy = 1;
										else if (_dy == -2)
											_dy = -1;
									}
									// On 22 the flower is taken too, leaving a plain bounce tile
									// 12.
									if (tile >= 20)
									{
										map[cx][cy] -= 10;
										playSound(17);
									}
									else
									{
										playSound(16);
									}
									break;

								case 13: // '\r'
									playSound(14);
									break;

								case 20: // '\024'
								case 21: // '\025'
								case 24: // '\030'
								case 25: // '\031'
								case 26: // '\032'
								case 27: // '\033'
									// Codes 20..27 are 10..17 with a flower, so subtracting 10
									// takes the flower and keeps the tile type.
									map[cx][cy] -= 10;
									playSound(8);
									break;

								case 23: // '\027'
									map[cx][cy] -= 10;
									playSound(15);
									break;

								case 30: // '\036'
								case 31: // '\037'
								case 32: // ' '
								case 33: // '!'
								case 34: // '"'
								case 35: // '#'
								case 36: // '$'
								case 37: // '%'
								case 38: // '&'
								case 39: // '\''
									// Switch 30 + k turns every block 50 + k into 60, which
									// drawDisplay shows once and then changes to plain tile 10;
									// the switch itself becomes tile 1.
									for (counter = 0; counter < 49; counter++)
										if (map[counter % 7][counter / 7] == tile + 20)
											map[counter % 7][counter / 7] = 60;

									map[cx][cy] = 1;
									playSound(9);
									break;

								case 40: // '('
								case 41: // ')'
								case 42: // '*'
								case 43: // '+'
								case 44: // ','
								case 45: // '-'
								case 46: // '.'
								case 47: // '/'
								case 48: // '0'
								case 49: // '1'
									// Switch 40 + k does the same for blocks 50 + k and also
									// carries a flower, which is taken when the switch becomes 1.
									for (counter = 0; counter < 49; counter++)
										if (map[counter % 7][counter / 7] == tile + 10)
											map[counter % 7][counter / 7] = 60;

									map[cx][cy] = 1;
									playSound(13);
									break;

								default:
									break;
							}
							// With idleCount at -1 the input check comes two ticks later, and
							// heldKeys is cleared so keys pressed during the hop do not start the
							// next one.
							idleCount = -1;
							heldKeys = 0;
						}
						else
						{
							// Bounce hops keep one frame; a normal hop shows the next frame from
							// moveTimer 6 to 1.
							if (!bounced)
							{
								if (moveTimer == 6)
									pat++;
								else if (moveTimer == 1)
									pat--;
							}
							// The sprite moves 2 half-scale units per tick per cell of the hop.
							sx += _dx * 2;
							sy += _dy * 2;
						}
						// The countdown runs in every play tick, in the air too; at zero each tick
						// sets missed.
						if (time != 0)
							time--;
						else
							missed = true;
						// drawDisplay recounts flowersLeft while drawing the tiles, so it must run
						// before the check below or a stale count is used.
						drawDisplay();
						// Clearing is checked before a miss, so taking the last flower on the tick
						// the timer runs out still counts as a clear.
						if (flowersLeft == 0)
						{
							// The stage number is advanced here, before the result screen and
							// saveProgress, so the next stage is unlocked as the result appears.
							if (stage < 30)
								stage++;
							// Example: par 15 and 12 moves give (15 - 12) * 100 = 300 points plus
							// the ticks left on the timer; more moves than par give 0, not a
							// penalty.
							int bonus = (parMoves - moves) * 100;
							if (bonus < 0)
								bonus = 0;
							score += bonus + time;
							state = 3;
							playSound(3);
							needsInit = true;
						}
						else if (missed)
						{
							lives--;
							state = 3;
							playSound(12);
							needsInit = true;
						}
						// Anchor 36 puts the pause label in the lower left corner, where the left
						// soft key toggles pause.
						g1.drawImage(pauseKey, 1, screenHeight - 1, 36);
						break;

					case 3: // '\003'
						if (needsInit)
						{
							// Saves the high score and unlocked stage once on entering the result
							// screen, after a clear or a miss.
							saveProgress();
							needsInit = false;
						}
						drawDisplay();
						if (flowersLeft == 0)
						{
							drawSprite(40, 29, 52);
							drawSprite(37, 28, 71);
							drawSprite(29, 48, 72);
							drawSprite(((time / 1000) % 10 + 2), 74, 72);
							drawSprite(((time / 100) % 10 + 2), 79, 72);
							drawSprite(((time / 10) % 10 + 2), 84, 72);
							drawSprite((time % 10 + 2), 89, 72);
							drawSprite(36, 28, 81);
							drawSprite(29, 48, 82);
							// Worked the same way as in the play state, so the shown bonus matches
							// the points already added.
							int bonus = (parMoves - moves) * 100;
							if (bonus < 0)
								bonus = 0;
							drawSprite(((bonus / 1000) % 10 + 2), 74, 81);
							drawSprite(((bonus / 100) % 10 + 2), 79, 81);
							// The bonus is a multiple of 100, so its last two digits are drawn as
							// the zero sprite.
							drawSprite(2, 84, 81);
							drawSprite(2, 89, 81);
							drawSprite(30, 28, 92);
							drawSprite(31, 27, 102);
							drawSprite(32, 50, 102);
							int total = bonus + time;
							drawSprite(((total / 1000) % 10 + 2), 76, 102);
							drawSprite(((total / 100) % 10 + 2), 81, 102);
							drawSprite(((total / 10) % 10 + 2), 86, 102);
							drawSprite((total % 10 + 2), 91, 102);
							drawSprite(33, 35, 117);
							drawSprite(32, 64, 117);
							// The running score is drawn as seven digits with leading zeros.
							drawSprite(((score / 1000000) % 10 + 2), 44, 126);
							drawSprite(((score / 100000) % 10 + 2), 49, 126);
							drawSprite(((score / 10000) % 10 + 2), 54, 126);
							drawSprite(((score / 1000) % 10 + 2), 59, 126);
							drawSprite(((score / 100) % 10 + 2), 64, 126);
							drawSprite(((score / 10) % 10 + 2), 69, 126);
							drawSprite((score % 10 + 2), 74, 126);
						}
						else if (missed)
						{
							drawSprite(41, 40, 82);
						}
						// Fire leaves the result screen: after a miss, to game over with no lives
						// left or back to play for a retry; after a clear, to the ending or the
						// next stage intro.
						if ((keyTrigger & 0x100000) != 0)
						{
							if (missed)
							{
								if (lives == 0) {
									state = 4;
								}
								else {
									state = 2;
								}
							}
							else if (!demoMode && stage == 30 || demoMode && stage == 10) {
								state = 5;
							}
							else {
								state = 6;
							}

							needsInit = true;
						}
						break;

					case 4: // '\004'
						// Called on every tick of this state; rankingSaved makes only the first
						// call change anything.
						saveHighScores();

						if (needsInit)
						{
							playSound(4);
							needsInit = false;
						}
						drawDisplay();
						drawSprite(42, 15, 82);
						if ((keyTrigger & 0x100000) != 0)
						{
							state = 1;
							menuOpened = false;
							cursorDown = false;

							playSound(1);
							needsInit = true;
						}
						break;

					case 5: // '\005'
						saveHighScores();

						if (needsInit)
						{
							// Undoes the extra stage increment from the final clear, leaving stage
							// on the last stage played.
							stage -= 1;
							g1.setColor(0, 0, 0);
							g1.fillRect(0, 0, screenWidth, screenHeight);
							g1.setColor(0xffffff);

							if (!demoMode)
							{
								drawText("All Clear!", 60, 15);
								drawText("Congratulations!", 60, 26);
							}
							playSound(5);

							needsInit = false;
						}
						g1.setColor(0);
						// Given in real pixels: 104 and 176 are 52 and 88 doubled, clearing the
						// area under the animated sprite before it is drawn again.
						g1.fillRect(104, 88 * 2, 32, 15 * 2);
						drawSprite(50, 53, 103);
						// Frames 18, 19, 20, 19 follow frameCount, which steps once per tick.
						drawSprite((new int[]
							{
								18, 19, 20, 19
							}
						)[frameCount & 3], 52, 88);
						if ((keyTrigger & 0x100000) != 0)
						{
							state = 1;
							menuOpened = false;
							cursorDown = false;

							playSound(1);
							needsInit = true;
						}
						break;

					case 6: // '\006'
						if (needsInit)
						{
							// Loads the stage tiles and time so the intro shows the board; play
							// setup later loads them again and also sets the start cell.
							introPhase = 0;
							time = stageInfo[stage * 5 + 3] * 10;
							moves = 0;
							for (counter = 0; counter < 49; counter++)
							{
								map[counter % 7][counter / 7] = mapData[counter + stage * 7
								                                        * 7];
							}

							// pat is not cleared here, so the player sprite is drawn at x 240, off
							// to the right of the grid.
							sx = 240;
							// Id 0 stops both music and effect when the queue is next applied.
							playSound(0);
							needsInit = false;
						}
						drawDisplay();
						// Phase 0 waits for fire, then phases 1 and 2 each show a sprite for 10
						// ticks before play starts.
						switch (introPhase)
						{
							case 0: // '\0'
								if ((keyTrigger & 0x100000) != 0)
								{
									introPhase++;
									introTimer = 10;
								}
								drawSprite(43, 33, 77);
								drawSprite(44, 50, 92);
								drawSprite(2 + (stage + 1) / 10, 56, 95);
								drawSprite(2 + (stage + 1) % 10, 61, 95);
								break;

							case 1: // '\001'
								if (--introTimer <= 0)
								{
									introPhase++;
									introTimer = 10;
								}
								drawSprite(38, 33, 77);
								break;

							case 2: // '\002'
								if (--introTimer <= 0)
								{
									state = 2;
									needsInit = true;
								}
								drawSprite(39, 33, 77);
								break;

							default:
								break;
						}
						break;

					default:
						break;
				}
				// The loading state repaints inside its own loop.
				if (state != 0)
				{
					repaint();
					serviceRepaints();
				}

				//4フレームごとにサウンドを更新
				if ((++frameCount & 3) == 0)
				{
					// Applies the latest effect request: stops the current effect, starts the new
					// one unless the id is 0, then clears the request back to 127.
					if (pendingSe != 127)
					{
						soundUpdateBusy = true;

						if (pendingSe != 127)
						{
							if (currentSe != 0 && !muted)
								try
								{
									players[currentSe].stop();
								}
								catch (Exception exception)
								{
								}
							if (pendingSe != 0 && !muted)
								try
								{
									players[pendingSe].start();
								}
								catch (Exception exception)
								{
								}
							currentSe = pendingSe;
							pendingSe = 127;
						}

						soundUpdateBusy = false;
					}
					// Music follows the same steps; ids 1 and 2 are set to loop forever before
					// starting.
					if (pendingBgm != 127)
					{
						soundUpdateBusy = true;

						if (pendingBgm != 127)
						{
							if (currentBgm != 0 && !muted)
								try
								{
									players[currentBgm].stop();
								}
								catch (Exception exception)
								{
								}
							if (pendingBgm != 0 && !muted)
								try
								{
									if (pendingBgm <= 2)
										players[pendingBgm].setLoopCount(-1);
									players[pendingBgm].start();
								}
								catch (Exception exception1)
								{
									exception1.printStackTrace();
								}
							currentBgm = pendingBgm;
							pendingBgm = 127;
						}

						soundUpdateBusy = false;
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	//0: 停止, 1-5: BGM, 6以上: 効果音
	private void playSound(int sound)
	{
		// Only records a request, which run applies at the next fourth tick; a newer request
		// before then replaces the older one, and nothing is recorded while muted.
		if (!muted)
		{
			soundRequestBusy = true;
			// Id 0 sets both requests, so the next update stops the current music and effect and
			// starts neither.
			if (sound == 0)
				pendingSe = pendingBgm = sound;
			else if (sound > 5)
				pendingSe = sound;
			else
				pendingBgm = sound;
			soundRequestBusy = false;
		}
	}


	/**
	 * Writes the high score to record 1 and the highest unlocked stage to record 2 of the "save"
	 * store; demo mode only updates maxStage in memory.
	 */
	private void saveProgress()
	{
		RecordStore db = null;
		try
		{
			db = RecordStore.openRecordStore("save", true);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}

		if (!demoMode)
		{
			if (score > hiScore)
			{
				hiScore = score;
				try
				{
					ByteArrayOutputStream hiScoreBytes = new ByteArrayOutputStream();
					DataOutputStream hiScoreOut = new DataOutputStream(hiScoreBytes);
					hiScoreOut.writeInt(hiScore);
					try
					{
						// setRecord fails when record 1 does not exist yet, as in a new store, and
						// addRecord then creates it.
						db.setRecord(1, hiScoreBytes.toByteArray(), 0, hiScoreBytes.toByteArray().length);
					}
					catch (Exception exception)
					{
						db.addRecord(hiScoreBytes.toByteArray(), 0, hiScoreBytes.toByteArray().length);
					}
					hiScoreBytes.close();
					hiScoreOut.close();
				}
				catch (Exception exception) {
				}
			}
			if (stage > maxStage)
			{
				maxStage = stage;
				// Capped at 29, the last stage index, because stage reaches 30 after the final
				// clear.
				if (maxStage >= 30)
					maxStage = 29;
				try
				{
					ByteArrayOutputStream stageBytes = new ByteArrayOutputStream();
					DataOutputStream stageOut = new DataOutputStream(stageBytes);
					stageOut.writeInt(maxStage);
					try
					{
						db.setRecord(2, stageBytes.toByteArray(), 0, stageBytes.toByteArray().length);

					}
					catch (Exception exception) {
						db.addRecord(stageBytes.toByteArray(), 0, stageBytes.toByteArray().length);

					}
				}
				catch (Exception exception) {
				}
			}
			try {
				db.closeRecordStore();
			}
			catch (Exception exception) {
			}
			return;
		}
		// Demo progress stays in memory and is capped at stage index 9.
		if (stage > maxStage)
			maxStage = stage;

		if (maxStage >= 10)
			maxStage = 9;

	}

	/**
	 * Redraws the status bar and board, counts flowers into flowersLeft, and advances transient
	 * tiles one step per call.
	 */
	private void drawDisplay()
	{
		g1.setColor(0, 0, 0);
		// The digit drawn is sprite 1 + lives, which reads as lives - 1; the minimum of 1 keeps a
		// count of 0 on the digit-zero sprite.
		int lifeCount = lives;
		if (lifeCount < 1)
			lifeCount = 1;
		g1.fillRect(0, 0, screenWidth, screenHeight);
		g1.drawImage(background, 8, 8, 20);
		drawSprite(35, 6, 5);
		drawSprite(1 + lifeCount, 21, 6);
		drawSprite(37, 33, 7);
		// Time is shown as four digits and moves as three, both with leading zeros.
		drawSprite(((time / 1000) % 10 + 2), 53, 6);
		drawSprite(((time / 100) % 10 + 2), 58, 6);
		drawSprite(((time / 10) % 10 + 2), 63, 6);
		drawSprite((time % 10 + 2), 68, 6);
		drawSprite(36, 81, 7);
		drawSprite(((moves / 100) % 10 + 2), 101, 6);
		drawSprite(((moves / 10) % 10 + 2), 106, 6);
		drawSprite((moves % 10 + 2), 111, 6);
		// The board is drawn 76 real pixels lower; the matching translate at the end must stay, or
		// later drawing would be shifted too.
		g1.translate(0, 76);
		flowersLeft = 0; //描画しながら残り花の数を数える

		// Codes 20..27 and 40..49 carry a flower, so each one drawn adds one to flowersLeft.
		for (counter = 0; counter < 49; counter++)
		{
			int k1 = (counter % 7) * 16 + 5; //マップ描画X座標
			int i2 = (counter / 7) * 14 + 12; //マップ描画Y座標
			int tile = map[counter % 7][counter / 7];
			switch (tile)
			{
				case 0: // '\0'
					drawSprite(69, k1, i2);
					break;

				case 1: // '\001'
					drawSprite(65, k1, i2);
					break;

				case 10: // '\n'
				case 20: // '\024'
					drawSprite(50, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 11: // '\013'
				case 21: // '\025'
					drawSprite(51, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 12: // '\f'
				case 22: // '\026'
					// Sixteen-tick cycle: frame 54 for thirteen ticks, then 55, 56 and 57.
					drawSprite(new int[]{54,54,54,54,54,54,54,54,54,54,54,54,54,55,56,57}[frameCount & 0xf], k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 13: // '\r'
				case 23: // '\027'
					// Changes frame every three ticks: ticks 0..2 show 58, 3..5 show 59, 6..8 show
					// 60.
					drawSprite(new int[]{58,59,60}[(frameCount / 3) % 3], k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 14: // '\016'
				case 24: // '\030'
					drawSprite(61, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 15: // '\017'
				case 25: // '\031'
					drawSprite(66, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 16: // '\020'
				case 26: // '\032'
					drawSprite(52, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 17: // '\021'
				case 27: // '\033'
					drawSprite(53, k1, i2);
					if (tile >= 20)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 30: // '\036'
				case 31: // '\037'
				case 32: // ' '
				case 33: // '!'
				case 34: // '"'
				case 35: // '#'
				case 36: // '$'
				case 37: // '%'
				case 38: // '&'
				case 39: // '\''
				case 40: // '('
				case 41: // ')'
				case 42: // '*'
				case 43: // '+'
				case 44: // ','
				case 45: // '-'
				case 46: // '.'
				case 47: // '/'
				case 48: // '0'
				case 49: // '1'
					// One animated sprite serves all switches; codes 40..49 add the flower on top.
					drawSprite(new int[]{62, 63, 64, 63}[frameCount & 3], k1, i2);
					if (tile >= 40)
					{
						drawSprite(45 + (frameCount & 3), k1 + 5, i2);
						flowersLeft = flowersLeft + 1;
					}
					break;

				case 50: // '2'
				case 51: // '3'
				case 52: // '4'
				case 53: // '5'
				case 54: // '6'
				case 55: // '7'
				case 56: // '8'
				case 57: // '9'
				case 58: // ':'
				case 59: // ';'
					drawSprite(70, k1, i2);
					break;

				// Shown for one draw, then becomes plain tile 10.
				case 60: // '<'
					drawSprite(71, k1, i2);
					map[counter % 7][counter / 7] = 10;
					break;

				// Tiles 61 and 62 are the two steps of a crumbling tile; after two draws the cell
				// is 0, empty.
				case 61: // '='
					drawSprite(67, k1, i2);
					map[counter % 7][counter / 7] = 62;
					break;

				case 62: // '>'
					drawSprite(68, k1, i2);
					map[counter % 7][counter / 7] = 0;
					break;

				default:
					break;
			}
		}

		// Row of sprite 49 under the last map row, the same row as on the title screen.
		for (counter = 0; counter < 7; counter++)
			drawSprite(49, counter * 16 + 5, 109);

		// pat 0 means no player sprite is drawn.
		if (pat != 0)
			drawSprite(pat, sx, sy);
		// Undoes the board offset so the caller's later drawing is not shifted.
		g1.translate(0, -76);
	}

	private void drawText(String s, int x, int y) {
		// Coordinates are doubled like sprites; anchor 17 is TOP|HCENTER, so x is the centre of
		// the text.
		g1.drawString(s, x << 1, y << 1, 17);
	}

	//座標は2倍に拡大して描画する
	private void drawSprite(int pno, int x, int y)
	{
		// Positions are in half-scale units and doubled here; the offsets below shift some frames
		// by a few real pixels.
		int px = 2 * x;
		int py = 2 * y;
		// Sprite 34 sits one real pixel lower.
		if (pno == 34)
			py++;
		switch (pno)
		{
			case 12: // '\f'
			case 13: // '\r'
			case 14: // '\016'
				px++;
				break;

			case 15: // '\017'
			case 16: // '\020'
			case 17: // '\021'
				px += 3;
				break;

			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
				px += 2;
				break;

			case 21: // '\025'
			case 22: // '\026'
			case 23: // '\027'
				px++;
				break;

			case 45: // '-'
			case 46: // '.'
			case 47: // '/'
			case 48: // '0'
				px -= 2;
				break;

			default:
				break;
		}
		// Every sprite is drawn 2 real pixels left of its nudged position, anchored at its
		// top-left corner.
		g1.drawImage(images[pno], px - 2, py, 20);
	}

	public final void keyPressed(int keyCode)
	{
		// Turns a key into a single bit in keyState, replacing any earlier one, so only the latest
		// key is seen.
		switch (keyCode)
		{
			case -22:
			case -7:
			case 7:
			case 22:
				keyState = 0x400000; //right
				break;

			case -21:
			case -6:
			case 6:
			case 21:
				keyState = 0x200000; //left
				break;

			// Pound and star give the same bits as the right and left soft keys.
			case KEY_POUND:
				keyState = 0x400000;
				break;

			case KEY_STAR:
				keyState = 0x200000;
				break;

			case KEY_NUM0:
				keyState = 1;
				break;

			case KEY_NUM1:
				//サウンドのオン・オフ
				try
				{
					// Key 1 toggles sound; muting closes and drops the music player, so unmuting
					// first makes a new player for the current music.
					if (muted)
					{
						muted = false;
						switch (currentBgm)
						{
							case 1: // '\001'
								players[1] = Manager.createPlayer(getClass().getResourceAsStream("/title.mid"),
								"audio/midi");
								break;

							case 2: // '\002'
								players[2] = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
								break;

							case 3: // '\003'
								players[3] = Manager.createPlayer(getClass().getResourceAsStream("/clear.mid"),
								"audio/midi");
								break;

							case 4: // '\004'
								players[4] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.mid"),
								"audio/midi");
								break;

							case 5: // '\005'
								players[5] = Manager.createPlayer(getClass().getResourceAsStream("/ending.mid"),
								"audio/midi");
								break;

							default:
								break;
						}

						// Title and play music loop forever; the other tracks play once.
						if (currentBgm <= 2)
							players[currentBgm].setLoopCount(-1);
						players[currentBgm].start();
					}
					else
					{
						muted = true;
						players[currentBgm].stop();
						players[currentBgm].close();
						players[currentBgm] = null;
					}
				}
				catch (Exception exception)
				{
				}
				// Bit 2 is stored after the toggle like any other key.
				keyState = 2;
				break;

			case KEY_NUM2:
				keyState = 4;
				break;

			case KEY_NUM3:
				keyState = 8;
				break;

			case KEY_NUM4:
				keyState = 0x10;
				break;

			case KEY_NUM5:
				keyState = 0x100000;
				break;

			case KEY_NUM6:
				keyState = 0x40;
				break;

			case KEY_NUM7:
				keyState = 0x80;
				break;

			case KEY_NUM8:
				keyState = 0x100;
				break;

			case KEY_NUM9:
				keyState = 0x200;
				break;

			default:
				break;
		}
		// Runs after the key-code switch, so a key the device maps to a game action ends with the
		// direction or fire bit even if it also matched a number key.
		switch (getGameAction(keyCode))
		{
			case UP:
				keyState = 4;
				break;

			case LEFT:
				keyState = 0x10;
				break;

			case RIGHT:
				keyState = 0x40;
				break;

			case DOWN:
				keyState = 0x100;
				break;

			case FIRE:
				keyState = 0x100000;
				break;

			default:
				break;
		}
	}

	public final void keyReleased(int keycode)
	{
		// Any release clears all bits, since only one key is tracked at a time.
		keyState = 0;
	}

	public final void showNotify()
	{
		// Ticks resume with the next loop pass; the music player closed by hideNotify is rebuilt
		// and restarted unless sound is muted.
		hidden = false;
		try
		{
			if (!muted)
			{
				switch (currentBgm)
				{
					case 1: // '\001'
						players[1] = Manager.createPlayer(getClass().getResourceAsStream("/title.mid"), "audio/midi");
						break;

					case 2: // '\002'
						players[2] = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
						break;

					case 3: // '\003'
						players[3] = Manager.createPlayer(getClass().getResourceAsStream("/clear.mid"), "audio/midi");
						break;

					case 4: // '\004'
						players[4] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
						break;

					case 5: // '\005'
						players[5] = Manager.createPlayer(getClass().getResourceAsStream("/ending.mid"), "audio/midi");
						break;

					default:
						break;
				}
				if (currentBgm <= 2)
					players[currentBgm].setLoopCount(-1);
				players[currentBgm].start();
			}
		}
		catch (Exception exception)
		{
		}

	}

	public final void hideNotify()
	{

		hidden = true;
		// Leaving the screen during play sets the pause flag, so play resumes paused.
		if (state == 2)
			paused = true;
		try
		{
			// Closes and drops the music player; showNotify makes a new one.
			players[currentBgm].stop();
			players[currentBgm].close();
			players[currentBgm] = null;
		}
		catch (Exception exception1)
		{
		}

	}

	private void drawScore()
	{
		// Draws the high score left-aligned after its label, skipping leading zeros.
		drawSprite(34, 32, 133);
		drawSprite(32, 44, 133);
		// x grows by 5 for each digit drawn and each digit lands at x + 30; 4250 draws 4 at 70, 2
		// at 75, 5 at 80 and 0 at 85.
		int x = 40;
		if (hiScore / 1000000 != 0)
		{
			drawSprite(2 + (hiScore / 1000000) % 10, 70, 133);
			x += 5;
		}
		if (hiScore / 100000 != 0)
		{
			drawSprite(2 + (hiScore / 100000) % 10, x + 30, 133);
			x += 5;
		}
		if (hiScore / 10000 != 0)
		{
			drawSprite(2 + (hiScore / 10000) % 10, x + 30, 133);
			x += 5;
		}
		if (hiScore / 1000 != 0)
		{
			drawSprite(2 + (hiScore / 1000) % 10, x + 30, 133);
			x += 5;
		}
		if (hiScore / 100 != 0)
		{
			drawSprite(2 + (hiScore / 100) % 10, x + 30, 133);
			x += 5;
		}
		if (hiScore / 10 != 0)
		{
			drawSprite(2 + (hiScore / 10) % 10, x + 30, 133);
			x += 5;
		}
		// The units digit is always drawn, so a high score of 0 shows "0".
		drawSprite(2 + hiScore % 10, x + 30, 133);
	}

	private void saveHighScores()
	{
		// Inserts the final score into the ranking in descending order and writes the top five to
		// record 1 of the "score" store.
		if (!rankingSaved)
		{
			rankingSaved = true;
			//スコアをランキングに挿入する
			for (byte b1 = 4; b1 >= 0; b1--)
			{
				// Walks from the lowest entry up and shifts each smaller entry down one slot;
				// {500, 300, 100, 0, 0} with 200 becomes {500, 300, 200, 100, 0}. A tie goes below
				// the equal entry.
				if (score > ranking[b1])
				{
					ranking[b1 + 1] = ranking[b1];
					if (b1 == 0)
						ranking[b1] = score;
				}
				else
				{
					ranking[b1 + 1] = score;
					break;
				}
			}
			ByteArrayOutputStream rankingBytes = new ByteArrayOutputStream();
			DataOutputStream rankingOut = new DataOutputStream(rankingBytes);
			try
			{
				// Only slots 0..4 are written; slot 5 holds whatever was pushed off the list.
				for (byte b3 = 0; b3 < 5; b3++)
				{
					rankingOut.writeInt(ranking[b3]);
				}

				// Opened with create set to true; on a new store setRecord fails and addRecord
				// creates the record.
				RecordStore db = RecordStore.openRecordStore("score", true);
				try
				{
					db.setRecord(1, rankingBytes.toByteArray(), 0,
							rankingBytes.toByteArray().length);
				}
				catch (Exception exception1)
				{
					exception1.printStackTrace();
					db.addRecord(rankingBytes.toByteArray(), 0,
							rankingBytes.toByteArray().length);
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}
}
