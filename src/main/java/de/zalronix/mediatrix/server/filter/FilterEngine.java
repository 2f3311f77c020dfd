package de.zalronix.mediatrix.server.filter;

import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;
import de.zalronix.mediatrix.api.interfaces.IFilterEngine;
import de.zalronix.mediatrix.api.interfaces.IFilterProcessListener;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerFilter;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.FilterResult;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.ptme.client.PTMEClient;
import de.zalronix.mediatrix.modules.ptme.data.ProjectData;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.apache.commons.dbutils.DbUtils;

/**
 * Processes all the different types of filters to find a answer to a question. These filter types are Account, Header,
 * Sender, Contex and PTME based filters.
 */
public class FilterEngine implements IFilterEngine {

	/* local variables */
	private static final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon"); //$NON-NLS-1$

	/**
	 * Shared formatter that scales by 100 with one decimal, e.g. 0.725 becomes "72.5%".
	 */
	public static NumberFormat nf = new DecimalFormat("##0.0%");

	public static String formatRelevance( double value ) {
		synchronized ( nf ) {
			return nf.format( value );
		}
	}

	/**
	 * No account, no-op listener, server rules off.
	 */
	public static Filter doFilter( Connection con, //
			Question frage, //
			Project projekt ) throws SQLException {
		return doFilter( con, frage, projekt, null, new IFilterProcessListener() {
			@Override
			public void errorOccured( Filter f, String error ) {
			}

			public void calculatedFilter( Filter filter,
					boolean passedCheck,
					boolean accountBased,
					boolean senderBased,
					boolean typeBased,
					boolean detailBased,
					boolean keywordBased,
					boolean headerBased,
					boolean schlagwort,
					boolean busrules ) {
			}
		}, false );
	}

	public static Filter doFilter( Connection con, //
			Question frage, //
			Project projekt, //
			boolean brActive ) throws SQLException {
		return doFilter( con, frage, projekt, null, new IFilterProcessListener() {

			@Override
			public void errorOccured( Filter f, String error ) {
			}

			public void calculatedFilter( Filter filter,
					boolean passedCheck,
					boolean accountBased,
					boolean senderBased,
					boolean typeBased,
					boolean detailBased,
					boolean keywordBased,
					boolean headerBased,
					boolean schlagwort,
					boolean busrules ) {
			}
		}, brActive );
	}

	/**
	 * Server rules are on for this overload.
	 */
	public static Filter doFilter( Connection con, //
			Question frage, //
			Project projekt, //
			Account konto, //
			IFilterProcessListener parent ) throws SQLException {
		return doFilter( con, frage, projekt, konto, parent, true );
	}

