/*
 * KeyboardView subclass that changes long-press and touch handling. A long press on the cancel key
 * plays feedback and sends the settings key code to the listener instead of opening a popup. On
 * the keyboard registered through setNumberSKB, 'p' and '0' get popup characters before the base
 * long-press runs. After each touch release, every key is redrawn.
 */
package com.zenvetia.ime;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ZenvetiaSkbView extends KeyboardView {

      static final String TAG = "ZenvetiaSkbView";
      static final boolean DEBUG = false;
      private SoundManager mSoundManager = null;
      private Vibrator mVibrator = null;

      private ZenvetiaSkb mNumberKeyboard = null;

      public ZenvetiaSkbView(Context context, AttributeSet attrs) {
          super(context, attrs);
          mSoundManager = SoundManager.getInstance(context);
          mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      }

      /**
       * This constructor leaves the sound manager and vibrator null, so PlaySoundAndVibrate relies
       * on the two-argument form.
       */
      public ZenvetiaSkbView(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
      }

      void setNumberSKB(ZenvetiaSkb Skb) {
          mNumberKeyboard = Skb;
      }

      @Override
      protected boolean onLongPress(Keyboard.Key key) {
          boolean ret = false;
          // Returning true tells the base class the long press was handled, so no popup is shown.
          if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {   
              PlaySoundAndVibrate(); 
              getOnKeyboardActionListener().onKey(ImeSwitcher.KEYCODE_SETTINGS, null);
              ret = true;
          }   
          else {
              // Compares by reference to the keyboard from setNumberSKB. The popup characters must
              // be set before super.onLongPress, which builds the popup; for example, holding '0'
              // offers 0 and +.
              if (getKeyboard() == mNumberKeyboard) {
                  if (key.codes[0] == 'p') {
                    key.popupCharacters = "pw";
                  }else if (key.codes[0] == '0') {
                    key.popupCharacters = "0+";   
                  }
              }
              ret = super.onLongPress(key);
          }
          return ret;
          
      }

      @Override
      public boolean onTouchEvent(MotionEvent me) {
          super.onTouchEvent(me);
          switch (me.getAction()) {
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_DOWN:
                  break;
              case MotionEvent.ACTION_UP:
                  // ACTION_UP falls through to the MOVE break. Returning true for every action
                  // keeps this view receiving the rest of the gesture.
                  invalidateAllKeys();
              case MotionEvent.ACTION_MOVE:
                  break;
    }
          return true;
      }

      public void PlaySoundAndVibrate() {
    if(Settings.getKeySound()){
              mSoundManager.playKeyDown();
          }
        if (Settings.getVibrate()) {
            mVibrator.vibrate(50);
        }
      }

}
