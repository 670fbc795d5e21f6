/*
 * Groups five nested holder classes. They and Intents have only private constructors, so no code
 * outside Intents can instantiate any of them.
 */
package com.cmcm.user.lib_zxing.decoding;

public final class Intents {

	public static final class Scan {

		private Scan() {
		}
	}

	public static final class Encode {

		private Encode() {
		}
	}

	public static final class SearchBookContents {

		private SearchBookContents() {
		}
	}

	public static final class WifiConnect {

		private WifiConnect() {
		}
	}

	public static final class Share {

		private Share() {
		}
	}

	private Intents() {
	}

}
