/*
 * Runs email/password sign-in. On creation it first checks for a network connection and closes
 * immediately if there is none. Otherwise the button, or Done on the password keyboard, validates
 * both fields locally. Valid input starts the API login behind a progress dialog. The reply
 * arrives later as a bus event in loginResponse, which dismisses the dialog and on success stores
 * the credentials, registers for push and opens HomeActivity.
 */
package com.draridor.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.draridor.android.apiclient.ApiClientWrapper;
import com.draridor.android.apiclient.event.ApiClientLoginResponseEvent;
import com.draridor.android.util.NetworkUtil;
import com.draridor.android.util.Validator;
import com.draridor.model.Permissions;
import com.draridor.model.User;
import com.draridor.model.response.LoginRegisterResponse;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

public class LoginDrariDorActivity extends BaseFragmentActivity {
    
    
    /**
     * The minimum length for passwords.
     */
    private static final int PASS_MIN_LENGTH = 6;
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The login layout is shown without an action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        
        // Declared final so the anonymous listeners below can capture them; they are assigned only
        // when a connection is present.
        final EditText email;
        final EditText pass;
        
        setContentView(R.layout.activity_login_draridor);
        
        // Verify internet connectivity before proceeding
        if (!NetworkUtil.connectionPresent(app.getConnectivityManager())) {
            // Display error and finish activity as our login request can't even succeed
            Toast.makeText(this, 
                        getString(R.string.error_internet_connection_not_available), 
                        Toast.LENGTH_LONG).show();
            // Closes right after the toast, so no listeners are attached and no login can be
            // attempted offline.
            finish();
            
        } else {
            email = (EditText) findViewById(R.id.input_email);
            pass = (EditText) findViewById(R.id.input_password);
            Button buttonLogin = (Button) findViewById(R.id.button_login);
            
            buttonLogin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitForm(email, pass);
                }
            });
            
            // Pressing Done on the password keyboard submits just as the button does. Other editor
            // actions return false, so the keyboard's default handling still applies.
            pass.setOnEditorActionListener(new OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean actionHandled = false;
                    
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitForm(email, pass);
                        actionHandled = true;
                    }
                    
                    return actionHandled;
                }
            });
        }
    }
    
    /**
     * validate returns an empty string when both fields pass, so an error that is null or only
     * whitespace counts as none. Both values are trimmed before being sent.
     */
    private void submitForm(EditText email, EditText pass) {
        String error = validate(email, pass);
        
        if (error != null && !error.trim().equals("")) {
            // Inputs are no good, the error message contains reason
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            
        } else {
            // Make request to perform login
            callLogin(email.getText().toString().trim(), pass.getText().toString().trim());
        }
    }
    
    @Override
    protected String getViewName() {
        return "Login";
    }
    
    @Subscribe
    public void loginResponse(ApiClientLoginResponseEvent event) {
        // Dismissed first on every reply, pairing with the show() in callLogin.
        progressDialog.dismiss();
        
        // Any error takes this path: a failure analytics event is logged, then a message derived
        // from the error by ApiClientWrapper is shown.
        if (event.getErr() != null) {
            FlurryAgent.logEvent("login_failed");
            
            // Response error, display error info to user
            Toast.makeText(this, ApiClientWrapper.getErrorMessage(event.getErr()), Toast.LENGTH_LONG)
                    .show();

        } else {
            // Successful login
            
            LoginRegisterResponse result = event.getResult();
            
            User user = null;
            Permissions permissions = null;
            
            // A null result is treated like a result missing its user or permissions and ends in
            // the general failure toast.
            if (result != null) {
                user = result.getUser();
                permissions = result.getPermissions();
            }
            
            // Success needs both user and permissions; with either one missing nothing is stored.
            // The literal "password" is passed along with them when the auth info is stored, and
            // this activity is not finished after HomeActivity starts.
            if (user != null && permissions != null) {
                // Store login information for future logins
                app.getAuthenticationManager().storeNativeAuthInfo(user, permissions, 
                        "password");
                    
                // Send registration ID to server (AFTER we are authenticated)
                app.getPushManager().sendPushRegToServer();
                
                // Proceed to the home view (AFTER we are authenticated)
                startActivity(new Intent(this, HomeActivity.class));

            } else {
                // Shouldn't ever happen but handle defensively
                Toast.makeText(this, 
                            getString(R.string.error_general_login_failure), 
                            Toast.LENGTH_SHORT).show();
                Log.e("DrariDor", "Login DrariDor error, response did not contain user and or permissions");
            }
        }
    }
    
    /**
     * Execute the login request to the login endpoint in the API.
     * 
     * @param email
     * @param pass
     */
    private void callLogin(String email, String pass) {
        // Only starts the request; the outcome is delivered asynchronously to loginResponse, which
        // dismisses the dialog shown here.
        FlurryAgent.logEvent("call_login");
        
        progressDialog.setMessage(getString(R.string.message_sending_login));
        progressDialog.show();
        
        app.getApiClient().login(email, pass);
    }
    
    /**
     * Returns an empty string if no error is present, otherwise the string is formatted by the 
     * validation criteria which affect the input.
     * 
     * @return empty string if no error message, otherwise an error message
     */
    private String validate(EditText email, EditText pass) {
        // Each field adds at most one message, email first, then password. For example, an empty
        // email and a 4-character password give the email-required line followed by the
        // password-length message.
        StringBuilder sb = new StringBuilder();
        
        if (isEmpty(email)) {
            sb.append(getString(R.string.input_required_email) + "\n");
        } else if (!Validator.isValidEmail(email.getText().toString())) {
            sb.append(getString(R.string.input_rule_email_invalid) + "\n");
        }
        
        if (isEmpty(pass)) {
            sb.append(getString(R.string.input_required_password) + "\n");
        } else if (pass.getText().toString().length() < PASS_MIN_LENGTH) {
            sb.append(getString(R.string.input_rule_password_length));
        }
        
        return sb.toString();
    }
}
