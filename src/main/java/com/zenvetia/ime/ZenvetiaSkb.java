/*
 * Keyboard subclass that, while the layout XML is parsed, keeps references to the enter key, the
 * width-toggle key and the underscore, dot and single-quote keys so later calls can relabel them
 * in place. setImeOptions turns the enter key into a labelled or iconic action key from the
 * editor's options, switchKeyicon toggles the punctuation between half-width and full-width
 * labels, and resetKeyicon returns to half width. Each key is an SkbKey, which plays key feedback
 * on press through a sound manager and vibrator held in static fields shared by every instance.
 */
package com.zenvetia.ime;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.os.Vibrator;
import android.view.inputmethod.EditorInfo;

public class ZenvetiaSkb extends Keyboard {

          static final String TAG = "ZenvetiaSkb";
      
      static final boolean DEBUG = false;
      private Key mEnterKey;
      /**
       * Static, so each two-argument construction overwrites them for all keyboards and all SkbKey
       * presses.
       */
      private static SoundManager mSoundManager = null;
      private static Vibrator mVibrator = null;

      private Key mWordWidthKey;
      private Key mUnderlineKey;
      private Key mDotKey;
      private Key mSingleQuoteKey;
      /**
       * False after parsing and after resetKeyicon; switchKeyicon flips it on each width-key
       * press.
       */
      public boolean mIsFullWidth = false;

      public ZenvetiaSkb(Context context, int xmlLayoutResId) {
          super(context, xmlLayoutResId);
          mSoundManager = SoundManager.getInstance(context);
          mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      }

      /**
       * Leaves the shared sound manager and vibrator untouched, so presses on this keyboard use
       * whatever an earlier two-argument construction stored.
       */
      public ZenvetiaSkb(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
          super(context, layoutTemplateResId, characters, columns, horizontalPadding);
      }

