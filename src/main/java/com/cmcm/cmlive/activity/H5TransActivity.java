/*
 * Translates an incoming view intent into an in-app page jump, opens that page and then closes
 * itself. onCreate first derives a fallback page type from the host of a "cmshorts" URI. For http
 * or https links to the app's web host, it then picks a page type from the URL path instead. The
 * chosen type and an optional target string go to GotoUtil through a WebLinkAdapter. After that a
 * delayed finish is posted and the user profile is reported. An intent that is not ACTION_VIEW, or
 * that has no data URI, opens type 11.
 */
package com.cmcm.cmlive.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.adapter.WebLinkAdapter;
import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.util.AccountUtil;

public class H5TransActivity extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Stays null unless a branch below supplies an id, tag or URL. The last value assigned
        // before the jump is the one passed on.
        String targetParam = null;
        // page type handed to WebLinkAdapter
        int redirectJumpType = 7;

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null) {
                String pHost = uri.getHost();
                String scheme = uri.getScheme();
                // page type resolved from the app scheme, used as fallback for web links
                int schemeJumpType = 32;

                // Hosts are compared case-sensitively through TextUtils.equals. The short-video
                // player, short-video record, battle, body-dance and music hosts are compared
                // ignoring case instead.
                if ("cmshorts".equalsIgnoreCase(scheme)) {
                    if (TextUtils.equals(pHost, "openlivepage")
                            || TextUtils.equals(pHost, "openreplaypage")) {
                        String id = uri.getQueryParameter("id");
                        if (!TextUtils.isEmpty(id)) {
                            schemeJumpType = 6;
                            targetParam = stripSlashes(id);
                        } else {
                            schemeJumpType = 11;
                        }
                    } else if (TextUtils.equals(pHost, "openqrcodepage")) {
                        schemeJumpType = 22;
                    } else if (TextUtils.equals(pHost, "openbozhupage")) {
                        String id = uri.getQueryParameter("id");
                        if (!TextUtils.isEmpty(id)) {
                            schemeJumpType = 5;
                            // stripSlashes only sees a non-empty id here, because the isEmpty
                            // check comes first.
                            targetParam = stripSlashes(id);
                        } else {
                            schemeJumpType = 11;
                        }
                    } else if (TextUtils.equals(pHost, "openhomepage")) {
                        schemeJumpType = 11;
                    }else if (TextUtils.equals(pHost, "openpersonalpage")) {
                        schemeJumpType = 23;
                    } else if (TextUtils.equals(pHost, "opentasklistpage")) {
                        schemeJumpType = 3;
                    } else if (TextUtils.equals(pHost, "opencashpage")) {
                        schemeJumpType = 24;
                    } else if (TextUtils.equals(pHost, "openpreparelivepage")) {
                        schemeJumpType = 1;
                    } else if (TextUtils.equals(pHost, "openintroducebroadcasterpage")) {
                        schemeJumpType = 11;
                    } else if (TextUtils.equals(pHost, "openrechargepage")) {
                        schemeJumpType = 10;
                    } else if (TextUtils.equals(pHost, "openmyfamlist")) {
                        schemeJumpType = 20;
                    } else if (TextUtils.equals(pHost, "opengamevideolist")) {
                        schemeJumpType = 21;
                    } else  if ("openshortvideorecord".equalsIgnoreCase(pHost)) {
                        schemeJumpType = 25;
                    } else  if ("openshortvideoplayer".equalsIgnoreCase(pHost)) {
                        String id = uri.getQueryParameter("id");
                        if (!TextUtils.isEmpty(id)) {
                            schemeJumpType = 26;
                            // Short-video and battle ids are passed on unstripped, unlike live and
                            // profile ids.
                            targetParam = id;
                        } else {
                            schemeJumpType = 11;
                        }
                    } else  if ("openshortbattlepage".equalsIgnoreCase(pHost)) {
                        String id = uri.getQueryParameter("id");
                        if (!TextUtils.isEmpty(id)) {
                            schemeJumpType = 29;
                            targetParam = id;
                        } else {
                            schemeJumpType = 11;
                        }
                    } else if ("openbodydance".equalsIgnoreCase(pHost)) {
                        schemeJumpType = 30;
                        // Both this branch and the music branch set their type even when the query
                        // parameter is absent, so the target may be null.
                        targetParam = uri.getQueryParameter("tag");
                    } else if ("gatherMusicPage".equalsIgnoreCase(pHost)) {
                        schemeJumpType = 31;
                        targetParam = uri.getQueryParameter("id");
                    }else if (TextUtils.equals(pHost, "openTagList")) {
                        String tag = uri.getQueryParameter("tag");
                        if (!TextUtils.isEmpty(tag)) {
                            targetParam = "#" + tag;
                        }
                    }else  {
                        schemeJumpType = 11;
                    }
                } else {
                    // Every non-cmshorts scheme lands here, http and https included. So whenever
                    // the web branch below falls back to schemeJumpType, the value is 11.
                    schemeJumpType = 11;
                }

                // Only http or https links to this one host are mapped by path. Any other URI
                // keeps the scheme result.
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && TextUtils.equals(pHost, "www.clipstream.example")) {
                    String path = uri.getPath();
                    // These exact paths are tested before the "/activity/" prefix branch. The
                    // live-list path must also come first, or it would be treated as a generic
                    // activity page.
                    if (TextUtils.equals(path, "/media/play/") || TextUtils.equals(path, "/activity/push/cm/twnew2/")) {
                        String videoId = uri.getQueryParameter("videoid");
                        if (!TextUtils.isEmpty(videoId)) {
                            redirectJumpType = 6;
                            targetParam = videoId;
                        } else {
                            redirectJumpType = schemeJumpType;
                        }
                    }  else if (TextUtils.equals(path, "/activity/push/cm/livelist/")) {//直播列表
                        redirectJumpType = 11;
                    } else if (TextUtils.equals(path, "/media/shortvideo/")) {
                        String videoId = uri.getQueryParameter("feedid");
                        if (!TextUtils.isEmpty(videoId)) {
                            redirectJumpType = 26;
                            targetParam = videoId;
                        } else {
                            redirectJumpType = schemeJumpType;
                        }
                    } else if (!TextUtils.isEmpty(path) && path.startsWith("/user/")) {
                        String uid = uri.getQueryParameter("s");
                        if (!TextUtils.isEmpty(uid)) {
                            redirectJumpType = 5;
                            targetParam = stripSlashes(uid);
                        } else {
                            redirectJumpType = 11;
                        }
                    } else if (!TextUtils.isEmpty(path) && path.startsWith("/activity/")) {
                        // Any other activity path leaves redirectJumpType at its initial 7 and
                        // passes the full URL as the target.
                        targetParam = uri.toString();
                    } else if (!TextUtils.isEmpty(path) && path.equals("/share/index.php")) {
                        // A share page with a feedid opens short video type 26 on that id. Without
                        // a feedid it takes the fallback.
                        String feedid = uri.getQueryParameter("feedid");
                        if (TextUtils.isEmpty(feedid)) {
                            redirectJumpType = schemeJumpType;
                        }else {
                            redirectJumpType = 26;
                            targetParam = feedid;
                        }

                    } else {
                        redirectJumpType = schemeJumpType;
                    }
                } else {
                    redirectJumpType = schemeJumpType;
                }
            } else {
                redirectJumpType = 11;
            }
        } else {
            redirectJumpType = 11;
        }

        // do redirect
        GotoUtil.getInstance();
        GotoUtil.openPage(this, new WebLinkAdapter(redirectJumpType), targetParam);
        // The activity closes itself 500 ms after the jump is requested, on the main-thread
        // handler, rather than immediately.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500L);
        // Runs on every launch, after the jump and the delayed finish have been scheduled.
        AccountUtil.reportUserProfile();
    }

    /**
     * This and the following lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes one leading slash, or failing that one trailing slash, but never both. For example,
     * "/123/" becomes "123/" and "123/" becomes "123".
     */
    private static String stripSlashes(String path) {
        String result = path;
        if (path.startsWith("/")) {
            result = path.substring(1, path.length());
        } else if (path.endsWith("/")) {
            result = path.substring(0, path.length() - 1);
        }

        return result;
    }
}
