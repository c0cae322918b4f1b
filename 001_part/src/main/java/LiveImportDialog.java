/*
 * Runs a two-step modal import for an event timetable. The first dialog takes an event URL or a
 * numeric ID, fetches the timetable on a virtual thread and parses the returned HTML fragment into
 * RaceEntry records in page order. The second dialog filters those races by distance and can merge
 * adjacent races that share a start time, rebuilding a text preview on every checkbox change. On
 * import, lane numbers are fetched only for races in merged groups. applyRules then overwrites
 * GlobalSettings.heatSequenceRules and heatExportRules, and the caller's callback runs on the
 * Swing event thread.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Modal dialog that imports a Live timetable and configures Auto Heat rules. */
public class LiveImportDialog {

    /**
     * Captures the digit run right after "/podujatie/", so ".../podujatie/7215-name/" yields
     * "7215"; only the first match is used.
     */
    private static final Pattern EVENT_ID = Pattern.compile("/podujatie/(\\d+)");
    /**
     * Captures the scheme and host including the slash after the host, so "public-api/" can be
     * appended directly; a host with no following slash does not match.
     */
    private static final Pattern BASE_URL  = Pattern.compile("(https?://[^/]+/)");

    /**
     * The callback runs only after rules have been written; it is not run if the user cancels or
     * no import completes.
     */
    public static void show(Component parent, Runnable onRulesImported) {
        showUrlStep(parent, onRulesImported);
    }

    // ── Step 1: URL input ─────────────────────────────────────────────────────

    private static void showUrlStep(Component parent, Runnable onRulesImported) {
        var urlField    = new JTextField(44);
        urlField.setToolTipText("e.g. https://live.canoeing.sk/podujatie/7215-trencianska-regata-2026/");
        var statusLabel = new JLabel(" ");

        var fields = new JPanel(new GridBagLayout());
        var gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill   = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridx = 0; gbc.gridy = 0;
        fields.add(new JLabel("Paste the event URL or bare event ID:"), gbc);
        gbc.gridy = 1; fields.add(urlField, gbc);
        gbc.gridy = 2; fields.add(statusLabel, gbc);

        var fetchBtn  = new JButton("Fetch");
        var cancelBtn = new JButton("Cancel");

        var dialog = new JDialog(SwingUtilities.getWindowAncestor(parent),
                "Import from Live", Dialog.ModalityType.APPLICATION_MODAL);

        // The ID is checked before any network work; the API base needs no check because
        // extractApiUrl always returns a value.
        fetchBtn.addActionListener(e -> {
            String raw      = urlField.getText().trim();
            String eventId  = extractEventId(raw);
            String apiUrl   = extractApiUrl(raw);
            if (eventId == null) {
                setStatus(statusLabel, "Could not find an event ID in the given text.", true);
                return;
            }
            // Disabling the inputs stops a second fetch from starting while one is in flight; they
            // are re-enabled only on failure, since success disposes the dialog.
            fetchBtn.setEnabled(false);
            urlField.setEnabled(false);
            setStatus(statusLabel, "Fetching timetable for event " + eventId + " …", false);

            // The network call runs off the event thread, and every Swing update from it goes back
            // through invokeLater.
            Thread.ofVirtual().start(() -> {
                try {
                    List<RaceEntry> races = fetchTimetable(apiUrl, eventId);
                    SwingUtilities.invokeLater(() -> {
                        dialog.dispose();
                        showOptionsStep(parent, apiUrl, eventId, races, onRulesImported);
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        fetchBtn.setEnabled(true);
                        urlField.setEnabled(true);
                        setStatus(statusLabel, "Error: " + ex.getMessage(), true);
                        AppLogger.warn("LiveImportDialog: fetch failed — " + ex.getMessage());
                    });
                }
            });
        });

        cancelBtn.addActionListener(e -> dialog.dispose());
        // Pressing Enter in the field runs the same handler as the Fetch button.
        urlField.addActionListener(e -> fetchBtn.doClick());

        var btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(cancelBtn); btns.add(fetchBtn);

        var content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(fields, BorderLayout.CENTER);
        content.add(btns,   BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(parent));
        // The dialog is application-modal, so this call blocks until dispose; on success step 2 is
        // opened from invokeLater after this dialog is disposed.
        dialog.setVisible(true);
    }

    // ── Step 2: options ───────────────────────────────────────────────────────

