/*
 * Sets the debug theme and layout on the hosting activity, wires the refresh and close buttons,
 * and attaches a new DebugPageAdapter and tab indicator to the pager. Refresh calls
 * initializeDebugView again, which builds a fresh adapter and so rereads the log files.
 */
package com.soltenix.mobilemonitor.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.soltenix.gxlza.R;
import com.viewpagerindicator.TabPageIndicator;

/** Holds the navigation controls of the debug menu. */
public final class DebugViewPager {

  /** The activity hosting the debug view */
  private final Activity mainActivity;

  public DebugViewPager(Activity mainActivity) {
    this.mainActivity = mainActivity;
  }

  public void initializeDebugView() {
        
    // The theme must be set before setContentView so the inflated views pick up the debug style.
    mainActivity.setTheme(R.style.LeoMobileDebug);

    mainActivity.setContentView(R.layout.debugviewpage);
        
    initializeButtons();

    ViewPager vp = ((ViewPager) mainActivity.findViewById(R.id.debugviewpager));
    // Without a pager in the layout the buttons still work, but no pages or tabs are shown.
    if (vp != null) {
      DebugPageAdapter adapter = new DebugPageAdapter(mainActivity, vp);

      vp.setAdapter(adapter);

      TabPageIndicator tabIndicator = (TabPageIndicator) mainActivity.findViewById(R.id.debugTabPageIndicator);
      tabIndicator.setViewPager(vp);
    }
  }

  private void initializeButtons() {
    Button refreshButton = ((Button) mainActivity.findViewById(R.id.debugRefreshButton));
    refreshButton.setText(mainActivity.getText(R.string.debugview_button_refreshView));
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Rebuilds the whole screen, including a new adapter and a fresh read of the log files.
        initializeDebugView();
      }
    });

    // The close handler casts the activity to AbstractInfoActivity, so the host must be of that
    // type.
    Button closeButton = ((Button) mainActivity.findViewById(R.id.debugCloseButton));
    closeButton.setText(mainActivity.getText(R.string.debugview_button_closeDebugView));
    closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((AbstractInfoActivity) mainActivity).initializeUserInterface();
      }
    });
  }
}
