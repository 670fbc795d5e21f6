/*
 * Lets the user edit a list of interest tags in two panels: the tags already chosen, passed in
 * through the "list" extra, and recommended tags loaded from the server. onCreate wires two
 * EditInterestsAdapter instances whose select listeners move tags between the panels and refresh
 * the count, then requests the recommendations. The async result goes to the handler, which fills
 * the recommended panel with the tags not already chosen. Save returns selectedTags under "list"
 * with RESULT_OK, while the back button finishes without a result.
 */
package com.cmcm.user.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.adapter.EditInterestsAdapter;
import com.cmcm.view.FlowTagLayout;

import java.util.ArrayList;
import java.util.List;

public class EditInterestActivity extends BaseActivity {

    private FlowTagLayout selectedLayout;
    private FlowTagLayout recommendLayout;
    TextView selectedCountView;
    private TextView saveView;

    EditInterestsAdapter selectedAdapter;
    EditInterestsAdapter recommendAdapter;

    /**
     * Replaced in onCreate by the list from the launching intent. It is shared by the save button,
     * the count view and the filtering in handler.
     */
    ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Recommended tags minus those already selected when the recommendations arrived; this is the
     * list the recommend panel shows.
     */
    private ArrayList<String> candidateTags = new ArrayList<>();
    /**
     * Full server list, kept so that a tag removed from the selected panel returns to the
     * recommendations only if it came from here.
     */
    ArrayList<String> recommendedTags = new ArrayList<>();

    /**
     * Created during field initialization on the main thread, so handleMessage runs there. arg1
     * carries the callback status and obj the payload: status 1 with a List fills the recommend
     * panel, and anything else shows the network toast. The loading indicator is hidden in both
     * cases.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideLoading();
            if (msg.arg1 == 1 && msg.obj instanceof List) {
                recommendedTags = (ArrayList<String>) msg.obj;
                for (int i = 0; i < recommendedTags.size(); i++) {
                    if (!selectedTags.contains(recommendedTags.get(i))) {
                        candidateTags.add(recommendedTags.get(i));
                    }
                }
                recommendAdapter.setTags(candidateTags);
            } else {
                showToast(R.string.network_unstable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_interest);

        // getStringArrayListExtra returns null when the extra is missing; start() always supplies
        // it.
        selectedTags = getIntent().getStringArrayListExtra("list");
        findViewById(R.id.header_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(R.string.edit_tag);
        titleText.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.header_right_text)).setVisibility(View.GONE);
        saveView = (TextView) findViewById(R.id.header_right_btn);
        saveView.setText(R.string.edit_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra("list", selectedTags);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        selectedLayout = (FlowTagLayout) findViewById(R.id.edit_selected_layout);
        recommendLayout = (FlowTagLayout) findViewById(R.id.edit_recommed_layout);
        selectedCountView = (TextView) findViewById(R.id.edit_selected_num);
        selectedCountView.setText(String.valueOf(selectedTags.size()));
        selectedAdapter = new EditInterestsAdapter(EditInterestActivity.this, 1);
        selectedAdapter.selectListener = new EditInterestsAdapter.SelectListener() {
            @Override
            public final void onTagSelected(String tag) {
                if (recommendedTags.contains(tag)) {
                    recommendAdapter.addTag(tag);
                }
                // The count is reread from selectedTags after each change rather than tracked
                // separately.
                selectedCountView.setText(String.valueOf(selectedTags.size()));
            }
        };
        selectedLayout.setAdapter(selectedAdapter);
        recommendAdapter = new EditInterestsAdapter(EditInterestActivity.this, 2);
        recommendLayout.setAdapter(recommendAdapter);
        recommendAdapter.selectListener = new EditInterestsAdapter.SelectListener() {
            @Override
            public final void onTagSelected(String tag) {
                selectedAdapter.addTag(tag);
                selectedCountView.setText(String.valueOf(selectedTags.size()));
            }
        };

        selectedAdapter.setTags(selectedTags);

        showLoading();

        // Only packs status and result into a Message, so the list and view work happens in
        // handler.
        AccountActionUtil.getInterestList(new AsyncActionCallback() {

            @Override
            public final void onResult(int status, Object obj) {
                Message msg = Message.obtain();
                msg.obj = obj;
                msg.arg1 = status;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Launches with request code 1 and the current tags. The caller receives the edited list under
     * "list" in onActivityResult when Save is pressed.
     */
    public static void start(Activity activity, ArrayList<String> selectedTags) {
        Intent intent = new Intent();
        intent.setClass(activity, EditInterestActivity.class);
        intent.putStringArrayListExtra("list", selectedTags);
        activity.startActivityForResult(intent, 1);
    }
}
