/*
 * Decides how a column's existing values are carried over when its type changes on an Oracle
 * database, and registers the Oracle column definitions used for each ColumnType.
 * getTypeConversion first checks for identical or widening types, which need only an ALTER TABLE,
 * then switches on the new base type and, within that, on the old one. Each remaining case returns
 * a ColumnTypeConversion that wraps the old column in an SQL expression given as a prefix and a
 * suffix; null means no conversion is known.
 */
package de.zalronix.mediatrix.db.columntype.mapper;

import de.zalronix.mediatrix.db.columntype.ColumnBaseType;
import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.columntype.DbColumnTypeBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;

public class OracleColumnTypeMapper extends AbstractColumnTypeMapper
{
   private static final ColumnTypeConversion CONV_TO_CHAR = new ColumnTypeConversion("to_char(", ")");
   private static final ColumnTypeConversion DEFAULTCONV_TO_DATE = new ColumnTypeConversion("to_date(", ")");

   private static final ColumnTypeConversion CONV_TO_CHAR_THEN_NUMBER = new ColumnTypeConversion("to_number(to_char(", "))");
   private static final ColumnTypeConversion CONV_RAW_TO_VARCHAR_THEN_NUMBER = new ColumnTypeConversion("to_number(utl_raw.cast_to_varchar2(", "))");
   /**
    * Oracle subtracts dates to a number of days, and 86400000.0 is the milliseconds in a day, so a
    * date one day after the base literal yields 86400000.
    */
   private static final ColumnTypeConversion CONV_DATE_TO_NUMBER = new ColumnTypeConversion("to_number((", " - to_date('01-JAN-1970')) * 86400000.0)");

   private static final ColumnTypeConversion CONV_RAW_TO_VARCHAR = new ColumnTypeConversion("utl_raw.cast_to_varchar2(", ")");

   private static final ColumnTypeConversion CONV_TO_RAW = new ColumnTypeConversion("utl_raw.cast_to_raw(", ")");

   /**
    * Inverse of CONV_DATE_TO_NUMBER: the stored number is divided back into days and added to the
    * same base literal, so 43200000 becomes the base plus half a day.
    */
   private static final ColumnTypeConversion CONV_NUMERIC_TO_DATE = new ColumnTypeConversion("to_date('01-JAN-1970') + (", " / 86400000.0)");
   private static final ColumnTypeConversion CONV_RAW_TO_DATE = new ColumnTypeConversion("to_date(utl_raw.cast_to_varchar2(", "))");
   
   private static final DbColumnTypeBuilder DB_INT = new DbColumnTypeBuilder("number(11,0)");
   private static final DbColumnTypeBuilder DB_LONGINT = new DbColumnTypeBuilder("number(20,0)");
   private static final DbColumnTypeBuilder DB_STRING = new DbColumnTypeBuilder("varchar2(%s char)", 255L);
   private static final DbColumnTypeBuilder DB_TEXT = new DbColumnTypeBuilder("clob");
   private static final DbColumnTypeBuilder DB_BOOL = new DbColumnTypeBuilder("number(1,0)");
   private static final DbColumnTypeBuilder DB_DATE = new DbColumnTypeBuilder("date");

   public static final OracleColumnTypeMapper INSTANCE = new OracleColumnTypeMapper();

   /**
    * Private, so INSTANCE is the only instance; it maps each listed ColumnType to its Oracle
    * column definition.
    */
   private OracleColumnTypeMapper()
   {
      remap(ColumnType.INT  , DB_INT     );
      remap(ColumnType.LONGINT, DB_LONGINT);
      remap(ColumnType.STRING , DB_STRING);
      remap(ColumnType.TEXT   , DB_TEXT  );
      remap(ColumnType.BOOL   , DB_BOOL  );
      remap(ColumnType.DATE   , DB_DATE  );
   }

   @Override
   public ColumnTypeConversion getTypeConversion(ColumnMD oldMD, ColumnMD newMD)
   {
      ColumnType oldType = oldMD.getType();
      ColumnType newType = newMD.getType();

      // Two null types compare equal here, so they return BY_ALTER_TABLE before the null check
      // below is reached.
      if (oldType == newType)
      {
         return ColumnTypeConversion.BY_ALTER_TABLE;
      }

      if (oldType == null  ||  newType == null)
      {
         return null;
      }

      ColumnBaseType oldBaseType = oldType.getBaseType();
      ColumnBaseType newBaseType = newType.getBaseType();

      // Only a move to a ColumnType constant declared at or after the old one counts as this case;
      // a move backwards within one base type reaches the switch below, where for example NUMERIC
      // to NUMERIC returns BY_DIRECT_INSERT.
      if (oldBaseType == newBaseType  &&  oldType.ordinal() <= newType.ordinal())
      {
         // subtype change within same base type: not a problem
         return ColumnTypeConversion.BY_ALTER_TABLE;
      }

      switch (newBaseType)
      {
      case NUMERIC:
         switch (oldBaseType)
         {
         case NUMERIC:
            return ColumnTypeConversion.BY_DIRECT_INSERT;

         case CHARSTRING:
            // TEXT is wrapped in to_char before to_number, while other character types are
            // inserted as they are.
            if (oldType == ColumnType.TEXT)
            {
               return CONV_TO_CHAR_THEN_NUMBER;
            }
            else
            {
               return ColumnTypeConversion.BY_DIRECT_INSERT;
            }

         case BINARY:
            return CONV_RAW_TO_VARCHAR_THEN_NUMBER;

         case DATE:
            return CONV_DATE_TO_NUMBER;
         }
         // Reached only when the old base type has no case above, which falls out to the final
         // null.
         break;

      case CHARSTRING:
         // A TEXT target goes through to_char, unless the old base type is binary.
         if (newType == ColumnType.TEXT  &&  oldBaseType != ColumnBaseType.BINARY)
         {
            return CONV_TO_CHAR;
         }
         
         switch (oldBaseType)
         {
         case NUMERIC:
         case CHARSTRING:
            return ColumnTypeConversion.BY_DIRECT_INSERT;

         case BINARY:
            return CONV_RAW_TO_VARCHAR;

         case DATE:
            return CONV_TO_CHAR;
         }
         break;

      case BINARY:
         // Every old type, binary ones included, is cast with utl_raw.cast_to_raw for a binary
         // target.
         return CONV_TO_RAW;

      case DATE:
         switch (oldBaseType)
         {
         case NUMERIC:
            return CONV_NUMERIC_TO_DATE;

         case BINARY:
            return CONV_RAW_TO_DATE;

         // Covers character and date sources, so a move backwards among DATE subtypes also goes
         // through to_date.
         default:
            return DEFAULTCONV_TO_DATE;
         }
      }

      return null;
   }
}
