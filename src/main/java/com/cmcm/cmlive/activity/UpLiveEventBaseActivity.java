package com.cmcm.cmlive.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activities that host a broadcast: the fragments that follow its events register
 * themselves in eventCallbacks while they live.
 */
public class UpLiveEventBaseActivity extends BaseActivity {

    public interface IUpLiveEventCallback {
    }

    public final List<IUpLiveEventCallback> eventCallbacks = new ArrayList<>();
}
