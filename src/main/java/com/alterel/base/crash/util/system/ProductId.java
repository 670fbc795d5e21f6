/*
 * Maps each product variant to the integer code that ConflictCommons switches on.
 */
package com.alterel.base.crash.util.system;

public enum ProductId {
	CN(1), OU(2), CN_PAD(3), OU_PAD(4);

	int code;

	ProductId(int code) {
		this.code = code;
	}
}
