/*
 * Runs the login dialog. Both text fields must be non-empty before the login button is enabled. A
 * click starts ApiRepository.validateClientAsync with this fragment as the StateCallback, and the
 * result returns through onError or onStateChanged. setLoading switches between the waiting and
 * idle states, toggling the progress bar and the button together. Each result path ends loading,
 * reports through the host activity and dismisses the dialog.
 */
package com.valtavo.app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.activities.views.VpnView;
import com.valtavo.app.config.KeyboardUtils;
import com.valtavo.app.fragments.FragmentCallbacks;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.callback.StateCallback;

public class LoginDialogFragment extends DialogFragment implements TextWatcher, View.OnClickListener, StateCallback {

    public static final String TAG = LoginDialogFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreate; it must implement VpnView and, for the result paths,
     * FragmentCallbacks.
     */
    VpnView callback;
    EditText passwordInput;
    EditText loginInput;
    Button loginButton;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = (VpnView) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Retrieve the view used for the title
        TextView textView = (TextView) dialog.findViewById(android.R.id.title);
        // Apply padding to the title view (if formatted)
        if (textView != null) {
            // Uses the title-specific padding dimension on start, top and end; the bottom stays at
            // zero.
            int dialogTitlePadding = getResources().getDimensionPixelSize(R.dimen.dialog_content_title_padding);
            textView.setPadding(dialogTitlePadding, dialogTitlePadding, dialogTitlePadding, 0);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.login));
        loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        loginInput = (EditText) view.findViewById(R.id.input_login);
        passwordInput = (EditText) view.findViewById(R.id.input_password);
        loginInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        updateLoginButton();
    }

    /**
     * Shows progress and blocks the button while a request runs. Passing false re-enables the
     * button without checking the fields again.
     */
    public void setLoading(boolean enable) {
        progressBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        loginButton.setEnabled(!enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                // Hides the keyboard from the field that has focus, or from the password field
                // when the login field does not.
                KeyboardUtils.hideKeyboard((loginInput.hasFocus())?loginInput:passwordInput);
                // Loading is switched on before the request starts, so the disabled button cannot
                // send a second request.
                setLoading(true);
                // login web request
                ApiRepository.validateClientAsync(loginInput.getText().toString(), passwordInput.getText().toString(), this);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The same watcher is attached to both fields, so an edit to either one rechecks both.
        updateLoginButton();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    void updateLoginButton() {
        // TextUtils.isEmpty rejects only null or zero-length text, so input made of spaces still
        // enables the button.
        loginButton.setEnabled(!TextUtils.isEmpty(loginInput.getText()) && !TextUtils.isEmpty(passwordInput.getText()));
    }

    @Override
    public void onError(int code, String message) {
        // The views, the activity and the dialog are touched only while the fragment is still
        // attached.
        if (getActivity() != null) {
            // Ends loading, shows the server's message through the host and closes the dialog.
            setLoading(false);
            ((FragmentCallbacks) getActivity()).showErrorMessage(message);
            dismiss();
        }
    }

    @Override
    public void onStateChanged(boolean flag) {
        // The result can arrive after the dialog is gone or while the activity is finishing; in
        // that case it is dropped.
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            setLoading(false);
            // Any call that passes the check above is handled as a successful login: the host is
            // told, a success message is shown and the dialog is dismissed.
            callback.onLoginSuccess();
            ((FragmentCallbacks) getActivity()).showErrorMessage(getString(R.string.login_success));
            dismiss();
        }
    }
}
