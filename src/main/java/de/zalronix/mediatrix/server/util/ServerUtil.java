/*
 * Static helpers: one writes attachment bytes to a temporary file and attaches them to an email,
 * and the other narrows a customer list by a literal e-mail search.
 */
package de.zalronix.mediatrix.server.util;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ServerUtil {
    public static String addAttachmentToEmailAndGetAbsolutetPath(IEmail email, byte[] byteArr, String contentType, String fileSuffix) throws IOException {
	Attachment att = new Attachment();
	// A missing dot is added, so "pdf" becomes ".pdf"; a blank suffix is passed on as is, and
	// File.createTempFile uses ".tmp" when it is null.
	if (!StringUtils.isBlank(fileSuffix) && !StringUtils.startsWith(fileSuffix, ".")) {
	    fileSuffix = "." + fileSuffix;
	}
	// The current time in milliseconds is the name prefix, and createTempFile adds a unique part
	// before the suffix.
	File tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), fileSuffix);
	
	FileOutputStream fos = new FileOutputStream(tempFile);
	try {
	    IOUtils.write(byteArr, fos);
	    fos.flush();
	} finally {
	    IOUtils.closeQuietly(fos);
	}
	
	// The attachment takes the temporary file's generated name, and its buffer is the same byte
	// array that was written to disk.
	att.setFilename(tempFile.getName());
	att.setContentType(contentType);
	att.setBuffer(byteArr);
	email.addAttachment(att);
	
	return tempFile.getAbsolutePath();
    }
    
    public static List<Customer> filterCustomerEmail(String suche, List<Customer> kunden) {
	// Filtering applies only when the text contains an underscore and none of *, ? or %. For
	// example, "a_b" filters, while "a_*" or "ab" return the list unchanged.
	if (suche.indexOf('_') >= 0 && suche.indexOf('*') < 0 && suche.indexOf('?') < 0 && suche.indexOf('%') < 0) {
	    // Keep only customers whose e-mail addresses contain the search text literally.
	    ArrayList<Customer> matching = new ArrayList<Customer>();
	    for (Customer customer : kunden) {
		if (customer.getEmail().contains(suche) || customer.getEmail2().contains(suche) || customer.getEmail3().contains(suche) || customer.getEmail4().contains(suche)) {
		    matching.add(customer);
		}
	    }
	    kunden = matching;
	}
	return kunden;
    }
}
