/*
 * Maps each action ID to a keyboard shortcut. LABELS holds the display names in insertion order,
 * and bindings holds the live KeyStroke for each action, filled from resetToDefaults when the
 * class loads; a null value means the action has no key. serialize and deserialize convert a
 * KeyStroke to and from "keyCode:modifiers" text, and displayString builds a readable label such
 * as "Ctrl+Right". Both maps are public, static and mutable, so any caller's changes are seen
 * everywhere.
 */
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.KeyStroke;

public class KeyBindings {

    // ── Action IDs ────────────────────────────────────────────────────────────
    public static final String HEAT_START            = "heatStart";
    public static final String HEAT_FINISH           = "heatFinish";
    public static final String HEAT_FINISH_OPEN_RESULTS = "heatFinishOpenResults";
    public static final String RECORD_TOGGLE         = "recordToggle";
    public static final String APPLY_CAMERA          = "applyCamera";
    public static final String ZOOM_IN               = "zoomIn";
    public static final String ZOOM_OUT              = "zoomOut";
    public static final String CLEAR_RESULTS         = "clearResults";
    public static final String EXPORT_RESULT         = "exportResult";
    public static final String SWITCH_TAB            = "switchTab";
    public static final String FRAME_RIGHT           = "frameRight";
    public static final String FRAME_LEFT            = "frameLeft";
    public static final String FRAME_RIGHT_FAST      = "frameRightFast";
    public static final String FRAME_LEFT_FAST       = "frameLeftFast";
    public static final String FRAME_RIGHT_SLOW      = "frameRightSlow";
    public static final String FRAME_LEFT_SLOW       = "frameLeftSlow";

    // ── Display labels ────────────────────────────────────────────────────────
    public static final LinkedHashMap<String, String> LABELS = new LinkedHashMap<>();
    static {
        // The insertion order here fixes the order in which labels iterate. It covers the same
        // sixteen IDs that resetToDefaults binds.
        LABELS.put(HEAT_START,            "Start Heat");
        LABELS.put(HEAT_FINISH,           "Finish Heat");
        LABELS.put(HEAT_FINISH_OPEN_RESULTS, "Finish Heat + Open in Results");
        LABELS.put(RECORD_TOGGLE,         "Record / Stop");
        LABELS.put(APPLY_CAMERA,          "Apply Camera");
        LABELS.put(ZOOM_IN,               "Zoom In");
        LABELS.put(ZOOM_OUT,              "Zoom Out");
        LABELS.put(CLEAR_RESULTS,         "Clear All Results");
        LABELS.put(EXPORT_RESULT,         "Export Result");
        LABELS.put(SWITCH_TAB,            "Switch Tab");
        LABELS.put(FRAME_RIGHT,           "Frame Right");
        LABELS.put(FRAME_LEFT,            "Frame Left");
        LABELS.put(FRAME_RIGHT_FAST,      "Frame Right (Fast)");
        LABELS.put(FRAME_LEFT_FAST,       "Frame Left (Fast)");
        LABELS.put(FRAME_RIGHT_SLOW,      "Frame Right (Slow)");
        LABELS.put(FRAME_LEFT_SLOW,       "Frame Left (Slow)");
    }

    // ── Live map: action ID → KeyStroke (null = unbound) ──────────────────────
    public static final Map<String, KeyStroke> bindings = new LinkedHashMap<>();

    static { resetToDefaults(); }

    // ── Defaults ──────────────────────────────────────────────────────────────
    public static void resetToDefaults() {
        // put replaces each existing entry, so calling this again undoes user changes for these
        // sixteen IDs. Entries under any other key stay untouched.
        bindings.put(HEAT_START,            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        bindings.put(HEAT_FINISH,           KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        bindings.put(HEAT_FINISH_OPEN_RESULTS, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
        bindings.put(RECORD_TOGGLE,         KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        // Storing null instead of leaving the key out keeps the action in the map, in its place,
        // as an unbound entry.
        bindings.put(APPLY_CAMERA,          null);
        bindings.put(ZOOM_IN,               KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        bindings.put(ZOOM_OUT,              KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        bindings.put(CLEAR_RESULTS,         null);
        bindings.put(EXPORT_RESULT,         null);
        bindings.put(SWITCH_TAB,            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        bindings.put(FRAME_RIGHT,           KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        bindings.put(FRAME_LEFT,            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        // The Ctrl and Shift variants are distinct KeySequences from the plain arrows because
        // their modifiers differ, so all three arrow actions can coexist.
        bindings.put(FRAME_RIGHT_FAST,      KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK));
        bindings.put(FRAME_LEFT_FAST,       KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,  InputEvent.CTRL_DOWN_MASK));
        bindings.put(FRAME_RIGHT_SLOW,      KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK));
        bindings.put(FRAME_LEFT_SLOW,       KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,  InputEvent.SHIFT_DOWN_MASK));
    }

    // ── Serialize / deserialize ───────────────────────────────────────────────
    // Format: "keyCode" or "keyCode:modifiers" or "" (unbound)
    // modifiers value is InputEvent modifiers (CTRL_DOWN_MASK = 128, etc.)

    public static String serialize(KeyStroke ks) {
        if (ks == null) return "";
        // The key code and modifiers are written as integers, so F5 with no modifier becomes
        // "116:0".
        return ks.getKeyCode() + ":" + ks.getModifiers();
    }

    public static KeyStroke deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            // The limit of 2 keeps everything after the first colon together. "116" yields one
            // part, with modifiers defaulting to 0, while "1:2:3" leaves "2:3" in parts[1], which
            // fails to parse.
            String[] parts = s.split(":", 2);
            int keyCode  = Integer.parseInt(parts[0]);
            int modifiers = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return KeyStroke.getKeyStroke(keyCode, modifiers);
        } catch (Exception e) {
            // Any malformed text falls back to null, so a bad stored value reads as unbound rather
            // than throwing.
            return null;
        }
    }

    // ── Display ───────────────────────────────────────────────────────────────
    public static String displayString(KeyStroke ks) {
        // Unbound actions show an em dash instead of an empty label.
        if (ks == null) return "—";
        StringBuilder sb = new StringBuilder();
        int mod = ks.getModifiers();
        // Prefixes always appear in the order Ctrl, Shift, Alt. The key name itself comes from
        // KeyEvent.getKeyText, so its wording follows the platform's locale.
        if ((mod & InputEvent.CTRL_DOWN_MASK)  != 0) sb.append("Ctrl+");
        if ((mod & InputEvent.SHIFT_DOWN_MASK) != 0) sb.append("Shift+");
        if ((mod & InputEvent.ALT_DOWN_MASK)   != 0) sb.append("Alt+");
        sb.append(KeyEvent.getKeyText(ks.getKeyCode()));
        return sb.toString();
    }
}
