/*
 * Mutable settings holder with public fields, plus per-kind media limits and copy methods that
 * make independent snapshots.
 */
package com.cmcm.cmim;

public final class CMIMConfig {
    /**
     * Index 0 holds null; indices 1 to 3 are the private image, audio and video directories, and 4
     * to 6 are the group ones.
     */
    public static final String mediaDirs[] = {
            null,
            "private/image",
            "private/audio",
            "private/video",
            "group/image",
            "group/audio",
            "group/video"
    };

    public String accountId;
    public String accessToken;
    public String userId;
    public String serverAddress;
    public String fallbackAddress;

    public boolean autoConnect = true;

    public int logLevel;

    public String nickname;
    public String avatarUrl;
    public String region;
    public String locale;
    public String language;
    public String country;

    public String proxyHost;
    public String proxyPort;

    public String channel;
    public String sandboxChannel;

    public String deviceId;
    public String cacheKey;

    public CMIMMediaConfig privateMediaConfig = new CMIMMediaConfig();
    public CMIMMediaConfig groupMediaConfig = new CMIMMediaConfig();

    public boolean useSandbox;
    public boolean enableLog;
    public boolean enableReport;
    public boolean enableReceive;
    public boolean enableUploadLog;
    public boolean enableCache;

    public static class CMIMMediaConfig {
        /**
         * 4 * 1024 * 1024 = 4194304.
         */
        public int maxFileSize = 4 * 1024 * 1024;
        public int quality = 70;
        public int minThumbSize = 4;
        public int maxThumbSize = 1024;
        /**
         * 5 * 1024 = 5120.
         */
        public int maxDuration = 5 * 1024;
        public int retryCount = 5;

        /**
         * Flags a negative file size, a quality under 30, a minimum thumbnail size under 4, or a
         * maximum thumbnail size below the minimum or above 1024; maxDuration and retryCount are
         * not checked. The defaults pass: 70 is at least 30, 4 is at least 4, and 1024 lies within
         * 4 to 1024.
         */
        public final boolean isInvalid() {
            boolean ret = maxFileSize < 0 ||
                    quality < 30 ||
                    minThumbSize < 4 ||
                    maxThumbSize < minThumbSize || maxThumbSize > 1024;
            return ret;
        }

        public final CMIMMediaConfig copy() {
            CMIMMediaConfig config = new CMIMMediaConfig();
            config.maxFileSize = maxFileSize;
            config.quality = quality;
            config.minThumbSize = minThumbSize;
            config.maxThumbSize = maxThumbSize;
            config.maxDuration = maxDuration;
            config.retryCount = retryCount;
            return config;
        }
    }

    /**
     * Copies field by field: strings and flags carry over by value, and each media config is
     * duplicated through CMIMMediaConfig.copy, so editing one side's limits does not affect the
     * other. The static mediaDirs array belongs to no instance and is not copied.
     */
    public final CMIMConfig copy() {
        CMIMConfig config = new CMIMConfig();

        config.accountId = accountId;
        config.accessToken = accessToken;
        config.userId = userId;
        config.serverAddress = serverAddress;
        config.fallbackAddress = fallbackAddress;
        config.autoConnect = autoConnect;

        config.logLevel = logLevel;

        config.nickname = nickname;
        config.avatarUrl = avatarUrl;
        config.region = region;
        config.locale = locale;
        config.language = language;
        config.country = country;

        config.proxyHost = proxyHost;
        config.proxyPort = proxyPort;

        config.channel = channel;
        config.sandboxChannel = sandboxChannel;
        config.deviceId = deviceId;
        config.cacheKey = cacheKey;

        config.privateMediaConfig = privateMediaConfig.copy();
        config.groupMediaConfig = groupMediaConfig.copy();

        config.useSandbox = useSandbox;
        config.enableLog = enableLog;
        config.enableReport = enableReport;
        config.enableReceive = enableReceive;
        config.enableUploadLog = enableUploadLog;
        config.enableCache = enableCache;

        return config;
    }
}
