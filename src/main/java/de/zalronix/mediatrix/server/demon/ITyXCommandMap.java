package de.zalronix.mediatrix.server.demon;

import javax.activation.DataContentHandler;
import javax.activation.MailcapCommandMap;

public class ITyXCommandMap extends MailcapCommandMap {
  public ITyXCommandMap() {
      super();
  }

  /**
   * Only threads whose name starts with "Receive" get narrowed handlers. multipart and message use
   * their own types, any text/ subtype uses text/plain, and everything else uses
   * application/octet-stream.
   */
  @Override
  public DataContentHandler createDataContentHandler(String mimeType) {
    // Nur Receive Demons behandeln
    if (!Thread.currentThread().getName().startsWith("Receive")) {
      return super.createDataContentHandler(mimeType);
    } 

    // MIME Typen:
    // data : message, multipart und text werden inhaltlich weitergereicht
    // message
    if (mimeType.toLowerCase().startsWith("multipart/")) {
      return super.createDataContentHandler(mimeType);
    }

    // mimetype bei message/rfc822 erwartet 
    if (mimeType.toLowerCase().startsWith("message/")) {
      return super.createDataContentHandler(mimeType);
    }

    // plain text d.h. alles text/... wird durch text/plain abgefangen
    if (mimeType.toLowerCase().startsWith("text/")) {
      return super.createDataContentHandler("text/plain");
    } 

    // der Rest ist mime typ application/octet-stream 
    return super.createDataContentHandler("application/octet-stream");
  }
}
