/*
 * Loads a UTF-8 INI-style file once, in the constructor, into a flat map keyed "section.name",
 * which getValue then looks up. Lines are trimmed first. A bracketed line sets the current
 * section, and a line with '=' after its first character adds a pair. Any other line is skipped,
 * and pairs placed before any section get keys like ".name".
 */
package com.d2.tools.uoservice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class IniReader {
    private Map<String, String> values = new HashMap<String, String>();

    public IniReader(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int index = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (index > 0) {
                    // The split is at the first '=', so "a=b=c" stores "b=c" under "a", and a
                    // repeated key overwrites the earlier value.
                    values.put(section + "." + line.substring(0, index).trim(), line.substring(index + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    public String getValue(String section, String name) {
        return values.get(section + "." + name);
    }
}
