/*
 * Carries one draft-list update as public fields, and keeps only the first file name as the cover
 * path.
 */
package com.meicam.nvcheez.draft.listener;

import com.cmcm.cmlive.activity.AddActRes;

import java.util.List;

public class NotifyDraftListEvent {
    public int status;
    public String id;
    public String editText;
    public AddActRes addActRes;
    public String coverPath;
    public boolean reload;

    public NotifyDraftListEvent(int status, String id, String editText, AddActRes actRes, List<String> fileNameList, boolean reload) {
        this.status = status;
        this.id = id;
        this.editText = editText;
        this.addActRes = actRes;
        // A null or empty list gives an empty string, so coverPath is never null.
        this.coverPath = fileNameList == null || fileNameList.isEmpty() ? "" : fileNameList.get(0);
        this.reload = reload;
    }
}
