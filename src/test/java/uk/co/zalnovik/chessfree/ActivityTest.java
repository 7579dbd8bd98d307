/*
 * Drives ChessFreeActivity under Robolectric the way a user would, through board taps, menu
 * clicks, d-pad keys and dialog text, then checks the board's history, pieces and widgets. start
 * builds the activity through onResume and runs what that posted to the main looper. Tests that
 * need settings write the default preferences before start, so onCreate reads them. The computer's
 * search runs on its own thread, so the tests poll with waitFor, or sleep between looper idles,
 * and tearDown takes each activity through pause, stop and destroy.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.chessfree.Play.move;
import static uk.co.zalnovik.chessfree.Play.square;
import static uk.co.zalnovik.chessfree.Play.tap;
import static uk.co.zalnovik.chessfree.Play.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// the app as a user drives it: taps on the board, menu items, dialog buttons
@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
	private ActivityController<ChessFreeActivity> mController;
	private ChessFreeActivity mActivity;
	/**
	 * reassigned after the settings test recreates the activity.
	 */
	private ChessGridView mBoard;

	private void start()
	{
		// setup runs create, start and resume; idle then runs everything those steps posted.
		mController = Robolectric.buildActivity(ChessFreeActivity.class).setup();
		mActivity = mController.get();
		mBoard = mActivity.findViewById(R.id.board);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown()
	{
		// stops the computer's search thread
		mController.pause().stop().destroy();
	}

	private void menu(int aId)
	{
		// the click goes through onOptionsItemSelected, and idle lets the messages it caused run
		// before the next check.
		shadowOf(mActivity).clickMenuItem(aId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int piece(String aSquare)
	{
		// square turns a name such as "e4" into a board id, and the piece code that comes back is
		// compared with the ChessGridView constants.
		return mBoard.eng_getPieceOnBoard(square(aSquare));
	}

	private View view(int aId)
	{
		return mActivity.findViewById(aId);
	}

	private String gameOverText()
	{
		// the newest alert dialog, so this is only the game-over message once showGameOver has
		// run.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void opensOnTheBoardAndPlaysTheComputer() throws Exception
	{
		start();
		// the user starts as white, with pieces drawn on the home squares.
		assertTrue(mBoard.getSquare(square("e2")).floaterImageID >= 0);
		assertEquals("0:00", ((TextView)view(R.id.clock2)).getText().toString());
		assertEquals(View.INVISIBLE, view(R.id.undo).getVisibility());
		// harmless mistakes: an empty square, then one of the computer's pieces
		tap(mBoard, "e4");
		tap(mBoard, "e7");
		// neither tap selects anything, so no square is highlighted.
		assertEquals(-1, mBoard.mHighlightedID);

		tap(mBoard, "e2");
		assertEquals(square("e2"), mBoard.mHighlightedID);
		assertTrue(mBoard.getSquare(square("e4")).floaterImageID >= 0); // legal target marked
		tap(mBoard, "e4");
		// history 1 means the user's move is done, and the computer's search is shown as thinking.
		waitFor(() -> mBoard.eng_getCurrentMoveInHistory() == 1);
		assertEquals(View.VISIBLE, view(R.id.thinking).getVisibility());

		// move now: the reply comes before the thinking display's 600 ms are up
		Thread.sleep(100);
		menu(R.id.move_now);
		// the reply comes from the search thread, so each of at most ten rounds sleeps 50 ms and
		// then runs 30 ms of looper time.
		for (int i=0; i<10 && mBoard.eng_getCurrentMoveInHistory() < 2; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(View.INVISIBLE, view(R.id.thinking).getVisibility());
		// white's pawn is KPawn itself, since white's player number 0 adds nothing.
		assertEquals(ChessGridView.KPawn, piece("e4"));
		assertEquals(View.VISIBLE, view(R.id.undo).getVisibility());
	}

	@Test
	public void newGamesSetWhoPlays() throws Exception
	{
		start();
		menu(R.id.new_black);
		// new_black makes the computer white, so it moves first at once.
		waitFor(() -> mBoard.eng_getCurrentMoveInHistory() == 1);
		assertEquals(1, mBoard.eng_getCurrentPlayer());
		move(mBoard, "e7e5", 2);
		// index 1 is the second move in the history, black's reply, which started on e7.
		assertEquals(square("e7"), mBoard.eng_getMoveFromHistory(1)[0]);

		menu(R.id.new_demo);
		// in the demo both sides are the computer, so moves play by themselves.
		waitFor(() -> mBoard.eng_getCurrentMoveInHistory() >= 2);
		assertTrue(mBoard.eng_getCurrentMoveInHistory() >= 2);

		menu(R.id.new_white);
		// newMatch drops the demo's running search and empties the history.
		assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
		move(mBoard, "d2d4", 2);
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
	}

	@Test
	public void hintTutorAndDeepHint() throws Exception
	{
		start();
		tap(mBoard, "e2");
		menu(R.id.hint);
		// the hint squares are set once thinking ends, and a second of looper time lets the hint
		// display finish.
		waitFor(() -> !mBoard.isAIThinking() && mBoard.m_hintSquare1 != -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-1, mBoard.mHighlightedID); // the hint drops the selection
		// a move from white's first two ranks (ids 21..38) is shown, not played
		assertTrue(mBoard.m_hintSquare1 > 20 && mBoard.m_hintSquare1 < 40);
		// the hint's target square carries a base image that marks it.
		assertTrue(mBoard.getSquare(mBoard.m_hintSquare2).baseImageID >= 0);
		assertEquals(0, mBoard.eng_getCurrentMoveInHistory());

		menu(R.id.deep_hint);
		// the deep hint starts thinking straight away.
		assertTrue(mBoard.isAIThinking());
		waitFor(() -> !mBoard.isAIThinking() && mBoard.m_hintSquare1 != -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mBoard.m_hintSquare1 > 20 && mBoard.m_hintSquare1 < 40);

		// the teacher walks to the piece to move, which then pulses
		menu(R.id.tutor);
		// the tutor starts the animation at once, and nothing is played.
		assertTrue(mBoard.getSquare(mBoard.m_hintSquare1).beingAnimated);
		assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
	}

	@Test
	public void tutorHintInAShortTimedGameGetsItsFiveSeconds() throws Exception
	{
		// 5 minutes and tutor level 4: the target of 1.6 s is raised to the 5 s minimum
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("clock", "300").putString("tutor_level", "4").commit();
		start();
		menu(R.id.tutor);
		// in milliseconds.
		assertEquals(5000, mBoard.mTargetThinkingTime);
	}

	@Test
	public void undoResignAndReview() throws Exception
	{
		start();
		assertEquals(View.INVISIBLE, view(R.id.undo_label).getVisibility());
		// after the call the history is 2, the user's move plus the computer's reply.
		move(mBoard, "e2e4", 2);
		assertEquals(View.VISIBLE, view(R.id.undo_label).getVisibility()); // the word on the button
		// review hides undo, and the pre-draw listener copies that to its word.
		menu(R.id.review_back);
		assertEquals(1, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(View.INVISIBLE, view(R.id.undo).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.undo_label).getVisibility());
		menu(R.id.review_back);
		menu(R.id.review_forward);
		// back twice reaches 0, and forward again shows move 1 with the pawn on e4.
		assertEquals(1, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, piece("e4"));
		menu(R.id.review_resume);
		// resume jumps to the last move, 2, and sets play mode 0.
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(0, mBoard.viewAccessMode);

		// a press on the word is a press on the button
		int[] at = new int[2];
		// the word is pressed at its centre through the window, and the press must reach undo:
		// from history 2 it leaves history 0 with the pawn back on e2.
		View label = view(R.id.undo_label);
		label.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			mActivity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					at[0] + label.getWidth()/2, at[1] + label.getHeight()/2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, piece("e2"));

		// resigning as white against the computer gives the result line plus "You lost.".
		menu(R.id.resign);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("White resigned\nYou lost.", gameOverText());
	}

	@Test
	public void playsWithTheDpad() throws Exception
	{
		start();
		// centre selects e2, as the check after the first key shows, two ups move to e4, and
		// centre plays there; the computer's reply then makes history 2.
		int[] keys = { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER };
		for (int i=0; i<keys.length; i++)
		{
			mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
			if ( i == 0 )
				assertEquals(square("e2"), mBoard.mHighlightedID);
		}
		waitFor(() -> mBoard.eng_getCurrentMoveInHistory() == 2);
		assertEquals(ChessGridView.KPawn, piece("e4"));
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
	}

	@Test
	public void twoPlayersMateAndPromotion() throws Exception
	{
		start();
		menu(R.id.new_two);
		// black mates with the queen on h4 at the fourth move.
		for (String m : "f2f3 e7e5 g2g4 d8h4".split(" "))
			move(mBoard, m, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Black wins by checkmate", gameOverText());
		assertEquals(View.VISIBLE, view(R.id.check2).getVisibility()); // the winner's mark

		menu(R.id.new_two);
		// white's h pawn takes on g5 and h6 and reaches h8, where the trailing "n" asks for a
		// knight; white's code is the plain KKnight.
		for (String m : "h2h4 g7g5 h4g5 h7h6 g5h6 g8f6 h6h7 h8g8 h7h8n".split(" "))
			move(mBoard, m, 1);
		assertEquals(ChessGridView.KKnight, piece("h8"));
	}

	@Test
	public void gameClockWithIncrementAndLossOnTime() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("clock", "60").putString("increment", "5").commit();
		start();
		TextView clock = (TextView)view(R.id.clock1);
		// 60 s shows as 1:00.
		assertEquals("1:00", clock.getText().toString());
		// a 1 s move earns 5 s
		move(mBoard, "e2e4", 2);
		// 60 s less about 1 s of play, plus the 5 s increment, gives 64 s, shown as 1:04.
		assertEquals("1:04", clock.getText().toString());
		// 66 s of looper time is more than the 64 s left, so white loses on time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
		assertEquals("0:00", clock.getText().toString());
		assertEquals("Black wins on time\nYou lost.", gameOverText());
		assertEquals(View.VISIBLE, view(R.id.check2).getVisibility()); // the computer's winner mark
	}

	@Test
	public void newWidgetsMidGameShowTheClocksAndTheFlippedBoard() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("clock", "60").commit();
		start();
		move(mBoard, "e2e4", 2);
		TextView[] clocks = { new TextView(mActivity), new TextView(mActivity) };
		ImageView[][] taken = new ImageView[2][15];
		for (ImageView[] side : taken)
			for (int i=0; i<15; i++)
				side[i] = new ImageView(mActivity);
		// the new clocks must show the same text as the screen's clocks, and after the call e2 is
		// drawn above e7, so the board is flipped.
		mBoard.reInitViewMidGame(taken[0], taken[1], new ImageView(mActivity), new ImageView(mActivity),
				clocks[0], clocks[1], new LinearLayout(mActivity), new LinearLayout(mActivity), true, true, true);
		assertEquals(((TextView)view(R.id.clock1)).getText().toString(), clocks[0].getText().toString());
		assertEquals(((TextView)view(R.id.clock2)).getText().toString(), clocks[1].getText().toString());
		// one move in, 60 s less a few seconds shows as 0:5x.
		assertTrue(clocks[0].getText().toString().startsWith("0:5"));
		assertTrue(mBoard.getSquare(square("e2")).posY < mBoard.getSquare(square("e7")).posY);
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, piece("e4"));
	}

	@Test
	public void tooFewPiecesIsADrawAgainstTheComputer() throws Exception
	{
		start();
		// forces the draw state, then sends the game-over message as the board itself would.
		mBoard.m_gameTestGameState = ChessGridView.EGameDrawNoEnoughPieces;
		mBoard.mActivityHandler.sendEmptyMessage(ChessGridView.MESSAGE_CHESS_GAME_OVER);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Draw: not enough pieces to mate\nA draw.", gameOverText());
	}

	@Test
	public void settingsShowOnComingBackAndTheGameCarriesOn() throws Exception
	{
		// built on its own to check that the preference XML loads.
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(settings.findPreference("level"));

		start();
		move(mBoard, "e2e4", 2);
		menu(R.id.settings);
		Intent next = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		// written while the settings screen is open, as that screen would write them.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
			.putBoolean("flipped", true).putBoolean("hide_undo", true).putString("level", "12").commit();
		// pause saves the game, and resume sees the settings flag and recreates, so the new
		// activity reads the changed settings and restores the game.
		mController.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// recreate replaced the activity, so it and its board are looked up again.
		mActivity = mController.get();
		mBoard = mActivity.findViewById(R.id.board);
		assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
		assertEquals(ChessGridView.KPawn, piece("e4"));
		assertTrue(mBoard.getSquare(square("e2")).posY < mBoard.getSquare(square("e7")).posY);
		// hide_undo keeps undo hidden even with moves to take back.
		assertEquals(View.INVISIBLE, view(R.id.undo).getVisibility());
		// the level counts from the next game
		menu(R.id.new_white);
		// level "12" gives index 11.
		assertEquals(ChessGridView.difficultyArray[11], mBoard.m_AIStrength);
	}
}
