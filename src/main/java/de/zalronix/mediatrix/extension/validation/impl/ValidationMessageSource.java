/*
 * Spring message source that takes its messages from the validation context before the classpath.
 * doGetBundle asks the context for "messages/messages.properties" and, if it exists, returns that
 * one bundle for every basename and locale. Otherwise, or on an IOException, it defers to Spring's
 * normal lookup of the "messages/messages" basename. setValidationContext must be called before
 * any lookup, since doGetBundle dereferences the field directly.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import de.zalronix.validation.support.ValidationContext;
import de.zalronix.validation.support.ValidationContextAware;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.Resource;

/**
 * Derived message source to load messages into Mediatrix context.
 */
public class ValidationMessageSource extends ResourceBundleMessageSource implements ValidationContextAware {

	private ValidationContext validationContext;

	public ValidationMessageSource() {
		super();
		setBasename("messages/messages");

	}

	@Override
	protected ResourceBundle doGetBundle(String basename, Locale locale) throws MissingResourceException
	{
		try
		{
			// With MediatrixValidationContext this tries the cached configuration under this id,
			// then under "messages/messages", then the parent context.
			Resource resource = validationContext.getResource("messages/messages.properties");
			if(resource != null && resource.exists()){
				try (InputStream in = resource.getInputStream()) {
					return new PropertyResourceBundle(in);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return super.doGetBundle(basename, locale);
	}

	@Override
	public void setValidationContext(ValidationContext validationContext)
	{
		this.validationContext = validationContext;

	}

}
