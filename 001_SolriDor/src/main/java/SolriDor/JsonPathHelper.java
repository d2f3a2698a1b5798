package SolriDor;

/** JSON paths in the "/json/a/b" form of the repeated-element scan. */
public class JsonPathHelper {
    /** The path segment of an array that is itself an element of an array. */
    public static final String CHILD_ELEMENT = "_child";

    /** "$.a.b", "$.[a.b].c" and "/json/a/b" become "/json/a/b" and "/json/a.b/c"; other text is kept. */
    public static String normalize(String path) {
        String p = path.trim();
        if (!p.startsWith("$"))
            return p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
        StringBuilder out = new StringBuilder("/json");
        int i = 1;
        while (i < p.length()) {
            char c = p.charAt(i);
            if (c == '.') {
                i++;
            } else if (c == '[') {
                int end = p.indexOf(']', i);
                end = end < 0 ? p.length() : end;
                out.append('/').append(StringUtils.replace(p.substring(i + 1, end), "'", ""));
                i = end + 1;
            } else {
                int end = i;
                while (end < p.length() && p.charAt(end) != '.' && p.charAt(end) != '[') end++;
                out.append('/').append(p, i, end);
                i = end;
            }
        }
        return out.toString();
    }
}
