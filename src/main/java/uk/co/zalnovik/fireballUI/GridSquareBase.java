package uk.co.zalnovik.fireballUI;

// One cell of a GridBaseView3 grid: where it sits on screen and what is drawn on it.
// GridBaseView3.clearGridSquareTempData sets the defaults.
public class GridSquareBase
{
	public int id;	// -1 for a margin cell
	public int posX, posY, sizeX, sizeY;	// pixels

	// indexes into mBitmapArray, -1 none
	public int baseImageID, floaterImageID, highlightImageID, extraImageID, overlayImageID;
	public int baseAlpha, floaterAlpha, extraAlpha, overlayAlpha;	// 0..255
	public short floaterTypeID;

	// offsets of the floater (and of the extra image on top of it) from the cell, in pixels
	public int floaterShiftX, floaterShiftY, extraShiftX, extraShiftY;
	// floaterRotation and the scales apply while animated; floaterRotation_Fixed otherwise
	public float floaterRotation, floaterRotation_Fixed, scaleX, scaleY;

	public boolean needsRendering, beingAnimated, forceRenderLast;
}
