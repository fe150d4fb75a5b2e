import java.util.Vector;

/**
 * A form field of a page, or (type 13) the form itself with its target.
 */
public final class FormField {
    // 12 for a field, 13 for a form's target; subtype as the page element's.
    public byte type;
    public byte subtype;
    public int formId;
    public byte[] name;
    public String value;
    public byte[] defaultValue;
    public String label;
    public boolean checked;
    public boolean defaultChecked;
    public boolean readOnly;
    public boolean submitOnChange;
    // A select that submits its form once an option is chosen.
    public boolean isLink;
    // Fields: [0] multiple select or text area rows, [2..3] the maximum size, [4..7] TextField
    // constraints. Form targets: [0] the request type, [2] 1 keeps the referer. The address field
    // (subtype -120) holds its caption here.
    public byte[] attributes;
    // Selects: the chosen index in [0], or 1 for each chosen option of a multiple select.
    public byte[] selection;
    public byte[] defaultSelection;
    // Selects: Object[] {text, value, target, Boolean selected}; choice rows: one Object[] {text,
    // Boolean}; form targets: the target and two referers as bytes.
    public Vector options;
    // The form target's index in the page's formFields, -1 without one.
    public int linkIndex = -1;
    // A link's parameters, String[] {name, value}.
    public Vector params;
}
