package com.cm.kinfoc;

import com.cm.common.io.FileUtils;
import com.cmcm.shorts.utils.ServerAddressUtils;

import java.io.File;

/**
 * Owns the batch file of non-urgent rows. KInfocClient flushes it every batchThreshold rows and
 * the reporter on its timer: the file is posted whole and deleted once the server took it.
 */
public class KInfocBatchManager {

    public static int batchThreshold = 10;

    private static final KInfocBatchManager instance = new KInfocBatchManager();

    private KInfoControl control;
    private String commonParams;
    private int productId;
    private int validity;
    private String cacheDir;
    // guarded by KInfocReporter.class: true while a batch post owns the sending file
    private boolean posting;

    public static KInfocBatchManager getInstance() {
        return instance;
    }

    public synchronized void init(KInfoControl control, String commonParams, int productId, int validity, String cacheDir) {
        this.control = control;
        this.commonParams = commonParams;
        this.productId = productId;
        this.validity = validity;
        this.cacheDir = cacheDir;
        if (control != null && control.loaded) {
            batchThreshold = control.config.getInt("common", "batch", batchThreshold);
        }
    }

    /** Posts the batch file and deletes it when the server took it. */
    public void reportBatch() {
        final String path;
        synchronized (this) {
            if (commonParams == null || cacheDir == null) {
                return;
            }
            path = KInfocUtil.getBatchFilePath(commonParams, productId, cacheDir);
        }
        final File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        com.cm.common.run.BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File sending = new File(path + ".sending");
                synchronized (KInfocReporter.class) {
                    if (posting || !file.renameTo(sending)) {
                        return;
                    }
                    posting = true;
                }
                KHttpData data = new KHttpData();
                data.data = FileUtils.readBytes(sending);
                data.tableName = "batch";
                if (data.data != null && KHttpPoster.postNow(data, ServerAddressUtils.INFOC_REPORT_URL)) {
                    sending.delete();
                    synchronized (KInfocReporter.class) {
                        posting = false;
                    }
                } else {
                    synchronized (KInfocReporter.class) {
                        // put the rows back in front of the ones batched meanwhile
                        byte[] newer = FileUtils.readBytes(file);
                        byte[] older = FileUtils.readBytes(sending);
                        if (older != null) {
                            byte[] all = older;
                            if (newer != null) {
                                all = new byte[older.length + newer.length];
                                System.arraycopy(older, 0, all, 0, older.length);
                                System.arraycopy(newer, 0, all, older.length, newer.length);
                            }
                            FileUtils.writeBytes(all, file);
                        }
                        sending.delete();
                        posting = false;
                    }
                }
            }
        });
    }
}
