/*
 * Abstract base for aggregation tables. It provides case-insensitive field lookup, a quoted
 * schema-qualified name, XML tag handling that rejects any tag a subclass does not claim, cloning
 * inside the shared clone context, and plain "schema.table alias" query text. cRegistry maps the
 * XML type keys master, join and view to factories for the concrete classes.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.sql.XSQLAggregationJoinTable;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.factory.AbstractFactoryRegistry;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.jdbc.core.iapi.SQLUtilities;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;

import java.util.ArrayList;
import java.util.List;

public abstract class SQLAggregationTable implements XSQLAggregationTable, IXMLable, SubxPublicCloneable {
	public static IFactoryRegistry<SQLAggregationTable> cRegistry = new AbstractFactoryRegistry<SQLAggregationTable>() {
		@Override
		protected void prime() {
			register("master", GenericFactory.create(SQLAggregationMasterTable.class)); //$NON-NLS-1$
			register("join", GenericFactory.create(SQLAggregationJoinTable.class)); //$NON-NLS-1$
			register("view", GenericFactory.create(SQLAggregationView.class)); //$NON-NLS-1$
		}
	
		public Class<SQLAggregationTable> getProducedType() {
			return SQLAggregationTable.class;
		}
	};
	
	@Override
	public abstract List<SQLField> getAvailableFields();
	
	@Override
	public abstract List<SQLAggregationJoinTable> getJoinedTables();
	
	/**
	 * Linear, case-insensitive search that returns the first match or null. Example: "id" finds a
	 * field named ID. getAvailableFields may trigger loading.
	 */
	@Override
	public SQLField getField(String name) {
		for (SQLField field : getAvailableFields()) {
			if (name.equalsIgnoreCase(field.getName())) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String getLabel() {
		return SQLUtilities.unsqlify(getName());
	}

	@Override
	public abstract SQLAggregatedDataSource getSource();
	
	@Override
	public SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn) {
		// The three-argument form always uses the Peers relationship.
		return join(parentColumn, childTable, childColumn, XSQLAggregationJoinTable.Relationship.Peers);
	}
		
	@Override
	public abstract SQLAggregationJoinTable join(String parentColumn, String childTable, String childColumn, XSQLAggregationJoinTable.Relationship relationship);

	@Override
	public abstract int depth();

	public List<XMLTag> getXMLTags() {
		// Returns a new mutable list on each call, so subclasses can call super and append their
		// own tags.
		return new ArrayList<>();
	}
	
	public Object getXMLTagValue(XMLTag tag) {
		// Any tag not handled by a subclass ends here with InvalidTagException, on both get and
		// set.
		throw new InvalidTagException(this, tag);
	}
	
	public void setXMLTagValue(XMLTag tag, Object value) {
		throw new InvalidTagException(this, tag);
	}

	public String getFullName() {
		String schema = getSource().getDatabaseSchema().getQuotedName();
		Database db = getSource().getDatabaseSchema().getDatabase();
		String name = db.getQuotedIdentifier(getName());
		// An empty or null schema name gives just the quoted table name, with no leading dot.
		if (schema != null && schema.length() > 0) {
			return schema + "." + name; //$NON-NLS-1$
		} else {
			return name;
		}
	}

	@Override
	public abstract SQLRowField getRowField();

	public abstract DatabaseObject getDatabaseObject();

	@Override
	public SQLAggregationTable clone() {
		XCloneContext.cInstance.begin();
		try {
			return (SQLAggregationTable) XCloneContext.cInstance.clone(this, super.clone());
		} catch (CloneNotSupportedException e) {
			// CloneNotSupportedException is rethrown unchecked, and the clone context is still
			// ended in finally.
			throw new RuntimeException(e);
		} finally {
			XCloneContext.cInstance.end();
		}
	}

	/**
	 * Example: schema "sales", table ORDERS, alias "t0" gives quoted sales, ".", quoted ORDERS,
	 * then " t0". An empty alias leaves a trailing space.
	 */
	public String generateQueryString(Database db, String schema, String alias) {
		StringBuilder buffer = new StringBuilder();
		if (schema != null && schema.length() > 0) {
			buffer.append(db.getQuotedIdentifier(schema));
			buffer.append("."); //$NON-NLS-1$
		}
		buffer.append(db.getQuotedIdentifier(getName()));
		buffer.append(" "); //$NON-NLS-1$
		buffer.append(alias);
		return buffer.toString();
	}
	
}
