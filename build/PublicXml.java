/*
 * Writes RES/values/public.xml so that aapt gives each resource the number the hand-written R.java
 * gives it. First it reads R.java into a map from each nested class name to its int fields. Then
 * it walks RES and collects "type/name" keys from values tags, from file names in the other
 * folders, and from @+id/ uses in any XML. Each key that R.java also declares becomes one public
 * entry. Keys with no matching field are dropped.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes RES/values/public.xml, pinning every resource that RES defines to the number
 * that the hand-written R.java gives it, so that aapt's table matches the R.java that is compiled.
 * Usage: java build/PublicXml.java R.java RES
 */
public class PublicXml {
    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Integer>> rIds = new HashMap<>();
        String rText = Files.readString(Paths.get(args[0]));
        // Matches class bodies indented four spaces, up to the first closing brace at that same
        // indent. Only decimal field values such as "int app_name = 2131034112;" are picked up.
        Matcher cls = Pattern.compile("\\n    [\\w ]*class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(rText);
        while (cls.find()) {
            Map<String, Integer> ids = new HashMap<>();
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(cls.group(2));
            while (f.find()) ids.put(f.group(1), Integer.parseInt(f.group(2)));
            rIds.put(cls.group(1), ids);
        }
        Path res = Paths.get(args[1]);
        // LinkedHashSet keeps the order in which keys are first seen and drops repeats, so a
        // string defined in both values and values-fr is emitted once.
        Set<String> found = new LinkedHashSet<>();
        Pattern valueTag = Pattern.compile("<(string|color|dimen|style|string-array|integer-array|array|integer|bool|attr|drawable|plurals|item)\\b([^>]*)>");
        Pattern name = Pattern.compile("\\bname=\"([^\"]+)\"");
        Pattern type = Pattern.compile("\\btype=\"([^\"]+)\"");
        Pattern newId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // The resource type is the folder name before its first dash, so drawable-hdpi
                // counts as drawable.
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String file = p.getFileName().toString();
                // Non-XML files get empty text, so they add only their file-name key and no ids.
                String text = file.endsWith(".xml") ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
                if (dir.equals("values")) {
                    // Skipped so that the file being rewritten never feeds its own old entries
                    // back in.
                    if (file.equals("public.xml")) continue;
                    Matcher m = valueTag.matcher(text);
                    while (m.find()) {
                        Matcher n = name.matcher(m.group(2));
                        // Tags without a name are skipped, and so are names in the android:
                        // namespace.
                        if (!n.find() || n.group(1).startsWith("android:")) continue;
                        String t = m.group(1);
                        // string-array, integer-array and array all fall into the single array
                        // class that R uses.
                        if (t.endsWith("array")) t = "array";
                        if (t.equals("item")) {
                            Matcher ty = type.matcher(m.group(2));
                            // An item with no type attribute yields no key.
                            if (!ty.find()) continue;
                            t = ty.group(1);
                        }
                        found.add(t + "/" + n.group(1));
                    }
                } else {
                    // The key is the file name up to its first dot, so layout/main.xml gives
                    // layout/main.
                    found.add(dir + "/" + file.substring(0, file.indexOf('.')));
                }
                Matcher m = newId.matcher(text);
                while (m.find()) found.add("id/" + m.group(1));
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String key : found) {
            // Splits a key at its first slash, so "style/Theme.App" gives t = style and n =
            // Theme.App.
            String t = key.substring(0, key.indexOf('/')), n = key.substring(t.length() + 1);
            // A type with no R class gets an empty map. Dots become underscores as in R field
            // names, so Theme.App is looked up as Theme_App.
            Integer id = rIds.getOrDefault(t, Map.of()).get(n.replace('.', '_'));
            if (id == null) continue;
            // An id must also be declared as an item before it can be made public.
            if (t.equals("id")) out.append("    <item type=\"id\" name=\"").append(n).append("\"/>\n");
            // Writes the id as eight hex digits, e.g. 2131034112 becomes 0x7f050000.
            out.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t, n, id));
        }
        // Overwrites any earlier public.xml in RES/values.
        Files.writeString(res.resolve("values/public.xml"), out.append("</resources>\n"));
    }
}
