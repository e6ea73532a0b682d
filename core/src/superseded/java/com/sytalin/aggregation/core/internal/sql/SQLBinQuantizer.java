/*
 * Groups numeric values into fixed-width bins inside SQL, with offset 0, width 10 and ascending
 * sort as defaults. generateQuerySQL builds (value - offset) / width and wraps it in the dialect's
 * floor function, so the query yields a bin index. A shared factory creates and recognises
 * instances, and createCopy returns a new instance with the given settings.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.quantizer.AbstractBinQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLBinQuantizer;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.iapi.Printf;
import com.subx.general.data.core.api.Sort;
import com.subx.jdbc.core.iapi.SQLUtilities;

public class SQLBinQuantizer extends AbstractBinQuantizer implements XSQLBinQuantizer, SQLQuantizer
{
  public static final XSQLBinQuantizer.Factory cFactory = new XSQLBinQuantizer.Factory()
  {
    @Override
    public XSQLBinQuantizer  create()
    {
      return new SQLBinQuantizer();
    }

    @Override
    public XSQLBinQuantizer  create(double offset, double width)
    {
      return new SQLBinQuantizer(offset, width);
    }

    public boolean  created(Object object)
    {
      return (object instanceof SQLBinQuantizer);
    }

    @Override
    public String  getLabel()
    {
      return Messages.getString("SQLBinQuantizer_BinQuantizerLabel");
    }

    public Class<? extends XSQLBinQuantizer>  getProducedType()
    {
      return SQLBinQuantizer.class;
    }
  };

  public SQLBinQuantizer()
  {
    this(0, 10);
  }

  public SQLBinQuantizer(double offset, double width)
  {
    this(offset, width, null, Sort.Ascending);
  }

  public SQLBinQuantizer(double offset, double width, INumberFormat.Single format, Sort sort)
  {
    super(offset, width, format, sort);
  }

  @Override
  public boolean canAutoSummarize(IAggregationField field)
  {
    // Whether auto-summarizing works depends on the field's SQL dialect; the field must be an
    // SQLField, or the cast throws.
    return ((SQLField) field).getSource().getDialect().canAutoSummarize();
  }

  @Override
  public String  getLabel(IAggregationField field)
  {
    // Fills the label pattern with the field name passed through unsqlify.
    return Printf.format(Messages.getString("SQLBinQuantizer_LabelPattern"), new Object[] { SQLUtilities.unsqlify(field.getName()) });
  }

  @Override
  public String  generateQuerySQL(SQLField field, String alias)
  {
    // For example, offset 0, width 10 and a value of 37 give (37 - 0) / 10 = 3.7, which floors to
    // bin 3; offset 5 gives (37 - 5) / 10 = 3.2, which is also bin 3.
    String    arg = "(" + field.getSQL(alias) + " - " + getOffset() + ") / " + getWidth();

    return Printf.format(field.getSource().getDialect().getFunctionSyntax("floor"), new Object[] { arg });
  }

  @Override
  public SQLBinQuantizer  createCopy(double offset, double width, INumberFormat.Single format, Sort sort)
  {
    return new SQLBinQuantizer(offset, width, format, sort);
  }
}
