import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter that enforces the connection chain rule text format in real time.
 *
 * Legal characters:
 *   Connection names — alphanumeric, underscores, hyphens
 *   Connector        — ">"
 *   Whitespace       — spaces, tabs and line breaks
 *
 * Live per-line validation (after each keystroke), applied to every non-blank line:
 *   complete: "identifier" or "id > id > … > id"
 *   partial:  any prefix of the above while typing (e.g. "id >")
 */
class ChainRuleFilter extends DocumentFilter {

    /**
     * One character is tested at a time; \s admits tabs and line breaks, so pasted multi-line
     * rules get through this stage.
     */
    private static final Pattern LEGAL_CHARS  = Pattern.compile("[A-Za-z0-9_\\->\\s]");
    private static final Pattern VALID_LINE   = Pattern.compile(
            "^[A-Za-z0-9_-]+(\\s*>\\s*[A-Za-z0-9_-]+)+$|^[A-Za-z0-9_-]+$");
    private static final Pattern STUB_LINE    = Pattern.compile(
            "^[A-Za-z0-9_-]*(\\s*>\\s*[A-Za-z0-9_-]*)*$");

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        if (text == null || text.isEmpty()) return;
        // Illegal characters are dropped, not the whole edit refused: pasting "a;b" inserts "ab".
        String filtered = filterLegal(text);
        if (filtered.isEmpty()) return;
        // The whole document after the edit is checked, not only the typed text, so no edit can
        // leave any line unacceptable.
        String proposed = proposed(fb.getDocument(), offset, 0, filtered);
        // A rejected edit is dropped silently and the document keeps its old text.
        if (allLinesAcceptable(proposed))
            super.insertString(fb, offset, filtered, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
            throws BadLocationException {
        // Treat null as empty: a pure removal is always allowed
        String incoming = (text == null) ? "" : text;
        if (incoming.isEmpty()) {
            super.replace(fb, offset, length, "", attr);
            return;
        }
        String filtered = filterLegal(incoming);
        // If every incoming character was illegal, the whole replace is skipped, so the selected
        // text stays in place.
        if (filtered.isEmpty()) return;
        String proposed = proposed(fb.getDocument(), offset, length, filtered);
        if (allLinesAcceptable(proposed))
            super.replace(fb, offset, length, filtered, attr);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static String filterLegal(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            if (LEGAL_CHARS.matcher(String.valueOf(c)).matches()) sb.append(c);
        return sb.toString();
    }

    private static String proposed(Document doc, int offset, int length, String inserted)
            throws BadLocationException {
        String current = doc.getText(0, doc.getLength());
        // Clamped so an offset and length running past the end cannot make substring throw.
        int end        = Math.min(offset + length, current.length());
        return current.substring(0, offset) + inserted + current.substring(end);
    }

    private static boolean allLinesAcceptable(String text) {
        // The -1 limit keeps trailing empty segments; they are blank and skipped below.
        for (String raw : text.split("\n", -1)) {
            // strip() also removes tabs and a trailing '\r', so indented lines and CRLF text are
            // checked on their content only.
            String line = raw.strip();
            if (line.isEmpty()) continue;
            if (!VALID_LINE.matcher(line).matches()
                    && !STUB_LINE.matcher(line).matches())
                return false;
        }
        return true;
    }
}
