// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// Marks a method whose markup is not escaped; the stand-in's renderer escapes nothing.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtmlSafe
{
}
