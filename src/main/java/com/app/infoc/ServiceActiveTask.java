/*
 * Timer task that posts one service-active report for its service and passes the service's
 * callback along, so the next reported delay schedules the following run.
 */
package com.app.infoc;

import com.cm.kinfoc.KInfocClientAssist;

import java.util.TimerTask;

final class ServiceActiveTask extends TimerTask {
    final MainService service;

    ServiceActiveTask(MainService mainService) {
        super();
        this.service = mainService;
    }

    @Override
    public final void run() {
        KInfocClientAssist.getInstance().postServiceActive(this.service, this.service.callback);
    }
}
