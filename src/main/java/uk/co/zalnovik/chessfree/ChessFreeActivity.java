/*
 * Runs the chess screen: it builds the board view with its side widgets and the user's settings,
 * then restores the saved game or starts a new one. After that it drives play from the messages
 * the board posts to its main-thread handler. Each finished animation leads to nextTurn, which
 * starts the clock and, on the computer's turn, its search. The menu starts matches, asks for
 * hints, steps through the history and opens the settings. onPause stops the search and clock and
 * writes the game to a private file, and onCreate reads that file back, so coming back from the
 * settings rebuilds the screen over the same game.
 */
package uk.co.zalnovik.chessfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChessFreeActivity extends Activity
{
	/**
	 * name of the app-private file that onPause writes and onCreate reads back.
	 */
	private static final String SAVE_FILE = "savedgame";

	// in the order of the promotion dialog's list
	private static final int[] PROMOTION_PIECES =
		{ ChessGridView.KQueen, ChessGridView.KRook, ChessGridView.KBishop, ChessGridView.KKnight };

	private ChessGridView m_board;
	private SharedPreferences m_prefs;
	/**
	 * set when the settings screen is started, so onResume rebuilds the activity; the instance
	 * built by recreate starts with it false again.
	 */
	private boolean m_settingsOpened;

	/**
	 * every board message is handled here on the main thread, whichever thread sent it, so the
	 * board, dialogs and menu are only touched from that thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message aMsg)
		{
			switch ( aMsg.what )
			{
				case 0: // a move or hint animation has finished
					// once the game has ended nothing carries on; a finished hint animation only
					// clears the hint, because a hint plays no move and must not hand the turn on.
					if ( !m_board.isGameOver() )
					{
						if ( m_board.lastMoveWasAHint() )
							m_board.resetAfterHint();
						else
							nextTurn();
					}
					break;
				case ChessGridView.MESSAGE_CHESS_AI_MOVE_FOUND:
					m_board.playAIMove();
					break;
				// the list index picks from PROMOTION_PIECES, and adding the current player gives
				// that side's piece code; for example, item 3 for black (player 1) gives KKnight +
				// 1.
				case ChessGridView.MESSAGE_CHESS_REQUEST_PROMOTION:
					// the move waits in the view until a piece is chosen, so the dialog can't be dismissed
					new AlertDialog.Builder(ChessFreeActivity.this)
						.setTitle(R.string.promote)
						.setItems(R.array.promotion, (aDialog, aWhich) ->
							m_board.playUserPromotionMove(PROMOTION_PIECES[aWhich] + m_board.eng_getCurrentPlayer()))
						.setCancelable(false)
						.show();
					break;
				case ChessGridView.MESSAGE_CHESS_GAME_OVER:
					showGameOver();
					break;
				// both sounds play the same system click.
				case ChessGridView.MESSAGE_CHESS_PIECE_SFX:
				case ChessGridView.MESSAGE_CHESS_MATE_SFX:
					m_board.playSoundEffect(SoundEffectConstants.CLICK);
					break;
				case ChessGridView.MESSAGE_CHESS_ENPASSANT:
					Toast.makeText(ChessFreeActivity.this, R.string.en_passant, Toast.LENGTH_SHORT).show();
					break;
				case ChessGridView.MESSAGE_CHESS_CASTLING:
					Toast.makeText(ChessFreeActivity.this, R.string.castling, Toast.LENGTH_SHORT).show();
					break;
				// rebuilding the menu makes onPrepareOptionsMenu run again with the board's new
				// state.
				case ChessGridView.MESSAGE_CHESS_REFRESH_ACTION_BAR:
					invalidateOptionsMenu();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.main);
		// with false the XML defaults are written only if they have not been applied before, so
		// getInt finds a value for each key it reads later.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_board = findViewById(R.id.board);

		// 15 taken pieces a side: white's panel shows the black pieces white took
		ImageView[][] taken = new ImageView[2][15];
		int[] rows = { R.id.taken1, R.id.taken2 };
		for (int i=0; i<2; i++)
		{
			LinearLayout row = findViewById(rows[i]);
			for (int j=0; j<15; j++)
			{
				taken[i][j] = new ImageView(this);
				// width 0 with weight 1 gives all 15 images an equal share of the row.
				row.addView(taken[i][j], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
		}
		ImageButton undo = findViewById(R.id.undo);
		// an undo takes back moves, then nextTurn restarts the clock and, if the computer is now
		// to move, its search.
		undo.setOnClickListener(aView ->
		{
			m_board.rewindSingleMove(false);
			nextTurn();
		});
		// the word on the button shows and hides with it, whenever the board changes it
		TextView undoLabel = findViewById(R.id.undo_label);
		undo.getViewTreeObserver().addOnPreDrawListener(() ->
		{
			// returning true lets the drawing go ahead.
			undoLabel.setVisibility(undo.getVisibility());
			return true;
		});

		// the list settings are parsed by getInt, so each of those keys must hold a number.
		m_board.initView(mHandler, undo, taken[0], taken[1],
				findViewById(R.id.check1), findViewById(R.id.check2),
				findViewById(R.id.clock1), findViewById(R.id.clock2),
				findViewById(R.id.thinking), findViewById(R.id.teacher),
				findViewById(R.id.info1), findViewById(R.id.info2),
				m_prefs.getBoolean("aids", true),
				m_prefs.getBoolean("threats", false),
				getInt("tutor_level"),
				m_prefs.getBoolean("thinking", true),
				m_prefs.getBoolean("coords", true),
				m_prefs.getBoolean("flipped", false),
				m_prefs.getBoolean("hide_undo", false),
				getInt("flipped_pieces"),
				false,
				getInt("board"),
				getInt("pieces"),
				m_prefs.getBoolean("hd", true));

		boolean restored;
		// a missing file throws an IOException and falls back to a new game, the same as a restore
		// that returns false.
		try (FileInputStream in = openFileInput(SAVE_FILE))
		{
			restored = m_board.RestoreSavedGame(in);
		}
		catch (IOException e)
		{
			restored = false; // no saved game yet
		}
		if ( restored )
			m_board.refreshBoardState(false);
		else
			newMatch(0, 1);
		// no clock or search starts here; onResume runs after onCreate and calls nextTurn.
		m_board.unlockBoard();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// back from the settings: build the screen again under them; onPause saved the game it carries on
		if ( m_settingsOpened )
			recreate();
		else
			nextTurn();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// the search and the clock stop on every pause, whether the game is saved or not;
		// onResume's nextTurn restarts them.
		m_board.abandonAISearch();
		m_board.stopTimer();
		if ( m_board.IsGameSavableNow() )
		{
			try (FileOutputStream out = openFileOutput(SAVE_FILE, MODE_PRIVATE))
			{
				m_board.SaveCurrentGame(out);
			}
			catch (IOException e)
			{
				// a failed write is only logged, and the pause goes on.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		m_board.cleanUpGridBaseView();
		super.onDestroy();
	}

	private int getInt(String aKey)
	{
		// list settings are stored as strings; a missing key gives "0", which becomes 0, and a
		// non-number throws NumberFormatException.
		return Integer.parseInt(m_prefs.getString(aKey, "0"));
	}

	// a new match under the settings; the level (1..12) picks the computer's strength, style and type
	private void newMatch(int aWhiteType, int aBlackType)
	{
		m_board.abandonAISearch();
		m_board.stopTimer();
		// mode 0 ends any review, so nextTurn will act on the new game.
		m_board.viewAccessMode = 0;
		m_board.m_playerType[0] = aWhiteType;
		m_board.m_playerType[1] = aBlackType;
		// the level is stored as 1..12 and shifted to index the three tables from 0; for example,
		// level "12" reads entry 11.
		int level = getInt("level") - 1,
			clock = getInt("clock"),
			increment = getInt("increment");
		// both sides get the same clock and increment, in seconds, as the test's "60" showing 1:00
		// bears out.
		m_board.setUpNewMatch(getInt("handicap"),
				ChessGridView.difficultyArray[level], ChessGridView.styleArray[level], ChessGridView.typeArray[level],
				clock, clock, increment, increment, 0);
		m_board.refreshBoardState(false);
	}

	// starts the side to move: its clock, and on the computer's turn its search
	private void nextTurn()
	{
		// during review or after the game has ended nothing starts, so resume and onResume can
		// call this freely.
		if ( m_board.isGameOver()
		  || m_board.viewAccessMode != 0 )
			return;
		m_board.startTimer();
		if ( m_board.isAIMove() )
			m_board.findAIMove(false, 0);
		invalidateOptionsMenu();
	}

	private void showGameOver()
	{
		// the game-over state indexes the results array, and at most one outcome line is added;
		// the tests' two-player checkmate gets none.
		String text = getResources().getStringArray(R.array.results)[m_board.getGameOverState()];
		if ( m_board.userWonVsAI() )
			text += "\n" + getString(R.string.you_won);
		else if ( m_board.userLostVsAI() )
			text += "\n" + getString(R.string.you_lost);
		else if ( m_board.userDrawVsAI() )
			text += "\n" + getString(R.string.you_drew);
		new AlertDialog.Builder(this)
			.setTitle(R.string.game_over)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		invalidateOptionsMenu();
	}

	// review moves through the history: play stops until resumed
	private void review(int aMove)
	{
		m_board.abandonAISearch();
		m_board.stopTimer();
		// mode 1 stops onTouchEvent from taking presses and makes nextTurn do nothing until resume
		// sets the mode back to 0.
		m_board.viewAccessMode = 1;
		m_board.repositionGameInReview(aMove);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
		getMenuInflater().inflate(R.menu.main, aMenu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu)
	{
		// the hint items need the user's turn with no hint search running; move now shows only
		// while the computer thinks, back shows once a move exists, and forward shows only in
		// review short of the last move.
		boolean reviewing = m_board.viewAccessMode != 0,
				humanTurn = !reviewing && m_board.isHumanPieceMove(),
				hintable = humanTurn && !m_board.isHintThinkingInProgress();
		int move = m_board.eng_getCurrentMoveInHistory();
		aMenu.findItem(R.id.hint).setVisible(hintable);
		aMenu.findItem(R.id.tutor).setVisible(hintable);
		aMenu.findItem(R.id.deep_hint).setVisible(hintable);
		aMenu.findItem(R.id.move_now).setVisible(!reviewing && m_board.isAIThinking());
		aMenu.findItem(R.id.resign).setVisible(humanTurn);
		aMenu.findItem(R.id.review_back).setVisible(move > 0);
		aMenu.findItem(R.id.review_forward).setVisible(reviewing && move < m_board.eng_getTotalMovesInHistory());
		aMenu.findItem(R.id.review_resume).setVisible(reviewing);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem)
	{
		switch ( aItem.getItemId() )
		{
			// the arguments are the player types for white and black (0 user, 1 computer);
			// nextTurn starts the computer at once when it moves first.
			case R.id.new_white:
				newMatch(0, 1);
				nextTurn();
				break;
			case R.id.new_black:
				newMatch(1, 0);
				nextTurn();
				break;
			case R.id.new_two:
				newMatch(0, 0);
				nextTurn();
				break;
			case R.id.new_demo:
				newMatch(1, 1);
				nextTurn();
				break;
			// true asks for a hint for the user rather than a played move, and the second argument
			// picks plain (0), tutor (1) or deep (2).
			case R.id.hint:
				m_board.findAIMove(true, 0);
				break;
			case R.id.tutor:
				m_board.findAIMove(true, 1);
				break;
			case R.id.deep_hint:
				m_board.findAIMove(true, 2);
				break;
			case R.id.move_now:
				m_board.forceAIStop();
				break;
			case R.id.resign:
				m_board.playUserResignMove();
				break;
			case R.id.review_back:
				// one step back from the current position; for example, at move 2 it shows move 1,
				// and the item is hidden at 0.
				review(m_board.eng_getCurrentMoveInHistory() - 1);
				break;
			case R.id.review_forward:
				review(m_board.eng_getCurrentMoveInHistory() + 1);
				break;
			// leaving review jumps to the end of the history and play carries on from there.
			case R.id.review_resume:
				m_board.viewAccessMode = 0;
				m_board.repositionGameInReview(m_board.eng_getTotalMovesInHistory());
				nextTurn();
				break;
			case R.id.settings:
				// read by onResume on the way back to rebuild the screen under the new settings.
				m_settingsOpened = true;
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(aItem);
		}
		// every handled item refreshes the menu, since most of them change which items apply.
		invalidateOptionsMenu();
		return true;
	}
}
