package app.gkc.terminal.Bluetooth;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * The text helper of the three terminals: bytes to hex text and back, control characters in caret
 * form, and the watcher that keeps the send box to hex digits while hex mode is on.
 */
public class TextUtil {

    private TextUtil() {}

    /**
     * Appends each byte as two upper-case hex digits, pairs split by spaces ("0D 0A").
     */
    public static void toHexString(StringBuilder sb, byte[] buf) {
        for (byte b : buf) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
    }

    /**
     * Reads hex digit pairs, spaces ignored; a last lone digit is a byte of its own. Anything else
     * throws NumberFormatException.
     */
    public static byte[] fromHexString(CharSequence s) {
        String hex = s.toString().replace(" ", "");
        byte[] buf = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < buf.length; i++) {
            String pair = hex.substring(2 * i, Math.min(2 * i + 2, hex.length()));
            if (Character.digit(pair.charAt(0), 16) < 0 || Character.digit(pair.charAt(pair.length() - 1), 16) < 0)
                throw new NumberFormatException("not a hex digit: " + pair);
            buf[i] = (byte) Integer.parseInt(pair, 16);
        }
        return buf;
    }

    /**
     * Shows each control character as ^ and a letter (CR as ^M, DEL as ^?); LF stays a line break
     * when keepNewline is set.
     */
    public static CharSequence toCaretString(CharSequence s, boolean keepNewline) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' && keepNewline)
                sb.append(c);
            else if (c < 32 || c == 127)
                sb.append('^').append((char) (c ^ 64));
            else
                sb.append(c);
        }
        return sb;
    }

    /**
     * While enabled, takes out of the watched box every character that is neither a hex digit nor
     * a space.
     */
    public static class HexWatcher implements TextWatcher {

        private final TextView view;
        private boolean enabled = false;
        private boolean filtering = false;

        public HexWatcher(TextView view) {
            this.view = view;
        }

        public void enable(boolean enable) {
            enabled = enable;
            if (enable)
                afterTextChanged(view.getEditableText());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!enabled || filtering || s == null)
                return;
            filtering = true;
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (c != ' ' && Character.digit(c, 16) < 0)
                    s.delete(i, i + 1);
            }
            filtering = false;
        }
    }
}
