/*
 * Shows a login form and switches it between a logged-out state (Login button and register link)
 * and a logged-in state (Logout plus a Sync button). The login button's tag holds LOGGED_IN_TOKEN
 * while the logged-in state is shown. onClick uses that tag to choose between wiping all data and
 * storing the typed credentials before starting a login. While the fragment is resumed it is
 * registered for service notifications. dataChanged turns status updates into progress, toasts and
 * view changes on the UI thread, using two flags to notice when a login or sync it saw running has
 * ended. onResume fills the fields from the stored UserDetail and shows the logged-in state when
 * one exists.
 */
package com.telrolia.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.LicenseActivity;
import com.telrolia.gui.R;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

public class LoginFragment extends Fragment implements View.OnClickListener,
		DataChangeListener, TextWatcher {

	/**
	 * Marker object compared by reference (==), never by equals, so only the instance set by
	 * setUPLoginView counts as the logged-in state.
	 */
	static final Object LOGGED_IN_TOKEN = new Object();
	
	private Button loginButton;
	private Button syncButton;
	private EditText usernameEditText;
	private EditText passwordEditText;
	/**
	 * Set by the first status that shows a login running, and cleared by the next status that
	 * shows none; this lets dataChanged report a login result exactly once.
	 */
	private Boolean isLoginStarted = false;
	/**
	 * Same role as isLoginStarted, for meter or saving-tip sync; it also keeps the refresh toast
	 * to one per sync.
	 */
	private Boolean syncStarted = false;
	private ProgressBar progress;
	private LinearLayout buttonLayout;
	private TextView registerLink;
	private ImageButton infoButton;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_login, container, false);

		// The link movement method is needed for links inside this TextView to react to taps.
		registerLink = (TextView) v.findViewById(R.id.link_oscar);
		registerLink.setMovementMethod(LinkMovementMethod.getInstance());

		loginButton = (Button) v.findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);

		syncButton = (Button) v.findViewById(R.id.button_sync);
		syncButton.setOnClickListener(this);

		usernameEditText = (EditText) v.findViewById(R.id.login_username);
		usernameEditText.addTextChangedListener(this);

		passwordEditText = (EditText) v.findViewById(R.id.login_password);
		passwordEditText.addTextChangedListener(this);

		progress = (ProgressBar) v.findViewById(R.id.Progress);

		buttonLayout = (LinearLayout) v
				.findViewById(R.id.login_buttonlayout);

		infoButton = (ImageButton) v
				.findViewById(R.id.fragment_login_button_more);
		infoButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View view) {

		Context context = view.getContext();

		// Taken on every click, even for the info button, though only the login and sync branches
		// use it.
		UserDetail user = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail();

		if (view.getId() == loginButton.getId()) {

			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// Closes the keyboard using the clicked button's window token before any branch runs.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// Both checks are needed for logout: if the tag is set but no user detail exists, the
			// click falls through and is handled as a fresh login with the field contents.
			if ((loginButton.getTag() == LOGGED_IN_TOKEN)
					&& SMManagedObjectFactory.getInstance().hasUserDetail()) {

				// In case of User Change: remove all data
				SMManagedObjectFactory.getInstance().deleteAllData();
				// The fields are cleared so the previous user's credentials are not shown or sent
				// again.
				usernameEditText.setText("");
				passwordEditText.setText("");

				// Initialize the UserDetail again
				SMManagedObjectFactory.getInstance().findOrCreateUserDetail();

				// first fetch some data to fill up rss feeds after logout
				ServiceFactory.getInstance(context).invokeFeed();

				// change view
				setUPLoginView(true);

			} else if (usernameEditText.getText().length() > 0
					&& passwordEditText.getText().length() > 0) {

				// The credentials are stored on the shared UserDetail before invokeLogin is
				// called. The result comes back later through dataChanged, not from this call.
				user.setUsername(usernameEditText.getText().toString());
				user.setPassword(passwordEditText.getText().toString());

				// force full meter and rss sync
				user.setLastSync(null);

				// try to validate password and get all necessary data
				ServiceFactory.getInstance(context).invokeLogin();

				// analytics
				EasyTracker.getInstance().setContext(getActivity());
				EasyTracker.getTracker().sendEvent("login", "validate", null, null);
				
			} else {

				// Reached when either field is empty.
				Toast.makeText(getActivity(),
						getString(R.string.error_input_invalid_title),
						Toast.LENGTH_SHORT).show();
			}

		} else {

			// Any other registered view falls into the final branch, and here that is only the
			// sync button.
			if (view.getId() == infoButton.getId()) {

				// analytics
				EasyTracker.getInstance().setContext(getActivity());
				EasyTracker.getTracker().sendEvent("login", "info", null, null);
				
				Intent i = new Intent(getActivity(), LicenseActivity.class);
				startActivity(i);
				getActivity().overridePendingTransition(
						R.anim.slide_in_up, R.anim.slide_out_up);

			} else {

				// analytics
				EasyTracker.getInstance().setContext(getActivity());
				EasyTracker.getTracker().sendEvent("login", "sync", null, null);

				// Clearing both timestamps before each invoke asks for a full meter and feed
				// refresh, like the login path does.
				user.setLastSync(null);
				ServiceFactory.getInstance(context).invokeSync();

				user.setLastRSS(null);
				ServiceFactory.getInstance(context).invokeFeed();

			}
		}
	}

	@Override
	public void dataChanged(final SMManagedObject ob) {

		try {
			// getActivity() returns null once the fragment is detached. The NullPointerException
			// catch then drops that notification.
			getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				if (ob instanceof SMStatus) {

					SMStatus status = (SMStatus) ob;

					// Example: statuses "login running", "login running", "done" set the flag and
					// show progress twice, then the third reports the result once and clears the
					// flag.
					if (status.isProgressOngoingOfType(IService.StatusTypes.LOGIN)) {
						isLoginStarted = true;
						showProgress(true);
					} else if (isLoginStarted) {

						// A null error message for LOGIN is treated as a successful login.
						String msg = status.getErrorMessage(IService.StatusTypes.LOGIN);
						if (msg != null) {
							Toast.makeText(getActivity(),
									getString(R.string.error_login),
									Toast.LENGTH_SHORT).show();

							showProgress(false);

							setUPLoginView(false);
							
							EasyTracker.getInstance().setContext(getActivity());
							EasyTracker.getTracker().sendEvent("login", "loginError", null, null);
						} else {
							EasyTracker.getInstance().setContext(getActivity());
							EasyTracker.getTracker().sendEvent("login", "loginSuccessfull", null, null);
							
							setUPLoginView(false);
							showProgress(false);
						}
						isLoginStarted = false;
					} else {
						isLoginStarted = false;
					}

					// Sync progress is shown only while a user detail exists, and either meter or
					// saving-tip sync counts as running.
					if (SMManagedObjectFactory.getInstance()
							.hasUserDetail()
							&& (status
									.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) || status
									.isProgressOngoingOfType(IService.StatusTypes.SAVING_TIP_SYNC))) {
						
						// only announce the refresh once per sync
						if(syncStarted == false)
						Toast.makeText(getActivity(), getString(R.string.refresh_user_data),
							Toast.LENGTH_SHORT).show();
						
						syncStarted = true;
						showProgress(true);
					} else if (syncStarted) {

						// wait to see if BOTH a null message has been returned
						// then hide everything

						String msg = status
								.getErrorMessage(IService.StatusTypes.METER_SYNC);
						// A meter-sync error wins; the saving-tip error is shown only when the
						// meter sync has none.
						if (msg == null)
							msg = status
									.getErrorMessage(IService.StatusTypes.SAVING_TIP_SYNC);

						if (msg != null && SMManagedObjectFactory.getInstance().hasUserDetail()) {
							Toast.makeText(getActivity(), msg,
								Toast.LENGTH_SHORT).show();
						}
						
						EasyTracker.getInstance().setContext(getActivity());
						// Sent whenever a tracked sync ends, even when an error toast was shown.
						EasyTracker.getTracker().sendEvent("login", "syncSuccessfull", null, null);
						
						showProgress(false);
						syncStarted = false;
					} else {
						syncStarted = false;
					}

				} else if (ob instanceof UserDetail)
				{
					setUPLoginView(false);
				}
			}
		});
		} catch (NullPointerException e) {
		}
	}

	/**
	 * The progress bar and the button row are never visible together, so the buttons cannot be
	 * pressed while work runs.
	 */
	private void showProgress(Boolean show) {
		if (show) {

			buttonLayout.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);

		} else {

			buttonLayout.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);

		}
	}

	/**
	 * Passing true forces the logged-out layout even if a user detail exists, as after logout
	 * where findOrCreateUserDetail has just recreated one. Passing false makes the layout follow
	 * hasUserDetail.
	 */
	private void setUPLoginView(boolean allowNewLogin) {
		if ((allowNewLogin == false)
				&& SMManagedObjectFactory.getInstance().hasUserDetail()) {

			Resources r = getResources();
			loginButton.setText(r.getString(R.string.logout));
			loginButton.setTag(LOGGED_IN_TOKEN);

			syncButton.setEnabled(true);
			syncButton.setVisibility(View.VISIBLE);

			registerLink.setVisibility(View.GONE);
		} else {
			Resources r = getResources();
			loginButton.setText(r.getString(R.string.button_txt_login));
			loginButton.setTag(null);

			syncButton.setEnabled(false);
			syncButton.setVisibility(View.GONE);

			registerLink.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onResume() {

		// Registered here and removed in onPause, so dataChanged only touches views while the
		// fragment is resumed.
		ServiceFactory.getInstance(getActivity()).addNotificationListener(this);

		// populate edittext with the existing configuration
		String username = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail().getUsername();
		// The null checks leave the field untouched when nothing is stored.
		if (username != null)
			usernameEditText.setText(username);

		String password = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail().getPassword();
		if (password != null)
			passwordEditText.setText(password);
		
		setUPLoginView(false);

		super.onResume();
	}

	@Override
	public void onPause() {
		ServiceFactory.getInstance(getActivity())
				.removeNotificationListener(this);
		super.onPause();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
