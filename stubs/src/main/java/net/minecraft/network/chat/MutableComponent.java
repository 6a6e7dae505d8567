// Stand-in for Minecraft's MutableComponent: literal or translatable text with appended siblings, styles left out.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?)([sdfxX%])");
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(
                Language.getInstance().getOrDefault(key, fallback != null ? fallback : key)));
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    /** Fills %s, %n$s, %% and numeric forms such as %d or %.1f with the arguments (components as their text). */
    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(3).equals("%")) {
                value = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // Minecraft accepts only %s, %n$s and %%, and shows the translated text
                // unformatted when a pattern holds anything else or points past the arguments;
                // this stub formats numeric forms and puts an empty string for a missing argument.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                if (arg instanceof Component c) arg = c.getString();
                try {
                    value = m.group(3).equals("s") && m.group(2).isEmpty() ? String.valueOf(arg)
                            : String.format(Locale.ROOT, "%" + m.group(2) + m.group(3), arg);
                } catch (IllegalFormatException e) {
                    value = String.valueOf(arg);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
