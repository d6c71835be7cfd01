/*
 * Owns the app's login, account-creation, message and terms dialogs for one main-activity context
 * and switches between them, hiding the others before showing one. Button handlers in the inner
 * dialogs check the network, validate input and hand it to sign-in or account tasks, which receive
 * the dialog they came from. The terms dialog comes back once 24 hours have passed since
 * acceptance. Accepting it stores a timestamp in settings that showTerms compares against, and
 * both paths end in the main activity's onTermsAccepted.
 */
package com.raltero.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.raltero.android.R;
import com.raltero.android.RalteRoApplication;
import com.raltero.android.util.executer.CreateAccountTask;
import com.raltero.android.util.executer.SigninUserTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DialogHelper {
	private static DialogHelper instance;
	private Context context;
	private LoginDialog loginDialog;
	private CreateAccountDialog createAccountDialog;
	private MessageDialog messageDialog;
	private TermsDialog termsDialog;
	
	/**
	 * All four dialogs are built up front with this context. Their layouts are inflated only on
	 * first show, in each dialog's onCreate.
	 */
	private DialogHelper(Context context) {
		this.context = context;
		loginDialog = new LoginDialog(this.context);
		termsDialog = new TermsDialog(this.context);
		createAccountDialog = new CreateAccountDialog(this.context);
		messageDialog = new MessageDialog(this.context);
	}
	
	public static synchronized DialogHelper getInstance(Context context) {
		// A new main activity (e.g. after rotation) gets dialogs of its own.
		if (instance == null || instance.context != context) {
			instance = new DialogHelper(context);
		}
		
		return instance;
	}	
	
	public void showTerms(){
		Long timestamp = RalteRoApplication.getInstance().getSettings().getTermsOfConditionAgreeTimestamp();
		boolean show_dialog = true;
		// Show the terms again once 24 hours have passed since they were accepted.
		if (timestamp!=null){
			Calendar timeAgreed = Calendar.getInstance(); 
			timeAgreed.setTimeInMillis(timestamp);
			timeAgreed.add(Calendar.HOUR_OF_DAY, 24);		
			// Example: accepted at 09:00 yesterday plus 24 hours gives 09:00 today. At 08:59 the
			// dialog is skipped; at 09:01 it is shown.
			show_dialog = new Date().after(timeAgreed.getTime());
		}
		// When the terms are still valid, the main activity is told right away that they were
		// accepted, so callers go on the same way on both paths.
		if (show_dialog)
		{
			// Nothing happens if the dialog is already up or the main activity is finishing;
			// onTermsAccepted is not called in that case.
			if(termsDialog != null && !termsDialog.isShowing()
					&& !RalteRoApplication.getInstance().getMainActivity().isFinishing()) {
				termsDialog.show();
			}
		}
		else
			RalteRoApplication.getInstance().getMainActivity().onTermsAccepted();
	}
	

	
	/**
	 * The login and account dialogs are closed first so only the message is visible. If the
	 * message dialog is already showing, the new title and text are not applied.
	 */
	public void showMessage(String title, String message) {
		hideLogin();
		hideCreateAccount();
		
		if (messageDialog != null && !messageDialog.isShowing()) {
			// Set before show because onStart copies these fields into the views.
			messageDialog.message = message;
			messageDialog.title = title;
			// Nothing is shown while the owning activity is finishing.
			if (messageDialog.getOwnerActivity() != null &&
				messageDialog.getOwnerActivity().isFinishing())
				return;
			messageDialog.show();
		}	
		
		// An open terms dialog is closed and treated as accepted without storing a new timestamp,
		// so the next showTerms decides again from the old one.
		if (termsDialog != null && termsDialog.isShowing()){
			termsDialog.dismiss();
			RalteRoApplication.getInstance().getMainActivity().onTermsAccepted();
		}
		
	}
	
	public void hideMessage() {
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
	}
	
	/**
	 * Closes the account and message dialogs first, so at most one of the three is visible at a
	 * time.
	 */
	public void showLogin() {
		hideCreateAccount();
		hideMessage();
        
		if(loginDialog != null && !loginDialog.isShowing()) {
			loginDialog.show();
		}
	}
	
	public Dialog getLoginDialog() {
		return loginDialog;
	}

	public void hideLogin() {
		if(loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
	}
	
	private void hideCreateAccount() {
		if(createAccountDialog != null && createAccountDialog.isShowing()) {
			createAccountDialog.dismiss();
		}
	}
	
	private void showCreateAccount() {
		hideLogin();
		hideMessage();
        
		if(createAccountDialog != null && !createAccountDialog.isShowing()) {
			createAccountDialog.show();
		}
	}
	
	/**
	 * An empty user or password shows a toast and returns before any task starts; the login
	 * listener has already trimmed both values.
	 */
	private void signIn(String user, String password) {
		if(user.length() == 0) {
			Toast.makeText(context, R.string.create_account__error__email_required,
					Toast.LENGTH_LONG).show();
			return;
		} else if(password.length() == 0) {
			Toast.makeText(context, R.string.create_account__error__pwd_required, 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// Sign-in with email and password.
		SigninUserTask task = new SigninUserTask(context, loginDialog, true);
		task.execute(null, 
				user, 
				password);
	}
	
	/**
	 * Maps both null and a zero-length string to null, so an unfilled registration code is sent as
	 * null.
	 */
	private static String emptyToNull(String value) {
		if (value == null) return null;
		if (value.length() == 0) return null;
		return value;
	}
	
	/**
	 * Uses the same empty checks as signIn. The email and code arrive trimmed from the listener;
	 * the password does not.
	 */
	private void createAccount(String email, String pwd, String regCode) {
		if(email.length() == 0) {
			Toast
			.makeText(
					context,
					R.string.create_account__error__email_required,
					Toast.LENGTH_LONG)
			.show();
			return;
		} else if(pwd.length() == 0) {
			Toast
			.makeText(
					context,
					R.string.create_account__error__pwd_required,
					Toast.LENGTH_LONG)
			.show();
			return;
		}
		
		// Create a new account.
		String locale = "en";
		CreateAccountTask task = new CreateAccountTask(context, createAccountDialog, true);
		task.execute(email, 
				pwd, 
				emptyToNull(regCode), 
				locale);
	}
	
	/**
	 * Dialog whose title and message fields are filled by showMessage before each show.
	 */
	private class MessageDialog extends Dialog {
		private String message;
		private String title;
		private TextView messageView;
		private TextView titleView;
		
		public MessageDialog(Context context) {
			super(context);
			// Back presses and outside taps are ignored, so only code closes this dialog.
			this.setCancelable(false);
		}

		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // requestWindowFeature must come before setContentView, or the window throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.modal_dialog);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Each show sets the texts: showMessage reuses this dialog.
			bindViews();
		}
		
		private void bindViews() {
			messageView = (TextView)findViewById(R.id.messageView);
			titleView = (TextView)findViewById(R.id.titleView);
			
			messageView.setText(message);
			titleView.setText(title);
		}
	}
	
	/**
	 * Collects email, password and registration code. Its create button hands them to
	 * createAccount only when the network is available; otherwise the click does nothing.
	 */
	private class CreateAccountDialog extends Dialog {
	    private EditText emailField;
	    private EditText passwordField;
	    private EditText regCodeField;
	    private Button createButton;
	    
	    public CreateAccountDialog(Context context) {
			super(context);
			this.setCancelable(false);
		}
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.create_account_dialog);
	        
	        bindViews();
	    }
	    
	    private void bindViews() {
	    	emailField = (EditText)findViewById(R.id.email);
	    	passwordField = (EditText)findViewById(R.id.pwd);
	    	regCodeField = (EditText)findViewById(R.id.reg_code);
            createButton = (Button)findViewById(R.id.create_account);
            createButton.setOnClickListener(new View.OnClickListener() {
            	// One helper per listener, built with the date-format string and used here only
            	// for the network check.
            	private HttpHelper httpHelper = new HttpHelper(DialogHelper.this.context
    					.getString(R.string.date_format));
    			
            	@Override
    			public void onClick(View v) {
    				if (httpHelper.isNetworkAvailable()) {
    					getOuter().createAccount(
    							emailField.getText().toString().trim(), 
    							passwordField.getText().toString(), 
    							regCodeField.getText().toString().trim());
    				}
    			}
    		});
	    }
	    
	    /**
	     * Reaches the enclosing DialogHelper so the listener can call its private methods.
	     */
	    private DialogHelper getOuter() {
	    	return DialogHelper.this;
	    }
	}
	
	/**
	 * Sign-in dialog with three routes: email and password, a switch to account creation, and
	 * Facebook login.
	 */
	private class LoginDialog extends Dialog {
        private EditText userNameField;
        private EditText passwordField;
        private Button signInButton;
        private Button createAccountButton;
        
        public LoginDialog(Context context) {
			super(context);
			this.setCancelable(false);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.login_dialog);
	        
	        bindViews();
		}
		
		private void bindViews() {
			userNameField = (EditText)findViewById(R.id.user_name);
			passwordField = (EditText)findViewById(R.id.pwd);
            signInButton = (Button)findViewById(R.id.sign_in_btn);
            signInButton.setOnClickListener(new View.OnClickListener() {
            	private HttpHelper httpHelper = new HttpHelper(DialogHelper.this.context
    					.getString(R.string.date_format));
            	
				@Override
				public void onClick(View v) {
					if (httpHelper.isNetworkAvailable()) {
						getOuter().signIn(
								userNameField.getText().toString().trim(),
								passwordField.getText().toString().trim());
					}
				}
			});
            
            createAccountButton = (Button)findViewById(R.id.create_account_btn);
            createAccountButton.setOnClickListener(new View.OnClickListener() {
            	
            	private HttpHelper httpHelper = new HttpHelper(DialogHelper.this.context
    					.getString(R.string.date_format));
            	
            	@Override
    			public void onClick(View v) {
    				if (httpHelper.isNetworkAvailable()) {
    					// The login dialog is dismissed here first. The hideLogin inside
    					// showCreateAccount then finds it no longer showing and does nothing.
    					dismiss();
    					showCreateAccount();
    				}
    			}
    		});

            // Facebook's login answers MainActivity.onActivityResult, whose callback signs in.
            findViewById(R.id.facebook_sign_in_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the helper's context to be an Activity; any other context
                    // makes this click throw ClassCastException.
                    LoginManager.getInstance().logInWithReadPermissions((Activity) DialogHelper.this.context,
                            Arrays.asList("public_profile", "email"));
                }
            });
		}
		
		private DialogHelper getOuter() {
	    	return DialogHelper.this;
	    }
	}
	
	
		
	/**
	 * Shows the terms text from assets with a single agree button. It is non-cancelable, so
	 * agreeing is the user's only way to close it.
	 */
	private class TermsDialog extends Dialog{
		private TextView termsText;
		private Button agreeButton;
		
		public TermsDialog(Context context) {
			super(context);
			this.setCancelable(false);
			
		}
		
		private void bindViews() {
			termsText = (TextView)findViewById(R.id.termsAndConditionstext);
			termsText.setText(loadTermsText());
			
            agreeButton = (Button)findViewById(R.id.agree_btn);
            agreeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismisses the dialog, tells the activity, then stores the current time that
					// showTerms compares against on its next call.
					dismiss();
					RalteRoApplication.getInstance().getMainActivity().onTermsAccepted();
					RalteRoApplication.getInstance().getSettings().setTermsOfConditionAgreeTimestamp(System.currentTimeMillis());
				}
			});
		}
		
		/**
		 * Reads app_terms.txt line by line and ends each line with a newline. If opening or
		 * reading fails, the error is ignored and the text read so far, possibly none, is
		 * returned.
		 */
		public String loadTermsText(){
			StringBuilder buf = new StringBuilder();
			InputStream txtstream = null;
			InputStreamReader reader = null;
			BufferedReader in = null;
			String str;

			try {

				txtstream = RalteRoApplication.getInstance().getAssets().open("app_terms.txt", AssetManager.ACCESS_RANDOM);

				reader = new InputStreamReader(txtstream);
				in = new BufferedReader(reader);
				while ((str = in.readLine()) != null) {
					buf.append(str + "\n");
				}

			} catch (Exception e) {
				e.getMessage();
			} finally {
				try {
					if(reader != null)
						reader.close();
					if(txtstream != null)
						txtstream.close();
					if(in != null)
						in.close();
				} catch (Exception e2) {
					e2.getMessage();
				}

			}
			return buf.toString();
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.terms_of_conditions_dialog);
	        
	        // Runs after setContentView because findViewById needs the inflated layout. onCreate
	        // runs once per dialog, so the terms text is loaded only on first show.
	        bindViews();
		}
		
	}

}
