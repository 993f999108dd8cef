/*
 * Edits a free-text note of up to 500 characters, with a draft that survives pause and resume.
 * onResume sets the editing flag, and while it is set onPause copies the text into the data
 * store's temp note and the next onResume restores it. Save, cancel and check-out all call
 * clearDraft before going back, which resets the flag and the temp note. The fetch button loads
 * the latest note from the server for the current location or for any location; it is throttled by
 * a timestamp in the session and asks before overwriting text.
 */
package com.veldaro.nuba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ArrowKeyMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.CheckInRecord;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.Note;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.service.ApiClient;
import com.veldaro.nuba.ui.ConsumeLongClickListener;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.IntentFactory;
import com.veldaro.nuba.util.ViewInflater;

public class NoteActivity extends BaseActivity implements TaskListener<CheckInRecord> {
	
	private EditText noteInput;
	private Button fetchButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up, R.anim.hold);
		setContentView(R.layout.note);
		
		noteInput = (EditText) findViewById(R.id.note);
		noteInput.setMovementMethod(new ArrowKeyMovementMethod()); // so string will scroll when arrow is pressed
		TextView noteLength = (TextView) findViewById(R.id.noteLengthText);
		// The watcher shows the character count against the same 500 limit that saveAndExit
		// enforces.
		CharCounterWatcher noteWatcher = new CharCounterWatcher(getApplicationContext(), noteLength, 500);
		noteInput.addTextChangedListener(noteWatcher );
		noteInput.setLongClickable(false);
		noteInput.setOnLongClickListener( new ConsumeLongClickListener() );
		
		fetchButton = (Button) findViewById(R.id.fetchNoteButton);
		
		ViewInflater.applyCheckinColor(this, getAppSession().isCheckedIn());
		bindButtons(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The flag is set in onResume, so every pause after the screen was shown saves the draft
		// until clearDraft resets it.
		if(appSession.isEditingNotes()){
			ApplicationSession.getDataStore().setTempNote( this.noteInput.getText().toString() );
		}
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// A saved draft comes first; the session note fills the field only when no draft is being
		// edited and the field is still empty, so it never overwrites typed text.
		if(appSession.isEditingNotes()){
			
			noteInput.setText( ApplicationSession.getDataStore().getTempNote() );
			
		} else if(appSession.getNote() != null){
			
			if(noteInput.getText() == null || noteInput.getText().toString().length() == 0){
				noteInput.setText( appSession.getNote() );
				noteInput.setSelection( noteInput.getText().length() ); // put cursor at end of string
			}
		}
		// Set after restoring so that the next onPause writes the draft.
		appSession.setEditingNotes(true);
	}
	
	private void bindButtons(final Activity activity){
		Button saveButton = (Button) findViewById(R.id.rightButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndExit(null);
			}
		});
		Button cancelButton = (Button) findViewById(R.id.leftButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				cancelNote();
			}
		});
		Button checkoutButton = (Button) findViewById(R.id.centerButton);
		checkoutButton.setText(R.string.checkOut);
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Check-out goes through the same length check and save as the save button, then
				// starts the check-out intent instead of the main screen.
				saveAndExit(IntentFactory.createCheckIntent(getApplicationContext(), null, CheckType.OUT, EventSource.DEFAULT));
			}
		});
		
		this.fetchButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				
				// don't allow double-clicking
				if(isFetchTooSoon()){
					DialogUtil.showDialog(NoteActivity.this, 
							R.string.header_note, 
							R.string.note_fetchTooSoon);
					return;
				}
				
				// give warning that current note will be overwritten
				if(noteInput.getText() != null && noteInput.getText().length() > 0){
					DialogUtil.showConfirmation(activity, R.string.note_confirmFetchLatestPrompt, new View.OnClickListener() {								
						public void onClick(View v) {
							showFetchDialog();
						}
					});
					return;
				}
				
				showFetchDialog();				
			}
		});
	}
	
	/**
	 * True when fewer than 10000 ms have passed since the timestamp stored through setLastNoteFetchTime.
	 * Example: a fetch at t followed by a click at t+4000 is refused.
	 */
	private boolean isFetchTooSoon(){
		// In this class the timestamp is written only in the success callbacks, so a failed fetch
		// does not start the 10000 ms wait.
		return System.currentTimeMillis() - appSession.getLastNoteFetchTime() < 10000; 
	}
	
	private void showFetchDialog(){
		DialogUtil.showDialog(this, 
				R.string.header_note, 
				String.format(getResources().getString(R.string.note_allOrCurrentPrompt), appSession.getCurrentStatus().getLocName()),
				// current location view click
				new View.OnClickListener() {
					public void onClick(View v) {
						fetchLatestNote(true);
					}
				},
				getResources().getString(R.string.action_fetch_current_loc),
				// any location view click
				new View.OnClickListener() {
					public void onClick(View v) {
						fetchLatestNote(false);
					}
				},
				getResources().getString(R.string.action_fetch_any_loc)
		);
	}
	
	private void fetchLatestNote(boolean forCurrentLocation){
		DialogUtil.showProgress(this, 
				getResources().getString(R.string.header_note), 
				getResources().getString(R.string.progress_fetchDataHeader),
				null);
		
		// A null location id stands for the "any location" choice; true sends the current status's
		// location id.
		ApiClient.fetchNote(forCurrentLocation ? appSession.getCurrentStatus().getLocId() : null, new TaskListener<Note>(){

			@Override
			public void onSuccess(ResponseCode respCode, Note result, String msg) {
				DialogUtil.dismissDialog();
				appSession.setLastNoteFetchTime(System.currentTimeMillis());
				// A null or empty note from the server leaves the field unchanged and shows the
				// not-found dialog.
				if(result.getOutNote() != null && result.getOutNote().length() > 0){
					noteInput.setText(result.getOutNote());
				} else {
					DialogUtil.showDialog(NoteActivity.this, 
							R.string.header_note, 
							R.string.note_noLatestFound);
				}
			}

			@Override
			public void onError(ResponseCode respCode, String errMsg, RestResponse result) {
				DialogUtil.dismissDialog();
				ErrorDialogs.showErrorDialog(NoteActivity.this, respCode, result, R.string.header_note, errMsg, null, null, null, null);
			}
			
		});
	}
	
	
	private void saveAndExit(Intent intent){
		// A note over 500 characters, e.g. 501, stops the save with a dialog, and the draft state
		// is kept.
		if(noteInput.getText().length() > 500){
			DialogUtil.showDialog(this,
					R.string.note,
					String.format(getResources().getString(R.string.note_too_long), "500"));
			return;
		}
		ViewInflater.release(this);
		// An empty field is stored as null rather than as an empty string.
		appSession.setNote(noteInput.getText().length() > 0 ? noteInput.getText().toString() : null);
		clearDraft();
		returnToMain(intent);
	}
	
	private void clearDraft(){
		appSession.setEditingNotes(false);
		ApplicationSession.getDataStore().setTempNote(null); // clear draft
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	cancelNote();
	        // Cancelling is handled here on key up, and false is returned without passing the back
	        // key to the superclass.
	        return false;
	    }

	    return super.onKeyUp(keyCode, msg);
	}
	
	private void cancelNote(){
		// Nothing to lose, so an empty note is discarded without asking.
		if (noteInput.getText() == null || noteInput.getText().length() == 0){
			clearDraft();
			returnToMain(null);
		} else {
			DialogUtil.showConfirmation(this, R.string.note_confirmCancelPrompt, (v -> onCancelConfirmed(v)));
		}	
	}
	
	private void onCancelConfirmed(View v){
		clearDraft();
		returnToMain(null);
	}

	@Override
	public void onSuccess(ResponseCode respCode, CheckInRecord result, String msg) {
		// Unlike the inline fetch listener, this one does not dismiss a dialog, and it puts an
		// empty out-note into the field instead of reporting none found.
		appSession.setLastNoteFetchTime( System.currentTimeMillis() );
		if(result.getOutNote() != null){
			noteInput.setText(result.getOutNote());							
		} else {
			DialogUtil.showDialog(NoteActivity.this, 
					R.string.header_note, 
					R.string.note_noLatestFound);
		}
	}

	@Override
	public void onError(ResponseCode respCode, String errMsg, RestResponse result) {
		ErrorDialogs.showErrorDialog(this, respCode, result, R.string.header_note, errMsg, null, null, null, null);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_down);
	}
	
	private void returnToMain(Intent intent){
		// A null intent means return to the main tabs; the slide-down transition mirrors the
		// slide-up played in onCreate.
		startActivity(intent == null ? new Intent(getApplicationContext(), NubaMainTabActivity.class) : intent);
		overridePendingTransition(0, R.anim.slide_down);
	}
	
}
