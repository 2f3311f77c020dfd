/*
 * Stores social account credentials per subproject and uses twitter4j to post statuses and to pull
 * direct messages, mentions, the user timeline or search results as MIME messages for the input
 * daemon. Calls must come in this order: setProjectId, then setUser, which parses the parameter
 * and resolves the account, then readMessages, which fetches the feed chosen by option. After that
 * come getMessageCount and getMessage for numbers 1 to count. Each fetched message raises a
 * per-feed since id that is saved in the account row, so the next read returns only newer items.
 * findCase groups incoming messages into one case per handle and customer.
 */
package de.zalronix.mediatrix.twitter.extension;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.businessrules.MXMediaChannel;
import de.zalronix.mediatrix.modules.channel.social.BaseProvider;
import de.zalronix.mediatrix.modules.channel.social.ServerBaseSocialChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.twitter.TwitterMessage;
import de.zalronix.mediatrix.twitter.TwitterProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Most fields below hold state for a single polling run and are overwritten by setUser and
 * readMessages, so the call order matters.
 */
@MXExtension(prefix="twitter_")
@MXMediaChannel
public class ServerTwitter extends ServerBaseSocialChannel implements ISSocialChannel, IInputChannel {

	/**
	 * Used in every SQL statement here and as the sequence name for new account ids.
	 */
	private static final String TABLE_NAME = "twitteraccount";
	/**
	 * Account name left after setUser strips the tags; getAccount matches it against account
	 * names.
	 */
	private String userparam="";
    /**
     * Selects the feed: "directmessages", "mentions", "usertimeline" or "search". Any other value
     * makes reads and counts empty.
     */
    private String option=""; 
    /**
     * A value of 0 makes getAccount search every subproject of projectId.
     */
    private int subprojectId=0;
    private int projectId=0;
    private SocialAccount found_account;
    /**
     * Highest message id seen for the current feed, loaded by readMessages and raised by
     * getMessage.
     */
    private long sinceId=0;
	public static int TYPE = 8;
	/**
	 * Of the four result lists, readMessages fills at most the one that matches option and sets
	 * the others to null.
	 */
	private ResponseList<DirectMessage> dmessages = null;
	private ResponseList<Status> mentions = null;
	private ResponseList<Status> usertimelines = null;
	private String screenName;
	private String search;
	private List<Status> tweets;
	/**
	 * Profiles keyed by screen name. They are added while reading search results and kept across
	 * runs, and getMessage reads them back.
	 */
	private final Hashtable<String, User> knownUsers = new Hashtable<String, User>();


	/**
	 * data holds the Email at index 0 and the subproject id at index 1. The message's "Account"
	 * header picks the account by name, and the body is posted as a status. If no account has that
	 * name, account is null and the resulting exception is rethrown.
	 */
	public boolean publish(List<Object> data, Connection con) throws Exception {
		  try {
			  Email message = (Email)data.get(0);
			  int subprojectId = (Integer)data.get(1);
			  Map<String, SocialAccount> map = load(subprojectId, con);
			  SocialAccount account = map.get(message.getHeader("Account"));
			  Twitter twitter = initTwitter(account);
			  twitter.updateStatus(message.getBody());
			  Log.debug("twitter sent(" + account.getName() + ": " + twitter + " message:" + message.getBody());
			  return true;
		  }
		  catch (Exception e) {
			  throw e;
		  }
  	}	

