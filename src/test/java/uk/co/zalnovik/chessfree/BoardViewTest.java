/*
 * Drives a ChessGridView under Robolectric. makeView sizes, lays out and unlocks a board whose
 * handler counts message 0, and press sends a touch-down at a square's centre. The tests check tap
 * selection, the slide animation that plays a move, and how the grid is scaled, centred and
 * hit-tested. The main looper only moves when a test idles it, so animation steps and the finish
 * message arrive only then.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zalnovik.fireballUI.GridSquareBase;

@RunWith(RobolectricTestRunner.class)
public class BoardViewTest
{
	private int mFinished;	// message 0 (animation finished) seen by the activity's handler

	// a two-player game with aids shown, laid out at the given size and unlocked
	private ChessGridView makeView(int aWidth, int aHeight)
	{
		// Returning true marks each message as handled, and only what == 0 is counted.
		Handler handler = new Handler(Looper.getMainLooper(), m -> { if ( m.what == 0 ) mFinished++; return true; });
		ChessGridView view = new ChessGridView(RuntimeEnvironment.getApplication(), null);
		view.initView(handler, null, null, null, null, null, null, null, null, null, null, null,
				true, false, 1, false, false, false, false, 0, false, 0, 0, false);
		// EXACTLY specs force the view to the given size, and the layout that follows sets each
		// square's posX, posY and size, which press depends on.
		view.measure(View.MeasureSpec.makeMeasureSpec(aWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(aHeight, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, aWidth, aHeight);
		view.unlockBoard();
		return view;
	}

	private void press(ChessGridView aView, int aSquare)
	{
		GridSquareBase sq = aView.getSquare(aSquare);
		// Aims at the square's centre, for example 24 px in from each edge of a 48 px square.
		aView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sq.posX + sq.sizeX/2, sq.posY + sq.sizeY/2, 0));
	}

	@Test
	public void tapsSelectThenSlideAndPlayAMove()
	{
		ChessGridView view = makeView(480, 480);
		int pieces = 0;
		for (GridSquareBase sq : view.importantSquares)
			if ( sq.floaterImageID >= 0 )
				pieces++;
		assertEquals(32, pieces);

		press(view, 54);	// empty e4 with nothing selected
		assertEquals(-1, view.mHighlightedID);
		press(view, 34);	// e2 pawn
		assertEquals(34, view.mHighlightedID);
		// With aids shown, the pawn's destinations e3 (44) and e4 (54) carry a floater image,
		// while e5 (64) stays at -1.
		assertTrue(view.getSquare(44).floaterImageID >= 0);
		assertTrue(view.getSquare(54).floaterImageID >= 0);
		assertEquals(-1, view.getSquare(64).floaterImageID);

		press(view, 54);
		// 15 ms lets the slide start without finishing, so the move is not yet in the history.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
		assertTrue(view.getSquare(34).beingAnimated);
		assertTrue(view.getSquare(34).floaterShiftY < 0);	// on its way up the screen
		assertEquals(0, view.eng_getCurrentMoveInHistory());

		// A full second lets the animation end, commit the move and post message 0 once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int[] move = view.eng_getMoveFromHistory(0);
		assertEquals(1, view.eng_getCurrentMoveInHistory());
		assertEquals(34, move[0]);
		assertEquals(54, move[1]);
		assertEquals(-1, view.getSquare(34).floaterImageID);
		assertTrue(view.getSquare(54).floaterImageID >= 0);
		assertEquals(1, mFinished);
	}

	@Test
	public void gridFitsCentredAndMapsPointsToPlayingSquares()
	{
		// 480 estate units into 400 px: squares 48, margins 6, grid 396 centred in 600
		ChessGridView view = makeView(600, 400);
		GridSquareBase e4 = view.getSquare(54);
		assertEquals(48, e4.sizeX);
		assertEquals(102, view.gridDefinition[0][0].posX);
		// The vertical offset is (400 - 396) / 2 = 2.
		assertEquals(2, view.gridDefinition[0][0].posY);
		// A 48 px square spans offsets 0 to 47, so posY + 47 is still e4.
		assertSame(e4, view.getSquareFromPointer(e4.posX + 1, e4.posY + 47));
		assertNull(view.getSquareFromPointer(50, 200));		// beside the board
		// x = 104 is 2 px inside the grid's left edge at 102, within the 6 px margin.
		assertNull(view.getSquareFromPointer(104, 200));	// the board's margin ring
	}
}
