/*
 * Implements an Android chess board view on top of GridBaseView3 that keeps the game rules and
 * move search in a native engine, reached through the eng_ methods once initView has loaded the
 * library. Taps or the d-pad pick moves from the engine's legal-move list and start a piece
 * animation, and gameSpecificMakeMove plays the animated move into the engine. AI and hint
 * searches run on a worker thread. A 200 ms handler timer paces that worker: it drives the clocks,
 * force-stops searches at their target time and paints interim best moves. Results and requests
 * reach the activity as MESSAGE_CHESS_ codes through mActivityHandler. refreshBoardState rebuilds
 * every square image, tray, indicator and clock from engine state after each change, and onDraw
 * paints those layers; games are saved as settings plus the move list and restored by replaying
 * the moves.
 */
package uk.co.zalnovik.chessfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * State is shared between the UI thread, which runs the timer task, input and drawing, and one
 * search worker thread at a time. The fields both threads touch for stopping and timing are
 * declared volatile.
 */
public class ChessGridView extends GridBaseView3 
{	
	
    //constants
	public static final int  	EGameContinues 	 = 0;     /* game has not yet ended */
	public static final int  	EGameInvalid 		= 1;     /* invalid state */
	public static final int  	EGameHomeWin   	= 2;     /* home player has won */
	public static final int  	EGameOppWin    	= 3;     /* opponent has won */
	/* time control results */
	public static final int  	EGameWhiteWin 	= 2;     /* home player has won */
	/**
	 * EGameWhiteWin and EGameBlackWin share the values 2 and 3 with EGameHomeWin and EGameOppWin,
	 * so they name the same states. getWinner switches on the White/Black names, while userWonVsAI
	 * and userLostVsAI test the Home/Opp names.
	 */
	public static final int  	EGameBlackWin  	= 3;     /* opponent has won */
	/**
	 * These two results come from eng_testTimerState. The timer task ends the game as soon as it
	 * sees either of them.
	 */
	public static final int  	EGameWhiteWinOnTime   = 6;    /* home player has won on time */
	public static final int  	EGameBlackWinOnTime   = 7;    /* opponent has won on time */
	public static final int  	EGameWhiteResigned    = 8;    /* white has resigned */
	public static final int  	EGameBlackResigned    = 9;    /* black has resigned */
	/**
	 * getWinner maps every draw code from 10 to 14 to the result 2.
	 */
	public static final int  	EGameDrawNoEnoughPieces  = 10; /* draw because neither side has enough pieces to checkmate */
	public static final int  	EGameDraw50Move 			= 11; 
	public static final int  	EGameDrawRepeat     		= 12; 
	public static final int  	EGameStaleMateDraw  		= 13; 
	public static final int  	EGameDraw 					= 14;
	
	public static final int MAX_BOARD_SQUARES = 64;
	
// save data version numbers
	public static final byte SAVE_VERSION_NUMBER_GAME 				= 3; // current save game data version
	
// chess engine

	public static final int KPawn 	= 0;
	/**
	 * Piece codes are even numbers, and adding KBlack (1) gives the black piece of the same kind.
	 * That makes code%2 the colour, and the code indexes the 12-entry image arrays directly:
	 * KRook+KBlack = 7 selects R.drawable.br in pieceImages_orig.
	 */
	public static final int KKnight = 2;
	public static final int KBishop = 4;
	public static final int KRook 	= 6;
	public static final int KQueen 	= 8;
	public static final int KKing 	= 10;
	public static final int KNullPiece = 12;	// an empty piece of value if needed
	
	/**
	 * Player indices, as returned by eng_getCurrentPlayer and used to index m_playerType,
	 * m_gameTimers and the clock widgets.
	 */
	public static final int KWhite = 0;
	public static final int KBlack = 1;
	
	/**
	 * eng_getPieceOnBoard returns KEmpty for an unoccupied square. refreshBoardState loads no
	 * piece image there, and gameSpecificMakeMove tests for it to spot an en passant target.
	 */
	public static final int KEmpty 	= 16;
	public static final int KEdge 	= 32;	
	
	// signals an illegal piece
	public static final int KIllegalPc = 99;
	
	/**
	 * playUserResignMove puts KResign in slot 2 of an otherwise zeroed move, and the engine treats
	 * that as a resignation.
	 */
	public static final int KResign = 34;
	public static final int KTimeOut = 35;	
	
//  constants for messages
	public static final int MESSAGE_CHESS_GAME_OVER 		= 101;
	/**
	 * Codes posted to mActivityHandler for the activity to act on. cleanUpGridBaseView removes
	 * every one of them when the view is torn down.
	 */
	public static final int MESSAGE_CHESS_MATCH_OVER 		= 102;
	public static final int MESSAGE_CHESS_PIECE_SFX 		= 103;
	public static final int MESSAGE_CHESS_READY_FOR_ACTION 	= 104;
	public static final int MESSAGE_CHESS_AI_MOVE_FOUND 	= 105;
	public static final int MESSAGE_CHESS_REQUEST_PROMOTION = 106;
	public static final int MESSAGE_CHESS_MATE_SFX			= 107;
	public static final int MESSAGE_CHESS_ENPASSANT			= 108;
	public static final int MESSAGE_CHESS_CASTLING			= 109;
	public static final int MESSAGE_CHESS_REFRESH_ACTION_BAR = 110;
	
	

// AI settings arrays, one entry per difficulty level
	public static final int difficultyArray[] = {
		1, 1, 2, 3, 2,  6, 10, 15, 15, 19, 23, 30 };	//should start with 1
	/**
	 * difficultyArray, typeArray and styleArray are parallel, twelve entries each, and one index
	 * describes one difficulty level. findAIMove looks for the index where strength, style and
	 * type all match the current match settings, then uses autoTutorLevelIndex to pick the hint
	 * strength.
	 */
	public static final int typeArray[] 		= { 0, 0, 0, 0,  256,  0,  0,  0,  1,  1,  1,  1};
	public static final int styleArray[] 		= { 
		0x3B00000, 0x2600000, 0x2200000, 0x2200000, 0x200080, 0x200020, 0x100000, 0x100000, 0, 0, 0, 0};
	
	
// tutor levels
	public static final int[] fixedTutorLevel = { 4, 6, 8, 10, 12, 14, 16, 21 };
	
	// maps a difficulty level onto an index into fixedTutorLevel
	public static final int[] autoTutorLevelIndex = { 0, 
									  	  1, 1, 2, 3, 3, 3, 4, 
									  	  4, 5, 6, 6 };
	
	/**
	 * With the STANDARD type, m_animateMoveInfo is a real move that gameSpecificMakeMove plays
	 * once animated. With the HINT type the move is only shown, and gameSpecificMakeMove ignores
	 * it.
	 */
	private static final int ANIMATION_TYPE_STANDARD 	= 0;
	private static final int ANIMATION_TYPE_HINT 			= 1;
// vars
	public int mMoveData[] = new int[9];
	
// piece dragging stuff
	
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;
	/**
	 * The move being shown or played, in the engine's int-array layout: slot 0 is the source
	 * square id and slot 1 the target. Slots 2 and 3 are compared to detect a promotion before
	 * slot 3 is overwritten with the seconds the move took.
	 */
	public int[] m_animateMoveInfo;
	public int   m_animateMoveType;
	/**
	 * Cleared each time a hint starts, so that gameSpecificGetNextAnimation runs its pause
	 * animation once per hint.
	 */
	public boolean m_animateHintPauseDone;

	
	/**
	 * Per side, 1 means the engine plays that side; any other value is a human. RestoreSavedGame
	 * accepts only 0 or 1. Both at 1 is a demo, and the sum of the two gives the number of AI
	 * sides.
	 */
	public int[] m_playerType = new int[2];
	/**
	 * Game timers per colour as given to eng_initNewGame. Zero means untimed: the clock then shows
	 * the time spent on the move, and thinking time comes from the AI strength instead of the time
	 * remaining.
	 */
	public int[] m_gameTimers = new int[2];
	public int[] m_moveTimers = new int[2];
	/**
	 * m_hintType is 0, 1 (tutor, showing the teacher graphic) or 2 (a long search). m_selectorX
	 * and m_selectorY hold the d-pad cursor column and row, each 1..8, and map to square id X +
	 * (Y+1)*10.
	 */
	public int m_handicap, m_AIStrength, m_AIType,
	           		m_AIStyle, m_gameCompleted,
	           		m_targetScore, m_currentLegalMoveCount,
	                m_hintSquare1, m_hintSquare2, m_hintType,
	                  m_selectorX, m_selectorY;	
	
	/**
	 * Last result of eng_testGameState, refreshed after every played, rewound or replayed move.
	 */
	public int m_gameTestGameState = 0;	
	/**
	 * In two-player games, mode 2 turns black pieces by 180 degrees and mode 3 turns every piece
	 * while player 1 is to move. m_tutorLevel is 0 for automatic or 1..8 as an index into
	 * fixedTutorLevel.
	 */
	private int m_boardType, m_pieceType, m_flippedPiecesMode, m_tutorLevel; 
	private boolean m_flippedBoard, m_showAids,  m_hideUndo;
	
	private boolean m_showThreats, m_showThinking, m_coords;
	/**
	 * Adds a small random number of milliseconds to untimed thinking targets.
	 */
	private Random mRandom = new Random();
	
	
	/**
	 * Posts mUpdateTimeTask on the thread that built the view, so every timer tick runs on the UI
	 * thread.
	 */
	private Handler mTimerHandler = new Handler();
	/**
	 * Ten bytes per move, so the 12000-byte buffer holds 1200 moves. RestoreSavedGame rejects any
	 * larger count.
	 */
	public byte[] mMoveHistory;
	public long mStartTime = 0;
	/**
	 * Written by the timer task on the UI thread and read by the search worker for its post-search
	 * delay, hence volatile. In milliseconds, and it includes any restored hangover.
	 */
	public volatile long mTimeIntoMove = 0;
	/**
	 * The timer task force-stops the running search once mTimeIntoMove reaches this many
	 * milliseconds.
	 */
	public long mTargetThinkingTime = 0;
	public long mLastMidThinkUpdateTime;
	/**
	 * mMidThinkMove is the search's best move at the latest poll, and mMidThinkMove_Prev is the
	 * one whose squares are currently marked. m_gameElapsedTimeHangover holds the milliseconds
	 * already spent on the move before a restore.
	 */
	public int mMidThinkMove[], mMidThinkMove_Prev[], m_gameElapsedTimeHangover;
	private boolean m_inactiveBoard; 
	/**
	 * Starts locked and initView locks it again. Within the shown code only unlockBoard clears it,
	 * and taps, keys and the game-over pause all check it.
	 */
	public boolean m_boardLocked = true;
	public boolean isBoardLocked() { return m_boardLocked; } 
	public void     unlockBoard() { m_boardLocked = false; } 
	
//links to layout
	private ImageView m_check1, m_check2;
	private ImageButton m_undoButton = null;
	private ImageView[]m_takenArray1 = null;
	private ImageView[]m_takenArray2 = null;

	private LinearLayout m_info1;
	private LinearLayout m_info2;
	private TextView m_timerText1;
	private TextView m_timerText2;
	private ImageView m_thinkingAnim,m_thinkingAnim_Teach;
	
	
//cpu thinking interruptions
	public volatile boolean m_aiThinking = false, m_aiForceStop = false, m_abandonSearch = false;
	/**
	 * True while the teacher graphic flies to the hinted square; isHintThinkingInProgress counts
	 * this as a hint in progress.
	 */
	public boolean m_tutorMoving = false;
	
