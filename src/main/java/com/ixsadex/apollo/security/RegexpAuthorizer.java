/*
 * Grants access when any of the subject's permissions lists the method and its compiled template
 * matches the whole normalized path.
 */
package com.ixsadex.apollo.security;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Turns each permission's path template into a regular expression and matches the request path
 * against it. The request path is matched without a trailing slash.
 */
public class RegexpAuthorizer implements Authorizer {

    @Override
    public boolean isAuthorized(Subject subject, HttpMethod method, String path) {
        String normalized = normalize(path);
        // Patterns are compiled afresh on each check, and only for the permissions that list the
        // method.
        return subject.getPermissions().stream()
                .anyMatch(p -> p.getMethods().contains(method) && toPattern(p).matcher(normalized).matches());
    }

    static Pattern toPattern(GlobPermission permission) {
        String template = normalize(permission.getPath());
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            if (template.startsWith("/**", i)) {
                regex.append("(?:/.*)?");
                i += 3;
            } else if (template.startsWith("**", i)) {
                // A "**" that does not follow a slash may cross segment boundaries.
                regex.append(".*");
                i += 2;
            } else if (template.charAt(i) == '*') {
                regex.append("[^/]*");
                i++;
            } else if (template.charAt(i) == '{' && template.indexOf('}', i) > 0) {
                int end = template.indexOf('}', i);
                List<String> values = permission.getParams().get(template.substring(i + 1, end));
                // An unknown or empty placeholder compiles to (?!), which never matches, so the
                // permission grants nothing.
                regex.append(values == null || values.isEmpty()
                        ? "(?!)"
                        : values.stream().map(Pattern::quote).collect(Collectors.joining("|", "(?:", ")")));
                i = end + 1;
            } else {
                // Literal runs stop at '/', '*' or '{' so that each special sequence is seen at
                // its own position; starting at from + 1 always consumes at least one character.
                int next = nextSpecial(template, i);
                regex.append(Pattern.quote(template.substring(i, next)));
                i = next;
            }
        }
        return Pattern.compile(regex.toString());
    }

    private static int nextSpecial(String template, int from) {
        int i = from + 1;
        while (i < template.length() && "/*{".indexOf(template.charAt(i)) < 0) {
            i++;
        }
        return i;
    }

    /**
     * Adds a missing leading slash and drops one trailing slash but leaves "/" alone, so "apps/"
     * becomes "/apps".
     */
    private static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }
}
