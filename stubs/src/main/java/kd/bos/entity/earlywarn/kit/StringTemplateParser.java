// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.earlywarn.kit;

import java.util.function.Function;

/** Fills the macros "${name}" of a message template. */
public class StringTemplateParser {

    /**
     * The template with each macro replaced by what the resolver gives for its name (null gives "");
     * an unclosed "${" is kept as it is.
     */
    public String parse(String template, Function<String, String> macroResolver) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int start = template.indexOf("${");
        while (start >= 0 && template.indexOf('}', start) > 0) {
            int end = template.indexOf('}', start);
            String value = macroResolver.apply(template.substring(start + 2, end));
            result.append(template, from, start).append(value == null ? "" : value);
            from = end + 1;
            start = template.indexOf("${", from);
        }
        return result.append(template.substring(from)).toString();
    }
}
