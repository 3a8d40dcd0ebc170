/*
 * Shows handwriting-recognition results as a floating bar of single-character buttons, and lets
 * the user pick one or switch modes by touch. The service fills it through setInitCandidate or
 * setInitRelation, which hand a string to the inner view and resize the popup through
 * setCandidateSize; Show and Update then place it relative to the parent view. Each onDraw records
 * a hit rectangle for every slot in mRectList, and touch handling maps coordinates against those
 * rectangles, so a draw must happen before touches can match anything. Picking a character commits
 * it and loads related phrase characters from the native recognizer. The mode button switches to a
 * punctuation set, the next button expands the relation list into a multi-row grid, and close
 * returns it to one row. The outer fields mCandidateMode, mIsSymbol and mSelectText are read and
 * changed by both classes.
 */
package com.zenvetia.ime;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class CandidateBar extends PopupWindow
{
	static final boolean DEBUG = false;
	static final String TAG = "CandidateBar";

	private Context mContext;
	private ImeSwitcher mService;

	/**
	 * Set by setCandidateSize only while the popup is showing, when its new width differs from the
	 * old one by more than one pixel; callers read it through needForceDismiss.
	 */
	private boolean mForceDismiss;
	private View mParent;
	private int mMeasureSpecMode;
	/**
	 * Last position passed to Show, reused when a touch returns the bar to a single row.
	 */
	private int[] mLocationInParent = new int[2];
	/**
	 * Padding of the candidate background drawable; setCandidateSize adds it around the view's
	 * measured size.
	 */
	private Rect mPaddingRect = new Rect();
	private int[] mParentLocationInWindow = new int[2];

	private static final short MAX_PHRASE = 1024;
	/**
	 * Output buffer for HWRFindPhrase; mPhraseNum is the count of characters it wrote, used as the
	 * string length.
	 */
	private char[] mPhrase = new char[MAX_PHRASE];
	private int mPhraseNum = 0;

	private static final short CANDIDATE_MODE = 0;
	private static final short RELATION_MODE = 1;
	/**
	 * CANDIDATE_MODE shows recognizer candidates; RELATION_MODE shows phrase characters that can
	 * follow a committed one.
	 */
	private int mCandidateMode = CANDIDATE_MODE;

	private String mSymbol = ",.':;?!";
	private  boolean mIsSymbol = false;

	private SoundManager mSoundManager;
	private Vibrator mVibrator;
	private ArrayList<Rect> mRectList;
	private String mCandidateString = "";
	private String mRelationString = "";
	/**
	 * Character placed as composing text and still pending; CommitSelectText commits it and
	 * empties it.
	 */
	public CharSequence mSelectText = "";
	private Configuration mConfig;

	/**
	 * The initial width comes from the orientation dimension and stays 0 for any other orientation
	 * value.
	 */
	public CandidateBar(ImeSwitcher service, Configuration config, View parent, int measureSpecMode)
	{
		super(service.getApplicationContext());
		Context context = service.getApplicationContext();
		mContext = context;

		mSoundManager = SoundManager.getInstance(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mService = service;
		mParent = parent;
		mMeasureSpecMode = measureSpecMode;

		// The popup takes no input-method focus, so it can sit over the input window without
		// interacting with it.
		setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

		setTouchable(true);
		// A fully transparent background, so only the view's own background and border show.
		setBackgroundDrawable(new ColorDrawable(0));

		mCandidateView = new CandidateView(service.getApplicationContext());
		mCandidateView.setClickable(true);
		setContentView(mCandidateView);

		int width, candidateheight;
		mConfig = config;
		candidateheight = mService.getResources().getDimensionPixelSize(R.dimen.candidatebar_height);
		width = 0;
		if(mConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			width = mService.getResources().getDimensionPixelSize(R.dimen.port_screen_width);
		else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			width = mService.getResources().getDimensionPixelSize(R.dimen.land_screen_width);

		setCandidateSize(width, candidateheight);
	    update(0, 0, width, candidateheight);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The identity check skips redundant work; a null drawable resets the padding to zero so no
	 * stale padding is added to the size.
	 */
	public void setCandidateBackground(Drawable drawable) {
		if (mCandidateView.getBackground() != drawable) {
			mCandidateView.setBackgroundDrawable(drawable);
			if (drawable != null)
				drawable.getPadding(mPaddingRect);
			else
				mPaddingRect.set(0, 0, 0, 0);
		}
	}

	/**
	 * Clears both strings and returns to candidate mode, so a style change always starts from a
	 * blank bar.
	 */
	public void setCandidateConfig(float textSize, boolean textBold, int textColor)
	{
		mCandidateString = "";
		mRelationString = "";
		mIsSymbol = false;
		mCandidateMode = CANDIDATE_MODE;
		mCandidateView.setTextConfig(textSize, textBold, textColor);
	}

	/**
	 * The label must be non-empty when the handwriting view is shown, since its first character
	 * becomes the composing text and the preselected item. When that view is hidden, only
	 * mCandidateString is stored.
	 */
	public void setInitCandidate(String label, int width, int height)
	{
		if (Settings.getFullWordWidth())
			mCandidateString = mService.toFullChar(label);
		else
			mCandidateString = label;

		if(mService.mHWView.isShown())
		{
			mService.getCurrentInputConnection().setComposingText(String.valueOf(mCandidateString.charAt(0)), 1);
			mSelectText =  String.valueOf(mCandidateString.charAt(0));
			mIsSymbol = false;
			mCandidateMode = CANDIDATE_MODE;
			mCandidateView.setCandidateText(mCandidateString, false);
			setCandidateSize(width, height);
		}
	}

	//Add To Show Candidate
	public void setCandidate(int width, int height) {
		// Redisplays the stored candidates, used when leaving symbol mode, and puts the first
		// candidate back as pending composing text.
		mService.getCurrentInputConnection().setComposingText(String.valueOf(mCandidateString.charAt(0)), 1);
		mSelectText = String.valueOf(mCandidateString.charAt(0));
		mCandidateMode = CANDIDATE_MODE;
		mCandidateView.setCandidateText(mCandidateString, false);
		setCandidateSize(width, height);
	}

	/**
	 * Recognize-result modes 0 and 2 search the Taiwan phrase table first and the mainland table
	 * second; other modes reverse the order. The second table is tried only if the first finds
	 * nothing. For example, in mode 1, if the mainland search returns 0 and the Taiwan search
	 * returns 5, the relation string has 5 characters.
	 */
	public void setInitRelation(char key, boolean fullExpand, int width, int height)
	{
		int mode = Settings.getRecognizeResult();

		if (mode == 0 || mode == 2) {
			mPhraseNum = JNISDK_HWR.HWRFindPhrase(key, mPhrase.length, mPhrase, JNISDK_HWR.TAIWAN_PHRASE);
			if(mPhraseNum == 0) {
				mPhraseNum = JNISDK_HWR.HWRFindPhrase(key, mPhrase.length, mPhrase, JNISDK_HWR.MAINLAND_PHRASE);
			}
		} else {
			mPhraseNum = JNISDK_HWR.HWRFindPhrase(key, mPhrase.length, mPhrase, JNISDK_HWR.MAINLAND_PHRASE);
			if(mPhraseNum == 0) {
				mPhraseNum = JNISDK_HWR.HWRFindPhrase(key, mPhrase.length, mPhrase, JNISDK_HWR.TAIWAN_PHRASE);
			}
		}

		// With no related characters the relation string is cleared and the popup closes.
		if(mPhraseNum == 0)
		{
			mRelationString = "";
			Dismiss();
		}else{
			if (Settings.getFullWordWidth())
				mRelationString = mService.toFullChar(String.valueOf(mPhrase, 0, mPhraseNum));
			else
				mRelationString = String.valueOf(mPhrase, 0, mPhraseNum);
			// fullExpand chooses the multi-row grid instead of the single row.
			mCandidateView.setCandidateText(mRelationString, fullExpand);
			setCandidateSize(width, height);
		}
	}

	public void setFullExpandRelation(int width, int height)
	{
		mCandidateView.setCandidateText(mRelationString, true);
		setCandidateSize(width, height);
	}

	public void setRelation(int width, int height)
	{
		mCandidateView.setCandidateText(mRelationString, false);
		setCandidateSize(width, height);
	}

	/**
	 * mSymbol itself is never changed; the full-width form is rebuilt on each call.
	 */
	public void setSymbolCandidate(int width, int height)
	{
		if (Settings.getFullWordWidth())
			mCandidateView.setCandidateText(mService.toFullChar(mSymbol), false);
		else
			mCandidateView.setCandidateText(mSymbol, false);

		setCandidateSize(width, height);
	}
	/**
	 * Does nothing when nothing is pending, so repeated calls commit the text at most once.
	 */
	public void CommitSelectText(){

		if (mSelectText.length() > 0)
		{
			mService.getCurrentInputConnection().commitText(mSelectText, 1);
			mSelectText = "";
		}

	}
	public boolean needForceDismiss()
    {
    	return mForceDismiss;
    }

	public int getPaddingLeft() {
		return mPaddingRect.left;
	}

	public int getPaddingTop() {
		return mPaddingRect.top;
	}

	public int getPaddingRight() {
		return mPaddingRect.right;
	}

	public int getPaddingBottom() {
		return mPaddingRect.bottom;
	}

	/**
	 * x is used as given, while y is shifted by the parent's offset in its window, because
	 * showAtLocation works in window coordinates.
	 */
	public void Show(int[] locationInParent)
	{
		mLocationInParent[0] = locationInParent[0];
		mLocationInParent[1] = locationInParent[1];
		mParent.getLocationInWindow(mParentLocationInWindow);
		showAtLocation(mParent, Gravity.TOP | Gravity.LEFT, locationInParent[0], (locationInParent[1]+mParentLocationInWindow[1]));
	}

	/**
	 * The view is invalidated first so any new text is drawn at the new size; y is converted the
	 * same way as in Show.
	 */
	public void Update(int[] locationInParent, int width, int height)
	{
		mCandidateView.invalidate();
		mParent.getLocationInWindow(mParentLocationInWindow);
		update(locationInParent[0],
			   (locationInParent[1]+mParentLocationInWindow[1]),
			   width,
			   height);
	}

	/**
	 * Clearing the hit rectangles stops touches that arrive before the next draw from matching
	 * stale slots.
	 */
	public void Dismiss()
	{
		mRectList.clear();
		dismiss();
	}

	/**
	 * The popup size is the view's measured size plus the background padding. For example, if the
	 * old width is 480 and the new width is 476, the gap of 4 sets mForceDismiss; a one-pixel
	 * change does not.
	 */
	private void setCandidateSize(int width, int height) {
		int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width, mMeasureSpecMode);
		int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(height, mMeasureSpecMode);
		mCandidateView.measure(measureSpecWidth, measureSpecHeight);
		int oldWidth = getWidth(), oldHeight = getHeight();
		int measuredWidth = mCandidateView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
		int measuredHeight = mCandidateView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		setWidth(measuredWidth);
		setHeight(measuredHeight);
		mForceDismiss = false;
		if (isShowing())
			mForceDismiss = (oldWidth - measuredWidth) > 1 || (measuredWidth - oldWidth) > 1;
	}

	/**
	 * Splits its width into ITEM_MAXNUM equal slots. In a single row, slots 0 to 5 hold
	 * characters, slot 6 holds the next button, a placeholder or a seventh symbol, and slot 7
	 * holds the mode button. Expanded, up to RELATIONNUM characters fill rows of eight, with a
	 * close button at the bottom right.
	 */
	private class CandidateView extends View {
		static private final short CANDIDATENUM = 6;
		static private final short RELATIONNUM = 23;
		static private final short BORDERSIZE = 2;
		static private final short ITEM_MAXNUM	= 8;
		static private final short NEXT_BTN_POSITION = CANDIDATENUM;
		static private final short MODE_BTN_POSITION = (ITEM_MAXNUM-1);
		/**
		 * Negative codes returned by mapToItem; any non-negative result is a character index into
		 * mCandidateStr.
		 */
		static private final short SELECT_NO_ITEM = -4;
		static private final short SELECT_ERROR_ITEM = -5;
		static private final short SELECT_NEXT_ITEM = -1;
		static private final short SELECT_MODE_ITEM = -2;
		static private final short SELECT_CLOSE_ITEM = -3;

		private boolean mFullExpand = false;
		/**
		 * Set by mapToItem during down, move and cancel events so that slot draws pressed; onDraw
		 * resets it to -1 after each frame.
		 */
		private int mSelectedIndex = -1;
		private String mCandidateStr;
		private Paint mBorderPaint = new Paint();
		private Paint mPaintLabel;
		private Paint.FontMetricsInt mFmi;
		private Drawable mIconNormal;
		private Drawable mIconDown;

		private Drawable mIconSymbolNormal;
		private Drawable mIconSymbolDown;

		private Drawable mIconRelationNormal;
		private Drawable mIconRelationDown;

		private Drawable mIconNextNormal;
		private Drawable mIconNextDown;

		private Drawable mIconCloseNormal;
		private Drawable mIconCloseDown;

		private Drawable mIconCandidateNormal;
		private Drawable mIconCandidateDown;

		private Drawable mIconBg;

		/**
		 * The border uses a 2-pixel stroke. Icons are loaded once here, and the outer mRectList is
		 * created here as well.
		 */
		public CandidateView(Context context) {

			super(context);
			mBorderPaint.setARGB(255, 88, 115, 105);
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mBorderPaint.setStrokeWidth(BORDERSIZE);
			mPaintLabel = new Paint();
			mPaintLabel.setColor(0xFFFFFF);
			mPaintLabel.setAntiAlias(true);
			mPaintLabel.setFakeBoldText(true);
			mFmi = mPaintLabel.getFontMetricsInt();

			mIconNormal = getResources().getDrawable(R.drawable.candidate_btn_normal);
			mIconDown = getResources().getDrawable(R.drawable.candidate_btn_down);
			mIconSymbolNormal = getResources().getDrawable(R.drawable.symbol_mode_normal);
			mIconSymbolDown = getResources().getDrawable(R.drawable.symbol_mode_down);
			mIconRelationNormal = getResources().getDrawable(R.drawable.assocation_mode_normal);
			mIconRelationDown = getResources().getDrawable(R.drawable.assocation_mode_down);
			mIconNextNormal = getResources().getDrawable(R.drawable.candidate_next_normal);
			mIconNextDown = getResources().getDrawable(R.drawable.candidate_next_down);
			mIconCloseNormal = getResources().getDrawable(R.drawable.candidate_close_normal);
			mIconCloseDown = getResources().getDrawable(R.drawable.candidate_close_down);
			mIconCandidateNormal = getResources().getDrawable(R.drawable.candidate_mode_normal);
			mIconCandidateDown = getResources().getDrawable(R.drawable.candidate_mode_down);
			mIconBg = getResources().getDrawable(R.drawable.candidate_btn_bg);
			mRectList = new ArrayList<Rect>();
		}

		public void setTextConfig(float textSize, boolean textBold, int textColor)
		{
			mPaintLabel.setTextSize(textSize);
			mPaintLabel.setFakeBoldText(textBold);
			mPaintLabel.setColor(textColor);
			mFmi = mPaintLabel.getFontMetricsInt();
		}

		/**
		 * Only stores the values; callers measure and invalidate afterwards.
		 */
		public void setCandidateText(String label, boolean FullExpand) {
			mFullExpand = FullExpand;
			mCandidateStr = label;
		}

		/**
		 * Any width mode other than EXACTLY starts from this view's own padding plus the icon's
		 * intrinsic size, or the text size if there is no icon. It grows to the spec size when the
		 * spec is larger or the mode is AT_MOST, then is capped at the orientation's screen width
		 * minus padding. For example, AT_MOST 480 on a 480-pixel portrait screen with no padding
		 * gives 480.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			if (widthMode == MeasureSpec.EXACTLY) {
				setMeasuredDimension(width, height);
			} else {
				// Inside this class, getPaddingLeft and its siblings resolve to View's own
				// padding, not to mPaddingRect.
				int measuredWidth = getPaddingLeft() + getPaddingRight();
				int measuredHeight = getPaddingTop() + getPaddingBottom();

				if (mIconNormal != null)
				{
					measuredWidth += mIconNormal.getIntrinsicWidth();
					measuredHeight += mIconNormal.getIntrinsicHeight();
				}
				else
				{
					if (null != mCandidateStr) {
						measuredWidth += (int) mPaintLabel.measureText(mCandidateStr);
						measuredHeight += (mFmi.bottom - mFmi.top);
					}
				}

				if (width > measuredWidth || widthMode == MeasureSpec.AT_MOST) {
					measuredWidth = width;
				}

				if (height > measuredHeight || heightMode == MeasureSpec.AT_MOST) {
					measuredHeight = height;
				}

				int screen_Width = 0;
				if(IsPortrait())
					screen_Width = mService.getResources().getDimensionPixelSize(R.dimen.port_screen_width);
				else if(IsLandscape())
					screen_Width = mService.getResources().getDimensionPixelSize(R.dimen.land_screen_width);
				int max_Width = ((screen_Width - getPaddingLeft()) - getPaddingRight());
				if (measuredWidth > max_Width)
				{
					measuredWidth = max_Width;
				}
				setMeasuredDimension(measuredWidth, measuredHeight);
			}
		}

		/**
		 * Rebuilds mRectList on every frame with one entry per slot, in slot order, so a list
		 * index equals a slot number. Each slot is width/8 wide and as tall as the button icon;
		 * for example, width 480 gives 60-pixel slots.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			if(mCandidateStr == null)
				return;

			int measureWidth = getWidth();
			int measureHeight = getHeight();
			int maxItemWidth = (measureWidth / ITEM_MAXNUM);
			int maxItemHeight = mIconNormal.getIntrinsicHeight();
			int labelLength = mCandidateStr.length();

			if(mFullExpand && (labelLength>RELATIONNUM))
				labelLength = RELATIONNUM;

			int i = 0;
			mRectList.clear();
			Rect drawRect = new Rect(0, 0, 0, 0);

			int maxNum = CANDIDATENUM;

			if(mFullExpand)
				maxNum = RELATIONNUM;

			for(i=0; i<maxNum; i++)
			{
				// In the expanded grid, every eighth item starts a new row: left and right reset
				// to 0 and top moves down one row, so i=8 begins at y=maxItemHeight. For i=0,
				// bottom is still 0, so the first row starts at the top.
				int index = i%ITEM_MAXNUM;
				if(mFullExpand && index == 0)
				{
					drawRect.left = 0;
					drawRect.right = 0;
					drawRect.top = drawRect.bottom;
					drawRect.bottom = drawRect.top+maxItemHeight;
				}

				if(mIconNormal != null)
				{
					drawRect.left = drawRect.right;
					drawRect.right = drawRect.left+maxItemWidth;
					drawRect.bottom = drawRect.top+maxItemHeight;
					if(i < labelLength)
					{
						// With no touch in progress, candidate mode draws the first slot pressed,
						// matching the first character already placed as composing text.
						if((i== 0)  && (mCandidateMode == CANDIDATE_MODE) && (mSelectedIndex==-1) && (mIsSymbol != true))
						{
							mIconDown.setBounds(drawRect);
							mIconDown.draw(canvas);
						}
						else if(mSelectedIndex == i)
						{
							mIconDown.setBounds(drawRect);
							mIconDown.draw(canvas);
						}
						else
						{
							mIconNormal.setBounds(drawRect);
							mIconNormal.draw(canvas);
						}
						// A copy is stored because drawRect is reused for every slot.
						mRectList.add(new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
					}
					else
					{
						mIconBg.setBounds(drawRect);
						mIconBg.draw(canvas);
						// A zero rectangle marks an empty slot so the list stays aligned with slot
						// numbers; mapToItem skips it.
						mRectList.add(new Rect(0, 0, 0, 0));
					}
				}

				char letter = 0x00;
				if(null != mCandidateStr)
				{
					if(i<labelLength)
					{
						letter = mCandidateStr.charAt(i);
						float labelsize = mPaintLabel.measureText(String.valueOf(letter));
						// The glyph is centred. x is left plus half the spare width, so a 20-pixel
						// glyph in a 60-pixel slot starts 20 pixels in. The baseline subtracts
						// mFmi.top, which is negative, to sit the text box inside the slot.
						float halfWidth = (maxItemWidth - labelsize) / 2;
						float x = drawRect.left + halfWidth;
						int fontHeight = (mFmi.bottom - mFmi.top);
						float halfHeight = (maxItemHeight - fontHeight) / 2.0f;
						float y = drawRect.top + halfHeight - mFmi.top;
						canvas.drawText(String.valueOf(letter), x, y, mPaintLabel);
					}
				}
			}

			//Add Symbol Mode Button
			if(mIsSymbol == true)
			{
				// After the loop i equals CANDIDATENUM, so in symbol mode the character at index 6
				// goes in the slot before the mode button, and its rectangle becomes list entry 6.
				drawRect.left = measureWidth - maxItemWidth * 2;
				drawRect.right = measureWidth - maxItemWidth;
				drawRect.bottom = drawRect.top+maxItemHeight;

				if(mSelectedIndex == i)
				{
					mIconDown.setBounds(drawRect);
					mIconDown.draw(canvas);
				}
				else
				{

					mIconNormal.setBounds(drawRect);
					mIconNormal.draw(canvas);
				}

				mRectList.add(new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
				char letter = 0x00;

				if(null != mCandidateStr)
				{
					letter = mCandidateStr.charAt(i);
					float labelsize = mPaintLabel.measureText(String.valueOf(letter));
					float halfWidth = (maxItemWidth - labelsize) / 2;
					float x = drawRect.left + halfWidth;
					int fontHeight = (mFmi.bottom - mFmi.top);
					float halfHeight = (maxItemHeight - fontHeight) / 2.0f;
					float y = drawRect.top + halfHeight - mFmi.top;
					canvas.drawText(String.valueOf(letter), x, y, mPaintLabel);
				}
			}

			// In a single row, slot 6 shows the next button only in relation mode with more than
			// six characters; otherwise, outside symbol mode, it gets a blank placeholder.
			if(!mFullExpand)
			{
				if((mIsSymbol != true) && (mCandidateMode != CANDIDATE_MODE) && (labelLength > CANDIDATENUM))
				{
					drawRect.left = measureWidth - maxItemWidth * 2;
					drawRect.right = measureWidth - maxItemWidth;
					drawRect.bottom = drawRect.top+maxItemHeight;
					if(mSelectedIndex == NEXT_BTN_POSITION)
					{
						mIconNextDown.setBounds(drawRect);
						mIconNextDown.draw(canvas);
					}
					else
					{
						mIconNextNormal.setBounds(drawRect);
						mIconNextNormal.draw(canvas);
					}

					mRectList.add(new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
				}
				else  if(mIsSymbol != true)
				{
					drawRect.left = measureWidth - maxItemWidth * 2;
					drawRect.right = measureWidth - maxItemWidth;
					drawRect.bottom = drawRect.top+maxItemHeight;
					mIconBg.setBounds(drawRect);
					mIconBg.draw(canvas);
					mRectList.add(new Rect(0, 0, 0, 0));
				}

				drawRect.left = measureWidth - maxItemWidth;
				drawRect.right = measureWidth;
				drawRect.bottom = drawRect.top+maxItemHeight;
				// Outside symbol mode the mode button offers symbols; inside symbol mode it shows
				// the icon for the mode it will return to.
				if(mIsSymbol != true)
				{
					if(mSelectedIndex == MODE_BTN_POSITION)
					{
						mIconSymbolDown.setBounds(drawRect);
						mIconSymbolDown.draw(canvas);
					}
					else
					{
						mIconSymbolNormal.setBounds(drawRect);
						mIconSymbolNormal.draw(canvas);
					}
				}
				else
				{
					if(mCandidateMode == RELATION_MODE)
					{
						if(mSelectedIndex == MODE_BTN_POSITION)
						{
							mIconRelationDown.setBounds(drawRect);
							mIconRelationDown.draw(canvas);
						}
						else
						{
							mIconRelationNormal.setBounds(drawRect);
							mIconRelationNormal.draw(canvas);
						}
					}
					else
					{
						if(mSelectedIndex == MODE_BTN_POSITION)
						{
							mIconCandidateDown.setBounds(drawRect);
							mIconCandidateDown.draw(canvas);
						}
						else
						{
							mIconCandidateNormal.setBounds(drawRect);
							mIconCandidateNormal.draw(canvas);
						}
					}
				}
				mRectList.add(new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
			}
			else
			{
				// Expanded mode ends with the close button at the bottom right; it is the last
				// list entry and is drawn pressed when that index is selected.
				drawRect.left = measureWidth - maxItemWidth;
				drawRect.right = measureWidth;

				drawRect.top = measureHeight-maxItemHeight;
				drawRect.bottom = measureHeight;

				mRectList.add(new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom));
				if(mSelectedIndex == (mRectList.size()-1))
				{
					mIconCloseDown.setBounds(drawRect);
					mIconCloseDown.draw(canvas);
				}
				else
				{
					mIconCloseNormal.setBounds(drawRect);
					mIconCloseNormal.draw(canvas);
				}
			}
			mSelectedIndex = -1;
		}

		/**
		 * Placeholder rectangles are skipped. A single row tests only x, since every slot spans
		 * the full height, while the grid tests x and y. Bounds are inclusive, so a shared edge
		 * goes to the lower index. The found slot is then translated: 6 outside symbol mode means
		 * next, 7 in a single row means mode, the last entry in the grid means close, and any
		 * other slot is a character index.
		 */
		private int mapToItem(int x, int y, boolean bRedraw) {
			int rtnItem = SELECT_NO_ITEM;
			int rectNum = mRectList.size();
			int i = 0;

			mSelectedIndex = -1;
			for(i=0; i<rectNum; i++)
			{
				Rect rect = mRectList.get(i);
				if(rect.left ==0 &&  rect.right==0 && rect.top==0 && rect.bottom==0)
					continue;

				if(mFullExpand)
				{
					if(x>= rect.left && x<= rect.right)
					{
						if(y>=rect.top && y<=rect.bottom)
						{
							if(bRedraw)
							{
								mSelectedIndex = i;
							}
							rtnItem = i;
							break;
						}
					}
				}
				else
				{
					if(x>= rect.left && x<= rect.right)
					{
						if(bRedraw)
						{
							mSelectedIndex = i;
						}
						rtnItem = i;
						break;
					}
				}
			}

			if(rtnItem == SELECT_NO_ITEM)
				return rtnItem;

			// When slot 6 holds a placeholder it was skipped above, so with 60-pixel slots a touch
			// at x=400 matches nothing and returns SELECT_NO_ITEM.
			if((mIsSymbol != true) && (!mFullExpand) && i == NEXT_BTN_POSITION)
			{
				if(bRedraw)
				{
					mSelectedIndex = i;
				}
				rtnItem = SELECT_NEXT_ITEM;
			}
			else if((!mFullExpand) && i == MODE_BTN_POSITION)
			{
				if(bRedraw)
				{
					mSelectedIndex = i;
				}
				rtnItem = SELECT_MODE_ITEM;
			}
			else if(mFullExpand && i == (rectNum-1))
			{
				if(bRedraw)
				{
					mSelectedIndex = i;
				}
				rtnItem = SELECT_CLOSE_ITEM;
			}
			else if(i >= rectNum)
			{
				rtnItem = SELECT_ERROR_ITEM;
			}
			else
			{
				rtnItem = i;
			}
			return rtnItem;
		}

        public boolean IsPortrait() {
    		return mConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    	}

        public boolean IsLandscape() {
    		return mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    	}

		/**
		 * Down and move events only highlight a slot, and down gives feedback for real items; up
		 * performs the action. It always returns true, so the view consumes every event.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int xPos = (int)event.getX();
			int yPos = (int)event.getY();

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					{
						int rtn = mapToItem(xPos, yPos, true);

						if(rtn >=0 ||  rtn ==(SELECT_NEXT_ITEM) || rtn == (SELECT_MODE_ITEM) || rtn == (SELECT_CLOSE_ITEM))
						{
							PlaySoundAndVibrate();
						}
						invalidate();
					}
					break;

				case MotionEvent.ACTION_UP:
					{
						// The full-screen dimensions apply only in portrait. Half the screen
						// height serves as the measure height for the expanded grid.
						int swidth = 0;
						int sheight = 0;
						if(IsPortrait())
						{
							if(Settings.getUseFullScreen())
							{
								swidth = mService.getResources().getDimensionPixelSize(R.dimen.port_fullscreen_width);
								sheight = mService.getResources().getDimensionPixelSize(R.dimen.port_fullscreen_height);
							}
							else
							{
								swidth = mService.getResources().getDimensionPixelSize(R.dimen.port_screen_width);
								sheight = mService.getResources().getDimensionPixelSize(R.dimen.port_screen_height);
							}
						}
						else if(IsLandscape())
						{
							swidth = mService.getResources().getDimensionPixelSize(R.dimen.land_screen_width);
							sheight = mService.getResources().getDimensionPixelSize(R.dimen.land_screen_height);
						}
						int width = swidth;
						int height = sheight / 2;
						int candidate_height = mService.getResources().getDimensionPixelSize(R.dimen.candidatebar_height);
						int candidate_more_height = mService.getResources().getDimensionPixelSize(R.dimen.candidatebar_more_height);
						int rtn = mapToItem(xPos, yPos, false);

						// In wait-writing mode, pending strokes are cleared first. In symbol mode
						// the pending candidate is committed before the chosen symbol, which then
						// closes the bar. Otherwise the chosen character replaces the composing
						// text and the bar switches to its related phrases.
						if(rtn>=0)
						{
							if(Settings.getWaitWriting())
								mService.mHWView.InputStrokeClear();

					        if(mIsSymbol)
					        	CommitSelectText();

							mSelectText = "";
							char letter = mCandidateStr.charAt(rtn);
							mService.getCurrentInputConnection().commitText(Character.toString(letter), 1);
							if(mIsSymbol != true)
							{
								mCandidateMode = RELATION_MODE;

								setInitRelation(letter, false, width, candidate_height);
								Update(mLocationInParent, width, candidate_height);
								invalidate();
							}
							else {
								mIsSymbol = false;
								Dismiss();
							}
						}
						else if(rtn == (SELECT_NEXT_ITEM))
						{
							// The grid is placed at the left edge with its bottom at the screen
							// height, and sized to candidatebar_more_height.
							mCandidateMode = RELATION_MODE;
							setFullExpandRelation(width, height);
			                int[] locationInParent = new int[2];
			                locationInParent[0] = 0;
			                locationInParent[1] = sheight - candidate_more_height;
							Update(locationInParent, width, candidate_more_height);
							invalidate();
						}
						else if(rtn == (SELECT_MODE_ITEM))
						{
							// Toggles between punctuation and whichever list mCandidateMode says
							// was showing before.
							if(mIsSymbol != true)
							{
								mIsSymbol = true;
								setSymbolCandidate(width, candidate_height);
							}
							else
							{
								mIsSymbol = false;
								if(mCandidateMode == RELATION_MODE)
								{
									setRelation(width, candidate_height);
								}
								else {
									setCandidate(width, candidate_height);
								}
							}

							invalidate();
						}
						else if(rtn == (SELECT_CLOSE_ITEM))
						{
							// Returns to a single relation row at the position last passed to
							// Show.
							mCandidateMode = RELATION_MODE;
							setRelation(width, candidate_height);
							Update(mLocationInParent, width, candidate_height);
							invalidate();
						}
					}
					break;

				case MotionEvent.ACTION_MOVE:
					{
						mapToItem(xPos, yPos, true);
						invalidate();
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					{
						mapToItem(xPos, yPos, true);
						invalidate();
					}
					break;
			}
			return true;
		}

        /**
         * Each setting is checked separately, so sound and a 70-millisecond vibration can occur
         * independently.
         */
        public void PlaySoundAndVibrate()
		{
			if(Settings.getKeySound())
				mSoundManager.playKeyDown();
			if(Settings.getVibrate())
				mVibrator.vibrate(70);

		}

		/**
		 * Draws a rounded 2-pixel border around the whole measured area after the items.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			RectF bounds = new RectF();
			bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(bounds, 2f, 2f, mBorderPaint);
			super.dispatchDraw(canvas);
		}
	}
	/**
	 * Assigned in the outer constructor before any other method can use it.
	 */
	CandidateView mCandidateView;
}