	/**
	 * Builds a new client on each call, using the account's consumer key and secret and its access
	 * token. Nothing is cached.
	 */
	private Twitter initTwitter(SocialAccount account) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(account.getConsumerkey(), account.getConsumersecret());
		AccessToken accessToken = new AccessToken(account.getToken(), account.getTokenSecret());
		twitter.setOAuthAccessToken(accessToken);
		return twitter;
	}	
	
	
	public String getName() {
		  return "Twitter";
	  }
	  
	   /**
	    * Returns the text inside the first [q:...] tag, for example "help desk" for "bot[q:help
	    * desk]", or an empty string when there is no tag.
	    */
	   private String getSearch(String selected) {
			Pattern p = Pattern.compile("\\[q:([^\\]]*)\\]");
			Matcher m = p.matcher(selected);
			if (m.find()) {
				return m.group(1);
			}
			return "";
		}
	  
	  /**
	   * Takes apart a parameter such as "bot[o:search][q:help]". The [o:] tag is removed first,
	   * making option "search", then [q:], making search "help", then [s:], leaving userparam
	   * "bot". Tags are only recognized when their index is greater than 0, so a tag at the very
	   * start is not parsed. Without an [o:] tag, option falls back to "directmessages".
	   */
	  @Override
	  public void setUser(String user,Connection con) throws Exception{
		  int soption=user.indexOf("[o:");
		  int eoption=-1;
		  if(soption>=0){
			  eoption=user.indexOf("]",soption);
		  }
		  if((soption>0)&&(eoption>0)){
	          option=user.substring(soption+3,eoption);
	          user=user.replaceAll("\\[o:"+option+"\\]","");
		  }else{
			  option="directmessages";
		  }
		  search = getSearch(user);
		  if (search != null && search.trim().length() > 0) {
			  user=user.replace("[q:"+search+"]","");
		  }
		  int ssubproject=user.indexOf("[s:");
		  int esubproject=-1;
		  if(ssubproject>=0){
			  esubproject=user.indexOf("]",ssubproject);
		  }
		  // Without an [s:] tag, subprojectId keeps its earlier value, 0 by default, and
		  // getAccount then scans the whole project.
		  if((ssubproject>0)&&(esubproject>0)){
	          String sname=user.substring(ssubproject+3,esubproject);
	          Subproject subpro =  API.getServerAPI().getSubprojectAPI().loadByName(con,sname);
	          subprojectId = subpro.getId();
	          user=user.replace("[s:"+sname+"]","");
		  }
	      userparam = user;
	      // When subprojectId is 0, projectId must already have been set through setProjectId.
	      found_account = getAccount(con);
	  }

	  @Override
	  public Message getMessage(String type, int msgnum, Connection con) throws Exception {
		  MimeMessage msg = new TwitterMessage(Session.getInstance(new Properties()), msgnum);
		  try {
			  if (found_account != null) {
				  Log.debug("get message : "+" user: "+userparam+" num : "+msgnum);
				  if (option.equals("directmessages")) {
					  msg.addHeader("X-Twitter-Handle", screenName);
					  if(msgnum>0 && dmessages!=null && dmessages.size()>0){
						  Log.debug("msgnum: "+msgnum+" list:"+dmessages.size());
						  DirectMessage direct_message = dmessages.get(msgnum-1);
		  				  // The since id only moves upward and is saved in the column for that
		  				  // feed, so it ends at the largest id that was read, whatever order the
		  				  // messages arrive in.
		  				  if (sinceId < direct_message.getId()) {
		  					  sinceId = direct_message.getId();
		  					  updateSince(con, found_account.getId(), "dsince", sinceId);
		  				  }
						  initMessage(msg, direct_message.getId(), direct_message.getText(), option, direct_message.getSender());
					  }
				  } else if (option.equals("mentions")) {
					  msg.addHeader("X-Twitter-Handle", screenName);
					  if(msgnum>0 && mentions!=null && mentions.size()>0){
						  Log.debug("msgnum: "+msgnum+" list:"+mentions.size());
						  Status status = mentions.get(msgnum-1);
		  				  if (sinceId < status.getId()) {
		  					  sinceId = status.getId();
		  					  updateSince(con, found_account.getId(), "msince", sinceId);
		  				  }
						  initMessage(msg, status.getId(), status.getText(), option, status.getUser());
					  }
				  } else if (option.equals("usertimeline")) {
					  msg.addHeader("X-Twitter-Handle", screenName);
					  if(msgnum>0 && usertimelines!=null && usertimelines.size()>0){
						  Log.debug("msgnum: "+msgnum+" list:"+usertimelines.size());
						  Status status = usertimelines.get(msgnum-1);
		  				  if (sinceId < status.getId()) {
		  					  sinceId = status.getId();
		  					  updateSince(con, found_account.getId(), "usince", sinceId);
		  				  }
						  initMessage(msg, status.getId(), status.getText(), option, status.getUser());
					  }
				  } else if (option.equals("search")) {
					  if(msgnum>0 && tweets!=null && tweets.size()>0){
						  Status tweet = tweets.get(msgnum - 1);
		   				  if (sinceId < tweet.getId()) {
		  					  sinceId = tweet.getId();
		  					  updateSince(con, found_account.getId(), "qsince", sinceId);
		  				  }
						  // The handle is the screen name the tweet replies to, or else the
						  // account's own screen name. findCase reads this header to choose a
						  // case.
						  msg.addHeader("X-Twitter-Handle", tweet.getInReplyToScreenName()!=null?tweet.getInReplyToScreenName():screenName);
						  // The profile comes from knownUsers. If its lookup failed, the value is
						  // null and initMessage writes "unknown" as the sender.
						  initMessage(msg, tweet.getId(), tweet.getText(), option, knownUsers.get(tweet.getUser().getScreenName()));
					  }
				  }
			  }
			  else {Log.debug("twitter account not found");}
		  }
		  catch(Exception e){
			  if(e.getMessage()!=null){
				  Log.message(e.getMessage());
			  }else{
				  Log.exception(e);
			 }
		  }
		  return msg;
	  }

	private void initMessage(MimeMessage msg, long id, String text, String type, User muser) throws MessagingException,
			AddressException, UnsupportedEncodingException {
		msg.setHeader("Message-ID", String.valueOf(id) + "@"+ type +".twitter.vendor.example");
		msg.setHeader("From", getMethodPrefix() + (muser !=null ? muser.getScreenName() : "unknown"));
		msg.setHeader("User", userparam);
	    msg.setSubject(text.length()>255?text.substring(0,255):text);
	    InternetAddress internetAddress = new InternetAddress((muser != null ? muser.getScreenName() : "unknown")+"@"+getName().toLowerCase()+".mediatrix");
	    String name = (muser!=null? muser.getName(): "Unknown");
	    internetAddress.setPersonal(name);
	    msg.setFrom(internetAddress);
	    MimeBodyPart bp = new MimeBodyPart();
	    bp.setText(text, "utf-8");
	    Multipart mp = new MimeMultipart();
	    mp.addBodyPart(bp);
	    msg.setContent(mp);
	}	  
	  
	  /**
	   * With subprojectId 0, returns the first account named userparam found while walking the
	   * project's subprojects in the order they are loaded. Otherwise only the given subproject is
	   * searched. Returns null when no account matches.
	   */
	  private SocialAccount getAccount(Connection con) throws Exception {
		  SocialAccount result = null;
		  if (subprojectId==0) { 
			  Project project=API.getServerAPI().getProjectAPI().load(con, projectId, true);
			  Iterator iterator = API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true).iterator();
			  while (iterator.hasNext()) {
		          Subproject subpro = (Subproject) iterator.next();
		          Map<String, SocialAccount> load = load(subpro.getId(), con);
		          result = getAccountFromSubproject(load);
		          if (result != null)  {
		        	  return result;
		          }
			  }
			  
		  }
		  else {
			  Map<String, SocialAccount> load = load(subprojectId, con);
	          result = getAccountFromSubproject(load);
		  }

		  return result;
	  }

	private SocialAccount getAccountFromSubproject(
			Map<String, SocialAccount> accounts) {
		return accounts != null ? accounts.get(userparam) : null;
	}

	  @Override
	  public int getMessageCount(String type, Connection con) throws Exception {
	    if (found_account == null)
	      return 0;
	    if (option.equals("directmessages")) {
	      return dmessages != null ? dmessages.size() : 0;
	    }
	    else if(option.equals("mentions")) {
	    	return mentions != null ? mentions.size() : 0;
	    }
	    else if(option.equals("usertimeline")) {
	    	return usertimelines != null ? usertimelines.size() : 0;
	    }
	    else if(option.equals("search")) {
	    	return tweets != null ? tweets.size() : 0;
	    }
	    return 0;
	  }
  
	/**
	 * data holds the subproject id at index 0 and the complete account list at index 1. Under a
	 * lock obtained for this connection and subproject, it first removes stored accounts whose id
	 * is not in the list. It then inserts accounts with id 0 under a new sequence id and updates
	 * all others by id. Strings are encoded with UTFCodec, matching the decoding in load.
	 */
	public boolean store(ArrayList<Object> data, Connection con) throws Exception {
		int subprojectId = ((Integer)data.get(0)).intValue();
		ArrayList<SocialAccount> accounts = (ArrayList)data.get(1);
		Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);
		synchronized(SyncFactory.getSync().getSyncObject("storeTwitter", new Object[]{con, subproject})) {
			PreparedStatement bs = null;
			try {
				Map<String, SocialAccount> oldAccounts = load(subprojectId, con);
				Iterator<SocialAccount> iterator = oldAccounts.values().iterator();
				while (iterator.hasNext()) {
					SocialAccount account = iterator.next();
					if (!isIdInList(account, accounts)) {
						delete(con, TABLE_NAME, account.getId());
					}
				}
				Iterator<SocialAccount> accit = accounts.iterator();
				while (accit.hasNext()) {
					SocialAccount tw = accit.next();
					// Closes the previous statement before the next one is prepared. The finally
					// block closes the last one.
					if (bs != null)
						bs.close();
					if (tw.getId() == 0) {
						int newId = ServerSequencer.GetId(TABLE_NAME);
						bs = con.prepareStatement("INSERT INTO " + TABLE_NAME 
								+ "(id, projectid, subprojectid, pos, ruser, login, password, consumerkey, consumersecret, token, tokensecret, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?)");
						bs.setInt(1, newId);
						bs.setInt(2, subproject.getProjectId());
						bs.setInt(3, subproject.getId());
						bs.setInt(4, tw.getPosition());
						bs.setString(5, UTFCodec.encode(tw.getName()));
						bs.setString(6, UTFCodec.encode(tw.getLogin()));
						bs.setString(7, UTFCodec.encode(tw.getPassword()));
						bs.setString(8, UTFCodec.encode(tw.getConsumerkey()));
						bs.setString(9, UTFCodec.encode(tw.getConsumersecret()));
						bs.setString(10, UTFCodec.encode(tw.getToken()));
						bs.setString(11, UTFCodec.encode(tw.getTokenSecret()));
						bs.setBoolean(12, tw.isActive());
						bs.executeUpdate();
						continue;
					}
					bs = con.prepareStatement("update " + TABLE_NAME + " set projectid = ?, subprojectid= ?, pos= ?, ruser= ?, login= ?, password= ?, consumerkey= ?, consumersecret= ?, token= ?, tokensecret= ?, active= ? where id = ?");
					bs.setInt(1, subproject.getProjectId());
					bs.setInt(2, subproject.getId());
					bs.setInt(3, tw.getPosition());
					bs.setString(4, UTFCodec.encode(tw.getName()));
					bs.setString(5, UTFCodec.encode(tw.getLogin()));
					bs.setString(6, UTFCodec.encode(tw.getPassword()));
					bs.setString(7, UTFCodec.encode(tw.getConsumerkey()));
					bs.setString(8, UTFCodec.encode(tw.getConsumersecret()));
					bs.setString(9, UTFCodec.encode(tw.getToken()));
					bs.setString(10, UTFCodec.encode(tw.getTokenSecret()));
					bs.setBoolean(11, tw.isActive());
					bs.setInt(12, tw.getId());
					bs.executeUpdate();
				}
			}
			catch (SQLException e) {
				Log.exception(e, true);
				if (bs != null)
					bs.close();
				throw e;
			} finally {
				if (bs != null) {
					bs.close();
				}
			}
		}
		return true;
	}

	/**
	 * Subproject id 0 returns an empty map without running a query. Only rows with deletedat = 0
	 * are read. Keys are the decoded names, so when two rows share a name, the later row wins.
	 */
	public Map<String, SocialAccount> load(Integer subprojectId, Connection con) throws Exception {
		Map<String, SocialAccount> accounts = new HashMap<String, SocialAccount>();
		if (subprojectId==0)
			return accounts;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE subprojectid = ? and deletedat = 0");
			ps.setInt(1, subprojectId.intValue());
			rs = ps.executeQuery();
			while (rs.next()) {
				SocialAccount tw = new SocialAccount();
				tw.setId(rs.getInt("id"));
				tw.setProjectid(rs.getInt("projectid"));
				tw.setSubprojectid(rs.getInt("subprojectid"));
				tw.setPosition(rs.getInt("pos"));
				tw.setName(UTFCodec.decode(rs.getString("ruser")));
				tw.setLogin(UTFCodec.decode(rs.getString("login")));
				tw.setPassword(UTFCodec.decode(rs.getString("password")));
				tw.setConsumerkey(UTFCodec.decode(rs.getString("consumerkey")));
				tw.setConsumersecret(UTFCodec.decode(rs.getString("consumersecret")));
				tw.setToken(UTFCodec.decode(rs.getString("token")));
				tw.setTokenSecret(UTFCodec.decode(rs.getString("tokensecret")));
				tw.setActive(rs.getInt("active") == 1);
				accounts.put(tw.getName(), tw);
			}
			return accounts;
		} 
		catch (SQLException e) {
			throw e;
		} 
		finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
	}

	public int getType() {
		return TYPE;
	}

	public void register() {
		Log.debug(getName() + " registered");
	}
  
	@Override
	public void setProjectId(int id) {
		projectId = id;
	}
	
	public BaseProvider getProvider(Connection con, int projectId) {
		return new TwitterProvider(con, projectId);
	}

	/**
	 * data holds the project id at index 0 and the account parameter at index 1, whose tags
	 * getUser strips. Each account with that name is checked by fetching its mentions. The break
	 * leaves only the inner loop, so a matching account in another subproject is also tested.
	 * Returns an empty string on success or when nothing matches, and the stack trace text on
	 * failure.
	 */
	public String testAccount(ArrayList<Object> data, Connection con) throws Exception {
		try {
			  int projectId = ((Integer)data.get(0)).intValue();
			  String acc = (String)data.get(1);
			  Project project=API.getServerAPI().getProjectAPI().load(con, projectId, true);
			  Iterator iterator = API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true).iterator();
			  while (iterator.hasNext()) {
		          Subproject subpro = (Subproject) iterator.next();
		          Map<String, SocialAccount> load = load(subpro.getId(), con);
		          Iterator<String> iter = load.keySet().iterator();
		          while (iter.hasNext()) {
		            String account = iter.next();
		            if (account.equals(getUser(acc)))
		            {
			      	      Twitter tw = initTwitter(load.get(account));
			      	      tw.getMentionsTimeline();
		            	break;
		            }
		            
		          }
			  }
		  } catch (Exception e) {
			  StringWriter sw = new StringWriter();
			  PrintWriter pw = new PrintWriter(sw);
			  e.printStackTrace(pw);
			  return sw.toString();
		  }
	      return "";
	}

	/**
	 * Keeps everything before the first "[", for example "bot" for "bot[o:mentions]".
	 */
	private String getUser(String acc) {
		int indexOf = acc.indexOf("[");
		if (indexOf != -1) {
			return acc.substring(0, indexOf);
		}
		return acc;
	}

	@Override
	public void readMessages(Connection con) {
		dmessages = null;
		mentions = null;
		usertimelines = null;
		tweets = null;
		if (found_account == null)
			return;
		try {
			Twitter instance = initTwitter(found_account);
		    // Saved as the handle header for the direct message, mention and timeline feeds.
		    screenName = instance.getScreenName();
		    if(option.equals("directmessages")){
		  		sinceId = readSince(con, found_account.getId(), "dsince");
				dmessages = instance.getDirectMessages(new Paging(sinceId));
		    } else if(option.equals("mentions")){
		  		sinceId = readSince(con, found_account.getId(), "msince");
				mentions = instance.getMentionsTimeline(new Paging(sinceId));
		    } else if (option.equals("usertimeline")) {
		  		sinceId = readSince(con, found_account.getId(), "usince");
		    	usertimelines = instance.getUserTimeline(new Paging(sinceId));
		    } else if (option.equals("search")) {
		  		sinceId = readSince(con, found_account.getId(), "qsince");
		  		Query q = new Query(search);
		  		q.setSinceId(sinceId);
		  		tweets = instance.search(q).getTweets();
		  		// Looks up each search author's profile once. A failed lookup is only logged, so
		  		// that author has no entry.
		  		for (Status tweet : tweets) {
					String uid = tweet.getUser().getScreenName();
					if (!knownUsers.containsKey(uid)) {
						try {
							User user = instance.showUser(uid);
							knownUsers.put(uid, user);
						} catch (Exception e) {
							Log.debug("Twitter: User " + uid + " not found");
						}
					}
				}
		    }
		} catch (TwitterException e) {
			Log.exception(e);
		}
	}
	
	/**
	 * sinceId names the column to read. The result is 1 when there is no row, the stored value is
	 * below 1, or the query fails. For example, a stored 0 becomes 1.
	 */
	public long readSince(Connection con, int accountId, String sinceId) {
		long since = 1;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT " + sinceId + " FROM " + TABLE_NAME + " WHERE id = ?");
			ps.setInt(1, accountId);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				since = rs.getLong(1);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return since<1 ? 1 : since;
	}
	
	/**
	 * Writes the since value to the named column. An SQL error is printed, not thrown, so the
	 * caller carries on.
	 */
	public void updateSince(Connection con, int accountId, String sinceId, long since) {		
		try {
			PreparedStatement ps = con.prepareStatement("UPDATE " + TABLE_NAME + " SET " + sinceId + " = ? WHERE id = ?");
			ps.setLong(1, since);
			ps.setInt(2, accountId);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Applies only to emails whose type equals TYPE.
	 */
	public boolean appliesTo(IEmail email, Message msg) {
		return email.getType() == TYPE;
	}

	public void handleConversion(Connection con, IEmail email, Message msg) {
	}

	public void assignLanguage(Connection con, IEmail newQuestion,
			Message msg) {
	}

	public Customer findCustomerForChannel(Connection con,
			Customer customer, Project project, IEmail email, Message msg) {
		return null;
	}

	public Case findCase(Connection con, IEmail question, Customer customer, Message header) {
		try {
			String[] handles = header.getHeader("X-Twitter-Handle");
			String handle = handles != null && handles.length > 0 ? handles[0] : "any";
			PreparedStatement ps = con.prepareStatement("SELECT c.id FROM vorgang c INNER JOIN frage f on f.vorgangid = c.id INNER JOIN email e on e.id = f.emailid WHERE c.kundenid = ? AND c.titel LIKE ? and e.emaildate > ? order by ID desc");
			ps.setInt(1, customer.getId());
			ps.setString(2, "Tweets @" + handle + " %");
			// The window is 48 × 60 × 60 × 1000 = 172,800,000 ms, which is compared against
			// emaildate as epoch milliseconds.
			ps.setLong(3, System.currentTimeMillis()-(1000*60*60*48));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int cid = rs.getInt(1);
				Case ca = API.getServerAPI().getCaseAPI().load(con, cid);
				rs.close();
				ps.close();
				return ca;
			}
			rs.close();
			ps.close();
			Case ca = new Case();
			ca.setTitle("Tweets @" + handle + " since " + new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
			ca.setCustomerId(customer.getId());
			ca.setComment("");
			API.getServerAPI().getCaseAPI().store(con, ca);
			return ca;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Question createQuestion(Connection con, IEmail email, Message msg) {
		return null;
	}

	public Email createEmail(Connection con, Message msg) {
		return null;
	}

	/**
	 * Adds this channel to the input processor so that it gets polled.
	 */
	public void registerChannels(Connection con, IInputProcessor proc) {
		proc.addInputChannel(this);
	}

	public List<Class<?>> getBRules() {
		
		return null;
	}
	
}