	public static Filter doFilter( Connection con, //
			Question frage, //
			Project projekt, //
			Account konto, //
			IFilterProcessListener parent, //
			boolean brActive ) throws SQLException {
		Filter returnedFilter = null;
		boolean gotit = false;

		// Only a question with an account and no id yet (0) is stored first; the same check runs
		// again after filtering.
		if ( konto != null && frage.getId() == 0 ) {
			API.getServerAPI().getQuestionAPI().store( con, frage );
		}

		kontoWriteLog( con, frage, konto );

		// serialize filtering per account, or per question if no account is given
		Object sync_object = konto;
		if ( konto == null ) {
			// Without an account, only calls for the same question object wait on each other.
			sync_object = frage;
		}

		StringBuffer sb = new StringBuffer();

		synchronized ( sync_object ) {
			List<Filter> filters = projekt.getFilter();
			if ( filters == null || filters.size() == 0 ) {
				API.getServerAPI().getProjectAPI().loadFilter( con, projekt );
				filters = projekt.getFilter();
			}
			// The default-receiver filter is appended after the configured filters, so it is tried
			// only when no earlier filter assigned the question.
			filters = new ArrayList<Filter>( filters );
			filters.add( getDefaultTPFilter( con, projekt ) );

			// A matching filter that is not assigning still has its result applied, logged and
			// passed to the rules; the loop then goes on to the next filter.
			for ( int i = 0; i < filters.size() && !gotit; i++ ) {
				Filter filter = filters.get( i );

				// kopieren, damit der Current Rating das Filter Objekt nur
				// kurz in status zwischenspeichert!
				Filter currentFilter = new Filter();
				currentFilter.copy( filter );

				List<FilterResult> filterMatches = filterMatches( con, currentFilter, frage, konto, projekt, parent, sb );
				if ( !filterMatches.isEmpty() ) {
					filterApplyResult( con, currentFilter, filterMatches, frage, sb );
					filterWriteLog( con, frage, currentFilter, sb );
					if ( brActive ) {
						foundFilter( con, currentFilter, frage, konto, projekt );
					}

					if ( currentFilter.isAssigning() ) {
						gotit = true;
						returnedFilter = currentFilter;
					}
				}
			}

			// This falls back to a fresh default filter when nothing assigned, or when the winner
			// ended with subproject 0 or -1. Its apply step writes into a throwaway buffer, while
			// sb may still hold notes from filters that matched but returned no result.
			if ( returnedFilter == null || returnedFilter.getSubprojectId() == 0 || returnedFilter.getSubprojectId() == -1 ) {
				returnedFilter = getDefaultTPFilter( con, projekt );
				filterApplyResult( con, returnedFilter, Collections.<FilterResult> emptyList(), frage, new StringBuffer() );
				if ( brActive ) {
					foundFilter( con, returnedFilter, frage, konto, projekt );
				}
				filterWriteLog( con, frage, returnedFilter, sb );
			}

		}

		if ( konto != null && frage.getId() == 0 ){
			API.getServerAPI().getQuestionAPI().store( con, frage );
		}

		// returnedFilter is never null here, because the fallback always gets a Filter from
		// getDefaultTPFilter.
		Log.debug( "FilterEngine.doFilter() decides for filter:" + returnedFilter.getName() );
		return returnedFilter;
	}

	/*
	 * Writes the account the question is filtered for to the question log
	 */
	private static void kontoWriteLog( Connection con, Question frage, Account konto ) throws SQLException {
		// Logs "DEFAULT" in place of the account name when no account is given.
		if ( frage != null ) {
			API.getServerAPI().getQuestionAPI().writeLog( con, //
					2, //
					frage.getId(), // Question ID
					0, //
					20, //
					bundle.getString( "emailDemon.TXs4" ) + " " + ( konto != null ? konto.getAccountName() : "DEFAULT" ), false );
		}
	}

	/*
	 * Results from the Filter and the subsequent extensions are written to the log
	 */
	private static void filterWriteLog( Connection con, Question frage, Filter filter, StringBuffer sb ) throws SQLException {
		if ( filter != null && frage != null ) {
			String tpName = API.getServerAPI().getSubprojectAPI().getSubprojectName( con, new Integer( filter.getSubprojectId() ) );

			API.getServerAPI().getQuestionAPI().writeLog( con, //
					2, //
					frage.getId(), // Question ID
					0, //
					18, //
					bundle.getString( "emailDemon.TXs1" ) + " " + filter.getName() + "\n" + bundle.getString( "emailDemon.TXs2" ) + " "
							+ tpName + "\n" + sb.toString(), false );
			// Clearing sb means each log entry holds only the notes gathered since the previous
			// entry.
			sb.delete( 0, sb.length() );
		}
	}

	/*
	 * Result for the determined filter now gets changed to the correct status (folder, status, attention, report..)
	 */
	private static void filterApplyResult( Connection con, Filter filter, List<FilterResult> filterMatches, Question frage, StringBuffer sb ) throws SQLException {
		API.getServerAPI().getFilterAPI().applyResult( con, filter, filterMatches, frage, sb );
		String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();

		// Each extension for the current unit may still change the filter after the API applied
		// the result.
		Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit( unitName, false );
		for ( IMediatrixExtension iMediatrixExtension : extensions ) {
			iMediatrixExtension.assignFilter( con, filter, frage, sb );
		}
	}

