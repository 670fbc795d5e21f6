/*
 * Factory that maps a login type constant to a fresh login runner through one switch. Twelve types
 * are mapped: phone log-in, phone register and verification-code log-in share PhoneLoginRunner and
 * differ in its PHONE_TYPE, and email log-in and register share EmailLoginRunner and differ in its
 * EMAIL_TYPE. Every call builds a new runner, so runners are not shared between callers.
 */
package com.cmcm.user.login.presenter.util;

import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.email.EmailLoginRunner;
import com.cmcm.user.login.presenter.facebook.FacebookLoginRunner;
import com.cmcm.user.login.presenter.google.GooglePlusLoginRunner;
import com.cmcm.user.login.presenter.instagram.InstagramLoginRunner;
import com.cmcm.user.login.presenter.line.LineLoginRunner;
import com.cmcm.user.login.presenter.phone.PhoneLoginRunner;
import com.cmcm.user.login.presenter.session.SessionLoginRunner;
import com.cmcm.user.login.presenter.twitter.TwitterLoginRunner;
import com.cmcm.user.login.presenter.wechat.WeChatLoginRunner;

/**
 * Makes the login runner for a login type (ILoginRunner.LOGIN_TYPE values); null for a type
 * that has none.
 */
public class LoginRunnerGenerator {

    /**
     * Returns null for any other value, so callers must check the result before use.
     */
    public static ILoginRunner create(int loginType) {
        switch (loginType) {
            // Guest mode is handled by the session runner.
            case ILoginRunner.LOGIN_TYPE.GUEST_MODE:
                return new SessionLoginRunner();
            case ILoginRunner.LOGIN_TYPE.FACEBOOK:
                return new FacebookLoginRunner();
            case ILoginRunner.LOGIN_TYPE.GPLUS:
                return new GooglePlusLoginRunner();
            case ILoginRunner.LOGIN_TYPE.TWITTER:
                return new TwitterLoginRunner();
            case ILoginRunner.LOGIN_TYPE.INSTAGRAM:
                return new InstagramLoginRunner();
            case ILoginRunner.LOGIN_TYPE.PHONE:
                return new PhoneLoginRunner(PhoneLoginRunner.PHONE_TYPE.LOGIN);
            case ILoginRunner.LOGIN_TYPE.PHONE_REGISTER:
                return new PhoneLoginRunner(PhoneLoginRunner.PHONE_TYPE.REGISTER);
            case ILoginRunner.LOGIN_TYPE.PHONE_VERIFICATION_LOGIN:
                return new PhoneLoginRunner(PhoneLoginRunner.PHONE_TYPE.VERIFICATION_CODE);
            case ILoginRunner.LOGIN_TYPE.EMAIL:
                return new EmailLoginRunner(EmailLoginRunner.EMAIL_TYPE.LOGIN);
            case ILoginRunner.LOGIN_TYPE.EMAIL_REGISTER:
                return new EmailLoginRunner(EmailLoginRunner.EMAIL_TYPE.REGISTER);
            case ILoginRunner.LOGIN_TYPE.LINE:
                return new LineLoginRunner();
            case ILoginRunner.LOGIN_TYPE.WECHAT:
                return new WeChatLoginRunner();
            default:
                return null;
        }
    }
}
