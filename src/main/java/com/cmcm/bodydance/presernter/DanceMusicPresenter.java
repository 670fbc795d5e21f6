/*
 * Supplies the body-dance list with its page requests, choosing the resource type from a config
 * flag.
 */
package com.cmcm.bodydance.presernter;

import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.message.ServiceResourceMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;

import java.util.Map;

public class DanceMusicPresenter extends BaseListPresenter {

    public DanceMusicPresenter(IListDisplay listDisplay) {
        super(listDisplay);
    }

    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String,
            String> map, int page, AsyncActionCallback callback) {
        // Requests bodydance when config_show_bodydance_guide is true and bodydanceguide
        // otherwise, for the given page.
        return new ServiceResourceMessage(
                ConfigManager.getInstance().getBoolean(
                        "config_show_bodydance_guide", false) ?
                        "bodydance"
                        : "bodydanceguide"
                , page, callback);
    }
}
