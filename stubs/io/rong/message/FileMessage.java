// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry): a file message ("RC:FileMsg"): the local file,
// its name, size and the uploaded address.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:FileMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class FileMessage extends MessageContent {
    private String name;
    private long size;
    private Uri localPath;
    private Uri fileUrl;

    public FileMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            name = json.optString("name", null);
            size = json.optLong("size");
            String url = json.optString("fileUrl", null);
            fileUrl = url == null ? null : Uri.parse(url);
        } catch (JSONException e) {
            name = null;
        }
    }

    public FileMessage(Parcel in) {
        name = ParcelUtils.readFromParcel(in);
        Long s = ParcelUtils.readLongFromParcel(in);
        size = s == null ? 0 : s;
        localPath = ParcelUtils.readFromParcel(in, Uri.class);
        fileUrl = ParcelUtils.readFromParcel(in, Uri.class);
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Uri getFileUrl() {
        return fileUrl;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("size", size);
            if (fileUrl != null) {
                json.put("fileUrl", fileUrl.toString());
            }
        } catch (JSONException e) {
            return null;
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, Long.valueOf(size));
        ParcelUtils.writeToParcel(dest, localPath);
        ParcelUtils.writeToParcel(dest, fileUrl);
    }

    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
}
