/*
 * Shows the About screen: it fills in the installed version name, wires icon taps to an email
 * chooser and to three web pages, and counts taps on the screen's label to flip a developer-mode
 * flag held by the application. All setup happens once in onCreate. The only state kept on the
 * activity is the tap counter; the flag itself is read and written through the inherited app
 * object. The action bar's home button closes the screen.
 */
package com.draridor.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends BaseFragmentActivity {

	/**
	 * Counts taps on the about label since the last toggle. It lives on this activity instance, so
	 * it starts at zero again whenever the screen is recreated.
	 */
	private int showHiddenOptionsCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.label_about);
        
        // show version number
        TextView versionDisplay = (TextView)findViewById(R.id.about_version_number);
        try {
            // Looks up this app's own package with no extra flags. If the lookup fails, the catch
            // below handles it and the version view keeps whatever text the layout gave it; the
            // same happens when versionName is null.
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            if (versionName != null) {
            	versionDisplay.setText(versionName);
            }
        }  catch (Exception e) {
            Log.e(DrariDorApplication.TAG, "Error checking for version name", e);
        }
        
        // Email contact link handler    	
     	ImageView emailLinkDisplay = (ImageView)findViewById(R.id.about_email);
     	
     	emailLinkDisplay.setOnClickListener(new View.OnClickListener() {
   	      	public void onClick(View v) {                  
       	       	try{
       	          	// Sends the configured contact address and subject through a chooser, so the
       	          	// user picks the mail app. If no activity can take the intent, the exception
       	          	// is swallowed and the tap does nothing.
       	          	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
       	          	emailIntent.setType("plain/text");
       	          	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_address_contact) });
       	          	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject_contact));
       	    		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
         	 	}catch(ActivityNotFoundException ex){
       	 	   	}
   	      	}
  		});
     	
     	// DrariDor link handler    	
      	ImageView webLinkDisplay = (ImageView)findViewById(R.id.about_web_link);
      	
      	webLinkDisplay.setOnClickListener(new View.OnClickListener() {
    	  	public void onClick(View v) {                  
        	    // Opens the configured address in whichever activity handles a view intent for
        	    // that URI; the privacy and terms handlers below do the same with their own
        	    // addresses.
        	    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_draridor)));
        	    startActivity(browserIntent);        	    
    	  	}
   		});
      	
    	// Privacy link handler    	
      	ImageView privacyLinkDisplay = (ImageView)findViewById(R.id.about_privacy_link);
      	
      	privacyLinkDisplay.setOnClickListener(new View.OnClickListener() {
    	  	public void onClick(View v) {                  
        	    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_privacy)));
        	    startActivity(browserIntent);        	    
    	  	}
   		});
      	
    	// Terms link handler
      	ImageView termsLinkDisplay = (ImageView)findViewById(R.id.about_terms_link);
      	
      	termsLinkDisplay.setOnClickListener(new View.OnClickListener() {
    	  	public void onClick(View v) {                  
        	    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_terms)));
        	    startActivity(browserIntent);        	    
    	  	}
   		});   
      	
      	// label click listener for enabling hidden options - after 5 clicks super secret dev mode is toggled
      	TextView aboutLabel = (TextView)findViewById(R.id.about_label);
      	aboutLabel.setOnClickListener(new View.OnClickListener()
      	{
			@Override
			public void onClick(View v)
			{
				showHiddenOptionsCount++;
				// On the fifth tap the counter resets to zero and the flag flips to the opposite
				// of its current value. Taps 1 to 4 do nothing, tap 5 toggles, and another five
				// taps are needed to toggle back.
				if(showHiddenOptionsCount >= 5)
				{
					showHiddenOptionsCount = 0;
					if(!app.isShowHiddenOptions())
					{
						Toast.makeText(AboutActivity.this, "Super secret developer mode enabled!", Toast.LENGTH_LONG).show();
						app.setShowHiddenOptions(true);
					}
					else
					{
						Toast.makeText(AboutActivity.this, "Super secret developer mode disabled", Toast.LENGTH_LONG).show();
						app.setShowHiddenOptions(false);
					}
				}
			}
      	});
    }

    @Override
    protected String getViewName()
    {
    	return "About";
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId())
		{
            // The action bar's up arrow, enabled in onCreate, just finishes this activity and
            // returns to whatever is below it on the back stack; every other item goes to the base
            // class.
            case android.R.id.home:
            	finish();
            	result = true;
            	break;
            default:
            	result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
