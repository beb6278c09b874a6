/*
 * Runs a JWT login on a background thread with the email and password saved in the "Login Email"
 * preferences, decoded with MultiEncryptor, and passes the resulting string to the registered
 * AuthListener on the UI thread. The listener has to be set before the task finishes. With none
 * set, the result is dropped.
 */
package com.tutk.P2PCam264.zenrira;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.tutk.P2PCam264.DELUX.MultiEncryptor;

import general.VSaaS_JSON_API;

public class JWT_Auth_Task extends AsyncTask<Context, Integer, String> {
	 
	 public interface AuthListener{
		 public void AuthCallback( String result);
	 }
	 
	 AuthListener listener;
 
	 @Override
	 protected String doInBackground(Context... contexts) {
	  
		 SharedPreferences shared = contexts[0].getSharedPreferences("Login Email", Context.MODE_PRIVATE);
		 String email = shared.getString("loginEmail", "");
		 String password = shared.getString("loginPwd", "");
		 return VSaaS_JSON_API.JWT_Auth_Two(MultiEncryptor.decode(email), MultiEncryptor.decode(password));
	 }
	 
	 @Override
	 protected void onPostExecute(String result) {
	  super.onPostExecute(result);
	  if (listener!=null) {
		  listener.AuthCallback(result);
		} 
	 }
	 
	 public void setAuthListener( AuthListener listener ){
		 this.listener = listener;
	 }

}