	/**
	 * The worker started by the last findAIMove. abandonAISearch and cleanUpGridBaseView take it
	 * and interrupt it.
	 */
	private Thread m_currentAIThread = null;
	private Thread m_abandonedAIThread = null; // kept so the next search can wait for it to end
 //timer runnable
    private Runnable mUpdateTimeTask = new Runnable() {
	   // Runs every 200 ms on mTimerHandler between startTimer and stopTimer. It works out the
	   // time spent on the move, passes it to the engine and asks the engine whether a clock has
	   // run out. While the game continues it enforces the thinking target and repaints interim
	   // search moves; on a flag fall it ends the game.
	   public void run() 
	   { 
		int result,
		    tempPlayer;    
		tempPlayer = eng_getCurrentPlayer();
	    // The hangover carries time from before a restore: 4300 ms since startTimer plus a 2000 ms
	    // hangover gives 6300.
	    mTimeIntoMove = (SystemClock.uptimeMillis()-mStartTime) + m_gameElapsedTimeHangover;
	    eng_setTimeIntoMove(tempPlayer,(int)mTimeIntoMove);
	    
	    // The engine compares its clocks after the elapsed time was set above, so this call must
	    // come after eng_setTimeIntoMove.
	    result = eng_testTimerState();
	    
	    if ( result == EGameContinues)
	    {
	    	// see if we need to force AI move
	    	if ( (isAIMove() || isHintThinkingInProgress()) && mTimeIntoMove >= mTargetThinkingTime)
	    	{
	    		// Once an AI search or a hint search passes its target, the engine search is
	    		// abandoned and m_aiForceStop breaks the worker loop. m_abandonSearch stays false,
	    		// so the worker still reports the move it has.
	    		if ( m_aiThinking )
	    			eng_generateAIMove_Abandon();
	    		m_aiForceStop = true;
	    	}
	    	// if we need to update the thinking indicators on the board
	    	boolean needThinkUpdate = false;
	    	// AI searches are painted only with the show-thinking option, strength 2 or more,
	    	// exactly one AI side and a live search that is not being stopped. Long hints (type 2)
	    	// are painted too, and tutor hints (type 1) are added in the test below whatever the
	    	// search state.
	    	if ((        m_showThinking 
    		&&  m_AIStrength >= 2
    		&&  isAIMove() 
    		&& !m_aiForceStop 
    		&&  m_aiThinking
    		&&  isSinglePlayerGame() )
    		||  (  isHintThinkingInProgress() 
    		&&  m_hintType == 2
    		&& !m_aiForceStop ) )
    	    		needThinkUpdate = true;
	    	// Type 1 hints come in here even while the search is being stopped, so the source
	    	// square of the best move so far stays marked.
	    	if ( needThinkUpdate 
	    	 || (isHintThinkingInProgress() && m_hintType == 1 ) )
	    	{
	    		// Keeps the previous poll's move so the first appearance of a best move can be
	    		// detected.
	    		int proposedMove[] = mMidThinkMove;
	    		// Index -1 asks for the search's current best move, the same call playAIMove uses
	    		// for the final result; it can return null.
	    		mMidThinkMove = eng_getMoveData(-1);
	    		boolean updateVis = false;
	    		
	    		// The display is refreshed at most once a second. findAIMove starts
	    		// mLastMidThinkUpdateTime at -1000 so the first check can pass at once.
	    		if ( mLastMidThinkUpdateTime + 1000 < mTimeIntoMove
	    		  && mMidThinkMove != null )
	    			updateVis = true;
	    		
	    		// The first best move is painted at once instead of waiting for the one-second
	    		// gate above.
	    		boolean firstReveal = false;
	    		if (  proposedMove == null 
	    		  && mMidThinkMove != null )
	    			firstReveal = true;
	    		
	    		// Each repaint also moves the gate forward, so a second repaint needs over 1000 ms
	    		// more of thinking time.
	    		if ( updateVis || firstReveal )
	    		{
	    			mLastMidThinkUpdateTime = mTimeIntoMove;
	    			// A source of -1 means the search has no move yet, and nothing is repainted.
	    			if ( mMidThinkMove != null
	    			  && mMidThinkMove[0] != -1 )
	    			{		    			
		    			// The previously painted squares are cleared first. A square that is also
		    			// part of the last played move gets its last-move highlight back, because
		    			// the clear removes it.
		    			if ( mMidThinkMove_Prev != null )
		    			{
		    				// last from/to
		    				loadBaseImage(mMidThinkMove_Prev[0],      -1, Bitmap.Config.ARGB_4444);
		    				loadBaseImage(mMidThinkMove_Prev[1],      -1, Bitmap.Config.ARGB_4444);
		    				if (   mLastMoveSquare1 == mMidThinkMove_Prev[0]
		    				    || mLastMoveSquare1 == mMidThinkMove_Prev[1])
		    					loadBaseImage(mLastMoveSquare1, R.drawable.highlight_last_move, Bitmap.Config.ARGB_4444);
		    				if (   mLastMoveSquare2 == mMidThinkMove_Prev[0]
		    				    || mLastMoveSquare2 == mMidThinkMove_Prev[1])
		    					loadBaseImage(mLastMoveSquare2, R.drawable.highlight_last_move, Bitmap.Config.ARGB_4444);
			    			
		    			}
		    			mMidThinkMove_Prev = mMidThinkMove;
		    			// Tutor hints mark only the source square, matching refreshBoardState,
		    			// which leaves m_hintSquare2 unmarked for hint type 1.
		    			if (   isHintThinkingInProgress() 
		    				&& m_hintType == 1 )
		    			{
		    				loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_4444);
		    				loadBaseImage(mMidThinkMove[0], R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
		    			}
		    			else
		    			{
		    				// Each square is cleared before the thinking marker goes on, so a
		    				// last-move highlight does not stay beneath it.
		    				loadBaseImage(mMidThinkMove[0], -1, Bitmap.Config.ARGB_4444);
		    				loadBaseImage(mMidThinkMove[1], -1, Bitmap.Config.ARGB_4444);
		    				loadBaseImage(mMidThinkMove[0], R.drawable.ai_thinking, Bitmap.Config.ARGB_4444);
		    				loadBaseImage(mMidThinkMove[1], R.drawable.ai_thinking, Bitmap.Config.ARGB_4444);
		    			}
	    			}
	    		}
    		}	    	
	       // Only the side to move is redrawn on each tick; refreshBoardState redraws both sides.
	       updateTimerText(false);
	       // The task posts itself again, which keeps the loop going until stopTimer removes it or
	       // the flag-fall branch below leaves it unposted.
	       mTimerHandler.postDelayed(this, 200);
	    }
	    else if ( result  == EGameWhiteWinOnTime      
    		   || result  == EGameBlackWinOnTime  )    
	    {
	    	// Flag fall: the search stops and m_abandonSearch keeps the worker from reporting a
	    	// move. The final clock is drawn, and the timer stops by not reposting.
	    	// m_gameCompleted set to the result makes isGameOver true, and the game-over message
	    	// follows one second later.
	    	if ( m_aiThinking )
	    		eng_generateAIMove_Abandon();
	    	m_abandonSearch = true;	    	
            updateTimerText(false);
	    	stopTimer();	    	
	    	m_gameCompleted = result;
			refreshBoardState(false);
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER),1000);
	    }
	   }	   
	};
	 
	/**
	 * Writes clocks as m:ss. aFull redraws both players; otherwise only the side to move is
	 * redrawn. A missing TextView is skipped.
	 */
	private void updateTimerText(boolean aFull) {

    	TextView tempText;
    	CharSequence newTimeCS, oldTimeCS;
        int tempPlayer;
        tempPlayer = eng_getCurrentPlayer(); 
	    for (int i=0; i<2; i++)
	    {
	    	// Both players are handled by one loop, with m_timerText1 for player 0 and
	    	// m_timerText2 for player 1.
	    	if ( tempPlayer == i || aFull )
	    	{
                tempText = m_timerText1;
               	if ( i == 1 )
               		tempText = m_timerText2;

                if ( tempText != null )
                {
                	int minutes,
                		seconds;

                	// An untimed game shows a stopwatch: the side to move sees this move's elapsed
                	// time, the other side the time of the last move.
                	if ( m_gameTimers[i] == 0 )
                	{
                		if ( i == tempPlayer )
                		{
            	    		// Rounded up to whole seconds: 61001 ms gives 62 s, shown as 1:02.
            	    		seconds = (int)((mTimeIntoMove + 999)/1000);
            	    		minutes = seconds/60;
            	    		seconds = seconds%60;
                		}
                		else
                		{ // show the time taken by the last move
                			// The last history entry's slot 6 is shown as seconds; with no moves
                			// yet it stays 0:00.
                			seconds = 0;
                			minutes = 0;
                			int ix;
                			ix = eng_getCurrentMoveInHistory()-1;
                			if ( ix>=0 )
                			{
                				int[] moveData = eng_getMoveFromHistory(ix);
                				minutes = moveData[6]/60;
                				seconds = moveData[6]%60;
                			}
                		}
                	}
                	else
                	{
                		// Remaining milliseconds, rounded up to seconds: 125400 ms gives 126 s,
                		// shown as 2:06.
                		minutes = eng_getTimeRemaining(i) + 999;	                    		
        	    		minutes = minutes/1000;
        	    		seconds = minutes%60;
        	    		minutes = minutes/60;
                	}  
                	
                	oldTimeCS = tempText.getText();
                	if ( seconds < 10 )
    	    			newTimeCS = "" + minutes + ":0" + seconds;
    	    		else
    	    			newTimeCS = "" + minutes + ":" + seconds;
                    String oldTime = oldTimeCS.toString().trim();
                    String newTime = newTimeCS.toString().trim();
                    
                    // The text is set only when the shown second changes, so most 200 ms ticks
                    // leave the widget untouched.
                    if ( !oldTime.equals(newTime) )
                    {
	                    tempText.setText(newTimeCS);
	                    // In two-player games the second player's info panel is also invalidated
	                    // after its clock text changes.
	                    if ( tempText == m_timerText2 )
	                    	if ( isTwoPlayerGame() 
	                    	  && m_info2 != null )
	                    		m_info2.invalidate();
                    }
                }        
                
	    	} 
	    }
	}

    /** Start the thinking timer. */
    public void startTimer() 
    {    	
    	// The clock origin is reset on every start, so the next tick measures this move from zero
    	// plus any hangover.
    	mStartTime = SystemClock.uptimeMillis();
    	mTimeIntoMove = 0;
        if (mTimerHandler != null
          && mUpdateTimeTask != null)
        {
        	// Removing before posting keeps a single tick chain even when startTimer is called
        	// twice; the first tick comes after 100 ms.
        	mTimerHandler.removeCallbacks(mUpdateTimeTask);
        	mTimerHandler.postDelayed(mUpdateTimeTask, 100);
        }
        
        // The thinking animation shows only on AI turns. Stopping before starting restarts the
        // frame animation from its first frame.
        if ( m_thinkingAnim != null 
          && isAIMove() )
        {
        	m_thinkingAnim.setVisibility(View.VISIBLE);
        	
            // The cast assumes the ImageView holds an AnimationDrawable; a null drawable skips the
            // restart.
            AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if ( frameAnimation != null )
            {
            	frameAnimation.stop();
            	frameAnimation.start();
            }
    	}
    }

    /** Stop the thinking timer. */
    public void stopTimer() 
    {
        // Ends the tick chain, hides the thinking animation and clears the teacher graphic.
        // cleanUpGridBaseView calls it before nulling the handler and task that it checks here.
        if (mTimerHandler != null
         && mUpdateTimeTask != null)
            mTimerHandler.removeCallbacks(mUpdateTimeTask);
            
        // The view is hidden only when it holds a drawable to stop.
        if ( m_thinkingAnim != null )
        {
        	AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
        	if ( frameAnimation != null )
        	{
            	frameAnimation.stop();
            	m_thinkingAnim.setVisibility(View.INVISIBLE);
        	}
        }
        clearTeacherAnim();  // and clear teacher, if hint
    }
	 

	// board grid layout - square ids are row*10+column, -1 marks the margin squares
public short[][] basicBoardIDs_Reverse = // layout for the flipped board
{
	{  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1  },
	{  -1, 21,  22,  23,  24,  25,  26,  27,  28,  -1  },  
	{  -1, 31,  32,  33,  34,  35,  36,  37,  38,  -1  },  
	{  -1, 41,  42,  43,  44,  45,  46,  47,  48,  -1  },
	{  -1, 51,  52,  53,  54,  55,  56,  57,  58,  -1  },  
	{  -1, 61,  62,  63,  64,  65,  66,  67,  68,  -1  },  
	{  -1, 71,  72,  73,  74,  75,  76,  77,  78,  -1  },
	{  -1, 81,  82,  83,  84,  85,  86,  87,  88,  -1  },  
	{  -1, 91,  92,  93,  94,  95,  96,  97,  98,  -1  },  
	{  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 }  
};	
/**
 * Both tables are 10x10 grids for defineGrid. The interior holds engine square ids row*10+column,
 * with rows 2..9 and columns 1..8, and -1 marks margin cells. This unflipped table starts at 98 in
 * the top-left and ends at 21 in the bottom-right; basicBoardIDs_Reverse runs the other way, from
 * 21 to 98.
 */
public short[][] basicBoardIDs = 
{
	{  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1  },
	{  -1, 98,  97,  96,  95,  94,  93,  92,  91,  -1  },  
	{  -1, 88,  87,  86,  85,  84,  83,  82,  81,  -1  },  
	{  -1, 78,  77,  76,  75,  74,  73,  72,  71,  -1  },
	{  -1, 68,  67,  66,  65,  64,  63,  62,  61,  -1  },  
	{  -1, 58,  57,  56,  55,  54,  53,  52,  51,  -1  },  
	{  -1, 48,  47,  46,  45,  44,  43,  42,  41,  -1  },
	{  -1, 38,  37,  36,  35,  34,  33,  32,  31,  -1  },  
	{  -1, 28,  27,  26,  25,  24,  23,  22,  21,  -1  },  
	{  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1,  -1 }  
};
	// and the estate markers
	public short[][] basicBoardEstateX_small =
{
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 },  
	{  8,  58,  58,  58,  58,  58,  58,  58,  58,  8 }
};
	/**
	 * With basicBoardEstateX_small this gives each grid cell's width and height: 8 for the margin
	 * rows and columns and 58 for board cells. The small grid therefore spans 8 + 8*58 + 8 = 480
	 * units each way.
	 */
	public short[][] basicBoardEstateY_small =
{
	{  8,   8,   8,   8,   8,   8,   8,   8,   8,   8 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },
	{  58,  58,  58,  58,  58,  58,  58,  58,  58,  58 },  
	{  8,   8,   8,   8,   8,   8,   8,   8,   8,   8 }
};	
	/* and hd version */
    // and the estate markers
	public short[][] basicBoardEstateX =
{
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 },  
	{  16,  96,  96,  96,  96,  96,  96,  96,  96,  16 }
};
	/**
	 * HD sizes: 16 for margins and 96 for board cells, so the grid spans 16 + 8*96 + 16 = 800
	 * units each way.
	 */
	public short[][] basicBoardEstateY =
{
	{  16,  16,  16,  16,  16,  16,  16,  16,  16,  16 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },
	{  96,  96,  96,  96,  96,  96,  96,  96,  96,  96 },  
	{  16,  16,  16,  16,  16,  16,  16,  16,  16,  16 }
};				
    
	// piece image sets, indexed by piece type (white even, black odd)
	public static final int[] pieceImages_orig = 
		{ R.drawable.wp, R.drawable.bp,
		  R.drawable.wn, R.drawable.bn,
		  R.drawable.wb, R.drawable.bb,
		  R.drawable.wr, R.drawable.br,
		  R.drawable.wq, R.drawable.bq,
		  R.drawable.wk, R.drawable.bk }; // standards
	
	/**
	 * Like every set in pieceArray, this holds 12 images in piece-code order, white then black of
	 * each kind.
	 */
	public static final int[] pieceImages_alt = 
		{ R.drawable.wp_alt, R.drawable.bp_alt,
		  R.drawable.wn_alt, R.drawable.bn_alt,
		  R.drawable.wb_alt, R.drawable.bb_alt,
		  R.drawable.wr_alt, R.drawable.br_alt,
		  R.drawable.wq_alt, R.drawable.bq_alt,
		  R.drawable.wk_alt, R.drawable.bk_alt }; // alts
	
	public static final int [] pieceImages_alt2 =
		{ R.drawable.wp3, R.drawable.bp3,
		  R.drawable.wn3, R.drawable.bn3,
		  R.drawable.wb3, R.drawable.bb3,
		  R.drawable.wr3, R.drawable.br3,
		  R.drawable.wq3, R.drawable.bq3,
		  R.drawable.wk3, R.drawable.bk3 };		
	
	public static final int [] pieceImages_alt3 =
		{ R.drawable.wp_04, R.drawable.bp_04, // 04 
		  R.drawable.wn_04, R.drawable.bn_04,
		  R.drawable.wb_04, R.drawable.bb_04,
		  R.drawable.wr_04, R.drawable.br_04,
		  R.drawable.wq_04, R.drawable.bq_04,
		  R.drawable.wk_04, R.drawable.bk_04 }; // 04
	public static final int [] pieceImages_xmas =
		{ R.drawable.wp_05, R.drawable.bp_05, // Xmas 
		  R.drawable.wn_05, R.drawable.bn_05,
		  R.drawable.wb_05, R.drawable.bb_05,
		  R.drawable.wr_05, R.drawable.br_05,
		  R.drawable.wq_05, R.drawable.bq_05,
		  R.drawable.wk_05, R.drawable.bk_05 }; // 05
	
	/**
	 * Indexed by m_pieceType (0..4). refreshBoardState and the capture trays then index the chosen
	 * set by piece code.
	 */
	public static final int [][] pieceArray = 
		{ pieceImages_orig, pieceImages_alt,
		  pieceImages_alt2, pieceImages_alt3,
		  pieceImages_xmas, };
	

// coordinate images
	public static final int[] coords_Number = 
		{ R.drawable.coords_1,
		  R.drawable.coords_2,
		  R.drawable.coords_3,
		  R.drawable.coords_4,
		  R.drawable.coords_5,
		  R.drawable.coords_6,
		  R.drawable.coords_7,
		  R.drawable.coords_8 	  
		 };
	
	/**
	 * refreshBoardState picks coords_Number[j-2] for grid row j and coords_Letter[8-i] for column
	 * i. Row 2 gets "1", and column 8 gets "a" while column 1 gets "h".
	 */
	public static final int[] coords_Letter = 
		{ R.drawable.coords_a,
		  R.drawable.coords_b,
		  R.drawable.coords_c,
		  R.drawable.coords_d,
		  R.drawable.coords_e,
		  R.drawable.coords_f,
		  R.drawable.coords_g,
		  R.drawable.coords_h 	  
		 };
	
	
