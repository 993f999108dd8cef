/*
 * Shows the scrollable terms text and, once the user accepts, records the session's user name as
 * the accepted-terms phone in userPrefs, then opens NubaMainTabActivity and finishes.
 * BaseActivity.isCurrentUser compares the session user name against this stored value.
 */
package com.veldaro.nuba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.util.ViewInflater;

/**
 * This activity is the Terms acceptance dialog.
 */
public class TermsActivity extends Activity {

    private ApplicationSession appSession;
    private Button acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInflater.setupActivity(this);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);

        appSession = (ApplicationSession) getApplication();

        setContentView(R.layout.terms);

        TextView content = (TextView) findViewById(R.id.termsContent);
        content.setMovementMethod(new ScrollingMovementMethod());
        content.setText(R.string.termsAndConditions_text);

        acceptButton = (Button) findViewById(R.id.acceptTerms);
        // Colours the screen by whether the user is checked in.
        ViewInflater.applyCheckinColor(this,appSession.isCheckedIn());
        setupAcceptButton();
    }

    private void setupAcceptButton() {
        acceptButton = (Button) findViewById(R.id.acceptTerms);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the user name here makes BaseActivity.isCurrentUser true for the same
                // user afterwards.
                ApplicationSession.userPrefs.setAcceptedTermsPhone(appSession.getUserName());
                Intent intent = new Intent(getApplicationContext(), NubaMainTabActivity.class);
                startActivity(intent);
                // Finishing keeps this screen out of the back stack once the terms are accepted.
                finish();
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
            }
        });
    }
}
