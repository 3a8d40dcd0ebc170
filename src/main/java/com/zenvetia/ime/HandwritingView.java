/*
 * Captures pen strokes in an offscreen bitmap, stores them as x,y short pairs with each stroke
 * ended by -1,-1, and after a pause sends the buffer to the native recognizer in JNISDK_HWR. The
 * top candidate then becomes a key action or is shown in the service's candidate bar. Touches flow
 * from onTouchEvent through TwoFrame, which chooses one of two stroke buffers when landscape is
 * split into halves, to touch_start, touch_move and touch_up. ACTION_UP arms WritingTimer, whose
 * run() recognizes and resets state. setService must run before drawing or touch handling, because
 * it sets mConfig and attaches mBitmap to mCanvas.
 */
package com.zenvetia.ime;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

public class HandwritingView extends View {

	static final boolean DEBUG = false;
	static final String TAG = "HandwritingView";

	static final String TRIAL_STRING = "Sample Handwriting Trial Ver. for Example Vendor 20091113";
	static final boolean CHECKIMEI = false;

	static final String ABC_STRING = "Abc";
	static final String SYM_STRING = "12#";
	private final String ImeiString1 = "000000000000001";
	private final String ImeiString2 = "000000000000002";
	private final String ImeiString3 = "000000000000003";
	private final String ImeiString4 = "000000000000004";
	static final boolean TRAIL = false;

	private ImeSwitcher mService;
	/**
	 * Recognition region for the strokes written since the last reset (one of the RECOG_* values),
	 * updated point by point in RecogMode and read by run().
	 */
	private short mRecogMode = 0;
	private WritingTimer mTimer = new WritingTimer();
	private Configuration mConfig;


	/**
	 * Capacity in shorts of each stroke buffer; every point uses two slots, so 1024 slots hold at
	 * most 512 points, terminators included.
	 */
	private static final short MAX_STROKE = 1024;
	/**
	 * Left-half buffer, and the only buffer outside split landscape; mInputStroke2 holds ink for
	 * the right half in split landscape.
	 */
	private short mInputStroke1[] = new short[MAX_STROKE];
	private short mInputStroke2[] = new short[MAX_STROKE];
	/**
	 * Buffer that the touch handlers append to; TwoFrame points it at one of the two arrays on
	 * every touch-down.
	 */
	private short mInputStroke[] = null;
	/**
	 * Buffer that run() recognizes and that InputStrokeClear zeroes; run() sets it to mInputStroke
	 * first.
	 */
	private short mInputStrokePtr[] = null;
	/**
	 * Next free slot in mInputStroke; zero means no ink, which onDraw and isFullMode test.
	 */
	private short mInputStrokeIndex = 0;
	/**
	 * Points in the current stroke, reset by touch_start; a value of 1 at touch_up marks a tap.
	 */
	private short mInputStrokeNum = 0;
	private char mCandidates[] = new char[2*MAX_CANDIDATE];
	private char mCandidateStr[] = new char[MAX_CANDIDATE];
	private short mDelayTime = 0;
	/**
	 * Half the bitmap size chosen in setService; it splits the pad into left and right halves and
	 * lower zones.
	 */
	private int mHalfWidth = 0;
	private int mHalfHeight = 0;
	/**
	 * Y threshold for the Abc and 12# zones in RecogMode, e.g. a 480x600 pad gives mHalfWidth 240
	 * and mAllHeight 600 - 240 = 360.
	 */
	private int mAllHeight = 0;
	/**
	 * 0 before any touch, else 1 for the left half or 2 for the right half, as returned by
	 * InputArea.
	 */
	private int mInputArea = 0;
	/**
	 * Makes DrawCanvasBackground fill only once until clear() resets this flag.
	 */
	private boolean mIsDrawBackground = false;
	/**
	 * Whether the left or right buffer has been set up for the current writing; run() clears it so
	 * the next stroke in that half reinitializes.
	 */
	private boolean mStartStroke1 = false;
	private boolean mStartStroke2 = false;

	private static final short MAX_CANDIDATE = 16;
	/**
	 * Codes the recognizer can return as its first candidate that run() turns into key actions
	 * rather than text.
	 */
	private static final short BACKSPACE_KEY = 0x08;
	private static final short DELETE_KEY = 0x10;
	private static final short ENTER_KEY = 0x0D;
	private static final short SPACE_KEY = 0x20;

