/*
 * Shared package-private identifiers: intent action and class names, a notification channel, and a
 * foreground-service notification id.
 */
package app.gkc.terminal.Bluetooth;

class Constants {

    static final String INTENT_ACTION_DISCONNECT = "app.gkc.terminal.Disconnect";
    static final String NOTIFICATION_CHANNEL = "app.gkc.terminal.Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "app.gkc.terminal.MainActivity";

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    private Constants() {}
}
