import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter enforcing the export rule format in real time.
 *
 * Each non-blank line must match one of:
 *   name: *                        wildcard
 *   name: 1,2,3                    OR-list
 *   name: 1-3                      inclusive range
 *   name: 1-3,7,10-12              mixed
 *
 * Partial/stub lines (mid-typing) are allowed through; illegal characters are
 * dropped and edits that leave a line neither valid nor a stub are rejected.
 */
class ExportRuleFilter extends DocumentFilter {

    /**
     * '-' is legal only for ranges: names allow no hyphen, so "a-b" matches neither pattern and is
     * rejected.
     */
    private static final Pattern LEGAL_CHARS = Pattern.compile("[A-Za-z0-9_:\\s,\\-*]");

    // A complete, valid rule line
    private static final Pattern VALID_LINE =
            Pattern.compile("^[A-Za-z0-9_]+:\\s*(\\*|\\d+(-\\d+)?(\\s*,\\s*\\d+(-\\d+)?)*)$");

    // A partial line acceptable as-you-type (stub / no colon yet / incomplete value)
    private static final Pattern STUB_LINE =
            Pattern.compile("^([A-Za-z0-9_]*(:\\s*(\\d[\\d,\\-\\s]*|\\*?)?)?|\\*)$");

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        if (text == null || text.isEmpty()) return;
        String filtered = filterLegal(text);
        if (filtered.isEmpty()) return;
        String proposed = proposed(fb.getDocument(), offset, 0, filtered);
        // VALID_LINE does not compare range ends, so "5-2" is accepted as a complete rule.
        if (allLinesAcceptable(proposed))
            super.insertString(fb, offset, filtered, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
            throws BadLocationException {
        String incoming = (text == null) ? "" : text;
        if (incoming.isEmpty()) {
            // Deletions skip validation, like a null or empty replacement.
            super.replace(fb, offset, length, "", attr);
            return;
        }
        String filtered = filterLegal(incoming);
        // All-illegal replacement text leaves both the document and the current selection
        // unchanged.
        if (filtered.isEmpty()) return;
        String proposed = proposed(fb.getDocument(), offset, length, filtered);
        if (allLinesAcceptable(proposed))
            super.replace(fb, offset, length, filtered, attr);
    }

    private static String filterLegal(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            if (LEGAL_CHARS.matcher(String.valueOf(c)).matches())
                sb.append(c);
        return sb.toString();
    }

    private static String proposed(Document doc, int offset, int length, String inserted)
            throws BadLocationException {
        String current = doc.getText(0, doc.getLength());
        // Clamping the end keeps substring in range if offset + length passes the document length.
        int end        = Math.min(offset + length, current.length());
        return current.substring(0, offset) + inserted + current.substring(end);
    }

    private static boolean allLinesAcceptable(String text) {
        // Lines split on '\n' only; the -1 limit keeps trailing blanks, which are then skipped.
        for (String raw : text.split("\n", -1)) {
            String line = raw.strip();
            // Blank and whitespace-only lines are always allowed, so rules can be spaced apart.
            if (line.isEmpty()) continue;
            if (!VALID_LINE.matcher(line).matches() && !STUB_LINE.matcher(line).matches())
                return false;
        }
        return true;
    }
}
