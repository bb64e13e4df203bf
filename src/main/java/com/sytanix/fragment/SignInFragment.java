/*
 * Shows the sign-in form and starts a SignInVerificationAsyncTask with the typed user name and
 * password, from the button or the keyboard's Go action, after checking for a network connection.
 * The held task and SignInProgressChangedEvent drive the form together. While a sign-in runs, the
 * inputs and button are disabled and the progress bar shows. When the event reports that it has
 * finished, the task is released so the button can be enabled again. The instance survives
 * activity recreation and re-posts the progress state on each resume, and taps on the description,
 * help and privacy links are only posted as events.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.dataservices.ServerConfig;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.WifiSettingsClickListener;
import com.sytanix.service.events.CreateAccountHelpClickedEvent;
import com.sytanix.service.events.PrivacyHelpClickedEvent;
import com.sytanix.service.events.SignInEnvironmentChoiceMenuInvalidatedEvent;
import com.sytanix.service.events.SignInHelpClickedEvent;
import com.sytanix.service.events.SignInProgressChangedEvent;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.ServerUtil;
import com.sytanix.util.SignInVerificationAsyncTask;

import java.util.List;

import javax.inject.Inject;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SignInFragment extends RoboFragment
{
    @Inject
    DialogProvider dialogProvider;
    @Inject
    ServerUtil serverUtil;
    @Inject
    NetworkInfoDataService networkUtil;
    @Inject
    Metrics metrics;
    @Inject
    EventBusHelper eventBusWrapper;

    @InjectView( R.id.sign_in_username )
    private AutoCompleteTextView userNameInput;

    @InjectView( R.id.sign_in_password )
    private EditText passwordInput;

    @InjectView( R.id.sign_in_btn )
    private Button signInBtn;

    @InjectView( R.id.sign_in_description )
    private TextView descriptionSignIn;

    @InjectView( R.id.sign_in_help )
    private Button helpSignIn;

    @InjectView( R.id.privacy_link )
    private Button privacyNotice;

    @InjectView( R.id.susi_progress )
    private ProgressBar progress;

    /**
     * Set when a sign-in task starts and cleared when a not-in-progress event arrives; while it is
     * non-null updateSignInButton keeps the button disabled.
     */
    SignInVerificationAsyncTask verificationTask;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.sign_in_fragment, container, false );
    }

    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        setHasOptionsMenu( false );

        // Keeps this instance, and with it verificationTask, across activity recreation such as
        // rotation; onResume then re-posts whether that task is still running.
        setRetainInstance( true );

        signInBtn.setOnClickListener( new View.OnClickListener()
                                      {
                                          @Override
                                          public void onClick( final View v )
                                          {
                                              // When offline, no task starts; a dialog explains
                                              // why, and both of its buttons go to
                                              // WifiSettingsClickListener. Otherwise a task starts
                                              // only when both fields hold text.
                                              if( networkUtil.isOffline() )
                                              {
                                                  final AlertDialog.Builder builder = new AlertDialog.Builder( dialogProvider.activity );
                                                  builder.setTitle( R.string.no_network_connection_toast );
                                                  builder.setMessage( R.string.network_error_msg );
                                                  final WifiSettingsClickListener buttonListener = new WifiSettingsClickListener( dialogProvider,
                                                          R.string.no_network_connection_toast, R.string.network_error_msg );
                                                  builder.setPositiveButton( R.string.general_ok, buttonListener );
                                                  builder.setNegativeButton( android.R.string.cancel, buttonListener );
                                                  builder.show();
                                              }
                                              else if( isInputValid() )
                                              {
                                                  // The application context is passed rather than the
                                                  // activity, and the task is kept so the button stays
                                                  // disabled until its progress event reports that it
                                                  // has finished.
                                                  final SignInVerificationAsyncTask task = new SignInVerificationAsyncTask( getActivity()
                                                          .getApplicationContext(),
                                                          getUserName(), getPassword() );
                                                  task.execute();
                                                  verificationTask = task;
                                              }
                                          }
                                      }
                                    );

        // This tap, and the help and privacy taps below, are only posted on the bus; this fragment
        // does not handle them itself.
        descriptionSignIn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View view )
            {
                EventBusHelper.post( new CreateAccountHelpClickedEvent() );
            }
        } );

        helpSignIn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View view )
            {
                EventBusHelper.post( new SignInHelpClickedEvent() );
            }
        } );

        privacyNotice.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( final View view )
            {
                EventBusHelper.post( new PrivacyHelpClickedEvent() );
            }
        } );

        userNameInput.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( final View v, final boolean hasFocus )
            {
                // Tracked on both gaining and losing focus, since hasFocus is not checked; the
                // password field below does the same.
                metrics.track( Metrics.Category.SIGNIN_NAME, Metrics.Event.CLICK );
            }
        } );

        passwordInput.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( final View v, final boolean hasFocus )
            {
                metrics.track( Metrics.Category.SIGNIN_PASSWORD, Metrics.Event.CLICK );
            }
        } );

        // Sets the button for the initial text before the watcher below is attached.
        updateSignInButton();

        // One watcher serves both fields, and each text change re-evaluates the button.
        final TextWatcher listener = new TextWatcher()
        {
            @Override
            public void onTextChanged( final CharSequence s, final int start, final int before, final int count )
            {
                updateSignInButton();
            }

            @Override
            public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after )
            {
            }

            @Override
            public void afterTextChanged( final Editable s )
            {
            }
        };
        passwordInput.addTextChangedListener( listener );
        userNameInput.addTextChangedListener( listener );

        passwordInput.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( final TextView v, final int actionId, final KeyEvent event )
            {
                // Go on the password keyboard hides the soft keyboard, then runs the same offline
                // check and task start as the button.
                if( actionId == EditorInfo.IME_ACTION_GO )
                {
                    final InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService( Context.INPUT_METHOD_SERVICE );
                    inputManager.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                    if( networkUtil.isOffline() )
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder( dialogProvider.activity );
                        builder.setTitle( R.string.no_network_connection_toast );
                        builder.setMessage( R.string.network_error_msg );
                        final WifiSettingsClickListener buttonListener = new WifiSettingsClickListener( dialogProvider,
                                R.string.no_network_connection_toast, R.string.network_error_msg );
                        builder.setPositiveButton( R.string.general_ok, buttonListener );
                        builder.setNegativeButton( android.R.string.cancel, buttonListener );
                        builder.show();
                    }
                    else if( isInputValid() )
                    {
                        final SignInVerificationAsyncTask task = new SignInVerificationAsyncTask( getActivity().getApplicationContext(), getUserName(), getPassword() );
                        task.execute();
                        verificationTask = task;
                    }
                }
                // Returns false even when the action was handled, so it is not reported as
                // consumed.
                return false;
            }
        } );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBusHelper.register( this );

        // Registered just above, so this fragment receives its own event and the busy state is
        // restored when the fragment returns; a task that ended while it was paused frees the form.
        EventBusHelper.post( new SignInProgressChangedEvent( verificationTask != null && !verificationTask.isDone() ) );
        // Re-applies the input and task rule to the button on every resume.
        updateSignInButton();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBusHelper.unregister( this );
    }

    @Override
    public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public void onPrepareOptionsMenu( final Menu menu )
    {
        super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        if( item.getItemId() == R.id.signin_dev_settings )
        {
            final Activity activity = getActivity();
            // Lists ServerConfig.SERVERS in a single-choice dialog with the current server
            // checked. If that server is not in the list, indexOf gives -1 and no entry is
            // checked; the choice is handled by serverChoiceListener.
            final List servers = ServerConfig.SERVERS;
            final AlertDialog.Builder builder = new AlertDialog.Builder( activity );
            builder.setTitle( R.string.dev_server_title );
            builder.setSingleChoiceItems( new ArrayAdapter( activity, android.R.layout.simple_list_item_single_choice, servers ),
                                          servers.indexOf( serverUtil.serverSettingsDataService.getServer() ),
                                          serverUtil.serverChoiceListener( servers ) );
            builder.create().show();
        }
        return super.onOptionsItemSelected( item );
    }

    public final void updateSignInButton()
    {
        // Example: with both fields filled and no task held, the button is enabled; with one empty
        // field, or a task still held after starting, it is disabled.
        signInBtn.setEnabled( isInputValid() && verificationTask == null );
    }

    final String getUserName()
    {
        return userNameInput.getText().toString();
    }

    final String getPassword()
    {
        return passwordInput.getText().toString();
    }

    final boolean isInputValid()
    {
        // Both the user name and the password must be non-empty for a sign-in to start or the
        // button to enable.
        return Strings.notEmpty( getUserName() ) && Strings.notEmpty( getPassword() );
    }

    public void onEventMainThread( final SignInProgressChangedEvent progressStarted )
    {
        // When inProgress is true, every input and the button are disabled and the progress bar
        // shows. When it is false, they are enabled again, the button included whatever has been
        // typed, and the bar is hidden.
        final boolean inProgress = progressStarted.inProgress;
        userNameInput.setEnabled( !inProgress );
        passwordInput.setEnabled( !inProgress );
        helpSignIn.setEnabled( !inProgress );
        privacyNotice.setEnabled( !inProgress );
        signInBtn.setEnabled( !inProgress );
        progress.setVisibility( inProgress ? View.VISIBLE : View.GONE );

        // Posted on every progress change, whatever its value, so listeners can rebuild the
        // environment choice menu.
        EventBusHelper.post( new SignInEnvironmentChoiceMenuInvalidatedEvent() );

        if( !progressStarted.inProgress )
        {
            // the task finished, release it
            verificationTask = null;
        }
    }
}
