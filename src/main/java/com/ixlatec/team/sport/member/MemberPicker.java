package com.ixlatec.team.sport.member;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;

import com.ixlatec.team.sport.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picker variant of the member list. Check boxes select members, and OK returns their ids in
 * EXTRA_SELECTED_IDS with RESULT_OK.
 */
public class MemberPicker extends MemberExpandableListActivity
  implements View.OnClickListener
{
  static final String TAG = "MemberPicker";
  static final boolean DBG = false;

  public static final String PICK_ACTION = "com.ixlatec.team.sport.PICK_MEMBER";
  public static String EXTRA_SELECTED_IDS = "SELECTED_IDS";

  View mCancelButton;
  View mOkayButton;
  ArrayList<String> mSelectedChildIds = new ArrayList<String>();

  @Override
  protected void beforeQuery()
  {
    mListContainer = findViewById(R.id.contactList);
    // Disable child click as this is a picker activity
    mMemberListView.setOnChildClickListener(null);
    // Prepare the ok and cancel buttons
    mOkayButton = findViewById(R.id.okayButton);
    mOkayButton.setOnClickListener(this);
    mCancelButton = findViewById(R.id.cancelButton);
    mCancelButton.setOnClickListener(this);
    // Take over preset selections from the intent
    if (getIntent().hasExtra(EXTRA_SELECTED_IDS))
    {
      // Preset ids replace the initially empty list.
      mSelectedChildIds = getIntent().getStringArrayListExtra(EXTRA_SELECTED_IDS);
    }
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.memberpicker;
  }

  protected MemberExpandableAdapter createMemberExpandableAdapter(
      Context context,
      ExpandableListView listView,
      ArrayList<HashMap<String,String>> groups,
      ArrayList<ArrayList<HashMap<String,String>>> children)
  {
    return new MemberPickerAdapter(context,
        listView,
        groups,
        children);
  }

  @Override
  public void makeListShown()
  {
    // mListShown makes the fade animation run only once, however often this is called.
    if (!mListShown)
    {
      mListShown = true;
      mProgressContainer.startAnimation(
          AnimationUtils.loadAnimation(
              this, android.R.anim.fade_out));
      mProgressContainer.setVisibility(View.GONE);
      mListContainer.startAnimation(
          AnimationUtils.loadAnimation(
              this, android.R.anim.fade_in));
      mListContainer.setVisibility(View.VISIBLE);
    }
    super.makeListShown();
  }

  public void onClick(View view)
  {
    if (view.getId() == R.id.okayButton)
    {
      // Extract the selected members and place them in the intent
      // Return ok as this marks the final selection
      if (mMemberAdapter != null && mMemberAdapter instanceof MemberPickerAdapter)
      {
        setResult(RESULT_OK, getIntent());
        getIntent().putStringArrayListExtra(EXTRA_SELECTED_IDS,
            ((MemberPickerAdapter)mMemberAdapter).getSelectedChildIds());
        finish();
      }
    } else if (view.getId() == R.id.cancelButton)
    {
      // Return CANCELED to allow the target to decide what is to happen
      setResult(RESULT_CANCELED, getIntent());
      finish();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // No context menu needed for picker context
  }

  /**
   * Returning true without inflating anything shows no options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // No options menu needed for picker context
    return true;
  }
}
