// Stand-in for the VK SDK (com.vk.sdk; the served one does not have the shrunk members the first commit calls):
// a failed VK call.
package com.vk.sdk.api;

public class VKError {
    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + "): " + errorMessage;
    }
}
