package uk.co.zalnovik.chessfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * The start command: mvn -B test -Dtest=Play -Dmoves="e2e4 g1f3"
 * Plays the moves as white against the computer by tapping squares, prints each move and reply and
 * the game, and writes the screen to target/screen.png. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	// square id of "e2": rows 2..9 are ranks 1..8, columns 8..1 are files a..h
	static int square(String aName)
	{
		return (aName.charAt(1) - '1' + 2)*10 + 8 - (aName.charAt(0) - 'a');
	}

	static String name(int aSquare)
	{
		return "" + (char)('a' + 8 - aSquare%10) + (aSquare/10 - 1);
	}

	static void tap(ChessGridView aBoard, String aSquare)
	{
		GridSquareBase sq = aBoard.getSquare(square(aSquare));
		aBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sq.posX + sq.sizeX/2, sq.posY + sq.sizeY/2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper (animations, the clock that stops the computer's search) until aDone, bounded
	static void waitFor(BooleanSupplier aDone) throws InterruptedException
	{
		for (int i=0; i<4000 && !aDone.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(1);
		}
	}

	// taps "e2e4" (a fifth letter q, r, b or n picks a promotion) and waits for aPlies moves to be played
	static void move(ChessGridView aBoard, String aMove, int aPlies) throws InterruptedException
	{
		int target = aBoard.eng_getCurrentMoveInHistory() + aPlies;
		tap(aBoard, aMove.substring(0, 2));
		tap(aBoard, aMove.substring(2, 4));
		if ( aMove.length() > 4 )
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem("qrbn".indexOf(aMove.charAt(4)));
		waitFor(() -> aBoard.eng_getCurrentMoveInHistory() >= target || aBoard.isGameOver());
	}

	@Test
	public void play() throws Exception
	{
		ChessFreeActivity activity = Robolectric.buildActivity(ChessFreeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ChessGridView board = activity.findViewById(R.id.board);
		for (String m : System.getProperty("moves", "e2e4").trim().split("\\s+"))
		{
			if ( board.isGameOver() )
				break;
			int before = board.eng_getCurrentMoveInHistory();
			if ( m.matches("([a-h][1-8]){2}[qrbn]?") ) // a square off the board is not a legal move either
				move(board, m, 2);
			int count = board.eng_getCurrentMoveInHistory();
			if ( count == before )
			{
				System.out.println(m + ": not a legal move here");
				break;
			}
			int[] reply = board.eng_getMoveFromHistory(count - 1);
			System.out.println(m + (count > before + 1 ? "  computer: " + name(reply[0]) + name(reply[1]) : ""));
		}

		// the board from black's side down to white's, upper case white
		StringBuilder text = new StringBuilder();
		for (int rank=8; rank>=1; rank--)
		{
			for (char file='a'; file<='h'; file++)
			{
				int pc = board.eng_getPieceOnBoard(square("" + file + rank));
				text.append(pc == ChessGridView.KEmpty ? '.' : pc%2 == 1 ? "pnbrqk".charAt(pc/2) : "PNBRQK".charAt(pc/2));
			}
			text.append('\n');
		}
		System.out.print(text);
		System.out.println("moves: " + board.eng_getCurrentMoveInHistory() + ", "
				+ (board.eng_getCurrentPlayer() == 0 ? "white" : "black") + " to move"
				+ (board.eng_getInCheck() ? ", in check" : "") + ", "
				+ activity.getResources().getStringArray(R.array.results)[board.getGameOverState()]);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