    private static void showOptionsStep(
            Component parent, String apiUrl, String eventId, List<RaceEntry> races, Runnable onRulesImported) {

        // Collect unique distances
        var allDistances = new LinkedHashSet<String>();
        // Insertion order keeps distances in order of first appearance and drops duplicates, so
        // each distance gets exactly one checkbox, and every checkbox starts checked.
        for (var r : races) allDistances.add(r.distance);

        var distChecks = new LinkedHashMap<String, JCheckBox>();
        for (String d : allDistances) distChecks.put(d, new JCheckBox(d, true));

        var skipOthers = new JCheckBox("Skip heats with non-selected distances", true);
        var mergeSameTime = new JCheckBox("Merge heats with identical scheduled time  (ID1_ID2)", false);

        // Preview
        var preview = new JTextArea(12, 54);
        var countLabel = new JLabel();
        preview.setEditable(false);
        preview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));

        // Uses the same buildGroups call as the Import button, so the preview matches what would
        // be imported for the current checkbox states.
        Runnable updatePreview = () -> {
            Set<String> sel = selectedDistances(distChecks);
            List<List<RaceEntry>> groups = buildGroups(races, sel, skipOthers.isSelected(), mergeSameTime.isSelected());
            preview.setText(formatPreview(groups));
            preview.setCaretPosition(0);
            // For example, 1 group gives "1 heat will be imported" and 3 groups give "3 heats will
            // be imported".
            countLabel.setText(groups.size() + " heat" + (groups.size() == 1 ? "" : "s") + " will be imported");
        };

        // Wire listeners
        distChecks.values().forEach(cb -> cb.addActionListener(e -> updatePreview.run()));
        skipOthers.addActionListener(e -> updatePreview.run());
        mergeSameTime.addActionListener(e -> updatePreview.run());

        // Layout
        var distPanel = new JPanel();
        distPanel.setLayout(new BoxLayout(distPanel, BoxLayout.Y_AXIS));
        distPanel.setBorder(BorderFactory.createTitledBorder("Distances"));
        distChecks.values().forEach(cb -> { cb.setAlignmentX(Component.LEFT_ALIGNMENT); distPanel.add(cb); });

        var optPanel = new JPanel();
        optPanel.setLayout(new BoxLayout(optPanel, BoxLayout.Y_AXIS));
        optPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        skipOthers.setAlignmentX(Component.LEFT_ALIGNMENT);
        mergeSameTime.setAlignmentX(Component.LEFT_ALIGNMENT);
        optPanel.add(skipOthers);
        optPanel.add(Box.createVerticalStrut(4));
        optPanel.add(mergeSameTime);

        var topPanel = new JPanel(new BorderLayout(8, 0));
        topPanel.add(distPanel, BorderLayout.WEST);
        topPanel.add(optPanel,  BorderLayout.CENTER);

        var previewPanel = new JPanel(new BorderLayout(0, 4));
        previewPanel.setBorder(BorderFactory.createTitledBorder("Run order preview"));
        previewPanel.add(new JScrollPane(preview), BorderLayout.CENTER);
        previewPanel.add(countLabel, BorderLayout.SOUTH);

        var importBtn  = new JButton("Import");
        var cancelBtn  = new JButton("Cancel");
        var importStatus = new JLabel(" ");

        var dialog = new JDialog(SwingUtilities.getWindowAncestor(parent),
                "Import from Live — Options", Dialog.ModalityType.APPLICATION_MODAL);

        // Groups are recomputed here from the live checkbox states rather than taken from the
        // preview.
        importBtn.addActionListener(e -> {
            Set<String> sel = selectedDistances(distChecks);
            List<List<RaceEntry>> groups = buildGroups(races, sel, skipOthers.isSelected(), mergeSameTime.isSelected());
            if (groups.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "No heats match the selected filters.",
                        "Nothing to import", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Only groups of two or more races need lane data; singletons are exported with "*".
            var mergedGroups = groups.stream().filter(g -> g.size() > 1).collect(Collectors.toList());

            int confirm = JOptionPane.showConfirmDialog(dialog,
                    "This will replace the current Auto Heat rules and set per-heat export labels\n" +
                    "for " + groups.size() + " heat" + (groups.size() == 1 ? "" : "s") +
                    (mergedGroups.isEmpty() ? "" : " (" + mergedGroups.size() + " merged — lanes will be fetched)") + ".\n\nContinue?",
                    "Confirm Import",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the prompt, leaves the settings
            // unchanged.
            if (confirm != JOptionPane.YES_OPTION) return;

            // The buttons stay disabled until the dialog is disposed, so the import cannot start
            // twice while lanes are being fetched.
            importBtn.setEnabled(false);
            cancelBtn.setEnabled(false);

            // With no merged groups there is nothing to fetch, so the rules are applied directly
            // on the event thread.
            if (mergedGroups.isEmpty()) {
                applyRules(groups, Map.of());
                dialog.dispose();
                onRulesImported.run();
                return;
            }

            // Fetch lane assignments per individual heat within merged groups
            setStatus(importStatus, "Fetching lane assignments for " + mergedGroups.size() + " merged group(s)…", false);

            Thread.ofVirtual().start(() -> {
                // Keyed by raceNo exactly as parsed (leading zeros included), which is the same
                // key applyRules looks up.
                var laneMaps = new LinkedHashMap<String, List<Integer>>();
                for (var group : mergedGroups) {
                    for (var race : group) {
                        // A failure for one race is logged and skipped; that race then has no
                        // entry, so applyRules leaves it out of its group's export rule, or uses
                        // "*" for the group if no race in it has lanes.
                        try {
                            List<Integer> lanes = fetchLaneNumbers(apiUrl, eventId, race.rid);
                            laneMaps.put(race.raceNo, lanes);
                            AppLogger.info("LiveImportDialog: race " + race.raceNo +
                                    " (rid=" + race.rid + ") lanes=" + lanes);
                        } catch (Exception ex) {
                            AppLogger.warn("LiveImportDialog: could not fetch lanes for " +
                                    race.raceNo + " — " + ex.getMessage());
                        }
                    }
                }
                // The map is filled only on the worker thread and handed to the event thread after
                // the loop ends.
                SwingUtilities.invokeLater(() -> {
                    applyRules(groups, laneMaps);
                    dialog.dispose();
                    onRulesImported.run();
                });
            });
        });
        cancelBtn.addActionListener(e -> dialog.dispose());

        var btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(importStatus); btns.add(cancelBtn); btns.add(importBtn);

        var content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(topPanel,     BorderLayout.NORTH);
        content.add(previewPanel, BorderLayout.CENTER);
        content.add(btns,         BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setMinimumSize(new Dimension(580, 480));
        dialog.pack();
        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(parent));
        // The preview is filled before setVisible because that call blocks until this modal dialog
        // closes.
        updatePreview.run();
        dialog.setVisible(true);
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private static String extractEventId(String input) {
        // The URL form is tried first; otherwise the whole trimmed input must be digits, such as
        // "7215". Anything else, including empty input, returns null.
        Matcher m = EVENT_ID.matcher(input);
        if (m.find()) return m.group(1);
        if (input.matches("\\d+")) return input;
        return null;
    }

    private static String extractApiUrl(String input) {
        Matcher m = BASE_URL.matcher(input);
        return m.find() ? m.group(1) + "public-api/" : "https://live.canoeing.sk/public-api/";
    }

    /**
     * One client is shared by all requests with a 10 s connect timeout; postAndGetHtml adds a 15 s
     * timeout per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    private static List<RaceEntry> fetchTimetable(String apiUrl, String eventId) throws Exception {
        // The event ID is embedded in the data key; for example, event 7215 gives
        // "data=cmp-7215-timetable-0-x&t=180000".
        String body = "data=cmp-" + eventId + "-timetable-0-x&t=180000";
        String html = postAndGetHtml(apiUrl, body);
        List<RaceEntry> races = parseRaces(html);
        // An empty parse counts as failure, so step 2 never opens with no races.
        if (races.isEmpty())
            throw new Exception("No race entries found — is this a valid event URL?");
        AppLogger.info("LiveImportDialog: fetched " + races.size() + " races for event " + eventId
                + " via " + apiUrl);
        return races;
    }

    /**
     * Fetches lane assignments for a single race by its internal {@code rid}.
     * Returns a sorted list of lane numbers found in the race detail HTML.
     */
    private static List<Integer> fetchLaneNumbers(String apiUrl, String eventId, int rid) throws Exception {
        // For example, event 7215 and rid 42 give
        // "id=7215&data=cmp-7215-race&rid=42&pid=0&team=x".
        String body = "id=" + eventId +
                      "&data=cmp-" + eventId + "-race&rid=" + rid + "&pid=0&team=x";
        String html = postAndGetHtml(apiUrl, body);
        // Primary: lane numbers in title attributes of the form  title="[3]"
        var lanes = new ArrayList<Integer>();
        var m = Pattern.compile("<span title=\"\\[(\\d+)]\"").matcher(html);
        while (m.find()) lanes.add(Integer.parseInt(m.group(1)));
        // The fallback pattern runs only when the primary one found nothing. Lanes are sorted
        // ascending with duplicates kept, so spans [5],[1],[3] give [1, 3, 5]; the result may be
        // empty.
        if (!lanes.isEmpty()) { Collections.sort(lanes); return lanes; }

        // Fallback: boat-number display elements  class="boatnr..."  → <span ...>N</span>
        m = Pattern.compile("class=\"boatnr[^\"]*\"[^>]*>\\s*<span[^>]*>(\\d+)</span>").matcher(html);
        while (m.find()) lanes.add(Integer.parseInt(m.group(1)));
        Collections.sort(lanes);
        return lanes;
    }

    /** Posts the given form body to the API and returns the "html" field from the JSON response. */
    private static String postAndGetHtml(String apiUrl, String body) throws Exception {
        // The body is sent exactly as given, with no form encoding applied.
        var req = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(15))
                .build();
        var resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Only status 200 is accepted. The default HttpClient does not follow redirects, so a 3xx
        // status also raises an error.
        if (resp.statusCode() != 200)
            throw new Exception("Server returned HTTP " + resp.statusCode());
        JsonNode root = new ObjectMapper().readTree(resp.body());
        // path() yields a missing node for an absent field and asText() gives "" for it, so a
        // missing "response" counts as an error and a missing "html" returns an empty string.
        if (!"ok".equals(root.path("response").asText()))
            throw new Exception("API returned an error response");
        return root.path("html").asText();
    }

    // ── HTML parsing ──────────────────────────────────────────────────────────

    private static final Pattern RACE_TT_ID  = Pattern.compile("id=\"race_tt_(\\d+)\"");
    /**
     * Lazily captures up to the first "</span></div>" after the class marker; DOTALL lets the
     * capture span line breaks.
     */
    private static final Pattern MOBILE_SPAN = Pattern.compile("d-md-none\">(.*?)</span></div>", Pattern.DOTALL);
    /**
     * Captures the text after the "col-7" class attribute up to a closing strong tag or an opening
     * span. The lazy group plus the \s* on both sides trims surrounding whitespace.
     */
    private static final Pattern CAT_FIELD   = Pattern.compile("col-7\">\\s*([^<]+?)\\s*(?:</strong>|<span)", Pattern.DOTALL);
    private static final Pattern TIME_FIELD  = Pattern.compile("<strong>(\\d{2}:\\d{2})</strong>");
    /**
     * Captures the text after the first br tag that has no slash before its closing "/>", up to
     * the next tag.
     */
    private static final Pattern DAY_FIELD   = Pattern.compile("<br[^/]*/>([^<]+)");
    private static final Pattern STRIP_TAGS  = Pattern.compile("<[^>]+>");

    private static List<RaceEntry> parseRaces(String html) {
        var result = new ArrayList<RaceEntry>();
        var m      = RACE_TT_ID.matcher(html);

        // Collect positions of each race_tt_ occurrence
        var positions = new ArrayList<int[]>();     // {sequentialOrder, startOffset, rid}
        // The order is 1-based and counts every id match, including chunks parseChunk later drops,
        // so the kept races can have gaps in their order.
        int seqOrder  = 1;
        while (m.find()) {
            int rid = Integer.parseInt(m.group(1));
            positions.add(new int[]{seqOrder++, m.start(), rid});
        }

        for (int i = 0; i < positions.size(); i++) {
            int start = positions.get(i)[1];
            // Each race's chunk runs from its id attribute to the next race's id attribute, or to
            // the end of the HTML for the last race.
            int end   = (i + 1 < positions.size()) ? positions.get(i + 1)[1] : html.length();
            int order = positions.get(i)[0];
            int rid   = positions.get(i)[2];
            var entry = parseChunk(order, rid, html.substring(start, end));
            if (entry != null) result.add(entry);
        }
        return result;
    }

    private static RaceEntry parseChunk(int order, int rid, String chunk) {
        String raceNo  = "";
        String distance = "";
        String heatType = "";

        // MOBILE_SPAN text: "raceNo, distance, heatType"
        var mSpan = MOBILE_SPAN.matcher(chunk);
        if (mSpan.find()) {
            // Tags inside the span are removed before splitting on commas; for example, "012, 500,
            // Final" gives raceNo "012", distance "500" and heatType "Final". Parts after the
            // third are ignored.
            String text = STRIP_TAGS.matcher(mSpan.group(1)).replaceAll("").trim();
            var parts = text.split(",");
            if (parts.length >= 1) raceNo  = parts[0].trim();
            if (parts.length >= 2) distance = parts[1].trim();
            if (parts.length >= 3) heatType = parts[2].trim();
        }
        if (raceNo.isEmpty()) return null;   // can't insert without a race number

        var mCat   = CAT_FIELD.matcher(chunk);
        // Fields not found become empty strings rather than null, which buildGroups relies on when
        // it calls time.isEmpty().
        String category = mCat.find() ? mCat.group(1).trim() : "";

        var mTime  = TIME_FIELD.matcher(chunk);
        String time = mTime.find() ? mTime.group(1) : "";

        var mDay   = DAY_FIELD.matcher(chunk);
        String day  = mDay.find() ? mDay.group(1).trim() : "";

        return new RaceEntry(order, rid, raceNo, distance, category, heatType, time, day);
    }

    // ── Grouping ──────────────────────────────────────────────────────────────

    private static Set<String> selectedDistances(Map<String, JCheckBox> checks) {
        // Returns the checked distances in checkbox order.
        var sel = new LinkedHashSet<String>();
        checks.forEach((d, cb) -> { if (cb.isSelected()) sel.add(d); });
        return sel;
    }

    private static List<List<RaceEntry>> buildGroups(
            List<RaceEntry> races, Set<String> selectedDists, boolean skipOthers, boolean mergeSameTime) {

        // Filter
        List<RaceEntry> filtered = skipOthers
                ? races.stream().filter(r -> selectedDists.contains(r.distance)).collect(Collectors.toList())
                : new ArrayList<>(races);

        // Group
        var groups = new ArrayList<List<RaceEntry>>();
        // Merging joins only adjacent races in the filtered list whose times are equal and
        // non-empty. For example, times 09:00, 09:00, 09:10, 09:00 give groups of 2, 1 and 1, and
        // a race with an empty time always forms its own group.
        if (mergeSameTime) {
            int i = 0;
            while (i < filtered.size()) {
                var cur = filtered.get(i);
                var g   = new ArrayList<RaceEntry>();
                g.add(cur);
                while (i + 1 < filtered.size()
                        && !filtered.get(i + 1).time.isEmpty()
                        && filtered.get(i + 1).time.equals(cur.time)) {
                    g.add(filtered.get(++i));
                }
                groups.add(g);
                i++;
            }
        } else {
            // Each race becomes an immutable one-element group.
            for (var r : filtered) groups.add(Collections.singletonList(r));
        }
        return groups;
    }

    /** Strip leading zeros from a heat number. */
    private static String heatId(String raceNo) {
        // For example, "012" gives "12"; a value that does not parse as an integer, such as "12a",
        // is returned unchanged.
        try { return String.valueOf(Integer.parseInt(raceNo)); }
        catch (NumberFormatException e) { return raceNo; }
    }

    private static String groupHeatId(List<RaceEntry> group) {
        // For example, races "007" and "008" give "7_8".
        return group.stream().map(r -> heatId(r.raceNo)).collect(Collectors.joining("_"));
    }

    // ── Preview ───────────────────────────────────────────────────────────────

    private static String formatPreview(List<List<RaceEntry>> groups) {
        if (groups.isEmpty()) return "(no heats match the selected filters)";
        var sb = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) sb.append('\n');
            var g  = groups.get(i);
            String id = groupHeatId(g);
            if (g.size() == 1) {
                var r = g.get(0);
                // Column widths are minimums only, so longer values are not cut off and push the
                // later columns right.
                sb.append(String.format("%-10s  %-6s  %-30s  %-6s  %s %s",
                        id, r.distance, r.category, r.heatType, r.time, r.day));
            } else {
                // The header takes the time and day from the first race; the other races share
                // that time by construction, though the day is not compared.
                sb.append(String.format("%-10s  (merged @ %s %s \u2014 lanes fetched on import)",
                        id, g.get(0).time, g.get(0).day));
                for (var r : g)
                    sb.append(String.format("\n%12s  %-6s  %-30s  %s", "", r.distance, r.category, r.heatType));
            }
        }
        return sb.toString();
    }

    // ── Apply rules ───────────────────────────────────────────────────────────

    private static void applyRules(List<List<RaceEntry>> groups,
                                   Map<String, List<Integer>> laneMaps) {
        // Sequence rules — for every transition that is not simply a singleton followed by the next heat number.
        Map<String, String> seqRules = new LinkedHashMap<>();
        // Each group gets a rule pointing to the next group's ID, except when both are singletons
        // with consecutive numbers. For example, 5 then 6 gets no rule, 6 then 9 gets "6" → "9",
        // and "3_4" then 5 gets "3_4" → "5"; the last group never gets a rule.
        for (int i = 0; i + 1 < groups.size(); i++) {
            if (!isConsecutiveSingletons(groups.get(i), groups.get(i + 1)))
                seqRules.put(groupHeatId(groups.get(i)), groupHeatId(groups.get(i + 1)));
        }

        // Export rules — per-heat lane labeling for multi-heat groups; plain "*" for singletons.
        Map<String, String> expRules = new LinkedHashMap<>();
        for (var group : groups) {
            String id = groupHeatId(group);
            String exp;
            if (group.size() == 1) {
                // A singleton always gets a wildcard, such as "12: *".
                exp = heatId(group.get(0).raceNo) + ": *";
            } else {
                // One line per race that has lanes; for example, race 7 with lanes [1,2,3] and
                // race 8 with lanes [4,5] give "7: 1,2,3\n8: 4,5". If no race in the group has
                // lanes, the rule is "7_8: *".
                String lines = group.stream()
                        .filter(r -> !laneMaps.getOrDefault(r.raceNo, List.of()).isEmpty())
                        .map(r -> heatId(r.raceNo) + ": " +
                                  laneMaps.get(r.raceNo).stream().map(String::valueOf)
                                          .collect(Collectors.joining(",")))
                        .collect(Collectors.joining("\n"));
                exp = lines.isEmpty() ? id + ": *" : lines;
            }
            // If two groups have the same ID, the later value replaces the earlier one while
            // keeping the first insertion position.
            expRules.put(id, exp);
        }

        // Both maps are replaced outright rather than merged, as the confirmation prompt warns.
        GlobalSettings.heatSequenceRules = seqRules;
        GlobalSettings.heatExportRules   = expRules;
        AppLogger.info("LiveImportDialog: applied " + seqRules.size() + " sequence rules, "
                + expRules.size() + " export rules");
    }

    /** True when both groups are singletons and src is exactly one behind dst. */
    private static boolean isConsecutiveSingletons(List<RaceEntry> a, List<RaceEntry> b) {
        // Race numbers that are not integers never count as consecutive, so such transitions
        // always get an explicit rule.
        if (a.size() != 1 || b.size() != 1) return false;
        try { return Integer.parseInt(b.get(0).raceNo) == Integer.parseInt(a.get(0).raceNo) + 1; }
        catch (NumberFormatException e) { return false; }
    }

    private static String sanitize(String s) {
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed. Other characters become hyphens, runs of hyphens collapse and edge hyphens
        // are trimmed; for example, "Čas 1 / A" becomes "Cas-1---A" and then "Cas-1-A".
        var norm = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}", "");
        return norm.replaceAll("[^A-Za-z0-9]", "-").replaceAll("-+", "-").replaceAll("^-|-$", "");
    }

    // ── Misc ──────────────────────────────────────────────────────────────────

    private static void setStatus(JLabel label, String text, boolean error) {
        label.setText(text);
        if (error) {
            // Not every look-and-feel defines Label.errorForeground, so red is the fallback.
            var c = UIManager.getColor("Label.errorForeground");
            label.setForeground(c != null ? c : Color.RED);
        } else {
            // Resetting the color keeps a previous error's color from carrying over to a normal
            // status message.
            label.setForeground(UIManager.getColor("Label.foreground"));
        }
    }

    /**
     * One timetable row: rid is the id from the race_tt_ attribute that fetchLaneNumbers sends,
     * raceNo is the displayed number as text, and order is the 1-based position among the id
     * matches.
     */
    record RaceEntry(int order, int rid, String raceNo, String distance,
                     String category, String heatType, String time, String day) {}
}
