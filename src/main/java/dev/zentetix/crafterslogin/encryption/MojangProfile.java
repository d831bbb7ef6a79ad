/*
 * Turns a profile JSON response into a UUID, a username and a list of property triples by scanning
 * the text for keys instead of using a JSON parser. parseFromJson reads the "id" and "name" string
 * values and converts the 32-character id into a dashed UUID through insertDashes. It then walks
 * the "properties" array one brace-delimited object at a time, reading each field with
 * extractJsonString. A missing id or name, or any exception raised while parsing, makes the result
 * null.
 */
package dev.zentetix.crafterslogin.encryption;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Mojang profile data (UUID, username, skin properties)
 */
public class MojangProfile {
    public final UUID uuid;
    public final String name;
    /**
     * The signature slot is null when a property object has no "signature" key.
     */
    public final List<String[]> properties; // [name, value, signature]
    
    public MojangProfile(UUID uuid, String name, List<String[]> properties) {
        this.uuid = uuid;
        this.name = name;
        // A null list is replaced with an empty one, so callers can iterate properties without a
        // null check.
        this.properties = properties != null ? properties : new ArrayList<>();
    }
    
    /**
     * Parse profile from minimal JSON response
     */
    public static MojangProfile parseFromJson(String json) {
        try {
            int idIdx = json.indexOf("\"id\":");
            if (idIdx == -1) return null;
            
            // The offset 5 is the length of "id": and skips past the key to the value's opening
            // quote, and the +1 steps past that quote; if no quote is found, indexOf gives -1,
            // idStart becomes 0, and the check below rejects it.
            int idStart = json.indexOf('"', idIdx + 5) + 1;
            int idEnd = json.indexOf('"', idStart);
            if (idStart <= 0 || idEnd <= idStart) return null;
            
            String rawId = json.substring(idStart, idEnd);
            // This throws when the id is not exactly 32 characters, and the catch below turns that
            // into a null result.
            UUID uuid = insertDashes(rawId);
            
            int nameIdx = json.indexOf("\"name\":");
            if (nameIdx == -1) return null;
            
            // The offset 7 is the length of "name": and works the same way as the id lookup above.
            int nameStart = json.indexOf('"', nameIdx + 7) + 1;
            int nameEnd = json.indexOf('"', nameStart);
            if (nameStart <= 0 || nameEnd <= nameStart) return null;
            
            String name = json.substring(nameStart, nameEnd);
            
            List<String[]> properties = new ArrayList<>();
            int propsIdx = json.indexOf("\"properties\":");
            if (propsIdx != -1) {
                int arrStart = json.indexOf('[', propsIdx);
                // The array is taken to end at the last ']' anywhere in the response.
                int arrEnd = json.lastIndexOf(']');
                if (arrStart != -1 && arrEnd > arrStart) {
                    String propsJson = json.substring(arrStart + 1, arrEnd);
                    
                    int pos = 0;
                    while (pos < propsJson.length()) {
                        int objStart = propsJson.indexOf('{', pos);
                        if (objStart == -1) break;
                        // Each object is taken to run from '{' to the next '}', so a property
                        // object is read as flat text.
                        int objEnd = propsJson.indexOf('}', objStart);
                        if (objEnd == -1) break;
                        
                        String obj = propsJson.substring(objStart + 1, objEnd);
                        // Moving past the closing brace guarantees the loop always advances and
                        // terminates.
                        pos = objEnd + 1;
                        
                        String propName = extractJsonString(obj, "name");
                        String propValue = extractJsonString(obj, "value");
                        String propSig = extractJsonString(obj, "signature");
                        
                        // Objects lacking a name or a value are dropped, while a missing signature
                        // is allowed.
                        if (propName != null && propValue != null) {
                            properties.add(new String[]{propName, propValue, propSig});
                        }
                    }
                }
            }
            
            return new MojangProfile(uuid, name, properties);
        } catch (Exception e) {
            // Index errors, a bad UUID length and a malformed UUID all end up here as null.
            return null;
        }
    }
    
    /**
     * Insert dashes into UUID string
     */
    private static UUID insertDashes(String raw) {
        if (raw.length() != 32) {
            throw new IllegalArgumentException("Bad UUID: " + raw);
        }
        // The 32 hex digits are split into groups of 8-4-4-4-12, which is the layout
        // UUID.fromString accepts.
        String dashed = raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" +
                        raw.substring(12, 16) + "-" + raw.substring(16, 20) + "-" +
                        raw.substring(20);
        return UUID.fromString(dashed);
    }
    
    /**
     * Finds "key": in obj, skips to the next double quote and copies characters until an unescaped
     * quote; a backslash copies the following character literally, so \" yields a quote. Returns
     * null when the key or the opening quote is absent, and the offset key.length()+3 skips the
     * key's two quotes and the colon.
     */
    private static String extractJsonString(String obj, String key) {
        int kIdx = obj.indexOf("\"" + key + "\":");
        if (kIdx == -1) return null;
        int vStart = obj.indexOf('"', kIdx + key.length() + 3);
        if (vStart == -1) return null;
        vStart++;
        StringBuilder sb = new StringBuilder();
        while (vStart < obj.length()) {
            char c = obj.charAt(vStart++);
            if (c == '\\' && vStart < obj.length()) {
                sb.append(obj.charAt(vStart++));
            } else if (c == '"') {
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
