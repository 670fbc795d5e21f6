/*
 * Shows one chat image full screen and closes when the background is tapped. start puts a null
 * local URI and the message payload into the intent. onCreate reads them back and uses the local
 * URI when it is non-empty; otherwise it parses the payload with MessageTools and loads the
 * resulting address.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.shorts.R;
import com.cmcm.view.XRoundRectImageView;

/**
 * 类描述：大图显示
 */
public class BigPictureActivity extends BaseActivity implements View.OnClickListener{
    private String localUri;
    private String netUrl;
    private String imageUrl;

    private XRoundRectImageView imageView;
    private View bgView;

    /**
     * Launching through here always takes the parsing branch in onCreate, since the local URI
     * extra is null.
     */
    public static void start(Context context, String netUrl) {
        Intent intent = new Intent();
        intent.setClass(context, BigPictureActivity.class);
        intent.putExtra("ext_local_uri", (String) null);
        intent.putExtra("ext_net_url", netUrl);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigpic);

        imageView = (XRoundRectImageView)findViewById(R.id.image_big);
        bgView = findViewById(R.id.layout_bg);
        bgView.setOnClickListener(this);

        localUri = getIntent().getStringExtra("ext_local_uri");
        netUrl = getIntent().getStringExtra("ext_net_url");

        if (!TextUtils.isEmpty(localUri)) {
            imageUrl = localUri;
        } else {
            MessageTools.ImgMsg imgMsg = MessageTools.parseImgMsg(netUrl);
            if (imgMsg != null) {
                // Prefers the full remote image and falls back to the thumbnail when the remote
                // address is empty.
                imageUrl = TextUtils.isEmpty(imgMsg.remoteUri) ? imgMsg.thumbUri : imgMsg.remoteUri;
            }
        }

        // imageUrl stays null when parsing returns null; chat_pic_bg is passed as the placeholder
        // drawable.
        imageView.loadImage(imageUrl, R.drawable.chat_pic_bg, null);
    }
    @Override
    public void onClick(View view) {
        finish();
    }
}
