package unnamed;

import com.drariro.sdk.helpers.DummyActivity;

/**
 * Launch settings copied from a Builder. The fields stay public and writable after build.
 */
public class LaunchOptions {
    public boolean autoStart;
    public boolean showNotification;
    public boolean persistent;
    public int requestCode;
    public int flags;
    public int iconRes;
    public int titleRes;
    public Class activityClass;

    /**
     * Copies each value, so changing the builder afterwards leaves this instance as it was.
     */
    private LaunchOptions(Builder builder) {
        this.autoStart=builder.autoStart;
        this.showNotification=builder.showNotification;
        this.persistent=builder.persistent;
        this.requestCode=builder.requestCode;
        this.flags =builder.flags;
        this.iconRes=builder.iconRes;
        this.titleRes=builder.titleRes;
        this.activityClass=builder.activityClass;
    }

    /*
    * Create default launch options.
    * @return LaunchOptions instance
     */
    public static LaunchOptions createDefault() {
        // Sets every field explicitly, including persistent true and DummyActivity, which a bare
        // Builder would leave false and null.
        return new Builder()
                .setAutoStart(false)
                .setPersistent(true)
                .setShowNotification(false)
                .setTitleRes(0)
                .setIconRes(0)
                .setRequestCode(0)
                .setFlags(0)
                .setActivityClass(DummyActivity.class)
                .build();
    }

    /**
     * A field that is never set keeps Java's default (false, 0 or null), not the defaults named in
     * the setter comments.
     */
    public static class Builder {
        private boolean autoStart;
        private boolean showNotification;
        private boolean persistent;
        private int requestCode;
        private int flags;
        private int iconRes;
        private int titleRes;
        private Class activityClass;
        /*
         * @param autoStart auto start flag (default false)
         */
        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        /*
         * @param showNotification notification flag (default false)
         */
        public Builder setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        /*
         * @param persistent persistence flag (default true)
         */
        public Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /*
         * @param requestCode request code (default 0)
         */
        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Stored as given; the bits are not checked or combined with earlier values.
         */
        public Builder setFlags(int value) {
            this.flags = value;
            return this;
        }

        /*
         * @param iconRes icon resource id (default 0)
         */
        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /*
         * @param titleRes title resource id (default 0)
         */
        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        /*
         * @param activityClass activity class (default DummyActivity)
         */
        public Builder setActivityClass(Class activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        /*
         * Construct launch options using builder specified parameters
         *
         * @return LaunchOptions instance populated using Builder parameters
         */
        public LaunchOptions build() {
            // Each call returns a new instance, so one builder can produce several options
            // objects.
            return new LaunchOptions(this);
        }
    }

}
