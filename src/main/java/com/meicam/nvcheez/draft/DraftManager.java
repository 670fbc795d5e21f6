/*
 * Keeps a persisted list of drafts (DraftListModel) consistent with the per-draft log and resource
 * directories. Every list operation starts with an asynchronous read of the list file through
 * DataParController, and the rest of the work runs in that callback. Query methods filter or
 * repair entries and hand the result to a DraftRequestCallback or UnFinishedQueryCallback. Save
 * methods merge a new bean into the stored entry with the same id, and remove methods drop or
 * demote entries and delete directories resolved by DraftPathUtils. Two static counters make the
 * query filters behave differently on the first call in a process than on later calls.
 */
package com.meicam.nvcheez.draft;

import android.text.TextUtils;
import android.util.Log;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.UIUtil;
import com.meicam.nvcheez.draft.dataparcelable.DataParController;
import com.meicam.nvcheez.draft.model.BaseModel;
import com.meicam.nvcheez.draft.model.CaptureModel;
import com.meicam.nvcheez.draft.model.DraftListModel;
import com.meicam.nvcheez.draft.model.EditModel;
import com.meicam.nvcheez.draft.model.PublishModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 草稿 管理类
 */
public class DraftManager {

    public static final String DRAFTLOG = "DraftLog";

    /**
     * Counts calls to requestAvailableDraftListData for the life of the process and is never
     * reset. Once it passes 1, entries whose compileStatus is 1 or 4097 skip the repair checks.
     */
    private static int requestCount = 0;
    /**
     * Incremented by each hasUnfinishedDraft call. Each callback captures its own value, so only
     * the first call in the process examines list entries.
     */
    private static int requestUnfinishedCount = 0;

    /**
     * Reads the list file with type code 4097. The model is reported only when the read state is
     * 1, the result is a DraftListModel and hasDraft is true. A failed read, a wrong type and an
     * empty list all reach the callback as null, and a null callback is tolerated.
     */
    private static void requestDraftListData(final DraftRequestCallback ra) {
        DataParController.getInstance().readDraftLog(DraftPathUtils.getDraftListPath(), 4097, new AsyncActionCallback() {
            @Override
            public void onResult(int state, Object obj) {
                if (state == 1 && obj != null && obj instanceof DraftListModel) {
                    DraftListModel draftListModel = (DraftListModel) obj;
                    if (draftListModel.hasDraft()) {
                        if (ra != null) {
                            ra.requestResult(draftListModel);
                        }
                    } else {
                        if (ra != null) {
                            ra.requestResult(null);
                        }
                    }
                } else {
                    if (ra != null) {
                        ra.requestResult(null);
                    }
                }
            }
        });
    }

