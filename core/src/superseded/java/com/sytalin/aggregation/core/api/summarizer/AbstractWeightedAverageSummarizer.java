/*
 * Base for weighted-average summarizers, holding the weight field that also serves as the argument
 * field. The weight field is saved under its own XML tag appended to the parent's list. Labels
 * come from a message-bundle format, and the result type is always Double.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IWeightedAverageSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.util.List;

public abstract class AbstractWeightedAverageSummarizer extends AbstractSummarizer 
    implements IWeightedAverageSummarizer
{
        protected AbstractWeightedAverageSummarizer()
                {
                }
		    
        protected AbstractWeightedAverageSummarizer(IAggregationField field)
                {
                weightField = field;
                }
		
        /**
         * Does nothing, so the weight field is set only by the constructor or from XML.
         */
        public void initializeFromField(IAggregationField field)
                 {
                 }
		
        public String getLabel(IAggregationField field)
                {
                // The format gets the target field's name as {0} and the weight field's label as
                // {1}, or the text "null" when no weight field is set. For example, target "price"
                // without a weight gives the arguments price and null.
                return Printf.format( getLabelFormat(), new Object[] { field.getName(),
                                weightField != null ? weightField.getLabel() : "null" });
                }
			
        protected String getLabelFormat()
                {
                // If the bundle lacks this key, the format becomes the key wrapped in exclamation
                // marks, so labels still render instead of failing.
                return Messages.getString("AbstractWeightedAverageSummarizer_LabelFormat");
                }

        public IAggregationField getArgumentField()
                {
                return getWeightField();
                }

        public IAggregationField getWeightField()
                {
                return weightField;
                }

        public DataType getResultType(IAggregationField field)
                {
                return DataType.Double;
                }
			               
        private static final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("weight-field", IAggregationField.cRegistry);
	
        public List<XMLTag> getXMLTags()
                {
                List<XMLTag> xiTags = super.getXMLTags();
                xiTags.add(sFieldTag);
                return xiTags;
                }
	
        public Object getXMLTagValue(XMLTag tag)
                {
                // The tag is one static instance, so identity comparison is enough; any other tag
                // reaches the parent, which throws InvalidTagException.
                if (tag == sFieldTag)
                        return weightField;
                else
                        return super.getXMLTagValue(tag);
                }
		
        public void setXMLTagValue(XMLTag tag, Object value)
                {
                // The value is cast without a check, so a non-field value throws
                // ClassCastException; other tags reach the parent, which throws.
                if (tag == sFieldTag)
                        weightField = (IAggregationField)value;
                else
                        super.setXMLTagValue(tag, value);
                }
	        		
        protected IAggregationField weightField;

}