      @Override    
      protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
              XmlResourceParser parser) {

          // Called by the base class once per key during parsing; the first code picks which field
          // keeps the key, and a later key with the same code replaces an earlier one.
          Key key = new SkbKey(res, parent, x, y, parser);
          if (key.codes[0] == '\n') {
              mEnterKey = key;
          }else if(key.codes[0] == ImeSwitcher.KEYCODE_WORD_WIDTH){
              mWordWidthKey = key; 
              // Parsing the width key always starts it in half-width state, so the half-width icon
              // is the one set here.
              mIsFullWidth = false;
              if (!mIsFullWidth){
                  mWordWidthKey.icon = res.getDrawable(R.drawable.setting_word_half);
              }else{
                  mWordWidthKey.icon = res.getDrawable(R.drawable.setting_word_full);
              }
          }else if(key.codes[0] == '_'){
              mUnderlineKey = key;
          }else if(key.codes[0] == '.'){
              mDotKey = key;
          }else if(key.codes[0] == '\''){
              mSingleQuoteKey = key;
          }
          return key;
      }
      /**
       * Unlike switchKeyicon, this keeps the existing preview drawable and only resizes it; each
       * key is null-checked because a layout may not contain it.
       */
      void resetKeyicon(Resources res) {
          mIsFullWidth = false;
          if (mWordWidthKey!=null){
              mWordWidthKey.icon = res.getDrawable(R.drawable.setting_word_half);
              if (mWordWidthKey.iconPreview != null) {
                  mWordWidthKey.iconPreview.setBounds(0, 0, mWordWidthKey.iconPreview.getIntrinsicWidth(), mWordWidthKey.iconPreview.getIntrinsicHeight());
              }
          } 
          if (mUnderlineKey != null){
              mUnderlineKey.label = "_";
          }
          if (mDotKey != null){
              mDotKey.label = ".";
          }
          if (mSingleQuoteKey != null){
              mSingleQuoteKey.label  = "'";
          }
          
      }

      /**
       * Acts only on the width key code, and keyMode is not read. Example: from half width, one
       * press shows the three keys as U+FE4D, U+3002 and U+3001, and a second press restores the
       * ASCII labels; the key codes never change, only the drawn labels.
       */
      void switchKeyicon(Resources res, int keyCode, int keyMode) {
          // Toggle the full/half-width symbol keys.
          if ((keyCode == ImeSwitcher.KEYCODE_WORD_WIDTH) && (mWordWidthKey != null)) {
              if (!mIsFullWidth) {
                  mIsFullWidth = true;
                  mWordWidthKey.icon = res.getDrawable(R.drawable.setting_word_full);
                  mWordWidthKey.iconPreview = res.getDrawable(R.drawable.keyboard_word_full_popup);
                  if(mUnderlineKey != null)
                      mUnderlineKey.label = "\ufe4d";
                  if(mDotKey != null)
                      mDotKey.label = "\u3002";
                  if(mSingleQuoteKey != null)
                      mSingleQuoteKey.label = "\u3001";
  }else{
                  mIsFullWidth = false;
                  mWordWidthKey.icon = res.getDrawable(R.drawable.setting_word_half);
                  mWordWidthKey.iconPreview = res.getDrawable(R.drawable.keyboard_word_half_popup);
                  if(mUnderlineKey != null)
                      mUnderlineKey.label = "_";
                  if(mDotKey != null)
                      mDotKey.label = ".";
                  if(mSingleQuoteKey != null)
                      mSingleQuoteKey.label = "\'";
              }
              // A drawable's bounds are empty until set, so the preview is sized to its intrinsic
              // size to be drawn at all.
              if (mWordWidthKey.iconPreview != null) {
                  mWordWidthKey.iconPreview.setBounds(0, 0, mWordWidthKey.iconPreview.getIntrinsicWidth(), mWordWidthKey.iconPreview.getIntrinsicHeight());
  }
          }
      }

      void setImeOptions(Resources res, int imeOptions) {         
          if (mEnterKey == null) {
              return;
  }
      
          

          // The mask keeps IME_FLAG_NO_ENTER_ACTION, so a field with that flag matches no case and
          // falls to the plain enter icon. Example: IME_ACTION_SEARCH combined with the flag takes
          // the default branch, not the search icon.
          switch (imeOptions&(EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
              case EditorInfo.IME_ACTION_GO:
                  // Text actions drop the icon and show a string label instead.
                  mEnterKey.icon = null;
                  mEnterKey.label = res.getText(R.string.label_go_key);
                  break;
              case EditorInfo.IME_ACTION_NEXT:
                  mEnterKey.icon = null;
                  mEnterKey.label = res.getText(R.string.label_next_key);
                  break;
              case EditorInfo.IME_ACTION_SEARCH:
                  mEnterKey.icon = res.getDrawable(R.drawable.setting_search);
                  mEnterKey.iconPreview = res.getDrawable(R.drawable.setting_search_popup);
                  mEnterKey.label = null;
                  if (mEnterKey.iconPreview != null) {
                      mEnterKey.iconPreview.setBounds(0, 0, mEnterKey.iconPreview.getIntrinsicWidth(), mEnterKey.iconPreview.getIntrinsicHeight());
      }
                  break;
              case EditorInfo.IME_ACTION_SEND:
                  mEnterKey.icon = null;
                  mEnterKey.label = res.getText(R.string.label_send_key);
                  break;
              case EditorInfo.IME_ACTION_DONE:
                  mEnterKey.icon = null;
                  mEnterKey.label = res.getText(R.string.label_done_key);
                  break;
              default:
                  mEnterKey.icon = res.getDrawable(R.drawable.setting_enter);
                  mEnterKey.iconPreview = res.getDrawable(R.drawable.keyboard_enter_popup);
                  mEnterKey.label = null;
                  if (mEnterKey.iconPreview != null) {
                      mEnterKey.iconPreview.setBounds(0, 0, mEnterKey.iconPreview.getIntrinsicWidth(), mEnterKey.iconPreview.getIntrinsicHeight());
      }
                  break;
      }
          


      }


      static class SkbKey extends Key {
          public SkbKey(Resources res, Row parent, int x, int y,
                  XmlResourceParser parser) {
              super(res, parent, x, y, parser);
          }

          @Override
          public boolean isInside(int x, int y) {
              
              // Only the KEYCODE_CANCEL key tests y minus 10, which moves its hit area 10 pixels
              // down. Example: for a key spanning y 100 to 150, a touch at 155 tests 145 and hits,
              // while a touch at 105 tests 95 and misses.
              return super.isInside(x, codes[0] == KEYCODE_CANCEL ? y - 10 : y);
      }

          @Override
          public void onPressed() {
              super.onPressed();
              // Feedback runs through the static helper, so it uses the sound manager and vibrator
              // from the last two-argument construction.
              PlaySoundAndVibrate();              
      }

          @Override
          public void onReleased(boolean inside) {
              super.onReleased(inside);

          }
      }

      /**
       * Both settings are read again on every press, so changes apply at once; vibration lasts 50
       * ms.
       */
      private static void PlaySoundAndVibrate() {
          if(Settings.getKeySound()){
              mSoundManager.playKeyDown();
      }
          if (Settings.getVibrate()) {
              mVibrator.vibrate(50);
          }
      }

}
