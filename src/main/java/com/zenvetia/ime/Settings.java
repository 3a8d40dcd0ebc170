/*
 * Keeps the input method's user preferences in static fields that are loaded from one
 * SharedPreferences object and saved back to it as a whole. The first getInstance call builds the
 * single instance, which stores the preferences object and fills every field from it, with
 * built-in defaults for absent keys. After that, the static getters and setters read and change
 * only the in-memory fields, and nothing reaches storage until writeBack stores all nine values in
 * one commit. getInstance must run before setLocaleSetting or writeBack, because both use the
 * stored preferences object.
 */
package com.zenvetia.ime;

import android.content.SharedPreferences;
import android.util.Log;

/** 
         This class contains methods for getting and setting user settings. 
*/

	public class Settings {

	private static boolean DEBUG = false;
	private static String TAG = "PPSettings";
	
	private final static String ANDPY_CONFS_KEYSOUND_KEY = "Sound";
    private final static String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
    private final static String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";
    private final static String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";
    private final static String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";
    private final static String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private final static String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";
    private final static String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";
    private final static String ANDPY_CONFS_FULLSCREEN_KEY = "UseFullScreen";

    /**
     * Number of getInstance calls not yet matched by releaseInstance; the instance is kept while
     * this is above zero.
     */
    private static Settings mInstance = null;
    private static int mRefCount = 0;
    private static SharedPreferences mSharedPref = null;

    private static boolean mKeySound;
    private static boolean mVibrate;
    private static boolean mFullWordWidth;
    private static boolean mWaitWriting;
    private static boolean mUseFullScreen;
    
    private static int mRecognizeResult;
    private static int mPenColor;
    private static int mWriteDelay;
    private static int mPenWidth;

        /**
         * Runs only from getInstance when no instance exists, so preferences are reloaded from
         * storage each time a new instance is built.
         */
        protected Settings(SharedPreferences pref) {
        	if (DEBUG) Log.d(TAG,"Settings");
        	mSharedPref = pref;
            initConfs();
            }

        public static Settings getInstance(SharedPreferences pref) {
        	if (DEBUG) Log.d(TAG,"getInstance");
        	
            if (mInstance == null) {
                mInstance = new Settings(pref);
            }
            // Only checked when Java assertions are enabled; it expects every caller to pass the
            // same preferences object as the first one.
            assert (pref == mSharedPref);
            
            mRefCount ++;
            return mInstance;
        }

        // Picks the recognition result type from the locale, only when none has been stored yet.
        public static void setLocaleSetting(String localestr) {
        	if (DEBUG) Log.d(TAG,"setLocaleSetting");
        	
            // The -1 default marks a key that was never stored, so a value saved by writeBack or
            // the user is never replaced by the locale choice.
            if (mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, -1) == -1) {
                // The match is on the whole string ignoring case: "tw" gives 0, "CN" gives 1, and
                // "zh_TW" or "US" gives 2.
                if (localestr.compareToIgnoreCase("TW") == 0)	{
                        setRecognizeResult(0);
                	}
            	else if (localestr.compareToIgnoreCase("CN") == 0)	{
                        setRecognizeResult(1);
            	} else {
                        setRecognizeResult(2);
            	}

                // Saves every cached field, not just the recognition result, so any unsaved setter
                // changes are committed here too.
                writeBack();
            }
        }

        public static void writeBack() {
        	if (DEBUG) Log.d(TAG,"writeBack");
        	
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
            editor.putBoolean(ANDPY_CONFS_VIBRATE_KEY, mVibrate);
            editor.putBoolean(ANDPY_CONFS_WORDWIDTH_KEY, mFullWordWidth);
            editor.putInt(ANDPY_CONFS_RECOGREL_KEY, mRecognizeResult);
            editor.putInt(ANDPY_CONFS_PENCOLOR_KEY, mPenColor);
            editor.putInt(ANDPY_CONFS_WRITINGDELAY_KEY, mWriteDelay);
            editor.putInt(ANDPY_CONFS_PENWIDTH_KEY, mPenWidth);
            editor.putBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, mWaitWriting);
            editor.putBoolean(ANDPY_CONFS_FULLSCREEN_KEY, mUseFullScreen);
            // commit writes synchronously and returns whether it succeeded; that result is
            // discarded here.
            editor.commit();
        }

        public static void releaseInstance() {
        	if (DEBUG) Log.d(TAG,"releaseInstance");
        	
            mRefCount --;
            // Clears only the instance reference when the count returns to exactly zero; the
            // static values stay in memory until a later getInstance reloads them.
            if (mRefCount == 0) {
                mInstance = null;
            }
        }

        private void initConfs() {
        	if (DEBUG) Log.d(TAG,"initConfs");
        	
            // The second argument of each get call is the default used when the key is absent, for
            // example pen color 3 and write delay 4.
            mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, true);
            mVibrate = mSharedPref.getBoolean(ANDPY_CONFS_VIBRATE_KEY, false);
            mFullWordWidth = mSharedPref.getBoolean(ANDPY_CONFS_WORDWIDTH_KEY, false);
            mRecognizeResult = mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, 2);
            mPenColor = mSharedPref.getInt(ANDPY_CONFS_PENCOLOR_KEY, 3);
            mWriteDelay = mSharedPref.getInt(ANDPY_CONFS_WRITINGDELAY_KEY, 4);
            mPenWidth = mSharedPref.getInt(ANDPY_CONFS_PENWIDTH_KEY, 2);
            mWaitWriting = mSharedPref.getBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, false);
            mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_KEY, false);
        }

        /**
         * Getters return the cached value, which may differ from storage if a setter ran without a
         * following writeBack.
         */
        public static boolean getKeySound() {
            return mKeySound;
            }

        /**
         * Setters accept any value without checking range and change only memory; call writeBack
         * to keep the change.
         */
        public static void setKeySound(boolean v) {
            mKeySound = v;
            }

        public static boolean getVibrate() {
            return mVibrate;
            }

        public static void setVibrate(boolean v) {
            mVibrate = v;
            }

        public static boolean getFullWordWidth() {
            return mFullWordWidth;
            }

        public static void setFullWordWidth(boolean v) {
            mFullWordWidth = v;
            }

        public static int getRecognizeResult() {
            return mRecognizeResult;
            }

        public static void setRecognizeResult(int num) {
            mRecognizeResult = num;
            }
        
        public static int getPenColor() {
            return mPenColor;
            }

        public static void setPenColor(int num) {
            mPenColor = num;
            }
        
        public static int getWriteDelay() {
            return mWriteDelay;
            }

        public static void setWriteDelay(int num) {
            mWriteDelay = num;
            }
        
        public static int getPenWidth() {
            return mPenWidth;
            }

        public static void setPenWidth(int num) {
            mPenWidth = num;
            }
        
        public static boolean getWaitWriting() {
            return mWaitWriting;
            }

        public static void setWaitWriting(boolean v) {
            mWaitWriting = v;
            }
        
        public static boolean getUseFullScreen() {
            return mUseFullScreen;
            }

        /**
         * Like the other setters, this value is lost if the process ends before writeBack.
         */
        public static void setUseFullScreen(boolean v) {
            mUseFullScreen = v;
            }
        }
