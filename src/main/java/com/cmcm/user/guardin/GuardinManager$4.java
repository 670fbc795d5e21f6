/*
 * Applies an incoming guard notice to a GuardinManager's cached state when run as a Runnable.
 * First it asks the listener to show the notice, throttled per host, video and user through the
 * static lastShowTimes map. Then it makes the notice's sender the current guard in guardInfo,
 * moving a different previous guard to the head of guardList. Finally it refreshes an open dialog
 * and reports onGuardInfoUpdated and then onGuardMessageShown. A null content makes run() do
 * nothing.
 */
package com.cmcm.user.guardin;

import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;

import java.util.ArrayList;

public final class GuardinManager$4 implements Runnable {
    final GuardinManager manager;
    final GuardinMsgContent content;

    public GuardinManager$4(final GuardinManager guardinManager, final GuardinMsgContent guardinMsgContent) {
        this.manager = guardinManager;
        this.content = guardinMsgContent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (content != null) {
            if (manager.listener != null) {
                // The key joins host, video and sender: host h1, video v9 and uid u5 give
                // "h1GUARDINv9USERu5", so each user is throttled separately for each host and
                // video.
                final String key = manager.hostId + "GUARDIN" + manager.videoId + "USER" + content.getUid();
                final Long n = GuardinManager.lastShowTimes.get(key);
                long currentTimeMillis;
                // With no stored time the notice shows at once. Otherwise a repeat 200000 ms later
                // shows and resets the time, while one 150000 ms later is skipped and keeps the
                // old time.
                if (n == null) {
                    manager.listener.onGuardMessage(content);
                    GuardinManager.lastShowTimes.put(key, System.currentTimeMillis());
                }
                // show the same notice again only after 3 minutes
                else if ((currentTimeMillis = System.currentTimeMillis()) - n > 180000L) {
                    manager.listener.onGuardMessage(content);
                    GuardinManager.lastShowTimes.put(key, currentTimeMillis);
                }
            }
            if (manager.guardInfo != null) {
                if (manager.guardInfo.hasGuard) {
                    // A previous guard who is not the sender is copied into a new bean and put
                    // first in guardList, because the myGuard bean itself is overwritten below.
                    if (!manager.guardInfo.myGuard.uid.equals(content.getUid())) {
                        final GuardinInfoMessage.GuardBean guardBean = new GuardinInfoMessage.GuardBean();
                        guardBean.uid = manager.guardInfo.myGuard.uid;
                        guardBean.name = manager.guardInfo.myGuard.name;
                        guardBean.avatar = manager.guardInfo.myGuard.avatar;
                        guardBean.sex = manager.guardInfo.myGuard.sex;
                        if (manager.guardInfo.guardList == null) {
                            manager.guardInfo.guardList = new ArrayList<GuardinInfoMessage.GuardBean>();
                            manager.guardInfo.guardList.add(guardBean);
                        }
                        else {
                            manager.guardInfo.guardList.add(0, guardBean);
                        }
                    }
                }
                else if (manager.guardInfo.myGuard == null) {
                    // Without a current guard, an empty myGuard bean is created when needed so the
                    // field writes below have a target.
                    manager.guardInfo.myGuard = new GuardinInfoMessage.GuardBean();
                }
            }
            else {
                // With nothing loaded yet, a new bean with default prices and no list is built
                // from the notice alone.
                manager.guardInfo = new GuardinInfoMessage.GuardInfoBean();
                manager.guardInfo.guardList = null;
                if (manager.guardInfo.myGuard == null) {
                    manager.guardInfo.myGuard = new GuardinInfoMessage.GuardBean();
                }
            }
            // The notice's minimum price and duration replace the loaded values, and hasGuard is
            // then forced to true.
            manager.guardInfo.minPrice = content.getGuardMinPrice();
            manager.guardInfo.guardDuration = content.getGuardDuration();
            manager.guardInfo.myGuard.name = content.getName();
            manager.guardInfo.myGuard.uid = content.getUid();
            manager.guardInfo.myGuard.avatar = content.getAvatar();
            manager.guardInfo.myGuard.sex = content.getSex();
            manager.guardInfo.hasGuard = true;
            manager.guardInfo.lastUpdateTime = System.currentTimeMillis();
            // An open dialog is given the same updated bean, so it shows the new guard at once.
            if (manager.infoDialog != null && manager.infoDialog.isShowing()) {
                manager.infoDialog.setData(manager.guardInfo, manager.hostId, manager.videoId, manager.price);
            }
            if (manager.listener != null) {
                // The listener receives the updated info before onGuardMessageShown.
                manager.listener.onGuardInfoUpdated(manager.guardInfo);
                manager.listener.onGuardMessageShown(content);
            }
        }
    }
}
