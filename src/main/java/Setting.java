/**
 * Holds one named setting value with an enabled flag, tied to the InvoicePrinter that owns it.
 */
public class Setting {

  public String name = null;
  public String value = null;
  public boolean enabled = false;

  public Setting(InvoicePrinter owner, String name, String value, boolean enabled) {
    this.owner = owner;
    this.name = name;
    this.value = value;
    this.enabled = enabled;
  }
  final InvoicePrinter owner;

}