// Constructors
	public ChessGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
	}
	
	public ChessGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);	
	}
	
	/**
	 * The teardown order matters. Animations, handler work, bitmaps and the timer stop first. Then
	 * the timer fields are nulled, which turns later startTimer and stopTimer calls into no-ops.
	 * Any search thread is stopped, and pending messages are removed before the activity handler
	 * is dropped.
	 */
	@Override
	public void cleanUpGridBaseView() 
	{			
		clearAllDraggingAndAnimation();	
		handlerCleanUp();
		clearAllBitmaps();
		stopTimer();
		
		// These can only be nulled after stopTimer, because stopTimer uses them to remove the
		// pending tick.
		mUpdateTimeTask	= null;
		mTimerHandler	= null;
		
		// The search is told to stop and its thread interrupted. m_aiThinking is cleared here
		// rather than waiting for the worker to clear it.
		if ( m_currentAIThread != null )
		{
			forceAIStop();
			Thread tempThread = m_currentAIThread;
			m_currentAIThread = null;
			tempThread.interrupt();
			m_aiThinking = false;
		}
		
		if ( mActivityHandler != null )
		{
			// Message codes 0 to 3 are cleared along with this class's own MESSAGE_CHESS_ codes.
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3);
			mActivityHandler.removeMessages(MESSAGE_CHESS_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHESS_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REQUEST_PROMOTION);
			mActivityHandler.removeMessages(MESSAGE_CHESS_MATE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHESS_ENPASSANT);
			mActivityHandler.removeMessages(MESSAGE_CHESS_CASTLING);
			mActivityHandler.removeMessages(MESSAGE_CHESS_REFRESH_ACTION_BAR);
		}
		// Once this is null, the search worker and clearTeacherAnim skip posting.
		mActivityHandler		= null;
	}

	/**
	 * Demo games and inactive boards cannot take focus, so d-pad keys do not reach them.
	 */
	@Override
	public void onSizeChangedSpecific(int w, int h) 
	{
		
		if ( isDemo() 
		  || m_inactiveBoard )
			 setFocusable(false);
	}
	
	/**
	 * Must run before any game use. It sets up the base view with the handler, loads the native
	 * engine before any eng_ call, and stores the widgets and display options. It then picks the
	 * grid tables from the hd and flipped flags and starts a default match, which also initialises
	 * the engine. It returns true in every case.
	 */
	public boolean initView (	Handler aActivityHandler, 
								ImageButton aUndoButton,
								ImageView[] aTakenArray1,
								ImageView[] aTakenArray2,
								ImageView aCheck1,
								ImageView aCheck2,
								TextView aTimerText1,
								TextView aTimerText2, 
								ImageView aThinkingAnim,
								ImageView aThinkingAnim2,
								LinearLayout aInfo1, 
								LinearLayout aInfo2, 
								boolean aShowAids, 
								boolean aShowThreats,
								int aTutorLevel,
								boolean aShowThinking,
								boolean aCoords,
								boolean aFlippedBoard,
								boolean aHideUndo,
								int aFlippedPiecesMode,
								boolean aInactiveBoard,
								int aBoardType,
								int aPieceType,								
								boolean hdBoard )
	{		
		boolean result = true;      
		
// boilerplate
		InitGridBaseView(aActivityHandler);
		
// chess specific
	    System.loadLibrary("chessfree-engine");	    
	    // Sized for 1200 moves of 10 bytes, the layout SaveCurrentGame writes.
	    mMoveHistory = new byte[12000]; // 10 bytes per move
	
// further chess specific refs to the view widgets
		m_boardLocked = true;
		
	    m_undoButton = aUndoButton;
		m_takenArray1 = aTakenArray1;
		m_takenArray2 = aTakenArray2;
		m_info1       = aInfo1;
		m_info2       = aInfo2;
		m_showAids	  = aShowAids;
		m_showThreats = aShowThreats;
		m_showThinking= aShowThinking;
        
        m_timerText1=aTimerText1;
        m_timerText2=aTimerText2;
        m_thinkingAnim = aThinkingAnim;
        m_thinkingAnim_Teach = aThinkingAnim2;
        m_tutorLevel = aTutorLevel;
        m_inactiveBoard = aInactiveBoard;

        m_check1 = aCheck1;
        m_check2 = aCheck2;
        
        m_boardType = aBoardType;
        m_pieceType = aPieceType;
        m_flippedBoard = aFlippedBoard;
        m_flippedPiecesMode = aFlippedPiecesMode;        
        m_hideUndo = aHideUndo;
        m_coords = aCoords;
        
        // set correct grid layout
        if (hdBoard)
        {
        	// The four grid choices cross the flipped flag (which id table) with the hd flag
        	// (which cell-size tables).
        	if ( m_flippedBoard )
        		defineGrid( basicBoardIDs_Reverse, basicBoardEstateX, basicBoardEstateY );
        	else
        		defineGrid( basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        }
        else
        {
        	if ( m_flippedBoard )
        		defineGrid( basicBoardIDs_Reverse, basicBoardEstateX_small, basicBoardEstateY_small );
        	else
        		defineGrid( basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
        }             
		
		// onDraw paints nothing until this is set.
		mViewInitialised = true;		
		
		mKeepSelectionAfterPointerPress = true;
		
		mTouchBooleanOnConsume = false;
		
		// Default match: handicap 0, AI strength 30, style 0, type 0, both game and move timers 0
		// (untimed), and target score 0.
		setUpNewMatch (
				  0, 30, 
				  0, 
				  0, 
				  0, 
				  0,  // timers
				  0,
				  0,
				  0 ); // move timers
		
		return result;
			
	}

	// new match settings (timers in seconds), then a new game under them
	public void setUpNewMatch(int aHandicap, int aAIStrength, int aAIStyle, int aAIType,
							  int aGameTimer1, int aGameTimer2, int aMoveTimer1, int aMoveTimer2,
							  int aTargetScore)
	{
		// Stores the match settings and clears m_gameCompleted before setUpNewGame, which leaves
		// that field alone.
		m_handicap = aHandicap;
		m_AIStrength = aAIStrength;
		m_AIStyle = aAIStyle;
		m_AIType = aAIType;
		m_gameTimers[0] = aGameTimer1;
		m_gameTimers[1] = aGameTimer2;
		m_moveTimers[0] = aMoveTimer1;
		m_moveTimers[1] = aMoveTimer2;
		m_targetScore = aTargetScore;
		m_gameCompleted = 0;
		setUpNewGame();
	}

	// m_gameCompleted is left alone: RestoreSavedGame has read it before calling this
	public void setUpNewGame()
	{
		// Pending animations are cleared before the engine resets, so none refer to the old
		// position.
		clearAllDraggingAndAnimation();
		// The current clock in milliseconds, truncated to int, is the engine's first argument,
		// with the stored handicap and timers after it.
		eng_initNewGame((int)System.currentTimeMillis(), m_handicap,
						m_gameTimers[0], m_gameTimers[1], m_moveTimers[0], m_moveTimers[1]);
		m_gameTestGameState = EGameContinues;
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
		mHighlightedID = -1;
		mPieceSelected = false;
		mTimeIntoMove = 0;
		m_gameElapsedTimeHangover = 0;
		// d-pad selector onto e2 (id 34)
		m_selectorX = 4;
		m_selectorY = 2;
	}


	// RE-INIT MID-GAME to clear subviews
	public boolean reInitViewMidGame
					(          				 
						ImageView[] aTakenArray1,
						ImageView[] aTakenArray2,
						ImageView aCheck1,
						ImageView aCheck2,
						TextView aTimerText1,
						TextView aTimerText2, 						
						LinearLayout aInfo1, 
						LinearLayout aInfo2, 						
						boolean aFlippedBoard,
						boolean aActiveSetup,																		  						
						boolean hdBoard )
	
	{ // re-initialises links to widgets, e.g. after the layout was recreated
		
		// Rebinds the trays, check icons, clocks and info panels after the layout was rebuilt, and
		// reapplies the grid for the new flip and hd flags. The engine and game are untouched. The
		// undo button and thinking animations keep their earlier bindings.
		boolean result = true;      
		        
	
		m_takenArray1 = aTakenArray1;
		m_takenArray2 = aTakenArray2;
		m_info1       = aInfo1;
		m_info2       = aInfo2;		
				        
        m_timerText1=aTimerText1;
        m_timerText2=aTimerText2;
                
        m_check1 = aCheck1;
        m_check2 = aCheck2;
      
        m_flippedBoard = aFlippedBoard;
        
        // set correct grid layout
        if (hdBoard)
        {
        	if ( m_flippedBoard )
        		defineGrid( basicBoardIDs_Reverse, basicBoardEstateX, basicBoardEstateY );
        	else
        		defineGrid( basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
        }
        else
        {
        	if ( m_flippedBoard )
        		defineGrid( basicBoardIDs_Reverse, basicBoardEstateX_small, basicBoardEstateY_small );
        	else
        		defineGrid( basicBoardIDs, basicBoardEstateX_small, basicBoardEstateY_small);
        }
        
        // Only an active setup recomputes square positions for the current size and redraws from
        // engine state; otherwise the new grid waits for a later refresh.
        if ( aActiveSetup )
        {
			// refresh the entire grid e.g. after an orientation change
			refreshGridPositions(mControlWidth, mControlHeight);    
	        // update gamestate
			refreshBoardState(false);
        }        

		return result;
			
	}
	
	/**
	 * Interruptible only in normal access mode (viewAccessMode 0) with the board unlocked.
	 */
	public boolean IsGameInterruptibleNow()
	{
		return (     viewAccessMode == 0
				 && !isBoardLocked() );
	}

	 @Override
	 public int getMaxBitmaps()
	 {
		// Upper bound on bitmaps the base grid may hold for this view.
		return 100; // a generous number
	 }
	 
	 
// chess specific functions
	
	public void updateInGameIndicators(boolean aDuringDrag)
	{
	}	   
	
	/**
	 * True while the last prepared animation was a hint rather than a move to play.
	 */
	public boolean lastMoveWasAHint()
	{
		return ( m_animateMoveType == ANIMATION_TYPE_HINT );
	}
	
	/**
	 * Returns true when it has set up a further animation. Standard moves add none. A hint adds
	 * one non-looping alpha animation, only the first time after the hint starts, because
	 * m_animateHintPauseDone then blocks it.
	 */
	public boolean gameSpecificGetNextAnimation()
	{
		boolean result = false;
		
		if ( m_animateMoveType == ANIMATION_TYPE_STANDARD )
		{
			return result;
		}
		else if ( m_animateMoveType == ANIMATION_TYPE_HINT )
		{			
			if ( !m_animateHintPauseDone )
			{
				// A source of -1 also makes gameSpecificMakeMove skip this move.
				m_animateMoveInfo[0] = -1;
			
   				result=true;
 				// animate hint square / highlight
 					    			
       			setupAnimation_Alpha(
   										255, 255,
											0, 20,
											0, 20,
	    									false ); // loop?            
       			m_animateHintPauseDone = true;
			}
		}		
		return result;
	}
	
	public void updateScoresAndStats()
	{
		isGameOver();
	}
	
	// player interface action methods

	public boolean gameSpecificMakeMove(boolean aDuringDrag)
	{	// called when we think we have a move and need to process
		
		// Commits m_animateMoveInfo to the engine once the animation is done, and returns true if
		// the engine accepted it. It resets the move clocks, checks for game over, refreshes
		// threats and sends the right sound or game-over messages.
		boolean result = false,
				success = false;
		
		// Hint animations and moves whose source is -1 are not played.
		if ( m_animateMoveType != ANIMATION_TYPE_HINT 
		  && m_animateMoveInfo[0] != -1 )
		{	
			// Both the AI test and the en passant and castling tests must come before the move is
			// played: the side to move changes and the source square empties afterwards.
			boolean aiMove = isAIMove();
			// flags to enable us to wait on enpassants and castlings!
			boolean passantMove = false,
					castleMove  = false;
			// see if this is enpassant move (pawn moving diagonally to 
			// a blank square)
			if (    eng_getPieceOnBoard(m_animateMoveInfo[0]) <= KBlack
				&& eng_getPieceOnBoard(m_animateMoveInfo[1]) == (KEmpty) )
			{	// also check it's a diagonal move, as opposed to move up the board!
				// Column is id%10: a pawn moving 35 to 46 changes column from 5 to 6, so a pawn
				// reaching an empty square diagonally counts as en passant.
				if ( m_animateMoveInfo[0]%10 != m_animateMoveInfo[1]%10 )
					passantMove = true;
			}
			else if (    eng_getPieceOnBoard(m_animateMoveInfo[0]) == (KKing)
					  || eng_getPieceOnBoard(m_animateMoveInfo[0]) == (KKing+1) )
			{
				// A king moving two ids sideways, such as 25 to 27, counts as castling.
				if ( ( m_animateMoveInfo[0] == m_animateMoveInfo[1] + 2 )
					|| ( m_animateMoveInfo[0] == m_animateMoveInfo[1] - 2 ) )
					castleMove = true;
			}
			
			
			// On success the time-into-move for both colours and the local hangover go back to
			// zero, so the next move's clock starts fresh.
			if ( eng_playUserMove(m_animateMoveInfo))
    		{
    			eng_setTimeIntoMove(0,0);  
    			eng_setTimeIntoMove(1,0);  
    			mTimeIntoMove = 0;
    			m_gameElapsedTimeHangover = 0;

    			result = true;
    			success = true;
    			
    			m_hintSquare1 = -1;
    			m_hintSquare2 = -1;
    			
				// Game state must be read after the move so that isGameOver sees its result.
				m_gameTestGameState = eng_testGameState();
				
    			if ( isGameOver() )
    			{ // game over!
    				updateScoresAndStats();
    				// Records the engine's timer result. Even when this is zero, isGameOver stays
    				// true through m_gameTestGameState.
    				m_gameCompleted = eng_testTimerState();
    				// The mate sound is sent only for a win, never for a draw.
    				if (  m_gameTestGameState ==  EGameWhiteWin
    				   || m_gameTestGameState == EGameBlackWin )
    				{
    					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_MATE_SFX));
    				}
    				// Game over reaches the activity one second later.
    				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER),1000);
    			}   				
    			else
    			{ // game continues
	    			// Threats are recomputed only when a human is next to move and threat display
	    			// is on, the same case in which refreshBoardState draws them.
	    			if ( isHumanPieceMove()
	    			  && m_showThreats )
	    				eng_processThreatenedPieces();
	    			// En passant and castling messages are sent only after AI moves.
	    			if ( aiMove )
	    			{
	    				if ( passantMove )
	    					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_ENPASSANT));	    			
						else if ( castleMove )
	    					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_CASTLING));
	    			}	    					
    			}
    		}
		}
		return result;		
	}   
	
	/**
	 * Demos never take focus; otherwise the view takes focus so the d-pad selector shows and keys
	 * arrive.
	 */
	public void resetDpadSelection()
	{
		if ( !isDemo() )
		{
			setFocusable(true);
   			requestFocus();
		}
	}
	
	
	/**
	 * Second half of a promotion move. m_animateMoveInfo still holds the move chosen before
	 * MESSAGE_CHESS_REQUEST_PROMOTION was sent, and slot 2 now gets the chosen piece code before
	 * the move is animated.
	 */
	public void playUserPromotionMove(int aPromotionPiece)
	{ // the user has chosen the promotion piece - set it
		// and start the move anim
		m_animateMoveInfo[2] = aPromotionPiece;
		stopTimer();	    
		setupMoveAnim();
	}
	
	/**
	 * Acts only on a human turn. The resignation is played at once, without animation, and game
	 * over follows after 200 ms.
	 */
	public void playUserResignMove()
	{ // play the resign move straight away, without animation
		if ( isHumanPieceMove() )
   		{
			// A fresh zeroed move is used, so the source and target slots hold 0 rather than a
			// real square.
			m_animateMoveInfo = new int[9];
    		m_animateMoveInfo[2] = KResign; // resign code! 
    		stopTimer();    		
    		if ( eng_playUserMove(m_animateMoveInfo)) // this will finish the move
    		{
    			m_gameTestGameState = eng_testGameState();
   				if ( isGameOver() )
   				{ // game over! - process messages and return
   					updateScoresAndStats();
   					m_gameCompleted = eng_testTimerState();
   					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_GAME_OVER),200);
    			}   				
    		}
    	}
	}
		
	// select a piece or play a move to the pointed square
	public boolean selectPieceFromPointer(short aX, short aY)
	{
		// Tap handling. A first tap selects a piece with a legal move; a tap on one of its legal
		// targets starts the move animation or a promotion request; tapping the selected square
		// again cancels. Any other tap clears the selection and returns false. Nothing happens on
		// a finished game or a locked or inactive board.
		boolean result = true;
		
		if (    isGameOver() 
			 || m_boardLocked
			 || m_inactiveBoard )
			return false;
		
		// A tap stops any hint search. For a long (type 2) hint that has already painted a move,
		// the search's best move so far is kept as the hint.
		if ( isHintThinkingInProgress() )
		{
			if (   isHintThinkingInProgress()
	    		   && m_hintType == 2
	    		   && mMidThinkMove_Prev != null )
			{ // show best move as hint
				m_hintSquare1 = mMidThinkMove[0];
				m_hintSquare2 = mMidThinkMove[1];
			}
			// The search is abandoned, so the worker reports no move.
			abandonAISearch(); 
		}
		clearTeacherAnim();
		
		// A null square, such as a tap outside the board, falls through to clearing the selection.
		GridSquareBase pointedSquare = getSquareFromPointer(aX, aY);
		
		if (    pointedSquare != null 
			 && isHumanPieceMove() )
		{	// launch new move
			// Regenerated here so that eng_getMoveData(i) below reads the current position's list.
			m_currentLegalMoveCount = eng_generateLegalMoves();
						
			if ( m_currentLegalMoveCount > 0 )
			{
				// The tapped square is first tested as a target for the piece already selected.
				if ( mHighlightedID != -1 ) // already have pc selected
				{
					if ( mHighlightedID == pointedSquare.id )					
					{  // we already had pc selected - cancel now								
						mHighlightedID = -1;
			            // clear and restore from current board state
		        		refreshBoardState(false);
		        		return result;
					}
					
					for ( int i=0; 
						  i<m_currentLegalMoveCount; 
						  i++ )
		 			{	// see if on legal piece to act on, if so fire off animation, then
		 				// store move when anim is complete
		 				m_animateMoveInfo = eng_getMoveData(i);
		 				
		 				if (   m_animateMoveInfo[0] == mHighlightedID
		 					 && m_animateMoveInfo[1] == pointedSquare.id)
		 				{	// found valid target!
		 					
		 					boolean promoteMove = false;
		 					
		 					// Slots 2 and 3 differ only for a promotion. The user is then asked
		 					// for the piece before any animation.
		 					if ( m_animateMoveInfo[2] != m_animateMoveInfo[3] ) // src and dest piece...
		 					{
			 					// promotion necessary
		 						promoteMove = true;
		 					}
		 					
		 					m_animateMoveType = ANIMATION_TYPE_STANDARD;
		 					mHighlightedID = -1;
		 					
		 					// Slot 3 is reused for the seconds spent, rounded up with a minimum of
		 					// 1: 2400 ms gives 3 and 0 ms gives 1. It is overwritten only after
		 					// the promotion test has read it.
		 					m_animateMoveInfo[3] = ((int)mTimeIntoMove+999)/1000;
		 					if ( m_animateMoveInfo[3]<1 )
		 						m_animateMoveInfo[3]=1;

		 					
		 					// The clock stops in both paths so no more thinking time is charged
		 					// while the move animates or the user picks a piece.
		 					if ( !promoteMove )
		 					{
			 					stopTimer(); 
								setupMoveAnim(); // kick off the animation!
		 					}
		 					else
		 					{
				 				stopTimer();		 				
				 				// ask user which piecetype
				 				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION));
		 					}
		 					return result;
		 				}	
		 			}
				}

				// didn't find target for previously selected piece - try match on this one
				for ( int i=0; 
					  i<m_currentLegalMoveCount; 
					  i++ )
	 			{
	 				// The tapped square becomes the selection if it is the source of any legal
	 				// move; refreshBoardState then marks its targets.
	 				m_animateMoveInfo = eng_getMoveData(i);
	 				if ( m_animateMoveInfo[0] == pointedSquare.id )
	 				{	// passed legal test - add to selection
	 					mHighlightedID = pointedSquare.id;
			            // clear and restore from current board state
		        		refreshBoardState(false);
		        		return result;
	 				}
	 			}			
							
			}	// number legal moves > 0	

		}
		
		// Reached for empty or illegal taps and on AI turns. It clears the selection and redraws.
		mHighlightedID = -1;
		
        // clear and restore from current board state
		refreshBoardState(false);
		return false;
	}
	 
	/**
	 * No square is a legal drag target here, so moves come from taps and the d-pad.
	 */
	public boolean gameSpecificIsLegalDragTarget(int aTarget)
	{
		return false;    	   		
	}
	
	public int gameSpecificDragFunction(short aX, short aY)
	{
		int result = 1;
		
		return result;
	}

	public int gameSpecificFinishDrag(short aX, short aY)
	{
		return 0;
	}

	/**
	 * Marks the selected piece and, with aids on, every legal target square for it. It starts by
	 * clearing all dragging and animation state, so it must not run while a move animates.
	 */
	public void setupLegalSquaresAnim()
	{
		clearAllDraggingAndAnimation();		
		if ( isHumanPieceMove()
	      && mHighlightedID != -1 ) // we need a valid active piece for anim/highlights
		{
			// The count is regenerated so the move indices read below match the current position.
			m_currentLegalMoveCount = eng_generateLegalMoves();
			
			if ( m_showAids )
			{
				if ( m_currentLegalMoveCount > 0)
					for (int i=0; i<m_currentLegalMoveCount; i++)
					{
						m_animateMoveInfo = eng_getMoveData(i);
						if ( m_animateMoveInfo[0] == mHighlightedID )
						{						
							GridSquareBase tempSquare;
			    	    	tempSquare = getSquare(m_animateMoveInfo[1]);
			    	    	// An empty target takes the marker as its floater image. A capture
			    	    	// square already shows a piece, so the marker goes on as an extra
			    	    	// image drawn over it.
			    	    	if ( tempSquare.floaterImageID == -1 )
			    	    		loadFloaterImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move, (short)0, Bitmap.Config.ARGB_8888);
			    	    	else
			    	    		loadExtraImage(m_animateMoveInfo[1], R.drawable.highlight_legal_move, Bitmap.Config.ARGB_8888);
						}
					}				
			}
			 
			// highlight the selected piece
			loadHighlightImage(mHighlightedID, R.drawable.highlight_sq_b);
		}		
	}
	
	/**
	 * The board is drawn with aDuringDrag set, which skips the legal-target markers. An automatic
	 * animation then moves the piece from slot 0 to slot 1, keeping the source square's fixed
	 * rotation, and the piece sound is sent 600 ms later.
	 */
	public void setupMoveAnim()
	{ // set up graphics ready for a piece animation into position
		int speed = 40;      
        refreshBoardState(true); // render board ready for animation			        
   	    
   	    GridSquareBase sourceSquare;
   	    
   	    sourceSquare = getSquare(m_animateMoveInfo[0]);
   	    
        // With no source square there is neither animation nor sound.
        if ( sourceSquare != null )
        {
	        setupAnimation_Auto(
	   							m_animateMoveInfo[0], m_animateMoveInfo[1],
	   							sourceSquare.floaterRotation_Fixed, sourceSquare.floaterRotation_Fixed,
	   							speed, 15 );				

	        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHESS_PIECE_SFX), 600);
        }
	}

	/**
	 * Clears selection state and redraws after a hint, then restores d-pad focus.
	 */
	public void resetAfterHint()
	{
		mHighlightedID = -1;
		mPieceSelected = false;
		refreshBoardState(false);
		resetDpadSelection();
	}
	
	/**
	 * Moves the engine to the given point in its history for review, then redraws from it.
	 */
	public void repositionGameInReview(int aToMove)
	{
		eng_jumpToGivenMove(aToMove);
		refreshBoardState(false);
	}
	
	/**
	 * Undo in normal access mode with at least one move played. Any search or tutor animation
	 * stops and the clock halts. At least one move is taken back, and more while the AI is to
	 * move: after a human move and an AI reply, both are undone. In a demo, where every move
	 * counts as AI, it rewinds to the start.
	 */
	public void rewindSingleMove( boolean aFromHint )
	{
		boolean legalRewind;
		
		// The parameter aFromHint does not affect the result.
		legalRewind = (     viewAccessMode == 0
							  && eng_getCurrentMoveInHistory() > 0 );
	    
		if ( legalRewind )
	    {
			mHighlightedID = -1;
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;		
			
			m_gameElapsedTimeHangover = 0;
			
			if ( m_aiThinking )
				eng_generateAIMove_Abandon();
			m_tutorMoving = false;			
		    mPieceSelected = false;
	    	m_abandonSearch = true;
	    	stopTimer();
			resetDpadSelection();
			// The loop runs at least once and stops at move zero even on an AI turn.
			do
			{
				// rewind back to a human move
				eng_rewindSingleMove();				
			} while ( isAIMove()
					&& eng_getCurrentMoveInHistory() > 0 );
			
			// Game state is refreshed, so undoing a mate or stalemate brings the game back into
			// play when m_gameCompleted is zero.
			m_gameTestGameState = eng_testGameState();
			
			if ( isHumanPieceMove()
			  && m_showThreats )
				eng_processThreatenedPieces();	    	
			
	        // clear and restore from current board state
			refreshBoardState(false);
	    }
   }	
	
	/**
	 * The board state comes first, and m_gameCompleted only fills in when it is zero: state 0 with
	 * m_gameCompleted 6 gives 6 (white won on time).
	 */
	public int getGameOverState()
	{ // is the game over?  if so, how
		int result = m_gameTestGameState;
		
		if ( result == 0 )
		{
			if ( m_gameCompleted != 0 )
				result = m_gameCompleted;
			else
				result = 0;
		}
		return result;
	}
	
    /**
     * A game is over when either the board state or the completion code is non-zero.
     */
    public boolean isGameOver()
    {       
			int result = m_gameTestGameState;
			
            if (result != EGameContinues
            	|| m_gameCompleted != 0)
            	return true;
            else
                return false;
    }
		
	/**
	 * A resignation counts as a win for the other colour and every draw code gives 2.
	 * EGameContinues, EGameInvalid and any other code give -1.
	 */
	public int getWinner()
	{ // 0 = white, 1 = black, 2 = draw, -1 = none
    	
       	int result = -1; // invalid winner
    	int gameState = getGameOverState();

    	switch ( gameState )
    	{
    		case  EGameBlackResigned:
    		case  EGameWhiteWin :
    		case  EGameWhiteWinOnTime :
    			result = 0;
    			break;
    		case  EGameWhiteResigned:
    		case  EGameBlackWin :
    		case  EGameBlackWinOnTime :
    			result = 1;
    			break;
    		case  EGameDrawNoEnoughPieces:
    		case  EGameDraw50Move:
    		case  EGameDrawRepeat:   	
    		case  EGameStaleMateDraw:
    		case  EGameDraw:
    			result = 2;
    			break;
    	}
       	return result;
    }
	
	public boolean isMatchOver()
	{
		return ( isGameOver() );
	}
	
	public boolean isBoardInactive()
	{
		return m_inactiveBoard;
	}
	
	 /**
	  * Both sides played by the engine.
	  */
	 public boolean isDemo()
	 {
	        if (    m_playerType[0] == 1
	                 && m_playerType[1] == 1 )
	                return true;
	        else
	                return false;
	 }
	 
	 /**
	  * Exactly one side is set to 1, the AI.
	  */
	 public boolean isSinglePlayerGame()
	 {
	        if ( m_playerType[0] + m_playerType[1] == 1 )
	                return true;
	        else
	                return false;
	 }
	 
	 /**
	  * Both sides are human (0).
	  */
	 public boolean isTwoPlayerGame()
	 {
	        if ( m_playerType[0] + m_playerType[1] == 0 )
	                return true;
	        else
	                return false;
	 }
	 
	 /**
	  * Any value other than 1 counts as human.
	  */
	 public boolean isHumanPlayer(int aIndex)
	 {
	        if ( m_playerType[aIndex] != 1 )
	                return true;
	        else
	                return false;
	 }
	 
	 /**
	  * A demo always counts as an AI move; otherwise the engine's side to move is looked up in
	  * m_playerType.
	  */
	 public boolean isAIMove()
	 {
		if ( isDemo() )
			return true;
		
	    int  tempInt = eng_getCurrentPlayer();
	    
	    if ( m_playerType[tempInt] == 1 )
		    return true;
	    else
		    return false;
	 }
	 
	 /**
	  * A live game with a human to move; this gates taps, threats and hints.
	  */
	 public boolean isHumanPieceMove()
	 {
		 return    (    !isGameOver() 
				     && !isAIMove() );
	 }

	 
	 /**
	  * A hint search is running on a human turn, or the teacher graphic is still flying.
	  */
	 public boolean isHintThinkingInProgress()
	 {
		 return ( (     m_aiThinking 
				     && isHumanPieceMove()
					 && m_animateMoveType == ANIMATION_TYPE_HINT )
				|| m_tutorMoving );
	 }
	 
	 /**
	  * Like isHintThinkingInProgress but only for tutor (type 1) hints, and without the
	  * teacher-flight case.
	  */
	 public boolean isTutorThinkingInProgress()
	 {
		 return ( m_aiThinking 
				     && isHumanPieceMove()
					 && m_animateMoveType == ANIMATION_TYPE_HINT 
					 && m_hintType == 1 );
	 	
	 }
	 
	 /**
	  * The game has ended but the board is still live for a human.
	  */
	 public boolean inGameOverPausedState()
	 {
		 return (    isGameOver() 
				  && !m_boardLocked
			      && !m_inactiveBoard
			      && !isDemo() );
	 }
	 
	 public boolean isAIThinking()
	 {
		 return ( m_aiThinking );
	 }
	 
	 /**
	  * Stops the search but keeps its move: the worker breaks out and still sends
	  * MESSAGE_CHESS_AI_MOVE_FOUND.
	  */
	 public void forceAIStop()
	 {
		 if ( m_aiThinking )	 				 
			 eng_generateAIMove_Abandon();
		 m_aiForceStop = true;					
	 }
		
	 /**
	  * Stops the search and discards it. The worker sends nothing, and the thinking and teacher
	  * animations go away. The thread is interrupted and kept in m_abandonedAIThread so the next
	  * findAIMove can wait for it to finish.
	  */
	 public void abandonAISearch()
	 {
		 if ( m_aiThinking )	 				 
			 eng_generateAIMove_Abandon();
		 m_abandonSearch = true;
					
		if ( m_thinkingAnim != null )
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
			if ( frameAnimation != null )
			{
				frameAnimation.stop();
        		m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}
		clearTeacherAnim(); 
		// m_currentAIThread is cleared before the interrupt, so a later abandon or cleanup does
		// not touch this thread again.
		Thread tempThread = m_currentAIThread;
		m_currentAIThread = null;
		if ( tempThread != null )
		{
			tempThread.interrupt();
			m_abandonedAIThread = tempThread;
		}
	 }
	 
	 /**
	  * Always clears m_tutorMoving. The widget steps and the action-bar refresh message happen
	  * only when a teacher view is bound.
	  */
	 public void clearTeacherAnim()
	 {
		 m_tutorMoving = false;
		 // Removing the running view animation before stopping the frames stops the flight part as
		 // well.
		 if ( m_thinkingAnim_Teach != null )
		 {
   	    	Animation animation = m_thinkingAnim_Teach.getAnimation();
   	    	if ( animation != null )
   	    		m_thinkingAnim_Teach.setAnimation(null);           	    	
    
			AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
			if ( frameAnimation != null )
			{
				frameAnimation.stop();
        		m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
			}
	        // Sent each time, so the activity can update its action bar once the teacher is gone.
	        if ( mActivityHandler != null )
	    		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
		 }
	 }
	 /**
	  * Single-player only. With the human as black (m_playerType[1] == 0), a black win by mate,
	  * white's resignation or white's flag counts; with the human as white, the mirror cases
	  * count.
	  */
	 public boolean userWonVsAI()
	 {
		 if ( isSinglePlayerGame() )
		 {
	        int  gameState = getGameOverState();
	        if ( m_playerType[1] == 0
		         && (    gameState == EGameWhiteResigned
		              || gameState == EGameOppWin
		              || gameState == EGameBlackWinOnTime ) )
		    	    return true;
    		      
	        if ( m_playerType[0] == 0 
    	         && (    gameState == EGameHomeWin
    	              || gameState == EGameBlackResigned
    	              || gameState == EGameWhiteWinOnTime) )
    	    	    return true;
	        return false;
		}
	    return false;
	 }
	 
	 /**
	  * Mirror of userWonVsAI: the same outcome lists, swapped between the two human-side tests.
	  */
	 public boolean userLostVsAI()
	 {
		 if ( isSinglePlayerGame() )
		 {
	        int  gameState = getGameOverState();
	        if ( m_playerType[0] == 0
	         && (    gameState == EGameWhiteResigned
	              || gameState == EGameOppWin
	              || gameState == EGameBlackWinOnTime) ) 
		    	    return true;
	        
        if ( m_playerType[1] == 0 
   	      && (    gameState == EGameHomeWin
   	           || gameState == EGameBlackResigned
   	           || gameState == EGameWhiteWinOnTime)  )
   	    	    return true;
	    return false;
		}		 
	    return false;
	}
	 
	/**
	 * Reads m_gameTestGameState directly rather than getGameOverState, so only board draws count
	 * here.
	 */
	public boolean userDrawVsAI()
	{
		 if ( isSinglePlayerGame() )
		 {
	        int  gameState = m_gameTestGameState;
	        if (    gameState == EGameDraw50Move 
	             || gameState == EGameDraw 
	             || gameState == EGameDrawNoEnoughPieces
	             || gameState == EGameDrawRepeat
	             || gameState == EGameStaleMateDraw ) 
		    	    return true;
	    }
	    return false;
	}
	
	
	/************** CPU SETTINGS
	 */
	
	/*------------------
	setThinkingTime_BasedOnCPULevel
	
	for AI, will set targetThink based on CPU strength and the time remaining
	*/
	
	public void setThinkingTime_BasedOnCPULevel()
	{
		// Sets mTargetThinkingTime for an AI turn. Timed example: 40 plies played gives 20 moves
		// in, and 300000 ms left gives 300 s. 400/(20+20) = 10, plus 20 gives 30, and 30*4/3 = 40,
		// so 300/40 = 7 s, or 7000 ms; at strength 15 that scales to 3500 ms. With no time left
		// the target stays unchanged.
		int 	expectedMovesLeft,
				tempInt,
				aiStrength,
				aiType;
		
		int timeLeft, 
			movesIntoGame;
		
		aiStrength = m_AIStrength;
		aiType = m_AIType;
		
		tempInt = eng_getCurrentPlayer();
	    
	    // The side to move's own timer decides which formula is used.
	    if ( m_gameTimers[tempInt] > 0 )
	    { // see how long has elapsed, and how many moves in
	    	
	    	movesIntoGame = eng_getCurrentMoveInHistory()/2;
	    	    		
    		// time per move = time remaining / ((400/(moves played + 20) + 20) * 4/3)
    		
    		timeLeft =   (    eng_getTimeRemaining(tempInt) 
    				        + 999);
	    	timeLeft = timeLeft/1000;
	    	
	    	if ( timeLeft > 0 )
	    	{
		    	// Expected moves left shrink as the game goes on: 0 moves in gives 400/20 + 20 =
		    	// 40, and 180 moves in gives 2 + 20 = 22.
		    	expectedMovesLeft = 400/(movesIntoGame+20);
		    		
		    	expectedMovesLeft += 20;
		    	// The budget is divided by four thirds of the expected moves, leaving a reserve;
		    	// the division is integer.
		    	timeLeft = timeLeft/(expectedMovesLeft*4/3);			    			    	
			    
		    	mTargetThinkingTime = timeLeft *1000;
			        
	    		// now adjust based on CPU skill 
				mTargetThinkingTime = mTargetThinkingTime * aiStrength/30;
				// Weak levels still get at least half a second.
				if ( mTargetThinkingTime < 500 )
			        mTargetThinkingTime = 500;
	    	}				    	
	    }
	    else
	    {
	    	// Untimed, strengths of 15 or more with a non-zero AI type get a boost: 19 becomes 19
	    	// + 69/17 = 23.
	    	if ( aiType != 0 )
	    		if ( aiStrength >= 15 )
	    			aiStrength += (aiStrength+50)/17; 
	    	
			// Quadratic in strength: 23*23/48 = 11, giving 33000 ms plus a random 0..10 ms below.
			// Strength 6 gives 36/48 = 0, raised to 1.
			tempInt = ( aiStrength*aiStrength/48 );
			
			if ( tempInt < 1 )
				tempInt = 1;
			
			// tempInt is never below 1 here, which keeps nextInt's bound positive.
			mTargetThinkingTime = tempInt *3* 1000; 
			
	       	// Adds 0 to tempInt-1 milliseconds; anything under 10 s is then raised to 10000 ms.
	       	mTargetThinkingTime += mRandom.nextInt(tempInt); 
	       	if ( mTargetThinkingTime < 10 * 1000 )
	       		mTargetThinkingTime = 10 * 1000;
	    }
	}
	
	/*------------------
	setThinkingTime_BasedOnTutorLevel
	
	for Hints, will set targetThink based on a fixed tutor level unrelated to CPU strength/style and the time remaining
	*/
	
	public void setThinkingTime_BasedOnTutorLevel()
	{
		// The same formulas as setThinkingTime_BasedOnCPULevel, with strength taken from
		// fixedTutorLevel and the type forced to 1. m_tutorLevel must be 1..8 here. Level 8,
		// untimed: 21 grows to 25, and 625/48 = 13 gives 39000 ms plus under 13 ms.
		int 	expectedMovesLeft,
				tempInt,
				aiStrength,
				aiType;
		
		int timeLeft, 
			movesIntoGame;
		
		// m_tutorLevel of 0 would index -1, so findAIMove calls this only when m_tutorLevel is
		// above zero.
		aiStrength = fixedTutorLevel[m_tutorLevel-1];
		aiType = 1;
		
		tempInt = eng_getCurrentPlayer();
	    
	    if ( m_gameTimers[tempInt] > 0 )
	    { // see how long has elapsed, and how many moves in
	    	
	    	movesIntoGame = eng_getCurrentMoveInHistory()/2;
	    	    		
    		// time per move = time remaining / ((400/(moves played + 20) + 20) * 4/3)
    		
    		timeLeft =   (    eng_getTimeRemaining(tempInt) 
    				        + 999);
	    		timeLeft = timeLeft/1000;
	    		if ( timeLeft > 0 )
	    		{
		    		expectedMovesLeft = 400/(movesIntoGame+20);
		    		
		    		expectedMovesLeft += 20;
		    		timeLeft = timeLeft/(expectedMovesLeft*4/3);			    			    	
				    
		    		mTargetThinkingTime = timeLeft *1000;
				        
			    		// now adjust based on tutor skill 
						mTargetThinkingTime = mTargetThinkingTime * aiStrength/30;
						if ( mTargetThinkingTime < 500 )
					        mTargetThinkingTime = 500;
	    		}
	    		
	    }
	    else
	    {
	    	// aiType is always 1 here, so only the strength test decides the boost.
	    	if ( aiType != 0 )
	    		if ( aiStrength >= 15 )
	    			aiStrength += (aiStrength+50)/17; 
	    	
				// Tutor strengths 4..16 give 1..5 before the 10 s floor; fixedTutorLevel[7], 21,
				// is the only one boosted.
				tempInt = ( aiStrength*aiStrength/48 );
				
				if ( tempInt < 1 )
					tempInt = 1;
				
				mTargetThinkingTime = tempInt *3* 1000; 
	       	mTargetThinkingTime += mRandom.nextInt(tempInt); 
	       	if ( mTargetThinkingTime < 10 * 1000 )
	       		mTargetThinkingTime = 10 * 1000;
	    }
		
	}
	