	private static final short RECOG_UNKNOWN = 0;
	private static final short RECOG_ALL = 1;
	private static final short RECOG_ABC = 2;
	private static final short RECOG_123 = 3;

	private static final short TRADITIONAL_RESULT = 0;
	private static final short SIMPLIFIED_RESULT = 1;
	private static final short BOTH_RESULT = 2;

	private static final short BORDERSIZE = 8;
	private static final short HALFBORDERSIZE = 4;

	/**
	 * With zero, the >= test in touch_move passes for every move, so each move event adds a point.
	 */
	private static final float TOUCH_TOLERANCE = 0;


	private int mWidth = 0;
	private int mHeight = 0;
	private int mAbc_xoffset = 0;
	private int mAbc_yoffset = 0;
	private int mNum_xoffset = 0;
	private int mNum_yoffset = 0;
	private int mFont_size = 0;
	private int mTrail_font_size = 0;
	/**
	 * Set when a touch-down hits the zoom icon, so the matching ACTION_UP switches layout instead
	 * of ending a stroke.
	 */
	private boolean mIsFullMode = false;
	private Bitmap mBitmap;
	private Paint mPenPaint;
	private Paint mTextPaint;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mBorderPaint;
	private Drawable mMaxMode;
	private Drawable mMinMode;
	/**
	 * Bounds of the zoom icon, used both to draw it and, via mZoomLeft and mZoomBottom, to
	 * hit-test it in isFullMode.
	 */
	private int mZoomLeft = 0;
	private int mZoomTop = 0;
	private int mZoomRight = 0;
	private int mZoomBottom = 0;
	private float mX, mY;

