/*
 * Runs the screen where a finished short video gets its caption, cover, activity, privacy setting
 * and share target before it is uploaded or kept as a draft. onCreate reads the launch arguments
 * and registers for EventBus and a local broadcast. onCreateView binds the views, attaches to a
 * generate task found by publishId, and then either reads a saved draft (DraftLoadCallback leads
 * to onDraftLoaded, restoreDraft and startGenerate) or builds a new draft in prepareDraft. State
 * is shared through publishModel, generateTask, the StickerDownloadManager singleton flags
 * (useOwnBitmaps, previewBitmap, stickerReady) and the FollowNameTagManager list of mentioned
 * users. Publishing goes tv_ok, then sendPosterMessage and posterHandler when poster bitmaps are
 * in use, then saveSticker, which calls uploadTask and finishes the host.
 */
package com.cmcm.cmlive.activity.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.battle.RecordBattleManager
import com.cmcm.bodydance.BodyDanceDataManager
import com.cmcm.cmlive.activity.AddActActivity
import com.cmcm.cmlive.activity.AddActRes
import com.cmcm.cmlive.activity.CreateActActivity
import com.cmcm.cmlive.activity.IMusicInfo
import com.cmcm.cmlive.activity.PublishShortVideoActivity
import com.cmcm.cmlive.activity.SelectPermissionActivity
import com.cmcm.cmlive.activity.VideoDataInfo
import com.cmcm.cmlive.activity.VideoEditActivity
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow
import com.cmcm.dynamic.presenter.bo.FeedBO
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.AppInstallUtils
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.shorts.utils.ShareMgr
import com.cmcm.shortvideo.ShortTagListMessage
import com.cmcm.shortvideo.ShortVidWatermarkManager
import com.cmcm.shortvideo.ShortVideoGenerateManager
import com.cmcm.shortvideo.model.VideoPosterConfig
import com.cmcm.shortvideo.presenter.PublishV2Bean
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AccountManager
import com.cmcm.user.config.ConfigManager
import com.cmcm.user.fra.PublishAtFra
import com.cmcm.util.HMac
import com.cmcm.util.NetworkUtil
import com.cmcm.util.StickerDownloadManager
import com.cmcm.util.TagMatcher
import com.cmcm.util.ToastUtils
import com.cmcm.util.UIUtil
import com.cmcm.view.LowMemImageView
import com.cmcm.view.ShareItemView
import com.cmcm.view.SoftKeyBoardListener
import com.google.gson.Gson
import com.ralviria.recordlib.service.model.base.WrapText
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor
import com.ralviria.recordlib.service.util.BaseMediaHelper
import com.ralviria.recordlib.service.util.MediaEditHelper
import com.ralviria.recordlib.service.util.MediaInfoParser
import com.torrovex.cmvideo.chat.util.CustomToast
import com.torrovex.cmvideo.chat.view.StrokeTextView
import com.torrovex.cmvideo.chat.wordcheck.WordChecker
import com.meicam.nvcheez.config.NvConfig
import com.meicam.nvcheez.draft.DraftManager
import com.meicam.nvcheez.draft.DraftPathUtils
import com.meicam.nvcheez.draft.dataparcelable.DataParController
import com.meicam.nvcheez.draft.listener.NotifyDraftListEvent
import com.meicam.nvcheez.draft.model.BaseModel
import com.meicam.nvcheez.draft.model.PublishModel
import com.meicam.nvcheez.model.VideoInfoBean
import com.meicam.nvcheez.utils.PathUtil
import com.meicam.nvcheez.utils.ToastUtil

import de.greenrobot.event.EventBus

import org.json.JSONException
import org.json.JSONObject

import java.util.UUID

/**
 * Every clickable view, the generated share items included, reports to onClick, which dispatches
 * on the view id. IShareResult only hides the loading view, and TagFraCallBack lets the child tag
 * panel hand back the tag the user picked.
 */
class PublishShortVideoFragment : EditBaseFra(), View.OnClickListener, BaseShareModule.IShareResult, ShortPublishTagFra.TagFraCallBack {

    /**
     * Read from the "from" argument. A value of 1 makes onCreate read VideoDataInfo from the
     * arguments and lets saveSticker attach the body-dance report; 4 hides cover editing, blocks
     * activity creation and forces a fixed challenge title on upload.
     */
    var entryFrom: Int = 0
    /**
     * Key used to look up the generate task in ShortVideoGenerateManager. It starts as the "ID"
     * argument and startGenerate replaces it with "<current millis>_<task hash>", copying the new
     * value into the host activity.
     */
    private var publishId: String? = null
    private var particleResId: String? = null
    /**
     * The share branch of onClick needs this; when it is null the share stops with a data_null_tip
     * toast. In sdkMode it is rebuilt from the finished task's cover and output paths.
     */
    @JvmField var videoDataInfo: VideoDataInfo? = null
    private var shortVideoTag: String? = null
    private var shortListTag: String? = null
    private var rootView: View? = null
    private var coverImageView: ImageView? = null
    private var coverParent: FrameLayout? = null
    var stickerCoverView: ImageView? = null
    private var roundBorderView: View? = null
    private var shareGrid: GridLayout? = null
    var shareMgr: ShareMgr? = null

    private var genFileListener: ShortVideoGenerateManager.OnGenFileListener? = null
    private var coverCallback: ShortVideoGenerateManager.CoverCallback? = null

    private var chooseTagLayout: LinearLayout? = null
    private var noTagLayout: LinearLayout? = null
    private var tagDeleteView: LowMemImageView? = null
    private var tagTextView: TextView? = null
    var tagInputLayout: RelativeLayout? = null
    private var tagInputView: ImageView? = null
    private var tagFollowView: ImageView? = null
    var stickerDefaultLayout: LinearLayout? = null
    private var stickerDefaultImage: ImageView? = null
    private var stickerDefaultText: TextView? = null
    private var frameAnimation: AnimationDrawable? = null
    /**
     * The draft being edited. It is created in prepareDraft, and onDraftLoaded expects it to be
     * set already, because restoreDraft reads it with !!.
     */
    var publishModel: PublishModel? = null
    /**
     * Cover frames as paired path and bitmap lists. onDraftLoaded builds it, startGenerate
     * replaces its paths with copies made in the helper's cover_animation folder, and it is handed
     * to the task.
     */
    var uploadBitmap: ShortVideoGenerateManager.UploadBitmap? = null
    /**
     * From the "source_from" argument. Saving a draft stores it as a negative number, and a
     * negative value other than -4099 shows the back text in onCreateView.
     */
    private var sourceFrom : Int = 0
    var draftId : String? = null
    @JvmField var generateTask: ShortVideoGenerateManager.GenerateTask? = null
    /**
     * onPrepare skips cancelling and removing the task when this is true. It is set once a share
     * gets past the checks, and also for target 26 before any check runs.
     */
    @JvmField var deletePublishFile = false
    private var duetInfo : BaseModel.DuetInfo? = null
    var readDraft = false
    private var tagFragment: ShortPublishTagFra? = null
    var sdkMode = false
    private var watermarkManager: ShortVidWatermarkManager? = null
    private var mainTitleView: StrokeTextView? = null
    private var subTitleView :StrokeTextView? = null
    /**
     * onTagSelected compares the cursor with this. When they match, the caption is reset to
     * lastText before the tag is appended at the end.
     */
    var lastSelection = 0
    var tagFragmentContainer: FrameLayout? = null
    /**
     * Set by insertNickname. onResume then shows the keyboard 500 ms later and clears the flag;
     * otherwise onResume hides the keyboard.
     */
    private var pendingKeyboard = false
    /**
     * True only when the cover bitmap is taller than it is wide (see adjustCoverLayout). The
     * sticker option, the poster preview and onPlainTextChanged all depend on it.
     */
    var hasCoverBitmap = false
    var hashTags: MutableList<TagMatcher.Tag>? = null
    var mentionTags: MutableList<TagMatcher.Tag>? = null
    var lastText = ""
    var lastPlainText = ""
    /**
     * Scratch buffer for splitText. It is created lazily, and applyPosterConfig sets it back to
     * null after reading it, so the next split starts empty.
     */
    private var textBuffer: StringBuffer? = null
    private var fromLibrary = false
    private var createActivityLayout: RelativeLayout? = null
    private var activityTitleLayout: RelativeLayout? = null
    private var activityNameView: TextView? = null
    var savedText: String? = null
    var bottomLayout: LinearLayout? = null
    @JvmField var draftView: TextView? = null
    private var activityDeleteView: ImageView? = null
    var dividerView: View? = null
    private var paramSource: String? = null
    @JvmField var pendingAccount: AccountInfo? = null
    @JvmField var coverSelected = false
    var tagPanelShown = false

