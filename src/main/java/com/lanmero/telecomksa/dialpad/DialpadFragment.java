/*
 * Drives the dial pad screen of a SIP calling app. Keypad buttons edit a number field at its
 * cursor. The call button first checks network, registration and the status text, then normalizes
 * the number, saves an outgoing call log row and opens Call_activity. A Handler built by this
 * fragment takes engine messages (what 3 is a registration result, 2 a call state change, 1 an
 * incoming call) and turns them into status text, Call_activity forwarding, duration tasks, or an
 * incoming call log row plus the call screen. Status text and a Retrofit balance are refreshed on
 * view creation, on local broadcasts received between onStart and onStop, and when a call screen
 * returns. Public statics expose the instance, handler, number field and status label to other
 * classes.
 */
package com.lanmero.telecomksa.dialpad;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.telecomksa.App_Sip_On;
import com.lanmero.telecomksa.CallDurationTask;
import com.lanmero.telecomksa.Call_activity;
import com.lanmero.telecomksa.MainActivity;
import com.lanmero.telecomksa.NetworkChecker;
import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.Utililties.KeyboardUtils;
import com.lanmero.telecomksa.Utililties.NoKeyboardEditText;
import com.lanmero.telecomksa.api.LoginApi;
import com.lanmero.telecomksa.contacts.ContactLookup;
import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.model.BalanceResponse;
import com.lanmero.telecomksa.model.CallLogEntry;
import com.lanmero.telecomksa.model.Contact;
import com.lanmero.telecomksa.model.RegistrationStatus;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipEngine;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DialpadFragment extends Fragment implements Handler.Callback {

	/**
	 * Shared as statics so other classes can reach the number field and status label. onCreateView
	 * reassigns them each time it inflates the view.
	 */
	public static NoKeyboardEditText phoneNumberField;
	public static TextView readyCallText;
	TextView headerText;
	TextView balanceText;
	/**
	 * Published in onCreate. It points at messageHandler, so messages sent to it reach
	 * handleMessage on the thread that built this fragment.
	 */
	public static Handler uiHandler;
	/**
	 * Written into the number field by onResume when not null. onPause resets it to an empty
	 * string.
	 */
	public static String pendingNumber = null;
	static DialpadFragment instance = null;
	/**
	 * Holds the CallInfo of the last incoming call seen by handleMessage (what 1).
	 */
	public static CallInfo currentCall = null;

	LinearLayout button1;
	LinearLayout button2;
	LinearLayout button3;
	LinearLayout button4;
	LinearLayout button5;
	LinearLayout button6;
	LinearLayout button7;
	LinearLayout button8;
	LinearLayout button9;
	LinearLayout buttonStar;
	LinearLayout buttonHash;
	LinearLayout button0;
	LinearLayout buttonBackspace;
	LinearLayout buttonContacts;
	ButtonClickListener buttonClickListener;


	private PowerManager.WakeLock wakeLock;

	private CoordinatorLayout coordinatorLayout;
	RelativeLayout rootLayout;
	private RelativeLayout balanceLayout;
	SharedPreferences prefs;
	private SharedPreferences appSettings;

	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver updateReceiver;

	App_Sip_On app;
	/**
	 * Handler(Callback) binds to the Looper of the constructing thread and routes every message to
	 * handleMessage below.
	 */
	private final Handler messageHandler = new Handler(this);

	public LinearLayout callButton;

	/**
	 * Current status line. It is set by applyStatus and handleMessage and compared against "Ready
	 * to Call" to decide balance visibility and whether calls may be placed.
	 */
	private String statusMessage = "Re-register or wait";
	String pendingText = "";
	boolean callDisconnected = false;

	/**
	 * Account name from the "appsettings" file. It is stamped on each saved call log row and used
	 * to look up the last dialled number.
	 */
	private String username = "";
	private AlphaAnimation clickAnimation = new AlphaAnimation(5.0f, 0.8f);

	public static DialpadFragment getInstance() {
		return instance;
	}

	/**
	 * Fills in the contact name (or "" when no contact matches) and photo, the owner, a
	 * millisecond timestamp and a dd/MM/yyyy date. It then inserts the entry and returns the
	 * stored row. The caller must pass a non-null entry because the setters after the lookup use
	 * it unconditionally.
	 */
	private CallLogEntry saveCallLog(CallLogEntry callLogEntry) {

		String contactName = "";
		if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
			Contact contact = ContactLookup.findContact(getActivity(), callLogEntry.getNumber());
			if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase("")) {
				contactName = contact.getName();
			}
			if (contact != null && contact.getPhoto() != null) {
				callLogEntry.setPhoto(contact.getPhoto());
			}
		}
		callLogEntry.setName(contactName);
		callLogEntry.setUsername(username);
		callLogEntry.setTimestamp(new Date().getTime());
		callLogEntry.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));

		CallLogDatabase callLogDatabase = new CallLogDatabase(getActivity().getApplicationContext());
		callLogDatabase.open();
		CallLogEntry addCallLogEntry = null;
		// An empty number is never inserted. In that case null is returned and also stored as the
		// current call log.
		if (callLogEntry.getNumber() != null && !callLogEntry.getNumber().equals("")) {
			addCallLogEntry = callLogDatabase.insertCallLog(callLogEntry);
			if (addCallLogEntry != null && addCallLogEntry.getNumber() != null) {
				// Only a successful insert tells the call log list to reload.
				sendCallLogUpdate(true, "");
			}
		}
		callLogDatabase.close();
		callLogDatabase.release();
		// The stored row becomes the entry that updateCallDuration later writes the connected
		// seconds onto.
		CallStateManager.getInstance().setCurrentCallLog(addCallLogEntry);
		return addCallLogEntry;
	}


	/**
	 * Rereads the account name and header text so broadcasts can pick up changed settings. prefs
	 * and appSettings open the same "appsettings" file, so the order of use between them does not
	 * matter.
	 */
	private void loadUserSettings() {

		appSettings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		if (appSettings.contains("username")) {
			username = appSettings.getString("username", "");
		} else {
			username = "";
		}
		if (prefs.contains("header_text")) {
			headerText.setText(prefs.getString("header_text", "Example Voice"));
		} else {
			headerText.setText("Example Voice");
		}
	}


	/**
	 * Asks ActivityManager for one running task and returns its top activity. handleMessage uses
	 * it to skip opening a second call screen when Call_activity is already in front.
	 */
	private ComponentName getTopActivity() {

		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getRunningTasks(1).get(0).topActivity;
	}


	/**
	 * Long-pressing the 0 key inserts "+" at the cursor. Returning true consumes the event, so the
	 * normal click that would insert the 0 tag does not also fire.
	 */
	private void setupPlusOnLongClick() {

		button0.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (view.getId() == R.id.btn_0) {
					appendDigit("+");
				}
				return true;
			}
		});
	}


	/**
	 * Only builds the receiver. onStart registers it and onStop unregisters it, so onCreateView
	 * must call this before the fragment starts.
	 */
	private void registerUpdateReceiver() {

		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean update = intent.getBooleanExtra("Updation", false);
				if (update) {
					// Known codes in the "Error" extra are swapped for user text. For example
					// "503" becomes the service-unavailable message. Any other value, including
					// null, is passed to updateStatus unchanged.
					if (intent.hasExtra("Error")) {
						String credential_error = intent.getStringExtra("Error");
						if (credential_error != null && credential_error.equalsIgnoreCase("403")) {
							credential_error = "Invalid UserName/Password";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("404")) {
							credential_error = "Invalid Username/Password";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("408")) {
							credential_error = "408-Re-register";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("500")) {
							credential_error = "No Internet Connection";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("502")) {
							credential_error = "Bad Gateway, Please contact your switch provider";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("503")) {
							credential_error = "Service Unavailable, Please contact your switch provider";
						} else if (credential_error != null && credential_error.equalsIgnoreCase("Connecting..")) {
							credential_error = "Connecting..";
						}
						updateStatus(credential_error);
					} else {
						updateStatus("");
					}
					// Every update broadcast reloads settings and the balance, whatever status it
					// carried.
					loadUserSettings();
					refreshBalance();
				}
				if (intent.hasExtra("Balance") && intent.getBooleanExtra("Balance", false)) {
					refreshBalance();
				}
				// 1 and 2 in the "displayDIalogUpdation" extra select the two dialog hooks; 0, the
				// default when absent, selects neither.
				int showUpdateDialog = intent.getIntExtra("displayDIalogUpdation", 0);
				if (showUpdateDialog == 1) {
					showUpdateDialog();

				} else if (showUpdateDialog == 2) {
					notifyDialogUpdate();
				}
			}
		};
	}


	/**
	 * A call proceeds only when MainActivity.reRegistrationStatus is 0 and the status label reads
	 * "Ready to Call". An empty field is filled with the last number this account dialled instead
	 * of calling. A non-empty field places a call only when no MainActivity.activeCall exists and
	 * the network is up.
	 */
	private void handleCallClick(View view) {
		callButton.setEnabled(true);
		if (MainActivity.reRegistrationStatus == 0) {
			if (readyCallText.getText().toString().trim().equalsIgnoreCase("Ready to Call")) {
				callButton.setEnabled(true);
				view.startAnimation(clickAnimation);
				String number = phoneNumberField.getText().toString().trim();
				if (number.length() == 0) {
					CallLogEntry callLogEntry = loadLastCallLog(username);
					if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
						phoneNumberField.setText(callLogEntry.getNumber());
						phoneNumberField.requestFocus(phoneNumberField.getText().toString().trim().length());
					} else {
						showSnackbar("Please Enter PhoneNumber along with Country code");
					}
				} else {
					if (MainActivity.activeCall == null) {

						if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
							// The button stays disabled while placeCall runs. onActivityResult or
							// onResume re-enables it once the call screen returns.
							callButton.setEnabled(false);
							placeCall(number);
						} else {
							callButton.setEnabled(true);
						}


					} else {
						callButton.setEnabled(true);
						showSnackbar("Please wait, until the previous call gets disconnected");
					}

				}
			} else {
				callButton.setEnabled(true);
			}
		} else {
			showSnackbar("Please check your Network & Re-register..");
		}
	}

	/**
	 * Long snackbar in the primary color with white text, a resource-defined duration and a red
	 * Dismiss action.
	 */
	private void showSnackbar(String msg) {
		Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
		View sbView = snackbar.getView();
		sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		snackbar.setDuration(getResources().getInteger(R.integer.snackbar_time));
		snackbar.setAction("Dismiss", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snackbar.dismiss();
			}
		});
		snackbar.setActionTextColor(Color.RED);

		snackbar.show();

	}


	/**
	 * Opens the system insert-contact screen with the number prefilled. Request code 2 is what
	 * onActivityResult checks to broadcast list updates afterwards.
	 */
	private void addContact(String number) {
		Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
		addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, "");
		addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number + "");
		getActivity().startActivityForResult(addContactIntent, 2);
	}

	/**
	 * Opens the database, reads the newest row for the given account and closes it again. The
	 * result may be null when the account has no history.
	 */
	private CallLogEntry loadLastCallLog(String username) {
		CallLogDatabase callLogDatabase = new CallLogDatabase(getActivity());
		callLogDatabase.open();
		CallLogEntry callLogEntry = callLogDatabase.getLastCallLog(username);
		callLogDatabase.close();
		callLogDatabase.release();
		return callLogEntry;
	}


	/**
	 * Chooses the text for applyStatus. With no network it is always "No Internet Connection".
	 * When the speed test passed, bridge_status is "1" and the logout setting is "logged_out", an
	 * empty status is replaced by "logged_out". In every other case the status is passed through
	 * as given.
	 */
	private void updateStatus(String status) {

		String logout_status = getActivity().getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", "");
		if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
			String bridge_status = appSettings.getString("bridge_status", "");
			App_Sip_On app = App_Sip_On.getInstance();
			boolean speedTestResult = app.isSpeedTestPassed(getActivity());
			if (speedTestResult && bridge_status != null && bridge_status.equalsIgnoreCase("1")) {
				if (logout_status != null && logout_status.equalsIgnoreCase("logged_out")) {
					if (status != null && !status.equalsIgnoreCase("")) {
						applyStatus(status);
					} else {
						applyStatus("logged_out");
					}
				} else {
					applyStatus(status);
				}
			} else {
				applyStatus(status);
			}
		} else {
			applyStatus("No Internet Connection");
		}

		// Any status other than "Ready to Call" hides the balance row. The result is then mirrored
		// into the label and the application object.
		if (!statusMessage.equalsIgnoreCase("Ready to Call")&& balanceText != null) {
			balanceLayout.setVisibility(View.GONE);
		}
		readyCallText.setText(statusMessage);
		App_Sip_On.getInstance().setStatusMessage(statusMessage);
	}


	/**
	 * A non-empty status is shown as-is and hides the balance, except that "logged_out" becomes
	 * the re-registering text. An empty status is derived from CallStateManager: "REGD" with an
	 * account gives "Ready to Call", no account gives "logged_out", otherwise "Connecting, Please
	 * wait..". All three derived cases show the balance. If CallStateManager is null,
	 * statusMessage keeps its previous value.
	 */
	private void applyStatus(String status) {
		if (status != null && !status.equalsIgnoreCase("")) {
			if (status.equalsIgnoreCase("No Internet Connection")) {
				statusMessage = status;

			} else if (status != null && status.equalsIgnoreCase("logged_out")) {
				statusMessage = "Loggedout,Reregistering app";
			} else if (status != null && (status.equalsIgnoreCase("Registering please wait") || status.equalsIgnoreCase("Authentication Failed")
					|| status.equalsIgnoreCase("Invalid operator") || status.equalsIgnoreCase("No response from server"))) {
				statusMessage = status;
			} else {
				statusMessage = status;
			}
			if (balanceText != null) {
				balanceLayout.setVisibility(View.GONE);
			}
		} else if (CallStateManager.getInstance() != null) {
			if (CallStateManager.getInstance().getRegistrationStatus().equalsIgnoreCase("REGD") && CallStateManager.getInstance().getSipAccount() != null) {
				statusMessage = "Ready to Call";
			} else if (CallStateManager.getInstance().getSipAccount() == null) {
				statusMessage = "logged_out";
			} else {
				if (status != null && !status.equalsIgnoreCase("")) {
					statusMessage = status;
				} else {
					statusMessage = "Connecting, Please wait..";
				}
			}
			if (balanceText != null) {
				balanceLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removes every '+', '-', '_', '!', '@' and '%'. For example "+966-50_1" becomes "966501".
	 */
	private String stripSymbols(String number) {

		if (number.contains("+")) {
			number = number.replace("+", "");
		}
		if (number.contains("-")) {
			number = number.replace("-", "");
		}
		if (number.contains("_")) {
			number =number.replace("_","");
		}
		if (number.contains("!")) {
			number = number.replace("!","");
		}
		if (number.contains("@")) {
			number = number.replace("@","");
		}
		if (number.contains("%")) {
			number = number.replace("%","");
		}
	  return number;

	}


	/**
	 * Places an outgoing call to the given number when the account is registered.
	 *
	 * @param number the number to call
	 */
	private void placeCall(String number) {

		// The log entry keeps the number as typed, while the dialled number and the normalized
		// form use the stripped text. The second pattern is a character class, so it tests only
		// whether the first character is '+', '|' or '0'. "966501234567" becomes "00966501234567",
		// and "00966501234567" is kept unchanged.
		if (CallStateManager.getInstance().getRegistrationStatus().equalsIgnoreCase("REGD")) {
			CallLogEntry logEntry = new CallLogEntry();
			logEntry.setNumber(number);
			number = stripSymbols(number);
			Pattern p = Pattern.compile("^[+].*");
			Matcher m = p.matcher(number);
			logEntry.setCallType(0);
			Pattern pp = Pattern.compile("^[+|00].*");
			if (!pp.matcher(number).matches()) {
				logEntry.setNormalizedNumber(("00"+number));
			} else {
				if (m.matches()) {
					logEntry.setNormalizedNumber(("00" + number.substring(1)));
				} else {
					logEntry.setNormalizedNumber(number);
				}
			}
			logEntry.setIncoming(false);
			CallLogEntry addCallLogEntry = saveCallLog(logEntry);
			Intent startCallIntent = new Intent(getActivity(), Call_activity.class);
			startCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startCallIntent.putExtra("islocalextention", true);
			startCallIntent.putExtra("phno", ("" + number));
			startCallIntent.putExtra("call_type", 0);
			startCallIntent.putExtra("call_log", addCallLogEntry);
			// The field is cleared before launching. Request code 10 brings control back to
			// onActivityResult, which refreshes the balance on RESULT_OK.
			phoneNumberField.setText("");
			getActivity().startActivityForResult(startCallIntent, 10);

		} else {
			// When the label still claims readiness but the account is not "REGD", the status is
			// recomputed to correct the label.
			if (readyCallText != null && readyCallText.getText().toString().trim().equalsIgnoreCase("Ready to Call")) {
				updateStatus("");
				showSnackbar("Please check your internet or Re-register");
			} else {
				callButton.setEnabled(true);
				showSnackbar("Call not allowed");
			}

		}

	}


	/**
	 * Inserts the string after the character at cursor position index, or before the first
	 * character when the cursor is at 0. The value "-1" deletes instead of inserting. For "1234"
	 * with the cursor at 2, "5" gives "12534" with the cursor at 3, while "-1" gives "134" with
	 * the cursor at 1.
	 */
	private void appendDigit(String digit) {
		int index = phoneNumberField.getSelectionStart();
		int count = 1;
		String oldNum = phoneNumberField.getText().toString();
		char[] actualChar = oldNum.toCharArray();
		String newNum = "";

		// An empty field just becomes the digit, whatever the cursor.
		if (oldNum.length() > 0) {
			for (char ch : actualChar) {
				if (count == 1 && index == 0) {
					if (digit.equals("-1")) {
						newNum = "" + newNum;
					} else {
						newNum = newNum + digit + ch;
					}
				} else if (count == index) {
					if (digit.equals("-1")) {
						newNum = "" + newNum;
					} else {
						newNum = newNum + ch + digit;
					}
				} else {
					newNum = newNum + ch;
				}
				count++;
			}

		} else {
			newNum = digit;
		}
		int nextCount = 0;
		if (newNum.length() > 0) {
			if (digit.equals("-1")) {
				nextCount = index - 1;
			} else {
				nextCount = index + 1;
			}
		}

		phoneNumberField.setText(newNum);
		phoneNumberField.requestFocus();

		// Up to 15 characters the cursor follows the edit. Beyond that it is placed before the
		// last character.
		if (newNum.length() <= 15) {
			phoneNumberField.setSelection(nextCount);
		} else {
			phoneNumberField.setSelection(newNum.length() - 1);
		}
	}


	/**
	 * Returns early without Retrofit. In that case the wake lock from onStart is held until onStop
	 * releases it.
	 */
	public void refreshBalance() {
		if (app == null || app.getRetrofit() == null) {
			return;
		}

		LoginApi loginService = app.getRetrofit().create(LoginApi.class);
		String userName = "";
		String opCode = "";

		// Credentials come from "username" and "opcode" in "appsettings". Both stay empty when no
		// username is saved, and the request is still sent.
		if (prefs.contains("username")) {
			userName = prefs.getString("username", "");
			opCode = prefs.getString("opcode", "");
		}
		Call<BalanceResponse> balanceCall = loginService
				.getBalance(userName, opCode);

		balanceCall.enqueue(new Callback<BalanceResponse>() {
			@Override
			public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
				try {
					if (response.body() != null && response.body().getBalance() != null && !response.body().getBalance().equalsIgnoreCase("")) {
						String amount = response.body().getBalance().toString();

						String bridge_status = null;

						appSettings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
						if (appSettings.contains("bridge_status")) {
							bridge_status = appSettings.getString("bridge_status", "");
						}
						// With bridge_status "1", characters outside the regex class are stripped,
						// so "SAR 12.50" shows "Bal:12.50". Otherwise the balance text is shown as
						// returned.
						Pattern p = Pattern.compile("[a-zA-Z0-9]");
						if (bridge_status != null && bridge_status.equalsIgnoreCase("1")) {
							amount = amount.replaceAll("[^0-9\\\\d.]", "");
						} else {
							if (p.matcher(amount).find()) {
								balanceText.setText("Bal:" + amount);
							} else {

								if (amount.matches(".*\\d+.*") || amount.matches("[0-9]+")) {
									Double value = Double.parseDouble(amount);
									double formattedvalue = Double.parseDouble(new DecimalFormat("##.####").format(value));
									amount = "" + formattedvalue;

								}
							}
						}
						balanceText.setText("Bal:" + amount);
					} else if (response.body() != null && response.body().getCredit() != null && !response.body().getCredit().equalsIgnoreCase("")) {
						balanceText.setText("Bal:" + response.body().getCredit());
					} else {
						balanceText.setText("Bal:");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The partial wake lock taken in onStart() is released by the first balance result,
				// success or failure alike.
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}

			@Override
			public void onFailure(Call<BalanceResponse> call, Throwable t) {
				Log.v("error", call.toString());
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		});

	}

	/**
	 * Binds every view, wires the keypad and the call, backspace and contacts buttons, and then
	 * sets the initial header, status, receiver and balance. It runs before onStart, which
	 * registers the receiver created here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dial_activity, container, false);
		coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout_dialpadscreen);
		app = (App_Sip_On) getActivity().getApplication();
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.root);
		appSettings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		if (appSettings.contains("username")) {
			username = appSettings.getString("username", "");
		} else {
			username = "";
		}

		prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		buttonClickListener = new ButtonClickListener();
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		phoneNumberField = (NoKeyboardEditText) rootView.findViewById(R.id.edit_num);
		phoneNumberField.setText("");
		phoneNumberField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(getActivity());
			}
		});

		phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		headerText = (TextView) rootView.findViewById(R.id.header_textview);
		if (prefs.contains("header_text")) {
			headerText.setText(prefs.getString("header_text", "Example Voice"));
		} else {
			headerText.setText("Example Voice");
		}
		balanceLayout = (RelativeLayout) rootView.findViewById(R.id.balance_layout);
		balanceText = (TextView) rootView.findViewById(R.id.balance_text);
		readyCallText = (TextView) rootView.findViewById(R.id.text_readycall);
		button1 = (LinearLayout) rootView.findViewById(R.id.btn_1);
		button2 = (LinearLayout) rootView.findViewById(R.id.btn_2);
		button3 = (LinearLayout) rootView.findViewById(R.id.btn_3);
		button4 = (LinearLayout) rootView.findViewById(R.id.btn_4);
		button5 = (LinearLayout) rootView.findViewById(R.id.btn_5);
		button6 = (LinearLayout) rootView.findViewById(R.id.btn_6);
		button7 = (LinearLayout) rootView.findViewById(R.id.btn_7);
		button8 = (LinearLayout) rootView.findViewById(R.id.btn_8);
		button9 = (LinearLayout) rootView.findViewById(R.id.btn_9);
		button0 = (LinearLayout) rootView.findViewById(R.id.btn_0);
		buttonStar = (LinearLayout) rootView.findViewById(R.id.btn_star);
		buttonHash = (LinearLayout) rootView.findViewById(R.id.btn_hash);
		buttonBackspace = (LinearLayout) rootView.findViewById(R.id.btn_backspace);
		buttonBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(clickAnimation);
				// Sends a DEL key event so the field deletes at its own cursor. A long press
				// clears the whole number.
				phoneNumberField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		});

		buttonBackspace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				phoneNumberField.setText("");
				return false;
			}
		});

		buttonContacts = (LinearLayout) rootView.findViewById(R.id.btn_contacts);
		buttonContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(clickAnimation);
				String phoneNumber = phoneNumberField.getText().toString().trim();
				if (phoneNumber.length() == 0) {
					showSnackbar("Please Enter Number");
				} else {
					addContact(phoneNumber);
				}
			}
		});
		button1.setOnClickListener(buttonClickListener);
		button2.setOnClickListener(buttonClickListener);
		button3.setOnClickListener(buttonClickListener);
		button4.setOnClickListener(buttonClickListener);
		button5.setOnClickListener(buttonClickListener);
		button6.setOnClickListener(buttonClickListener);
		button7.setOnClickListener(buttonClickListener);
		button8.setOnClickListener(buttonClickListener);
		button9.setOnClickListener(buttonClickListener);
		button0.setOnClickListener(buttonClickListener);
		buttonStar.setOnClickListener(buttonClickListener);
		buttonHash.setOnClickListener(buttonClickListener);

		setupPlusOnLongClick();
		phoneNumberField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		callButton = (LinearLayout) rootView.findViewById(R.id.btn_calllayout);
		// The button is disabled first to block repeated taps. Both speed-test branches run
		// handleCallClick. Without network the button is re-enabled and only a snackbar appears.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callButton.setEnabled(false);
				if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
					String bridge_status = appSettings.getString("bridge_status", "");
					App_Sip_On app = App_Sip_On.getInstance();
					boolean speedTestResult = app.isSpeedTestPassed(getActivity());
					if (speedTestResult && bridge_status != null && bridge_status.equalsIgnoreCase("1")) {
						handleCallClick(view);
					} else {
						handleCallClick(view);
					}
				} else {
					callButton.setEnabled(true);
					showSnackbar("No Internet Connection");

				}
			}
		});


		// The stored VERSION_CODE is read and then overwritten with 2 in the default preferences
		// on each view creation.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		settings.getInt("VERSION_CODE", 0);
		settings.edit().putInt("VERSION_CODE", 2).apply();
		// The soft keyboard stays hidden because the keypad buttons are the input method for this
		// field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		loadUserSettings();
		updateStatus("");
		registerUpdateReceiver();
		refreshBalance();

		return rootView;
	}


	/**
	 * Request 10 with RESULT_OK refreshes the balance. Request 2, or any other request ending in
	 * RESULT_OK, broadcasts call log and contact updates when the field holds a number. Every path
	 * then clears the field and re-enables the call button.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			refreshBalance();
		} else if (requestCode != 10 && (resultCode == Activity.RESULT_OK || requestCode == 2)) {
			String currentnumber = phoneNumberField.getText().toString().trim();
			if (currentnumber != null && currentnumber.length() > 0) {
				sendCallLogUpdate(true, currentnumber);
				sendContactsUpdate(true);
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
			Toast.makeText(getActivity(), "Incoming call onActivityResult", Toast.LENGTH_LONG).show();
		}
		phoneNumberField.setText("");
		callButton.setEnabled(true);
	}

	/**
	 * Local broadcast to the call log screen. The addednumber extra carries the just-saved contact
	 * number, or "" after a call log insert or update.
	 */
	public void sendCallLogUpdate(boolean value, String addednumber) {
		Intent intent = new Intent("com.lanmero.telecomksa.CallLogsActivity.REQUEST_UPDATE");
		intent.putExtra("Updation", value);
		intent.putExtra("addednumber", addednumber);
		localBroadcastManager.sendBroadcast(intent);
	}

	void showUpdateDialog() {

	}

	void notifyDialogUpdate() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}
		});

	}

	/**
	 * Writes the seconds connected onto the current call log entry held by CallStateManager, then
	 * asks the call log list to refresh.
	 */
	public void updateCallDuration(int seconds) {
		// Relies on the entry stored by saveCallLog for the current call and updates its stored
		// row. CallStateManager must hold a non-null entry at this point.
		CallLogEntry callLogEntry = null;
		if (CallStateManager.getInstance() != null) {
			callLogEntry = CallStateManager.getInstance().getCurrentCallLog();
			callLogEntry.setCallDuration(seconds);
		}
		Context context = getActivity().getApplicationContext();
		CallLogDatabase database = new CallLogDatabase(context);
		database.open();
		database.updateCallLog(callLogEntry);
		database.close();
		database.release();
		sendCallLogUpdate(true, "");
	}

	/**
	 * Publishes this instance and its handler through the statics before any view exists, so
	 * engine messages can reach handleMessage early.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		uiHandler = messageHandler;
		app = (App_Sip_On) getActivity().getApplication();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 3: "Registration successful" marks the account registered and shows "Ready to Call"
		// directly. Any other message, or "" when obj is null, marks it unregistered and goes
		// through updateStatus.
		if (msg.what == 3) {
			String errorCode = "";
			RegistrationStatus registrationStatus = ((RegistrationStatus) (msg.obj));
          if(registrationStatus!=null){
			 errorCode = registrationStatus.getMessage();
		  }
			if (errorCode.equalsIgnoreCase("Registration successful")) {
				if (CallStateManager.getInstance() != null) {
					CallStateManager.getInstance().setRegistered(true);
				}
				statusMessage = "Ready to Call";
				readyCallText.setText(statusMessage);
			} else {
				if (CallStateManager.getInstance() != null) {
					CallStateManager.getInstance().setRegistered(false);
				}
				updateStatus(errorCode);

			}
		} else if (msg.what == 2) {
			// what 2: the call state is passed on to Call_activity's handler when one is set. A
			// disconnect starts CallDurationTask with the CallInfo.
			CallInfo info = (CallInfo) msg.obj;
			if (Call_activity.currentHandler != null) {
				Message.obtain(Call_activity.currentHandler, 2, info).sendToTarget();
			}
			if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				new CallDurationTask(getInstance().getActivity()).execute(info);
				if (callDisconnected) {
					callDisconnected = false;
				}
			}

		} else if (msg.what == 1) {
			// incoming call
			final CallInfo incomingCall = (CallInfo) msg.obj;
			currentCall = incomingCall;
			@SuppressWarnings("unused")
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
			ComponentName componentName = getTopActivity();

			// Runs only when Call_activity is not already the top activity. A remote URI that is
			// wholly a quoted string is parsed through the quote matcher. Otherwise the caller is
			// the text between the first ':' and the first '@', so "sip:966501234567@host" gives
			// "966501234567".
			if (!componentName.getClassName().equals(Call_activity.class.getName())) {
				String username = "";
				Pattern pattern = Pattern.compile("\"([^\"]*)\"");
				String uri = incomingCall.getRemoteUri();
				Matcher matcher = pattern.matcher(uri);
				if (matcher.matches()) {
					while (matcher.find()) {
						username = matcher.group(1);
					}
				} else {
					username = uri.substring(uri.indexOf(":") + 1, uri.indexOf("@"));
				}
				CallLogEntry logEntry = new CallLogEntry();
				logEntry.setNumber(username);
				logEntry.setCallType(1);
				Pattern p = Pattern.compile("^[+].*");
				Matcher m = p.matcher(username);
				// Same first-character test as placeCall, but the caller text is not stripped.
				// "+966501234567" therefore becomes "00966501234567" via the '+' branch.
				Pattern pp = Pattern.compile("^[+|00].*");
				if (!pp.matcher(username).matches()) {
					logEntry.setNormalizedNumber(("00"+username));
				} else {
					if (m.matches()) {
						logEntry.setNormalizedNumber(("00" +username.substring(1)));
					} else {
						logEntry.setNormalizedNumber(username);
					}
				}
				logEntry.setIncoming(true);
				// The incoming row is saved and the call is stored in CallStateManager before
				// Call_activity opens with call_type 1.
				CallLogEntry addCallLogEntry = saveCallLog(logEntry);
				CallStateManager.getInstance().setCurrentCall(incomingCall);
				Intent startCallIntent = new Intent(getActivity(), Call_activity.class);
				startCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startCallIntent.putExtra("islocalextention", true);
				startCallIntent.putExtra("phno", ("" + username));
				startCallIntent.putExtra("call_log", addCallLogEntry);
				startCallIntent.putExtra("call_type", 1);
				startCallIntent.putExtra("call_from", "from_callogview");
				SipEngine.onIncomingCall();
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startActivity(startCallIntent);

			}
		}
		return true;
	}

	/**
	 * Local broadcast asking the contacts screen to reload.
	 */
	public void sendContactsUpdate(boolean value) {
		Intent intent = new Intent("com.lanmero.telecomksa.ContactsActivity.REQUEST_UPDATE");
		intent.putExtra("Updation", value);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Holds a partial wake lock while started. It is released by the first balance result or by
	 * onStop, whichever comes first. The receiver built in onCreateView listens for the dial pad's
	 * update action.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "no sleep");
		this.wakeLock.acquire();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("com.lanmero.telecomksa.DialActivity.REQUEST_UPDATE"));
	}


	@Override
	public void onResume() {
		super.onResume();
		// A pending number is placed in the field with the cursor at its end. The call button is
		// re-enabled because a call attempt may have left it disabled.
		if (pendingNumber != null && phoneNumberField != null) {
			phoneNumberField.setText(pendingNumber);
			phoneNumberField.setSelection(phoneNumberField.getText().toString().trim().length());
		}
		if (phoneNumberField != null) {
			phoneNumberField.setFocusableInTouchMode(true);
			phoneNumberField.requestFocus();
		}
		if (callButton != null) {
			callButton.setEnabled(true);
		}
		KeyboardUtils.hideKeyboard(getActivity());
	}

	/**
	 * Set to empty rather than null, so the next onResume() still writes it and clears the field.
	 */
	@Override
	public void onPause() {
		pendingNumber = "";
		super.onPause();
	}

	/**
	 * Unregisters the receiver registered in onStart() and releases the wake lock taken there.
	 */
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}


	/**
	 * Each keypad view's tag is taken as the text to insert at the cursor through appendDigit.
	 */
	public class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			String clicked = (String) view.getTag();
			appendDigit(clicked);
		}
	}


}