    /**
     * 请求当前可用草稿列表
     */
    public static void requestAvailableDraftListData(final DraftRequestCallback ra) {

        // Incremented before the read starts, so the callback sees a count that includes this
        // call, plus any later calls made before it runs.
        requestCount++;

        requestDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                StringBuilder sb = new StringBuilder();
                sb.append("requestResult  draftListModel: ").append(draftListModel == null ? null : draftListModel.toString());

                boolean needRefresh = false;

                if (draftListModel != null && draftListModel.hasDraft()) {
                    List<DraftListModel.DraftListBean> draftList = draftListModel.getList();

                    Iterator<DraftListModel.DraftListBean> iterator = draftList.iterator();
                    while (iterator.hasNext()) {
                        DraftListModel.DraftListBean draftListBean = iterator.next();

                        // On the second and later calls, entries with compileStatus 1 or 4097 keep
                        // their stored state and skip every check below.
                        if (requestCount > 1 && (draftListBean.getCompileStatus() == 1 || draftListBean.getCompileStatus() == 4097)) {
                            continue;
                        }

                        // Handles a draft at action step 12289 whose video file is gone. With
                        // source 4099 or -4099 it is dropped, and its list entry and directories
                        // are deleted. Any other source is moved back to step 8193 with
                        // compileStatus 0; e.g. sourceFrom 4098 at step 12289 with a missing video
                        // becomes step 8193, status 0.
                        if (!UIUtil.FileUtils.fileExists(draftListBean.getVideoPath()) && draftListBean.getActionStep() == 12289) {
                            if (draftListBean.getSourceFrom() == 4099 || draftListBean.getSourceFrom() == -4099) {
                                iterator.remove();
                                removeDraftLocal(draftListBean.getId());
                            } else {
                                draftListBean.setActionStep(8193);
                                draftListBean.setCompileStatus(0);
                            }
                            needRefresh = true;
                        } else if (draftListBean.getSourceFrom() > 0) {
                            iterator.remove();
                        } else if (draftListBean.getCompileStatus() == 4097) {
                            draftListBean.setCompileStatus(3);
                            needRefresh = true;
                        }
                    }

                    // notifyData runs before the second filter below, so entries with a positive
                    // source that were reset to step 8193 above are still in the list at that
                    // point.
                    if (needRefresh) {
                        draftListModel.notifyData(true);
                    }

                    // The second pass removes every entry with a positive sourceFrom, including
                    // those the first pass reset, so the caller only receives entries with zero or
                    // negative source.
                    Iterator<DraftListModel.DraftListBean> iterator1 = draftList.iterator();
                    while (iterator1.hasNext()) {
                        DraftListModel.DraftListBean next = iterator1.next();
                        if (next.getSourceFrom() > 0) {
                            iterator1.remove();
                        }
                    }
                    // ra is called without a null check on this path and the null path, so callers
                    // must pass a non-null callback.
                    ra.requestResult(draftListModel);
                } else {
                    ra.requestResult(null);
                }
            }
        });
    }

    /**
     * 查询可用草稿
     */
    public static void hasDraftAvailableListData(final DraftRequestCallback requestCallback) {
        // Forwards the filtered result and allows a null callback. It still increments
        // requestCount through requestAvailableDraftListData.
        requestAvailableDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                if (requestCallback != null) {
                    requestCallback.requestResult(draftListModel);
                }
            }
        });
    }

    /**
     * 查询未完成草稿
     */
    public static void hasUnfinishedDraft(final UnFinishedQueryCallback requestCallback) {

        // Pre-increment gives the first caller count 1; every later caller gets 2 or more.
        final int count = ++requestUnfinishedCount;
        requestDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                StringBuilder sb = new StringBuilder();
                sb.append("hasUnfinishedDraft  draftListModel: ").append(draftListModel == null ? null : draftListModel.toString());

                boolean needRefresh = false;

                if (draftListModel != null && draftListModel.hasDraft()) {
                    List<DraftListModel.DraftListBean> draftList = draftListModel.getList();

                    Iterator<DraftListModel.DraftListBean> iterator = draftList.iterator();
                    while (iterator.hasNext()) {
                        DraftListModel.DraftListBean draftListBean = iterator.next();

                        // For any call after the first, every entry is skipped, so with a
                        // non-empty list the callback is not invoked at all; only the null branch
                        // below reaches it.
                        if (count > 1) {
                            continue;
                        }
                        // Only the first entry with a positive sourceFrom is examined, because
                        // each branch below ends in break.
                        if (draftListBean.getSourceFrom() > 0) {

                            // With the video missing and source 4099, the entry is dropped and
                            // deleted locally without invoking the callback. With another source
                            // at step 12289, the entry is reset to step 8193, status 0, and
                            // reported. Any other step falls through to the report below.
                            if (!UIUtil.FileUtils.fileExists(draftListBean.getVideoPath())) {
                                if (draftListBean.getSourceFrom() == 4099) {
                                    iterator.remove();
                                    needRefresh = true;
                                    removeDraftLocal(draftListBean.getId());
                                    break;
                                } else {
                                    if (draftListBean.getActionStep() == 12289) {
                                        draftListBean.setActionStep(8193);
                                        draftListBean.setCompileStatus(0);
                                        requestCallback.requestResult(draftListBean);
                                        needRefresh = true;
                                        break;
                                    }
                                }
                            }

                            // Reached when the video exists, or when it is missing but the entry
                            // is neither source 4099 nor at step 12289.
                            requestCallback.requestResult(draftListBean);
                            break;
                        }
                    }

                    if (needRefresh) {
                        draftListModel.notifyData(true);
                    }

                } else {
                    // requestCallback is dereferenced without a null check, so it must be
                    // non-null.
                    requestCallback.requestResult(null);
                }
            }
        });
    }

    /**
     * 保存草稿
     */
    public static void saveDraftList(final DraftListModel.DraftListBean newDraftListBean, final boolean addToFirst) {
        // Reads the stored list, pulls out the entry whose id equals the new bean's id, and
        // reinserts a merged bean. When the read fails or the list has no drafts, a fresh list
        // holding only the merged bean is built.
        DataParController.getInstance().readDraftLog(DraftPathUtils.getDraftListPath(), 4097, new AsyncActionCallback() {
            @Override
            public void onResult(int state, Object obj) {
                if (state == 1 && obj != null && obj instanceof DraftListModel) {
                    DraftListModel oldDraftListModel = (DraftListModel) obj;
                    if (oldDraftListModel.hasDraft()) {
                        if (!TextUtils.isEmpty(newDraftListBean.getId())) {
                            DraftListModel.DraftListBean oldDraftBean = null;
                            // Starts at -1 and is incremented before the comparison, so it ends as
                            // the matched index. If no id matches, it ends at the original size
                            // minus 1.
                            int preDraftPosition = -1;
                            Iterator<DraftListModel.DraftListBean> iterator = oldDraftListModel.getList().iterator();
                            while (iterator.hasNext()) {
                                DraftListModel.DraftListBean bean = iterator.next();
                                preDraftPosition++;
                                if (newDraftListBean.getId().equals(bean.getId())) {
                                    iterator.remove(); // 移除线性表该条数据
                                    oldDraftBean = bean;
                                    break;
                                }
                            }

                            // addToFirst forces insertion index 0; otherwise the old index is
                            // passed on.
                            if (!addToFirst) {
                                addToDraftList(oldDraftBean, oldDraftListModel, newDraftListBean, preDraftPosition);
                            } else {
                                addToDraftList(oldDraftBean, oldDraftListModel, newDraftListBean, 0);
                            }
                        } else {
                            // A bean with an empty id is never matched, so it is merged with
                            // nothing and inserted at the head.
                            addToDraftList(null, oldDraftListModel, newDraftListBean, 0);
                        }
                    } else {
                        addToDraftList(null, oldDraftListModel, newDraftListBean, 0);
                    }
                } else {
                    addToDraftList(null, null, newDraftListBean, 0);
                }
            }
        });
    }

    /**
     * Capture and edit beans carry only id, sourceFrom and actionStep, so createNewDraft keeps the
     * stored entry's paths, titles and status.
     */
    public static void saveDraftListByCapture(CaptureModel model) {
        DraftListModel.DraftListBean newDraftBean = createNewDraftByCapture(model);
        saveDraftList(newDraftBean, false);
    }

    public static void saveDraftListByEdit(EditModel model) {
        DraftListModel.DraftListBean newDraftBean = createNewDraftByEdit(model);
        saveDraftList(newDraftBean, false);
    }

    /**
     * isClickSave becomes addToFirst: true puts the merged entry at index 0.
     */
    public static void saveDraftListByPublish(PublishModel model) {
        DraftListModel.DraftListBean newDraftBean = createNewDraftByPublish(model);
        boolean lastPos = model.isClickSave();
        saveDraftList(newDraftBean, lastPos);
    }

    /**
     * A null model or null list is replaced by a new one, so this also builds the first list. The
     * result reaches the model only through setList.
     */
    private static void addToDraftList(DraftListModel.DraftListBean oldDraftBean, DraftListModel draftListModel, DraftListModel.DraftListBean newDraftBean, int preDraftPosition) {
        if (draftListModel == null) {
            draftListModel = new DraftListModel();
        }

        List<DraftListModel.DraftListBean> draftList = draftListModel.getList();
        if (draftList == null) {
            draftList = new ArrayList<>();
        }

        DraftListModel.DraftListBean draftListBean = DraftManager.createNewDraft(oldDraftBean, newDraftBean);
        // The insertion index is 0 whenever the list is longer than preDraftPosition, otherwise
        // preDraftPosition. E.g. an entry found at index 1 of 4 leaves 3 entries, and 3 > 1, so it
        // goes to index 0. An entry found at index 3 of 4 fails 3 > 3, so it goes to index 3, the
        // end.
        draftList.add(draftList.size() > preDraftPosition ? 0 : preDraftPosition, draftListBean); // 保存到线性表

        draftListModel.setList(draftList);

        StringBuilder sb = new StringBuilder();
        sb.append("addToDraftList  DraftListBean: ").append(newDraftBean.toString());
    }

    private static DraftListModel.DraftListBean createNewDraftByCapture(CaptureModel model) {
        DraftListModel.DraftListBean draftListBean = new DraftListModel.DraftListBean();
        draftListBean.setId(model.getId());
        draftListBean.setSourceFrom(model.getSourceFrom()); // 草稿来源
        draftListBean.setActionStep(model.getActionStep()); // 当前流程所处阶段
        return draftListBean;
    }

    private static DraftListModel.DraftListBean createNewDraftByEdit(EditModel model) {
        DraftListModel.DraftListBean draftListBean = new DraftListModel.DraftListBean();
        draftListBean.setId(model.getId());
        draftListBean.setSourceFrom(model.getSourceFrom()); // 草稿来源
        draftListBean.setActionStep(model.getActionStep()); // 当前流程所处阶段
        return draftListBean;
    }

    /**
     * Publish beans set every merged field. An absent activity resource gives an empty activity
     * title, and only the first cover path is kept.
     */
    private static DraftListModel.DraftListBean createNewDraftByPublish(PublishModel model) {
        DraftListModel.DraftListBean draftListBean = new DraftListModel.DraftListBean();
        draftListBean.setId(model.getId());
        draftListBean.setVideoPath(model.getVideoPath());

        draftListBean.setActivityTitle(model.getAddActRes() == null ? "" : model.getAddActRes().title);
        draftListBean.setTitle(model.getEditText());

        draftListBean.setCompileStatus(model.getCompileStatus());
        List<String> coverPath = model.getCoverPath();
        if (coverPath != null && coverPath.size() > 0) {
            draftListBean.setCoverPath(coverPath.get(0));
        }

        draftListBean.setPublishLogPath(model.getModelPath());
        draftListBean.setSourceFrom(model.getSourceFrom());
        draftListBean.setActionStep(model.getActionStep());

        return draftListBean;
    }

    /**
     * Merges field by field: the new bean's value wins unless it is 0 (ints) or empty (strings),
     * then the old bean's value is used, or 0 or empty text when there is no old bean. E.g. new
     * actionStep 0 with old 8193 gives 8193, and a non-empty new title replaces the old one. The
     * id always comes from the new bean.
     */
    private static DraftListModel.DraftListBean createNewDraft(DraftListModel.DraftListBean oldDraftBean, DraftListModel.DraftListBean newDraftBean) {
        // A null new bean throws RuntimeException, which aborts the save inside the read callback.
        if (newDraftBean == null) {
            BaseModel.class.getSimpleName();
            StringBuilder sb = new StringBuilder();
            sb.append("createNewDraft = ").append(Log.getStackTraceString(new Throwable()));
            throw new RuntimeException(" createNewDraft newBean 为null");
        }
        int sourceFrom = newDraftBean.getSourceFrom() == 0 ? (oldDraftBean == null ? 0 : oldDraftBean.getSourceFrom()) : newDraftBean.getSourceFrom();

        String videoPath = TextUtils.isEmpty(newDraftBean.getVideoPath()) ? (oldDraftBean == null ? "" : oldDraftBean.getVideoPath()) : newDraftBean.getVideoPath();
        String coverPath = TextUtils.isEmpty(newDraftBean.getCoverPath()) ? (oldDraftBean == null ? "" : oldDraftBean.getCoverPath()) : newDraftBean.getCoverPath();
        String title = TextUtils.isEmpty(newDraftBean.getTitle()) ? (oldDraftBean == null ? "" : oldDraftBean.getTitle()) : newDraftBean.getTitle();
        String activityTitle = TextUtils.isEmpty(newDraftBean.getActivityTitle()) ? (oldDraftBean == null ? "" : oldDraftBean.getActivityTitle()) : newDraftBean.getActivityTitle();

        int actionStep = newDraftBean.getActionStep() == 0 ? (oldDraftBean == null ? 0 : oldDraftBean.getActionStep()) : newDraftBean.getActionStep();
        int compileStatus = newDraftBean.getCompileStatus() == 0 ? (oldDraftBean == null ? 0 : oldDraftBean.getCompileStatus()) : newDraftBean.getCompileStatus();
        String publishLogPath = TextUtils.isEmpty(newDraftBean.getPublishLogPath()) ? (oldDraftBean == null ? "" : oldDraftBean.getPublishLogPath()) : newDraftBean.getPublishLogPath();

        DraftListModel.DraftListBean draftListBean = new DraftListModel.DraftListBean();
        draftListBean.setId(newDraftBean.getId());
        draftListBean.setSourceFrom(sourceFrom);
        draftListBean.setVideoPath(videoPath);
        draftListBean.setCoverPath(coverPath);
        draftListBean.setTitle(title);
        draftListBean.setActivityTitle(activityTitle);
        draftListBean.setActionStep(actionStep);
        draftListBean.setCompileStatus(compileStatus);
        draftListBean.setPublishLogPath(publishLogPath);

        return draftListBean;
    }

    /**
     * Deletes the log and resource directories of every listed draft, then the list file. Nothing
     * happens when the list is empty or unreadable.
     */
    public static void clearDraft() {
        requestDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                if (draftListModel == null || !draftListModel.hasDraft()) {
                    return;
                }

                List<DraftListModel.DraftListBean> list = draftListModel.getList();
                for (DraftListModel.DraftListBean bean : list) {
                    removeDraftFile(bean.getId());
                }
                deleteDraftListFile(null);
            }
        });
    }

    public static void clearDraftWithoutUnfinished() {

    }

    /**
     * Deletes the list file itself; the callback is passed straight to DataParController.
     */
    private static void deleteDraftListFile(AsyncActionCallback callback) {
        DataParController.getInstance().deleteDraftFile(DraftPathUtils.getDraftListPath(), callback);
    }

    /**
     * 移除未完成草稿
     */
    public static void removeUnFinishedDraft() {
        // Drops every entry with a positive sourceFrom, skipping null entries, and calls
        // notifyData only when something was removed. Directories are left in place.
        requestDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                if (draftListModel == null || !draftListModel.hasDraft()) {
                    return;
                }

                boolean needRefresh = false;
                Iterator<DraftListModel.DraftListBean> iterator = draftListModel.getList().iterator();
                while (iterator.hasNext()) {
                    DraftListModel.DraftListBean next = iterator.next();
                    if (next != null && next.getSourceFrom() > 0) {
                        iterator.remove();
                        needRefresh = true;
                    }
                }

                if (needRefresh) {
                    draftListModel.notifyData(true);
                }
            }
        });
    }

    /**
     * 本地删除  列表 、 草稿文件
     */
    public static void removeDraftLocal(final String id) {
        // An empty id returns at once. removeDraftFile is called right after removeFromDraftList
        // starts its asynchronous read, without waiting for it.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        removeFromDraftList(id);
        removeDraftFile(id);
    }

    /**
     * 本地删除  按当前流程阶段处理列表与草稿文件
     */
    public static void removeDraftLocalByAction(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Matches the id ignoring case and takes the first hit. The step recorded before
        // removeFromDraftList decides which stage's directories are deleted; e.g. a source-4098
        // entry at step 12289 is demoted to 8193 in the list, while its publish log and resource
        // directories are removed.
        requestDraftListData(new DraftRequestCallback() {
            @Override
            public void requestResult(DraftListModel draftListModel) {
                if (draftListModel == null || !draftListModel.hasDraft()) {
                    return;
                }

                List<DraftListModel.DraftListBean> list = draftListModel.getList();

                DraftListModel.DraftListBean bean = null;

                for (DraftListModel.DraftListBean draftListBean : list) {
                    if (id.equalsIgnoreCase(draftListBean.getId())) {
                        bean = draftListBean;
                        break;
                    }
                }
                if (bean != null) {
                    // 先记录阶段, removeFromDraftList 可能会修改它
                    int actionStep = bean.getActionStep();
                    String beanId = bean.getId();

                    removeFromDraftList(draftListModel, list, bean);

                    deleteFileByAction(actionStep, beanId);
                }
            }
        });
    }

    /**
     * Steps ±12289: source 4099 removes the entry, and any other source demotes it with its sign
     * kept, since step / 12289 is ±1 (12289 becomes 8193, -12289 becomes -8193). Steps ±8193:
     * source 4097 demotes to ±4097, source 4098 removes the entry, and other sources leave it
     * unchanged. Steps ±4097 always remove the entry. Any other step does nothing.
     */
    private static void removeFromDraftList(DraftListModel draftListModel, List<DraftListModel.DraftListBean> list, DraftListModel.DraftListBean bean) {
        switch (bean.getActionStep()) {
            case -12289:
            case 12289:
                if (bean.getSourceFrom() == 4099) {
                    list.remove(bean); // 直接从列表中移除
                } else {
                    bean.setActionStep(bean.getActionStep() / 12289 * 8193);
                }
                draftListModel.setList(list); // 重新设置线性表数据
                break;
            case -8193:
            case 8193:
                if (bean.getSourceFrom() == 4097) {
                    bean.setActionStep(bean.getActionStep() / 8193 * 4097);
                    draftListModel.setList(list); // 重新设置线性表数据
                } else if (bean.getSourceFrom() == 4098) {
                    list.remove(bean); // 直接从列表中移除
                    draftListModel.setList(list); // 重新设置线性表数据
                }
                break;
            case -4097:
            case 4097:
                list.remove(bean); // 直接从列表中移除
                draftListModel.setList(list); // 重新设置线性表数据
                break;
        }
    }

    /**
     * Only the positive steps 4097, 8193 and 12289 map to the capture, edit and publish paths.
     * Negative or other steps leave both paths empty, so nothing is deleted. The path getters
     * create these directories before they are deleted.
     */
    private static void deleteFileByAction(int actionStep, String id) {

        String logPath = "";
        String resPath = "";

        switch (actionStep) {
            case 4097:
                logPath = DraftPathUtils.getCaptureLogPath(id);
                resPath = DraftPathUtils.getCaptureResDir(id);
                break;
            case 8193:
                logPath = DraftPathUtils.getEditLogPath(id);
                resPath = DraftPathUtils.getEditResDir(id);
                break;
            case 12289:
                logPath = DraftPathUtils.getPublishLogPath(id);
                resPath = DraftPathUtils.getPublishResDir(id);
                break;
        }

        if (!TextUtils.isEmpty(logPath)) {
            DataParController.getInstance().deleteDraftDir(logPath, null);
        }

        if (!TextUtils.isEmpty(resPath)) {
            DataParController.getInstance().deleteDraftDir(resPath, null);
        }
    }

    /**
     * Deletes the whole per-draft log and resource directories. Resolving the paths creates them
     * first.
     */
    private static void removeDraftFile(final String id) {
        DataParController.getInstance().deleteDraftDir(DraftPathUtils.getDraftLogDir(id), null);
        DataParController.getInstance().deleteDraftDir(DraftPathUtils.getDraftResDir(id), null);
    }

    /**
     * 移除指定草稿
     */
    private static void removeFromDraftList(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Removes the first entry whose id equals id exactly; this is case-sensitive, unlike
        // removeDraftLocalByAction. If the list ends up empty, the list file is deleted instead of
        // saved, and setList is called only when an entry was removed.
        DataParController.getInstance().readDraftLog(DraftPathUtils.getDraftListPath(), 4097, new AsyncActionCallback() {
            @Override
            public void onResult(int state, Object obj) {
                if (state == 1 && obj != null && obj instanceof DraftListModel) {
                    DraftListModel draftListModel = (DraftListModel) obj;
                    if (draftListModel.hasDraft()) {
                        List<DraftListModel.DraftListBean> draftList = draftListModel.getList();

                        boolean needSave = false;

                        Iterator<DraftListModel.DraftListBean> iterator = draftList.iterator();
                        while (iterator.hasNext()) {
                            DraftListModel.DraftListBean next = iterator.next();
                            if (id.equals(next.getId())) {
                                iterator.remove();
                                needSave = true;
                                break;
                            }
                        }

                        if (draftList.size() > 0) {
                            if (needSave) {
                                draftListModel.setList(draftList);
                            }
                        } else { // 草稿清空 , 移除list文件
                            deleteDraftListFile(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Receives the model, or null when the list is missing, unreadable or has no drafts.
     */
    public interface DraftRequestCallback {
        void requestResult(DraftListModel draftListModel);
    }

    /**
     * Receives a single draft entry, or null when no list with drafts could be read.
     */
    public interface UnFinishedQueryCallback {
        void requestResult(DraftListModel.DraftListBean draftListBean);
    }

}
