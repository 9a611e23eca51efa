/*
 * Holds one log record of eleven fields: a level from the nested enum plus ten strings. It can be
 * filled by the full constructor, by the no-argument constructor followed by setters, or through
 * the nested builder. The builder collects values in its own fields and copies them into a new
 * instance only when build is called, so later builder calls do not touch records already built.
 * Instances stay mutable after construction through the setters.
 */
package com.linecorp.games.MarketingTracking.internal.network.model;

public class NeloLog {
    /**
     * Four severity values for a record; the field holding one stays null unless a constructor,
     * setter or builder call supplies it.
     */
    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Every field starts as null and is only changed by the all-arguments constructor or the
     * matching setter; no getter substitutes a default.
     */
    private String appId;
    private String logType;
    private Level logLevel;
    private String errorCode;
    private String body;
    private String projectName;
    private String projectVersion;
    private String appVersion;
    private String platformVersion;
    private String userKey;
    private String model;

    /**
     * Leaves every field null, so callers using this form must fill the record with the setters
     * below.
     */
    public NeloLog() {
    }

    /**
     * Parameters are positional and ten of them are Strings, so the compiler cannot catch two
     * swapped arguments; build in the nested builder depends on this exact order.
     */
    public NeloLog(String appId,
                   String logType,
                   Level logLevel,
                   String errorCode,
                   String body,
                   String projectName,
                   String projectVersion,
                   String appVersion,
                   String platformVersion,
                   String userKey,
                   String model) {
        this.appId = appId;
        this.logType = logType;
        this.logLevel = logLevel;
        this.errorCode = errorCode;
        this.body = body;
        this.projectName = projectName;
        this.projectVersion = projectVersion;
        this.appVersion = appVersion;
        this.platformVersion = platformVersion;
        this.userKey = userKey;
        this.model = model;
    }

    /**
     * Each call returns a fresh, empty builder, so values set on one builder never leak into
     * another.
     */
    public static NeloLogBuilder builder() {
        return new NeloLogBuilder();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBody() {
        return body;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public String getLogType() {
        return logType;
    }

    public String getModel() {
        return model;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getUserKey() {
        return userKey;
    }


    /**
     * Mirrors the outer fields one for one; each setter stores a value and returns the same
     * builder so calls can be chained in any order, and a field set twice keeps the last value.
     */
    public static class NeloLogBuilder {
        private String appId;
        private String logType;
        private Level logLevel;
        private String errorCode;
        private String body;
        private String projectName;
        private String projectVersion;
        private String appVersion;
        private String platformVersion;
        private String userKey;
        private String model;

        /**
         * Package-private, so code outside this package can only obtain a builder through
         * NeloLog.builder().
         */
        NeloLogBuilder() {
        }

        public NeloLogBuilder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public NeloLogBuilder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public NeloLogBuilder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Passes the builder fields in the outer constructor's parameter order; a field never set
         * goes in as null, and calling build twice yields two separate records with the same
         * values.
         */
        public NeloLog build() {
            return new NeloLog(appId, logType, logLevel, errorCode, body, projectName, projectVersion, appVersion, platformVersion, userKey, model);
        }

        public NeloLogBuilder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public NeloLogBuilder logLevel(Level logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public NeloLogBuilder logType(String logType) {
            this.logType = logType;
            return this;
        }

        public NeloLogBuilder model(String model) {
            this.model = model;
            return this;
        }

        public NeloLogBuilder platformVersion(String platformVersion) {
            this.platformVersion = platformVersion;
            return this;
        }

        public NeloLogBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public NeloLogBuilder projectVersion(String projectVersion) {
            this.projectVersion = projectVersion;
            return this;
        }

        /**
         * Reports the builder's current, not yet built, values, including nulls for fields that
         * were never set.
         */
        public String toString() {
            return "NeloLog.NeloLogBuilder(appId=" + this.appId + ", logType=" + this.logType + ", logLevel=" + this.logLevel + ", errorCode=" + this.errorCode + ", body=" + this.body + ", projectName=" + this.projectName + ", projectVersion=" + this.projectVersion + ", appVersion=" + this.appVersion + ", platformVersion=" + this.platformVersion + ", userKey=" + this.userKey + ", model=" + this.model + ")";
        }

        public NeloLogBuilder userKey(String userKey) {
            this.userKey = userKey;
            return this;
        }
    }

    /**
     * Setters overwrite a single field on an existing record; any holder of the same reference
     * sees the change.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectVersion(String projectVersion) {
        this.projectVersion = projectVersion;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
