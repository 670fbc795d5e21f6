/*
 * Copies eight fields one to one between the stored row DBSnsAcPo and SnsAccountBO. The bean's
 * extra, work, school and interest fields are not passed: toDbPo leaves them out, and fromDbPo
 * leaves them at their empty-string defaults.
 */
package com.cmcm.user.account.social.presenter.util;

import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;

/**
 * Copies a linked account between its SNS_ACCOUNT row and the bean the screens use.
 */
public class BeanUtil {

    public static SnsAccountBO fromDbPo(DBSnsAcPo po) {
        SnsAccountBO bo = new SnsAccountBO();
        bo.snsName = po.getSnsName();
        bo.uid = po.getUid();
        bo.snsUid = po.getSnsUid();
        bo.userName = po.getUserName();
        bo.snsLink = po.getSnsLink();
        bo.snsAccessToken = po.getSnsAccessToken();
        bo.bindStatus = po.getBindStatus();
        bo.isPublic = po.getIsPublic();
        return bo;
    }

    public static DBSnsAcPo toDbPo(SnsAccountBO bo) {
        return new DBSnsAcPo(bo.snsName, bo.uid, bo.snsUid, bo.userName, bo.snsLink,
                bo.snsAccessToken, bo.bindStatus, bo.isPublic);
    }
}
