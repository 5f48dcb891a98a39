/*
 * Login screen that holds two forms in a ViewFlipper: username with password, and passcode.
 * Clickable spans in each form's info text flip between the forms or open a password reset dialog.
 * Both login buttons restart the same loader id, which authenticates through ServiceManager in the
 * background and then fetches and stores the current event. onLoadFinished either opens
 * MainActivity or shows an error. The flipper index and whether a login is in progress are saved
 * across recreation, so a recreated screen can reattach to the running loader. Non-production
 * builds swap in an autocomplete username field and prefill test credentials.
 */
package com.galnotro.maa.ui;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.OnTextChangedListener;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.AsyncLoader;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.PasswordResetDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SupportNotificationDialogFragment;

public class LoginActivity extends BaseActivity {
	/**
	 * Extra key under which a caller can pass a message that is shown once in a popup when this
	 * screen opens.
	 */
	public static final String ARG_MESSAGE = "message";
	private static final String ARG_PASSCODE_LOGIN = "passcodeLogin";
	private static final String ARG_VIEW_FLIPPER_INDEX = "viewFlipperIndex";
	private static final String ARG_LOADING = "loading";
	
	/**
	 * Non-null exactly while a login attempt is showing its dialog; onSaveInstanceState saves this
	 * state as ARG_LOADING.
	 */
	private ProgressDialog mDlgProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String message = bundle.getString(ARG_MESSAGE, null);
			if (message != null) {
				// show the passed message once in a popup
				getIntent().removeExtra(ARG_MESSAGE);
				new SupportNotificationDialogFragment()
					.message(message)
					.show(getSupportFragmentManager());
			}
		}

		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		if (savedInstanceState != null) {
			// restore the displayed flipper child after recreation
			int index = savedInstanceState.getInt(ARG_VIEW_FLIPPER_INDEX, 0);
			viewFlipper.setDisplayedChild(index);
			// Both the saved loading flag and a still-existing loader are required; if the loader
			// is gone, no dialog is shown and the screen comes up idle.
			if (savedInstanceState.getBoolean(ARG_LOADING, false) && getLoaderManager().getLoader(LoaderId.ASYNC_LOGIN_USERNAME) != null) {
				// reattach to the login attempt still held by the retained loader
				showLoading(R.string.authenticating);
				// initLoader reuses the existing loader and delivers its result if it is already
				// done, instead of starting a new login attempt.
				getLoaderManager().initLoader(LoaderId.ASYNC_LOGIN_USERNAME, null, loaderCallbacks);
			}
		}
		viewFlipper.setInAnimation(this, R.anim.fade_in);
		viewFlipper.setOutAnimation(this, R.anim.fade_out);
		
		EditText etUsername = (EditText) findViewById(R.id.usernameEdit);
		final EditText etPassword = (EditText) findViewById(R.id.passwordEdit);
		final EditText etPasscode = (EditText) findViewById(R.id.passcodeEdit);
		
		if (Utils.buildType != Utils.BuildType.PRODUCTION) {
			etUsername.setVisibility(View.GONE);
			// Reassigning etUsername makes the enable checks and listeners below use the
			// autocomplete field; onCreateLoader picks the same view id by build type.
			etUsername = (EditText) findViewById(R.id.autocompleteUsernameEdit);
			etUsername.setVisibility(View.VISIBLE);
			
			String[] users = new String[] {
					"test.user01@example.com",
					"test.user02@example.com",
					"test.user03@example.com",
					"test.user04@example.com",
					"test.user05@example.com",
					"test.user06@example.com",
					"test.user07@example.com",
					"test.user08@example.com",
					"test.user09@example.com",
					"test.user10@example.com",
					"test.user11@example.com",
					"test.user12@example.com",
					"test.user13@example.com",
					"test.user14@example.com",
					"test.user15@example.com",
					"test.user16@example.com",
					
					"testuser17",
					"testuser18",
				};
			ArrayAdapter<String> usernamesAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_dropdown_item_1line, users);
			AutoCompleteTextView auctv1 = (AutoCompleteTextView) etUsername; 
			auctv1.setAdapter(usernamesAdapter);
			auctv1.setText(users[0]);
			// Selects the whole prefilled name so typing replaces it.
			auctv1.setSelection(0, etUsername.getText().length());
			etPassword.setText("YOUR_TEST_PASSWORD");
			etPasscode.setText("YOUR_TEST_PASSCODE");
		}
		
		String usernameInfoText = getString(R.string.username_login_info);
		String resetPasswordText = getString(R.string.reset_password);
		String switchToPasscodeLoginInfoText = getString(R.string.switch_to_passcode_login_info);
		String switchToPasscodeLoginText = getString(R.string.switch_to_passcode_login);
		// The link texts are appended to the info text so spans can be placed by position; for
		// example, with info "Forgot it? " (11 chars) and "Reset" (5 chars), the reset span covers
		// 11 to 16.
		usernameInfoText += resetPasswordText + switchToPasscodeLoginInfoText + switchToPasscodeLoginText;
		
		final SpannableString usernameInfoString = new SpannableString(usernameInfoText);
		
		// indexOf finds the first occurrence, so the span lands on the link text only if it does
		// not also appear earlier in the info text.
		int start = usernameInfoText.indexOf(resetPasswordText);
		int end = start + resetPasswordText.length();
		CustomClickableSpan spanResetPassword = new CustomClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Offline taps get a warning dialog instead of the reset dialog.
				if (Utils.isOnline()) {
					new PasswordResetDialogFragment().show(getSupportFragmentManager(), null);
				} else {
					new NotificationDialogFragment().show(getFragmentManager(), 
							R.string.warning, R.string.network_connection_error_message);
				}
			}
		};
		usernameInfoString.setSpan(spanResetPassword, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		start = usernameInfoText.indexOf(switchToPasscodeLoginText);
		end = start + switchToPasscodeLoginText.length();
		CustomClickableSpan spanSwitchToPasscodeLogin = new CustomClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Advances the flipper to its next child; the span in that child's info text calls
				// showPrevious to come back.
				viewFlipper.showNext();
			}
		};
		usernameInfoString.setSpan(spanSwitchToPasscodeLogin, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tvUsernameLoginInfo = (TextView) findViewById(R.id.username_login_info);
		// Transparent highlight stops a tapped span from flashing a background color.
		tvUsernameLoginInfo.setHighlightColor(Color.TRANSPARENT);
		tvUsernameLoginInfo.setText(usernameInfoString);
		// LinkMovementMethod is what routes touches to ClickableSpan.onClick; without it the spans
		// would not respond.
		tvUsernameLoginInfo.setMovementMethod(LinkMovementMethod.getInstance());

		String passcodeInfoText = getString(R.string.passcode_login_info);
		String switchToUsernameLoginInfoText = getString(R.string.switch_to_username_login_info);
		String switchToUsernameLoginText = getString(R.string.switch_to_username_login);
		passcodeInfoText += switchToUsernameLoginInfoText + switchToUsernameLoginText;
		
		final SpannableString passcodeInfoString = new SpannableString(passcodeInfoText);
		
		start = passcodeInfoText.indexOf(switchToUsernameLoginText);
		end = start + switchToUsernameLoginText.length();
		CustomClickableSpan spanSwitchToUsernameLogin = new CustomClickableSpan() {
			@Override
			public void onClick(View widget) {
				viewFlipper.showPrevious();
			}
		};
		passcodeInfoString.setSpan(spanSwitchToUsernameLogin, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tvPasscodeLoginInfo = (TextView) findViewById(R.id.passcode_login_info);
		tvPasscodeLoginInfo.setHighlightColor(Color.TRANSPARENT);
		tvPasscodeLoginInfo.setText(passcodeInfoString);
		tvPasscodeLoginInfo.setMovementMethod(LinkMovementMethod.getInstance());
		
		final Button btnUsernameLogin = (Button) findViewById(R.id.username_login_button);
		// The initial state is set here because the text listeners fire only on later edits;
		// prefilled debug values therefore enable the button at once.
		btnUsernameLogin.setEnabled(etUsername.getText().length() > 0 && etPassword.getText().length() > 0);	
		btnUsernameLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isOnline()) {
					showLoading(R.string.authenticating);
					// restartLoader discards any earlier id-1 loader, so every tap starts a fresh
					// attempt. Null args selects password login, and the field text is read
					// in onCreateLoader.
					getLoaderManager().restartLoader(LoaderId.ASYNC_LOGIN_USERNAME, null, loaderCallbacks);
				} else {
					new NotificationDialogFragment().show(getFragmentManager(), 
							R.string.warning, R.string.network_connection_error_message);
				}
			}
		});
		
		final Button btnPasscodeLogin = (Button) findViewById(R.id.passcode_login_button);
		btnPasscodeLogin.setEnabled(etPasscode.getText().length() > 0);
		btnPasscodeLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isOnline()) {
					// Tracks only the passcode attempt here; successful logins of both kinds are
					// tracked in the loader.
					Tracker.track("auth-login-passcode", false);
					showLoading(R.string.authenticating);
					Bundle bundle = new Bundle();
					bundle.putBoolean(ARG_PASSCODE_LOGIN, true);
					// Both forms share one loader id, so a new tap of either button replaces any
					// running attempt; the bundle flag tells onCreateLoader to use the passcode.
					getLoaderManager().restartLoader(LoaderId.ASYNC_LOGIN_USERNAME, bundle, loaderCallbacks);
				} else {
					new NotificationDialogFragment().show(getFragmentManager(), 
							R.string.warning, R.string.network_connection_error_message);
				}
			}
		});
		
		// username login form callback
		final EditText tmpUsername = etUsername;
		// Shared by both fields, so it rechecks both texts on every change; tmpUsername is a final
		// copy because etUsername is reassigned above.
		OnTextChangedListener usernameLoginListener = new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				boolean enable = (tmpUsername.length() > 0 && etPassword.getText().length() > 0);
				btnUsernameLogin.setEnabled(enable);
			}
		};
		etUsername.addTextChangedListener(usernameLoginListener);
		etPassword.addTextChangedListener(usernameLoginListener);
		
		// passcode login form callback
		OnTextChangedListener passcodeLoginListener = new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				// s is the passcode field's own text, since this listener is attached only to that
				// field.
				boolean enable = (s.length() > 0);
				btnPasscodeLogin.setEnabled(enable);
			}
		};
		etPasscode.addTextChangedListener(passcodeLoginListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		int index = flipper.getDisplayedChild();
		outState.putInt(ARG_VIEW_FLIPPER_INDEX, index);
		// The loading flag is derived from the dialog reference, which stays non-null until
		// hideLoading's posted runnable clears it.
		outState.putBoolean(ARG_LOADING, mDlgProgress != null);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog is not left attached to a destroyed activity.
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Subclasses supply onClick; this base only styles the link text in the toplink blue color
	 * without an underline.
	 */
	public abstract static class CustomClickableSpan extends ClickableSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			int toplinkBlue = App.getContext().getResources().getColor(R.color.toplink_blue);
			ds.setColor(toplinkBlue);
			ds.setUnderlineText(false);
		}
	}
	
	/**
	 * The dialog is not cancelable, so it stays up until hideLoading dismisses it after the loader
	 * finishes.
	 */
	private void showLoading(int info) {
		mDlgProgress = new ProgressDialog(LoginActivity.this);
		mDlgProgress.setMessage(getString(info));
		mDlgProgress.setCancelable(false);
		mDlgProgress.show();
	}
	
	private void hideLoading() {
		if (mDlgProgress != null) {
			// The Handler binds to the calling thread's looper, so dismissal and clearing the
			// reference run after onLoadFinished returns.
			Handler hideHandler = new Handler();
			hideHandler.post(new Runnable() {
				@Override
				public void run() {
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}
			});
		}
	}
	
	/**
	 * One callbacks object serves every loader this activity starts; only the ASYNC_LOGIN_USERNAME
	 * id is handled.
	 */
	private final LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle data) {
			AsyncLoader loader = null;
			switch (id) {
				case LoaderId.ASYNC_LOGIN_USERNAME: {
					// Field text is read here on the UI thread when the loader is created, not
					// when the load runs.
					final boolean passcodeLogin = (data != null) && data.getBoolean(ARG_PASSCODE_LOGIN, false);
					EditText etPasscode = (EditText) findViewById(R.id.passcodeEdit);
					final String passcode = etPasscode.getText().toString();
					// Must match the field choice made in onCreate, or the username would be read
					// from the hidden view.
					boolean isDebugMode = (Utils.buildType != Utils.BuildType.PRODUCTION);
					int usernameViewId = isDebugMode ? R.id.autocompleteUsernameEdit : R.id.usernameEdit;
					EditText etUsername = (EditText) findViewById(usernameViewId);
					EditText etPassword = (EditText) findViewById(R.id.passwordEdit);
					final String username = etUsername.getText().toString();
					final String password = etPassword.getText().toString();
					loader = new AsyncLoader(LoginActivity.this) {
						@Override
						public LoaderPayload loadInBackground() {
							// Only ConnectionException becomes an error payload; any other
							// exception leaves loadInBackground.
							try {
								if (passcodeLogin) {
									ServiceManager.getInstance().authenticateWithPasscode(passcode);
								} else {
									ServiceManager.getInstance().authenticateWithPassword(username, password);
								}
								
								// Reached only when the authenticate call returned without
								// throwing, so only successful logins are tracked here.
								Tracker.track("auth-login", false);
								
								// The current event is fetched and stored in the background before
								// the result is delivered, so MainActivity starts with it set.
								CurrentEvent event = ServiceManager.getInstance().getCurrentEvent();
								ServiceManager.getInstance().setCurrentEvent(event);
								
								return new LoaderPayload(LoaderPayload.STATUS_OK);
							} catch (ConnectionException ce) {
								// The error text depends on the login mode, for example the
								// invalid passcode message when the passcode flag was set.
								int messageRes = passcodeLogin ? R.string.login_failed_invalid_passcode_message
										: R.string.login_failed_invalid_username_message;
								// The payload data is an Integer string resource id that
								// onLoadFinished casts back and unboxes.
								return new LoaderPayload(LoaderPayload.STATUS_ERROR, Integer.valueOf(messageRes));
							}
						}
					};
				}
			}
			// Returns null for any id other than ASYNC_LOGIN_USERNAME.
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload data) {
			switch (loader.getId()) {
				case LoaderId.ASYNC_LOGIN_USERNAME: {
					// The dialog is hidden before branching, so it closes on both success and
					// error.
					hideLoading();
					if (data.status == LoaderPayload.STATUS_OK) {
						hideKeyboard();
						
						// Resets the stored appDataCalls count to 0 on each successful login;
						// commit writes it synchronously.
						App.getSharedPreferences().edit().putInt("appDataCalls", 0).commit();
						
						Intent intent = new Intent(getApplication(), MainActivity.class);
						// CLEAR_TOP together with finish removes this screen from the back stack
						// once MainActivity starts.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						// The cast relies on error payloads always carrying an Integer resource
						// id, as loadInBackground sets.
						new NotificationDialogFragment().show(getFragmentManager(), 
								R.string.error, ((Integer) data.data).intValue());
					}
					break;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) { }
	};
}
