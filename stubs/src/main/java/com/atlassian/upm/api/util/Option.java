// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T>
{
    private final T value;

    private Option(T value)
    {
        this.value = value;
    }

    public static <T> Option<T> none()
    {
        return new Option<T>(null);
    }

    public boolean isDefined()
    {
        return value != null;
    }

    public T get()
    {
        if (value == null)
        {
            throw new NoSuchElementException();
        }
        return value;
    }
}
