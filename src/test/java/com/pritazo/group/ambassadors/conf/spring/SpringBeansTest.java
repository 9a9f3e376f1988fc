/*
 * Checks that the plugin's Spring XML contexts start together and that the MyPluginComponent bean
 * reports its name as a fixed prefix joined to the application's display name.
 */
package com.pritazo.group.ambassadors.conf.spring;

import static org.junit.Assert.assertEquals;

import com.pritazo.group.ambassadors.conf.StandIn;
import com.pritazo.group.ambassadors.conf.api.MyPluginComponent;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringBeansTest
{
    @Test
    public void theComponentNamesItselfWithTheApplicationsDisplayName() throws Exception
    {
        StandIn.reset();
        // Try-with-resources closes the context even when the assertion fails.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml"))
        {
            assertEquals("myComponent:Confluence", context.getBean(MyPluginComponent.class).getName());
        }
    }
}
