/*
 * Declares a package-private class with no fields or methods.
 */
package com.cmcm.dmc.sdk.report;

class EmptyReportHolder {
}
