package de.zalronix.mediatrix.servicecenterpanel.util;

import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MediatrixServiceLocator
{
	/**
	 * The classpath*: prefix collects every matching context file from all classpath roots, not
	 * just the first one found.
	 */
	public static final String CONFIG_LOCATION = "classpath*:" + "de/zalronix/mediatrix/servicecenterpanel/beancontainer/" + "*-context.xml";
	private static AbstractXmlApplicationContext applicationContext;

	private MediatrixServiceLocator()
	{
	}

	/**
	 * @param serviceName :
	 *           id or alias of the bean to be get
	 * @return bean
	 */
	public static Object getService(final String serviceName)
	{
		Object service = null;
		if (applicationContext == null)
		{
			try
			{
				// If this constructor throws, applicationContext stays null and the next call
				// tries again.
				applicationContext = new ClassPathXmlApplicationContext(CONFIG_LOCATION);
				// A BeansException here is printed and rethrown to the caller, but the context is kept.
				service = applicationContext.getBean(serviceName.trim());
			}
			catch (BeansException exp)
			{
				exp.printStackTrace();
				throw exp;
			}
		}
		else
		{
			// Here a BeansException, such as an unknown bean name, is not caught and reaches the
			// caller. A null serviceName throws NullPointerException on trim.
			service = applicationContext.getBean(serviceName.trim());
		}
		// Only checked when assertions are enabled; otherwise null can be returned.
		assert service != null;
		return service;
	}
}
