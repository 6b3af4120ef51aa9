package app.update;

public enum Platform {
    WIN,
    PC2C;

    /**
     * AppEnv's platform; WIN while AppEnv is still being built.
     */
    public static Platform current() {
        AppEnv env = AppEnv.getInstance();
        return env == null ? WIN : env.platform;
    }

    /**
     * allowHttp is not used; the version always comes from AppEnv.
     */
    public String getVersion(boolean allowHttp) {
        return AppEnv.getInstance().getVersion();
    }
}
