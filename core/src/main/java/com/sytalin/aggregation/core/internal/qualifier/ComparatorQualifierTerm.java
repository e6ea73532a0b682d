/*
 * Represents one comparison in a qualifier tree as an ordered argument list plus the comparator
 * that judges it. The first argument is the left-hand field expression and the remaining ones are
 * right-hand values. setComparator resizes that list to the comparator's argument count, padding
 * with defaults derived from the left-hand type. setField, setArgument, setValue and replaceRHS
 * edit the list in place and keep the field member in step with argument 0. activate and
 * deactivate forward to each argument, isValid checks count and types, and the XML tag methods
 * persist the field, the comparator name and the raw argument list.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.Comparator;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.factory.GenericFactory;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectArrayTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.QualifierComparator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ComparatorQualifierTerm extends QualifierTerm implements XComparatorQualifierTerm
{
    /**
     * Builds terms through either the field-only or the field-with-quantizer constructor;
     * GenericFactory is handed the concrete class.
     */
    public static class Factory extends GenericFactory<XComparatorQualifierTerm> implements
            XComparatorQualifierTerm.Factory
    {
        public Factory()
        {
            super(ComparatorQualifierTerm.class);
        }

        public XComparatorQualifierTerm create(IAggregationField field)
        {
            return new ComparatorQualifierTerm(field);
        }

        public XComparatorQualifierTerm create(IAggregationField field, IQuantizer quantizer)
        {
            return new ComparatorQualifierTerm(field, quantizer);
        }
    }

    public ComparatorQualifierTerm()
    {
        this(null);
    }

    public ComparatorQualifierTerm(IAggregationField field)
    {
        this.field = field;
        // Index 0 holds the LHS; every other method here treats index 0 as the field side and
        // indexes 1 onward as the comparator's values.
        args.add(XQualifierExpression.Field.cFactory.create(field));

        // new instances assume a valid LHS
        setComparator(AggregationQualifierComparators.IS_NOT_NULL);
    }

    public ComparatorQualifierTerm(IAggregationField field, IQuantizer quantizer)
    {
        this.field = field;
        // Only a non-null field gets a grouped LHS carrying the quantizer; with no field the
        // quantizer is ignored and a plain field expression wrapping null is used.
        if(field != null)
            args.add(XQualifierExpression.GroupedField.cFactory.create(field, quantizer));
        else
            args.add(XQualifierExpression.Field.cFactory.create(field));

        // new instances assume a valid LHS
        setComparator(AggregationQualifierComparators.IS_NOT_NULL);
    }

    /**
     * Mirrors the field of the LHS expression; setField and setArgument(0, ...) update the two
     * together.
     */
    IAggregationField field;
    QualifierComparator comparator;
    /**
     * Position 0 is the LHS, positions 1 onward are values; setValue and setXMLTagValue may
     * replace the list object itself rather than edit it.
     */
    List<XQualifierExpression> args = new ArrayList<XQualifierExpression>();

    /**
     * Forwards to every argument in list order, LHS first; deactivate walks the same list.
     */
    public void activate(QModel model, QAggregationMatrix aggMatrix)
    {
        for(XQualifierExpression exp : getArguments())
        {
            exp.activate(model, aggMatrix);
        }
    }

    public void deactivate(QAggregationMatrix aggMatrix)
    {
        for(XQualifierExpression exp : getArguments())
        {
            exp.deactivate(aggMatrix);
        }
    }

    public XQualifierExpression getLHS()
    {
        return args.get(0);
    }

    public IAggregationField getField()
    {
        return field;
    }

    /**
     * A change counts as a type change when either field is null or their data types differ, e.g.
     * swapping an Integer field for a String field; then all values are discarded and the term is
     * reset to LHS plus IS_NOT_NULL padding.
     */
    public void setField(IAggregationField field)
    {
        if(!Objects.equals(this.field, field))
        {
            boolean typeChanged = this.field == null || field == null
                    || this.field.getType() != field.getType();
            this.field = field;
            if(typeChanged)
            {
                // reinitialize args
                args.clear();
                addArgument(0, XQualifierExpression.Field.cFactory.create(field));
                setComparator(AggregationQualifierComparators.IS_NOT_NULL);
            }
            else
            {
                // Same data type, so the existing right-hand values still fit and only the LHS is
                // swapped; the new LHS is a plain field expression with no quantizer.
                setArgument(0, XQualifierExpression.Field.cFactory.create(field));
            }
        }
    }

    public List<XQualifierExpression> getArguments()
    {
        return Collections.unmodifiableList(args);
    }

    /**
     * A fixed comparator needs exactly its argument count, LHS included; a variable one needs the
     * LHS plus at least one value, so a size-1 list fails and a size-3 list passes.
     */
    public boolean isValid()
    {
        // an argument count of -1 marks a comparator with a variable number of arguments
        if(!(field != null && comparator != null && (comparator.getArgumentCount() == -1
                && args.size() > 1 || args.size() == comparator.getArgumentCount())))
            return false;

        // Argument 0 is checked against its own type; later ones against the comparator's expected
        // type when it has one, otherwise the LHS type, e.g. an Integer field under a comparator
        // expecting String checks argument 1 as String.
        DataType expectedType = args.get(0).getType();
        for(int ct = 0; ct < args.size(); ++ct)
            if(!args.get(ct).isValid(ct > 0 && comparator.getExpectedType().isPresent()
                    ? (DataType)comparator.getExpectedType().get() : expectedType))
                return false;

        return true;
    }

    public List<? extends XQualifierTerm> getTerms()
    {
        return Collections.emptyList();
    }

    public QualifierComparator getComparator()
    {
        return comparator;
    }

    /**
     * Null removes the argument at that index, shifting later ones down; index 0 accepts only a
     * field expression (GroupedField extends Field) and updates field, while other indexes must
     * match the expected type exactly or IllegalArgumentException is thrown.
     */
    public void setArgument(int arg, XQualifierExpression expression)
    {
        if(expression == null)
        {
            removeArgument(arg);
        }
        else
        {
            if(arg == 0)
            {
                if(!(expression instanceof XQualifierExpression.Field))
                    throw new RuntimeException("Cannot set first argument");
                field = ((XQualifierExpression.Field)expression).getField();
            }
            else
            {
                // the comparator's expected type wins over the type of the LHS
                DataType expectedType =
                        getComparator().getExpectedType().isPresent() ? (DataType)getComparator()
                                .getExpectedType().get() : getLHS().getType();

                if(!Objects.equals(expression.getType(), expectedType))
                    throw new IllegalArgumentException(MessageFormat.format(
                            Messages.getString("ComparatorQualifierTerm.InvalidArgTypeMsg"),
                            expectedType, expression.getType()));
            }

            // Gaps are padded with defaults first: on a list of size 2, setArgument(4, x) appends
            // three defaults, then overwrites index 4, leaving defaults at 2 and 3.
            while(arg >= args.size())
                args.add(getDefaultArgument());
            args.set(arg, expression);
        }
    }

    /**
     * For a fixed count of 3 on a list of size 1, two defaults are appended; for a count of 1 on
     * size 3, the two values are dropped.
     */
    public void setComparator(QualifierComparator comparator)
    {
        this.comparator = comparator;

        // A variable comparator trims to at most the LHS and one value but adds nothing, so a term
        // holding only the LHS stays at size 1 and isValid rejects it until a value is added.
        if(comparator.getArgumentCount() == -1)
        {
            // if the new comparator is variable keep at most the LHS and one
            // value
            while(args.size() > 2)
                args.remove(args.size() - 1);
        }
        else
        {
            // set the number of arguments for the fixed argument comparator
            while(args.size() > comparator.getArgumentCount())
                args.remove(args.size() - 1);

            // Padding calls getDefaultArgument, which reads the LHS type, so the LHS must already
            // sit at index 0.
            while(args.size() < comparator.getArgumentCount())
                args.add(getDefaultArgument());
        }
    }

    /**
     * Drops every argument after the LHS and appends the new ones in order, with neither the type
     * check of setArgument nor a count check against the comparator; the list must already hold
     * the LHS or args.add(1, ...) throws.
     */
    public void replaceRHS(List<XQualifierExpression> newExpressions)
    {
        int index = 1;
        while(args.size() > 1)
        {
            args.remove(1);
        }

        for(XQualifierExpression exp : newExpressions)
        {
            args.add(index++, exp);
        }
    }

    /**
     * Builds a fresh default value for the LHS data type; nothing is stored in the list.
     */
    public XQualifierExpression getDefaultArgument()
    {
        return XQualifierExpression.getDefaultValue(getLHS().getType());
    }

    @Override
    public ComparatorQualifierTerm clone()
    {
        // begin and end bracket this clone in the shared clone context; the finally block makes
        // end run even when cloning throws.
        XCloneContext.cInstance.begin();
        try
        {
            ComparatorQualifierTerm term = (ComparatorQualifierTerm)XCloneContext.cInstance.clone(this,
                    (ComparatorQualifierTerm)super.clone());
            // When the field's source has been cloned in this same context, the copy's field is
            // resolved against that cloned source; otherwise it keeps the original field
            // reference.
            IAggregatedDataSource source = XCloneContext.cInstance.getCloned(
                    field.getSource(), false);
            if(source != null)
            {
                term.field = source.resolveField(field);
            }
            // Replaces the args reference the copy received from super.clone with a list built by
            // CollectionUtilities.deepClone.
            term.args = CollectionUtilities.deepClone(args);
            return term;
        }
        finally
        {
            XCloneContext.cInstance.end();
        }
    }

    public String getShortString()
    {
        return AggregationQualifierComparators.INSTANCE.getComparatorString(comparator, args.toArray());
    }

    private static final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("field",
            IAggregationField.cRegistry);
    /**
     * A value read under this enum tag is mapped to a comparator by setXMLTagValue; getXMLTagValue
     * has no branch for it and defers to the superclass, while the comparator is written by name
     * under qualifier-comparator.
     */
    private static final XMLTag sDeprecatedComparatorTag = new XMLEnumTag("comparator",
            Comparator.class).deprecate();
    private static final XMLTag sComparatorTag = new XMLStringTag("qualifier-comparator");
    private static final XMLTag sArgsTag = XMLObjectArrayTag.createRegisteredObjectArrayTag("args",
            XQualifierExpression.cRegistry, "arg", true);

    @Override
    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sFieldTag);
        tags.add(sComparatorTag);
        tags.add(sDeprecatedComparatorTag);
        tags.add(sArgsTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
    {
        if(tag == sFieldTag)
            return field;
        else if(tag == sComparatorTag)
            return comparator.getName();
        else if(tag == sArgsTag)
            return args;
        return super.getXMLTagValue(tag);
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if(tag == sFieldTag)
            field = (IAggregationField)value;
        else if(tag == sDeprecatedComparatorTag)
            comparator = AggregationQualifierComparators.map((Comparator)value);
        else if(tag == sComparatorTag)
            comparator = AggregationQualifierComparators.INSTANCE.getComparatorByName((String)value);
        else if(tag == sArgsTag)
            args = (List<XQualifierExpression>)value;
        else
            super.setXMLTagValue(tag, value);
    }

    /**
     * After the superclass check, compares the argument lists element by element with each
     * expression's equals, then the comparator and the field.
     */
    @Override
    public boolean isEquivalentTree(XQualifierTerm term)
    {
        if(!super.isEquivalentTree(term))
            return false;
        ComparatorQualifierTerm other = (ComparatorQualifierTerm)term;
        return Objects.equals(this.args, other.args)
                && Objects.equals(this.comparator, other.comparator)
                && Objects.equals(this.field, other.field);
    }

    /**
     * A comparator term has no children, so only the term itself can be swapped: the replacement
     * when it equals term, otherwise this term unchanged.
     */
    @Override
    public QualifierTerm replace(XQualifierTerm term, XQualifierTerm replacement)
    {
        if(equals(term))
            return (QualifierTerm)replacement;
        return this;
    }

    public void addArgument(int index, XQualifierExpression expression)
    {
        args.add(index, expression);
    }

    public void removeArgument(int index)
    {
        if(index < args.size())
            args.remove(index);
    }

    /**
     * An index past the end yields a fresh default for the LHS type without growing the list, e.g.
     * index 3 on [F, v].
     */
    public XQualifierExpression getArgument(int index)
    {
        return index < args.size() ? args.get(index) : getDefaultArgument();
    }

    /**
     * With [F, 5] the result is 5; with [F, 1, 2] it is the list [1, 2]; with only the LHS it is
     * null.
     */
    public Object getValue()
    {
        if(args.size() == 2)
            return getValue(args.get(1));
        else if(args.size() > 2)
            return args.subList(1, args.size()).stream().map(this::getValue).collect(Collectors.toList());
        else
            return null;
    }

    /**
     * A literal returns its raw object; any other expression, such as a field, returns its
     * unquoted text.
     */
    protected Object getValue(XQualifierExpression expression)
    {
        if(expression instanceof XQualifierExpression.Value)
        {
            return ((XQualifierExpression.Value)expression).getValue();
        }
        else
            return expression.getUnquotedStringRepresentation();
    }

    /**
     * A collection rebuilds the list as the LHS plus one Value per element, in iteration order and
     * without type checks, and an empty collection leaves just the LHS. A single value goes
     * through setArgument(1, ...), so its inferred type must match, e.g. Integer 5 fails against a
     * String LHS. Null removes only argument 1, so [F, a, b] becomes [F, b].
     */
    public void setValue(Object value)
    {
        if(value instanceof Collection)
        {
            Collection<?> values = (Collection<?>)value;
            args = new ArrayList<XQualifierExpression>(args.subList(0, 1));
            int ct = 1;
            for(Object val : values)
                addArgument(ct++, XQualifierExpression.Value.cFactory.create(val));
        }
        else if(value != null)
        {
            setArgument(1, XQualifierExpression.Value.cFactory.create(value));
        }
        else
        {
            removeArgument(1);
        }
    }
}
