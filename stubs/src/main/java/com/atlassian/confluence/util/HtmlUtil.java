// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.util;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlUtil
{
    public static String htmlEncode(String text)
    {
        return StringEscapeUtils.escapeHtml(text);
    }
}
