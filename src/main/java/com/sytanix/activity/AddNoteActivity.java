/*
 * Hosts the note editing fragment and puts a save action in the toolbar. The fragment reports
 * through onNoteEdited whether saving is possible; that flag survives recreation and is applied
 * each time the menu is prepared. Save writes the note onto the fragment's expense, marks it for
 * modification, saves it in the background and closes; Up replaces this activity with the class
 * passed in the launch extras.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.fragment.AddNoteFragment;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;
import roboguice.util.Ln;

/**
 * Activity that lets the user add or edit a note.
 */
@ContentView(R.layout.add_note_layout)
public class AddNoteActivity extends BaseActivity implements AddNoteFragment.OnNoteEditedListener {

    @Inject
    NavigationService navigationService;

    @InjectFragment(R.id.add_note_fragment)
    private AddNoteFragment noteFragment;

    /**
     * Starts false, so save stays disabled until the fragment reports an edit or saved state
     * restores the flag.
     */
    private boolean saveButtonEnabled = false;

    /**
     * Activity class read from the "intent" extra and opened again when Up is pressed.
     */
    private Class<?> intentClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
			Ln.e("Started AddNoteActivity without extras");
			// Without extras there is no class to return to, so the activity closes at once.
			finish();
		} else {
			intentClass = (Class<?>) extras.getSerializable("intent");

			if (savedInstanceState != null) {
				saveButtonEnabled = savedInstanceState.getBoolean("com.sytanix.state.add_note.save_button", false);
			}

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.add_a_comment);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		metrics.track(Metrics.Category.ADDNOTE, Metrics.Event.VIEW);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		outState.putBoolean("com.sytanix.state.add_note.save_button", saveButtonEnabled);

		super.onSaveInstanceState(outState);
	}

	// Action button handling

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem saveItem = menu.findItem(R.id.action_save);
        // Runs again after each invalidateOptionsMenu call from onNoteEdited, so the item follows
        // the latest flag.
        saveItem.setEnabled(saveButtonEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                // Store the edited note on the expense and queue it for modification
                if (noteFragment.canSave()) {
                    noteFragment.expense.setNote(noteFragment.getNote());
                    noteFragment.expense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_MODIFY);
                    noteFragment.saveInBackground();
                    noteFragment.getActivity().finish();
                }
                // Tracked for every save click, even when canSave refused and nothing was stored.
                metrics.track(Metrics.Category.ADDNOTE_SAVE, Metrics.Event.CLICK);
                result = true;
                break;
            case android.R.id.home:
                NavigationService.replaceActivity(this, intentClass);
                result = true;
                break;
        }
        return result;
    }

    // OnNoteEditedListener implementation

    @Override
    public final void onNoteEdited(final boolean saveButtonEnabled) {
        this.saveButtonEnabled = saveButtonEnabled;
        // Makes the framework call onPrepareOptionsMenu again so the new flag reaches the save
        // item.
        invalidateOptionsMenu();
    }

}
