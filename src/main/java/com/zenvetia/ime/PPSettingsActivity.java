/*
 * Shows and edits the input method's settings screen, backed by a shared Settings store. onCreate
 * loads the preference tree from XML, opens the Settings instance on the default shared
 * preferences and copies its values into the checkboxes. updateWidgets then pulls the list index,
 * pen colour, write delay and pen width from Settings into fields and summary texts. Four
 * preference listeners open custom dialogs through showDialog and onCreateDialog; where a dialog
 * saves a choice it writes it into Settings, calls updateWidgets and removes itself so it is
 * rebuilt next time. onPause copies every widget and field back into Settings and calls writeBack,
 * and onDestroy releases the instance.
 */
package com.zenvetia.ime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

public class PPSettingsActivity extends PreferenceActivity 
{
	/**
	 * Log tag; every log call in this class is also gated by DEBUG, so nothing is logged while it
	 * is false.
	 */
	private static String TAG = "PPSettingsActivity";
	private boolean DEBUG = false;
	// Dlg Command Name
	private static final int DLG_PENWIDTHIMG	= 1001;
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to pick a
	 * builder, so each value must stay distinct.
	 */
	private static final int DLG_WRITEDELAYBAR	= 1002;
	private static final int DLG_PENCOLORIMG	= 1003;
	private static final int DLG_ABOUT	 		= 1004;

	private CheckBoxPreference	mKeySoundPref		= null;
	private CheckBoxPreference	mVibratePref		= null;
	private CheckBoxPreference	mFullWordWidthPref	= null;
	private Preference			mPencolorImgPref	= null;
	/**
	 * Pen colour index 0 to 4, copied from Settings by updateWidgets and written back in onPause,
	 * so it must be refreshed after every change to Settings or onPause would store an old value.
	 */
	private int					mPencolor			= 0;
	private Preference			mDelayseekbarPref	= null;
	/**
	 * Write-delay level 0 to 9, kept in step with Settings the same way as mPencolor.
	 */
	private int					mDelayseekbar		= 0;
	private Preference			mPenwidthImgPref	= null;
	/**
	 * Pen width index 0 to 4, kept in step with Settings the same way as mPencolor.
	 */
	private int					mPenwidth			= 0;
	private ListPreference		mRecognizeResultPref	= null;
	private CheckBoxPreference	mWaitWritingPref	= null;
	private CheckBoxPreference	mFullScreenPref		= null;
	private Preference			mAboutPref			= null;
	
	/**
	 * Delay level currently shown on the seek bar; it is only saved to Settings when the dialog's
	 * OK button is pressed.
	 */
	private int		nSelectItem			= 0;
	/**
	 * The seek bar and label are recreated each time the delay dialog is built, and SeekBarValue
	 * and the seek bar listener write through these fields.
	 */
	private SeekBar mSeekBar			= null;
	private TextView mProgressText		= null;
	/**
	 * The image button currently shown as pressed in the pen colour dialog, so a new touch can
	 * release it before pressing another.
	 */
	private ImageButton mPencolorIbt	= null;
	/**
	 * Same role as mPencolorIbt, for the pen width dialog.
	 */
	private ImageButton mPenwidthIbt	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (DEBUG) Log.d(TAG, "onCreate");		
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
        PreferenceScreen prefSet = getPreferenceScreen();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean bSilentMode = false;
        boolean bSoundEffectsOff = false;

