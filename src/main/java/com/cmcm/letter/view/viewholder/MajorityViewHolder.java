/*
 * Handles taps on the check button of a battle notification. When the tapped view carries a
 * MessageBean as its tag, it opens the battle detail screen for that bean's majority id and
 * reports a tracking event.
 */
package com.cmcm.letter.view.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bean.MessageBean;
import com.cmcm.shorts.R;

public class MajorityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected MajorityViewHolder() {
        super(null);
    }

    @Override
    public void onClick(View view) {
        // Only the tv_check id is handled, and clicks on any other view fall through with no
        // effect.
        switch (view.getId()) {
            case R.id.tv_check:
                // A view whose tag was cleared to null, or holds another type, is ignored, so
                // hiding the button's bean also disables this action.
                if (view.getTag() != null && view.getTag() instanceof MessageBean) {
                    MessageBean mesg = (MessageBean) view.getTag();
                    BattleDetailActivity.launch(view.getContext(), mesg.getMajorityId());
                    // The types field is always 1, and action carries the bean's majority type.
                    new BaseTracerImpl("shorts_battle_noty").putString("battleid", mesg.getMajorityId()).putInt("types", 1).putInt("action", mesg.getMajorityType()).report();
                }
                break;
        }
    }
}
