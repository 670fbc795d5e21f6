/*
 * Builds a grid of up to 21 share buttons from the share ids that `shareMgr` supplies, and turns a
 * button tap into one share action for the current video. `onClick` maps the tapped button to an
 * entry of `shareResList` and stores its id in `shareType`. It then either finishes the share
 * directly, copies a link behind a dialog, opens a forward list, or first runs a watermarking job
 * whose callback completes the share. `videoInfo`, `shareData` and `shareType` are written on each
 * tap and read later by the dialog listener and `watermarkCallback`. `shareMgr` is public and
 * assigned outside this class; `onClick` and `loadShareList` use it without a null check, so it
 * must be set before the buttons are populated or tapped. Results come back through
 * `onShareResult`.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.VideoForwardUserListActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.AppInstallUtils;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.shorts.utils.ShareResUtil;
import com.cmcm.shorts.utils.ShareResUtil.ShareResData;
import com.cmcm.shortvideo.ShortVidWatermarkManager;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.snsUtils.SnsBaseFragment;
import com.cmcm.util.CloudConfigDefine;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.torrovex.tasksystem.TaskManager;
import com.torrovex.tasksystem.TaskRequestManager;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class DirectShareUIFragment extends SnsBaseFragment implements View.OnClickListener, BaseShareModule.IShareResult {
    private static final String TAG = DirectShareUIFragment.class.getCanonicalName();

	/**
	 * Captured once in `onCreate`; used as the context for toasts, the share text and the
	 * watermark manager.
	 */
	private Activity hostActivity;
    private VideoDataInfo videoInfo;
	/**
	 * `shareViews`, `shareIcons` and `shareTitles` are indexed by button position, and the same
	 * index selects the matching entry of `shareResList`.
	 */
	private View[] shareViews;
	private ImageView[] shareIcons;
	private TextView[] shareTitles;
	/**
	 * Order matters: entry i backs button i, so `onClick` reads position i to get the share id.
	 */
	protected LinkedList<ShareResData> shareResList;

    private BaseShareModule.LiveShareData shareData;

    public OnShareClickListener shareClickListener;

    public ShareMgr shareMgr = null;
    protected boolean shareStarted = false;
    /**
     * Share id chosen by the latest tap; the dialog listener, `watermarkCallback` and
     * `onShareResult` read it after `onClick` has returned.
     */
    protected int shareType = 0;

    /**
     * At most one manager at a time; `addWatermarkAndShare` releases the previous one before it
     * creates a new one.
     */
    protected ShortVidWatermarkManager watermarkManager;
	/**
	 * Fired on every tap that passes the video null check, before the tapped position is checked
	 * against the list size.
	 */
	public interface OnShareClickListener {
		void onShareClick();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
        shareResList = new LinkedList<ShareResData>();
    }

    @Override
    public void onDestroy (){
        // Share resources are released and state cleared only if `shareMgr` was assigned.
        if (shareMgr != null){
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        if (watermarkManager != null) {
            watermarkManager.release();
            watermarkManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A tap with no video shows a toast and stops before any tracking, listener call or state
        // change.
        if (getVideoInfo() == null) {
            Toast.makeText(hostActivity, R.string.data_null_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        AppsFlyerLib.getInstance().trackEvent(getActivity(), "videoshare",null);
        if (shareClickListener != null) {
            shareClickListener.onShareClick();
        }

        // The result of `copy()` is kept in `videoInfo`, which `shareData` and the later callbacks
        // read. The `status = 3` change below is made on this object.
        videoInfo = getVideoInfo().copy();
        shareStarted = true;
        shareData = new BaseShareModule.LiveShareData();
        shareData.videoInfo = videoInfo;
        shareData.shareType = getShareType();
        // The first target from `shareMgr` is only a default; the paths below replace it with
        // `shareType` before calling `prepareLiveShare`.
        shareData.target = shareMgr.getTargets()[0];
        shareData.isLocalOnly = false;
        shareData.shareText = shareData.getShareText(hostActivity);
		// Each case turns a button id into a list position, for example the third button into
		// index 2. If the list has fewer entries than that position needs, the tap ends here,
		// after `shareStarted` is already true. An id not listed leaves `shareType` at its
		// previous value.
		switch (v.getId()) {
            case R.id.dlg_uplive_share_first:
				if (shareResList.size() <= 0) {
					return;
				}
				shareType = shareResList.get(0).id;
				break;
			case R.id.dlg_uplive_share_second:
				if (shareResList.size() < 2) {
					return;
				}
				shareType = shareResList.get(1).id;
				break;
            case R.id.dlg_uplive_share_third:
				if (shareResList.size() < 3) {
					return;
				}
				shareType = shareResList.get(2).id;
				break;
			case R.id.dlg_uplive_share_fourth:
				if (shareResList.size() < 4) {
					return;
				}
				shareType = shareResList.get(3).id;
				break;
			case R.id.dlg_uplive_share_fifth:
				if (shareResList.size() < 5) {
					return;
				}
				shareType = shareResList.get(4).id;
				break;
			case R.id.dlg_uplive_share_sixth:
				if (shareResList.size() < 6) {
					return;
				}
				shareType = shareResList.get(5).id;
				break;
			case R.id.dlg_uplive_share_seventh:
				if (shareResList.size() < 7) {
					return;
				}
				shareType = shareResList.get(6).id;
				break;
			case R.id.dlg_uplive_share_eighth:
				if (shareResList.size() < 8) {
					return;
				}
				shareType = shareResList.get(7).id;
				break;
            case R.id.dlg_uplive_share_ninth:
                if (shareResList.size() < 9) {
                    return;
                }
                shareType = shareResList.get(8).id;
                break;
            case R.id.dlg_uplive_share_tenth:
                if (shareResList.size() < 10) {
                    return;
                }
                shareType = shareResList.get(9).id;
                break;
            case R.id.dlg_uplive_share_eleventh:
                if (shareResList.size() < 11) {
                    return;
                }
                shareType = shareResList.get(10).id;
                break;
            case R.id.dlg_uplive_share_twelfth:
                if (shareResList.size() < 12) {
                    return;
                }
                shareType = shareResList.get(11).id;
                break;
            case R.id.dlg_uplive_share_thirteenth:
                if (shareResList.size() < 13) {
                    return;
                }
                shareType = shareResList.get(12).id;
                break;
            case R.id.dlg_uplive_share_fourteenth:
                if (shareResList.size() < 14) {
                    return;
                }
                shareType = shareResList.get(13).id;
                break;
            case R.id.dlg_uplive_share_fifteen:
                if (shareResList.size() < 15) {
                    return;
                }
                shareType = shareResList.get(14).id;
                break;
            case R.id.dlg_uplive_share_sixteen:
                if (shareResList.size() < 16) {
                    return;
                }
                shareType = shareResList.get(15).id;
                break;
            case R.id.dlg_uplive_share_seventeen:
                if (shareResList.size() < 17) {
                    return;
                }
                shareType = shareResList.get(16).id;
                break;
            case R.id.dlg_uplive_share_eighteen:
                if (shareResList.size() < 18) {
                    return;
                }
                shareType = shareResList.get(17).id;
                break;
            case R.id.dlg_uplive_share_nineteen:
                if (shareResList.size() < 19) {
                    return;
                }
                shareType = shareResList.get(18).id;
                break;
            case R.id.dlg_uplive_share_twenty:
                if (shareResList.size() < 20) {
                    return;
                }
                shareType = shareResList.get(19).id;
                break;
            case R.id.dlg_uplive_share_twentyone:
                if (shareResList.size() < 21) {
                    return;
                }
                shareType = shareResList.get(20).id;
                break;
        }

        // Share id 267 is handled specially only when the host activity implements
        // `IPlayerFragment`. If the required app package is installed, the video is watermarked
        // with scale 5 and a non-square frame. Otherwise `onFailed()` runs, which reaches
        // `onWatermarkCancelled`.
        if( (shareType == 267) && (getActivity() instanceof IPlayerFragment)){
            if (AppInstallUtils.isAppInstalled("com.whatsapp")) {
                addWatermarkAndShare(false, 5);
            } else{
                watermarkCallback.onFailed();
            }
            return;
        }

        // Share id 262 is handled specially only in `WatchShareFragment` and `LiveShareFragment`.
        // Scenes 525 and 548 use a square watermark with scale 2 when the package is installed.
        // Every other scene goes to the dialog-and-clipboard path below.
        if ((shareType == 262) && ((this instanceof WatchShareFragment) || (this instanceof LiveShareFragment))) {
            if (getShareType() == 525 || getShareType() == 548) {
                if (AppInstallUtils.isAppInstalled("com.instagram.android")) {
                    addWatermarkAndShare(true, 2);
                } else {
                    watermarkCallback.onFailed();
                }
                return;
            }

            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.share_url_tip));
            // The share itself runs only when the user confirms. The dialog cannot be dismissed by
            // touching outside it.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareData.target = shareType;
                    shareMgr.prepareLiveShare(shareData);
                    performShare(shareType);
                }
            });
            MyAlertDialog dialog= builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The link is built and put on the clipboard right after the dialog is shown, so it is
            // copied whether or not the user confirms.
            String url = shareMgr.getShareUrl(videoInfo.shareUrl, "Instagram");
            url = ShareMgr.addKidParam(url, getShareType());
            ClipboardManager myClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("", url);
            myClipboard.setPrimaryClip(myClip);
            return;
        }

        // For share id 30, a `LiveShareFragment` sets the copied video's status to 3. It then
        // falls through to the common path.
        if (shareType == 30) {
            if (this instanceof LiveShareFragment) {
                videoInfo.status = 3;
            }
        } else if (shareType == 257) {
            if (getActivity() != null && getActivity() instanceof IPlayerFragment){
                addWatermarkAndShare(false, 3);
                return;
            }
        } else if (shareType == 28) {
            addWatermarkAndShare(false, 6);
            return;
        } else if (shareType == 32) {
            addWatermarkAndShare(false, 6);
            return;
        } else if (shareType == 33) {
            if (AppInstallUtils.isAppInstalled("com.google.android.youtube")) {
                addWatermarkAndShare(false, 6);
            } else {
                watermarkCallback.onFailed();
            }
            return;
        } else if (shareType == 34) {
            if (AppInstallUtils.isAppInstalled("com.zhiliaoapp.musically")){
                addWatermarkAndShare(false, 6);
            } else {
                watermarkCallback.onFailed();
            }
            return;
        } else if (shareType == 35) {
            if (getContext() != null){
                VideoForwardUserListActivity.start(getContext(), videoInfo.captureUrl, videoInfo.sid, videoInfo.videoId);
                performShare(shareType);
                new BaseTracerImpl("shorts_video_trans").set("vid", videoInfo.sid)
                                                        .set("action", 1).report();
            }
            return;
        }

        // Common path: the target becomes the chosen share id before the share data is prepared.
        shareData.target = shareType;
        shareMgr.prepareLiveShare(shareData);

        // In scene 548 the data is prepared but `performShare` is not called from here.
        if(shareMgr.shareScene != 548) {
            performShare(shareType);
        }
	}

	/**
	 * Starts an asynchronous watermark job on the local video file and turns on the loading state.
	 * `watermarkCallback.onFinished` later stores the output path, completes the share and turns
	 * loading off. The watermark type is always 1; only the square flag and the scale vary by
	 * share id.
	 */
	private void addWatermarkAndShare(boolean isSquare, int scale) {
        if (watermarkManager != null) {
            watermarkManager.release();
        }
        watermarkManager = new ShortVidWatermarkManager(hostActivity, watermarkCallback);
        setLoading(true);

        ShortVidWatermarkManager.VideoWatermarkInfo videoWatermarkInfo = new ShortVidWatermarkManager.VideoWatermarkInfo();
        videoWatermarkInfo.videoId = videoInfo.videoId;
        videoWatermarkInfo.videoPath = videoInfo.videosrc;
        videoWatermarkInfo.watermarkType = 1;
        videoWatermarkInfo.userName = videoInfo.uname;
        videoWatermarkInfo.squareVideo = isSquare;
        videoWatermarkInfo.scale = scale;
        watermarkManager.startWatermark(videoWatermarkInfo);
    }
	
	/**
	 * Rounds the entry count up to a full grid so the layout keeps its shape. Counts below 6
	 * become 6, 7–11 become 12, 13–15 become 16, and 17–19 become 20. Exactly 6, 12, 16, 20 or
	 * more stays as is. For example, 8 real entries become 12, with four padding entries. The
	 * count must not exceed the 21 ids in the id arrays.
	 */
	protected final void populateShareButtons(View view) {
        loadShareList();
        int realShareSize = shareResList.size();
        int shareSize = realShareSize;
        if (shareSize < 6) {
            shareSize = 6;
        } else if (shareSize > 6 && shareSize < 12) {
            shareSize = 12;
        } else if (shareSize > 12 && shareSize < 16) {
            shareSize = 16;
        } else if (shareSize > 16 && shareSize < 20) {
            shareSize = 20;
        }

        // Padding entries copy entry 0's icon, so padding needs at least one real entry. They are
        // added to `shareResList` itself, so its size now includes them.
        while (shareResList.size() < shareSize) {
            ShareResData shareData = new ShareResData();
            shareData.iconResId = shareResList.get(0).iconResId;
            shareData.nameResId = shareResList.get(0).iconResId;
            shareResList.add(shareData);
        }

		shareViews = new View[shareSize];
		shareIcons = new ImageView[shareSize];
		shareTitles = new TextView[shareSize];

		ShareResData shareData;
		for (int i = 0; i < shareSize; i++) {
            shareData = shareResList.get(i);

            // set click listeners
			shareViews[i] = view.findViewById(shareButtonIds[i]);
			shareViews[i].setOnClickListener(this);
			// Padding buttons are INVISIBLE rather than GONE, so they keep their grid space but
			// stay hidden.
			if (i < realShareSize) {
			    shareViews[i].setVisibility(View.VISIBLE);
			} else {
                shareViews[i].setVisibility(View.INVISIBLE);
			}

			// set icons
			shareIcons[i] = (ImageView) view.findViewById(shareIconIds[i]);
			shareIcons[i].setImageResource(shareData.iconResId);

			// set titles
			shareTitles[i] = (TextView) view.findViewById(shareTitleIds[i]);
			shareTitles[i].setText(shareData.nameResId);
		}
	}
	
	/**
	 * Rebinds click listeners and icons for the real entries only, with no padding and every
	 * button shown. Titles are not touched, and `shareTitles` keeps its earlier array.
	 */
	protected final void refreshShareButtons(View view) {
	    loadShareList();
		int shareSize = shareResList.size();
		shareViews = new View[shareSize];
		shareIcons = new ImageView[shareSize];
		
		ShareResData shareData;
		for (int i = 0; i < shareSize; i++) {
			shareData = shareResList.get(i);
			
			// set click listeners
			shareViews[i] = view.findViewById(shareButtonIds[i]);
			shareViews[i].setOnClickListener(this);
			shareViews[i].setVisibility(View.VISIBLE);
			
			// set icons
			shareIcons[i] = (ImageView) view.findViewById(shareIconIds[i]);
			shareIcons[i].setImageResource(shareData.iconResId);
		}
	}
	
	/**
	 * Sets each direct child to GONE, which frees its space. Parent views that are not
	 * `LinearLayout` are left as they are.
	 */
	public static void hideChildViews(View parentView) {
		if (parentView instanceof LinearLayout) {
			LinearLayout container = (LinearLayout) parentView;
			int count = container.getChildCount();
			for (int i = 0; i < count; ++i) {
				container.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	public abstract void setCanShare(boolean canShare);
	public abstract VideoDataInfo getVideoInfo();
	/**
	 * Receives the share id resolved by `onClick`, for example `shareList.get(i).id`.
	 */
	public abstract void performShare(int useShareTarget);

    @Override
    public void onShareResult(boolean ok, int target) {
        // Only share id 37 triggers `performShare` again, and only when the first result was
        // successful. Every result, good or bad, is passed to `reportShareResult`.
        if (shareType == 37 && ok) {
            performShare(shareType);
        }
        reportShareResult(ok);
    }

    /**
     * Rebuilds the list in the order of `shareMgr`'s ids. Id 35 is dropped when the cloud flag is
     * off, and ids without an entry in the resource map are skipped. For example, ids [5, 35, 99]
     * with the flag off and no entry for 99 give a one-entry list.
     */
    public void loadShareList() {
        shareResList.clear();
        HashMap<Integer, ShareResData> shareMap = ShareResUtil.buildShareResMap();
		for (int id : shareMgr.getTertiaryShareIds()) {
            if (!CloudConfigDefine.isRecheezShow() && id == 35) {
                continue;
            }
            ShareResData resData = shareMap.get(id);
			if (resData != null) {
				shareResList.add(resData);
			}
		}
	}


	/**
	 * A failed share does nothing. A successful one sets the boolean pref, and if task 6 can be
	 * broadcast it consumes task "6" for the current uid, keyed by the activity's hash code.
	 */
	public void reportShareResult(boolean ok) {

        if (ok) {
            ServiceConfigManager.getInstance(hostActivity).setBooleanPref("weather_shared", true);
        }

        if (ok) {
            TaskManager.getInstance();
            if (TaskManager.canBroadcast(6)) {
                TaskRequestManager.getInstance().consumeTask(
                        AccountManager.getInstance().getUid(),
                        "6",
                        getActivity().hashCode());
            }
        }
    }

    /**
     * No-op hook. `addWatermarkAndShare` turns loading on and `onFinished` turns it off;
     * subclasses override it to show progress.
     */
    public void setLoading(boolean loading) {
    }

    /**
     * Created when the fragment is constructed, so `onClick` can call `onFailed()` directly when a
     * required app is missing.
     */
    private ShortVidWatermarkManager.ShortVidWaterMarkCallback watermarkCallback = new ShortVidWatermarkManager.ShortVidWaterMarkCallback() {

        @Override
        public void onFinished(BaseMediaHelper.EditVideoInfo info) {
            // `shareData.videoInfo` is the same object as `videoInfo`, so the watermarked file
            // path is visible through both.
            shareData.videoInfo.shareVideoLocalPath = info.mOutputPath;
            shareData.target = shareType;
            shareMgr.prepareLiveShare(shareData);
            performShare(shareType);
            setLoading(false);
        }

        @Override
        public void onFailed() {
            onWatermarkCancelled();
        }

        @Override
        public void onProgress2(int progress) {
            onWatermarkProgress(progress);
        }
    };

    /**
     * Hook for subclasses. It is reached both when watermarking fails and when a required app is
     * not installed.
     */
    public void onWatermarkCancelled(){

    }

    public void onWatermarkProgress(int progress) {

    }

    /**
     * These three arrays line up by index: entry i of each is the button, icon and title view of
     * the same slot. Their length of 21 caps the number of buttons.
     */
    private final int[] shareButtonIds = { R.id.dlg_uplive_share_first,
            R.id.dlg_uplive_share_second, R.id.dlg_uplive_share_third,
            R.id.dlg_uplive_share_fourth, R.id.dlg_uplive_share_fifth,
            R.id.dlg_uplive_share_sixth, R.id.dlg_uplive_share_seventh,
            R.id.dlg_uplive_share_eighth, R.id.dlg_uplive_share_ninth,
            R.id.dlg_uplive_share_tenth, R.id.dlg_uplive_share_eleventh,
            R.id.dlg_uplive_share_twelfth, R.id.dlg_uplive_share_thirteenth,
            R.id.dlg_uplive_share_fourteenth, R.id.dlg_uplive_share_fifteen,
            R.id.dlg_uplive_share_sixteen, R.id.dlg_uplive_share_seventeen,
            R.id.dlg_uplive_share_eighteen, R.id.dlg_uplive_share_nineteen,
            R.id.dlg_uplive_share_twenty, R.id.dlg_uplive_share_twentyone };

    private final int[] shareIconIds = { R.id.dlg_uplive_share_first_icon,
            R.id.dlg_uplive_share_second_icon, R.id.dlg_uplive_share_third_icon,
            R.id.dlg_uplive_share_fourth_icon, R.id.dlg_uplive_share_fifth_icon,
            R.id.dlg_uplive_share_sixth_icon, R.id.dlg_uplive_share_seventh_icon,
            R.id.dlg_uplive_share_eighth_icon, R.id.dlg_uplive_share_ninth_icon,
            R.id.dlg_uplive_share_tenth_icon, R.id.dlg_uplive_share_eleventh_icon,
            R.id.dlg_uplive_share_twelfth_icon, R.id.dlg_uplive_share_thirteenth_icon,
            R.id.dlg_uplive_share_fourteenth_icon, R.id.dlg_uplive_share_fifteen_icon,
            R.id.dlg_uplive_share_sixteen_icon, R.id.dlg_uplive_share_seventeen_icon,
            R.id.dlg_uplive_share_eighteen_icon, R.id.dlg_uplive_share_nineteen_icon,
            R.id.dlg_uplive_share_twenty_icon, R.id.dlg_uplive_share_twentyone_icon};

    private final int[] shareTitleIds = { R.id.dlg_uplive_share_first_title,
            R.id.dlg_uplive_share_second_title, R.id.dlg_uplive_share_third_title,
            R.id.dlg_uplive_share_fourth_title, R.id.dlg_uplive_share_fifth_title,
            R.id.dlg_uplive_share_sixth_title, R.id.dlg_uplive_share_seventh_title,
            R.id.dlg_uplive_share_eighth_title, R.id.dlg_uplive_share_ninth_title,
            R.id.dlg_uplive_share_tenth_title, R.id.dlg_uplive_share_eleventh_title,
            R.id.dlg_uplive_share_twelfth_title, R.id.dlg_uplive_share_thirteenth_title,
            R.id.dlg_uplive_share_fourteenth_title, R.id.dlg_uplive_share_fifteen_title,
            R.id.dlg_uplive_share_sixteen_title, R.id.dlg_uplive_share_seventeen_title,
            R.id.dlg_uplive_share_eighteen_title, R.id.dlg_uplive_share_nineteen_title,
            R.id.dlg_uplive_share_twenty_title, R.id.dlg_uplive_share_twentyone_title };
}
