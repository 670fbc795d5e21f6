/*
 * Lets the user pick, drag, pinch-scale and rotate overlay bitmaps drawn on a view, by acting as
 * that view's touch listener. The overlays live in bitmaps, and bitmapCopies holds a copy of each
 * at the same index. The add and remove methods keep the two lists aligned, and a pinch rebuilds
 * an overlay's pixels from its copy. ACTION_DOWN picks the topmost hit overlay. Later move events
 * drag it, or with two fingers set its scale and rotation, and ACTION_UP turns the gesture into a
 * click, a move end or a transform end. The renderer hears of additions, removals and each redraw.
 */
package com.cmcm.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoEditHandler implements View.OnTouchListener{
    private BitmapRenderer renderer;
    private View view;
    /**
     * Registers itself as the view's touch listener, so every touch on the view reaches onTouch;
     * the view is also used for its bounds when clamping drags and scales.
     */
    public VideoEditHandler(BitmapRenderer renderer ,View view) {
        this.renderer = renderer;
        this.view = view;
        this.view.setOnTouchListener(this);
    }
    public interface OnBitmapClickListener {
        void onClick(WrapBitmap wrapBitmap);
    }
    /**
     * Called by this class: onBitmapAdded from addBitmap and renderAll, onBitmapRemoved from the
     * remove methods, and render after every drag or pinch step.
     */
    public interface BitmapRenderer {
        void render();
        void onBitmapAdded(WrapBitmap bitmap);
        void onBitmapRemoved(WrapBitmap bitmap);
    }
    public interface OnBitmapLongClickListener {
        void onLongClick();
    }
    private static final String TAG = "VideoEditHandler";
    private MediaEditHelper editHelper;
    /**
     * Passes the helper the bitmaps field itself; a null helper is stored but given nothing.
     */
    public final void setEditHelper(MediaEditHelper editHelper) {
        this.editHelper = editHelper;
        if (editHelper == null) {
            return;
        }
        editHelper.setChartletBitmap(bitmaps);
    }

    /**
     * Announces every current overlay to the renderer again through onBitmapAdded, in list order,
     * without changing either list.
     */
    public final void renderAll() {
        if(bitmaps == null)return;
        for(WrapBitmap draw :bitmaps ){
            if(renderer != null)
             renderer.onBitmapAdded(draw);
        }
    }

    /**
     * Null or recycled bitmaps are dropped silently. The copy is appended in the same step so that
     * bitmapCopies.get(i) stays the copy of bitmaps.get(i), which onTouch relies on to find a
     * pinch source.
     */
    public final void addBitmap(WrapBitmap imageView) {
        if(imageView == null || imageView.getBitmap() == null){
            return;
        }
        if(imageView.getBitmap().isRecycled()){
            return;
        }
        bitmaps.add(imageView);
        bitmapCopies.add(imageView.copy());
        if(renderer != null){
            renderer.onBitmapAdded(imageView);
        }
    }

    /**
     * The index is read before removal so that the copy at the same position can be dropped and
     * the lists stay aligned. The renderer is told even if the overlay was not in the list. Only
     * the overlay's own bitmap is recycled, never its copy.
     */
    public final void removeBitmap(WrapBitmap wrapBitmap ,boolean recycle ,boolean removeBitmap) {
        int index = -1;
        if (bitmaps.contains(wrapBitmap)) {
            index =bitmaps.indexOf(wrapBitmap);
            bitmaps.remove(wrapBitmap);
        }
        renderer.onBitmapRemoved(wrapBitmap);
        // With "removeBitmap" false only the list entry goes; the caller handles the copy.
        if( !removeBitmap){
            return;
        }
        if(index >= 0 && index < bitmapCopies.size()){
            bitmapCopies.remove(index);
        }
        // With the bitmap null or recycled, nothing is recycled.
        if( wrapBitmap.getBitmap() == null || wrapBitmap.getBitmap().isRecycled()){
            return;
        }
        if(recycle){
            wrapBitmap.getBitmap().recycle();
        }
    }
    /**
     * Removes only the first overlay whose name equals key, but every copy with that name,
     * recycling those copies when asked. The renderer is told only when removeFromRender is true,
     * and recycle never touches the overlay's own bitmap.
     */
    public final void removeBitmapByName(String key , boolean recycle, boolean removeFromRender) {
        if(TextUtils.isEmpty(key))return ;
        if(bitmaps.size() == 0 )return;
        Iterator<WrapBitmap> iterator = bitmaps.iterator();
        while (iterator.hasNext()) {
            WrapBitmap bitmap = iterator.next();
            if (key.equals(bitmap.getName())) {
                iterator.remove();
                if(removeFromRender)
                    renderer.onBitmapRemoved(bitmap);
                break;
            }
        }
        if(bitmapCopies.size() > 0){
            iterator = bitmapCopies.iterator();
            while (iterator.hasNext()) {
                WrapBitmap bitmap = iterator.next();
                if (key.equals(bitmap.getName())) {
                    iterator.remove();
                    if(recycle)
                        bitmap.recycle();
                }
            }
        }
    }


    public OnBitmapClickListener clickListener;
    public OnBitmapLongClickListener longClickListener;
    public OnBitmapMoveListener moveListener;
    /**
     * Overlays in list order; hit tests walk it from the end, so later entries win where overlays
     * overlap.
     */
    public ArrayList<WrapBitmap> bitmaps = new ArrayList<>();
    /**
     * Parallel to bitmaps: entry i is the copy made when entry i of bitmaps was added.
     */
    public ArrayList<WrapBitmap> bitmapCopies = new ArrayList<>();

    /**
     * Pointer position at the previous event, used to get the per-move deltas.
     */
    private int lastX, lastY;
    /**
     * Pointer position at ACTION_DOWN; moving more than 10 px from it on either axis cancels a
     * click or long press.
     */
    private int downX, downY;
    private boolean isDragging;
    /**
     * The overlay hit at ACTION_DOWN, and its copy, which is the source for rebuilding pixels
     * after a pinch.
     */
    private WrapBitmap selectedBitmap;
    private WrapBitmap originalBitmap;

    /**
     * Finger distance and angle when the pinch started; oldDistance 0 means no overlay lay under
     * both fingers, and the pinch then changes nothing.
     */
    private float oldDistance;
    private boolean pinchStarted;
    private float oldRotation = 0;


    /**
     * True from a hit ACTION_DOWN until the finger leaves the 10 px slop, a second finger arrives,
     * a click fires or the gesture is cancelled; both click and long press need it.
     */
    private boolean pendingClick;

    private long downTime;


    /**
     * Lets only one long-press check be posted per gesture.
     */
    private boolean longPressPending;
    /**
     * Runs the delayed long-press check on the main thread; ACTION_DOWN clears anything still
     * queued from an earlier gesture.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Straight-line distance between pointers 0 and 1; for example (0,0) and (30,40) give 50.
     */
    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of the line from pointer 1 to pointer 0 in degrees, from -180 to 180; pointer 0 at
     * (100,100) and pointer 1 at (0,0) give 45.
     */
    private static float getRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    // 0x000: single-finger drag, 0x001: two-finger scale/rotate
    private int touchMode = 0x000;
    /**
     * Movement since the previous move event, added to the overlay's left and top.
     */
    private int deltaX, deltaY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // getAction is not masked, so secondary-pointer down and up events match no case and
        // return false; a pinch is detected at the first ACTION_MOVE that reports two pointers.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX(0);
                lastY = (int) event.getY(0);
                downX = lastX;
                downY = lastY;
                handler.removeCallbacksAndMessages(null);
                // Returning true keeps the gesture with this listener; with no hit, false is
                // returned and the view's own touch handling gets the event.
                for (int i = bitmaps.size() - 1; i >= 0; i--) {
                    WrapBitmap bitmap = bitmaps.get(i);
                    if (bitmap.getTouchLoc().contains(lastX, lastY)) {
                        selectedBitmap = bitmap;
                        if (bitmapCopies.size() > i) {
                            originalBitmap = bitmapCopies.get(i);
                        }
                        pendingClick = true;
                        downTime = System.currentTimeMillis();
                        if (moveListener != null) {
                            moveListener.onMoveStart();
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                if (touchMode == 0x000) {
                    int newPosX = (int) event.getX(0);
                    int newPosY = (int) event.getY(0);
                    if (selectedBitmap != null) {
                        // A click needs both axes within 10 px of the down point and at most 250
                        // ms; down at (100,100) and up at (108,95) after 200 ms is a click, while
                        // the same up after 300 ms ends a move.
                        if (pendingClick
                                && Math.abs(newPosX - downX) <= 10
                                && Math.abs(newPosY - downY) <= 10 && (System.currentTimeMillis() - downTime) <= 250) {
                            pendingClick = false;
                            WrapBitmap clicked = selectedBitmap;
                            if (clickListener != null) {
                                clickListener.onClick(clicked);
                            }
                        } else {
                            if (moveListener != null) {
                                moveListener.onMoveEnd(selectedBitmap, event);
                            }
                        }
                        selectedBitmap = null;
                    }
                    longPressPending = false;
                    lastX = 0;
                    lastY = 0;
                } else if (touchMode == 0x001) {
                    pinchStarted = false;
                    oldDistance = 0;
                    // Centres the location on the scaled size: a 200x100 bitmap at left 50, top 80
                    // with scale 1.5 gives w 300, h 150 and the rect (0, 55, 300, 205).
                    if (selectedBitmap.getScale() != 1) {
                        float width = selectedBitmap.getBitmap().getWidth();
                        float height = selectedBitmap.getBitmap().getHeight();
                        float h = height * selectedBitmap.getScale();
                        float w = width * selectedBitmap.getScale();
                        float dx = w - width;
                        float dy = h - height;
                        float newl = selectedBitmap.getLoc().left - dx / 2;
                        float newr = w + newl;
                        float newt = selectedBitmap.getLoc().top - dy / 2;
                        float newb = h + newt;
                        selectedBitmap.setLoc(new android.graphics.Rect((int) newl, (int) newt, (int) newr, (int) newb));
                        // For text overlays the touch area is a square whose side is the longer
                        // scaled dimension, centred on the other axis and grown by mPlus on every
                        // side.
                        if (selectedBitmap.isFromText()) {
                            float l, t, r, b;
                            if (selectedBitmap.getBitmap().getWidth() > selectedBitmap.getBitmap().getHeight()) {
                                t = selectedBitmap.getLoc().top + h / 2 - w / 2;
                                b = t + w;
                                r = newr;
                                l = newl;
                            } else {
                                l = selectedBitmap.getLoc().left + w / 2 - h / 2;
                                r = l + h;
                                t = newt;
                                b = newb;
                            }
                            selectedBitmap.setTouchLoc(new android.graphics.Rect((int) l - selectedBitmap.mPlus, (int) t - selectedBitmap.mPlus, (int) r + selectedBitmap.mPlus, (int) b + selectedBitmap.mPlus));
                        }
                    }
                    if (selectedBitmap.getScale() != 1 ||
                            selectedBitmap.getRotate() != 0) {
                        // Pixels are rebuilt from the copy, not from the current bitmap, so the
                        // stored scale is baked into a fresh bitmap and reset to 1; rotation is
                        // not applied to pixels, only saved as lastRotate so the next pinch adds
                        // to it.
                        Matrix m = new Matrix();
                        selectedBitmap.setLastScale(selectedBitmap.getScale());
                        if (selectedBitmap.getScale() != 1) {
                            m.postScale(selectedBitmap.getLastScale(), selectedBitmap.getLastScale());
                        }
                        Bitmap bitmap = Bitmap.createBitmap(originalBitmap.getBitmap(),
                                0, 0, originalBitmap.getBitmap().getWidth(),
                                originalBitmap.getBitmap().getHeight(), m, true);
                        // Bitmap.createBitmap may return its source for an identity matrix, as
                        // when only the rotation changed; in that case the current bitmap is kept
                        // rather than swapped for the copy's own bitmap.
                        if (bitmap != originalBitmap.getBitmap()) {
                            selectedBitmap.getBitmap().recycle();
                            selectedBitmap.setBitmap(bitmap);
                        }
                        selectedBitmap.setScale(1);
                        selectedBitmap.setLastRotate(selectedBitmap.getRotate());
                    }
                    if (moveListener != null) {
                        moveListener.onTransformEnd();
                    }
                }
                touchMode = 0x000;
                break;
            // Clears all gesture state; a long-press check still queued sees pendingClick false
            // and does nothing.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                lastX = 0;
                lastY = 0;
                selectedBitmap = null;
                longPressPending = false;
                pinchStarted = false;
                oldDistance = 0;
                oldRotation = 0;
                pendingClick = false;
                touchMode = 0x000;
                break;
            case MotionEvent.ACTION_MOVE:
                // Single-finger drag runs only while touchMode is 0, so once a second finger has
                // joined, the remaining finger no longer drags until ACTION_UP or ACTION_CANCEL
                // resets the mode.
                if (event.getPointerCount() == 1 && touchMode == 0x000) {
                    int x = (int) event.getX(0);
                    int y = (int) event.getY(0);
                    deltaX = x - lastX;
                    deltaY = y - lastY;
                    lastX = x;
                    lastY = y;
                    // Within the slop the overlay is not moved; the first such move posts a 500 ms
                    // check that reports a long press only if pendingClick is still true by then.
                    if (Math.abs(x - downX) > 10
                            || Math.abs(y - downY) > 10) {
                        pendingClick = false;
                    } else {
                        if (selectedBitmap != null && !longPressPending) {
                            longPressPending = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (pendingClick) {
                                        notifyLongClick(selectedBitmap);
                                    }
                                }
                            }, 500);
                        }
                        break;
                    }
                    // No overlay was hit at ACTION_DOWN, so the move is left to the view.
                    if (selectedBitmap == null) {
                        return false;
                    }
                    int newPosX = selectedBitmap.getLoc().left + deltaX;
                    int newPosY = selectedBitmap.getLoc().top + deltaY;
                    // Clamping keeps the overlay's midpoint between the view's left and right, and
                    // top and bottom; with width 200, getRight 1080 and newPosX 1000, 100 + 1000 >
                    // 1080, so newPosX becomes 980.
                    if (selectedBitmap.getBitmap().getWidth() / 2 + newPosX > view.getRight()) {
                        newPosX = view.getRight() - selectedBitmap.getBitmap().getWidth() / 2;
                    } else if (selectedBitmap.getBitmap().getWidth() / 2 + newPosX < view.getLeft()) {
                        newPosX = view.getLeft() - selectedBitmap.getBitmap().getWidth() / 2;
                    }
                    if (selectedBitmap.getBitmap().getHeight() / 2 + newPosY > view.getBottom()) {
                        newPosY = view.getBottom() - selectedBitmap.getBitmap().getHeight() / 2;
                    } else if (selectedBitmap.getBitmap().getHeight() / 2 + newPosY < view.getTop()) {
                        newPosY = view.getTop() - selectedBitmap.getBitmap().getHeight() / 2;
                    }
                    // The rect uses the bitmap's current pixel size, which already includes any
                    // scale baked in at the end of a pinch.
                    selectedBitmap.setLoc(new android.graphics.Rect(newPosX, newPosY, newPosX + selectedBitmap.getBitmap().getWidth(),
                            newPosY + selectedBitmap.getBitmap().getHeight()));
                    if (selectedBitmap.isFromText()) {
                        int zoomWidth = selectedBitmap.getBitmap().getWidth();
                        int zoomeightHeight = selectedBitmap.getBitmap().getHeight();
                        int l, t, r, b;
                        if (zoomWidth > zoomeightHeight) {
                            r = selectedBitmap.getLoc().right;
                            l = selectedBitmap.getLoc().left;
                            t = selectedBitmap.getLoc().top + zoomeightHeight / 2 - zoomWidth / 2;
                            b = t + zoomWidth;
                        } else {
                            l = selectedBitmap.getLoc().left + zoomWidth / 2 - zoomeightHeight / 2;
                            r = l + zoomeightHeight;
                            t = selectedBitmap.getLoc().top;
                            b = selectedBitmap.getLoc().bottom;
                        }
                        selectedBitmap.setTouchLoc(new android.graphics.Rect(l - selectedBitmap.mPlus, t - selectedBitmap.mPlus, r + selectedBitmap.mPlus, b + selectedBitmap.mPlus));
                    }
                    // isDragging is set only when a move listener exists, so the early onMoveEnd
                    // when a second finger joins also depends on one.
                    if (moveListener != null) {
                        isDragging = true;
                        moveListener.onMove(event);
                    }
                    if (renderer != null)
                        renderer.render();
                } else if (event.getPointerCount() == 2) {
                    // A drag in progress is ended before switching to pinch mode.
                    if (isDragging) {
                        isDragging = false;
                        if (moveListener != null) {
                            moveListener.onMoveEnd(selectedBitmap, event);
                        }
                    }
                    touchMode = 0x001;
                    pendingClick = false;
                    // The first two-finger move records a baseline only if some overlay's touch
                    // area holds both fingers, though the scaling below acts on selectedBitmap
                    // from ACTION_DOWN. pinchStarted is set either way, so with no match
                    // oldDistance stays 0 and later moves change nothing.
                    if (!pinchStarted) {
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            WrapBitmap bitmap = bitmaps.get(i);
                            if (bitmap.getTouchLoc().contains((int) event.getX(0),
                                    (int) event.getY(0))
                                    && bitmap.getTouchLoc().contains((int) event.getX(1),
                                    (int) event.getY(1))) {
                                oldDistance = distance(event);
                                oldRotation = getRotation(event);
                                handled = true;
                                break;
                            }
                        }
                        pinchStarted = true;
                    } else if (oldDistance != 0) {
                        float newDistance = distance(event);
                        // Scale is the finger distance over the starting distance, capped so each
                        // side reaches at most 1.5 times the view's; width 400, view width 1080
                        // and scale 5 give 2000 >= 1620, so scale becomes 4.05.
                        float scale = newDistance / oldDistance;
                        if (selectedBitmap.getBitmap().getWidth() * scale >= view.getWidth() * 1.5) {
                            scale = ((float) view.getWidth()) / selectedBitmap.getBitmap().getWidth() * 1.5f;
                        }
                        if (selectedBitmap.getBitmap().getHeight() * scale >= view.getHeight() * 1.5) {
                            scale = ((float) view.getHeight()) / selectedBitmap.getBitmap().getHeight() * 1.5f;
                        }
                        // When shrinking and either side would reach its minimum, scale is pinned
                        // to the minimum width over the bitmap width.
                        if ((selectedBitmap.getBitmap().getWidth() * scale <= selectedBitmap.getMinWidth() || selectedBitmap.getBitmap().getHeight() * scale <= selectedBitmap.getMinHeight()) && scale <= 1) {
                            scale = ((float) selectedBitmap.getMinWidth()) / selectedBitmap.getBitmap().getWidth();
                        }
                        selectedBitmap.setScale(scale);
                        // Rotation is the change in finger angle since the pinch started, added to
                        // the angle kept from earlier pinches.
                        float newRotation = getRotation(event) - oldRotation;
                        selectedBitmap.setRotate(selectedBitmap.getLastRotate() + newRotation);
                        if (renderer != null)
                            renderer.render();
                    }
                }
                break;
        }
        return handled;
    }

    private void notifyLongClick(WrapBitmap bitmap){
        if(longClickListener != null){
            longClickListener.onLongClick();
        }
    }

    /**
     * Call order: onMoveStart on a hit ACTION_DOWN, onMove for each drag step, onMoveEnd on an
     * ACTION_UP that is not a click or when a second finger joins a drag, and onTransformEnd at
     * the ACTION_UP that ends a pinch.
     */
    public interface OnBitmapMoveListener {
        void onMoveStart();
        void onMove(MotionEvent motionEvent);
        void onMoveEnd(WrapBitmap bitmap, MotionEvent motionEvent);
        void onTransformEnd();
    }
}
