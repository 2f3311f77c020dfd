package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.RawTableMD;

/**
 * Über diese Schnittstelle können spezifische <b>Datenbankbasisoperationen</b>
 * durchgeführt werden.<br/>
 * Ziel der Klasse ist die Entkoppelung von Datenbankspezifika welche in
 * den plattformbezogenen Implementationen gekapselt werden.
 */
public interface DatabaseBaseSql {
  /**
   * Baut ein Konstruktionsstatement für eine neue "nackte" Tabelle.<br/>
   * Es darf in der Entität noch keine PK/FK-Definitionen geben.
   * @param newMD die neue Tabellenentität (ohne Constraints)
   * @return das erzeugte SQL-Statement zum Erzeugen der Tabellen
   */
  public String sqlCreateRawTable(final RawTableMD newMD);

  /**
   * Baut ein Statement zum Umbenennen der Tabelle.
   * @param oldName alter Tabellenname
   * @param newName neuer Tabellenname
   * @return das Statement
   */
  public String sqlRenameTable(EntityName oldName, EntityName newName);

  /**
   * Bildet das SQL-Statement zum Löschen der Tabelle.
   * @param tableName betroffene Tabelle
   * @return das SQL-Statement
   */
  public String sqlDropTable(EntityName tableName);

}
