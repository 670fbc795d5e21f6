/*
 * Shows a screen of fourteen buttons, each of which posts a sample notification. onCreate inflates
 * act_notication and registers the activity as the click listener for bt1 through bt14. onClick
 * builds a fresh property map for the pressed button and passes it, with this activity as context,
 * to NotificationCommon.showNotify. The maps differ in push id, title, content and numeric type,
 * and some add a user id, video id or url, so each button tries a different notification kind. The
 * only state kept between clicks is the static clickCount used in the first button's title.
 */
package com.cmcm.notification;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own OnClickListener, so every button reaches the single onClick below, which
 * tells them apart by view id.
 */
public class NoticationAct extends BaseActivity implements View.OnClickListener
{
    /**
     * Only the first four buttons are kept in fields; bt5 to bt14 are looked up once in onCreate
     * just to attach the listener.
     */
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    
    /**
     * Static, so the count carries over between instances of this activity within one process;
     * only bt1 advances it.
     */
    public static int clickCount = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; if any of bt1 to bt14 is
        // absent from it, findViewById returns null and setOnClickListener throws
        // NullPointerException.
        setContentView(R.layout.act_notication);
        
        button1 = findViewById(R.id.bt1);
        button1.setOnClickListener(this);
        button2 = findViewById(R.id.bt2);
        button2.setOnClickListener(this);
        button3 = findViewById(R.id.bt3);
        button3.setOnClickListener(this);
        button4 = findViewById(R.id.bt4);
        button4.setOnClickListener(this);
        findViewById(R.id.bt5).setOnClickListener(this);
        findViewById(R.id.bt6).setOnClickListener(this);
        findViewById(R.id.bt7).setOnClickListener(this);
        findViewById(R.id.bt8).setOnClickListener(this);
        findViewById(R.id.bt9).setOnClickListener(this);
        findViewById(R.id.bt10).setOnClickListener(this);
        findViewById(R.id.bt11).setOnClickListener(this);
        findViewById(R.id.bt12).setOnClickListener(this);
        findViewById(R.id.bt13).setOnClickListener(this);
        findViewById(R.id.bt14).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Each case creates its own HashMap, so no values carry from one click to the next; ids
        // other than bt1 to bt14 fall to default and post nothing.
        Map<String, Object> property ;
        switch (v.getId())
        {
            case R.id.bt1:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "1");
                // Post-increment: the first press gives a title ending in " 0", the next " 1", and
                // so on.
                property.put("title", "kewl is livingdddddddddddddddddddddd " + (clickCount++));
                property.put("content", "living living living livingdddddddddddddddddddddddddddddddddddddddddddd");
                property.put("vid", "1870");
                property.put("uid", "8");
                // type goes in as the Integer 104, while gcm_key_type carries the same value as
                // the String "104"; only this button sets gcm_key_type.
                property.put("type", 104);
                property.put("gcm_key_type", "104");
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt2:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "2");
                property.put("title", "kewl is replay" );
                property.put("content", "replay replay replay replay");
                property.put("uid", "8");
                property.put("vid", "1870");
                property.put("type", 2);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt3:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "3");
                property.put("title", "kewl is bozhu");
                property.put("content", "bozhu bozhu bozhu bozhu");
                property.put("uid", "8");
                property.put("type", 4);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt4:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "4");
                property.put("title", "kewl is bozhu");
                property.put("content", "bozhu bozhu bozhu bozhu");
                // Only this button supplies a url, a file URL into the app's assets, paired with
                // type 1.
                property.put("url", "file:///android_asset/html/index.html");
                property.put("type", 1);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt5:
                property = new HashMap<String, Object>();
                // Buttons bt5 to bt10 send only a push id, a title, matching content and a type
                // equal to their push id number (5 to 10), with no uid or vid.
                property.put("gcm_key_push_id", "5");
                property.put("title", "首頁");
                property.put("content", "首頁");
                property.put("type", 5);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt6:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "6");
                property.put("title", "個人頁");
                property.put("content", "個人頁");
                property.put("type", 6);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt7:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "7");
                property.put("title", "任務列表頁");
                property.put("content", "任務列表頁");
                property.put("type", 7);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt8:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "8");
                property.put("title", "提現頁");
                property.put("content", "提現頁");
                property.put("type", 8);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt9:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "9");
                property.put("title", "直播推流頁");
                property.put("content", "直播推流頁");
                property.put("type", 9);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt10:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "10");
                property.put("title", "推薦播主列表頁");
                property.put("content", "推薦播主列表頁");
                property.put("type", 10);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt11:
                property = new HashMap<String, Object>();
                // bt11 to bt14 share push id "11", type 2 and an Integer gcm_key_vid of 10, and
                // differ only in title and content; bt2 also uses type 2 but passes vid as a
                // String and adds a uid.
                property.put("gcm_key_push_id", "11");
                property.put("title", "直播1");
                property.put("content", "直播1");
                property.put("type", 2);
                property.put("gcm_key_vid", 10);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt12:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "11");
                property.put("title", "直播2");
                property.put("content", "直播2");
                property.put("type", 2);
                property.put("gcm_key_vid", 10);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt13:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "11");
                property.put("title", "直播3");
                property.put("content", "直播3");
                property.put("type", 2);
                property.put("gcm_key_vid", 10);
                NotificationCommon.showNotify(this, property);
                break;
            case R.id.bt14:
                property = new HashMap<String, Object>();
                property.put("gcm_key_push_id", "11");
                property.put("title", "直播4");
                property.put("content", "直播4");
                property.put("type", 2);
                property.put("gcm_key_vid", 10);
                NotificationCommon.showNotify(this, property);
                break;
            default:
                break;
        }
    }

}