// CPU interface action functions

	public boolean findAIMove(boolean aForHint, int aHintType)
	{ // initialises move search for the CPU/hints		
		
		// Starts a CPU search on an AI turn, or a hint search when aForHint is set on a human
		// turn, and returns false otherwise. It picks strength, style and type, sets the thinking
		// target, then starts a worker that drives the engine until the search ends or a stop flag
		// is set. Unless abandoned, the worker sends MESSAGE_CHESS_AI_MOVE_FOUND, and playAIMove
		// reads the result through eng_getMoveData(-1).
		m_tutorMoving = false;
		// A search already running is only logged; the method goes on.
		if ( m_aiThinking )
			Log.e("AI","-------- AI ALREADY THINKING!!!!!!! -------  ");
		boolean result = false,
				aiCanMove = isAIMove();
		// Equivalent to an AI turn or a hint request.
		if ( aiCanMove 
		  || (    !aiCanMove 
		       && aForHint) )
		{
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			// mTargetThinkingTime starts at 1000 ms and each path below replaces it.
			mTargetThinkingTime = 1000;
			mLastMidThinkUpdateTime = -1000;
			mMidThinkMove = null;
			mMidThinkMove_Prev = null;
			
			// Defaults used by hints: strength 3 unless changed below, style 0 and type 1.
			int tempSearchStrength = 3,
				tempSearchStyle = 0,
				tempSearchType = 1;
			
			if ( aForHint )
			{ // hint for the human player
				if ( aiCanMove )
				{
					Log.e("AI","-------- HINT ON COMPUTER TURN!!!!!!! -------  ");
					return false;
				}
					
				// The hint type is stored before the reuse test, which needs it.
				m_hintType = aHintType;
				// if a hint is already known, just show it again
				if (    m_hintSquare1 != -1
						 && m_hintSquare2 != -1
						 && m_hintType != 2)
				{
					// No thread starts. The flags are set as if a search had finished, and the
					// same found-move message is sent at once. Long (type 2) hints always search
					// again.
					refreshBoardState(true);
					m_animateHintPauseDone = false;
					m_animateMoveType = ANIMATION_TYPE_HINT;
					m_aiThinking = false;
	 	 	    	m_aiForceStop = false;
					if (mActivityHandler != null)
	 	 	    		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));
					m_abandonSearch = false;
					return true;
				}
				
				// A new hint search forgets the old hint squares.
				m_hintSquare1 = -1;
				m_hintSquare2 = -1;
				// Hint types 0 and 1 take their strength from fixedTutorLevel; type 2 searches at
				// 30.
				if ( m_hintType == 0
				  || m_hintType == 1 )
				{
					// Two-player games have no CPU level to follow; they use the tutor level, or
					// fixedTutorLevel[6] = 16 when it is automatic.
					if ( isTwoPlayerGame() )
					{
						if ( m_tutorLevel == 0 )
							tempSearchStrength = fixedTutorLevel[6];
						else
							tempSearchStrength = fixedTutorLevel[m_tutorLevel-1];
					}
					else if ( m_tutorLevel == 0
							|| m_hintType == 0 ) // auto
					{
						// base the strength on the CPU difficulty level
						int diffIx = -1;
						// Automatic level: the matching difficulty row maps through
						// autoTutorLevelIndex. Strength 15, style 0 and type 1 match index 8,
						// which gives autoTutorLevelIndex 4 and fixedTutorLevel[4] = 12; no match
						// also gives 12.
						for ( int i=0;
							  i < difficultyArray.length;
							  i++ )
						{
							if (    m_AIStrength == difficultyArray[i] 
							     && m_AIStyle == styleArray[i]
							     && m_AIType == typeArray[i] )
							{
								diffIx = i;
								break;
							}							
						}
						if ( diffIx == -1 ) // level not found in the table
							tempSearchStrength = fixedTutorLevel[4];
						else
							tempSearchStrength = fixedTutorLevel[autoTutorLevelIndex[diffIx]];
					}
					else
						tempSearchStrength = fixedTutorLevel[m_tutorLevel-1];
				}
				else if ( m_hintType == 2 )
					tempSearchStrength = 30;
				
				// highlight squares
				refreshBoardState(true);
				m_animateHintPauseDone = false;
				m_animateMoveType = ANIMATION_TYPE_HINT;
				
				// Types 0 and 2 show the ordinary thinking animation; tutor hints show the teacher
				// graphic instead.
				if ( m_hintType == 0 
				  || m_hintType == 2 )
				{

					m_thinkingAnim.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
		            if ( frameAnimation != null )
		            {
		            	frameAnimation.stop();
		            	frameAnimation.start();
		            }
				}
				else
				{
				    if ( m_thinkingAnim_Teach != null )
				    {
				   		GridSquareBase sq;				
				   		// Square 55 is only used for the current square size.
				   		sq = getSquare(55);
				   		int squareSize = sq.sizeX;
                	
				   		// In two-player games the upside-down teacher faces player 1 when pieces
				   		// are flipped for them (modes 2 and 3).
				   		if ( isTwoPlayerGame()
				   			&& eng_getCurrentPlayer()==1
				   			&& (m_flippedPiecesMode==2 || m_flippedPiecesMode==3) )
				   			m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1_u);
				   		else
				   			m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim1);
					   	// Two squares tall, with width 98/120 of that: a 96-wide square gives 156
					   	// by 192.
					   	m_thinkingAnim_Teach.setLayoutParams(new FrameLayout.LayoutParams(2*squareSize*98/120,2*squareSize,Gravity.CENTER));
		            	m_thinkingAnim_Teach.setVisibility(View.VISIBLE);
		               	AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
		               	if ( frameAnimation != null )
		               	{
		               		frameAnimation.stop();
		               		frameAnimation.start();
		               	}
	               	}
				}

				// setup thinking time / target for hints
				if (    m_tutorLevel > 0
				     && m_hintType == 1 )
					setThinkingTime_BasedOnTutorLevel();
				else if ( isSinglePlayerGame() )
					setThinkingTime_BasedOnCPULevel();
				else
					mTargetThinkingTime = 20000;
				
				int tempPlayer = eng_getCurrentPlayer();
				
				// Type 2 hints get a fixed 72 s; the other hints are capped below.
				if ( m_hintType == 2 )
					mTargetThinkingTime = 72000;
				else
				{
					long timeCap;
					if (    m_tutorLevel > 0
						 && m_hintType == 1 )
					{
						// Tutor hints get at least 5 s before the cap is taken.
						if ( mTargetThinkingTime < 5000 )
							mTargetThinkingTime = 5000;

						// A tutor hint is capped at half its target minus 4 s, and is given at
						// least 5 s. For example, 39000 ms gives a cap of 15500 ms.
						timeCap = mTargetThinkingTime/2 - 4000;
						if ( timeCap < 5000 )
							timeCap = 5000;
					}
					else
					{
						// Other hints are capped at one second plus a thirtieth of the target,
						// rounded up: 33000 ms gives 1000 + 62999/30 = 3099 ms.
						timeCap = 1000 + (mTargetThinkingTime+29999)/30;
					}

					// The top tutor level overrides the cap with 72 s.
					if (   m_hintType == 1 // longer search at the top tutor level
						&& m_tutorLevel == 8 )
						timeCap = 72000;
					
					// Timed: half the remaining time, no more than the cap. 60000 ms left with a
					// 3099 cap gives 3099; 4000 ms left gives 2000. Untimed hints use the cap as
					// is.
					if ( m_gameTimers[tempPlayer] > 0 )
					{ // don't spend more than 50% of reserve time
						mTargetThinkingTime = eng_getTimeRemaining(tempPlayer)/2;
						if ( mTargetThinkingTime > timeCap )
							mTargetThinkingTime = timeCap;
					}
					else
						mTargetThinkingTime = timeCap;
				}
			}
			else
			{ // cpu
				// CPU moves use the match settings unchanged.
				tempSearchStrength = m_AIStrength;
				tempSearchStyle    = m_AIStyle;
				tempSearchType	   = m_AIType;				
				
				setThinkingTime_BasedOnCPULevel();				
			}
			// An abandoned worker that is still running ends before the flags are reset, so it
			// neither drives the engine beside the new one nor reports a move.
			if ( m_abandonSearch && m_abandonedAIThread != null )
				try { m_abandonedAIThread.join(); } catch ( InterruptedException e ) { }
			// Set before the thread starts, so isAIThinking is true as soon as findAIMove returns;
			// the worker sets the same values again.
			m_aiThinking = true;
			m_aiForceStop = false;     	 	
			m_abandonSearch = false;
			
	 		// Final copies so the worker class can capture them.
	 		final int f_tempSearchStrength = tempSearchStrength;
	 		final int f_tempSearchStyle = tempSearchStyle;
	 		final int f_tempSearchType = tempSearchType;

			
			Thread t = new Thread() 
	 	    {
	 	       	// Runs the engine search off the UI thread. Start begins it, and Continue is
	 	       	// called until it returns true or either stop flag is set by the timer task, taps,
	 	       	// keys or undo.
	 	       	public void run() 
	 	    	{	 	    		
	 	    		m_aiThinking = true;
	 	    		m_aiForceStop = false;
	 	    		m_abandonSearch = false;
	 	    		
	 	    		// The side to move is read before the search, for the delay test below.
	 	    		int tempPlayer = eng_getCurrentPlayer();
	 	    		eng_generateAIMove_Start(f_tempSearchStrength, f_tempSearchStyle, f_tempSearchType);				
	 	    		while ( !eng_generateAIMove_Continue() )
	 	    		{
			    		if ( m_aiForceStop
			    	      || m_abandonSearch )
			    			break;
	 	    		}
	 	    		// When interim moves are shown in an untimed game, the worker spins until
	 	    		// mTimeIntoMove has moved 30*20 = 600 ms past the search end, or a stop flag
	 	    		// is set. mTimeIntoMove only moves while the UI timer runs.
	 	    		long searchEndTime = mTimeIntoMove;
	 	    		if (    m_AIStrength >= 2
	 	    	      && m_showThinking				    		
	 	    	      && m_gameTimers[tempPlayer]==0 )	 	    			
	 	    		{ // keep the thinking display up a little longer
	 	    			while ( mTimeIntoMove - searchEndTime < 30*20 
	 	    		       && !m_aiForceStop
	 	    		       && !m_abandonSearch )
	 	    			{	 	    			
	 	    			}
	 	    		}
	 	    		
	 	    		// Cleared before the message goes out, so the handler already sees no search
	 	    		// running.
	 	    		m_aiThinking = false;
	 	    		m_aiForceStop = false;
	 	    		if (mActivityHandler != null)
					{
	 	    			// An abandoned search reports nothing; m_abandonSearch is then reset for
	 	    			// the next search.
	 	    			if ( !m_abandonSearch )
	 	    				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_AI_MOVE_FOUND));
					}
	 	    		m_abandonSearch = false;
				}
	 	    };
	 		// Stored so abandonAISearch and cleanUpGridBaseView can find and interrupt it.
	 		m_currentAIThread = t;
	 		// start the thread
	 		t.start();			
			
			result = true;
		}
		return result;
	} 
	
	
			  	 	    
	/**
	 * Takes the search result and either shows it as a hint or animates it as a move; returns
	 * false when the engine has no move. The move is rearranged into the layout eng_playUserMove
	 * expects, the same one RestoreSavedGame builds: slot 2 takes slot 3, slot 3 the seconds spent
	 * (at least 1) and slot 4 slot 8.
	 */
	public boolean playAIMove()
	{
		if (    m_animateMoveType == ANIMATION_TYPE_HINT 
			 && isAIMove() )
			Log.e("AI","-------- PLAYING HINT FOR AI!!!!!!! -------  ");
	    
		boolean result;
		
		// Index -1 gives the search result; either square at -1 means there is no move.
		m_animateMoveInfo = eng_getMoveData(-1);
		if (  m_animateMoveInfo[0] != -1
		   && m_animateMoveInfo[1] != -1 )
		{
			
			m_animateMoveInfo[2] = m_animateMoveInfo[3];
			m_animateMoveInfo[3] = ((int)mTimeIntoMove+999)/1000;
			if ( m_animateMoveInfo[3]<1 )
				m_animateMoveInfo[3]=1;
			m_animateMoveInfo[4] = m_animateMoveInfo[8];
			// A hint records its squares and hides both thinking animations; a real AI move just
			// stops the clock.
			if ( m_animateMoveType == ANIMATION_TYPE_HINT )
			{
				m_hintSquare1 = m_animateMoveInfo[0];
				m_hintSquare2 = m_animateMoveInfo[1];						
				
   	    	    // m_thinkingAnim and m_thinkingAnim_Teach must be bound before a hint is shown
   	    	    // here.
   	    	    AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
   	    	    if ( frameAnimation != null )
   	    	    {
   	    	    	frameAnimation.stop();
   	    	    	m_thinkingAnim.setVisibility(View.INVISIBLE);
   	    	    }
   	    	    		
   	    	    frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
   	    	    if ( frameAnimation != null )
   	    	    {
   	    	    	frameAnimation.stop();
   	    	    	m_thinkingAnim_Teach.setVisibility(View.INVISIBLE);
   	    	    }
   	    	    
   	    	    // Only tutor hints fly the teacher graphic to the source square.
   	    	    if ( m_hintType == 1 )
   	    	    {	// animate tutor graphic
   	    	    	
   	    	    	int square;
   	    	    	
    		   		GridSquareBase hintSquare= null;
    		   		    		    		   		    		   		    		   		
    		   		// Scans only real board squares (columns 1..8, rows 2..9) for the hinted
    		   		// source square. A hint outside these leaves hintSquare null and clears the
    		   		// teacher.
    		   		for (int i=1; i<=8; i++)
    		   		{
    		   			for (int j=2; j<=9; j++)
    		   			{
    		   				square = j*10+i;
    		   				if ( square == m_hintSquare1  )
    		   					hintSquare = getSquare( square );
    		   			}
    		   		}
    		   		
    		   		// The flight needs both a board square for the hint and a bound teacher view.
    		   		if ( hintSquare != null && m_thinkingAnim_Teach != null )
    		   		{
    		   			int squareSize = hintSquare.sizeX;
    		   			AnimationSet teacherAnimation;
    		   			Animation motion;    
        		   		AlphaAnimation fade;                
                	
    		   			// The upside-down teacher is chosen by the same rule as in findAIMove.
    		   			if ( isTwoPlayerGame()
                    		 	&& eng_getCurrentPlayer()==1
                    		 	&& (m_flippedPiecesMode==2 || m_flippedPiecesMode==3) )
                    		m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2_u);
                    		else
                    			m_thinkingAnim_Teach.setImageResource(R.drawable.src_teacher_anim2);
    		   			frameAnimation = (AnimationDrawable) m_thinkingAnim_Teach.getDrawable();
    		   			if ( frameAnimation != null )
    		   			{
    		   				frameAnimation.stop();
    		   				frameAnimation.start();
    		   			}
    		   			// A set whose parts share one interpolator: shrink to half size over 1 s,
    		   			// fly to the square, fade in from 0.6, then fade out between 1.5 s and 2
    		   			// s.
    		   			teacherAnimation = new AnimationSet(true);
    		   	        motion = new ScaleAnimation(1.0f,0.5f,1.0f,0.5f,        //float fromX, float toX, float fromY, float toY
									squareSize,squareSize);
					
	   		   	         motion.setStartTime(0);
	   		   	         motion.setStartOffset(0); 
	   		   	         motion.setDuration(1000);
	   		   	         motion.setFillAfter(false);
		        		 teacherAnimation.addAnimation(motion);
		        		 
		        		 // move the teacher onto the hinted square
		        		 motion = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, hintSquare.posX-mControlWidth/2+squareSize/2,
		        				 						Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, hintSquare.posY-mControlHeight/2+squareSize/2);
		        		 // The flight is measured from the view's centre, where Gravity.CENTER
		        		 // places the teacher: a square at posX 400 in an 800-wide control with
		        		 // size 96 gives an end offset of 400 - 400 + 48 = 48.
		        		 motion.setStartTime(0);
		        		 motion.setStartOffset(0); 
		        		 motion.setRepeatMode(Animation.ABSOLUTE);
		        		 motion.setDuration(1000);
		        		 motion.setFillAfter(false);
		        		 teacherAnimation.addAnimation(motion);
		        		 
		        		 motion = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
		        				 						Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		        		 motion.setRepeatMode(Animation.ABSOLUTE);
		        		 motion.setStartOffset(1000);
		        		 motion.setDuration(1000);
		        		 motion.setFillAfter(false);
		        		 teacherAnimation.addAnimation(motion);
		        		 
		        		 fade = new AlphaAnimation(0.6f,1.0f);
		        		 fade.setRepeatMode(Animation.ABSOLUTE);
		        		 fade.setStartOffset(0);
		        		 fade.setDuration(1000);
		          		 fade.setFillAfter(false);
		        		 teacherAnimation.addAnimation(fade);

		        		 // then fade out
		        		 fade = new AlphaAnimation(1.0f,0.0f);
	        		 	 // Fading out over the last half second leaves the teacher invisible when
	        		 	 // the set ends.
	        		 	 fade.setRepeatMode(Animation.ABSOLUTE);
	        		 	 fade.setStartOffset(1500);
	        		 	 fade.setDuration(500);
	        		 	 fade.setFillAfter(false);
	        		 	 teacherAnimation.addAnimation(fade);
		        		 
		        		 // When the set ends, animationListener marks and pulses the hinted
		        		 // square.
		        		 teacherAnimation.setAnimationListener(animationListener);
		        		 m_thinkingAnim_Teach.startAnimation(teacherAnimation);
		        		 // Holds isHintThinkingInProgress true until the flight ends, so a tap or
		        		 // key in the meantime clears the teacher.
		        		 m_tutorMoving = true;
    		   		}
    		   		else
    		   		{
    		   			// With no square to fly to, the teacher is cleared straight away.
    		   			clearTeacherAnim();        		    		                    		    		                    		    		                    		
    		   		}
   	    	    }
			}
			else
				stopTimer();
			
		    // Tutor hints redraw and mark only the source square. Other hints and AI moves animate
		    // the move; a hint animation is never played into the engine, because
		    // gameSpecificMakeMove skips hints.
		    if ( m_animateMoveType == ANIMATION_TYPE_HINT
		      && m_hintType == 1 )
		    {
				refreshBoardState(false);    	   
		    	loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
		    		
		    }
		    else
			    setupMoveAnim();
		    result = true;
		}
		else
			result = false;
	    
	    return result;
	}

	
	// gui thread pass

	void invalidateThisView()
	{
		invalidate();
	}
	
	
	/**
	 * Big-endian split: 300 gives {0, 0, 1, 44}.
	 */
	public static final byte[] intToByteArray(int value) 
	{
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}

	/**
	 * The inverse of intToByteArray. b[0] keeps its sign as the top byte and the others are
	 * masked: {0, 0, 1, 44} gives 300, and four bytes of -1 give -1.
	 */
	public static final int byteArrayToInt(byte[] b) 
	{
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);
	}

	
	/**
	 * Saving is allowed only in normal access mode.
	 */
	public boolean IsGameSavableNow()
	{
		return (      			   
			      viewAccessMode == 0 );
	}   
                                                                                                						
    /**
     * Saves the state of the chess game.
     *
     * @param aOutputStream stream the game is written to
     * @return true if saving was successful
     */
	public boolean SaveCurrentGame(FileOutputStream aOutputStream)
	{ // pack up moves etc
		
		// Writes one version byte, then 14 big-endian ints: both player types, strength, style,
		// type, target score, handicap, both game timers, both move timers, completion code, time
		// into move and move count. That is 57 bytes, followed by the move buffer when there are
		// moves. RestoreSavedGame reads them back in the same order.
		boolean success = true;
		
		try
		{  
			int currentMovesInHistory,
				tempHangover,
				i;  
						
	    	// write(int) keeps the low 8 bits, here the version 3.
	    	aOutputStream.write( SAVE_VERSION_NUMBER_GAME ); // version #
	    	
	    	// time elapsed in the current move
	    	tempHangover = (int)mTimeIntoMove;
	    	
	    	// tempHangover is the time already spent on the current move, restored later as
	    	// m_gameElapsedTimeHangover.
	    	aOutputStream.write( intToByteArray(m_playerType[0]) );                	
	    	aOutputStream.write( intToByteArray(m_playerType[1]) );
	    	aOutputStream.write( intToByteArray(m_AIStrength) );
	    	aOutputStream.write( intToByteArray(m_AIStyle) );
	    	aOutputStream.write( intToByteArray(m_AIType) );
	    	aOutputStream.write( intToByteArray(m_targetScore) );
	    	aOutputStream.write( intToByteArray(m_handicap) );
	    	aOutputStream.write( intToByteArray(m_gameTimers[0]) );
	    	aOutputStream.write( intToByteArray(m_gameTimers[1]) );
	    	aOutputStream.write( intToByteArray(m_moveTimers[0]) );
	    	aOutputStream.write( intToByteArray(m_moveTimers[1]) );		    	
	    	aOutputStream.write( intToByteArray(m_gameCompleted) );
	    	aOutputStream.write( intToByteArray(tempHangover) ); 
	    	
	    	// Only moves up to the current position are written; moves ahead of it in review or
	    	// after undo are not saved.
	    	currentMovesInHistory = eng_getCurrentMoveInHistory();
	    	aOutputStream.write( intToByteArray(currentMovesInHistory) );
	    	
	    	i=0;
	    	while ( i < currentMovesInHistory )
	    	{		    		
	    		// Ten bytes per move: slots 0 to 5 take one byte each, slot 6 two bytes low then
	    		// high, and slots 7 and 8 one byte each.
	    		mMoveData = eng_getMoveFromHistory(i);
	    		mMoveHistory[i*10   ] = (byte)mMoveData[0];
	    		mMoveHistory[i*10 +1] = (byte)mMoveData[1];
	    		mMoveHistory[i*10 +2] = (byte)mMoveData[2];
	    		mMoveHistory[i*10 +3] = (byte)mMoveData[3];
	    		mMoveHistory[i*10 +4] = (byte)mMoveData[4];
	    		mMoveHistory[i*10 +5] = (byte)mMoveData[5];
	    		mMoveHistory[i*10 +6] = (byte)mMoveData[6];
	    		// Slot 6 keeps 16 bits: 300 is stored as 44 then 1.
	    		mMoveHistory[i*10 +7] = (byte)(mMoveData[6]>>8);
	    		mMoveHistory[i*10 +8] = (byte)mMoveData[7];
	    		mMoveHistory[i*10 +9] = (byte)mMoveData[8];
	    		i++;
			}
	    	// The whole 12000-byte buffer is written, so the file size does not depend on the move
	    	// count; RestoreSavedGame reads back the same amount.
	    	if ( eng_getCurrentMoveInHistory() > 0 )
	    		aOutputStream.write(mMoveHistory);
		}
		catch (IOException e) 
		{
			success = false;
			e.printStackTrace();
		}
		
		return success;
	}
	
    /**
     * Restores the state of the chess game from a saved stream.
     *
     * @param aInputStream stream the game is read from
     * @return true if restoring the state was successful
     */
    public boolean RestoreSavedGame(FileInputStream aInputStream)
    {
        // Reads the SaveCurrentGame layout, checks it, starts a new game with the loaded settings
        // and replays each stored move through eng_playUserMove. Returns false for a newer
        // version, bad player types or move count, or a refused move; fields read before such a
        // return keep their loaded values.
        boolean success;

                    try 
                    {
                    	byte[] intBytes = new byte[4], 
                   			   versionByte = new byte[1];
                         				                
                        // The version is read as a signed byte.
                        aInputStream.read(versionByte); // version
                        int load_version = versionByte[0];                        
                        // Files from a newer save version are refused.
                        if ( load_version > SAVE_VERSION_NUMBER_GAME ) // save from a newer version
                        {                       	
                        	assert(false);
                        	return false;
                        }
                        
                        aInputStream.read(intBytes);
                        m_playerType[0] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_playerType[1] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_AIStrength = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_AIStyle = byteArrayToInt(intBytes);
                        // Files of version 2 or lower have no AI-type field, so the type defaults
                        // to 0.
                        if ( load_version > 2 )
	                    {
	                        aInputStream.read(intBytes);
	                        m_AIType = byteArrayToInt(intBytes);
	                    }
                        else
                        	m_AIType = 0;
                        
                        aInputStream.read(intBytes);
                        m_targetScore = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_handicap = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_gameTimers[0] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_gameTimers[1] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_moveTimers[0] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_moveTimers[1] = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        m_gameCompleted = byteArrayToInt(intBytes);
                        aInputStream.read(intBytes);
                        int savedTimeIntoMove = byteArrayToInt(intBytes);                        
                        aInputStream.read(intBytes);
                        int moveCount = byteArrayToInt(intBytes);
                          
                        // Player types must be 0 or 1, and the move count 0 to 1200, the number of
                        // 10-byte entries the buffer holds.
                        if ( m_playerType[0] < 0 
                          || m_playerType[1] < 0 
                          || m_playerType[0] > 1 
                          || m_playerType[1] > 1 
                          || moveCount < 0 
                          || moveCount > mMoveHistory.length/10 )
                        {                        	
                        	return false;
                        }
                        
                    	// The whole buffer is read, matching SaveCurrentGame, which writes all
                    	// 12000 bytes whenever there are moves.
                    	if ( moveCount > 0 ) // only load moves if we have some!
                    		aInputStream.read(mMoveHistory);	
                    	int i, lowByte, highByte;                        	
                    	// start a new game, then replay the saved moves one by one
                    	setUpNewGame();
                    	i = 0; 
                    	while ( i < moveCount )
                    	{
                    		// Slots 0 to 5 and 7 to 8 are sign-extended bytes, unlike slot 6
                    		// below.
                    		mMoveData[0] = mMoveHistory[i*10+0];
                    		mMoveData[1] = mMoveHistory[i*10+1];
                    		mMoveData[2] = mMoveHistory[i*10+2];
                    		mMoveData[3] = mMoveHistory[i*10+3];
                    		mMoveData[4] = mMoveHistory[i*10+4];
                    		mMoveData[5] = mMoveHistory[i*10+5];
                    		
                    		// Slot 6 is rebuilt unsigned: the bytes 44 and 1 give 44 + 256 = 300,
                    		// and a stored -56 low byte counts as 200.
                    		lowByte = mMoveHistory[i*10+6];
                    		if ( lowByte < 0 )
                    			lowByte += 256;
                    		highByte = mMoveHistory[i*10+7];
                    		if ( highByte < 0 )
                    			highByte += 256;
                    		mMoveData[6] = lowByte + (highByte<<8);
                    		mMoveData[7] = mMoveHistory[i*10+8];
                    		mMoveData[8] = mMoveHistory[i*10+9];
                        		
                    		// rearrange into the layout eng_playUserMove expects
                    		mMoveData[2] = mMoveData[3];
                    		// With the line above, this gives the same layout playAIMove builds:
                    		// slot 2 takes slot 3, slot 3 the stored time and slot 4 slot 8.
                    		mMoveData[3] = mMoveData[6];
                    		mMoveData[4] = mMoveData[8];
                    		// A refused move ends the restore, with the engine left after the
                    		// moves already replayed.
                    		if ( !eng_playUserMove(
                    				 mMoveData ))
                    		{ 
                    			return false;
                    		}                        	
                    		i++;
                    	}                        	
                    	// Game state must be read after the replay so a saved finished game loads
                    	// as finished.
                    	m_gameTestGameState = eng_testGameState();
                                              
			            // Time already spent is restored only on a human turn; an AI turn starts
			            // its move clock from zero.
			            if ( !isAIMove() )
						{
			            	m_gameElapsedTimeHangover = savedTimeIntoMove;
							mTimeIntoMove = m_gameElapsedTimeHangover;
						}
			            mPieceSelected = false;
			            if (    isHumanPieceMove()
			    		     && m_showThreats )
			    			eng_processThreatenedPieces();
			            
						success = true;
                    }
                    catch (IOException e) 
                    {
                        success = false;
                        e.printStackTrace();
                    }
                    return success;

    }  	    

	
