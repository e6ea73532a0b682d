/*
 * Lets the user choose how date values are binned, either through a standard year, month and day
 * panel or through a custom field panel, and hands back whichever result the current choice
 * produces. setup must run before createComponent, because createComponent passes the stored
 * field, aggregator and allowMultiple flag on to both sub-panels. setup also picks the starting
 * option by looking at the original quantizer's fields and format. Both sub-panels sit in one
 * CardLayout, with each card keyed by its option string. isValidSetup and getAggregator then
 * delegate to the panel that matches the current option.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.CardLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("nls")
public class DateFieldQuantizerSetupPanel
        extends AbstractAggregatorSetupPanel<IDateFieldQuantizer> {
    private static final String INSETS_0 = "insets 0";

    /**
     * Display choices for the character that joins date fields. toString shows the lowercased name
     * followed by the character, so SLASH reads as "slash /".
     */
    protected enum Separator {
        DASH("-"),
        SPACE(" "),
        SLASH("/"),
        COMMA(", "),
        COLON(":"),
        DOT(".");

        private String character;

        private Separator(String character) {
            this.character = character;
        }

        @Override
        public String toString() {
            return MessageFormat.format("{0} {1}", name().toLowerCase(), character); //$NON-NLS-1$
        }

        public String getCharacter() {
            return character;
        }

        /**
         * Matches only the first character of each separator, so ',' finds COMMA even though
         * COMMA's text is ", ". Any character that matches nothing falls back to DASH.
         */
        public static Separator fromCharacter(char c) {
            return Stream.of(values())
                    .filter(v -> v.getCharacter().charAt(0) == c).findAny().orElse(DASH);
        }

    }

    public static class Factory implements IAggregatorSetupPanel.Factory {

        @Override
        public boolean isSetupFor(Object quantizer, boolean initialDrop) {
            return quantizer instanceof IDateFieldQuantizer;
        }

        @Override
        public IAggregatorSetupPanel create() {
            return new DateFieldQuantizerSetupPanel();
        }

        /**
         * The check uses exact class equality, so an instance of a subclass of this panel does not
         * count as created here.
         */
        public boolean created(Object object) {
            return object.getClass() == DateFieldQuantizerSetupPanel.class;
        }

        public String getLabel() {
            return Messages.getString("DateFieldQuantizerSetupPanel_FactoryLabel");
        }

        public Class<? extends IAggregatorSetupPanel> getProducedType() {
            return DateFieldQuantizerSetupPanel.class;
        }

    }

    /**
     * These two strings serve as the combo box values and also as the CardLayout card names, so
     * they must stay in step with the cards added in createComponent.
     */
    private static final String CUSTOM_OPTION = Messages
            .getString("DateFieldQuantizerSetupPanel.CustomFieldsOption"),
            STANDARD_OPTION = Messages.getString("DateFieldQuantizerSetupPanel.StandardDateOption");

    private static List<String> options = Arrays.asList(STANDARD_OPTION, CUSTOM_OPTION);

    private String option = STANDARD_OPTION;

    private IAggregationField field;
    private DateFieldCustomSetupPanel fieldPanel;
    private DateFieldStandardSetupPanel standardPanel;
    private JComponent container;
    private CardLayout cardLayout;
    private boolean allowMultiple;

    /**
     * Chooses the standard option when the quantizer has no fields, or when every field passes
     * isDateField and the separators agree. Any other quantizer opens in the custom option. With
     * fewer than three fields the separator check is skipped, because a single separator cannot
     * disagree with itself.
     */
    @Override
    public void setup(IAggregationField field, Object aggregator, boolean allowMultiple) {
        super.setup(field, aggregator, allowMultiple);
        this.allowMultiple = allowMultiple;
        this.field = field;
        List<DateTimeField> fields = new ArrayList<>(originalAggregator.getFields());
        if (fields.isEmpty()) {
            option = STANDARD_OPTION;
        } else {
            boolean isYearMonthOnly = fields.stream().allMatch(DateTimeField::isDateField);
            boolean hasSameSeparators =
                    fields.size() < 3 || hasSameSeparators(originalAggregator.getFormat());
            if (isYearMonthOnly && hasSameSeparators) {
                option = STANDARD_OPTION;
            } else {
                option = CUSTOM_OPTION;
            }
        }
    }

    /**
     * Expects a format such as "{0}/{1}/{2}", where index 3 holds the first separator. Tracing
     * that example: '/' is taken, '}' is found at 6 followed by '/', which matches, then '}' at 10
     * is the last character and is skipped, so the result is true.
     */
    private boolean hasSameSeparators(String format) {
        char separator = format.charAt(3);
        int index = 3;
        // Starting the search just past index 3 skips the first placeholder's closing brace, which
        // sits at index 2.
        while ((index = format.indexOf('}', index + 1)) > 0) {
            // A closing brace at the very end of the format has no separator after it, so it is
            // not compared.
            if (index + 1 < format.length()) {
                char c = format.charAt(index + 1);
                if (c != separator) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected JPanel createComponent() {
        JPanel panel = new JPanel(new MigLayout("insets dialog")); //$NON-NLS-1$

        JPanel quickSelectPanel = new JPanel(new MigLayout(INSETS_0));
        quickSelectPanel
                .add(new JLabel(Messages.getString("DateFieldQuantizerSetupPanel.BinBy"))); //$NON-NLS-1$
        quickSelectPanel.add(new ComboBox(new ValueAction<>(this::getOption, this::selectOption)
                .setOptionsGetter(() -> options)));
        panel.add(quickSelectPanel, "wrap 14"); //$NON-NLS-1$

        // Both sub-panels are created here and fed the state that setup stored, so they stay null
        // until this method runs.
        fieldPanel = new DateFieldCustomSetupPanel();
        standardPanel = new DateFieldStandardSetupPanel();
        cardLayout = new CardLayout();
        container = new JPanel(cardLayout);
        container.add(fieldPanel, CUSTOM_OPTION);
        container.add(standardPanel, STANDARD_OPTION);
        fieldPanel.setup(field, originalAggregator);
        standardPanel.setup(field, originalAggregator, allowMultiple);
        panel.add(container, "push, grow, wrap"); //$NON-NLS-1$

        // Shows the card chosen in setup. This works because the card names equal the option
        // strings.
        cardLayout.show(container, option);
        update();
        return panel;
    }

    /**
     * Depends on createComponent having created both sub-panels.
     */
    @Override
    public boolean isValidSetup() {
        if (Objects.equals(option, STANDARD_OPTION)) {
            return standardPanel.isValidSetup();
        } else {
            return fieldPanel.isValidSetup();
        }
    }

    @Override
    public Object getAggregator() {
        if (Objects.equals(option, STANDARD_OPTION)) {
            return standardPanel.getAggregator();
        } else {
            return fieldPanel.getAggregator();
        }
    }

    /**
     * Called by the option combo. The call flips the visible card, and later validation and
     * aggregator requests follow the newly chosen panel.
     */
    protected void selectOption(String option) {
        this.option = option;
        cardLayout.show(container, option);
    }

    protected String getOption() {
        return option;
    }
}