	@Override
	protected void onDraw(Canvas canvas) {

		// With no ink, repaints background and border onto the bitmap; the background is drawn
		// only if the flag was cleared.
		if (mInputStrokeIndex == 0) {
			DrawCanvasBackground();
			DrawBorderLinear();
		}

		// The bitmap holds finished strokes; mPath is the stroke still being drawn.
		if (mInputStrokeIndex < MAX_STROKE) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPenPaint);
		}
		// In portrait the same bounds show zoom-out while full screen is on and zoom-in otherwise.
		if (IsPortrait()) {
			if (Settings.getUseFullScreen() == true) {
				mMinMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight,
						mZoomBottom));
				mMinMode.draw(canvas);
			} else {
				mMaxMode.setBounds(new Rect(mZoomLeft, mZoomTop, mZoomRight,
						mZoomBottom));
				mMaxMode.draw(canvas);
			}
		}
	}

	public HandwritingView(Context context, AttributeSet attrs) {

		super(context, attrs);

		// mWidth and mHeight come from the portrait non-full-screen sizes whatever the current
		// mode, and place the labels and the zoom hit area.
		mWidth = getResources().getDimensionPixelSize(R.dimen.port_screen_width);
		mHeight = getResources().getDimensionPixelSize(R.dimen.port_screen_height);
		mAbc_xoffset = getResources().getDimensionPixelSize(R.dimen.abc_xoffset);
		mAbc_yoffset = getResources().getDimensionPixelSize(R.dimen.abc_yoffset);
		mNum_xoffset = getResources().getDimensionPixelSize(R.dimen.num_xoffset);
		mNum_yoffset = getResources().getDimensionPixelSize(R.dimen.num_yoffset);
		mFont_size = getResources().getDimensionPixelSize(R.dimen.font_size);
		mTrail_font_size = getResources().getDimensionPixelSize(R.dimen.trail_font_size);

		mIsFullMode = false;

		mZoomLeft = getResources().getDimensionPixelSize(R.dimen.zoom_left);
		mZoomTop = getResources().getDimensionPixelSize(R.dimen.zoom_top);
		mZoomRight = getResources().getDimensionPixelSize(R.dimen.zoom_right);
		mZoomBottom = getResources().getDimensionPixelSize(R.dimen.zoom_bottom);


		mPath = new Path();
		mPenPaint = new Paint();
		mPenPaint.setARGB(255, 255, 0, 0);
		mPenPaint.setStyle(Paint.Style.STROKE);
		mPenPaint.setStrokeJoin(Paint.Join.ROUND);
		mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		mPenPaint.setStrokeWidth(4);

		// Has no bitmap until setService attaches one, so drawing on it is only meaningful after
		// that call.
		mCanvas = new Canvas();


		mBitmapPaint = new Paint(Paint.DITHER_FLAG);


		mBorderPaint = new Paint();
		mBorderPaint.setARGB(255, 168, 168, 168);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDERSIZE);

		mInputArea = 0;
		mInputStrokeIndex = 0;
		mInputStroke = mInputStroke1;
		mInputStrokePtr = mInputStroke1;

		mTextPaint = new Paint();

		mMaxMode = getResources().getDrawable(R.drawable.zoomin);
		mMinMode = getResources().getDrawable(R.drawable.zoomout);

	}

	public void setService(ImeSwitcher listener) {
		mService = listener;
		// Kept for IsPortrait and IsLandscape, which read only this field.
		mConfig = getResources().getConfiguration();
		int screen_width = 0;
		int screen_height = 0;
		if (IsPortrait()) {
			if (Settings.getUseFullScreen() == true) {
				screen_width = getResources().getDimensionPixelSize(R.dimen.port_fullscreen_width);
				screen_height = getResources().getDimensionPixelSize(R.dimen.port_fullscreen_height);
			} else {
				screen_width = getResources().getDimensionPixelSize(R.dimen.port_screen_width);
				screen_height = getResources().getDimensionPixelSize(R.dimen.port_screen_height);
			}
		} else if (IsLandscape()) {
			screen_width = getResources().getDimensionPixelSize(R.dimen.land_screen_width);
			screen_height = getResources().getDimensionPixelSize(R.dimen.land_screen_height);
		}
		// Bitmap size depends on orientation and, in portrait, on the full-screen setting, so a
		// change in either needs this method again.
		mHalfWidth = screen_width / 2;
		mHalfHeight = screen_height / 2;
		mAllHeight = screen_height - mHalfWidth;
		// Replaces any earlier bitmap, so all ink drawn so far is dropped.
		mBitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.ARGB_4444);
		mCanvas.setBitmap(mBitmap);
		// Pen and delay settings are applied before the stroke state is reset below.
		initSetting();
		mInputArea = 0;
		mInputStrokeIndex = 0;
		mInputStroke = mInputStroke1;
		mInputStrokePtr = mInputStroke1;
		mStartStroke1 = false;
		mStartStroke2 = false;
		mIsDrawBackground = false;
		mRecogMode = 0;

	}

	public void DrawBorderLinear() {
		RectF rect = new RectF();
		// Border width is BORDERSIZE in portrait and HALFBORDERSIZE otherwise; in full screen no
		// frame is drawn at all.
		if (IsPortrait()) {
			mBorderPaint.setARGB(255, 168, 168, 168);
			mBorderPaint.setStrokeWidth(BORDERSIZE);
		} else {
			mBorderPaint.setARGB(255, 168, 168, 168);
			mBorderPaint.setStrokeWidth(HALFBORDERSIZE);
		}
		// Split portrait: an outer frame, two lower boxes from mHalfHeight down split at
		// mHalfWidth, and the Abc and 12# labels.
		if ((Settings.getUseFullScreen() == false) && IsPortrait()) {

			mBorderPaint.setStrokeWidth(BORDERSIZE);
			rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			mCanvas.drawRoundRect(rect, BORDERSIZE, BORDERSIZE, mBorderPaint);
			mBorderPaint.setStrokeWidth(HALFBORDERSIZE);
			rect.set(0, mHalfHeight, (mHalfWidth), getMeasuredHeight());
			mCanvas.drawRoundRect(rect, BORDERSIZE, BORDERSIZE, mBorderPaint);
			rect.set(mHalfWidth, mHalfHeight, getMeasuredWidth(), getMeasuredHeight());
			mCanvas.drawRoundRect(rect, BORDERSIZE, BORDERSIZE, mBorderPaint);
			mTextPaint.setARGB(255, 192, 200, 192);
			mTextPaint.setStrokeWidth(8);
			mTextPaint.setTextSize(mFont_size);
			mCanvas.drawText(ABC_STRING, mAbc_xoffset, mHeight - mAbc_yoffset, mTextPaint);

			mCanvas.drawText(SYM_STRING, mWidth - mNum_xoffset, mHeight - mNum_yoffset,
					mTextPaint);


		} else if ((Settings.getUseFullScreen() == false) && IsLandscape()) {
			rect.set(HALFBORDERSIZE, HALFBORDERSIZE, mHalfWidth - HALFBORDERSIZE, getMeasuredHeight() - HALFBORDERSIZE);
			mCanvas.drawRoundRect(rect, HALFBORDERSIZE, HALFBORDERSIZE, mBorderPaint);
			rect.set(mHalfWidth - HALFBORDERSIZE, HALFBORDERSIZE, getMeasuredWidth() - HALFBORDERSIZE, getMeasuredHeight() - HALFBORDERSIZE);
			mCanvas.drawRoundRect(rect, HALFBORDERSIZE, HALFBORDERSIZE, mBorderPaint);

		}
	}


