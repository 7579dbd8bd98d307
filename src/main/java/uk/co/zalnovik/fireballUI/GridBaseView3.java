package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A view over a grid of squares, each drawn from cached bitmaps. The game subclass fills the
 * squares in refreshBoardState and draws them in onDraw; this class lays the grid out, loads the
 * images, passes presses on and runs the move and fade animations.
 */
public abstract class GridBaseView3 extends View
{
	public Handler mActivityHandler;
	public Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public GridSquareBase[][] gridDefinition;
	// every square whose id is not -1
	public GridSquareBase[] importantSquares = new GridSquareBase[0];

	public Bitmap[] mBitmapArray;
	public Bitmap mBitmapBackground, mBitmapBackground2, mBitmapForeground;
	public boolean mRotate90Degrees = false;

	public boolean mViewInitialised = false;
	public boolean mKeepSelectionAfterPointerPress = false;
	public boolean mTouchBooleanOnConsume = true;
	public int mControlWidth, mControlHeight;
	public int viewAccessMode = 0;	// 0 play; the activity sets 1 while reviewing
	public int mHighlightedID = -1;
	public boolean mPieceSelected = false;
	public boolean mHasFocus = false;
	public int m_animationType = 0;	// 0 none, 1 move, 2 alpha

	// resource and pixel size of each mBitmapArray entry
	private int[] mBitmapRes, mBitmapW, mBitmapH;
	private int mBitmapCount, mBackgroundRes, mGridWidth, mGridHeight;
	private short[][] mEstateX, mEstateY;

	// animation state: one animation runs at a time, a step per post
	private final Handler mAnimHandler = new Handler(Looper.getMainLooper());
	private GridSquareBase mAnimSquare, mAnimTarget;
	private int mAnimStep, mAnimSteps, mAnimDelay, mAnimRepeats, mAnimStepMillis, mAlphaFrom, mAlphaTo;
	private float mRotFrom, mRotTo;
	private boolean mAnimLoop;

	private final Runnable mAnimStepTask = new Runnable()
	{
		public void run()
		{
			boolean finished = false;
			mAnimStep++;
			if ( m_animationType == 1 )
			{
				// slide the floater a step nearer the target square
				mAnimSquare.beingAnimated = true;
				mAnimSquare.floaterShiftX = (mAnimTarget.posX - mAnimSquare.posX) * mAnimStep / mAnimSteps;
				mAnimSquare.floaterShiftY = (mAnimTarget.posY - mAnimSquare.posY) * mAnimStep / mAnimSteps;
				mAnimSquare.floaterRotation = mRotFrom + (mRotTo - mRotFrom) * mAnimStep / mAnimSteps;
				finished = ( mAnimStep >= mAnimSteps );
			}
			else
			{
				// the delay comes only before the first run
				int intoRun = mAnimStep - mAnimDelay;
				if ( intoRun > 0 )
				{
					if ( mAnimSquare != null )
						mAnimSquare.floaterAlpha = mAlphaFrom + (mAlphaTo - mAlphaFrom) * intoRun / mAnimSteps;
					if ( intoRun >= mAnimSteps )
					{
						if ( mAnimRepeats == 0 )
							finished = true;
						else
						{
							// -1 repeats until cleared
							if ( mAnimRepeats > 0 )
								mAnimRepeats--;
							if ( mAnimLoop )
							{
								int temp = mAlphaFrom;
								mAlphaFrom = mAlphaTo;
								mAlphaTo = temp;
							}
							mAnimStep = mAnimDelay;
						}
					}
				}
			}
			invalidate();
			if ( finished )
				animationFinished();
			else
				mAnimHandler.postDelayed(this, mAnimStepMillis);
		}
	};

	public GridBaseView3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// for the game
	public abstract void refreshBoardState(boolean aDuringDrag);
	public abstract void postAnimationRefreshBoardState(boolean aDuringDrag);
	public abstract void postRefreshGridPositionsSpecific(int aWidth, int aHeight);
	public abstract void onSizeChangedSpecific(int w, int h);
	public abstract int getMaxBitmaps();
	public abstract void cleanUpGridBaseView();
	public abstract boolean selectPieceFromPointer(short aX, short aY);
	public abstract boolean gameSpecificMakeMove(boolean aDuringDrag);
	public abstract boolean gameSpecificGetNextAnimation();

