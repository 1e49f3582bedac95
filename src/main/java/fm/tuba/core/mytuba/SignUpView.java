/*
 * Sign-up form inside the MyTuba screen. It checks the fields locally and sends a create-account
 * request; on success it hands the new login and password to the login view and navigates there.
 * Leaving the email field fills an empty login with the part before '@'. createAccountAPICall
 * holds the request while it runs, onPause cancels it, and resetFields empties the form.
 */
package fm.tuba.core.mytuba;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.R;
import fm.tuba.core.Tuba;
import fm.tuba.core.api.AccountAPI;

public class SignUpView extends BaseView {

	private AccountAPI.AccountAPICall createAccountAPICall;
	private EditText email;
	private EditText login;
	private EditText password;
	private EditText repeatPassword;
	private RadioButton sexMale;
	private RadioButton sexFemale;
	private Button buttonSignUp;

	public SignUpView(MyTubaActivity context) {
		super(context, R.id.signup_view);	
		
		email = (EditText) root.findViewById(R.id.email);
		login = (EditText) root.findViewById(R.id.login);
		password = (EditText) root.findViewById(R.id.password);
		repeatPassword = (EditText) root.findViewById(R.id.repeat_password);
		sexMale = (RadioButton) root.findViewById(R.id.sex_male);
		sexFemale = (RadioButton) root.findViewById(R.id.sex_female);
		buttonSignUp = (Button) root.findViewById(R.id.btn_signup);
		
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// email lost focus: suggest a login from its local part
					if (login.getText().toString().equals("")){
						String mail = email.getText().toString();
						int atPos = mail.indexOf('@');
						if (atPos > 0) {
							login.setText(mail.substring(0, atPos));
						}	
					}	
				}				
			}
		});
		
		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				signUp();				
			}
		});
	
	}

	private boolean isValidEmail(String mail) {
		return mail != null && mail.length() > 5 && mail.contains("@") && mail.contains(".");
	}
	
	private void signUp() {		
		final String sEmail = email.getText().toString();
		final String sLogin = login.getText().toString();
		final String sPassword = password.getText().toString();
		final String sRepeatPassword = repeatPassword.getText().toString();
		boolean maleChecked = sexMale.isChecked();
		boolean femaleChecked = sexFemale.isChecked();
		
		// The checks run in this order and stop at the first failure, so only one error shows at a
		// time.
		if (!isValidEmail(sEmail)) {
			myTuba.showError(0, getString(R.string.wrong_email), null, null, "OK");
			return;
		}
		
		// Passwords shorter than 5 characters are refused; exactly 5 passes.
		if (sPassword.length() < 5) {
			myTuba.showError(0, getString(R.string.password_too_short), null, null, "OK");
			return;
		}
		
		if (!sRepeatPassword.equals(sPassword)) {
			myTuba.showError(0, getString(R.string.different_passwords), null, null, "OK");
			return;
		}
		
		if (sLogin.length() == 0) {
			myTuba.showError(0, getString(R.string.fill_all_fields), null, null, "OK");
			return;
		}		
		
		// == binds tighter than ^, so this reads maleChecked ^ !femaleChecked. It is true (error)
		// when both buttons or neither are checked, and false when exactly one is.
		if (maleChecked ^ femaleChecked == false) {
			myTuba.showError(0, getString(R.string.select_sex), null, null, "OK");
			return;
		}
		
		// Male is sent as "1" and female as "0"; the check above ensures exactly one is checked.
		String sex = maleChecked ? "1" : "0";
		
		createAccountAPICall = Tuba.getInstance().getAccountAPI().createAccount(sLogin, sPassword, sEmail, sex, new AccountAPI.SimpleAPIListener() {

			public void operationFailed(int errorCode, String message) {
				Tuba.log(this, "operationFailed: " + message);
				createAccountAPICall = null;
				// The server's message is shown with code 0 in place of the errorCode passed in.
				myTuba.showError(0, message, null, null, "OK");				
			}

			public void operationDone() {
				createAccountAPICall = null;
				myTuba.hideProgress();
				
				myTuba.runOnUiThread(new Runnable() {

					public void run() {
						((LoginView)myTuba.getView(MyTubaActivity.VIEW_LOGIN)).fillUserNameAndPassword(sLogin, sPassword);
						myTuba.navigateToView(MyTubaActivity.VIEW_LOGIN, true);						
						Toast.makeText(myTuba.getApplicationContext(), R.string.registered, Toast.LENGTH_SHORT).show();
					}					
				});											
			}			
		});				
		startWithProgress(R.string.registering, createAccountAPICall);
	}
	
	@Override
	public int getBackToViewId() {
		// Back leads to VIEW_LOGIN, the same view a successful sign-up navigates to.
		return MyTubaActivity.VIEW_LOGIN;
	}

	@Override
	public void onPause() {
		// onResume does not restart a cancelled request, so the user must press sign up again.
		if (createAccountAPICall != null) {
			createAccountAPICall.cancel();
			createAccountAPICall = null;
		}
	}

	@Override
	public void onResume() {
	}
	
	/**
	 * The radio buttons are unchecked too, so a reused form must pass the sex check again.
	 */
	public void resetFields() {
		login.setText("");
		password.setText("");
		repeatPassword.setText("");
		email.setText("");
		sexFemale.setChecked(false);
		sexMale.setChecked(false);
	}

}
