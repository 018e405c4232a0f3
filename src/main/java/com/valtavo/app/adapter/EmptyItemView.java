/*
 * Contract for the placeholder row: toggle its loading state and expose its text view.
 */
package com.valtavo.app.adapter;

import android.widget.TextView;

public interface EmptyItemView {

    void setLoading(boolean loading);

    TextView getText();
}
