/*
 * Signs the user in, either with the login and password form or through Facebook, and goes to
 * VIEW_HOME with a toast when it succeeds. The Facebook path restores or authorizes a session and
 * then calls facebookLogin. If that fails with one of the two codes below, it creates an account,
 * asks for another name when the proposed one is taken, and runs the Facebook login again once the
 * account exists. The single apiCall field holds whichever request is running, and onPause cancels
 * it.
 */
package fm.tuba.core.mytuba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

public class LoginView extends BaseView {

    /**
     * facebookLogin failures with these two codes lead to account creation instead of an error
     * dialog.
     */
    private static final int NO_USER_FOR_THIS_LOGIN = -13;
    private static final int INVALID_LOGIN_PASSWORD_ERROR_CODE = -12;

	private EditText login     = (EditText)root.findViewById(R.id.login_login);
	private EditText password  = (EditText)root.findViewById(R.id.login_password);
	private Button   signupButton    = (Button)root.findViewById(R.id.btn_signup);
	/**
	 * This button and the two image buttons are looked up in the constructor; the fields above are
	 * set by initializers that run once the BaseView constructor has set root.
	 */
	private Button   loginButton;	
	
	private ImageView facebookButton;
	private ImageView helpButton;

    private AlertDialog facebookLoginUpdateDialog;

	private AlertDialog facebookHelpDialog;
	
	private AccountAPI.AccountAPICall apiCall;
	