	/*
	 * Lets the server rules override subproject, folder, status and priority of a found filter
	 */
	public static void foundFilter( Connection con, Filter filter, Question frage, Account konto, Project projekt ) {
		try {
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(
					con,
					konto != null ? konto.getProjectId() : projekt.getId(),
					RuleHelper.getLongName( IServerEmailDemon.class ) );
			Vector filterparam = ServerRuleInvoker.ServerEmailDemon_foundFilter( rule, con, filter, frage );

			// Rule output is used only as exactly four elements: subproject, folder, status and
			// priority. Otherwise the filter is left unchanged. A bad cast stops the remaining
			// setters, but those already called keep their values.
			if ( filterparam != null && filterparam.size() == 4 ) {
				filter.setSubprojectId( (Integer) filterparam.get( 0 ) );
				filter.setFolder( (Integer) filterparam.get( 1 ) );
				filter.setStatus( (String) filterparam.get( 2 ) );
				filter.setPriority( (Integer) filterparam.get( 3 ) );
			}
		} catch ( Throwable ex1 ) {
			Log.exceptionThrowable( ex1 );
		}

	}

	/**
	 * The first subproject flagged as default receiver wins; null when none is flagged.
	 */
	private static Subproject getDefaultTP( Project projekt ) {
		List<Subproject> v = projekt.getSubprojects();
		for ( Subproject item : v ) {
			if ( item.isDefaultReceiver() ) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Subprojects are loaded on demand; a load failure is only logged. A project without a default
	 * receiver yields a new unnamed Filter.
	 */
	private static Filter getDefaultTPFilter( Connection con, Project projekt ) {
		List<Subproject> subprojects = projekt.getSubprojects();
		if ( subprojects == null || subprojects.size() == 0 ) {
			try {
				projekt.setSubprojects( API.getServerAPI().getProjectAPI().loadSubprojects( con, projekt.getId(), true ) );
				subprojects = projekt.getSubprojects();
			} catch ( SQLException e ) {
				Log.exception( e );
			}
		}
		Subproject returnDefaultReceiver = subprojects != null ? returnDefaultReceiver( projekt ) : null;
		if ( returnDefaultReceiver != null ) {
			Filter f = new Filter();
			f.setName( "__DEFAULT_FILTER__" );
			f.setSubprojectId( returnDefaultReceiver.getId() );
			// Default assignments use status "neu", priority -1 and folder 0.
			f.setStatus( "neu" );
			f.setPriority( -1 );
			f.setFolder( 0 );
			f.setProjectId( projekt.getId() );
			return f;
		}
		return new Filter();
	}

	public static Subproject returnDefaultReceiver( Project p ) {
		for ( Subproject item : p.getSubprojects() ) {
			if ( item.isDefaultReceiver() ) {
				return item;
			}
		}
		return null;
	}

	/*
	 * Do the actual filter assignment processing of the question
	 */
	@Nonnull
	private static List<FilterResult> filterMatches( Connection con, //
			Filter filter, //
			Question frage, //
			Account konto, //
			Project projekt, //
			IFilterProcessListener parent, StringBuffer sb ) throws SQLException {
		boolean extok = true;
		/*
		 * Befinden wir uns in einem Mediatrix Custom Mandant, dann kann ein Filter zusätzlich mit Zusatzinformationen
		 * versehen werden. Diese Informationen werden dann mit dem parameter frage abgeglichen. Für jede Zusatzinformation
		 * muss es eine Validierungsmethode geben.
		 */
		// Zunächst holen wir uns die Extensions, die sub Unit entsprechen.
		String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();

		Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit( unitName, false );
		for ( IMediatrixExtension extension : extensions ) {
			// Short-circuit: once one extension rejects the filter, later extensions'
			// checkFilterCondition is not called.
			extok = extok && extension.checkFilterCondition( con, filter, frage );
		}

		// Speichert die DB Connection, wenn der Filter sie benötigt
		if ( filter.needsConnection() ) {
			filter.setCon( con );
		}

		// stimmen erst mal alle Optionen (Datenbasis, Eintreffer usw.) und die
		// Gültigkeit in dieser Zeit?
		if ( extok ) {
			if ( filter.matches( frage, konto ) ) {

				sb.append( filter.getName() ).append( ":\n" );
				// Dann unterscheiden nach Contex und PTME
				if ( "PTME".equals( filter.getName() ) ) {
					return matchPTME( con, filter, frage, projekt, parent );

				} else if ( filter.getSubMaster() > 0 ) {
					return filterContex( con, filter, frage, projekt, sb );
				} else if ( filter.getSubprojectId() > 0 ) {
					List<FilterResult> res = new ArrayList<FilterResult>();
					FilterResult fr = new FilterResult( filter.getSubprojectId(), 1.0 );
					res.add( fr );
					return res;
				} else {
					// Matching without a subproject still gives a non-empty result with subproject
					// 0. If such a filter is assigning, doFilter then falls back to the default
					// receiver.
					List<FilterResult> res = new ArrayList<FilterResult>();
					FilterResult fr = new FilterResult( 0, 1.0 );
					res.add( fr );
					return res;
				}
			}
		} // endif extensions

		// An empty list tells doFilter this filter did not apply and the next one should be tried.
		return Collections.<FilterResult> emptyList();
	}

	/*
	 * Handling of filters related to the Contex classification engine
	 */
	protected static List<FilterResult> filterContex( Connection con, Filter filter, Question question, Project project, StringBuffer sb ) {

		List<FilterResult> result = API.getServerAPI().getContexAPI().executeContexLogic( con, filter, question, project );

		int nocat = filter.getNocat();
		if ( result.isEmpty() ) {
			// nocat 0, 2, 3 and 4 continue with the next filter,
			// any other value assigns the default subproject
			if ( !( nocat == 2 || nocat == 0 || nocat == 3 || nocat == 4 ) ) {
				sb.append( "Contex:  Not categorized  -> default subproject\n" );
				// Results sent to the default subproject carry relevance 0.0.
				filter.setSubprojectId( getDefaultTP( project ) != null ? getDefaultTP( project ).getId() : 0 );
				List<FilterResult> res2 = new ArrayList<FilterResult>();
				FilterResult fr = new FilterResult( filter.getSubprojectId(), 0.0 );
				res2.add( fr );
				return res2;
			} else {
				sb.append( "Contex: Contex: Not categorized -> Next Filter\n" );
				Log.debug( "Contex: Not categorized -> Next Filter\n" );
				return Collections.<FilterResult> emptyList(); // continue with
				// next filter
			}
		} else if ( nocat == 0 ) {
			// if nocat = 0 the result is returned without threshold check
			return result;
		}

		sb.append( "Contex:\n" );
		// Only the first Contex result is checked against the threshold.
		FilterResult best = result.get( 0 );
		// cat is a percentage from the database, and it is 0 when no row exists or the query
		// fails.
		int cat = getSchwellwertCat( con, best.getSubprojectId(), filter.getSubMaster() );

		// relevance above the subproject threshold (Richtige Zuordnung zum
		// Teilprojekt)
		if ( ( best.getRelevance() * 100.0 ) > cat ) {

			sb.append( "relevance " ).append( formatRelevance( best.getRelevance() ) ).append( " >= level subproject " ).append( cat ).append( "%\n" );

			filter.setSubprojectId( best.getSubprojectId() );
			return result;
		} else {
			Log.debug( "  - threshold of " + cat + ".0% not achieved. Dropping out." );

			sb.append( "relevance " ).append( formatRelevance( best.getRelevance() ) ).append( " < level subproject " ).append( cat ).append( "%\n" );
			// if nocat = 2 -> continue with next filter
			if ( nocat == 2 ) {
				sb.append( "continue to next filter\n" );
				return Collections.emptyList();
			}

			// otherwise assign to the default receiver (Zuordnung zum
			// Standardempfänger)
			sb.append( "inserted to default subproject.\n" );
			filter.setSubprojectId( getDefaultTP( project ) != null ? getDefaultTP( project ).getId() : 0 );
			List<FilterResult> res2 = new ArrayList<FilterResult>();
			FilterResult fr = new FilterResult( filter.getSubprojectId(), 0.0 );
			res2.add( fr );
			return res2;
		}

	}

	/*
	 * Verändert das Header Feld der Frage (sofern vorhanden) so , dass es den übergebenen header enthält. Dies ist
	 * wichtig, damit er auch in der DB landet
	 *
	 * Das Ändern wird sinnvoller Weise immer gleich in der übergebenen Frage vorgenommen.
	 *
	 * @param header Der hinzuzufügende Header
	 */
	public static void addHeader( Email frage, String header ) {
		// With a null question or header, nothing changes. Otherwise both parts are trimmed and
		// joined with CRLF, and the result ends in CRLF, e.g. "A: 1\r\n" plus "B: 2" gives "A:
		// 1\r\nB: 2\r\n". Null headers give "\r\nB: 2\r\n".
		if ( frage != null && header != null ) {
			StringBuffer nh = new StringBuffer( frage.getHeaders() != null ? frage.getHeaders().trim() : "" );
			nh.append( "\r\n" ).append( header.trim() ).append( "\r\n" );
			frage.setHeaders( nh.toString() );
		}
	}

	/**
	 * The three Schwellwert lookups read one column each from the same contexteilprojekt row with
	 * usagetype 0. Only the first row is used, and 0 is returned when there is no row or on any
	 * exception.
	 */
	public static int getSchwellwertCat( Connection con, int teilprojekt, long contexmaster ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement( "SELECT cat FROM contexteilprojekt WHERE teilprojektid = ? AND contexsubcat = ? AND usagetype = 0" );
			ps.setInt( 1, teilprojekt );
			ps.setLong( 2, contexmaster );
			rs = ps.executeQuery();
			int ret = 0;
			if ( rs.next() ) {
				ret = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
			return ret;
		} catch ( Exception e ) {
			Log.exception( e );
			return 0;
		} finally {
			DbUtils.closeQuietly( rs );
			DbUtils.closeQuietly( ps );
		}
	}

	public static int getSchwellwertSicher( Connection con, int teilprojekt, long contexmaster ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement( "SELECT sicher FROM contexteilprojekt WHERE teilprojektid = ? AND contexsubcat = ? AND usagetype = 0" );
			ps.setInt( 1, teilprojekt );
			ps.setLong( 2, contexmaster );
			rs = ps.executeQuery();
			int ret = 0;
			if ( rs.next() ) {
				ret = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
			return ret;
		} catch ( Exception e ) {
			Log.exception( e );
			return 0;
		} finally {
			DbUtils.closeQuietly( rs );
			DbUtils.closeQuietly( ps );
		}
	}

	public static int getSchwellwertDunkel( Connection con, int teilprojekt, long contexmaster ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement( "SELECT dunkel FROM contexteilprojekt WHERE teilprojektid = ? AND contexsubcat = ? AND usagetype = 0" );
			ps.setInt( 1, teilprojekt );
			ps.setLong( 2, contexmaster );
			rs = ps.executeQuery();
			int ret = 0;
			if ( rs.next() ) {
				ret = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
			return ret;
		} catch ( Exception e ) {
			Log.exception( e );
			return 0;
		} finally {
			DbUtils.closeQuietly( rs );
			DbUtils.closeQuietly( ps );
		}
	}

	/*
	 * Returns the filter results if the question is assigned by PTME, otherwise an empty list.
	 *
	 * This method delegates to frageFilterPTME().
	 */
	private static List<FilterResult> matchPTME( Connection con, Filter filter, Email frage, Project projekt, IFilterProcessListener parent ) throws SQLException {
		ProjectData pd = MediatrixServerAPI.getServerAPI().getPTMEEngineAPI().getDataForProject( projekt.getId() );
		Filter tmpptme = frageFilterPTME( con, frage, projekt, parent, filter );
		// Null covers an unreachable client, no category, and any exception inside
		// frageFilterPTME.
		if ( tmpptme == null ) {
			Log.debug( "PTME                            | | | | | | | | | | | => not active" );
			return Collections.<FilterResult> emptyList();
		}
		Log.debug( "PTME                            |+|+|+|+|+|+|+|+|+|+| => active" );
		filter.setSubprojectId( tmpptme.getSubprojectId() );
		List<FilterResult> res = new ArrayList<FilterResult>();
		// Relevance is the project's daily PTME value, not a score for this email.
		FilterResult fr = new FilterResult( tmpptme.getSubprojectId(), pd.getDailyrel() );
		res.add( fr );
		return res;
	}

	/*
	 * Returns a filter with the subproject PTME assigned the question to, or null if PTME did not categorize it.
	 */
	public static Filter frageFilterPTME( Connection con, Email question, Project projekt, IFilterProcessListener parent, Filter filter ) throws SQLException {

		Log.debug( "frageFilterPTME(Frage question) START" );
		String body = question.getBody();
		String title = question.getSubject();
		// Subject and body pass through the IServerFilter rules of the filter's project before
		// categorizing.
		title = getTitleForContex( con, question, filter, title );
		body = getBodyForContex( con, question, filter, body );
		Subproject standardReceiver = getDefaultTP( projekt );
		// With no default receiver, an unknown PTME class is assigned to subproject 0.
		int std = standardReceiver != null ? standardReceiver.getId() : 0;

		try {
			PTMEClient client = PTMEClient.getClient( "emaildemon" );
			if ( client == null ) {
				Log.debug( "Kein PTMEClient erreichbar!" );
				Log.debug( "frageFilterPTME(Frage question) return 1" );
				return null;
			} else {
				// Problem wird versucht zu klassifizieren
				int result = (int) client.categorizeEmail( projekt.getId(), question.getEmailId(), title, body );
				// Wenn gefundene Klasse identifiziert
				if ( result >= 0 ) {
					Log.debug( "PTME hat kategorisiert." );
					boolean found = false;
					for ( Subproject tp : projekt.getSubprojects() ) {
						if ( tp.getId() == result ) {
							found = true;
							break;
						}
					}
					// An id outside this project's subprojects is replaced by the default
					// receiver, and the listener is told.
					if ( !found ) {
						String fehler = "FEHLER IN PTME!!!!\nEs wurde versucht eine eMail einem nicht existenten Teilprojekt zuzuordnen\n" + "Das aktuelle Projekt ist: " + projekt.getName() + " (" + projekt.getId() + ")\n"
								+ "Die Id des gefundenen Teilprojekts ist: " + result + "\n" + "Die eMail wurde dem Standardempfänger zugeordnet!";
						if ( parent != null ) {
							parent.errorOccured( filter, fehler );
						}
						Log.debug( fehler );
						result = std;
					}
					Filter f = new Filter();
					f.setName( "PTME" );
					f.setSubprojectId( result );
					f.setStatus( "neu" );
					Log.debug( "frageFilterPTME(Frage question) return 2" );
					return f;
				} else {
					Log.debug( "PTME hat keine Ahnung." );
				}
			}
		} catch ( Exception e ) {
			Log.exception( e, true );
			Log.message( "frageFilterPTME(Frage question) Exception" );
		}
		Log.debug( "frageFilterPTME(Frage question) end" );
		Log.debug( "Irgendwas ist schiefgegangen" );
		// Reached after a negative category or an exception.
		return null;
	}

	/*
	 * Returns the body value but is subject to business rules via the IServerFilter interface with the method called
	 * getBodyForCategorisation(). Business Rules will overwrite the default behaviour.
	 */
	public static String getBodyForContex( Connection con, Email question, Filter filter, String body ) {

		try {
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule( con, filter.getProjectId(), RuleHelper.getLongName( IServerFilter.class ) );
			// The rule may return a replacement body; on any Throwable the unchanged body is
			// returned.
			return ServerRuleInvoker.ServerFilter_getBodyForCategorisation( rule, con, question, filter, body );
		} catch ( Throwable ex1 ) {
			Log.exceptionThrowable( ex1 );
		}
		return body;

	}

	/*
	 * Returns the subject value but is subject to business rules via the IServerFilter interface with the method called
	 * getSubjectForCategorisation(). Business Rules will overwrite the default behaviour.
	 */
	public static String getTitleForContex( Connection con, Email question, Filter filter, String subject ) {
		try {
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule( con, filter.getProjectId(), RuleHelper.getLongName( IServerFilter.class ) );
			// The rule may return a replacement subject; on any Throwable the unchanged subject is
			// returned.
			return ServerRuleInvoker.ServerFilter_getSubjectForCategorisation( rule, con, question, filter, subject );
		} catch ( Throwable ex1 ) {
			Log.exceptionThrowable( ex1 );
		}
		return subject;
	}

}
