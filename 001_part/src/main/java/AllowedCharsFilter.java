import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter for heat IDs and the namespace: only A-Z, a-z, 0-9, '_' and '-' get through.
 * Other characters are dropped, because these values become folder and file names.
 */
class AllowedCharsFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        if (text == null) return;
        super.insertString(fb, offset, filterLegal(text), attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
            throws BadLocationException {
        // A null or fully illegal replacement still removes the selected range, like a deletion.
        super.replace(fb, offset, length, text == null ? "" : filterLegal(text), attr);
    }

    private static String filterLegal(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-')
                sb.append(c);
        return sb.toString();
    }
}