	public void InitGridBaseView(Handler aActivityHandler)
	{
		mActivityHandler = aActivityHandler;
		clearAllBitmaps();
	}

	// aIDs holds a square id per cell (-1 margin); the estates give each cell's share of the
	// width (X) and height (Y)
	public void defineGrid(short[][] aIDs, short[][] aEstateX, short[][] aEstateY)
	{
		ArrayList<GridSquareBase> important = new ArrayList<GridSquareBase>();
		gridDefinition = new GridSquareBase[aIDs.length][aIDs[0].length];
		for (int r=0; r<aIDs.length; r++)
			for (int c=0; c<aIDs[r].length; c++)
			{
				GridSquareBase sq = new GridSquareBase();
				sq.id = aIDs[r][c];
				gridDefinition[r][c] = sq;
				if ( sq.id != -1 )
					important.add(sq);
			}
		importantSquares = important.toArray(new GridSquareBase[0]);
		mEstateX = aEstateX;
		mEstateY = aEstateY;
		clearGridSquareTempData();
		refreshGridPositions(mControlWidth, mControlHeight);
	}

	// fit the grid into the given size, keeping its proportions, centred
	public void refreshGridPositions(int aWidth, int aHeight)
	{
		int cols = gridDefinition[0].length,
			unitsW = 0,
			unitsH = 0;
		int[] colSum = new int[cols];
		for (int r=0; r<gridDefinition.length; r++)
		{
			int rowSum = 0;
			for (int c=0; c<cols; c++)
			{
				rowSum += mEstateX[r][c];
				colSum[c] += mEstateY[r][c];
				unitsH = Math.max(unitsH, colSum[c]);
			}
			unitsW = Math.max(unitsW, rowSum);
		}
		float scale = Math.min((float)aWidth/unitsW, (float)aHeight/unitsH);

		// sizes are rounded down per cell, so equal estates give equal squares and one bitmap
		mGridWidth = 0;
		mGridHeight = 0;
		Arrays.fill(colSum, 0);
		for (int r=0; r<gridDefinition.length; r++)
		{
			int rowSum = 0;
			for (int c=0; c<cols; c++)
			{
				GridSquareBase sq = gridDefinition[r][c];
				sq.sizeX = (int)(mEstateX[r][c]*scale);
				sq.sizeY = (int)(mEstateY[r][c]*scale);
				rowSum += sq.sizeX;
				colSum[c] += sq.sizeY;
				mGridHeight = Math.max(mGridHeight, colSum[c]);
			}
			mGridWidth = Math.max(mGridWidth, rowSum);
		}

		Arrays.fill(colSum, (aHeight - mGridHeight)/2);
		for (int r=0; r<gridDefinition.length; r++)
		{
			int x = (aWidth - mGridWidth)/2;
			for (int c=0; c<cols; c++)
			{
				GridSquareBase sq = gridDefinition[r][c];
				sq.posX = x;
				sq.posY = colSum[c];
				x += sq.sizeX;
				colSum[c] += sq.sizeY;
			}
		}
		postRefreshGridPositionsSpecific(aWidth, aHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mControlWidth = w;
		mControlHeight = h;
		if ( gridDefinition != null )
			refreshGridPositions(w, h);
		onSizeChangedSpecific(w, h);
		if ( mViewInitialised )
			refreshBoardState(false);
	}

	public GridSquareBase getSquare(int aID)
	{
		for (GridSquareBase sq : importantSquares)
			if ( sq.id == aID )
				return sq;
		return null;
	}

	// the playing square under a point, or null
	public GridSquareBase getSquareFromPointer(int aX, int aY)
	{
		for (GridSquareBase sq : importantSquares)
			if (    aX >= sq.posX && aX < sq.posX + sq.sizeX
				 && aY >= sq.posY && aY < sq.posY + sq.sizeY )
				return sq;
		return null;
	}

	public void clearGridSquareTempData()
	{
		for (GridSquareBase sq : importantSquares)
		{
			sq.baseImageID = sq.floaterImageID = sq.highlightImageID = sq.extraImageID = sq.overlayImageID = -1;
			sq.baseAlpha = sq.floaterAlpha = sq.extraAlpha = sq.overlayAlpha = 255;
			sq.floaterTypeID = -1;
			sq.floaterShiftX = sq.floaterShiftY = sq.extraShiftX = sq.extraShiftY = 0;
			sq.floaterRotation = sq.floaterRotation_Fixed = 0.0f;
			sq.scaleX = sq.scaleY = 1.0f;
			sq.beingAnimated = sq.forceRenderLast = false;
			sq.needsRendering = true;
		}
	}

	/************************************/
	/////////// IMAGES ......////
	/************************************/

	private Bitmap decodeScaled(int aRes, int aWidth, int aHeight, Bitmap.Config aConfig)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = aConfig;
		Bitmap raw = BitmapFactory.decodeResource(getResources(), aRes, options);
		if ( raw == null )
			return null;
		return Bitmap.createScaledBitmap(raw, aWidth, aHeight, true);
	}

