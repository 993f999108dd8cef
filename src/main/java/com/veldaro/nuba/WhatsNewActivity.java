/*
 * Shows a static what's-new screen with a header, a description and three items, each made of an
 * icon, a title and a text, then leads to NubaMainTabActivity when OK is tapped. appSession is
 * read in onCreate only to choose the check-in colour. bindItem fills one included item view at a
 * time.
 */
package com.veldaro.nuba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

public class WhatsNewActivity extends Activity {

    ApplicationSession appSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("CYCLE/LN_WhatsNewActivity", "onCreate");
        super.onCreate(savedInstanceState);
        appSession = (ApplicationSession) getApplication();
        ViewInflater.setupActivity(this);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        setContentView(R.layout.whatsnew);
        // Colours the screen by whether the user is checked in.
        ViewInflater.applyCheckinColor(this, appSession.isCheckedIn());
        setupViews();
    }

    private void setupViews() {
        Button ok = (Button) findViewById(R.id.whatsnewok);
        ok.setOnClickListener(v -> onOkClicked(v));

        TextView header = (TextView) findViewById(R.id.whatsnewheader);
        header.setText(R.string.whatsnewHeader);

        TextView desc = (TextView) findViewById(R.id.whatsnewtext);
        desc.setText(R.string.whatsnewDesc);

        // Each call passes the container id, then the icon, the header and the description
        // resources.
        bindItem(R.id.whatsnew1, R.drawable.punkt1, R.string.whatsnewItemHeader1, R.string.whatsnewItemDesc1);
        bindItem(R.id.whatsnew2, R.drawable.punkt2, R.string.whatsnewItemHeader2, R.string.whatsnewItemDesc2);
        bindItem(R.id.whatsnew3, R.drawable.punkt3, R.string.whatsnewItemHeader3, R.string.whatsnewItemDesc3);
    }

    private void onOkClicked(View view) {
        goToMainTab();
    }

    /**
     * The three item containers share the same child ids, so each lookup is scoped to the item
     * view; a lookup on the activity would reach the same child every time.
     */
    private void bindItem(int layout, int icon, int itemHeader, int itemDesc) {

        View item = findViewById(layout);

        ImageView iconView = (ImageView) item.findViewById(R.id.whatsnewicon);
        iconView.setImageResource(icon);

        TextView header = (TextView) item.findViewById(R.id.whatsnewItemheader);
        header.setText(itemHeader);

        TextView text = (TextView) item.findViewById(R.id.whatsnewItemtext);
        text.setText(itemDesc);
    }

    /**
     * Protected so subclasses can change where OK leads; finishing keeps this screen out of the
     * back stack.
     */
    protected void goToMainTab() {
        startActivity(new Intent(getApplicationContext(), NubaMainTabActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
    }
}
