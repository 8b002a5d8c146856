/*
 * Returns a query-parameter string to its caller through setResult and then finishes. If prefs
 * hold a non-empty savedSession, the result is "&s=" followed by that session. Otherwise it sets
 * bundleAge to 0, obtains a device id from OpenUDID_manager and, on the logins branch, either
 * returns a no-login string or shows a form whose buttons validate the fields and return a login
 * or signup string. onPause saves whatever is in the email field.
 */
package com.ralvovel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CDOTLoginActivity extends Activity {
    /**
     * Read from the savedSession preference; a non-empty value skips the device-id step.
     */
    String savedSession = "";

    @Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the last typed email is kept under CDOT_PREFS_USERNAME.
		getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE).edit().putString("CDOT_PREFS_USERNAME", ((EditText)findViewById(R.id.loginEmail)).getText().toString()).commit();
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        SharedPreferences prefs = getSharedPreferences("CDOT_MOBILE_PREFS", Activity.MODE_PRIVATE);
        savedSession = prefs.getString("savedSession", "");
        
        if(savedSession.length() > 0){
            // Example: a savedSession of "abc" gives "&s=abc".
            String result="&s="+savedSession;
             
            // send back
            Intent i = new Intent();
            i.putExtra("result", result);
            setResult(Activity.RESULT_OK,i);
            finish();
        } else {
        	SharedPreferences.Editor spe = prefs.edit();
        	spe.putLong("bundleAge", 0);
        	spe.commit();
        	// sync starts initialization, and the loop waits until the manager reports it is
        	// initialized so that getOpenUDID below reads a set value.
        	OpenUDID_manager.sync(this);
        	while(!OpenUDID_manager.isInitialized());
        	final String deviceID = OpenUDID_manager.getOpenUDID();
        	
        	boolean logins = false;
        	if(!logins){
	            // Example: device id "d1" gives "&s=login&f=nologin&unique=d1".
	            String result="&s=login&f=nologin&unique=" + deviceID;
	             
	            // send back
	            Intent i = new Intent();
	            i.putExtra("result", result);
	            setResult(Activity.RESULT_OK,i);
	            finish();
        	} else {
	            setContentView(R.layout.login);
	
	            Button loginButton = (Button) findViewById(R.id.btnLogin);
	            loginButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    Pattern p;
	                    Matcher m;
	                    // email pattern
	                    String loginPattern = "[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\" 
	                    +".[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,4})";
	
	                    p = Pattern.compile(loginPattern);
	
	                    m = p.matcher(((EditText)findViewById(R.id.loginEmail)).getText().toString());
	
	                    // The empty-field check runs before the pattern check, so an empty email
	                    // gets the first toast, not the invalid-address one.
	                    if((((EditText)findViewById(R.id.loginEmail)).getText().length() < 1) || (((EditText)findViewById(R.id.loginPassword)).getText().length() < 1)) {
	                         
	                         Toast.makeText(CDOTLoginActivity.this,"Please enter an email address and password",Toast.LENGTH_LONG).show();
	                    }
	                    else{
	                        if (!m.find()) {
	                             
	                             Toast.makeText(CDOTLoginActivity.this,"Please enter a valid email address",Toast.LENGTH_LONG).show();
	                        }
	                        else{
	                        	// Email, password and device id are joined into the string exactly
	                        	// as entered.
	                        	String result="&s=login&username="+((EditText)findViewById(R.id.loginEmail)).getText().toString()+ "&password=" + ((EditText)findViewById(R.id.loginPassword)).getText().toString()+"&unique=" + deviceID;
	                             
	                            // send result back
	                            Intent i = new Intent();
	                            i.putExtra("result", result);
	                            setResult(Activity.RESULT_OK,i);
	                            finish();
	                        }
	                    }
	                }
	            });
	             
	            Button registerButton = (Button) findViewById(R.id.btnRegister);
	             
	            //signUp button onClick Listener
	            registerButton.setOnClickListener(new View.OnClickListener() {
	                // Uses the same checks as the login button; only the result differs, adding
	                // f=signup&w=verify.
	                public void onClick(View v) {
	                    Pattern p;
	                    Matcher m;
	                    // email pattern
	                    String loginPattern = "[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\" 
	                    +".[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,4})";
	
	                    p = Pattern.compile(loginPattern);
	
	                    m = p.matcher(((EditText)findViewById(R.id.loginEmail)).getText().toString());
	
	                    if((((EditText)findViewById(R.id.loginEmail)).getText().length() < 1) || (((EditText)findViewById(R.id.loginPassword)).getText().length() < 1)) {
	                         
	                         Toast.makeText(CDOTLoginActivity.this,"Please enter an email address and password",Toast.LENGTH_LONG).show();
	                    }
	                    else{
	                        if (!m.find()) {
	                             
	                             Toast.makeText(CDOTLoginActivity.this,"Please enter a valid email address",Toast.LENGTH_LONG).show();
	                        }
	                        else{
	                             
	                            String result="&s=login&f=signup&w=verify&username="+((EditText)findViewById(R.id.loginEmail)).getText().toString() + "&password=" + ((EditText)findViewById(R.id.loginPassword)).getText().toString()+"&unique=" + deviceID;
	                             
	                            // send result back
	                            Intent i = new Intent();
	                            i.putExtra("result", result);
	                            setResult(Activity.RESULT_OK,i);
	                            finish();
	                        }
	                    }
	                }
	            });
	        }
        }
    }
    
    
}
