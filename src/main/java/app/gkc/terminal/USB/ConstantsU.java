/*
 * Package-private constants: a notification id, intent action and class name strings, and a
 * notification channel id.
 */
package app.gkc.terminal.USB;

class ConstantsU
{
    /**
     * The private constructor stops this constant holder from being instantiated.
     */
    private ConstantsU() {}

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;
    static final String INTENT_CLASS_MAIN_ACTIVITY = "app.gkc.terminal.MainActivity";
    static final String INTENT_ACTION_DISCONNECT = "app.gkc.terminal.Disconnect";
    static final String INTENT_ACTION_GRANT_USB = "app.gkc.terminal.GRANT_USB";
    static final String NOTIFICATION_CHANNEL = "app.gkc.terminal.Channel";
}
