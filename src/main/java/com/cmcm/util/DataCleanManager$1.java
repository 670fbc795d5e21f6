/*
 * Deletes every path in the list through the manager's recursive delete, then reports result code
 * 1 to the callback.
 */
package com.cmcm.util;

import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.Iterator;

public final class DataCleanManager$1 implements Runnable {
	final DataCleanManager manager;
	final ArrayList list;
	final AsyncActionCallback callback;

	public DataCleanManager$1(final DataCleanManager manager,
			final ArrayList list, final AsyncActionCallback callback) {
		super();
		this.manager = manager;
		this.list = list;
		this.callback = callback;
	}

	@Override
	public final void run() {
		Iterator iterator = this.list.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				// Code 1 is sent only after every path has been handled, and an empty list reports
				// it at once.
				this.callback.onResult(1, null);
				return;
			}
			this.manager.deleteRecursive((String) iterator.next());
		}
	}
}
