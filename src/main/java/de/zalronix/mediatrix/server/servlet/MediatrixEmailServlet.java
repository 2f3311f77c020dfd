/*
 * Serves one stored email, or one of its attachments, as an HTTP response to an operator holding a
 * valid session. doGet binds the unit, the optional locale and the operator to the current
 * request, then routes to sendEmail or sendAttachment depending on whether an attachment id is
 * given. Both routes pass through preSend, which loads the email and checks that the email's
 * subproject is among the operator's responsibilities. For an email view, the body is taken from a
 * matching attachment or from the email itself, then goes through image rewriting, HTML cleaning,
 * header prepending and charset fixing. Per-request state lives in a ThreadLocal bundle and in the
 * UnitDirectory unit info, and both are cleared in doGet's finally block.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.Base64;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.EmbeddedImageManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class MediatrixEmailServlet extends HttpServlet
{
  
  private static final long serialVersionUID = 9001554796374938600L;
  /**
   * Fallback texts, used whenever no locale parameter was given for the current request.
   */
  private final ResourceBundle defaultBundle = MediatrixServerBundle.getBundle(
      "de/zalronix/mediatrix/server/servlet/Servlet");
  /**
   * Holds the locale-specific bundle for the request being handled on this thread. It stays unset
   * when no locale is given, and doGet removes it at the end so a pooled thread does not carry it
   * into the next request.
   */
  private final ThreadLocal<ResourceBundle> requestBundle = new ThreadLocal<ResourceBundle>();
  /**
   * Shared view over the texts: each lookup goes through currentBundle, so this single servlet
   * instance shows every concurrent request its own locale.
   */
  private ResourceBundle bundle = new ResourceBundle()
  {
    @Override
    protected Object handleGetObject(String key)
    {
      return currentBundle().getObject(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
      return currentBundle().getKeys();
    }
  };

  /**
   * Picks the thread's request bundle when one is set, otherwise the default bundle.
   */
  private ResourceBundle currentBundle()
  {
    ResourceBundle requested = requestBundle.get();
    return requested != null ? requested : defaultBundle;
  }
  
  /**
   * java.util.logging logger; failures are reported both here and through the module Log.
   */
  protected Logger log = Logger.getLogger("de.zalronix.server.EmailServlet");
  
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    ServletContext servletContext = config.getServletContext();
    // A system property "ityx.unithome" takes precedence over the context init parameter
    // "unithome". The chosen value is written back to the property and passed to Global, so later
    // reads see the same path.
    String initParameter = System.getProperty("ityx.unithome", servletContext.getInitParameter("unithome"));
    if(initParameter != null)
    {
      Global.changePathToConfig(initParameter);
      System.setProperty("ityx.unithome", initParameter);
    }
  }
  
  /**
   * Validation runs in a fixed order: unit, locale, session, operator, email id, optional
   * attachment id. Each failed check ends the request with an error page or status before any
   * email data is loaded.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    Connection con = null;
    
    // The unit info is bound to this request thread; removeUnitInfo in the finally block undoes
    // this.
    UnitDirectory.getInstance().getUnitInfo().setHttpRequest(request);
    String mandant = request.getParameter("unit");
    try
    {
      UnitDirectory.getInstance().getUnitInfo().setUnitName(mandant);
    }
    catch(UnitInitializationException e1)
    {
      Log.exception(e1);
      // An unknown or invalid unit ends the request with 403 before any connection is taken.
      response.sendError(HttpServletResponse.SC_FORBIDDEN,"Forbidden - Do not hack");
      return;
    }
    
    try
    {
      String locale = request.getParameter("locale");
      // A blank or missing locale leaves requestBundle unset, so the default texts are used.
      if (!StringUtils.isBlank(locale))
      {
        requestBundle.set(MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/servlet/Servlet",
            MediatrixServerBundle.getLocal(locale)));
      }
      
      String sessionStr = request.getParameter("session");
      
      if (StringUtils.isBlank(sessionStr))
      {
        sendeError(response);
        return;
      }
      
      
      con = DBConnectionPoolFactory.getPool().getCon();
      // The session must match the caller's remote address, as checked by the session API, before
      // it is looked up.
      if(!API.getServerAPI().getSessionAPI().validateSession(con, request.getRemoteAddr(), sessionStr)) {
        sendeError(response);
        return;
      }
      
      Sessions validSession = API.getServerAPI().getSessionAPI().findSession(con, sessionStr);
      int operatorId = validSession.getOperatorId();
      // An operator id of 0 means the session has no operator, so no responsibility check could
      // pass.
      if (operatorId == 0)
      {
        sendeError(response);
        return;
      }
      UnitDirectory.getInstance().getUnitInfo().setOperatorId(operatorId);
      String emailidStr = request.getParameter("eid");
      
      if (StringUtils.isEmpty(emailidStr))
      {
        sendeError(response);
        return;
      }
      // When attid is present, the response is the raw attachment; otherwise it is the rendered
      // email page.
      String attIdStr = request.getParameter("attid");
      
      try
      {
        int eid = Integer.parseInt(emailidStr);
        if(!StringUtils.isEmpty(attIdStr))
        {
          int attId = Integer.parseInt(attIdStr);
          sendAttachment(con, request, response, sessionStr, eid, operatorId, attId);
        }
        else
        {
          sendEmail(con, request, response, sessionStr, eid, operatorId);
        }
      }
      catch (NumberFormatException ex)
      {
        // Non-numeric eid or attid values, such as "abc", produce 400 with no page body.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
      catch (SQLException ex)
      {
        log.log(Level.SEVERE, bundle.getString("MediatrixEmailServlet.TX5"), ex);
        Log.message("MediatrixEmailServlet " + bundle.getString("MediatrixEmailServlet.TX5"));
        Log.exception(ex, true);
        // sendError is only attempted while nothing has been sent yet, because a committed
        // response can no longer change its status.
        if (!response.isCommitted())
        {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }
    catch (Exception e)
    {
      // Any other failure is only logged; the client gets whatever was written so far.
      log.log(Level.SEVERE, "Error in EmailServlet", e);
      Log.exception(e, true);
    }
    finally
    {
      // Cleanup runs on every path, including early returns, so the thread-bound bundle, the
      // pooled connection and the unit info are all released.
      requestBundle.remove();
      DBConnectionPoolFactory.getPool().releaseCon(con);
      UnitDirectory.getInstance().removeUnitInfo();
    }
    
  }
  
  /**
   * Scans the list for the first entry whose id matches. A match without a full buffer is reloaded
   * from the database so its bytes are available. Returns null when no id matches.
   */
  private Attachment getAttachmentById(Connection con, List<Attachment> emailAttList, int attachmentId)
      throws SQLException
  {
    Attachment attToUse = null;
    for(Attachment singleAtt:emailAttList)
    {
      if(attachmentId != singleAtt.getId())
      {
        continue;
      }
      
      if(!singleAtt.hasFullBuffer())
      {
        attToUse = API.getServerAPI().getAttachmentAPI().load(con, singleAtt.getId());
      }
      else
      {
        attToUse = singleAtt;
      }
      break;
    }
    return attToUse;
  }
  
  /**
   * Uses the same access checks as the email view, then streams the attachment bytes. If preSend
   * fails or the id is not among the email's attachments, nothing further is written.
   */
  private void sendAttachment(Connection con, HttpServletRequest request, HttpServletResponse response, String sessionId, int emailId, int operatorId, int attId)
  throws SQLException, IOException
  {
    Email email = preSend(con, request, response, sessionId, emailId, operatorId);
    if(email == null)
    {
      return;
    }
    
    Attachment attToUse = getAttachmentById(con, email.getAttachments(), attId);
    if(attToUse == null)
    {
      return;
    }
    
    byte[] buf = attToUse.getBuffer();
    // The MIME type is guessed from the file extension, for example "report.pdf" gives
    // application/pdf. A null filename becomes "" and yields no guess, so application/octet-stream
    // is used.
    String contentType = URLConnection.guessContentTypeFromName(StringUtils.defaultString(attToUse.getFilename()));
    response.setContentType(contentType != null ? contentType : "application/octet-stream");
    // The attachment disposition makes browsers download the file instead of rendering it inline.
    response.setHeader("Content-Disposition", "attachment");
    ServletOutputStream outputStream = response.getOutputStream();
    outputStream.write(buf);
    outputStream.flush();
    IOUtils.closeQuietly(outputStream);
  }
  
  /**
   * Returns true only if the operator's loaded responsibilities contain a subproject with the
   * email's subproject id; an empty list gives false.
   */
  private boolean checkPrecoditions(Connection con, int emailSubprojectId, int mitarbeiterid)
      throws SQLException
  {
    Profile profil = API.getServerAPI().getOperatorAPI().load(con, mitarbeiterid);
    API.getServerAPI().getOperatorAPI().loadResponsibilities(con, profil);
    List<Subproject> tpros = profil.getResponsibilities();
    
    boolean found = false;
    for (Subproject tpro : tpros)
    {
      if (emailSubprojectId == tpro.getId())
      {
        found = true;
        break;
      }
    }
    return found;
  }
  
  /**
   * Writes the not-found page before returning null, so callers only need to stop.
   */
  private Question getEmail(Connection con, HttpServletResponse response, int emailid)
      throws SQLException
  {
    Question email = API.getServerAPI().getQuestionAPI().load(con, emailid, true);
    if (email == null)
    {
      sendeEmailNotFoundError(response, emailid);
      return null;
    }
    return email;
  }
  
  /**
   * Shared gate for both routes. It returns the email only after loading succeeded and the
   * operator is responsible for it. On any failure it has already written the matching error page,
   * except for a null or closed connection, where nothing is written.
   */
  private Question preSend(Connection con, HttpServletRequest request,
      HttpServletResponse response, String sessionid, int emailid, int mitarbeiterid)
      throws SQLException
  {
    if (con == null || con.isClosed())
    {
      return null;
    }
    // Reads on this connection run with auto-commit switched on before any query is issued.
    setAutoCommit(con);
    
    Question email = getEmail(con, response, emailid);
    if(email == null)
    {
      return null;
    }
    
    boolean everyThingFine = checkPrecoditions(con, email.getSubprojectId(), mitarbeiterid);
    
    if (!everyThingFine)
    {
      sendeEmailNotZustaendig(response, emailid);
      return null;
    }
    return email;
  }
  
  private void sendEmail(Connection con, HttpServletRequest request,
      HttpServletResponse response, String sessionid, int emailid, int mitarbeiterid)
      throws SQLException
  {
    Question email = preSend(con, request, response, sessionid, emailid, mitarbeiterid);
    if(email == null)
    {
      return;
    }
    StringBuilder header = new StringBuilder();
    // Builds a header table in front of the email. Every email-derived value is HTML-escaped so
    // that header contents appear as text and not as markup. The favicon and logo paths are built
    // from the context path so they resolve under any deployment prefix.
    header.append("<TABLE bgcolor=\"")
.append("#D2DADC").append("\"")    
        .append(" border=\"0\"><TR><TD>")
        .append("<link rel=\"shortcut icon\" href=\"").append(request.getContextPath())
        .append("/images/favicon.jpg\" type=\"image/ico\">")
.append("<img src=\"")
        .append(request.getContextPath())
        .append("/images/emaillogo.jpg\" width=\"200\" height=\"150\">")
        .append("</TD>")
        
        .append("<TD>")
        .append("<TABLE  border=\"0\">")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX17"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(email.getTo()))
        .append("</TD></TR>")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX21"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(email.getFrom()))
        .append("</TD></TR>")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX25"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(parseCCandBCC(email.getCC())))
        .append("</TD></TR>")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX29"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(email.getSubject()))
        .append("</TD></TR>")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX33"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(new Timestamp(email.getEmailDate()).toString()))
        .append("</TD></TR>")
        
        .append("<TR><TD><B>")
        .append(bundle.getString("MediatrixEmailServlet.TX37"))
        .append("</B></TD><TD>")
        .append(StringEscapeUtils.escapeHtml(email.getContentType()))
        .append("</TD></TR>");
    
    String filename = "";
    
    List<Attachment> attachmentList = email.getAttachments();
    // Non-internal attachments with a filename are joined with ";", for example "a.pdf;b.doc". The
    // row is only added when at least one such name exists.
    if (attachmentList != null)
    {
      String komma = "";
      
      for (Attachment attachment : attachmentList)
      {
        if (attachment.getFilename() != null && attachment.isNotInternal())
        {
          filename = filename + komma + attachment.getFilename();
          komma = ";";
        }
      }
    }
    
    if (filename.length() > 0)
    {
      header.append("<TR><TD><B>").append(bundle.getString("MediatrixEmailServlet.TX44"))
          .append("</B></TD><TD>").append(StringEscapeUtils.escapeHtml(filename))
          .append("</TD></TR>");
    }
    
    header.append("</TABLE></TD></TR></TABLE><HR noshade><BR><BR>");
    
    
    // Passing "" means that when no body attachment is found, the result is blank, and the email's
    // own body is used after makeHTMLMail.
    String body = getBodyFromMultipartAlternative(con, email, "");
    if (StringUtils.isBlank(body))
    {
      email.makeHTMLMail();
      body = email.getBody();
    }
    
    // Images are rewritten before cleaning so that their new src values, either the servlet URL or
    // a data: URI, are judged by the whitelist. The header is inserted after cleaning, so its link
    // and img tags are not filtered.
    Document doc = embeddedImages(body, email.getAttachments(), request);
    doc = cleanEmailBody(doc);
    String encoding = "UTF-8";
    
    doc = insertBodyBeforeEmailBody(doc, header.toString());
    replaceCharset(doc, encoding);
    
    String result = doc.toString();
    
    try
    {
      // The encoding is set before getWriter is called, which the servlet API requires for the
      // writer to use it.
      response.setCharacterEncoding(encoding);
      byte[] encodedResult = result.getBytes(encoding);
      response.getWriter().write(new String(encodedResult, encoding));
    }
    catch(Exception e)
    {
      Log.exception(e, true);
    }
    
    
    
  }
  
  
  
  /**
   * Jsoup's Cleaner builds a new document from the body only, so anything in the original head,
   * such as meta tags, is dropped.
   */
  private Document cleanEmailBody(Document doc)
  {
    // Relaxed tags plus a style attribute everywhere; img src may also use cid: and data: so
    // inline images survive. preserveRelativeLinks keeps relative src values instead of removing
    // them.
    Whitelist whitelist = Whitelist.relaxed()
        .addAttributes(":all", "style")
        .addProtocols("img", "src", "cid", "data")
        .preserveRelativeLinks(true);
    return new Cleaner(whitelist).clean(doc);
  }
  
  /**
   * Maps the image path to an attachment id and points src back at this servlet with the current
   * query plus attid. For example, ...?unit=u&session=s&eid=5 becomes
   * ...?unit=u&session=s&eid=5&attid=7, which the browser then fetches through sendAttachment.
   */
  private String createEmbeddedImageSrcAttr(URI embeddedImageURI, HttpServletRequest request, List<Attachment> attList)
  {
    
    String oldSrcAttr = embeddedImageURI.toString();
    int attId = EmbeddedImageManager.getAttachmentIdForImagePath(oldSrcAttr, attList);
    return getFullURL(request).append("&attid=").append(attId).toString();
  }
  
  
  /**
   * Rebuilds the full request URL; the query string is appended with '?' only when one exists.
   */
  private static StringBuffer getFullURL(HttpServletRequest request) {
    StringBuffer requestURL = request.getRequestURL();
    String queryString = request.getQueryString();
    
    if (queryString == null) {
      return requestURL;
    } else {
      return requestURL.append('?').append(queryString);
    }
  }
  
  /**
   * Produces a data URI such as "data:image/png;base64,..." with the type guessed from the file
   * extension.
   */
  private String createEmbeddedImageSrcAttr(String filename, byte[] imageFile)
  {
    String guessedContentType = URLConnection.guessContentTypeFromName(filename);
    
    return embeddedImagePrefix+guessedContentType+embeddedImageSuffix+new String(Base64.encode(imageFile));
  }
  
  
  
  
  
  /**
   * Selects img tags whose src contains .png, .jpg, .jpeg or .gif anywhere, in any letter case.
   */
  private static final String imageCssQuery = "img[src~=(?i)\\.(png|jpe?g|gif)]";
  private static final String embeddedImagePrefix = "data:";
  private static final String embeddedImageSuffix = ";base64,";
  
  /**
   * Each matching img gets a new src. Under the default setting "0" the src links to the
   * attachment through this servlet. Under any other value, the image file is read from disk and
   * inlined as base64.
   */
  private Document embeddedImages(String body, List<Attachment> attList, HttpServletRequest request)
  {
    body = EmbeddedImageManager.replaceImagesInBody(body, attList);
    Map<String, byte[]> map  = new HashMap<String, byte[]>();
    boolean mapInited = false;
    
    Document doc = Jsoup.parse(body);
    Elements imgElements = doc.select(imageCssQuery);
    
    for(Element imgElement:imgElements)
    {
      try
      {
        URI uri = new URI(imgElement.attr("src"));
        
        String path  = uri.getPath();
        
        String srcAttr = null;
        if(StringUtils.equals(Global.getProperty("de.zalronix.mediatrixemailservlet.embeddimages", "0"), "0"))
        {
          srcAttr = createEmbeddedImageSrcAttr(uri, request, attList);
        }
        else
        {
          // The file map is rebuilt from the whole body for each image and looked up by the URI's
          // path.
          map = getByteArraysFromEmbeddedImages(body);
          
          srcAttr = createEmbeddedImageSrcAttr(path,map.get(path));
        }
        
        imgElement.attr("src", srcAttr);
        
      }
      catch (URISyntaxException e)
      {
        // An src that is not a valid URI is logged and that image keeps its original src.
        Log.exception(e);
      }
    }
    
    return doc;
  }
  
  /**
   * Reads each image path found by EmbeddedImageManager from the file system into memory, keyed by
   * that path. Files that cannot be read are logged and left out of the map.
   */
  private Map<String, byte[]> getByteArraysFromEmbeddedImages(String body)
  {
    EmbeddedImageManager.getInstance().parseImgTags(body, false, false);
    Set<String> imgSet = EmbeddedImageManager.getInstance().getImgSet();
    
    HashMap<String, byte[]> map = new HashMap<String, byte[]>(imgSet.size());
    for(String fileName : imgSet)
    {
      try
      {
        byte[] encodedByteArray = FileUtils.readFileToByteArray(new File(fileName));
        
        map.put(fileName, encodedByteArray);
      }
      catch (IOException e)
      {
        Log.exception(e);
      }
    }
    return map;
  }
  
  /**
   * After cleaning, the head is normally empty, so the else branch usually adds a new content-type
   * meta with the given charset.
   */
  private Document replaceCharset(Document doc, String charsetToReplace)
  {
    // Finds the first meta whose content attribute holds a charset=value part.
    Element element = doc.select("meta[content~=.*charset=.+]").first();
    
    if (element != null)
    {
      String attr = element.attr("content");
      element.attr("content", replaceCharset(attr, charsetToReplace));
    }
    else
    {
      Element headElem = doc.getElementsByTag("head").first();
      if(headElem == null)
      {
        headElem = doc.createElement("head");
      }
      Element metaElem = headElem.appendElement("meta");
      metaElem.attr("content", "text/html; charset=" + charsetToReplace);
      metaElem.attr("http-equiv", "content-type");
    }
    return doc;
  }
  
  /**
   * Puts the header at the start of the body element. If that fails for any reason, the
   * string-based fallback is used and its output is parsed again.
   */
  private Document insertBodyBeforeEmailBody(Document doc, String header)
  {
    try
    {
      Element bodyTag = doc.getElementsByTag("body").first();
      bodyTag.prepend(header);
    }
    catch(Throwable e)
    {
      String out = insertBodyBeforeEmailBodyTheOldWay(doc.toString(), header);
      doc = Jsoup.parse(out);
    }
    
    return doc;
    
  }
  
  /**
   * Splits on ';', trims each part and rewrites the value of the first part that matches charset=.
   * Example: "text/html; charset=ISO-8859-1" with UTF-8 gives "text/html;charset=UTF-8", because
   * the join adds no spaces. An empty input gives "".
   */
  private String replaceCharset(String contentTagValue, String charsetToReplace)
  {
    if(StringUtils.isEmpty(contentTagValue))
    {
      return "";
    }
    // StringUtils.split drops empty tokens, so "a;;b" yields two parts.
    String[] splittedAttr = StringUtils.split(contentTagValue, ';');
    for(int i = 0; i < splittedAttr.length;i++)
    {
      splittedAttr[i] = StringUtils.trimToEmpty(splittedAttr[i]);
      
      Pattern p = Pattern.compile("(?ism)charset\\s*=\\s*(.+)");
      Matcher m = p.matcher(splittedAttr[i]);
      if(m.find())
      {
        StringBuilder sb = new StringBuilder(splittedAttr[i]);
        sb.replace(m.start(1), m.end(1), charsetToReplace);
        if(splittedAttr[i].endsWith(";"))
        {
          sb.append(";");
        }
        
        splittedAttr[i] = sb.toString();
        break;
      }
    }
    return StringUtils.join(splittedAttr, ';');
  }
  
  /**
   * Inserts the header as text right after the first '>' of the opening BODY tag, or of the HTML
   * tag if there is no BODY, or of the first tag at all; the tag search ignores letter case.
   */
  @Deprecated
  private String insertBodyBeforeEmailBodyTheOldWay(String body, String header)
  {
    int headerindex;
    int index = 0;
    String bufferBody = body.toUpperCase();
    if (bufferBody.indexOf("<BODY") >= 0)
    {
      index = bufferBody.indexOf("<BODY");
    }
    else if (bufferBody.indexOf("<HTML") >= 0)
    {
      index = bufferBody.indexOf("<HTML");
    }
    
    // Advances to the closing '>' of the found tag. If none exists, headerindex ends at
    // body.length().
    for (headerindex = index; headerindex < body.length()
        && body.charAt(headerindex) != '>'; headerindex++)
    {
      ;
    }
    
    String result;
    try
    {
      result = body.substring(0, headerindex + 1);
    }
    catch (Exception e)
    {
      // Reached when no '>' was found, because the end index then passes the string length. A
      // fresh HTML and BODY opening with a localized text is used instead.
      result = "<HTML>" + bundle.getString("MediatrixEmailServlet.TX55") + "<BODY>";
    }
    result = result + "\n";
    result = result + header.toString();
    result = result + "\n";
    
    try
    {
      result = result + body.substring(headerindex + 1);
    }
    catch (Exception e)
    {
      // The tail substring fails in the same no-'>' case, so closing tags are appended instead.
      result = result + "</BODY></HTML>";
    }
    return result;
  }

  /**
   * Any failure while checking or switching auto-commit is ignored and the connection is used as
   * it is.
   */
  private void setAutoCommit(Connection con)
  {
    try
    {
      if (con != null && !con.getAutoCommit())
      {
        con.setAutoCommit(true);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Looks for the body among attachments: an entry named EmailBody.txt, or any internal one,
   * qualifies. Of those, the lowest id wins, so ids 9 and 4 give 4. When none qualifies, the given
   * body is returned unchanged.
   */
  private String getBodyFromMultipartAlternative(Connection con, Email email, String body)
      throws SQLException
  {
    List<Attachment> attachments = email.getAttachments();
    Attachment html = null;
    for (Attachment attachment : attachments)
    {
      // Null entries are skipped; the rest are kept only if they are named EmailBody.txt or are
      // not marked as not internal.
      if ((attachment == null) || !(("EmailBody.txt".equals(attachment.getFilename()))
          || !attachment.isNotInternal()))
      {
        continue;
      }
      if (html == null)
      {
        html = attachment;
      }
      if (html.getId() > attachment.getId())
      {
        html = attachment;
      }
    }
    
    if (html != null)
    {
      if (!html.hasFullBuffer())
      {
        html = API.getServerAPI().getAttachmentAPI().load(con, html.getId());
      }
      try
      {
        boolean bufferNull = html.getBuffer() == null;
        // The bytes are first decoded with the platform charset, then again as UTF-8. The UTF-8
        // result replaces the first one when that decoding succeeds. A null buffer falls back to
        // the email's own body.
        body = !bufferNull ? new String(html.getBuffer()) : email.getBody();
        try{
          body = !bufferNull ? new String(html.getBuffer(), "UTF-8") : email.getBody();
        } catch (Exception e) {
          Log.exception(e);
        }
      }
      catch (Exception paramException)
      {
        Log.exception(paramException);
      }
    }
    return body;
  }
  
  /**
   * Generic access error page, used for a missing or invalid session, an operator id of 0 or a
   * missing eid. It writes through the output stream with localized texts.
   */
  public void sendeError(HttpServletResponse response)
  {
    
    try
    {
      response.setContentType("text/html");
      response.getOutputStream().println(
          "<HTML><BODY><TITLE>" + bundle.getString("MediatrixEmailServlet.TX63") + "</TITLE>");
      response.getOutputStream().println(
          "<H1><CENTER><B> " + bundle.getString("MediatrixEmailServlet.TX66")
              + " </B></CENTER></H1><BR>");
      response.getOutputStream().println("<BR>");
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX69"));
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX70"));
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX71"));
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX72"));
      response.getOutputStream().println("</BODY></HTML>");
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Error in EmailServlet", e);
      Log.exception(e, true);
    }
  }
  
  /**
   * Not-found page, with the requested email id placed between two localized texts.
   */
  public void sendeEmailNotFoundError(HttpServletResponse response, int id)
  {
    
    try
    {
      response.setContentType("text/html");
      response.getOutputStream().println(
          "<HTML><BODY><TITLE>" + bundle.getString("MediatrixEmailServlet.TX76") + "</TITLE>");
      response.getOutputStream().println(
          "<H1><CENTER><B> " + bundle.getString("MediatrixEmailServlet.TX79")
              + " </B></CENTER></H1><BR>");
      response.getOutputStream().println("<BR>");
      response.getOutputStream().println(
          bundle.getString("MediatrixEmailServlet.TX82") + id
              + bundle.getString("MediatrixEmailServlet.TX83"));
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX84"));
      response.getOutputStream().println(bundle.getString("MediatrixEmailServlet.TX85"));
      response.getOutputStream().println("</BODY></HTML>");
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Error in EmailServlet", e);
      Log.exception(e, true);
    }
  }
  
  /**
   * Shown when the operator's responsibilities do not include the email's subproject; it reuses
   * the not-found page title.
   */
  public void sendeEmailNotZustaendig(HttpServletResponse response, int id)
  {
    
    try
    {
      response.setContentType("text/html");
      response.getOutputStream().println(
          "<HTML><BODY><TITLE>" + bundle.getString("MediatrixEmailServlet.TX76") + "</TITLE>");
      response.getOutputStream().println(
          "<H1><CENTER><B> " + bundle.getString("MediatrixEmailServlet.TX86")
              + " </B></CENTER></H1><BR>");
      response.getOutputStream().println("<BR>");
      response.getOutputStream().println("</BODY></HTML>");
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Error in EmailServlet", e);
      Log.exception(e, true);
    }
  }
  
  /**
   * Strips every "{" followed by digits, so "{12abc" becomes "abc". The input must not be null,
   * since contains is called on it.
   */
  private String parseCCandBCC(String emails)
  {
    if (emails.contains("{"))
    {
      emails = emails.replaceAll("\\{\\d+", "");
    }
    
    return emails;
  }
  
  
  /**
   * Form posts use the same handling, since getParameter also reads form-encoded body parameters.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    doGet(request, response);
  }
  
}
