/*
 * Exercises the chess engine through ChessGridView's eng_ methods on a view that is initialised
 * but never laid out. The view is rebuilt before each test, newGame restarts the game with given
 * clocks, and play feeds moves written as "e2e4" to eng_playUserMove. The tests cover legality,
 * castling, en passant, promotion, game endings, PGN export, history jumps, clocks, threatened
 * pieces and the AI search, including abandoning a search from another thread.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.*;
import static uk.co.zalnovik.chessfree.ChessGridView.*;
import static uk.co.zalnovik.chessfree.Play.square;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The engine through ChessGridView's own natives
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	private ChessGridView mView;

	@Before
	public void setUp()
	{
		mView = new ChessGridView(RuntimeEnvironment.getApplication(), null);
		mView.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, null, null, null,
				null, null, false, false, 0, false, false, false, false, 0, false, 0, 0, false);
	}

	// plays "e2e4" moves (a fifth letter picks the promotion piece), each taking 1 s
	private boolean play(String aMoves)
	{
		// Each move overwrites ok, so the result reports only the last move in the string.
		boolean ok = true;
		for (String m : aMoves.split(" "))
		{
			// The promotion code is the letter's index in "pnbrqk" times 2, so 'n' gives 2;
			// without a fifth letter the piece is KPawn.
			int piece = m.length() > 4 ? "pnbrqk".indexOf(m.charAt(4)) * 2 : KPawn;
			// Squares come from Play.square, so e2 is 34 and e4 is 54.
			ok = mView.eng_playUserMove(new int[] { square(m.substring(0, 2)), square(m.substring(2, 4)), piece, 1, 0, 0, 0, 0, 0 });
		}
		return ok;
	}

	private void newGame(int aTimer, int aIncrement)
	{
		// Both sides get the same starting time and the same increment.
		mView.eng_initNewGame(1, 0, aTimer, aTimer, aIncrement, aIncrement);
	}

	@Test
	public void movesFollowTheRules()
	{
		// The start position has 16 pawn moves and 4 knight moves.
		assertEquals(20, mView.eng_generateLegalMoves());
		// an illegal move is refused and changes nothing
		assertFalse(play("e2e5"));
		assertEquals(0, mView.eng_getTotalMovesInHistory());
		assertEquals(KPawn, mView.eng_getPieceOnBoard(square("e2")));

		// White castles kingside with e1g1 and black castles queenside with e8c8, and the rook
		// squares are checked after both.
		assertTrue(play("e2e4 d7d5 g1f3 b8c6 f1c4 c8e6 e1g1 d8d7 a2a3 e8c8"));
		assertEquals(KRook, mView.eng_getPieceOnBoard(square("f1")));
		assertEquals(KRook + KBlack, mView.eng_getPieceOnBoard(square("d8")));
		// Entry 9 is the last move, e8c8, and index 4 of its record holds 3 for castling.
		assertEquals(3, mView.eng_getMoveFromHistory(9)[4]);

		// the bishop on a6 watches f1
		newGame(0, 0);
		assertTrue(play("g2g3 b7b6 f1g2 c8a6 g1f3 e7e6 e2e4 d7d6"));
		assertFalse(play("e1g1"));

		newGame(0, 0);
		assertTrue(play("e2e4 a7a6 e4e5 d7d5 e5d6"));
		assertEquals(KEmpty, mView.eng_getPieceOnBoard(square("d5")));
		// Entry 4 is the capture e5d6, which is recorded with 2, and the d5 pawn is removed.
		assertEquals(2, mView.eng_getMoveFromHistory(4)[4]);

		newGame(0, 0);
		// The h pawn captures three times and then promotes to a knight on g8, taking black's
		// knight there.
		assertTrue(play("h2h4 g7g5 h4g5 h7h6 g5h6 a7a6 h6h7 a6a5 h7g8n"));
		assertEquals(KKnight, mView.eng_getPieceOnBoard(square("g8")));
		assertEquals(1, mView.eng_getPiecesCaptured(KKnight + KBlack));
	}

	@Test
	public void gamesEndAsTheRulesSay()
	{
		assertTrue(play("f2f3 e7e5 g2g4 d8h4"));
		assertEquals(EGameBlackWin, mView.eng_testGameState());
		assertFalse(play("a2a3"));
		// The returned n is the number of bytes written, so the string is built from only that
		// part of the buffer.
		byte[] buffer = new byte[400];
		int n = mView.eng_exportPGN("E".getBytes(), "S".getBytes(), "2024.01.01".getBytes(), "1".getBytes(),
				"W".getBytes(), "B".getBytes(), buffer);
		assertEquals("[Event \"E\"]\n[Site \"S\"]\n[Date \"2024.01.01\"]\n[Round \"1\"]\n[White \"W\"]\n"
				+ "[Black \"B\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4# 0-1\n", new String(buffer, 0, n));

		newGame(0, 0);
		assertTrue(play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6"));
		// Black, to move after Qe6, has no legal move and is not in check.
		assertEquals(EGameStaleMateDraw, mView.eng_testGameState());

		newGame(0, 0);
		// The knights shuffle back and forth, and f6g8 brings back the start position for the
		// third time.
		assertTrue(play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1"));
		assertEquals(EGameContinues, mView.eng_testGameState());
		assertTrue(play("f6g8"));
		assertEquals(EGameDrawRepeat, mView.eng_testGameState());
	}

	@Test
	public void historyClocksAndThreats()
	{
		newGame(10, 5);
		assertTrue(play("e2e4 e7e5 g1f3 b8c6 f3e5"));
		assertEquals(1, mView.eng_getPiecesCaptured(KPawn + KBlack));
		// Jumping to move 2 undoes the capture but keeps all 5 moves in the history.
		mView.eng_jumpToGivenMove(2);
		assertEquals(0, mView.eng_getPiecesCaptured(KPawn + KBlack));
		assertEquals(5, mView.eng_getTotalMovesInHistory());
		mView.eng_jumpToGivenMove(5);
		// Rewinding a single move from move 5 removes it, leaving a total of 4.
		mView.eng_rewindSingleMove();
		assertEquals(4, mView.eng_getTotalMovesInHistory());
		assertEquals(0, mView.eng_getPiecesCaptured(KPawn + KBlack));

		// white made two moves of 1 s, 5 s added after each; then runs out in its move
		assertEquals(18000, mView.eng_getTimeRemaining(0));
		assertEquals(2, mView.eng_getTimerMode(0));
		assertEquals(EGameContinues, mView.eng_testTimerState());
		// 20 000 ms into white's move exceeds the 18 000 ms left.
		assertEquals(0, mView.eng_setTimeIntoMove(0, 20000));
		assertEquals(EGameBlackWinOnTime, mView.eng_testTimerState());

		// the pawn on e4 hangs to d5
		newGame(0, 0);
		assertTrue(play("e2e4 d7d5"));
		assertEquals(1, mView.eng_processThreatenedPieces());
		assertTrue(mView.eng_getThreatenedPiece(square("e4")) > 0);
	}

	private int[] search(int aStrength)
	{
		// Start must return true, and Continue is then polled until it returns true; index -1 of
		// eng_getMoveData returns the chosen move.
		assertTrue(mView.eng_generateAIMove_Start(aStrength, 0, 1));
		while (!mView.eng_generateAIMove_Continue())
		{
		}
		return mView.eng_getMoveData(-1);
	}

	@Test
	public void searchFindsGoodMovesAndStops() throws Exception
	{
		// d7d6 opened c8 to g4, so the bishop can take the undefended queen.
		assertTrue(play("e2e4 d7d6 d1g4"));
		int[] best = search(15);
		assertArrayEquals(new int[] { square("c8"), square("g4") }, new int[] { best[0], best[1] });

		newGame(0, 0);
		// The queen on h5 and the bishop on c4 both aim at f7, so Qxf7 mates.
		assertTrue(play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6"));
		best = search(15);
		assertEquals(square("f7"), best[1]);
		mView.eng_playAIMove();
		assertEquals(EGameWhiteWin, mView.eng_testGameState());

		// far too deep to finish: abandoned from this thread, the step returns at once
		newGame(0, 0);
		// As a daemon thread, a search that never stops cannot keep the JVM alive.
		Thread worker = new Thread(() -> search(90));
		worker.setDaemon(true);
		worker.start();
		Thread.sleep(200);
		mView.eng_generateAIMove_Abandon();
		worker.join(1000);
		assertFalse(worker.isAlive());
		// The abandoned search still leaves a from-square in its result.
		assertNotEquals(-1, mView.eng_getMoveData(-1)[0]);
	}
}
