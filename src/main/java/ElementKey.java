/*
 * Value key made of a DOM element, a text string and a start and end offset. Its equals and
 * hashCode compare all four fields, so it can serve as a key in hash-based collections.
 */
import org.w3c.dom.Element;

class ElementKey {
    final Element element;
    final String text;
    final int start;
    final int end;

    public ElementKey(Element element, String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.element = element;
    }

    @Override
    public boolean equals(Object obj) {
        if(this==obj) {
            return true;
        }
        if(!(obj instanceof ElementKey)) {
            return false;
        }
        ElementKey other = ((ElementKey)obj);
        if(this.end!=other.end) {
            return false;
        }
        if(this.start!=other.start) {
            return false;
        }
        // Element and text must be non-null, because equals and hashCode call methods on them
        // directly.
        if(!this.element.equals(other.element)) {
            return false;
        }
        if(!this.text.equals(other.text)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four hashes with multiplier 31; for example, start 2 and end 5 add 2*31+5 =
        // 67 to the total.
        return (this.element.hashCode()*31+this.text.hashCode())*31*31+this.start*31+this.end;
    }
}