	public LoginView(MyTubaActivity context) {
		super(context, R.id.login_view);
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Tuba.log(this, "onClick");
				// VIEW_SIGNUP must be the SignUpView, or the cast fails. Its fields are reset before it
				// is shown.
				SignUpView signUpView = (SignUpView)myTuba.getView(MyTubaActivity.VIEW_SIGNUP);
				signUpView.resetFields();
				
				myTuba.navigateToView(MyTubaActivity.VIEW_SIGNUP, false);
			}
		});

		loginButton = (Button)root.findViewById(R.id.btn_login);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Tuba.log(this, "onClick");								
				login();
			}
		});
		
		facebookButton = (ImageView)root.findViewById(R.id.facebook_btn);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				loginViaFacebookConnect();
			}
		});
		
		helpButton = (ImageView)root.findViewById(R.id.help_btn);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showHelpDialog();			
			}
		});
		
		password.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean rt = false;
				// Enter hides the keyboard and submits the form, and returning true consumes the
				// key. Any other key returns false and is handled normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)myTuba.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					login();
					rt = true;
				}
				
				return rt;
			}
		});
	}

    protected void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myTuba);        
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.fb_help_message_full);
        builder.setPositiveButton(R.string.ok, null);        
        // Kept so that onPause can dismiss the dialog if it is still open.
        facebookHelpDialog = builder.create();
        facebookHelpDialog.show();
    }

	protected void loginViaFacebookConnect() {
	    // When restore returns true, the saved session is reused and the authorize dialog is
	    // skipped. Otherwise authorize asks for the email permission and saves the session only on
	    // completion; a cancel leaves the view as it is.
	    if(!SessionStore.restore(myTuba.getFacebook(), myTuba)) {
	    	myTuba.getFacebook().authorize(myTuba, new String[] {"email"}, MyTubaActivity.FACEBOOK_ACTIVITY_CODE, new Facebook.DialogListener() {
	    		
	    		public void onFacebookError(FacebookError e) {
	    			Toast.makeText(myTuba, e.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
				
				public void onError(DialogError e) {
					Toast.makeText(myTuba, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
				public void onComplete(Bundle values) {
					SessionStore.save(myTuba.getFacebook(), myTuba);					
					facebookAuthorized();
				}
				
				public void onCancel() {
				}
			});
	    } else {
	    	facebookAuthorized();
	    }
	}
    
    /**
     * oldLogin is the name that was refused. Save passes the typed text to
     * createNewTubaAccountForFacebook, and Cancel ends the flow without creating an account.
     */
    private void showFacebookLoginUpdateDialog(String oldLogin) {
        Tuba.log(this, "facebookLoginUpdateDialog()");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(myTuba);
        builder.setTitle(R.string.choose_login);
        
        LinearLayout view = (LinearLayout)LayoutInflater.from(myTuba.getApplicationContext()).inflate(R.layout.login_chooser, null);
        final EditText input = (EditText) view.findViewById(R.id.name);
        
        TextView msg = (TextView)view.findViewById(R.id.message);
        // With ERROR_LOGIN_OCCUPIED, AccountAPI passes the taken login in place of the error message.
        msg.setText(Html.fromHtml("Login <b>" + oldLogin + "</b> jest już zajęty. Wybierz inny login."));
        
        builder.setView(view);
        
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	createNewTubaAccountForFacebook(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        
        facebookLoginUpdateDialog = builder.create();
        facebookLoginUpdateDialog.show();        
    }
    
	private void createNewTubaAccountForFacebook(String overridenUsername) {
		Tuba.log(this, "createNewTubaAccountForFacebook");
		// First attempt passes null as the override name. Code ERROR_LOGIN_OCCUPIED means the name is
		// taken and asks the user for another. On success, Facebook login runs again now that the
		// account exists.
		apiCall = Tuba.getInstance().getAccountAPI().facebookCreateAccount(myTuba.getFacebook(), overridenUsername, 
				new AccountAPI.SimpleAPIListener() {
					
					public void operationFailed(int errorCode, final String errorMessage) {
						apiCall = null;
						if (errorCode == AccountAPI.ERROR_LOGIN_OCCUPIED) { //show dialog for another login name
			        		// Progress is hidden before the name chooser opens.
			        		myTuba.hideProgress();
			        		myTuba.runOnUiThread(new Runnable() {										
			        			public void run() {
			        				showFacebookLoginUpdateDialog(errorMessage);
			        			}
			        		});
			        	} else {
			        		myTuba.showError(errorCode, errorMessage, null, null, "OK");
			        	}
					}
					
					public void operationDone() {
						apiCall = null;
		        		myTuba.hideProgress();
		        		myTuba.runOnUiThread(new Runnable() {
							public void run() {
								facebookAuthorized();
							}
						});	        			        	
					}
				});
		startWithProgress(R.string.registering, apiCall);        
	}		

	/**
	 * Reached after a session is restored, after authorize completes, and after account creation
	 * succeeds. For example, login fails with -13, creation with a null name fails as occupied,
	 * the user saves a new name, creation succeeds, and this method runs again and goes to home.
	 */
	private void facebookAuthorized() {
	    Tuba.log(this, "facebookAuthorized()");
	    
	    apiCall = Tuba.getInstance().getAccountAPI().facebookLogin(myTuba.getFacebook(), new AccountAPI.SimpleAPIListener() {
	        
	        public void operationFailed(int errorCode, String errMsg) {
	            Tuba.log(this, "operationFailed: " + errMsg);
	        	apiCall = null;	        	
                // Any other code ends the flow with an error dialog; only -12 and -13 lead to
                // account creation.
                if (errorCode != INVALID_LOGIN_PASSWORD_ERROR_CODE && errorCode != NO_USER_FOR_THIS_LOGIN) {                	
	        		myTuba.showError(errorCode, errMsg, null, null, "OK");
	        	} else { //create TUBA account with FACEBOOK credentials
	        		// Account creation is started from the UI thread because it opens a progress
	        		// indicator.
	        		myTuba.runOnUiThread(new Runnable() {									
						public void run() {
							createNewTubaAccountForFacebook(null);
						}
					});
	        	}
	        }
	        
	        public void operationDone() {
	        	apiCall = null;
	        	myTuba.hideProgress();	
	        	myTuba.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(myTuba.getApplicationContext(), R.string.logged, Toast.LENGTH_SHORT).show();
				        myTuba.navigateToView(MyTubaActivity.VIEW_HOME, false); //login view -> home view	
					}
				});	        			        	
	        }
	    });
	    startWithProgress(R.string.logging, apiCall);        
    }
	
	protected void login() {
		Tuba.log(this, "login");
		
		// Final so that the success Runnable can pass it to FlurryAgent.
		final String sLogin    = login.getText().toString();
		String sPassword = password.getText().toString();
		// Checks run in order: an empty login first, then a password shorter than 5 characters.
		// For example, login ann with password abcd (4 characters) shows password_too_short and
		// sends nothing, while abcde goes on to the request.
		if (sLogin.length() == 0) {
			myTuba.showError(0, getString(R.string.enter_login), null, null, "OK");
		} else if (sPassword.length() < 5) {
			myTuba.showError(0, getString(R.string.password_too_short), null, null, "OK");
		} else {			
	        apiCall = Tuba.getInstance().getAccountAPI().login(sLogin, sPassword, new AccountAPI.SimpleAPIListener() {
	            
	            public void operationFailed(int errorCode, String errMsg) {
	                Tuba.log(this, "operationFailed: " + errMsg);
	            	apiCall = null;
	            	myTuba.showError(errorCode, errMsg, null, null, "OK");
	            }
	            
	            public void operationDone() {
	                Tuba.log(this, "operationDone()");
	            	apiCall = null;
	            	myTuba.hideProgress();
	        		myTuba.runOnUiThread(new Runnable() {
						public void run() {
							// The analytics user id is set to the typed login, and only after the
							// server accepts it.
							FlurryAgent.setUserId(sLogin);
							Toast.makeText(myTuba.getApplicationContext(), R.string.logged, Toast.LENGTH_SHORT).show();
					        myTuba.navigateToView(MyTubaActivity.VIEW_HOME, false); //login view -> home view	
						}
					});	        			        	
	            }
	        });
            startWithProgress(R.string.logging, apiCall);			
		}		
	}	
	
	/**
	 * Only fills both fields; no login request is sent.
	 */
	public void fillUserNameAndPassword(String userName, String password) {
	    Tuba.log(this, "fillUserNameAndPassword: " + userName);
		login.setText(userName);
		this.password.setText(password);
	}

	@Override
	public int getBackToViewId() {
		return -1; //no back
	}

	@Override
	public void onPause() {
        // Cancels whichever login, Facebook login or account creation request is still running, so
        // its callbacks do not reach a paused view.
        if(apiCall != null) {
            apiCall.cancel();
            apiCall = null;
        }
        
        if(facebookHelpDialog != null) {
            facebookHelpDialog.dismiss();
            facebookHelpDialog = null;
        }
	}

	@Override
	public void onResume() {
	    // Nothing is reloaded here, so the typed login and password stay in their fields across a
	    // pause.
	    Tuba.log(this, "onResume");
	}

}
