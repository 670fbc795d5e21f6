package com.cmcm.user.shop;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The creator shop: the app sends no shop request and the shop SDK stand-in has no products, so the page is empty. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopOpensEmpty() {
        ShopActivity.start(RuntimeEnvironment.getApplication(), "100044");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        Finger.check(shop);
        assertFalse(shop.isFinishing());
        assertEquals(0, ((ViewGroup) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
    }
}