// standard activity overrides for handling keyboard events

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		// Keys are handled only in normal access mode, during a live game, on an unlocked and
		// active board. In every other case they are consumed and ignored. Within play, a key
		// stops any hint search as a tap does; arrows move the selector, centre works like a tap,
		// and other keys go to the base class.
		boolean result = true;
		
		if (    viewAccessMode == 0
		     && msg.getAction() == KeyEvent.ACTION_DOWN
		     && !isGameOver() 
			 && !m_boardLocked
			 && !m_inactiveBoard )
		{
			// abandon search
			if ( isHintThinkingInProgress() )
			{
				// As with taps, a long (type 2) hint keeps its best move so far as the hint before
				// the search is abandoned.
				if (   isHintThinkingInProgress()
		    		   && m_hintType == 2
		    		   && mMidThinkMove_Prev != null )
				{ // show best move as hint
					m_hintSquare1 = mMidThinkMove[0];
					m_hintSquare2 = mMidThinkMove[1];
				}
								
				abandonAISearch(); 
			}
			clearTeacherAnim();
			
			switch (keyCode) 
            {
				case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                	int direction;
                	
                	direction = keyCode;
                	// The unflipped id table runs from 98 in the top-left down to 21, so on screen
                	// right lowers the column and up raises the row; swapping the arrows keeps
                	// screen directions true.
                	if ( !m_flippedBoard ) // unflipped board reverses the directions
                	{
                    	if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
                    		direction = KeyEvent.KEYCODE_DPAD_RIGHT;
                    	else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
                    		direction = KeyEvent.KEYCODE_DPAD_LEFT;
                    	else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
                    		direction = KeyEvent.KEYCODE_DPAD_DOWN;
                    	else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
                    		direction = KeyEvent.KEYCODE_DPAD_UP;
                	}

                	// At the board edge the break falls through to super.onKeyDown instead of
                	// moving.
                	if ( direction == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
        	    		if (m_selectorX > 1)
        	    			m_selectorX--;
        	    		else
        	    			break;
        	    		
        	    		refreshBoardState(false);    			
        	    		return result;
                    }
                	else if ( direction == KeyEvent.KEYCODE_DPAD_RIGHT)
            		{
            			if (m_selectorX < 8)
        	    			m_selectorX++;
        	    		else
        	    			break;
            			refreshBoardState(false);        			
            			return result;
            		}        		      
                	else if ( direction == KeyEvent.KEYCODE_DPAD_UP)
            		{    
            			if (m_selectorY > 1)
        	    			m_selectorY--;
        	    		else
        	    			break;
            			
            			refreshBoardState(false);    			
            			return result;
	   	        	}
        	    else if ( direction == KeyEvent.KEYCODE_DPAD_DOWN)
        		{   
        			if (m_selectorY < 8)
    	    			m_selectorY++;
    	    		else
    	    			break;
        			
        			refreshBoardState(false);
        			return result;
        		}  
                    
                break;
                    	
       		 	case KeyEvent.KEYCODE_DPAD_CENTER:
						// Same mapping as the drawn selector: X 8 and Y 8 give square 98.
						int selectedSquareID = m_selectorX + (m_selectorY+1)*10;
						if ( mHighlightedID != -1 ) // already have pc selected
						{
							if ( mHighlightedID == selectedSquareID )					
							{  // we already had pc selected - cancel now								
								mHighlightedID = -1;
					            // clear and restore from current board state
				        		refreshBoardState(false);
				        		return result;
							}								
		    	    		// Uses m_currentLegalMoveCount from the latest refreshBoardState
		    	    		// rather than regenerating the list as taps do.
		    	    		for ( int i=0; 
									  i<m_currentLegalMoveCount; 
									  i++ )
					 		{	// see if on legal piece to act on, if so fire off animation, then
					 			// store move when anim is complete
					 			m_animateMoveInfo = eng_getMoveData(i);
					 				
								if (   m_animateMoveInfo[0] == mHighlightedID
									 && m_animateMoveInfo[1] == selectedSquareID)
					 			{	// found valid target!
					 					
					 				boolean promoteMove = false;
					 					
					 				if ( m_animateMoveInfo[2] != m_animateMoveInfo[3] ) // src and dest piece...
					 				{
					 					// promotion necessary
					 					promoteMove = true;
					 				}
					 					
					 				m_animateMoveType = ANIMATION_TYPE_STANDARD;
					 				mHighlightedID = -1;
						        	
						        	m_animateMoveInfo[3] = ((int)mTimeIntoMove+999)/1000;
						        	if ( m_animateMoveInfo[3]<1 )
						        		m_animateMoveInfo[3]=1;
					        	        			        	       		
						        	if ( !promoteMove )
						        	{
						        		stopTimer();
						        		setupMoveAnim(); // kick off the animation!
						        	}
						        	else
						        	{
						        		stopTimer();
						        		// ask user which piecetype
							        	mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REQUEST_PROMOTION)); // request user to choose!
						        	}
				    				return result;
					        	}
					 		}
			        	}
		    	    	// As with taps, the selector square becomes the selection if it is the
		    	    	// source of any legal move; otherwise the key goes to the base class.
		    	    	for ( int i=0; 
									  i<m_currentLegalMoveCount; 
									  i++ )
					 		{
					 			m_animateMoveInfo = eng_getMoveData(i);
								if ( m_animateMoveInfo[0] == selectedSquareID )
								{	// passed legal test - add to selection
									mHighlightedID = selectedSquareID;
						            // clear and restore from current board state
					        		refreshBoardState(false);
					        		return result;
					 			}
							}
                }              
			return super.onKeyDown(keyCode, msg);
		}
	    // Keys outside live play are consumed here without reaching the base class.
	    return result;
	}
		
	public void setTextView(TextView newView)
	{
		
	}

	/**
	 * After an animation the board is rebuilt from engine state.
	 */
	@Override
	public void postAnimationRefreshBoardState(boolean aDuringDrag)
	{
		refreshBoardState(aDuringDrag);
	}
    
	/**
	 * After the grid is laid out again, the teacher view is resized to four squares each way,
	 * using square 55's size.
	 */
	@Override
	public void postRefreshGridPositionsSpecific(int aWidth, int aHeight)
	{
		if ( m_thinkingAnim_Teach != null )
    	{
			GridSquareBase sq;				
	   		sq = getSquare(55);
	   		int squareSize = sq.sizeX;
	
			m_thinkingAnim_Teach.setLayoutParams(new FrameLayout.LayoutParams(4*squareSize,4*squareSize,Gravity.CENTER));	
		}			
	}
	
	/**
	 * The focus flag controls whether refreshBoardState draws the d-pad selector.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		mHasFocus = gainFocus;
		invalidate();
		// The board is redrawn only when a grid exists and play is live, so the selector shows or
		// hides.
		if (     gridDefinition != null
			  && viewAccessMode == 0
			  && !isBoardLocked() )
		{
			// repaint with/without selections
			refreshBoardState(false);			
		}
	}
	
	/**
	 * These flags turn on highlight drawing in onDraw, including during animation, for every
	 * square, without dimming.
	 */
	public boolean getRenderHighlights()
	{
		return true;
	}

	public boolean getRenderHighlightsOnAnim()
	{
		return true;
	}

	public boolean getRenderHighlightsAlways()
	{
		return true;
	}
	
	public boolean getIgnoreSelectedPieceForHighlights()
	{
		return true;
	}


	/**
	 * Rebuilds every square's images from engine state. In order it draws the background, piece
	 * images with rotation, threat, hint and last-move marks, coordinates, capture trays, check or
	 * winner icons, the turn indicator, the selected piece's legal targets, clocks, the undo
	 * button and the selector, then invalidates.
	 */
	@Override
	public void refreshBoardState(boolean aDuringDrag)
	{
        int currentPlayer;
		
		// remove all existing images
		clearGridSquareTempData();

        // board background
        
		if ( m_boardType == 0 )
        	loadBackgroundImage(R.drawable.board_alt);
        else if ( m_boardType == 1 )
        	loadBackgroundImage(R.drawable.board);
        else if ( m_boardType == 2 )
		    loadBackgroundImage(R.drawable.board_bw);
		else if ( m_boardType == 3 )
			loadBackgroundImage(R.drawable.board_04);
	    else if ( m_boardType == 4 )
		    loadBackgroundImage(R.drawable.board_05);
	    else if ( m_boardType == 5 )
		   loadBackgroundImage(R.drawable.board_06);
	    else if ( m_boardType == 6 )
		   loadBackgroundImage(R.drawable.board_07);
		else 
		   loadBackgroundImage(R.drawable.board_08);
      		    
        // The legal-move list is regenerated on every refresh, and onKeyDown relies on that count.
        currentPlayer = eng_getCurrentPlayer();
          
        // pre-generate our legal moves...                
        m_currentLegalMoveCount = eng_generateLegalMoves();

        mLastMoveSquare1 = -1;
        mLastMoveSquare2 = -1;
        // The last move is marked only outside demos and only with aids on or on an inactive
        // board.
        int lastMoveIndex = eng_getCurrentMoveInHistory()-1;
        if ( lastMoveIndex>=0
        	&& !isDemo()
        	&& (m_showAids || m_inactiveBoard ) )
        {
        	int[] moveData = eng_getMoveFromHistory(lastMoveIndex);
        	mLastMoveSquare1 = moveData[0];
            mLastMoveSquare2 = moveData[1];     	    	
        }      

        int pieceType;
        
        int[] drawResourceArray;
        GridSquareBase tempSquare;

		// m_pieceType must be 0..4 to index pieceArray.
		drawResourceArray = pieceArray[m_pieceType];
    			
		// Covers only the 64 board squares, columns 1..8 and rows 2..9, skipping the -1 margin
		// cells.
		for (int i=1; i<=8; i++)
  		{
   			for (int j=2; j<=9; j++)
   			{
   				int squareID = j*10+i;
   				pieceType = eng_getPieceOnBoard(squareID);  
   				
   				if ( pieceType != KEmpty )
   				{
   					// The piece code is both the image index and the floater type id.
   					tempSquare = loadFloaterImage(squareID, drawResourceArray[pieceType], (short)pieceType, Bitmap.Config.ARGB_8888);
		       		if ( tempSquare != null )
		       		{	// only rotate pieces in a 2P game
		       			// Rotation is reset on every refresh, so changing the flip mode takes
		       			// effect at the next redraw; only two-player games turn pieces.
		       			tempSquare.floaterRotation_Fixed = 0.0f;
		       			if ( isTwoPlayerGame() )
		       			{
		       				if (    currentPlayer == 1
		       					 && m_flippedPiecesMode == 3 )
		       					tempSquare.floaterRotation_Fixed = 180.0f;
		       				else if ( pieceType%2 == 1 // black piece
		       					&&   m_flippedPiecesMode == 2 )
		       					tempSquare.floaterRotation_Fixed = 180.0f;	
		       			}
		       		}
   				}
                 
                // show threats
               	if (    m_showThreats
                	&&  isHumanPieceMove() )
               	{
                	// Reads data prepared by eng_processThreatenedPieces, which runs after moves,
                	// undo and restore.
                	if ( eng_getThreatenedPiece(squareID)>0 )
                		loadHighlightImage(squareID, R.drawable.highlight_attack);
               	}
                
                // tutor hints (type 1) only mark the square of the piece to move
                if (     squareID == m_hintSquare1
                	||   ( squareID == m_hintSquare2 && m_hintType != 1 ) )
                loadBaseImage(squareID, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
                else 
                if (    squareID == mLastMoveSquare1
                	 || squareID == mLastMoveSquare2 )
                {
                	if ( m_inactiveBoard )
                		loadBaseImage(squareID, R.drawable.highlight_last_move, Bitmap.Config.ARGB_4444);
                	else
                		loadBaseImage(squareID, R.drawable.highlight_last_move,Bitmap.Config.ARGB_4444);
	    	    }
                
	            // Rank numbers go in one column and file letters in one row, and their corner gets
	            // a combined image. Unflipped, these are column 8 and row 9, which basicBoardIDs
	            // places at the left and top; flipped, column 1 and row 2.
	            if ( m_coords // set by prefs, true if coords enabled
                	&& !isDemo() )
                {
                	int numberColumn = 8,
                		 letterRow = 9,
                		 cornerImage;
                	
                	cornerImage = R.drawable.coords_a8;
            	
                	if ( m_flippedBoard )
                	{
                		numberColumn = 1;      
                		letterRow = 2;                     		
                		cornerImage = R.drawable.coords_h1;
                	}
                	
                	if (i == numberColumn && j == letterRow)
        		    	loadOverlayImage(squareID, cornerImage, Bitmap.Config.ARGB_4444); // corner square
        		    else if ( i == numberColumn ) // rank numbers
        		    {
        		    	// Grid row j is rank j-1: row 2 shows "1".
        		    	loadOverlayImage(squareID, coords_Number[j-2], Bitmap.Config.ARGB_4444);
        		    }	        		    	        		    	
        		    else if ( j ==letterRow ) // file letters
			        {
			        	// Column i shows letter 8-i: column 8 shows "a" and column 1 shows "h".
			        	loadOverlayImage(squareID, coords_Letter[(8-i)], Bitmap.Config.ARGB_4444);
			        }
                }
  		}			
    	}
		
		// render beaten pieces
		
        if ( m_takenArray1 != null
         	&& m_takenArray2 != null )
        {
        	// Both trays need at least 15 slots; all are cleared before refilling.
        	for (int i=0;i<15;i++)
        	{
        		m_takenArray1[i].setImageDrawable(null);
        		m_takenArray2[i].setImageDrawable(null);
        	}
         	int counter = 0;
         	// first do white pieces
         	
         	for (int i=0;i<6;i++)
        	{
         		// White captures (even codes) fill m_takenArray2, grouped by kind in code order
         		// from pawns to kings.
         		for (int j=0;j<eng_getPiecesCaptured(i*2);j++)
         		{
         			m_takenArray2[counter].setImageResource(drawResourceArray[i*2]);
         			counter++;
        		}
        	}
         		
       		counter = 0;
      	// then black pieces
         	
         	for (int i=0;i<6;i++)
        	{
        		// Black captures (odd codes) fill m_takenArray1 the same way.
        		for (int j=0;j<eng_getPiecesCaptured(i*2+1);j++)
        		{
        			m_takenArray1[counter].setImageResource(drawResourceArray[i*2+1]);
         			counter++;
        		}
        	}                        
        }
         	
       	// winner / check indicators

       	if ( m_check1 != null
       		  && m_check2 != null )
       	{
        	m_check1.setVisibility(View.INVISIBLE);
        	m_check2.setVisibility(View.INVISIBLE);
        	
        	// After the game a winner icon shows for a decisive result and neither shows for a
        	// draw; during play the check icon marks the side to move.
        	if ( isGameOver() )
        	{  
        		int winner = getWinner();
        		if ( winner==0 )	
        		{
        			m_check1.setImageResource(R.drawable.winner);
        			m_check1.setVisibility(View.VISIBLE);
				}
        		else if ( winner==1 )
        		{
        			m_check2.setImageResource(R.drawable.winner);
        			m_check2.setVisibility(View.VISIBLE);
				}
        	}
        	else
        	{
		    	if ( eng_getInCheck() )
		    	{ 
		    		if ( currentPlayer==0 )	
		    		{
		    			m_check1.setImageResource(R.drawable.check);
		    			m_check1.setVisibility(View.VISIBLE);
		    	   	}	
		    		else
	    			{
	           			m_check2.setImageResource(R.drawable.check);
	    				m_check2.setVisibility(View.VISIBLE);
	       			}
		    	}
        	}
       	}
		
        // move indicators for BOTH players
        if ( m_info1 != null
          && m_info2 != null )
        {
			// The overlay goes on the panel of the side not to move: with player 0 to move,
			// m_info2 gets it and m_info1 is cleared.
			if ( currentPlayer == 0 )
			{
				m_info1.setBackgroundDrawable(null);
				m_info2.setBackgroundResource(R.drawable.player_info_overlay);
			}
			else
			{
				m_info2.setBackgroundDrawable(null);
				m_info1.setBackgroundResource(R.drawable.player_info_overlay);
			}			
		}
        
        // if a pc has been selected, we should also highlight legal moves
        if ( viewAccessMode == 0
          && !aDuringDrag
		  && !isBoardLocked() 
          && !isAIMove()
          && mHighlightedID != -1 )
        {
        	// Skipped when aDuringDrag is set, as in setupMoveAnim's pre-animation render, because
        	// this call clears all dragging and animation state.
        	setupLegalSquaresAnim();
        }

 		// update timers 
        updateTimerText(true);

 		if ( m_undoButton != null )
 		{ 
 		  // Undo shows and is enabled only in normal access mode, with history and without the
 		  // hide option.
 		  boolean mayUndo = (    viewAccessMode == 0
 				        	  && eng_getCurrentMoveInHistory() > 0
 				        	  && !m_hideUndo );
 		   m_undoButton.setVisibility(mayUndo?View.VISIBLE:View.INVISIBLE);
 		   m_undoButton.setEnabled(mayUndo);
 		}
 		
 		// The selector is drawn only while the view has focus and the game is live.
 		if ( mHasFocus
	        && !isGameOver() )
        {
         	// d-pad selector
         	loadBaseImage(m_selectorX + (m_selectorY+1)*10,
        				R.drawable.highlight_dpad_light, Bitmap.Config.ARGB_4444);
        }  
        
        // A single invalidate after all layers have changed; onDraw repaints whatever falls within
        // the clip.
        invalidate();        
	}
	
	/**
	 * Paints in layers over the base drawing. It marks squares inside the clip, then draws the
	 * backgrounds. Still squares follow: highlight, base, piece and extra image. Then come
	 * animated squares' highlights and bases, animated pieces with rotation and scale, and
	 * overlays. The foreground goes last.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
			
		// Nothing is painted before initView and defineGrid have run.
		if ( mViewInitialised
		  && gridDefinition != null )
		{
			boolean doRotate,
					renderHighlights_Local,
					renderHighlightsOnAnim_Local,
					renderHighlightsAlways_Local,
					ignoreSelectedPieceForHighlights_Local;
						                       			
			renderHighlights_Local = getRenderHighlights();
			renderHighlightsOnAnim_Local = getRenderHighlightsOnAnim() && renderHighlights_Local;
			renderHighlightsAlways_Local = getRenderHighlightsAlways();
			ignoreSelectedPieceForHighlights_Local = getIgnoreSelectedPieceForHighlights();
			
			GridSquareBase tempSquare;  
			 
			final Rect rectMaster = canvas.getClipBounds();

       		final Rect rectTemp = new Rect();
			
			mPaint.setAlpha(255);
					
			// mark every square inside the clip area for rendering
			for ( int i=0;
				  i<importantSquares.length;
				  i++ )
			{
				tempSquare = importantSquares[i];
		    						
				rectTemp.set(tempSquare.posX,
							 tempSquare.posY,
							 tempSquare.posX+tempSquare.sizeX,
							 tempSquare.posY+tempSquare.sizeY);
					
				// Only squares meeting the clip are drawn; the flag is cleared again in the last
				// pass.
				if ( Rect.intersects(rectMaster, rectTemp) )
				{				
					tempSquare.needsRendering = true;					       
				}
			}

			
	       	if ( mBitmapBackground != null )
        	{
				// When turned 90 degrees, the last grid row's first cell gives the background
				// origin instead of the first cell.
				if ( mRotate90Degrees )
					canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
				else
					canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);

        	}
			
			
	       	if ( mBitmapBackground2 != null )
        	{
				if ( mRotate90Degrees )
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY, mPaint);
				else
					canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);

        	}
	       	
	       	// static squares - highlight, base, then floater
			for (int i=0; i<importantSquares.length; i++)
			{
				// For still pieces the turned canvas is set up before the highlight, so highlight
				// and piece turn together.
				if ( (importantSquares[i].floaterImageID >=0 )
				   && !importantSquares[i].beingAnimated
				   && !importantSquares[i].forceRenderLast
				   && importantSquares[i].needsRendering)
				{
					// The save is matched by the restore in the third block below, which tests the
					// same conditions on the same square.
					if (    importantSquares[i].floaterRotation_Fixed != 0.0f		        						
			        	)
					{
				        canvas.save();
				        canvas.rotate (
									importantSquares[i].floaterRotation_Fixed,
									importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].sizeX / 2,
									importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].sizeY / 2);
					}
					
					if ( renderHighlights_Local 
					  && (importantSquares[i].highlightImageID >=0)
					  && (importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways_Local ))
					{
						
						// getIgnoreSelectedPieceForHighlights returns true here, so highlights
						// draw at full alpha.
						if ( !mPieceSelected
						   && !ignoreSelectedPieceForHighlights_Local)
							mPaint.setAlpha(128);
						else
							mPaint.setAlpha(255);
						canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
					}
				}
				
				// Base images go between highlight and piece, so marks sit under the piece.
				if ( (importantSquares[i].baseImageID >=0)					 
				   && importantSquares[i].needsRendering
				   && !importantSquares[i].beingAnimated )
				{
					mPaint.setAlpha(importantSquares[i].baseAlpha);
								
					canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
				}
			
				if (    (importantSquares[i].floaterImageID >=0 )
						&& !importantSquares[i].beingAnimated
						&&  !importantSquares[i].forceRenderLast
						&& importantSquares[i].needsRendering)
				{
					mPaint.setAlpha(importantSquares[i].floaterAlpha);								
					canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);						
					
					if (   importantSquares[i].extraImageID >= 0)
					{    
						// A failure drawing the extra image is caught, and drawing goes on.
						try
						{
							mPaint.setAlpha(importantSquares[i].extraAlpha);    								
							canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX
										  + importantSquares[i].extraShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY
												+ importantSquares[i].extraShiftY , mPaint);	
						} catch (Throwable t)
						{
						}
					}
					if (    importantSquares[i].floaterRotation_Fixed != 0.0f )
			        {
			        	canvas.restore();		    
			        }					 
				}			
			}
			
	        for (int i=0; i<importantSquares.length; i++)
	        { // animated squares - highlight and base first
		    		
		    	// Highlights of animated pieces are drawn here, only when the base animation type
		    	// is 2, so they stay under the moving piece drawn in the next loop.
		    	if ( (importantSquares[i].floaterImageID >=0 )
					   && ( importantSquares[i].beingAnimated
					   || importantSquares[i].forceRenderLast )
		    	   && m_animationType == 2 
		    	   && renderHighlightsOnAnim_Local
		    	   && importantSquares[i].highlightImageID >= 0
		    	   && (	importantSquares[i].floaterTypeID == mHighlightedID || renderHighlightsAlways_Local ) )		    	       
		        {           
					// draw the highlight BEFORE the main floaterimage
					if ( !mPieceSelected 
					   && !ignoreSelectedPieceForHighlights_Local)
						mPaint.setAlpha(128);
					else
						mPaint.setAlpha(255);
					
					canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
		    	}
		        
				// Base images of animated squares are drawn in this loop too, before any animated
				// piece.
				if ( (importantSquares[i].baseImageID >=0)
					 && importantSquares[i].needsRendering						
					 && importantSquares[i].beingAnimated )
				{  
					mPaint.setAlpha(importantSquares[i].baseAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
				}
	        }    		   
		    	
			for (int i=0; i<importantSquares.length; i++)
			{ // animated floaters on top, then overlays
				if ( (importantSquares[i].floaterImageID >=0 )
						 && ( importantSquares[i].beingAnimated
						 || importantSquares[i].forceRenderLast ) )
				{
					// Rotation and scale are both centred on the square's centre plus its floater
					// shift.
					doRotate = (    importantSquares[i].floaterRotation != 0.0f
							|| importantSquares[i].scaleX != 1.0f			        						
							|| importantSquares[i].scaleY != 1.0f );
							
					if ( doRotate )
					{
					    canvas.save();
					        
					    if (    importantSquares[i].floaterRotation != 0.0f	)
					    {
					    	canvas.rotate (
										importantSquares[i].floaterRotation,
										importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].sizeX / 2,
										importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].sizeY / 2);
					    }	
					    					    
						if ( importantSquares[i].scaleX != 1.0f
						  || importantSquares[i].scaleY != 1.0f )
							canvas.scale(importantSquares[i].scaleX, importantSquares[i].scaleY,
								importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].sizeX / 2,
								importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].sizeY / 2);
					}
						
					mPaint.setAlpha(importantSquares[i].floaterAlpha);								
					canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
										        									        	    
					if (   importantSquares[i].extraImageID >= 0)
					{    
						try
						{
							mPaint.setAlpha(importantSquares[i].extraAlpha);    								
							canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX
										  + importantSquares[i].extraShiftX, importantSquares[i].posY + importantSquares[i].floaterShiftY
												+ importantSquares[i].extraShiftY , mPaint);	
						} catch (Throwable t)
						{
						}
						// Alpha goes back to full so the next square is not drawn faded.
						mPaint.setAlpha(255);
					}
					
					if  (      doRotate )
			        {
			            // Restore the unrotated, unscaled canvas
			            canvas.restore();		    
			        }	
			    }
					 
				// Overlays such as coordinates are drawn after every piece up to this square.
				if ( (importantSquares[i].overlayImageID >=0 )					 
				   && importantSquares[i].needsRendering)				
				{
					mPaint.setAlpha(importantSquares[i].overlayAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[i].overlayImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
				}
				// Cleared so the next draw repaints only the squares its own clip touches.
				importantSquares[i].needsRendering = false;				
			}
						
			// The foreground goes over everything, from the same origin as the background.
			if ( mBitmapForeground != null )
		    {	
		    	mPaint.setAlpha(255);
		    	if ( mRotate90Degrees )
		    		canvas.drawBitmap(mBitmapForeground,  gridDefinition[gridDefinition.length-1][0].posX, gridDefinition[gridDefinition.length-1][0].posY,mPaint);
		    	else						
		    		canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY,mPaint);

			}  					
		}
	}

	/**
	native engine interface
	*/
	public native void eng_playAIMove();

	/**
	 * A search is begun with a strength, style and type, then driven by
	 * eng_generateAIMove_Continue until it returns true.
	 */
	public native boolean eng_generateAIMove_Start(int aStrength, int aStyle,int aIx);

	public native boolean eng_generateAIMove_Continue();

	/**
	 * Ends a running search. The timer task, undo, abandonAISearch and forceAIStop call it only
	 * while m_aiThinking is set.
	 */
	public native boolean eng_generateAIMove_Abandon();

	/**
	 * Returns the count of legal moves for the side to move, and eng_getMoveData reads entries
	 * from that list.
	 */
	public native int eng_generateLegalMoves();

	/**
	 * Index 0 up to the legal-move count reads that move; -1 reads the search's best move, which
	 * can be null mid-search.
	 */
	public native int[] eng_getMoveData(int aIx);

	public native int eng_getCurrentMoveInHistory();

	public native int eng_getTotalMovesInHistory();

	public native void eng_jumpToGivenMove(int aMoveNumber);
	   
	public native void eng_rewindSingleMove();
	public native boolean eng_isMoveLegal(int[] aMove);

	public native int[] eng_getIsMoveLegalModifiedMove();

	/**
	 * A history entry as an int array: SaveCurrentGame stores slots 0 to 8, and the clocks read
	 * slot 6 as seconds.
	 */
	public native int[] eng_getMoveFromHistory(int aMoveCount);

	public native boolean eng_initNewGame(int aStartTime,          
									   int aHandicap,
									   int aGameTimer1,
									   int aGameTimer2,
									   int aMoveTimer1,
									   int aMoveTimer2);

	/**
	 * Returns false when the engine refuses the move; RestoreSavedGame stops on that.
	 */
	public native boolean eng_playUserMove(int[] aMove);

	public native int eng_getCurrentPlayer();

	/**
	 * Takes an engine square id (row*10+column) and returns a piece code or KEmpty.
	 */
	public native int eng_getPieceOnBoard(int aPc);

	public native int eng_getPiecesCaptured(int aPc);

	/**
	 * Milliseconds left for the given colour; callers round up to seconds.
	 */
	public native int eng_getTimeRemaining(int aCol);

	public native int eng_getTimerMode(int aCol);

	/**
	 * Tells the engine how many milliseconds the given colour has spent on the move; the timer
	 * task sets it before eng_testTimerState.
	 */
	public native int eng_setTimeIntoMove(int aCol, int aMillis);	

	public native boolean eng_getInCheck();

	/**
	 * Gives an EGame code for the board position, kept in m_gameTestGameState.
	 */
	public native int eng_testGameState();

	/**
	 * Gives the clock result, including the on-time wins the timer task reacts to.
	 */
	public native int eng_testTimerState();

	public native int eng_getGameStage();		

	/**
	 * Prepares the threat data that eng_getThreatenedPiece returns per square.
	 */
	public native int eng_processThreatenedPieces();	

	public native int eng_getThreatenedPiece(int aSquare);
	
	public native int eng_exportPGN(byte[] aEvent, byte[] aSite, byte[] aDate, byte[] aRound, byte[] aWhite, byte[] aBlack, byte[] aBuffer);	

	
    /************************************/
    /////////// ANIMATION HANDLING ......////        
    /************************************/

	Animation.AnimationListener animationListener = new Animation.AnimationListener() 
	{
	    // Runs when the teacher flight ends. The hinted source square is marked and pulsed by a
	    // looping alpha animation, its piece gets the usual fixed rotation back, and the activity
	    // is asked to refresh its action bar.
	    public void onAnimationEnd(Animation animation) 
	    {            	       	    	
	    	// teacher animation finished - highlight the hinted piece
	        m_tutorMoving = false;
			loadBaseImage(m_hintSquare1, R.drawable.highlight_hint, Bitmap.Config.ARGB_4444);
			setBeingAnimated_SquareID(m_hintSquare1);
			// Marked as animated first, so the pulse applies to the hint square.
			setupAnimation_Alpha(255,56,1,30,
	   				-1,10,
	   				true );
			
   			int tempPlayer = eng_getCurrentPlayer();   		
   		
   			int pieceType = eng_getPieceOnBoard(m_hintSquare1);
   		
   			// Rotation is reset, then set by the same rule refreshBoardState uses for fixed
   			// rotation, so the pulsing piece faces the same way.
   			getSquare(m_hintSquare1).floaterRotation = 0.0f;
   			
   			if ( isTwoPlayerGame() )
   			{
   				if (    tempPlayer == 1
   					 && m_flippedPiecesMode == 3 )
	    			getSquare(m_hintSquare1).floaterRotation = 180.0f;
	    		else if ( pieceType%2 == 1
	    				 && m_flippedPiecesMode == 2 )
	    			getSquare(m_hintSquare1).floaterRotation = 180.0f;
    		}
   			
   		    invalidateThisView();            	 

        	// Checked because cleanUpGridBaseView may already have dropped the handler when the
        	// animation ends.
        	if (mActivityHandler != null)
        		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHESS_REFRESH_ACTION_BAR));
	    }

	    public void onAnimationRepeat(Animation animation) 
	    {
	    }

	    public void onAnimationStart(Animation animation) 
	    {
	    }
	};
	
									   
}
