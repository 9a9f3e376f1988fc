/*
 * Declares a component contract whose single method returns a name string.
 */
package com.pritazo.group.ambassadors.conf.api;

public interface MyPluginComponent
{
    String getName();
}
