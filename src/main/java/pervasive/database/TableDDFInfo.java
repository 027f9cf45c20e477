/*
 * Plain data holder for one table's definition: name, data path, table flags and arrays of
 * per-column and per-index-segment entries. Table's constructor reads it, taking dataPath as the
 * data file name, flags for its nullable-column check, columnInfo to build column metadata and
 * indexInfo to name index segments. The toString methods only format these fields as one line per
 * field.
 */
package pervasive.database;

////////////////////////////////////////////////////////////////////////////////
//
//  This class contains the data file info in a structural method.
//
////////////////////////////////////////////////////////////////////////////////

class TableDDFInfo {
	String name;
	String dataPath;
	int flags;
	ColumnDDFInfo[] columnInfo;
	IndexDDFInfo[] indexInfo;

	/**
	 * Reads columnInfo.length and indexInfo.length directly, so both arrays must be set first or a
	 * NullPointerException results; an empty array prints a count of 0 and no entries.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "Table Name: " );
		sb.append( this.name );
		sb.append( "\n" );
		sb.append( "Datapath: " );
		sb.append( this.dataPath );
		sb.append( "\n" );
		sb.append( "Flags: " );
		sb.append( this.flags );
		sb.append( "\n" );

		sb.append( "Column DDF Count: " );
		sb.append( this.columnInfo.length );
		sb.append( "\n" );
		sb.append( "\nColumn DDF Info:\n" );
		sb.append( getColumnInfoString() );
		sb.append( "\n" );

		sb.append( "Index DDF Count: " );
		sb.append( this.indexInfo.length );
		sb.append( "\n" );
		sb.append( "\nIndex DDF Info:\n" );
		sb.append( getIndexInfoString() );

		return sb.toString();
	}

	private String getColumnInfoString() {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < this.columnInfo.length; i++ ) {
			sb.append( this.columnInfo[i] );
			sb.append( "\n" );
		}
		return sb.toString();
	}

	private String getIndexInfoString() {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < this.indexInfo.length; i++ ) {
			sb.append( this.indexInfo[i] );
			sb.append( "\n" );
		}
		return sb.toString();
	}

	/**
	 * One entry per index segment; Table.findIndexDDFInfo matches on the pair index and segment,
	 * where segment counts from 0 within its index.
	 */
	class IndexDDFInfo {
		int index;
		int segment;
		String columnName;
		String name;
		int flags;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( "Index: " );
			sb.append( this.index );
			sb.append( "\n" );
			sb.append( "Segment: " );
			sb.append( this.segment );
			sb.append( "\n" );
			sb.append( "ColumnName: " );
			sb.append( this.columnName );
			sb.append( "\n" );
			sb.append( "Name: " );
			sb.append( this.name );
			sb.append( "\n" );
			sb.append( "Flags: " );
			sb.append( this.flags );

			return sb.toString();
		}
	}

	/**
	 * offset and size go to TableMetaData.addColumn, which takes offset as the column's start in
	 * the record and offset + size as its end.
	 */
	class ColumnDDFInfo {
		String name;
		int type;
		int size;
		int offset;
		int decimal;
		int flags;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( "Name: " );
			sb.append( this.name );
			sb.append( "\n" );
			sb.append( "Type: " );
			sb.append( this.type );
			sb.append( "\n" );
			sb.append( "Size: " );
			sb.append( this.size );
			sb.append( "\n" );
			sb.append( "Offset: " );
			sb.append( this.offset );
			sb.append( "\n" );
			sb.append( "Decimal: " );
			sb.append( this.decimal );
			sb.append( "\n" );
			sb.append( "Flags: " );
			sb.append( this.flags );

			return sb.toString();
		}
	}

}
