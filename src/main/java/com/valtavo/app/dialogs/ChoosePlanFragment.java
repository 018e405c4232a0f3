/*
 * Shows the subscription-plan dialog: four feature lines that each start with a highlighted
 * phrase, one radio button per cached plan, a link for existing accounts and a subscribe button.
 * onViewCreated builds all of it from ApiRepository's cached plans, checks the first plan and only
 * then attaches the listeners. Checking another plan rewrites the fourth feature line with that
 * plan's device count. Clicking subscribe or the login link passes the choice to the hosting
 * activity and closes the dialog; the activity must implement both VpnView and FragmentCallbacks.
 */
package com.valtavo.app.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.devspark.robototextview.RobotoTypefaces;
import com.devspark.robototextview.widget.RobotoRadioButton;
import com.valtavo.app.VpnApplication;
import com.valtavo.app.activities.views.VpnView;
import com.valtavo.app.fragments.FragmentCallbacks;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.model.Plan;

import java.util.ArrayList;

public class ChoosePlanFragment extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = ChoosePlanFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreate; an activity that does not implement VpnView makes that cast
     * throw ClassCastException.
     */
    VpnView callback;
    TextView feature1View;
    TextView feature2View;
    TextView feature3View;
    TextView feature4View;
    /**
     * Child i of this group is read as plan i of getPlans(), so children must be added in the same
     * order as the plan list.
     */
    private RadioGroup planGroup;
    private Button subscribeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = (VpnView) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_choose_plan, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here and not in onViewCreated.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        // Retrieve the view used for the title
        TextView titleTextView = (TextView) dialog.findViewById(android.R.id.title);
        // Apply padding to the title view (if found)
        if (titleTextView != null) {
            // Only the start edge is padded; the other three edges are set to zero.
            titleTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_content_padding), 0, 0, 0);
        }
        return dialog;
    }

    ArrayList<Plan> getPlans() {
        // Null covers two cases: nothing is cached, or the cache holds no plan list. Callers must
        // check before iterating.
        return (ApiRepository.getCachedPlans() != null) ? ApiRepository.getCachedPlans().plans:null;
    }

    /**
     * Colors and bolds the characters from start up to, but not including, end, and optionally
     * underlines them. INCLUSIVE_INCLUSIVE lets text inserted at either edge take the color and
     * bold too. The underline span uses flags 0.
     */
    SpannableStringBuilder styleText(String text, int start, int end, boolean isUnderlined) {
        SpannableStringBuilder spanString = new SpannableStringBuilder(text);
        // foreground color
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(VpnApplication.getAppContext(), R.color.featured)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // underline
        if (isUnderlined)
            spanString.setSpan(new UnderlineSpan(), start, end, 0);
            // bold font style
        spanString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spanString;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        dialog.setTitle(getString(R.string.subscription_plan));
        feature1View = (TextView) view.findViewById(R.id.feature_1);
        feature2View = (TextView) view.findViewById(R.id.feature_2);
        feature3View = (TextView) view.findViewById(R.id.feature_3);
        feature4View = (TextView) view.findViewById(R.id.feature_4);
        // text placeholders
        String removeAds = getString(R.string.premium_feature_unrestricted);
        String allServers = getString(R.string.premium_feature_all);
        String featureText1 = getString(R.string.premium_feature_1);
        String featureText2 = getString(R.string.premium_feature_2);
        String featureText3 = getString(R.string.premium_feature_3);
        // insert the highlighted words into the feature texts
        featureText1 = String.format(featureText1, removeAds);
        featureText2 = String.format(featureText2, removeAds);
        featureText3 = String.format(featureText3, allServers);
        // style text
        SpannableStringBuilder feature1String = styleText(featureText1, 0, removeAds.length(), true);
        feature1View.setText(feature1String);
        SpannableStringBuilder feature2String = styleText(featureText2, 0, removeAds.length(), true);
        feature2View.setText(feature2String);
        SpannableStringBuilder feature3String = styleText(featureText3, 0, allServers.length(), true);
        feature3View.setText(feature3String);

        // number of devices, 0 when unknown
        Integer activeDevices = (ApiRepository.getCachedPlans() != null && ApiRepository.getCachedPlans().active_devices != null) ? ApiRepository.getCachedPlans().active_devices : 0;
        // Shows the cached device count first. When the first plan is checked below,
        // updateSelectedPlanInfo can replace it with that plan's own count.
        setActiveDevices(activeDevices);

        // link for users who already have an account
        TextView loginAlt = (TextView) view.findViewById(R.id.login_button);
        loginAlt.setText(String.format(getString(R.string.have_desktop_multi_account), getString(R.string.app_label)));
        loginAlt.setOnClickListener(this);

        planGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // Loaded once and applied to every radio button in the loop.
        Typeface typeface = RobotoTypefaces.obtainTypeface(getActivity(), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT);
        subscribeButton = (Button) view.findViewById(R.id.subscribe_button);
        // plans
        if (getPlans() != null && getPlans().size() > 0) {
            // The same featured color that styleText uses for highlights, here used to tint each
            // radio circle.
            int selectColor = ContextCompat.getColor(getActivity(), R.color.featured);
            boolean defaultFirstPlan = false;
            for (Plan plan : getPlans()) {
                RobotoRadioButton rb = new RobotoRadioButton(getActivity());
                // Example: price 9.99 and currency USD give "9.99 USD", so only those 8 characters
                // are colored and bolded, without underline.
                String basePrice = plan.price + " " + plan.currency;
                String planDescription = basePrice + " " + plan.title + " " + plan.formatPeriodMonths();
                SpannableStringBuilder planText = styleText(planDescription, 0, basePrice.length(), false);
                rb.setText(planText);
                rb.setTextColor(ContextCompat.getColor(getActivity(), R.color.subscribe_text_color));
                // theming
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6.0 and later the button drawable itself is tinted. The drawable
                    // can be null when no button drawable is set.
                    Drawable drawable = rb.getButtonDrawable();
                    if (drawable != null) {
                        drawable.setTint(selectColor);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and 22 use the framework tint list.
                    rb.setButtonTintList(ColorStateList.valueOf(selectColor));
                } else {
                    // Below API 21 the support tint method is used. Only on these versions is the
                    // subscribe button's background also set, once per plan.
                    rb.setSupportButtonTintList(ColorStateList.valueOf(selectColor));
                    subscribeButton.setBackgroundColor(ContextCompat.getColor(VpnApplication.getAppContext(), R.color.subscribe_button_color));
                }
                rb.invalidate();
                RobotoTypefaces.setUpTypeface(rb, typeface);
                // The button is added before it is checked, so getSelectedPlan, called from
                // updateSelectedPlanInfo, already finds it as a checked child.
                planGroup.addView(rb);
                // Only the first plan is pre-checked; the flag stops later iterations from taking
                // the check.
                if (!defaultFirstPlan) {
                    // set first plan as default
                    rb.setChecked(true);
                    updateSelectedPlanInfo();
                    defaultFirstPlan = true;
                }
            }
            // Attached after the loop, so checking the first plan does not fire onCheckedChanged;
            // the direct updateSelectedPlanInfo call applies its device count instead.
            planGroup.setOnCheckedChangeListener(this);
            // button enabled
            subscribeButton.setEnabled(true);
            subscribeButton.setOnClickListener(this);
        } else {
            // show error
            subscribeButton.setEnabled(false);
            ((FragmentCallbacks) getActivity()).showErrorMessage(getString(R.string.subscr_not_available));
        }
    }

    /**
     * Fills the fourth feature template with the count and highlights its digits. Example: 12
     * becomes "12", so two characters from index 0 are styled. Calling toString on a null argument
     * would throw, so both callers pass a non-null value.
     */
    private void setActiveDevices(Integer activeDevices) {
        String minDevicesText = getString(R.string.premium_feature_4);
        String devices = activeDevices.toString();
        minDevicesText = String.format(minDevicesText, devices);
        SpannableStringBuilder feature4String = styleText(minDevicesText, 0, devices.length(), true);
        feature4View.setText(feature4String);
    }

    // returns the checked plan, or the first one if none is checked
    Plan getSelectedPlan() {
        // Scans for the checked child. If none is checked, the loop ends with i equal to the child
        // count and the check below falls back to 0.
        int i;
        for (i = 0; i < planGroup.getChildCount(); i++) {
            if (((RobotoRadioButton) planGroup.getChildAt(i)).isChecked()) {
                break;
            }
        }
        if (i >= planGroup.getChildCount()) {
            i = 0;
        }
        // Reads the plan list again, so the cache must still hold at least i+1 plans in child
        // order.
        return getPlans().get(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subscribe_button:
                callback.purchasePlan(getSelectedPlan());
                break;
            case R.id.login_button:
                callback.showLoginDialog();
                break;
        }
        // Both views registered here, the subscribe button and the login link, reach this
        // dismissal after their host call.
        this.dismiss();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // button radio selected
        subscribeButton.setEnabled(true);
        // checkedId is not read here, because getSelectedPlan finds the checked child by scanning
        // the group.
        updateSelectedPlanInfo();
    }

    // shows the device count of the selected plan
    void updateSelectedPlanInfo() {
        // If the selected plan has no device count, the count already on screen stays.
        Plan selectedPlan = getSelectedPlan();
        if (selectedPlan != null && selectedPlan.active_devices != null)
            setActiveDevices(selectedPlan.active_devices);
    }
} // end of class
