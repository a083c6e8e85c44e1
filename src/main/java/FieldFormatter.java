/**
 * Declares a value-driven formatting contract: one method renders a value between a prefix and a
 * suffix, string getters give display text and help texts, and boolean checks give editability,
 * visibility, required, read-only and sortable flags for a given value.
 */
public interface FieldFormatter {

    String render(
            final Object         value,
            final String         prefix,
            final String         suffix);

    String toDisplayString(Object value);
    String getLabel(Object value);
    String getTooltip(Object value);
    String getHint(Object value);
    String getPlaceholder(Object value);

    boolean isEditable(Object value);
    boolean isVisible(Object value);
    boolean isRequired(Object value);
    boolean isReadOnly(Object value);
    boolean isSortable(Object value);
}