	// index in mBitmapArray of aRes at the square's size, decoded on first use; -1 when the
	// square has no size yet, for res -1, or when the cache is full
	private int getBitmapIndex(int aRes, GridSquareBase aSquare, Bitmap.Config aConfig)
	{
		invalidate();
		if ( aRes == -1
		  || aSquare.sizeX <= 0
		  || aSquare.sizeY <= 0 )
			return -1;
		for (int i=0; i<mBitmapCount; i++)
			if (    mBitmapRes[i] == aRes
				 && mBitmapW[i] == aSquare.sizeX
				 && mBitmapH[i] == aSquare.sizeY )
				return i;
		if ( mBitmapCount >= mBitmapArray.length )
			return -1;
		Bitmap bitmap = decodeScaled(aRes, aSquare.sizeX, aSquare.sizeY, aConfig);
		if ( bitmap == null )
			return -1;
		mBitmapArray[mBitmapCount] = bitmap;
		mBitmapRes[mBitmapCount] = aRes;
		mBitmapW[mBitmapCount] = aSquare.sizeX;
		mBitmapH[mBitmapCount] = aSquare.sizeY;
		return mBitmapCount++;
	}

	// scaled to the whole grid, drawn at its first cell
	public void loadBackgroundImage(int aRes)
	{
		if (    mBitmapBackground != null
			 && aRes == mBackgroundRes
			 && mBitmapBackground.getWidth() == mGridWidth
			 && mBitmapBackground.getHeight() == mGridHeight )
			return;
		mBackgroundRes = aRes;
		mBitmapBackground = null;
		if ( mGridWidth > 0 && mGridHeight > 0 )
			mBitmapBackground = decodeScaled(aRes, mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		invalidate();
	}

	// aRes -1 clears the base image
	public void loadBaseImage(int aID, int aRes, Bitmap.Config aConfig)
	{
		GridSquareBase sq = getSquare(aID);
		if ( sq != null )
			sq.baseImageID = getBitmapIndex(aRes, sq, aConfig);
	}

	public GridSquareBase loadFloaterImage(int aID, int aRes, short aTypeID, Bitmap.Config aConfig)
	{
		GridSquareBase sq = getSquare(aID);
		if ( sq != null )
		{
			sq.floaterImageID = getBitmapIndex(aRes, sq, aConfig);
			sq.floaterTypeID = aTypeID;
		}
		return sq;
	}

	public void loadExtraImage(int aID, int aRes, Bitmap.Config aConfig)
	{
		GridSquareBase sq = getSquare(aID);
		if ( sq != null )
			sq.extraImageID = getBitmapIndex(aRes, sq, aConfig);
	}

	public void loadHighlightImage(int aID, int aRes)
	{
		GridSquareBase sq = getSquare(aID);
		if ( sq != null )
			sq.highlightImageID = getBitmapIndex(aRes, sq, Bitmap.Config.ARGB_8888);
	}

	public void loadOverlayImage(int aID, int aRes, Bitmap.Config aConfig)
	{
		GridSquareBase sq = getSquare(aID);
		if ( sq != null )
			sq.overlayImageID = getBitmapIndex(aRes, sq, aConfig);
	}

	public void clearAllBitmaps()
	{
		mBitmapArray = new Bitmap[getMaxBitmaps()];
		mBitmapRes = new int[mBitmapArray.length];
		mBitmapW = new int[mBitmapArray.length];
		mBitmapH = new int[mBitmapArray.length];
		mBitmapCount = 0;
		mBitmapBackground = null;
		// the squares' indexes pointed into the dropped cache
		clearGridSquareTempData();
	}

	/************************************/
	/////////// INPUT ......////
	/************************************/

	@Override
	public boolean onTouchEvent(MotionEvent aEvent)
	{
		// a press plays, unless the game is under review or a piece is on its way
		if (    aEvent.getAction() == MotionEvent.ACTION_DOWN
			 && viewAccessMode == 0
			 && m_animationType != 1 )
			selectPieceFromPointer((short)aEvent.getX(), (short)aEvent.getY());
		return mTouchBooleanOnConsume;
	}

	/************************************/
	/////////// ANIMATION ......////
	/************************************/

	// slide the floater of aFromID onto aToID by aSpeed pixels a step
	public void setupAnimation_Auto(int aFromID, int aToID, float aRotFrom, float aRotTo, int aSpeed, int aStepMillis)
	{
		clearAllDraggingAndAnimation();
		mAnimSquare = getSquare(aFromID);
		mAnimTarget = getSquare(aToID);
		double distance = Math.hypot(mAnimTarget.posX - mAnimSquare.posX, mAnimTarget.posY - mAnimSquare.posY);
		mAnimSteps = Math.max(1, (int)Math.ceil(distance/aSpeed));
		mAnimStep = 0;
		mRotFrom = aRotFrom;
		mRotTo = aRotTo;
		mAnimStepMillis = aStepMillis;
		mAnimSquare.beingAnimated = true;
		mAnimSquare.floaterRotation = aRotFrom;
		m_animationType = 1;
		mAnimHandler.postDelayed(mAnimStepTask, aStepMillis);
		invalidate();
	}

	// the square that setupAnimation_Alpha fades
	public void setBeingAnimated_SquareID(int aID)
	{
		mAnimSquare = getSquare(aID);
		mAnimSquare.beingAnimated = true;
	}

	// fade the animated square's floater over aSteps steps after aDelaySteps, aRepeats more
	// times (-1 until cleared), back and forth when aLoop; with no square it is only a pause
	public void setupAnimation_Alpha(int aAlphaFrom, int aAlphaTo, int aDelaySteps, int aSteps, int aRepeats, int aStepMillis, boolean aLoop)
	{
		mAnimHandler.removeCallbacks(mAnimStepTask);
		mAlphaFrom = aAlphaFrom;
		mAlphaTo = aAlphaTo;
		mAnimDelay = aDelaySteps;
		mAnimSteps = aSteps;
		mAnimRepeats = aRepeats;
		mAnimStepMillis = aStepMillis;
		mAnimLoop = aLoop;
		mAnimStep = 0;
		if ( mAnimSquare != null )
			mAnimSquare.floaterAlpha = aAlphaFrom;
		m_animationType = 2;
		mAnimHandler.postDelayed(mAnimStepTask, aStepMillis);
	}

	// a one-shot animation has ended: play its move, then chain the next or hand back
	private void animationFinished()
	{
		m_animationType = 0;
		gameSpecificMakeMove(false);
		if ( gameSpecificGetNextAnimation() )
			return;
		postAnimationRefreshBoardState(false);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
	}

	public void clearAllDraggingAndAnimation()
	{
		mAnimHandler.removeCallbacks(mAnimStepTask);
		m_animationType = 0;
		if ( mAnimSquare != null )
		{
			mAnimSquare.beingAnimated = false;
			mAnimSquare.floaterShiftX = mAnimSquare.floaterShiftY = 0;
			mAnimSquare.floaterRotation = 0.0f;
			mAnimSquare.floaterAlpha = 255;
			mAnimSquare = null;
		}
	}

	public void handlerCleanUp()
	{
		mAnimHandler.removeCallbacksAndMessages(null);
	}
}
