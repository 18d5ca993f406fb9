// Stand-in for the shared library net.zalvirix.shared (not the real one): fills ${name} placeholders of a template from a map.
package net.zalvirix.shared.utils;

import java.io.IOException;
import java.util.Map;

import org.springframework.core.env.Environment;

public class SimpleEvaluator {
    private final Environment environment;

    public SimpleEvaluator(Environment environment) {
        this.environment = environment;
    }

    // Replaces each ${name} found from index start on; unknown names stay as they are.
    public String evaluate(String template, int start, Map<String, String> params) throws IOException {
        if (template == null)
            return null;
        StringBuilder out = new StringBuilder(template.substring(0, start));
        int i = start;
        while (true) {
            int open = template.indexOf("${", i);
            int close = open < 0 ? -1 : template.indexOf('}', open + 2);
            if (close < 0) {
                out.append(template, i, template.length());
                return out.toString();
            }
            String value = params == null ? null : params.get(template.substring(open + 2, close));
            out.append(template, i, open).append(value != null ? value : template.substring(open, close + 1));
            i = close + 1;
        }
    }
}
