/*
 * Shows the discovery page as nine tappable rows and sends each tap to another screen. bindLayout
 * inflates the fragment_find layout. bind_var looks up the nine rows in that view and registers
 * the fragment itself as their single click listener. onClick picks the target by view id: two
 * rows open their own activities, and the other seven all open MomentCommonActivity, differing
 * only in the "type" string extra they pass.
 */
package com.brivavan.nvdaijia.find;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivavan.nvdaijia.BaseFragment;
import com.brivavan.nvdaijia.R;

public class FindFragment extends BaseFragment implements View.OnClickListener {
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("update_mine")) {

            }
        }
    };

    /**
     * Row containers from fragment_find. They stay null until bind_var runs, and they are the only
     * views given this listener, so onClick only sees clicks from them.
     */
    RelativeLayout rl_help_drive, rl_moment_all, rl_help_check, rl_help_bad, rl_help_insure, rl_tea_girl, rl_meal_guid, rl_wine_guid, rl_after_meal;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        // Inflated without a parent, so layout params declared on the root element are not
        // resolved against any container here.
        View root = inflater.inflate(R.layout.fragment_find, null);
        return root;
    }

    @Override
    protected void bind_var(View view) {
        // Every id must exist in the inflated view; a missing one leaves its field null, and the
        // matching setOnClickListener call below then throws.
        rl_help_drive = view.findViewById(R.id.rl_help_drive);
        rl_moment_all = view.findViewById(R.id.rl_moment_all);
        rl_help_check = view.findViewById(R.id.rl_help_check);
        rl_help_bad = view.findViewById(R.id.rl_help_bad);
        rl_help_insure = view.findViewById(R.id.rl_help_insure);
        rl_tea_girl = view.findViewById(R.id.rl_tea_girl);
        rl_meal_guid = view.findViewById(R.id.rl_meal_guid);
        rl_wine_guid = view.findViewById(R.id.rl_wine_guid);
        rl_after_meal = view.findViewById(R.id.rl_after_meal);

        // All rows share this fragment as their listener, so adding a row means adding its lookup
        // here and a case in onClick; a row with no case does nothing when tapped.
        rl_help_drive.setOnClickListener(this);
        rl_moment_all.setOnClickListener(this);
        rl_help_check.setOnClickListener(this);
        rl_help_bad.setOnClickListener(this);
        rl_help_insure.setOnClickListener(this);
        rl_tea_girl.setOnClickListener(this);
        rl_meal_guid.setOnClickListener(this);
        rl_wine_guid.setOnClickListener(this);
        rl_after_meal.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View view) {
        // Declared once and reused by the seven MomentCommonActivity cases, each of which assigns
        // it before use.
        Intent intent;
        switch (view.getId()) {
            case R.id.rl_help_drive:
                startActivity(new Intent(mContext, FindHelpDriveActivity.class));
                break;
            case R.id.rl_moment_all:
                startActivity(new Intent(mContext, MomentAllActivity.class));
                break;

            // From here on every case opens the same MomentCommonActivity, and only the "type"
            // value tells them apart, for example "helpCheck" for rl_help_check.
            case R.id.rl_help_check:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "helpCheck");
                startActivity(intent);
                break;
            case R.id.rl_help_bad:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "helpBad");
                startActivity(intent);
                break;
            case R.id.rl_help_insure:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "helpInsure");
                startActivity(intent);
                break;
            case R.id.rl_tea_girl:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "teaGirl");
                startActivity(intent);
                break;
            case R.id.rl_meal_guid:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "mealGuid");
                startActivity(intent);
                break;
            case R.id.rl_wine_guid:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "wineGuid");
                startActivity(intent);
                break;
            case R.id.rl_after_meal:
                intent = new Intent(mContext, MomentCommonActivity.class);
                intent.putExtra("type", "afterMeal");
                startActivity(intent);
                break;
        }
    }
}
