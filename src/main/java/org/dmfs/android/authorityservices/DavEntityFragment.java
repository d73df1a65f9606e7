/*
 * Shows and edits the title, color, sync flag and visibility flag of one DAV collection. The views
 * first show the title and color hints from the arguments; bindSettings later fills them from the
 * SettingsBinder and enables editing. Each user change goes straight to the binder through
 * setValue: title edits from afterTextChanged, the picked color from onActivityResult, and the
 * switch states from onClick. applyColor styles the toolbar and status bar after the current
 * color, and switch changes also post a delayed saveRunnable.
 */
package org.dmfs.android.authorityservices;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.dmfs.android.authorityservices.keys.SyncKeys;
import org.dmfs.android.authorityservices.utils.ColorShades;
import org.dmfs.android.retentionmagic.annotations.Retained;
import org.dmfs.dav.multistatus.WebDavProperties;

public final class DavEntityFragment extends EntityFragmentBase implements
		TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener
{

	private static final String TAG = "debug DavEntityFragment";

	/**
	 * Null until bindSettings receives one; the title and color handlers skip their write while it
	 * is null.
	 */
	private SettingsBinder settingsBinder;
	private EditText titleEdit;
	private TextInputLayout titleLayout;
	private ImageView colorPreview;
	private View colorButton;
	/**
	 * Set from the "nocolor" argument, which newInstance adds when no color hint is given.
	 */
	@Retained("nocolor")
	private boolean mNoColor;
	private ImageView iconView;
	private ViewGroup layoutContainer;
	private Toolbar toolbar;
	SwitchCompat syncSwitch, visibleSwitch;
	/**
	 * The flags last read from the settings in bindSettings.
	 */
	private Boolean syncValue, visibleValue;
	/**
	 * This key and the color key below match those newInstance writes into the arguments and
	 * startEditor puts into the intent.
	 */
	@Retained("org.dmfs.TITLE_HINT")
	private String mInitialTitle;
	@Retained("org.dmfs.COLOR_HINT")
	private Integer mInitialColor;
	/**
	 * Color picked in the color picker or taken from the settings; once set, neither onCreateView
	 * nor bindSettings replaces it with another value.
	 */
	@org.dmfs.android.retentionmagic.annotations.SavedState
	private Integer mTempColor;

	/**
	 * A single instance, so removeCallbacks can cancel an earlier posting of it.
	 */
	private final Runnable saveRunnable = new DelayedSaveRunnable(this);

	private void scheduleSave()
	{
		// Cancels any posting still waiting and posts again, so quick changes lead to one run:
		// toggles at 0 ms and 100 ms give a single run at 400 ms. It uses visibleSwitch's queue,
		// so the views from onCreateView must exist.
		visibleSwitch.removeCallbacks(saveRunnable);
		visibleSwitch.postDelayed(saveRunnable, 300);
	}

	/**
	 *
	 * @param initialTile
	 *            A title for this entity that is shown in case we can't load the actual title.
	 * @param initialColor
	 *            A color to use for this entity until the actual color is loaded.
	 */
	public static DavEntityFragment newInstance(String initialTile,
			Integer initialColor)
	{
		DavEntityFragment entityFragment = new DavEntityFragment();

		Bundle arguments = new Bundle();
		// A null title simply leaves the key out.
		if (initialTile != null)
		{
			arguments.putString("org.dmfs.TITLE_HINT", initialTile);
		}
		// Without a color hint, "nocolor" is set instead, so onCreateView styles the screen with
		// the default colors.
		if (initialColor != null)
		{
			arguments.putInt("org.dmfs.COLOR_HINT", initialColor);
		}
		else
		{
			arguments.putBoolean("nocolor", true);
		}

		entityFragment.setArguments(arguments);

		return entityFragment;
	}

	private void hideKeyboard(View v)
	{
		Log.d(TAG, "hideKeyboard");
		// Focus is cleared before the keyboard is hidden for the view's window.
		v.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@SuppressLint("NewApi")
	private void applyColor(Integer color)
	{
		// Null means no color: default toolbar and status bar colors and a hidden color button, so
		// no picker can be opened.
		if (color == null)
		{
			toolbar.setBackgroundResource(ResourceIds.toolbarColor);
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// setStatusBarColor exists from Lollipop on, hence the version check and the NewApi
			// suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				window.setStatusBarColor(getResources()
						.getColor(ResourceIds.statusBarColor));
			}
			colorButton.setVisibility(View.GONE);
		}
		else
		{
			Integer rgb = color;

			((GradientDrawable) colorPreview.getDrawable())
					.setColor(rgb.intValue());

			// The toolbar uses the light shade; the status bar gets the same hue and saturation
			// with 90% of its brightness, so a value of 0.8 becomes 0.72.
			int light = new ColorShades(rgb.intValue()).getLightColor();
			float[] hsvl = new float[3];
			Color.colorToHSV(light, hsvl);
			hsvl[2] *= 0.9F;
			toolbar.setBackgroundColor(light);

			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				int statusBarColor = Color.HSVToColor(hsvl);

				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				window.setStatusBarColor(statusBarColor);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.entityFragment,
				container, false);

		titleLayout = ((TextInputLayout) view.findViewById(ViewIds.titleLayout));
		titleLayout.setHintAnimationEnabled(false);
		titleEdit = ((EditText) titleLayout.findViewById(ViewIds.titleEdit));
		titleEdit.setText(mInitialTitle);
		titleEdit.setOnFocusChangeListener(this);
		// The listener is added after setText, so the hint title is not written to the settings.
		titleEdit.addTextChangedListener(this);

		// Disabled until bindSettings knows the stored title and whether it may be edited.
		titleEdit.setEnabled(false);

		colorPreview = ((ImageView) view.findViewById(ViewIds.colorPreview));
		colorButton = view.findViewById(ViewIds.colorButton);
		colorButton.setOnClickListener(this);

		syncSwitch = (SwitchCompat) view.findViewById(ViewIds.syncSwitch);
		syncSwitch.setOnClickListener(this);
		syncSwitch.setOnCheckedChangeListener(this);
		visibleSwitch = ((SwitchCompat) view.findViewById(ViewIds.visibleSwitch));
		visibleSwitch.setOnClickListener(this);

		// On Lollipop and later the switches start hidden; bindSettings shows them again once the
		// settings are loaded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			syncSwitch.setVisibility(View.GONE);
			visibleSwitch.setVisibility(View.GONE);
		}

		layoutContainer = ((ViewGroup) view.findViewById(ViewIds.layoutContainer));

		iconView = ((ImageView) view.findViewById(android.R.id.icon));
		toolbar = ((Toolbar) view.findViewById(ViewIds.toolbar));

		((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
		// The toolbar has to be the support action bar before getSupportActionBar returns it here.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setElevation(0.0F);
		actionBar.setHomeAsUpIndicator(DrawableIds.toolbarDrawable);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// A picked or restored color wins over the hint.
		if (mTempColor != null)
		{
			applyColor(this.mTempColor);
		}
		else if (mInitialColor != null)
		{
			applyColor(this.mInitialColor);
		}
		else if (mNoColor)
		{
			applyColor((Integer) null);
		}
		// unless the activity passes an initial color we wait until the data is loaded before applying a style
		return view;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// 123 is the request code used when the color picker is started in onClick.
		if (123 == requestCode)
		{
			if (Activity.RESULT_OK == resultCode && data != null
					&& data.hasExtra("org.openintents.extra.COLOR"))
			{
				// The -1 default is not reached, because the extra was checked above.
				mTempColor = Integer
						.valueOf(data.getIntExtra("org.openintents.extra.COLOR", -1));
				applyColor(mTempColor);
				if (settingsBinder != null)
				{
					try
					{
						// setValue throws before the data is loaded; the color is then kept only
						// in mTempColor, which bindSettings will not overwrite.
						settingsBinder.setValue(org.dmfs.dav.apple.AppleProperties.calendarColor,
								mTempColor);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The activity calls this when the fragment attaches and after each content load, so it may
	 * run several times; a null binder is ignored.
	 */
	@Override
	public final void bindSettings(SettingsBinder settings)
	{
		if (settings == null)
		{
			return;
		}
		settingsBinder = settings;

		try
		{

			// The loaded title replaces the hint; setText triggers afterTextChanged, whose
			// setValue records nothing when the trimmed text equals the loaded title.
			mInitialTitle = (String) this.settingsBinder
					.getValue(WebDavProperties.displayName);

			titleEdit.setText(mInitialTitle);

			titleEdit.setEnabled(this.settingsBinder
					.isEditable(WebDavProperties.displayName));

			titleLayout.setHintAnimationEnabled(true);

			// A null stored flag fails when unboxed in setChecked, and the catch below then skips
			// all later steps.
			syncValue = (Boolean) this.settingsBinder.getValue(SyncKeys.synchronizationKey);
			// The listener is detached so the programmatic setChecked does not call
			// onCheckedChanged.
			syncSwitch.setOnCheckedChangeListener(null);

			// hide the switch while its state is set
			syncSwitch.setVisibility(View.INVISIBLE);

			// set sync switch
			syncSwitch.setChecked(syncValue);

			syncSwitch.setVisibility(View.VISIBLE);

			syncSwitch.setOnCheckedChangeListener(this);

			visibleValue = (Boolean) this.settingsBinder
					.getValue(SyncKeys.visibilityKey);

			// The visibility switch is shown only while sync is on.
			int visibility = syncSwitch.isChecked() ? View.VISIBLE : View.GONE;
			Log.v(TAG, "settings ready " + visibility);

			// hide the switch while its state is set
			if (visibility != View.GONE)
			{
				visibleSwitch.setVisibility(View.INVISIBLE);
			}
			visibleSwitch.setChecked(visibleValue);

			visibleSwitch.setVisibility(visibility);

			Log.v(TAG, "set visiblity ready " + (syncSwitch.isChecked() ? View.VISIBLE : View.GONE));

			scheduleSave();

			// A picked or restored color is kept; only without one is the stored color used.
			if (mTempColor == null)
			{
				this.mTempColor = ((Integer) this.settingsBinder
						.getValue(org.dmfs.dav.apple.AppleProperties.calendarColor));
				applyColor(this.mTempColor);
			}
			this.settingsBinder.getIcon();

			getActivity();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Added after the initial visibilities are set, so only later changes such as
				// toggling sync animate; LayoutTransition needs Honeycomb.
				layoutContainer.setLayoutTransition(new LayoutTransition());
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void afterTextChanged(Editable editable)
	{
		try
		{
			// Every edit is stored trimmed, so "  Work " becomes "Work"; setValue throws before
			// loading, which is caught here.
			if (settingsBinder != null)
			{
				settingsBinder.setValue(
						WebDavProperties.displayName,
						editable.toString().trim());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence sequence, int start,
			int count, int after)
	{
		// nothing to do here
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Registered only on syncSwitch; each change restarts the delayed save.
		Log.v(TAG, "on checked changed " + (isChecked ? View.VISIBLE : View.GONE));
		scheduleSave();
	}

	@Override
	public final void onClick(View v)
	{
		// One listener serves the color button and both switches, so clicks are told apart by view
		// id.
		int id = v.getId();
		if (id == ViewIds.colorButton)
		{
			hideKeyboard(titleEdit);
			Intent intent = new Intent("org.openintents.action.PICK_COLOR");
			try
			{

				// The picker answers in onActivityResult under request code 123; if no app handles
				// the action, a toast is shown instead.
				startActivityForResult(intent, 123);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(getActivity(), StringIds.noColorPicker, Toast.LENGTH_SHORT).show();
			}
		}

		else if (id == ViewIds.visibleSwitch)
		{
			try
			{
				settingsBinder.setValue(SyncKeys.visibilityKey,
						Boolean.valueOf(visibleSwitch.isChecked()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == ViewIds.syncSwitch)
		{
			try
			{
				settingsBinder.setValue(SyncKeys.synchronizationKey,
						Boolean.valueOf(syncSwitch.isChecked()));

				// Turning sync off also stores visibility false, whatever visibleSwitch shows;
				// turning it on again restores visibleSwitch's state. For example, sync off with
				// visible checked stores false, and sync on then stores true.
				if (!syncSwitch.isChecked())
				{
					settingsBinder.setValue(SyncKeys.visibilityKey,
							Boolean.valueOf(syncSwitch.isChecked()));
				}
				else
				{
					settingsBinder.setValue(SyncKeys.visibilityKey,
							Boolean.valueOf(visibleSwitch.isChecked()));
				}

				// Hidden while sync is off, matching bindSettings.
				visibleSwitch.setVisibility(syncSwitch.isChecked() ? View.VISIBLE
						: View.GONE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		// Only the title losing focus hides the keyboard.
		if (ViewIds.titleEdit == v.getId() && !hasFocus)
		{
			hideKeyboard(titleEdit);
		}
	}

	@Override
	public final void onTextChanged(CharSequence sequence, int start,
			int before, int count)
	{
		// nothing to do here
	}
}
