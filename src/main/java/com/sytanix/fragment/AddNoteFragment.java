/*
 * Edits the note of one expense. The expense id comes from the host activity's intent extras, and
 * any starting text comes from the fragment arguments. The expense loads in the background, and
 * its stored note then becomes the baseline that isNoteChanged compares the field text against. A
 * text watcher is attached only between onResume and onPause. It refreshes the character counter
 * and tells the host activity, which must implement OnNoteEditedListener, each time the dirty
 * state flips. Typed text survives recreation through the saved instance state, and
 * saveInBackground persists the loaded expense object and then requests a sync.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

import rx.functions.Action1;

public class AddNoteFragment extends RoboFragment {
    @InjectView(R.id.note_input)
    private EditText input;

    @InjectView(R.id.note_count)
    private TextView counter;

    @Inject
    public IBackgroundTask backgroundTask;

    @Inject
    ExpensesDataService expensesDataService;
    @Inject
    SyncFrameworkHelper syncFrameworkHelper;
    /**
     * Null until the background load delivers the expense, which is why canSave checks it before a
     * save is allowed.
     */
    public Expense expense;

    /**
     * Created in onViewCreated, then added in onResume and removed in onPause, so edits are
     * reported only while the fragment is resumed.
     */
    private TextWatcher textWatcher = null;

    private long noteId;
    private String initialNote;
    /**
     * Holds the note as stored in the loaded expense, the baseline for isNoteChanged; it stays
     * null until the load finishes.
     */
    private String savedNote;
    OnNoteEditedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_note_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Optional starting text; when the key is absent it stays null, and setNote then
            // leaves the field untouched.
            initialNote = bundle.getString("com.sytanix.extra.expenseNote");
        }

        final Bundle extras = getActivity().getIntent().getExtras();
        if (extras == null) {
            Ln.e("Started AddNoteActivity without extras");
            getActivity().finish();
            return;
        }

        // -1 serves as the missing marker, so an expense id of -1 is treated the same as an absent
        // extra.
        noteId = extras.getLong("com.sytanix.extra.expenseId", -1L);
        if (noteId == -1L) {
            Ln.e("Started AddNoteActivity without com.sytanix.extra.expenseId extra");
            getActivity().finish();
            return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A note typed before recreation takes precedence over the note passed in the arguments.
        if (savedInstanceState != null) {
            setNote(savedInstanceState.getString("com.sytanix.state.note"));
        } else {
            setNote(initialNote);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnNoteEditedListener.
        listener = (OnNoteEditedListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.sytanix.state.note", getNote());
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the expense through backgroundTask. When it arrives, its note becomes the baseline
        // for isNoteChanged and replaces the field text, unless the field holds a note restored
        // across recreation. An unknown id closes the activity.
        backgroundTask.addToFragmentWithResult(this, new ObservableRunnable() {
                    @Override
                    public Expense compute() {
                        return expensesDataService.getExpenseById(noteId);
                    }
                }
                , new Action1<Expense>() {
                    @Override
                    public void call(Expense expenseInfo) {
                        if (expenseInfo == null) {
                            Ln.e("Started AddNoteActivity with unknown expenseId " + noteId);
                            getActivity().finish();
                        } else {
                            expense = expenseInfo;
                            savedNote = expense.getNote();
                            if (savedInstanceState == null) {
                                setNote(savedNote);
                            }
                        }
                    }
                });

        // Caps input at 500 characters, the same limit that updateCounter displays.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        textWatcher = new TextWatcher() {
            // Remembers the last reported dirty state, so the listener hears only transitions. For
            // example, typing a second character after the text already differs triggers no new
            // call.
            private boolean noteChanged = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCounter(s.length());
                boolean save = isNoteChanged();
                if (noteChanged != save) {
                    noteChanged = save;
                    listener.onNoteEdited(noteChanged);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // This runs before onResume attaches the watcher, so pre-filling the field does not fire
        // onNoteEdited.
        setNote(initialNote);
    }

    @Override
    public void onPause() {
        super.onPause();
       // With the watcher detached, text set while paused, such as a loaded note that arrives
       // late, is not reported as an edit.
       input.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        input.addTextChangedListener(textWatcher);
        // Brings the counter up to date for any text set while the watcher was detached.
        updateCounter(input.getText().length());
    }

    @Override
    public void onDestroy() {
        backgroundTask.unsubscribe();
        super.onDestroy();
    }

    private void updateCounter(int len) {
        // Fills the add_note_counter string with the current length and the limit, for example 12
        // and 500.
        counter.setText(getResources().getString(R.string.add_note_counter, len, 500));
    }

    public final boolean isNoteChanged() {
        String note = getNote();
        // True when the field text differs from the note last loaded from storage. For example, a
        // stored note of "taxi" and a typed note of "taxi " gives true.
        return !Strings.equals(savedNote, note);
    }

    /**
     * A note can be saved once the expense has loaded and the note differs from the stored one.
     */
    public final boolean canSave() {
        return expense != null && isNoteChanged();
    }

    /**
     * Saves the current expense in the background first and then requests a sync, so the sync
     * sees the saved change. It yields no result.
     */
    public final void saveInBackground() {
        backgroundTask.addToFragment(this, new ObservableRunnable<Object>() {
            @Override
            public Object compute() {
                expensesDataService.saveExpenseAndRefresh(expense);
                syncFrameworkHelper.requestSync();
                return null;
            }
        });
    }

    public final String getNote() {
        return input.getText() == null ? null : input.getText().toString();
    }

    public final void setNote(String note) {
        // A null note is ignored, so the current field text stays in place rather than being
        // cleared.
        if (note != null) {
            input.setText(note);
        }
    }

    /**
     * Implemented by the host activity; dirty is true while the field text differs from the stored
     * note.
     */
    public interface OnNoteEditedListener {
        void onNoteEdited(final boolean dirty);
    }
}
