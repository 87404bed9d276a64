/*
 * Hosts two fragments declared in the layout and shows one at a time, switched by a
 * SegmentControl. onCreate wires the back button to finish, colors the status bar and registers
 * the activity with xj_AM's screen manager. It then hides both fragments and shows the left one.
 * Each segment click repeats the hide-both-then-show-one pattern in a new transaction, so only the
 * selected fragment is visible after each switch.
 */
package com.brivavan.nvdaijia.find;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.SegmentControl;
import com.brivavan.nvdaijia.common.xj_AM;

public class FindHelpDriveFemaleMaleActivity extends FragmentActivity {

    private FragmentTransaction fragmentTransaction;
    private Fragment[] mFragments;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_help_drive_female_male);
        ImageButton back = (ImageButton) findViewById(R.id.ib_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Window w = getWindow();
        w.setStatusBarColor(getResources().getColor(R.color.navColor));
        xj_AM.getScreenManager().pushActivity(this);

        mFragments = new Fragment[2];

        fragmentManager = getSupportFragmentManager();
        // Both fragments come from the layout, so they are looked up by id after setContentView
        // has created them.
        mFragments[0] = fragmentManager.findFragmentById(R.id.fragement_left);
        mFragments[1] = fragmentManager.findFragmentById(R.id.fragement_right);
        // Hiding both first means the show call alone decides which fragment is visible, whatever
        // the previous state was.
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);

        fragmentTransaction.show(mFragments[0]).commit();

        SegmentControl sc_order = (SegmentControl) findViewById(R.id.segment_control);
        sc_order.setBackGroundColor(getResources().getColorStateList(R.color.grayColor));
        sc_order.setTextColor(getResources().getColorStateList(R.color.white));
        sc_order.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Index 0 shows the left fragment and index 1 the right one; any other index
                // leaves the display unchanged.
                if (index == 0) {
                    fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);
                    fragmentTransaction.show(mFragments[0]).commit();
                }
                if (index == 1) {
                    fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);
                    fragmentTransaction.show(mFragments[1]).commit();
                }
            }
        });
    }
}