    var describeEdit: EditText? = null
    private var saveCheckBox: CheckBox? = null
    private var okView: TextView? = null
    private var publishPermission = 0
    private var mode = 1
    /**
     * "finish" closes the tag panel and "hasData" reveals its container. It is registered in
     * onCreate and unregistered in onDestroy, so it only works between those two calls.
     */
    private val finishReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            if (action == "finish") {
                closeTagFragment()
            } else if (action == "hasData") {
                tagFragmentContainer!!.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Size of the poster surface: 300 dp high and three quarters of that wide. The width is
     * computed in integers before conversion, so if 300 dp is 825 px the width is 2475 / 4 = 618,
     * not 618.75.
     */
    private var surfaceWidth = (DimenUtils.dpToPx(300f) * 3 / 4).toFloat()
    private var surfaceHeight = DimenUtils.dpToPx(300f).toFloat()
    /**
     * 0 until adjustCoverLayout sees a bitmap, then 1 for a tall cover, 2 for a wide one and 3 for
     * a square one. The value is passed to uploadTask.
     */
    var coverMode = 0
    var tagInputTask: TagInputRunnable? = null
    var tagMatcher: TagMatcher? = null
    private var editView: TextView? = null
    var stickerGuideLayout: RelativeLayout? = null
    private var permissionLayout: RelativeLayout? = null
    private var permissionTextView: TextView? = null
    private var permissionIcon: ImageView? = null
    private var goCreateView: ImageView? = null
    private var challengeView: TextView? = null
    /**
     * Starts as the singleton's own list object, not a copy. removeStaleFollowTags therefore
     * prunes the shared list, and restoreDraft points both this field and the singleton at the
     * draft's list.
     */
    var followNameTags: MutableList<FeedBO.FollowNameTag> = FollowNameTagManager.getInstance().tags
    var backText: TextView? = null
    var isEditable: Boolean = true

    @SuppressLint("HandlerLeak")
    @JvmField var posterHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                2 -> {
                    val config = msg.obj as VideoPosterConfig
                    val stickerIndex = msg.arg1.toString()
                    // Enabling the cache, copying it with createBitmap and then destroying it
                    // leaves the title bitmap valid after the view's cache is released.
                    mainTitleView!!.isDrawingCacheEnabled = true
                    val title = Bitmap.createBitmap(mainTitleView!!.drawingCache)
                    mainTitleView!!.destroyDrawingCache()
                    mainTitleView!!.isDrawingCacheEnabled = false
                    "heigh: = ${title.getHeight()} widgh = ${title.getWidth()}"
                    // The config gives the centre as a fraction of the surface. For example,
                    // centerX 0.5 on a 675 px wide surface gives 337.5.
                    val mainCenterX: Float = config.mainCopy.centerX * surfaceWidth
                    val mainCenterY: Float = config.mainCopy.centerY * surfaceHeight
                    "surfaceheigh: = $surfaceHeight surfacewidgh = $surfaceWidth"
                    // Relates surface size to screen size. On a 1080 px screen with a 675 px
                    // surface the scale is 0.625, stored as both the current and the last scale.
                    val scale: Float = surfaceWidth * 1.0f / DimenUtils.getScreenWidth()
                    val angel: Float = config.mainCopy.angel
                    val txt: String = config.mainTitle.text
                    val mainTitle = WrapText(title)
                    val mWrapText: WrapText = WrapText(title)
                    // The box is centred on the config point. A 200 x 60 title centred at (337.5,
                    // 100) gives left 237, right 437, top 70 and bottom 130 after truncation.
                    val left: Int = (mainCenterX - title.getWidth() / 2).toInt()
                    val right: Int = (mainCenterX + title.getWidth() / 2).toInt()
                    val top: Int = (mainCenterY - title.getHeight() / 2).toInt()
                    val bot: Int = (title.getHeight() / 2 + mainCenterY).toInt()
                    mWrapText.setName("main_title")
                    mWrapText.setStickerIndex(stickerIndex)
                    mWrapText.setText(txt)
                    mWrapText.setLoc(Rect(left, top, right, bot))
                    mWrapText.setRotate(angel)
                    mWrapText.setLastRotate(angel)
                    mWrapText.setScale(scale)
                    mWrapText.setLastScale(scale)
                    // arg1 2 comes from tv_ok through sendPosterMessage(2); arg1 1 comes from
                    // updateStickerPreview and onPlainTextChanged. Any other arg1 builds the
                    // sticker and then drops it.
                    if (msg.arg1 == 2) {
                        saveSticker(mWrapText)
                    } else if (msg.arg1 == 1) {
                        StickerDownloadManager.getInstance().applySticker(mWrapText, StickerSaveCallback(this@PublishShortVideoFragment))
                    }
                }
                1004343 -> dismissPosterGuide()
            }
        }
    }
    @JvmField var posterGuidePopWindow: PosterGuidePopWindow? = null
    /**
     * Removed in onDestroyView, so the watcher stops reacting once the view is gone.
     */
    var textWatcher: TextWatcher = TagTextWatcher(this)
    /**
     * Installed on the StickerDownloadManager singleton in onCreate. onDestroy removes it only if
     * the singleton still holds this exact object, so a newer fragment's callback is left in
     * place.
     */
    var preloadCallback: StickerDownloadManager.PreloadCallBack = object : StickerDownloadManager.PreloadCallBack {
        override fun onPreloaded() {
            updateStickerVisibility()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        dirty = true
        // 523 is the same share type written into LiveShareData in onClick.
        shareMgr = ShareMgr(this, 523)
        frameAnimation = AnimationDrawable()
        val intentFilter = IntentFilter()
        intentFilter.addAction("finish")
        intentFilter.addAction("hasData")
        // Paired with unregisterReceiver in onDestroy. Both use context!!, so the fragment must be
        // attached at both points.
        context!!.registerReceiver(finishReceiver, intentFilter)
        StickerDownloadManager.getInstance().preloadCallback = preloadCallback
        val bundle = arguments
        bundle?.let {
            sdkMode = it.getBoolean("isSdk", false)
            entryFrom = it.getInt("from", 0)
            publishId = it.getString("ID")
            particleResId = it.getString("particle_resId")
            // Only entry type 1 carries a VideoDataInfo in the arguments; for other entries it
            // stays null until sdkMode rebuilds it on share.
            if (entryFrom == 1) {
                videoDataInfo = it.getParcelable("VideoDataInfo")
            }
            paramSource = it.getString("param_source")
            draftId = it.getString("draft_id")
            duetInfo = it.getParcelable("param_duet_user_info")
            sourceFrom = it.getInt("source_from", 0)
            fromLibrary = it.getBoolean("key_from_library")
            readDraft = it.getBoolean("param_read_draft")
            shortVideoTag = it.getString("shortVideoTag")
            shortListTag = it.getString("shortListTag")
            publishPermission = it.getInt("key_publish_permission")
        }
    }

    /**
     * Builds a new PublishModel whose id is draftId, or a random UUID when there is none, copies
     * the task's cover frames into the draft folder and, when the task has an output file, chooses
     * where the draft's video will live. Each branch ends in DraftManager.saveDraftListByPublish,
     * so the draft list entry exists even before any video is saved.
     */
    fun prepareDraft() {
        publishModel = PublishModel()
        publishModel!!.setId(if (TextUtils.isEmpty(draftId)) UUID.randomUUID().toString() else draftId, false)
        publishModel!!.setModelType(4098, false)
        publishModel!!.setActionStep(12289, false)
        publishModel!!.setSourceFrom(sourceFrom, false)
        publishModel!!.setCompileStatus(1, false)
        publishModel!!.setDuetUserInfo(duetInfo, false)
        // saveCoverPaths needs publishModel, so it has to run after the model is created and
        // before notifyData.
        if (generateTask != null && generateTask!!.uploadBitmap != null && generateTask!!.uploadBitmap.paths != null && generateTask!!.uploadBitmap.paths.size > 0) {
            saveCoverPaths(generateTask!!.uploadBitmap.paths)
        }
        publishModel!!.notifyData()
        if (generateTask != null && !TextUtils.isEmpty(generateTask!!.getOutputPath2())) {
            var sourceVideoPath: String? = null
            // For a positive sourceFrom, any file already at the draft's publish path is deleted
            // first. Otherwise the model's current path is considered; on a new model this is
            // usually empty.
            if (publishModel!!.getSourceFrom() > 0) {
                sourceVideoPath = DraftPathUtils.getPublishVideoPath(publishModel!!.getId())
                if (UIUtil.FileUtils.exists(sourceVideoPath)) {
                    UIUtil.FileUtils.delete(sourceVideoPath)
                }
            } else {
                sourceVideoPath = publishModel!!.getVideoPath()
            }
            // An empty path, or one equal to the task output ignoring case, becomes the draft
            // publish path. Any other path has its file deleted and is kept. For example, an empty
            // path with output /x/out.mp4 becomes getPublishVideoPath(id).
            sourceVideoPath = if (TextUtils.isEmpty(sourceVideoPath) || generateTask!!.getOutputPath2().equals(sourceVideoPath, ignoreCase = true)) {
                DraftPathUtils.getPublishVideoPath(publishModel!!.getId())
            } else {
                UIUtil.FileUtils.delete(sourceVideoPath)
                sourceVideoPath
            }
            publishModel!!.setVideoPath(sourceVideoPath, false)
            generateTask!!.draft = publishModel
            // The generated file is copied into the draft only when the task state is 3 or more;
            // at a lower state nothing is saved here.
            if (generateTask!!.getState() >= 3) {
                generateTask!!.saveGeneratedVideo(generateTask!!.getOutputPath2())
            }
        }
        DraftManager.saveDraftListByPublish(publishModel)
    }

    /**
     * Finds the activity or challenge to show. Source 1 reads it from the draft and falls back to
     * the "activity_bean" argument, sources 2 and 3 read only the argument, and any other source
     * yields null. A found value is stored on the host activity and its title is shown; null shows
     * the create button. For sources other than 1 the result, null included, is written back to
     * the draft.
     */
    fun loadActivityRes(source: Int) {
        var res: AddActRes? = null
        if (source == 1) {
            if (publishModel == null) {
                return
            }
            res = publishModel!!.getAddActRes()
            if (res == null) {
                val args = arguments
                if (args != null) {
                    // "activity_bean" is the same argument key used by sources 2 and 3 below.
                    res = args.getParcelable<AddActRes>("activity_bean") as AddActRes?
                }
            }
        } else if (source == 2 || source == 3) {
            val args = arguments ?: return
            res = args.getParcelable<AddActRes>("activity_bean") as AddActRes?
        }
        if (res != null) {
            if (act is VideoEditActivity) {
                if (activity != null) {
                    (activity as VideoEditActivity).addActRes = res
                }
            } else if (act != null && act is PublishShortVideoActivity) {
                if (activity != null) {
                    (activity as PublishShortVideoActivity).activityBean = res
                }
            }
            createActivityLayout!!.visibility = View.INVISIBLE
            activityTitleLayout!!.visibility = View.VISIBLE
            activityNameView!!.text = res.title
        } else {
            createActivityLayout!!.visibility = View.VISIBLE
            activityTitleLayout!!.visibility = View.INVISIBLE
        }
        if (source != 1 && publishModel != null) {
            publishModel!!.setAddActRes(res, true)
        }
    }

    /**
     * Applies a loaded draft to the screen: privacy, mention list, optional duet user and caption.
     * Mentions are highlighted and the cursor is moved to the end. It finishes by inserting any
     * pending @ account and pushing the privacy value to the host and the draft, so publishModel
     * must be set before the call.
     */
    fun restoreDraft() {
        publishPermission = publishModel!!.getPermissionStatus()
        if (publishModel!!.getFollowList() != null) {
            // Replaces the list only when the draft has one. The next line then makes the
            // singleton use this same list object.
            followNameTags = publishModel!!.getFollowList()
        }
        if (readDraft) {
            duetInfo = publishModel!!.getDuetInfo()
        }
        FollowNameTagManager.getInstance().setTags(followNameTags)
        if (!TextUtils.isEmpty(publishModel!!.getEditText())) {
            var text = publishModel!!.getEditText()
            // The duet name is prepended when the saved text does not contain it. For example
            // "hello" with user amy becomes "@amy hello", which is saved back to the draft and
            // added as a mention tag.
            if (duetInfo != null && !TextUtils.isEmpty(duetInfo!!.getUserName()) && !text.contains(duetInfo!!.getUserName())) {
                text = "@" + duetInfo!!.getUserName() + " " + publishModel!!.getEditText()
                publishModel!!.setEditText(text, true)

                val tag = FeedBO.FollowNameTag(duetInfo!!.getUid(), duetInfo!!.getUserName())
                FollowNameTagManager.getInstance().addTag(tag)
                followNameTags = FollowNameTagManager.getInstance().tags
            }
            val ss = SpannableString(text)
            mentionTags = TagMatcher.matchMentions(ss.toString(), followNameTags)
            applyTagSpans(mentionTags, ss)
            describeEdit!!.setText(ss)
            describeEdit!!.setSelection(ss.length)
        } else if (duetInfo != null && !TextUtils.isEmpty(duetInfo!!.getUserName())) {
            val ss = SpannableString("@" + duetInfo!!.getUserName())
            mentionTags = TagMatcher.matchMentions(ss.toString(), followNameTags)
            applyTagSpans(mentionTags, ss)
            describeEdit!!.setText(ss)
            describeEdit!!.setSelection(ss.length)
        }
        insertNickname()
        applyPermission()
        updatePermissionView()
    }

    /**
     * Resizes the cover frame to the bitmap's shape. A null bitmap changes nothing. A tall bitmap
     * keeps the size, sets hasCoverBitmap and uses mode 1. A wide one is widened by 4/3 and
     * shortened by the same factor (270 wide becomes 360, and heights are divided and truncated),
     * giving mode 2. A square one sets the height to the width, giving mode 3. Wide and square
     * covers clear hasCoverBitmap, so the sticker option is hidden.
     */
    fun adjustCoverLayout(bitmap: Bitmap?) {
        val imageLayoutParams: ViewGroup.LayoutParams = coverImageView!!.layoutParams
        val parentLayoutParams: ViewGroup.LayoutParams = coverParent!!.layoutParams
        if (bitmap == null) {
            return
        }
        hasCoverBitmap = true
        coverMode = 1
        if (bitmap.width > bitmap.height) {
            // Each call scales the current params again, and the border view is resized by the
            // same factor so it keeps matching the image.
            imageLayoutParams.width = (imageLayoutParams.width * 1.3333334f).toInt()
            imageLayoutParams.height = (imageLayoutParams.height / 1.3333334f).toInt()
            parentLayoutParams.width = imageLayoutParams.width
            parentLayoutParams.height = imageLayoutParams.height
            roundBorderView!!.layoutParams.width = (roundBorderView!!.layoutParams.width * 1.3333334f).toInt()
            roundBorderView!!.layoutParams.height = (roundBorderView!!.layoutParams.height / 1.3333334f).toInt()
            hasCoverBitmap = false
            coverMode = 2
        } else if (bitmap.width == bitmap.height) {
            val gonalSide = imageLayoutParams.width
            imageLayoutParams.height = imageLayoutParams.width
            parentLayoutParams.width = imageLayoutParams.width
            parentLayoutParams.height = imageLayoutParams.height
            roundBorderView!!.layoutParams.height = gonalSide
            roundBorderView!!.layoutParams.width = gonalSide
            hasCoverBitmap = false
            coverMode = 3
        }
        updateStickerVisibility()
        // The params were changed in place; assigning them back makes the views lay out again.
        coverImageView!!.layoutParams = imageLayoutParams
        coverParent!!.layoutParams = parentLayoutParams
    }

    /**
     * Builds and posts a new generate task for a draft's video. The source is copied to a fresh
     * output path, the helper is configured, and the video size and rotation are read from the
     * draft's original path. The cover frames are copied into the helper's folder, and the task is
     * linked to the draft and uploadBitmap. A parse failure or a missing video track shows
     * gen_file_error and creates no task.
     */
    private fun startGenerate(model: PublishModel) {
        // Uses the host activity's helper when there is one, so task settings also reach the host;
        // otherwise it builds a new helper.
        val helper: MediaEditHelper = if (editHelper != null) editHelper!! else MediaEditHelper(act)
        val mEditVideoInfo: BaseMediaHelper.EditVideoInfo = BaseMediaHelper.EditVideoInfo()
        val outfilePath: String = helper.genOutputFilePath()
        DataParController.getInstance().saveDraftFile(model.getVideoPath(), outfilePath, null) //原视频复制到草稿箱
        mEditVideoInfo.mOutputPath = outfilePath
        helper.setEditVideoInfo(mEditVideoInfo)
        helper.setOutputPath(outfilePath)
        helper.setVideoPath(outfilePath)
        helper.setBgmDurationMs(0L)
        helper.setNeedCreateCover(true)
        helper.setCoverAnimationPaths(ArrayList())
        val parser: MediaInfoParser = MediaInfoParser()
        try {
            // The size is read from the draft's own path, not from the copy.
            parser.initDataSource(model.getVideoPath())
            val videoSize = parser.getVideoSize(parser.getVideoFormat())
            val width: Int = videoSize[0]
            val height: Int = videoSize[1]
            helper.setWidth(width)
            helper.setHeight(height)
        } catch (e: Exception) {
            Toast.makeText(act, R.string.gen_file_error, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return
        }
        if (helper.getCoverAnimationPaths() == null || helper.getCoverAnimationPaths().size == 0) { // 拷贝一份封面图到草稿箱
            if (uploadBitmap != null && uploadBitmap!!.paths != null && uploadBitmap!!.paths.size > 0) {
                val insideCoverPaths = ArrayList<String>()
                var i = 0
                while (i < uploadBitmap!!.paths.size) {
                    val coverPath = helper.genScreenShotsDir("cover_animation") + helper.genFileName() + ".jpg"
                    UIUtil.FileUtils.copy(uploadBitmap!!.paths[i], coverPath)
                    insideCoverPaths.add(coverPath)
                    i++
                }
                if (insideCoverPaths.size > 0) {
                    uploadBitmap!!.paths = insideCoverPaths
                }
            }
        }
        helper.setDurationMs(parser.getDurations())
        helper.setNeedCreateCover(true)
        if (parser.hasVideo()) {
            val videoSize = parser.getVideoSize(parser.getVideoFormat())
            val width: Int = videoSize[0]
            val height: Int = videoSize[1]
            val rotation = parser.getVideoRotation()
            ShortVideoGenerateManager.getInstance()
            generateTask = ShortVideoGenerateManager.createTask(
                act.applicationContext,
                1, width, height, rotation,
                helper.getVideoPath(), helper.getAudioPath(), helper, true,
                NvConfig.getSourceFrom(sourceFrom), entryFrom, sourceFrom == 4100 || sourceFrom == -4100
            )
        } else {
            Toast.makeText(act, R.string.gen_file_error, Toast.LENGTH_SHORT).show()
            return
        }
        if (generateTask != null) {
            generateTask!!.draft = publishModel
            generateTask!!.uploadBitmap = uploadBitmap
            if (generateTask!!.getEditHelper() != null) {
                generateTask!!.getEditHelper().setCoverPath(if (uploadBitmap != null && uploadBitmap!!.paths != null && uploadBitmap!!.paths.size > 0) uploadBitmap!!.paths[0] else null)
            }
            // A new id is made for every task so lookups by publishId find this task.
            publishId = "${System.currentTimeMillis()}_${generateTask!!.hashCode()}"
            generateTask!!.taskId = publishId

            // Any host that is not a PublishShortVideoActivity is cast to VideoEditActivity here.
            if (activity is PublishShortVideoActivity) {
                (activity as PublishShortVideoActivity).publishId = publishId
            } else {
                (activity as VideoEditActivity).publishId = publishId
            }
            // The state is set to 3 before posting, and the draft is saved with compile status 3,
            // so a draft save from onClick treats this task as ready to copy.
            generateTask!!.setState(3)
            if (publishModel != null) {
                publishModel!!.setCompileStatus(3, true)
                DraftManager.saveDraftListByPublish(publishModel)
            }
            ShortVideoGenerateManager.getInstance().postTask(generateTask)
        } else {
            Toast.makeText(act, R.string.gen_file_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Binds every view, builds one share item per share type, and wires all clicks to onClick. It
     * then attaches to the generate task named by publishId and pre-fills the caption from the tag
     * arguments or the host's saved publishText. Last, it starts draft loading or creation. The
     * loading view shown here is hidden when the task is missing or when onDraftLoaded ends.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.activity_pulish_short_video, container, false)
        coverParent = rootView!!.findViewById(R.id.iv_cover_parent)
        coverImageView = rootView!!.findViewById(R.id.iv_cover)
        stickerCoverView = rootView!!.findViewById(R.id.publish_sitcker_cover)
        roundBorderView = rootView!!.findViewById(R.id.round_border)
        editView = rootView!!.findViewById(R.id.tv_edit)
        challengeView = rootView!!.findViewById(R.id.tv_challenge)
        goCreateView = rootView!!.findViewById(R.id.go_create)
        saveCheckBox = rootView!!.findViewById(R.id.check_box_save)
        saveCheckBox!!.visibility = View.GONE
        describeEdit = rootView!!.findViewById(R.id.et_describe)
        shareGrid = rootView!!.findViewById(R.id.publish_item)

        chooseTagLayout = rootView!!.findViewById(R.id.short_pulish_choose)
        noTagLayout = rootView!!.findViewById(R.id.short_pulish_no_tag)
        tagDeleteView = rootView!!.findViewById(R.id.short_pulish_del)
        tagTextView = rootView!!.findViewById(R.id.short_pulish_tag_tv)
        tagInputLayout = rootView!!.findViewById(R.id.tag_input_rl)
        tagInputView = rootView!!.findViewById(R.id.tag_input_view)
        tagFollowView = rootView!!.findViewById(R.id.tag_input_follow)
        tagFragmentContainer = rootView!!.findViewById(R.id.pulish_tag_fra)
        stickerGuideLayout = rootView!!.findViewById(R.id.publish_sticker_guide_layout)
        stickerDefaultLayout = rootView!!.findViewById(R.id.publish_sticker_default_layout)
        stickerDefaultImage = rootView!!.findViewById(R.id.publish_sticker_default_img)
        stickerDefaultText = rootView!!.findViewById(R.id.publish_sticker_default_text)
        if (act is VideoEditActivity) {
            (activity as VideoEditActivity).setBackgroundColor(resources.getColor(R.color.no_follow_bg))
        }
        mainTitleView = rootView!!.findViewById(R.id.publish_short_sticker_main_title)
        subTitleView = rootView!!.findViewById(R.id.publish_short_sticker_sub_title)
        createActivityLayout = rootView!!.findViewById(R.id.create_activity)
        activityTitleLayout = rootView!!.findViewById(R.id.rl_activity_title)
        activityNameView = rootView!!.findViewById(R.id.activity_name)
        activityDeleteView = rootView!!.findViewById(R.id.activity_delete)
        permissionLayout = rootView!!.findViewById(R.id.rl_permissin)
        permissionTextView = rootView!!.findViewById(R.id.permission_type_text)
        permissionIcon = rootView!!.findViewById(R.id.permission_icon)
        okView = rootView!!.findViewById(R.id.tv_ok)
        bottomLayout = rootView!!.findViewById(R.id.ll_bottom)
        dividerView = rootView!!.findViewById(R.id.line)
        draftView = rootView!!.findViewById(R.id.tv_draft)
        backText = rootView!!.findViewById(R.id.tv_back_txt)
        val shareItems = shareMgr!!.getShareTypes()
        val shareIcons = shareMgr!!.getShareIcons()
        val shareTexts = shareMgr!!.getShareTitles()
        // Each item is a quarter of the screen wide (270 px on a 1080 px screen). Its tag holds
        // the share type Int that onClick's else branch reads.
        for (i in shareItems.indices) {
            val shareItem = ShareItemView(context)
            shareItem.layoutParams = LinearLayout.LayoutParams(DimenUtils.getScreenWidth() / 4, LinearLayout.LayoutParams.WRAP_CONTENT)
            shareItem.setPadding(0, DimenUtils.dpToPx(10f), 0, 0)
            shareItem.setIcon(shareIcons[i])
            shareItem.setTitle(shareTexts[i])
            shareItem.tag = shareItems[i]
            shareItem.setOnClickListener(this)
            shareItem.setTitleColor(R.color.texthint_color2)
            shareGrid!!.addView(shareItem, i)
        }
        // post delays the task until the divider is attached to a window.
        dividerView!!.post(TagPanelPositionTask(this))
        if (sourceFrom < 0 && sourceFrom != 4099 && sourceFrom != -4099) backText!!.visibility = View.VISIBLE else backText!!.visibility = View.GONE
        updatePermissionView()
        noTagLayout!!.setOnClickListener(this)
        tagInputView!!.setOnClickListener(this)
        tagFollowView!!.setOnClickListener(this)
        tagInputLayout!!.setOnClickListener(this)
        tagDeleteView!!.setOnClickListener(this)
        tagTextView!!.setOnClickListener(this)
        stickerDefaultLayout!!.setOnClickListener(this)
        createActivityLayout!!.setOnClickListener(this)
        permissionLayout!!.setOnClickListener(this)
        draftView!!.setOnClickListener(this)
        describeEdit!!.setOnClickListener(this)
        rootView!!.findViewById<View>(R.id.iv_back).setOnClickListener(this)
        okView!!.setOnClickListener(this)
        coverImageView!!.setOnClickListener(this)
        editView!!.setOnClickListener(this)
        activityDeleteView!!.setOnClickListener(this)
        activityTitleLayout!!.setOnClickListener(this)
        backText!!.setOnClickListener(this)
        SoftKeyBoardListener.attach(activity, KeyboardVisibilityListener(this))
        isEditable = true
        showLoading()
        tagMatcher = TagMatcher()
        run setup@{
            // Without a matching task, the error toast is shown and the caption pre-fill and
            // delayed task below are skipped; draft loading still runs.
            if (!TextUtils.isEmpty(publishId)) {
                generateTask = ShortVideoGenerateManager.getInstance().findTaskByTag(publishId)
                if (generateTask == null) {
                    showGenError()
                    hideLoading()
                    return@setup
                }
                genFileListener = GenFileCallback(this)
                // The listener and the cover callback are detached in onDestroyView.
                ShortVideoGenerateManager.getInstance().addOnGenFileListener(genFileListener)
                coverCallback = CoverReadyCallback(this)
                generateTask!!.setCoverCallback(coverCallback)
            }
            loadActivityRes(2)
            // The pre-fills run in order and each one moves the cursor to the end. shortVideoTag
            // "#a" gives "#a ", then shortListTag "#b" is appended to the trimmed text to give
            // "#a#b ". A non-empty publishText from VideoEditActivity replaces all of it.
            if (!TextUtils.isEmpty(shortVideoTag)) {
                describeEdit!!.setText("$shortVideoTag ")
                describeEdit!!.setSelection(describeEdit!!.length())
                refreshHighlights()
            }
            if (!TextUtils.isEmpty(shortListTag)) {
                val oldText = describeEdit!!.getText().toString().trim()
                val tag = "$shortListTag "
                val newText = "$oldText$tag"
                describeEdit!!.setText(newText)
                describeEdit!!.setSelection(describeEdit!!.length())
                refreshHighlights()
            }
            if (act != null && act is VideoEditActivity &&
                !TextUtils.isEmpty((act as VideoEditActivity).publishText)
            ) {
                describeEdit!!.setText((act as VideoEditActivity).publishText)
                describeEdit!!.setSelection(describeEdit!!.length())
                refreshHighlights()
            }
            MainThreadHandler.postDelayed(AddTextWatcherTask(this), 100L)
        }
        // With a draftId the draft log is read through DraftLoadCallback. Otherwise a new draft is
        // prepared straight away and the duet name is inserted (the pending name in onViewStateRestored).
        if (!TextUtils.isEmpty(draftId)) {
            val draftPath = DraftPathUtils.getPublishLogPath(draftId)
            DataParController.getInstance().readDraftLog(draftPath, 4098, DraftLoadCallback(this))
        } else {
            prepareDraft()
            insertDuetUserName()
        }
        // Entry 4 removes the edit and create controls and shows the fixed contento string as the
        // challenge title.
        if (entryFrom == 4) {
            goCreateView!!.visibility = View.GONE
            editView!!.visibility = View.GONE
            challengeView!!.text = resources.getString(R.string.contento)
        }
        updateStickerPreview()
        return rootView
    }

    /**
     * The account picked in the @ list goes in once the caption's saved text is back in the view:
     * inserted before, the restored text replaced it. A draft inserts it when it has loaded.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (TextUtils.isEmpty(draftId)) insertNickname()
    }

    /**
     * Permission value 1 shows the only-me icon and text; any other value shows public. Nothing
     * happens while the fragment has no activity.
     */
    private fun updatePermissionView() {
        if (activity != null) {
            permissionIcon!!.setImageDrawable(
                if (publishPermission == 1) activity!!.resources.getDrawable(R.drawable.permission_me_icn) else activity!!.resources.getDrawable(
                    R.drawable.permission_rl_icon
                )
            )
            permissionTextView!!.text =
                if (publishPermission == 1) activity!!.getText(R.string.permission_onlyme) else activity!!.getText(R.string.permission_publicity)
        }
    }

    /**
     * The caption always takes focus here. The keyboard opens only when insertNickname asked for
     * it and is hidden otherwise.
     */
    override fun onResume() {
        super.onResume()
        describeEdit!!.setFocusableInTouchMode(true)
        describeEdit!!.isFocusable = true
        describeEdit!!.requestFocus()
        updateStickerIcon()
        updateStickerVisibility()
        if (pendingKeyboard) {
            MainThreadHandler.postDelayed(object : Runnable {
                override fun run() {
                    showKeyboard()
                }
            }, 500L)
            pendingKeyboard = false
        } else {
            hideKeyboard()
        }
    }

    /**
     * Shows the keyboard for the caption after 300 ms, using the application's input service.
     */
    fun showKeyboardDelayed() {
        runOnUiThreadDelay(object : Runnable {
            override fun run() {
                val imm = BloodEyeApplication.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(describeEdit, 0)
            }
        }, 300L)
    }

    fun insertNickname() {
        if (pendingAccount == null || activity == null || activity!!.isDestroyed || activity!!.isFinishing)
            return;

        if (describeEdit == null) return;

        // Only the end of the whole text is checked, not the character before the cursor. "hi @"
        // plus amy gives "hi @amy ", while "hi" gives "hi@amy " when the cursor is at the end.
        var prefix = if (describeEdit!!.text.toString().endsWith("@")) "" else "@"
        val myStr = prefix + pendingAccount!!.nickName + " "
        val editable = describeEdit!!.text
        val start = describeEdit!!.getSelectionStart()
        editable.insert(start, myStr)
        val tag = FeedBO.FollowNameTag(pendingAccount!!.uid, pendingAccount!!.nickName)
        FollowNameTagManager.getInstance().addTag(tag)
        if (publishModel != null) {
            publishModel!!.setFollowList(FollowNameTagManager.getInstance().tags, true)
            publishModel!!.setEditText(editable.toString(), true)
        }
        pendingKeyboard = true
        showKeyboard()
        refreshHighlights()
        pendingAccount = null
    }

    fun insertDuetUserName() {
        if (duetInfo == null || act == null || act.isDestroyed || act.isFinishing) return

        if (describeEdit == null) return
        var prefix = if (describeEdit!!.text.toString().endsWith("@")) "" else "@"
        val myStr = "$prefix${duetInfo!!.getUserName()} "
        val editable = describeEdit!!.text
        //如果文本是编辑过的草稿内容（包含此用户名），不重复添加用户名
        if (!TextUtils.isEmpty(editable.toString()) && editable.toString()
                .contains(duetInfo!!.getUserName())
        ) {
            return
        }
        editable.insert(describeEdit!!.getSelectionStart(), myStr)
        val tag = FeedBO.FollowNameTag(duetInfo!!.getUid(), duetInfo!!.getUserName())
        FollowNameTagManager.getInstance().addTag(tag)
        if (publishModel != null) {
            publishModel!!.setFollowList(FollowNameTagManager.getInstance().tags, true)
        }
        showKeyboard()
        refreshHighlights()
        duetInfo = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the host activity's field is cleared. The draft keeps its activity until the
            // next save writes a new one.
            R.id.activity_delete -> {
                createActivityLayout!!.visibility = View.VISIBLE
                activityTitleLayout!!.visibility = View.INVISIBLE
                if (act is VideoEditActivity) {
                    (activity as VideoEditActivity).addActRes = null
                } else if (act != null && act is PublishShortVideoActivity) {
                    (activity as PublishShortVideoActivity).activityBean = null
                }
            }

            R.id.tv_back_txt -> {
                onPrepare()
            }

            R.id.iv_back -> onPrepare()
            // Opens the cover picker, passing gen_file=true when the screen came from a draft.
            // Both cover controls are made unclickable, so a second tap cannot open it again;
            // entry 4 ignores the tap.
            R.id.iv_cover, R.id.tv_edit -> {
                if (entryFrom == 4) {
                    return
                }
                var fra: PublishChooseVideoFragment = PublishChooseVideoFragment()
                if (readDraft) { var args = Bundle(); args.putBoolean("gen_file", true); fra.arguments = args }
                if (act is VideoEditActivity) {
                    (act as VideoEditActivity).switchFragment(fra)
                } else if (act is PublishShortVideoActivity) {
                    (act as PublishShortVideoActivity).showFragment(fra)
                }
                trackShare("1")
                hideKeyboard()
                closeTagFragment()
                coverImageView!!.isClickable = false;
                editView!!.isClickable = false;
            }

            // The host hides its input, then this fragment shows the keyboard and swaps the bottom
            // bar for the tag input row.
            R.id.et_describe -> {
                hideKeyboardAndClose()
                showKeyboard()
                tagInputLayout!!.visibility = View.VISIBLE
                bottomLayout!!.visibility = View.GONE
            }

            R.id.tag_input_follow -> {
                openPublishAt()
                if (tagPanelShown) closeTagFragment()
            }

            // "#" is inserted at the cursor, then the text is set again and the cursor goes to the
            // end. For example "hi|you" becomes "hi#you" with the cursor after "you".
            R.id.tag_input_view -> {
                val index: Int = describeEdit!!.getSelectionStart()
                describeEdit!!.getText().insert(index, "#")
                val descirbe1: String = describeEdit!!.getText().toString()
                describeEdit!!.setText(descirbe1)
                describeEdit!!.setSelection(describeEdit!!.getText().length)
                refreshHighlights()
            }

            // Saves the current state as a draft. The source is stored as a negative number (5
            // becomes -5, -5 stays -5), along with privacy, trimmed caption and activity. Without
            // a task output file the local draft is removed and a failure toast is shown.
            R.id.tv_draft -> {
                BaseTracerImpl("shorts_draft")
                    .put("action", 1)
                    .report()
                if (publishModel != null) {
                    publishModel!!.setSourceFrom(if (sourceFrom < 0) sourceFrom else sourceFrom * -1, true)
                    publishModel!!.setPermissionStatus(publishPermission, false)
                    publishModel!!.setEditText(describeEdit!!.getText().toString().trim(), false)
                    publishModel!!.setClickSave(true)
                    var addActRes: AddActRes? = null
                    if (act is VideoEditActivity) {
                        if (activity != null) {
                            addActRes = (activity as VideoEditActivity).addActRes
                        }
                    } else if (act != null && act is PublishShortVideoActivity) {
                        if (activity != null) {
                            addActRes = (activity as PublishShortVideoActivity).activityBean
                        }
                    }
                    if (publishModel != null && addActRes != null) {
                        publishModel!!.setAddActRes(addActRes, true)
                    }
                    publishModel!!.notifyData()
                    if (generateTask != null && !TextUtils.isEmpty(generateTask!!.getOutputPath2())) {
                        var publishVideoPath: String? = publishModel!!.getVideoPath()
                        // Chooses the same draft video path as prepareDraft: empty or equal to the
                        // output gives the draft publish path, and any other path has its file
                        // deleted and is kept.
                        publishVideoPath = if (TextUtils.isEmpty(publishVideoPath) || generateTask!!.getOutputPath2().equals(publishVideoPath, ignoreCase = true)) {
                            DraftPathUtils.getPublishVideoPath(publishModel!!.getId())
                        } else {
                            UIUtil.FileUtils.delete(publishVideoPath)
                            publishVideoPath
                        }
                        publishModel!!.setVideoPath(publishVideoPath, false)
                        publishModel!!.notifyData()
                        generateTask!!.draft = publishModel
                        // savedToDraft stops onPrepare from cancelling and removing this task once
                        // the screen closes.
                        generateTask!!.savedToDraft = true
                        if (generateTask!!.getState() >= 3) {
                            generateTask!!.saveGeneratedVideo(generateTask!!.getOutputPath2())
                        } else {
                            DraftManager.saveDraftListByPublish(publishModel)
                        }
                        ToastUtils.showToast(this.getString(R.string.draftlist_save_succee))
                        isEditable = false
                        // Only a VideoEditActivity with editType 3 just closes the fragment; any
                        // other host gets FinishSelfEvent and is finished.
                        val needBecomeVideoEdit = act != null && act is VideoEditActivity && (act as VideoEditActivity).editType == 3
                        StringBuilder("save draft  :").append(publishModel!!.toString())
                        EventBus.getDefault().post(NotifyDraftListEvent(publishModel!!.getCompileStatus(), publishModel!!.getId(), publishModel!!.getEditText(), publishModel!!.getAddActRes(), publishModel!!.getCoverPath(), true))
                        if (act != null && needBecomeVideoEdit && act is VideoEditActivity) {
                            (act as VideoEditActivity).closeFragment()
                        } else {
                            EventBus.getDefault().post(ShortVidFra.FinishSelfEvent(true))
                            if (activity != null) {
                                activity!!.finish()
                            }
                        }
                    } else {
                        DraftManager.removeDraftLocal(publishModel!!.getId())
                        ToastUtils.showToast(getString(R.string.draftlist_save_fail))
                    }
                }
            }

            R.id.short_pulish_no_tag -> {
                hideKeyboardAndClose()
                openTagFragment()
            }

            // Both the tag text and its delete icon only clear the shown tag text.
            R.id.short_pulish_tag_tv, R.id.short_pulish_del -> clearTagText()
            // Consumes taps on the input row so they do nothing.
            R.id.tag_input_rl -> {}

            // Toggles poster stickers, ignored until stickers are ready. Turning them off clears
            // the preview both here and in the manager. Turning them on calls
            // updateStickerPreview, which may post a preview message with arg1 1.
            R.id.publish_sticker_default_layout -> {
                if (!StickerDownloadManager.getInstance().stickerReady) {
                    return
                }
                if (StickerDownloadManager.getInstance().useOwnBitmaps) {
                    StickerDownloadManager.getInstance().useOwnBitmaps = false
                    stickerDefaultImage!!.setImageDrawable(resources.getDrawable(R.drawable.publish_unselected_icn))
                    stickerCoverView!!.setImageBitmap(null)
                    StickerDownloadManager.getInstance().previewBitmap = null
                } else {
                    stickerDefaultImage!!.setImageDrawable(resources.getDrawable(R.drawable.publish_select_icn))
                    StickerDownloadManager.getInstance().useOwnBitmaps = true
                    updateStickerPreview()
                }
            }

            R.id.create_activity -> {
                if (entryFrom == 4) {
                    val tips = activity!!.resources.getString(R.string.contento_challenge)
                    ToastUtils.showToast(tips)
                } else CreateActActivity.start(context)
            }

            // AddActActivity opens only for an activity whose id is empty; an activity with an id,
            // or none at all, opens CreateActActivity.
            R.id.rl_activity_title -> {
                var addActRes: AddActRes? = null
                if (act is VideoEditActivity) {
                    addActRes = (activity as VideoEditActivity).addActRes
                } else if (act is PublishShortVideoActivity) {
                    addActRes = (activity as PublishShortVideoActivity).activityBean
                }
                if (addActRes != null && TextUtils.isEmpty(addActRes.id)) {
                    AddActActivity.startWithRes(context, addActRes)
                } else {
                    CreateActActivity.start(context)
                }
            }

            // The chosen permission comes back as a PermissionBean through EventBus (see
            // onEventMainThread).
            R.id.rl_permissin -> {
                activity?.let {
                    val intent = Intent(it, SelectPermissionActivity::class.java)
                    intent.putExtra(SelectPermissionActivity.extraKey, publishPermission)
                    it.startActivity(intent)
                }
            }

            // With poster stickers on, upload waits for posterHandler to render the title 200 ms
            // later. If applyPosterConfig finds no config, no message is sent and the tap does
            // nothing. With stickers off the upload starts at once with no text sticker.
            R.id.tv_ok -> {
                if (StickerDownloadManager.getInstance().useOwnBitmaps) {
                    sendPosterMessage(2)
                } else {
                    saveSticker(null)
                }
            }else -> {

                (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
                // Only the generated share items reach this branch, and their tag is the Int share
                // type.
                val tag = v.tag
                val target = tag as Int
                if (target == 26) {
                    deletePublishFile = true
                }
                val task: ShortVideoGenerateManager.GenerateTask? = ShortVideoGenerateManager.getInstance().findTaskByTag(publishId)
                // In sdkMode a task at state 3 or more replaces videoDataInfo with its cover path
                // and output path.
                if (sdkMode && task != null && task.getState() >= 3 && task.getEditHelper() != null) {
                    videoDataInfo = VideoDataInfo()
                    videoDataInfo!!.coverPath = task.getEditHelper().getCoverPath()
                    videoDataInfo!!.shareUrl = task.getEditHelper().getOutputPath()
                }
                if (videoDataInfo == null) {
                    CustomToast.show(context, R.string.data_null_tip, 2000)
                    return
                }
                val descripText = describeEdit!!.text.toString()
                // A caption that matches the word list stops the share before any flag or file is
                // touched.
                if (WordChecker.getInstance().isMatch(descripText, "", true)) {
                    act.showToast(getString(R.string.contain_bad_words))
                    return
                }
                // Set for every share that gets past the checks, so onPrepare will not cancel the
                // task afterwards.
                deletePublishFile = true
                val appId = BaseShareModule.LiveShareData()
                appId.videoInfo = this.videoDataInfo
                appId.shareType = 523

                // getShareText runs while target still holds the first default share type; the
                // chosen target replaces it on the following line.
                appId.target = shareMgr!!.getDefaultShareTypes()[0]
                appId.isLocalOnly = false
                appId.shareText = appId.getShareText(activity)
                appId.target = target
                // Target 26 needs no network. It copies the draft's video to the publish file path
                // only when the source exists and no copy is there yet, then shows
                // share_save_local.
                if (target == 26) {
                    if (publishModel != null && UIUtil.FileUtils.exists(publishModel!!.getVideoPath()) && !UIUtil.FileUtils.exists(PathUtil.getPublishFilePath(publishModel!!.getId()))) {
                        UIUtil.FileUtils.copy(publishModel!!.getVideoPath(), PathUtil.getPublishFilePath(publishModel!!.getId()))
                    }
                    Toast.makeText(context, R.string.share_save_local, Toast.LENGTH_SHORT).show()
                } else {
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        Toast.makeText(context, R.string.tips_network_error, Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Target 262 goes through the watermark manager, not shareMgr. The manager is
                    // created once with a callback bound to the appId of that first call and is
                    // reused afterwards.
                    if (target == 262) {
                        showLoading(R.string.load_share)
                        if (watermarkManager == null) {
                            watermarkManager = ShortVidWatermarkManager(activity, WatermarkCallback(this, appId))
                        }
                        // When the package is not installed, both loading views are hidden and
                        // nothing is watermarked.
                        if (!AppInstallUtils.isAppInstalled("com.instagram.android")) {
                            Toast.makeText(act, act.getResources().getString(R.string.share_error_instagram_not_install), Toast.LENGTH_SHORT).show()
                            hideLoading()
                            act.hideLoading()
                        } else {
                            val nickName = AccountManager.getInstance().getCurrentAccount().nickName
                            val parm = ShortVidWatermarkManager.VideoWatermarkInfo()
                            parm.videoPath = videoDataInfo!!.shareUrl
                            parm.userName = nickName
                            parm.watermarkType = 2
                            // For entry 1 under VideoEditActivity, the host's drawing-cache bitmap
                            // becomes the watermark when it is not null.
                            if (entryFrom == 1 && act != null && act is VideoEditActivity) {
                                if ((activity as VideoEditActivity).getDrawingCacheBitmap() != null) {
                                    watermarkManager!!.setWatermarkBitmap((activity as VideoEditActivity).getDrawingCacheBitmap())
                                }
                            }
                            watermarkManager!!.startWatermark(parm)
                        }
                    } else {
                        shareMgr!!.share(appId)
                    }
                }
                // Maps a share target to its tracking action, for example 257 gives "4". An
                // unmapped target returns without tracking.
                val actionString = when (target) {
                    26 -> "19"
                    30 -> "16"
                    256 -> "2"
                    257 -> "4"
                    262 -> "3"
                    264 -> "10"
                    265 -> "6"
                    267 -> "7"
                    else -> return
                }
                trackShare(actionString)
            }
        }
    }

    /**
     * Lets whichever host activity is present hide the soft input; other hosts do nothing.
     */
    private fun hideKeyboardAndClose() {
        if (act is VideoEditActivity) {
            (act as VideoEditActivity).hideSoftInput()
        }else if (act is PublishShortVideoActivity){
            (act as PublishShortVideoActivity).hideSoftInput()
        }
    }

    /**
     * Copies the cover frames into the draft's cover folder as entries "0", "1", "2" and so on,
     * replacing any earlier covers. The copied paths are stored on the draft and the list is
     * saved. A null or empty list, or no draft, changes nothing.
     */
    fun saveCoverPaths(coverPaths: List<String>?) {
        if (coverPaths != null && coverPaths.size > 0 && publishModel != null) {
            val coverPaths_copy = ArrayList<String>()
            if (publishModel!!.getCoverPath() != null) {
                // The old folder is deleted only when the draft already had cover paths.
                UIUtil.FileUtils.deleteDir(DraftPathUtils.getPublishCoverDir(publishModel!!.getId()))
            }
            for (i in coverPaths.indices) {
                val path = coverPaths[i]
                val dest = DraftPathUtils.getPublishCoverPath(publishModel!!.getId(), Integer.toString(i))
                DataParController.getInstance().saveDraftFile(path, dest, null)
                coverPaths_copy.add(dest)
            }
            publishModel!!.setCoverPath(coverPaths_copy, true)
            DraftManager.saveDraftListByPublish(publishModel)
        }
    }

    fun updateStickerIcon() {
        val d = if (StickerDownloadManager.getInstance().useOwnBitmaps) {
            resources.getDrawable(R.drawable.publish_select_icn)
        } else {
            resources.getDrawable(R.drawable.publish_unselected_icn)
        }
        stickerDefaultImage!!.setImageDrawable(d)
    }

    /**
     * Results go only to shareMgr; super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        shareMgr!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the @ picker with the current account. The chosen account comes back in pendingAccount
     * and is inserted by insertNickname.
     */
    fun openPublishAt() {
        hideKeyboard()
        var fra: PublishAtFra = PublishAtFra()
        var args: Bundle = Bundle()
        args.putParcelable("accountInfo", AccountManager.getInstance().getCurrentAccount())
        fra.arguments = args
        if (act is VideoEditActivity) {
            (act as VideoEditActivity).switchFragment(fra)
        } else if (act is PublishShortVideoActivity) {
            (act as PublishShortVideoActivity).showFragment(fra)
        }
    }

    /**
     * Appends content to textBuffer in chunks of limit characters joined by newlines. "abcdefg"
     * with limit 3 becomes "abc\ndef\ng". Text already in the buffer is kept, so callers reset it
     * after reading.
     */
    private fun splitText(content: String, limit: Int) {
        var content = content
        while (true) {
            if (textBuffer == null) {
                textBuffer = StringBuffer()
            }
            if (content.length <= limit) {
                textBuffer!!.append(content)
                break
            } else {
                val splitter = "\n"
                textBuffer!!.append(content.substring(0, limit) + splitter)
                content = content.substring(limit, content.length)
            }
        }
    }

    /**
     * Styles the title view now and posts what 2 with the action in arg1 after 200 ms. Each call
     * posts its own message, and nothing is posted without a poster config.
     */
    fun sendPosterMessage(actionFrom: Int) {
        val config = applyPosterConfig()
        if (config != null) {
            val message = posterHandler.obtainMessage()
            message.obj = config
            message.what = 2
            message.arg1 = actionFrom
            posterHandler.sendMessageDelayed(message, 200L)
        }
    }

    /**
     * Styles the hidden main-title view from the poster config and fills it with the plain
     * description text. The size is in sp and is enlarged by 1.2.
     * textColor is hex without the leading "#". Any style other than "normal" or "bold" falls back
     * to italic. Returns null when there is no config, so no poster message is sent.
     */
    private fun applyPosterConfig(): VideoPosterConfig? {
        val config = StickerDownloadManager.getInstance().getCurrentPosterConfig() ?: return null
        mainTitleView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.mainCopy.textSize * 1.2f)
        mainTitleView!!.setTextColor(Color.parseColor("#" + config.mainCopy.textColor))
        val tate = if (config.mainCopy.textStyle == "normal") R.style.normalText else if (config.mainCopy.textStyle == "bold") R.style.boldText else R.style.italicText
        mainTitleView!!.setTextAppearance(BloodEyeApplication.getInstance().applicationContext, tate)
        mainTitleView!!.maxLines = config.mainCopy.lineCount
        // Text within singleLineLimit is shown as one line; longer text is broken by splitText,
        // and maxLines still caps what is drawn.
        if (plainText.length <= config.mainCopy.singleLineLimit) {
            mainTitleView!!.text = plainText
            mainTitleView!!.invalidate()
        } else {
            splitText(plainText, config.mainCopy.singleLineLimit)
            mainTitleView!!.text = textBuffer!!.toString()
            textBuffer = null
        }
        return config
    }

    /**
     * Hands the optional title sticker to the manager. When saving finishes, it checks the
     * caption, gathers mentions, hashtags, battle, music, activity and sticker ids, and passes
     * them to uploadTask with generateTask. The screen then closes. A word-list match aborts after
     * the sticker is applied and before anything is uploaded.
     */
    private fun saveSticker(text: WrapText?) {
        StickerDownloadManager.getInstance().applySticker(text, object : StickerDownloadManager.SaveFinishCallback {
            override fun onSaveFinished() {
                hideKeyboard()
                // Pruning before matching means only users still mentioned as "@name" are sent as
                // mention tags.
                removeStaleFollowTags()
                var descript = describeEdit!!.text.toString()
                if (WordChecker.getInstance().isMatch(descript, "", true)) {
                    act.showToast(getString(R.string.contain_bad_words))
                    return
                }
                if (RecordBattleManager.getInstance().battleId != null && !RecordBattleManager.getInstance().battleId.isEmpty()) {
                   act.showToast(getString(R.string.video_is_being_uploaded))
                }
                // VideoShortActivity opens with 1 only when no battle id is set.
                if (TextUtils.isEmpty(RecordBattleManager.getInstance().battleId)) { //如果是battle不用跳转记录页
                    VideoShortActivity.start(act, 1.toByte())
                }
                val tags = TagMatcher.matchMentions(descript, FollowNameTagManager.getInstance().tags)
                val _hashTags = tagMatcher!!.matchTags(descript)
                val podcastV2Bean = PublishV2Bean()
                podcastV2Bean.topicId = RecordBattleManager.getInstance().topicId
                podcastV2Bean.battleId = RecordBattleManager.getInstance().battleId
                // The battle manager is cleared after its ids are copied. trackShare("5") below
                // therefore runs with no battle id and never reports source 4.
                RecordBattleManager.getInstance().clear()
                if (act is VideoEditActivity && entryFrom == 1) podcastV2Bean.belongTo = (act as VideoEditActivity).bodyDanceReportJson
                BodyDanceDataManager.getInstance().release()
                // Music info is attached only when no body-dance report was set.
                if (TextUtils.isEmpty(podcastV2Bean.belongTo)) {
                    podcastV2Bean.gatherMusic = buildMusicJson()
                    " gatherMusic:${podcastV2Bean.gatherMusic}".toString()
                }
                trackShare("5")
                "onOk: ${podcastV2Bean.gatherMusic}".toString()
                val downloadManager = StickerDownloadManager.getInstance()
                if (downloadManager.extraBitmaps != null) {
                    downloadManager.extraBitmaps.clear()
                }
                var activityBeanJson = ""
                var addActRes: AddActRes? = null
                if (act is VideoEditActivity) {
                    addActRes = (act as VideoEditActivity).addActRes
                } else if (act is PublishShortVideoActivity) {
                    addActRes = (activity as PublishShortVideoActivity).activityBean
                }
                // Entry 4 always publishes with a fixed activity titled with the contento string
                // and no id.
                if (entryFrom == 4) {
                    addActRes = AddActRes()
                    addActRes.title = resources.getString(R.string.contento)
                }
                if (addActRes != null && !TextUtils.isEmpty(addActRes.title)) {
                    activityBeanJson = Gson().toJson(addActRes)
                    VideoInfoBean.instance().setChallenge(addActRes.id)
                }
                var paramsBuilder = ""
                val dongkId = VideoInfoBean.instance().getDongkId()
                val jingkid = VideoInfoBean.instance().getJingkid()
                // Builds a small JSON object by hand. Both ids give
                // {"facesticker":"x","animatesticker":"y"}, one id gives a single key, and none
                // leaves the string empty.
                if (!TextUtils.isEmpty(dongkId) || !TextUtils.isEmpty(jingkid)) {
                    val builder = StringBuilder()
                    builder.append("{")
                    if (!TextUtils.isEmpty(dongkId)) {
                        builder.append("\"facesticker\":")
                        builder.append("\"")
                        builder.append(dongkId)
                        builder.append("\"")
                        if (!TextUtils.isEmpty(jingkid)) {
                            builder.append(",")
                        }
                    }
                    if (!TextUtils.isEmpty(jingkid)) {
                        builder.append("\"animatesticker\":")
                        builder.append("\"")
                        builder.append(jingkid)
                        builder.append("\"")
                    }
                    paramsBuilder = builder.append("}").toString()
                }
                // The cut time falls back to 0.3 when the host has no edit helper.
                ShortVideoGenerateManager.getInstance().uploadTask(generateTask, descript, activityBeanJson, _hashTags, tags, if (editHelper != null) editHelper!!.getCutTime() else 0.3f, fromLibrary, coverMode, podcastV2Bean, paramsBuilder, publishPermission, particleResId)
                isEditable = false
                EventBus.getDefault().post(ShortVidFra.FinishSelfEvent(true))
                if (activity != null) {
                    activity!!.finish()
                }
            }
        })
    }

    /**
     * Returns "" unless the host implements IMusicInfo. A JSONException during the puts is
     * ignored, so the fields added up to that point are still returned.
     */
    private fun buildMusicJson(): String {
        if (act !is IMusicInfo) {
            return ""
        }
        val musicInfo = (act as IMusicInfo).getMusicInfo()
        val bean = JSONObject()
        val time = "" + System.currentTimeMillis()
        try {
            bean.put("url", "")
            bean.put("name", musicInfo.getMusicName())
            bean.put("author", musicInfo.getAuthorName())
            bean.put("image", musicInfo.getCover())
            bean.put("musicId", musicInfo.getMusicId())
            bean.put("type", musicInfo.getMusicType())
            // The same time string is used for "t" and inside the signature.
            bean.put("t", time)
            bean.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
            bean.put("signature", signMusic(musicInfo.getMusicId(), time))
        } catch (ignored: JSONException) {
        }

        return bean.toString()
    }

    /**
     * Joins uid, music id, device id hash and time with no separator and returns HMac.hmacMd5 of
     * the result. Any exception gives an empty string.
     */
    private fun signMusic(musicId: String, time: String): String {
        val url =
            AccountManager.getInstance().getUid() + musicId + Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()) + time
        var hMacMD5: String = ""
        try {
            hMacMD5 = HMac.hmacMd5(url)
        } catch (e: Exception) {
        }
        return hMacMD5
    }

    /**
     * The host's MediaEditHelper, or null for any other host. startGenerate and saveSticker rely
     * on the null case.
     */
    val editHelper: MediaEditHelper?
        get() {
            if (act is VideoEditActivity) {
                return (activity as VideoEditActivity).mediaEditHelper
            } else if (act is PublishShortVideoActivity) {
                return (activity as PublishShortVideoActivity).getMediaEditHelper()
            }
            return null
        }

    /**
     * Back handling. Under VideoEditActivity the caption is kept in publishText, which
     * onCreateView restores, and the activity choice is dropped. An open tag panel is closed and
     * nothing else happens. Otherwise sticker state is reset, the task is cancelled unless it was
     * shared, saved to a draft or entry 1, and the host closes the fragment or finishes.
     */
    override fun onPrepare() {
        super.onPrepare()
        if (act != null && act is VideoEditActivity) {
            (act as VideoEditActivity).addActRes = null
            (act as VideoEditActivity).publishText = describeEdit!!.getText().toString()
        }
        if (tagPanelShown) {
            closeTagFragment()
        } else {
            StickerDownloadManager.getInstance().useOwnBitmaps = false
            StickerDownloadManager.getInstance().resetState()
            StickerDownloadManager.getInstance().refreshStickers()
            StickerDownloadManager.getInstance().previewBitmap = null
            // Cancelling needs all three conditions: the entry is not 1, no share got past its
            // checks, and the task was not saved as a draft.
            if (entryFrom != 1 && generateTask != null && !deletePublishFile && !generateTask!!.savedToDraft) {
                generateTask!!.cancelUpload()
                ShortVideoGenerateManager.getInstance().removeTask(generateTask)
            }
            hideKeyboard()

            val fromNewPublish =  act != null && act is VideoEditActivity && (act as VideoEditActivity).editType == 3
            if (act != null && (fromNewPublish)  ) {
                (act as VideoEditActivity).closeFragment()
            } else {
                if (act != null && act is VideoEditActivity) {
                    (act as VideoEditActivity).closeFragment()
                } else if (act != null) {
                    var intent: Intent = Intent()
                    intent.putExtra("delete_publish_file", deletePublishFile)
                    if (publishModel != null && !TextUtils.isEmpty(publishModel!!.getVideoPath())) {
                        // For a host that finishes: source 4099 removes the local draft, and any
                        // positive source clears the draft's video path and saves the list.
                        if (publishModel!!.getSourceFrom() == 4099) {
                            DraftManager.removeDraftLocal(publishModel!!.getId())
                        }else if (publishModel!!.getSourceFrom() > 0) {
                            publishModel!!.setVideoPath("", true)
                            DraftManager.saveDraftListByPublish(publishModel)
                        }

                    }
                    act.finish()
                }
                // Only a VideoEditActivity host resumes playback of its processor.
                var processor : Mp4InputProcessor? = (act as? VideoEditActivity)?.mp4Processor
                if (processor != null) {
                    processor.goOnPlay(true)

                }
            }
            if(isActivityAlive) act?.hideLoading()
        }
    }

    /**
     * Undoes the view-time hookups: EventBus, the host background, the task's cover callback, the
     * generate listener and the text watcher. The mention list is pruned against the final
     * caption.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        hideKeyboardAndClose()
        hideLoading()
        if (act != null && act is VideoEditActivity) {
            (activity as VideoEditActivity).setBackgroundColor(Color.parseColor("#00000000"))
        }
        if (generateTask != null) {
            generateTask!!.setCoverCallback(null)
        }
        ShortVideoGenerateManager.getInstance().removeOnGenFileListener(genFileListener)
        describeEdit!!.removeTextChangedListener(textWatcher)
        removeStaleFollowTags()
    }

    private fun removeStaleFollowTags() {
        val descAll = describeEdit!!.text.toString()
        if (followNameTags != null && descAll.isNotEmpty()) {
            val iterator = followNameTags.iterator()
            while (iterator.hasNext()) {
                val tag = iterator.next()
                val atName = "@" + tag.name
                if (!descAll.contains(atName)) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Hides the keyboard using the activity window's token. A detached fragment with no context
     * does nothing.
     */
    private fun hideKeyboard() {
        if (context == null) return
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity!!.window.decorView.windowToken, 0)
        }
    }

    private fun showKeyboard() {
        if (context == null) return
        val imm =
            context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            imm.showSoftInput(describeEdit, 0)
        }
    }

    /**
     * Any share result, success or failure, only hides the loading view.
     */
    override fun onShareResult(success: Boolean, code: Int) {
        hideLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopFrameAnimation()
        context!!.unregisterReceiver(finishReceiver)
        if (StickerDownloadManager.getInstance().preloadCallback === preloadCallback) {
            StickerDownloadManager.getInstance().preloadCallback = null
        }
    }

    /**
     * Replaces the drawable with an empty one so showFrames can add frames from zero.
     */
    private fun stopFrameAnimation() {
        if (frameAnimation != null) {
            frameAnimation!!.stop()
            frameAnimation = null
            frameAnimation = AnimationDrawable()
        }
    }

    /**
     * Plays the cover files as a looping animation at 120 ms per frame; five files give a 600 ms
     * cycle. A file that fails to decode still adds a frame. savePath also copies the files into
     * the draft.
     */
    fun showFrames(paths: List<String>, savePath: Boolean) {
        String.format("setAndAdapterView: path =%d", paths.size)
        stopFrameAnimation()
        for (i in paths.indices) {
            val b: Bitmap? = BitmapFactory.decodeFile(paths[i])
            frameAnimation!!.addFrame(BitmapDrawable(b), 120)
        }
        frameAnimation!!.isOneShot = false
        coverImageView!!.setImageDrawable(frameAnimation)
        frameAnimation!!.start()
        if (savePath) {
            saveCoverPaths(paths)
        }
    }

    fun showEditView() {
        editView!!.visibility = View.VISIBLE
    }

    /**
     * Can only hide the sticker option, never show it. It is hidden when the cover is not tall,
     * stickers are not ready, the caption has no plain text or there is no poster config.
     */
    fun updateStickerVisibility() {
        if (!hasCoverBitmap || !StickerDownloadManager.getInstance().stickerReady || !hasMainText() || (StickerDownloadManager.getInstance().getCurrentPosterConfig() == null)) {
            stickerDefaultLayout!!.visibility = View.GONE
        }
    }

    /**
     * Reports a share action with the caption's hashtags and mentioned user ids joined with
     * commas, each id once. The source is 4 with a battle id, 1 for editType 1, 7 for editType 3
     * and 0 otherwise. The activity id is reported, or its title when the id is "0". issdk is true
     * only for a PublishShortVideoActivity host.
     */
    fun trackShare(action: String) {
        val videoId = if (videoDataInfo != null) videoDataInfo!!.videoId else null
        var tagId = ""
        if (tagMatcher != null && describeEdit != null) {
            val tags = tagMatcher!!.matchTags(describeEdit!!.text.toString())
            if (tags.size > 0) {
                for (tag in tags) {
                    if (tag == null) continue
                    tagId += tag.content + ","
                }
            }
        }
        var friendIdsStr = ""
        val ids: MutableList<String> = ArrayList()
        if (followNameTags != null && followNameTags.size > 0) {
            val builder = StringBuilder()
            for (i in followNameTags.indices) {
                val id = followNameTags[i].uid
                if (ids.contains(id)) continue
                builder.append(id).append(",")
                ids.add(id)
            }
            if (builder.length > 0) {
                friendIdsStr = builder.substring(0, builder.length)
            }
        }
        var battleId = ""
        var fromInt = 7
        if (RecordBattleManager.getInstance().battleId != null && !RecordBattleManager.getInstance().battleId.isEmpty()) {
            battleId = RecordBattleManager.getInstance().battleId
            fromInt = 4
        } else if (act is VideoEditActivity && (act as VideoEditActivity).editType == 1) {
            fromInt = 1
        } else if (!(act is VideoEditActivity && (act as VideoEditActivity).editType == 3)) {
            fromInt = 0
        }
        var fromSDK = false
        var activityId: String = "0"
        var activityRes: AddActRes? = null
        if (act is VideoEditActivity) {
            activityRes = (activity as VideoEditActivity).addActRes
        } else if (act is PublishShortVideoActivity) {
            activityRes = (activity as PublishShortVideoActivity).activityBean
            fromSDK = true
        }
        if (activityRes != null) {
            activityId = "${activityRes.id}"
            if (activityId == "0" && !TextUtils.isEmpty(activityRes.title)) {
                activityId = activityRes.title
            }
        }
        BaseTracerImpl("shorts_video_share")
            .put("action", action)
            .put("issdk", fromSDK)
            .put("videoid", videoId)
            .put("cover", coverSelected)
            .put("battleid", battleId)
            .put("source", fromInt)
            .put("tagid", tagId)
            .put("friend", friendIdsStr)
            .put("selectcover", if (StickerDownloadManager.getInstance().useOwnBitmaps) 1 else 2)
            .put("activityid", activityId)
            .put("privacy", publishPermission)
            .report()
    }

    /**
     * Adds the tag panel when it is not open and the host is not finishing. The commit is skipped
     * when the state is saved, but tagPanelShown is still set to true and action "18" is still
     * tracked.
     */
    fun openTagFragment() {
        if (!tagPanelShown && !act.isFinishing) {
            hideKeyboardAndClose()
            tagPanelShown = true
            tagFragment = ShortPublishTagFra.newInstance()
            val fraManager = childFragmentManager
            if (fraManager != null && !fraManager.isStateSaved()) {
                try {
                    fraManager.beginTransaction()
                        .add(R.id.pulish_tag_fra, tagFragment)
                        .commit()
                    tagFragment!!.callback = this
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            trackShare("18")
        }
    }

    /**
     * The container is always hidden; the fragment is removed, and the caption gets focus back,
     * only while the panel is marked open.
     */
    fun closeTagFragment() {
        tagFragmentContainer!!.visibility = View.INVISIBLE
        if (tagPanelShown && !act.isFinishing && tagFragment != null) {
            tagPanelShown = false
            describeEdit!!.setFocusableInTouchMode(true)
            describeEdit!!.isFocusable = true
            describeEdit!!.requestFocus()
            val fraManager = childFragmentManager
            if (fraManager != null && !fraManager.isStateSaved()) {
                try {
                    fraManager.beginTransaction()
                        .remove(tagFragment!!)
                        .commit()
                    tagFragment = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Inserts the chosen tag as "#title " (a title that already starts with "#" keeps it). When
     * the cursor is at lastSelection, the text is reset to lastText and the tag is appended at the
     * end. Otherwise it goes in at the cursor, so "a|b" with dance gives "a#dance b" and the
     * cursor lands after the tag.
     */
    override fun onTagSelected(info: ShortTagListMessage.ShortTagInfo?) {
        if (!isActivityAlive) return
        if (act == null) return
        if (info == null || TextUtils.isEmpty(info.title)) {
            return
        }
        val tagText =
            (if (TextUtils.isEmpty(info.title)) "" else if (info.title.startsWith("#")) info.title else "#" + info.title) + " "
        val start = describeEdit!!.getSelectionStart()
        if (start == lastSelection) {
            describeEdit!!.setText(lastText)
            val result = describeEdit!!.getText().append(tagText).toString()
            describeEdit!!.setText(result)
            describeEdit!!.setSelection(describeEdit!!.length())
        } else {
            describeEdit!!.getText().insert(start, tagText)
            val result = describeEdit!!.getText().toString()
            describeEdit!!.setText(result)
            describeEdit!!.setSelection(tagText.length + start)
        }
        refreshHighlights()
        closeTagFragment()
    }

    private fun clearTagText() {
        tagTextView!!.text = ""
    }

    /**
     * Rebuilds all spans on a new SpannableString, so old styling is dropped, then restores the
     * cursor. Mentions are matched only when the text contains "@"; otherwise mentionTags keeps
     * its previous value.
     */
    private fun refreshHighlights() {
        if (tagMatcher == null) {
            tagMatcher = TagMatcher()
        }
        val start: Int = describeEdit!!.getSelectionStart()
        val tags = tagMatcher!!.matchTags(describeEdit!!.text.toString())
        hashTags = tags
        val string: SpannableString = SpannableString(describeEdit!!.text.toString())
        highlightTags(tags, string)
        if (describeEdit!!.text.toString().contains("@")) {
            val mentionTags = TagMatcher.matchMentions(string.toString(), followNameTags)
            applyTagSpans(mentionTags,string)
            this.mentionTags = mentionTags
        }
        updateStickerVisibility()
        describeEdit!!.setText(string)
        describeEdit!!.setSelection(start)
    }

    /**
     * A ready preview bitmap is shown directly. Otherwise, with a tall cover and poster stickers
     * on, a preview render with arg1 1 is posted.
     */
    private fun updateStickerPreview() {
        if (StickerDownloadManager.getInstance().previewBitmap != null) {
            stickerCoverView!!.setImageBitmap(StickerDownloadManager.getInstance().previewBitmap)
        } else {
            if (!hasCoverBitmap) {
                return
            }
            if (StickerDownloadManager.getInstance().useOwnBitmaps) {
                sendPosterMessage(1)
            }
        }
    }

    private fun hasMainText(): Boolean {
        return !TextUtils.isEmpty(plainText.trim())
    }

    /**
     * Pushes publishPermission to the host activity and the draft so every later save uses the
     * same value.
     */
    private fun applyPermission() {
        if (act is VideoEditActivity) {
            (act as VideoEditActivity).publishPermission = publishPermission
        } else if (activity is PublishShortVideoActivity) {
            (act as PublishShortVideoActivity).publishPermission = publishPermission
        }
        if (publishModel != null) {
            publishModel!!.setPermissionStatus(publishPermission, true)
        }
    }

    // Description text without hashtags and mentions
    val plainText: String
        get() {
            var s = describeEdit!!.text.toString()
            if (hashTags != null) {
                for (tag in hashTags!!) {
                    s = s.replace(tag.content + " ", "").replace(tag.content, "")
                }
            }
            if (mentionTags != null) {
                val iterator = mentionTags!!.iterator()
                while (iterator.hasNext()) {
                    s = s.replace(iterator.next().content + " ", "")
                }
            }
            return s
        }

    /**
     * An activity chosen on another screen arrives here. Null only switches the layouts back and
     * leaves the host's stored activity untouched.
     */
    fun onEventMainThread(res: AddActRes?) {
        if (res != null) {
            if (act is VideoEditActivity) {
                (activity as VideoEditActivity).addActRes = res
            } else if (act != null && act is PublishShortVideoActivity) {
                (activity as PublishShortVideoActivity).activityBean = res
            }
            activityNameView!!.text = res.title
            activityTitleLayout!!.visibility = View.VISIBLE
            createActivityLayout!!.visibility = View.INVISIBLE
        } else {
            activityTitleLayout!!.visibility = View.INVISIBLE
            createActivityLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * The icon follows the permission type, but the text changes only when the event carries a
     * non-empty title.
     */
    fun onEventMainThread(event: SelectPermissionActivity.PermissionBean) {
        publishPermission = event.permissionType
        applyPermission()
        permissionIcon!!.setImageDrawable(
            if (event.permissionType == 1) activity!!.resources.getDrawable(
                R.drawable.permission_me_icn
            ) else activity!!.resources.getDrawable(R.drawable.permission_rl_icon)
        )
        if (!TextUtils.isEmpty(event.title)) {
            permissionTextView!!.text = event.title
        }
    }

    /**
     * Shows gen_file_error only while the host is alive and the fragment is attached.
     */
    fun showGenError() {
        if (act == null || act.isFinishing || isDetached) {
            return
        }
        if (act.isDestroyed) {
            return
        }
        ToastUtil.showToast(act, act.getResources().getString(R.string.gen_file_error))
    }

    /**
     * Drops any pending guide message before dismissing, so a delayed dismiss cannot run on a
     * later window.
     */
    fun dismissPosterGuide() {
        posterHandler.removeMessages(1004343)
        if (posterGuidePopWindow != null) {
            posterGuidePopWindow!!.dismiss()
            posterGuidePopWindow = null
        }
    }

    /**
     * Called once the draft log has been read. It restores the caption and settings first. For
     * action step 12289, the value prepareDraft writes, it rebuilds the cover animation from the
     * helper (saving those frames into the draft) or from the draft's stored covers. The first
     * decoded bitmap sizes the frame. A new generate task is started in every case.
     */
    fun onDraftLoaded(model: PublishModel, actionStep: Int) {
        restoreDraft()
        if (actionStep == 12289) {
            val helper = editHelper
            run cover@{
                val coverAnimationPaths: List<String>
                if (helper != null && helper.getCoverAnimationPaths() != null
                    && helper.getCoverAnimationPaths().size > 0) {
                    saveCoverPaths(helper.getCoverAnimationPaths())
                    coverAnimationPaths = helper.getCoverAnimationPaths()
                } else {
                    if (model.getCoverPath() == null || model.getCoverPath().size == 0) {
                        return@cover
                    }
                    coverAnimationPaths = model.getCoverPath()
                }
                val paths = ArrayList<String>()
                val bitmaps = ArrayList<Bitmap>()
                for (i in coverAnimationPaths.indices) {
                    paths.add(coverAnimationPaths[i])
                    val bitmap = UIUtil.FileUtils.decodeBitmap(coverAnimationPaths[i])
                    if (bitmap != null) {
                        bitmaps.add(bitmap)
                    }
                }
                uploadBitmap = ShortVideoGenerateManager.UploadBitmap(paths, bitmaps)
                showFrames(paths, false)
            }
            if (uploadBitmap != null && uploadBitmap!!.bitmaps != null && uploadBitmap!!.bitmaps.size > 0) {
                adjustCoverLayout(uploadBitmap!!.bitmaps[0])
            }
            showEditView()
        }
        startGenerate(model)
        hideLoading()
    }

    /**
     * Shown once per install: the config flag is saved as soon as the guide appears, and
     * HideStickerGuideTask is posted 3 s later.
     */
    fun showStickerGuide() {
        if (entryFrom != 4 && !ConfigManager.getInstance().getBoolean("config_publish_sticker_guide", false)) {
            stickerGuideLayout!!.visibility = View.VISIBLE
            MainThreadHandler.postDelayed(HideStickerGuideTask(this), 3000L)
            ConfigManager.getInstance().saveBoolean("config_publish_sticker_guide", true)
        }
    }

    /**
     * Exact, case-sensitive match on the tag name; tags with a null name never match.
     */
    fun hasFollowTag(name: String?): Boolean {
        for (tag in followNameTags) {
            if (tag.name != null && tag.name == name) {
                return true
            }
        }
        return false
    }

    /**
     * Acts only when the plain text has changed. With a tall cover and poster stickers on, empty
     * text clears the sticker image and other text posts a new preview render.
     */
    fun onPlainTextChanged() {
        val text = plainText
        if (lastPlainText != text) {
            lastPlainText = text
            if (hasCoverBitmap) {
                if (StickerDownloadManager.getInstance().useOwnBitmaps) {
                    if (text.isEmpty()) {
                        stickerCoverView!!.setImageBitmap(null)
                        return
                    }
                    sendPosterMessage(1)
                }
            }
        }
    }

    /**
     * One mention list shared by the whole process, so publish screens and the @ picker see the
     * same tags.
     */
    class FollowNameTagManager private constructor() {
        @JvmField
        var tags: MutableList<FeedBO.FollowNameTag> = ArrayList()

        /**
         * Duplicates are detected with the tag's equals.
         */
        fun addTag(tag: FeedBO.FollowNameTag) {
            if (!tags.contains(tag)) {
                tags.add(tag)
            }
        }

        /**
         * Takes the given list object itself, so later addTag calls change the caller's list. Null
         * is ignored.
         */
        fun setTags(list: MutableList<FeedBO.FollowNameTag>?) {
            if (list != null) {
                tags = list
            }
        }

        companion object {
            @Volatile
            private var instance: FollowNameTagManager? = null

            @JvmStatic
            fun getInstance(): FollowNameTagManager {
                if (instance == null) {
                    synchronized(FollowNameTagManager::class.java) {
                        if (instance == null) {
                            instance = FollowNameTagManager()
                        }
                    }
                }
                return instance!!
            }
        }
    }

    /**
     * Starts a tag search in the open panel from page 1. The keyword is given a leading "#" when
     * missing, so "abc" becomes "#abc" with event "2", while a bare "#" uses event "1". Without a
     * panel it does nothing.
     */
    inner class TagInputRunnable(private val tag: String) : Runnable {
        override fun run() {
            if (tagFragment != null) {
                val fra = tagFragment!!
                fra.pageIndex = 1
                fra.searching = true
                fra.keyword = if (!tag.startsWith("#")) {
                    "#$tag"
                } else {
                    tag
                }
                var tagEvent = "2"
                var tagString: String = fra.keyword
                if (TextUtils.equals(fra.keyword, "#")) {
                    tagEvent = "1"
                    tagString = "#"
                }
                fra.requestTags(tagEvent, tagString)
            }
        }
    }

    companion object {
        val FRAGMENT_TAG = PublishShortVideoFragment::class.java.canonicalName

        /**
         * The empty Bundle means the arguments read in onCreate are never null.
         */
        @JvmStatic
        fun newInstance() = PublishShortVideoFragment().apply {
            arguments = Bundle()
        }

        /**
         * Each tag range gets a semi-transparent dark colour and bold. Exclusive bounds keep text
         * typed at either edge unstyled. A null or empty list leaves the text unchanged.
         */
        @JvmStatic
        fun applyTagSpans(tags: List<TagMatcher.Tag>?, ss: SpannableString) {
            if (tags != null) {
                if (tags.size == 0) {
                    return
                }
                for (tag in tags) {
                    ss.setSpan(
                        ForegroundColorSpan(Color.parseColor("#99333333")),
                        tag.start, tag.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ss.setSpan(
                        StyleSpan(Typeface.BOLD),
                        tag.start, tag.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        /**
         * Uses the same styling as mentions and does nothing for a null or empty list.
         */
        @JvmStatic
        fun highlightTags(
            hashTags: List<TagMatcher.Tag>?,
            ss: SpannableString
        ) {
            if (hashTags != null) {
                if (hashTags.size == 0) {
                    return
                }
                applyTagSpans(hashTags,ss)
            }
        }
    }
}
