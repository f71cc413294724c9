package app.sdl.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Line editor for a config file whose lines read "key: name=value, name=value" (the separator is
 * given to the constructor). A line starting with "#" is commented out and its key keeps the "#".
 * Values may be quoted and may then hold commas. The file is read on every call and written back
 * only when a line changed.
 */
public class ConfigCommand {
    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }

    public boolean stopOnMatch = true;
    private final File file;
    private final String separator;

    public ConfigCommand(File file, String separator) {
        this.file = file;
        this.separator = separator;
    }

    public boolean matches(String line) {
        return false;
    }

    public String rewrite(String line) {
        return line;
    }

    // True once a line matches; with stopOnMatch false every line is still offered to matches.
    public boolean findFirst() throws IOException {
        boolean found = false;
        for (String line : readLines()) {
            if (matches(line)) {
                found = true;
                if (stopOnMatch) break;
            }
        }
        return found;
    }

    // Rewrites the first matching line, or every one when stopOnMatch is false.
    public void findAll() throws IOException {
        List<String> lines = readLines();
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (matches(line)) {
                String newLine = rewrite(line);
                if (!newLine.equals(line)) {
                    lines.set(i, newLine);
                    changed = true;
                }
                if (stopOnMatch) break;
            }
        }
        if (changed) writeLines(lines);
    }

    public String getKey(String line) {
        int pos = line.indexOf(separator);
        if (pos < 0) return null;
        return line.substring(0, pos).trim();
    }

    public String getAttr(String line, String name) {
        for (int[] item : items(line)) {
            if (name.equals(itemName(line, item))) return itemValue(line, item);
        }
        return null;
    }

    // Replaces the value of an existing option; a null value removes it.
    public String set(String line, String name, String value) {
        if (value == null) return remove(line, name);
        for (int[] item : items(line)) {
            if (name.equals(itemName(line, item))) {
                return line.substring(0, item[2]) + name + "=" + value + line.substring(item[3]);
            }
        }
        return line;
    }

    // Replaces the option, or adds it before the option named before, or at the end.
    public String insert(String line, String name, String value, String before) {
        if (name == null) return line;
        if (getAttr(line, name) != null || value == null) return set(line, name, value);
        int pos = line.indexOf(separator);
        if (pos < 0) return line;
        String option = name + "=" + value;
        if (before != null) {
            for (int[] item : items(line)) {
                if (before.equals(itemName(line, item))) {
                    return line.substring(0, item[2]) + option + ", " + line.substring(item[2]);
                }
            }
        }
        String head = line.replaceAll("\\s+$", "");
        if (head.length() == pos + separator.length() || head.endsWith(",")) return head + " " + option;
        return head + ", " + option;
    }

    public String remove(String line, String name) {
        List<int[]> items = items(line);
        for (int i = 0; i < items.size(); i++) {
            int[] item = items.get(i);
            if (!name.equals(itemName(line, item))) continue;
            if (i + 1 < items.size()) {
                // the option and the comma after it
                return line.substring(0, item[0]) + line.substring(items.get(i + 1)[0]);
            }
            if (i > 0) {
                // the last option and the comma before it
                return line.substring(0, item[0] - 1) + line.substring(item[1]);
            }
            return line.substring(0, item[0]) + line.substring(item[1]);
        }
        return line;
    }

    public String findSection(String name) throws IOException {
        List<String> lines = readLines();
        int index = sectionIndex(lines, name);
        return index < 0 ? null : lines.get(index);
    }

    // Replaces the values of section name, or adds it before the section keyed before, or at
    // the end.
    public void addConfigLine(String name, String values, String before) throws IOException {
        List<String> lines = readLines();
        String newLine = name + separator + (values.length() > 0 ? " " + values : "");
        int index = sectionIndex(lines, name);
        if (index >= 0) {
            String line = lines.get(index);
            newLine = line.substring(0, line.indexOf(separator) + separator.length()) + (values.length() > 0 ? " " + values : "");
            if (newLine.equals(line)) return;
            lines.set(index, newLine);
        } else {
            int beforeIndex = before == null ? -1 : sectionIndex(lines, before);
            if (beforeIndex >= 0) {
                lines.add(beforeIndex, newLine);
            } else {
                lines.add(newLine);
            }
        }
        writeLines(lines);
    }

    public void removeSection(String name) throws IOException {
        List<String> lines = readLines();
        int index = sectionIndex(lines, name);
        if (index < 0) return;
        lines.remove(index);
        writeLines(lines);
    }

    public void replaceSection(String name, String line) throws IOException {
        List<String> lines = readLines();
        int index = sectionIndex(lines, name);
        if (index < 0 || lines.get(index).equals(line)) return;
        lines.set(index, line);
        writeLines(lines);
    }

    public String getConfigValue(String section, String name) throws IOException, ConfigException {
        return getAttr(requireSection(section), name);
    }

    // A null value removes the option.
    public void setConfigValue(String section, String name, String value, String before) throws IOException, ConfigException {
        String line = requireSection(section);
        replaceSection(section, insert(line, name, value, before));
    }

    public void removeConfigValue(String section, String name) throws IOException {
        String line = findSection(section);
        if (line != null) replaceSection(section, remove(line, name));
    }

    public Map<String, String> getSectionMap(String section) throws IOException, ConfigException {
        String line = requireSection(section);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (int[] item : items(line)) {
            String name = itemName(line, item);
            if (name.length() > 0) map.put(name, itemValue(line, item));
        }
        return map;
    }

    // Sets each option of map in the section; a null value removes the option.
    public void applyMap(String section, Map<String, String> map) throws IOException, ConfigException {
        String line = requireSection(section);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            line = insert(line, entry.getKey(), entry.getValue(), null);
        }
        replaceSection(section, line);
    }

    private String requireSection(String section) throws IOException, ConfigException {
        String line = findSection(section);
        if (line == null) throw new ConfigException("No " + section + " section in " + file);
        return line;
    }

    private int sectionIndex(List<String> lines, String name) {
        for (int i = 0; i < lines.size(); i++) {
            if (name.equals(getKey(lines.get(i)))) return i;
        }
        return -1;
    }

    /**
     * The options of a line as {start, end, name start, value end} offsets: start..end is the
     * text between the commas (or the separator and the end of the line), name start is its first
     * non-blank character and value end follows its last one. Commas inside quotes do not split.
     */
    private List<int[]> items(String line) {
        List<int[]> items = new ArrayList<int[]>();
        int pos = line.indexOf(separator);
        if (pos < 0) return items;
        int start = pos + separator.length();
        boolean quoted = false;
        for (int i = start; i <= line.length(); i++) {
            if (i < line.length()) {
                char c = line.charAt(i);
                if (c == '"') quoted = !quoted;
                if (c != ',' || quoted) continue;
            }
            int from = start;
            int to = i;
            while (from < to && Character.isWhitespace(line.charAt(from))) from++;
            while (to > from && Character.isWhitespace(line.charAt(to - 1))) to--;
            items.add(new int[] {start, i, from, to});
            start = i + 1;
        }
        return items;
    }

    private String itemName(String line, int[] item) {
        String text = line.substring(item[2], item[3]);
        int eq = text.indexOf('=');
        return eq < 0 ? text : text.substring(0, eq).trim();
    }

    private String itemValue(String line, int[] item) {
        String text = line.substring(item[2], item[3]);
        int eq = text.indexOf('=');
        return eq < 0 ? "" : text.substring(eq + 1).trim();
    }

    private List<String> readLines() throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private void writeLines(List<String> lines) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
        } finally {
            writer.close();
        }
    }
}
