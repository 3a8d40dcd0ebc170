/*
 * Runs the input method: it connects the handwriting engine through JNISDK_HWR when created and
 * disconnects it when destroyed, builds the handwriting panel and a separate soft keyboard view,
 * and for each new editor picks which of the two to show from the editor's input type.
 * onInitializeInterface must run before onCreateInputView and onStartInput, since both use the
 * keyboards it builds. Presses from the panel's key row and from the soft keyboards both arrive at
 * onKey, which first commits any candidate still on the bar and then switches keyboards, edits
 * text or opens the settings. mCurKeyboard follows what is shown, so shift and full width act on
 * the right keyboard.
 */
package com.zenvetia.ime;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

/**
 * The input method: the handwriting panel with its candidate bar and keyboard row, and the soft
 * keyboards, whose keys it handles.
 */
public class ImeSwitcher extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

	// Key codes of the keyboard files beside Keyboard's own; -100 is the long press of -3.
	static final int KEYCODE_SETTINGS = -100;
	static final int KEYCODE_WRITE = -101;
	static final int KEYCODE_ABC = -102;
	static final int KEYCODE_WORD_WIDTH = -103;

	// The candidates that the candidate bar shows in a row.
	private static final short CANDIDATE_NUM = 6;

	/**
	 * Package-private so the tests can reach them; both are replaced each time onCreateInputView
	 * rebuilds the view.
	 */
	HandwritingView mHWView;
	CandidateBar mCandidateBar;
	/**
	 * Kept from onStartInput so that handleEnter can read the editor's imeOptions later.
	 */
	EditorInfo mAttribute;

	private View mHandwritingInput;
	private ZenvetiaSkbView mSkbView;
	private ZenvetiaSkb mHandwritingKeyboard;
	private ZenvetiaSkb mQwertyKeyboard;
	private ZenvetiaSkb mQwertyEmailKeyboard;
	private ZenvetiaSkb mQwertyWebKeyboard;
	private ZenvetiaSkb mSymbolsKeyboard;
	private ZenvetiaSkb mSymbolsShiftKeyboard;
	private ZenvetiaSkb mPhoneKeyboard;
	// The letters for the editor (qwerty or its email or web form), the keyboard that the editor
	// starts with (null: the handwriting panel) and the one shown now.
	private ZenvetiaSkb mLetterKeyboard;
	private ZenvetiaSkb mStartKeyboard;
	private ZenvetiaSkb mCurKeyboard;

	@Override
	public void onCreate() {
		super.onCreate();
		// Settings must exist before any view is built, because onCreateInputView reads
		// getUseFullScreen from it.
		Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());
		JNISDK_HWR.HWRConnect();
		// Six candidates per row, matching CANDIDATE_NUM.
		JNISDK_HWR.HWRSetCandidateNum(CANDIDATE_NUM);
	}

	@Override
	public void onDestroy() {
		// The bar is null if the input view was never created.
		if (mCandidateBar != null) {
			mCandidateBar.Dismiss();
		}
		// Undoes onCreate in reverse order: engine first, then the Settings instance.
		JNISDK_HWR.HWRDisconnect();
		Settings.releaseInstance();
		super.onDestroy();
	}

	@Override
	public void onInitializeInterface() {
		mHandwritingKeyboard = new ZenvetiaSkb(this, R.xml.handwriting);
		mQwertyKeyboard = new ZenvetiaSkb(this, R.xml.qwerty);
		mQwertyEmailKeyboard = new ZenvetiaSkb(this, R.xml.qwerty_email);
		mQwertyWebKeyboard = new ZenvetiaSkb(this, R.xml.qwerty_web);
		mSymbolsKeyboard = new ZenvetiaSkb(this, R.xml.symbols);
		mSymbolsShiftKeyboard = new ZenvetiaSkb(this, R.xml.symbols_shift);
		mPhoneKeyboard = new ZenvetiaSkb(this, R.xml.phone);
	}

	@Override
	public View onCreateInputView() {
		int layout = R.layout.portrait_input;
		// Landscape always takes its own layout, so the full-screen setting only has an effect in
		// portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout = R.layout.landscape_input;
		} else if (Settings.getUseFullScreen()) {
			layout = R.layout.fullscreen_input;
		}
		// Inflated with no parent; setInputView or the framework attaches it.
		mHandwritingInput = getLayoutInflater().inflate(layout, null);
		mHWView = mHandwritingInput.findViewById(R.id.hw_view);
		mHWView.setService(this);
		ZenvetiaSkbView panelKeys = mHandwritingInput.findViewById(R.id.skb4_view);
		panelKeys.setKeyboard(mHandwritingKeyboard);
		panelKeys.setOnKeyboardActionListener(this);

		// SwitchFullScreen calls this method again, so an earlier bar is dismissed before it is
		// replaced and cannot stay on screen over the new view.
		if (mCandidateBar != null) {
			mCandidateBar.Dismiss();
		}
		mCandidateBar = new CandidateBar(this, getResources().getConfiguration(), mHWView,
				View.MeasureSpec.EXACTLY);
		mCandidateBar.setCandidateConfig(getResources().getDimension(R.dimen.candfont_size), true,
				Color.BLACK);
		mCandidateBar.setCandidateBackground(getResources().getDrawable(R.color.hw_bg_transparent));

		// The soft keyboards get a view of their own, which showKeyboard swaps in for the panel
		// with setInputView.
		mSkbView = (ZenvetiaSkbView) getLayoutInflater().inflate(R.layout.keyboardview5, null);
		mSkbView.setOnKeyboardActionListener(this);
		mSkbView.setNumberSKB(mPhoneKeyboard);
		// A freshly built view shows the panel, so the current keyboard is reset to match it.
		mCurKeyboard = mHandwritingKeyboard;
		return mHandwritingInput;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		mAttribute = attribute;
		// Defaults for plain text: letters are plain qwerty and the editor starts on the
		// handwriting panel (null).
		mLetterKeyboard = mQwertyKeyboard;
		mStartKeyboard = null;
		// Only the class bits pick the keyboard. A phone or number field starts on the phone
		// keyboard; an email or URI text field starts on its own qwerty form, which also becomes
		// the letter keyboard; every other field starts on the panel.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_PHONE:
			mStartKeyboard = mPhoneKeyboard;
			break;
		case InputType.TYPE_CLASS_TEXT:
			int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
			if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
				mLetterKeyboard = mStartKeyboard = mQwertyEmailKeyboard;
			} else if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
				mLetterKeyboard = mStartKeyboard = mQwertyWebKeyboard;
			}
			break;
		}
		// Every keyboard gets the editor's imeOptions, so the enter key shows the right action on
		// whichever keyboard is shown later.
		ZenvetiaSkb[] keyboards = { mHandwritingKeyboard, mQwertyKeyboard, mQwertyEmailKeyboard,
				mQwertyWebKeyboard, mSymbolsKeyboard, mSymbolsShiftKeyboard, mPhoneKeyboard };
		for (ZenvetiaSkb keyboard : keyboards) {
			keyboard.setImeOptions(getResources(), attribute.imeOptions);
		}
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// What the bar holds belongs to the editor before.
		mCandidateBar.Dismiss();
		// mStartKeyboard was set by onStartInput, which runs before this method.
		showKeyboard(mStartKeyboard);
	}

	/** Shows a soft keyboard, or the handwriting panel for null. */
	private void showKeyboard(ZenvetiaSkb keyboard) {
		// Null shows the handwriting panel, and mCurKeyboard becomes its key row so that shift and
		// width checks still find a keyboard.
		if (keyboard == null) {
			mCurKeyboard = mHandwritingKeyboard;
			setInputView(mHandwritingInput);
		} else {
			mCurKeyboard = keyboard;
			mSkbView.setKeyboard(keyboard);
			setInputView(mSkbView);
		}
	}

	/** Rebuilds the input view for the full-screen setting that HandwritingView has just stored. */
	public void SwitchFullScreen() {
		// This goes back through onCreateInputView, which picks the layout again and dismisses the
		// old bar.
		setInputView(onCreateInputView());
	}

	/**
	 * Sends a down event and an up event for an Android KeyEvent code, not a keyboard primary
	 * code.
	 */
	public void KeyAction(int keyCode) {
		sendDownUpKeyEvents(keyCode);
	}

	/** Commits what the candidate bar holds, dismisses it and hides the input method. */
	public void handleClose() {
		if (mCandidateBar != null) {
			mCandidateBar.CommitSelectText();
			mCandidateBar.Dismiss();
		}
		// Called after the commit, so the editor keeps the candidate when the window hides.
		requestHideSelf(0);
	}

	/** Maps printable ASCII to its full-width form, space to the ideographic space. */
	public String toFullChar(String text) {
		// Printable ASCII 0x21–0x7e moves up by 0xfee0, for example 'a' 0x61 becomes 0xff41 and
		// '.' 0x2e becomes 0xff0e; control characters and anything above 0x7e are left as they
		// are.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ' ') {
				chars[i] = '\u3000';
			} else if (chars[i] > ' ' && chars[i] < 0x7f) {
				chars[i] += 0xfee0;
			}
		}
		return new String(chars);
	}

	/** Performs the action that the enter key shows (ZenvetiaSkb.setImeOptions), else a newline. */
	private void handleEnter() {
		// Because IME_FLAG_NO_ENTER_ACTION is inside the mask, a field with that flag matches no
		// case and gets a newline. Other flags such as IME_FLAG_NO_EXTRACT_UI are masked out, so
		// SEARCH combined with them still performs the search.
		int action = mAttribute.imeOptions
				& (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		switch (action) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_DONE:
			getCurrentInputConnection().performEditorAction(action);
			break;
		default:
			KeyAction(KeyEvent.KEYCODE_ENTER);
			break;
		}
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		// A candidate still shown is committed before the key acts.
		if (mCandidateBar != null && mCandidateBar.isShowing()) {
			mCandidateBar.CommitSelectText();
			mCandidateBar.Dismiss();
		}
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			KeyAction(KeyEvent.KEYCODE_DEL);
			break;
		// On the two symbol pages, shift flips between them. On every other keyboard it toggles
		// the shift state of the soft keyboard view.
		case Keyboard.KEYCODE_SHIFT:
			if (mCurKeyboard == mSymbolsKeyboard) {
				showKeyboard(mSymbolsShiftKeyboard);
			} else if (mCurKeyboard == mSymbolsShiftKeyboard) {
				showKeyboard(mSymbolsKeyboard);
			} else {
				mSkbView.setShifted(!mSkbView.isShifted());
			}
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			showKeyboard(mSymbolsKeyboard);
			break;
		case KEYCODE_ABC:
			showKeyboard(mLetterKeyboard);
			break;
		case KEYCODE_WRITE:
			showKeyboard(null);
			break;
		case KEYCODE_WORD_WIDTH:
			// Both the primary code and 0 are passed on to the keyboard; the view is then redrawn
			// so that the swapped labels appear.
			mCurKeyboard.switchKeyicon(getResources(), primaryCode, 0);
			mSkbView.invalidateAllKeys();
			break;
		// Works like handleClose: commits, dismisses and hides.
		case Keyboard.KEYCODE_CANCEL:
			handleClose();
			break;
		case KEYCODE_SETTINGS:
			Intent intent = new Intent(this, PPSettingsActivity.class);
			// A service has no task of its own, so an activity started from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		// The enter key's code is '\n'; handleEnter chooses between the editor's action and a
		// newline.
		case '\n':
			handleEnter();
			break;
		default:
			// Any other code is committed as a character. Uppercasing comes before the width
			// conversion, so a shifted 'a' becomes "A" and then 0xff21.
			String text = String.valueOf((char) primaryCode);
			if (mCurKeyboard.isShifted()) {
				text = text.toUpperCase();
			}
			if (mCurKeyboard.mIsFullWidth) {
				text = toFullChar(text);
			}
			getCurrentInputConnection().commitText(text, 1);
			break;
		}
	}

	/**
	 * Key output text is committed unchanged: no shift and no full-width conversion.
	 */
	public void onText(CharSequence text) {
		getCurrentInputConnection().commitText(text, 1);
	}

	/**
	 * Press, release and swipes do nothing; the listener interface requires these methods.
	 */
	public void onPress(int primaryCode) {
	}

	public void onRelease(int primaryCode) {
	}

	public void swipeLeft() {
	}

	public void swipeRight() {
	}

	public void swipeDown() {
	}

	public void swipeUp() {
	}
}
