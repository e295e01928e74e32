/*
 * Edit form for a page's label, description and sort rank, with labels worded from the current
 * page's record type. Changes to the label box are pushed straight to the page's label.
 * getHtmlOverview renders the label and description as an HTML heading and paragraph.
 */
package eye.vodel.term;

import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.IntBoxVodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.SectionVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

public class PageSummaryVodel extends Vodel {

    protected String formatLabel(String text) {
        return text;
    }

    /**
     * Displays the label through formatLabel, which subclasses may override, but edits the raw
     * value.
     */
    public FieldVodel<String> labelBox = add(new TextBoxVodel() {
        @Override
        public String formatValue() {
            return PageSummaryVodel.this.formatLabel(super.formatValue());
        }

        public String formatValueForEdit() {
            return super.formatValue();
        };
    });

    public TextAreaVodel description = add(new TextAreaVodel());

    public IntBoxVodel rank = new IntBoxVodel("rank", "Sort Order", 0);

    public SectionVodel eastFields;

    public PageSummaryVodel(String labelText) {
        final String recordTypeName = Env.getPage().getRecordType().label()
                .toLowerCase();

        // The record type's label is lowercased and given an s, so the text reads as a plural of
        // that type.
        rank.setInstructions("<HTML>Use to change sort order when browsing "
                + recordTypeName + "s.");

        labelBox.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
            public void onVodelChange(ValueChangeEvent event) {
                // Keeps the page label in step with every value change of the box.
                Env.getPage().setLabel(labelBox.getValue());
            }
        });
        labelBox.setName("label");
        description.setName("description");

        // The constructor argument seeds the description, not the label.
        description.setValue(labelText, false);
        description.setRequired(true);
        description.setIgnoreForOutOfDate(true);
        description.delegateMouseScroll = true;

        labelBox.setRequired(true);
        String label = Env.getPage().getRecordType().label();
        labelBox.setLabel(label + " label");

        labelBox.setIgnoreForOutOfDate(true);

        description.setLabel("Description");

        description.setIgnoreForOutOfDate(true);

        rank.setToolTip("In order to control what order your "
                + Env.getPage().getRecordType().label()
                + "s appear in,  you can modify rank. The higher the rank, the closer to the top. ");

        rank.labelPos = FieldVodel.LabelPos.West;

    }

    public String getHtmlOverview() {
        return "<h1>" + labelBox.getValue() +"</h1><p>" +
        description.getValue()+"</p>";
    }
}
