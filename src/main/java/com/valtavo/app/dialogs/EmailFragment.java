/*
 * Runs the e-mail entry dialog. The prompt text depends on whether ApiRepository reports a real
 * user, and the send button is re-evaluated on every keystroke. Either button reports to the host
 * activity, which must implement VpnView, and ends the dialog.
 */
package com.valtavo.app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.model.ClientInfo;

/**
 * Collects an e-mail address. Send is enabled only while the whole input matches
 * Patterns.EMAIL_ADDRESS. The result goes to the host through onEmailEntered, where null means the
 * user cancelled.
 */
public class EmailFragment extends DialogFragment implements TextWatcher, View.OnClickListener {
    public static final String TAG = EmailFragment.class.getSimpleName();
    /**
     * Set in onCreate from the activity, so it is available before any click arrives.
     */
    VpnView callback;
    EditText emailInput;
    Button sendButton;
    Button cancelButton;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = (VpnView) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email, container, false);
        TextView explainText = (TextView) rootView.findViewById(R.id.email_enter_info);
        ClientInfo clientInfo = ApiRepository.getClientInfo();
        // For a real user, the current address from the client info fills the prompt's
        // placeholder.
        if (ApiRepository.isRealUser()) {
            String text = getString(R.string.please_enter_new_e_mail);
            text = String.format(text, clientInfo.email);
            explainText.setText(text);
        } else {
            explainText.setText(R.string.please_enter_your_e_mail);
        }
        return rootView;
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the dialog do not close it, so the buttons are the way the outcome reaches
        // the host.
        dialog.setCanceledOnTouchOutside(false);
        // Retrieve the view used for the title
        TextView textView = (TextView) dialog.findViewById(android.R.id.title);
        // Apply padding to the title view (if formatted)
        if (textView != null) {
            int dialogContentPadding = getResources().getDimensionPixelSize(R.dimen.dialog_content_padding);
            // Start, top and end get the same padding; the bottom stays at zero.
            textView.setPadding(dialogContentPadding, dialogContentPadding, dialogContentPadding, 0);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.e_mail).toUpperCase());
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        sendButton = (Button) view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        emailInput = (EditText) view.findViewById(R.id.input_email);
        emailInput.addTextChangedListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Runs once during setup, so the empty field starts with send disabled before any text
        // change arrives.
        updateSendButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                // The keyboard is hidden from the input field while it is still attached, before
                // the dialog goes away.
                KeyboardUtils.hideKeyboard(emailInput);
                // The text is passed as typed. It already matched the pattern, because send stays
                // disabled otherwise.
                callback.onEmailEntered(emailInput.getText().toString());
                dismiss();
                break;
            case R.id.cancel_button:
                // The dialog is dismissed first, then null is reported as the cancel signal.
                dismiss();
                callback.onEmailEntered(null);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Validity is rechecked on every change; the other two watcher hooks are empty.
        updateSendButton();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    void updateSendButton() {
        sendButton.setEnabled(isValidEmail(emailInput.getText()));
    }

    boolean isValidEmail(CharSequence target) {
        // matches() requires the whole text to fit the pattern, so an address followed by a
        // trailing space is rejected.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