public void DrawCanvasBackground() {
	if (!mIsDrawBackground) {
		mIsDrawBackground = true;
		// Split portrait gets an opaque fill; full screen and landscape get a partly transparent
		// one.
		if (((Settings.getUseFullScreen() == false) && !IsLandscape())) {
			mCanvas.drawColor(0xffd8d8d8);
		} else {
			mCanvas.drawColor(0x707f7f7f);
		}
	}
}

	/**
	 * Wipes the bitmap, resets the mode and rewinds the index; the zeroed buffer is
	 * mInputStrokePtr, which may not be mInputStroke.
	 */
	public void InputStrokeClear() {
		clear();
		mRecogMode = 0;
		// Zeroes the used part of the buffer, including the slot at the current index while that
		// is inside the buffer.
		for (short i = 0; i <= mInputStrokeIndex && i < MAX_STROKE; i++) {
			mInputStrokePtr[i] = 0;
		}
		mInputStrokeIndex = 0;
	}

	public void clear() {
		// Does nothing until a canvas exists; redraws background and border after the wipe.
		if (mCanvas != null) {
			mIsDrawBackground = false;
			// CLEAR mode erases the bitmap to transparent; the pen is then set to SRC, not back to
			// having no transfer mode.
			mPenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mCanvas.drawPaint(mPenPaint);
			mPenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			DrawCanvasBackground();
			DrawBorderLinear();
			invalidate();
		}
	}

	private void initSetting() {

		// Delay is 200 ms times (setting + 1), e.g. setting 3 gives 800 ms; values outside 0 to 9
		// keep the previous delay.
		switch (Settings.getWriteDelay()) {
		case 0:
			mDelayTime = 200;
			break;
		case 1:
			mDelayTime = 400;
			break;
		case 2:
			mDelayTime = 600;
			break;
		case 3:
			mDelayTime = 800;
			break;
		case 4:
			mDelayTime = 1000;
			break;
		case 5:
			mDelayTime = 1200;
			break;
		case 6:
			mDelayTime = 1400;
			break;
		case 7:
			mDelayTime = 1600;
			break;
		case 8:
			mDelayTime = 1800;
			break;
		case 9:
			mDelayTime = 2000;
			break;
		}
		// In wait-writing mode recognition runs right after each pen lift, since the delay is
		// zero.
		if (Settings.getWaitWriting() == true) {
			mDelayTime = 0;
		}

		// Unknown values keep the current color, which starts as red from the constructor.
		switch (Settings.getPenColor()) {
		case 0:
			mPenPaint.setColor(Color.BLACK);
			break;
		case 1:
			mPenPaint.setColor(Color.RED);
			break;
		case 2:
			mPenPaint.setColor(Color.GREEN);
			break;
		case 3:
			mPenPaint.setColor(Color.BLUE);
			break;
		case 4:
			mPenPaint.setColor(Color.YELLOW);
			break;
		}

		// Width is setting + 2, e.g. setting 3 gives 5; unknown values keep the current width.
		switch (Settings.getPenWidth()) {
		case 0:
			mPenPaint.setStrokeWidth(2);
			break;
		case 1:
			mPenPaint.setStrokeWidth(3);
			break;
		case 2:
			mPenPaint.setStrokeWidth(4);
			break;
		case 3:
			mPenPaint.setStrokeWidth(5);
			break;
		case 4:
			mPenPaint.setStrokeWidth(6);
			break;
		}
	}

	/**
	 * Runs recognition on the Handler's looper after a delay; TwoFrame also calls run() directly
	 * when the pen moves to the other half.
	 */
	private class WritingTimer extends Handler implements Runnable {
		public WritingTimer() {
		}

		/**
		 * Cancels any earlier post so that only one recognition is pending.
		 */
		public void startTimer(long afterMillis) {
			removeTimer();
			mTimerPending = true;
			postDelayed(this, afterMillis);

		}

		/**
		 * Returns true only when a pending post was cancelled.
		 */
		public boolean removeTimer() {
			boolean result = false;
			if (mTimerPending) {
				mTimerPending = false;
				removeCallbacks(this);
				result = true;
			}
			return result;
		}

		public boolean isPending() {
			return mTimerPending;
		}

		private int inputStrokeIndexRun = 0;
		private int inputAreaRun = 1;
		public boolean mTimerPending = false;

		public void run() {

			// Index and area are saved first because the steps below reset or change the live
			// fields.
			inputStrokeIndexRun = mInputStrokeIndex;
			mInputStrokePtr = mInputStroke;
			inputAreaRun = mInputArea;

			// In wait-writing mode the index is kept so that later strokes append to the same
			// buffer.
			if (Settings.getWaitWriting() == false) {
				mInputStrokeIndex = 0;
			}

			// In split landscape the previous selection is committed before a new result replaces
			// it.
			if ((Settings.getUseFullScreen() == false) && IsLandscape()) {
				if (Settings.getWaitWriting() == false) {
					if (mService.mCandidateBar != null
							&& mService.mCandidateBar.isShowing()) {
						mService.mCandidateBar.Dismiss();
						mService.mCandidateBar.CommitSelectText();
					}
				}
			}


			JNISDK_HWR.HWRSetType(JNISDK_HWR.ALL_TYPE);

			// Overwrites the last slot, the second -1 of the final terminator, with 0;
			// wait-writing mode restores it after recognition.
			if (inputStrokeIndexRun >= 1) {
				mInputStrokePtr[inputStrokeIndexRun - 1] = 0;
			}
			// An Abc stroke is boxed to the lower-left quarter and a 12# stroke to the lower-right
			// quarter.
			if (mRecogMode == RECOG_ABC) {
				/* to recognize abc */

				// recognition type of the abc area
				if (Settings.getWaitWriting() == false) {
					JNISDK_HWR.HWRSetType(131);
				} else {
					JNISDK_HWR.HWRSetType(JNISDK_HWR.ALPHA_TYPE);
				}

				// recognition box of the abc area
				JNISDK_HWR.HWRSetBox(0, mHalfHeight, mHalfWidth, mHalfHeight*2);

			} else if (mRecogMode == RECOG_123) {
				/* to recognize 123 */

				// recognition type of the 123 area
				if (Settings.getWaitWriting() == false) {
					JNISDK_HWR.HWRSetType(252);
				} else {
					JNISDK_HWR.HWRSetType(124);
				}

				// recognition box of the 123 area
				JNISDK_HWR.HWRSetBox(mHalfWidth, mHalfHeight, mHalfWidth*2, mHalfHeight*2);

			} else {
				/* whole tablet recognize */

				if ((Settings.getUseFullScreen() == false) && IsLandscape()) {

					if (inputAreaRun == 1) {
						JNISDK_HWR.HWRSetBox(0, 0, mHalfWidth, mHalfHeight*2);
					} else {
						JNISDK_HWR.HWRSetBox(mHalfWidth, 0, mHalfWidth*2, mHalfHeight*2);
					}
				} else {
					JNISDK_HWR.HWRSetBox(0, 0, mHalfWidth*2, mHalfHeight*2);
				}

				// The type comes from the result setting and depends on whether wait-writing is
				// on.
				switch (Settings.getRecognizeResult()) {
				case TRADITIONAL_RESULT:
					if (Settings.getWaitWriting() == false) {
						JNISDK_HWR.HWRSetType(10239);
					} else {
						JNISDK_HWR.HWRSetType(10111);
					}
					break;
				case SIMPLIFIED_RESULT:
					if (Settings.getWaitWriting() == false) {
						JNISDK_HWR.HWRSetType(6143);
					} else {
						JNISDK_HWR.HWRSetType(6015);
					}
					break;
				case BOTH_RESULT:
					if (Settings.getWaitWriting() == false) {
						JNISDK_HWR.HWRSetType(JNISDK_HWR.ALL_TYPE);
					} else {
						JNISDK_HWR.HWRSetType(1919);
					}
					break;
				}
			}

			// Returns the candidate count; when it is zero or less nothing is committed and only
			// the reset below runs.
			int can_sum = JNISDK_HWR.HWRRecognize(mInputStrokePtr, mCandidates);
			if (can_sum > 0) {

				// Clears the string, then copies can_sum candidates, e.g. 3 copies slots 0 to 2
				// and leaves the rest 0.
				for (int k = 0; k < MAX_CANDIDATE; k++) {
					mCandidateStr[k] = 0;
				}
				
				for (int k = 0; k < can_sum; k++) {
					mCandidateStr[k] = mCandidates[k];
				}

				// Only the first candidate is checked for control codes; backspace and delete both
				// send DEL.
				if (mCandidateStr[0] == BACKSPACE_KEY) {
					mService.KeyAction(KeyEvent.KEYCODE_DEL);
				} else if (mCandidateStr[0] == DELETE_KEY) {
					mService.KeyAction(KeyEvent.KEYCODE_DEL);
				} else if (mCandidateStr[0] == ENTER_KEY) {

					// Only the action bits of imeOptions choose how Enter behaves.
					int action = mService.mAttribute.imeOptions & EditorInfo.IME_MASK_ACTION;
					switch (action) {
					case EditorInfo.IME_ACTION_GO:
					case EditorInfo.IME_ACTION_NEXT:
					case EditorInfo.IME_ACTION_SEARCH:
					case EditorInfo.IME_ACTION_SEND:
					case EditorInfo.IME_ACTION_NONE:
					case EditorInfo.IME_ACTION_DONE:

						// When IME_FLAG_NO_ENTER_ACTION is set, a newline is committed instead of
						// firing the editor action.
						if ((mService.mAttribute.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                           		mService.getCurrentInputConnection().commitText("\n", 1);

						} else {
							mService.getCurrentInputConnection().performEditorAction(action);

                           // Done and None also close the keyboard after performing the action.
                           if (action == EditorInfo.IME_ACTION_DONE
                                    || action == EditorInfo.IME_ACTION_NONE) {
                                mService.handleClose();
                                mService.requestHideSelf(0);
                            }

						}
						break;
					// Any other action becomes a plain Enter key event.
					default:
						mService.KeyAction(KeyEvent.KEYCODE_ENTER);
						break;
					}

				} else if (mCandidateStr[0] == SPACE_KEY) {
					mService.KeyAction(KeyEvent.KEYCODE_SPACE);
				} else {
					// A hidden view returns at once, which skips the reset at the end of this
					// method.
					if (!mService.mHWView.isShown()) {
						return;
					}
					if (mService.mCandidateBar != null) {
						mService.mCandidateBar.Dismiss();
					}
					// The bar sits at the bottom edge, e.g. height 600 with a 60-pixel bar gives y
					// 540 and x 0.
					int location[] = new int[2];
					int candidatebar_height = getResources().getDimensionPixelSize(R.dimen.candidatebar_height);
					
					if (IsPortrait()) {
						int screen_width = getResources().getDimensionPixelSize(R.dimen.port_screen_width);
						
						location[0] = 0;
						int screen_height = 0;
						if (Settings.getUseFullScreen() == true) {
							screen_height = getResources().getDimensionPixelSize(R.dimen.port_fullscreen_height);
						} else {
							screen_height = getResources().getDimensionPixelSize(R.dimen.port_screen_height);
						}
						location[1] = screen_height - candidatebar_height;
						mService.mCandidateBar.setInitCandidate( String.valueOf(mCandidateStr, 0, can_sum),
								screen_width, candidatebar_height );
					} else if (IsLandscape()) {
						int screen_width = getResources().getDimensionPixelSize(R.dimen.land_screen_width);
						int screen_height = getResources().getDimensionPixelSize(R.dimen.land_screen_height);
						location[0] = 0;
						location[1] = screen_height - candidatebar_height;

						mService.mCandidateBar.setInitCandidate( String.valueOf(mCandidateStr, 0, can_sum),
								 screen_width, candidatebar_height );
					}

					 mService.mCandidateBar.Show(location);
					
				}
			}

			// In wait-writing mode the -1 removed above is put back so the ink and buffer stay
			// ready for more strokes.
			mTimerPending = false;
			if (Settings.getWaitWriting() == true) {
				mInputStrokePtr[inputStrokeIndexRun - 1] = -1;
			} else {
				// Split landscape wipes the ink and the whole buffer and marks the written half
				// uninitialized; if writing has already moved to the other half, the bar is
				// committed.
				if ((Settings.getUseFullScreen() == false) && IsLandscape()) {
					clear();
					DrawCanvasBackground();
					DrawBorderLinear();
					for (short k = 0; k < MAX_STROKE; k++) {
						mInputStrokePtr[k] = 0;
					}
					if (inputAreaRun == 1) {
						mStartStroke1 = false;
					}
					if (inputAreaRun == 2) {
						mStartStroke2 = false;
					}
					if (mService.mCandidateBar.isShowing()
							&& inputAreaRun != mInputArea) {
						mService.mCandidateBar.Dismiss();
						mService.mCandidateBar.CommitSelectText();
					}
				} else {

					InputStrokeClear();
				}
			}
		}
	}

	private boolean IsPortrait() {
		return mConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private boolean IsLandscape() {
		return mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Appends the point and updates the mode. In split portrait, points only in the lower left
	 * give ABC and points only in the lower right give 123; crossing between them or touching the
	 * upper area gives ALL, which then stays until a reset. E.g. with mHalfWidth 240 and
	 * mAllHeight 360, (100,400) gives ABC and a later (300,400) gives ALL.
	 */
	private void RecogMode(float x, float y) {
// judge mode part		
		mX = x;
		mY = y;
		// Coordinates are truncated to short when stored.
		mInputStroke[mInputStrokeIndex++] = (short) mX;
		mInputStroke[mInputStrokeIndex++] = (short) mY;
		mInputStrokeNum++;
		if ((Settings.getUseFullScreen() == true) || IsLandscape()) {
			mRecogMode = RECOG_ALL;
		} else {
			if (mRecogMode != RECOG_ALL) {
				if ((x < mHalfWidth) && (y > mAllHeight)) {
					if (mRecogMode == RECOG_123) {
						mRecogMode = RECOG_ALL;
					} else {
						mRecogMode = RECOG_ABC;
					}
				} else if ((x > mHalfWidth) && (y > mAllHeight)) {
					if (mRecogMode == RECOG_ABC) {
						mRecogMode = RECOG_ALL;
					} else {
						mRecogMode = RECOG_123;
					}
				} else {
					mRecogMode = RECOG_ALL;
				}
			}
		}
		
	}

	private void touch_start(float x, float y) {
		mInputStrokeNum = 0;
		mPath.reset();
		mPath.moveTo(x, y);
		RecogMode(x, y);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Each segment curves to the midpoint of the previous and new points, using the
			// previous point as control.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			RecogMode(x, y);
		}
	}

	private void touch_up() {
		if (mInputStroke == null)
			return;

		// Near a full buffer the stroke is drawn but no points or terminator are added.
		if (mInputStrokeIndex < (MAX_STROKE - 2)) {
			// for one point
			if (mInputStrokeNum == 1) {
				mX = mInputStroke[mInputStrokeIndex - 2];
				mY = mInputStroke[mInputStrokeIndex - 1] + 2;
				mInputStroke[mInputStrokeIndex++] = (short) mX;
				mInputStroke[mInputStrokeIndex++] = (short) mY;
			}
			mPath.lineTo(mX, mY);
			// The -1,-1 terminator is added only if the buffer does not already end with one.
			if ((mInputStroke[mInputStrokeIndex - 1] != -1)
					&& (mInputStroke[mInputStrokeIndex - 2] != -1)) {
				mInputStroke[mInputStrokeIndex++] = -1;
				mInputStroke[mInputStrokeIndex++] = -1;
			}
		}
		// Moves the finished stroke into the bitmap and empties the live path.
		mCanvas.drawPath(mPath, mPenPaint);
		mPath.reset();
	}

	public int InputArea(float x, float y){
		
		// Only x is used; x equal to mHalfWidth counts as the left half (1).
		return x > mHalfWidth ? 2 : 1;
	}

	/**
	 * Zeroes the left buffer and restarts the index and mode for a new writing in that half.
	 */
	public void InitStroke1(){
		for (int i = 0; i < MAX_STROKE; i++) {
			mInputStroke1[i] = 0;
		}
		mInputStrokeIndex = 0;
		mRecogMode = RECOG_UNKNOWN;
		mStartStroke1 = true;
	}

	public void InitStroke2(){
		for (int i = 0; i < MAX_STROKE; i++) {
			mInputStroke2[i] = 0;
		}
		mInputStrokeIndex = 0;
		mRecogMode = RECOG_UNKNOWN;
		mStartStroke2 = true;
	}

	public void TwoFrame(float x, float y){
		// Outside split landscape only the first buffer is used and mInputArea stays 0.
		if ((Settings.getUseFullScreen() == true) || !IsLandscape()) {
			mInputStroke = mInputStroke1;

		} else {
			
			int area = InputArea(x, y);

			// check if the input event is in the same area, if not clear the stroke
			if ( area == 1 ) {
				if (mInputArea == 0) {
					mInputArea = area;
					InitStroke1();
				}
				else if ((mInputArea != 0) && ( mInputArea != area)) {
					if (mInputStrokeIndex > 0) {
						mTimer.run();
					}
					mInputArea = area;
					InitStroke1();
				}
				else if ((mInputArea == area) && (!mStartStroke1) )
				{
					if ( Settings.getWaitWriting() == true )
					{
					}
					else
						InitStroke1();
				}
				mInputStroke = mInputStroke1;

			} else {
				if (mInputArea == 0) {
					mInputArea = area;
					InitStroke2();
				}
				else if ((mInputArea != 0) && ( mInputArea != area)) {
					if (mInputStrokeIndex > 0) {
						mTimer.run();
					}
					mInputArea = area;
					InitStroke2();
				}
				else if ((mInputArea == area) && (!mStartStroke2) )
				{
					if ( Settings.getWaitWriting() == true )
					{
					}
					else
						InitStroke2();
				}
				mInputStroke = mInputStroke2;
			}
		}
		
	}
    /**
     * Hit only when there is no ink and no zoom tap is already pending; it toggles and saves the
     * full-screen setting, while the layout switch waits for ACTION_UP.
     */
    public boolean isFullMode(float x, float y){
    	boolean result = false;
    	if (mInputStrokeIndex == 0) {
			if (mIsFullMode == false) {
				if (x >= mZoomLeft && x <= mWidth) {
					if (y >= 0 && y <= mZoomBottom) {
						Settings.setUseFullScreen(!Settings.getUseFullScreen());
						Settings.writeBack();
						mIsFullMode = true;
						result = true;
					}
				}
			}
		}
    	return result;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean bCommitText = true;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch cancels pending recognition, so continuous writing delays it.
			mTimer.removeTimer();
			
			if (IsPortrait()) {
				isFullMode(x, y);
			}
			// With wait-writing on, a touch in the other half clears everything; otherwise the bar
			// is dismissed without committing. In portrait mInputArea stays 0, so the second path
			// is taken.
			if (Settings.getWaitWriting() == true) {
				int area = InputArea(x, y);
				if ((mInputArea != 0) && (mInputArea != area)) {
					InputStrokeClear();
					DrawCanvasBackground();
					DrawBorderLinear();
				} else {
					bCommitText = false;
					if (mService.mCandidateBar != null
							&& mService.mCandidateBar.isShowing()) {
						mService.mCandidateBar.Dismiss();
					}
				}
			}

			// Otherwise the shown selection is committed before new writing starts.
			if ( bCommitText &&
					mService.mCandidateBar != null		&& 
					mService.mCandidateBar.isShowing()) {
				mService.mCandidateBar.CommitSelectText();
				mService.mCandidateBar.Dismiss();
			}
			
			TwoFrame(x, y);
			
		
			// Starts a stroke only while at least three slots remain.
			if (mInputStrokeIndex < (MAX_STROKE - 2)) {
				touch_start(x, y);
				invalidate();
			}

			break;
		case MotionEvent.ACTION_MOVE:


			// In split landscape, moves into the other half are dropped.
			if ((Settings.getUseFullScreen() == false) && IsLandscape()) {
				int area = InputArea(x, y);
				if (mInputArea != area) {
					break;
				}
			}

			if (mInputStrokeIndex < (MAX_STROKE - 2)) {
				touch_move(x, y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if ( mService.mHWView.isShown() == false)
			{
				return true;
			}

			// A zoom tap switches layout here and skips touch_up and the timer.
			if (mIsFullMode == true) {
				if (IsPortrait()) {
					mIsFullMode = false;
					mService.SwitchFullScreen();
					break;
				}
			}

			touch_up();
			invalidate();

			// Recognition runs after mDelayTime unless another touch-down cancels it.
			mTimer.startTimer(mDelayTime);

			break;
		}
		
		
		return true;
	}

	/**
	 * True only when the device ID equals one of the four fixed ImeiString values.
	 */
	public boolean validDeviceID(){
		TelephonyManager tm = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
		
		String imei = tm.getDeviceId().toString();
        return imei.compareTo(ImeiString1) == 0 ||
        		imei.compareTo(ImeiString2) == 0 ||
        		imei.compareTo(ImeiString3) == 0 ||
        		imei.compareTo(ImeiString4) == 0;

	}
	

}