        // A silent ringer alone is enough to disable the key-sound option below.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
        	bSilentMode = true;
        // bSoundEffectsOff becomes true when the system sound-effects setting is 0. If the setting
        // does not exist, it stays false and only the ringer mode decides.
        try 
        {
        	// Settings.System: Operations for "System" Settings
        	if (android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.SOUND_EFFECTS_ENABLED) == 0)
        		bSoundEffectsOff = true;
        	else
        		bSoundEffectsOff = false;
        }
        catch (SettingNotFoundException snfe)
        {
        	
        }
        // Apps-wide Preferences
        mKeySoundPref			= (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_sound_key));
        // Key sound is shown greyed out when either the ringer is silent or system sound effects
        // are off; its checked state is still loaded and saved as usual.
        if (bSoundEffectsOff || bSilentMode)
        	mKeySoundPref.setEnabled(false);
        else
        	mKeySoundPref.setEnabled(true);
        mVibratePref			= (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_vibrate_key));
		mFullWordWidthPref		= (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_symbol_key));
		
		// Handwriting Preferences
		mRecognizeResultPref		= (ListPreference) prefSet.findPreference(getString(R.string.setting_handwriting_result_key));
		mWaitWritingPref		= (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_handwriting_infinite_key));
		mFullScreenPref			= (CheckBoxPreference) prefSet.findPreference(getString(R.string.setting_handwriting_fullscreen_key));
		mPencolorImgPref		= prefSet.findPreference(getString(R.string.setting_handwriting_colorimg_key));
	    mDelayseekbarPref		= prefSet.findPreference(getString(R.string.setting_handwriting_timedelay_key));
	    mPenwidthImgPref		= prefSet.findPreference(getString(R.string.setting_handwriting_widthimg_key));
	    mAboutPref				= prefSet.findPreference(getString(R.string.setting_handwriting_about_key));
		
	    // Only the recognition-result list uses a change listener; the colour, delay, width and
	    // about entries open dialogs on click instead.
	    mRecognizeResultPref.setOnPreferenceChangeListener(new PPRecogResultOnPreferenceChangeListener());
	    mPencolorImgPref.setOnPreferenceClickListener(new PPPencolorPrefOnPreferenceClickListener());
	    mDelayseekbarPref.setOnPreferenceClickListener(new PPTimeDelayPrefOnPreferenceClickListener());
	    mPenwidthImgPref.setOnPreferenceClickListener(new PPPenwidthPrefOnPreferenceClickListener());
	    mAboutPref.setOnPreferenceClickListener(new PPAboutPrefOnPreferenceClickListener());
	    
	    // The Settings instance must exist before any Settings getter below runs; it is released
	    // again in onDestroy.
	    Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
	    // Passes the country part of the current locale, for example "TW" for zh_TW, to Settings.
	    Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());
	    
		// Update for each exist options.
		updatePreference(prefSet, getString(R.string.setting_handwriting_key));
		// Checkbox states are overwritten with the values held by Settings rather than those the
		// preference framework loaded itself.
		mKeySoundPref.setChecked(Settings.getKeySound());
		mVibratePref.setChecked(Settings.getVibrate());
		mFullWordWidthPref.setChecked(Settings.getFullWordWidth());
		mFullScreenPref.setChecked(Settings.getUseFullScreen());
		mWaitWritingPref.setChecked(Settings.getWaitWriting());
		
		// Update widgets like current user saved settings to UI.
		updateWidgets();
	}
	
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes list value, cached fields and summaries each time the screen returns to the
		// foreground.
		updateWidgets();
	}
	
	@Override
	protected void onDestroy()
	{
		if (DEBUG) Log.d(TAG, "onDestroy");
		
		// Drops the Settings instance taken in onCreate; onPause has already run by this point and
		// written the values back.
		Settings.releaseInstance();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		if (DEBUG) Log.d(TAG, "onPause");
	    
		super.onPause();
		
		// Apps-wide Preferences
		Settings.setKeySound(mKeySoundPref.isChecked());
		// Checkbox values are copied into Settings here, the only place they are saved through
		// Settings.
		Settings.setVibrate(mVibratePref.isChecked());
		Settings.setFullWordWidth(mFullWordWidthPref.isChecked());
		
		//Handwriting Settings
		Settings.setRecognizeResult(getListPrefNumber(mRecognizeResultPref));
		// These fields hold what updateWidgets last read from Settings, which includes any choice
		// a dialog saved.
		Settings.setPenColor(mPencolor);
		Settings.setWriteDelay(mDelayseekbar);
		Settings.setPenWidth(mPenwidth);
		Settings.setUseFullScreen(mFullScreenPref.isChecked());
		Settings.setWaitWriting(mWaitWritingPref.isChecked());
		
	    // Called last so that one write-back covers all the values set above.
	    Settings.writeBack();
	}
	
    /**   
	 * Removes a preference whose intent no activity can handle.
	 * @param	parentPref
	 * @param   prefKey 
	 */
    public void updatePreference(PreferenceGroup parentPref, String prefKey)
    {	
    	if (DEBUG) Log.d(TAG, "updatePreference");
    	
	    // Nothing happens when no preference has this key.
	    Preference preference = parentPref.findPreference(prefKey);
	    if (preference == null)
	        return;
	
	    Intent intent = preference.getIntent();
	    if (intent != null) 
	    {
	        PackageManager pm = this.getPackageManager();
	        // Flags 0 means no extra filtering of the matching activities.
	        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
	        // No activity handles this intent.
	        if (list.size() == 0)
	            parentPref.removePreference(preference);
	    }
    }
    
    /**   
	 * Find ListPreference's Number.
	 * @param	listref	Target ListPreference
	 * @return  ListPreference's Index
	 */
    private int getListPrefNumber(ListPreference listref)
    {	
        // Converts the stored string value to its position among the entry values, for example "1"
        // at position 1 gives 1.
        return listref.findIndexOfValue(listref.getValue());
    }  
    
    /**   
	 * Update all widgets.
	 */
	private void updateWidgets()
	{
		if (DEBUG) Log.d(TAG, "updateWidgets");
		
		// Update Checkbox State
		mKeySoundPref.setChecked(mKeySoundPref.isChecked());
		mVibratePref.setChecked(mVibratePref.isChecked());
		mFullWordWidthPref.setChecked(mFullWordWidthPref.isChecked());
		mFullScreenPref.setChecked(mFullScreenPref.isChecked());
		mWaitWritingPref.setChecked(mWaitWritingPref.isChecked());
	
		// The stored recognition result is used directly as an entry position, so a stored 2
		// selects the third entry.
		mRecognizeResultPref.setValueIndex(Settings.getRecognizeResult());	// Update List Value
		mPencolor			= Settings.getPenColor();
		mDelayseekbar		= Settings.getWriteDelay();
		mPenwidth			= Settings.getPenWidth();
		
		// Update List Message
		switch (Settings.getRecognizeResult())
		{
			case 0:
			{
				mRecognizeResultPref.setSummary(R.string.setting_recog_result_only_tc);
			}break;
			
			case 1:
			{
				mRecognizeResultPref.setSummary(R.string.setting_recog_result_only_sc);
			}break;
			
			case 2:
			{
				mRecognizeResultPref.setSummary(R.string.setting_recog_result_both);
			}break;
			default:break;
		}
		
		switch (Settings.getPenColor())
		{
			case 0:
			{
				mPencolorImgPref.setSummary(R.string.setting_pencolor_black);
			}break;
			
			case 1:
			{
				mPencolorImgPref.setSummary(R.string.setting_pencolor_red);
			}break;
			
			case 2:
			{
				mPencolorImgPref.setSummary(R.string.setting_pencolor_green);
			}break;
			
			case 3:
			{
				mPencolorImgPref.setSummary(R.string.setting_pencolor_blue);
			}break;
			
			case 4:
			{
				mPencolorImgPref.setSummary(R.string.setting_pencolor_yellow);
			}break;
			default:break;
		}
		
		switch (Settings.getWriteDelay())
		{
			case 0:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_0);
			}break;
			
			case 1:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_1);
			}break;
			
			case 2:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_2);
			}break;
			
			case 3:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_3);
			}break;
			
			case 4:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_4);
			}break;
			
			case 5:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_5);
			}break;
			
			case 6:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_6);
			}break;
			
			case 7:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_7);
			}break;
			
			case 8:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_8);
			}break;
			
			case 9:
			{
				mDelayseekbarPref.setSummary(R.string.setting_write_delay_9);
			}break;
			default:break;
		}
		
		switch (Settings.getPenWidth())
		{
			case 0:
			{
				mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_0);
			}break;
			
			case 1:
			{
				mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_1);
			}break;
			
			case 2:
			{
				mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_2);
			}break;
			
			case 3:
			{
				mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_3);
			}break;
			
			case 4:
			{
				mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_4);
			}break;
			default:break;
		}
	}
	
	/**   
	* This is ListPreference to reflect changes to the menu when it
	* changed changes.
	*/
	private final class PPRecogResultOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		/**
		 * Runs before the list stores the chosen value; returning true lets the list keep it.
		 */
		public boolean onPreferenceChange(Preference preference, Object object) 
		{
			String val = (String)object;
			// The entry value is parsed as a number and saved as the recognition result, which
			// updateWidgets then uses as a list position, so values "0", "1", "2" must sit at
			// positions 0, 1, 2.
			int code = Integer.parseInt(val);
			
			// This value changed and save the user according to new values.
			Settings.setRecognizeResult(code);
			
			// Reflect the change of values, and then updates UI options.
			updateWidgets();
			
			// Accept the new value.
			return true;
		}
	}
	
	private final class PPPencolorPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener
	{
	    public boolean onPreferenceClick(Preference preference)
		{
	    	// When users click "onPreferenceClick" Call Pencolor Dialog.
			showDialog(DLG_PENCOLORIMG);
	    	
			// Returning true marks the click as handled.
			return true;
		}
	}
	
	private final class PPTimeDelayPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener
	{
	    public boolean onPreferenceClick(Preference preference) 
		{
	    	// When users click "onPreferenceClick" Call TimeDelay Dialog.
	    	showDialog(DLG_WRITEDELAYBAR);
	        
	    	return true;
		}
	}
	
	private final class PPPenwidthPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener
	{
	    public boolean onPreferenceClick(Preference preference) 
		{
	    	// When users click "onPreferenceClick" Call Penwidth Dialog.
	    	showDialog(DLG_PENWIDTHIMG);
	        
	    	return true;
		}
	}
	
	private final class PPAboutPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener
	{
	    public boolean onPreferenceClick(Preference preference) 
		{
	    	// When users click "onPreferenceClick" Call About Dialog.
	    	showDialog(DLG_ABOUT);
	        
	    	return true;
		}
	}
	
	/**
	 * Moves the seek bar and label to the saved delay level: level n maps to progress n times 10,
	 * for example level 3 gives progress 30. It needs mSeekBar and mProgressText from
	 * CreateSeekbarDLG, and out-of-range levels change nothing.
	 */
	public void SeekBarValue()
	{
		switch (Settings.getWriteDelay())
		{
			case 0:
			{
				mProgressText.setText(R.string.setting_write_delay_0);
				// Each setProgress here also runs the seek bar listener, which sets nSelectItem to
				// the same level.
				mSeekBar.setProgress(0);
			}break;
			
			case 1:
			{
				mProgressText.setText(R.string.setting_write_delay_1);
				mSeekBar.setProgress(10);
			}break;
			
			case 2:
			{
				mProgressText.setText(R.string.setting_write_delay_2);
				mSeekBar.setProgress(20);
			}break;
			
			case 3:
			{
				mProgressText.setText(R.string.setting_write_delay_3);
				mSeekBar.setProgress(30);
			}break;
			
			case 4:
			{
				mProgressText.setText(R.string.setting_write_delay_4);
				mSeekBar.setProgress(40);
			}break;
			
			case 5:
			{
				mProgressText.setText(R.string.setting_write_delay_5);
				mSeekBar.setProgress(50);
			}break;
			
			case 6:
			{
				mProgressText.setText(R.string.setting_write_delay_6);
				mSeekBar.setProgress(60);
			}break;
			
			case 7:
			{
				mProgressText.setText(R.string.setting_write_delay_7);
				mSeekBar.setProgress(70);
			}break;
			
			case 8:
			{
				mProgressText.setText(R.string.setting_write_delay_8);
				mSeekBar.setProgress(80);
			}break;
			
			case 9:
			{
				mProgressText.setText(R.string.setting_write_delay_9);
				mSeekBar.setProgress(90);
			}break;
			default:break;
		}
	}
	
	/*
	 *    Show Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// An id not handled below returns null.
		Dialog dialog = null;
		
		switch(id) 
		{
			case DLG_PENWIDTHIMG:
			{
				dialog = CreatePenwidthDLG();
			}break;
			
			case DLG_WRITEDELAYBAR:
			{
				dialog = CreateSeekbarDLG();
			}break;
			
			case DLG_PENCOLORIMG:
			{
				dialog = CreatePencolorDLG();
			}break;
			
			case DLG_ABOUT:
			{
				dialog = CreateAboutDLG();
			}break;
		}
		return dialog;
	}
	
	// seekbar
	Dialog CreateSeekbarDLG()
	{
		// Cancel moves the bar back to the saved level, which also resets nSelectItem, and then
		// discards the dialog.
		android.content.DialogInterface.OnClickListener mCancelListener = new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SeekBarValue();
				// Removing the dialog makes the next showDialog call onCreateDialog again, so the
				// bar and label are rebuilt from the current Settings.
				removeDialog(DLG_WRITEDELAYBAR);
			} 
		};
		
		android.content.DialogInterface.OnClickListener mOkListener = new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Saves the pending level to Settings; updateWidgets then copies it into
				// mDelayseekbar and the summary, so onPause writes the same value.
				Settings.setWriteDelay(nSelectItem);
				updateWidgets();
				removeDialog(DLG_WRITEDELAYBAR);
			} 
		};
	
		SeekBar.OnSeekBarChangeListener mSeekbarListener = new SeekBar.OnSeekBarChangeListener()
		{
			// Snaps any dragged position to the nearest step of 10 and records that step as a
			// level, for example 37 falls in 35 to 44, so the bar jumps to 40 and nSelectItem
			// becomes 4. The setProgress call re-enters this method with 40, which lands in the
			// same range, so the value settles.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) //拖曳時一直被呼叫
			{
				if (progress >= 0 && progress <= 4)
				{ 
					mSeekBar.setProgress(0);
					nSelectItem = 0;
					mProgressText.setText(R.string.setting_write_delay_0); 
				}
				else if (progress >= 5 && progress <= 14)
				{ 
					mSeekBar.setProgress(10);   
					nSelectItem = 1;
					mProgressText.setText(R.string.setting_write_delay_1); 
				}
				else if (progress >= 15 && progress <= 24)
				{ 
					mSeekBar.setProgress(20); 
					nSelectItem = 2;
					mProgressText.setText(R.string.setting_write_delay_2); 
				}
				else if (progress >= 25 && progress <= 34)
				{ 
					mSeekBar.setProgress(30); 
					nSelectItem = 3;
					mProgressText.setText(R.string.setting_write_delay_3); 
				}
				else if (progress >= 35 && progress <= 44)
				{ 
					mSeekBar.setProgress(40); 
					nSelectItem = 4; 
					mProgressText.setText(R.string.setting_write_delay_4); 
				}
				else if (progress >= 45 && progress <= 54)
				{ 
					mSeekBar.setProgress(50); 
					nSelectItem = 5;
					mProgressText.setText(R.string.setting_write_delay_5); 
				}
				else if (progress >= 55 && progress <= 64)
				{ 
					mSeekBar.setProgress(60); 
					nSelectItem = 6;
					mProgressText.setText(R.string.setting_write_delay_6); 
				}
				else if (progress >= 65 && progress <= 74)
				{
					mSeekBar.setProgress(70); 
					nSelectItem = 7;
					mProgressText.setText(R.string.setting_write_delay_7); 
				}
				else if (progress >= 75 && progress <= 84)
				{ 
					mSeekBar.setProgress(80);
					nSelectItem = 8; 
					mProgressText.setText(R.string.setting_write_delay_8); 
				}
				else if (progress >= 85)
				{ 
					mSeekBar.setProgress(90); 
					nSelectItem = 9; 
					mProgressText.setText(R.string.setting_write_delay_9); 
				}
			}
	
			public void onStopTrackingTouch(SeekBar seekBar) {} //拖曳停止時被呼叫
			public void onStartTrackingTouch(SeekBar seekBar) {} //開始拖曳時被呼叫
		};
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);
		
		mProgressText = new TextView(this);
		mProgressText.setGravity(Gravity.CENTER_HORIZONTAL);
		android.view.ViewGroup.LayoutParams params2 = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(mProgressText, params2);
		 
		mSeekBar = new SeekBar(this);
		// The listener is attached before SeekBarValue runs, so the bar's starting position also
		// sets nSelectItem to the saved level.
		mSeekBar.setOnSeekBarChangeListener(mSeekbarListener);
		android.view.ViewGroup.LayoutParams params3 = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(mSeekBar, params3);
		 
		// Ten levels at steps of 10 give positions 0 to 90.
		mSeekBar.setMax(90);
		mProgressText.setTextSize(32);
		SeekBarValue();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Dismissing with Back runs neither button listener, so no level is saved and the dialog
		// is not removed.
		builder.setCancelable(true);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, mCancelListener);
		builder.setPositiveButton(android.R.string.ok, mOkListener);
		builder.setTitle(getResources().getString(R.string.setting_handwriting_time_title));
		
		return builder.create();
	}
	
	// Pencolor
	Dialog CreatePencolorDLG()
	{
		// Moves the pressed look from the previously marked button to the touched one; it expects
		// mPencolorIbt to hold a button already, which the switch below sets for saved colours 0
		// to 4.
		android.view.View.OnTouchListener mTouchListener = new android.view.View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				mPencolorIbt.setPressed(false);
				mPencolorIbt = (ImageButton) v;
				mPencolorIbt.setPressed(true);
				
				// Returning false lets the touch go on to produce the normal click.
				return false;
			}
		};
		
		android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Each button's id was set to its colour index, so the id is saved as the pen
				// colour, for example the third button has id 2.
				switch (v.getId())
				{
					case 0:
					{
						Settings.setPenColor(0);
					}break;
					
					case 1:
					{
						Settings.setPenColor(1);
					}break;
					
					case 2:
					{
						Settings.setPenColor(2);
					}break;
					
					case 3:
					{
						Settings.setPenColor(3);
					}break;
					
					case 4:
					{
						Settings.setPenColor(4);
					}break;
				}
				updateWidgets();
				// Removing the dialog makes the next opening rebuild the buttons with the new
				// colour pressed.
				removeDialog(DLG_PENCOLORIMG);
			}
		};
		
		// Fills the parent in both directions, so each button takes the full width of the layout.
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		 
		ImageButton ibt1 = new ImageButton(this);
		ibt1.setImageResource(R.drawable.setting_color_black);
		ibt1.setOnClickListener(mClickListener);
		ibt1.setOnTouchListener(mTouchListener);
		ibt1.setId(0);
		layout.addView(ibt1, params);
		
		ImageButton ibt2 = new ImageButton(this);
		ibt2.setImageResource(R.drawable.setting_color_red);
		ibt2.setOnClickListener(mClickListener);
		ibt2.setOnTouchListener(mTouchListener);
		ibt2.setId(1);
		layout.addView(ibt2, params);	 
		
		ImageButton ibt3 = new ImageButton(this);
		ibt3.setImageResource(R.drawable.setting_color_green);
		ibt3.setOnClickListener(mClickListener);
		ibt3.setOnTouchListener(mTouchListener);
		ibt3.setId(2);
		layout.addView(ibt3, params);
		
		ImageButton ibt4 = new ImageButton(this);
		ibt4.setImageResource(R.drawable.setting_color_blue);
		ibt4.setOnClickListener(mClickListener);
		ibt4.setOnTouchListener(mTouchListener);
		ibt4.setId(3);
		layout.addView(ibt4, params);
		
		ImageButton ibt5 = new ImageButton(this);
		ibt5.setImageResource(R.drawable.setting_color_yellow);
		ibt5.setOnClickListener(mClickListener);
		ibt5.setOnTouchListener(mTouchListener);
		ibt5.setId(4);
		layout.addView(ibt5, params);
		
		// Marks the saved colour's button as pressed and remembers it for the touch listener.
		switch (Settings.getPenColor())
		{
			case 0:
			{
				ibt1.setPressed(true);
				mPencolorIbt = ibt1;
			}break;
			
			case 1:
			{
				ibt2.setPressed(true);
				mPencolorIbt = ibt2;
			}break;
			
			case 2:
			{
				ibt3.setPressed(true);
				mPencolorIbt = ibt3;
			}break;
			
			case 3:
			{
				ibt4.setPressed(true);
				mPencolorIbt = ibt4;
			}break;
			
			case 4:
			{
				ibt5.setPressed(true);
				mPencolorIbt = ibt5;
			}break;
		}
		
		// The buttons sit in a scroll view so all five stay reachable on short screens.
		ScrollView sview = new ScrollView(this);
		sview.addView(layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setView(sview);
		// With no listener the Cancel button only dismisses; the dialog stays cached and is shown
		// again without rebuilding until a colour is clicked.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(getResources().getString(R.string.setting_handwriting_color_title));
		
		return builder.create();
	}
	
	// Penwidth
	Dialog CreatePenwidthDLG()
	{
		// Same pressed-button hand-off as in the colour dialog, relying on mPenwidthIbt set by the
		// switch below for saved widths 0 to 4.
		android.view.View.OnTouchListener mTouchListener = new android.view.View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				mPenwidthIbt.setPressed(false);
				mPenwidthIbt = (ImageButton) v;
				mPenwidthIbt.setPressed(true);
				
				return false;
			}
		};
	
		android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The clicked button's id, set with setId below, is saved as the pen width index.
				switch (v.getId())
				{
					case 0:
					{
						Settings.setPenWidth(0);
					}break;
						
					case 1:
					{
						Settings.setPenWidth(1);
					}break;
						
					case 2:
					{
						Settings.setPenWidth(2);
					}break;
						
					case 3:
					{
						Settings.setPenWidth(3);
					}break;
						
					case 4:
					{
						Settings.setPenWidth(4);
					}break;
				}
				updateWidgets();
				// Removing the dialog makes the next opening rebuild the buttons with the new
				// width pressed.
				removeDialog(DLG_PENWIDTHIMG);
			}
		};
		
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		 
		ImageButton ibt1 = new ImageButton(this);
		ibt1.setImageResource(R.drawable.setting_2px);
		ibt1.setOnClickListener(mClickListener);
		ibt1.setOnTouchListener(mTouchListener);
		ibt1.setId(0);
		layout.addView(ibt1, params);
		
		ImageButton ibt2 = new ImageButton(this);
		ibt2.setImageResource(R.drawable.setting_3px);
		ibt2.setOnClickListener(mClickListener);
		ibt2.setOnTouchListener(mTouchListener);
		ibt2.setId(1);
		layout.addView(ibt2, params);
		
		ImageButton ibt3 = new ImageButton(this);
		ibt3.setImageResource(R.drawable.setting_4px);
		ibt3.setOnClickListener(mClickListener);
		ibt3.setOnTouchListener(mTouchListener);
		ibt3.setId(2);
		layout.addView(ibt3, params);
		
		ImageButton ibt4 = new ImageButton(this);
		ibt4.setImageResource(R.drawable.setting_5px);
		ibt4.setOnClickListener(mClickListener);
		ibt4.setOnTouchListener(mTouchListener);
		ibt4.setId(3);
		layout.addView(ibt4, params);
		
		ImageButton ibt5 = new ImageButton(this);
		ibt5.setImageResource(R.drawable.setting_6px);
		ibt5.setOnClickListener(mClickListener);
		ibt5.setOnTouchListener(mTouchListener);
		ibt5.setId(4);
		layout.addView(ibt5, params);
		
		// Marks the saved width's button as pressed and remembers it for the touch listener.
		switch (Settings.getPenWidth())
		{
			case 0:
			{
				ibt1.setPressed(true);
				mPenwidthIbt = ibt1;
			}break;
			
			case 1:
			{
				ibt2.setPressed(true);
				mPenwidthIbt = ibt2;
			}break;
			
			case 2:
			{
				ibt3.setPressed(true);
				mPenwidthIbt = ibt3;
			}break;
			
			case 3:
			{
				ibt4.setPressed(true);
				mPenwidthIbt = ibt4;
			}break;
			
			case 4:
			{
				ibt5.setPressed(true);
				mPenwidthIbt = ibt5;
			}break;
		}
		
		ScrollView sview = new ScrollView(this);
		sview.addView(layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setView(sview);
		// With no listener the Cancel button only dismisses, leaving the cached dialog to be
		// reused.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(getResources().getString(R.string.setting_handwriting_strokewidth_title));
		
		return builder.create();
	}
	
	// About
	Dialog CreateAboutDLG()
	{
		android.content.DialogInterface.OnClickListener mOkListener = new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Removing the dialog means the next opening builds it again.
				removeDialog(DLG_ABOUT);
			} 
		};
		
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		 
		TextView about = new TextView(this);
		about.setText(getResources().getString(R.string.setting_handwriting_about));
		about.setGravity(Gravity.CENTER);
		layout.addView(about, params);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.setting_logo);
		builder.setCancelable(true);
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, mOkListener);
		builder.setTitle(getResources().getString(R.string.setting_handwriting_about_title));
		
		return builder.create();
	}
}
