/*
 * Base for share dialogs that show up to nine share icons as a single-choice selector and release
 * sharing resources on destroy. onIconClickListener records the tapped icon in selectedId and
 * selectedIndex and calls selectIcon, so at most one icon shows as selected, and a second tap on
 * the same icon clears the choice. iconViews must be filled before any tap, because selectIcon
 * iterates it with no null check. onCreate allocates shareList and liveShareData, and onDestroy
 * unregisters wxApi and releases shareMgr only when shareMgr was set.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.snsUtils.SnsBaseFragment;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.LinkedList;

abstract public class PreShareBaseFragment extends SnsBaseFragment implements BaseShareModule.IShareResult {

    private static final String TAG = PreShareBaseFragment.class.getCanonicalName();

    //share view
    protected final int[] iconIds = {
            R.id.dlg_uplive_share_first_icon,
            R.id.dlg_uplive_share_second_icon,
            R.id.dlg_uplive_share_third_icon,
            R.id.dlg_uplive_share_fourth_icon,
            R.id.dlg_uplive_share_fifth_icon,
            R.id.dlg_uplive_share_sixth_icon,
            R.id.dlg_uplive_share_seventh_icon,
            R.id.dlg_uplive_share_eighth_icon,
            R.id.dlg_uplive_share_ninth_icon};

    protected ImageView[] iconViews;
    protected LinkedList<ShareResData> shareList;
    /**
     * selectedIndex holds the slot and selectedId the view id of the chosen icon. Both are -1
     * after a deselect and 0 before any tap.
     */
    protected int selectedIndex;
    protected int selectedId;

    //wechat manager
    protected IWXAPI wxApi;

    //share manager
    public ShareMgr shareMgr = null;

    protected boolean enabled = false;

    //live share data
    protected BaseShareModule.LiveShareData liveShareData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareList = new LinkedList<>();
        liveShareData = new BaseShareModule.LiveShareData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Both cleanup steps run only when shareMgr was set. wxApi is set to null after
        // unregistering, so it is not unregistered twice.
        if (shareMgr != null) {
            if (wxApi != null) {
                wxApi.unregisterApp();
                wxApi = null;
            }

            shareMgr.releaseShareResources();
        }

        super.onDestroy();
    }

    protected View.OnClickListener onIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each icon's tag must hold a Boolean. A missing tag throws NullPointerException on
            // unboxing, and any other type throws ClassCastException.
            boolean isFreeShare = (Boolean)v.getTag();

            int id = v.getId();

            // clicking the selected icon again clears the selection
            if (selectedId == id) {
                // -1 equals View.NO_ID, so no icon that has an id matches and every one of them is
                // deselected.
                selectIcon(-1);
                selectedId = -1;
                selectedIndex = -1;
                return;
            }

            selectIcon(id);

            selectedId = id;

            // An id outside the nine slots reaches default. selectedIndex then keeps its old value
            // while selectedId already holds the new id.
            switch (id) {
                case R.id.dlg_uplive_share_first_icon:
                    selectedIndex = 0;
                    break;

                case R.id.dlg_uplive_share_second_icon:
                    selectedIndex = 1;
                    break;

                case R.id.dlg_uplive_share_third_icon:
                    selectedIndex = 2;
                    break;

                case R.id.dlg_uplive_share_fourth_icon:
                    selectedIndex = 3;
                    break;

                case R.id.dlg_uplive_share_fifth_icon:
                    selectedIndex = 4;
                    break;

                case R.id.dlg_uplive_share_sixth_icon:
                    selectedIndex = 5;
                    break;

                case R.id.dlg_uplive_share_seventh_icon:
                    selectedIndex = 6;
                    break;

                case R.id.dlg_uplive_share_eighth_icon:
                    selectedIndex = 7;
                    break;

                case R.id.dlg_uplive_share_ninth_icon:
                    selectedIndex = 8;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Marks the icon whose id equals id as selected and every other icon as unselected. Requires
     * iconViews to be non-null with no null entries.
     */
    protected final void selectIcon(int id) {
        for (int i = 0; i < iconViews.length; ++i) {
            if (iconViews[i].getId() == id) {
                iconViews[i].setSelected(true);
            } else {
                iconViews[i].setSelected(false);
            }
        }
    }

    /**
     * An empty element type for the entries of shareList.
     */
    public static class ShareResData {
    }
}
